/*
 * Basket line that pairs a printed and a digital book id and price, with a type, a count, an error
 * text and an integer key. The constructor copies every argument as given, including nulls.
 */
package com.galteto.rayanbook.TOs;

public class CartListItem {
    public String Bookid;
    public String digitalBookid;
    public Integer type;
    public String Title;
    public String CoverUrl;
    public String Price;
    public String digitalPrice;
    public Integer Count;
    public String error;
    public Integer Key;


    public CartListItem(String Bookid, String digitalBookid, Integer type, String Title, String CoverUrl, String Price, String digitalPrice, Integer Count, String error, Integer Key) {
        this.Bookid = Bookid;
        this.digitalBookid = digitalBookid;
        this.type = type;
        this.Title = Title;
        this.CoverUrl = CoverUrl;
        this.Price = Price;
        this.digitalPrice = digitalPrice;
        this.Count = Count;
        this.error = error;
        this.Key = Key;
    }
}
