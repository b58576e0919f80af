package com.evvitia.guestcard;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evvitia.guestcard.utils.Helper;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Associating a card and completing card and user (issue 4, jobs 2 and 3). */
public class CardTest extends ProvaApp {

    @Test
    public void associaUnaCardControllandoCodiceEmailNumeroEPrivacy() {
        ActMain home = avviaInLingua("it-IT");
        home.findViewById(R.id.btn_associa_tgc).performClick();
        Dialog dialog = ultimoDialog();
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
        campi.get(2).setText("000000".equals(numeroVerifica()) ? "111111" : "000000");
        ok(dialog);
        avviso(dialog, "Codice di verifica errato");
        campi.get(2).setText(numeroVerifica());
        ok(dialog);

        // Luca has not accepted the 2021 privacy terms yet
        aspetta(() -> ultimoDialog() != dialog && testoDialog().contains("obbligatorio"));
        Dialog privacy = ultimoDialog();
        ok(privacy);
        avviso(privacy, "accettare l'informativa");
        viste(privacy.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        ok(privacy);

        // status 3: the card is to complete
        aspettaAttivita();
        ActCompletamentoCardUtente completamento = segui(ActCompletamentoCardUtente.class);
        assertEquals("card", completamento.getIntent().getStringExtra("tipo"));
        assertEquals(android.view.View.GONE, completamento.findViewById(R.id.form_completamento_utente).getVisibility());

        // a complete card of a complete user: the logged-in home, with the card stored
        associaCard(completamento, "tgc1001", "anna@example.com");
        aspettaAttivita();
        segui(ActMainCardLogin.class);
        Helper helper = new Helper();
        assertEquals("tgc1001", helper.getCardCode(completamento));
        assertEquals("1", helper.getIdUtente(completamento));
    }
}
