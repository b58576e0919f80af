package com.evvitia.guestcard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import servizio.ServizioGuestCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs under Robolectric against a fresh web-service stand-in on
 * 127.0.0.1, which the setting guestcard.ws points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProvaApp {

    private static final int PORTA = portaLibera();
    private static ServizioGuestCard servizio;

    static {
        System.setProperty("guestcard.ws", "http://127.0.0.1:" + PORTA + "/");
    }

    private static int portaLibera() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static final PrintStream out = System.out;

    @Before
    public void avviaServizio() throws Exception {
        servizio = new ServizioGuestCard(PORTA);
        attesa = null;
        console.reset();
        // the stand-in prints the verification number on its console, in place of the e-mail
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int inizio, int lunghezza) {
                // whole, so that the letters of two bytes reach the console as one
                out.write(b, inizio, lunghezza);
                synchronized (console) {
                    console.write(b, inizio, lunghezza);
                }
            }
        }, true));
    }

    @After
    public void fermaServizio() {
        System.setOut(out);
        servizio.stop();
    }

    /** The stand-in's addresses that fail from now on. */
    protected static void guasta(String... percorsi) {
        servizio.guasta(percorsi);
    }

    protected static String numeroVerifica() {
        Matcher m;
        synchronized (console) {
            m = Pattern.compile("verification number for .*: (\\d{6})").matcher(console.toString());
        }
        String numero = null;
        while (m.find()) numero = m.group(1);
        assertNotNull("no verification number", numero);
        return numero;
    }

    /** The shown views of the class below the root, in order. */
    protected static <T extends View> List<T> viste(View radice, Class<T> classe) {
        List<T> viste = new ArrayList<>();
        if (classe.isInstance(radice) && radice.isShown()) viste.add(classe.cast(radice));
        if (radice instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) radice).getChildCount(); i++) viste.addAll(viste(((ViewGroup) radice).getChildAt(i), classe));
        }
        return viste;
    }

    protected static List<EditText> campi(Dialog dialog) {
        return campi(dialog.getWindow().getDecorView());
    }

    protected static List<EditText> campi(View radice) {
        return viste(radice, EditText.class);
    }

    protected static void ok(Dialog dialog) {
        // the dialogs of the app set their OK listener once shown
        shadowOf(Looper.getMainLooper()).idle();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a new dialog that reads the text, and closes it with OK. */
    protected static void avviso(Dialog prima, String testo) {
        aspetta(() -> ultimoDialog() != null && ultimoDialog() != prima && ultimoDialog().isShowing() && testoDialog().contains(testo));
        ok(ultimoDialog());
    }

    /**
     * The card dialog of the drawer menu, from its item, up to the verification
     * number sent: the dialog, still open, is returned.
     */
    protected static Dialog inserisciCodice(Activity activity, String codice, String email) {
        voceMenu(activity, 7);
        Dialog dialog = ultimoDialog();
        List<EditText> campi = campi(dialog);
        campi.get(0).setText(codice);
        campi.get(1).setText(email);
        ok(dialog);
        avviso(dialog, email);
        return dialog;
    }

    /** The whole association of a card whose user has accepted the 2021 privacy terms. */
    protected static void associaCard(Activity home, String codice, String email) {
        Dialog dialog = inserisciCodice(home, codice, email);
        campi(dialog).get(2).setText(numeroVerifica());
        ok(dialog);
    }

    /** Associates the card, then starts the activity that the app asks for. */
    protected static <T extends Activity> T associa(Activity activity, String codice, String email, Class<T> classe) {
        associaCard(activity, codice, email);
        aspettaAttivita();
        return segui(classe);
    }

    protected static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The app from its start with the card of a complete user associated: the logged-in home. */
    protected static ActMainCardLogin accedi(String codice, String email) {
        ActMain home = avviaInLingua("it-IT");
        return associa(home, codice, email, ActMainCardLogin.class);
    }

    private static Intent attesa;

    /** Waits for the app to ask for an activity, which prossima and segui then give. */
    protected static void aspettaAttivita() {
        aspetta(() -> attesa != null || (attesa = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
    }

    /** Taps the drawer item with the given id. */
    protected static void voceMenu(Activity activity, int id) {
        ListView lista = activity.findViewById(R.id.drawer_list);
        aspetta(() -> posizione(lista, id) >= 0);
        int pos = posizione(lista, id);
        lista.performItemClick(lista.getAdapter().getView(pos, null, lista), pos, pos);
    }

    protected static int posizione(ListView lista, int id) {
        if (lista.getAdapter() == null) return -1;
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (((com.evvitia.guestcard.utils.DrawerItem) lista.getAdapter().getItem(i)).id == id) return i;
        }
        return -1;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void aspetta(BooleanSupplier condizione) {
        long fine = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fine) {
            // the clock moves on too, for what the app and its libraries post with a delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condizione.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        Dialog dialog = ultimoDialog();
        fail("condition not reached" + (dialog != null && dialog.isShowing() ? "; dialog: " + testi(dialog.getWindow().getDecorView()) : ""));
    }

    /** Lets the app work for a while. */
    protected static void pausa(long millisecondi) {
        long fine = System.currentTimeMillis() + millisecondi;
        aspetta(() -> System.currentTimeMillis() > fine);
    }

    protected static Intent prossima() {
        Intent intent = attesa != null ? attesa : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        attesa = null;
        return intent;
    }

    /** Starts the activity that the app asked for last, as the host does. */
    protected static <T extends Activity> T segui(Class<T> classe) {
        Intent intent = prossima();
        assertNotNull("no activity started", intent);
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(classe, intent).setup().get();
        if (activity instanceof ActMainCardLogin) {
            // the home refreshes the card and caches its image: the tests go on once it has
            File immagine = new File(Utils.getExternalCacheDir(activity), "PersonalCache/" + new Helper().getCardCode(activity) + ".0");
            aspetta(() -> immagine.exists() && new Helper().getCardIdTipologia(activity) > 0);
            pausa(300);
        }
        return activity;
    }

    protected static <T extends Activity> T avvia(Class<T> classe) {
        return Robolectric.buildActivity(classe).setup().get();
    }

    /** The app from its start, with the language chosen and no card. */
    protected static ActMain avviaInLingua(String lingua) {
        ActSplash splash = avvia(ActSplash.class);
        trovaTag(splash.getWindow().getDecorView(), lingua).performClick();
        return segui(ActMain.class);
    }

    protected static View trovaTag(View radice, String tag) {
        View v = radice.findViewWithTag(tag);
        assertNotNull(tag, v);
        return v;
    }

    protected static String testo(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the shown views below the root, in order. */
    protected static String testi(View radice) {
        StringBuilder testi = new StringBuilder();
        if (radice.getVisibility() != View.VISIBLE) return "";
        if (radice instanceof TextView) testi.append(((TextView) radice).getText()).append('\n');
        if (radice instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) radice).getChildCount(); i++) testi.append(testi(((ViewGroup) radice).getChildAt(i)));
        }
        return testi.toString();
    }

    protected static Dialog ultimoDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String testoDialog() {
        Dialog dialog = ultimoDialog();
        assertNotNull("no dialog", dialog);
        return testi(dialog.getWindow().getDecorView());
    }
}
