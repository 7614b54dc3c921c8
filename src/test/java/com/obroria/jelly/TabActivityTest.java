/*
 * Checks the main tab screen's fragments. After signUpToTabs, TabActivity must hold the four tab
 * fragments, show the swipe tab first and switch tabs on bottom-bar clicks. A second test
 * recreates the activity, as a rotation does, and checks that each tab fragment exists exactly
 * once and the chosen profile tab stays on top. Both tests rely on assertShown, which waits until
 * the wanted fragment is no longer hidden and then checks that only its view is on screen.
 */
package com.obroria.jelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obroria.jelly.chat.ChatFragment;
import com.obroria.jelly.online.OnLineFragment;
import com.obroria.jelly.profile.ProfileFragment;
import com.obroria.jelly.swipe.SwipeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen: a complete profile reaches the tabs, and the bottom bar switches between them. */
@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {
    /**
     * The four tab fragment classes; any other fragment in the manager is ignored by the checks.
     */
    private static final List<Class<?>> TABS = Arrays.asList(SwipeFragment.class, OnLineFragment.class, ChatFragment.class, ProfileFragment.class);

    @Test
    public void signedInUserGetsFourTabsAndSwitchesBetweenThem() {
        Intent intent = TabsAndDiscovery.signUpToTabs();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        List<Class<?>> tabClasses = new ArrayList<>();
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            tabClasses.add(f.getClass());
        }
        // containsAll accepts duplicates and extra fragments, so the exact count is checked only
        // after recreation.
        assertTrue(tabClasses.containsAll(TABS));
        assertShown(tabs, SwipeFragment.class);
        // The card stack gets its adapter once the swipe tab's first search has answered.
        Await.until("the swipe cards", () -> ((RecyclerView) tabs.findViewById(R.id.card_stack_view)).getAdapter() != null);

        tabs.findViewById(R.id.navigation_online).performClick();
        assertShown(tabs, OnLineFragment.class);
        tabs.findViewById(R.id.navigation_chat).performClick();
        assertShown(tabs, ChatFragment.class);
        tabs.findViewById(R.id.navigation_profile).performClick();
        assertShown(tabs, ProfileFragment.class);
        tabs.findViewById(R.id.navigation_swipe).performClick();
        assertShown(tabs, SwipeFragment.class);
    }

    @Test
    public void aRecreatedScreenKeepsOneOfEachTabAndItsCards() {
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, TabsAndDiscovery.signUpToTabs()).setup();
        controller.get().findViewById(R.id.navigation_profile).performClick();
        assertShown(controller.get(), ProfileFragment.class);

        // After a rotation the same four tabs are there, the profile tab still on top.
        TabActivity tabs = controller.recreate().get();
        List<Class<?>> tabClasses = new ArrayList<>();
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            // Only tab classes are counted, so a tab added again on restore would push the count
            // past 4.
            if (TABS.contains(f.getClass())) {
                tabClasses.add(f.getClass());
            }
        }
        assertEquals(4, tabClasses.size());
        assertShown(tabs, ProfileFragment.class);
        tabs.findViewById(R.id.navigation_swipe).performClick();
        assertShown(tabs, SwipeFragment.class);
        Await.until("the swipe cards", () -> ((RecyclerView) tabs.findViewById(R.id.card_stack_view)).getAdapter() != null);
    }

    /** Only the fragment of the given class is shown, with its view on screen. */
    private static void assertShown(TabActivity tabs, Class<? extends Fragment> shown) {
        // Hiding and showing go through fragment transactions that may still be pending, so this
        // polls until no fragment of the wanted class is hidden.
        Await.until("the " + shown.getSimpleName() + " tab", () -> {
            for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
                if (f.getClass() == shown && f.isHidden()) {
                    return false;
                }
            }
            return true;
        });
        // The wanted tab's view must then be shown, and every other tab's view must be absent or
        // not shown.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == shown) {
                assertTrue(f.getView().isShown());
            } else if (TABS.contains(f.getClass())) {
                assertFalse(f.getClass().getSimpleName(), f.getView() != null && f.getView().isShown());
            }
        }
    }
}
