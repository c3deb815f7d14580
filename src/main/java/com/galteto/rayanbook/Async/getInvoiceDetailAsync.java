/*
 * An AsyncTask built with a SessionManager and a GetInvoiceDetailDelegate; the constructor reads
 * the single User_Table row into a local variable, and doInBackground returns null.
 */
package com.galteto.rayanbook.Async;

import android.os.AsyncTask;

import com.activeandroid.query.Select;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.Interfaces.GetInvoiceDetailDelegate;
import com.galteto.rayanbook.helper.SessionManager;

public class getInvoiceDetailAsync extends AsyncTask<String, Void, Void> {

    public getInvoiceDetailAsync(SessionManager sessionManager,GetInvoiceDetailDelegate delegate){
        User_Table user = new Select()
                .from(User_Table.class)
                .executeSingle();
    }

    @Override
    public Void doInBackground(String... params) {
        return null;
    }
}
