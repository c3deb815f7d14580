/*
 * ActiveAndroid model for SupportTable, storing a text together with an integer type.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "SupportTable")
public class SupportTable extends Model {

    @Column(name = "text")
    public String text;
    @Column(name = "type")
    public Integer type;


}
