/*
 * Transaction row with date, time, peigiri, price and gift strings, plus a display flag
 * isDetailShowing that starts false.
 */
package com.galteto.rayanbook.TOs;

public class TransactionListItem {
    public String date;
    public String time;
    public String peigiri;
    public String price;
    public String gift;
    public boolean isDetailShowing = false;

    public TransactionListItem(String date, String time, String peigiri, String price,String gift) {
        this.date = date;
        this.time = time;
        this.peigiri = peigiri;
        this.price = price;
        this.gift = gift;
    }
}
