/*
 * Tells the user the network failed. The noCatalog argument chooses between a retry button, which
 * asks the catalog manager to check for an update again, and a plain OK. The flag sits in the
 * arguments, so it survives when the dialog is re-created.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cynovik.guide.R;
import com.cynovik.sdk.core.LfyMaster;

/**
 * Tells the user the server could not be reached. Without a catalog (noCatalog) it offers to try
 * the catalog update again.
 */
public class NetworkErrorDialog extends DialogFragment {
    private static final String ARG_NO_CATALOG = "arg_no_catalog";

    public static NetworkErrorDialog newInstance(boolean noCatalog) {
        NetworkErrorDialog dialog = new NetworkErrorDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_NO_CATALOG, noCatalog);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity())
                .setMessage(R.string.network_error_message);
        if (requireArguments().getBoolean(ARG_NO_CATALOG)) {
            builder.setPositiveButton(R.string.retry,
                    (dialog, which) -> LfyMaster.getInstance().getCatalogManager().checkUpdate());
        } else {
            // With a null listener the button only dismisses the dialog.
            builder.setPositiveButton(R.string.ok, null);
        }
        return builder.create();
    }
}
