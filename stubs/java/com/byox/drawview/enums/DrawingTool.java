// Stand-in for the unserved library DrawView (com.byox.drawview:drawview): the shape a stroke draws.
package com.byox.drawview.enums;

public enum DrawingTool {
    PEN, LINE, RECTANGLE, CIRCLE
}
