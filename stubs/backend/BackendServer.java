// Stand-in for the dealer's backend server, which is not available here. A small HTTP/1.1 server on
// 127.0.0.1:18080 that answers the app's calls (auth, CEM, resolver, DMS .cgi services, web pages,
// uploads) from the seed in /backend/seed.json plus the state kept while it runs.
package backend;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public static final int PORT = 18080;

    private static BackendServer instance;

    /** False when another copy (another class loader or process) already serves the port. */
    private final boolean serving;

    // State, guarded by "this": the seed (mutated: job states, uploaded flags) and what runs add.
    JSONObject seed;
    final Map<String, String> tokens = new HashMap<>(); // token -> username
    final Map<String, List<JSONObject>> records = new LinkedHashMap<>();
    final Map<String, Dms.Presence> presences = new HashMap<>(); // "DEALER|WORKER"
    private Path uploadDir;
    private final SecureRandom random = new SecureRandom();

    private BackendServer(boolean serving) {
        this.serving = serving;
    }

    /** Starts the server once; later calls return the same object. Never fails on a busy port. */
    public static synchronized BackendServer start() {
        if (instance != null) return instance;
        BackendServer s = new BackendServer(true);
        s.load(); // before binding, so that a missing seed fails without holding the port
        try {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
            s.listen(ss);
            return instance = s;
        } catch (IOException e) { // port taken, e.g. by a copy of this class in another class loader
            return instance = new BackendServer(false);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        if (!start().serving) {
            System.err.println("BackendServer: port " + PORT + " is already in use");
            System.exit(1);
        }
        System.out.println("BackendServer (stand-in for the dealer's backend) on http://localhost:" + PORT + "/");
        new CountDownLatch(1).await();
    }

    /** True if this copy owns the port; otherwise the accessors below ask the serving copy over HTTP. */
    public boolean isServing() {
        return serving;
    }

    /** Copies of what was recorded, oldest first: kinds login, register, reset, sso, live, rate, upload, presence, job. */
    public List<JSONObject> records(String kind) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray a = admin("records", "kind=" + kind).optJSONArray("records");
            for (int i = 0; a != null && i < a.length(); i++) out.add(new JSONObject(a.getJSONObject(i).toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Today's attendance state of a worker: N, E, P or U (null for an unknown dealer or worker). */
    public String presenceStatus(String dealer, String worker) {
        return admin("presence", "dealer=" + dealer + "&worker=" + worker).optString("current_status", null);
    }

    /** Status of a job row: 0, A, S, R or E (null for an unknown row). */
    public String jobStatus(String row) {
        return admin("job", "row=" + row).optString("current_status", null);
    }

    /** Back to the seed: forgets tokens, records, presences, job states and uploads. */
    public void reset() {
        admin("reset", "");
    }

    private JSONObject admin(String op, String query) {
        try {
            if (!serving) return new JSONObject(Http.get(PORT, "/_stub/" + op + "?" + query));
            Map<String, String> p = new HashMap<>();
            Http.form(query, p);
            return adminLocal(op, p);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in not reachable on port " + PORT, e);
        }
    }

    private synchronized JSONObject adminLocal(String op, Map<String, String> p) throws JSONException {
        JSONObject o = new JSONObject().put("status", "SUCCESS");
        if (op.equals("records")) o.put("records", new JSONArray(records.getOrDefault(p.get("kind"), List.of())));
        if (op.equals("reset")) load();
        JSONObject d = dealer(p.get("dealer"));
        if (op.equals("presence") && d != null && Dms.operator(d, p.get("worker")) != null)
            o.put("current_status", Dms.presence(this, d, p.get("worker")).status);
        Dms.Hit h = op.equals("job") ? Dms.job(this, p.get("row")) : null;
        if (h != null) o.put("current_status", h.job().getString("status")).put("spent_time", Dms.spent(h.job()));
        return o;
    }

    // ---------------------------------------------------------------- state

    private synchronized void load() {
        try (InputStream in = seedStream()) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Dms.Hit h : Dms.allJobs(this))
                if ("A".equals(h.job().optString("status"))) h.job().put("opened_at", System.currentTimeMillis());
            uploadDir = Files.createTempDirectory("carpass-backend");
            uploadDir.toFile().deleteOnExit();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load backend/seed.json", e);
        }
        tokens.clear();
        records.clear();
        presences.clear();
    }

    private static InputStream seedStream() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");
        Path p = Paths.get("stubs", "backend", "seed.json"); // when run from the project folder
        return in != null ? in : Files.newInputStream(Files.exists(p) ? p : Paths.get(System.getProperty("backend.seed", "seed.json")));
    }

    void record(String kind, JSONObject fields) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(fields);
    }

    /** The element of a seed array whose field key has the given text (numbers compare as text). */
    static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; a != null && value != null && i < a.length(); i++)
            if (a.getJSONObject(i).optString(key).equals(value.trim())) return a.getJSONObject(i);
        return null;
    }

    JSONObject user(String username) throws JSONException {
        return find(seed.getJSONArray("users"), "username", username);
    }

    /** The user a token was issued to; when a username is given it must be that user. */
    JSONObject userByToken(String token, String username) throws JSONException {
        String u = token == null ? null : tokens.get(token);
        return u == null || (username != null && !username.equals(u)) ? null : user(u);
    }

    /** The dealer whose 8-character code starts the given sid, session id or code. */
    JSONObject dealer(String sid) throws JSONException {
        return sid == null || sid.length() < 8 ? null : find(seed.getJSONArray("dealers"), "code", sid.substring(0, 8));
    }

    JSONObject callSession(String id) throws JSONException {
        return find(seed.getJSONArray("callSessions"), "id", id);
    }

    // ---------------------------------------------------------------- HTTP

    /** One daemon thread accepts, one daemon thread per connection answers. */
    private void listen(ServerSocket ss) {
        daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    daemon(() -> serve(c));
                } catch (IOException e) {
                    // this connection failed; keep accepting
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket c) {
        try (Socket s = c) {
            s.setSoTimeout(20000);
            Http.Req req = Http.read(s.getInputStream(), s.getOutputStream());
            if (req == null) return;
            Http.Resp resp;
            try {
                synchronized (this) {
                    resp = reply(route(req));
                }
            } catch (Exception e) {
                e.printStackTrace();
                resp = new Http.Resp(500, "application/json; charset=utf-8", "{\"status\":\"ERROR\",\"error\":true,\"message\":\"Errore interno\"}");
            }
            Http.write(s.getOutputStream(), resp);
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Handlers answer a Resp, a String (plain text) or a JSON value. */
    private Object route(Http.Req r) throws Exception {
        String path = r.path.replaceAll("/+$", "");
        if (path.startsWith("/web/")) return Web.page(this, r, path.substring(5));
        if (path.startsWith("/_stub/")) return adminLocal(path.substring(7), r.params);
        if (path.matches("/dms/\\w+\\.cgi")) return Dms.call(this, path.substring(5, path.length() - 4), r.query);
        if (path.matches("/query/api/resolve-sid/code/[^/]+")) return resolveSid(path.substring(path.lastIndexOf('/') + 1));
        switch (path) {
            case "/api/auth/authenticate": return authenticate(r);
            case "/api/notification/register": return register(r);
            case "/cem/ws": return cemWs(r);
            case "/cem/index/forgottenpassword": return forgottenPassword(r);
            case "/cem/mobile/checkpresenzetype": {
                JSONObject d = dealer(r.p("sidAzienda"));
                return d == null ? error("Azienda sconosciuta") : new JSONObject().put("response", d.getString("presenceType"));
            }
            case "/cem/planningteam/api": return planning(r);
            case "/upload/usato": case "/upload/documenti": return upload(r, path.substring(8));
            default: return new Http.Resp(404, "text/plain; charset=utf-8", "Risorsa non trovata: " + r.path);
        }
    }

    /** JSON is kept ASCII (non-ASCII escaped as \\uXXXX), since some app readers decode ISO-8859-1. */
    private static Http.Resp reply(Object o) {
        if (o instanceof Http.Resp) return (Http.Resp) o;
        if (o instanceof String) return new Http.Resp(200, "text/plain; charset=utf-8", (String) o);
        StringBuilder sb = new StringBuilder();
        for (char ch : o.toString().toCharArray()) sb.append(ch < 0x7f ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
        return new Http.Resp(200, "application/json; charset=utf-8", sb.toString());
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("status", "ERROR").put("message", message);
    }

    private Object authenticate(Http.Req r) throws JSONException {
        JSONObject u = user(r.p("username"));
        boolean ok = u != null && u.getString("password").equals(r.p("password"));
        record("login", new JSONObject().put("username", String.valueOf(r.p("username"))).put("ok", ok));
        if (!ok) return new JSONObject().put("error", true).put("message", "Credenziali non valide");
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++) token.append(String.format("%02x", random.nextInt(256)));
        tokens.put(token.toString(), u.getString("username"));
        JSONObject o = new JSONObject().put("error", false).put("token", token.toString());
        for (String k : new String[]{"nomeCliente", "idClientiFornitori", "sidAzienda", "id_Azienda", "descrizione"}) o.put(k, u.optString(k));
        o.put("reports", u.optInt("reports"));
        for (String k : u.keySet()) if (k.startsWith("carpass_")) o.put(k, u.getString(k));
        return o;
    }

    private Object register(Http.Req r) throws JSONException {
        JSONObject u = userByToken(r.p("token"), null);
        if (u == null) return error("Token non valido");
        JSONObject rec = new JSONObject(new LinkedHashMap<>(r.params)).put("username", u.getString("username"));
        record("register", rec.put("type", r.params.containsKey("type") ? r.p("type") : JSONObject.NULL));
        return new JSONObject().put("error", false).put("status", "SUCCESS").put("message", "Dispositivo registrato");
    }

    private Object cemWs(Http.Req r) throws JSONException {
        String op = String.valueOf(r.p("op"));
        if (op.equals("getLangMessagesByApp")) return seed.getJSONArray("languageMessages");
        if (!op.equals("getUserRolesWithMenu")) return error("Operazione sconosciuta: " + op);
        JSONObject u = userByToken(r.p("token"), r.p("username"));
        if (u == null) return error("Token non valido per l'utente");
        JSONArray roles = new JSONArray(), seedRoles = u.getJSONArray("roles");
        for (int i = 0; i < seedRoles.length(); i++)
            roles.put(new JSONObject().put("name", seedRoles.getJSONObject(i).getString("name")).put("menu", seedRoles.getJSONObject(i).getJSONArray("menu")));
        return roles;
    }

    private Object forgottenPassword(Http.Req r) throws JSONException {
        if (user(r.p("username")) == null) return "ERRORE_UTENTE_NON_TROVATO";
        record("reset", new JSONObject().put("username", r.p("username")));
        return "OK";
    }

    private Object resolveSid(String code) throws JSONException {
        JSONObject d = code.length() == 8 ? dealer(code) : null;
        if (d == null) return new JSONObject().put("status", "NOT_FOUND").put("message", "Codice azienda non trovato: " + code).put("data", new JSONArray());
        return new JSONObject().put("status", "SUCCESS").put("data", new JSONArray().put(d.getJSONObject("host")));
    }

    private Object planning(Http.Req r) throws JSONException {
        JSONObject u = userByToken(r.p("token"), r.p("username"));
        if (u == null) return error("Token non valido");
        String op = String.valueOf(r.p("op"));
        if (op.equals("update_sso_session_dms")) {
            String sid = r.p("sessionid");
            if (callSession(sid) == null) return error("Sessione sconosciuta");
            record("sso", new JSONObject().put("username", u.getString("username")).put("devicename", String.valueOf(r.p("devicename"))).put("sessionid", sid));
            return new JSONObject().put("status", "SUCCESS").put("sessionid", sid).put("devicename", String.valueOf(r.p("devicename")));
        }
        if (!op.equals("get_planning_items")) return error("Operazione sconosciuta: " + op);
        LocalDate day;
        try {
            day = LocalDate.parse(String.valueOf(r.p("reference_day")), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return error("Giorno di riferimento non valido (yyyyMMdd)");
        }
        List<JSONObject> items = new ArrayList<>();
        JSONArray plan = seed.getJSONArray("planning");
        for (int i = 0; i < plan.length(); i++) {
            JSONObject it = plan.getJSONObject(i);
            if (!it.getString("username").equals(u.getString("username")) || it.getLong("day") != ChronoUnit.DAYS.between(LocalDate.now(), day)) continue;
            JSONObject cs = it.isNull("sessionid") ? null : callSession(it.getString("sessionid"));
            items.add(new JSONObject().put("sessionid", it.isNull("sessionid") ? JSONObject.NULL : it.getString("sessionid"))
                    .put("date_start", day + " " + it.getString("start")).put("date_end", day + " " + it.getString("end"))
                    .put("note", it.optString("note")).put("start_address", it.optString("start_address"))
                    .put("finish_address", it.optString("finish_address"))
                    .put("preventivo_json", cs == null ? null : new JSONObject().put("plate", cs.optString("plate")).put("vehicle", cs.optString("vehicle"))));
        }
        items.sort((a, b) -> a.optString("date_start").compareTo(b.optString("date_start")));
        return new JSONObject().put("documents", new JSONArray(items));
    }

    private Object upload(Http.Req r, String what) throws IOException, JSONException {
        JSONObject u = userByToken(r.p("token"), r.p("username"));
        byte[] file = r.files.get("file");
        if (u == null) return "ERRORE_TOKEN";
        if (file == null || file.length == 0) return "ERRORE_FILE";
        String target;
        if (what.equals("usato")) {
            if (find(dealer(u.getString("sidAzienda")).getJSONArray("usato"), "plate", r.p("plate")) == null) return "ERRORE_TARGA";
            target = "usato-" + r.p("plate").trim();
        } else {
            JSONObject doc = Web.document(this, u, r.p("id"));
            if (doc == null) return "ERRORE_DOCUMENTO";
            if (doc.optBoolean("uploaded")) return "ERRORE_DUPLICATE";
            target = "documento-" + doc.put("uploaded", true).get("id");
        }
        String name = String.valueOf(r.fileNames.get("file")).replaceAll("[^A-Za-z0-9._-]", "_");
        Path dest = uploadDir.resolve(target + "-" + (records.getOrDefault("upload", List.of()).size() + 1) + "-" + name);
        Files.write(dest, file);
        dest.toFile().deleteOnExit();
        record("upload", new JSONObject(new LinkedHashMap<>(r.fields)).put("type", what).put("username", u.getString("username"))
                .put("filename", r.fileNames.get("file")).put("size", file.length).put("path", dest.toString()));
        return "OK";
    }
}
