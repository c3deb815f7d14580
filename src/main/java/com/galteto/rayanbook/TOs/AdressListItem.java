/*
 * Address entry for the address list. It holds the server fields plus an isSelected flag that
 * starts false; the adapter uses that flag to choose green or blue row colours.
 */
package com.galteto.rayanbook.TOs;

public class AdressListItem {
    public String city;
    public String Id;
    public String adress;
    public String poCode;
    public String tel;
    public String descript;
    public Integer isDefault;
    public boolean isSelected = false;

    public AdressListItem(String city, String adrId, String address, String poCode, String tel,String descript, Integer isDefault) {
        this.city = city;
        this.Id = adrId;
        this.adress = address;
        this.poCode = poCode;
        this.tel = tel;
        this.descript = descript;
        this.isDefault = isDefault;
    }
}
