package com.evvitia.guestcard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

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

    @Before
    public void avviaServizio() throws Exception {
        servizio = new ServizioGuestCard(PORTA);
    }

    @After
    public void fermaServizio() {
        servizio.stop();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void aspetta(BooleanSupplier condizione) {
        long fine = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not reached");
    }

    protected static Intent prossima() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity that the app asked for last, as the host does. */
    protected static <T extends Activity> T segui(Class<T> classe) {
        Intent intent = prossima();
        assertNotNull("no activity started", intent);
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(classe, intent).setup().get();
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
