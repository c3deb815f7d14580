/*
 * ActiveAndroid model for DownloadTable, pairing a book id and title with an integer download
 * status.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DownloadTable")
public class DownloadTable extends Model {
    @Column(name = "Bookid")
    public String Bookid;
    @Column(name = "title")
    public String title;
    @Column(name = "DownloadStatus")
    public Integer DownloadStatus;

}
