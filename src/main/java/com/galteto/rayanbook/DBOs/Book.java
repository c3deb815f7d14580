/*
 * ActiveAndroid model for the Book table of catalog entries. populateVitrinData finds rows by the
 * "Bookid" column and either updates them or saves new ones.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Book")
public class Book extends Model {
    @Column(name = "Bookid")
    public String Bookid;
    @Column(name = "digitalBookid")
    public String digitalBookid;
    @Column(name = "title")
    public String title;
    @Column(name = "author")
    public String author;
    @Column(name = "price")
    public String price;
    @Column(name = "digitalprice")
    public String digitalprice;
    @Column(name = "price0")
    public String price0;
    @Column(name = "digitalprice0")
    public String digitalprice0;
    @Column(name = "lang")
    public String lang;
    @Column(name = "coverUrl")
    public String coverUrl;
    @Column(name = "info")
    public String info;
    /**
     * populateVitrinData reads this with optInt, so it stores 0 when "anbar" is missing.
     */
    @Column(name = "anbar")
    public Integer anbar;
    @Column(name = "samplepdf")
    public String samplepdf;
    @Column(name = "rate")
    public String rate;
    /**
     * populateVitrinData sets this to 0 only when it creates the row, so updates keep the stored
     * value.
     */
    @Column(name = "isFavorite")
    public Integer isFavorite;
    @Column(name = "lastResfreshTime")
    public Integer lastResfreshTime;


    // Make sure to have empty constructor, so we can create new instances on load.
    public Book() {
        super();
    }
}
