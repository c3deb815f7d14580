/*
 * Download entry; the constructor does not set downloadProgress, so it stays null until assigned.
 */
package com.galteto.rayanbook.TOs;

public class downloadListItem {
    public String title;
    public String Bookid;
    public Integer downloadProgress;
    public Integer downloadStatus;

    public downloadListItem(String title, String Bookid, Integer downloadStatus) {
        this.title = title;
        this.Bookid = Bookid;
        this.downloadStatus = downloadStatus;
    }
}
