/*
 * Tests, under Robolectric, that text links open in WebViewActivity and that the animated share
 * screen hands a GIF or a converted video to other apps. openedUrl takes the screen the activity
 * started, builds it and returns the URL its WebView loaded. registerApp makes the shadow package
 * manager resolve ACTION_SEND for a MIME type to a made-up package, and chosen unwraps the chooser
 * intent the share screen starts. shareScreen points external storage at the test's Movies parent,
 * clears FileProvider's cached roots and stores the shared file's path before building the screen.
 * The Instagram path converts the GIF to a video in Movies, and the test checks it with an ffprobe
 * process, so that tool must be on the PATH.
 */
package com.dortafen.snappetize;

import static com.dortafen.snappetize.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.dortafen.snappetize.activities.help.HelpActivity;
import com.dortafen.snappetize.activities.share.AnimatedShareActivity;
import com.dortafen.snappetize.activities.welcome.NewLandingPageActivity;
import com.dortafen.snappetize.utils.CustomChromeTabUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Map;

import saschpe.android.customtabs.WebViewActivity;

/** Issue 7: links (Custom Tabs or the WebView fallback) and the animated share screen. */
@RunWith(RobolectricTestRunner.class)
public class LinksShareTest {

    /**
     * Robolectric's application context; its package manager shadow and cache directory are shared
     * by the helpers.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The URL the started fallback screen loads, after checking its title shows it. */
    private static String openedUrl(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next start
        // in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        AppCompatActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // This depends on the layout: the content root's first child is the screen, and that
        // screen's second child is the WebView, so the cast fails if the order changes.
        ViewGroup screen = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) screen.getChildAt(1);
        // The action bar title must show the same URL the WebView loaded.
        assertEquals(shadowOf(webView).getLastLoadedUrl(), web.getSupportActionBar().getTitle());
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void linksOpenInTheFallbackScreen() {
        NewLandingPageActivity landing = Robolectric.buildActivity(NewLandingPageActivity.class).setup().get();
        TextView text = landing.findViewById(R.id.textview_privacy_policy);
        Spanned spanned = (Spanned) text.getText();
        // Asking for spans over one character at the start of "Terms of Use" returns the clickable
        // span covering that text; indexing [0] throws if there is none.
        int terms = spanned.toString().indexOf("Terms of Use");
        spanned.getSpans(terms, terms + 1, ClickableSpan.class)[0].onClick(text);
        assertEquals("https://app.example/about/terms-condition/", openedUrl(landing));

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.textview_privacy_policy).performClick();
        // The help screen's links must load the URLs held in CustomChromeTabUtils.
        assertEquals(CustomChromeTabUtils.PRIVACY_POLICY, openedUrl(help));
        help.findViewById(R.id.textview_terms_of_use).performClick();
        assertEquals(CustomChromeTabUtils.TERMS_CONDITIONS_URL, openedUrl(help));
    }

    private void registerApp(String type, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
    }

    /** The intent inside the next chooser the activity started. */
    private static Intent chosen(Activity activity) {
        // A chooser carries the real share intent in EXTRA_INTENT; the assertion fails if the next
        // start is anything else.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static File[] movies() {
        // listFiles returns null when the directory does not exist, and the empty array stands in
        // for that case.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        return files == null ? new File[0] : files;
    }

    private AnimatedShareActivity shareScreen(File shared) throws Exception {
        // On a device Movies lies under external storage, which the provider's paths name;
        // FileProvider keeps the roots of an earlier test's temp folders in a static cache.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The share screen loads the file from this preference during setup.
        SharedPreferenceUtils.setPrefsTempSharedFilePath(app, shared.getAbsolutePath());
        return Robolectric.buildActivity(AnimatedShareActivity.class).setup().get();
    }

    @Test
    public void animatedShareOffersGifAndMp4() throws Exception {
        // Both frames are 81x41, which is odd in each dimension, so the video check below can see
        // how the conversion sizes the output.
        File gif = new File(app.getCacheDir(), "shared.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.start(out);
            encoder.setDelay(100);
            encoder.addFrame(Bitmap.createBitmap(81, 41, Bitmap.Config.ARGB_8888));
            encoder.addFrame(Bitmap.createBitmap(81, 41, Bitmap.Config.ARGB_8888));
            encoder.finish();
        }
        // Only these two packages are registered, so a Facebook share can target its package while
        // Twitter has no match.
        registerApp("image/gif", "com.facebook.katana");
        registerApp("video/*", "com.instagram.android");
        AnimatedShareActivity activity = shareScreen(gif);
        ImageView image = activity.findViewById(R.id.image_view_main);
        idleUntil(() -> image.getDrawable() != null, 10000);

        activity.findViewById(R.id.image_button_facebook).performClick();
        Intent facebook = chosen(activity);
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("image/gif", facebook.getType());
        // The stream is a content URI from the FileProvider, not a file path.
        assertEquals("content", ((Uri) facebook.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        activity.findViewById(R.id.image_button_twitter).performClick();
        Intent twitter = chosen(activity);   // no Twitter app: the generic chooser
        assertNull(twitter.getPackage());
        assertEquals("image/gif", twitter.getType());
        assertEquals("content", ((Uri) twitter.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.image_button_instagram).performClick();
        // The conversion runs in the background; peekNextStartedActivity waits for the chooser
        // without removing it, so chosen can still read it.
        idleUntil(() -> shadow.peekNextStartedActivity() != null, 60000);
        Intent instagram = chosen(activity);
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("video/*", instagram.getType());
        // Exactly one video must be left in Movies after the conversion.
        assertEquals(1, movies().length);
        // ffprobe prints each stream's width and height as a bare comma-separated line.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=width,height",
                "-of", "csv=p=0", movies()[0].getAbsolutePath()).start();
        // The video is 80x40, one pixel smaller each way than the 81x41 frames, so the conversion
        // drops to even sizes.
        assertEquals("80,40", new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // without Instagram: the generic chooser, still for a video
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_SEND).setType("video/*"), "com.instagram.android");
        // With Instagram removed, another video app is registered, so the share still has a
        // target.
        registerApp("video/*", "com.example.player");
        // Calling the handler directly with the existing video skips a second conversion.
        activity.onShareClickForInstagram("instagram", movies()[0].getAbsolutePath());
        assertEquals("video/*", chosen(activity).getType());
    }

    @Test
    public void instagramHidesTheProgressAndSharesNothingWhenFfmpegFails() throws Exception {
        // The file has a .gif name but holds plain text, so the video conversion should fail.
        File notGif = new File(app.getCacheDir(), "broken.gif");
        try (FileOutputStream out = new FileOutputStream(notGif)) {
            out.write("not a gif".getBytes());
        }
        registerApp("video/*", "com.instagram.android");
        AnimatedShareActivity activity = shareScreen(notGif);
        View progress = activity.findViewById(R.id.progressBar);
        activity.findViewById(R.id.image_button_instagram).performClick();
        // The progress bar is shown as soon as Instagram is tapped, before the conversion runs.
        assertEquals(View.VISIBLE, progress.getVisibility());
        idleUntil(() -> progress.getVisibility() == View.GONE, 30000);
        // Idling the main looper runs any work still posted after the progress bar hides, so a
        // late share would be caught by the next check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());   // nothing to share
    }
}
