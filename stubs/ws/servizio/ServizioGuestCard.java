// Stand-in for the guest card web service, which cannot be reached from here: a small local HTTP
// server (JDK httpserver and gson) that answers every address of Constants.WS from the seed data in
// stubs/ws-data/seed.json, keeps what the app's POSTs change in memory for its life, and draws the
// images it serves from the data they show. The verification number that the real service would
// e-mail is printed on this console instead.
// Alone: see the README.
package servizio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * One instance owns the server, the parsed seed and every piece of changed state. Requests are
 * served on four threads, but rispondi runs under this instance's lock, so no two handlers ever
 * touch dati or the maps at the same time. The guasti check happens outside the lock, which is why
 * that set alone is concurrent.
 */
public class ServizioGuestCard {

    /**
     * Declared long so that day offsets multiplied by it stay in long arithmetic: 30 * GIORNO is
     * 2,592,000,000, which is past the int range.
     */
    private static final long GIORNO = 24L * 3600 * 1000;

    private final HttpServer server;
    private final String base;
    private final JsonObject dati;
    // the start of today in GMT: the seed's day offsets count from it
    private final long oggi = System.currentTimeMillis() / GIORNO * GIORNO;
    /**
     * Keyed by the card's QrCode as stored in the seed; the value is {e-mail, six-digit number}. A
     * new request for the same card replaces the previous number.
     */
    private final Map<String, String[]> codiciVerifica = new HashMap<>();
    /**
     * A session token (a random UUID) maps to {card QrCode, e-mail}. Nothing in this class removes
     * a session, so a token stays valid for the life of the server.
     */
    private final Map<String, String[]> sessioni = new HashMap<>();
    /**
     * Keyed by idDispositivo and holding all parameters of the last utente/token call, so a later
     * call for the same device replaces the earlier one.
     */
    private final Map<String, JsonObject> dispositivi = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    // addresses that answer as a service out of order does (503), for the app's failure paths
    private final Set<String> guasti = ConcurrentHashMap.newKeySet();

