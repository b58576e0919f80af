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
}
