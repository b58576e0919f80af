/*
 * Builds every web service address by appending a path to BASE. BASE is read once, when the class
 * is initialized, from the system property "guestcard.ws", with a local default. Every field here
 * is derived from BASE at that moment, so changing the property afterwards has no effect.
 * Addresses ending in "=" are prefixes that callers complete with a value; the others are complete
 * paths.
 */
package com.evvitia.guestcard;

/**
 * Indirizzi del web service e costanti dell'APP.
 * L'indirizzo base del web service è un'impostazione: la proprietà di sistema "guestcard.ws".
 */
public class Constants {

    public static final String LOG_TAG = "GuestCard";

    public static class WS {
        /**
         * Paths are appended with no separator, so the configured value must end with "/".
         * Translator.get also substitutes this value for "{ws}" in translated texts.
         */
        public static final String BASE = System.getProperty("guestcard.ws", "http://localhost:8080/");

        // card e accesso
        public static final String DETAIL_CARD = BASE + "card/dettaglio?qrcode=";
        public static final String IMAGE_CARD = BASE + "card/immagine?qrcode=";
        public static final String PRE_EMIT_CODE_DETAIL = BASE + "card/preemissione?code=";
        /**
         * The prefixes ending in "?lng=" expect a language value appended by the caller.
         */
        public static final String CHECK_CODE_AND_EMAIL = BASE + "accesso/verifica?lng=";
        public static final String CHECK_TOKEN = BASE + "accesso/token?lng=";
        public static final String NEW_PRIVACY = BASE + "accesso/privacy";
        public static final String COMPLETE_ACCESS = BASE + "accesso/completa?lng=";
        public static final String PROCESS_STATUS3 = BASE + "accesso/status3?lng=";
        public static final String PROCESS_STATUS5 = BASE + "accesso/status5?lng=";
        public static final String PROCESS_STATUS7 = BASE + "accesso/status7?lng=";
        public static final String GET_NAZIONI = BASE + "nazioni";
        public static final String GET_PROVINCIE = BASE + "provincie";
        public static final String GET_REGIONI = BASE + "regioni";

        // utente
        public static final String LOGIN_URL = BASE + "utente/login";
        public static final String USER_DETAILS = BASE + "utente/dettaglio";
        public static final String ASSOCIAZIONE_CARD_URL = BASE + "utente/associa";
        public static final String RECUPERO_CREDENZIALI = BASE + "utente/recupero";
        public static final String REGISTRAZIONE = BASE + "utente/registrazione";
        public static final String TOKEN_URL = BASE + "utente/token";

        // servizi
        public static final String SERVIZI_GENERICI = BASE + "servizi";
        public static final String SERVIZI_GENERICI_PRENOTAZIONE = BASE + "servizi/prenotabili";
        public static final String SERVIZI_CARD = BASE + "servizi/card?qrcode=";
        public static final String SERVIZI_CARD_SU_PRENOTAZIONE = BASE + "servizi/card/prenotabili?qrcode=";
        /**
         * This address already carries "?v=1", so any further parameter must start with "&".
         */
        public static final String CATEGORIE_SERVIZI_NO_CARD = BASE + "categorie?v=1";
        public static final String CATEGORIE_SERVIZI_CARD = BASE + "categorie/card?qrcode=";
        public static final String DETAIL_SERVIZIO = BASE + "servizio?id=";
        /**
         * This address carries an "{id}" placeholder inside the path instead of a trailing
         * parameter, so callers must substitute it.
         */
        public static final String IMAGE_SERVIZIO = BASE + "servizio/immagine/{id}.png";
        public static final String COMMENTI_DEL_SERVIZIO = BASE + "servizio/commenti?id=";
        public static final String SERVIZIO_EVENTI = BASE + "servizio/eventi";
        public static final String EVENTI_PRENOTATI = BASE + "eventi/prenotati";
        public static final String PRENOTA_EVENTO = BASE + "eventi/prenota";
        public static final String ELIMINA_PRENOTAZIONE = BASE + "eventi/elimina";
        /**
         * ActMappaServizi appends the card code and "&RimuoviServiziFruiti=true" to this prefix.
         */
        public static final String WISHLIST = BASE + "wishlist?qrcode=";
        public static final String WISHLIST_EDIT = BASE + "wishlist/modifica";
        public static final String LAST_COMMENTS = BASE + "commenti/ultimi";

        // diario e messaggi
        public static final String SERVIZIO_COMMENTI = BASE + "diario?idlogin=";
        public static final String SERVIZIO_COMMENTO_ADD = BASE + "diario/aggiungi";
        public static final String SERVIZIO_COMMENTO_EDIT = BASE + "diario/modifica";
        public static final String SERVIZIO_COMMENTO_DELETE = BASE + "diario/elimina";
        public static final String MESSAGGI = BASE + "messaggi";
        public static final String MESSAGGIO_LETTO = BASE + "messaggi/letto";

        // pagine e immagini
        public static final String LINK_HEADER_IMAGE = BASE + "immagini/header?tipologia=";
        public static final String LINK_SCOPRI_TGC = BASE + "pagine/scopri-it.html";
        public static final String LINK_SCOPRI_TGC_EN = BASE + "pagine/scopri-en.html";
        public static final String LINK_SCOPRI_TGC_DE = BASE + "pagine/scopri-de.html";
        public static final String LINK_MOBILITA_1_GIORNO = BASE + "pagine/mobilita.html";
        public static final String LINK_MOBILITA_1_GIORNO_RICHIEDI_VOUCHER = BASE + "mobilita/richiedi";
        public static final String LINK_MOBILITA_1_GIORNO_VOUCHER = BASE + "mobilita/voucher?qrcode=";
    }

    public static class FLIPPER {
        /**
         * These images are built from WS.BASE, so they follow the same property.
         */
        public static final String IMAGE_1 = WS.BASE + "immagini/home-1.png";
        public static final String IMAGE_2 = WS.BASE + "immagini/home-2.png";
        public static final String IMAGE_3 = WS.BASE + "immagini/home-3.png";
    }

    public static class APP {
        public static final String PRIVACY_OPEN_MOVE = WS.BASE + "pagine/openmove-condizioni.html";
    }
}
