/*
 * Collects the details still needed to complete a guest card, a user profile or both, posts them
 * to a web service, and on success stores the returned identifiers and restarts the app at the
 * card login screen. onCreate reads the card code, mail, token, login id and a mode string from
 * the intent, shows the card form, the user form or both for that mode, and starts GET requests
 * that fill the nation, province and region spinners and, outside user mode, the adult and minor
 * count spinners. Selection listeners show or hide the province, region and child-age spinners and
 * reset the hidden ones to their blank first entry. invia validates the visible fields against the
 * id arrays filled by those requests, checking the province and region arrays for null before
 * indexing them, then picks one of three endpoints and sends a single POST. The id arrays stay
 * null until their request succeeds, and every list keeps a blank entry with id 0 at position 0
 * that invia reads as "nothing chosen".
 */
package com.evvitia.guestcard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.MainLeftDrawerMenu;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WStringResult;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Screen that completes a card and/or a user; its state lives in the fields below, filled once in
 * onCreate and by the asynchronous request callbacks, and read when invia is called.
 */
public class ActCompletamentoCardUtente extends PortraitActivity {


    /**
     * Side drawer, kept so that the back key and showMenu can close or open it.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Instance helper used for the offline dialog, the font on the title and for saving the
     * identifiers returned by a successful submission.
     */
    Helper helper;
    Context context;
    Spinner spinner_nazione;
    Spinner spinner_provincia;
    Spinner spinner_regione;
    /**
     * A spinner despite the name: entry 0 is blank and entry k reads "k", so the selected position
     * is the number of adults that invia sends.
     */
    Spinner edt_adulti;
    /**
     * Number of minors, read the same way by position; it decides how many of the nine age
     * spinners are shown and checked.
     */
    Spinner spinner_figli;
    /**
     * Age of the first minor; positions 1 to 17 hold the ages "1" to "17", so the position is the
     * age itself.
     */
    Spinner spinner_figlio1;
    Spinner spinner_figlio2;
    Spinner spinner_figlio3;
    Spinner spinner_figlio4;
    Spinner spinner_figlio5;
    Spinner spinner_figlio6;
    Spinner spinner_figlio7;
    Spinner spinner_figlio8;
    Spinner spinner_figlio9;

    EditText edt_nome;
    EditText edt_cognome;
    EditText edt_ncel;
    CheckBox chk_privacy_obbligatorio;
    CheckBox chk_privacy_facoltativo;

    /**
     * The nine age spinners in order, so that index k is the age of minor k+1 and both the count
     * listener and invia can loop over them by position.
     */
    private Spinner[] spinners_figli;

    /**
     * Supplies the label texts, the privacy page address, the error messages and the short
     * language code appended to every submit endpoint.
     */
    private Translator translator = null;

    /**
     * Display names of the nations, parallel to ids_nazioni; index 0 is a blank entry.
     */
    private String[] nazioni;
    /**
     * Nation ids by spinner position, with 0 at position 0; null until the nation request
     * succeeds.
     */
    private int[] ids_nazioni;

    /**
     * Province names from idComune/NomeComune pairs, parallel to ids_provincie, blank at position
     * 0.
     */
    private String[] provincie;
    /**
     * Province ids by spinner position, 0 at position 0; null until its request succeeds.
     */
    private int[] ids_provincie;

    /**
     * Region names from idLand/NomeLand pairs, parallel to ids_regioni, blank at position 0.
     */
    private String[] regioni;
    /**
     * Region ids by spinner position, 0 at position 0; null until its request succeeds.
     */
    private int[] ids_regioni;

    /**
     * Mail, card code, token and login id come from the intent; the token goes into the request
     * headers and all four go into the posted parameters.
     */
    private String mail = "";
    private String code = "";
    private String token = "";
    private String idutente = "";

    /**
     * Mode string: "card" shows only the card form, "user" only the user and privacy forms, and
     * any other value shows all three and posts to a third endpoint.
     */
    private String tipo = "";

    /**
     * Labels shown and hidden together with the province, region and child-age spinners.
     */
    TextView txt_provincia, txt_regione, txt_eta_figli;


