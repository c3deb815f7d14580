// Stand-in for the unserved library DrawView (com.byox.drawview:drawview): the form of a capture;
// only an android.graphics.Bitmap is used.
package com.byox.drawview.enums;

public enum DrawingCapture {
    BITMAP
}
