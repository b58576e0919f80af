/*
 * Runs the home screen for a card holder who is logged in. It holds the translated menu buttons, a
 * header image and a flipper of recent guest comments that rotates on a timer and on swipes.
 * onCreate sets up helper, disc_cache, the views, the comments and the card code, and each
 * onResume then depends on them. Online, onResume refreshes the card and user details from web
 * services. The header image comes from a background task that fills the disk cache and then
 * messages a static handler. That handler and the task share the static fields context,
 * disc_cache, imgview_fade1 and id_tipologia_card, and the remaining public methods start other
 * activities.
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

import com.android.volley.Request;
import com.evvitia.guestcard.utils.DiskLruImageCache;
import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.ImageDownloader;
import com.evvitia.guestcard.utils.MainLeftDrawerMenu;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.SwipeDetector;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WStringResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActMainCardLogin extends PortraitActivity {
    /**
     * Default header URLs. The background task downloads them into the cache under keys "image-1"
     * to "image-3", but only when the card type id is not positive.
     */
    static String image1 = "http://demo-host.example/imgservizi/wsapp/home-1.jpg";
    static String image2 = "http://demo-host.example/imgservizi/wsapp/home-2.jpg";
    static String image3 = "http://demo-host.example/imgservizi/wsapp/home-3.jpg";
    /**
     * Application context, set in both onCreate and onResume. Because activities are started
     * through it rather than through the Activity, the intents below set FLAG_ACTIVITY_NEW_TASK.
     */
    static Context context;
    public static DiskLruImageCache disc_cache;
    static ImageView img_slide_left;
    static ImageView img_slide_right;
    private static ImageView imgview_fade1;
    /**
     * Card code read in onCreate and appended to the DETAIL_CARD URL in onResume.
     */
    String code;
    /**
     * Written by AsyncFixFade on its background thread and read by handler_fade after
     * onPostExecute. Zero or a negative value selects the default image.
     */
    private static int id_tipologia_card;

    // Shows the header image of the card type, or the default image when no type is known
    private static final Handler handler_fade = new Handler() {
        public void handleMessage(Message msg) {
            // The default drawable is always built from "image-1", even when the type image is
            // shown. Cache keys here must match the ones doInBackground writes.
            BitmapDrawable default_drawable = new BitmapDrawable(context.getResources(), disc_cache.getBitmap("image-1")), tipologia_drawable, drawable;

            // For example, id 7 reads the bitmap cached under "id_tipologia_card-7".
            if (id_tipologia_card > 0) {
                tipologia_drawable = new BitmapDrawable(context.getResources(), disc_cache.getBitmap("id_tipologia_card-" + id_tipologia_card));
                drawable = tipologia_drawable;
            } else {
                drawable = default_drawable;
            }

            imgview_fade1.setImageDrawable(drawable);
        }
    };
    /**
     * Found in onResume, so onBackPressed and showMenu rely on onResume having run first.
     */
    private DrawerLayout mDrawerLayout;
    String scanned_link;

    ViewFlipper flipper_commenti;

    Helper helper;

    @Override
    protected void onResume() {
        super.onResume();

        context = getApplicationContext();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        LinearLayout ll_drawer = (LinearLayout) findViewById(R.id.linear_drawer);
        // The drawer menu is rebuilt on every resume with the translator created in onCreate.
        mainLeftDrawerMenu = new MainLeftDrawerMenu(this, ll_drawer, translator);

        try {
            // the timer it replaces (the first one, or one left running) stops
            flipperTimerCommenti.cancel();
            // A cancelled Timer rejects new tasks with IllegalStateException, so every resume
            // needs a fresh Timer. The catch below only logs that exception.
            flipperTimerCommenti = new Timer();
            flipperTimerTaskCommenti = new TimerTask() {
                public void run() {
                    // TimerTask.run executes on the timer's own thread, and views may only be
                    // changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("Damn", "flip");
                            flipper_commenti.setInAnimation(getApplicationContext(), R.anim.in_from_right);
                            flipper_commenti.setOutAnimation(getApplicationContext(), R.anim.out_to_left);
                            flipper_commenti.showNext();

                        }
                    });
                }
            };
            // The first flip happens at once (delay 0), then one every 5500 ms at a fixed rate
            // until the timer is cancelled.
            flipperTimerCommenti.scheduleAtFixedRate(flipperTimerTaskCommenti, 0, 5500L);
        } catch (IllegalStateException e) {
            Log.i("Damn", "resume error " + e.getMessage());
        }


        // Online, two requests are made. Offline, only the header task runs, using the last saved
        // type id and whatever images are already cached.
        if (Helper.isOnline(this)) {
            Log.i("iodsjfdsfdfmkdsf", "hfsiofjmsdaiofsd " + Constants.WS.DETAIL_CARD + code);


            new WRequest(context).setUrl(Constants.WS.DETAIL_CARD + code).execute(new WStringResult() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONObject jobj = new JSONObject(json);

                        // The four values are saved before AsyncFixFade starts, so doInBackground
                        // reads the freshly saved idTipologiaCard. A missing key throws
                        // JSONException, which skips the remaining saves and the image steps but
                        // keeps the saves already made.
                        helper.saveCardInCorsoDiValidita(jobj.getBoolean("InCorsoDiValidita"), ActMainCardLogin.this);
                        helper.saveLinkOpenMove(jobj.getString("LinkOpenMove"), ActMainCardLogin.this);
                        helper.saveCardIdTipologia(jobj.getInt("idTipologiaCard"), ActMainCardLogin.this);
                        helper.saveCardAttiva(jobj.getBoolean("Attiva"), ActMainCardLogin.this);

                        new AsyncFixFade(ActMainCardLogin.this, handler_fade).execute();

                        // All five callbacks are empty, so nothing on this screen reacts to the
                        // card image outcome.
                        helper.getCardImage(new Helper.CardCacheCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onCardReady(Bitmap bitmap) {
                            }

                            @Override
                            public void onCardNotValid() {
                            }

                            @Override
                            public void onCardNotAvailable() {
                            }

                            @Override
                            public void onCardFailed() {
                            }
                        });

                        Log.i("detcard", jobj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.i(Constants.LOG_TAG, "failed");
                }
            });

            Log.i("dsfjknhsdfofs", "sfijdsiaofds -" + "--" + helper.getCognomeUtente(context) + "--" + helper.getTelefonoUtente(context) + "--" + Constants.WS.USER_DETAILS);
            // User details are requested only when the stored name, surname or phone is an empty
            // string. The token goes into the request headers, and the response fills all three
            // fields plus the privacy flag.
            if (helper.getNomeUtente(context).equals("") || helper.getCognomeUtente(context).equals("") || helper.getTelefonoUtente(context).equals(""))
                new WRequest(context).setUrl(Constants.WS.USER_DETAILS).setMethod(Request.Method.GET).setHeaders(helper.getToken(context)).execute(new WStringResult() {
                    @Override
                    public void onSuccess(String json) {
                        Log.i("sdsdfsdds", json);
                        try {
                            JSONObject jobj = new JSONObject(json);

                            helper.saveNomeUtente(jobj.getString("Nome"), ActMainCardLogin.this);
                            helper.saveCognomeUtente(jobj.getString("Cognome"), ActMainCardLogin.this);
                            helper.saveTelefonoUtente(jobj.getString("Ncell"), ActMainCardLogin.this);
                            helper.saveTrattamentoUtente(jobj.getBoolean("ChPrivacy"), ActMainCardLogin.this);

                            Log.i("detcard", jobj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.i(Constants.LOG_TAG, "failed");
                    }
                });
        } else {
            // Even without a connection the header is set, from the cached images and the type id
            // saved last time.
            new AsyncFixFade(ActMainCardLogin.this, handler_fade).execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the automatic flipping while the activity is paused, and onResume replaces the
        // timer.
        flipperTimerCommenti.cancel();
    }

    /**
     * AsyncTask con il compito di decidere quale file scaricare
     * tra quelli contenuti nel menù fade
     */
    private class AsyncFixFade extends AsyncTask<String, Void, Boolean> {
        private Activity activity;
        private Handler handler_fade;

        public AsyncFixFade(Activity activity, Handler handler) {
            this.activity = activity;
            handler_fade = handler;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Bitmap b;
            // Reads the saved type id off the UI thread and publishes it in the static field that
            // handler_fade reads.
            id_tipologia_card = helper.getCardIdTipologia(ActMainCardLogin.this);

            if (id_tipologia_card > 0) {
                // Only missing keys are downloaded, so an image cached once is not fetched again
                // here. A null bitmap from the downloader leaves the key absent, so it is retried
                // on the next run.
                if (!disc_cache.containsKey("id_tipologia_card-" + id_tipologia_card)) {
                    b = ImageDownloader.getBitmapFromURL(Constants.WS.LINK_HEADER_IMAGE + id_tipologia_card);
                    if (b != null) {
                        disc_cache.put("id_tipologia_card-" + id_tipologia_card, b);
                    }
                }
            } else {

                // Each of the three default images is checked and downloaded on its own, so one
                // failed download does not stop the others.
                if (!disc_cache.containsKey("image-1")) {
                    b = ImageDownloader.getBitmapFromURL(image1);
                    if (b != null) {
                        disc_cache.put("image-1", b);
                    }
                }
                if (!disc_cache.containsKey("image-2")) {
                    b = ImageDownloader.getBitmapFromURL(image2);
                    if (b != null) {
                        disc_cache.put("image-2", b);
                    }
                }
                if (!disc_cache.containsKey("image-3")) {
                    b = ImageDownloader.getBitmapFromURL(image3);
                    if (b != null) {
                        disc_cache.put("image-3", b);
                    }
                }
            }

            // Returns true whatever the downloads produced, and handler_fade then chooses an image
            // from the cache.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread. It hands the header update to handler_fade as a
            // message whose bundle carries the result under "data".
            android.os.Message msg = handler_fade.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("data", result);
            msg.setData(bundle);
            handler_fade.sendMessage(msg);
        }

    }

    /**
     * Formats the instant in the default time zone and locale. For example, getDate(0,
     * "yyyy-MM-dd") gives "1970-01-01" when the default zone is UTC.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in
        // milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Created at construction so that the first cancel() in onResume has a Timer to act on. This
     * instance is never scheduled.
     */
    private Timer flipperTimerCommenti = new Timer();
    private TimerTask flipperTimerTaskCommenti = null;

    private Translator translator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get tracker.
        ((App) getApplication()).getDefaultTracker();

        context = getApplicationContext();

        helper = new Helper(this);

        // The cache is capped at 4 * 1024 * 1024 = 4,194,304 bytes, with bitmaps stored as PNG at
        // quality 70.
        disc_cache = new DiskLruImageCache(getApplicationContext(), "PersonalCache", 4 * 1024 * 1024, Bitmap.CompressFormat.PNG, 70);

        setContentView(R.layout.activity_act_main_card_login);

        translator = new Translator(this);
        // Binds each button or label to a translation key so its text follows the selected
        // language.
        translator.set(findViewById(R.id.btn_profilo), "accedi_profilo", true);
        translator.set(findViewById(R.id.txt_my_trentino_guest_card), "tua_tgc", true);
        translator.set(findViewById(R.id.btn_tuoi_servizi), "tuoi_servizi", true);
        translator.set(findViewById(R.id.btn_servizi_prenotazione), "servizi_prenotazione", true);
        translator.set(findViewById(R.id.btn_servizi_prenotati), "servizi_prenotati", true);
        translator.set(findViewById(R.id.btn_messaggi_tgc), "msg_tgc", true);
        translator.set(findViewById(R.id.btn_viaggia_open_move), "viaggia_open_move", true);
        translator.set(findViewById(R.id.btn_mobilita_primo_giorno), "mobilita_primo_giorno", true);
        translator.set(findViewById(R.id.btn_diario), "diario", true);
        translator.set(findViewById(R.id.btn_preferiti), "preferiti", true);

        // Kept in a static field because the static handler_fade sets the header drawable on it.
        imgview_fade1 = (ImageView) findViewById(R.id.img_header);

        flipper_commenti = (ViewFlipper) findViewById(R.id.flipper_commenti);

        // A swipe flips the comments once by hand and cancels the auto-rotation timer, so rotation
        // stays stopped until the next onResume. Left-to-right calls showNext and right-to-left
        // calls showPrevious, each with matching animations.
        new SwipeDetector(flipper_commenti).setOnSwipeListener(new SwipeDetector.onSwipeEvent() {
            @Override
            public void SwipeEventDetected(View v, SwipeDetector.SwipeTypeEnum SwipeType) {
                if (SwipeType == SwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT) {
                    flipper_commenti.setInAnimation(getApplicationContext(), R.anim.in_from_left);
                    flipper_commenti.setOutAnimation(getApplicationContext(), R.anim.out_to_right);
                    flipper_commenti.showNext();
                    flipperTimerCommenti.cancel();
                }
                if (SwipeType == SwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT) {
                    flipper_commenti.setInAnimation(getApplicationContext(), R.anim.in_from_right);
                    flipper_commenti.setOutAnimation(getApplicationContext(), R.anim.out_to_left);
                    flipper_commenti.showPrevious();
                    flipperTimerCommenti.cancel();
                }
            }
        });


        if (Helper.isOnline(this)) {
            downloadCommenti();
        } else {
            // The cache key is the same LAST_COMMENTS URL that downloadCommenti stores under. A
            // blank cached string hides the flipper entirely.
            String json_commenti_cache = helper.getCachedJsonString(Constants.WS.LAST_COMMENTS);

            Log.i("cached_jsa", json_commenti_cache);

            if (json_commenti_cache.trim().equals("")) {
                flipper_commenti.setVisibility(View.GONE);
            } else {
                showCommenti(json_commenti_cache);
            }
        }

        // Read here so that onResume, which always follows onCreate, can build the card detail
        // URL.
        code = helper.getCardCode(context);

        helper.saveProfile();
    }

    public void downloadCommenti() {
        final String link_commenti = Constants.WS.LAST_COMMENTS;

        HashMap<String, String> params = new HashMap<>();
        // Asks for comments in the app's current short language code.
        params.put("lng", translator.getShortLanguage());

        WRequest request = new WRequest(this);
        request.setUrl(link_commenti).setParams(params).execute(new WStringResult() {
            @Override
            public void onSuccess(String json) {
                // The raw response is cached before it is parsed, so a later offline start shows
                // the last comments received. On failure nothing happens and the flipper stays as
                // it is.
                helper.cacheJsonString(link_commenti, json);

                showCommenti(json);
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    public void showCommenti(String json) {
        try {
            // Each array element becomes one inflated view appended to the flipper, and existing
            // children are kept. A malformed element throws JSONException, which ends the loop
            // with the views added so far still in place.
            JSONArray commenti = new JSONArray(json);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < commenti.length(); i++) {
                JSONObject commento = commenti.getJSONObject(i);

                View view = inflater.inflate(R.layout.item_commento_home, null);
                TextView txt_titolo = (TextView) view.findViewById(R.id.txt_titolo);
                TextView txt_commento = (TextView) view.findViewById(R.id.txt_commento);
                TextView txt_ospite = (TextView) view.findViewById(R.id.txt_ospite);

                String nome_servizio = commento.getString("NomeServizio");
                // Keeps the text before the first comma or hyphen. For example, "Museo - Trento"
                // splits into "Museo " and " Trento", leaving "Museo " with its trailing space.
                // For "," split returns an empty array, so the full name is kept.
                String break_titolo[] = nome_servizio.split("[,-]");

                if (break_titolo.length > 0) {
                    nome_servizio = break_titolo[0];
                }

                txt_titolo.setText(nome_servizio);

                String language = translator.getLanguage();

                // Day-first pattern by default, and month-first "MMM dd, yyyy" only for exactly
                // "en-US". In both cases the month names are localized and the zone is set to GMT.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.forLanguageTag(language));
                if (language.equals("en-US"))
                    sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.forLanguageTag(language));

                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                sdf.format(commento.getLong("DataCommento"));

                txt_commento.setText(commento.getString("Commento"));
                txt_ospite.setText(commento.getString("NomeAutore"));

                flipper_commenti.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It opens ActServizi filtered by the boolean
     * extra "show_mine".
     */
    public void showServiziCard(View v){
        Intent intent = new Intent(ActMainCardLogin.this, ActServizi.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("show_mine", true);

        context.startActivity(intent);
    }

    public void showServiziSuPrenotazione(View v){
        Intent intent = new Intent(ActMainCardLogin.this, ActServizi.class);
        // Extra "su_prenotazione" is sent as the int 1, unlike the boolean "show_mine" above.
        intent.putExtra("su_prenotazione", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public void showServiziPrenotati(View v){
        Intent intent = new Intent(ActMainCardLogin.this, ActServizi.class);
        // Extra "prenotati" is also sent as the int 1.
        intent.putExtra("prenotati", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public void showTgcMessages(View v){
        Intent intent = new Intent(ActMainCardLogin.this, ActMessaggi.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public void showPreferiti(View v){
        Intent intent = new Intent(ActMainCardLogin.this, ActServizi.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The wishlist reuses ActServizi, selected by the boolean extra "is_wishlist".
        intent.putExtra("is_wishlist", true);

        context.startActivity(intent);
    }

    public void showDiario(View v){
        Intent intent = new Intent(ActMainCardLogin.this, ActDiarioCommenti.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public void goToMap(View v) {
        // The intent is built from the clicked view's context but started through the application
        // context, hence FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(v.getContext(), ActMappaServizi.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public void goToProfile(View view) {
        Intent intent = new Intent(view.getContext(), ActProfilo.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public void viaggiaOpenMove(View view) {
        Intent intent = new Intent(view.getContext(), ActWebview.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", translator.get("viaggia_open_move", false));
        intent.putExtra("is_open_move", true);
        // The link is whatever onResume last saved from LinkOpenMove, so it reflects the latest
        // card detail response that succeeded.
        intent.putExtra("link", helper.getLinkOpenMove(this));

        context.startActivity(intent);
    }

    public void goToMyCard(View view) {
        Intent intent = new Intent(view.getContext(), ActCard.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }


    public void creaLaTuaCard(View view) {
        Intent intent = new Intent(view.getContext(), ActWebview.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", "Trentino Guest Card");
        // The page URL comes from the translation key "link_crea_tgc", so it can differ by
        // language.
        intent.putExtra("link", translator.get("link_crea_tgc", false));

        context.startActivity(intent);
    }

    public void goToMain(View v) {
        Intent intent = new Intent(ActMainCardLogin.this, ActMain.class);
        // Started from the Activity itself, so no new-task flag is needed. CLEAR_TOP finishes any
        // activities above an existing ActMain in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void mobilitaPrimoGiorno(View v){
        Intent intent = new Intent(v.getContext(), ActWebview.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", translator.get("mobilita_primo_giorno", false));
        // The title is translated, but the link is a fixed constant.
        intent.putExtra("link", Constants.WS.LINK_MOBILITA_1_GIORNO);

        context.startActivity(intent);
    }

    public MainLeftDrawerMenu mainLeftDrawerMenu;

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }


    public void showMenu(View view) {
        // Opens the left drawer that onBackPressed checks and closes.
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }
}
