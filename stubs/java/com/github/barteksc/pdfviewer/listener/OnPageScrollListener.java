// Stand-in for the library com.github.barteksc:android-pdf-viewer (not served): told when a
// PDFView's document moves.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageScrollListener {

    /** positionOffset: 0 at the start of the document, 1 at its end. */
    void onPageScrolled(int page, float positionOffset);
}
