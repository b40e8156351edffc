/*
 * Tests MessageDialog against a fresh activity's content view, where the dialog adds its box. The
 * tests read its titleView, button and linkView fields and toggle keepOpen and dismissOnNegative
 * directly. Listener clicks are recorded as strings, so their order can be checked.
 */
package com.tencent.tersafe2.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
    private final List<String> clicks = new ArrayList<>();
    private ViewGroup content;
    private MessageDialog dialog;

    /**
     * Records each click as the listener's name plus + for positive or - for negative; for
     * example, listener("l") clicked OK then Cancel gives [l+, l-].
     */
    private DialogListener listener(final String name) {
        return new DialogListener() {
            public void onPositiveClick() {
                clicks.add(name + "+");
            }

            public void onNegativeClick() {
                clicks.add(name + "-");
            }
        };
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        dialog = new MessageDialog(activity);
    }

    @Test
    public void showTwiceAddsOneDialog() {
        dialog.show("T", "M", "OK", "Cancel", null);
        // A second show while a box is open adds no second box and leaves the first title in
        // place.
        dialog.show("T2", "M2", "OK", "Cancel", null);
        assertEquals(1, content.getChildCount());
        assertEquals("T", dialog.titleView.getText().toString());
    }

    @Test
    public void setSingleButtonHidesCancelAndKeepsTheListener() {
        dialog.show("T", "M", "OK", "Cancel", listener("first"));
        // setSingleButton replaces the listener given to show, so the click records single+ and
        // not first+.
        dialog.setSingleButton("Close", listener("single"));
        assertEquals(View.GONE, dialog.negativeButton.getVisibility());
        assertEquals("Close", dialog.positiveButton.getText().toString());
        dialog.positiveButton.performClick();
        assertEquals("[single+]", clicks.toString());
    }

    @Test
    public void showWithLinkWithoutUrlShowsNoLink() {
        // A null URL creates no link view; the box then has three children.
        dialog.showWithLink("T", "M", "OK", "Cancel", "Help", null, null);
        assertNull(dialog.linkView);
        assertEquals(3, ((ViewGroup) content.getChildAt(0)).getChildCount());
    }

    @Test
    public void keepOpenIgnoresOkButDismissOnNegativeClosesOnCancel() {
        // keepOpen makes the positive click leave the box up, while dismissOnNegative lets the
        // negative click close it. The listener hears both clicks.
        dialog.keepOpen = true;
        dialog.dismissOnNegative = true;
        dialog.show("T", "M", "OK", "Cancel", listener("l"));
        dialog.positiveButton.performClick();
        assertEquals(1, content.getChildCount());
        dialog.negativeButton.performClick();
        assertEquals(0, content.getChildCount());
        assertEquals("[l+, l-]", clicks.toString());
    }
}
