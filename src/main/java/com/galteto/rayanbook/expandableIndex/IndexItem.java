/*
 * Describes one table-of-contents entry: a name, a displayed page number, and a fileName integer
 * that the index adapter passes on as the page to open. It implements Parcelable by writing the
 * three fields in order, and the Parcel constructor reads them back in the same order. Equality
 * and hashing use only the name.
 */
package com.galteto.rayanbook.expandableIndex;

import android.os.Parcel;
import android.os.Parcelable;

public class IndexItem implements Parcelable {
    public String name;
    public Integer pageNumber;
    public Integer fileName;

    public IndexItem(String name, Integer pageNumber, Integer fileName) {
        this.pageNumber = pageNumber;
        this.fileName = fileName;
        this.name = name;
    }

    public static final Parcelable.Creator<IndexItem> CREATOR = new Parcelable.Creator<IndexItem>() {
        @Override
        public IndexItem createFromParcel(Parcel in) {
            return new IndexItem(in);
        }

        @Override
        public IndexItem[] newArray(int size) {
            return new IndexItem[size];
        }
    };
    public String getName() {
        return name;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public Integer getfileName() {
        return fileName;
    }

    /**
     * Two items with the same name are equal even if their page numbers or file names differ, and
     * two items with null names are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof IndexItem)) {
            return false;
        } else {
            IndexItem index = (IndexItem) obj;

            return getName() != null ? getName().equals(index.getName()) : index.getName() == null;
        }
    }

    @Override
    public int hashCode() {
        // Hashes only the name, with 0 for a null name, so that it stays consistent with equals.
        return getName() != null ? getName().hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // writeValue stores a type marker with each value, so null Integers survive the round
        // trip. The read order in the Parcel constructor must match this write order.
        dest.writeValue(pageNumber);
        dest.writeValue(fileName);
    }

    public IndexItem(Parcel in) {
        name = in.readString();
        pageNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        fileName = (Integer) in.readValue(Integer.class.getClassLoader());
    }
}
