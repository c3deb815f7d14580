// Stand-in for the unserved library Android-HttpDownloadManager
// (com.coolerfall:android-http-download-manager): the priority of a request. Only NORMAL is used;
// every request starts as soon as it is added.
package com.coolerfall.download;

public enum Priority {
    NORMAL
}
