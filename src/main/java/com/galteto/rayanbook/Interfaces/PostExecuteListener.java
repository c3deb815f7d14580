package com.galteto.rayanbook.Interfaces;

/**
 * Single callback, fired once the showcase reply has been handled.
 */
public interface PostExecuteListener {
    void onPostExecute();
}
