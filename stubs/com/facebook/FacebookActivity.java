// Stand-in for the Facebook SDK's login screen (sign-in service; Facebook's servers can't be had
// here): a small form, built in code, where the person types first name, last name and e-mail (the
// e-mail may be left empty) and taps Log in or Cancel. Log in issues a new access token for that
// person and returns it (RESULT_OK); Cancel or back returns RESULT_CANCELED. The same e-mail (or,
// without one, the same names) is the same Facebook account, with the same id; the e-mail is shared
// only when given and asked for. Issued tokens live as long as the Application they were made for.
package com.facebook;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final int REQUEST_CODE = 0xface;
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_TOKEN = "com.facebook.access_token";

    private static Application sessionApp;
    private static Map<String, JSONObject> people = new HashMap<>();
    private static String currentToken;

    EditText editFirstName, editLastName, editEmail;
    Button buttonLogIn, buttonCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Log in with Facebook");
        layout.addView(title);
        editFirstName = addField(layout, "First name");
        editLastName = addField(layout, "Last name");
        editEmail = addField(layout, "E-mail");
        buttonLogIn = new Button(this);
        buttonLogIn.setText("Log in");
        layout.addView(buttonLogIn);
        buttonCancel = new Button(this);
        buttonCancel.setText("Cancel");
        layout.addView(buttonCancel);
        setContentView(layout);

        buttonLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String token = issueToken(editFirstName.getText().toString().trim(),
                        editLastName.getText().toString().trim(), editEmail.getText().toString().trim(),
                        permissions);
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token));
                finish();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private EditText addField(LinearLayout layout, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        layout.addView(field);
        return field;
    }

    static String issueToken(String firstName, String lastName, String email, List<String> permissions) {
        String account = email.isEmpty() ? "name:" + firstName + " " + lastName : "email:" + email.toLowerCase(Locale.ROOT);
        long id = UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() >>> 11;
        JSONObject person = new JSONObject();
        try {
            person.put("id", String.valueOf(id));
            person.put("name", (firstName + " " + lastName).trim());
            person.put("first_name", firstName);
            person.put("last_name", lastName);
            if (!email.isEmpty() && permissions.contains("email")) {
                person.put("email", email);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        session().put(token, person);
        currentToken = token;
        return token;
    }

    static JSONObject personFor(String token) {
        return session().get(token);
    }

    // LoginManager.logOut: the current session's token stops working
    public static void endSession() {
        session().remove(currentToken);
        currentToken = null;
    }

    private static Map<String, JSONObject> session() {
        Application current = ActivityThread.currentApplication();
        if (sessionApp != current) {
            sessionApp = current;
            people = new HashMap<>();
            currentToken = null;
        }
        return people;
    }
}
