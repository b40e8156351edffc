/*
 * A title-less dialog that shows only a spinner, plus one static slot where callers keep the
 * dialog they showed so it can be fetched and closed later.
 */
package com.galrodex.raldevel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A plain waiting dialog: a spinner and nothing else.
 */
public class DodActivityProgressDialog extends Dialog {
    private static DodActivityProgressDialog dodProgressDialog;

    public DodActivityProgressDialog(Context context) {
        super(context);
        // The title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
    }

    /**
     * Makes a new dialog on each call and leaves the static slot alone; setDodProgressDialog fills
     * the slot.
     */
    public static DodActivityProgressDialog newInstance(Activity activity) {
        return new DodActivityProgressDialog(activity);
    }

    public static DodActivityProgressDialog getDodProgressDialog() {
        return dodProgressDialog;
    }

    public static void setDodProgressDialog(DodActivityProgressDialog dialog) {
        dodProgressDialog = dialog;
    }

    public DodActivityProgressDialog setDialogCanceledOnTouchOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }
}
