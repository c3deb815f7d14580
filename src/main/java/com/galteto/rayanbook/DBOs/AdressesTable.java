/*
 * ActiveAndroid model for the AdressesTable table, one row per stored address with a default flag.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "AdressesTable")
public class AdressesTable extends Model {
    /**
     * The field named id is stored in column "mid", so queries must use "mid".
     */
    @Column(name = "mid")
    public String id;
    @Column(name = "city")
    public String city;
    @Column(name = "province")
    public String province;
    @Column(name = "address")
    public String address;
    @Column(name = "tel")
    public String tel;
    @Column(name = "pocode")
    public String pocode;
    @Column(name = "descript")
    public String descript;
    @Column(name = "isDefault")
    public Integer isDefault;
}
