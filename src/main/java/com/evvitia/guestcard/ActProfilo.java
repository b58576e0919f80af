/*
 * Fills the profile screen with translated labels, then with the user and card values that Helper
 * has stored; nothing is fetched from the network. The card type comes from the stored profile
 * JSON.
 */
package com.evvitia.guestcard;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.Translator;
import com.google.gson.JsonObject;

/**
 * Profilo dell'utente loggato: i dati salvati al login e la card associata.
 */
public class ActProfilo extends PortraitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getApplication()).getDefaultTracker();

        setContentView(R.layout.activity_act_profilo);

        Helper helper = new Helper(this);
        Translator translator = new Translator(this);
        TextView txt_action_title = (TextView) findViewById(R.id.txt_action_title);
        txt_action_title.setText(translator.get("accedi_profilo", false));
        helper.applyFontSoho(txt_action_title, this);

        translator.set(findViewById(R.id.lbl_nome), "nome", true);
        translator.set(findViewById(R.id.lbl_email), "email", true);
        translator.set(findViewById(R.id.lbl_telefono), "telefono", true);
        translator.set(findViewById(R.id.lbl_codice), "cod_card", true);
        translator.set(findViewById(R.id.lbl_tipo), "tipologiaCard", true);
        // The privacy checkbox label keeps its original case, while the field labels above are
        // uppercased.
        translator.set(findViewById(R.id.chk_trattamento), "checkboxPrivacyFacoltativo", false);

        ((TextView) findViewById(R.id.txt_nome)).setText(helper.getNomeUtente(this) + " " + helper.getCognomeUtente(this));
        ((TextView) findViewById(R.id.txt_email)).setText(helper.getEmailUtente(this));
        ((TextView) findViewById(R.id.txt_telefono)).setText(helper.getTelefonoUtente(this));
        ((TextView) findViewById(R.id.txt_codice)).setText(helper.getCardCode(this));
        // TipologiaCard is read only when present, so a stored profile without it leaves the field
        // empty.
        JsonObject profile = helper.getProfile(this);
        ((TextView) findViewById(R.id.txt_tipo)).setText(profile.has("TipologiaCard") ? profile.get("TipologiaCard").getAsString() : "");
        ((CheckBox) findViewById(R.id.chk_trattamento)).setChecked(helper.getTrattamentoUtente(this));
    }
}
