// Stand-in for the library com.github.barteksc:android-pdf-viewer (not served): told when the
// current page of a PDFView changes.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    /** page: 0-based index among the shown pages; pageCount: number of shown pages. */
    void onPageChanged(int page, int pageCount);
}
