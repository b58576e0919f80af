package com.evvitia.guestcard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command (see the README): the host's part. It launches ActSplash against the web
 * service stand-in, starts each activity the app asks for (and shows again the one below a closed
 * one), saves the screen shown as target/schermata.png and prints its texts. The taps given in -Dtocca (texts or content
 * descriptions, separated by |), the typing (#n=text into the n-th field shown) and the choices
 * (%n=text in the n-th drop-down shown) are the person's part.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio extends ProvaApp {

    @Test
    public void avvia() throws IOException {
        pila.push(Robolectric.buildActivity(ActSplash.class).setup());
        Activity schermata = attendi();
        for (String testo : System.getProperty("tocca", "").split("\\|")) {
            if (testo.isEmpty()) continue;
            View radice = schermata.getWindow().getDecorView();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && attivita(dialog.getContext()) == schermata) radice = dialog.getWindow().getDecorView();
            }
            Matcher campo = Pattern.compile("([#%])(\\d+)=(.*)").matcher(testo);
            if (campo.matches() && campo.group(1).equals("#")) {
                // typing into the n-th field; @numero is the number the stand-in printed in place of its e-mail
                String valore = campo.group(3).equals("@numero") ? numeroVerifica() : campo.group(3);
                campi(radice).get(Integer.parseInt(campo.group(2)) - 1).setText(valore);
                continue;
            }
            if (campo.matches()) {
                // choosing, in the n-th drop-down, the item that reads the text
                Spinner scelta = viste(radice, Spinner.class).get(Integer.parseInt(campo.group(2)) - 1);
                int i = 0;
                while (i < scelta.getCount() && !String.valueOf(scelta.getItemAtPosition(i)).equalsIgnoreCase(campo.group(3))) i++;
                if (i == scelta.getCount()) throw new IllegalArgumentException("no item of the drop-down reads \"" + campo.group(3) + "\"");
                scelta.setSelection(i);
                schermata = attendi();
                continue;
            }
            View vista = cerca(radice, testo);
            if (vista == null) vista = scorri(radice, testo);
            if (vista == null) throw new IllegalArgumentException("nothing to tap reads \"" + testo + "\"");
            tocca(vista);
            schermata = attendi();
        }
        View decor = schermata.getWindow().getDecorView();
        try (FileOutputStream png = new FileOutputStream("target/schermata.png")) {
            disegna(schermata).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("== " + schermata.getClass().getSimpleName() + " (target/schermata.png)\n" + testi(decor));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && attivita(dialog.getContext()) == schermata) System.out.println("== dialog\n" + testi(dialog.getWindow().getDecorView()));
        }
    }

    // the activities started, the one shown on top
    private static final Deque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();

    // lets the app work for a while, then starts the activity it asked for, or shows again the one
    // below a finished one, as the host does
    private static Activity attendi() {
        for (int i = 0; i < 3; i++) {
            pausa(1500);
            disegna(pila.peek().get());
            Intent intent = prossima();
            if (intent != null) {
                try {
                    String classe = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
                    Class<? extends Activity> nuova = Class.forName(classe).asSubclass(Activity.class);
                    pila.peek().pause().stop();
                    pila.push(Robolectric.buildActivity(nuova, intent).setup());
                } catch (ClassNotFoundException e) {
                    // an activity of another app (a browser, the maps, the mail, the phone): the host hands it on
                    System.out.println("== handed on: " + intent);
                }
            } else if (pila.size() > 1 && pila.peek().get().isFinishing()) {
                while (pila.size() > 1 && pila.peek().get().isFinishing()) pila.pop();
                pila.peek().restart().resume();
            } else {
                break;
            }
        }
        return pila.peek().get();
    }

    // the screen draws its frame, which moves on what slides, as the drawer does
    private static Bitmap disegna(Activity schermata) {
        View decor = schermata.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Activity attivita(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    // a finger on a view reaches the nearest clickable view that holds it, or the row of a list
    private static void tocca(View vista) {
        for (View v = vista; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AbsListView) {
                AbsListView lista = (AbsListView) v.getParent();
                int posizione = lista.getPositionForView(v);
                lista.performItemClick(v, posizione, lista.getItemIdAtPosition(posizione));
                return;
            }
        }
    }

    // a finger scrolls a list to the row that reads the text
    private static View scorri(View radice, String testo) {
        for (AbsListView lista : viste(radice, AbsListView.class)) {
            for (int i = 0; i < lista.getCount(); i++) {
                if (("\n" + testi(lista.getAdapter().getView(i, null, lista))).toLowerCase().contains("\n" + testo.toLowerCase() + "\n")) {
                    lista.setSelection(i);
                    pausa(300);
                    return cerca(lista, testo);
                }
            }
        }
        return null;
    }

    private static View cerca(View radice, String testo) {
        if (radice.getVisibility() != View.VISIBLE) return null;
        if (radice instanceof TextView && ((TextView) radice).getText().toString().equalsIgnoreCase(testo)) return radice;
        if (testo.equalsIgnoreCase(String.valueOf(radice.getContentDescription()))) return radice;
        if (radice instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) radice).getChildCount(); i++) {
                View trovata = cerca(((ViewGroup) radice).getChildAt(i), testo);
                if (trovata != null) return trovata;
            }
        }
        return null;
    }
}
