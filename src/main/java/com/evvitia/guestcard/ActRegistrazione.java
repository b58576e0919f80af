/*
 * Handles new user registration. onCreate translates the title, labels and button. registrati,
 * which is bound to the button, checks the fields in form order and stops at the first error. It
 * then POSTs the form to REGISTRAZIONE through WRequest and shows the server's Motivo text in a
 * dialog.
 */
package com.evvitia.guestcard;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WJsonResult;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Registrazione di un nuovo utente; a registrazione riuscita si torna al login.
 */
public class ActRegistrazione extends PortraitActivity {

    private Helper helper;
    private Translator translator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getApplication()).getDefaultTracker();

        helper = new Helper(this);
        setContentView(R.layout.activity_act_registrazione);

        translator = new Translator(this);
        TextView txt_action_title = (TextView) findViewById(R.id.txt_action_title);
        txt_action_title.setText(translator.get("registrati", false));
        helper.applyFontSoho(txt_action_title, this);
        translator.set(findViewById(R.id.txt_nome), "nome", true);
        translator.set(findViewById(R.id.txt_cognome), "cognome", true);
        translator.set(findViewById(R.id.txt_email), "email", true);
        translator.set(findViewById(R.id.txt_password), "password", true);
        translator.set(findViewById(R.id.txt_ncell), "num_cell", true);
        translator.set(findViewById(R.id.chk_privacy_obbligatorio), "checkboxPrivacyObbligatorio", false);
        translator.set(findViewById(R.id.chk_privacy_facoltativo), "checkboxPrivacyFacoltativo", false);
        translator.set(findViewById(R.id.btn_registrati), "registrati", true);
    }

    /**
     * Every check and form value goes through this trim, so a field holding only spaces counts as
     * empty.
     */
    private String testo(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public void registrati(View v) {
        // The online check comes before validation, so an offline user sees only the connection
        // dialog.
        if (!Helper.isOnline(this)) {
            helper.showNoIntenetDialog(false);
            return;
        }
        // errore holds a translation key, not a message. With a blank name and a bad email, only
        // inserisci_nome is shown, because the chain stops at the first failure.
        String errore = null;
        if (testo(R.id.edt_nome).equals("")) errore = "inserisci_nome";
        else if (testo(R.id.edt_cognome).equals("")) errore = "inserisci_cognome";
        else if (!helper.isEmailValid(testo(R.id.edt_email))) errore = "correttezza_mail";
        else if (testo(R.id.edt_password).equals("")) errore = "inserisci_password";
        else if (!((CheckBox) findViewById(R.id.chk_privacy_obbligatorio)).isChecked()) errore = "accettare_privacy";
        if (errore != null) {
            Helper.showAlertDialog(this, translator.get(errore, false));
            return;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("Nome", testo(R.id.edt_nome));
        data.put("Cognome", testo(R.id.edt_cognome));
        data.put("Email", testo(R.id.edt_email));
        data.put("psw", testo(R.id.edt_password));
        // The phone number is not validated and is sent even when empty.
        data.put("Ncell", testo(R.id.edt_ncel));
        // The optional consent is sent as the string "true" or "false".
        data.put("ChPrivacy", ((CheckBox) findViewById(R.id.chk_privacy_facoltativo)).isChecked() + "");
        data.put("lingua", translator.getLanguage());

        new WRequest(this)
                .setUrl(Constants.WS.REGISTRAZIONE)
                .setMethod(Request.Method.POST)
                .setParams(data)
                .execute(new WJsonResult() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        // a registrazione riuscita la finestra chiude la schermata e si torna al login
                        Helper.showAlertDialog(ActRegistrazione.this, result.get("Motivo").getAsString(), result.get("Esito").getAsBoolean());
                    }

                    @Override
                    public void onFailure(String message) {
                        // This also runs when the reply is not a JSON object, because WRequest
                        // reports parse errors through onFailure.
                        Helper.showAlertDialog(ActRegistrazione.this, translator.get("errore_server", false));
                    }
                });
    }
}
