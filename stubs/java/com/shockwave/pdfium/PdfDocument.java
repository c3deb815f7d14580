// Stand-in for PdfDocument of com.github.barteksc:pdfium-android (PdfiumAndroid), whose served AAR
// holds only Android native code that cannot load on this JVM: the handle of a document opened by
// the PdfiumCore stand-in, which reads it with Apache PDFBox.
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfDocument {

    final PDDocument document;
    final PDFRenderer renderer;

    PdfDocument(PDDocument document) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }
}
