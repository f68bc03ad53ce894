package com.avast.android.dialogs.iface;

/**
 * Stand-in for the styled-dialogs library (no registry serves it): what a host activity hears
 * from a SimpleDialogFragment's buttons, with the dialog's request code.
 */
public interface ISimpleDialogListener {
    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
