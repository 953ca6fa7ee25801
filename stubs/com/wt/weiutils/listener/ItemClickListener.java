// Stand-in for the maker's utility library com.wt.weiutils, which no registry serves: only the members this app calls.
package com.wt.weiutils.listener;

/** Click and long-click on a list row, by position. */
public interface ItemClickListener {

    void onItemClick(int position);

    void onLongClick(int position);
}
