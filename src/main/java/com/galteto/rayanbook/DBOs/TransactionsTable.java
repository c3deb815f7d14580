/*
 * ActiveAndroid model for TransactionsTable. Each row holds a date, time, price, gift and peigiri
 * value, all stored as strings.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "TransactionsTable")
public class TransactionsTable extends Model {
    @Column(name = "date")
    public String date;
    @Column(name = "time")
    public String time;
    /**
     * Price is stored as a string, so any arithmetic on it needs parsing first.
     */
    @Column(name = "price")
    public String price;
    @Column(name = "gift")
    public String gift;
    @Column(name = "peigiri")
    public String peigiri;

}
