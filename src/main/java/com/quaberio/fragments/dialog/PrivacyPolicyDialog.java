/*
 * Builds an alert with the privacy-policy text and agree and decline buttons that share one
 * listener. The listener passes true for agree and false for decline to the callback in
 * mPrivacyPolicyInterface, and that callback decides what follows.
 */
package com.quaberio.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quaberio.ebsfm.R;

/**
 * Shows the privacy policy with an agree and a decline button, and hands the choice to
 * mPrivacyPolicyInterface.
 */
public class PrivacyPolicyDialog extends DialogFragment {

    public interface PrivacyPolicyInterface {
        void onPrivacyPolicyAction(boolean isOk);
    }

    /**
     * Must be set before a button is tapped, because the listener calls it without a null check.
     */
    public PrivacyPolicyInterface mPrivacyPolicyInterface;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the agree button yields BUTTON_POSITIVE.
                mPrivacyPolicyInterface.onPrivacyPolicyAction(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.privacy_policy)
                .setPositiveButton(R.string.agree, listener)
                .setNegativeButton(R.string.decline, listener)
                .create();
    }
}
