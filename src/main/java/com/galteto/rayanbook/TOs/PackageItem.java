/*
 * Holder for a package offer: id, title, description, price, gift and expiry date, all kept as
 * strings that the constructor copies unchanged.
 */
package com.galteto.rayanbook.TOs;

public class PackageItem {

    public String id;
    public String title;
    public String descript;
    public String price;

    public String gift;
    public String expiredate;

    public PackageItem(String id, String title, String descript, String price, String gift, String expiredate) {
        this.id = id;
        this.title = title;
        this.descript = descript;
        this.price = price;
        this.gift = gift;
        this.expiredate = expiredate;
    }
}
