/*
 * Listens to the incoming screen's slide during an animated push and is created in
 * NavigationView.slideInView. At the end it detaches the screen now second from the top, which
 * stays in viewStack for a later pop, then clears animating and tells the AnimationDelegate. Start
 * also notifies the delegate; cancel only clears the flag.
 */
package com.ixnenex.octochat.core.navigation;

import android.animation.Animator;

import com.ixnenex.octochat.core.BaseView;

// removes stacked view from hierarchy

class PopAnimationListener implements Animator.AnimatorListener {
    final NavigationView navigationView;

    @Override
    public void onAnimationEnd(Animator animation) {
        navigationView.logNavigationEvent("Inside onAnimationEnd");
        if (navigationView.viewStack != null) {
            // With a single screen the index is -1, and nothing is detached.
            int viewStackIndex = navigationView.viewStack.size() - 2;

            if (viewStackIndex >= 0 && viewStackIndex < navigationView.viewStack.size()) {
                BaseView viewStackItem = navigationView.viewStack.get(viewStackIndex);
                navigationView.contentContainer.removeView(viewStackItem);
            }
        }

        navigationView.animating = false;

        if (navigationView.animationDelegate != null) {
            navigationView.animationDelegate.onNavigationEnd();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (navigationView.animationDelegate != null) {
            navigationView.animationDelegate.onNavigationStart();
        }
    }

    PopAnimationListener(NavigationView navigationView) {
        this.navigationView = navigationView;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        navigationView.animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
