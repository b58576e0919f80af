/*
 * Exercises the service detail screen and the map screens under Robolectric. Detail activities are
 * built from the intent that a list row starts. The test waits until the detail layout is visible
 * and its booking rows are filled before reading it. Booking works on row i of the booking list:
 * it picks a spinner position and clicks that row's book text. External actions are checked
 * through the data of the next started intent. The maps are checked by the number of places listed
 * for each way of opening them.
 */
package com.evvitia.guestcard;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvitia.guestcard.utils.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The service detail with its booking box, and the map. */
public class DettaglioTest extends ProvaApp {

    /**
     * Builds and sets up the detail from the given intent and blocks until the detail container is
     * visible and at least one booking row exists, so callers may read rows at once. The same
     * intent can be used again to open a fresh detail.
     */
    private static ActServizioDettaglio dettaglio(Intent intent) {
        ActServizioDettaglio dettaglio = Robolectric.buildActivity(ActServizioDettaglio.class, intent).setup().get();
        aspetta(() -> dettaglio.findViewById(R.id.relative_dettaglio_servizio).getVisibility() == View.VISIBLE
                && ((LinearLayout) dettaglio.findViewById(R.id.linear_items_prenota)).getChildCount() > 0);
        return dettaglio;
    }

    private static View riga(ActServizioDettaglio dettaglio, int i) {
        return ((LinearLayout) dettaglio.findViewById(R.id.linear_items_prenota)).getChildAt(i);
    }

    /**
     * persone is a spinner position, and position 0 is the "-" entry. So 2 means two people, and 0
     * leaves no number chosen.
     */
    private static void prenota(ActServizioDettaglio dettaglio, int i, int persone) {
        ((Spinner) riga(dettaglio, i).findViewById(R.id.cmb_n_persone)).setSelection(persone);
        riga(dettaglio, i).findViewById(R.id.txt_prenota).performClick();
    }

    /**
     * Clicks the view and returns the intent it started, for checks on its data or action.
     */
    private static Intent apre(View vista) {
        vista.performClick();
        return prossima();
    }

    @Test
    public void dettaglioConImmaginiCommentiPrenotazioneEAnnullamento() {
        ActMainCardLogin home = accedi("tgc1001", "anna@example.com");
        aspetta(() -> new Helper().getProfile(home).has("UtentiGruppo"));
        ActServizi servizi = ServiziTest.lista(home, R.id.btn_tuoi_servizi);
        ServiziTest.servizio(servizi, "Museo della Scienza, Trento").performClick();
        Intent apertura = prossima();
        ActServizioDettaglio dettaglio = dettaglio(apertura);

        assertEquals("Musei", testo(dettaglio, R.id.txt_titolo_servizio));
        assertTrue(testo(dettaglio, R.id.txt_prezzo_ordinario).startsWith("€ 12,50"));
        assertEquals("Tutti i giorni 9-18 da aprile a ottobre", testo(dettaglio, R.id.txt_orari));
        assertEquals(3, ((android.widget.ViewFlipper) dettaglio.findViewById(R.id.flipper_images)).getChildCount());
        assertEquals(2, ((LinearLayout) dettaglio.findViewById(R.id.linear_comments)).getChildCount());
        // The heart tag is a char: '0' before the wishlist tap and '1' after it.
        assertEquals('0', dettaglio.findViewById(R.id.img_cuore).getTag());
        // events with free seats; with 2 adults and 1 minor the people go from "-" to 3
        assertEquals("1", ((TextView) riga(dettaglio, 1).findViewById(R.id.txt_posti_disponibili)).getText().toString());
        // Four entries: the "-" entry plus 1 to 3 people.
        assertEquals(4, ((Spinner) riga(dettaglio, 0).findViewById(R.id.cmb_n_persone)).getAdapter().getCount());

        // Row 1 has 1 free seat. Position 0 is refused because no number is chosen, and position 2
        // (two people) because there are not enough seats. Row 0 then takes two people, and the
        // detail closes.
        prenota(dettaglio, 1, 0);
        avviso(null, "numero di persone");
        prenota(dettaglio, 1, 2);
        avviso(null, "abbastanza posti");
        prenota(dettaglio, 0, 2);
        avviso(null, "Prenotazione completata");
        assertTrue(dettaglio.isFinishing());

        // Reopening with the same intent shows the booking. Row 0 now reads two people, and its
        // book text cancels the booking after confirmation.
        ActServizioDettaglio prenotato = dettaglio(apertura);
        assertEquals("2 persone", ((TextView) riga(prenotato, 0).findViewById(R.id.txt_n_persone)).getText().toString());
        riga(prenotato, 0).findViewById(R.id.txt_prenota).performClick();
        Dialog conferma = ultimoDialog();
        ok(conferma);
        avviso(conferma, "Prenotazione annullata");
        // After the cancellation the detail reloads, and once its two rows are back, row 0 shows 6
        // free seats.
        aspetta(() -> ((LinearLayout) prenotato.findViewById(R.id.linear_items_prenota)).getChildCount() == 2);
        assertEquals("6", ((TextView) riga(prenotato, 0).findViewById(R.id.txt_posti_disponibili)).getText().toString());
        // the reload shows the three images once
        assertEquals(3, ((android.widget.ViewFlipper) prenotato.findViewById(R.id.flipper_images)).getChildCount());

        // Each contact box starts an intent: the external booking link, a maps route to the
        // coordinates, a mail chooser and a tel: dial URI.
        assertEquals("https://museo.example.org/prenota", apre(prenotato.findViewById(R.id.box_prenotazione_esterna)).getDataString());
        assertEquals("http://maps.google.com/maps?daddr=46.063,11.113", apre(prenotato.findViewById(R.id.box_come_arrivare)).getDataString());
        assertEquals(Intent.ACTION_CHOOSER, apre(prenotato.findViewById(R.id.lin_email)).getAction());
        assertEquals("tel:0461111111", apre(prenotato.findViewById(R.id.txt_telefono)).getDataString());
        // the site is given without its scheme
        assertEquals("http://www.museo.example.org", apre(prenotato.findViewById(R.id.lin_sito_web)).getDataString());

        prenotato.findViewById(R.id.img_cuore).performClick();
        assertEquals('1', prenotato.findViewById(R.id.img_cuore).getTag());
    }

