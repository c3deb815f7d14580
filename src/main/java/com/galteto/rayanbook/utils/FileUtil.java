package com.galteto.rayanbook.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a File from a content:// URI, which has no usable path: the stream is copied to a new
 * temporary file in the cache folder.
 */
public class FileUtil {

    public static File from(Context context, Uri uri) throws IOException {
        File file = File.createTempFile("shared", ".pdf", context.getCacheDir());
        InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        out.close();
        return file;
    }
}
