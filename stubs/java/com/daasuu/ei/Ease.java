// Stand-in for Ease of the unserved library EasingInterpolator (com.daasuu:EasingInterpolator),
// which ShineButton's animation uses: only the curve it asks for.
package com.daasuu.ei;

public enum Ease {
    QUART_OUT
}
