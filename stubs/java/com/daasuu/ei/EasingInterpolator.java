// Stand-in for EasingInterpolator of the unserved library com.daasuu:EasingInterpolator, which
// ShineButton's animation uses: the easing curve as an Interpolator.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {

    /** QUART_OUT, the only curve asked for. */
    public EasingInterpolator(Ease ease) {
    }

    /** QUART_OUT: 1 - (1 - t)^4, fast at first and slowing to the end. */
    @Override
    public float getInterpolation(float t) {
        float u = 1 - t;
        return 1 - u * u * u * u;
    }
}
