/*
 * Robolectric tests that open ActServizi from the home screens and check its lists. They cover the
 * general paged list with category chips and text search, the card-holder lists (bookable, booked,
 * own, and the wish list with its heart toggles), the offline behaviour and the address built for
 * the list request. The static helpers work together: lista opens a list from a button, nomi reads
 * its names in screen order, servizio picks one row by its exact name, and chip toggles a filter
 * chip. Every assertion compares against fixed names and counts, so a change to the served data
 * changes these expectations.
 */
package com.evvitia.guestcard;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvitia.guestcard.utils.InteractiveScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The services list in its modes. */
public class ServiziTest extends ProvaApp {

    /**
     * Only TextViews with id txt_nome_servizio count, so other labels in the rows are skipped.
     * Names come in view order, which is why the tests compare whole List.of values and so also
     * check the order.
     */
    static List<String> nomi(ActServizi servizi) {
        List<String> nomi = new ArrayList<>();
        for (TextView t : viste(servizi.findViewById(R.id.lin_servizi), TextView.class)) {
            if (t.getId() == R.id.txt_nome_servizio) nomi.add(t.getText().toString());
        }
        return nomi;
    }

    /**
     * The non-empty service count is taken as the sign that the first page has arrived; reading
     * names before it could give an empty or partial list.
     */
    static ActServizi lista(android.app.Activity da, int bottone) {
        da.findViewById(bottone).performClick();
        ActServizi servizi = segui(ActServizi.class);
        aspetta(() -> testo(servizi, R.id.txt_num_servizi).length() > 0);
        return servizi;
    }

    /**
     * The parent of the first TextView whose whole text equals the name is the row, which callers
     * click or search for img_cuore. When nothing matches, the error lists the names that are
     * there.
     */
    static View servizio(ActServizi servizi, String nome) {
        for (TextView t : viste(servizi.findViewById(R.id.lin_servizi), TextView.class)) {
            if (t.getText().toString().equals(nome)) return (View) t.getParent();
        }
        throw new AssertionError(nome + " not in " + nomi(servizi));
    }

    /**
     * The tune button is clicked only while the chip row is hidden, so several chip calls in a row
     * leave it open instead of toggling it shut. Every chip with the exact text gets its parent
     * clicked once per call.
     */
    static void chip(ActServizi servizi, String nome) {
        aspetta(() -> ((LinearLayout) servizi.findViewById(R.id.filter_box)).getVisibility() == View.VISIBLE);
        if (!servizi.findViewById(R.id.filter_items_scroll).isShown()) servizi.findViewById(R.id.btn_search_tune).performClick();
        for (TextView t : viste(servizi.findViewById(R.id.filter_items), TextView.class)) {
            if (t.getText().toString().equals(nome)) ((View) t.getParent()).performClick();
        }
    }

    @Test
    public void listaGeneraleAPagineConCategorieERicerca() {
        ActMain home = avviaInLingua("it-IT");
        ActServizi servizi = lista(home, R.id.btn_servizi_tgc);
        assertEquals("Servizi inclusi", testo(servizi, R.id.txt_servizi_title));
        // Nine services, eight of them available, but only six rows until the list is scrolled.
        // The main looper is idled so lin_servizi has its laid-out height, and scrolling to that
        // height brings in the rest, for nine rows.
        assertEquals("8 servizi disponibili su 9", testo(servizi, R.id.txt_num_servizi));
        assertEquals(6, nomi(servizi).size());
        InteractiveScrollView scroll = servizi.findViewById(R.id.scroll_servizi);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        scroll.scrollTo(0, servizi.findViewById(R.id.lin_servizi).getHeight());
        aspetta(() -> nomi(servizi).size() == 9);

        // Musei is clicked twice, so it ends deselected and only Castelli is applied. That gives
        // one filter counted and only the two castles listed.
        chip(servizi, "Castelli");
        chip(servizi, "Musei");
        chip(servizi, "Musei");
        servizi.findViewById(R.id.filter_btn_right).performClick();
        aspetta(() -> nomi(servizi).equals(List.of("Castello del Buonconsiglio", "Castel Thun")));
        assertEquals("Filtri applicati: 1", testo(servizi, R.id.filter_item_txt_info));

        servizi.findViewById(R.id.filter_btn_reset_filters).performClick();
        aspetta(() -> nomi(servizi).size() == 6);
        // The search button is clicked once before typing and once after; "arte" must then match
        // "Museo d'Arte Moderna" whatever the case.
        servizi.findViewById(R.id.btn_show_search_text).performClick();
        ((EditText) servizi.findViewById(R.id.edt_search_text)).setText("arte");
        servizi.findViewById(R.id.btn_show_search_text).performClick();
        aspetta(() -> nomi(servizi).equals(List.of("Museo d'Arte Moderna")));
    }

