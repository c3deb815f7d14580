// Stand-in for a listener of the modified copy of com.github.barteksc:android-pdf-viewer the app
// was built with (not served, and absent from the published library): told of every zoom change
// of a PDFView; 1 is the unzoomed page.
package com.github.barteksc.pdfviewer.listener;

public interface OnPdfZoomChangeListener {

    void onZoomChanged(float zoom);
}
