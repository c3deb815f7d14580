/*
 * ActiveAndroid model for CommentsTable. Each row holds a comment with its book id, the writer's
 * name and member id, date and time as strings, an active flag, vote counts and a rate.
 */
package com.galteto.rayanbook.DBOs;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "CommentsTable")
public class CommentsTable extends Model {

    @Column(name = "commentid")
    public String commentid;
    @Column(name = "bookid")
    public String bookid;
    @Column(name = "fullname")
    public String fullname;
    @Column(name = "text")
    public String text;
    /**
     * Date and time are kept as separate strings, so sorting by them compares text.
     */
    @Column(name = "adddate")
    public String adddate;
    @Column(name = "addtime")
    public String addtime;
    @Column(name = "active")
    public Integer active;
    @Column(name = "totalupvote")
    public Integer totalupvote;
    @Column(name = "totaldownvote")
    public Integer totaldownvote;
    @Column(name = "userrate")
    public Integer userrate;
    @Column(name = "memid")
    public String memid;


}
