/*
 * CoordinatorLayout behaviour that slides a bottom navigation view out of sight while content
 * scrolls forward and back into place while it scrolls back. onStartNestedScroll accepts only
 * vertical nested scrolls, so onNestedPreScroll sees only vertical deltas. The sign of dy there
 * picks hide or show, and the translation is animated.
 */
package com.obroria.jelly.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {

    public BottomNavigationBehavior() {
        super();
    }

    /**
     * This constructor lets the behaviour be set from layout XML attributes.
     */
    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent,
                                   @NonNull BottomNavigationView child, @NonNull View dependency) {
        // Any FrameLayout sibling counts as a layout dependency.
        return (dependency instanceof FrameLayout);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child,
                                  @NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        // A dy of 0 changes nothing. Nothing is written to consumed, so the scrolling child still
        // gets the whole delta.
        if (dy < 0) {
            showBottomNavigationView(child);
        } else if (dy > 0) {
            hideBottomNavigationView(child);
        }
    }



    private void hideBottomNavigationView(BottomNavigationView view) {
        // Translating by the view's own height moves it fully below its resting place; a view not
        // yet laid out has height 0 and does not move.
        view.animate().translationY(view.getHeight());
    }

    private void showBottomNavigationView(BottomNavigationView view) {
        view.animate().translationY(0);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View directTargetChild, @NonNull View target, int axes) {
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    
}
