/*
 * Holds app-wide constants: base URLs for the API, avatars, search and support, plus integer codes
 * for book version types, download states, cart types, library filters, book view layouts and
 * screens to show. Within each group the codes are distinct, so callers can compare them with ==.
 */
package com.galteto.rayanbook.app;

public class AppConfig {

    /**
     * The URL fields are not final, so they can be reassigned at runtime, and every reader sees
     * the current value.
     */
    public static String URL_API = "https://bookstore.example/api1.1/";


    public static String URL_AVATAR = "http://www.vendor.example/binary.asp?status=avatar&cs=1&fileid=";

    public static String URL_SEARCH = "https://api.bookstore.example/api1.0/search/";

    public static String URL_SUPPORT = "https://app.example/support/support.php";

    public static final int VERSION_TYPE_ONLY_EBOOK = 20;
    public static final int VERSION_TYPE_ONLY_PHYSICAL = 21;
    public static final int VERSION_TYPE_BOTH = 22;
    public static final int VERSION_TYPE_NONE = 23;

    /**
     * The download codes are not in lifecycle order: downloading is 1, downloaded 2, failed 3 and
     * pending 4, so ordering comparisons on them carry no meaning.
     */
    public static final int DOWNLOAD_STATUS_DOWNLOADED = 2;
    public static final int DOWNLOAD_STATUS_ISDOWNLOADING = 1;
    public static final int DOWNLOAD_STATUS_FAILED = 3;
    public static final int DOWNLOAD_STATUS_PENDING = 4;
    public static final int DOWNLOAD_STATUS_NOT_DOWNLOADED = 5;
    public static final int DOWNLOAD_STATUS_PAUSED = 6;


    public static final int CART_TYPE_PHYSICAL_BOOK = 0;
    public static final int CART_TYPE_EBOOK = 1;

    public static final int LIBRARY_FILTER_DOWNLOADED = 1;
    public static final int LIBRARY_FILTER_FAVORITE = 2;
    public static final int LIBRARY_FILTER_ALL = 3;

    public static final int BOOK_VIEW_TYPE_GRID = 0;
    public static final int BOOK_VIEW_TYPE_DETAILED = 1;

    public static final int SHOW_DOWNLOADS = 13;
    public static final int SHOW_PACKAGES = 14;
    public static final int SHOW_ADDRESSES = 16;

}
