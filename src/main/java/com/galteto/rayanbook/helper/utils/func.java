package com.galteto.rayanbook.helper.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Small static helpers shared by the screens: Persian digits, price and date display, the reply
 * encoding fix, files, sharing and the keyboard.
 */
public class func {

    /**
     * The sortby values sent to the server, in the order of R.array.sort_items. The initial "-"
     * (no order) has no index.
     */
    private static final String[] SORT_TITLES = {"newest", "bestselling", "cheapest", "mostexpensive"};

    private static final Random random = new Random();

    // Replaces the ASCII digits 0-9 with the Persian digits ۰-۹; everything else is kept.
    public static String FarsiNum(String text) {
        if (text == null)
            return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9')
                chars[i] = (char) ('\u06F0' + (chars[i] - '0'));
        }
        return new String(chars);
    }

    /**
     * A band id such as "3-1" with its "-" parts in reverse order and Persian digits ("۱-۳"). A
     * digit run is laid out left to right even in right-to-left text, so the reversed order reads
     * as chapter 3, part 1.
     */
    public static String FarsiNumAndReverse(String band) {
        String[] parts = band.split("-");
        StringBuilder builder = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            builder.append(parts[i]);
            if (i > 0)
                builder.append("-");
        }
        return FarsiNum(builder.toString());
    }

    // Reinterprets a response decoded as ISO-8859-1 as UTF-8
    public static String fixEncoding(String response) {
        return com.galteto.rayanbook.fragments.LoginFragment.fixEncoding(response);
    }

    /**
     * Groups the thousands of a whole price, "150000" → "150,000". A price that is not a whole
     * number, such as "" or "-", comes back unchanged.
     */
    public static String formatPrice(String price) {
        try {
            return String.format(Locale.US, "%,d", Long.parseLong(price));
        } catch (NumberFormatException e) {
            return price;
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    // The settings screen's copy, under the name its callers use.
    public static void copyDirectory(File source, File target) throws IOException {
        com.galteto.rayanbook.fragments.SettingsFragment.copyDirectoryOneLocationToAnotherLocation(source, target);
    }

    // Deletes a file, or a directory with everything in it.
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    // A random non-negative int, used as the key of a new cart row.
    public static int generateRandomNumber() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    /**
     * How long ago date was, in Persian words with ASCII digits (callers pass the text through
     * FarsiNum): minutes, hours or days for the last week, then the Solar Hijri date such as
     * "12 مهر 1402".
     */
    public static String getDateDifferenceForDisplay(Date date) {
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1)
            return "لحظاتی پیش";
        if (minutes < 60)
            return minutes + " دقیقه پیش";
        long hours = minutes / 60;
        if (hours < 24)
            return hours + " ساعت پیش";
        long days = hours / 24;
        if (days < 7)
            return days + " روز پیش";
        persianCalendar.SolarCalendar solar = new persianCalendar().new SolarCalendar(date);
        return solar.date + " " + solar.strMonth + " " + solar.year;
    }

    /**
     * Shares a book's title, with its cover as a JPEG when cover is not null. The image is written
     * to the external files folder and handed out through the app's FileProvider; if it cannot be
     * written, only the title is shared.
     */
    public static void shareCover(Context context, Bitmap cover, String title, String bookId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, title);
        intent.setType("text/plain");
        if (cover != null) {
            try {
                File file = new File(context.getExternalFilesDir(null), "cover_" + bookId + ".jpg");
                OutputStream out = new FileOutputStream(file);
                cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                Uri uri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".com.galteto.rayanbook.provider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/jpeg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * The Base64 text (no line breaks) of the cropped avatar that CropActivity saves as
     * profile_pic.jpg, or "" when it cannot be read.
     */
    public static String encodeImage(WeakReference<Context> contextRef) {
        try {
            InputStream in = new FileInputStream(new File(contextRef.get().getExternalFilesDir(""), "profile_pic.jpg"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    // The R.array.sort_items index of a sortby value, or -1 for "-" (no order chosen yet).
    public static int getSortIndexByTitle(String title) {
        for (int i = 0; i < SORT_TITLES.length; i++) {
            if (SORT_TITLES[i].equals(title))
                return i;
        }
        return -1;
    }

    public static String getSortTitleByIndex(int index) {
        return SORT_TITLES[index];
    }

    public static boolean isAppAvailable(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
