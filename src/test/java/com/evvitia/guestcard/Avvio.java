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
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command (see the README): the host's part. It launches ActSplash against the web
 * service stand-in, starts each activity the app asks for, saves the screen shown as
 * target/schermata.png and prints its texts. The taps given in -Dtocca (texts, separated by |)
 * and the typing (#n=text into the n-th field shown) are the person's part.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio extends ProvaApp {

    @Test
    public void avvia() throws IOException {
        Activity schermata = Robolectric.buildActivity(ActSplash.class).setup().get();
        schermata = attendi(schermata);
        for (String testo : System.getProperty("tocca", "").split("\\|")) {
            if (testo.isEmpty()) continue;
            View radice = schermata.getWindow().getDecorView();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && attivita(dialog.getContext()) == schermata) radice = dialog.getWindow().getDecorView();
            }
            Matcher campo = Pattern.compile("#(\\d+)=(.*)").matcher(testo);
            if (campo.matches()) {
                // typing into the n-th field; @numero is the number the stand-in printed in place of its e-mail
                String valore = campo.group(2).equals("@numero") ? numeroVerifica() : campo.group(2);
                campi(radice).get(Integer.parseInt(campo.group(1)) - 1).setText(valore);
                continue;
            }
            View vista = cerca(radice, testo);
            if (vista == null) throw new IllegalArgumentException("nothing to tap reads \"" + testo + "\"");
            vista.performClick();
            schermata = attendi(schermata);
        }
        View decor = schermata.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/schermata.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("== " + schermata.getClass().getSimpleName() + " (target/schermata.png)\n" + testi(decor));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && attivita(dialog.getContext()) == schermata) System.out.println("== dialog\n" + testi(dialog.getWindow().getDecorView()));
        }
    }

    // lets the app work for a while, then starts the activity it asked for, as the host does
    private static Activity attendi(Activity schermata) {
        for (int i = 0; i < 3; i++) {
            pausa(1500);
            Intent intent = prossima();
            if (intent == null) return schermata;
            try {
                schermata = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            } catch (ClassNotFoundException e) {
                // an activity of another app (a browser, the maps): the host hands it on
                System.out.println("== handed on: " + intent);
            }
        }
        return schermata;
    }

    private static Activity attivita(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    private static View cerca(View radice, String testo) {
        if (radice.getVisibility() != View.VISIBLE) return null;
        if (radice instanceof TextView && ((TextView) radice).getText().toString().equalsIgnoreCase(testo)) return radice;
        if (radice instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) radice).getChildCount(); i++) {
                View trovata = cerca(((ViewGroup) radice).getChildAt(i), testo);
                if (trovata != null) return trovata;
            }
        }
        return null;
    }
}
