/*
 * Covers login from a card linked without a user: an association with status 2 leaves the user id
 * empty, and the drawer leads to the login screen. Credentials are typed and sent through one
 * helper. Each wrong input must produce its warning before a correct login stores the user and
 * card data and opens the logged-in home. Also checked are a login by a user other than the card's
 * owner, the credential recovery dialog, and sign-up followed by login.
 */
package com.evvitia.guestcard;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evvitia.guestcard.utils.Helper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Logging in, recovering the credentials, signing up and the profile. */
public class LoginTest extends ProvaApp {

    /** A card without a login (status 2), then the drawer's "Accedi". */
    private static ActLogin loginDaCardSenzaUtente(ActMain home) {
        ActMainCardLogin card = associa(home, "tgc1005", "giulia@example.com", ActMainCardLogin.class);
        // An empty user id confirms that the card was linked without a login.
        assertEquals("", new Helper().getIdUtente(card));
        voceMenu(card, 12);
        return segui(ActLogin.class);
    }

    /**
     * Fills the e-mail and password and presses login. Each call overwrites both fields.
     */
    private static void credenziali(ActLogin login, String email, String password) {
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_accedi).performClick();
    }

    @Test
    public void accessoConCredenzialiErrateEPoiGiusteAssociaLaCardEMostraIlProfilo() {
        ActLogin login = loginDaCardSenzaUtente(avviaInLingua("it-IT"));
        // an empty field is told, and nothing is sent
        credenziali(login, "", "anna2026");
        avviso(null, "Inserisci l'e-mail");
        credenziali(login, "anna@example.com", " ");
        avviso(null, "Inserisci la password");
        // Holds the blank-password warning and checks a second later that it is still the last
        // dialog, so no reply to a request has replaced it.
        Dialog avviso = ultimoDialog();
        pausa(1000);
        assertSame(avviso, ultimoDialog());
        credenziali(login, "anna@example", "anna2026");
        avviso(null, "e-mail corretto");
        credenziali(login, "anna@example.com", "sbagliata");
        avviso(null, "E-mail o password errate");
        credenziali(login, "anna@example.com", "anna2026");

        aspettaAttivita();
        ActMainCardLogin home = segui(ActMainCardLogin.class);
        Helper helper = new Helper();
        assertEquals("1", helper.getIdUtente(home));
        assertEquals("Rossi", helper.getCognomeUtente(home));
        assertEquals("tgc1005", helper.getCardCode(home));
        // The stored password must not contain the typed text in plain form.
        assertFalse(helper.getPasswordUtente(home).contains("anna2026"));
        // The profile screen is opened only once the stored profile holds QrCode.
        aspetta(() -> new Helper().getProfile(home).has("QrCode"));

        home.findViewById(R.id.btn_profilo).performClick();
        ActProfilo profilo = segui(ActProfilo.class);
        assertEquals("Anna Rossi", testo(profilo, R.id.txt_nome));
        assertEquals("Card ospite", testo(profilo, R.id.txt_tipo));
    }

    @Test
    public void unUtenteDiversoDaQuelloDellaCardVieneRifiutatoECancellato() {
        ActMain home = avviaInLingua("it-IT");
        ActLogin login = loginDaCardSenzaUtente(home);
        credenziali(login, "anna@example.com", "anna2026");
        aspettaAttivita();
        ActMainCardLogin card = segui(ActMainCardLogin.class);
        // After drawer item 998 the home without login is expected, with the card still stored.
        voceMenu(card, 998);
        ActMainCardNoLogin fuori = segui(ActMainCardNoLogin.class);

        // the card is Anna's now: Luca is refused
        voceMenu(fuori, 12);
        login = segui(ActLogin.class);
        credenziali(login, "luca@example.com", "luca2026");
        // Refusing Luca unlinks the card. The app returns to the plain home, and both the stored
        // code and the user id are empty.
        avviso(null, "non corrisponde");
        ActMain ritorno = segui(ActMain.class);
        assertEquals("", new Helper().getCardCode(ritorno));
        assertEquals("", new Helper().getIdUtente(ritorno));
    }

    @Test
    public void recuperoCredenzialiRifiutaUnaEmailVuota() {
        ActLogin login = loginDaCardSenzaUtente(avviaInLingua("it-IT"));
        login.findViewById(R.id.txt_recupera_credenziali).performClick();
        Dialog richiesta = ultimoDialog();
        // OK on the empty recovery field is refused as an invalid e-mail. The dialog is then
        // opened again for a valid address.
        ok(richiesta);
        avviso(richiesta, "e-mail corretto");
        login.findViewById(R.id.txt_recupera_credenziali).performClick();
        richiesta = ultimoDialog();
        campi(richiesta).get(0).setText("luca@example.com");
        ok(richiesta);
        avviso(richiesta, "Abbiamo inviato le credenziali a luca@example.com");
        // A successful recovery closes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void registrazioneControllaIDatiEPoiPermetteLAccesso() {
        ActLogin login = loginDaCardSenzaUtente(avviaInLingua("en-US"));
        login.findViewById(R.id.btn_registrati).performClick();
        ActRegistrazione registrazione = segui(ActRegistrazione.class);
        ((EditText) registrazione.findViewById(R.id.edt_nome)).setText("Giulia");
        ((EditText) registrazione.findViewById(R.id.edt_cognome)).setText("Gialli");
        ((EditText) registrazione.findViewById(R.id.edt_email)).setText("giulia@example.com");
        ((EditText) registrazione.findViewById(R.id.edt_password)).setText("giulia2026");
        // The privacy box is the only missing item here, so the first send is refused for it.
        registrazione.findViewById(R.id.btn_registrati).performClick();
        avviso(null, "accept the privacy notice");
        ((CheckBox) registrazione.findViewById(R.id.chk_privacy_obbligatorio)).setChecked(true);
        registrazione.findViewById(R.id.btn_registrati).performClick();
        avviso(null, "Sign-up complete");
        assertTrue(registrazione.isFinishing());

        // After sign-up, the new credentials log in at the login screen still open below.
        credenziali(login, "giulia@example.com", "giulia2026");
        aspettaAttivita();
        ActMainCardLogin home = segui(ActMainCardLogin.class);
        assertEquals("Giulia", new Helper().getNomeUtente(home));
    }
}
