package com.galrodex.raldevel.view.fragment;

/**
 * 实名认证页面：只按类名查找，尚无页面打开它
 */
public class DodAccountRealNameFragment extends DodLoginBaseFragment {
}
