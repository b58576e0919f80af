/*
 * Shows either a web page whose address comes from the launching intent, or, for the open move and
 * first-day mobility sections, an info panel, an external browser launch or a voucher image.
 * onCreate reads the extras ("title", "link", "is_open_move") and builds the shared helpers, and
 * onResume picks a branch again each time the screen comes forward. For the mobility link,
 * manageMobilitaPrimoGiorno reads the card detail (from the server, or from the cached copy when
 * offline), compares today with the validity start plus one day, and routes to
 * showRichiediVoucher, whose button calls richiediVoucher, or to showVoucherImage.
 * showVoucherImage downloads the voucher bitmap and saves it in a disk cache under
 * cache_mobilita_key, so it can be shown again offline. rel_main is made invisible in onCreate,
 * and each branch makes it visible once its content is in place.
 */
package com.evvitia.guestcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvitia.guestcard.utils.DiskLruImageCache;
import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.MainLeftDrawerMenu;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WFileResult;
import com.evvitia.guestcard.web.interfaces.WStringResult;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity che mostra una pagina web interna oppure le sezioni open move e mobilità primo giorno.
 */

public class ActWebview extends AppCompatActivity{
    
    /**
     * Application context, set in onCreate; goToMap uses it with FLAG_ACTIVITY_NEW_TASK, and so
     * does the open move branch of onResume.
     */
    Context context;
    private String link;
    private Helper helper;
    private LinearLayout lin_info;
    private DrawerLayout mDrawerLayout;
    private WebView webView;
    private Dialog loading;
    private RelativeLayout rel_full_view_image;
    private RelativeLayout rel_main;
    private int current_webview_index = 0;
    private ArrayList<String> links;
    private Translator translator = null;

    public MainLeftDrawerMenu mainLeftDrawerMenu;

    /**
     * Taken from the "is_open_move" extra (false when absent); onResume uses it to choose between
     * the open move branches and the plain WebView.
     */
    public boolean is_open_move=false;
    
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does it leave the
        // activity.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static, so every instance shares it, but onCreate replaces it on each creation;
     * showVoucherImage writes and reads the voucher bitmap through it.
     */
    public static DiskLruImageCache disc_cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App app = (App) getApplication();
        app.getDefaultTracker();

        // setStatusBarColor only exists from API 21, so older devices keep the default status bar.
        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        context = getApplicationContext();
        // The third argument is 1024 * 1024 * 4 = 4,194,304, and bitmaps are passed with JPEG
        // format and the value 70.
        disc_cache = new DiskLruImageCache(getApplicationContext(), "PersonalCache", 1024 * 1024 * 4, Bitmap.CompressFormat.JPEG, 70);
        helper = new Helper(this);
        current_webview_index = 0;
        setContentView(R.layout.activity_act_webview);

