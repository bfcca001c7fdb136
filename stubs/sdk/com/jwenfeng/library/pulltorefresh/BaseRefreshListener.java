/*
 * Stand-in for com.jwenfeng.library.pulltorefresh.BaseRefreshListener (pull-to-refresh library):
 * what PullToRefreshLayout calls when its content is pulled down (refresh) or up (loadMore).
 */
package com.jwenfeng.library.pulltorefresh;

public interface BaseRefreshListener {

    void refresh();

    void loadMore();
}
