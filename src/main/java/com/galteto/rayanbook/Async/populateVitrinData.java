/*
 * Runs off the UI thread to rebuild the showcase data from a JSON response. The first argument is
 * passed through func.fixEncoding and parsed, and each entry of its "vitrin" object becomes one
 * VitrinTable row. Books listed inside an entry are inserted into or updated in the Book table,
 * matched by Bookid. The entry's row keeps those ids as one dash-joined string. After the
 * background work, onPostExecute calls the listener on the UI thread.
 */
package com.galteto.rayanbook.Async;

import android.os.AsyncTask;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.galteto.rayanbook.DBOs.Book;
import com.galteto.rayanbook.DBOs.VitrinTable;
import com.galteto.rayanbook.Interfaces.PostExecuteListener;
import com.galteto.rayanbook.helper.utils.func;

import org.json.JSONException;
import org.json.JSONObject;

public class populateVitrinData extends AsyncTask<String, Void, Void> {

    /**
     * May be null; onPostExecute checks it before calling.
     */
    public PostExecuteListener listener;

    public populateVitrinData(PostExecuteListener Listener) {
        listener = Listener;
    }

    @Override
    public Void doInBackground(String... postData) {


        // Only the first argument is read, so execute must be given at least one string.
        String jsonData = func.fixEncoding(postData[0]);

        try {

            JSONObject reader = new JSONObject(jsonData);
            // getJSONObject throws JSONException if "vitrin" is absent or not an object, and the
            // catch below then leaves both tables as they were.
            JSONObject jsonvitrin = reader.getJSONObject("vitrin");
            if (jsonvitrin.length()>0) {



                // All old showcase rows are removed before inserting, so the table holds only this
                // response; Book rows are kept and updated instead.
                new Delete().from(VitrinTable.class).execute();
                for (int i = 0; i < jsonvitrin.length(); i++) {
                    // Entries are keyed by the strings "0", "1", and so on. A missing key throws
                    // and stops the loop, leaving the rows saved so far in place.
                    JSONObject vitrinobj = jsonvitrin.getJSONObject("" + i);
                    String listbookids = "";

                    // A "list" value of "-" marks an entry with no books, which then keeps an
                    // empty id string.
                    if (!vitrinobj.optString("list", "").equals("-")) {

                        JSONObject booksobj = vitrinobj.getJSONObject("list");
                        for (int j = 0; j < booksobj.length(); j++) {
                            JSONObject bookobj = booksobj.getJSONObject("" + j);

                            // Each id gets a leading dash, so ids 12 and 34 give "-12-34", which
                            // is trimmed later to "12-34".
                            listbookids += "-" + bookobj.optString("bookid", "");

                            // Looked up by Bookid so that a book already stored is updated rather
                            // than duplicated.
                            Book bookcheck = new Select().from(Book.class).where("Bookid = ?", bookobj.optString("bookid", "")).executeSingle();
                            if (bookcheck == null) {
                                Book book = new Book();
                                book.Bookid = bookobj.optString("bookid", "");
                                book.digitalBookid = bookobj.optString("digitalbookid", "");
                                book.title = bookobj.optString("bookname", "");
                                book.author = bookobj.optString("author", "");
                                book.price = bookobj.optString("price", "");
                                book.digitalprice = bookobj.optString("digitalprice", "");
                                // New rows turn every "|" in the cover address into "/" and then
                                // append "&fillit=220x309".
                                book.coverUrl = bookobj.optString("cover", "").replace("|", "/") + "&fillit=220x309";
                                book.info = bookobj.optString("info", "").replace("|", "/");
                                book.anbar = bookobj.optInt("anbar", 0);
                                book.samplepdf = bookobj.optString("pdfsample", "");
                                book.rate = bookobj.optString("rate", "");
                                book.price0 = bookobj.optString("price0", "");
                                book.digitalprice0 = bookobj.optString("digitalprice0", "");
                                // Only new rows start unfavorited; the update branch leaves
                                // isFavorite untouched, so a stored favorite survives refreshes.
                                book.isFavorite=0;
                                book.lastResfreshTime=5;
                                book.lang=bookobj.optString("lang", "");


                                book.save();
                            }
                            else
                            {
                                bookcheck.Bookid = bookobj.optString("bookid", "");
                                bookcheck.digitalBookid = bookobj.optString("digitalbookid", "");
                                bookcheck.title = bookobj.optString("bookname", "");
                                bookcheck.author = bookobj.optString("author", "");
                                bookcheck.price = bookobj.optString("price", "");
                                bookcheck.digitalprice = bookobj.optString("digitalprice", "");
                                // Existing rows get "&w=220&croph=309" appended instead of the
                                // suffix the insert branch uses.
                                bookcheck.coverUrl = bookobj.optString("cover", "").replace("|", "/") + "&w=220&croph=309";
                                bookcheck.info = bookobj.optString("info", "").replace("|", "/");
                                bookcheck.anbar = bookobj.optInt("anbar", 0);
                                bookcheck.samplepdf = bookobj.optString("pdfsample", "");
                                bookcheck.rate = bookobj.optString("rate", "");
                                bookcheck.price0 = bookobj.optString("price0", "");
                                bookcheck.digitalprice0 = bookobj.optString("digitalprice0", "");
                                bookcheck.lastResfreshTime=5;
                                bookcheck.lang=bookobj.optString("lang", "");


                                bookcheck.save();
                            }
                        }

                        // Drops the leading dash added before the first id.
                        listbookids = listbookids.substring(1);


                    }

                    VitrinTable vitrinTable = new VitrinTable();
                    // optString with no fallback yields an empty string for a missing key.
                    vitrinTable.xtype=vitrinobj.optString("xtype");
                    vitrinTable.title=vitrinobj.optString("title");
                    vitrinTable.pic=vitrinobj.optString("pic");
                    vitrinTable.linkto=vitrinobj.optString("linkto");
                    vitrinTable.descript=vitrinobj.optString("descript");
                    vitrinTable.list=listbookids;
                    vitrinTable.VitrinID=vitrinobj.optString("VitrinID");
                    vitrinTable.save();

                }
            }
            else{//if json data is empty
                if (jsonvitrin!=null){
                    // An empty "vitrin" object clears the showcase table.
                    new Delete().from(VitrinTable.class).execute();
                }
            }

        } catch (JSONException e) {
            // JSON errors are only logged; onPostExecute still runs and the listener is still
            // notified.
            e.printStackTrace();
        }


        return null;
    }


    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground, whether or not parsing succeeded.
        if (listener != null) listener.onPostExecute();
    }

}