    public ServizioGuestCard(int port) throws IOException {
        // The seed is read from the classpath root. Every later change lives only in this parsed
        // tree and is lost when the process ends.
        try (InputStreamReader seed = new InputStreamReader(ServizioGuestCard.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            dati = JsonParser.parseReader(seed).getAsJsonObject();
        }
        // The server binds to the loopback address only. With port 0 the system picks a free port,
        // and base is built from the bound address so that getBase reports the real port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::gestisci);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public String getBase() {
        return base;
    }

    /**
     * Paths are given without the leading slash, as rispondi sees them: guasta("servizi/card")
     * makes that address answer 503 from then on. Nothing clears the set.
     */
    public void guasta(String... percorsi) {
        guasti.addAll(Arrays.asList(percorsi));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        // With no argument the port is 8080. main returns at once, and the server's pool threads
        // keep the process running.
        ServizioGuestCard servizio = new ServizioGuestCard(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Web service stand-in on " + servizio.getBase() + " (app setting: -Dguestcard.ws=" + servizio.getBase() + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private static class Risposta {
        /**
         * The default is a 200 JSON answer; only the three-argument constructor sets another
         * status or content type.
         */
        int stato = 200;
        String tipo = "application/json; charset=utf-8";
        byte[] corpo;

        Risposta(JsonElement json) {
            corpo = json.toString().getBytes(StandardCharsets.UTF_8);
        }

        Risposta(int stato, String tipo, byte[] corpo) {
            this.stato = stato;
            this.tipo = tipo;
            this.corpo = corpo;
        }
    }

    /**
     * Query and body parameters are merged into one map. The body is parsed second, so a body key
     * overwrites the same key from the query. A missing or non-Bearer Authorization header gives
     * the empty token, which matches no session.
     */
    private void gestisci(HttpExchange scambio) throws IOException {
        Map<String, String> p = new HashMap<>();
        leggiParametri(scambio.getRequestURI().getRawQuery(), p);
        leggiParametri(new String(scambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String auth = scambio.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Risposta risposta;
        // substring(1) drops the leading slash, so "/servizi/card" becomes "servizi/card", the
        // form used by guasti and by the switch.
        if (guasti.contains(scambio.getRequestURI().getPath().substring(1))) {
            risposta = new Risposta(503, "text/plain", "out of order".getBytes(StandardCharsets.UTF_8));
        } else try {
            synchronized (this) {
                risposta = rispondi(scambio.getRequestURI().getPath().substring(1), p, token);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            risposta = new Risposta(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (risposta == null) {
            risposta = new Risposta(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        scambio.getResponseHeaders().set("Content-Type", risposta.tipo);
        // HttpExchange treats a length of 0 as "chunked, length unknown", so the empty-bodied 401
        // answers go out chunked with nothing in them.
        scambio.sendResponseHeaders(risposta.stato, risposta.corpo.length);
        try (OutputStream out = scambio.getResponseBody()) {
            out.write(risposta.corpo);
        }
    }

    /**
     * Pairs are split on '&'. A pair without '=' or with an empty name (i must be above 0) is
     * skipped. Both sides are URL-decoded, so '+' becomes a space. A repeated name keeps its last
     * value: "a=1&b&=x&a=2" leaves only a=2, and "x=" gives x the empty string.
     */
    private static void leggiParametri(String testo, Map<String, String> p) {
        if (testo == null || testo.isEmpty()) return;
        for (String coppia : testo.split("&")) {
            int i = coppia.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(coppia.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(coppia.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private Risposta rispondi(String percorso, Map<String, String> p, String token) {
        // The language defaults to Italian. registrazione ignores it and reads "lingua" instead.
        String lng = p.getOrDefault("lng", "it");
        switch (percorso) {
            case "card/dettaglio": return dettaglioCard(carta(p.get("qrcode")));
            case "card/immagine": return png(immagineCard(carta(p.get("qrcode"))));
            case "card/preemissione": return preEmissione(p.get("code"), token);
            case "accesso/verifica": return verificaCodiceEmail(p, lng);
            case "accesso/token": return verificaToken(p, lng);
            case "accesso/privacy": return privacy(p, token, lng);
            case "accesso/completa": return completaAccesso(p.get("Code"), token, lng);
            // The numbers in these three paths match the status codes completaAccesso returns: 3
            // completes only the card, 5 only the user, and 7 both.
            case "accesso/status3": return completamento(p, token, lng, true, false);
            case "accesso/status5": return completamento(p, token, lng, false, true);
            case "accesso/status7": return completamento(p, token, lng, true, true);
            case "nazioni": case "provincie": case "regioni": return new Risposta(dati.get(percorso));
            case "utente/login": return login(p.get("usern"), p.get("psw"));
            case "utente/dettaglio": return dettaglioUtente(token);
            case "utente/associa": return associa(p);
            case "utente/recupero": return recuperoCredenziali(p.get("email"));
            case "utente/registrazione": return registrazione(p);
            // The whole parameter map is stored under idDispositivo, and the call always answers
            // with success.
            case "utente/token": dispositivi.put(p.get("idDispositivo"), oggetto(p)); return new Risposta(esito(true, ""));
            // All four list paths share one builder, which tells card-bound and bookable lists
            // apart by the path's prefix and suffix.
            case "servizi": case "servizi/prenotabili": case "servizi/card": case "servizi/card/prenotabili": return new Risposta(servizi(percorso, p));
            case "categorie": case "categorie/card": return new Risposta(categorie(p));
            case "servizio": return dettaglioServizio(p);
            case "servizio/commenti": return new Risposta(commentiPubblici(intero(p.get("id"))));
            case "servizio/eventi": return new Risposta(eventiDisponibili(intero(p.get("idservizio"))));
            case "eventi/prenotati": return new Risposta(prenotazioni(p.getOrDefault("qrcode", "")));
            case "eventi/prenota": return new Risposta(prenota(p));
            case "eventi/elimina": return new Risposta(eliminaPrenotazione(p));
            case "wishlist": return new Risposta(wishlist(p));
            case "wishlist/modifica": return new Risposta(modificaWishlist(intero(p.get("idLogin")), intero(p.get("idServizio"))));
            case "commenti/ultimi": return new Risposta(ultimiCommenti(lng));
            case "diario": return new Risposta(diario(intero(p.get("idlogin"))));
            case "diario/aggiungi": return new Risposta(aggiungiCommento(p));
            case "diario/modifica": case "diario/elimina": return new Risposta(modificaCommento(percorso, p));
            case "messaggi": return new Risposta(messaggi(p.getOrDefault("QrCode", ""), intero(p.get("idUt"))));
            case "messaggi/letto": return new Risposta(messaggioLetto(p));
            case "immagini/header": return png(disegna(360, 160, colore(intero(p.get("tipologia"))), p.get("tipologia")));
            case "mobilita/richiedi": return new Risposta(richiediVoucher(p));
            case "mobilita/voucher": return voucher(carta(p.get("qrcode")));
            // Anything not matched exactly falls to the prefix checks below; a null result becomes
            // a 404 in gestisci.
            default:
                if (percorso.startsWith("immagini/home-")) return png(disegna(360, 160, 0x2E7D32, percorso));
                // The prefix "servizio/immagine/" is 18 characters long, so
                // "servizio/immagine/12_2.png" yields "12_2".
                if (percorso.startsWith("servizio/immagine/")) return immagineServizio(percorso.substring(18).replace(".png", ""));
                // "pagine/" is 7 characters long, so "pagine/openmove.html" yields
                // "openmove.html".
                if (percorso.startsWith("pagine/")) return pagina(percorso.substring(7));
                return null;
        }
    }

    // ---------------------------------------------------------------- data helpers

    private static int intero(String testo) {
        // A null text fails in trim and a non-number fails in parseInt; both are caught and read
        // as 0, which most handlers then treat as "no user" or "no such id".
        try {
            return Integer.parseInt(testo.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Every request parameter becomes a string property.
     */
    private static JsonObject oggetto(Map<String, String> p) {
        JsonObject o = new JsonObject();
        p.forEach(o::addProperty);
        return o;
    }

    /**
     * Returns the live array inside dati, so adding to or removing from it changes what later
     * requests see.
     */
    private JsonArray lista(String nome) {
        return dati.getAsJsonArray(nome);
    }

    /**
     * The field is compared through its string form, ignoring case, so numeric ids are looked up
     * by passing id + "" (service 7 becomes "7"). The first match wins, and a missing field throws
     * and becomes a 500.
     */
    private JsonObject trova(String lista, String campo, String valore) {
        for (JsonElement e : lista(lista)) {
            if (e.getAsJsonObject().get(campo).getAsString().equalsIgnoreCase(valore)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject carta(String codice) {
        // A null code gives null without a lookup. The code is trimmed, and the comparison ignores
        // case.
        return codice == null ? null : trova("carte", "QrCode", codice.trim());
    }

    private JsonObject utente(String email) {
        return email == null ? null : trova("utenti", "Email", email.trim());
    }

    private JsonObject utente(int id) {
        return trova("utenti", "idUtente", id + "");
    }

    private JsonObject servizio(int id) {
        return trova("servizi", "idServizio", id + "");
    }

    private long giorno(JsonObject o, String campo) {
        // The seed holds day offsets, not dates: an "inizio" of -2 is midnight GMT two days before
        // oggi.
        return oggi + o.get(campo).getAsInt() * GIORNO;
    }

    private static String testo(JsonObject o, String campo) {
        // A missing field reads as "", so callers can compare or concatenate without null checks.
        return o.has(campo) ? o.get(campo).getAsString() : "";
    }

    private static JsonObject esito(boolean esito, String motivo) {
        // The same outcome is written twice, as Esito and as res, so callers reading either name
        // get it.
        JsonObject o = new JsonObject();
        o.addProperty("Esito", esito);
        o.addProperty("Motivo", motivo);
        o.addProperty("res", esito);
        return o;
    }

    /**
     * Each array is ordered Italian, English, German, the order messaggio indexes by.
     */
    private static final Map<String, String[]> MESSAGGI = Map.of(
            "codice_inviato", new String[]{"Ti abbiamo inviato il codice di verifica a ", "We have sent the verification code to ", "Wir haben den Bestätigungscode gesendet an "},
            "card_non_valida", new String[]{"Codice card o e-mail non validi", "Invalid card code or e-mail", "Ungültiger Kartencode oder E-Mail"},
            "token_errato", new String[]{"Codice di verifica errato", "Wrong verification code", "Falscher Bestätigungscode"},
            "sessione", new String[]{"Sessione scaduta: ripeti l'accesso", "Session expired: log in again", "Sitzung abgelaufen: bitte erneut anmelden"},
            "altro_utente", new String[]{"La card è associata a un altro utente", "The card belongs to another user", "Die Karte gehört einem anderen Benutzer"},
            "ospiti", new String[]{"Il numero di ospiti non è valido per la card", "The number of guests is not valid for the card", "Die Anzahl der Gäste ist für die Karte nicht gültig"},
            "registrato", new String[]{"Registrazione completata: ora puoi accedere", "Sign-up complete: you can now log in", "Registrierung abgeschlossen: du kannst dich jetzt anmelden"},
            "email_usata", new String[]{"E-mail già registrata", "E-mail already registered", "E-Mail bereits registriert"});

    private static String messaggio(String chiave, String lng) {
        String[] testi = MESSAGGI.get(chiave);
        // The match is on the prefix, so "en-GB" gives English, and any language other than
        // English or German gives Italian.
        return lng.startsWith("en") ? testi[1] : lng.startsWith("de") ? testi[2] : testi[0];
    }

    // ---------------------------------------------------------------- card

    private boolean inCorsoDiValidita(JsonObject carta) {
        long ora = System.currentTimeMillis();
        // Valid from midnight of the first day up to, but not including, midnight after the last
        // day. With inizio 0 and fine 2, a card is valid from today 00:00 GMT until just before
        // 00:00 GMT three days later.
        return giorno(carta, "inizio") <= ora && ora < giorno(carta, "fine") + GIORNO;
    }

    private Risposta dettaglioCard(JsonObject carta) {
        if (carta == null) return null;
        JsonObject o = new JsonObject();
        o.add("QrCode", carta.get("QrCode"));
        o.addProperty("idLogin", carta.get("idLogin").getAsInt() + "");
        o.addProperty("InCorsoDiValidita", inCorsoDiValidita(carta));
        o.addProperty("LinkOpenMove", base + "pagine/openmove.html?lng={lng}");
        for (String campo : new String[]{"idTipologiaCard", "TipologiaCard", "Attiva", "Voucher1Giorno", "UtentiGruppo", "Nfigli"}) {
            o.add(campo, carta.get(campo));
        }
        // the validity starts at 08:00 GMT of its first day
        o.addProperty("DataInizioValidita", giorno(carta, "inizio") + 8 * 3600 * 1000L);
        // This is the exclusive end used by inCorsoDiValidita, which is midnight after the last
        // day.
        o.addProperty("DataFineValidita", giorno(carta, "fine") + GIORNO);
        o.addProperty("DataAttuale", System.currentTimeMillis());
        return new Risposta(o);
    }

    private Risposta preEmissione(String codice, String token) {
        JsonObject carta = carta(codice);
        String[] sessione = sessioni.get(token);
        // Only a session opened for this same card may read these data; anything else gets a 401
        // with an empty body.
        if (carta == null || sessione == null || !sessione[0].equalsIgnoreCase(codice)) return new Risposta(401, "text/plain", new byte[0]);
        // Dates go out as local date-times in GMT with no zone suffix. ScadenzaAssolutaCard is
        // midnight at the start of the last day, whereas DataFineValidita in dettaglioCard is
        // midnight after it.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        formato.setTimeZone(TimeZone.getTimeZone("GMT"));
        JsonObject o = new JsonObject();
        o.addProperty("DataInizioValidita", formato.format(giorno(carta, "inizio")));
        o.addProperty("ScadenzaAssolutaCard", formato.format(giorno(carta, "fine")));
        o.add("TipologiaCard", carta.get("TipologiaCard"));
        o.add("MaxPersone", carta.get("MaxPersone"));
        return new Risposta(o);
    }

    // ---------------------------------------------------------------- card association

    private Risposta verificaCodiceEmail(Map<String, String> p, String lng) {
        JsonObject carta = carta(p.get("Code"));
        String email = p.getOrDefault("Email", "").trim();
        // The card code must exist and the e-mail must be the card's own, ignoring case and
        // surrounding spaces.
        if (carta == null || !carta.get("Email").getAsString().equalsIgnoreCase(email)) {
            return new Risposta(esito(false, messaggio("card_non_valida", lng)));
        }
        // %06d pads with zeros, so the draw 4821 becomes "004821".
        String numero = String.format("%06d", random.nextInt(1000000));
        codiciVerifica.put(carta.get("QrCode").getAsString(), new String[]{email, numero});
        // the stand-in of the e-mail that carries the number
        System.out.println("[web service stand-in] verification number for " + email + ", card " + carta.get("QrCode").getAsString() + ": " + numero);
        return new Risposta(esito(true, messaggio("codice_inviato", lng) + email));
    }

    private Risposta verificaToken(Map<String, String> p, String lng) {
        JsonObject carta = carta(p.get("Code"));
        String[] atteso = carta == null ? null : codiciVerifica.get(carta.get("QrCode").getAsString());
        // The stored pair is matched on the e-mail, ignoring case, and on the number, exactly
        // after trimming.
        if (atteso == null || !atteso[0].equalsIgnoreCase(p.getOrDefault("Email", "").trim()) || !atteso[1].equals(p.getOrDefault("NumToken", "").trim())) {
            return new Risposta(esito(false, messaggio("token_errato", lng)));
        }
        // A number is removed once it succeeds, so it works only once. The session then binds the
        // token to this card and the e-mail, whether or not a user with that e-mail exists yet.
        codiciVerifica.remove(carta.get("QrCode").getAsString());
        String token = UUID.randomUUID().toString();
        sessioni.put(token, new String[]{carta.get("QrCode").getAsString(), atteso[0]});
        JsonObject utente = utente(atteso[0]);
        JsonObject o = esito(true, "");
        o.addProperty("Token", token);
        o.addProperty("NewUser", utente == null);
        o.addProperty("Privacy2021", utente != null && utente.get("Privacy2021").getAsBoolean());
        return new Risposta(o);
    }

    private Risposta privacy(Map<String, String> p, String token, String lng) {
        String[] sessione = sessioni.get(token);
        // Any valid session is enough. For an e-mail with no user, nothing is stored, but the
        // answer is still a success.
        if (sessione == null) return new Risposta(esito(false, messaggio("sessione", lng)));
        JsonObject utente = utente(sessione[1]);
        if (utente != null) {
            utente.addProperty("Privacy2021", true);
            // parseBoolean gives false for a missing value and for anything but "true" in any
            // case.
            utente.addProperty("ChPrivacy", Boolean.parseBoolean(p.get("ChFacoltativo")));
        }
        return new Risposta(esito(true, ""));
    }

    /**
     * Status: 3 card to complete, 7 card and user to complete, 5 user to complete, 2 complete card
     * without a user account, 4 complete card now linked to its complete user, 1 already linked.
     */
    private Risposta completaAccesso(String codice, String token, String lng) {
        String[] sessione = sessioni.get(token);
        JsonObject carta = carta(codice);
        // The session must belong to the same card code as the request.
        if (sessione == null || carta == null || !sessione[0].equalsIgnoreCase(codice)) return new Risposta(esito(false, messaggio("sessione", lng)));
        JsonObject utente = utente(sessione[1]);
        int idCarta = carta.get("idLogin").getAsInt();
        // A card already linked to a different user is refused before any status is worked out,
        // even if the card is still incomplete.
        if (utente != null && idCarta != 0 && idCarta != utente.get("idUtente").getAsInt()) {
            return new Risposta(esito(false, messaggio("altro_utente", lng)));
        }
        boolean utenteCompleto = utente != null && utente.get("Completo").getAsBoolean();
        int status;
        // A trace: for a complete card with idLogin 0 and a complete user, the status is 4 and the
        // card is linked below. For an incomplete card and a complete user, the status is 3 and no
        // link is made.
        if (!carta.get("Completa").getAsBoolean()) status = utente != null && !utenteCompleto ? 7 : 3;
        else if (utente == null) status = 2;
        else if (!utenteCompleto) status = 5;
        else status = idCarta == 0 ? 4 : 1;
        if (status == 4) carta.add("idLogin", utente.get("idUtente"));
        JsonObject o = esito(true, "");
        o.addProperty("Status", status);
        o.add("Code", carta.get("QrCode"));
        // IdLogin is filled only for statuses 1, 4, 5 and 7. With status 3 it stays empty even
        // when a complete user exists.
        o.addProperty("IdLogin", utente != null && (status == 1 || status == 4 || status == 5 || status == 7) ? utente.get("idUtente").getAsString() : "");
        return new Risposta(o);
    }

    private Risposta completamento(Map<String, String> p, String token, String lng, boolean completaCarta, boolean completaUtente) {
        String[] sessione = sessioni.get(token);
        JsonObject carta = carta(p.get("Code"));
        if (sessione == null || carta == null || !sessione[0].equalsIgnoreCase(p.get("Code"))) return new Risposta(esito(false, messaggio("sessione", lng)));
        JsonObject utente = utente(sessione[1]);
        if (completaCarta) {
            int adulti = intero(p.get("Adulti"));
            int figli = 0;
            while (p.containsKey("Bambini[" + figli + "]")) figli++;
            // All checks run before anything is written, so a refusal leaves the card untouched.
            // For example, MaxPersone 4 with two adults and three children gives 5, which is too
            // many. An idNazione that is missing or not a number reads as 0 and is refused too.
            if (adulti < 1 || adulti + figli > carta.get("MaxPersone").getAsInt() || intero(p.get("idNazione")) == 0) {
                return new Risposta(esito(false, messaggio("ospiti", lng)));
            }
            carta.addProperty("UtentiGruppo", adulti);
            carta.addProperty("Nfigli", figli);
            carta.addProperty("idNazione", intero(p.get("idNazione")));
            carta.addProperty("Completa", true);
        }
        // With no user for the session's e-mail, the user step is skipped without an error.
        if (completaUtente && utente != null) {
            for (String campo : new String[]{"Nome", "Cognome", "Ncell"}) utente.addProperty(campo, p.getOrDefault(campo, ""));
            utente.addProperty("ChPrivacy", Boolean.parseBoolean(p.get("ChPrivacy")));
            utente.addProperty("Completo", true);
        }
        // After the steps, a complete user is linked to the card, replacing whatever idLogin the
        // card had before.
        boolean collega = utente != null && utente.get("Completo").getAsBoolean();
        if (collega) carta.add("idLogin", utente.get("idUtente"));
        JsonObject o = esito(true, "");
        o.add("Code", carta.get("QrCode"));
        o.addProperty("IdLogin", collega ? utente.get("idUtente").getAsString() : "");
        return new Risposta(o);
    }

    // ---------------------------------------------------------------- users

    private Risposta login(String email, String password) {
        JsonObject utente = utente(email);
        JsonObject o = new JsonObject();
        // An unknown e-mail, a user without a password and a wrong password all answer the same
        // way, with only idUtente 0. Users that exist only through the card association flow have
        // no password, so they cannot log in here.
        if (utente == null || testo(utente, "Password").isEmpty() || !testo(utente, "Password").equals(password)) {
            o.addProperty("idUtente", 0);
            return new Risposta(o);
        }
        for (String campo : new String[]{"idUtente", "Nome", "Cognome", "Email", "Ncell"}) o.add(campo, utente.get(campo));
        // The user's ChPrivacy value is sent under the name Ch2.
        o.add("Ch2", utente.get("ChPrivacy"));
        return new Risposta(o);
    }

    private Risposta dettaglioUtente(String token) {
        String[] sessione = sessioni.get(token);
        JsonObject utente = sessione == null ? null : utente(sessione[1]);
        // Both an unknown token and a session whose e-mail has no user give a 401 with an empty
        // body.
        if (utente == null) return new Risposta(401, "text/plain", new byte[0]);
        JsonObject o = new JsonObject();
        for (String campo : new String[]{"Nome", "Cognome", "Ncell", "ChPrivacy"}) o.add(campo, utente.get(campo));
        return new Risposta(o);
    }

    private Risposta associa(Map<String, String> p) {
        JsonObject carta = carta(p.get("QrCode"));
        JsonObject utente = utente(intero(p.get("idLoginRicettivo")));
        // A card is linked only while it is free (idLogin 0) and the user exists; an already
        // linked card is never moved. The result goes out as the string "true" or "false".
        boolean libera = carta != null && utente != null && carta.get("idLogin").getAsInt() == 0;
        if (libera) carta.add("idLogin", utente.get("idUtente"));
        JsonObject o = new JsonObject();
        o.addProperty("result", libera + "");
        return new Risposta(o);
    }

    private Risposta recuperoCredenziali(String email) {
        JsonObject utente = utente(email);
        // Only users with a password count, so card-flow users without one get false.
        boolean trovato = utente != null && !testo(utente, "Password").isEmpty();
        if (trovato) System.out.println("[web service stand-in] credentials sent to " + email);
        JsonObject o = new JsonObject();
        o.addProperty("result", trovato);
        return new Risposta(o);
    }

    private Risposta registrazione(Map<String, String> p) {
        String lng = p.getOrDefault("lingua", "it");
        JsonObject utente = utente(p.get("Email"));
        // Only an e-mail that already has a password is refused. A user known only from the card
        // flow is completed in place and keeps its idUtente.
        if (utente != null && !testo(utente, "Password").isEmpty()) return new Risposta(esito(false, messaggio("email_usata", lng)));
        if (utente == null) {
            utente = new JsonObject();
            // The new id is the list size plus one: with three users, the new user gets id 4.
            utente.addProperty("idUtente", lista("utenti").size() + 1);
            utente.addProperty("Email", p.get("Email").trim());
            lista("utenti").add(utente);
        }
        for (String campo : new String[]{"Nome", "Cognome", "Ncell"}) utente.addProperty(campo, p.getOrDefault(campo, ""));
        utente.addProperty("Password", p.get("psw"));
        utente.addProperty("ChPrivacy", Boolean.parseBoolean(p.get("ChPrivacy")));
        utente.addProperty("Completo", true);
        utente.addProperty("Privacy2021", true);
        return new Risposta(esito(true, messaggio("registrato", lng)));
    }

    // ---------------------------------------------------------------- services

    private static final String[] CAMPI_TESTO = {"NomeServizio", "NomeServizioEn", "NomeServizioDe", "Descrizione", "DescrizioneEn", "DescrizioneDe",
            "EventiNews", "EventiNewsEn", "EventiNewsDe", "DescrizioneOrario", "DescrizioneOrarioEn", "DescrizioneOrarioDe", "PeriodoAperturaDesc",
            "PeriodoAperturaDescEn", "PeriodoAperturaDescDe", "CostoConGuestCard", "CostoConGuestCardEn", "CostoConGuestCardDe", "Costo", "Indirizzo",
            "Localita", "Url", "Email", "Telefono", "Telefono2", "Telefono3", "AltreInfo", "AltreInfoEn", "AltreInfoDe", "LinkEsternoPrenotazione",
            "LinkEsternoPrenotazioneEn", "LinkEsternoPrenotazioneDe"};

    /**
     * Adds up the dates of all diary entries for this card and service: two entries with 2 and 1
     * dates give 3. With no card, the count is 0.
     */
    private int ingressi(JsonObject carta, int idServizio) {
        int n = 0;
        for (JsonElement e : lista("diario")) {
            JsonObject voce = e.getAsJsonObject();
            if (carta != null && voce.get("idServizio").getAsInt() == idServizio && testo(voce, "QrCode").equalsIgnoreCase(testo(carta, "QrCode"))) {
                n += voce.getAsJsonArray("date").size();
            }
        }
        return n;
    }

    private boolean prenotato(JsonObject carta, int idServizio) {
        if (carta == null) return false;
        // Uses the same booking list the app reads, so past bookings count as well.
        for (JsonElement e : prenotazioni(carta.get("QrCode").getAsString())) {
            if (e.getAsJsonObject().get("idServizio").getAsInt() == idServizio) return true;
        }
        return false;
    }

    private boolean inWishlist(int idLogin, int idServizio) {
        for (JsonElement e : lista("wishlist")) {
            if (e.getAsJsonObject().get("idLogin").getAsInt() == idLogin && e.getAsJsonObject().get("idServizio").getAsInt() == idServizio) return true;
        }
        return false;
    }

    // the service as a list shows it, for the card (or none) and the logged-in user (or 0)
    private JsonObject voceServizio(JsonObject s, JsonObject carta, int idLogin) {
        JsonObject o = new JsonObject();
        for (String campo : CAMPI_TESTO) o.addProperty(campo, testo(s, campo));
        int id = s.get("idServizio").getAsInt();
        for (String campo : new String[]{"idServizio", "idRgp", "Attributo", "AttualmenteDisponibile", "OtherImages", "Lat", "Long", "PassaggiConsentiti"}) {
            o.add(campo, s.get(campo));
        }
        // Lists send Prenotabile as 1 or 0; dettaglioServizio overwrites it with the seed's
        // boolean.
        o.addProperty("Prenotabile", s.get("Prenotabile").getAsBoolean() ? 1 : 0);
        o.addProperty("Prenotato", prenotato(carta, id));
        o.addProperty("InWishList", idLogin != 0 && inWishlist(idLogin, id));
        o.addProperty("IngressiFruiti", ingressi(carta, id));
        o.addProperty("nComments", commentiPubblici(id).size());
        o.addProperty("CanOpenDetail", true);
        return o;
    }

    private boolean diCarta(JsonObject s, JsonObject carta) {
        // With no card, every service passes. Otherwise the service's type array must hold the
        // card's type element, and JsonArray.contains compares elements, so a number 2 does not
        // match a string "2".
        return carta == null || s.getAsJsonArray("tipologie").contains(carta.get("idTipologiaCard"));
    }

    private boolean conEventi(JsonObject s, JsonObject carta, boolean soloDateCompatibili) {
        for (JsonElement e : eventiDisponibili(s.get("idServizio").getAsInt())) {
            long data = e.getAsJsonObject().get("DataEvento").getAsLong();
            // Any future event with free seats is enough. The compatible-dates filter applies only
            // when it was asked for and a card is known, and it then keeps events before the end
            // of the card's last day.
            if (!soloDateCompatibili || carta == null || data < giorno(carta, "fine") + GIORNO) return true;
        }
        return false;
    }

    private JsonArray servizi(String percorso, Map<String, String> p) {
        // A card is looked up only for the servizi/card paths, so the plain lists ignore any
        // qrcode.
        JsonObject carta = percorso.startsWith("servizi/card") ? carta(p.get("qrcode")) : null;
        boolean prenotabili = percorso.endsWith("prenotabili");
        // The ids are wrapped in commas so that whole ids are matched: ",1,2," contains ",1," but
        // not ",11,". An empty idrgps leaves ",," (length 2), which means no category filter.
        String ids = "," + p.getOrDefault("idrgps", "") + ",";
        String cerca = p.getOrDefault("SrcServizio", "").trim().toLowerCase(Locale.ROOT);
        JsonArray risultato = new JsonArray();
        for (JsonElement e : lista("servizi")) {
            JsonObject s = e.getAsJsonObject();
            if (!diCarta(s, carta)) continue;
            if (prenotabili && (!s.get("Prenotabile").getAsBoolean() || !conEventi(s, carta, "true".equals(p.get("soloDateCompatibili"))))) continue;
            if (ids.length() > 2 && !ids.contains("," + s.get("idRgp").getAsInt() + ",")) continue;
            // The search is a lower-case substring of the three names joined with spaces, so
            // "museo della" matches "Museo della Scienza, Trento".
            if (!cerca.isEmpty() && !(testo(s, "NomeServizio") + " " + testo(s, "NomeServizioEn") + " " + testo(s, "NomeServizioDe")).toLowerCase(Locale.ROOT).contains(cerca)) continue;
            risultato.add(voceServizio(s, carta, carta == null ? 0 : carta.get("idLogin").getAsInt()));
        }
        return risultato;
    }

    private JsonArray categorie(Map<String, String> p) {
        JsonObject carta = carta(p.get("qrcode"));
        boolean prenotabili = "true".equals(p.get("soloprenotabili"));
        JsonArray risultato = new JsonArray();
        // A category is kept when at least one service with the same idRgp passes the card-type
        // check and, if soloprenotabili is "true", is bookable. The break adds each category once.
        // Events are not checked here, unlike in the bookable service lists.
        for (JsonElement c : lista("categorie")) {
            for (JsonElement e : lista("servizi")) {
                JsonObject s = e.getAsJsonObject();
                if (s.get("idRgp").equals(c.getAsJsonObject().get("idRgp")) && diCarta(s, carta) && (!prenotabili || s.get("Prenotabile").getAsBoolean())) {
                    risultato.add(c);
                    break;
                }
            }
        }
        return risultato;
    }

    private Risposta dettaglioServizio(Map<String, String> p) {
        JsonObject s = servizio(intero(p.get("id")));
        // An unknown id gives null, and so a 404.
        if (s == null) return null;
        JsonObject o = voceServizio(s, carta(p.get("qrcode")), intero(p.get("idlogin")));
        o.add("Prenotabile", s.get("Prenotabile"));
        o.add("Comments", commentiPubblici(s.get("idServizio").getAsInt()));
        return new Risposta(o);
    }

    private JsonArray commentiPubblici(int idServizio) {
        JsonArray risultato = new JsonArray();
        for (JsonElement e : lista("diario")) {
            JsonObject voce = e.getAsJsonObject();
            // Only entries that are public and have a comment are counted; deleted comments leave
            // NonCommentato true, so they drop out here.
            if (voce.get("idServizio").getAsInt() == idServizio && voce.get("Pubblico").getAsBoolean() && !voce.get("NonCommentato").getAsBoolean()) {
                JsonObject c = new JsonObject();
                c.addProperty("DataCommento", ultimaData(voce));
                for (String campo : new String[]{"NomeAutore", "Provenienza", "Commento"}) c.add(campo, voce.get(campo));
                risultato.add(c);
            }
        }
        return risultato;
    }

    private long ultimaData(JsonObject voce) {
        JsonArray date = voce.getAsJsonArray("date");
        // Takes the last day in the entry's array, at noon GMT: the dates [-5, -2] give oggi minus
        // two days, plus 12 hours.
        return oggi + date.get(date.size() - 1).getAsInt() * GIORNO + 12 * 3600 * 1000L;
    }

    private JsonArray ultimiCommenti(String lng) {
        JsonArray risultato = new JsonArray();
        for (JsonElement e : lista("servizi")) {
            JsonObject s = e.getAsJsonObject();
            for (JsonElement c : commentiPubblici(s.get("idServizio").getAsInt())) {
                // Languages are matched exactly here ("en", "de"), unlike messaggio's prefix
                // match. An empty translated name falls back to the Italian one.
                String nome = testo(s, lng.equals("en") ? "NomeServizioEn" : lng.equals("de") ? "NomeServizioDe" : "NomeServizio");
                // The name is added to fresh objects built by commentiPubblici, so the seed
                // entries are not changed.
                c.getAsJsonObject().addProperty("NomeServizio", nome.isEmpty() ? testo(s, "NomeServizio") : nome);
                risultato.add(c);
            }
        }
        return risultato;
    }

    // ---------------------------------------------------------------- events and bookings

    private long dataEvento(JsonObject evento) {
        // An event with giorno 3 and ora 15 is dated three days after oggi at 15:00 GMT.
        return giorno(evento, "giorno") + evento.get("ora").getAsInt() * 3600 * 1000L;
    }

    private JsonArray eventiDisponibili(int idServizio) {
        JsonArray risultato = new JsonArray();
        for (JsonElement e : lista("eventi")) {
            JsonObject evento = e.getAsJsonObject();
            // Only future events with at least one free seat are offered, so a fully booked event
            // disappears from the lists.
            if (evento.get("idServizio").getAsInt() == idServizio && dataEvento(evento) > System.currentTimeMillis() && evento.get("PostiDisponibili").getAsInt() > 0) {
                JsonObject o = new JsonObject();
                o.add("idEvento", evento.get("idEvento"));
                o.addProperty("DataEvento", dataEvento(evento));
                o.add("PostiDisponibili", evento.get("PostiDisponibili"));
                risultato.add(o);
            }
        }
        return risultato;
    }

    private JsonArray prenotazioni(String codice) {
        JsonArray risultato = new JsonArray();
        for (JsonElement e : lista("prenotazioni")) {
            JsonObject prenotazione = e.getAsJsonObject();
            JsonObject evento = trova("eventi", "idEvento", prenotazione.get("idEvento").getAsString());
            // An empty code matches nothing. Bookings for past events are still returned.
            if (!codice.isEmpty() && prenotazione.get("QrCode").getAsString().equalsIgnoreCase(codice)) {
                JsonObject o = new JsonObject();
                o.add("idServizio", evento.get("idServizio"));
                o.add("idEvento", evento.get("idEvento"));
                o.addProperty("DataEvento", dataEvento(evento));
                o.add("PostiPrenotati", prenotazione.get("PostiPrenotati"));
                risultato.add(o);
            }
        }
        return risultato;
    }

    // res: 1 booked, 0 not enough seats, 2 unknown card or event
    private JsonObject prenota(Map<String, String> p) {
        JsonObject carta = carta(p.get("QrCode"));
        JsonObject evento = trova("eventi", "idEvento", intero(p.get("idEvento")) + "");
        int persone = intero(p.get("Npersone"));
        JsonObject o = new JsonObject();
        if (carta == null || evento == null || persone < 1) {
            o.addProperty("res", 2);
        } else if (evento.get("PostiDisponibili").getAsInt() < persone) {
            o.addProperty("res", 0);
        } else {
            // Five free seats booked by 2 leave 3. A second booking of the same event by the same
            // card adds another entry.
            evento.addProperty("PostiDisponibili", evento.get("PostiDisponibili").getAsInt() - persone);
            JsonObject prenotazione = new JsonObject();
            prenotazione.add("QrCode", carta.get("QrCode"));
            prenotazione.add("idEvento", evento.get("idEvento"));
            prenotazione.addProperty("PostiPrenotati", persone);
            lista("prenotazioni").add(prenotazione);
            o.addProperty("res", 1);
        }
        return o;
    }

    private JsonObject eliminaPrenotazione(Map<String, String> p) {
        JsonArray prenotazioni = lista("prenotazioni");
        for (int i = 0; i < prenotazioni.size(); i++) {
            JsonObject prenotazione = prenotazioni.get(i).getAsJsonObject();
            // Only the first matching booking is removed on each call, and its seats go back to
            // the event.
            if (prenotazione.get("QrCode").getAsString().equalsIgnoreCase(p.getOrDefault("QrCode", "")) && prenotazione.get("idEvento").getAsInt() == intero(p.get("idEvento"))) {
                JsonObject evento = trova("eventi", "idEvento", prenotazione.get("idEvento").getAsString());
                evento.addProperty("PostiDisponibili", evento.get("PostiDisponibili").getAsInt() + prenotazione.get("PostiPrenotati").getAsInt());
                prenotazioni.remove(i);
                return esito(true, "");
            }
        }
        return esito(false, "");
    }

    // ---------------------------------------------------------------- wish list

    private JsonArray wishlist(Map<String, String> p) {
        JsonObject carta = carta(p.get("qrcode"));
        JsonArray risultato = new JsonArray();
        // Without a known card, the answer is an empty list.
        if (carta == null) return risultato;
        // The list belongs to the user linked to the card. A card with idLogin 0 can only match
        // seed entries with idLogin 0, since modificaWishlist never adds one.
        int idLogin = carta.get("idLogin").getAsInt();
        for (JsonElement e : lista("servizi")) {
            JsonObject s = e.getAsJsonObject();
            int id = s.get("idServizio").getAsInt();
            // With RimuoviServiziFruiti "true", services with any recorded entry for this card are
            // left out.
            if (inWishlist(idLogin, id) && !("true".equals(p.get("RimuoviServiziFruiti")) && ingressi(carta, id) > 0)) {
                risultato.add(voceServizio(s, carta, idLogin));
            }
        }
        return risultato;
    }

    private JsonObject modificaWishlist(int idLogin, int idServizio) {
        JsonArray wishlist = lista("wishlist");
        for (int i = 0; i < wishlist.size(); i++) {
            JsonObject voce = wishlist.get(i).getAsJsonObject();
            // A toggle: an existing pair is removed, and otherwise it is added.
            if (voce.get("idLogin").getAsInt() == idLogin && voce.get("idServizio").getAsInt() == idServizio) {
                wishlist.remove(i);
                return esito(true, "");
            }
        }
        // Adding needs a nonzero user and an existing service; removing does not check either.
        if (idLogin == 0 || servizio(idServizio) == null) return esito(false, "");
        JsonObject voce = new JsonObject();
        voce.addProperty("idLogin", idLogin);
        voce.addProperty("idServizio", idServizio);
        wishlist.add(voce);
        return esito(true, "");
    }

    // ---------------------------------------------------------------- diary

    private JsonArray diario(int idLogin) {
        JsonArray risultato = new JsonArray();
        for (JsonElement e : lista("diario")) {
            JsonObject voce = e.getAsJsonObject();
            if (voce.get("idLogin").getAsInt() != idLogin) continue;
            JsonObject s = servizio(voce.get("idServizio").getAsInt());
            JsonObject o = new JsonObject();
            for (String campo : new String[]{"idDiario", "idServizio", "QrCode", "NonCommentato", "Pubblico", "Commento"}) o.add(campo, voce.get(campo));
            // When the service id is not in the seed, the names and place are sent as "" and the
            // coordinates as null.
            for (String campo : new String[]{"NomeServizio", "NomeServizioEn", "NomeServizioDe", "Localita"}) o.addProperty(campo, s == null ? "" : testo(s, campo));
            o.add("Lat", s == null ? null : s.get("Lat"));
            o.add("Long", s == null ? null : s.get("Long"));
            // one date may also come as a single number
            JsonElement giorni = voce.get("date");
            JsonArray date = new JsonArray();
            // Each day offset becomes noon GMT of that day.
            for (JsonElement giorno : giorni.isJsonArray() ? giorni.getAsJsonArray() : List.of(giorni)) date.add(oggi + giorno.getAsInt() * GIORNO + 12 * 3600 * 1000L);
            // The shape is kept: an array of days gives an array of dates, and a single number
            // gives a single date.
            o.add("ArDateFruizione", giorni.isJsonArray() ? date : date.get(0));
            risultato.add(o);
        }
        return risultato;
    }

    private JsonObject aggiungiCommento(Map<String, String> p) {
        int idLogin = intero(p.get("idLogin"));
        int idServizio = intero(p.get("idServizio"));
        JsonObject voce = null;
        for (JsonElement e : lista("diario")) {
            JsonObject v = e.getAsJsonObject();
            // The loop keeps going after a match, so the last uncommented entry for this user and
            // service is the one reused.
            if (v.get("idLogin").getAsInt() == idLogin && v.get("idServizio").getAsInt() == idServizio && v.get("NonCommentato").getAsBoolean()) voce = v;
        }
        JsonObject utente = utente(idLogin);
        // An unknown user or a blank comment is refused before any entry is created.
        if (utente == null || p.getOrDefault("Commento", "").trim().isEmpty()) return esito(false, "");
        if (voce == null) {
            voce = new JsonObject();
            int id = 200;
            // The new id is one above the highest idDiario, and at least 201: a highest id of 57
            // gives 201, and 230 gives 231.
            for (JsonElement e : lista("diario")) id = Math.max(id, e.getAsJsonObject().get("idDiario").getAsInt());
            voce.addProperty("idDiario", id + 1);
            voce.addProperty("idLogin", idLogin);
            voce.addProperty("idServizio", idServizio);
            voce.addProperty("QrCode", p.getOrDefault("QrCode", ""));
            JsonArray date = new JsonArray();
            date.add(0);
            voce.add("date", date);
            voce.addProperty("NomeAutore", testo(utente, "Nome") + " " + testo(utente, "Cognome"));
            voce.addProperty("Provenienza", "");
            lista("diario").add(voce);
        }
        voce.addProperty("Commento", p.get("Commento").trim());
        voce.addProperty("Pubblico", Boolean.parseBoolean(p.get("Pubblico")));
        voce.addProperty("NonCommentato", false);
        return esito(true, "");
    }

    // a deleted comment leaves the diary entry of the service used, without its comment
    private JsonObject modificaCommento(String percorso, Map<String, String> p) {
        JsonObject voce = trova("diario", "idDiario", intero(p.get("idDiario")) + "");
        // Only the entry's own user may change it; an unknown idDiario reads as 0 and is refused
        // as well.
        if (voce == null || voce.get("idLogin").getAsInt() != intero(p.get("idLogin"))) return esito(false, "");
        if (percorso.endsWith("elimina")) {
            voce.addProperty("Commento", "");
            voce.addProperty("NonCommentato", true);
            voce.addProperty("Pubblico", false);
        } else {
            // Editing changes only the Pubblico flag and leaves the comment text unchanged.
            voce.addProperty("Pubblico", Boolean.parseBoolean(p.get("Pubblico")));
        }
        return esito(true, "");
    }

    // ---------------------------------------------------------------- messages

    private boolean letto(int idMsg, int idUt) {
        for (JsonElement e : lista("messaggi_letti")) {
            if (e.getAsJsonObject().get("idMsg").getAsInt() == idMsg && e.getAsJsonObject().get("idUt").getAsInt() == idUt) return true;
        }
        return false;
    }

    private JsonArray messaggi(String codice, int idUt) {
        JsonArray risultato = new JsonArray();
        // An unknown card gets an empty list.
        if (carta(codice) == null) return risultato;
        for (JsonElement e : lista("messaggi")) {
            JsonObject m = e.getAsJsonObject();
            // A message with an empty QrCode goes to every card; otherwise it goes only to the
            // card with that code.
            if (!testo(m, "QrCode").isEmpty() && !testo(m, "QrCode").equalsIgnoreCase(codice)) continue;
            JsonObject o = new JsonObject();
            o.add("idMsg", m.get("idMsg"));
            o.addProperty("DaLeggere", !letto(m.get("idMsg").getAsInt(), idUt));
            // Messages are dated 09:00 GMT of their day.
            o.addProperty("DataMsg", giorno(m, "giorno") + 9 * 3600 * 1000L);
            o.add("TitoloMsg", m.get("TitoloMsg"));
            o.add("TestoMsg", m.get("TestoMsg"));
            risultato.add(o);
        }
        return risultato;
    }

    private JsonObject messaggioLetto(Map<String, String> p) {
        int idMsg = intero(p.get("idMsg"));
        int idUt = intero(p.get("idUt"));
        if (trova("messaggi", "idMsg", idMsg + "") == null || idUt == 0) return esito(false, "");
        // The read mark is stored once, so marking the same message twice still leaves one record.
        if (!letto(idMsg, idUt)) {
            JsonObject o = new JsonObject();
            o.addProperty("idMsg", idMsg);
            o.addProperty("idUt", idUt);
            lista("messaggi_letti").add(o);
        }
        return esito(true, "");
    }

    // ---------------------------------------------------------------- first-day mobility

    private boolean primoGiorno(JsonObject carta) {
        // True only when the clock's current GMT day is the card's first day.
        return System.currentTimeMillis() / GIORNO * GIORNO == giorno(carta, "inizio");
    }

    private JsonObject richiediVoucher(Map<String, String> p) {
        JsonObject carta = carta(p.get("qrcode"));
        // A voucher needs the card's first day, a linked card and the same user as the request. A
        // repeated request on that day succeeds again.
        boolean concesso = carta != null && primoGiorno(carta) && carta.get("idLogin").getAsInt() != 0
                && carta.get("idLogin").getAsInt() == intero(p.get("idlogin"));
        if (concesso) carta.addProperty("Voucher1Giorno", 1);
        return esito(concesso, "");
    }

    private Risposta voucher(JsonObject carta) {
        // The voucher image answers 404 until a voucher has been granted.
        if (carta == null || carta.get("Voucher1Giorno").getAsInt() == 0) return null;
        return png(disegna(300, 400, 0x1976D2, carta.get("QrCode").getAsString() + "voucher"));
    }

    // ---------------------------------------------------------------- pages and images

    private Risposta pagina(String nome) {
        // Any name under pagine/ gets a page: the title is the name as given, and the heading has
        // ".html" removed.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + nome + "</title></head><body><header>Guest card</header><h1>"
                + nome.replace(".html", "") + "</h1><p>Pagina del web service stand-in.</p></body></html>";
        return new Risposta(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static int colore(int n) {
        int[] colori = {0x546E7A, 0x1565C0, 0xC62828, 0x2E7D32, 0x6A1B9A, 0xEF6C00};
        // floorMod keeps negative numbers in range: -1 gives index 5, and 7 gives index 1.
        return colori[Math.floorMod(n, colori.length)];
    }

    private Risposta immagineServizio(String id) {
        JsonObject s = servizio(intero(id.split("_")[0]));
        if (s == null) return null;
        // "12_2" gives service 12 and image 2, while a plain "12" gives image 0. Images 0 up to
        // OtherImages are allowed, and each one shifts the colour index so that they differ.
        int altra = id.contains("_") ? intero(id.split("_")[1]) : 0;
        if (altra > s.get("OtherImages").getAsInt()) return null;
        return png(disegna(320, 200, colore(s.get("idRgp").getAsInt() + altra), testo(s, "NomeServizio")));
    }

    private byte[] immagineCard(JsonObject carta) {
        // An unknown card gives null, which png turns into a 404.
        return carta == null ? null : disegna(300, 190, colore(carta.get("idTipologiaCard").getAsInt()), carta.get("QrCode").getAsString());
    }

    private static Risposta png(byte[] immagine) {
        return immagine == null ? null : new Risposta(200, "image/png", immagine);
    }

    /**
     * A PNG of the given colour with the text drawn as a bar code: one bar a character, as wide
     * as the character's code says.
     */
    static byte[] disegna(int larghezza, int altezza, int colore, String testo) {
        int[] barre = new int[larghezza];
        int x = 12;
        for (char c : (testo == null ? "" : testo).toCharArray()) {
            int w = 1 + c % 4;
            for (int i = 0; i < w && x + i < larghezza - 12; i++) barre[x + i] = 1;
            x += w + 2;
        }
        ByteArrayOutputStream righe = new ByteArrayOutputStream();
        for (int y = 0; y < altezza; y++) {
            // Each scanline starts with PNG filter byte 0, meaning no filtering, and is followed
            // by three RGB bytes per pixel.
            righe.write(0);
            // The bar-code band covers the rows after two thirds of the height and stops 10 rows
            // before the bottom: with a height of 160, that is rows 107 to 149.
            boolean banda = y > altezza * 2 / 3 && y < altezza - 10;
            for (int i = 0; i < larghezza; i++) {
                int c = banda ? (barre[i] == 1 ? 0x000000 : 0xFFFFFF) : colore;
                righe.write(c >> 16);
                righe.write(c >> 8 & 0xFF);
                righe.write(c & 0xFF);
            }
        }
        // Deflater writes the zlib format, which is what a PNG IDAT chunk holds.
        Deflater deflater = new Deflater();
        deflater.setInput(righe.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressi = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) compressi.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // The header is width and height, then bit depth 8, colour type 2 (truecolour RGB), and
        // compression, filter and interlace methods all 0.
        blocco(png, "IHDR", ByteBuffer.allocate(13).putInt(larghezza).putInt(altezza).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        blocco(png, "IDAT", compressi.toByteArray());
        blocco(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /**
     * Each chunk is laid out as a 4-byte big-endian length, the type, the data and a CRC-32
     * computed over the type and the data, as PNG requires.
     */
    private static void blocco(ByteArrayOutputStream png, String tipo, byte[] dati) {
        byte[] nome = tipo.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(nome);
        crc.update(dati);
        png.writeBytes(ByteBuffer.allocate(4).putInt(dati.length).array());
        png.writeBytes(nome);
        png.writeBytes(dati);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
