/*
 * Handles the first screen at launch. When no language is stored it shows the language picker;
 * otherwise, and after a choice, goToHome opens the home screen that matches the stored card code
 * and user id. The splash then removes itself from the back stack.
 */
package com.evvitia.guestcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.Translator;

/**
 * Avvio dell'APP: la scelta della lingua al primo avvio, poi la home adatta allo stato salvato.
 */
public class ActSplash extends PortraitActivity {

    private Translator translator = null;
    private Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getApplication()).getDefaultTracker();

        helper = new Helper(this);
        translator = new Translator(this);

        // An empty stored language means none has been chosen yet, so only then is the layout
        // inflated.
        if (translator.getLanguage().equals("")) {
            setContentView(R.layout.activity_act_splash);
        } else {
            goToHome();
        }
    }

    public void scegliLingua(View v) {
        // Each language button's tag holds the language code that gets stored.
        translator.setLanguage((String) v.getTag());
        goToHome();
    }

    // la stessa regola della voce Home del menù laterale
    private void goToHome() {
        // With no card this opens ActMain; with a card and no user id it opens ActMainCardNoLogin;
        // with both it opens ActMainCardLogin.
        Intent intent = new Intent(this, ActMain.class);
        if (!helper.getCardCode(this).trim().equals("")) {
            intent = new Intent(this, helper.getIdUtente(this).equals("") ? ActMainCardNoLogin.class : ActMainCardLogin.class);
        }
        // Clearing the task, together with finish, keeps Back from returning to the splash.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
