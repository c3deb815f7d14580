/*
 * ActiveAndroid model for VitrinTable, which populateVitrinData empties and refills from each
 * response.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "VitrinTable")
public class VitrinTable extends Model {
    @Column(name = "xtype")
    public String xtype;
    @Column(name = "title")
    public String title;
    @Column(name = "pic")
    public String pic;
    /**
     * Holds the entry's Bookids joined by "-", such as "12-34", or an empty string when the entry
     * had no books.
     */
    @Column(name = "list")
    public String list;
    @Column(name = "linkto")
    public String linkto;
    @Column(name = "descript")
    public String descript;
    @Column(name = "VitrinID")
    public String VitrinID;
}
