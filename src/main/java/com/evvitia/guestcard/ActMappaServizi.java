/*
 * Shows where a set of services are located, with the set chosen by the intent extras. onCreate
 * builds the web service address with getLink and fetches it through WRequest when the device is
 * online, then passes the text to showLuoghi. showLuoghi adds one two-line row for each service
 * that has coordinates. The prenotati extra is read once into a field so that showLuoghi can
 * filter by booking status. Tapping a row sends a geo: intent to the device's map app; offline, or
 * when the request fails, only the no-internet dialog appears and the list stays empty.
 */
package com.evvitia.guestcard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WStringResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Luoghi dei servizi scelti dagli extra (filtri della lista, un servizio, i servizi del diario);
 * toccando un luogo si apre l'app delle mappe del dispositivo.
 */
public class ActMappaServizi extends PortraitActivity {

    private Helper helper;
    private Translator translator = null;
    /**
     * Holds 1 when the screen lists booked services and 0 otherwise; 0 is also the value when the
     * extra is absent.
     */
    private int prenotati;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getApplication()).getDefaultTracker();

        helper = new Helper(this);
        translator = new Translator(this);
        setContentView(R.layout.activity_act_mappa_servizi);

        TextView txt_action_title = (TextView) findViewById(R.id.txt_action_title);
        txt_action_title.setText(translator.get("mappa", false));
        helper.applyFontSoho(txt_action_title, this);

        // The empty Bundle fallback lets getLink and the read below use their defaults instead of
        // failing when the intent carries no extras.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        prenotati = extras.getInt("prenotati", 0);

        // Returning here skips the request, so showLuoghi never runs and the place count text is
        // never set.
        if (!Helper.isOnline(this)) {
            helper.showNoIntenetDialog(true);
            return;
        }
        new WRequest(this).setUrl(getLink(extras)).execute(new WStringResult() {
            @Override
            public void onSuccess(String result) {
                showLuoghi(result);
            }

            @Override
            public void onFailure(String reason) {
                helper.showNoIntenetDialog(true);
            }
        });
    }

    // lo stesso indirizzo che la lista dei servizi costruisce per gli stessi filtri
    public String getLink(Bundle extras) {
        // Picks the address in priority order: a single service id, then diary services, then the
        // wishlist, and only after those the filtered list. For the list, a card code selects the
        // card endpoints and no code selects the generic ones. For example, code "X" with
        // su_prenotazione 1 and date_compatibili 0 gives SERVIZI_CARD_SU_PRENOTAZIONE +
        // "X&soloDateCompatibili=false".
        String code = helper.getCardCode(this);
        if (extras.containsKey("id_servizio")) {
            return Constants.WS.DETAIL_SERVIZIO + extras.getString("id_servizio") + (code.equals("") ? "" : "&qrcode=" + code);
        }
        if (extras.getBoolean("servizi_con_commenti", false)) {
            return Constants.WS.SERVIZIO_COMMENTI + helper.getIdUtente(this);
        }
        if (extras.getBoolean("is_wishlist", false)) {
            return Constants.WS.WISHLIST + code + "&RimuoviServiziFruiti=true";
        }
        boolean su_prenotazione = extras.getInt("su_prenotazione", 0) == 1;
        String link;
        if (!code.equals("")) {
            link = (su_prenotazione ? Constants.WS.SERVIZI_CARD_SU_PRENOTAZIONE : Constants.WS.SERVIZI_CARD) + code;
            if (su_prenotazione) {
                link += "&soloDateCompatibili=" + (extras.getInt("date_compatibili", 0) == 1);
            }
        } else {
            // The generic endpoints get "?v=1" so that the filters appended below can always begin
            // with "&".
            link = (su_prenotazione ? Constants.WS.SERVIZI_GENERICI_PRENOTAZIONE : Constants.WS.SERVIZI_GENERICI) + "?v=1";
        }
        String ids = extras.getString("servizi_ids", "");
        if (!ids.equals("")) {
            link += "&idrgps=" + ids;
        }
        // The search text is trimmed and URL-encoded, so spaces or "&" in it cannot split the
        // query.
        String testo = extras.getString("servizi_string", "").trim();
        if (!testo.equals("")) {
            link += "&SrcServizio=" + Uri.encode(testo);
        }
        return link;
    }

    public void showLuoghi(String result) {
        // The single-service detail can come back as one object rather than an array, so a lone
        // object is wrapped in an array and both cases share the loop below.
        JsonElement json = new JsonParser().parse(result);
        JsonArray servizi = new JsonArray();
        if (json.isJsonArray()) {
            servizi = json.getAsJsonArray();
        } else {
            servizi.add(json);
        }

        LinearLayout lin_luoghi = (LinearLayout) findViewById(R.id.lin_luoghi);
        LayoutInflater inflater = getLayoutInflater();
        int n_luoghi = 0;
        for (int i = 0; i < servizi.size(); i++) {
            JsonObject servizio = servizi.get(i).getAsJsonObject();
            // come nella lista: i prenotati solo nella lista dei prenotati; il luogo di un solo servizio sempre
            if (!getIntent().hasExtra("id_servizio") && servizio.has("Prenotato") && servizio.get("Prenotato").getAsBoolean() != (prenotati == 1)) continue;
            double lat = servizio.has("Lat") && !servizio.get("Lat").isJsonNull() ? servizio.get("Lat").getAsDouble() : 0;
            double lng = servizio.has("Long") && !servizio.get("Long").isJsonNull() ? servizio.get("Long").getAsDouble() : 0;
            // A missing or null coordinate becomes 0, and any coordinate exactly equal to 0 drops
            // the service, so it gets no row and is not counted.
            if (lat == 0 || lng == 0) continue;

            // NomeServizio, NomeServizioEn, NomeServizioDe and Localita are read without a
            // presence check, so every service that reaches this point must carry all four.
            final String nome = helper.getAvailableServiceName(servizio.get("NomeServizio").getAsString(), servizio.get("NomeServizioEn").getAsString(), servizio.get("NomeServizioDe").getAsString());
            final String posizione = lat + "," + lng;
            View luogo = inflater.inflate(android.R.layout.simple_list_item_2, lin_luoghi, false);
            ((TextView) luogo.findViewById(android.R.id.text1)).setText(nome);
            ((TextView) luogo.findViewById(android.R.id.text2)).setText(servizio.get("Localita").getAsString() + " (" + posizione + ")");
            luogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URI centres the map on the point and labels the pin with the encoded
                    // name, e.g. "geo:46.0,11.1?q=46.0,11.1(Name)".
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + posizione + "?q=" + posizione + "(" + Uri.encode(nome) + ")")));
                }
            });
            lin_luoghi.addView(luogo);
            // Only rows actually added are counted; the total replaces "$1" in the luoghi_trovati
            // text.
            n_luoghi++;
        }
        ((TextView) findViewById(R.id.txt_num_luoghi)).setText(translator.get("luoghi_trovati", false).replace("$1", n_luoghi + ""));
    }
}
