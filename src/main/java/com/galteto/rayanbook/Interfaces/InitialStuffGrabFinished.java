/*
 * Single no-argument completion callback; implementers learn only that the work has ended.
 */
package com.galteto.rayanbook.Interfaces;

public interface InitialStuffGrabFinished {
    void onPostExecute();
}
