package com.dortafen.snappetize;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.facebook.FacebookTestLogin;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Helpers shared by the Robolectric tests. */
public final class TestSupport {
    private TestSupport() {}

    /** Runs the main looper until cond holds: background work posts its results back to main. */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** A red PNG of w x h with a blue circle in the middle. */
    public static File writePng(File f, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.RED);
        Paint p = new Paint();
        p.setColor(Color.BLUE);
        c.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 3f, p);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Signs in through the Facebook and Firebase Auth stand-ins and caches the user on SnappetizeApp. */
    public static FirebaseUser signIn(String firstName, String lastName, String email) throws InterruptedException {
        String token = FacebookTestLogin.issueToken(firstName, lastName, email);
        Task<AuthResult> task = FirebaseAuth.getInstance()
                .signInWithCredential(FacebookAuthProvider.getCredential(token));
        idleUntil(task::isComplete, 5000);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        SnappetizeApp.getInstance().setFirebaseUser(user);
        return user;
    }
}
