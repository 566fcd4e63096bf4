package com.obromex.ubi.animation;

/**
 * Told by {@link GroupItemAnimator} when a row's animation has ended (onReleased) and when all
 * running animations are done, so the list can be bound again (refresh).
 */
public interface AnimatorCallback {
    /**
     * Called once for each row whose animation ends.
     */
    void onReleased();

    /**
     * Called once no animations are left running.
     */
    void refresh();
}
