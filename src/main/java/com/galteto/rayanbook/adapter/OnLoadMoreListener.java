/*
 * Callback that the grid adapter's scroll listener calls when a downward scroll reaches the last
 * item.
 */
package com.galteto.rayanbook.adapter;

public interface OnLoadMoreListener {
    void onLoadMore();
}
