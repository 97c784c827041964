/*
 * Listens to the outgoing screen's slide during an animated pop and is created in
 * NavigationView.animateTransition. Start and end both notify the AnimationDelegate when one is
 * set, and end also clears animating. Cancel only clears the flag and leaves the view attached.
 */
package com.ixnenex.octochat.core.navigation;

import android.animation.Animator;

import com.ixnenex.octochat.core.BaseView;

// Removes the outgoing view once its slide-out ends, if it is still the popped view
class PushAnimationListener implements Animator.AnimatorListener {
    final NavigationView navigationView;
    final BaseView outgoing;

    @Override
    public void onAnimationEnd(Animator animation) {
        navigationView.logNavigationEvent("Inside onAnimationEnd");
        // Each popView reassigns poppedView, so after a later pop this listener leaves its view in
        // the container.
        if (navigationView.poppedView.equals(outgoing)) {
            navigationView.contentContainer.removeView(outgoing);
        }
        navigationView.animating = false;

        if (navigationView.animationDelegate != null) {
            navigationView.animationDelegate.onNavigationEnd();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        navigationView.logNavigationEvent("Inside onAnimationStart");

        if (navigationView.animationDelegate != null) {
            navigationView.animationDelegate.onNavigationStart();
        }
    }

    PushAnimationListener(NavigationView navigationView, BaseView outgoing) {
        this.navigationView = navigationView;
        this.outgoing = outgoing;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        navigationView.animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
