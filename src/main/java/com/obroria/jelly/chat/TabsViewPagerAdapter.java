/*
 * Backs a tab strip by keeping fragments and titles in two parallel lists that only addFragment
 * fills, so getItem and getPageTitle at the same position return the same pair.
 */
package com.obroria.jelly.chat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of fragments, each with the tab title it was added with, in the order they were added.
 */
public class TabsViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Always the same length as titles, because addFragment is the only place either list grows.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabsViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
