// Stand-in for Fabric (not served by any registry reached here): it keeps the kits it is handed
// and reports nothing to any server.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static List<Kit> kits;

    public static void with(Context context, Kit... started) {
        kits = Arrays.asList(started);
    }
}
