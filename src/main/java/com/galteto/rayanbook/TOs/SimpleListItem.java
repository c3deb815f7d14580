package com.galteto.rayanbook.TOs;

/**
 * An id and a title, for a city or a category. count is the category's number of books and stays
 * 0 for a city.
 */
public class SimpleListItem {

    public String id;
    public String title;
    public int count;

    public SimpleListItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public SimpleListItem(String id, String title, int count) {
        this.id = id;
        this.title = title;
        this.count = count;
    }
}
