/*
 * Downloads an image over a blocking HttpURLConnection, so it must not run on the main thread. Any
 * failure is turned into a null return.
 */
package com.evvitia.guestcard.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {

    /**
     * Scarica l'immagine dall'indirizzo; null se non è raggiungibile o non è un'immagine.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            // Connecting is limited to 5 seconds and reading to 10 seconds.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try (InputStream input = connection.getInputStream()) {
                // decodeStream returns null when the bytes are not a decodable image.
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // HTTP error statuses make getInputStream throw, so they end up here too.
            Log.i("ImageDownloader", "download fallito: " + src);
            return null;
        }
    }
}
