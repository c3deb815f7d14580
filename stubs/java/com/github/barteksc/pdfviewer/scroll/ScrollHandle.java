// Stand-in for the library com.github.barteksc:android-pdf-viewer (not served): the scroll handle
// a PDFView drives (the app's helper.MyScrollHandle implements it).
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

public interface ScrollHandle {

    /** Called once the document is loaded; the handle may add itself to the PDFView (a RelativeLayout). */
    void setupLayout(PDFView pdfView);

    /** Called when the PDFView is recycled. */
    void destroyLayout();

    /** position: 0 at the start of the document, 1 at its end. */
    void setScroll(float position);

    /** pageNum: 1-based number of the current page. */
    void setPageNum(int pageNum);

    boolean shown();

    void show();

    void hide();

    /** Called when a touch on the PDFView ends. */
    void hideDelayed();
}
