/*
 * Plain data holder for one entry: id, title, favourite flag, page number and fileName, with a
 * getter and setter for each.
 */
package com.galteto.rayanbook.index;

public class index {
	/**
	 * All numeric fields are boxed Integers and may be null. IndexAdapter treats an isFavorite of
	 * 1 as favourite, and FavListAdapter prints pageNumber as text.
	 */
	public Integer id, isFavorite, pageNumber, fileName;
	public String title;

	public index(Integer id, String title, Integer isFavorite, Integer pageNumber, Integer fileName) {
		this.id = id;
		this.isFavorite = isFavorite;
		this.title = title;
		this.pageNumber = pageNumber;
		this.fileName = fileName;
	}

	public Integer getFileName() {
		return fileName;
	}

	public Integer getId() {
		return id;
	}

	public Integer getIsFavorite() {
		return isFavorite;
	}

	public String getTitle() {
		return title;
	}

	public Integer getpageNumber() {
		return pageNumber;
	}

  public void setFileName(Integer fileName) { this.fileName = fileName; }

	public void setId(Integer id) {
		this.id = id;
	}

	public void setIsFavorite(Integer isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setpageNumber(Integer pageNumber) { this.pageNumber = pageNumber; }
}
