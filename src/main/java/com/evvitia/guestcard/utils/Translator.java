/*
 * Loads the translations JSON from assets once into a static object shared by all instances. The
 * chosen language is stored in the default shared preferences. get looks up a key in that
 * language, falling back to it-IT and then to the key itself; set writes the result into a
 * TextView.
 */
package com.evvitia.guestcard.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evvitia.guestcard.Constants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Traduzioni dell'APP nelle tre lingue (it-IT, en-US, de-DE), lette dal file assets/translations.json.
 * La lingua scelta è salvata nelle preferenze; una lingua vuota vuol dire che non è ancora stata scelta.
 */
public class Translator {

    private static final String DEFAULT_LANGUAGE = "it-IT";
    /**
     * The first constructor fills this static object; if the asset cannot be read it becomes an
     * empty object, so every get then returns the key.
     */
    private static JsonObject translations = null;
    private Context context;

    public Translator(Context context) {
        this.context = context;
        if (translations == null) {
            try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("translations.json"), StandardCharsets.UTF_8)) {
                translations = new JsonParser().parse(reader).getAsJsonObject();
            } catch (IOException e) {
                translations = new JsonObject();
            }
        }
    }

    public String getLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("language", "");
    }

    public void setLanguage(String language) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the value is stored before goToHome reads it.
        prefs.edit().putString("language", language).commit();
    }

    // "it", "en" o "de"
    public String getShortLanguage() {
        // This splits the effective language, so a stored "fr-FR" that is absent from the file
        // still yields "it".
        return getTranslationLanguage().split("-")[0];
    }

    private String getTranslationLanguage() {
        String language = getLanguage();
        // Any stored language missing from the file, including none chosen yet, falls back to
        // DEFAULT_LANGUAGE.
        return translations.has(language) ? language : DEFAULT_LANGUAGE;
    }

    public JsonObject getTranslation() {
        return translations.getAsJsonObject(getTranslationLanguage());
    }

    /**
     * Il testo della chiave nella lingua corrente, in maiuscolo se richiesto; la chiave stessa se manca.
     */
    public String get(String key, boolean maiuscolo) {
        JsonObject translation = getTranslation();
        // translation is null when even it-IT is missing from the file, and then the key is
        // returned.
        String text = translation != null && translation.has(key) ? translation.get(key).getAsString() : key;
        text = text.replace("{ws}", Constants.WS.BASE);
        // toUpperCase uses the device's default locale.
        return maiuscolo ? text.toUpperCase() : text;
    }

    public void set(View view, String key, boolean maiuscolo) {
        set(view, key, maiuscolo, "");
    }

    /**
     * The view must be a TextView or a subclass such as Button or CheckBox, because the cast is
     * unchecked.
     */
    public void set(View view, String key, boolean maiuscolo, String suffisso) {
        ((TextView) view).setText(get(key, maiuscolo) + suffisso);
    }
}
