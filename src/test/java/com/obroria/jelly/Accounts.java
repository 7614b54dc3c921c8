package com.obroria.jelly;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.obroria.jelly.login.RegisterActivity;
import com.obroria.jelly.wizard.WizardActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** Signs a new user up with the sign-in stand-in and through the app's own chain (AuthActivity, SessionManager, API). */
public final class Accounts {
    public static final String PASSWORD = "secret123";

    private Accounts() {
    }

    /** A fresh email address, so that tests sharing the server don't meet each other's users. */
    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * Starts the app as a new install does: the launcher registers the app with the server and opens the welcome screen.
     * The user allows the permissions the app asks for (Dexter would otherwise wait for a system dialog that never
     * shows here, and hold every later request).
     */
    public static void launch() {
        Await.serverUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(StartActivity.class).setup();
        nextScreen(WelcomeActivity.class);
    }

    /** Signs up a new user and returns the Intent of the screen the chain opens (the wizard for a new profile). */
    public static Intent signUp(String email) {
        launch();
        Task<AuthResult> task = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD);
        Await.until("the Firebase account", task::isComplete);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.openMainActivity(task);
        return nextScreen(WizardActivity.class, TabActivity.class);
    }

    /** Waits for the next started activity of one of the given classes, passing over others. */
    public static Intent nextScreen(Class<?>... classes) {
        Intent[] found = new Intent[1];
        Await.until("one of the screens", () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                for (Class<?> c : classes) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(c.getName())) {
                        found[0] = next;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
