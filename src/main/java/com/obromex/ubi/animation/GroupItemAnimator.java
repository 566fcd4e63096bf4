package com.obromex.ubi.animation;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

/**
 * Item animator of the group list: rows that are added or moved animate with the given
 * interpolator; the callback hears of each finished row and of the end of all animations.
 */
public class GroupItemAnimator extends DefaultItemAnimator {

    private final Interpolator interpolator;
    private final AnimatorCallback callback;

    public GroupItemAnimator(Interpolator interpolator, AnimatorCallback callback) {
        this.interpolator = interpolator;
        this.callback = callback;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // The animation is only queued here and runs later from runPendingAnimations, so setting
        // the interpolator afterwards still applies to it.
        boolean pending = super.animateAdd(holder);
        holder.itemView.animate().setInterpolator(interpolator);
        // Super's result is passed on so RecyclerView still calls runPendingAnimations.
        return pending;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        boolean pending = super.animateMove(holder, fromX, fromY, toX, toY);
        holder.itemView.animate().setInterpolator(interpolator);
        return pending;
    }

    @Override
    public void onAnimationFinished(RecyclerView.ViewHolder holder) {
        callback.onReleased();
        // isRunning(listener) calls refresh at once if nothing is running, or else when the last
        // running animation ends.
        isRunning(callback::refresh);
    }
}
