// Stand-in for the com.hjq.bar title bar library, which no registry serves: only the members this app calls.
package com.hjq.bar;

import android.view.View;

/** Receives clicks on the three items of a {@link TitleBar}; each gets the clicked view. */
public interface OnTitleBarListener {

    void onLeftClick(View view);

    void onTitleClick(View view);

    void onRightClick(View view);
}
