/*
 * Callback set for a basket change: success, a server-side error or a failed connection.
 */
package com.galteto.rayanbook.Interfaces;

public interface AddOrRemoveBasketDelegate {
    void onSuccess();
    void onError();
    void onConnectionError();
}
