// Stand-in for SmartRefreshLayout 1.x (package com.scwang.smartrefresh.layout), which no registry serves: only the members this app calls.
package com.scwang.smartrefresh.layout.api;

/** A refresh layout as its listeners and header creators see it. */
public interface RefreshLayout {

    /** Takes colour resource ids; the header's background takes the first. */
    RefreshLayout setPrimaryColorsId(int... colorIds);
}
