/*
 * Stand-in for Google Play services: not Google's code. Only what this project calls.
 * See README, "Stand-ins".
 */
package com.google.android.gms.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/** Shows a ready-made dialog, such as GooglePlayServicesUtil's error dialog. */
public class ErrorDialogFragment extends DialogFragment {

    private Dialog m_dialog;

    public static ErrorDialogFragment newInstance(Dialog dialog) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        // Play services rejects a null dialog here; this stores it unchecked.
        fragment.m_dialog = dialog;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return m_dialog;
    }
}
