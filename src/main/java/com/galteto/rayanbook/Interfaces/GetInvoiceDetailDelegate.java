/*
 * Callback pair that reports either that an invoice-detail load finished or that the connection
 * failed.
 */
package com.galteto.rayanbook.Interfaces;

public interface GetInvoiceDetailDelegate {
    void onPostExecute();
    void onConnectionError();
}
