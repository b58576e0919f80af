/*
 * Stores bitmaps in a size-bounded least-recently-used disk cache from the DiskLruCache library,
 * with one compressed image file per key. The constructor picks a directory and opens the cache.
 * put compresses a bitmap through an editor and commits it, getBitmap decodes the stored bytes
 * back, and containsKey only checks that a snapshot exists. Every public method shares mDiskCache
 * and does nothing, or returns null or false, when opening failed and the field is still null.
 */
package com.evvitia.guestcard.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jakewharton.disklrucache.DiskLruCache;

public class DiskLruImageCache {

    private static final String TAG = "DiskLruImageCache";
    private DiskLruCache mDiskCache;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 70;
    /**
     * Passed to DiskLruCache.open; if this value differs from the one in an existing journal, the
     * library discards the old cache contents when opening.
     */
    private static final int APP_VERSION = 1;
    /**
     * Each entry holds exactly one value, so every stream in this class uses index 0.
     */
    private static final int VALUE_COUNT = 1;

    //string uniqueName è una cartella all'interno della cache
    public DiskLruImageCache( Context context,String uniqueName, int diskCacheSize,
            Bitmap.CompressFormat compressFormat, int quality ) {
        // If open throws, the stack trace is printed and mDiskCache stays null; the compress
        // settings then keep their defaults (JPEG, quality 70).
        try {
            final File diskCacheDir = getDiskCacheDir(context, uniqueName );
            mDiskCache = DiskLruCache.open( diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize );
            mCompressFormat = compressFormat;
            mCompressQuality = quality;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean writeBitmapToFile( Bitmap bitmap, DiskLruCache.Editor editor )
            throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            // The buffered stream is closed in the finally block before put commits, so the value
            // file is fully written by the time the entry is published.
            out = new BufferedOutputStream( editor.newOutputStream( 0 ), 8192 );
            // compress returns false when encoding fails, and put then aborts the edit; the
            // quality range is 0 to 100 and PNG ignores it.
            return bitmap.compress( mCompressFormat, mCompressQuality, out );
        } finally {
            if ( out != null ) {
                out.close();
            }
        }
    }

    private File getDiskCacheDir(Context context, String uniqueName) {

        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        String cachePath;
        // The cache goes under Utils.getExternalCacheDir when external storage is mounted or
        // reported as not removable; otherwise it goes under the app's internal cache dir.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Utils.isExternalStorageRemovable()))
            cachePath = Utils.getExternalCacheDir(context).getPath();
        else
            cachePath = context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    public void put( String key, Bitmap data ) {

        DiskLruCache.Editor editor = null;
        // a cache that could not open keeps nothing
        if ( mDiskCache == null ) {
            return;
        }
        try {
            // edit returns null while another editor is open on the same key, and put then drops
            // this bitmap without writing it.
            editor = mDiskCache.edit( key );
            if ( editor == null ) {
                return;
            }

            // The entry is committed only after a successful compress; a false result or an
            // IOException aborts it, so a partial image never becomes readable.
            if( writeBitmapToFile( data, editor ) ) {
                mDiskCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (IOException e) {
            try {
                if ( editor != null ) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }

    }

    public Bitmap getBitmap( String key ) {

        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        if ( mDiskCache == null ) {
            return null;
        }
        try {

            // get returns null when the key has no committed entry.
            snapshot = mDiskCache.get( key );
            if ( snapshot == null ) {
                return null;
            }
            final InputStream in = snapshot.getInputStream( 0 );
            if ( in != null ) {
                final BufferedInputStream buffIn = new BufferedInputStream( in, 8192 );
                // decodeStream yields null when the stored bytes are not a decodable image, and
                // getBitmap then returns null.
                bitmap = BitmapFactory.decodeStream( buffIn );
            }
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            // Closing the snapshot also closes its input stream, whether or not decoding
            // succeeded.
            if ( snapshot != null ) {
                snapshot.close();
            }
        }

        return bitmap;

    }

        public boolean containsKey( String key ) {

        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;
        if ( mDiskCache == null ) {
            return false;
        }
            Log.i("cached",mDiskCache.toString() );

        try {
            snapshot = mDiskCache.get( key );
            // A snapshot is opened only to test for presence; it is closed right away in the
            // finally block.
            contained = snapshot != null;
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            if ( snapshot != null ) {
                snapshot.close();
            }
        }

        return contained;

    }

    public void clearCache() {
        if ( mDiskCache == null ) {
            return;
        }
        try {
            // delete closes the underlying cache and removes every file in its directory.
            mDiskCache.delete();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    public File getCacheFolder() {
        return mDiskCache == null ? null : mDiskCache.getDirectory();
    }

}
