package com.evvitia.guestcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evvitia.guestcard.utils.Translator;

/**
 * Home per una card associata senza utente loggato: la home senza card, con i servizi della card
 * e l'accesso.
 */
public class ActMainCardNoLogin extends ActMain {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Translator translator = new Translator(this);
        translator.set(findViewById(R.id.btn_servizi_tgc), "tuoi_servizi", true);
        translator.set(findViewById(R.id.btn_associa_tgc), "leggi_nuova_tgc", true);
        translator.set(findViewById(R.id.btn_accedi_tgc), "accedi_tgc", true);
        findViewById(R.id.btn_accedi_tgc).setVisibility(View.VISIBLE);
    }

    @Override
    public void goToLogin(View v) {
        startActivity(new Intent(this, ActLogin.class));
    }
}
