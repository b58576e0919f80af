/*
 * Checks the drawer menu in three states of the app: no card, a card associated without login, and
 * a card with login. Each state shows its own ordered list of item ids. The helper voci reads
 * those ids once the list is filled, and apri taps an item and checks which activity the app then
 * asks for. Each test builds its state through the base class's helpers, which go from the
 * language choice to the card association against the local service started before every test.
 */
package com.evvitia.guestcard;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evvitia.guestcard.utils.DrawerItem;
import com.evvitia.guestcard.utils.Helper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The drawer menu. */
public class MenuTest extends ProvaApp {

    /**
     * The adapter may be missing or empty when the activity is returned (posizione gives -1 for a
     * null adapter), so it waits for id 9, which is present in every list expected here.
     */
    private static List<Integer> voci(Activity activity) {
        ListView lista = activity.findViewById(R.id.drawer_list);
        aspetta(() -> posizione(lista, 9) >= 0);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) ids.add(((DrawerItem) lista.getAdapter().getItem(i)).id);
        return ids;
    }

    /**
     * Consumes the next started intent through prossima, which also clears one kept by
     * aspettaAttivita, so later taps are not matched against an older intent.
     */
    private static Intent apri(Activity activity, int id, Class<?> attesa) {
        voceMenu(activity, id);
        Intent intent = prossima();
        assertEquals(attesa.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void treMenuSecondoLoStato() {
        ActMain home = avviaInLingua("it-IT");
        assertEquals(List.of(9, 10, 11, 1, 5, 6, 7, 8, 997), voci(home));
        assertEquals(Constants.WS.LINK_SCOPRI_TGC, apri(home, 10, ActWebview.class).getStringExtra("link"));
        // The default -1 differs from the expected 0, so an intent without the extra fails instead
        // of passing.
        assertEquals(0, apri(home, 11, ActServizi.class).getIntExtra("su_prenotazione", -1));

        ActMainCardLogin senzaLogin = associa(home, "tgc1005", "giulia@example.com", ActMainCardLogin.class);
        // Same home class as the logged-in state, but this list has 10 and 12 where the logged-in
        // one has 2, 13, 14 and 998.
        assertEquals(List.of(9, 10, 0, 1, 3, 5, 6, 7, 8, 997, 12, 999), voci(senzaLogin));

        ActMainCardLogin conLogin = associa(senzaLogin, "tgc1001", "anna@example.com", ActMainCardLogin.class);
        ListView lista = conLogin.findViewById(R.id.drawer_list);
        aspetta(() -> posizione(lista, 3) >= 0);
        assertEquals(List.of(9, 0, 1, 2, 3, 5, 6, 7, 8, 13, 14, 997, 999, 998), voci(conLogin));
        // two unread messages: on the messages item and on the menu button
        assertEquals("2", ((DrawerItem) lista.getAdapter().getItem(posizione(lista, 3))).text_extra);
        assertEquals("2", testo(conLogin, R.id.txt_pallino_messaggi));
    }

    @Test
    public void ogniVoceApreCioCheNomina() {
        // without the unread count the menu is there all the same
        guasta("messaggi");
        ActMainCardLogin home = accedi("tgc1001", "anna@example.com");
        // Item 9 reopens the logged-in home itself.
        assertEquals(ActMainCardLogin.class.getName(), apri(home, 9, ActMainCardLogin.class).getComponent().getClassName());
        assertEquals(0, apri(home, 0, ActServizi.class).getIntExtra("su_prenotazione", -1));
        // Each default here is the opposite of the expected value (0 against 1, false against
        // true), so an extra that is left out fails the assertion.
        assertEquals(1, apri(home, 1, ActServizi.class).getIntExtra("su_prenotazione", 0));
        assertEquals(1, apri(home, 2, ActServizi.class).getIntExtra("prenotati", 0));
        apri(home, 3, ActMessaggi.class);
        assertEquals(true, apri(home, 5, ActWebview.class).getBooleanExtra("is_open_move", false));
        assertEquals(Constants.WS.LINK_MOBILITA_1_GIORNO, apri(home, 6, ActWebview.class).getStringExtra("link"));
        assertEquals(new com.evvitia.guestcard.utils.Translator(home).get("link_crea_tgc", false), apri(home, 8, ActWebview.class).getStringExtra("link"));
        apri(home, 13, ActDiarioCommenti.class);
        assertEquals(true, apri(home, 14, ActServizi.class).getBooleanExtra("is_wishlist", false));
        voceMenu(home, 7);
        // Item 7 starts no activity and shows the card-code dialog instead; viste lists shown
        // views depth-first, so index 0 is its title text.
        assertEquals("Inserisci il codice della card", ((TextView) viste(ultimoDialog().getWindow().getDecorView(), TextView.class).get(0)).getText().toString());
    }

    @Test
    public void esciEliminaCardELinguaCambianoLoStato() {
        ActMainCardLogin home = accedi("tgc1001", "anna@example.com");
        // the card cannot be removed while logged in
        voceMenu(home, 999);
        // avviso(null, ...) takes any shown dialog whose texts contain the phrase and closes it
        // with OK.
        avviso(null, "devi prima uscire");
        assertEquals("tgc1001", new Helper().getCardCode(home));

        // logging out keeps the card: the home of a card without login
        voceMenu(home, 998);
        ActMainCardNoLogin fuori = segui(ActMainCardNoLogin.class);
        Helper helper = new Helper(fuori);
        assertEquals("", helper.getIdUtente(fuori));
        assertEquals("", helper.getNomeUtente(fuori));
        assertEquals("tgc1001", helper.getCardCode(fuori));

        // The same item 999, now without login, removes the card and sends the app to the home
        // without a card; helper still reads through the fuori context.
        voceMenu(fuori, 999);
        segui(ActMain.class);
        assertEquals("", helper.getCardCode(fuori));

        voceMenu(fuori, 997);
        ActSplash splash = segui(ActSplash.class);
        // Item 997 goes back to the language screen, and choosing en-US gives the English home,
        // checked through its button label.
        trovaTag(splash.getWindow().getDecorView(), "en-US").performClick();
        ActMain inglese = segui(ActMain.class);
        assertEquals("DISCOVER THE CARD", testo(inglese, R.id.btn_scopri_tgc));
    }
}
