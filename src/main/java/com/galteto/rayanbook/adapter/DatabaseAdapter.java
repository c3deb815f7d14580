/*
 * Reads and updates a SQLite database of book content rows through DatabaseHelper. createDatabase
 * asks the helper to create the database. open then stores a readable handle in database, which
 * every query method uses, so open must run before any of them. The list readers map the nine
 * columns of the content table by position into contentRow objects. The two search methods build
 * BookSearchListItem objects from five of those columns.
 */
package com.galteto.rayanbook.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galteto.rayanbook.TOs.BookSearchListItem;
import com.galteto.rayanbook.TOs.contentRow;
import com.galteto.rayanbook.helper.DatabaseHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DatabaseAdapter {
	public static final String TAG = "DataAdapter";

	public final WeakReference<Context> contextRef;
	public SQLiteDatabase database;
	public DatabaseHelper helper;
	/**
	 * Only creates the helper for the named database; nothing is opened until createDatabase and
	 * open are called.
	 */
	public DatabaseAdapter(WeakReference<Context> context, String name) {
		this.contextRef = context;
		helper = new DatabaseHelper(this.contextRef, name);
	}

	 /**
	  * Returns this so calls can be chained, for example createDatabase().open().
	  */
	 public DatabaseAdapter createDatabase() throws SQLException {
		try {
            helper.createDataBase();
		} catch (IOException mIOException) {
			Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
			// An IOException is logged and rethrown as an Error, which is unchecked and is not
			// caught by handlers that catch Exception.
			throw new Error("UnableToCreateDatabase");
		}
		return this;
	}

	public DatabaseAdapter open() throws SQLException {
        try {
        	
            // The helper opens and closes its database before the readable handle is taken, and
            // that handle is kept in database for every query below.
            helper.openDataBase();
            helper.close();
            database = helper.getReadableDatabase();
        } catch (SQLException mSQLException) {
            Log.e(TAG, "open >>"+ mSQLException.toString());
            // A failed open is logged and rethrown unchanged, so callers still see the
            // SQLException.
            throw mSQLException;

        }
        return this;
    }

	/**
	 * Closes through the helper, which owns the handle stored in database.
	 */
	public void close() {
		helper.close();
	}

	/**
	 * Sets IsFavorite on the row with this id and returns the number of rows changed, which is 0
	 * when no row has that id.
	 */
	public int updateFavorite(Integer id, Integer isFav) {
		ContentValues values = new ContentValues();
		values.put("IsFavorite", isFav);
		return database.update("content", values, "id = ?",
				new String[] { String.valueOf(id) });
	}

	public List<contentRow> getAllContent() {
		List<contentRow> itemList = new ArrayList<contentRow>();
		// Select All Query
		String selectQuery = "SELECT  * FROM content order by id";

		 // SELECT * depends on the table's column order, which the index reads below follow.
		 Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				contentRow item = new contentRow();
				// Columns by index: 0 id, 1 category, 2 band id, 3 title, 4 description, 5 page
				// number, 6 favorite flag, 7 file name, 8 xsearch.
				item.setId(cursor.getInt(0));
				item.setCategoryId(cursor.getInt(1));
				item.setBandId(cursor.getString(2));
				item.setTitle(cursor.getString(3));
				item.setDescription(cursor.getString(4));
				item.setPageNo(cursor.getInt(5));
				item.setFavorite(cursor.getInt(6));
				item.setFileName(cursor.getInt(7));
				item.setXsearch(cursor.getString(8));
				itemList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}


	/**
	 * Returns the rows of one file, in id order. The value is written straight into the SQL, so a
	 * null Integer gives "fileName = null", which matches no row.
	 */
	public List<contentRow> getAllContentForPage(Integer fileName) {
		List<contentRow> itemList = new ArrayList<contentRow>();
		// Select All Query
		String selectQuery = "SELECT  * FROM content WHERE fileName = " +fileName +" order by id";

		 Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				contentRow item = new contentRow();
				item.setId(cursor.getInt(0));
				item.setCategoryId(cursor.getInt(1));
				item.setBandId(cursor.getString(2));
				item.setTitle(cursor.getString(3));
				item.setDescription(cursor.getString(4));
				item.setPageNo(cursor.getInt(5));
				item.setFavorite(cursor.getInt(6));
				item.setFileName(cursor.getInt(7));
				item.setXsearch(cursor.getString(8));
				itemList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}


	/**
	 * Returns rows whose file name equals either argument, merged in one id-ordered list. The same
	 * column mapping as getAllContent is used.
	 */
	public List<contentRow> getAllContentForTwoPages(Integer fileName, Integer secondFileName) {
		List<contentRow> itemList = new ArrayList<contentRow>();
		// Select All Query
		String selectQuery = "SELECT  * FROM content WHERE fileName = " +fileName +" OR fileName = " +secondFileName +" order by id";

		 Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				contentRow item = new contentRow();
				item.setId(cursor.getInt(0));
				item.setCategoryId(cursor.getInt(1));
				item.setBandId(cursor.getString(2));
				item.setTitle(cursor.getString(3));
				item.setDescription(cursor.getString(4));
				item.setPageNo(cursor.getInt(5));
				item.setFavorite(cursor.getInt(6));
				item.setFileName(cursor.getInt(7));
				item.setXsearch(cursor.getString(8));
				itemList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}

	/**
	 * Returns only rows flagged with IsFavorite = 1, the value updateFavorite writes.
	 */
	public List<contentRow> getAllFavorite() {
		List<contentRow> itemList = new ArrayList<contentRow>();
		// Select All Query
		String selectQuery = "SELECT  * FROM content WHERE IsFavorite = 1 order by id";

		 Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				contentRow item = new contentRow();
				item.setId(cursor.getInt(0));
				item.setCategoryId(cursor.getInt(1));
				item.setBandId(cursor.getString(2));
				item.setTitle(cursor.getString(3));
				item.setDescription(cursor.getString(4));
				item.setPageNo(cursor.getInt(5));
				item.setFavorite(cursor.getInt(6));
				item.setFileName(cursor.getInt(7));
				item.setXsearch(cursor.getString(8));
				itemList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}

	public List<BookSearchListItem> getAllSearchResults(String q) {
		List<BookSearchListItem> itemList = new ArrayList<BookSearchListItem>();
		// Select All Query
		String selectQuery = "SELECT  * FROM content WHERE title LIKE ? OR bandid LIKE ? OR descript LIKE ? OR xsearch LIKE ? order by id";
		// The query is wrapped for a substring match and bound to all four placeholders; for
		// example, q "abc" becomes "%abc%" against title, bandid, descript and xsearch, and any
		// one match returns the row.
		String pattern = "%"+q+"%";

		 Cursor cursor = database.rawQuery(selectQuery, new String[] { pattern, pattern, pattern, pattern });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// Arguments come from columns 2, 4, 3, 7 and 5: band id, description, title, file
				// name and page number.
				BookSearchListItem item = new BookSearchListItem(cursor.getString(2),cursor.getString(4),cursor.getString(3),cursor.getInt(7),cursor.getInt(5));
				itemList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return itemList;
	}

	/**
	 * Builds the WHERE clause from whichever filters are non-empty. For example, band "3", title
	 * "" and description "x" produce "SELECT  * FROM content WHERE bandid LIKE ? AND descript LIKE
	 * ? AND xsearch LIKE ? order by id", bound to "%3%", "%x%" and "%x%".
	 */
	public List<BookSearchListItem> getSearchResults(String band, String title, String description) {
		List<BookSearchListItem> itemList = new ArrayList<BookSearchListItem>();
		// Select All Query
		String titleClause = "title LIKE ?";
		String bandClause = "WHERE bandid LIKE ?";
		String textClause = "descript LIKE ? AND xsearch LIKE ?";
		// bound values, in the order their clauses are appended
		List<String> args = new ArrayList<String>();
		// band filters bandid, title filters title, and description must match both descript and
		// xsearch. Each empty argument drops its clause, and all three empty returns every row.
		// Arguments must be "" rather than null, since equals is called on each.
		if(!band.equals("")) args.add("%"+band+"%");
		if(!title.equals("")) args.add("%"+title+"%");
		if(!description.equals("")) { args.add("%"+description+"%"); args.add("%"+description+"%"); }

		//بررسی پارامترهای ورودی
		String selectQuery = "SELECT  * FROM content ";
		//اگر بند ورودی غیر خالی بود
		if(!band.equals("")) selectQuery = "SELECT  * FROM content "+bandClause;
		//اگر کلمه در عنوان بود
		if(!title.equals("") && !band.equals(""))
			selectQuery = selectQuery + " AND "+titleClause;
		else if(!title.equals("") && band.equals(""))
			selectQuery = selectQuery + "WHERE "+titleClause;
		//اگر کلمه در متن بود
		if(!description.equals("") && (!band.equals("") || !title.equals("")))
			selectQuery = selectQuery + " AND "+textClause;
		else if(!description.equals("") && (band.equals("") || title.equals("")))
			selectQuery = selectQuery + "WHERE "+textClause;
		//مرتب کردن از نظر ایدی
		selectQuery = selectQuery +" order by id";
		// The final query text is written to the error log under the tag "rayan" on every search.
		Log.e("rayan",selectQuery);
		 Cursor cursor = database.rawQuery(selectQuery, args.toArray(new String[0]));
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// Same five-column mapping as getAllSearchResults.
				BookSearchListItem item = new BookSearchListItem(cursor.getString(2),cursor.getString(4),cursor.getString(3),cursor.getInt(7),cursor.getInt(5));
				itemList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}
}
