package com.evvitia.guestcard;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Robolectric's ViewAnimator divides by the number of children when it flips; Android flips an
 * empty flipper without harm, as the homes' timer does before the comments arrive.
 */
@Implements(ViewAnimator.class)
public class ShadowFlipperVuoto extends ShadowViewAnimator {

    @RealObject
    private ViewAnimator animator;

    @Implementation
    @Override
    protected void showNext() {
        if (animator.getChildCount() > 0) super.showNext();
    }

    @Implementation
    @Override
    protected void showPrevious() {
        if (animator.getChildCount() > 0) super.showPrevious();
    }
}
