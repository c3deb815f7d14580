/*
 * Book entry used in two list shapes. The first constructor fills library fields such as reading
 * progress and page count. The second fills store fields: the two prices, the two zero-suffixed
 * prices, info, version type, rate and language. Fields that the chosen constructor does not set
 * stay null. A few getters and setters read or write the public fields directly.
 */
package com.galteto.rayanbook.TOs;

public class BookListItem {
    public Integer pageCount;

    public String getAuthor() {
        return Author;
    }

    public String getBookid() {
        return Bookid;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTitle() {
        return title;
    }

    public String title;
    public String coverUrl;
    public String Bookid;
    public String Author;
    public Integer readingProgress;
    public String digitalBookid;
    public Integer version_type;

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBookid(String lastBookID) {
    }

    public String Price;
    public String digitalPrice;
    public String info;
    public String rate;
    public String digitalPrice0;

    public String Price0;
    public String lang;


    /**
     * Library-style item; Price, info, version_type, rate and lang stay null.
     */
    public BookListItem(String title, String coverUrl, String Bookid, String Author,Integer readingProgress, Integer pageCount, String digitalBookid) {
        this.pageCount = pageCount;
        this.title = title;
        this.coverUrl = coverUrl;
        this.Bookid = Bookid;
        this.Author = Author;
        this.readingProgress = readingProgress;

        this.digitalBookid = digitalBookid;
    }
    /**
     * Store-style item; pageCount and readingProgress stay null, so any code that reads them for
     * such an item must handle null.
     */
    public BookListItem(String title, String coverUrl, String Bookid, String Author, String Price, String digitalBookid, String digitalPrice, String info, Integer version_type, String rate, String Price0, String digitalPrice0, String lang) {
        this.digitalBookid = digitalBookid;
        this.title = title;
        this.version_type = version_type;
        this.coverUrl = coverUrl;
        this.Bookid = Bookid;
        this.Author = Author;
        this.Price = Price;
        this.digitalPrice = digitalPrice;
        this.info = info;
        this.rate = rate;
        this.digitalPrice0 = digitalPrice0;
        this.Price0 = Price0;
        this.lang = lang;
    }
}
