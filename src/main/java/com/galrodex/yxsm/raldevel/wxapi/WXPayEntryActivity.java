/*
 * Exposes DodPayEntryActivity unchanged under this package's wxapi name.
 */
package com.galrodex.yxsm.raldevel.wxapi;

import com.galrodex.raldevel.view.activity.DodPayEntryActivity;

public class WXPayEntryActivity extends DodPayEntryActivity {
}
