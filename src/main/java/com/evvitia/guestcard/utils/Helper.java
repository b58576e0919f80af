/*
 * Provides app-wide helpers for several jobs: keeping the user's session, card and profile values
 * in the default SharedPreferences, building dialogs, decoding and resizing images, checking
 * connectivity and choosing localized text. Most preference methods take a Context argument.
 * Several instance methods instead use the context and Translator that only the Context
 * constructor sets, so those methods need an instance built that way. The card code and token
 * saved here drive web requests through WRequest, and their answers are cached again: the profile
 * JSON goes into preferences and the card image into the static disk cache that every instance
 * shares.
 */
package com.evvitia.guestcard.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvitia.guestcard.Constants;
import com.evvitia.guestcard.R;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WFileResult;
import com.evvitia.guestcard.web.interfaces.WJsonResult;
import com.evvitia.guestcard.web.interfaces.WStringResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Suppresses API-level lint checks for the whole class; isEmailValid does its own SDK branch at
 * runtime.
 */
@SuppressLint("NewApi")
public class Helper {

    /**
     * Receives the progress of getCardImage: onStart comes first, then onCardReady with a bitmap
     * or onCardNotAvailable when neither the network nor the disk cache can supply the card.
     */
    public interface CardCacheCallback {
        void onStart();

        void onCardReady(Bitmap bm);

        void onCardNotValid();

        void onCardFailed();

        void onCardNotAvailable();
    }

    private static final String DISK_CACHE_SUBDIR = "thumbnails";

    /**
     * Set only by the Context constructor; getNotificationToken, cacheJsonString, saveProfile,
     * getCardImage and the dialogs read it.
     */
    private Context context;
    /**
     * Supplies the current language code for getLinkOpenMove and the localized-name pickers, and
     * the texts for showNoIntenetDialog; null on a Helper built with no arguments.
     */
    private Translator translator = null;

    /**
     * Static, so one cache serves every Helper, and each Context construction replaces it with a
     * new instance.
     */
    public static DiskLruImageCache disc_cache;

    /**
     * Leaves context and translator null, so only static methods and those taking their own
     * Context argument can run on such an instance.
     */
    public Helper() {

    }

    /**
     * Builds a 4 MB JPEG disk cache at quality 70 named "PersonalCache" and assigns it to the
     * shared static field, replacing any earlier cache.
     */
    public Helper(Context context) {
        this.context = context;
        this.translator = new Translator(this.context);
        this.disc_cache = new DiskLruImageCache(context, "PersonalCache", (1024 * 1024) * 4, Bitmap.CompressFormat.JPEG, 70);
    }

    /**
     * Counts a network that is still connecting as online; a null active network means offline.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Resolves a host name on the calling thread when a network is present, so the result depends
     * on whether DNS lookup works and not only on link state.
     */
    public static boolean isReallyOnline(Context context) {
        if (isOnline(context)) {

            boolean success = false;

            // Any exception from the lookup, such as an unknown host, gives false; a lookup that
            // completes leaves success false, so the method returns true.
            try {

                success = InetAddress.getByName("google.com").equals("");

            } catch (Exception e) {
                return false;
            }

            return !success;
        }

        return false;
    }

    /**
     * Rounds the scaled value to the nearest pixel; for example 16 dp on a screen of density 2.0
     * gives 32 px.
     */
    public static Integer dpToPx(Integer dp, Context context) {
        Resources r = context.getResources();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

    /**
     * The view's layout params must be MarginLayoutParams or the cast throws; requestLayout makes
     * the new margins take effect on the next layout pass.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        Log.i("dptopx", "entra");
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        p.setMargins(l, t, r, b);
        v.requestLayout();
    }

    /**
     * Returns "" when no token was ever saved; updateRemoteTokenInfo sends this value to the
     * server.
     */
    public String getNotificationToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        return prefs.getString("notifications_token", "");
    }

