// Stand-in for SmartRefreshLayout 1.x (package com.scwang.smartrefresh.layout), which no registry serves: only the members this app calls.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

/** What a header and a footer share: the view the refresh layout shows. */
public interface RefreshInternal {

    View getView();
}
