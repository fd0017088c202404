/*
 * Displays a dialog that cannot be cancelled, with a message, an optional title and up to two
 * optional buttons, and reports the chosen button to whoever hosts it. newInstance stores the four
 * strings as fragment arguments. When the framework asks for the dialog, onCreateDialog inflates
 * the layout and binds the host as listener. It then copies the arguments into fields, attaches
 * the click handlers and writes the texts. Pressing either button invokes its callback on the host
 * and dismisses the dialog.
 */
package com.dortafen.snappetize;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class NegativeCustomDialog extends DialogFragment {

    /**
     * Implemented by the host, meaning the parent fragment if present, else the activity; a host
     * without it makes onCreateDialog throw.
     */
    public interface NegativeCustomDialogCallbacks {
        void onNegativePressed();
        void onPositivePressed();
    }

    /**
     * Shared between newInstance, which writes these keys, and initializeVariables, which reads
     * them.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_NEGATIVE_BUTTON_MESSAGE = "negativeButtonMessage";
    private static final String ARG_POSITIVE_BUTTON_MESSAGE = "positiveButtonMessage";

    private static final String TAG = NegativeCustomDialog.class.getSimpleName();

    /**
     * Populated from the arguments in initializeVariables; null means the related view is set to
     * GONE.
     */
    private String mTitle, mMessage, mNegativeButtonMessage, mPositiveButtonMessage;

    private TextView mTitleText, mMessageText, mNegativeButtonText, mPositiveButtonText;

    /**
     * Looked up from the host at dialog creation, so a recreated fragment binds to the new host
     * instance.
     */
    private NegativeCustomDialogCallbacks mListener;

    // UI LIFE CYCLE

    public NegativeCustomDialog(){
        // keep empty
    }

    /**
     * Values live in the arguments Bundle because a recreated fragment keeps its arguments but not
     * its fields. Null strings are allowed and hide their views.
     */
    public static NegativeCustomDialog newInstance(String title, String message,
                                                   String negativeButtonMessage,
                                                   String positiveButtonMessage){
        NegativeCustomDialog frag = new NegativeCustomDialog();
        // Cancel by back press or outside touch is disabled, so the dialog closes only through a
        // button.
        frag.setCancelable(false);

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_MESSAGE, negativeButtonMessage);
        args.putString(ARG_POSITIVE_BUTTON_MESSAGE, positiveButtonMessage);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The null root means layout params on the layout's top view are ignored; the view is
        // later handed to the builder.
        View view = inflater.inflate(R.layout.dialog_negative_custom, null);

        try {
            // Non-null when shown through a fragment's child fragment manager; then the fragment,
            // not the activity, receives the callbacks.
            if (getParentFragment() != null){
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (NegativeCustomDialogCallbacks) getParentFragment();

            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (NegativeCustomDialogCallbacks) getContext();

            }

        } catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);

            // Converts the failed cast into an immediate crash, so the dialog never appears
            // without a callback receiver.
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement NegativeCustomDialogCallbacks");
        }


        // Must run first: setOnClickListeners and updateUi read the views and strings assigned
        // here.
        initializeVariables(view);
        setOnClickListeners();
        updateUi();

        alertDialogBuilder.setView(view);
        return alertDialogBuilder.create();

    }

    /**
     * Use this method to initialize your view variables
     *
     * @param view
     */
    private void initializeVariables(View view){
        Bundle bundle = getArguments();
        // A key that was absent or stored as null reads back as null here.
        mTitle = bundle.getString(ARG_TITLE);
        mMessage = bundle.getString(ARG_MESSAGE);
        // Optional Arguments
        mPositiveButtonMessage = bundle.getString(ARG_POSITIVE_BUTTON_MESSAGE);
        mNegativeButtonMessage = bundle.getString(ARG_NEGATIVE_BUTTON_MESSAGE);


        // VIEW ID ASSIGNMENTS
        mTitleText = view.findViewById(R.id.text_title);

        mMessageText = view.findViewById(R.id.text_message);

        mPositiveButtonText = view.findViewById(R.id.text_button_positive);

        mNegativeButtonText = view.findViewById(R.id.text_button_negative);


    }

    /**
     * Use this to add all your onclick listeners for your views
     */
    private void setOnClickListeners(){

        mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifies the host first, then dismisses.
                mListener.onNegativePressed();
                // Works even after the host saved its state; in that case the dismissal may not
                // survive a restore.
                dismissAllowingStateLoss();

            }
        });

        mPositiveButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPositivePressed();
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Use this to attach UI data to its corresponding view
     */
    private void updateUi(){
        // Title
        if (mTitle != null)
        mTitleText.setText(mTitle);
        else
            mTitleText.setVisibility(View.GONE);

        // Message
        mMessageText.setText(mMessage);

        // Positive Button
        if (mPositiveButtonMessage != null)
            mPositiveButtonText.setText(mPositiveButtonMessage);
        else
            mPositiveButtonText.setVisibility(View.GONE);

        // Negative Button
        if (mNegativeButtonMessage != null)
            mNegativeButtonText.setText(mNegativeButtonMessage);
        else
            mNegativeButtonText.setVisibility(View.GONE);
    }

}
