/*
 * ActiveAndroid model for PublishersTable: a title, a string id in column "mid" and a book count.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "PublishersTable")
public class PublishersTable extends Model {

    @Column(name = "title")
    public String title;
    @Column(name = "mid")
    public String mid;
    /**
     * A primitive int, so it reads as 0 when never set.
     */
    @Column(name = "totalbooks")
    public int totalbooks;

}
