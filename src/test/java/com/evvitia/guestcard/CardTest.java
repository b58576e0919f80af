/*
 * Drives the card association dialog and the card and user completion form from start to end, and
 * checks each warning in the order the app raises it. Each test starts from the Italian home,
 * fills fields, and presses OK or send. It then expects a warning text or the next activity. The
 * final state is read back through Helper's stored card code and user id. Two tests call guasta on
 * the list services before the form opens, to check how the form behaves without nations or
 * provinces.
 */
package com.evvitia.guestcard;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvitia.guestcard.utils.Helper;

import android.os.Looper;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Associating a card and completing card and user. */
public class CardTest extends ProvaApp {

    @Test
    public void associaUnaCardControllandoCodiceEmailNumeroEPrivacy() {
        ActMain home = avviaInLingua("it-IT");
        home.findViewById(R.id.btn_associa_tgc).performClick();
        // The dialog opened by the link button is reused for every step below. Its fields are read
        // again once the verification code is asked, because index 2 is used only from then on.
        Dialog dialog = ultimoDialog();
        // OK with every field empty must stop at the missing code.
        ok(dialog);
        avviso(dialog, "Inserisci il codice");
        List<EditText> campi = campi(dialog);
        campi.get(0).setText("tgc1002");
        campi.get(1).setText("luca@example");
        ok(dialog);
        avviso(dialog, "e-mail corretto");
        campi.get(1).setText("luca@example.com");
        ok(dialog);
        avviso(dialog, "codice di verifica a luca@example.com");
        campi = campi(dialog);
        // Types a code that is surely wrong. If the expected number is 000000 it types 111111,
        // otherwise 000000, so this check always fails.
        campi.get(2).setText("000000".equals(numeroVerifica()) ? "111111" : "000000");
        ok(dialog);
        avviso(dialog, "Codice di verifica errato");
        campi.get(2).setText(numeroVerifica());
        ok(dialog);

        // Luca has not accepted the 2021 privacy terms yet
        aspetta(() -> ultimoDialog() != dialog && testoDialog().contains("obbligatorio"));
        // The wait above requires a dialog other than the association one, so the privacy dialog
        // is taken only after it has replaced that dialog.
        Dialog privacy = ultimoDialog();
        // OK with the mandatory box unticked must be refused, before the box is ticked and OK
        // pressed again.
        ok(privacy);
        avviso(privacy, "accettare l'informativa");
        viste(privacy.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        ok(privacy);

        // status 3: the card is to complete
        aspettaAttivita();
        // Status 3 opens the completion form in card mode, so the user section is hidden.
        ActCompletamentoCardUtente completamento = segui(ActCompletamentoCardUtente.class);
        assertEquals("card", completamento.getIntent().getStringExtra("tipo"));
        assertEquals(android.view.View.GONE, completamento.findViewById(R.id.form_completamento_utente).getVisibility());

        // a complete card of a complete user: the logged-in home, with the card stored
        associa(completamento, "tgc1001", "anna@example.com", ActMainCardLogin.class);
        // Linking a complete card from the completion form replaces what is stored: card code
        // tgc1001 and user id 1 are expected.
        Helper helper = new Helper();
        assertEquals("tgc1001", helper.getCardCode(completamento));
        assertEquals("1", helper.getIdUtente(completamento));
    }

    /**
     * Waits until the spinner's adapter holds more than one item, so a list loaded by the service
     * has arrived. It then selects every item equal to voce. With duplicates the last one wins,
     * and with no match the selection quietly stays as it was. Idling the main looper afterwards
     * lets the selection listeners run, so the visibility changes checked next are already
     * applied.
     */
    private static void scegli(Spinner spinner, String voce) {
        aspetta(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(voce)) spinner.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completaCardEUtenteConTuttiIControlli() {
        ActMain home = avviaInLingua("it-IT");
        ActCompletamentoCardUtente form = associa(home, "tgc1004", "sara@example.com", ActCompletamentoCardUtente.class);
        // tgc1004 returns the carduser mode, so the form asks for both card and user data.
        assertEquals("carduser", form.getIntent().getStringExtra("tipo"));
        Spinner adulti = form.findViewById(R.id.edt_adulti);
        aspetta(() -> adulti.getAdapter() != null);
        // MaxPersone 4: adults from 1 to 4, minors up to 3
        assertEquals(5, adulti.getAdapter().getCount());
        assertEquals(4, ((Spinner) form.findViewById(R.id.edt_figli)).getAdapter().getCount());
        android.view.View invia = form.findViewById(R.id.btn_invia);

        // Each press of send below fails at the first missing item, so the expected messages
        // follow the form's check order: name, privacy, nation, region or province, adults, then
        // the minors' ages.
        invia.performClick();
        avviso(null, "Inserisci il nome");
        ((EditText) form.findViewById(R.id.edt_nome)).setText("Sara");
        ((EditText) form.findViewById(R.id.edt_cognome)).setText("Neri");
        invia.performClick();
        avviso(null, "accettare l'informativa");
        ((CheckBox) form.findViewById(R.id.chk_privacy_obbligatorio)).setChecked(true);
        invia.performClick();
        avviso(null, "Scegli la nazione");

        // Germany shows the region picker. Switching to Italy swaps it for the province picker, so
        // the required field follows the chosen nation.
        scegli(form.findViewById(R.id.edt_nazione), "Germania");
        assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.edt_regione).getVisibility());
        invia.performClick();
        avviso(null, "Scegli la regione");
        scegli(form.findViewById(R.id.edt_nazione), "Italia");
        assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.edt_provincia).getVisibility());
        assertEquals(android.view.View.GONE, form.findViewById(R.id.edt_regione).getVisibility());
        invia.performClick();
        avviso(null, "Scegli la provincia");
        scegli(form.findViewById(R.id.edt_provincia), "Trento");
        invia.performClick();
        avviso(null, "numero di adulti");
        scegli(adulti, "2");
        // Two minors show two age pickers and hide the third. Setting only the first age must
        // still be refused.
        scegli(form.findViewById(R.id.edt_figli), "2");
        assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.edt_figlio2).getVisibility());
        assertEquals(android.view.View.GONE, form.findViewById(R.id.edt_figlio3).getVisibility());
        scegli(form.findViewById(R.id.edt_figlio1), "7");
        invia.performClick();
        avviso(null, "età di ogni minore");
        scegli(form.findViewById(R.id.edt_figlio2), "12");
        invia.performClick();

        // Sending the complete form leads to the logged-in home and stores card tgc1004 for user
        // 3.
        aspettaAttivita();
        segui(ActMainCardLogin.class);
        assertEquals("tgc1004", new Helper().getCardCode(form));
        assertEquals("3", new Helper().getIdUtente(form));
    }

    @Test
    public void senzaLeListeDelServizioIlModuloNonSiChiude() {
        ActMain home = avviaInLingua("it-IT");
        associaCard(home, "tgc1004", "sara@example.com");
        aspettaAttivita();
        // guasta is called after the association and before the form opens, so the form starts
        // without the nation and province lists. Sending must then stop at the nation.
        guasta("nazioni", "provincie");
        ActCompletamentoCardUtente form = segui(ActCompletamentoCardUtente.class);
        ((EditText) form.findViewById(R.id.edt_nome)).setText("Sara");
        ((EditText) form.findViewById(R.id.edt_cognome)).setText("Neri");
        ((CheckBox) form.findViewById(R.id.chk_privacy_obbligatorio)).setChecked(true);
        // The pause lets the form's list requests end before the send is pressed.
        pausa(500);
        form.findViewById(R.id.btn_invia).performClick();
        avviso(null, "Scegli la nazione");
    }

    @Test
    public void senzaLeProvinceUnaNazioneStranieraPassa() {
        ActMain home = avviaInLingua("it-IT");
        associaCard(home, "tgc1004", "sara@example.com");
        aspettaAttivita();
        // Only the provinces are withheld. Italy still demands a province, but a foreign nation
        // such as Austria needs none, and the form goes through.
        guasta("provincie");
        ActCompletamentoCardUtente form = segui(ActCompletamentoCardUtente.class);
        ((EditText) form.findViewById(R.id.edt_nome)).setText("Sara");
        ((EditText) form.findViewById(R.id.edt_cognome)).setText("Neri");
        ((CheckBox) form.findViewById(R.id.chk_privacy_obbligatorio)).setChecked(true);
        scegli(form.findViewById(R.id.edt_nazione), "Italia");
        scegli(form.findViewById(R.id.edt_adulti), "2");
        form.findViewById(R.id.btn_invia).performClick();
        avviso(null, "Scegli la provincia");
        scegli(form.findViewById(R.id.edt_nazione), "Austria");
        form.findViewById(R.id.btn_invia).performClick();
        aspettaAttivita();
        segui(ActMainCardLogin.class);
        assertEquals("tgc1004", new Helper().getCardCode(form));
    }

    @Test
    public void ilServizioRifiutaPiuOspitiDiQuantiNeAmmetteLaCard() {
        ActMain home = avviaInLingua("it-IT");
        ActCompletamentoCardUtente form = associa(home, "tgc1004", "sara@example.com", ActCompletamentoCardUtente.class);
        ((EditText) form.findViewById(R.id.edt_nome)).setText("Sara");
        ((EditText) form.findViewById(R.id.edt_cognome)).setText("Neri");
        ((CheckBox) form.findViewById(R.id.chk_privacy_obbligatorio)).setChecked(true);
        scegli(form.findViewById(R.id.edt_nazione), "Austria");
        // Four adults plus one minor make five guests. The service refuses this for the card, so
        // the form stays open with the server's reason.
        scegli(form.findViewById(R.id.edt_adulti), "4");
        scegli(form.findViewById(R.id.edt_figli), "1");
        scegli(form.findViewById(R.id.edt_figlio1), "3");
        form.findViewById(R.id.btn_invia).performClick();
        // the server's Motivo, and the form stays
        avviso(null, "numero di ospiti non è valido");
        // An empty stored card code shows that nothing was saved after the refusal.
        assertEquals("", new Helper().getCardCode(form));
    }
}
