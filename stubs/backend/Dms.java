// Stand-in for the dealer's backend, which is not available here: the DMS services called as
// /dms/NAME.cgi?{json} (tables, attendance, orders, jobs and their timing, call totals).
package backend;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Dms {

    /** A worker's attendance on one day: status N (not entered), E, P or U, and records {action, HHmmss}. */
    static final class Presence {
        final LocalDate day = LocalDate.now();
        String status = "N";
        final List<String[]> recs = new ArrayList<>();

        void apply(String action, String time) {
            recs.add(new String[]{action, time});
            status = action.equals("R") ? "E" : action;
        }
    }

    record Hit(JSONObject dealer, JSONObject order, JSONObject job) {
    }

    private static final Map<String, String> ACTIONS = Map.of("E", "Entrata", "P", "Pausa", "R", "Rientro da pausa", "U", "Uscita");
    private static final Map<String, String> ALLOWED_FROM = Map.of("E", "NU", "P", "E", "R", "P", "U", "E");
    private static final Map<String, String> PRESENCE = Map.of("N", "non entrato", "E", "presente", "P", "in pausa", "U", "uscito");
    private static final Map<String, String> JOB = Map.of("0", "Non iniziato", "A", "Aperto", "S", "Sospeso", "R", "Pronto per la consegna", "E", "Lavoro chiuso");
    /** Job moves: action -> {from, to, message}. */
    private static final Map<String, String[]> MOVES = Map.of(
            "I", new String[]{"0", "A", "Lavorazione avviata"},
            "S", new String[]{"A", "S", "Lavorazione sospesa"},
            "R", new String[]{"S", "A", "Lavorazione ripresa"},
            "F", new String[]{"A", "R", "Lavorazione terminata: pronta per la consegna"},
            "E", new String[]{"S", "E", "Lavorazione chiusa definitivamente"});
    private static final DateTimeFormatter HHMMSS = DateTimeFormatter.ofPattern("HHmmss");

    static JSONObject call(BackendServer s, String name, String query) throws JSONException {
        JSONObject q;
        try { // raw JSON, JSON with %-encoded values, or all of it %-encoded ('+' is a space only then)
            q = new JSONObject(Http.decode(query, !query.contains("{")));
        } catch (JSONException e) {
            return err("Richiesta non valida: parametri JSON non leggibili");
        }
        JSONObject d = s.dealer(q.optString("dealer"));
        switch (name) {
            case "wstbges0s": return d == null ? err("Concessionario sconosciuto") : tables(d, q);
            case "wsprese0s": return d == null ? err("Concessionario sconosciuto") : attendance(s, d, q);
            case "wstempi0s": return d == null ? err("Concessionario sconosciuto") : orders(d, q);
            case "wstempi1s": return jobs(s, q);
            case "wstempi2s": return jobAction(s, q);
            case "wsechec0s": {
                JSONObject cs = s.callSession(q.optString("session"));
                if (cs == null) return err("Sessione non trovata: " + q.optString("session"));
                double[] t = totals(cs);
                return ok().put("session", cs.getString("id")).put("total", t[0]).put("total_inc_tax", t[1]);
            }
            default: return err("Servizio sconosciuto: " + name);
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "SUCCESS").put("message", "");
    }

    static JSONObject err(String message) throws JSONException {
        return new JSONObject().put("status", "ERROR").put("message", message);
    }

    static JSONObject operator(JSONObject dealer, String code) throws JSONException {
        return BackendServer.find(dealer.getJSONArray("operators"), "code", code);
    }

    /** OMATO: operators (only the enabled ones with time_records_enabled=Y); NTPSD: sites. */
    private static JSONObject tables(JSONObject d, JSONObject q) throws JSONException {
        String type = q.optString("typeKey"), enabled = q.optString("time_records_enabled");
        JSONArray src = type.equals("OMATO") ? d.getJSONArray("operators") : type.equals("NTPSD") ? d.getJSONArray("sites") : null, items = new JSONArray();
        if (src == null) return err("Tabella sconosciuta: " + type);
        for (int i = 0; i < src.length(); i++) {
            JSONObject it = src.getJSONObject(i);
            if (enabled.isEmpty() || !type.equals("OMATO") || enabled.equals(it.optString("time_records_enabled", "Y")))
                items.put(new JSONObject().put("code", it.getString("code")).put("desc", it.getString("desc")));
        }
        return ok().put("items", items);
    }

    /** Today's presence of a worker. The seed's records (minutes before now) apply only until the day changes. */
    static Presence presence(BackendServer s, JSONObject dealer, String worker) throws JSONException {
        String key = dealer.getString("code") + "|" + worker.trim();
        Presence old = s.presences.get(key), p = new Presence();
        if (old != null && old.day.equals(p.day)) return old;
        JSONObject seeded = old != null ? null : BackendServer.find(dealer.optJSONArray("presences"), "worker", worker);
        JSONArray recs = seeded == null ? new JSONArray() : seeded.getJSONArray("records");
        for (int k = 0; k < recs.length(); k++) {
            LocalTime t = LocalTime.now().minusMinutes(recs.getJSONObject(k).getLong("minutes_ago"));
            p.apply(recs.getJSONObject(k).getString("action"), (t.isAfter(LocalTime.now()) ? LocalTime.MIDNIGHT : t).format(HHMMSS));
        }
        s.presences.put(key, p);
        return p;
    }

    private static JSONObject attendance(BackendServer s, JSONObject d, JSONObject q) throws JSONException {
        String w = q.optString("worker_code").trim(), a = q.optString("action").trim().toUpperCase(Locale.ROOT);
        if (operator(d, w) == null) return err("Operaio " + w + " non trovato");
        Presence p = presence(s, d, w);
        if (a.equals("V")) { // the last 9 records: the earliest in slot k, the newest in slot 1
            JSONObject o = ok().put("current_status", p.status);
            int k = Math.min(9, p.recs.size());
            for (int i = 0; i < k; i++) {
                String[] rec = p.recs.get(p.recs.size() - k + i);
                o.put("presenceCode_day-" + (k - i), rec[0]).put("presence_day-" + (k - i), Integer.parseInt(rec[1]));
            }
            return o;
        }
        if (!ALLOWED_FROM.containsKey(a)) return err("Azione non valida: " + a);
        if (ALLOWED_FROM.get(a).indexOf(p.status) < 0)
            return err("Operazione non consentita (" + ACTIONS.get(a) + "): stato attuale " + PRESENCE.get(p.status)).put("current_status", p.status);
        String time = LocalTime.now().format(HHMMSS);
        p.apply(a, time);
        s.record("presence", new JSONObject().put("dealer", d.getString("code")).put("worker_code", w).put("action", a)
                .put("time", time).put("current_status", p.status));
        return ok().put("current_status", p.status).put("presence_time", Integer.parseInt(time))
                .put("message", "Operazione registrata: " + ACTIONS.get(a) + " alle " + time.substring(0, 2) + ":" + time.substring(2, 4));
    }

    private static String norm(String s) {
        return s.trim().replaceAll("\\s+", " ");
    }

    private static JSONObject orders(JSONObject d, JSONObject q) throws JSONException {
        String plate = q.optString("registration_number").replace(" ", "").toUpperCase(Locale.ROOT);
        String site = q.optString("dealer_site").trim(), worker = q.optString("worker_code").trim();
        String id = q.optString("id").trim(), code = norm(q.optString("order_code"));
        JSONArray src = d.getJSONArray("orders"), out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject o = src.getJSONObject(i);
            if (!o.getString("registration_number").replace(" ", "").toUpperCase(Locale.ROOT).contains(plate)
                    || (!site.isEmpty() && !site.equals(o.optString("site"))) || (!id.isEmpty() && !id.equals(o.optString("id")))
                    || (!code.isEmpty() && !code.equals(norm(o.getString("order_code"))))
                    || (!worker.isEmpty() && BackendServer.find(o.getJSONArray("jobs"), "worker_code", worker) == null)) continue;
            JSONObject r = new JSONObject().put("id", o.getInt("id")).put("vehicle_url_image", "").put("km", o.optInt("km"));
            for (String f : new String[]{"session", "registration_number", "vin", "vehicle", "brand_code", "vehicle_code", "order_code",
                    "owner_code", "owner_name", "owner_adr", "owner_local", "owner_email", "owner_tel1", "owner_tel2"})
                r.put(f, o.optString(f));
            out.put(r.put("dealer_site", o.optString("site")));
        }
        return ok().put("message", out.length() == 0 ? "Nessuna commessa trovata" : "").put("orders", out);
    }

    static List<Hit> allJobs(BackendServer s) throws JSONException {
        List<Hit> hits = new ArrayList<>();
        JSONArray ds = s.seed.getJSONArray("dealers");
        for (int i = 0; i < ds.length(); i++) {
            JSONArray os = ds.getJSONObject(i).getJSONArray("orders");
            for (int k = 0; k < os.length(); k++) {
                JSONArray js = os.getJSONObject(k).getJSONArray("jobs");
                for (int j = 0; j < js.length(); j++) hits.add(new Hit(ds.getJSONObject(i), os.getJSONObject(k), js.getJSONObject(j)));
            }
        }
        return hits;
    }

    static Hit job(BackendServer s, String row) throws JSONException {
        for (Hit h : allJobs(s)) if (row != null && h.job().getString("row").equals(row.trim())) return h;
        return null;
    }

    /** Hours spent while open (status A): the seed's hours plus the open periods, the current one included. */
    static double spent(JSONObject j) {
        double h = j.optDouble("spent_hours", 0);
        if ("A".equals(j.optString("status")) && j.has("opened_at")) h += (System.currentTimeMillis() - j.optLong("opened_at")) / 3_600_000.0;
        return Math.round(h * 10000) / 10000.0;
    }

    private static JSONObject jobs(BackendServer s, JSONObject q) throws JSONException {
        String session = q.optString("session").trim(), worker = q.optString("worker_code").trim();
        JSONArray out = new JSONArray();
        boolean found = false;
        for (Hit h : allJobs(s)) {
            JSONObject j = h.job(), op = operator(h.dealer(), j.getString("worker_code"));
            if (!h.order().getString("session").equals(session)) continue;
            found = true;
            if (!worker.isEmpty() && !j.getString("worker_code").equals(worker)) continue;
            out.put(new JSONObject().put("row", j.getString("row")).put("job_descr", j.getString("job_descr"))
                    .put("cod_status_job", j.getString("status")).put("worker_code", j.getString("worker_code"))
                    .put("worker_name", op == null ? "" : op.getString("desc")).put("operation", j.optString("operation"))
                    .put("operation_id", j.optInt("operation_id")).put("job_id", j.optInt("job_id")).put("job_time", j.optInt("job_time"))
                    .put("msg_status_job", JOB.get(j.getString("status"))).put("spent_time", spent(j)));
        }
        return found ? ok().put("session", session).put("jobs", out) : err("Commessa non trovata: " + session);
    }

    private static JSONObject jobAction(BackendServer s, JSONObject q) throws JSONException {
        Hit h = job(s, q.optString("row"));
        if (h == null) return err("Lavorazione non trovata: " + q.optString("row"));
        JSONObject j = h.job(), op = operator(h.dealer(), q.optString("worker_code"));
        String a = q.optString("action").trim().toUpperCase(Locale.ROOT), w = q.optString("worker_code").trim(), st = j.getString("status");
        String[] move = MOVES.get(a);
        String refused = a.equals("V") ? null : move == null ? "Azione non valida: " + a : w.isEmpty() ? "Codice operaio mancante"
                : !w.equals(j.getString("worker_code")) ? "La lavorazione è assegnata a un altro operaio (" + j.getString("worker_code") + ")"
                : op != null && "N".equals(op.optString("time_records_enabled")) ? "Operaio " + w + " non abilitato alle timbrature"
                : !st.equals(move[0]) ? "Operazione non consentita: la lavorazione è nello stato " + JOB.get(st) : null;
        if (refused != null) return err(refused).put("current_status", st);
        if (move != null) {
            j.put("spent_hours", spent(j)).remove("opened_at");
            j.put("status", move[1]);
            if (move[1].equals("A")) j.put("opened_at", System.currentTimeMillis());
            s.record("job", new JSONObject().put("row", j.getString("row")).put("worker_code", w).put("action", a)
                    .put("from", st).put("to", move[1]).put("spent_time", spent(j)));
        }
        return ok().put("row", j.getString("row")).put("current_status", j.getString("status"))
                .put("msg_status_job", JOB.get(j.getString("status"))).put("spent_time", spent(j)).put("message", move == null ? "" : move[2]);
    }

    /** {net, gross} of a call session's quote lines: qty * price, and the same with VAT. */
    static double[] totals(JSONObject cs) throws JSONException {
        double net = 0, gross = 0;
        JSONArray lines = cs.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            double v = l.optDouble("qty", 1) * l.optDouble("price", 0);
            net += v;
            gross += v * (1 + l.optDouble("vat", 0));
        }
        return new double[]{Math.round(net * 100) / 100.0, Math.round(gross * 100) / 100.0};
    }
}
