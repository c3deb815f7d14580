package com.galteto.rayanbook.Interfaces;

/**
 * The method is spelled onPostexecute with a lowercase e, unlike onPostExecute in the other
 * interfaces, so implementers must match it exactly.
 */
public interface PostExecuteListener {
    void onPostexecute();
}
