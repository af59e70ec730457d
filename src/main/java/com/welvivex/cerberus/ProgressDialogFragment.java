package com.welvivex.cerberus;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A dialog that shows its "msg" argument while work goes on.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // The fragment must be created with arguments; otherwise getArguments() is null and this
        // line throws.
        dialog.setMessage(getArguments().getString("msg"));
        return dialog;
    }
}