        rel_main=(RelativeLayout)findViewById(R.id.rel_main);
        // Kept invisible so no half-filled layout shows while a branch is still loading its
        // content.
        rel_main.setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.btn_right)).setVisibility(View.GONE);

        translator = new Translator(this);
        translator.set(findViewById(R.id.btn_login),"registrati",true);

        // One loading dialog is built here and shared by every branch and callback; each shows or
        // dismisses it.
        loading = Helper.loading(this,translator.get("caricamento",false),translator.get("caricamento_corso",false));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        LinearLayout linDrawer = (LinearLayout) findViewById(R.id.linear_drawer);
        mainLeftDrawerMenu = new MainLeftDrawerMenu(this, linDrawer, translator);

        // The intent must carry extras with a non-null "link"; otherwise this call or link.equals
        // in onResume throws.
        Bundle bundle=getIntent().getExtras();
        String title=bundle.getString("title");

        TextView txt_action_title=(TextView)findViewById(R.id.txt_action_title);
        txt_action_title.setText(title);
        helper.applyFontSoho(txt_action_title, this);

        is_open_move=bundle.getBoolean("is_open_move",false);

        link=bundle.getString("link");
    }
    @Override
    public void onResume() {
        super.onResume();

        // Views are looked up and reset to the WebView-only state on every resume, so each return
        // to the screen starts from the same layout.
        webView = (WebView) findViewById(R.id.webView);
        lin_info = (LinearLayout) findViewById(R.id.lin_info);
        rel_full_view_image = (RelativeLayout) findViewById(R.id.rel_full_view_image);

        webView.setVisibility(View.VISIBLE);
        lin_info.setVisibility(View.GONE);
        rel_full_view_image.setVisibility(View.GONE);


        Button btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToLogin();
            }
        });

        // Open move, or the first-day mobility link: both need a signed-in user before any content
        // is shown.
        if (is_open_move || link.equals(Constants.WS.LINK_MOBILITA_1_GIORNO)) {
            JustifiedTextView txt_info=(JustifiedTextView)findViewById(R.id.txt_info);
            ImageView img_info = (ImageView)findViewById(R.id.img_info);

            // With an empty stored user id, an explanation panel replaces the WebView. The two
            // checks below are independent: if both hold, the mobility text wins but the image
            // stays hidden.
            if(helper.getIdUtente(this).equals("")){
                img_info.setVisibility(View.VISIBLE);
                if(is_open_move){
                    txt_info.setText(translator.get("open_move_text",false));
                    img_info.setVisibility(View.GONE);
                }
                if(link.equals(Constants.WS.LINK_MOBILITA_1_GIORNO)){
                    txt_info.setText(translator.get("mobilita_text", false));
                    img_info.setImageResource(R.drawable.trentino_trasporti);
                }
                webView.setVisibility(View.GONE);
                lin_info.setVisibility(View.VISIBLE);

                // The login button appears, relabelled, only when no card code is stored; its
                // listener calls goToLogin, which also acts only in that case.
                if(helper.getCardCode(this).equals("")){
                    btn_login.setVisibility(View.VISIBLE);
                    btn_login.setText(translator.get("associa_tgc",false));
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                rel_main.setVisibility(View.VISIBLE);
                // Returning here leaves the WebView unloaded; the panel is the whole screen.
                return;
            }else if(is_open_move) {
                // The first resume opens the open move link in an external app and sets the flag.
                // When the user comes back, onResume runs again, sees the flag and closes this
                // screen instead of opening the link a second time.
                if(!open_move_opened) {
                    String url = helper.getLinkOpenMove(this);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    open_move_opened=true;
                }else{
                    finish();
                }
                return;
            }
        }

        // Signed-in mobility case. The key must be set before manageMobilitaPrimoGiorno runs,
        // because showVoucherImage reads and writes the cache under it; one key per card code
        // keeps each card's voucher separate.
        if (link.equals(Constants.WS.LINK_MOBILITA_1_GIORNO)) {
            cache_mobilita_key = "mobilita_" + helper.getCardCode(this);
            manageMobilitaPrimoGiorno();
            return;
        }

        // Offline: a no-internet dialog is shown and the page is never requested.
        if (!Helper.isOnline(context)) {
            helper.showNoIntenetDialog(true);
        }else {
            loading.show();

            // The WebView stays hidden and transparent until onPageFinished shows it, so a
            // half-rendered page is never seen.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setVisibility(View.GONE);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    ActWebview.this.webView.setVisibility(View.GONE);
                    ActWebview.this.lin_info.setVisibility(View.GONE);
                    ActWebview.this.loading.show();

                    view.loadUrl(url);

                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only for the three "scopri" links (the original address, not the current
                    // one): injected JavaScript hides the first header element and pulls the body
                    // up 69px.
                    if (link.equals(Constants.WS.LINK_SCOPRI_TGC) ||
                            link.equals(Constants.WS.LINK_SCOPRI_TGC_EN) || link.equals(Constants.WS.LINK_SCOPRI_TGC_DE)
                            ){
                        view.loadUrl("javascript:(function(){ document.getElementsByTagName(\"header\")[0].style.display = 'none';document.body.style.marginTop = '-69px';})();");
                    }
                    view.setVisibility(View.VISIBLE);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView web_view, int m) {
                    super.onProgressChanged(web_view, m);
                    if (m == 100) {
                        loading.dismiss();
                    }
                }
            });
            webView.loadUrl(link);
            webView.setPadding(0,-20,0,0);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            rel_main.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lives as long as this instance, which is how the second onResume knows the external link was
     * already opened.
     */
    public boolean open_move_opened=false;

    /**
     * Empty until the mobility branch of onResume sets it to "mobilita_" followed by the card
     * code.
     */
    public String cache_mobilita_key = "";
    /**
     * The three views are hidden first because the result may be the info panel, the request
     * button or the full-screen image.
     */
    public void manageMobilitaPrimoGiorno(){
        webView.setVisibility(View.GONE);
        lin_info.setVisibility(View.GONE);
        rel_full_view_image.setVisibility(View.GONE);

        String card_code = helper.getCardCode(this);
        // The same string serves as the request URL and as the key for the cached JSON, which is
        // how the offline branch finds the last response.
        final String link_detail_card = Constants.WS.DETAIL_CARD+card_code;

        if(Helper.isOnline(this)){
            loading.show();

            WRequest request = new WRequest(this);
            request.setUrl(link_detail_card).execute(new WStringResult() {
                @Override
                public void onSuccess(String result) {
                    // The raw response is cached before parsing, so a later offline visit can
                    // reuse the latest detail.
                    helper.cacheJsonString(link_detail_card,result);

                    JustifiedTextView txt_info = (JustifiedTextView) findViewById(R.id.txt_info);

                    JsonParser jsp = new JsonParser();
                    JsonObject jso = jsp.parse(result).getAsJsonObject();


                    // A value of 0 leads to the request-voucher screen; any other value leads
                    // straight to downloading the image.
                    int voucher1giorno = jso.get("Voucher1Giorno").getAsInt();

                    // Formatting and re-parsing with a day-only pattern truncates both timestamps
                    // to midnight GMT. Example: a start at 15:00 GMT on day D becomes 00:00 of D,
                    // and one day is added to give 00:00 of D+1. A current time of 23:00 on D
                    // truncates to 00:00 of D, which is earlier, so the voucher path runs; 08:00
                    // on D+1 truncates to 00:00 of D+1, which is not earlier, so the expiry notice
                    // shows.
                    SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault());
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                    // Both instants come from the server response, so the device clock plays no
                    // part online.
                    String vv = formatter.format(jso.get("DataInizioValidita").getAsLong());
                    String da = formatter.format(jso.get("DataAttuale").getAsLong());

                    Date vvD=null;
                    Date daD=null;
                    try {
                        vvD = formatter.parse(vv);
                        daD = formatter.parse(da);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(vvD);
                    cal.add(Calendar.DATE, 1);

                    // True for any day up to and including the validity start day.
                    if (daD.before(cal.getTime())) {
                        if(voucher1giorno==0) {
                            showRichiediVoucher();
                        }else{
                            showVoucherImage();
                        }
                    } else {
                        // Past the start day: the notice puts the formatted start date in place of
                        // "$1", and the login or request button is hidden.
                        loading.dismiss();
                        lin_info.setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.img_info)).setImageResource(R.drawable.trentino_trasporti);
                        txt_info.setText(translator.get("voucher_avviso", false).replace("$1", vv));

                        Button btn_richiedi_voucher = (Button) findViewById(R.id.btn_login);
                        btn_richiedi_voucher.setVisibility(View.GONE);

                        rel_main.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onFailure(String failure_message) {
                    // as the voucher requests do: the error is told and the screen closes
                    loading.dismiss();
                    Helper.showAlertDialog(ActWebview.this, translator.get("errore_server", false), true);
                }
            });

        }else{
            //uso il dettaglio card salvato in cache

            String cached_json = helper.getCachedJsonString(link_detail_card);
            // Offline branch: the last cached card detail is used. An empty cache means nothing
            // can be decided, so only the no-internet dialog appears.
            Log.i("cached_jsa", cached_json);
            if(cached_json.trim().equals("")){
                helper.showNoIntenetDialog(true);
            }else{
                JsonParser jsp = new JsonParser();
                JsonObject jso = jsp.parse(cached_json).getAsJsonObject();

                SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault());
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                String vv = formatter.format(jso.get("DataInizioValidita").getAsLong());
                // Unlike the online branch, "today" comes from the device clock, not from the
                // server's DataAttuale.
                String da = formatter.format(new Date());

                Date vvD=null;
                Date daD=null;
                try {
                    vvD = formatter.parse(vv);
                    daD = formatter.parse(da);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(vvD);
                cal.add(Calendar.DATE, 1);

                // vvD now holds the exclusive end of the window, start day plus one.
                vvD = cal.getTime();


                Log.i("mobilitauuia", da+" -> "+vv);
                // The cached Voucher1Giorno is not read here: within the window, showVoucherImage
                // runs and, being offline, shows the cached bitmap or the no-internet dialog.
                if(daD.before(vvD)){
                    this.showVoucherImage();
                }else{
                    lin_info.setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.img_info)).setImageResource(R.drawable.trentino_trasporti);
                    JustifiedTextView txt_info = (JustifiedTextView) findViewById(R.id.txt_info);
                    txt_info.setText(translator.get("voucher_avviso", false).replace("$1", vv));

                    //nascondo il bottone richiedi_voucher
                    Button btn_richiedi_voucher = (Button) findViewById(R.id.btn_login);
                    btn_richiedi_voucher.setVisibility(View.GONE);

                    rel_main.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Reuses the login button: its text and listener are replaced, so a tap now requests the
     * voucher instead of starting login.
     */
    public void showRichiediVoucher(){
        lin_info.setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.img_info)).setImageResource(R.drawable.trentino_trasporti);
        JustifiedTextView txt_info = (JustifiedTextView) findViewById(R.id.txt_info);

        txt_info.setText(translator.get("mobilita_richiedi_pass",false));

        //aggiungo il bottone "richiedi_voucher"
        Button btn_richiedi_voucher = (Button) findViewById(R.id.btn_login);
        btn_richiedi_voucher.setText(translator.get("mobilita_richiedi_pass_btn", false));
        btn_richiedi_voucher.setVisibility(View.VISIBLE);
        btn_richiedi_voucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                richiediVoucher();
            }
        });

        loading.dismiss();
        rel_main.setVisibility(View.VISIBLE);
    }

    public void richiediVoucher() {
        loading.show();

        HashMap<String, String> params = new HashMap<String, String>();
        // Concatenating with "" turns a null value into the text "null" rather than failing.
        params.put("idlogin", "" + helper.getIdUtente(getApplicationContext()));
        params.put("qrcode", "" + helper.getCardCode(getApplicationContext()));

        WRequest request = new WRequest(this);
        // POST with the user id and the card code; the reply JSON carries a boolean "res".
        request.setUrl(Constants.WS.LINK_MOBILITA_1_GIORNO_RICHIEDI_VOUCHER).setMethod(Request.Method.POST).setParams(params).execute(new WStringResult() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                JsonParser jsp = new JsonParser();
                JsonObject jso = jsp.parse(result).getAsJsonObject();

                boolean res = jso.get("res").getAsBoolean();
                // On success the voucher is downloaded at once. On refusal, a dialog that cannot
                // be cancelled appears, and its OK button closes the screen.
                if (res) {
                    showVoucherImage();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActWebview.this);
                    builder.setTitle(translator.get("avviso", false));
                    builder.setIcon(R.drawable.warning);
                    builder.setMessage(translator.get("richiesta_voucher_fallita",false))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            @Override
            public void onFailure(String failure_message) {
                // A transport failure is handled like a refusal, with the server-error text: OK
                // closes the screen.
                loading.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(ActWebview.this);
                builder.setTitle(translator.get("avviso", false));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(translator.get("errore_server",false))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Switches to the full-screen image container; online it downloads the voucher, offline it
     * falls back to the disk cache.
     */
    public void showVoucherImage() {
        rel_full_view_image.setVisibility(View.VISIBLE);
        lin_info.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);

        final ImageView img_close = (ImageView)findViewById(R.id.img_close);
        final ImageView imageView = (ImageView) findViewById(R.id.image);

        if(Helper.isOnline(this)) {
            String card_code = helper.getCardCode(this);
            // This local link only shadows the field, so the page address stored in onCreate stays
            // unchanged.
            String link = Constants.WS.LINK_MOBILITA_1_GIORNO_VOUCHER+card_code;
            WRequest request = new WRequest(this);

            request.setUrl(link).execute(new WFileResult() {
                @Override
                public void onSuccess(byte[] result) {
                    loading.dismiss();

                    // Full screen and portrait orientation are applied only once the image bytes
                    // have arrived.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                    // Stored under the per-card key so the offline branch below can show the same
                    // image without a connection.
                    disc_cache.put(cache_mobilita_key, bitmap);

                    imageView.setImageBitmap(bitmap);
                    imageView.setBackgroundColor(ContextCompat.getColor(ActWebview.this, R.color.white));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    img_close.setVisibility(View.VISIBLE);
                    rel_main.setVisibility(View.VISIBLE);
                }
                @Override
                public void onFailure(String message) {
                    loading.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActWebview.this);
                    builder.setTitle(translator.get("avviso", false));
                    builder.setIcon(R.drawable.warning);
                    builder.setMessage(translator.get("errore_server",false))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }else{
            // Offline: the last downloaded voucher for this card is shown if the cache holds one;
            // otherwise only the no-internet dialog appears.
            if (disc_cache.containsKey(cache_mobilita_key)) {
                rel_main.setVisibility(View.VISIBLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                imageView.setImageBitmap(disc_cache.getBitmap(cache_mobilita_key));

                if(imageView.getVisibility()==View.VISIBLE){
                    Log.i("mobilitauuia", "imageView visible");
                }else{
                    Log.i("mobilitauuia", "imageView hidden");
                }
                Log.i("mobilitauuia", cache_mobilita_key+" -> "+disc_cache.getBitmap(cache_mobilita_key).toString());
                img_close.setVisibility(View.VISIBLE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                helper.showNoIntenetDialog(true);
            }
        }

    }


    ////////////////////////////////////////////////
    //LISTENER PER IL MENU

    public void goToMap(View view){
        // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added.
        Intent intent = new Intent(view.getContext(), ActMappaServizi.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public void goToMain(View view){
        Intent intent = new Intent(this, ActMain.class);
        // With CLEAR_TOP, an existing ActMain in the task is brought forward and the activities
        // above it, this one included, are removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    public void goToLogin() {
        // Card reading starts only when no card code is stored; otherwise the tap does nothing.
        if (helper.getCardCode(this).equals("")) {
            mainLeftDrawerMenu.leggiCard();
        }
    }

    public void showMenu(View view){
        // Drawer opened from the menu button; onBackPressed closes it.
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }
    public void closeAct(View view){
        // Close button of the layout: ends this screen.
        finish();
    }
}
