/*
 * Shows the detail page of one service, chosen by the id passed in the launching Intent, and lets
 * a card holder book a dated slot for it or cancel one. Each onResume first makes sure the helper
 * has a category list, fetching it when absent, because showServizio reads that list to title the
 * page. getServizio then loads the detail JSON, either from the network (storing a copy) or from
 * that stored copy when offline, and showServizio fills every section, starts the image carousel
 * and renders any embedded comments. With a card code, updatePrenotazioneBox asks which events the
 * card has booked and switches to showCancellaPrenotazione or showPrenotaBox; prenota and
 * rimuoviPrenotazione post to the server and report the outcome in dialogs. The loading dialog,
 * the carousel timer and the one-shot show_comments flag are shared by these asynchronous
 * callbacks.
 */
package com.evvitia.guestcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvitia.guestcard.utils.DiskLruImageCache;
import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.MainLeftDrawerMenu;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WStringResult;
import com.squareup.picasso.Picasso;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one open service page: the extras read in onCreate, the views that network
 * callbacks change after onCreate returns, and the carousel timer. A reload means calling
 * getServizio again, which rebuilds the page in place over the same views.
 */
public class ActServizioDettaglio extends PortraitActivity {

    private ScrollView scroll_servizi;
    /**
     * Both coordinates are kept as the text the server sent. They are set only when both values
     * are non-zero. goToNavigation does nothing while either is null or empty.
     */
    String longitudine_ser;
    String latitudine_ser;
    String code;
    private String details_from;
    private TextView lbl_date_disponibili;
    private RelativeLayout btn_prenota_fake;
    private RelativeLayout btn_rimuovi_prenotazione_fake;
    private LinearLayout linear_items_prenota;
    private TextView txt_no_comments;
    private LinearLayout linear_comments;
    /**
     * Service id as text from the extras. It is appended to several request URLs and is parsed
     * with Integer.parseInt when booked events are matched, so it must hold digits by then.
     */
    String id_servizio;
    /**
     * Count of entries already used, shown in the badge at the top. showServizio forces it to 0
     * when the card is not in its validity period and no user is logged in.
     */
    int IngressiFruiti;
    int PassaggiConsentiti;
    /**
     * When the caller passes 1, the booking legend icon stays hidden even for a bookable service.
     */
    int su_prenotazione;
    int prenotati;
    /**
     * Set to the current activity in onCreate and used by the callbacks and by goToMap. A later
     * instance of this screen overwrites it, because the field is static.
     */
    static Context context;
    Helper helper;
    private Translator translator = null;
    /**
     * Created anew by every getServizio call. showServizio hides it and prenota shows and
     * dismisses it, so prenota relies on getServizio having run at least once.
     */
    private Dialog loading;
    /**
     * Disk image cache, created again in every onCreate, with a capacity of 1024 * 1024 * 4 =
     * 4,194,304 bytes.
     */
    public static DiskLruImageCache disc_cache;
    private ImageView img_servizio = null;
    /**
     * Image carousel. Child 0 is the main image, followed by the numbered extra images, and
     * showNext wraps back to child 0 after the last one.
     */
    private static ViewFlipper flipper_images;
    /**
     * Drives the carousel. onPause cancels it, and showServizio replaces it with a fresh Timer
     * before each new schedule.
     */
    private Timer flipperTimer = new Timer();
    private TimerTask flipperTimerTask = null;
    /**
     * One-shot request from the caller to scroll to the comments once the page is loaded. It is
     * reset to false when the scroll is posted, so a later reload, such as the one after a
     * cancellation, does not scroll again.
     */
    private boolean show_comments = false;
    /**
     * Root of the details. It stays invisible from onCreate until a load ends, whether it succeeds
     * or fails, so a half-filled page is never shown.
     */
    private RelativeLayout relative_dettaglio_servizio;
    /**
     * Last detail URL built by getServizio. It is also the key under which the response is cached
     * and read back offline.
     */
    String link_dettaglio = "";