    /**
     * Adds nothing to the superclass behaviour.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * The back key first closes the drawer if it is open; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Reads the intent, builds the view, wires the listeners and starts the four list requests;
     * the spinner arrays and adapters are filled later, when those requests answer.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get tracker.
        ((App) getApplication()).getDefaultTracker();

        // This context is shared by the request callbacks, adapters and dialogs below. It is this
        // instance.
        context = this;

        // Each extra defaults to an empty string when absent, so the mode checks and the request
        // parameters get "" instead of a missing value.
        code = "";
        if(getIntent().hasExtra("code")){
            code = getIntent().getStringExtra("code");
        }

        mail = "";
        if(getIntent().hasExtra("mail")){
            mail = getIntent().getStringExtra("mail");
        }

        token = "";
        if(getIntent().hasExtra("token")){
            token = getIntent().getStringExtra("token");
        }

        idutente = "";
        if(getIntent().hasExtra("idlogin")){
            idutente = getIntent().getStringExtra("idlogin");
        }

        // With no "tipo" extra the screen runs in card mode: only the card form shows and the card
        // detail is requested.
        tipo = "card";
        if(getIntent().hasExtra("tipo")){
            tipo = getIntent().getStringExtra("tipo");
        }








        helper = new Helper(this);

        // The layout must be set before any findViewById call below, which would otherwise return
        // null.
        setContentView(R.layout.activity_act_completamento_card_utente);

        Button btn_invia   = (Button)findViewById(R.id.btn_invia);
        // Puts the initial focus on the send button rather than on the first text field.
        btn_invia.requestFocus();

        ImageView btn_right = (ImageView) findViewById(R.id.btn_right);
        btn_right.setVisibility(View.GONE);

        // Binds each label, checkbox and button to a translation key so its text follows the app
        // language.
        translator = new Translator(this);
        translator.set(findViewById(R.id.txt_nazione), "nazione", true);
        translator.set(findViewById(R.id.txt_regione), "regione", true);
        translator.set(findViewById(R.id.txt_provincia), "provincia", true);
        translator.set(findViewById(R.id.txt_adulti), "adulti", true);
        translator.set(findViewById(R.id.txt_figli), "minori", true);
        translator.set(findViewById(R.id.txt_eta_figli), "etaMinori", true);
        translator.set(findViewById(R.id.txt_nome), "nome", true);
        translator.set(findViewById(R.id.txt_cognome), "cognome", true);
        translator.set(findViewById(R.id.txt_ncell), "num_cell", true);
        translator.set(findViewById(R.id.txt_email), "email", true);
        translator.set(findViewById(R.id.txt_privacy), "privacyDescription", true);
        translator.set(findViewById(R.id.chk_privacy_obbligatorio), "checkboxPrivacyObbligatorio", true);
        translator.set(findViewById(R.id.chk_privacy_facoltativo), "checkboxPrivacyFacoltativo", true);
        translator.set(findViewById(R.id.btn_invia), "invia", true);


        translator.set(findViewById(R.id.txt_completamento_card), "completa_user", true);

        // The privacy description is underlined and clickable; it opens the same dialog that
        // showPrivacy builds.
        TextView txtPrivacy = (TextView)findViewById(R.id.txt_privacy);
        txtPrivacy.setPaintFlags(txtPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(translator.get("privacy", false));

                int pixels2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources()
                        .getDisplayMetrics());

                // The page address is itself a translation, so the privacy text loaded matches the
                // current language.
                final WebView webView = new WebView(context);
                webView.loadUrl(translator.get("leggiPrivacyUrl", false));

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);




                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewParams.setMargins(0, 0, 0, 0);

                LinearLayout.LayoutParams paramsNumber = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsNumber.setMargins(0, 0, 0, 0);

                webView.setLayoutParams(viewParams);


                linearLayout.addView(webView);

                dialogBuilder.setView(linearLayout);

                dialogBuilder.setCancelable(false);


                dialogBuilder.setCancelable(true);
                // The builder's OK handler does nothing; the button's real click handler is
                // attached in onShow below.
                dialogBuilder.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //pass
                            }
                        });



                final AlertDialog dialog_leggi_card = dialogBuilder.create();
                // getButton only returns the button once the dialog has been created, so the
                // handler that cancels the dialog is installed when it is shown.
                dialog_leggi_card.setOnShowListener( new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(final DialogInterface dialog) {


                        Button b = dialog_leggi_card.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                    }

                });

                // Asks the dialog window to show the soft keyboard when it opens.
                dialog_leggi_card.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


                dialog_leggi_card.show();

            }
        });

        spinner_nazione = (Spinner)findViewById(R.id.edt_nazione);

        txt_provincia = (TextView)findViewById(R.id.txt_provincia);
        spinner_provincia = (Spinner)findViewById(R.id.edt_provincia);

        txt_regione = (TextView)findViewById(R.id.txt_regione);
        spinner_regione = (Spinner)findViewById(R.id.edt_regione);

        edt_adulti = (Spinner)findViewById(R.id.edt_adulti);

        txt_eta_figli = (TextView)findViewById(R.id.txt_eta_figli);

        spinner_figli = (Spinner)findViewById(R.id.edt_figli);
        spinner_figlio1 = (Spinner)findViewById(R.id.edt_figlio1);
        spinner_figlio2 = (Spinner)findViewById(R.id.edt_figlio2);
        spinner_figlio3 = (Spinner)findViewById(R.id.edt_figlio3);
        spinner_figlio4 = (Spinner)findViewById(R.id.edt_figlio4);
        spinner_figlio5 = (Spinner)findViewById(R.id.edt_figlio5);
        spinner_figlio6 = (Spinner)findViewById(R.id.edt_figlio6);
        spinner_figlio7 = (Spinner)findViewById(R.id.edt_figlio7);
        spinner_figlio8 = (Spinner)findViewById(R.id.edt_figlio8);
        spinner_figlio9 = (Spinner)findViewById(R.id.edt_figlio9);


        edt_nome = (EditText)findViewById(R.id.edt_nome);
        edt_cognome = (EditText)findViewById(R.id.edt_cognome);
        edt_ncel = (EditText)findViewById(R.id.edt_ncel);
        chk_privacy_obbligatorio = (CheckBox)findViewById(R.id.chk_privacy_obbligatorio);
        chk_privacy_facoltativo = (CheckBox)findViewById(R.id.chk_privacy_facoltativo);



        // Gathers the nine age spinners in display order so they can be indexed by the minor
        // count.
        spinners_figli = new Spinner[9];
        spinners_figli[0] = spinner_figlio1;
        spinners_figli[1] = spinner_figlio2;
        spinners_figli[2] = spinner_figlio3;
        spinners_figli[3] = spinner_figlio4;
        spinners_figli[4] = spinner_figlio5;
        spinners_figli[5] = spinner_figlio6;
        spinners_figli[6] = spinner_figlio7;
        spinners_figli[7] = spinner_figlio8;
        spinners_figli[8] = spinner_figlio9;


        // Shows the province picker only for nation id 113 and the region picker only for nation
        // id 70, hiding both for any other nation.
        spinner_nazione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // The position indexes ids_nazioni, which is filled before the adapter is set, so
                // it is not null here.
                if(ids_nazioni[pos]==113){

                    txt_provincia.setVisibility(View.VISIBLE);
                    spinner_provincia.setVisibility(View.VISIBLE);
                    txt_regione.setVisibility(View.GONE);
                    spinner_regione.setVisibility(View.GONE);
                    // The hidden picker is reset to its blank entry so that invia reads id 0 for
                    // it; for example switching from id 70 to id 113 after picking a region drops
                    // that region.
                    spinner_regione.setSelection(0);
                }

                else if(ids_nazioni[pos]==70){
                    txt_provincia.setVisibility(View.GONE);
                    spinner_provincia.setVisibility(View.GONE);
                    txt_regione.setVisibility(View.VISIBLE);
                    spinner_regione.setVisibility(View.VISIBLE);
                    spinner_provincia.setSelection(0);
                }

                else {
                    txt_provincia.setVisibility(View.GONE);
                    spinner_provincia.setVisibility(View.GONE);
                    txt_regione.setVisibility(View.GONE);
                    spinner_regione.setVisibility(View.GONE);
                    spinner_provincia.setSelection(0);
                    spinner_regione.setSelection(0);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Shows the label and the first i age spinners for a count of i, and resets and hides the
        // rest.
        spinner_figli.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if(i!=0){
                    txt_eta_figli.setVisibility(View.VISIBLE);

                    // For i = 3, spinners_figli[0] to [2] become visible and [3] to [8] are reset
                    // to blank and hidden.
                    for (int index=0; index<i; index++){
                        spinners_figli[index].setVisibility(View.VISIBLE);
                    }
                    for (int index=i; index<spinners_figli.length; index++){

                        // Resetting keeps a hidden spinner from carrying an old age if the count
                        // is raised again later.
                        spinners_figli[index].setSelection(0);
                        spinners_figli[index].setVisibility(View.GONE);
                    }
                }
                else{
                    // A count of 0 hides the age label and every age spinner.
                    txt_eta_figli.setVisibility(View.GONE);
                    for (int index=0; index<spinners_figli.length; index++){

                        spinners_figli[index].setSelection(0);
                        spinners_figli[index].setVisibility(View.GONE);
                    }
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        LinearLayout form_card = (LinearLayout)findViewById(R.id.form_completamento_card);
        LinearLayout form_utente = (LinearLayout)findViewById(R.id.form_completamento_utente);
        LinearLayout form_privacy = (LinearLayout)findViewById(R.id.form_privacy);

        // Picks which of the three form sections are visible from the mode; the same mode later
        // decides which checks invia runs.
        if(tipo.equals("card")){
            form_card.setVisibility(View.VISIBLE);
            form_utente.setVisibility(View.GONE);
            form_privacy.setVisibility(View.GONE);
        }
        else if(tipo.equals("user")){
            form_card.setVisibility(View.GONE);
            form_utente.setVisibility(View.VISIBLE);
            form_privacy.setVisibility(View.VISIBLE);

        }
        else{
            form_card.setVisibility(View.VISIBLE);
            form_utente.setVisibility(View.VISIBLE);
            form_privacy.setVisibility(View.VISIBLE);
        }


        // The card detail is fetched in card and combined modes; in user mode the card form is
        // hidden and invia skips its checks, so the request is not needed.
        if(!tipo.equals("user")) {
            // The card code is appended to the detail address and the token is sent as a request
            // header.
            final String link = Constants.WS.PRE_EMIT_CODE_DETAIL + code;
            Map<String, String> params = new HashMap<>();
            new WRequest(context)
                    .setUrl(link)
                    .setParams(params)
                    .setHeaders(token)
                    .setMethod(Request.Method.GET)
                    .execute(new WStringResult() {
                        @Override
                        public void onSuccess(String result) {

                            Log.i("ksdafdsiu", link);
                            Log.i("ksdafdsiu", result);

                            JsonParser parser = new JsonParser();

                            JsonObject jsonObjectEvent = parser.parse(result).getAsJsonObject();
                            JsonObject translations = translator.getTranslation();


                            // Only the part before "T" is kept, so a value shaped
                            // yyyy-MM-ddThh:mm:ss is parsed as yyyy-MM-dd and shown as dd/MM/yyyy.
                            String[] ar_data_inizio_validita = jsonObjectEvent.get("DataInizioValidita").getAsString().split("T");
                            String[] ar_data_scadenza = jsonObjectEvent.get("ScadenzaAssolutaCard").getAsString().split("T");
                            String data_inizio_validita = "";
                            String data_scadenza = "";
                            SimpleDateFormat ft1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            SimpleDateFormat ft2 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            // If either date fails to parse, the stack trace is printed and both
                            // strings stay empty, so the period line shows only the separator.
                            try {
                                Date d_data_inizio_validita = ft1.parse(ar_data_inizio_validita[0]);
                                Date d_data_scadenza = ft1.parse(ar_data_scadenza[0]);

                                data_inizio_validita = ft2.format(d_data_inizio_validita);
                                data_scadenza = ft2.format(d_data_scadenza);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            Log.i("ksdafdsiu", "asdnoisd " + translations.get("tipologiaCard").getAsString() + ": " + jsonObjectEvent.get("TipologiaCard").getAsString());

                            ((JustifiedTextView) findViewById(R.id.txt_tipologia_card)).setText(translations.get("tipologiaCard").getAsString() + ": " + jsonObjectEvent.get("TipologiaCard").getAsString());
                            ((JustifiedTextView) findViewById(R.id.txt_periodo)).setText(translations.get("periodo").getAsString() + ": " + data_inizio_validita + " - " + data_scadenza);
                            ((JustifiedTextView) findViewById(R.id.txt_numero_totale)).setText((translations.get("numeroTotaleOspiti").getAsString()).replace("{maxpersone}", jsonObjectEvent.get("MaxPersone").getAsString()));

                            // The minor count spinner gets MaxPersone entries: a blank, then "1"
                            // to MaxPersone-1; for MaxPersone = 4 this gives "", "1", "2", "3".
                            String[] values = new String[jsonObjectEvent.get("MaxPersone").getAsInt()];
                            values[0] = "";
                            for (int i = 0; i < jsonObjectEvent.get("MaxPersone").getAsInt() - 1; i++) {
                                values[i + 1] = i + 1 + "";
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                    ActCompletamentoCardUtente.this,
                                    android.R.layout.simple_spinner_item,
                                    values);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            spinner_figli.setAdapter(adapter);


                            // The adult count spinner gets MaxPersone+1 entries, a blank then "1"
                            // to MaxPersone; for MaxPersone = 4 this gives "", "1" to "4", so
                            // position equals the count.
                            String[] values_adulti = new String[jsonObjectEvent.get("MaxPersone").getAsInt() + 1];
                            values_adulti[0] = "";
                            for (int i = 0; i < jsonObjectEvent.get("MaxPersone").getAsInt(); i++) {
                                values_adulti[i + 1] = i + 1 + "";
                            }
                            adapter = new ArrayAdapter<String>(
                                    ActCompletamentoCardUtente.this,
                                    android.R.layout.simple_spinner_item,
                                    values_adulti);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            edt_adulti.setAdapter(adapter);

                        }

                        @Override
                        public void onFailure(String message) {
                            // Any failure of the detail request only shows the translated server
                            // error; the count spinners then stay without entries.
                            Helper.showAlertDialog(context, translator.get("errore_server", false));
                        }
                    });
        }

        TextView txt_action_title   = (TextView)findViewById(R.id.txt_action_title);
        txt_action_title.setText("Trentino Guest Card");

        // Applies the helper's font to the header title.
        helper.applyFontSoho(txt_action_title, this);


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        LinearLayout mDrawerList = (LinearLayout) findViewById(R.id.linear_drawer);
        // Hands the drawer list and the translator to MainLeftDrawerMenu, which receives this
        // activity as well.
        MainLeftDrawerMenu main_left_drawer_menu = new MainLeftDrawerMenu(this, mDrawerList, translator);


        // The nation list is requested without headers and in every mode, even when the card form
        // holding it is hidden.
        new WRequest(context)
                .setUrl(Constants.WS.GET_NAZIONI)
                .setMethod(Request.Method.GET)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i("naz", Constants.WS.GET_NAZIONI);
                        Log.i("naz", result);

                        JsonParser parser = new JsonParser();

                        JsonArray jsonArrayNazioni = parser.parse(result).getAsJsonArray();
                        // Both arrays are one longer than the reply so that slot 0 holds the blank
                        // entry with id 0, which invia treats as no nation chosen.
                        ids_nazioni = new int[jsonArrayNazioni.size()+1];
                        nazioni = new String[jsonArrayNazioni.size()+1];
                        ids_nazioni[0] = 0;
                        nazioni[0] = "";
                        for (int i=0; i<jsonArrayNazioni.size(); i++){
                            JsonObject jsonObjectNazione = jsonArrayNazioni.get(i).getAsJsonObject();
                            ids_nazioni[i+1] = jsonObjectNazione.get("idNazione").getAsInt();
                            // Names are shown with the first letter upper case and the rest lower
                            // case, so "NAME" becomes "Name".
                            nazioni[i+1] = jsonObjectNazione.get("NomeNazione").getAsString().substring(0,1).toUpperCase()+jsonObjectNazione.get("NomeNazione").getAsString().substring(1).toLowerCase();
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                ActCompletamentoCardUtente.this,
                                android.R.layout.simple_spinner_item,
                                nazioni);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // The adapter is set only after both arrays are complete, so the nation
                        // listener can index ids_nazioni by any position it receives.
                        spinner_nazione.setAdapter(adapter);

                    }

                    @Override
                    public void onFailure(String message) {
                        Helper.showAlertDialog(context, translator.get("errore_server", false));
                    }
                });


        // Provinces follow the same pattern as nations: ids from idComune, names from NomeComune,
        // and a blank slot 0 with id 0.
        new WRequest(context)
                .setUrl(Constants.WS.GET_PROVINCIE)
                .setMethod(Request.Method.GET)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i("naz", Constants.WS.GET_PROVINCIE);
                        Log.i("naz", result);

                        JsonParser parser = new JsonParser();

                        JsonArray jsonArrayNazioni = parser.parse(result).getAsJsonArray();
                        ids_provincie = new int[jsonArrayNazioni.size()+1];
                        provincie = new String[jsonArrayNazioni.size()+1];
                        ids_provincie[0] = 0;
                        provincie[0] = "";
                        for (int i=0; i<jsonArrayNazioni.size(); i++){
                            JsonObject jsonObjectNazione = jsonArrayNazioni.get(i).getAsJsonObject();
                            ids_provincie[i+1] = jsonObjectNazione.get("idComune").getAsInt();
                            provincie[i+1] = jsonObjectNazione.get("NomeComune").getAsString();
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                ActCompletamentoCardUtente.this,
                                android.R.layout.simple_spinner_item,
                                provincie);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // The province spinner stays hidden until the nation listener picks nation
                        // id 113.
                        spinner_provincia.setAdapter(adapter);

                    }

                    @Override
                    public void onFailure(String message) {
                        Helper.showAlertDialog(context, translator.get("errore_server", false));
                    }
                });

        // Regions follow the same pattern: ids from idLand, names from NomeLand, and a blank slot
        // 0 with id 0.
        new WRequest(context)
                .setUrl(Constants.WS.GET_REGIONI)
                .setMethod(Request.Method.GET)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i("naz", Constants.WS.GET_REGIONI);
                        Log.i("naz", result);

                        JsonParser parser = new JsonParser();

                        JsonArray jsonArrayNazioni = parser.parse(result).getAsJsonArray();
                        ids_regioni = new int[jsonArrayNazioni.size()+1];
                        regioni = new String[jsonArrayNazioni.size()+1];
                        ids_regioni[0] = 0;
                        regioni[0] = "";
                        for (int i=0; i<jsonArrayNazioni.size(); i++){
                            JsonObject jsonObjectNazione = jsonArrayNazioni.get(i).getAsJsonObject();
                            ids_regioni[i+1] = jsonObjectNazione.get("idLand").getAsInt();
                            regioni[i+1] = jsonObjectNazione.get("NomeLand").getAsString();
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                ActCompletamentoCardUtente.this,
                                android.R.layout.simple_spinner_item,
                                regioni);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // The region spinner stays hidden until the nation listener picks nation
                        // id 70.
                        spinner_regione.setAdapter(adapter);

                    }

                    @Override
                    public void onFailure(String message) {
                        Helper.showAlertDialog(context, translator.get("errore_server", false));
                    }
                });

        // Each of the nine age spinners gets its own adapter listing a blank and "1" to "17", so
        // the selected position is the age; choosing "5" gives position 5.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                new String[] {"","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_figlio1.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                new String[] {"","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_figlio2.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                new String[] {"","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_figlio3.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                new String[] {"","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_figlio4.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                new String[] {"","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_figlio5.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                new String[] {"","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_figlio6.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                new String[] {"","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_figlio7.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                new String[] {"","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_figlio8.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                new String[] {"","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_figlio9.setAdapter(adapter);


    }

    /**
     * Checks online status, then the user fields unless in card mode, then the card fields unless
     * in user mode, builds the parameters and endpoint, and posts them; any failed check shows a
     * warning and sends nothing.
     */
    public void invia( final View v ){

        // When offline, the no-connection dialog is shown and nothing is validated or sent.
        if(Helper.isOnline(v.getContext()) == false) {
            helper.showNoIntenetDialog(false);
            return;
        }

        // Default endpoint for card mode; the short language code is appended to each endpoint
        // used here.
        String link = Constants.WS.PROCESS_STATUS3 + translator.getShortLanguage();

        Map<String, String> params = new HashMap<>();

        // User checks run in user and combined modes, in the order name, surname, mandatory
        // privacy, and stop at the first one that fails.
        if(!tipo.equals("card")){
            // The name is trimmed, so a name made only of spaces counts as missing.
            if (edt_nome.getText().toString().trim().equals("")){
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
                builder.setTitle(translator.get("avviso", false));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(translator.get("inserisci_nome", false)).setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            // The surname is trimmed and checked the same way as the name.
            if (edt_cognome.getText().toString().trim().equals("")){
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
                builder.setTitle(translator.get("avviso", false));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(translator.get("inserisci_cognome", false)).setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            // The mandatory privacy box must be ticked; the optional one is only reported.
            if (!chk_privacy_obbligatorio.isChecked()){
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
                builder.setTitle(translator.get("avviso", false));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(translator.get("accettare_privacy", false)).setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            // User mode posts to this endpoint; in combined mode the link is replaced again
            // further down.
            link = Constants.WS.PROCESS_STATUS5 + translator.getShortLanguage();
            params.put("Code", code);
            params.put("idLogin", idutente);
            params.put("Nome", edt_nome.getText().toString().trim());
            params.put("Cognome", edt_cognome.getText().toString().trim());
            // The phone number is sent trimmed and may be empty; it is not checked.
            params.put("Ncell", edt_ncel.getText().toString().trim());
            // The optional consent is always sent, as the string "true" or "false".
            if (chk_privacy_facoltativo.isChecked()){
                params.put("ChPrivacy", "true");
            }
            else {
                params.put("ChPrivacy", "false");
            }
        }


        // Card checks run in card and combined modes, in the order nation, province, region,
        // adults, minor ages.
        if(!tipo.equals("user")) {

            // A nation list that has not come (pending or failed) counts as no nation chosen.
            if (ids_nazioni == null || ids_nazioni[spinner_nazione.getSelectedItemPosition()] == 0) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
                builder.setTitle(translator.get("avviso", false));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(translator.get("inserisci_nazione", false)).setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            // A province is required only when the nation id is 113; a province list that has not
            // come counts as none chosen.
            if (ids_nazioni[spinner_nazione.getSelectedItemPosition()] == 113 && (ids_provincie == null || ids_provincie[spinner_provincia.getSelectedItemPosition()] == 0)) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
                builder.setTitle(translator.get("avviso", false));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(translator.get("inserisci_provincia", false)).setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            // A region is required only when the nation id is 70, with the same handling of a
            // missing list.
            if (ids_nazioni[spinner_nazione.getSelectedItemPosition()] == 70 && (ids_regioni == null || ids_regioni[spinner_regione.getSelectedItemPosition()] == 0)) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
                builder.setTitle(translator.get("avviso", false));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(translator.get("inserisci_regione", false)).setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            // Position 0 is the blank entry, so at least one adult must be chosen. Without the card
            // detail the spinner has no entries and the position is -1.
            if (edt_adulti.getSelectedItemPosition() <= 0) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
                builder.setTitle(translator.get("avviso", false));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(translator.get("inserisci_adulti", false)).setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            // Collects the ages of the first N minors, N being the position of the minor count
            // spinner; the first one still blank stops the submission.
            ArrayList<Integer> bambini = new ArrayList<>();

            if (spinner_figli.getSelectedItemPosition() > 0) {
                for (int i = 0; i < spinner_figli.getSelectedItemPosition(); i++) {
                    if (spinners_figli[i].getSelectedItemPosition() > 0) {
                        // The spinner position is the age, so a minor set to "7" adds 7.
                        bambini.add(spinners_figli[i].getSelectedItemPosition());
                    } else {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
                        builder.setTitle(translator.get("avviso", false));
                        builder.setIcon(R.drawable.warning);
                        builder.setMessage(translator.get("inserisciEtaMinori", false)).setCancelable(false)
                                .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        android.app.AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                }
            }

            // Card and combined modes post to this endpoint; in combined mode Code and idLogin are
            // put again with the same values set above.
            link = Constants.WS.PROCESS_STATUS3 + translator.getShortLanguage();

            params.put("Code", code);
            params.put("Email", mail);
            params.put("NumToken", token);
            params.put("idLogin", idutente);
            // idComune and idRegione are both always sent. The one that does not apply to the
            // chosen nation is 0, because the nation listener resets its spinner to the blank
            // entry, or because its list has not come.
            params.put("idNazione", ids_nazioni[spinner_nazione.getSelectedItemPosition()] + "");
            params.put("idComune", (ids_provincie == null ? 0 : ids_provincie[spinner_provincia.getSelectedItemPosition()]) + "");
            params.put("idRegione", (ids_regioni == null ? 0 : ids_regioni[spinner_regione.getSelectedItemPosition()]) + "");
            // The adult position is the adult count, since entry k of that spinner reads "k".
            params.put("Adulti", edt_adulti.getSelectedItemPosition() + "");
            // Ages go out as indexed keys; two minors aged 3 and 7 give Bambini[0]=3 and
            // Bambini[1]=7, and with no minors no Bambini key is sent.
            for (int i = 0; i < bambini.size(); i++) {
                params.put("Bambini[" + i + "]", bambini.get(i) + "");
            }

        }

        // Combined mode keeps both parameter sets in one map and switches to a third endpoint.
        if(!tipo.equals("card")&&!tipo.equals("user")) {
            link = Constants.WS.PROCESS_STATUS7 + translator.getShortLanguage();
        }

        // only the keys are logged, the values include the session token
        Log.i("safnsdaiofdsmo", "fidshisdfiods" + params.keySet().toString());

        // Logs the chosen endpoint.
        Log.i("kiu", link);

        // The POST carries the collected parameters and the token as a header; the reply is
        // expected to be a JSON object with an Esito flag.
        new WRequest(context)
                .setUrl(link)
                .setParams(params)
                .setMethod(Request.Method.POST)
                .setHeaders(token)
                .execute(new WStringResult() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i("kiu", result);

                        JsonParser parser = new JsonParser();

                        JsonObject jsonObject = parser.parse(result).getAsJsonObject();

                        // On success the returned code and login id are saved with the intent's
                        // mail and token, and ActMainCardLogin is started in a fresh task, which
                        // clears this screen from the back stack.
                        if (jsonObject.get("Esito").getAsBoolean()) {
                            helper.saveCardCode(jsonObject.get("Code").getAsString(), context);
                            helper.saveEmailUtente(mail, context);
                            helper.saveIdUtente(jsonObject.get("IdLogin").getAsString(), context);
                            helper.saveToken(token, context);
                            Intent i = new Intent(context, ActMainCardLogin.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(i);
                        } else {
                            // When Esito is false, the server's Motivo text is shown as is.
                            Helper.showAlertDialog(context, jsonObject.get("Motivo").getAsString());
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        // A network or server failure shows the translated server error; the form
                        // keeps its contents for another try.
                        Helper.showAlertDialog(context, translator.get("errore_server", false));
                    }
                });

    }


    /**
     * Builds the same privacy dialog as the click on the privacy label: a WebView with the
     * translated privacy page, closed by its OK button.
     */
    public void showPrivacy(View view){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(translator.get("privacy", false));

        int pixels2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources()
                .getDisplayMetrics());

        final WebView webView = new WebView(context);
        // As in the label dialog, the page address comes from the translations.
        webView.loadUrl(translator.get("leggiPrivacyUrl", false));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);




        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewParams.setMargins(0, 0, 0, 0);

        LinearLayout.LayoutParams paramsNumber = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsNumber.setMargins(0, 0, 0, 0);

        webView.setLayoutParams(viewParams);


        linearLayout.addView(webView);

        dialogBuilder.setView(linearLayout);

        dialogBuilder.setCancelable(false);


        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //pass
                    }
                });



        // The OK button's handler is attached in onShow because getButton only returns it after
        // the dialog has been created.
        final AlertDialog dialog_leggi_card = dialogBuilder.create();
        dialog_leggi_card.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {


                Button b = dialog_leggi_card.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
            }

        });

        // As in the label dialog, the window is asked to show the soft keyboard on opening.
        dialog_leggi_card.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        dialog_leggi_card.show();
    }
    /**
     * Opens the services map screen.
     */
    public void goToMap(View view) {
        Intent intent = new Intent(view.getContext(), ActMappaServizi.class);
        // FLAG_ACTIVITY_NEW_TASK lets the intent start through any context as well as from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * CLEAR_TOP brings an existing ActMain back to the front and finishes any activities above it
     * in the task.
     */
    public void goToMain(View view) {
        Intent intent = new Intent(this, ActMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the side drawer from the left edge; the back key closes it again.
     */
    public void showMenu(View view){
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

}
