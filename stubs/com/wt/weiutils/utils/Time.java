// Stand-in for the maker's utility library com.wt.weiutils, which no registry serves: only the members this app calls.
package com.wt.weiutils.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A countdown on the main looper: once a second it sends what with arg1 = seconds left, from
 * seconds - 1 down to 0, and obj = the same number as a String (the base handlers cast obj to
 * String).
 */
public class Time {

    private final int seconds;
    private final int what;
    private final Handler target;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private int left;

    public Time(int seconds, int what, Handler handler) {
        this.seconds = seconds;
        this.what = what;
        this.target = handler;
    }

    public void start() {
        left = seconds;
        clock.postDelayed(this::tick, 1000);
    }

    private void tick() {
        left--;
        if (target != null) {
            Message msg = Message.obtain(target, what, String.valueOf(left));
            msg.arg1 = left;
            msg.sendToTarget();
        }
        if (left > 0) {
            clock.postDelayed(this::tick, 1000);
        }
    }
}
