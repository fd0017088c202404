/*
 * Shows a confirmation dialog that cannot be cancelled, with an optional title, a message and up
 * to two text buttons, and tells its host which button was pressed. Callers build it through
 * newInstance, which packs the four strings into the fragment arguments. onCreateDialog later
 * inflates the layout, picks the host as the callback receiver, reads the arguments into fields,
 * wires the clicks and fills the views. Each button press calls the matching callback and then
 * closes the dialog.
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

public class CustomFacebookLoginDialog extends DialogFragment {

    /**
     * The host must implement this: the parent fragment, or the activity when there is no parent
     * fragment. Otherwise dialog creation throws.
     */
    public interface NegativeCustomDialogCallbacks {
        void onNegativePressed();
        void onPositivePressed();
    }

    /**
     * Keys under which newInstance stores the strings in the arguments Bundle and
     * initializeVariables reads them back.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_NEGATIVE_BUTTON_MESSAGE = "negativeButtonMessage";
    private static final String ARG_POSITIVE_BUTTON_MESSAGE = "positiveButtonMessage";

    private static final String TAG = CustomFacebookLoginDialog.class.getSimpleName();

    /**
     * Copies of the arguments, refilled on each onCreateDialog; a null value hides the matching
     * view in updateUi.
     */
    private String mTitle, mMessage, mNegativeButtonMessage, mPositiveButtonMessage;

    private TextView mTitleText, mMessageText, mNegativeButtonText, mPositiveButtonText;

    /**
     * Set in onCreateDialog rather than passed in, so after the fragment is recreated it points at
     * the current host.
     */
    private NegativeCustomDialogCallbacks mListener;

    // UI LIFE CYCLE

    public CustomFacebookLoginDialog(){
        // keep empty
    }

    /**
     * The strings go into arguments because the framework recreates the fragment through the empty
     * constructor and restores only its arguments. Any of the four may be null.
     */
    public static CustomFacebookLoginDialog newInstance(String title, String message,
                                                        String negativeButtonMessage,
                                                        String positiveButtonMessage){
        CustomFacebookLoginDialog frag = new CustomFacebookLoginDialog();
        // Back presses and touches outside do not close the dialog; only the button handlers
        // dismiss it.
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
        // Inflated without a parent, so the root layout params in the file are not applied; the
        // AlertDialog receives the view through setView.
        View view = inflater.inflate(com.dortafen.snappetize.R.layout.dialog_negative_custom, null);

        try {
            // A parent fragment exists when the dialog was shown from a fragment's child fragment
            // manager; otherwise the hosting activity is cast.
            if (getParentFragment() != null){
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (NegativeCustomDialogCallbacks) getParentFragment();

            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (NegativeCustomDialogCallbacks) getContext();

            }

        } catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);

            // The cast failure is rethrown, so the dialog is never shown without a receiver for
            // its clicks.
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement NegativeCustomDialogCallbacks");
        }


        // Order matters: the listeners and updateUi use the fields and views that this call fills.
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
        // Bundle.getString yields null for a missing key or a stored null, which updateUi treats
        // as "hide this view".
        mTitle = bundle.getString(ARG_TITLE);
        mMessage = bundle.getString(ARG_MESSAGE);
        // Optional Arguments
        mPositiveButtonMessage = bundle.getString(ARG_POSITIVE_BUTTON_MESSAGE);
        mNegativeButtonMessage = bundle.getString(ARG_NEGATIVE_BUTTON_MESSAGE);


        // VIEW ID ASSIGNMENTS
        mTitleText = view.findViewById(com.dortafen.snappetize.R.id.text_title);

        mMessageText = view.findViewById(com.dortafen.snappetize.R.id.text_message);

        mPositiveButtonText = view.findViewById(com.dortafen.snappetize.R.id.text_button_positive);

        mNegativeButtonText = view.findViewById(com.dortafen.snappetize.R.id.text_button_negative);


    }

    /**
     * Use this to add all your onclick listeners for your views
     */
    private void setOnClickListeners(){

        mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismissal, while the fragment is still attached to its
                // host.
                mListener.onNegativePressed();
                // Allows dismissal even after the host has saved its state, at the cost that the
                // dismissal may be missing from that saved state.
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
