/*
 * ActiveAndroid model for CartTable, one row per cart item with its book ids, price strings, cover
 * and quantity.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "CartTable")
public class CartTable extends Model {
    /**
     * Boxed Integer columns such as Key, type and Count stay null until set, unlike a primitive
     * int.
     */
    @Column(name = "Key")
    public Integer Key;
    @Column(name = "Bookid")
    public String Bookid;
    @Column(name = "digitalBookid")
    public String digitalBookid;
    @Column(name = "title")
    public String title;
    @Column(name = "price")
    public String price;
    @Column(name = "digitalprice")
    public String digitalprice;
    @Column(name = "coverUrl")
    public String coverUrl;
    @Column(name = "type")
    public Integer type;
    @Column(name = "Count")
    public Integer Count;


}
