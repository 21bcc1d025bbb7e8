package com.melmerel.word;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow swaps children without their animations, so the end of a
 * slide, on which TransitionHandler frees the next swap, never comes. With this empty shadow the
 * real ViewAnimator runs, as on a phone; its slides run on Robolectric's clock.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
