/*
 * One search hit: title, description, band id, and an integer file name and page number. The
 * search adapter shows a bandid of "-" as a blank.
 */
package com.galteto.rayanbook.TOs;

public class BookSearchListItem {
    public String bandid;
    public String desc;
    public Integer filename;
    public Integer pagenumber;
    public String title;

    public BookSearchListItem(String bandid, String desc, String title, Integer filename, Integer pagenumber) {

        this.bandid = bandid;
        this.desc = desc;
        this.filename = filename;
        this.pagenumber = pagenumber;
        this.title = title;

    }
}