    @Test
    public void conLaCardPrenotabiliPrenotatiPreferitiECuore() {
        ActMainCardLogin home = accedi("tgc1001", "anna@example.com");
        ActServizi prenotabili = lista(home, R.id.btn_servizi_prenotazione);
        // Only in bookable mode is the compatible-dates filter row expected to be visible.
        assertEquals(View.VISIBLE, prenotabili.findViewById(R.id.lin_filter_servizi_compatibili).getVisibility());
        // booked services are listed only among the booked ones
        assertEquals(List.of("Museo della Scienza, Trento"), nomi(prenotabili));

        ActServizi prenotati = lista(home, R.id.btn_servizi_prenotati);
        assertEquals(List.of("Castello del Buonconsiglio"), nomi(prenotati));

        ActServizi tuoi = lista(home, R.id.btn_tuoi_servizi);
        assertEquals("I tuoi servizi", testo(tuoi, R.id.txt_servizi_title));
        assertTrue(!nomi(tuoi).contains("Castello del Buonconsiglio"));
        ImageView cuore = servizio(tuoi, "Cantina dei Vini").findViewById(R.id.img_cuore);
        // The click switches the leading part of the heart's tag from 0 to 1 and leaves the rest
        // unchanged.
        assertEquals("0-17", cuore.getTag());
        cuore.performClick();
        assertEquals("1-17", cuore.getTag());

        // the wish list leaves out the services already used (19)
        home.findViewById(R.id.btn_preferiti).performClick();
        // The wish list activity is built by hand from prossima() rather than followed with segui,
        // so the test keeps its controller and can pause and resume it later.
        ActivityController<ActServizi> schermata = Robolectric.buildActivity(ActServizi.class, prossima()).setup();
        ActServizi preferiti = schermata.get();
        aspetta(() -> nomi(preferiti).size() == 2);
        assertEquals(List.of("Museo d'Arte Moderna", "Cantina dei Vini"), nomi(preferiti));
        // a heart changed in the detail rebuilds the list on return
        servizio(preferiti, "Cantina dei Vini").performClick();
        ActServizioDettaglio dettaglio = segui(ActServizioDettaglio.class);
        aspetta(() -> dettaglio.findViewById(R.id.relative_dettaglio_servizio).getVisibility() == View.VISIBLE);
        dettaglio.findViewById(R.id.img_cuore).performClick();
        pausa(500);
        // After the pause and resume, the list must no longer hold Cantina dei Vini, whose heart
        // was switched off in the detail screen.
        schermata.pause().resume();
        aspetta(() -> nomi(preferiti).equals(List.of("Museo d'Arte Moderna")));
        ((ImageView) servizio(preferiti, "Museo d'Arte Moderna").findViewById(R.id.img_cuore)).performClick();
        // the wish list starts again without it
        aspettaAttivita();
        // Removing the last heart is expected to start a new activity; its list shows a count but
        // no rows.
        ActServizi ancora = segui(ActServizi.class);
        aspetta(() -> testo(ancora, R.id.txt_num_servizi).length() > 0);
        assertEquals(List.of(), nomi(ancora));
    }

    @Test
    public void senzaConnessioneLaListaInCacheOppureAvvisaEChiude() {
        ActMain home = avviaInLingua("it-IT");
        lista(home, R.id.btn_servizi_tgc);
        offline();
        // The first lista call loads the general list while online. The second, made after
        // offline(), must still show the six first-page rows.
        assertEquals(6, nomi(lista(home, R.id.btn_servizi_tgc)).size());
        // nothing in the cache for this one
        home.findViewById(R.id.btn_servizi_prenotazione).performClick();
        ActServizi servizi = segui(ActServizi.class);
        avviso(null, "Nessuna connessione");
        // With no cached bookable list, the screen shows the notice and is finishing.
        assertTrue(servizi.isFinishing());
    }

    @Test
    public void lIndirizzoDellaListaSegueModoEFiltri() {
        ActMainCardLogin home = accedi("tgc1001", "anna@example.com");
        ActServizi prenotabili = lista(home, R.id.btn_servizi_prenotazione);
        // The address carries the card code and soloDateCompatibili=true, followed by rand=. After
        // getServizi, the category ids and the search text come before rand, with the space in the
        // search text encoded as %20.
        assertTrue(prenotabili.link_servizi.startsWith(Constants.WS.SERVIZI_CARD_SU_PRENOTAZIONE + "tgc1001&soloDateCompatibili=true&rand="));
        prenotabili.getServizi("1,2", "museo della");
        assertTrue(prenotabili.link_servizi.startsWith(Constants.WS.SERVIZI_CARD_SU_PRENOTAZIONE + "tgc1001&soloDateCompatibili=true&idrgps=1,2&SrcServizio=museo%20della&rand="));
        aspetta(() -> nomi(prenotabili).equals(List.of("Museo della Scienza, Trento")));
    }
}
