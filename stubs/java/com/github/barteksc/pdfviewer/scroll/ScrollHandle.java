// Stand-in for the library com.github.barteksc:android-pdf-viewer (not served): the type of the
// scroll handle that the app hands to a PDFView (helper.MyScrollHandle); the PDFView stand-in only
// accepts it.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
