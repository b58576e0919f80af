/*
 * Drives the app's side drawer. It picks a list of entries from whether a card code and a user id
 * are stored through Helper, fills the drawer ListView, and turns each tap into an Activity start
 * or a local action chosen by the entry's numeric id. The constructor calls setUserMessagesCount,
 * which may fetch the unread count before addItems and getItems build the list. Entry 7 opens
 * leggiCard, a chain of dialogs and POST requests: code and email, then the emailed number, an
 * optional privacy step, then completeAccess, which stores the login or hands over to caso3, caso5
 * or caso7.
 */
package com.evvitia.guestcard.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvitia.guestcard.ActCompletamentoCardUtente;
import com.evvitia.guestcard.ActDiarioCommenti;
import com.evvitia.guestcard.ActLogin;
import com.evvitia.guestcard.ActMain;
import com.evvitia.guestcard.ActMainCardLogin;
import com.evvitia.guestcard.ActMainCardNoLogin;
import com.evvitia.guestcard.ActMessaggi;
import com.evvitia.guestcard.ActServizi;
import com.evvitia.guestcard.ActSplash;
import com.evvitia.guestcard.ActWebview;
import com.evvitia.guestcard.Constants;
import com.evvitia.guestcard.R;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WStringResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Classe che contiene i metodi per il menù laterale dell'APP
 */

public class MainLeftDrawerMenu {
    /**
     * Replaced by every addItems call, so it holds the entries built from the card code, user id
     * and message count stored at the time the list was last filled.
     */
    private DrawerAdapter mAdapter;
    /**
     * Looked up in the constructor only when a layout is passed; each addItems call sets a fresh
     * adapter and a fresh click listener on it, replacing the previous ones.
     */
    private ListView mDrawerList;
    /**
     * Drawer header; the constructor gives it a fixed text and the Soho font through Helper.
     */
    private TextView mDrawerTitle;
    private Context context;
    /**
     * Package-private, unlike the other fields. Card code, user id and the other stored values are
     * read through it each time they are needed, so nothing is cached in this class.
     */
    Helper helper;
    /**
     * Same object as context, cast once so the callback in setUserMessagesCount can search the
     * current screen for the badge view. The constructor therefore needs an Activity as context;
     * any other Context makes the cast throw ClassCastException.
     */
    private Activity activity;
    /**
     * Unread count as text, written by the success callback of setUserMessagesCount and read by
     * getItems for the messages row of the logged-in list. The empty string means no badge: 0
     * unread stores "", while 4 unread stores "4".
     */
    private String user_n_messages = "";
    /**
     * Supplies translated labels, links and the language code for request URLs. The language entry
     * builds its own Translator instead of using this one.
     */
    private Translator translator;

    // costruttore della classe
    public MainLeftDrawerMenu(Context context, LinearLayout linearLayout, Translator translator) {
        // Context, helper, activity and translator are set before the null test, so leggiCard and
        // the other dialog methods have what they need even when no drawer layout is given.
        this.context = context;
        this.helper = new Helper(context);
        this.activity = (Activity) this.context;
        this.translator = translator;
        // Without a layout the drawer views are never looked up, no list is built and the message
        // count is not fetched.
        if (linearLayout == null)
            return;
        this.mDrawerList = linearLayout.findViewById(R.id.drawer_list);
        this.mDrawerTitle = linearLayout.findViewById(R.id.drawer_title);
        // The title is fixed text, not taken from the translator, so it reads the same in every
        // language.
        mDrawerTitle.setText("Trentino Guest Card");
        helper.applyFontSoho(mDrawerTitle, this.context);
        // This call builds the menu: at once when the count cannot be fetched, otherwise after the
        // server replies or fails.
        this.setUserMessagesCount();
    }

