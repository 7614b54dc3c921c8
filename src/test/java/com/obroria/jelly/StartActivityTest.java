/*
 * Checks the launch for a logged-out user: the package manager's launcher Intent starts
 * StartActivity, which must open WelcomeActivity. The welcome screen is then built and rendered
 * with native graphics at a fixed 360x640dp xhdpi size to a PNG file. Its visible text is printed,
 * so each run leaves a screenshot and a text dump of the first screen.
 */
package com.obroria.jelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: the launcher, started as Android starts it, brings a new user to the welcome screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartActivityTest {

    @Test
    public void launcherBringsLoggedOutUserToWelcome() throws Exception {
        // Waits for the stub server to answer before the launch.
        Await.serverUp();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The launch Intent is null when no launcher activity is declared for the package.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Robolectric.buildActivity(StartActivity.class, launch).setup();

        // The one-element array lets the lambda hand out the Intent it polled;
        // getNextStartedActivity removes each Intent it returns, so the first non-null read must
        // be kept.
        Intent[] next = new Intent[1];
        Await.until("the welcome screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next[0]).setup().get();
        // Drawing waits until the log-in button is shown.
        Await.until("the users online", () -> welcome.findViewById(R.id.welcome_log_in).isShown());
        View root = welcome.getWindow().getDecorView();
        // The decor view is drawn into an ARGB bitmap of its laid-out size and written as PNG,
        // which is lossless, so the quality of 100 has no effect.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("Screen " + welcome.getClass().getSimpleName() + " (target/start.png):" + text);
    }

    /**
     * Walks the view tree depth first, skips every subtree that is not VISIBLE, and appends each
     * non-empty TextView's text on its own indented line.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
