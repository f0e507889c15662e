/*
 * Builds the non-cancelable alert dialog used in the permission flow, either a rationale or a
 * skull-and-crossbones prompt. Its message, button string resources, type and learn-more flag all
 * live in the fragment's arguments bundle, so callers must create it with newInstance and then
 * call the setters, which write into that same bundle, before showing it. onCreateDialog reads the
 * bundle back and refuses to build a dialog without a message or without any button. Button
 * clicks, cancels and learn-more taps are forwarded to the hosting activity, which is captured as
 * the listener in onAttach and dropped in onDetach.
 */
package com.garrobex.runtimepermissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.garrobex.concierge.R;

/**
 * Utilize a DialogFragment to display/show permission handler dialogs (for both rationale and skull
 * and crossbones) to the user.
 *
 * Utilizes resources for button text to be displayed.
 */
public class PermissionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * The types of permission dialogs.
     */
    public enum DialogType {
        Rationale,
        SkullAndCrossbones
    }

    /**
     * Interface to allow passing click events back to containing activity.
     */
    public interface PermissionDialogListener {
        void onDialogButton(DialogInterface dialog, int which, PermissionDialogFragment dialogFragment);
        void onDialogCancel(DialogInterface dialog);
        void onLearnMoreClick();
    }

    /**
     * Holds the hosting activity from onAttach until onDetach; every callback checks it for null
     * because it is cleared on detach.
     */
    private PermissionDialogListener listener;

    public static PermissionDialogFragment newInstance(final DialogType type) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();

        // Using arguments to survive configuration changes
        final Bundle args = new Bundle();
        // The type is stored as a Serializable under "type", and getType casts it back from the
        // same key.
        args.putSerializable("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    public void setMessage(String message) {
        // Like the other setters, this writes into the bundle attached by newInstance, so it only
        // works on instances created there.
        getArguments().putString("message", message);
    }

    public void setPositiveButtonId(int positiveButtonId) {
        getArguments().putInt("positiveButtonStringId", positiveButtonId);
    }

    public void setNegativeButtonId(int negativeButtonId) {
        getArguments().putInt("negativeButtonStringId", negativeButtonId);
    }

    public void setShowLearnMore(boolean showLearnMore) {
        getArguments().putBoolean("showLearnMore", showLearnMore);
    }

    public DialogType getType() {
        return (DialogType) getArguments().getSerializable("type");
    }

    /*
     * DialogFragment callback overrides
     */

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Html.fromHtml lets the message carry markup; a missing message defaults to "" and then
        // fails the emptiness check below.
        Spanned message = Html.fromHtml(getArguments().getString("message", ""));
        int positiveButtonId = getArguments().getInt("positiveButtonStringId");
        int negativeButtonId = getArguments().getInt("negativeButtonStringId");

        // Need a message, and at least one button, so we have a way to get rid of the dialog
        if (TextUtils.isEmpty(message)) {
            throw new IllegalStateException("message cannot be empty for permission dialog");
        }

        // A resource ID of 0 means "no button", so both zero would leave a dialog with no buttons,
        // and setCancelable(false) below would leave no way to close it.
        if (positiveButtonId == 0 && negativeButtonId == 0) {
            throw new IllegalStateException("button resource IDs cannot both be 0 for permission dialog: "
                                                + "mPositiveButtonStringId == " + positiveButtonId
                                                + ", mNegativeButtonStringId == " + negativeButtonId);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog);

        // Set the message
        builder.setMessage(message);

        if (positiveButtonId != 0) {
            // Set the positive button (either ok or exit or whatever)
            builder.setPositiveButton(positiveButtonId, this);
        }

        if (negativeButtonId != 0) {
            // Set the negative button (either settings or back or whatever)
            builder.setNegativeButton(negativeButtonId, this);
        }

        final AlertDialog dialog = builder.create();

        // The learn-more layout becomes the dialog's custom view; the tap is only forwarded, and
        // the listener decides what to open.
        if (getArguments().getBoolean("showLearnMore")) {
            View view = LayoutInflater.from(dialog.getContext()).
                    inflate(R.layout.apiconcierge_permission_dialog_learn_more, null);
            Button learnMoreButton = (Button) view.findViewById(R.id.permission_dialog_learn_more_button);
            learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View view) {
                    if (listener != null) {
                        listener.onLearnMoreClick();
                    }
                }
            });
            dialog.setView(view);
        }

        // This blocks only back-key and outside-touch dismissal; a programmatic dialog.cancel(),
        // as the activity issues after each button, still reaches onCancel below.
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDialogCancel(dialog);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails for a host that does not implement PermissionDialogListener, and the
            // exception is rethrown with a clearer message.
            listener = (PermissionDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("hosting activity must implement PermissionDialogListener interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /*
     * OnClickListener
     */

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passing this lets the listener read getType() to tell a rationale click from a
        // skull-and-crossbones click with the same which value.
        if (listener != null) {
            listener.onDialogButton(dialog, which, this);
        }
    }

}
