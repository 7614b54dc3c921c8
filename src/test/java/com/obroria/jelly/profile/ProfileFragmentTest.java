/*
 * Opens the profile tab for a signed-up user with two public photos and waits until the profile,
 * its photo pager, interest chips and details have loaded. It then compares the shown text with
 * the values set at sign-up and with the server's age. Last, it clicks the tab's buttons and
 * checks which screen each starts, and with which TAB extra.
 */
package com.obroria.jelly.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.ChipGroup;
import com.obroria.jelly.Await;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 11 job 1: the own profile tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Test
    public void myProfileTabShowsTheServerProfileAndItsButtonsOpenTheirScreens() {
        Intent tabs = ProfileUsers.signUpToTabs();
        ProfileUsers.User me = ProfileUsers.sessionUser();
        // These two uploads are in addition to the profile photo from sign-up.
        me.upload("public");
        me.upload("public");
        TabActivity activity = Robolectric.buildActivity(TabActivity.class, tabs).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);

        TextView nameAge = activity.findViewById(R.id.nameAge);
        ViewPager photos = activity.findViewById(R.id.viewpager);
        ChipGroup interests = activity.findViewById(R.id.interestGroup);
        TextView body = activity.findViewById(R.id.lblBodyType);
        // Each part loads on its own, so the test waits for the name, the pager, both chips, the
        // body type and the third public slot together.
        Await.until("the profile, its photos and catalogues", () -> nameAge.getText().toString().startsWith("Tom, ")
                && photos.getAdapter() != null && interests.getChildCount() == 2 && body.getText().length() > 0
                && activity.findViewById(R.id.publicImage3).getVisibility() == View.VISIBLE);

        // The age is read from the server so the check does not depend on today's date.
        int age = ProfileUsers.rpc(me.apiToken, me.idToken, "profile", "get", ProfileUsers.M.createObjectNode()).get("age").asInt();
        assertEquals("Tom, " + age, nameAge.getText().toString());
        // The pager holds the single profile photo from sign-up.
        assertEquals(1, photos.getAdapter().getCount());
        assertEquals(activity.getString(R.string.about_me) + ":\nHere to test.", ((TextView) activity.findViewById(R.id.bio)).getText().toString());
        assertEquals(activity.getString(R.string.looking_for_relationship), ((TextView) activity.findViewById(R.id.lookingFor)).getText().toString());
        // Interest value 5 from sign-up shows as two chips, running and basketball.
        String chips = ProfileUsers.text(interests);
        assertTrue(chips, chips.contains(activity.getString(R.string.interest_sport_running))
                && chips.contains(activity.getString(R.string.interest_sport_basketball)));
        // Body type 2 shows as athletic, possibly followed by more text.
        assertTrue(body.getText().toString(), body.getText().toString().startsWith(activity.getString(R.string.body_athletic)));
        assertEquals(activity.getString(R.string.ethnicity_hispanic), ((TextView) activity.findViewById(R.id.lblEthnicity)).getText().toString());
        // Language 3 shows as English and Spanish.
        assertEquals(activity.getString(R.string.language_english) + ", " + activity.getString(R.string.language_spanish),
                ((TextView) activity.findViewById(R.id.lblLanguage)).getText().toString());
        assertEquals(activity.getString(R.string.online), ((TextView) activity.findViewById(R.id.lastOnline)).getText().toString());
        assertEquals("New York", ((TextView) activity.findViewById(R.id.country)).getText().toString());

        activity.findViewById(R.id.fabEditProfile).performClick();
        ProfileUsers.started(activity, EditProfileActivity.class);
        // A public slot opens the manager on its public page; the profile slide opens it without a
        // TAB extra.
        activity.findViewById(R.id.publicImage1).performClick();
        assertEquals("public", ProfileUsers.started(activity, ImageManagerActivity.class).getStringExtra("TAB"));
        photos.getChildAt(0).findViewById(R.id.imageSlide).performClick();
        assertTrue(!ProfileUsers.started(activity, ImageManagerActivity.class).hasExtra("TAB"));
        activity.findViewById(R.id.configuration_button).performClick();
        ProfileUsers.started(activity, ConfigurationActivity.class);
    }
}