    /**
     * Runs on every return to the screen, so the details are reloaded each time. Categories are
     * requested first only when the helper has none stored, because showServizio needs that list
     * before it can title the page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(helper.getCategorie(context) == null){

            String url = "";
            // Without a card code the endpoint for no card is used. Otherwise the card code is
            // appended to the card endpoint.
            if(helper.getCardCode(this).equals(""))
                url = Constants.WS.CATEGORIE_SERVIZI_NO_CARD;
            else
                url = Constants.WS.CATEGORIE_SERVIZI_CARD + helper.getCardCode(this);


            new WRequest(this)
                    .setUrl(url)
                    .execute(new WStringResult() {
                        @Override
                        public void onSuccess(String res) {
                            try {
                                Log.e("tagstagstags","tagstagstags" + res);
                                // If parsing fails, the error is told and the screen closes;
                                // getServizio is not called from this path.
                                JSONArray data = new JSONArray(res);
                                // Stored before getServizio is called, so that showServizio finds
                                // the list.
                                helper.saveCategorie(data, context);
                                getServizio();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Helper.showAlertDialog(ActServizioDettaglio.this, translator.get("errore_server", false), true);
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            // As with a parse failure, a failed request shows the server error and
                            // never reaches getServizio, so the details stay hidden.
                            Helper.showAlertDialog(ActServizioDettaglio.this, translator.get("errore_server", false), true);
                        }
                    });



        }
        else{

            // Categories are already stored, so the details load straight away.
            getServizio();

        }
    }

    /**
     * Side drawer that holds the menu built in onCreate.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * A back press first closes an open drawer. Only a back press with the drawer closed leaves
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the static parts of the screen: translated labels, view references, extras and the
     * drawer menu. Loading data is left to onResume, which the framework calls after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App application = (App) getApplication();
        application.getDefaultTracker();

        // Must be assigned before any other method here uses the static context, including the
        // cast to Activity in getServizio.
        context = this;
        helper = new Helper(this);

        disc_cache = new DiskLruImageCache(getApplicationContext(), "PersonalCache", 1024 * 1024 * 4, Bitmap.CompressFormat.PNG, 70);

        setContentView(R.layout.activity_act_servizio_dettaglio);

        relative_dettaglio_servizio   = (RelativeLayout) findViewById(R.id.relative_dettaglio_servizio);
        // Hidden until showServizio finishes or the detail request fails. Then it is made visible.
        relative_dettaglio_servizio.setVisibility(View.INVISIBLE);

        // Each call binds a view to a translation key. The boolean differs between views and is
        // passed to the translator unchanged.
        translator = new Translator(this);
        translator.set(findViewById(R.id.btn_come_arrivare), "come_arrivare", false);
        translator.set(findViewById(R.id.btn_prenotazione_esterna), "pulsanteLinkPrenotazioneEsterna", false);
        translator.set(findViewById(R.id.btn_rimuovi_prenotazione), "annulla_prenotazione", true);
        translator.set(findViewById(R.id.btn_prenota), "prenota_servizio", true);
        translator.set(findViewById(R.id.lbl_news_servizio), "news", true);
        translator.set(findViewById(R.id.lbl_info_servizio), "info", true);
        translator.set(findViewById(R.id.lbl_orari), "orari", true);
        translator.set(findViewById(R.id.lbl_accesso_card), "accesso_con_card", true);
        translator.set(findViewById(R.id.lbl_prezzo_ordinario), "prezzo_ordinario", true);
        translator.set(findViewById(R.id.lbl_indirizzo), "indirizzo", true);
        translator.set(findViewById(R.id.lbl_localita), "localita", true);
        translator.set(findViewById(R.id.lbl_sito_web), "sito_web", true);
        translator.set(findViewById(R.id.lbl_email), "email", true);
        translator.set(findViewById(R.id.lbl_telefono), "telefono", true);
        translator.set(findViewById(R.id.lbl_altre_info), "altre_info", true);
        translator.set(findViewById(R.id.txt_comments), "utenti_commenti" , false);
        translator.set(findViewById(R.id.txt_no_comments), "nessun_commento" , false);


        TextView txt_action_title = (TextView)findViewById(R.id.txt_action_title);
        txt_action_title.setText("Trentino Guest Card");

        helper.applyFontSoho(txt_action_title, this);





        // These views are kept as fields because network callbacks change them after onCreate has
        // returned.
        scroll_servizi = (ScrollView)findViewById(R.id.scroll_servizi);
        lbl_date_disponibili = (TextView)findViewById(R.id.lbl_date_disponibili);
        btn_prenota_fake = (RelativeLayout)findViewById(R.id.btn_prenota_fake);
        btn_rimuovi_prenotazione_fake = (RelativeLayout)findViewById(R.id.btn_rimuovi_prenotazione_fake);
        linear_items_prenota = (LinearLayout)findViewById(R.id.linear_items_prenota);
        txt_no_comments = (TextView)findViewById(R.id.txt_no_comments);
        linear_comments = (LinearLayout)findViewById(R.id.linear_comments);



        // getExtras returns null when the Intent carries no extras, and the reads below would then
        // throw. The launching screen must therefore pass at least id_servizio.
        Bundle extras = getIntent().getExtras();
        id_servizio         = extras.getString("id_servizio");
        // Each counter defaults to 0, and show_comments defaults to false, when the caller leaves
        // it out.
        IngressiFruiti      = extras.getInt("IngressiFruiti", 0);
        PassaggiConsentiti  = extras.getInt("PassaggiConsentiti", 0);
        su_prenotazione     = extras.getInt("su_prenotazione", 0);
        prenotati           = extras.getInt("prenotati", 0);
        show_comments       = extras.getBoolean("show_comments", false);
        Log.i("show_comments", "show_comments " + show_comments);
        details_from        = extras.getString("details_from","");

        // The drawer menu is built into linear_drawer using the same translator as the page.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        LinearLayout ll = (LinearLayout) findViewById(R.id.linear_drawer);
        new MainLeftDrawerMenu(this, ll, translator);

    }


    /**
     * Loads the detail JSON for id_servizio and passes it to showServizio. Online, the response is
     * cached under the full URL before it is shown. Offline, the copy cached under the same URL is
     * used, so it exists only if this service was opened before with the same card code and login.
     */
    public void getServizio() {



         // A new dialog is built on every call. The cast works because onCreate sets context to
         // this activity.
         loading   = Helper.loading((Activity) context, translator.get("caricamento", false), translator.get("caricamento_corso", false));

        // Example: for service 42 with both a card code and a login, the URL ends with
        // 42&qrcode=<card>&idlogin=<user>. Each part is left out when its value is empty, and the
        // cache key changes with it.
        link_dettaglio = Constants.WS.DETAIL_SERVIZIO + id_servizio;
        if(!helper.getCardCode(context).equals(""))
            link_dettaglio += "&qrcode=" + helper.getCardCode(context);
        if(!helper.getIdUtente(context).equals(""))
            link_dettaglio += "&idlogin="  + helper.getIdUtente(context);


        Log.i("asnisfdiuodsaiojnfdsio", "sisdfiojsoifsa " + link_dettaglio);


        // loading.show is called only on the online path. Offline, the cached page is filled in
        // without a dialog, and showServizio's hide call has nothing visible to hide.
        if (Helper.isOnline(this)) {
            loading.show();

            new WRequest(this)
                .setUrl(link_dettaglio)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String res) {
                        // The response is cached before it is displayed, so even a response that
                        // showServizio cannot parse is stored and read back later.
                        helper.cacheJsonString(link_dettaglio, res);
                        showServizio(res);
                    }

                    @Override
                    public void onFailure(String error) {
                        // A failed request reveals the layout as it stands: default layout content
                        // on a first load, or the previous data after a reload.
                        relative_dettaglio_servizio.setVisibility(View.VISIBLE);
                        loading.hide();
                    }
                });


        }
        else{

            String cached_servizio = helper.getCachedJsonString(link_dettaglio);

            // With no cached copy, only the no-internet dialog is shown, and the page stays
            // invisible.
            if(cached_servizio.trim().equals("")){

                helper.showNoIntenetDialog(true);

            }
            else{

                showServizio(cached_servizio);

            }

        }


    }
    /**
     * Parses a detail response and fills every section of the page, hiding each section whose
     * field is empty. A JSONException from any missing or mistyped key stops the filling at that
     * point. The page is still made visible and the loading dialog hidden afterwards, so it may
     * appear partly filled.
     */
    public void showServizio(String res){


        try {

            // Log the response in chunks of 1000 characters
            int k;
            // Example: a 2500-character response runs k from 0 to 2 and logs characters 0–999,
            // then 1000–1999, then 2000 to the end.
            for (k = 0; k <= res.length() / 1000; k++) {
                int max = 1000 * (k + 1);
                if (max >= res.length()) {
                    Log.v("servizioservizio",  res.substring(1000 * k));
                } else {

                    Log.v("servizioservizio", res.substring(1000 * k, max));
                }

            }


            JSONObject jsn = new JSONObject(res);

            // Filled by onResume. Calling toString on a null list would throw here, so this method
            // requires the categories to be stored first.
            JSONArray categorie = helper.getCategorie(context);
            String nome_categoria = "";

            TextView txt_titolo_servizio = (TextView)findViewById(R.id.txt_titolo_servizio);

            Log.i("serviziocategorie", categorie.toString());
            for(int i = 0; i<categorie.length(); i++){

                JSONObject elemento = categorie.getJSONObject(i);

                // The first category with the same idRgp gives the title. Without a match, the
                // title keeps its layout text.
                if(elemento.getInt("idRgp") == jsn.getInt("idRgp")){
                    nome_categoria = elemento.getString("RgpOffertaTuristica");
                    // en-US and de-DE take the translated category name. Any other language keeps
                    // RgpOffertaTuristica.
                    if (translator.getLanguage().equals("en-US"))
                        nome_categoria = elemento.getString("RgpOffertaTuristicaEn");

                    nome_categoria = translator.getLanguage().equals("de-DE") ? elemento.getString("RgpOffertaTuristicaDe") : nome_categoria;
                    txt_titolo_servizio.setText(nome_categoria);
                    break;
                }

            }


            // Gives the carousel box 20 dp margins on the left, top and right, converted to pixels
            // for the current screen density, and no bottom margin.
            float dp = 20f;
            Resources r = getResources();
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  dp, r.getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int)px,(int)px,(int)px,0);
            flipper_images = (ViewFlipper)findViewById(R.id.flipper_images);
            ((RelativeLayout)findViewById(R.id.rel_flipper)).setLayoutParams(params);


            int other_images = jsn.getInt("OtherImages");

            Log.i("pampampam", "Other images: " + other_images);

            RelativeLayout rel_top_blue = (RelativeLayout)findViewById(R.id.rel_top_blue);
            TextView txt_top_blue_n     = (TextView)findViewById(R.id.txt_top_blue_n);
            ImageView img_top_blue_check     = (ImageView)findViewById(R.id.img_top_blue_check);


            // Without a valid card and without a login, the badge for used entries is hidden.
            if(!helper.isCardInCorsoDiValidita(this) && helper.getIdUtente(this).equals(""))
                IngressiFruiti = 0;

            // Badge rule: 0 hides it, 1 shows a check icon and no number, and more shows the
            // count. For example, 3 shows the text 3 and hides the check.
            if(IngressiFruiti == 0){ rel_top_blue.setVisibility(View.GONE); }
            else if(IngressiFruiti == 1){  rel_top_blue.setVisibility(View.VISIBLE); txt_top_blue_n.setVisibility(View.GONE); img_top_blue_check.setVisibility(View.VISIBLE);  }
            else{  rel_top_blue.setVisibility(View.VISIBLE); txt_top_blue_n.setVisibility(View.VISIBLE); img_top_blue_check.setVisibility(View.GONE); txt_top_blue_n.setText("" + IngressiFruiti);  }



            ImageView img_cuore = (ImageView)findViewById(R.id.img_cuore);

            // The heart works only for a logged-in user. Its icon starts from InWishList, and each
            // tap flips it on the device and then posts the change.
            if(!helper.getIdUtente(this).equals("") ){
                boolean in_wish_list = jsn.getBoolean("InWishList");
                if(in_wish_list) img_cuore.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_preferito));
                else            img_cuore.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_preferito_no));

                // The tag is a Character, '1' or '0'. Its toString gives "1" or "0", which the
                // click listener compares as text.
                img_cuore.setTag(in_wish_list? '1' : '0');
                img_cuore.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The current state is read from the tag, not from a server reply, so
                        // repeated taps alternate the icon and the tag together.
                        boolean in_wish_list = v.getTag().toString().equals("1");
                        if(in_wish_list) ((ImageView)v).setImageDrawable(ContextCompat.getDrawable(ActServizioDettaglio.this, R.drawable.img_preferito_no));
                        else             ((ImageView)v).setImageDrawable(ContextCompat.getDrawable(ActServizioDettaglio.this, R.drawable.img_preferito));

                        v.setTag(in_wish_list == true? '0' : '1');

                        // Posted after the icon has already changed. The outcome of the request
                        // does not change the icon back.
                        setWishList();
                    }
                });

            }else{

                // With a card but no login, tapping the heart opens the login screen. With neither
                // a card nor a login, the heart gets no listener.
                if(!helper.getCardCode(this).equals("")){
                    img_cuore.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            goToLogin();
                        }
                    });
                }
            }

            ImageView type_top_2    = (ImageView)findViewById(R.id.type_top_2);

            // The booking legend shows only for bookable services that the caller did not mark
            // with su_prenotazione equal to 1.
            boolean prenotabile = jsn.getBoolean("Prenotabile");
            if(prenotabile && su_prenotazione != 1){
                type_top_2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.leg_su_prenotazione));
            }
            else{
                type_top_2.setVisibility(View.GONE);
            }



            // Without a card code, the booking area is hidden and any requested scroll to the
            // comments is posted here. With a card, that scroll is posted instead at the end of
            // the booking callbacks, once the booking rows exist.
            if(helper.getCardCode(context).equals("")){

                lbl_date_disponibili.setVisibility(View.GONE);
                btn_prenota_fake.setVisibility(View.GONE);
                btn_rimuovi_prenotazione_fake.setVisibility(View.GONE);

                if(show_comments){

                    show_comments = false;
                    Log.i("aksjdskd",show_comments + " show comments");

                    // post delays the scroll until after layout, when linear_comments has its
                    // final top position.
                    scroll_servizi.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("aksjdskd",show_comments + " scroll show comments");
                            scroll_servizi.scrollTo(0, linear_comments.getTop());
                        }
                    });

                }

            }
            else{
                // This call is asynchronous. The booking box fills in later, after this method has
                // returned and the page is already visible.
                updatePrenotazioneBox(jsn.getBoolean("Prenotabile"));
            }


            ImageView type_top_3    = (ImageView)findViewById(R.id.type_top_3);
            // Attributo equal to 1 shows the discounted fare legend. Any other value hides it.
            boolean attributo = jsn.getInt("Attributo") == 1;
            if(attributo){
                type_top_3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.leg_tariffa_scontata));
            }
            else{
                type_top_3.setVisibility(View.GONE);
            }


            ImageView img_principale    = new ImageView(this);
            img_principale.setAdjustViewBounds(true);
            img_principale.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The width matches the parent. The height is fixed at 230 dp, and the extra images
            // reuse the same params.
            int w = RelativeLayout.LayoutParams.MATCH_PARENT;
            // Example: 230 dp on a 480 dpi screen gives 230 * 480 / 160 = 690 px.
            int h = (int)convertDpToPixel(230, context);
            RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(w, h);
            img_principale.setLayoutParams(prms);
            // The {id} placeholder of the image URL template is replaced by idServizio. Picasso
            // loads the image into the view asynchronously.
            Picasso.with(this).load(Constants.WS.IMAGE_SERVIZIO.replace("{id}",jsn.getString("idServizio"))).into(img_principale);
            Log.i("imge", Constants.WS.IMAGE_SERVIZIO.replace("{id}",jsn.getString("idServizio")));
            // a reload shows the images again, in place of those shown before
            flipper_images.removeAllViews();
            flipper_images.addView(img_principale);

            // With only the main image, no timer is started, so a single image never flips.
            if(other_images > 0){

                try {
                    // A Timer cancelled in onPause cannot be scheduled again and throws
                    // IllegalStateException, so a new Timer is created every time the details are
                    // shown; the one it replaces stops. The first flip comes after 2500 ms and
                    // then one every 3000 ms.
                    flipperTimer.cancel();
                    flipperTimer = new Timer();
                    flipperTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    flipper_images.setInAnimation(getApplicationContext(), R.anim.in_from_right);
                                    flipper_images.setOutAnimation(getApplicationContext(), R.anim.out_to_left);
                                    flipper_images.showNext();

                                }
                            });


                        }
                    };
                    // Use a timer to flip between pages
                    flipperTimer.scheduleAtFixedRate(flipperTimerTask, 2500, 3000);
                } catch (java.lang.IllegalStateException e){
                    // The exception is only logged. The extra images below are still added, just
                    // without automatic flipping.
                    Log.i("Damn", "resume error " + e.getMessage());
                }


                // The extra images use the ids idServizio_1 to idServizio_N. For example,
                // OtherImages 2 loads X, X_1 and X_2, and the timer cycles through those three
                // children.
                for(int i = 1; i<= other_images; i++){

                    ImageView img_servizio    = new ImageView(this);
                    img_servizio.setAdjustViewBounds(true);
                    // FIT_XY stretches each extra image to fill the box, while the main image is
                    // cropped to fill it.
                    img_servizio.setScaleType(ImageView.ScaleType.FIT_XY);

                    // Sharing one LayoutParams gives every carousel image the same full width and
                    // 230 dp height.
                    img_servizio.setLayoutParams(prms);
                    Log.i("imge", Constants.WS.IMAGE_SERVIZIO.replace("{id}",jsn.getString("idServizio") + "_"+ i));
                    Picasso.with(this).load(Constants.WS.IMAGE_SERVIZIO.replace("{id}",jsn.getString("idServizio") + "_"+ i)).into(img_servizio);

                    flipper_images.addView(img_servizio);

                }

            }

            // Reset first, so that a reload without a link leaves no visible box or listener from
            // the previous load.
            final RelativeLayout box_prenotazione_esterna = (RelativeLayout)findViewById(R.id.box_prenotazione_esterna);
            box_prenotazione_esterna.setVisibility(View.GONE);
            box_prenotazione_esterna.setOnClickListener(null);

            // A missing key counts as no link, the same as an empty one.
            String link_prenotazione_default = jsn.has("LinkEsternoPrenotazione") ? jsn.getString("LinkEsternoPrenotazione") : "";
            String link_prenotazione = link_prenotazione_default;

            // For en-US and de-DE the translated link is used, falling back to the default link
            // when the translated one is missing or blank.
            if (translator.getLanguage().equals("en-US")){

                link_prenotazione = jsn.has("LinkEsternoPrenotazioneEn") ? jsn.getString("LinkEsternoPrenotazioneEn") : "";

                if(link_prenotazione.trim().equals(""))
                    link_prenotazione = link_prenotazione_default;

            }

            if (translator.getLanguage().equals("de-DE")){

                link_prenotazione = jsn.has("LinkEsternoPrenotazioneDe") ? jsn.getString("LinkEsternoPrenotazioneDe") : "";

                if(link_prenotazione.trim().equals(""))
                    link_prenotazione = link_prenotazione_default;

            }

            Log.i("link_prenotazione", "link pre: "+link_prenotazione);

            if(!link_prenotazione.trim().equals("")){

                box_prenotazione_esterna.setVisibility(View.VISIBLE);
                // The chosen link is carried in the view tag and opened with ACTION_VIEW on tap.
                box_prenotazione_esterna.setTag(link_prenotazione);
                box_prenotazione_esterna.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String ref = v.getTag().toString();

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ref));
                        startActivity(intent);

                    }
                });

            }

            TextView txt_nome_servizio = (TextView) findViewById(R.id.txt_nome_servizio);
            // The helper receives the three language variants of the name and returns the one it
            // shows.
            txt_nome_servizio.setText(helper.getAvailableServiceName(jsn.getString("NomeServizio"), jsn.getString("NomeServizioEn"), jsn.getString("NomeServizioDe")));
            txt_nome_servizio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);


            JustifiedTextView txt_descrizione_servizio = (JustifiedTextView) findViewById(R.id.txt_descrizione_servizio);
            txt_descrizione_servizio.setText(helper.getLanuageText(jsn.getString("Descrizione"), jsn.getString("DescrizioneEn"), jsn.getString("DescrizioneDe")));

            TextView lbl_news_servizio = (TextView) findViewById(R.id.lbl_news_servizio);
            TextView txt_news_servizio = (TextView) findViewById(R.id.txt_news_servizio);
            View separator_news_servizio = findViewById(R.id.separator_news_servizio);

            String news_text = helper.getLanuageText(jsn.getString("EventiNews"), jsn.getString("EventiNewsEn"), jsn.getString("EventiNewsDe"));

            // An empty news text hides its label, text and separator together, so no empty heading
            // is left behind.
            if(news_text.equals("")){
                lbl_news_servizio.setVisibility(View.GONE);
                txt_news_servizio.setVisibility(View.GONE);
                separator_news_servizio.setVisibility(View.GONE);
            }else{
                txt_news_servizio.setText(news_text);
            }

            // A null Lat or Long counts as 0, and a 0 in either coordinate hides the directions
            // box.
            double latitud = 0;
            double longitud = 0;
            if (!jsn.isNull("Lat"))
                latitud = jsn.getDouble("Lat");

            if (!jsn.isNull("Long"))
                longitud = jsn.getDouble("Long");

            if (latitud != 0 && longitud != 0) {
                // Stored as the original strings, so they go into the navigation URL unchanged.
                latitudine_ser = jsn.getString("Lat");
                longitudine_ser = jsn.getString("Long");
            } else {
                RelativeLayout box_come_arrivare = (RelativeLayout) findViewById(R.id.box_come_arrivare);
                box_come_arrivare.setVisibility(View.GONE);
            }

            // Extra info

            LinearLayout lin_orari = (LinearLayout) findViewById(R.id.lin_orari);
            TextView txt_orari = (TextView) findViewById(R.id.txt_orari);

            Log.i("dsmfsdklfsddsf", "safjiojsdmdo " + translator.getShortLanguage());
            // Opening hours appear only when the period text for the language is non-empty, shown
            // as DescrizioneOrario, a space, and the period text. The short codes en and de pick
            // the translated fields, and any other code picks the base fields.
            if (translator.getShortLanguage().equals("en")) {
                if (!jsn.getString("PeriodoAperturaDescEn").equals(""))
                    txt_orari.setText(jsn.getString("DescrizioneOrarioEn") + " " + jsn.getString("PeriodoAperturaDescEn"));
                else
                    lin_orari.setVisibility(View.GONE);
            }
            else if (translator.getShortLanguage().equals("de")) {
                if (!jsn.getString("PeriodoAperturaDescDe").equals(""))
                    txt_orari.setText(jsn.getString("DescrizioneOrarioDe") + " " + jsn.getString("PeriodoAperturaDescDe"));
                else
                    lin_orari.setVisibility(View.GONE);
            }
            else {
                if (!jsn.getString("PeriodoAperturaDesc").equals(""))
                    txt_orari.setText(jsn.getString("DescrizioneOrario") + " " + jsn.getString("PeriodoAperturaDesc"));
                else
                    lin_orari.setVisibility(View.GONE);
            }


            LinearLayout lin_accesso_card = (LinearLayout) findViewById(R.id.lin_accesso_card);
            TextView txt_accesso_card = (TextView) findViewById(R.id.txt_accesso_card);
            // The helper picks among the three language variants. An empty result hides the row
            // for card access.
            String costo_con_card = helper.getLanuageText(jsn.getString("CostoConGuestCard"), jsn.getString("CostoConGuestCardEn"), jsn.getString("CostoConGuestCardDe"));
            if (!costo_con_card.equals(""))
                txt_accesso_card.setText(costo_con_card);
            else
                lin_accesso_card.setVisibility(View.GONE);



            LinearLayout lin_prezzo_ordinario = (LinearLayout) findViewById(R.id.lin_prezzo_ordinario);
            TextView txt_prezzo_ordinario = (TextView) findViewById(R.id.txt_prezzo_ordinario);
            // An empty Costo, or the text null in any case, hides the price row.
            if (!jsn.getString("Costo").equals("") && jsn.getString("Costo") != null && !jsn.getString("Costo").toLowerCase().equals("null")) {
                // The Italian currency format with a blank symbol keeps Italian grouping and two
                // decimals. For example, 1234.5 is shown as 1.234,50, and the euro sign is added
                // in front by hand.
                NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("it", "IT"));
                DecimalFormatSymbols symbols = ((DecimalFormat)formatter).getDecimalFormatSymbols();
                symbols.setCurrencySymbol("");
                ((DecimalFormat)formatter).setDecimalFormatSymbols(symbols);
                txt_prezzo_ordinario.setText( "€ " + formatter.format(new BigDecimal( jsn.getString("Costo"))));

            }
            else
                lin_prezzo_ordinario.setVisibility(View.GONE);

            LinearLayout lin_indirizzo = (LinearLayout) findViewById(R.id.lin_indirizzo);
            TextView txt_indirizzo = (TextView) findViewById(R.id.txt_indirizzo);
            if (!jsn.getString("Indirizzo").equals(""))
                txt_indirizzo.setText(jsn.getString("Indirizzo"));
            else
                lin_indirizzo.setVisibility(View.GONE);

            LinearLayout lin_localita = (LinearLayout) findViewById(R.id.lin_localita);
            TextView txt_localita = (TextView) findViewById(R.id.txt_localita);
            if (!jsn.getString("Localita").equals(""))
                txt_localita.setText(jsn.getString("Localita"));
            else
                lin_localita.setVisibility(View.GONE);

            LinearLayout lin_sito_web = (LinearLayout) findViewById(R.id.lin_sito_web);
            TextView txt_sito_web = (TextView) findViewById(R.id.txt_sito_web);
            // Shown underlined like a link. The tap reads Url again from the captured jsn object.
            if (!jsn.getString("Url").equals("")) {
                txt_sito_web.setText(jsn.getString("Url"));
                txt_sito_web.setPaintFlags(txt_sito_web.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                lin_sito_web.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String url = jsn.getString("Url");
                            // an address without its scheme is a web address
                            if (!url.contains("://")) url = "http://" + url;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                lin_sito_web.setVisibility(View.GONE);
            }

            LinearLayout lin_email = (LinearLayout) findViewById(R.id.lin_email);
            TextView txt_email = (TextView) findViewById(R.id.txt_email);
            if (!jsn.getString("Email").equals("")) {
                txt_email.setText(jsn.getString("Email"));
                txt_email.setPaintFlags(txt_email.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                lin_email.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // ACTION_SEND with the address in EXTRA_EMAIL is offered through a
                            // chooser, so the user picks the mail app.
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{jsn.getString("Email")});
                            startActivity(Intent.createChooser(emailIntent, "Invio mail..."));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                lin_email.setVisibility(View.GONE);
            }



            LinearLayout lin_telefono = (LinearLayout) findViewById(R.id.lin_telefono);
            TextView txt_telefono = (TextView) findViewById(R.id.txt_telefono);
            TextView txt_telefono_2 = (TextView) findViewById(R.id.txt_telefono_2);
            TextView txt_telefono_3 = (TextView) findViewById(R.id.txt_telefono_3);
            // The phone row hides only when all three numbers are empty. Otherwise each number is
            // shown or hidden on its own below.
            if (jsn.getString("Telefono").equals("") && jsn.getString("Telefono2").equals("") && jsn.getString("Telefono3").equals(""))
                lin_telefono.setVisibility(View.GONE);

            if (!jsn.getString("Telefono").equals("")) {
                txt_telefono.setText(jsn.getString("Telefono"));
                txt_telefono.setPaintFlags(txt_telefono.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                txt_telefono.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // ACTION_DIAL opens the dialer with the number already filled in. It
                            // does not place the call.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" +  jsn.getString("Telefono")));
                            startActivity(callIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                txt_telefono.setVisibility(View.GONE);
            }

            if (!jsn.getString("Telefono2").equals("")) {
                txt_telefono_2.setText(jsn.getString("Telefono2"));
                txt_telefono_2.setPaintFlags(txt_telefono.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                txt_telefono_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" +  jsn.getString("Telefono2")));
                            startActivity(callIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                txt_telefono_2.setVisibility(View.GONE);
            }

            if (!jsn.getString("Telefono3").equals("")) {
                txt_telefono_3.setText(jsn.getString("Telefono3"));
                txt_telefono_3.setPaintFlags(txt_telefono.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                txt_telefono_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" +  jsn.getString("Telefono3")));
                            startActivity(callIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                txt_telefono_3.setVisibility(View.GONE);
            }



            LinearLayout lin_altre_info = (LinearLayout) findViewById(R.id.lin_altre_info);
            TextView txt_altre_info = (TextView) findViewById(R.id.txt_altre_info);


            // Other info is chosen among the language variants by the helper. An empty result
            // hides its row.
            String altre_info = helper.getLanuageText(jsn.getString("AltreInfo"), jsn.getString("AltreInfoEn"), jsn.getString("AltreInfoDe"));
            if (!altre_info.equals(""))
                txt_altre_info.setText(altre_info);
            else
                lin_altre_info.setVisibility(View.GONE);

            // Comments embedded in the detail response are rendered when nComments is positive.
            // With 0, the comments area keeps whatever state it already had.
            if(jsn.getInt("nComments") > 0){
                jsn.getJSONArray("Comments");
                showServizioCommenti(jsn.getJSONArray("Comments").toString());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }



        // Reached after both success and a JSON error, so the page always becomes visible at this
        // point.
        relative_dettaglio_servizio.setVisibility(View.VISIBLE);
        loading.hide();

    }

    /**
     * Scales dp by densityDpi / 160, where 160 is the baseline density. For example, 20 dp at 320
     * dpi gives 20 * 2 = 40 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Fetches the comment list for the service on its own, caches it under its URL, and renders it
     * with showServizioCommenti. Offline, the cached copy is shown when one exists. Otherwise only
     * the comments list is made visible, and its contents stay as they were.
     */
    public void getServizioCommenti(){
        String link_servizio_commenti = Constants.WS.COMMENTI_DEL_SERVIZIO + id_servizio;
        linear_comments.setVisibility(View.VISIBLE);
        Log.i("commentiserv", link_servizio_commenti);

        if (Helper.isOnline(this)) {
            new WRequest(this)
                    .setUrl(link_servizio_commenti)
                    .execute(new WStringResult() {
                        @Override
                        public void onSuccess(String res) {
                            Log.i("commentiserv", res);
                            helper.cacheJsonString(link_servizio_commenti, res);
                            showServizioCommenti(res);
                        }

                        @Override
                        public void onFailure(String error) {
                            // On failure, the no-comments text replaces the list.
                            txt_no_comments.setVisibility(View.VISIBLE);
                            linear_comments.setVisibility(View.GONE);
                            loading.hide();
                        }
                    });
        }else{
            String json = helper.getCachedJsonString(link_servizio_commenti);
            if(!json.trim().equals("")){
                showServizioCommenti(json);
            }
        }
    }

    /**
     * Stops the carousel while the screen is not in the foreground. onResume reloads the page, and
     * showServizio then starts a new timer.
     */
    @Override
    public void onPause(){
        super.onPause();
        flipperTimer.cancel();
    }

    /**
     * Renders a JSON array of comments into linear_comments, replacing any earlier items, and sets
     * the comment counter in the header. An empty array shows the no-comments text and hides both
     * the counter and its icon.
     */
    public void showServizioCommenti(String res){
        txt_no_comments.setVisibility(View.GONE);
        linear_comments.setVisibility(View.VISIBLE);
        linear_comments.removeAllViews();

        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        JsonParser parser = new JsonParser();
        // Parsed with Gson here, not org.json. Input that is not an array makes getAsJsonArray
        // throw IllegalStateException.
        JsonArray arr = parser.parse(res).getAsJsonArray();

        ImageView type_top_comments = (ImageView)findViewById(R.id.type_top_comments);
        TextView txt_top_comments   = (TextView)findViewById(R.id.txt_top_comments);

        if(arr != null && arr.size() != 0){

            // Both the comments icon and the count scroll the page to the comments when tapped.
            // The scroll is posted so it uses the laid-out position.
            type_top_comments.setVisibility(View.VISIBLE);
            type_top_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scroll_servizi.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll_servizi.scrollTo(0, linear_comments.getTop());
                        }
                    });
                }
            });

            txt_top_comments.setVisibility(View.VISIBLE);
            // Shows the number of items in the array; for example, four comments show 4.
            txt_top_comments.setText("" + arr.size());
            txt_top_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scroll_servizi.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll_servizi.scrollTo(0, linear_comments.getTop());
                        }
                    });
                }
            });


            int n_privati = 0;
            for(int i = 0; i<arr.size(); i++){
                JsonObject  obj     = arr.get(i).getAsJsonObject();
                View itemView       = vi.inflate(R.layout.item_servizio_commento_privato, null);
                itemView.setTag(obj);
                TextView title      = (TextView)itemView.findViewById(R.id.title);
                TextView date       = (TextView)itemView.findViewById(R.id.date);
                TextView text       = (TextView)itemView.findViewById(R.id.text);
                final LinearLayout lin_actions   = (LinearLayout) itemView.findViewById(R.id.lin_actions);
                // Every comment uses the private layout with its action bar hidden and its text
                // shown.
                lin_actions.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);

                String locale_lang  = translator.getLanguage();
                // The date pattern follows the app language, month first for en-US and day first
                // otherwise. It is formatted in GMT, so the shown day does not change with the
                // device time zone.
                SimpleDateFormat sdf   = new SimpleDateFormat("dd MMM yyyy", Locale.forLanguageTag(locale_lang));
                if(locale_lang.equals("en-US")) sdf   = new SimpleDateFormat("MMM dd, yyyy", Locale.forLanguageTag(locale_lang));
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                // DataCommento is read as epoch milliseconds.
                String date_ = sdf.format(obj.get("DataCommento").getAsLong() );
                date.setText(date_);
                // The title is the author and the place of origin, each with every word
                // capitalised by the helper, joined by a dash.
                String title_ = Helper.capitalizeEveryWord(obj.get("NomeAutore").getAsString()) + " - " + Helper.capitalizeEveryWord(obj.get("Provenienza").getAsString());
                title.setText(title_);
                String text_ = obj.get("Commento").getAsString();


                text.setText(text_);
                linear_comments.addView(itemView);
                n_privati ++;
            }

            if(n_privati == 0){

                txt_no_comments.setVisibility(View.VISIBLE);
                linear_comments.setVisibility(View.GONE);
                return;

            }

            Log.i("commentiserv", res);

        }
        else{

            txt_no_comments.setVisibility(View.VISIBLE);
            linear_comments.setVisibility(View.GONE);
            type_top_comments.setVisibility(View.GONE);
            txt_top_comments.setVisibility(View.GONE);
            return;

        }




    }

    /**
     * Sends the service id and the login id to the wishlist edit endpoint. It also flags the
     * services list for reload through the helper. The reply is ignored on both success and
     * failure.
     */
    public void setWishList(){

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("idServizio", id_servizio);
        params.put("idLogin", helper.getIdUtente(this) + "");
        // Set before the request is sent, so the reload flag is set even if the request fails.
        helper.setReloadServizi("1",context);

        new WRequest(this)
                .setUrl(Constants.WS.WISHLIST_EDIT)
                .setMethod(Request.Method.POST)
                .setParams(params)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String res) {

                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });

    }

    /**
     * Asks which events the card has booked. If one belongs to this service, the cancel view is
     * shown for that event. Otherwise a bookable service gets the list of dates, and a service
     * that cannot be booked has its booking area hidden. is_prenotabile is the Prenotabile flag
     * from the detail response.
     */
    public void updatePrenotazioneBox(final boolean is_prenotabile){
        String link = Constants.WS.EVENTI_PRENOTATI + "?qrcode=" + helper.getCardCode(this);

        new WRequest(this)
                .setUrl(link)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String res) {
                        JsonParser parser = new JsonParser();
                        // Expects the reply to be a JSON array of booked events, each with a
                        // numeric idServizio.
                        JsonArray arr = parser.parse(res).getAsJsonArray();



                        Log.i("aksjdskd",show_comments + " show comments");

                        for(int i = 0; i<arr.size(); i++){
                            JsonObject  evento      = arr.get(i).getAsJsonObject();
                            int id_servizio_obj     = evento.get("idServizio").getAsInt();
                            // id_servizio is parsed again for each event, so it must be numeric.
                            // The return means only the first matching event is shown, and no
                            // comments scroll is posted on this path.
                            if(id_servizio_obj == Integer.parseInt(id_servizio)){
                                showCancellaPrenotazione(evento);
                                return;
                            }
                        }

                        if(is_prenotabile){

                            showPrenotaBox();

                        }else{


                            lbl_date_disponibili.setVisibility(View.GONE);
                            btn_prenota_fake.setVisibility(View.GONE);
                            btn_rimuovi_prenotazione_fake.setVisibility(View.GONE);


                            // The comments scroll for a service that cannot be booked is posted
                            // here, after the booking area has been hidden.
                            if(show_comments){

                                show_comments = false;
                                Log.i("aksjdskd",show_comments + " show comments");

                                scroll_servizi.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("aksjdskd",show_comments + " scroll show comments");
                                        scroll_servizi.scrollTo(0, linear_comments.getTop());
                                    }
                                });

                            }

                        }

                    }

                    // On failure the booking area keeps its layout state, and no comments scroll
                    // is posted.
                    @Override
                    public void onFailure(String error) {
                    }
                });

    }
    /**
     * Replaces the booking list with a single row for the booked event, showing its date, the
     * number of people booked and a red cancel action. The large cancel button and the row action
     * both open the same confirmation for the event's idEvento.
     */
    public void showCancellaPrenotazione(JsonObject evento_prenotato){

        // The label above the row changes from available dates to the booked date and time.
        lbl_date_disponibili.setText(translator.get("data_ora_prenotata",false));

        btn_prenota_fake.setVisibility(View.GONE);
        btn_rimuovi_prenotazione_fake.setVisibility(View.VISIBLE);

        btn_rimuovi_prenotazione_fake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before the dialog opens, so the user is not asked to
                // confirm something that cannot be sent.
                if(!Helper.isOnline(v.getContext())) {
                    helper.showNoIntenetDialog(true);
                    return;
                }

                rimuoviPrenotazioneConfirm(evento_prenotato.get("idEvento").getAsInt());

            }
        });


        // Cleared so that only the booked event's row remains.
        linear_items_prenota.removeAllViews();

        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView        = vi.inflate(R.layout.item_prenota, null);
        itemView.setTag(evento_prenotato);

        final TextView txt_data                 = (TextView)itemView.findViewById(R.id.txt_data);
        final TextView txt_posti_disponibili    = (TextView)itemView.findViewById(R.id.txt_posti_disponibili);
        final Spinner cmb_n_persone             = (Spinner)itemView.findViewById(R.id.cmb_n_persone);
        final TextView txt_n_persone             = (TextView)itemView.findViewById(R.id.txt_n_persone);
        final TextView txt_prenota              = (TextView)itemView.findViewById(R.id.txt_prenota);

        String locale_lang  = translator.getLanguage();
        // Event dates include hours and minutes and, like comment dates, are formatted in GMT.
        // Here the Locale is built from the whole language string given by the translator.
        SimpleDateFormat sdf   = new SimpleDateFormat("dd MMM yyyy HH:mm", new Locale(locale_lang));
        if(locale_lang.equals("en-US")) sdf   = new SimpleDateFormat("MMM dd, yyyy HH:mm", new Locale(locale_lang));
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date_ = sdf.format(evento_prenotato.get("DataEvento").getAsLong() );


        // The seats count and the people picker are replaced by the fixed number of people already
        // booked.
        txt_posti_disponibili.setVisibility(View.GONE);
        cmb_n_persone.setVisibility(View.GONE);
        txt_n_persone.setVisibility(View.VISIBLE);

        txt_data.setText(date_);
        txt_n_persone.setText(evento_prenotato.get("PostiPrenotati").getAsInt() + " " + translator.get("persone",false));
        txt_prenota.setText(translator.get("annulla",false));
        txt_prenota.setBackgroundColor(ContextCompat.getColor(this,R.color.red_dark));
        // The tag links the action to its row, and the row's own tag holds the event object, so
        // the click can reach the event.
        txt_prenota.setTag(itemView);

        txt_prenota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if(!Helper.isOnline(v.getContext())) {
                    helper.showNoIntenetDialog(true);
                    return;
                }

                View item = (View)v.getTag();
                JsonObject  evento = (JsonObject) item.getTag();

                rimuoviPrenotazioneConfirm(evento.get("idEvento").getAsInt());

            }
        });


        linear_items_prenota.addView(itemView);
    }
    /**
     * Shows the bookable dates for this service, each with its own people picker and booking
     * action. Without a login, the big button shows the registration text and the card icon; with
     * one, it shows the booking text. Either way, the booking itself goes through each row's
     * action.
     */
    public void showPrenotaBox(){

        lbl_date_disponibili.setText(translator.get("date_disponibili",false));

        TextView txt_prenota = (TextView)findViewById(R.id.btn_prenota);

        if(helper.getIdUtente(getApplicationContext()).equals("")){
            ImageView img_prenota_fake = (ImageView)findViewById(R.id.img_prenota_fake);
            img_prenota_fake.setImageResource(R.drawable.icon_guest_card_white);
            txt_prenota.setText(translator.get("registrati_prenotare", true));

            btn_prenota_fake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }
        else{

            txt_prenota.setText(translator.get("prenota_servizio", true));

            btn_prenota_fake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }

        btn_prenota_fake.setVisibility(View.VISIBLE);
        btn_rimuovi_prenotazione_fake.setVisibility(View.GONE);

        // Events are requested for this card and this service together.
        String link = Constants.WS.SERVIZIO_EVENTI + "?qrcode=" + helper.getCardCode(this) + "&idservizio=" + id_servizio;
        Log.i("linkaaa", link);


        // Cleared before the request so that rows from an earlier call do not remain. The new rows
        // arrive in the callback.
        linear_items_prenota.removeAllViews();

        // The profile fields are read only when a user is logged in. The profile must then contain
        // UtentiGruppo and Nfigli as numbers.
        JsonObject persona = helper.getProfile(this);
        int n_persone_max = 0;
        if(!helper.getIdUtente(this).equals("")){

            int UtentiGruppo = persona.get("UtentiGruppo").getAsInt();
            int Nfigli = persona.get("Nfigli").getAsInt();
            // Example: UtentiGruppo 1 and Nfigli 2 give a maximum of 3. Without a login the
            // maximum stays 0, and the picker holds only the dash.
            n_persone_max = Nfigli + UtentiGruppo;


        }


        // First entry "-" means no number of people selected
        final ArrayList<String> n_persone_card = new ArrayList<String>();
        // The entries are -, 1, …, n_persone_max, so the selected position equals the chosen
        // number of people.
        for(int i = 0; i<= n_persone_max; i++){
            if(i == 0) n_persone_card.add("-");
            else n_persone_card.add(""+i);
        }



        new WRequest(this)
                .setUrl(link)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String res) {

                        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        JsonParser parser = new JsonParser();
                        JsonArray arr = parser.parse(res).getAsJsonArray();

                        // With no events, the label says there are no dates. The method returns
                        // before any comments scroll is posted.
                        if(arr.size() == 0){

                            lbl_date_disponibili.setText(translator.get("no_date_prenotazione",false));
                            return;

                        }

                        for(int i = 0; i<arr.size(); i++){
                            final JsonObject  evento = arr.get(i).getAsJsonObject();


                            View itemView        = vi.inflate(R.layout.item_prenota, null);
                            // The row's tag is its event, and the action's tag is the row, so a
                            // click can find both the event and its spinner.
                            itemView.setTag(evento);

                            final TextView txt_data                 = (TextView)itemView.findViewById(R.id.txt_data);
                            final TextView txt_posti_disponibili    = (TextView)itemView.findViewById(R.id.txt_posti_disponibili);
                            final Spinner cmb_n_persone             = (Spinner)itemView.findViewById(R.id.cmb_n_persone);
                            final TextView txt_n_persone             = (TextView)itemView.findViewById(R.id.txt_n_persone);
                            final TextView txt_prenota              = (TextView)itemView.findViewById(R.id.txt_prenota);

                            String locale_lang  = translator.getLanguage();
                            SimpleDateFormat sdf   = new SimpleDateFormat("dd MMM yyyy HH:mm", new Locale(locale_lang));
                            if(locale_lang.equals("en-US")) sdf   = new SimpleDateFormat("MMM dd, yyyy HH:mm", new Locale(locale_lang));
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                            String date_ = sdf.format(evento.get("DataEvento").getAsLong() );


                            cmb_n_persone.setVisibility(View.VISIBLE);
                            txt_n_persone.setVisibility(View.GONE);

                            txt_data.setText(date_);
                            // Free seats are shown as the server sends them. Whether the request
                            // fits is decided by the server in prenota.
                            txt_posti_disponibili.setText(evento.get("PostiDisponibili").getAsInt() + "");
                            txt_prenota.setText(translator.get("prenota",false));
                            txt_prenota.setTag(itemView);

                            txt_prenota.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    if(!Helper.isOnline(v.getContext())) {
                                        helper.showNoIntenetDialog(true);
                                        return;
                                    }

                                    View item = (View)v.getTag();
                                    JsonObject  evento = (JsonObject) item.getTag();
                                    Spinner cmb = (Spinner) item.findViewById(R.id.cmb_n_persone);

                                    // The spinner position is passed as the number of people.
                                    // Position 0, the dash, is rejected inside prenota before any
                                    // request is sent.
                                    prenota(evento.get("idEvento").getAsInt(), cmb.getSelectedItemPosition());

                                }
                            });

                            // Each row gets its own adapter over the shared list of choices,
                            // starting at the dash.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_spinner_item, n_persone_card);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            cmb_n_persone.setAdapter(adapter);
                            cmb_n_persone.setSelection(0);

                            linear_items_prenota.addView(itemView);

                        }


                        Log.i("aksjdskd",show_comments + " show comments");
                        // The requested scroll to the comments is posted after the rows are added,
                        // so the target position already accounts for their height.
                        if(show_comments){

                            show_comments = false;
                            Log.i("aksjdskd",show_comments + " show comments");

                            scroll_servizi.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("aksjdskd",show_comments + " scroll show comments");
                                    scroll_servizi.scrollTo(0, linear_comments.getTop());
                                }
                            });

                        }



                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });

    }
    /**
     * Asks the user to confirm the cancellation, and only OK calls rimuoviPrenotazione. The dialog
     * is not cancelable, so the user must press one of its two buttons.
     */
    public void rimuoviPrenotazioneConfirm(final Integer id_evento) {

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(translator.get("avviso",false));
        ad.setIcon(R.drawable.warning);
        ad.setMessage(translator.get("conferma_annulla_prenotazione",false))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        rimuoviPrenotazione(id_evento);

                    }
                })
                .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();


                    }
                });

        ad.create().show();

    }
    /**
     * Posts the card code, login id and event id to the delete endpoint. An empty reply shows a
     * server error. Otherwise the boolean res in the reply decides the outcome: true confirms and
     * reloads the details once OK is pressed, and false says the operation was not carried out. A
     * failed request shows nothing.
     */
    public void rimuoviPrenotazione(Integer id_evento){

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("QrCode", helper.getCardCode(getApplicationContext()));
        params.put("idLogin", helper.getIdUtente(getApplicationContext()) + "");
        params.put("idEvento", id_evento + "");

        new WRequest(this)
                .setUrl(Constants.WS.ELIMINA_PRENOTAZIONE)
                .setMethod(Request.Method.POST)
                .setParams(params)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String res) {
                        if (res.trim().equals("")) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(ActServizioDettaglio.this);
                            ad.setTitle(translator.get("avviso", false));
                            ad.setIcon(R.drawable.warning);
                            ad.setMessage(translator.get("errore_server", false))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();

                                        }
                                    });

                            ad.create().show();
                        } else {
                            JsonParser parser = new JsonParser();
                            // A reply without a boolean res field makes this line throw inside the
                            // callback.
                            boolean res_ = parser.parse(res).getAsJsonObject().get("res").getAsBoolean();

                            if (res_) {


                                AlertDialog.Builder ad = new AlertDialog.Builder(ActServizioDettaglio.this);
                                ad.setTitle(translator.get("avviso", false));
                                ad.setIcon(R.drawable.ic_check_32dp);
                                ad.setMessage(translator.get("prenotazione_annullata", false))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                                // The reload rebuilds the page, so the booking box
                                                // goes back to the list of available dates.
                                                getServizio();


                                            }
                                        });

                                ad.create().show();

                            }
                            else {

                                AlertDialog.Builder ad = new AlertDialog.Builder(ActServizioDettaglio.this);
                                ad.setTitle(translator.get("avviso", false));
                                ad.setIcon(R.drawable.warning);
                                ad.setMessage(translator.get("operazione_non_eseguita", false))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();

                                            }
                                        });

                                ad.create().show();
                            }

                        }

                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });

    }
    /**
     * Books n_persone people on an event, sending the card code and the service id. n_persone is
     * the spinner position, so 0 stops with a request to choose the number of people. The res
     * integer in the reply decides the outcome: 0 means not enough seats, 1 means success and the
     * screen closes after OK, and any other value or an empty reply shows a server error.
     */
    public void prenota(Integer id_evento, Integer n_persone){

        helper.getIdUtente(getApplicationContext()).equals("");


        Log.i("jsndlksn", "asskdmnlsknlkdsa " + n_persone);
        if(n_persone  == 0){
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(translator.get("avviso",false));
            ad.setIcon(R.drawable.warning);
            ad.setMessage(translator.get("selezionare_n_persone",false))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();

                        }
                    });
            ad.create().show();
            return;

        }

        // Uses the dialog made by the last getServizio. It is dismissed on both success and
        // failure.
        loading.show();


        HashMap<String,String> params = new HashMap<String,String>();
        params.put("QrCode", helper.getCardCode(getApplicationContext()));
        // The numbers are sent as text in the form fields.
        params.put("Npersone", n_persone + "");
        params.put("idEvento", id_evento + "");
        params.put("idServizio",id_servizio + "");

        new WRequest(this)
                .setUrl(Constants.WS.PRENOTA_EVENTO)
                .setMethod(Request.Method.POST)
                .setParams(params)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String res) {

                        loading.dismiss();
                        if(res.trim().equals("")){

                            AlertDialog.Builder ad = new AlertDialog.Builder(ActServizioDettaglio.this);
                            ad.setTitle(translator.get("avviso",false));
                            ad.setIcon(R.drawable.warning);
                            ad.setMessage(translator.get("errore_server",false))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();

                                        }
                                    });

                            ad.create().show();

                        }
                        else{

                            Log.i("prenotazuato", res);
                            JsonParser parser = new JsonParser();
                            // A reply without a numeric res field makes this line throw after the
                            // loading dialog has already been dismissed.
                            int risposta    = parser.parse(res).getAsJsonObject().get("res").getAsInt();

                            if(risposta == 0){

                                AlertDialog.Builder ad = new AlertDialog.Builder(ActServizioDettaglio.this);
                                ad.setTitle(translator.get("avviso",false));
                                ad.setIcon(R.drawable.warning);
                                ad.setMessage(translator.get("errore_posti_disponibili",false))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();

                                            }
                                        });

                                ad.create().show();

                            }
                            else if(risposta == 1){


                                AlertDialog.Builder ad = new AlertDialog.Builder(ActServizioDettaglio.this);
                                ad.setTitle(translator.get("avviso",false));
                                ad.setIcon(R.drawable.ic_check_32dp);
                                ad.setMessage(translator.get("prenotazione_completata",false))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                                // After a successful booking, the detail screen
                                                // closes instead of reloading.
                                                finish();

                                            }
                                        });

                                ad.create().show();
                            }
                            else{

                                AlertDialog.Builder ad = new AlertDialog.Builder(ActServizioDettaglio.this);
                                ad.setTitle(translator.get("avviso",false));
                                ad.setIcon(R.drawable.warning);
                                ad.setMessage(translator.get("errore_server",false))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();

                                            }
                                        });

                                ad.create().show();
                            }

                        }

                    }

                    @Override
                    public void onFailure(String error) {
                        loading.dismiss();
                    }
                });

    }


    /**
     * Opens the services map for this service, passing its id. It is started through the static
     * context with NEW_TASK.
     */
    public void goToMap(View v){
        Log.i("gggg", id_servizio + " gotomap");
        Intent intent = new Intent(v.getContext(), ActMappaServizi.class);
        intent.putExtra("id_servizio", id_servizio+"");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens a map directions view with the stored coordinates as the destination. It does nothing
     * until showServizio has stored both coordinates.
     */
    public void goToNavigation(View v){

        if(latitudine_ser == null || latitudine_ser.equals("")) return;
        if(longitudine_ser == null || longitudine_ser.equals("")) return;

        Intent intent =
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + latitudine_ser + "," + longitudine_ser));
        startActivity(intent);

    }

    /**
     * Opened from the heart when there is a card code but no login.
     */
    public void goToLogin(){
        // dopo il login si torna a questo dettaglio
        Intent intent = new Intent(this, ActLogin.class);
        intent.putExtra("finish", true);
        startActivity(intent);
    }

    /**
     * Formats milliseconds with the given pattern in the device's default locale and time zone,
     * unlike the comment and event dates above, which are formatted in GMT.
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }




    /**
     * CLEAR_TOP brings back an existing main screen in the task and finishes the screens above it,
     * including this one.
     */
    public void goToMain(View v){
        Intent intent = new Intent(this, ActMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the drawer from the left edge. onBackPressed checks Gravity.START, which is the same
     * side in left-to-right layouts.
     */
    public void showMenu(View v){
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

}
