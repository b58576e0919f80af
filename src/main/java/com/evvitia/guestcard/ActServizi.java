/*
 * Shows a paged, filterable grid of tourist services that comes from a web service, opened either
 * as the generic list, the bookable list, the booked list or the wishlist, depending on intent
 * extras. onCreate picks the mode and title, and buildPage wires the UI, then calls getTags for
 * the filter categories and getServizi for the list. getServizi builds the request URL from the
 * card code, the mode, the selected tag ids and the search text, then fetches the JSON or reads it
 * from the cache. showServizi parses that JSON and appends the next six tiles in rows of two.
 * Scrolling to the bottom calls showServizi again on the cached JSON, so n_servizi_added and count
 * must carry over between calls and are reset only by getServizi.
 */
package com.evvitia.guestcard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.evvitia.guestcard.utils.DiskLruImageCache;
import com.evvitia.guestcard.utils.FilterTags;
import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.InteractiveScrollView;
import com.evvitia.guestcard.utils.MainLeftDrawerMenu;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WStringResult;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActServizi extends PortraitActivity {

    /**
     * Static application context, set in onCreate and used for the system services, the cache
     * helpers and starting activities with FLAG_ACTIVITY_NEW_TASK.
     */
    static Context context;
    private DrawerLayout mDrawerLayout;
    int legenda_shown;
    LinearLayout lin_servizi;
    String scanned_link;
    Helper helper;
    String servizi_title;

    /**
     * Mode flags from the intent extras: is_wishlist selects the wishlist endpoint, and
     * su_prenotazione and prenotati hold 1 for the bookable and booked lists.
     */
    boolean is_wishlist = false;
    /**
     * Paging state: n_servizi_added is how many tiles are on screen, and n_servizi_to_add is the
     * page size of 6. count follows the same value and decides the row breaks, so getServizi
     * resets both together.
     */
    int n_servizi_added = 0;
    int n_servizi_to_add = 6;
    int count = 0;
    int su_prenotazione;
    int prenotati;
    String code;

    /**
     * Created in buildPage, so the filter handlers need buildPage to have run first; goToMap is
     * the only method that checks for null.
     */
    private FilterTags filterTags;
    private ArrayList<FilterTags.FilterItem> filterItems = null;

    private Translator translator = null;
    /**
     * Rebuilt by each showServizi with the distinct idRgp values of the filtered services.
     */
    ArrayList<Integer> servizi_ids = new ArrayList<>();
    private Dialog loading;

    /**
     * URL of the last list request, including the rand parameter when the list was fetched online.
     * The bottom-reached listener reads the cached JSON under this exact key.
     */
    public String link_servizi = "";

    @Override
    protected void onResume() {
        // Bookable and booked lists are built here instead of in onCreate. They are rebuilt on
        // every return to the screen, and any other list is rebuilt only when the stored reload
        // flag is "1".
        super.onResume();

        Log.i("asdjiasioasio", "shasiojasdio "+su_prenotazione+" --- "+prenotati);

        // buildPage sets the reload flag back to "0", so after onCreate has built a plain list,
        // the onResume that follows does not build it a second time.
        if(su_prenotazione == 1 || prenotati == 1 || helper.getReloadServizi(context).equals("1")) {
            buildPage();
        }
    }

    /**
     * Static disk cache of 4 * 1024 * 1024 = 4,194,304 bytes that stores PNG images at quality 70,
     * replaced on each onCreate.
     */
    public static DiskLruImageCache disc_cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App application = (App) getApplication();
        application.getDefaultTracker();
        helper = new Helper(this);
        legenda_shown = 0;
        context = getApplicationContext();

        disc_cache = new DiskLruImageCache(getApplicationContext(), "PersonalCache", 1024 * 1024 * 4, Bitmap.CompressFormat.PNG, 70);

        setContentView(R.layout.activity_act_servizi);
        Bundle b = getIntent().getExtras();
        // getExtras() is called without a null check, so the launching intent must carry extras.
        // Missing int extras read as 0, which means the plain list.
        is_wishlist = b.getBoolean("is_wishlist");
        Log.i("aaauioui", is_wishlist+" is");
        su_prenotazione = b.getInt("su_prenotazione");
        prenotati = b.getInt("prenotati", 0);
        // The later checks override the earlier ones, so the wishlist wins, then the booked list,
        // then the bookable list, then the card holder's own services. For example,
        // su_prenotazione=1 and prenotati=1 give "servizi_prenotati".
        servizi_title = "servizi_inclusi";

        if(!helper.getCardCode(ActServizi.this).equals("")) {
            servizi_title = "tuoi_servizi";
        }
        if(su_prenotazione == 1) {
            servizi_title = "servizi_prenotazione";
        }
        if(prenotati == 1) {
            servizi_title = "servizi_prenotati";
        }

        if(is_wishlist) {
            servizi_title = "preferiti";
        }

        translator = new Translator(this);
        translator.set(findViewById(R.id.txt_servizi_title), servizi_title, false);
        translator.set(findViewById(R.id.filter_btn_left), "annulla", true);
        translator.set(findViewById(R.id.filter_btn_right), "filtra", true);
        translator.set(findViewById(R.id.filter_tags_txt_info), "filtra_per", true);
        translator.set(findViewById(R.id.txt_filter_servizi_compatibili), "checkbox_filtro_serviziaprenotazione", true);
        TextView title = (TextView) findViewById(R.id.txt_servizi_title);
        final EditText edt_search_text = (EditText) findViewById(R.id.edt_search_text);
        edt_search_text.setHint(translator.get("cerca", false));

        // Enter in the search field hides the keyboard and applies the filters together with the
        // search text. The listener returns false, so the key event still reaches the default
        // handling.
        edt_search_text.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                    if(edt_search_text.getText().toString().equals("")) {
                        // An empty search submission collapses the search box. filter() still
                        // runs, so the list reloads without a text filter.
                        filterTags.hideSearchText();
                    }

                    filter(v);

                    return false;
                }
                return false;
            }
        });

        helper.applyFontSoho(title, ActServizi.this);

        // Only the plain list is built here. The two booking modes are left to onResume, which
        // always runs after onCreate.
        if(su_prenotazione == 0 && prenotati == 0) {
            buildPage();
        }
    }

    /**
     * Resets the reload flag and sets up infinite scroll, the loading dialog, the filter box and
     * the drawer. It then starts the category request (skipped for the wishlist) and a first list
     * request with no tag filter ("0") and no text.
     */
    public void buildPage() {
        helper.setReloadServizi("0", context);

        final InteractiveScrollView interactiveScrollView = (InteractiveScrollView) findViewById(R.id.scroll_servizi);
        // Set the bottom reached listener
        interactiveScrollView.setOnBottomReachedListener(
                new InteractiveScrollView.OnBottomReachedListener() {
                    @Override
                    public void onBottomReached() {
                        // The next page comes from the cached copy of the last response, not from
                        // a new request. showServizi continues from n_servizi_added.
                        String json_string = helper.getCachedJsonString(link_servizi);
                        showServizi(json_string);
                    }
                });

        // A new loading dialog is created on each build, and getServizi and showServizi show and
        // hide it.
        loading = Helper.loading(this, translator.get("caricamento", false), translator.get("caricamento_corso", false));


        lin_servizi = (LinearLayout) findViewById(R.id.lin_servizi);

        filterTags = new FilterTags(this, findViewById(R.id.filter_box), 50);

        CheckBox ckb_filter_servizi_compatibili = (CheckBox) findViewById(R.id.ckb_filter_servizi_compatibili);
        // The bookable list starts with "compatible dates only" checked. getServizi reads this
        // checkbox into the soloDateCompatibili parameter.
        if(su_prenotazione == 1) {
            ckb_filter_servizi_compatibili.setChecked(true);
        }

        TextView txt_action_title = (TextView) findViewById(R.id.txt_action_title);
        txt_action_title.setText("Trentino Guest Card");
        helper.applyFontSoho(txt_action_title, ActServizi.this);


        if(!is_wishlist) {
            getTags();
        }

        getServizi("0", "");


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        LinearLayout linear_drawer = (LinearLayout) findViewById(R.id.linear_drawer);
        MainLeftDrawerMenu mainLeftDrawerMenu = new MainLeftDrawerMenu(this, linear_drawer, translator);

        // The compatible-dates checkbox row is shown only to a card holder in the bookable mode,
        // matching the only branch where getServizi sends that parameter.
        if(!helper.getCardCode(ActServizi.this).equals("") && su_prenotazione == 1) {
            LinearLayout lin_filter_servizi_compatibili = (LinearLayout) findViewById(R.id.lin_filter_servizi_compatibili);
            lin_filter_servizi_compatibili.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the search box. If the box is visible, the text is submitted (an empty text also
     * closes the box); if it is hidden, the box is shown.
     */
    public void manageEditTextFilter(View v) {
        final EditText edt_search_text = (EditText) findViewById(R.id.edt_search_text);

        if(edt_search_text.getVisibility() == View.VISIBLE) {
            edt_search_text.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
            Log.i("ujhasduiofuiosdfj", "duiasdhuisadsfi "+edt_search_text.getText()+" ---");

            if(edt_search_text.getText().toString().equals("")) {
                filterTags.hideSearchText();
            }
            filter(v);
        }
        else {
            filterTags.showSearchText();
        }
    }

    /**
     * Clears and closes the search box, then reloads the list with only the selected tags.
     */
    public void hideTextSearch(View v) {
        filterTags.clearSearchText();
        filterTags.hideSearchText();
        filter(v);
    }

    public void expandFilterView(View v) {
        filterTags.expand();
    }
    public void scrollToBottomTags(View v) {
        filterTags.scrollToLastItem();
    }

    public void cancel(View v) {
        filterTags.cancel();
    }

    /**
     * Resets the tag selection and reloads while keeping the current search text.
     */
    public void resetFilters(View v) {
        filterTags.resetFilters();

        getServizi("0", filterTags.getSearchedText());
    }

    /**
     * Joins the selected tag ids with commas, for example [3, 7, 12] gives "3,7,12", and sends "0"
     * when nothing is selected. getServizi treats "0" as "no tag filter".
     */
    public void filter(View v) {
        ArrayList<Integer> selectedItemsIds = filterTags.getSelectedItemsIds();
        String searchedText = filterTags.getSearchedText();

        Log.i("lkfdklmfd", selectedItemsIds.toString());

        if(selectedItemsIds.size() == 0) {
            filterTags.update();

            getServizi("0", searchedText);

        }
        else {
            Log.i("lkfdklmfd", "else");
            filterTags.update();

            String string_filter = "";

            for(int i=0; i<selectedItemsIds.size(); i++) {
                string_filter += selectedItemsIds.get(i);

                if(i < selectedItemsIds.size() - 1) {
                    string_filter += ",";
                }
            }

            getServizi(string_filter, searchedText);
        }
    }

    /**
     * Starts a fresh list and resets paging, so the next showServizi draws from the first item. It
     * needs buildPage to have set lin_servizi and loading. ids_filter is "0" or a comma-separated
     * id list.
     */
    public void getServizi(String ids_filter, String searched_text) {
        n_servizi_added = 0;
        count = 0;

        // The text is escaped for the query string, e.g. a space becomes "%20" and "&" "%26".
        searched_text = Uri.encode(searched_text);

        lin_servizi.removeAllViews();

        HashMap<String, String> params = new HashMap<String, String>();
        link_servizi = "";

        if(is_wishlist) {
            loading.show();

            // The wishlist is always requested over the network, with no offline cache read and no
            // tag or text filter applied.
            link_servizi = Constants.WS.WISHLIST + helper.getCardCode(ActServizi.this) + "&RimuoviServiziFruiti=true";

            Log.i("linkoln", link_servizi);



            new WRequest(ActServizi.this)
                    .setUrl(link_servizi)
                    .setParams(params)
                    .execute(new WStringResult() {
                        @Override
                        public void onSuccess(String result) {
                            helper.cacheJsonString(link_servizi, result);
                            showServizi(result);
                        }

                        @Override
                        public void onFailure(String result) {
                            loading.hide();
                        }
                    });
        }
        else {


            // A card holder gets card-specific endpoints with the card code appended; without a
            // card, generic endpoints are used.
            if(!helper.getCardCode(ActServizi.this).equals("")) {
                link_servizi = Constants.WS.SERVIZI_CARD;

                if(su_prenotazione == 1) {
                    link_servizi = Constants.WS.SERVIZI_CARD_SU_PRENOTAZIONE;
                }

                link_servizi = link_servizi + helper.getCardCode(context);

                if(su_prenotazione == 1) {
                    AppCompatCheckBox ckb_filter_servizi_compatibili = (AppCompatCheckBox) findViewById(R.id.ckb_filter_servizi_compatibili);
                    // Sends the checkbox state as "true" or "false", and only for a card holder in
                    // the bookable mode.
                    link_servizi += "&soloDateCompatibili=" + ckb_filter_servizi_compatibili.isChecked();
                }

                if(!ids_filter.equals("0")) {
                    link_servizi += "&idrgps=" + ids_filter;
                }
                if (!searched_text.trim().equals("")) {
                    link_servizi += "&SrcServizio=" + searched_text;
                }
            }
            else {
                link_servizi = Constants.WS.SERVIZI_GENERICI;

                if(su_prenotazione == 1) {
                    link_servizi = Constants.WS.SERVIZI_GENERICI_PRENOTAZIONE;
                }

                // Adds a first query parameter so that every following parameter can start with
                // "&".
                link_servizi += "?v=1";

                if(!ids_filter.equals("0")) {
                    link_servizi += "&idrgps=" + ids_filter;
                }
                if (!searched_text.trim().equals("")) {
                    link_servizi += "&SrcServizio=" + searched_text;
                }
            }

            Log.i("aiaiaiy", link_servizi);

            Random r = new Random();
            // nextInt(900000) + 100000 gives a six-digit value from 100000 to 999999, which makes
            // each online request URL different.
            int n_rand = r.nextInt(900000) + 100000;


            count = 0;

            if(Helper.isOnline(ActServizi.this)) {
                loading.show();

                // the list is also cached under its address without rand, which offline reads
                final String link_servizi_offline = link_servizi;
                String rand = "?rand=" + n_rand;

                // The separator depends on whether the endpoint URL already has a query string.
                // For example, "…?v=1" becomes "…?v=1&rand=482913".
                if (link_servizi.contains("?")) {
                    rand = "&rand=" + n_rand;
                }

                link_servizi += rand;

                Log.i("linkoln", link_servizi);

                new WRequest(ActServizi.this)
                        .setUrl(link_servizi)
                        .setParams(params)
                        .execute(new WStringResult() {
                            @Override
                            public void onSuccess(String result) {
                                // The response is cached under the rand URL for bottom-reached
                                // paging, and under the plain URL so that an offline reload, which
                                // reads from the URL without rand, finds it.
                                helper.cacheJsonString(link_servizi, result);
                                helper.cacheJsonString(link_servizi_offline, result);
                                showServizi(result);
                            }

                            @Override
                            public void onFailure(String result) {
                                // On failure only the dialog is hidden, and the list stays empty
                                // because getServizi already cleared it.
                                loading.hide();
                            }
                        });
            }
            else {
                // Offline, link_servizi has no rand part, so this reads the copy that an earlier
                // online fetch stored under link_servizi_offline.
                String cachedjs = helper.getCachedJsonString(link_servizi);
                Log.i("cached_jsa", cachedjs);
                // An empty cache, after trimming, means this list was never fetched, so the
                // no-connection dialog is shown instead of a list.
                if(cachedjs.trim().equals("")) {
                    helper.showNoIntenetDialog(true);
                }
                else {
                    showServizi(cachedjs);
                }

            }

        }
    }

    /**
     * Parses the full JSON array, filters it by mode and updates the found/available counter. It
     * then appends tiles for items n_servizi_added up to n_servizi_added + 6. The first parse
     * error aborts the pass, and the loading dialog is then hidden at the end.
     */
    public void showServizi(String result) {
        Log.i("servizi_js", result);


        try {


            Log.i("mappa", "onSuccess " + result);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The screen width in pixels sets the tile height, so that the tiles come out square.
            int width = size.x;

            JSONArray jsonArray = new JSONArray(result);
            LinearLayout llNew = new LinearLayout(context);


            servizi_ids = new ArrayList<>();
            JSONArray filteredServiziJsonArray = new JSONArray();
            int ntot = 0;
            int ndisp = 0;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json_result = jsonArray.getJSONObject(i);

                // A missing "Prenotato" field throws a JSONException, which stops the whole page
                // from being shown.
                boolean prenotato = json_result.getBoolean("Prenotato");

                Log.i("prenotatit", prenotati + " - " + prenotato);

                // booked list keeps only booked services, normal list keeps only unbooked ones
                if ((prenotati != 1 || prenotato) && (prenotati != 0 || !prenotato)) {
                    // When prenotati has a value other than 0 or 1, both conditions hold and every
                    // item is kept.
                    Log.i("servizio_add", json_result.toString());

                    filteredServiziJsonArray.put(json_result);

                    // The ids are collected from all filtered items, not only from the current
                    // page.
                    int id_servizio = json_result.getInt("idRgp");
                    if (!servizi_ids.contains(id_servizio)) {
                        servizi_ids.add(id_servizio);
                    }
                    ntot++;
                    boolean disponibile = json_result.getBoolean("AttualmenteDisponibile");
                    if(disponibile) {
                        ndisp++;
                    }


                }


            }

            // Example with 8 filtered items: the first call draws items 0 to 5; the bottom-reached
            // call gives start 6 and end min(12, 8) = 8, so it draws items 6 and 7.
            int start_index = n_servizi_added;
            int end_index = n_servizi_added + n_servizi_to_add;


            if (end_index > filteredServiziJsonArray.length()) {
                end_index = filteredServiziJsonArray.length();
            }

            // When start equals the length, the loop below simply runs zero times. Only a larger
            // start returns early, before loading.hide().
            if (start_index > filteredServiziJsonArray.length()) {
                return;
            }

            Log.i("jjj", start_index + " - " + end_index);

            TextView txt_num_servizi = (TextView) findViewById(R.id.txt_num_servizi);

            if(ntot == 0) {
                txt_num_servizi.setText(translator.get("nessun_servizio", false));
            }
            else {
                // "$1" in the translated text is replaced by the available count and "$2" by the
                // total. For example, 3 available of 10 can read "3 of 10".
                txt_num_servizi.setText(translator.get("trovati_n_servizi", false).replace("$1", ndisp+"").replace("$2", ntot+""));
            }

            for (int i = start_index; i < end_index; i++) {

                Log.e("countercounter", "countercounter " + ntot + " --- " + i + " --- " + filteredServiziJsonArray.length());

                final JSONObject json_result = filteredServiziJsonArray.getJSONObject(i);

                // NEW LINE
                if (count % 2 == 0) {
                    // il coso disgarbato, da cui inizia la nuova riga
                    llNew = new LinearLayout(context);

                    // With weightSum 2 and each tile weighted 1, a lone tile in the last row keeps
                    // half the width instead of stretching.
                    llNew.setOrientation(LinearLayout.HORIZONTAL);
                    llNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    llNew.setWeightSum(2);
                }

                // SINGOLO BLOCCO
                LayoutInflater inflater = getLayoutInflater();
                View nuovoServizio = inflater.inflate(R.layout.item_servizi, null);


                TextView txt_nome_servizio = (TextView) nuovoServizio.findViewById(R.id.txt_nome_servizio);
                // helper chooses among the Italian, English and German names.
                txt_nome_servizio.setText(helper.getAvailableServiceName(json_result.getString("NomeServizio"), json_result.getString("NomeServizioEn"), json_result.getString("NomeServizioDe")));
                ImageView img_servizio = (ImageView) nuovoServizio.findViewById(R.id.img_servizio);
                // The image URL template has its "{id}" placeholder replaced by idServizio.
                // Picasso shows the placeholder drawable until the image loads.
                String url_img_servizio = Constants.WS.IMAGE_SERVIZIO.replace("{id}", json_result.getString("idServizio"));
                Picasso.with(ActServizi.this)
                        .load(url_img_servizio)
                        .placeholder(R.drawable.no_image_servizi)
                        .into(img_servizio);

                final ImageView img_cuore = (ImageView) nuovoServizio.findViewById(R.id.img_cuore);
                boolean in_wish_list = json_result.getBoolean("InWishList");
                // The wishlist heart works only for a logged-in user. Its tag holds the state and
                // the service id, for example "1-42" for an item already in the wishlist.
                if(!helper.getIdUtente(ActServizi.this).equals("")) {

                    if(in_wish_list) {
                        img_cuore.setImageDrawable(ContextCompat.getDrawable(ActServizi.this, R.drawable.img_preferito));
                    }
                    else {
                        img_cuore.setImageDrawable(ContextCompat.getDrawable(ActServizi.this, R.drawable.img_preferito_no));
                    }


                    img_cuore.setTag((in_wish_list ? '1' : '0')+"-"+json_result.getString("idServizio"));

                    img_cuore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The state is read back from the tag rather than from the JSON, so
                            // repeated taps keep toggling from the last shown state.
                            String[] tag = ((String) v.getTag()).split("-");

                            boolean in_wish_list = tag[0].equals("1");

                            String id_servizio = tag[1];

                            if(in_wish_list) {
                                img_cuore.setImageDrawable(ContextCompat.getDrawable(ActServizi.this, R.drawable.img_preferito_no));
                            }
                            else {
                                img_cuore.setImageDrawable(ContextCompat.getDrawable(ActServizi.this, R.drawable.img_preferito));
                            }

                            // The icon and the tag are flipped before the POST is sent, and the UI
                            // is not changed again when the request succeeds or fails.
                            v.setTag((in_wish_list ? '0' : '1')+"-"+id_servizio);

                            setWishList(id_servizio);
                        }
                    });
                }
                else if(!helper.getCardCode(ActServizi.this).equals("")) {
                    // A card holder who is not logged in gets a clickable heart that does nothing.
                    img_cuore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }

                ImageView type_top_comments = (ImageView) nuovoServizio.findViewById(R.id.type_top_comments);
                TextView txt_top_comments = (TextView) nuovoServizio.findViewById(R.id.txt_top_comments);

                type_top_comments.setVisibility(View.GONE);
                txt_top_comments.setVisibility(View.GONE);

                // The comment badge and count appear only when nComments is positive. Both views
                // carry the service JSON so that a tap opens its comments.
                if(json_result.getInt("nComments") > 0) {
                    type_top_comments.setTag(json_result);
                    txt_top_comments.setTag(json_result);

                    type_top_comments.setVisibility(View.VISIBLE);
                    txt_top_comments.setVisibility(View.VISIBLE);

                    type_top_comments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject json_result = (JSONObject) v.getTag();
                            goToServizioComments(json_result);
                        }
                    });
                    txt_top_comments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject json_result = (JSONObject) v.getTag();
                            goToServizioComments(json_result);
                        }
                    });


                    txt_top_comments.setText(json_result.getInt("nComments")+"");
                }

                RelativeLayout rel_top_blue = (RelativeLayout) nuovoServizio.findViewById(R.id.rel_top_blue);
                TextView txt_top_blue_n = (TextView) nuovoServizio.findViewById(R.id.txt_top_blue_n);
                ImageView img_top_blue_check = (ImageView) nuovoServizio.findViewById(R.id.img_top_blue_check);

                int nfruiti = json_result.getInt("IngressiFruiti");
                // The used-entries count is shown as 0 when the card is not currently valid and no
                // user is logged in.
                if(!helper.isCardInCorsoDiValidita(ActServizi.this) && helper.getIdUtente(ActServizi.this).equals("")) {
                    nfruiti = 0;
                }

                // 0 entries hides the badge, 1 shows a check mark, and 2 or more show the number,
                // for example "3".
                if(nfruiti == 0) { //NO INGRESSI
                    rel_top_blue.setVisibility(View.GONE);
                }
                else if(nfruiti == 1) { //1 INGRESSO
                    rel_top_blue.setVisibility(View.VISIBLE);
                    txt_top_blue_n.setVisibility(View.GONE);
                    img_top_blue_check.setVisibility(View.VISIBLE);
                }
                else { // PIU DI 1 INGRESSO
                    rel_top_blue.setVisibility(View.VISIBLE);
                    txt_top_blue_n.setVisibility(View.VISIBLE);
                    img_top_blue_check.setVisibility(View.GONE);
                    txt_top_blue_n.setText(nfruiti + "");
                }


                final RelativeLayout rel_servizio = (RelativeLayout) nuovoServizio.findViewById(R.id.rel_servizio);


                ImageView type_top_2 = (ImageView) nuovoServizio.findViewById(R.id.type_top_2);
                // The "bookable" badge is left out in the bookable mode, where every item is
                // already bookable.
                if(json_result.getInt("Prenotabile") == 1 && su_prenotazione != 1) {
                    type_top_2.setImageDrawable(ContextCompat.getDrawable(ActServizi.this, R.drawable.leg_su_prenotazione));
                }
                else {
                    type_top_2.setVisibility(View.GONE);
                }
                ImageView type_top_3 = (ImageView) nuovoServizio.findViewById(R.id.type_top_3);
                if(json_result.getInt("Attributo") == 1) {
                    type_top_3.setImageDrawable(ContextCompat.getDrawable(ActServizi.this, R.drawable.leg_tariffa_scontata));
                }
                else {
                    type_top_3.setVisibility(View.GONE);
                }

                View overlay = null;
                ImageView sfumatura = null;

                overlay = rel_servizio.findViewById(R.id.overlay);
                sfumatura = (ImageView) rel_servizio.findViewById(R.id.sfumatura);


                // Unavailable services get the overlay and a saturation-0 colour filter, which
                // turns the image grayscale.
                if(!json_result.getBoolean("AttualmenteDisponibile")) {

                    overlay.setVisibility(View.VISIBLE);

                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);  //0 means grayscale

                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                    img_servizio.setColorFilter(cf);
                }

                float dp = 5f;
                // Converts 5 dp to pixels. At density 3 this gives 15 px, which is used as the
                // margin on each side.
                float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

                int margin = (int) fpixels;

                // Example: a 1080 px width at density 3 gives height 540 - 30 = 510. With width 0,
                // weight 1 and 15 px margins, each of the two tiles is (1080 - 60) / 2 = 510 wide,
                // so the tiles are square.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) ((width / 2) - (fpixels * 2)), 1);
                params.setMargins(margin, margin, margin, margin);
                rel_servizio.setLayoutParams(params);

                // listener over the whole item
                rel_servizio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            boolean can_open = json_result.getBoolean("CanOpenDetail");

                            // Tiles whose CanOpenDetail is false do nothing on tap.
                            if(can_open) {
                                Intent intent = new Intent(getApplicationContext(), ActServizioDettaglio.class);
                                // NEW_TASK is needed because the detail screen is started from the
                                // application context, not from this activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("id_servizio", json_result.getString("idServizio"));
                                intent.putExtra("IngressiFruiti", json_result.getInt("IngressiFruiti"));
                                intent.putExtra("PassaggiConsentiti", json_result.getInt("PassaggiConsentiti"));
                                intent.putExtra("details_from", servizi_title);
                                intent.putExtra("su_prenotazione", su_prenotazione);
                                intent.putExtra("prenotati", prenotati);
                                getApplicationContext().startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });


                // Only the rel_servizio view is added to the row, not the inflated root.
                llNew.addView(rel_servizio);

                // count equals the item index, because it moves with n_servizi_added. A row is
                // therefore attached after its second tile, or after the page's last tile if that
                // one is alone. For example, 5 items give rows {0,1}, {2,3} and {4}.
                if (count % 2 == 1 || count == end_index - 1) {
                    // segue una nuova riga
                    lin_servizi.addView(llNew);
                }

                count++;

                n_servizi_added++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Also reached after a parse error, so the dialog never stays open after a drawn or failed
        // pass.
        loading.hide();
    }

    /**
     * POSTs the service id and the login id to the wishlist edit endpoint, which the caller uses
     * to toggle the item. In the wishlist mode a success finishes this screen and reopens it, so
     * the list reloads without the changed item.
     */
    public void setWishList(String id_servizio) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("idServizio", id_servizio);
        params.put("idLogin", ""+helper.getIdUtente(ActServizi.this));

        new WRequest(ActServizi.this)
                .setUrl(Constants.WS.WISHLIST_EDIT)
                .setMethod(Request.Method.POST)
                .setParams(params)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i("aaauoi", result);
                        if(is_wishlist) {
                            finish();
                            Intent intent = new Intent(ActServizi.this, ActServizi.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("is_wishlist", true);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onFailure(String result) {

                    }
                });
    }

    public void goToLogin() {
    }

    /**
     * Same as the tile tap, but also passes show_comments=true so the detail screen opens on the
     * comments.
     */
    public void goToServizioComments(JSONObject json_result) {
        try {
            boolean can_open = json_result.getBoolean("CanOpenDetail");

            if(can_open) {
                Intent intent = new Intent(getApplicationContext(), ActServizioDettaglio.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id_servizio", json_result.getString("idServizio"));
                intent.putExtra("IngressiFruiti", json_result.getInt("IngressiFruiti"));
                intent.putExtra("PassaggiConsentiti", json_result.getInt("PassaggiConsentiti"));
                intent.putExtra("details_from", servizi_title);
                intent.putExtra("su_prenotazione", su_prenotazione);
                intent.putExtra("prenotati", prenotati);
                intent.putExtra("show_comments", true);
                getApplicationContext().startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Close the drawer if it's open;
        // otherwise, behave normally.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        else {
            super.onBackPressed();
        }

    }

    /**
     * Loads the filter categories and turns each one into a FilterTags item with id, localized
     * name and type. The booked mode replaces the whole URL, including any soloprenotabili
     * parameter.
     */
    private void getTags() {
        String link = "";

        if(helper.getCardCode(ActServizi.this).equals("")) {
            link = Constants.WS.CATEGORIE_SERVIZI_NO_CARD;
        } else {
            link = Constants.WS.CATEGORIE_SERVIZI_CARD+helper.getCardCode(ActServizi.this);
        }

        if(su_prenotazione == 1) {
            link += "&soloprenotabili=true";
        }

        if(prenotati == 1) {
            link = Constants.WS.EVENTI_PRENOTATI;
        }

        new WRequest(ActServizi.this)
                .setUrl(link)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            JSONArray jsonArrayCategories = new JSONArray(result);
                            // The raw category array is saved through helper before the items are
                            // built.
                            helper.saveCategorie(jsonArrayCategories, context);

                            filterItems = new ArrayList<FilterTags.FilterItem>();
                            // set tags
                            for(int i = 0; i < jsonArrayCategories.length(); i++) {
                                JSONObject jsonObject = jsonArrayCategories.getJSONObject(i);

                                int id_category = jsonObject.getInt("idRgp");
                                String name_category = jsonObject.getString("RgpOffertaTuristica");

                                // English and German names are chosen only for the exact codes
                                // "en-US" and "de-DE"; any other language keeps the Italian name.
                                if(translator.getLanguage().equals("en-US")) {
                                    name_category = jsonObject.getString("RgpOffertaTuristicaEn");
                                }
                                if(translator.getLanguage().equals("de-DE")) {
                                    name_category = jsonObject.getString("RgpOffertaTuristicaDe");
                                }

                                int id_tipo_categoria = jsonObject.getInt("idTipo");

                                FilterTags.FilterItem filterItem = new FilterTags.FilterItem(id_category, name_category, id_tipo_categoria);
                                filterItems.add(filterItem);
                            }
                            filterTags.addItems(filterItems);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // On failure the filter box keeps no categories from this request.
                    @Override
                    public void onFailure(String result) {
                    }
                });
    }

    /**
     * Opens the map with the same selections as the list: comma-joined tag ids (empty when
     * filterTags is still null), the compatible-dates flag as 0 or 1, the raw search text and the
     * mode flags.
     */
    public void goToMap(View v) {
        String filter_string = "";

        if(filterTags != null) {
            ArrayList<Integer> selectedItemsIds = filterTags.getSelectedItemsIds();

            for (int i = 0; i < selectedItemsIds.size(); i++) {
                filter_string += selectedItemsIds.get(i);

                if (i < selectedItemsIds.size() - 1) {
                    filter_string += ",";
                }
            }
        }


        int date_compatibili = 0;

        // The checkbox is read only in the bookable mode, matching getServizi.
        if(su_prenotazione == 1) {
            AppCompatCheckBox ckb_filter_servizi_compatibili = (AppCompatCheckBox) findViewById(R.id.ckb_filter_servizi_compatibili);
            if (ckb_filter_servizi_compatibili.isChecked()) {
                date_compatibili = 1;
            }
        }

        EditText edt_search_text = (EditText) findViewById(R.id.edt_search_text);


        Log.e("fjnsdksdnjkdsfjkn", "asbjdskjnsdkbjsdfjk "+servizi_ids);

        Intent intent = new Intent(v.getContext(), ActMappaServizi.class);
        intent.putExtra("servizi_ids", filter_string);
        intent.putExtra("date_compatibili", date_compatibili);
        // The search text is passed as typed, without the Uri.encode applied in getServizi.
        intent.putExtra("servizi_string", edt_search_text.getText().toString());
        intent.putExtra("su_prenotazione", su_prenotazione);
        intent.putExtra("prenotati", prenotati);
        intent.putExtra("is_wishlist", is_wishlist);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void goToMain(View v) {
        Intent intent = new Intent(ActServizi.this, ActMain.class);
        // CLEAR_TOP returns to an existing main screen and removes any activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    public void showMenu(View v) {
        // Opens the drawer that onBackPressed closes.
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void showHideLegenda(View v) {
    }
}