    @Test
    public void dalBadgeDeiCommentiSenzaCard() {
        ActMain home = avviaInLingua("en-US");
        ActServizi servizi = ServiziTest.lista(home, R.id.btn_servizi_tgc);
        View castello = ServiziTest.servizio(servizi, "Buonconsiglio Castle");
        // Opening from the comments badge sets show_comments. In English, the category and the
        // comment count read Castles and 1.
        castello.findViewById(R.id.txt_top_comments).performClick();
        Intent intent = prossima();
        assertTrue(intent.getBooleanExtra("show_comments", false));
        ActServizioDettaglio dettaglio = Robolectric.buildActivity(ActServizioDettaglio.class, intent).setup().get();
        aspetta(() -> dettaglio.findViewById(R.id.relative_dettaglio_servizio).getVisibility() == View.VISIBLE);
        assertEquals("Castles", testo(dettaglio, R.id.txt_titolo_servizio));
        assertEquals("1", testo(dettaglio, R.id.txt_top_comments));
        // without a card no booking box
        assertEquals(View.GONE, dettaglio.findViewById(R.id.lbl_date_disponibili).getVisibility());
    }

    /**
     * Clicks the map button, follows to the map and waits until exactly luoghi places are listed,
     * so the count is an exact expectation.
     */
    private static ActMappaServizi mappa(View bottone, int luoghi) {
        bottone.performClick();
        ActMappaServizi mappa = segui(ActMappaServizi.class);
        aspetta(() -> ((LinearLayout) mappa.findViewById(R.id.lin_luoghi)).getChildCount() == luoghi);
        return mappa;
    }

    @Test
    public void mappaDeiServiziScelti() {
        ActMainCardLogin home = accedi("tgc1001", "anna@example.com");
        // all the card's services with a place, but the booked one
        mappa(home.findViewById(R.id.btn_map), 6);
        // the map of one service, from its detail, shows its place even when it is booked
        ServiziTest.servizio(ServiziTest.lista(home, R.id.btn_servizi_prenotati), "Castello del Buonconsiglio").performClick();
        mappa(segui(ActServizioDettaglio.class).findViewById(R.id.btn_map), 1);

        ActServizi servizi = ServiziTest.lista(home, R.id.btn_tuoi_servizi);
        // Filtering by the Castelli chip before opening the map narrows it to one place. That
        // place's row opens a geo URI with the space in its name escaped as %20.
        ServiziTest.chip(servizi, "Castelli");
        servizi.findViewById(R.id.filter_btn_right).performClick();
        ActMappaServizi castelli = mappa(servizi.findViewById(R.id.btn_map), 1);
        assertEquals("Luoghi trovati: 1", testo(castelli, R.id.txt_num_luoghi));
        ((LinearLayout) castelli.findViewById(R.id.lin_luoghi)).getChildAt(0).performClick();
        assertEquals("geo:46.27,11.08?q=46.27,11.08(Castel%20Thun)", prossima().getDataString());

        home.findViewById(R.id.btn_diario).performClick();
        ActDiarioCommenti diario = segui(ActDiarioCommenti.class);
        // The diary's map lists three places.
        mappa(diario.findViewById(R.id.btn_map), 3);
    }
}
