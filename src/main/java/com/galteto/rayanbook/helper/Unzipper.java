package com.galteto.rayanbook.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded book ZIP into a folder, keeping the folders inside the ZIP. The ZIP itself
 * is left in place. A read or write error is only logged, so unzip() may leave part of the files.
 */
public class Unzipper {

    private final File zipFile;
    private final String destination;

    // destination ends with "/".
    public Unzipper(File zipFile, String destination) {
        this.zipFile = zipFile;
        this.destination = destination;
    }

    public void unzip() {
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    int length;
                    while ((length = zin.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    out.close();
                }
                zin.closeEntry();
            }
            zin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
