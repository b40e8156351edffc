/*
 * Shows the login success toast and reads its message back from the toast's own layout.
 */
package com.galrodex.raldevel.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilTest {

    @Test
    public void loginSuccessToastShowsItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        ToastUtil.getInstance(app).showLoginSuccessToast("Welcome");
        // Work that the toast call posts to the main looper only runs once the looper is idled, so
        // the toast is read after this.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The toast uses a custom view, so its text is found by the id that ResourceUtils resolves
        // from the name.
        TextView message = ShadowToast.getLatestToast().getView()
                .findViewById(ResourceUtils.getId(app, "toast_message"));
        assertEquals("Welcome", message.getText().toString());
    }
}
