/*
 * ActiveAndroid model for MyBooks, holding a book's ids, title, author, cover, language and
 * download link plus its reading state.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "MyBooks")
public class MyBooks extends Model {
    @Column(name = "Bookid")
    public String Bookid;
    @Column(name = "digitalBookid")
    public String digitalBookid;
    @Column(name = "title")
    public String title;
    @Column(name = "author")
    public String author;
    @Column(name = "coverUrl")
    public String coverUrl;
    @Column(name = "lang")
    public String lang;
    /**
     * pageCount and readingProgress are boxed Integers, so they stay null until assigned.
     */
    @Column(name = "pageCount")
    public Integer pageCount;
    @Column(name = "readingProgress")
    public Integer readingProgress;
    /**
     * Favorite pages are stored in one string column rather than in a separate table.
     */
    @Column(name = "favoritePages")
    public String favoritePages;
    @Column(name = "downloadlink")
    public String downloadlink;


}
