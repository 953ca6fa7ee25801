// Stand-in for SmartRefreshLayout 1.x (package com.scwang.smartrefresh.layout), which no registry serves: only the members this app calls.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Called when the user pulls the content up at its end far enough and lets go. */
public interface OnLoadMoreListener {

    void onLoadMore(RefreshLayout refreshLayout);
}
