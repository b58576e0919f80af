/*
 * Checks where the splash screen leads, under Robolectric. On first start it offers the languages,
 * and choosing German opens the home without a card. After that, the card and login saved by
 * earlier associations decide which home a fresh splash follows to. The access status returned on
 * association picks the next screen.
 */
package com.evvitia.guestcard;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AvvioTest extends ProvaApp {

    @Test
    public void primoAvvioChiedeLaLinguaPoiMostraLaHomeSenzaCard() {
        ActSplash splash = avvia(ActSplash.class);
        assertTrue(testi(splash.getWindow().getDecorView()).contains("Deutsch"));

        trovaTag(splash.getWindow().getDecorView(), "de-DE").performClick();
        ActMain home = segui(ActMain.class);

        assertEquals("ENTDECKE DIE KARTE", testo(home, R.id.btn_scopri_tgc));
        assertEquals("KARTE VERKNÜPFEN", testo(home, R.id.btn_associa_tgc));
    }

    @Test
    public void laHomeDipendeDallaCardEDalLoginSalvati() {
        ActMain home = avviaInLingua("it-IT");
        associa(home, "tgc1005", "giulia@example.com", ActMainCardLogin.class);
        // A new splash started after linking tgc1005 reaches the home without login. After tgc1001
        // is linked below, it reaches the home with login.
        avvia(ActSplash.class);
        segui(ActMainCardNoLogin.class);

        associa(home, "tgc1001", "anna@example.com", ActMainCardLogin.class);
        avvia(ActSplash.class);
        segui(ActMainCardLogin.class);
    }

    @Test
    public void loStatusDellAccessoSceglieLaSchermata() {
        ActMain home = avviaInLingua("it-IT");
        assertEquals("user", associa(home, "tgc1003", "sara@example.com", ActCompletamentoCardUtente.class).getIntent().getStringExtra("tipo"));
        // status 4: the complete card is linked now to its complete user
        ActMainCardLogin card = associa(home, "tgc1006", "marco@example.com", ActMainCardLogin.class);
        assertEquals("4", new com.evvitia.guestcard.utils.Helper().getIdUtente(card));
    }
}
