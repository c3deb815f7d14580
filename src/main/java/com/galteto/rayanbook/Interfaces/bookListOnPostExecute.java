/*
 * Completion callback that carries two flags: a purchase state and whether the received data was
 * invalid.
 */
package com.galteto.rayanbook.Interfaces;

public interface bookListOnPostExecute {
    void  onPostExecute(boolean isPurchased,boolean isDataInvalid);
}
