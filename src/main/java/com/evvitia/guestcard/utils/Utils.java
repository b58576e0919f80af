package com.evvitia.guestcard.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Utils {

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    // la cartella cache esterna dell'APP; quella interna se la memoria esterna non c'è
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
