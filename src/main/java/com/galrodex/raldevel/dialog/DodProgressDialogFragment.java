package com.galrodex.raldevel.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * The waiting dialog a page shows while its server call runs; the last one made is kept so it
 * can be closed from anywhere.
 */
public class DodProgressDialogFragment extends DialogFragment {
    private static DodProgressDialogFragment instance;

    public static DodProgressDialogFragment newInstance() {
        instance = new DodProgressDialogFragment();
        return instance;
    }

    public static DodProgressDialogFragment getInstance() {
        return instance;
    }

    public static void setDodProgressDialogFragment(DodProgressDialogFragment fragment) {
        instance = fragment;
    }

    public DodProgressDialogFragment setDialogCancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DodActivityProgressDialog(getActivity());
    }
}
