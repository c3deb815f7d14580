/*
 * Serializable row for one content entry: id, category, band id, title, description, page and file
 * numbers, a favorite marker and an xsearch string. Every field is public and also has a getter
 * and setter that read or write it directly with no checks, so both access styles see the same
 * state. The Integer fields stay null until they are set.
 */
package com.galteto.rayanbook.TOs;

import java.io.Serializable;

public class contentRow implements Serializable {
    public Integer id;
    public Integer categoryId;
    public String bandId;
    public String title;
    public String description;
    public Integer pageNo;
    public Integer fileName;
    public Integer favorite;
    public String xsearch;

    public String getBandId() {
        return bandId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    public Integer getFavorite() {
        return favorite;
    }

    public Integer getFileName() {
        return fileName;
    }

    public Integer getId() {
        return id;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public String getTitle() {
        return title;
    }

    public String getXsearch() {
        return this.xsearch;
    }

    public void setBandId(String bandId) {
        this.bandId = bandId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFavorite(Integer favorite) {
        this.favorite = favorite;
    }

    public void setFileName(Integer fileName) {
        this.fileName = fileName;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setXsearch(String xsearch) {
        this.xsearch = xsearch;
    }
}
