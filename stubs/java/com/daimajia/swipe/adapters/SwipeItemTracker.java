/*
 * Part of the AndroidSwipeLayout stand-in (com.daimajia.swipe): keeps the rows an adapter has
 * shown so that only one stays open and all can be closed at once.
 */
package com.daimajia.swipe.adapters;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

class SwipeItemTracker {

    private final Set<SwipeLayout> layouts = Collections.newSetFromMap(new WeakHashMap<>());

    void track(View row, int swipeLayoutId) {
        View found = row == null ? null : row.findViewById(swipeLayoutId);
        if (found instanceof SwipeLayout && layouts.add((SwipeLayout) found)) {
            ((SwipeLayout) found).addSwipeListener(this::closeAllExcept);
        }
    }

    void closeAllExcept(SwipeLayout open) {
        for (SwipeLayout l : layouts) if (l != open) l.close();
    }
}
