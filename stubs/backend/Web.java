// Stand-in for the dealer's backend, which is not available here: the small HTML pages under
// /web/ that the app's WebViews open (menu pages, documents, used cars, quotes, customer rating).
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Web {

    /** Index pages showing a user's data need a valid token; other index pages also open without one. */
    private static final Set<String> PRIVATE = Set.of("documentilist", "documentidetail", "usatolist", "usatodetail", "chatgenericresponse");

    static Object page(BackendServer s, Http.Req r, String rest) throws JSONException {
        String token = r.p("token");
        JSONObject u = s.userByToken(token, r.p("username"));
        if (rest.equals("echeck/ajaxcall")) return ajax(s, r, u);
        String key = rest.startsWith("index/") ? rest.substring(6) : null;
        if (u == null && ((token != null && !token.isEmpty()) || key == null || PRIVATE.contains(key)))
            return html(401, "Sessione non valida", "<p>Accesso non autorizzato: effettua di nuovo il login dall'app.</p>");
        String auth = u == null ? "" : "token=" + enc(token) + "&username=" + enc(u.getString("username"));
        JSONObject dealer = u == null ? null : s.dealer(u.getString("sidAzienda"));
        StringBuilder b = new StringBuilder();
        switch (rest) {
            case "index/documentilist": {
                JSONArray docs = s.seed.getJSONArray("documents");
                for (int i = 0; i < docs.length(); i++) {
                    JSONObject d = docs.getJSONObject(i);
                    if (!d.getString("username").equals(u.getString("username"))) continue;
                    boolean up = d.optBoolean("uploaded"); // "uploaded" in the address hides the app's upload buttons
                    b.append("<li><a href=\"documentidetail?id=").append(d.getInt("id")).append('&').append(auth).append(up ? "&uploaded=S" : "")
                            .append("\">").append(esc(d.getString("title"))).append("</a> - ").append(up ? "caricato" : "da caricare").append("</li>");
                }
                return html(200, "I miei documenti", "<ul>" + b + "</ul>");
            }
            case "index/documentidetail": {
                JSONObject d = document(s, u, r.p("id"));
                if (d == null) return html(404, "Documento non trovato", "<p>Il documento richiesto non esiste.</p>");
                return html(200, d.getString("title"), "<p>" + esc(d.optString("note")) + "</p><p>Stato: "
                        + (d.optBoolean("uploaded") ? "documento già caricato" : "da caricare: scatta una foto e inviala")
                        + "</p><p><a href=\"documentilist?" + auth + "\">Torna all'elenco</a></p>");
            }
            case "index/usatolist": {
                JSONArray cars = dealer.getJSONArray("usato");
                for (int i = 0; i < cars.length(); i++) {
                    JSONObject c = cars.getJSONObject(i);
                    b.append("<li><a href=\"usatodetail?plate=").append(enc(c.getString("plate"))).append('&').append(auth).append("\">")
                            .append(esc(c.getString("plate") + " - " + c.getString("vehicle"))).append("</a></li>");
                }
                return html(200, "Vetture usate", "<ul>" + b + "</ul>");
            }
            case "index/usatodetail": {
                JSONObject c = BackendServer.find(dealer.getJSONArray("usato"), "plate", r.p("plate"));
                if (c == null) return html(404, "Vettura non trovata", "<p>Nessuna vettura usata con questa targa.</p>");
                int photos = 0;
                for (JSONObject rec : s.records.getOrDefault("upload", java.util.List.of()))
                    if (c.getString("plate").equals(rec.optString("plate"))) photos++;
                return html(200, "Targa " + c.getString("plate"), "<p>" + esc(c.getString("vehicle")) + "<br>Anno " + c.optInt("year")
                        + ", km " + c.optInt("km") + ", prezzo " + c.optInt("price") + " euro<br>Foto caricate: " + photos
                        + "</p><p><a href=\"usatolist?" + auth + "\">Torna all'elenco</a></p>");
            }
            case "index/chatgenericresponse":
                return html(200, "Chat pratica " + r.params.getOrDefault("iddoc", ""),
                        "<p>Canale: " + esc(r.params.getOrDefault("type", "")) + "</p><p>Nessun nuovo messaggio.</p>");
            case "echeck/dettagliopreventivo": {
                JSONObject c = session(s, u, r.p("idsession"));
                if (c == null) return html(404, "Preventivo non trovato", "<p>Sessione sconosciuta.</p>");
                JSONArray lines = c.getJSONArray("lines");
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject l = lines.getJSONObject(i);
                    double q = l.optDouble("qty");
                    b.append("<tr><td>").append(esc(l.getString("descr"))).append("</td><td>").append(q == Math.rint(q) ? String.valueOf((long) q) : money(q))
                            .append("</td><td>").append(money(l.optDouble("price"))).append("</td><td>").append(Math.round(l.optDouble("vat") * 100)).append("%</td></tr>");
                }
                double[] t = Dms.totals(c);
                b.append("</table><p>Imponibile: ").append(money(t[0])).append(" &euro;<br><b>Totale IVA inclusa: ").append(money(t[1])).append(" &euro;</b></p>");
                if (!"N".equals(r.p("showVideo"))) b.append("<p>Video del controllo: disponibile al termine della chiamata.</p>");
                if (!"N".equals(r.p("showBack"))) b.append("<p><a href=\"javascript:history.back()\">Indietro</a></p>");
                return html(200, ("S".equals(r.p("isPreview")) ? "Anteprima preventivo " : "Preventivo ") + c.getString("id"),
                        "<p>" + esc(c.getString("vehicle") + " (" + c.getString("plate") + ") - " + c.getString("customer"))
                                + "</p><table><tr><th>Descrizione</th><th>Q.tà</th><th>Prezzo</th><th>IVA</th></tr>" + b);
            }
            case "echeck/setcustomerrate":
                return rate(s, r, u, auth);
            case "echeck/setcustomerrateok":
                return html(200, "Grazie!", "<p>La tua valutazione è stata registrata.</p>");
            default:
        }
        if (key == null || key.contains("/")) return html(404, "Pagina non trovata", "<p>" + esc(rest) + "</p>");
        JSONObject p = s.seed.getJSONObject("pages").optJSONObject(key); // any menu key gets a page
        return html(200, p == null ? key : p.getString("title"), "<p>" + esc(p == null ? "Pagina " + key : p.optString("text")) + "</p>"
                + (u == null ? "" : "<p>Utente: " + esc(u.getString("nomeCliente")) + "</p>"));
    }

    /** GET: the rating form; POST with rate 1..5: records it and redirects to setcustomerrateok. */
    private static Object rate(BackendServer s, Http.Req r, JSONObject u, String auth) throws JSONException {
        JSONObject c = session(s, u, r.p("idsession"));
        if (c == null) return html(404, "Sessione non trovata", "<p>Impossibile valutare questa videochiamata.</p>");
        String rate = String.valueOf(r.p("rate")).trim();
        if (r.method.equals("POST") && rate.matches("[1-5]")) {
            s.record("rate", new JSONObject().put("idsession", c.getString("id")).put("id_clifor", r.params.getOrDefault("id_clifor", ""))
                    .put("username", u.getString("username")).put("rate", Integer.parseInt(rate)).put("note", r.params.getOrDefault("note", "")));
            Http.Resp resp = html(302, "Valutazione registrata", "<p>Valutazione registrata.</p>");
            resp.headers.put("Location", "/web/echeck/setcustomerrateok?idsession=" + enc(c.getString("id")) + "&" + auth);
            return resp;
        }
        StringBuilder b = new StringBuilder(r.method.equals("POST") ? "<p><b>Scegli un voto da 1 a 5.</b></p>" : "");
        b.append("<form method=\"post\" action=\"setcustomerrate\">");
        for (String k : new String[]{"idsession", "id_clifor", "token", "username"})
            b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.params.getOrDefault(k, ""))).append("\">");
        b.append("<p>Come valuti la videochiamata?</p>");
        for (int i = 1; i <= 5; i++) b.append("<label><input type=\"radio\" name=\"rate\" value=\"").append(i).append("\">").append(i).append("</label> ");
        return html(200, "Valuta la videochiamata", b.append("<p><textarea name=\"note\" placeholder=\"Commento (facoltativo)\"></textarea></p>")
                .append("<p><button type=\"submit\">Invia valutazione</button></p></form>").toString());
    }

    private static Object ajax(BackendServer s, Http.Req r, JSONObject u) throws JSONException {
        if (u == null) return BackendServer.error("Token non valido");
        if (!"set_is_livestreaming".equals(r.p("op"))) return BackendServer.error("Operazione sconosciuta: " + r.p("op"));
        JSONObject c = session(s, u, r.p("idsession"));
        if (c == null) return BackendServer.error("Sessione sconosciuta");
        String live = r.params.getOrDefault("is_livestreaming", "S");
        s.record("live", new JSONObject().put("idsession", c.getString("id")).put("is_livestreaming", live).put("username", u.getString("username")));
        return new JSONObject().put("status", "SUCCESS").put("error", false).put("idsession", c.getString("id")).put("is_livestreaming", live);
    }

    /** A call session of the user's own dealer. */
    private static JSONObject session(BackendServer s, JSONObject u, String id) throws JSONException {
        JSONObject c = s.callSession(id);
        return c != null && s.dealer(id) == s.dealer(u.getString("sidAzienda")) ? c : null;
    }

    static JSONObject document(BackendServer s, JSONObject u, String id) throws JSONException {
        JSONObject d = BackendServer.find(s.seed.getJSONArray("documents"), "id", id);
        return d != null && d.getString("username").equals(u.getString("username")) ? d : null;
    }

    static Http.Resp html(int status, String title, String body) {
        return new Http.Resp(status, "text/html; charset=utf-8", "<!DOCTYPE html><html lang=\"it\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title></head>"
                + "<body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static String money(double v) {
        return String.format(Locale.ITALY, "%.2f", v);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }
}
