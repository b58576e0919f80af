/*
 * Drives the home screen: it sets translated button labels, wires a left drawer menu, shows a
 * header image from a disk cache and rotates guest comments in a ViewFlipper. Comments come from a
 * web request when online, and each reply is cached under its URL; offline or on failure the
 * cached reply is shown, and the flipper is hidden when nothing is cached. onResume starts a timer
 * that advances the flipper every 5.5 seconds, while onPause and any swipe cancel it. The static
 * fields context, disc_cache and imgview_fade1 are set in onCreate, so the static handler_fade
 * depends on onCreate having run first. Button handlers start other activities through the
 * application context, which is why each Intent carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.evvitia.guestcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.evvitia.guestcard.utils.DiskLruImageCache;
import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.ImageDownloader;
import com.evvitia.guestcard.utils.MainLeftDrawerMenu;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.SwipeDetector;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WStringResult;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActMain extends PortraitActivity {

    // menu left
    private DrawerLayout mDrawerLayout;
    /**
     * Built in onCreate around the drawer's LinearLayout with the shared translator; leggiCard
     * forwards to it.
     */
    public MainLeftDrawerMenu mainLeftDrawerMenu;

    ViewFlipper flipper_commenti;
    /**
     * Application context, refreshed in onCreate and onResume; static so the static handler_fade
     * can reach resources through it.
     */
    static Context context;
    Helper helper;
    /**
     * Holds the header images under the keys "image-1" to "image-3", filled by AsyncFixFade and
     * read by handler_fade.
     */
    public static DiskLruImageCache disc_cache;
    private static ImageView imgview_fade1;
    /**
     * A java.util.Timer cannot schedule tasks once cancelled, so each timer here is replaced
     * rather than reused after cancel.
     */
    private Timer flipperTimer = new Timer();
    private TimerTask flipperTimerTask = null;
    private Timer flipperTimerCommenti = new Timer();
    private TimerTask flipperTimerTaskCommenti = null;

    private Translator translator = null;

    @Override
    protected void onResume() {
        super.onResume();

        context = getApplicationContext();

        try {
            // start timer flipper commenti
            // the timer it replaces (the first one, or one left running) stops
            flipperTimerCommenti.cancel();
            // A fresh Timer is needed because the old one may have been cancelled by onPause or a
            // swipe, and scheduling on it would throw IllegalStateException.
            flipperTimerCommenti = new Timer();
            flipperTimerTaskCommenti = new TimerTask() {
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the flipper is only touched
                    // inside runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("Damn", "flip");
                            flipper_commenti.setInAnimation(getApplicationContext(), R.anim.in_from_right);
                            flipper_commenti.setOutAnimation(getApplicationContext(), R.anim.out_to_left);
                            flipper_commenti.showNext();
                        }
                    });
                }
            };
            // Delay 0 flips at once, then every 5500 ms; with a fixed rate, runs delayed by a busy
            // thread are made up in quick succession.
            flipperTimerCommenti.scheduleAtFixedRate(flipperTimerTaskCommenti, 0, 5500);
        } catch (IllegalStateException err) {
            Log.i("Damn", "resume error " + err.getMessage());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops flips while the screen is hidden; onResume builds a new timer to restart them.
        flipperTimer.cancel();
        flipperTimerCommenti.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers Crashlytics with Fabric before the rest of the setup runs.
        Fabric.with(this, new Crashlytics());
        App application = (App) getApplication();
        application.getDefaultTracker();

        context = getApplicationContext();
        helper = new Helper(this);

        // Cache size is 1024 * 1024 * 4 = 4,194,304 bytes; bitmaps are stored as JPEG at quality
        // 70.
        disc_cache = new DiskLruImageCache(getApplicationContext(), "PersonalCache", 1024 * 1024 * 4, Bitmap.CompressFormat.JPEG, 70);

        // Must come before any findViewById call, which would otherwise return null.
        setContentView(R.layout.activity_act_main);

        translator = new Translator(this);

        translator.set(findViewById(R.id.btn_scopri_tgc), "scopri_tgc", true);
        translator.set(findViewById(R.id.btn_servizi_tgc), "servizi_tgc", true);
        translator.set(findViewById(R.id.btn_servizi_prenotazione), "servizi_prenotazione", true);
        translator.set(findViewById(R.id.btn_associa_tgc), "associa_tgc", true);
        translator.set(findViewById(R.id.btn_crea_tgc), "crea_nuova_tgc", true);
        translator.set(findViewById(R.id.btn_viaggia_open_move), "viaggia_open_move", true);
        translator.set(findViewById(R.id.btn_mobilita_primo_giorno), "mobilita_primo_giorno", true);

        // left menu
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        LinearLayout mDrawerLinear = (LinearLayout) findViewById(R.id.linear_drawer);
        mainLeftDrawerMenu = new MainLeftDrawerMenu(this, mDrawerLinear, translator);


        /*
        * image fade
         */
        imgview_fade1 = (ImageView) findViewById(R.id.img_header);
        // imgview_fade1 has to be assigned before this, since the handler that the task finally
        // triggers writes into it.
        new AsyncFixFade(this, handler_fade).execute();

        /*
        * flipper commenti
         */
        flipper_commenti = (ViewFlipper) findViewById(R.id.flipper_commenti);

        // A left-to-right swipe shows the next comment and a right-to-left swipe the previous one,
        // each with fast animations; either also cancels the timer, so automatic flipping stops
        // until the next onResume.
        new SwipeDetector(flipper_commenti).setOnSwipeListener(new SwipeDetector.onSwipeEvent() {
            @Override
            public void SwipeEventDetected(View v, SwipeDetector.SwipeTypeEnum swipeType) {
                if (swipeType == SwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT) {
                    flipper_commenti.setInAnimation(getApplicationContext(), R.anim.in_from_left_fast);
                    flipper_commenti.setOutAnimation(getApplicationContext(), R.anim.out_to_right_fast);
                    flipper_commenti.showNext();
                    flipperTimerCommenti.cancel();
                }
                if (swipeType == SwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT) {
                    flipper_commenti.setInAnimation(getApplicationContext(), R.anim.in_from_right_fast);
                    flipper_commenti.setOutAnimation(getApplicationContext(), R.anim.out_to_left_fast);
                    flipper_commenti.showPrevious();
                    flipperTimerCommenti.cancel();
                }
            }
        });


        // download del file json dei commenti
        if (Helper.isOnline(this)) {
            downloadCommenti();
        } else { // offline
            String cached_jsa = helper.getCachedJsonString(Constants.WS.LAST_COMMENTS);
            Log.i("cached_jsa", cached_jsa);
            // A blank cache, meaning no comments were ever saved, hides the flipper instead of
            // showing it empty.
            if (cached_jsa.trim().equals("")) {
                flipper_commenti.setVisibility(View.GONE);
            } else {
                showCommenti(cached_jsa);
            }
        }
    }

    /**
     * Sends the short language code as "lng" so comments come in the current language; success and
     * failure callbacks both end in showCommenti or in hiding the flipper.
     */
    public void downloadCommenti() {
        final String link_commenti = Constants.WS.LAST_COMMENTS;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("lng", translator.getShortLanguage());
        WRequest req = new WRequest(ActMain.this)
                .setUrl(link_commenti)
                .setParams(params);
        req.execute(new WStringResult() {
            @Override
            public void onSuccess(String result) {
                // The raw reply is cached before parsing, keyed by the URL, which is the key the
                // offline path in onCreate reads.
                helper.cacheJsonString(link_commenti, result);
                showCommenti(result);
            }

            @Override
            public void onFailure(String result) {
                // as offline: the last good reply, if any
                String cached_jsa = helper.getCachedJsonString(link_commenti);
                if (cached_jsa.trim().equals("")) {
                    flipper_commenti.setVisibility(View.GONE);
                } else {
                    showCommenti(cached_jsa);
                }
            }
        });
    }

    /**
     * Parses a JSON array and appends one inflated item_commento_home view per object to the
     * flipper; existing children are kept, so each call adds to what is already shown.
     */
    public void showCommenti(String json_commenti) {
        try {
            JSONArray jsa = new JSONArray(json_commenti);
            View view;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

            TextView txt_titolo;
            TextView txt_commento;
            TextView txt_ospite;

            // A missing "NomeServizio", "Commento" or "NomeAutore" throws JSONException and ends
            // the loop; views added for earlier objects stay in the flipper.
            for (int i = 0; i < jsa.length(); i++) {
                JSONObject jso = jsa.getJSONObject(i);

                view = inflater.inflate(R.layout.item_commento_home, null);
                txt_titolo = (TextView) view.findViewById(R.id.txt_titolo);
                txt_commento = (TextView) view.findViewById(R.id.txt_commento);
                txt_ospite = (TextView) view.findViewById(R.id.txt_ospite);

                String titolo = jso.getString("NomeServizio");
                // Keeps the text before the first comma or hyphen: "Castello, Trento" gives
                // "Castello" and "Museo - Rovereto" gives "Museo " with its trailing space. "-"
                // splits into an empty array, so the length check leaves the title as "-".
                String[] luogo_vero = titolo.split("[,-]");
                if (luogo_vero.length > 0)
                    titolo = luogo_vero[0];

                txt_titolo.setText(titolo);

                String pattern;
                String current_lang = translator.getLanguage();
                Locale locale = Locale.forLanguageTag(current_lang);
                pattern = "dd MMM yyyy";
                // Only "en-US" gets month-first order, for example "Mar 05, 2020"; every other
                // language uses "05 Mar 2020" with month names from its locale.
                if(current_lang.equals("en-US"))
                    pattern = "MMM dd, yyyy";

                SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
                // GMT keeps a formatted day from shifting with the device time zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                Log.i("apapapap", jso.toString());
                txt_commento.setText(jso.getString("Commento"));
                txt_ospite.setText(jso.getString("NomeAutore"));

                flipper_commenti.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a View in the click-handler form and hands the card reading to the drawer menu.
     */
    public void leggiCard(View v) {
        mainLeftDrawerMenu.leggiCard();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.START|Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.START|Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Downloads each header image missing from disc_cache off the main thread, then signals
     * handler_fade from onPostExecute on the UI thread.
     */
    private class AsyncFixFade extends AsyncTask<String, Void, Boolean> {
        private Activity activity;
        private Handler handler_fade;

        public AsyncFixFade(Activity activity, Handler handler) {
            this.activity = activity;
            this.handler_fade = handler;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (!disc_cache.containsKey("image-1")) {
                Bitmap bmp = ImageDownloader.getBitmapFromURL(Constants.FLIPPER.IMAGE_1);
                // A failed download yields null and is not cached, so the image is tried again on
                // the next launch.
                if (bmp != null)
                    disc_cache.put("image-1", bmp);
            }
            if (!disc_cache.containsKey("image-2")) {
                Bitmap bmp = ImageDownloader.getBitmapFromURL(Constants.FLIPPER.IMAGE_2);
                if (bmp != null)
                    disc_cache.put("image-2", bmp);
            }
            if (!disc_cache.containsKey("image-3")) {
                Bitmap bmp = ImageDownloader.getBitmapFromURL(Constants.FLIPPER.IMAGE_3);
                if (bmp != null)
                    disc_cache.put("image-3", bmp);
            }

            // Returns true whatever the downloads did; the handler reads the cache directly.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Message msg;
            msg = handler_fade.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("data", result);
            msg.setData(b);
            handler_fade.sendMessage(msg);
        }


    }

    /**
     * Wraps the cached "image-1" in a BitmapDrawable and sets it on the header view; image-2 and
     * image-3 are downloaded but not shown here.
     */
    private static final Handler handler_fade = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BitmapDrawable obj = new BitmapDrawable(context.getResources(), disc_cache.getBitmap("image-1"));
            imgview_fade1.setImageDrawable(obj);
        }
    };

    public void goToMain(View v) {

    }

    public void goToLogin(View v) {

    }

    public void showMenu(View v) {
        // Pairs with onBackPressed, which closes the drawer again.
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void showServizi(View v) {
        Intent i = new Intent(ActMain.this, ActServizi.class);
        // The "su_prenotazione" extra, 0 here and 1 in showServiziSuPrenotazione, picks which list
        // ActServizi shows.
        i.putExtra("su_prenotazione", 0);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(i);
    }

    public void showServiziSuPrenotazione(View v) {
        Intent i = new Intent(ActMain.this, ActServizi.class);
        i.putExtra("su_prenotazione", 1);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(i);
    }

    public void viaggiaOpenMove(View v) {
        final Intent i = new Intent(v.getContext(), ActWebview.class); // Nuova activity con Webview
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Title comes from the translator, and "is_open_move" marks this web view as the Open Move
        // page whose link Helper builds.
        i.putExtra("title", translator.get("viaggia_open_move", false));
        i.putExtra("is_open_move", true);
        i.putExtra("link", helper.getLinkOpenMove(this.context));
        this.context.startActivity(i);
    }

    public void goToMap(View v) {
        final Intent i = new Intent(v.getContext(), ActMappaServizi.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(i);
    }

    public void scopriTrentinoGuestCard(View v) {
        final Intent i = new Intent(v.getContext(), ActWebview.class); // Nuova activity con Webview
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("title", "Trentino Guest Card");

        // The page is picked by full language tag: "en-US" and "de-DE" have their own links, any
        // other tag, such as "it-IT", gets LINK_SCOPRI_TGC.
        String link = Constants.WS.LINK_SCOPRI_TGC;
        if (translator.getLanguage().equals("en-US"))
            link = Constants.WS.LINK_SCOPRI_TGC_EN;
        if (translator.getLanguage().equals("de-DE"))
            link = Constants.WS.LINK_SCOPRI_TGC_DE;

        i.putExtra("link", link);
        this.context.startActivity(i);
    }

    public void creaLaTuaCard(View v) {
        final Intent i = new Intent(v.getContext(), ActWebview.class); // Nuova activity con Webview
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("title", "Trentino Guest Card");

        // The link is read from the translations, so each language can point to its own page.
        String link = translator.get("link_crea_tgc", false);
        i.putExtra("link", link);
        this.context.startActivity(i);
    }

    public void mobilitaPrimoGiorno(View v) {
        final Intent i = new Intent(v.getContext(), ActWebview.class); // Nuova activity con Webview
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("title", translator.get("mobilita_primo_giorno", false));

        // One link for every language, unlike scopriTrentinoGuestCard and creaLaTuaCard.
        String link = Constants.WS.LINK_MOBILITA_1_GIORNO;
        i.putExtra("link", link);
        this.context.startActivity(i);
    }
}
