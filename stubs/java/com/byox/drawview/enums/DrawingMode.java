// Stand-in for the unserved library DrawView (com.byox.drawview:drawview): what a touch does; only
// drawing is used.
package com.byox.drawview.enums;

public enum DrawingMode {
    DRAW
}
