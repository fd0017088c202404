package com.facebook;

import java.util.Arrays;

/** Test-side access to the Facebook stand-in's login screen and the tokens it issues. */
public final class FacebookTestLogin {
    private FacebookTestLogin() {}

    /** A token issued as if the person had typed these on the login screen (email permission asked). */
    public static String issueToken(String firstName, String lastName, String email) {
        return FacebookActivity.issueToken(firstName, lastName, email, Arrays.asList("public_profile", "email"));
    }

    /** Types into the login screen and taps Log in, or Cancel when firstName is null. */
    public static void answer(FacebookActivity screen, String firstName, String lastName, String email) {
        if (firstName == null) {
            screen.buttonCancel.performClick();
            return;
        }
        screen.editFirstName.setText(firstName);
        screen.editLastName.setText(lastName);
        screen.editEmail.setText(email);
        screen.buttonLogIn.performClick();
    }
}
