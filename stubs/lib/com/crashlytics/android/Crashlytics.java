// Stand-in for the Crashlytics crash reporter (not served by any registry reached here):
// the kit the app hands to Fabric, and a log that goes to Android's log instead of a server.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
