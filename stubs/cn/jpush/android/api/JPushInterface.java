// Stand-in for the JPush Android SDK, which no registry serves: only the member this app calls.
// The push service is not rebuilt, so this device never registers with it and has no
// registration id.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    /** The id the push service gave this device: "" because it never registered. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
