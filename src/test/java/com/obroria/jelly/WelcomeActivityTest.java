/*
 * Robolectric tests of the logged-out welcome screen. Each test launches through Accounts and
 * opens WelcomeActivity, then polls with Await.until until the OnlineAdapter behind recycler_view
 * holds rows, because that list fills after the activity starts. The first test compares the shown
 * profile ids with a direct fetchOnlineHome call made with the screen's session. It then clicks
 * through to the login and register forms and between them. The second recreates the activity and
 * counts OnLineFragment instances, so a list added again on each create is caught.
 */
package com.obroria.jelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.obroria.jelly.login.LoginActivity;
import com.obroria.jelly.login.RegisterActivity;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.online.OnLineFragment;
import com.obroria.jelly.online.OnlineAdapter;
import com.obroria.jelly.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.TreeSet;

/** The welcome screen of a logged-out user: who is online, and the ways to log in or sign up. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void loggedOutUserSeesOnlineUsersAndCanLogInOrSignUp() throws Exception {
        Accounts.launch();
        WelcomeActivity welcome = AccountJobs.open(WelcomeActivity.class, new Intent(
                MainApplication.getInstance(), WelcomeActivity.class));
        RecyclerView list = welcome.findViewById(R.id.recycler_view);
        OnlineAdapter adapter = (OnlineAdapter) list.getAdapter();
        // An immediate assertion would see the list before it is filled, so this polls for the
        // first row.
        Await.until("the users online", () -> adapter.getCurrentList().size() > 0);

        // The users shown are those fetchOnlineHome answers that have a name and a picture.
        JsonNode online = AccountJobs.asUser(new SessionManager(welcome), "social", "fetchOnlineHome", "{\"page\":0}");
        // Both sides are TreeSets, so the equality below ignores row order and any repeated id.
        Set<Integer> answered = new TreeSet<>();
        for (JsonNode p : online.get("result")) {
            if (p.hasNonNull("fullName") && p.hasNonNull("media")) {
                answered.add(p.get("id").asInt());
            }
        }
        Set<Integer> shown = new TreeSet<>();
        for (ProfileModel p : adapter.getCurrentList()) {
            shown.add(p.getId());
        }
        // Without this guard, an empty server answer and an empty list would still compare equal
        // and pass.
        assertFalse(shown.isEmpty());
        assertEquals(answered, shown);

        welcome.findViewById(R.id.welcome_log_in).performClick();
        // follow is handed the welcome activity both times, so each form is reached straight from
        // the welcome screen before each is asked to link to the other.
        LoginActivity login = AccountJobs.follow(welcome, LoginActivity.class);
        welcome.findViewById(R.id.welcome_sign_up).performClick();
        RegisterActivity register = AccountJobs.follow(welcome, RegisterActivity.class);
        // Each form links to the other.
        login.findViewById(R.id.noAccountYet).performClick();
        AccountJobs.follow(login, RegisterActivity.class);
        register.findViewById(R.id.login_action).performClick();
        AccountJobs.follow(register, LoginActivity.class);
    }

    @Test
    public void afterARotationTheOnlineUsersAreShownOnce() {
        Accounts.launch();
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(MainApplication.getInstance(), WelcomeActivity.class)).setup();
        RecyclerView before = controller.get().findViewById(R.id.recycler_view);
        Await.until("the users online", () -> ((OnlineAdapter) before.getAdapter()).getCurrentList().size() > 0);

        // recreate stands in for a rotation: the activity is torn down and rebuilt, and the
        // fragment manager restores the fragments it saved.
        WelcomeActivity welcome = controller.recreate().get();
        int lists = 0;
        for (Fragment f : welcome.getSupportFragmentManager().getFragments()) {
            lists += f instanceof OnLineFragment ? 1 : 0;
        }
        // A count of 2 would mean the restored fragment plus one added again by the new activity.
        assertEquals(1, lists);
        RecyclerView list = welcome.findViewById(R.id.recycler_view);
        Await.until("the users online again", () -> ((OnlineAdapter) list.getAdapter()).getCurrentList().size() > 0);
    }
}
