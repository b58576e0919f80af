/*
 * Checks the two homes reached with a stored card. With login, the home refreshes the card and
 * user data, and each button starts the expected activity with its extras. Without login, the home
 * offers the card's services and the login. The button checks go through tocca, which clicks and
 * compares the target class of the started intent.
 */
package com.evvitia.guestcard;

import android.content.Intent;

import com.evvitia.guestcard.utils.Helper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The two homes with a card. */
public class HomeTest extends ProvaApp {

    /**
     * Clicks the view with the given id and requires the next started intent to name class attesa
     * explicitly. A missing intent or one without a component makes the test fail.
     */
    private static Intent tocca(android.app.Activity activity, int id, Class<?> attesa) {
        activity.findViewById(id).performClick();
        Intent intent = prossima();
        assertEquals(attesa.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void laHomeConLoginAggiornaLaCardEApreOgniSchermata() {
        ActMainCardLogin home = accedi("tgc1001", "anna@example.com");
        Helper helper = new Helper(home);
        // Waits for the refreshed card type 1 and user name Anna before the card checks, which
        // read the saved data.
        aspetta(() -> helper.getCardIdTipologia(home) == 1 && helper.getNomeUtente(home).equals("Anna"));
        assertTrue(helper.isCardInCorsoDiValidita(home));
        assertTrue(helper.isCardAttiva(home));
        assertTrue(helper.getLinkOpenMove(home).endsWith("openmove.html?lng=it-IT"));
        assertEquals("3331234567", helper.getTelefonoUtente(home));
        // The card type's cached entry is keyed id_tipologia_card- plus the type, here 1.
        aspetta(() -> ActMainCardLogin.disc_cache.containsKey("id_tipologia_card-1"));

        assertEquals(1, tocca(home, R.id.btn_servizi_prenotazione, ActServizi.class).getIntExtra("su_prenotazione", 0));
        assertEquals(1, tocca(home, R.id.btn_servizi_prenotati, ActServizi.class).getIntExtra("prenotati", 0));
        assertTrue(tocca(home, R.id.btn_preferiti, ActServizi.class).getBooleanExtra("is_wishlist", false));
        tocca(home, R.id.btn_tuoi_servizi, ActServizi.class);
        tocca(home, R.id.btn_messaggi_tgc, ActMessaggi.class);
        tocca(home, R.id.btn_diario, ActDiarioCommenti.class);
        tocca(home, R.id.txt_my_trentino_guest_card, ActCard.class);
        tocca(home, R.id.btn_profilo, ActProfilo.class);
        tocca(home, R.id.btn_map, ActMappaServizi.class);
        assertTrue(tocca(home, R.id.btn_viaggia_open_move, ActWebview.class).getBooleanExtra("is_open_move", false));
        assertEquals(Constants.WS.LINK_MOBILITA_1_GIORNO, tocca(home, R.id.btn_mobilita_primo_giorno, ActWebview.class).getStringExtra("link"));
        assertTrue(tocca(home, R.id.btn_crea_tgc, ActWebview.class).getStringExtra("link").endsWith("crea-card-it.html"));
        tocca(home, R.id.btn_home, ActMain.class);
    }

    @Test
    public void laHomeSenzaLoginOffreIServiziDellaCardEdAccesso() {
        ActMain home = avviaInLingua("it-IT");
        associa(home, "tgc1005", "giulia@example.com", ActMainCardLogin.class);

        ActSplash splash = avvia(ActSplash.class);
        ActMainCardNoLogin senzaLogin = segui(ActMainCardNoLogin.class);
        assertEquals("I TUOI SERVIZI", testo(senzaLogin, R.id.btn_servizi_tgc));
        assertEquals("ACCEDI", testo(senzaLogin, R.id.btn_accedi_tgc));
        tocca(senzaLogin, R.id.btn_accedi_tgc, ActLogin.class);
        tocca(senzaLogin, R.id.btn_servizi_tgc, ActServizi.class);
        // The splash has finished once it has handed over to the home.
        assertTrue(splash.isFinishing());
    }
}
