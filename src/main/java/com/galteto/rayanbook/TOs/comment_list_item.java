/*
 * Comment entry holding vote counts, the user's rating, an active flag, date, time, member id,
 * text, name and comment id.
 */
package com.galteto.rayanbook.TOs;

public class comment_list_item {
    public String memid;
    public String text;
    public String date;
    public String time;
    public String name;
    public int upvote;
    public int downvote;
    public int userrate;
    public String commentid;
    public int active;


    /**
     * The argument order differs from the field order (the four ints come first, then the
     * strings), so callers must follow this signature exactly.
     */
    public comment_list_item(int upvote, int downvote, int userrate, int active, String date, String time, String memid, String text, String name, String commentid) {
        this.upvote = upvote;
        this.downvote = downvote;
        this.userrate = userrate;
        this.active = active;
        this.date = date;
        this.time = time;
        this.memid = memid;
        this.text = text;
        this.name = name;
        this.commentid = commentid;
    }
}
