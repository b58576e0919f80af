/*
 * Runs the app's screens end to end against the local service: the home's comment carousel and
 * header image, the card image, messages, the diary of comments, web pages by language, Open Move
 * and the first-day mobility pass. Many tests first load a screen online, then call offline() and
 * build the same screen again with avvia, so that only what was stored earlier can fill it. guasta
 * makes given service paths fail, to check the error notices and the screens that close. The base
 * class's helpers keep the pending intent that prossima and segui consume, so each tap that starts
 * an activity must be followed by exactly one of them.
 */
package com.evvitia.guestcard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.ViewFlipper;

import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.Utils;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home comments, card image, messages, diary, web pages, Open Move and mobility. */
public class SchermateTest extends ProvaApp {


    /**
     * Sends only a DOWN at x = da and an UP 100 ms later at x = a, both at y 40, with no MOVE in
     * between, so the view's touch handling sees just the start and end points.
     */
    private static void swipe(View vista, float da, float a) {
        long t = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, da, 40, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, a, 40, 0));
    }

    @Test
    public void homeSenzaCardConImmagineECommentiScaricatiSfogliatiEInCache() {
        ActMain home = avviaInLingua("it-IT");
        ViewFlipper commenti = home.findViewById(R.id.flipper_commenti);
        // The comments are downloaded after the activity is set up, so the test waits until the
        // flipper holds all three.
        aspetta(() -> commenti.getChildCount() == 3);
        aspetta(() -> ((ImageView) home.findViewById(R.id.img_header)).getDrawable() != null);
        // The header image must have been stored in ActMain's disc_cache under the key "image-1".
        assertTrue(ActMain.disc_cache.containsKey("image-1"));

        int primo = commenti.getDisplayedChild();
        swipe(commenti, 300, 20);
        // A right-to-left swipe (300 to 20) steps back one comment: with three children, from 0
        // the flipper shows (0 + 2) % 3 = 2.
        assertEquals((primo + 2) % 3, commenti.getDisplayedChild());
        swipe(commenti, 20, 300);
        assertEquals(primo, commenti.getDisplayedChild());

        // A fresh home with no network still gets three comments, so they come from what the first
        // home stored.
        offline();
        ActMain senzaRete = avvia(ActMain.class);
        assertEquals(3, ((ViewFlipper) senzaRete.findViewById(R.id.flipper_commenti)).getChildCount());
    }

    @Test
    public void unaCacheDelleImmaginiCheNonSiApreNonFermaLaHome() throws Exception {
        // a plain file where the cache's folder goes
        File cartella = new File(Utils.getExternalCacheDir(RuntimeEnvironment.getApplication()), "PersonalCache");
        // A plain file sits where the PersonalCache folder would go, so that folder cannot be
        // created.
        cartella.getParentFile().mkdirs();
        new FileOutputStream(cartella).close();
        ActMain home = avviaInLingua("it-IT");
        ViewFlipper commenti = home.findViewById(R.id.flipper_commenti);
        aspetta(() -> commenti.getChildCount() == 3);
        // Gives the image loading time to run and fail before checking that nothing was cached.
        pausa(500);
        assertFalse(ActMain.disc_cache.containsKey("image-1"));
    }

    @Test
    public void senzaReteENullaInCacheICommentiSonoNascosti() {
        offline();
        ActMain home = avviaInLingua("it-IT");
        // Without network and with nothing stored, the comment area is removed from the layout
        // (GONE) rather than left empty.
        assertEquals(View.GONE, home.findViewById(R.id.flipper_commenti).getVisibility());
    }

    @Test
    public void laCardScaricataInCacheEMostrataAncheSenzaRete() {
        ActMainCardLogin home = accedi("tgc1001", "anna@example.com");
        home.findViewById(R.id.txt_my_trentino_guest_card).performClick();
        ActCard card = segui(ActCard.class);
        // The close button is shown once the card image is in place, so its visibility marks the
        // end of loading.
        aspetta(() -> card.findViewById(R.id.img_close).getVisibility() == View.VISIBLE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, card.getRequestedOrientation());
        assertNotNull(((ImageView) card.findViewById(R.id.image)).getDrawable());

        offline();
        // A second card screen, now offline, still shows the image saved by the first one.
        ActCard senzaRete = avvia(ActCard.class);
        assertEquals(View.VISIBLE, senzaRete.findViewById(R.id.img_close).getVisibility());
        card.findViewById(R.id.img_close).performClick();
        assertTrue(card.isFinishing());
    }

    @Test
    public void senzaReteESenzaImmagineLaCardAvvisaEChiude() {
        ActMain home = avviaInLingua("it-IT");
        associaCard(home, "tgc1001", "anna@example.com");
        // Consumes the home's start request without building the activity, so segui's wait for the
        // saved card image never runs and no image is on disk.
        aspettaAttivita();
        offline();
        ActCard card = avvia(ActCard.class);
        // With no network and no saved image, the card screen shows the no-connection notice, and
        // OK closes it.
        avviso(null, "Nessuna connessione");
        assertTrue(card.isFinishing());
    }

    @Test
    public void messaggiSegnatiComeLettiEInCache() {
        ActMainCardLogin home = accedi("tgc1001", "anna@example.com");
        aspetta(() -> new Helper().getProfile(home).has("QrCode"));
        aspetta(() -> testo(home, R.id.txt_pallino_messaggi).equals("2"));
        home.findViewById(R.id.btn_messaggi_tgc).performClick();
        ActMessaggi messaggi = segui(ActMessaggi.class);
        assertEquals("tgc1001", testo(messaggi, R.id.txt_qrcode));
        assertEquals("N. 2", testo(messaggi, R.id.txt_adulti));
        assertEquals("Card ospite", testo(messaggi, R.id.txt_tipo_card));
        LinearLayout lista = messaggi.findViewById(R.id.linear_messaggi);
        aspetta(() -> lista.getChildCount() == 3);
        assertTrue(testi(lista).contains("Nuova mostra"));

        // read on the server: a new drawer has no unread count
        ActMainCardLogin dopo = Robolectric.buildActivity(ActMainCardLogin.class).setup().get();
        aspetta(() -> posizione(dopo.findViewById(R.id.drawer_list), 3) >= 0);
        assertEquals(View.GONE, dopo.findViewById(R.id.txt_pallino_messaggi).getVisibility());

        messaggi.findViewById(R.id.txt_condizioni).performClick();
        // prossima only reads the intent for the terms link, whose data must be PRIVACY_OPEN_MOVE;
        // no activity is built.
        assertEquals(Constants.APP.PRIVACY_OPEN_MOVE, prossima().getDataString());
        offline();
        ActMessaggi senzaRete = avvia(ActMessaggi.class);
        // Offline, the three message rows come from what the first screen stored.
        assertEquals(3, ((LinearLayout) senzaRete.findViewById(R.id.linear_messaggi)).getChildCount());
    }

    @Test
    public void messaggiRifiutatiSenzaLogin() {
        ActMain home = avviaInLingua("it-IT");
        // Card tgc1005 is associated without login, and the messages screen refuses it with a
        // notice and closes.
        ActMainCardLogin senzaLogin = associa(home, "tgc1005", "giulia@example.com", ActMainCardLogin.class);
        voceMenu(senzaLogin, 3);
        ActMessaggi messaggi = segui(ActMessaggi.class);
        avviso(null, "Accedi con la tua card per leggere i messaggi");
        assertTrue(messaggi.isFinishing());
    }

    /**
     * The i-th row of the diary list; getChildAt returns null for an index past the last row.
     */
    private static View voce(ActDiarioCommenti diario, int i) {
        return ((LinearLayout) diario.findViewById(R.id.linear_servizi_commenti)).getChildAt(i);
    }

    @Test
    public void diarioAggiungeEliminaERendePubblico() {
        ActMainCardLogin home = accedi("tgc1001", "anna@example.com");
        home.findViewById(R.id.btn_diario).performClick();
        ActDiarioCommenti diario = segui(ActDiarioCommenti.class);
        LinearLayout lista = diario.findViewById(R.id.linear_servizi_commenti);
        aspetta(() -> lista.getChildCount() == 3);
        // Row 1 is expected to show the count 2 in its badge, and row 0 to show the card code.
        assertEquals("2", ((android.widget.TextView) voce(diario, 1).findViewById(R.id.txt_top_blue_n)).getText().toString());
        assertEquals("Codice card: tgc1001", ((android.widget.TextView) voce(diario, 0).findViewById(R.id.card)).getText().toString());

        // Castel Thun has no comment yet
        voce(diario, 2).findViewById(R.id.btn_comment).performClick();
        android.app.Dialog finestra = ultimoDialog();
        // OK on the empty comment dialog must give the "Compila i campi" notice; avviso waits for
        // a dialog other than finestra.
        ok(finestra);
        avviso(finestra, "Compila i campi");
        voce(diario, 2).findViewById(R.id.btn_comment).performClick();
        finestra = ultimoDialog();
        campi(finestra).get(0).setText("Un castello magnifico");
        ok(finestra);
        // Saving a comment updates row 2 in place, so the list still has three rows.
        aspetta(() -> lista.getChildCount() == 3 && testi(lista).contains("Un castello magnifico"));

        voce(diario, 0).findViewById(R.id.btn_trash).performClick();
        android.app.Dialog conferma = ultimoDialog();
        ok(conferma);
        // Once the comment of row 0 is deleted, that row offers its comment button again.
        aspetta(() -> lista.getChildCount() == 3 && voce(diario, 0).findViewById(R.id.btn_comment).getVisibility() == View.VISIBLE);

        ((Switch) voce(diario, 1).findViewById(R.id.switch_public)).setChecked(true);
        // A new diary activity reads row 1 back as public, so the switch state outlives the
        // activity that set it.
        ActDiarioCommenti ancora = avvia(ActDiarioCommenti.class);
        aspetta(() -> ((LinearLayout) ancora.findViewById(R.id.linear_servizi_commenti)).getChildCount() == 3);
        assertTrue(((Switch) voce(ancora, 1).findViewById(R.id.switch_public)).isChecked());
    }

    @Test
    public void diarioConUnaDataSolaOSenzaDate() {
        ActMainCardLogin home = accedi("tgc1006", "marco@example.com");
        home.findViewById(R.id.btn_diario).performClick();
        ActDiarioCommenti diario = segui(ActDiarioCommenti.class);
        // Card tgc1006 gives four rows. Row 2 has no dates and row 3 has a single date.
        aspetta(() -> ((LinearLayout) diario.findViewById(R.id.linear_servizi_commenti)).getChildCount() == 4);
        // no dates: no badge and no date; a single number is one date, with the check mark
        assertEquals(View.GONE, voce(diario, 2).findViewById(R.id.rel_top_blue).getVisibility());
        assertEquals("", ((android.widget.TextView) voce(diario, 2).findViewById(R.id.date)).getText().toString());
        assertEquals(View.VISIBLE, voce(diario, 3).findViewById(R.id.img_top_blue_check).getVisibility());
        assertTrue(((android.widget.TextView) voce(diario, 3).findViewById(R.id.date)).getText().length() > 0);
    }

    @Test
    public void pagineWebNellaLinguaCorrente() {
        ActMain home = avviaInLingua("de-DE");
        home.findViewById(R.id.btn_scopri_tgc).performClick();
        ActWebview scopri = segui(ActWebview.class);
        // With de-DE chosen, the web view loads the German link constant.
        assertEquals(Constants.WS.LINK_SCOPRI_TGC_DE, shadowOf((WebView) scopri.findViewById(R.id.webView)).getLastLoadedUrl());
        home.findViewById(R.id.btn_crea_tgc).performClick();
        ActWebview crea = segui(ActWebview.class);
        // The crea page follows the same rule: the path ends in -de.html.
        assertEquals(Constants.WS.BASE + "pagine/crea-card-de.html", shadowOf((WebView) crea.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void openMoveSenzaLoginSpiegaEConLoginApreIlLink() {
        ActMain home = avviaInLingua("it-IT");
        home.findViewById(R.id.btn_viaggia_open_move).performClick();
        ActWebview info = segui(ActWebview.class);
        // Without login, the Open Move screen shows an explanation and a button to associate the
        // card, which opens the card-code dialog.
        assertEquals(View.VISIBLE, info.findViewById(R.id.lin_info).getVisibility());
        assertTrue(testo(info, R.id.txt_info).contains("Open Move"));
        assertEquals("Associa la tua card", testo(info, R.id.btn_login));
        info.findViewById(R.id.btn_login).performClick();
        assertTrue(testoDialog().contains("Inserisci il codice della card"));

        ActMainCardLogin conLogin = associa(home, "tgc1001", "anna@example.com", ActMainCardLogin.class);
        // The link is stored after login, so the test waits for it before tapping.
        aspetta(() -> !new Helper(conLogin).getLinkOpenMove(conLogin).isEmpty());
        conLogin.findViewById(R.id.btn_viaggia_open_move).performClick();
        ActivityController<ActWebview> controller = Robolectric.buildActivity(ActWebview.class, prossima()).setup();
        // The ActWebview that was built asks right away for an activity whose data is
        // openmove.html with the current language.
        assertTrue(prossima().getDataString().endsWith("pagine/openmove.html?lng=it-IT"));
        // Pausing and resuming, as on return from the opened link, makes the screen finish.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Taps the mobility button of any home and builds the ActWebview that the app then asks for.
     */
    private static ActWebview mobilita(android.app.Activity home) {
        home.findViewById(R.id.btn_mobilita_primo_giorno).performClick();
        return segui(ActWebview.class);
    }

    @Test
    public void mobilitaPrimoGiornoRichiestaEVoucherAncheSenzaRete() {
        ActMain home = avviaInLingua("it-IT");
        ActWebview info = mobilita(home);
        assertTrue(testo(info, R.id.txt_info).contains("accedi per richiedere il pass"));

        ActMainCardLogin conLogin = associa(home, "tgc1001", "anna@example.com", ActMainCardLogin.class);
        ActWebview richiesta = mobilita(conLogin);
        Button richiedi = richiesta.findViewById(R.id.btn_login);
        // For a logged-in card the request button appears only after the card data is loaded, so
        // the test waits for it.
        aspetta(() -> richiedi.getVisibility() == View.VISIBLE);
        assertEquals("Richiedi il pass", richiedi.getText().toString());
        richiedi.performClick();
        // The pass image is shown with its close button once the request has succeeded.
        aspetta(() -> richiesta.findViewById(R.id.img_close).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) richiesta.findViewById(R.id.image)).getDrawable());

        offline();
        ActWebview senzaRete = mobilita(conLogin);
        // Offline, the pass image saved by the request is shown full-screen.
        assertEquals(View.VISIBLE, senzaRete.findViewById(R.id.rel_full_view_image).getVisibility());
        assertEquals(View.VISIBLE, senzaRete.findViewById(R.id.img_close).getVisibility());
    }

    @Test
    public void dopoIlPrimoGiornoSoloLAvvisoConLaData() {
        ActMain home = avviaInLingua("it-IT");
        ActMainCardLogin conLogin = associa(home, "tgc1006", "marco@example.com", ActMainCardLogin.class);
        ActWebview avviso = mobilita(conLogin);
        aspetta(() -> avviso.findViewById(R.id.lin_info).getVisibility() == View.VISIBLE);
        // For card tgc1006 the request is closed: only the notice with the date is shown, with no
        // button.
        assertTrue(testo(avviso, R.id.txt_info).startsWith("Il pass si poteva richiedere solo il primo giorno"));
        assertEquals(View.GONE, avviso.findViewById(R.id.btn_login).getVisibility());

        // the card detail failing is told, and the screen closes
        guasta("card/dettaglio");
        ActWebview guasto = mobilita(conLogin);
        // With the card detail path failing, the screen shows the server error notice, and OK
        // closes it.
        avviso(null, "Errore del server");
        assertTrue(guasto.isFinishing());

        // offline the same rule, on the cached card detail and the device's clock
        offline();
        ActWebview senzaRete = mobilita(conLogin);
        // The offline screen must give exactly the text shown earlier online, so both paths have
        // to format the date the same way.
        assertEquals(testo(avviso, R.id.txt_info), testo(senzaRete, R.id.txt_info));
    }
}
