/*
 * Resolves the launcher intent through the package manager and starts the one activity it names,
 * as a device launcher would. It then gives the main looper four seconds and checks that the
 * welcome screen shows its three sign-in buttons. Next it walks the visible view tree to collect
 * the texts on screen, prints them and requires the Facebook login text among them. Last, it draws
 * the decor view into a bitmap and saves it as a PNG. Native graphics mode is what makes that
 * drawing produce real pixels.
 */
package com.britedor.learningmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the manifest's Application class, then the activity that the
 * launcher intent resolves to (tests boot it through TestGoGoGoApplication, which first clears the
 * static state an earlier test left). Run alone (README) it prints the texts on screen and writes the
 * screen to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherIntentOpensWelcomeScreenWithItsButtons() throws Exception {
        // The cast holds because the test Application extends GoGoGoApplication. setPackage limits
        // the query to this app, so exactly one launcher activity must match.
        GoGoGoApplication app = (GoGoGoApplication) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        // The class is loaded by the name the manifest resolves to, and the intent is aimed at it
        // explicitly so buildActivity gets the same intent a launcher sends.
        Class<? extends Activity> launched = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        launcher.setClassName(app, launched.getName());

        Activity activity = Robolectric.buildActivity(launched, launcher).setup().get();
        // Four seconds of main-looper time let work that startup posts with a delay run before the
        // screen is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(activity instanceof WelcomeActivity);
        assertNotNull(activity.findViewById(R.id.fb_login_button));
        assertNotNull(activity.findViewById(R.id.google_login_button));
        assertNotNull(activity.findViewById(R.id.google_sign_in_button));

        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + texts);
        assertTrue(texts.contains(app.getString(R.string.fb_login)));

        // Width and height come from the layout done by setup(); a size of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        // mkdirs creates the folder on the first run; the path is relative to the working
        // directory the tests run in.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped together with its whole subtree, so
     * hidden texts never reach the list. Empty TextViews, buttons included since they extend
     * TextView, are left out.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
