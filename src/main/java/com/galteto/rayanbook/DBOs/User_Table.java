package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The signed-in user, one row. Every column is text; credit holds a whole number of rials.
 */
@Table(name = "User_Table")
public class User_Table extends Model {
    @Column(name = "firstname")
    public String firstname;
    @Column(name = "lastname")
    public String lastname;
    @Column(name = "memId")
    public String memId;
    @Column(name = "sex")
    public String sex;
    @Column(name = "token")
    public String token;
    @Column(name = "credit")
    public String credit;
    @Column(name = "email")
    public String email;
}
