/*
 * Hosts a tabbed chat screen with friends, chats and pending pages, plus a views page only when
 * the "viewers" subscription perk check returns true. onCreateView inflates the layout and asks
 * the application for that perk. The tabs and pager adapter are built only inside the asynchronous
 * callback, so tabLayout and the child-fragment fields stay null until it runs. API responses are
 * forwarded to whichever child fragments exist. Selecting the fourth tab without a subscription
 * opens a purchase screen, and a non-OK result returns the pager to the first tab.
 */
package com.obroria.jelly.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.PurchaseActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.chat.lists.ChatsFragment;
import com.obroria.jelly.chat.lists.FriendsFragment;
import com.obroria.jelly.chat.lists.PendingFragment;
import com.obroria.jelly.chat.lists.ViewsFragment;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.utils.BaseFragment;

public class ChatFragment extends BaseFragment {


    /**
     * Set in setupViewPager; each stays null until the perk callback runs, and viewsFragment stays
     * null when the perk is absent.
     */
    FriendsFragment friendsFragment;
    ChatsFragment chatsFragment;
    ViewsFragment viewsFragment;
    PendingFragment pendingFragment;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    public ChatFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // onError does nothing, so on failure the pager gets no adapter and the tabs are never
        // linked.
        MainApplication.getInstance().checkSubscriptionPerk("viewers", new CallBack<Boolean, Object>() {
            @Override
            public void onSuccess(Boolean hasViewPerk) {
                // Assigned before setupViewPager because that method calls setTabMode and
                // addOnTabSelectedListener on it.
                tabLayout = (TabLayout) view.findViewById(R.id.tabs);
                setupViewPager(viewPager,hasViewPerk);

                // Runs after the adapter is set, so the tabs are created from the adapter's pages
                // and titles.
                tabLayout.setupWithViewPager(viewPager);
            }

            @Override
            public void onError(Object errorObject) {

            }
        });

        return view;
    }

    private void setupViewPager(ViewPager viewPager, boolean shouldShowViewer) {

        // The callback can arrive after the fragment is detached, when getChildFragmentManager and
        // getString cannot be used, so it returns with no adapter set.
        if(!isAdded())return;

        TabsViewPagerAdapter adapter = new TabsViewPagerAdapter(getChildFragmentManager());
        friendsFragment = new FriendsFragment();
        friendsFragment.setActivity(mCurrentActivity);
        adapter.addFragment(friendsFragment, getString(R.string.friends));

        chatsFragment = new ChatsFragment();
        chatsFragment.setActivity(mCurrentActivity);
        adapter.addFragment(chatsFragment, getString(R.string.chats));
        if(shouldShowViewer){
            viewsFragment = new ViewsFragment();
            viewsFragment.setActivity(mCurrentActivity);
            adapter.addFragment(viewsFragment, getString(R.string.views));
            // Four tabs are switched to scrollable mode; the three-tab layout keeps the layout's
            // own mode.
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        pendingFragment = new PendingFragment();
        pendingFragment.setActivity(mCurrentActivity);
        adapter.addFragment(pendingFragment, getString(R.string.pending));
        viewPager.setAdapter(adapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // With the perk the order is friends 0, chats 1, views 2, pending 3, so this is
                // the pending tab; with three tabs no position 3 exists and nothing happens.
                if(tab.getPosition() == 3){
                    if(!MainApplication.getInstance().checkSubscription()){
                        Intent intent = new Intent(mCurrentActivity, PurchaseActivity.class);
                        // The request code 19091 is the one onActivityResult checks to undo the
                        // tab change.
                        mCurrentActivity.startActivityForResult(intent,19091);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the screen name on every resume, so returning to this fragment logs it again.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "screen_chatroom", this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void removeProfileFromPendingList(Integer profileID) {
        pendingFragment.removeProfileFromList(profileID);
    }

    @Override
    public void onAPIResponse(int responseType, String response) {
        // The same response is handed to every child created so far; null checks cover the time
        // before the callback and the absent views page.
        if(friendsFragment != null){
            friendsFragment.onAPIResponse(responseType,response);
        }
        if(chatsFragment != null){
            chatsFragment.onAPIResponse(responseType,response);
        }
        if(viewsFragment != null){
            viewsFragment.onAPIResponse(responseType,response);
        }
        if(pendingFragment != null){
            pendingFragment.onAPIResponse(responseType,response);
        }
    }

    public void removeBlockedProfile(Integer profileID) {
        // Only the friends list handles blocked profiles; before the tabs exist this does nothing.
        if(friendsFragment != null){
            friendsFragment.removeBlockedProfile(profileID);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK from the purchase screen, including cancel, sends the
        // pager to index 0, the friends page.
        if(requestCode == 19091){
            if(resultCode != Activity.RESULT_OK){
                //move back to friends fragment
                viewPager.setCurrentItem(0);
            }
        }
    }
}
