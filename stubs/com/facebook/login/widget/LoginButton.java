// Stand-in for the Facebook SDK's login button (sign-in service; Facebook's servers can't be had
// here): a tap runs the app's own click listener first, then opens the stand-in login screen
// (com.facebook.FacebookActivity) for a result; the callback registered through registerCallback
// gets onSuccess with the issued token, or onCancel.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private OnClickListener appClickListener;
    private List<String> permissions = new ArrayList<>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appClickListener != null) {
                    appClickListener.onClick(view);
                }
                Activity activity = findActivity();
                Intent intent = new Intent(activity, FacebookActivity.class);
                intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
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

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(FacebookActivity.REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_TOKEN);
                        if (resultCode == Activity.RESULT_OK && token != null) {
                            callback.onSuccess(new LoginResult(new AccessToken(token)));
                        } else if (resultCode == Activity.RESULT_OK) {
                            callback.onError(new FacebookException("The login screen returned no access token"));
                        } else {
                            callback.onCancel();
                        }
                    }
                });
    }

    private Activity findActivity() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
