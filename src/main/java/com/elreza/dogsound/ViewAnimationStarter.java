/*
 * Runnable that starts an animation on a view when it runs, holding the view only weakly so that a
 * queued task does not keep the view alive.
 */
package com.elreza.dogsound;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public ViewAnimationStarter(final View view, final Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();
        // If the view has been garbage-collected, or no animation was given, nothing happens.
        if (view != null && animation != null) {
            // Only GONE views are skipped; INVISIBLE views still get the animation.
            if (view.getVisibility() == View.GONE) {
                return;
            }
            view.startAnimation(animation);
        }
    }
}