    /**
     * Metodo che crea e inizializza l'oggetto mAdapter e crea le varie voci del menu, l'icona, il testo e la funzione che si deve attivare quando si clicca sulla voce
     */
    private void addItems() {
        // getItems runs at this moment, so the entries reflect the card code, user id and
        // user_n_messages stored right now. Calling addItems again replaces the adapter and
        // listener rather than adding to them.
        this.mAdapter = new DrawerAdapter(this.context, this.getItems());
        this.mDrawerList.setAdapter(this.mAdapter);
        this.mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent;
                // Each branch below tests the entry's id, not its row position. The same id
                // therefore behaves the same in all three lists even though the rows sit at
                // different positions. An id with no branch does nothing.
                DrawerItem drawerItem = (DrawerItem) adapterView.getItemAtPosition(i);
                if (drawerItem.id == 9) {
                    // ActMain is the default home, and the two tests below may overwrite it. A
                    // card code with an empty user id leads to ActMainCardNoLogin, while both
                    // filled lead to ActMainCardLogin. Here the card code is trimmed before the
                    // test, unlike in getItems.
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActMain.class);

                    if (!MainLeftDrawerMenu.this.helper.getCardCode(MainLeftDrawerMenu.this.context).trim().equals("") && !MainLeftDrawerMenu.this.helper.getIdUtente(MainLeftDrawerMenu.this.context).equals("")) { // crea la home per la card
                        intent = new Intent(MainLeftDrawerMenu.this.context, ActMainCardLogin.class);
                    }
                    if (!MainLeftDrawerMenu.this.helper.getCardCode(MainLeftDrawerMenu.this.context).trim().equals("") && MainLeftDrawerMenu.this.helper.getIdUtente(MainLeftDrawerMenu.this.context).equals("")) { // crea la home per la card
                        intent = new Intent(MainLeftDrawerMenu.this.context, ActMainCardNoLogin.class);
                    }
                    // NEW_TASK with CLEAR_TASK removes every screen of the current task, so Back
                    // from the new home does not return to the screen the drawer was opened from.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("title", "Trentino Guest Card");
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                if (drawerItem.id == 10) { //scopri la card
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActWebview.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("title", "Trentino Guest Card");
                    // The base link is kept for every language tag except the exact values en-US
                    // and de-DE, which switch to their own links.
                    String linkScopriCard = Constants.WS.LINK_SCOPRI_TGC;
                    if (MainLeftDrawerMenu.this.translator.getLanguage().equals("en-US")) {
                        linkScopriCard = Constants.WS.LINK_SCOPRI_TGC_EN;
                    }
                    if (MainLeftDrawerMenu.this.translator.getLanguage().equals("de-DE")) {
                        linkScopriCard = Constants.WS.LINK_SCOPRI_TGC_DE;
                    }
                    intent.putExtra("link", linkScopriCard);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                // Ids 11 and 0 both open the services list with su_prenotazione 0. The list
                // without a card uses 11, and the two card lists use 0.
                if (drawerItem.id == 11 || drawerItem.id == 0) { //tuoi servizi
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActServizi.class);
                    intent.putExtra("su_prenotazione", 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                // Same screen, with su_prenotazione 1. Entry 2 below instead sends prenotati 1
                // without su_prenotazione, and entry 14 sends only is_wishlist true, so ActServizi
                // must tell these cases apart from its extras alone.
                if (drawerItem.id == 1) { // servizi su prenotazione
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActServizi.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("su_prenotazione", 1);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                if (drawerItem.id == 2) { // servizi prenotati
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActServizi.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("prenotati", 1);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                // Login entry, shown only in the list for a stored card without a user id.
                if (drawerItem.id == 12) { // accedi
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActLogin.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                // Diary and favourites (13 and 14) are listed only when both a card code and a
                // user id are stored.
                if (drawerItem.id == 13) { // diario
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActDiarioCommenti.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                if (drawerItem.id == 14) { // preferiti
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActServizi.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("is_wishlist", true);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                if (drawerItem.id == 3) { //messaggi tgc
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActMessaggi.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                // The page title uses the same translator key as the menu label. The link is read
                // from Helper at tap time rather than from Constants, and is_open_move marks this
                // page for ActWebview.
                if (drawerItem.id == 5) { // open move
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActWebview.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("title", translator.get("viaggia_open_move",false));
                    intent.putExtra("is_open_move", true);
                    intent.putExtra("link", MainLeftDrawerMenu.this.helper.getLinkOpenMove(MainLeftDrawerMenu.this.context));
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                // Unlike the entry above, this one uses a fixed link from Constants and sets no
                // is_open_move extra.
                if (drawerItem.id == 6) { // 1 giorno
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActWebview.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("title", translator.get("mobilita_primo_giorno",false));
                    intent.putExtra("link", Constants.WS.LINK_MOBILITA_1_GIORNO);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                // Logout clears each stored user field, then calls saveProfile and
                // updateRemoteTokenInfo, all before the next screen is picked. The card stays.
                if (drawerItem.id == 998) { // esci
                    MainLeftDrawerMenu.this.helper.saveIdUtente("", MainLeftDrawerMenu.this.context);
                    MainLeftDrawerMenu.this.helper.saveNomeUtente("", MainLeftDrawerMenu.this.context);
                    MainLeftDrawerMenu.this.helper.saveCognomeUtente("", MainLeftDrawerMenu.this.context);
                    MainLeftDrawerMenu.this.helper.saveEmailUtente("", MainLeftDrawerMenu.this.context);
                    MainLeftDrawerMenu.this.helper.saveTelefonoUtente("", MainLeftDrawerMenu.this.context);
                    MainLeftDrawerMenu.this.helper.saveTrattamentoUtente(false, MainLeftDrawerMenu.this.context);
                    MainLeftDrawerMenu.this.helper.savePasswordUtente("", MainLeftDrawerMenu.this.context);
                    MainLeftDrawerMenu.this.helper.saveCardAttiva(false, MainLeftDrawerMenu.this.context);
                    MainLeftDrawerMenu.this.helper.saveProfile();
                    MainLeftDrawerMenu.this.helper.updateRemoteTokenInfo();

                    intent = new Intent(MainLeftDrawerMenu.this.context, ActMain.class);
                    // A card still stored leads to the home of a card without login.
                    if(!helper.getCardCode(context).equals("")){
                        intent = new Intent(MainLeftDrawerMenu.this.context, ActMainCardNoLogin.class);
                    }
                    // addFlags on a new Intent gives the same result as setFlags. The cleared task
                    // keeps Back from reaching any screen opened before the logout.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                // Removing the card is refused while a user id is stored: the user must first log
                // out with entry 998. The warning has a fixed message and only closes itself.
                if (drawerItem.id == 999) { // elimina tgc dal device
                    if(!MainLeftDrawerMenu.this.helper.getIdUtente(MainLeftDrawerMenu.this.context).equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainLeftDrawerMenu.this.context);
                        builder.setTitle(translator.get("avviso",false));
                        builder.setIcon(R.drawable.warning);
                        builder.setMessage("Per poter eliminare la card devi prima uscire cliccando \"Esci\" ").setCancelable(false).setPositiveButton(MainLeftDrawerMenu.this.context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }else {
                        // Only the card code is cleared. The user fields are already empty in this
                        // branch, because the stored user id was found empty.
                        // updateRemoteTokenInfo runs after the clear, and the app restarts at
                        // ActMain, the home used when no card is stored.
                        MainLeftDrawerMenu.this.helper.saveCardCode("", MainLeftDrawerMenu.this.context);
                        MainLeftDrawerMenu.this.helper.updateRemoteTokenInfo();
                        intent = new Intent(MainLeftDrawerMenu.this.context, ActMain.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MainLeftDrawerMenu.this.context.startActivity(intent);
                    }
                }
                if (drawerItem.id == 7) {
                    // Starts the card reading dialog flow. Every later step of that flow lives in
                    // the methods below, not in this listener.
                    leggiCard();
                }
                if (drawerItem.id == 8) { // crea nuova tgc
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActWebview.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("title", "Trentino Guest Card");
                    // The link comes from the translator, so each language can point to its own
                    // page, while the title stays fixed.
                    intent.putExtra("link", translator.get("link_crea_tgc",false));
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                if (drawerItem.id == 997) { // lingua
                    // A fresh Translator is made here and shadows the field. Its language is set
                    // to an empty string, and the app restarts at ActSplash with the task cleared,
                    // so every screen is built again from the splash.
                    Translator translator = new Translator(MainLeftDrawerMenu.this.context);
                    translator.setLanguage("");
                    intent = new Intent(MainLeftDrawerMenu.this.context, ActSplash.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    MainLeftDrawerMenu.this.context.startActivity(intent);
                }
                if (drawerItem.id == 998) {
                }
            }
        });

    }

    /**
     * Metodo che definisce gli items del menù con i loro id, la loro posizione e il loro rispettivo testo
     * @return Ritorna la lista degli oggetti di tipo DrawerItem
     */
    private ArrayList<DrawerItem> getItems() {
        // Homepage (id 9) is always the first row. The rest depends on two stored values: user id
        // and card code both filled gives 13 more rows; a card alone gives 11 more; an empty card
        // code gives 8 more, whatever the user id.
        ArrayList<DrawerItem> arrayList = new ArrayList<>();
        arrayList.add(new DrawerItem(9, R.drawable.icon_homepage_white, this.translator.get("homepage",false), ""));
        if (!this.helper.getIdUtente(this.context).equals("") && !this.helper.getCardCode(this.context).equals("")) { // loggato, con la card
            arrayList.add(new DrawerItem(0, R.drawable.icon_servizio_white, this.translator.get("tuoi_servizi",false), ""));
            arrayList.add(new DrawerItem(1, R.drawable.icon_campanella_white, this.translator.get("servizi_prenotazione",false), ""));
            arrayList.add(new DrawerItem(2, R.drawable.icon_timer_white, this.translator.get("servizi_prenotati",false), ""));
            // Only this row carries a badge value. It is user_n_messages as last written, so the
            // count appears only after setUserMessagesCount has finished and rebuilt the list.
            arrayList.add(new DrawerItem(3, R.drawable.icon_messaggi_white, this.translator.get("msg_tgc",false), this.user_n_messages));
            arrayList.add(new DrawerItem(5, R.drawable.icon_ticket_white, this.translator.get("viaggia_open_move",false), ""));
            arrayList.add(new DrawerItem(6, R.drawable.icon_trasporti_white, this.translator.get("mobilita_primo_giorno",false), ""));
            arrayList.add(new DrawerItem(7, R.drawable.icon_aggiungi_card_white, this.translator.get("leggi_nuova_tgc",false), ""));
            arrayList.add(new DrawerItem(8, R.drawable.icon_vcard_white, this.translator.get("crea_nuova_tgc",false), ""));
            arrayList.add(new DrawerItem(13, R.drawable.icon_diario_white, this.translator.get("diario",false), ""));
            arrayList.add(new DrawerItem(14, R.drawable.icon_wish_list, this.translator.get("preferiti",false), ""));
            // In this list the language, delete card (999) and logout (998) rows close the menu.
            // The list without login has login (12) where logout would be.
            arrayList.add(new DrawerItem(997, R.drawable.icon_lingua_white, this.translator.get("lingua",false), ""));
            arrayList.add(new DrawerItem(999, R.drawable.icon_elimina_card_white, this.translator.get("elimina_tgc",false), ""));
            arrayList.add(new DrawerItem(998, R.drawable.icon_logout_white, this.translator.get("logout",false), ""));
            return arrayList;

        } else if (this.helper.getIdUtente(this.context).equals("") && !this.helper.getCardCode(this.context).equals("")) { // non loggato, con la card
            arrayList.add(new DrawerItem(10, R.drawable.icon_bussola_white, this.translator.get("scopri_tgc",false), ""));
            arrayList.add(new DrawerItem(0, R.drawable.icon_servizio_white, this.translator.get("tuoi_servizi",false), ""));
            arrayList.add(new DrawerItem(1, R.drawable.icon_campanella_white, this.translator.get("servizi_prenotazione",false), ""));
            // Here the messages row always gets an empty badge, since setUserMessagesCount fetches
            // a count only when a user id is stored.
            arrayList.add(new DrawerItem(3, R.drawable.icon_messaggi_white, this.translator.get("msg_tgc",false), ""));
            arrayList.add(new DrawerItem(5, R.drawable.icon_ticket_white, this.translator.get("viaggia_open_move",false), ""));
            arrayList.add(new DrawerItem(6, R.drawable.icon_trasporti_white, this.translator.get("mobilita_primo_giorno",false), ""));
            arrayList.add(new DrawerItem(7, R.drawable.icon_aggiungi_card_white, this.translator.get("leggi_nuova_tgc",false), ""));
            arrayList.add(new DrawerItem(8, R.drawable.icon_vcard_white, this.translator.get("crea_nuova_tgc",false), ""));
            arrayList.add(new DrawerItem(997, R.drawable.icon_lingua_white, this.translator.get("lingua",false), ""));
            arrayList.add(new DrawerItem(12, R.drawable.icon_guest_card_white, this.translator.get("accedi_tgc",false), ""));
            arrayList.add(new DrawerItem(999, R.drawable.icon_elimina_card_white, this.translator.get("elimina_tgc",false), ""));
            return arrayList;
        } else { // senza la card
            arrayList.add(new DrawerItem(10, R.drawable.icon_bussola_white, this.translator.get("scopri_tgc",false), ""));
            arrayList.add(new DrawerItem(11, R.drawable.icon_servizio_white, this.translator.get("servizi_tgc",false), ""));
            arrayList.add(new DrawerItem(1, R.drawable.icon_campanella_white, this.translator.get("servizi_prenotazione",false), ""));
            arrayList.add(new DrawerItem(5, R.drawable.icon_ticket_white, this.translator.get("viaggia_open_move",false), ""));
            arrayList.add(new DrawerItem(6, R.drawable.icon_trasporti_white, this.translator.get("mobilita_primo_giorno",false), ""));
            // Same id 7 as in the card lists but a different label key, so the click handler
            // behaves the same whichever label is shown.
            arrayList.add(new DrawerItem(7, R.drawable.icon_aggiungi_card_white, this.translator.get("leggi_tgc",false), ""));
            arrayList.add(new DrawerItem(8, R.drawable.icon_vcard_white, this.translator.get("crea_nuova_tgc",false), ""));
            arrayList.add(new DrawerItem(997, R.drawable.icon_lingua_white, this.translator.get("lingua",false), ""));
            return arrayList;
        }
    }

    /**
     * Metodo che imposta il numero messaggi utente
     */
    public void setUserMessagesCount() {
        // Card and user are read once for the test below; the URL reads them again from Helper.
        String card = this.helper.getCardCode(context);
        String utente = this.helper.getIdUtente(context);

        // All three conditions must hold before the server is asked. A blank card or user after
        // trim, or no connection, skips the request and builds the menu at once with the current
        // count.
        if(!card.trim().equals("") && !utente.trim().equals("") && Helper.isOnline(this.context)) {
            // Example: card code C1 and user id 42 give MESSAGGI?QrCode=C1&idUt=42, the values
            // being appended as read from Helper.
            String link = Constants.WS.MESSAGGI + "?QrCode=" + this.helper.getCardCode(this.context) + "&idUt=" + this.helper.getIdUtente(this.context);
            new WRequest(this.context).setUrl(link).execute(new WStringResult() {
                public void onSuccess(String str) {
                    // The reply is read as a JSON array of message objects. Each object whose
                    // DaLeggere is true counts as unread; for example, flags true, false, true
                    // give 2.
                    JsonArray messaggi = new JsonParser().parse(str).getAsJsonArray();
                    int unread = 0;
                    for (int i = 0; i < messaggi.size(); i++) {
                        if (messaggi.get(i).getAsJsonObject().get("DaLeggere").getAsBoolean()) {
                            unread++;
                        }
                    }
                    // Zero unread stores the empty string, so both the messages row and the badge
                    // show nothing rather than 0.
                    MainLeftDrawerMenu.this.user_n_messages = unread > 0 ? "" + unread : "";
                    // The list is built here so the messages row picks up the new count.
                    MainLeftDrawerMenu.this.addItems();
                    // The badge is looked up in the host activity's own layout, not in the drawer.
                    // Screens without txt_pallino_messaggi skip the badge step but still get the
                    // rebuilt list.
                    TextView textView = MainLeftDrawerMenu.this.activity.findViewById(R.id.txt_pallino_messaggi);
                    if (textView != null) {
                        if (unread > 0) {
                            textView.setText(MainLeftDrawerMenu.this.user_n_messages);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                // A failed request writes a log line and builds the menu without the count.
                public void onFailure(String str) {
                    Log.i(Constants.LOG_TAG, "failed");
                    MainLeftDrawerMenu.this.addItems();
                }
            });
        }else{
            this.addItems();
        }
    }

    /**
     * Metodo che attiva il popup di lettura card
     */
    public void leggiCard() {
        float textSize = this.context.getResources().getConfiguration().fontScale;

        // The dialog uses the MyDialog style, and every view in it is built in code. The content
        // sits in a ScrollView, so the second-stage views added later can scroll on small screens.
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(MainLeftDrawerMenu.this.context, R.style.MyDialog);
        // Converts 20 dp to pixels for this screen, for example 40 px at density 2. The int casts
        // below drop any fraction.
        float dpMarginDialog = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.context.getResources().getDisplayMetrics());

        // input holds the card code and input_mail the email. Whether input is enabled is what the
        // OK button uses to tell the first stage from the second.
        final EditText input = new EditText(this.context);
        input.setTextColor(ContextCompat.getColor(this.context, R.color.darkBlu));
        input.setSingleLine();
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        input.setGravity(Gravity.CENTER);
        input.setHint(translator.get("cod_card", false));

        final EditText input_mail = new EditText(this.context);
        input_mail.setTextColor(ContextCompat.getColor(this.context, R.color.darkBlu));
        input_mail.setSingleLine();
        input_mail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        input_mail.setGravity(Gravity.CENTER);
        input_mail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input_mail.setHint(translator.get("email", false));
        // A stored email prefills the field; a blank one leaves only the hint showing.
        if (!this.helper.getEmailUtente(this.context).trim().equals(""))
            input_mail.setText(this.helper.getEmailUtente(this.context));

        // This view and the next three form the second stage. They are built here but join the
        // layout only after the server accepts code and email.
        final TextView txt_inserisci_codice_verifica = new TextView(this.context);
        txt_inserisci_codice_verifica.setTextColor(ContextCompat.getColor(this.context, android.R.color.black));
        txt_inserisci_codice_verifica.setGravity(Gravity.CENTER);
        txt_inserisci_codice_verifica.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        // A weight of 500 through Typeface.create needs API 28, and letter spacing needs API 21.
        // On older versions the text keeps its default look.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            txt_inserisci_codice_verifica.setTypeface(Typeface.create(txt_inserisci_codice_verifica.getTypeface(), 500, false));
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            txt_inserisci_codice_verifica.setLetterSpacing(0.01f);
        }
        txt_inserisci_codice_verifica.setText(translator.get("inserisciCodiceVerifica", false));

        final TextView ricevuto_mail = new TextView(this.context);
        ricevuto_mail.setTextColor(ContextCompat.getColor(this.context, R.color.darkBlu));
        ricevuto_mail.setGravity(Gravity.CENTER);
        ricevuto_mail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        ricevuto_mail.setText("(" + translator.get("ricevutoMail", false) + ")");

        // The emailed verification number. It gets a numeric keyboard and is later sent as
        // NumToken to CHECK_TOKEN.
        final EditText input_token = new EditText(this.context);
        input_token.setTextColor(ContextCompat.getColor(this.context, android.R.color.black));
        input_token.setSingleLine();
        input_token.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        input_token.setGravity(Gravity.CENTER);
        input_token.setInputType(InputType.TYPE_CLASS_NUMBER);
        input_token.setHint(translator.get("codiceVerifica", false));

        final Button invia_codice = new Button(this.context);
        invia_codice.setTextColor(ContextCompat.getColor(this.context, R.color.green_btn_dialog));
        invia_codice.setGravity(Gravity.CENTER);
        invia_codice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        invia_codice.setText(translator.get("reinviaCodice", false));
        invia_codice.setBackgroundColor(Color.TRANSPARENT);
        // Posts the current code and email again to the same CHECK_CODE_AND_EMAIL endpoint used by
        // the first stage, without checking the fields first. Whatever Esito says, the user only
        // sees the server's Motivo text, and no view changes.
        invia_codice.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                String link = Constants.WS.CHECK_CODE_AND_EMAIL + translator.getShortLanguage();
                HashMap<String, String> post_map = new HashMap<>();
                post_map.put("Code", input.getText().toString().trim());
                post_map.put("Email", input_mail.getText().toString().trim());
                Log.i("kidsfadsfdsu", String.valueOf(post_map));
                // Every form post in this class is a POST; the map travels as the request
                // parameters.
                new WRequest(MainLeftDrawerMenu.this.context).setUrl(link).setParams(post_map).setMethod(Request.Method.POST).execute(new WStringResult() {
                    public void onSuccess(String response) {
                        Log.i("kidsfadsfdsu", link);
                        Log.i("kidsfadsfdsu", response);

                        // Both branches show Motivo, so here Esito decides only whether an extra
                        // log line is written.
                        JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                        if (jsonObject.get("Esito").getAsBoolean()) {
                            Log.i("kiu", jsonObject.get("Esito").getAsBoolean() + " esito");
                            MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, jsonObject.get("Motivo").getAsString());
                        }else{
                            MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, jsonObject.get("Motivo").getAsString());
                        }
                    }
                    public void onFailure(String str) {
                        MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, translator.get("errore_server", false));
                    }
                });
            }
        });

        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // lp gives the first field a top margin. lp2 leaves it out, so each later field is
        // separated from the one above only by that field's 20 dp bottom margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) dpMarginDialog, (int) dpMarginDialog, (int) dpMarginDialog, (int) dpMarginDialog);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.setMargins((int) dpMarginDialog, 0, (int) dpMarginDialog, (int) dpMarginDialog);

        input.setLayoutParams(lp);
        input_mail.setLayoutParams(lp2);
        input_token.setLayoutParams(lp2);
        invia_codice.setLayoutParams(lp2);

        // Only code and email are shown at first; the success callback below appends the
        // verification views.
        linearLayout.addView(input);
        linearLayout.addView(input_mail);
        ScrollView scrollView = new ScrollView(this.context);
        scrollView.addView(linearLayout);
        alertDialog.setView(scrollView);

        // Back and taps outside do not close the dialog; only Cancel or the flow itself closes it.
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // This empty listener is replaced in onShow by a View click listener on the button. A View
        // listener set that way does not dismiss the dialog, so it stays open through failed
        // checks and between the two stages.
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        TextView title = new TextView(MainLeftDrawerMenu.this.context);
        title.setText(translator.get("inserisci_cod", false));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTextColor(Color.BLACK);
        // Custom title with 22 dp side padding and 10 dp top and bottom padding, each converted by
        // Helper.dpToPx.
        title.setPadding(Helper.dpToPx(22, MainLeftDrawerMenu.this.context), Helper.dpToPx(10, MainLeftDrawerMenu.this.context), Helper.dpToPx(22, MainLeftDrawerMenu.this.context), Helper.dpToPx(10, MainLeftDrawerMenu.this.context));
        alertDialog.setCustomTitle(title);

        // The dialog's buttons exist only once it is shown, so their text size and the OK listener
        // are set in the OnShowListener rather than on the builder.
        android.support.v7.app.AlertDialog dialog_leggi_card = alertDialog.create();
        dialog_leggi_card.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface dialog) {
                dialog_leggi_card.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                Button b = dialog_leggi_card.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // An enabled input means stage one, checking code and email. Once stage
                        // one succeeds, input is disabled, so later OK taps take the else branch
                        // and verify the emailed number.
                        if(input.isEnabled()) {
                            String codice = input.getText().toString().trim();
                            // An empty code after trim stops here with a warning, and the card
                            // dialog stays open.
                            if (codice.equals("")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainLeftDrawerMenu.this.context);
                                builder.setTitle(translator.get("avviso",false));
                                builder.setIcon(R.drawable.warning);
                                builder.setMessage(translator.get("inserisci_codice",false)).setCancelable(false).setPositiveButton(MainLeftDrawerMenu.this.context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                String email = input_mail.getText().toString().trim();
                                // An empty email is rejected before helper.isEmailValid is called;
                                // the helper decides every other case.
                                if (email.equals("") || !MainLeftDrawerMenu.this.helper.isEmailValid(email)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainLeftDrawerMenu.this.context);
                                    builder.setTitle(translator.get("avviso",false));
                                    builder.setIcon(R.drawable.warning);
                                    builder.setMessage(translator.get("correttezza_mail",false)).setCancelable(false).setPositiveButton(MainLeftDrawerMenu.this.context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // Offline, no request is sent and showNoIntenetDialog is
                                    // called with false instead.
                                    if (Helper.isOnline(MainLeftDrawerMenu.this.context)) {
                                        Log.i("fdsoinafsd", "sdnfoisadiol " + translator.getShortLanguage());

                                        // The endpoint ends with the short language code; Code and
                                        // Email go as POST parameters.
                                        String link = Constants.WS.CHECK_CODE_AND_EMAIL + translator.getShortLanguage();
                                        HashMap<String, String> post_map = new HashMap<>();
                                        post_map.put("Code", codice);
                                        post_map.put("Email", email);
                                        new WRequest(MainLeftDrawerMenu.this.context).setUrl(link).setParams(post_map).setMethod(Request.Method.POST).execute(new WStringResult() {
                                            public void onSuccess(String response) {
                                                Log.i("kiu", link);
                                                Log.i("kiu", response);
                                                JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                                                // Esito true moves to stage two. Code and email are
                                                // locked in gray, and the four verification views
                                                // are appended below them. Since input is now
                                                // disabled, the stage-one branch cannot run again,
                                                // so these views are added only once.
                                                if (jsonObject.get("Esito").getAsBoolean()) {
                                                    Log.i("kiu", jsonObject.get("Esito").getAsBoolean() + " esito");

                                                    MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, jsonObject.get("Motivo").getAsString());

                                                    // The translated title is coloured gray_light over
                                                    // its whole length, from 0 to ss.length().
                                                    SpannableString ss = new SpannableString(translator.get("inserisci_cod", false));
                                                    ss.setSpan(new ForegroundColorSpan(MainLeftDrawerMenu.this.context.getResources().getColor(R.color.gray_light)),0,ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    dialog_leggi_card.setTitle(ss);
                                                    // The trimmed values are written back, so the locked
                                                    // fields show exactly what the server checked.
                                                    input.setText(codice);
                                                    input_mail.setText(email);
                                                    input.setTextColor(Color.LTGRAY);
                                                    input.setEnabled(false);
                                                    input_mail.setTextColor(Color.LTGRAY);
                                                    input_mail.setEnabled(false);
                                                    linearLayout.addView(txt_inserisci_codice_verifica);
                                                    linearLayout.addView(ricevuto_mail);
                                                    linearLayout.addView(input_token);
                                                    linearLayout.addView(invia_codice);
                                                } else {
                                                    MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, jsonObject.get("Motivo").getAsString());
                                                }
                                            }

                                            public void onFailure(String str) {
                                                MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, translator.get("errore_server", false));
                                            }
                                        });

                                    } else {
                                        MainLeftDrawerMenu.this.helper.showNoIntenetDialog(false);
                                    }
                                }
                            }
                        }else{
                            // verifica del codice ricevuto via mail
                            String numToken = input_token.getText().toString().trim();
                            // An empty verification value warns and keeps the dialog open without
                            // sending anything.
                            if (numToken.equals("")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainLeftDrawerMenu.this.context);
                                builder.setTitle(translator.get("avviso",false));
                                builder.setIcon(R.drawable.warning);
                                builder.setMessage(translator.get("inserisci_token",false)).setCancelable(false).setPositiveButton(MainLeftDrawerMenu.this.context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }else{
                                if (Helper.isOnline(MainLeftDrawerMenu.this.context)) {
                                    // Code and Email are read again from the now disabled fields,
                                    // so they equal the values accepted in stage one; NumToken is
                                    // added to them.
                                    String link = Constants.WS.CHECK_TOKEN + translator.getShortLanguage();
                                    HashMap<String, String> post_map = new HashMap<>();
                                    post_map.put("Code", input.getText().toString().trim());
                                    post_map.put("Email", input_mail.getText().toString().trim());
                                    post_map.put("NumToken", numToken);
                                    Log.i("ksdafdsiu", input.getText().toString().trim() + "---" + input_mail.getText().toString().trim());
                                    new WRequest(MainLeftDrawerMenu.this.context).setUrl(link).setParams(post_map).setMethod(Request.Method.POST).execute(new WStringResult() {
                                        public void onSuccess(String response) {
                                            Log.i("ksdafdsiu", link);
                                            JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                                            // On success the reply also carries Token, Privacy2021
                                            // and NewUser. Only when both flags are false does
                                            // showPrivacy2021 open and the card dialog close. Any
                                            // other combination, for example NewUser true, goes
                                            // straight to completeAccess with the card dialog
                                            // still open.
                                            if (jsonObject.get("Esito").getAsBoolean()) {
                                                Log.i("ksdafdsiu", jsonObject.get("Esito").getAsBoolean() + " esito");

                                                // controllo se l'utente è nuovo o se ha gestito la privacy 2021
                                                if(!jsonObject.get("Privacy2021").getAsBoolean() && !jsonObject.get("NewUser").getAsBoolean()){
                                                    // la privacy non è stata gestita
                                                    MainLeftDrawerMenu.this.showPrivacy2021(input.getText().toString().trim(), input_mail.getText().toString().trim(), jsonObject.get("Token").getAsString());
                                                    // dialog is the card dialog passed to onShow; it is
                                                    // closed here while the privacy dialog stays on
                                                    // screen.
                                                    dialog.cancel();
                                                }else {
                                                    MainLeftDrawerMenu.this.completeAccess(input.getText().toString().trim(), input_mail.getText().toString().trim(), jsonObject.get("Token").getAsString());
                                                }

                                            } else {
                                                MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, jsonObject.get("Motivo").getAsString());
                                            }
                                        }

                                        public void onFailure(String str) {
                                            Log.i("ksdafdsiu", "asdnoisd ---"+str+"---");
                                            MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, translator.get("errore_server", false));
                                        }
                                    });

                                } else {
                                    MainLeftDrawerMenu.this.helper.showNoIntenetDialog(false);
                                }
                            }
                        }

                    }
                });
            }
        });

        dialog_leggi_card.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog_leggi_card.show();
    }

    /**
     * Metodo che mostra un popup in cui accetta la privacy
     *
     * @param code il codice card dell'utente
     * @param mail la mail utente
     * @param token token di accesso
     */
    public void showPrivacy2021(String code, String mail, String token) {
        // Built like the card dialog: an empty OK listener is replaced in onShow, so OK acts only
        // when the mandatory box is ticked. code, mail and token pass unchanged to
        // completePrivacy.
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(MainLeftDrawerMenu.this.context);
        alertDialog.setTitle(translator.get("privacy", false));

        float dpMarginDialog = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.context.getResources().getDisplayMetrics());

        final TextView privacy_text = new TextView(this.context);
        privacy_text.setTextColor(ContextCompat.getColor(this.context, R.color.darkBlu));
        privacy_text.setText(translator.get("privacyDescription", false));
        privacy_text.setGravity(Gravity.LEFT);
        // The description is underlined and clickable. A tap opens a second dialog with the
        // privacy page in a WebView, stacked on top of this one.
        privacy_text.setPaintFlags(privacy_text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacy_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(MainLeftDrawerMenu.this.context);
                alertDialog.setTitle(translator.get("privacy",false));
                float dpMarginDialog = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, MainLeftDrawerMenu.this.context.getResources().getDisplayMetrics());
                final WebView webView  = new WebView(MainLeftDrawerMenu.this.context);
                // The page URL comes from the translator key leggiPrivacyUrl. JavaScript is turned
                // on, and the page is fitted to the dialog width through overview mode and wide
                // viewport.
                webView.loadUrl(translator.get("leggiPrivacyUrl", false));
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);

                LinearLayout linearLayout = new LinearLayout(MainLeftDrawerMenu.this.context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);

                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp2.setMargins(0, 0, 0, 0);

                webView.setLayoutParams(lp);

                linearLayout.addView(webView);
                alertDialog.setView(linearLayout);

                alertDialog.setCancelable(false);
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                android.support.v7.app.AlertDialog dialog_privacy = alertDialog.create();
                dialog_privacy.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(final DialogInterface dialog) {
                        // OK only closes the page dialog and returns to the checkboxes; no choice
                        // is recorded there.
                        Button positiveButtonTandC = dialog_privacy.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButtonTandC.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                    }
                });
                dialog_privacy.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog_privacy.show();
            }});
        // chk is the mandatory consent and chkF the optional one. Only chkF's state reaches the
        // server, as the ChFacoltativo value.
        final CheckBox chk = new CheckBox(MainLeftDrawerMenu.this.context);
        chk.setTextColor(ContextCompat.getColor(this.context, R.color.darkBlu));
        chk.setText(translator.get("checkboxPrivacyObbligatorio", false));
        chk.setGravity(Gravity.CENTER_VERTICAL);
        final CheckBox chkF = new CheckBox(MainLeftDrawerMenu.this.context);
        chkF.setTextColor(ContextCompat.getColor(this.context, R.color.darkBlu));
        chkF.setText(translator.get("checkboxPrivacyFacoltativo", false));
        chkF.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) dpMarginDialog, 0, (int) dpMarginDialog, (int) dpMarginDialog);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.setMargins((int) dpMarginDialog, 0, (int) dpMarginDialog, (int) dpMarginDialog);

        chk.setLayoutParams(lp);
        chkF.setLayoutParams(lp);
        privacy_text.setLayoutParams(lp);

        linearLayout.addView(privacy_text);
        linearLayout.addView(chk);
        linearLayout.addView(chkF);
        alertDialog.setView(linearLayout);

        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        android.support.v7.app.AlertDialog dialog_leggi_card = alertDialog.create();
        dialog_leggi_card.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                Button positiveButton = dialog_leggi_card.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Without the mandatory box a warning appears and the dialog stays open.
                        // With it, the optional box becomes the string "true" or "false" passed to
                        // completePrivacy.
                        if (!chk.isChecked()) { // privacy obbligatoria non accettata
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainLeftDrawerMenu.this.context);
                            builder.setTitle(translator.get("avviso",false));
                            builder.setIcon(R.drawable.warning);
                            builder.setMessage(translator.get("accettare_privacy",false)).setCancelable(false).setPositiveButton(MainLeftDrawerMenu.this.context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }else{ // la primaria è selezionata
                            if (!chkF.isChecked()) { // la secondaria non è checkata
                                MainLeftDrawerMenu.this.completePrivacy(code, mail, token, "false");
                            }else{
                                MainLeftDrawerMenu.this.completePrivacy(code, mail, token, "true");
                            }
                        }
                    }
                });
            }
        });
        dialog_leggi_card.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog_leggi_card.show();
    }

    /**
     * Metodo che mostra un popup con una form WebView
     *
     * @param code   il codice card dell'utente
     * @param mail   la mail utente
     * @param token  token di accesso
     */
    public void showPrivacyForm2021(String code, String mail, String token) {
        // Shows the privacy page alone in a WebView dialog. Its OK closes the page and opens
        // showPrivacy2021 with the same code, mail and token, so the user reaches the checkboxes
        // after reading.
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(MainLeftDrawerMenu.this.context);
        alertDialog.setTitle(translator.get("privacy",false));
        float dpMarginDialog = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.context.getResources().getDisplayMetrics());
        final WebView webView  = new WebView(this.context);
        webView.loadUrl(translator.get("leggiPrivacyUrl", false));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, 0, 0, 0);

        webView.setLayoutParams(lp);

        linearLayout.addView(webView);
        alertDialog.setView(linearLayout);

        alertDialog.setCancelable(false);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        android.support.v7.app.AlertDialog dialog_leggi_card = alertDialog.create();
        dialog_leggi_card.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface dialog) {
                Button positiveButton = dialog_leggi_card.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.cancel();
                        MainLeftDrawerMenu.this.showPrivacy2021(code, mail, token);
                    }
                });
            }
        });
        dialog_leggi_card.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog_leggi_card.show();
    }

    /**
     * Metodo che aggiorna la privacy
     *
     * @param code         il codice card dell'utente
     * @param mail         la mail utente
     * @param token        token di accesso
     * @param chFacoltativo se la casella facoltativa è stata selezionata
     */
    public void completePrivacy(String code, String mail, String token, String chFacoltativo) {
        // Offline, nothing is sent and showNoIntenetDialog(false) appears. Online, the optional
        // choice goes as ChFacoltativo, and the token goes to setHeaders rather than into the
        // parameters.
        if (Helper.isOnline(this.context)) {
            String link = Constants.WS.NEW_PRIVACY;
            HashMap<String, String> post_map = new HashMap<>();
            post_map.put("ChFacoltativo", chFacoltativo);
            new WRequest(MainLeftDrawerMenu.this.context).setUrl(link).setParams(post_map).setMethod(Request.Method.POST).setHeaders(token).execute(new WStringResult() {
                public void onSuccess(String response) {
                    Log.i("kiu", link);
                    Log.i("rdfgdfbdfcvz", response);
                    JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                    // Only Esito true continues, to completeAccess with the same three values.
                    // Otherwise the server's Motivo is shown and the flow stops.
                    if (jsonObject.get("Esito").getAsBoolean()) {
                        Log.i("kiu", jsonObject.get("Esito").getAsBoolean() + " esito");
                        MainLeftDrawerMenu.this.completeAccess(code, mail, token);
                    } else {
                        MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, jsonObject.get("Motivo").getAsString());
                    }
                }

                public void onFailure(String str) {
                    MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, translator.get("errore_server", false));
                }
            });

        } else {
            MainLeftDrawerMenu.this.helper.showNoIntenetDialog(false);
        }
    }

    public void checkToken(String code, String mail) {
    }

    /**
     * Metodo che completa l'accesso dell'utente
     *
     * @param code  il codice card dell'utente
     * @param mail  la mail utente
     * @param token token di accesso
     */
    public void completeAccess(String code, String mail, String token) {
        // Posts the card code to COMPLETE_ACCESS plus the short language, with the token passed
        // through setHeaders. The reply's Status picks the next step.
        if (Helper.isOnline(MainLeftDrawerMenu.this.context)) {
            String link = Constants.WS.COMPLETE_ACCESS + translator.getShortLanguage();
            HashMap<String, String> post_map = new HashMap<>();
            post_map.put("Code", code);
            new WRequest(MainLeftDrawerMenu.this.context).setUrl(link).setParams(post_map).setMethod(Request.Method.POST).setHeaders(token).execute(new WStringResult() {
                public void onSuccess(String response) {
                    Log.i("kiu", link);
                    Log.i("kiu", response);
                    JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                    if (jsonObject.get("Esito").getAsBoolean()) {
                        Log.i("kiu", jsonObject.get("Esito").getAsBoolean() + " esito");

                        // controllo lo status
                        if (jsonObject.get("Status").getAsInt() == 1 || jsonObject.get("Status").getAsInt() == 2 || jsonObject.get("Status").getAsInt() == 4) { // completo l'accesso
                            // Status 1, 2 or 4 stores the login: the card code as returned in the
                            // reply rather than the typed one, the typed email, IdLogin as the
                            // user id, and the token.
                            MainLeftDrawerMenu.this.helper.saveCardCode(jsonObject.get("Code").getAsString(), MainLeftDrawerMenu.this.context);
                            MainLeftDrawerMenu.this.helper.saveEmailUtente(mail, MainLeftDrawerMenu.this.context);
                            MainLeftDrawerMenu.this.helper.saveIdUtente(jsonObject.get("IdLogin").getAsString(), MainLeftDrawerMenu.this.context);
                            MainLeftDrawerMenu.this.helper.saveToken(token, MainLeftDrawerMenu.this.context);

                            // Started only after every save, so ActMainCardLogin finds the card
                            // and user stored. The cleared task removes the card dialog's screen
                            // from Back.
                            Intent intent = new Intent(MainLeftDrawerMenu.this.context, ActMainCardLogin.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            MainLeftDrawerMenu.this.context.startActivity(intent);
                        } else {
                            if (jsonObject.get("Status").getAsInt() == 3) { // status 3: completamento card
                                // Statuses 3, 5 and 7 open the completion screen with nothing
                                // saved yet. Any other Status, for example 6, ends the flow with
                                // no message.
                                MainLeftDrawerMenu.this.caso3(mail, jsonObject.get("Code").getAsString(), token, jsonObject.get("IdLogin").getAsString());
                            } else if (jsonObject.get("Status").getAsInt() == 5) {  // status 5: completamento utente
                                MainLeftDrawerMenu.this.caso5(mail, jsonObject.get("Code").getAsString(), token, jsonObject.get("IdLogin").getAsString());
                            } else if (jsonObject.get("Status").getAsInt() == 7) { // status 7: completamento card e utente
                                MainLeftDrawerMenu.this.caso7(mail, jsonObject.get("Code").getAsString(), token, jsonObject.get("IdLogin").getAsString());
                            }
                        }
                    } else {
                        MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, jsonObject.get("Motivo").getAsString());
                    }
                }

                public void onFailure(String str) {
                    MainLeftDrawerMenu.this.helper.showAlertDialog(MainLeftDrawerMenu.this.context, translator.get("errore_server", false));
                }
            });

        } else {
            MainLeftDrawerMenu.this.helper.showNoIntenetDialog(false);
        }
    }

    /**
     * Metodo che richiama la classe "ActCompletamentoCardUtente" con tipo "card"
     *
     * @param mail          la mail utente
     * @param code          il codice card dell'utente
     * @param token         token di accesso
     * @param idUtente      il codice utente
     */
    public void caso3(String mail, String code, String token, String idUtente) {
        // Nothing is stored here. Mail, card code, token and IdLogin travel as extras, and tipo is
        // the only extra that differs between caso3, caso5 and caso7. No task flags are set, so
        // the completion screen stacks on the current one.
        Intent intent = new Intent(MainLeftDrawerMenu.this.context, ActCompletamentoCardUtente.class);
        intent.putExtra("mail", mail);
        intent.putExtra("code", code);
        intent.putExtra("token", token);
        intent.putExtra("idlogin", idUtente);
        intent.putExtra("tipo", "card");
        MainLeftDrawerMenu.this.context.startActivity(intent);
    }

    /**
     * Metodo che richiama la classe "ActCompletamentoCardUtente" con tipo "user"
     *
     * @param mail          la mail utente
     * @param code          il codice card dell'utente
     * @param token         token di accesso
     * @param idUtente      il codice utente
     */
    public void caso5(String mail, String code, String token, String idUtente) {
        // Same four extras as caso3, with tipo user; completeAccess calls it for Status 5.
        Intent intent = new Intent(MainLeftDrawerMenu.this.context, ActCompletamentoCardUtente.class);
        intent.putExtra("mail", mail);
        intent.putExtra("code", code);
        intent.putExtra("token", token);
        intent.putExtra("idlogin", idUtente);
        intent.putExtra("tipo", "user");
        MainLeftDrawerMenu.this.context.startActivity(intent);
    }

    /**
     * Metodo che richiama la classe "ActCompletamentoCardUtente" con tipo "carduser"
     *
     * @param mail          la mail utente
     * @param code          il codice card dell'utente
     * @param token         token di accesso
     * @param idUtente      il codice utente
     */
    public void caso7(String mail, String code, String token, String idUtente) {
        // Same four extras again, with tipo carduser; completeAccess calls it for Status 7.
        Intent intent = new Intent(MainLeftDrawerMenu.this.context, ActCompletamentoCardUtente.class);
        intent.putExtra("mail", mail);
        intent.putExtra("code", code);
        intent.putExtra("token", token);
        intent.putExtra("idlogin", idUtente);
        intent.putExtra("tipo", "carduser");
        MainLeftDrawerMenu.this.context.startActivity(intent);
    }
}
