// Stand-in for the Facebook SDK's login button (sign-in service; Facebook's servers can't be had
// here): a tap runs the app's own click listener first, then opens the stand-in login screen
// (com.facebook.FacebookActivity) for a result; the callback registered through registerCallback
// gets onSuccess with the issued token, or onCancel.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private OnClickListener appClickListener;
    private ArrayList<String> permissions = new ArrayList<>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appClickListener != null) {
                    appClickListener.onClick(view);
                }
                Activity activity = (Activity) getContext();
                Intent intent = new Intent(activity, FacebookActivity.class);
                intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, permissions);
                activity.startActivityForResult(intent, FacebookActivity.REQUEST_CODE);
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        appClickListener = listener;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerLoginCallback(callback);
    }
}
