/*
 * ActiveAndroid model for SubCatTable: a title, a string id in column "mid", a second string id in
 * "maincatid" and a book count.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "SubCatTable")
public class SubCatTable extends Model {

    @Column(name = "title")
    public String title;
    @Column(name = "mid")
    public String mid;
    @Column(name = "maincatid")
    public String maincatid;
    @Column(name = "totalbooks")
    public int totalbooks;

}
