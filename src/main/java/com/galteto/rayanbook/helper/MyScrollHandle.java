package com.galteto.rayanbook.helper;

import android.content.Context;
import android.view.View;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

/** The scroll handle that the PDF readers hand to their PDFView. */
public class MyScrollHandle extends View implements ScrollHandle {

    public MyScrollHandle(Context context) {
        super(context);
    }
}