    /**
     * commit writes synchronously on the calling thread; its success result is ignored here and in
     * the other save methods.
     */
    public void saveNotificationToken(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("notifications_token", token);
        editor.commit();
    }

    /**
     * The card code saved here keys the profile check in saveProfile, the image request and disk
     * cache entry in getCardImage, and the QrCode field in updateRemoteTokenInfo.
     */
    public void saveCardCode(String card_code, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("card_code", card_code);
        editor.commit();
    }

    public String getCardCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("card_code", "");
    }

    public void saveToken(String token, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        editor.commit();
    }

    public String getToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("token", "");
    }

    public void saveCardInCorsoDiValidita(boolean flag, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("card_in_corso_di_validita", flag);
        editor.commit();
    }

    /**
     * Defaults to false when the flag was never saved.
     */
    public boolean isCardInCorsoDiValidita(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("card_in_corso_di_validita", false);
    }

    public void saveCardAttiva(boolean flag, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("card_attiva", flag);
        editor.commit();
    }

    /**
     * Defaults to false when the flag was never saved.
     */
    public boolean isCardAttiva(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("card_attiva", false);
    }

    public void saveCardIdTipologia(int id_tipologia, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("card_id_tipologia", id_tipologia);
        editor.commit();
    }

    /**
     * Defaults to 0 when no type id was saved.
     */
    public int getCardIdTipologia(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("card_id_tipologia", 0);
    }

    public void saveLinkOpenMove(String link, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("link_open_move", link);
        editor.commit();
    }

    /**
     * Replaces every "{lng}" placeholder in the stored link with the translator's current
     * language, so it needs the Context constructor; an unsaved link gives "".
     */
    public String getLinkOpenMove(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefres = prefs.getString("link_open_move", "");
        prefres = prefres.replace("{lng}", translator.getLanguage());
        return prefres;
    }

    public void saveIdUtente(String id_utente, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("id_utente", id_utente);
        editor.commit();
    }

    /**
     * An empty result means no user id is stored; updateRemoteTokenInfo turns that into "0".
     */
    public String getIdUtente(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("id_utente", "");
    }

    public void setReloadServizi(String url, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("reload_servizi", url);
        editor.commit();
    }

    public String getReloadServizi(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("reload_servizi", "");
    }

    /**
     * Builds an HTTP Basic credential from "login:pass"; NO_WRAP keeps the Base64 on one line for
     * a header. For example "a" and "b" give "a:b" and the result "Basic YTpi".
     */
    public static String getB64Auth(String login, String pass) {
        String source = login + ":" + pass;
        String ret = "Basic " + Base64.encodeToString(
                source.getBytes(), Base64.NO_WRAP);
        return ret;
    }

    public void saveNomeUtente(String nome_utente, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nome_utente", nome_utente);
        editor.commit();
    }

    public String getNomeUtente(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("nome_utente", "");
    }

    public void saveCognomeUtente(String cognome_utente, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cognome_utente", cognome_utente);
        editor.commit();
    }

    public String getCognomeUtente(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("cognome_utente", "");
    }

    public void saveTelefonoUtente(String telefono_utente, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("telefono_utente", telefono_utente);
        editor.commit();
    }

    public String getTelefonoUtente(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("telefono_utente", "");
    }

    /**
     * The Boolean is unboxed for putBoolean, so passing null throws.
     */
    public void savePrivacyUtente(Boolean privacy_utente, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("privacy_utente", privacy_utente);
        editor.commit();
    }

    public Boolean getPrivacyUtente(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("privacy_utente", false);
    }

    public void saveTrattamentoUtente(Boolean trattamento_utente, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("trattamento_utente", trattamento_utente);
        editor.commit();
    }

    public Boolean getTrattamentoUtente(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("trattamento_utente", false);
    }

    public void saveEmailUtente(String email_utente, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email_utente", email_utente);
        editor.commit();
    }

    public String getEmailUtente(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("email_utente", "");
    }

    /**
     * The password must be non-null because equals is called on it; if hashing fails, digest stays
     * "" and an empty value is stored.
     */
    public void savePasswordUtente(String password_utente, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // only a SHA-256 digest of the password is kept, never the password itself; "" stays ""
        String digest = "";
        if (!password_utente.equals("")) {
            try {
                digest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(password_utente.getBytes("UTF-8")), Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        editor.putString("password_utente", digest);
        editor.commit();
    }

    /**
     * Returns the stored Base64 SHA-256 digest, so a check must hash the candidate the same way
     * before comparing.
     */
    public String getPasswordUtente(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("password_utente", "");
    }

    /**
     * Writes into the same default preference file as the fixed keys in this class, so a caller
     * key equal to one of them, such as "token", overwrites that value.
     */
    public void cacheJsonString(String key, String json_str) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        Log.i("cache_js_a", key + " -> " + json_str);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, json_str);
        editor.commit();
    }

    /**
     * Returns "" when nothing is cached under the key.
     */
    public String getCachedJsonString(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        return prefs.getString(key, "");
    }

    /**
     * Stores the array as its JSON text; getCategorie parses it back.
     */
    public void saveCategorie(JSONArray categorie, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("categorie_servizi", categorie.toString());
        editor.commit();
    }

    /**
     * Returns null when the stored text does not parse as a JSON array, including when nothing has
     * been stored.
     */
    public JSONArray getCategorie(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String r = prefs.getString("categorie_servizi", "");
        JSONArray j = null;
        try {
            j = new JSONArray(r);
        } catch (JSONException e) {
        }
        return j;
    }

    /**
     * True for the LARGE and XLARGE screen-size buckets, so a device in either counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Searches depth-first in child order and returns the first non-ViewGroup view whose visible
     * rectangle in global coordinates contains (x, y); a ViewGroup itself is never returned, and
     * null means no leaf matched.
     */
    public View findViewAtPosition(View parent, int x, int y) {
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                View foundView = findViewAtPosition(child, x, y);
                if (foundView != null) {
                    return foundView;
                }
            }
            return null;
        } else {
            Rect parentBounds = new Rect();
            parent.getGlobalVisibleRect(parentBounds);
            if (parentBounds.contains(x, y)) {
                return parent;
            } else {
                return null;
            }
        }
    }

    /**
     * Replaces any focus listener already set on each field; the keyboard is requested only when a
     * field gains focus.
     */
    public void setOnFocusChangeListener(final EditText[] fields, final InputMethodManager imm) {
        for (final EditText edt_field : fields) {
            edt_field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Posting defers the request until the focus change has finished, so the
                        // field is focused when showSoftInput runs.
                        edt_field.post(new Runnable() {
                            public void run() {
                                imm.showSoftInput(edt_field, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Uses the platform email pattern on API 8 and later; older versions use the local regex.
     */
    public boolean isEmailValid(CharSequence email) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        else {
            Pattern p = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
            Matcher m = p.matcher(email);
            return m.matches();
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string, the same id that updateRemoteTokenInfo sends
     * as idDispositivo.
     */
    public static String UUID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the dialog without showing it; the caller must call show.
     */
    public static ProgressDialog loading(final Activity mContext, String titlePage, String description) {
        ProgressDialog loading = new ProgressDialog(mContext);

        loading.setMessage(description);
        loading.setCanceledOnTouchOutside(false);

        // Cancelling the dialog, for example with Back, finishes the activity, while a touch
        // outside does not cancel it.
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mContext.finish();
            }
        });

        return loading;
    }

    /**
     * Parses dateStr with fromFormat and rewrites it with toFormat, both in the device locale; any
     * parse failure returns "".
     */
    public String dateIta(String fromFormat, String toFormat, String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(fromFormat, Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat(toFormat, Locale.getDefault());


        Date date = null;
        try {
            date = sdf.parse(dateStr);
            return sdf2.format(date);

        } catch (ParseException e) {
            Log.i("error", "ParseException - dateFormat");
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Walks the tree depth-first, detaches each background drawable's callback, then empties every
     * ViewGroup, so the views cannot be reused afterwards.
     */
    public void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Decodes src fully, shrinks it to maxWidth if wider, and writes it to dst as JPEG at the
     * given quality; IO errors are only printed.
     */
    public void resizeImage(File src, File dst, int maxWidth, int quality) {
        Bitmap bmpPic = BitmapFactory.decodeFile(src.getAbsolutePath());
        int w = bmpPic.getWidth();
        int h = bmpPic.getHeight();

        Log.i("aaa", "aaa qui " + w);
        Log.i("aaa", "aaa qui " + maxWidth);

        // For example 4000x3000 with maxWidth 1000 gives 1000x750; images no wider than maxWidth
        // keep their size, and the long cast keeps h * maxWidth from overflowing int.
        if (w > maxWidth) {
            // scale the height proportionally to keep the aspect ratio
            h = (int) ((long) h * maxWidth / w);
            w = maxWidth;
        }

        // With filter set to false the scaling skips bilinear filtering.
        Bitmap bmpPic2 = Bitmap.createScaledBitmap(bmpPic, w, h, false);

        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        bmpPic2.compress(Bitmap.CompressFormat.JPEG, quality, bmpStream);
        try {
            // createNewFile does nothing if dst exists, and FileOutputStream then truncates it;
            // try-with-resources closes the stream even when write throws.
            dst.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(dst)) {
                fo.write(bmpStream.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * First reads only the image bounds, then decodes with a sample size from the longer side
     * divided by thumbnailSize, so thumbnailSize must be positive.
     */
    public Bitmap getThumbnailBitmap(String path, int thumbnailSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);

        int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
                : bounds.outWidth;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // BitmapFactory rounds this down to a power of two and treats values below 1 as 1; for
        // example 3000 / 500 = 6 decodes at 1/4 scale.
        opts.inSampleSize = originalSize / thumbnailSize;
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        return bmp;
    }

    /**
     * Deletes children before their parent, because File.delete fails on a directory that is not
     * empty; failed deletes are ignored.
     */
    public void removeDirectory(File path) {

        File[] files = path.listFiles();
        // The listing is used only for directories; for a plain file it is never read.
        if (path.isDirectory()) {
            for (File file : files) {
                removeDirectory(file);
            }
        }
        path.delete();

    }

    /**
     * Non-cancelable, so only the OK button closes it; the title is the translated "avviso" text.
     */
    public static void showAlertDialog(final Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Translator translator = new Translator(context);
        builder.setTitle(translator.get("avviso", false));
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * When finish_activity is true, the context must be an Activity, because OK casts it to finish
     * it.
     */
    public static void showAlertDialog(final Context context, String message, final boolean finish_activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Translator translator = new Translator(context);
        builder.setTitle(translator.get("avviso", false));
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (finish_activity) {
                            ((Activity) context).finish();
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the file path in the MediaStore DATA column of the first row, or null when the query
     * gives no cursor or no rows; the finally block closes the cursor on every return.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            // no cursor or no row: there is no path to give
            if (cursor == null) return null;
            // Throws IllegalArgumentException if the result has no DATA column.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst()) return null;
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the typeface from assets on every call.
     */
    public void applyFontSoho(TextView tv, Context context) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), "SohoPro-Condensed.otf");
        tv.setTypeface(font);
    }

    public void setProfile(JsonObject profile, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profile", profile.toString());
        editor.commit();
    }

    /**
     * Uses "{}" when no profile is stored, so the result is an empty object and has("QrCode") is
     * false.
     */
    public JsonObject getProfile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String res = prefs.getString("profile", "{}");
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(res).getAsJsonObject();
        return json;
    }

    /**
     * Uses the instance context and translator, so it needs the Context constructor; with
     * finish_activity true, that context must be an Activity.
     */
    public void showNoIntenetDialog(final boolean finish_activity) {
        final Context context = this.context;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(this.translator.get("avviso", false));
        builder.setIcon(R.drawable.warning);
        builder.setMessage(this.translator.get("nessuna_connessione", false))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (finish_activity) {
                            ((Activity) context).finish();
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Picks the name for the translator's language, using Italian for any other language and when
     * the preferred text is blank, then cuts at the first parenthesis. Every argument must be
     * non-null because trim is called on it.
     */
    public String getAvailableServiceName(String name_it_IT, String name_en_US, String name_de_DE) {
        String lng = this.translator.getLanguage();

        String name = name_it_IT;

        if (lng.equals("en-US")) {
            if (!name_en_US.trim().equals("")) {
                name = name_en_US;
            }
        }

        if (lng.equals("de-DE")) {
            // German falls back to English, then to Italian
            if (!name_de_DE.trim().equals("")) {
                name = name_de_DE;
            } else if (!name_en_US.trim().equals("")) {
                name = name_en_US;
            }
        }

        // Keeps the text before "(", trailing space included; for example "Spa (adulti)" becomes
        // "Spa ".
        if (name.contains("(")) {
            int first_parenthesis = name.indexOf("(");

            name = name.substring(0, first_parenthesis);
        }

        return name;
    }

    /**
     * Same language choice as getAvailableServiceName, without cutting at a parenthesis; the
     * arguments must be non-null.
     */
    public String getLanuageText(String it, String en, String de) {
        String lng = this.translator.getLanguage();

        String text = it;

        if (lng.equals("en-US")) {
            if (!en.trim().equals("")) {
                text = en;
            }
        }

        if (lng.equals("de-DE")) {
            // German falls back to English, then to Italian
            if (!de.trim().equals("")) {
                text = de;
            } else if (!en.trim().equals("")) {
                text = en;
            }
        }

        return text;
    }

    /**
     * Fetches the profile for the stored card only when the cached profile belongs to a different
     * card or has no QrCode; the request runs asynchronously, and its result goes into preferences
     * through setProfile.
     */
    public void saveProfile() {
        final JsonObject current_profile_cache = this.getProfile(context);
        final String current_card_code = this.getCardCode(context);

        // QrCode and the card code are compared case-insensitively; getAsString throws if QrCode
        // is not a primitive value.
        if (current_profile_cache.has("QrCode") && current_profile_cache.get("QrCode").getAsString().toLowerCase().equals(current_card_code.toLowerCase())) {
            // profile of the current card is already cached
        } else {
            new WRequest(context).setUrl(Constants.WS.DETAIL_CARD + current_card_code).execute(new WStringResult() {
                @Override
                public void onSuccess(String response) {
                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(response).getAsJsonObject();
                    setProfile(json, context);
                }

                @Override
                public void onFailure(String reason) {
                    Log.i(Constants.LOG_TAG, "failed");
                }
            });
        }

    }

    /**
     * Tries a fresh download first and falls back to the disk cache when offline or when the
     * request fails; every callback is skipped when listener is null.
     */
    public void getCardImage(final CardCacheCallback listener) {

        Log.i("card_status", "test test");

        if (listener != null) {
            listener.onStart();
        }

        final String card_code = this.getCardCode(this.context);

        Log.i("card_status", "test test22");

        Log.i("card_status", "test test33");

        //controllo se ho internet
        if (this.isOnline(this.context)) {
            Log.i("card_status", "Si internet - faccio richiesta");
            //scarico la card
            new WRequest(context).setUrl(Constants.WS.IMAGE_CARD + card_code).setHeaders(this.getToken(this.context)).execute(new WFileResult() {
                @Override
                public void onSuccess(byte[] response) {
                    // A successful download replaces the cached image under the card code, so
                    // later offline calls show the latest card.
                    Bitmap image = BitmapFactory.decodeByteArray(response, 0, response.length);

                    disc_cache.put(card_code, image);
                    Log.i("card_status", "Si internet - salvato card faccio vedere onCardReady");
                    if (listener != null) {
                        listener.onCardReady(image);
                    }
                }

                @Override
                public void onFailure(String reason) {
                    // A failed request is logged to Crashlytics with the card code and then
                    // treated like the offline case.
                    Crashlytics.log(Log.ERROR, "getCardImage_onFailure", reason + "-" + card_code);
                    //guardo nella disc cache
                    if (!disc_cache.containsKey(card_code)) {
                        if (listener != null) {
                            listener.onCardNotAvailable();
                        }
                    } else {
                        if (listener != null) {
                            listener.onCardReady(disc_cache.getBitmap(card_code));
                        }
                    }
                }


            });
        } else {
            //controllo la cache dei dischi
            if (!disc_cache.containsKey(card_code)) {
                // Offline with nothing cached, the caller is told the card is not available.
                Crashlytics.log(Log.ERROR, "getCardImage_disc_cache_not_containing", card_code);
                Log.i("card_status", "No internet - NON presente in cache onCardNotAvailable");
                if (listener != null) {
                    listener.onCardNotAvailable();
                }
            } else {
                Crashlytics.log(Log.ERROR, "getCardImage_disc_cache_containing", card_code);
                Log.i("card_status", "No internet - presente in cache onCardReady");
                if (listener != null) {
                    listener.onCardReady(disc_cache.getBitmap(card_code));
                }
            }
        }
    }

    /**
     * Lowercases the text, splits it on single spaces and capitalizes words of three or more
     * characters plus "r:". For example "VIA DI MARE" becomes "Via di Mare ", keeping a trailing
     * space, and blank input returns "".
     */
    public static String capitalizeEveryWord(String s) {
        if (s.trim().equals(""))
            return "";

        String[] words = s.toLowerCase().split(" ");
        StringBuilder ret = new StringBuilder();
        for (String word : words) {
            // The length check also keeps the empty pieces made by consecutive spaces away from
            // substring.
            if (word.length() >= 3 || word.toLowerCase().equals("r:")) {
                word = word.substring(0, 1).toUpperCase() + word.substring(1);
            }

            ret.append(word + " ");

        }
        return ret.toString();
    }

    /**
     * Hides the keyboard using the window token of the focused view, or of a new unattached view
     * when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Asks implicitly for the keyboard for whichever view currently has focus.
     */
    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Sends the card code, notification token, device id and login id to the token endpoint as a
     * POST, so these values must already be saved; the reply is only logged.
     */
    public void updateRemoteTokenInfo() {

        String utente_id = this.getIdUtente(this.context);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("QrCode", this.getCardCode(this.context));
        params.put("Token", this.getNotificationToken());
        params.put("idDispositivo", Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        // "0" stands for "no logged-in user" when no user id is stored; idSoDevice is always sent
        // as "1".
        params.put("idLogin", (utente_id.equals("")) ? "0" : utente_id);
        params.put("idSoDevice", "1");


        Log.i("noti", "QrCode: " + this.getCardCode(this.context));
        // Logs only whether a token exists, not its value.
        Log.i("noti", "Token: " + (this.getNotificationToken().equals("") ? "empty" : "present"));
        Log.i("noti", "user_id: " + ((utente_id.equals("")) ? "0" : utente_id));


        // Runs asynchronously; failure is only logged and nothing is retried.
        new WRequest(context)
                .setUrl(Constants.WS.TOKEN_URL)
                .setMethod(Request.Method.POST)
                .setParams(params)
                .execute(new WJsonResult() {

                    @Override
                    public void onSuccess(JsonObject response) {
                        Log.i("responseToken", "responseToken" + response);

                    }

                    @Override
                    public void onFailure(String reason) {
                        Log.i(Constants.LOG_TAG, "failed login");
                    }
                });
    }
}
