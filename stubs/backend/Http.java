// Stand-in for the dealer's backend, which is not available here: the small HTTP/1.1 plumbing
// (request parsing, forms, multipart, replies) used by BackendServer.
package backend;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Pattern;

final class Http {

    /** A parsed request. Header names are lower case; params merge the query and a form or multipart body. */
    static final class Req {
        String method, path, query = "";
        final Map<String, String> headers = new LinkedHashMap<>(), params = new LinkedHashMap<>(), fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>(); // multipart parts with filename=
        final Map<String, String> fileNames = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String p(String name) {
            return params.get(name);
        }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, String text) {
            this.status = status;
            this.type = type;
            this.body = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Reads one request; null when the peer closed first. */
    static Req read(InputStream in, OutputStream out) throws IOException {
        String line = line(in);
        while (line != null && line.isEmpty()) line = line(in);
        if (line == null) return null;
        line = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
        int first = line.indexOf(' '), last = line.lastIndexOf(' ');
        if (first < 0) throw new IOException("bad request line");
        Req r = new Req();
        r.method = line.substring(0, first).toUpperCase(Locale.ROOT);
        // The target is everything between the method and the version, spaces included.
        String t = (last > first ? line.substring(first + 1, last) : line.substring(first + 1)).trim();
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(String.valueOf(line(in)).split(";")[0].trim(), 16)) > 0; line(in)) b.write(readN(in, n));
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) { /* trailers */ }
            r.body = b.toByteArray();
        } else if (r.headers.containsKey("content-length")) {
            r.body = readN(in, Integer.parseInt(r.headers.get("content-length")));
        }
        int q = t.indexOf('?');
        r.path = q < 0 ? t : t.substring(0, q);
        r.query = q < 0 ? "" : t.substring(q + 1);
        if (!r.query.startsWith("{") && !r.query.toUpperCase(Locale.ROOT).startsWith("%7B")) form(r.query, r.params);
        String ct = r.headers.getOrDefault("content-type", "");
        if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) multipart(r, ct);
        else form(new String(r.body, StandardCharsets.UTF_8), r.params);
        return r;
    }

    static void write(OutputStream out, Resp r) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 " + r.status + " " + Map.of(200, "OK", 302, "Found", 401, "Unauthorized",
                404, "Not Found").getOrDefault(r.status, "Error") + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length + "\r\n");
        r.headers.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
        out.write(sb.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(r.body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] buf = in.readNBytes(n);
        if (buf.length < n) throw new IOException("body shorter than announced");
        return buf;
    }

    /** Parses a=b&c=d into the map, %-decoding leniently with '+' as a space. */
    static void form(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            int e = pair.indexOf('=');
            if (!pair.isEmpty()) into.put(decode(e < 0 ? pair : pair.substring(0, e), true), decode(e < 0 ? "" : pair.substring(e + 1), true));
        }
    }

    /** %XX decoding as UTF-8 that keeps malformed escapes as they are (the app does not always encode). */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.writeBytes(String.valueOf(c == '+' && plusIsSpace ? ' ' : c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** multipart/form-data: text parts go to fields and params, parts with filename= to files. */
    private static void multipart(Req r, String ct) {
        String boundary = ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        String[] parts = new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary), -1);
        for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
            String part = parts[i].replaceFirst("^\r?\n", "");
            int he = part.indexOf("\r\n\r\n"), skip = 4;
            if (he < 0) {
                he = part.indexOf("\n\n");
                skip = 2;
            }
            if (he < 0) continue;
            String head = part.substring(0, he), content = part.substring(he + skip).replaceFirst("\r?\n\\z", "");
            String name = attr(head, "name"), filename = attr(head, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (name != null && filename != null) {
                r.files.put(name, bytes);
                r.fileNames.put(name, new String(filename.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else if (name != null) {
                r.fields.put(name, new String(bytes, StandardCharsets.UTF_8));
                r.params.put(name, r.fields.get(name));
            }
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = Pattern.compile("(?im)^content-disposition:.*?[; ]" + key + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(head);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    /** Minimal GET client, used to reach the copy of the server that owns the port. */
    static String get(int port, String pathAndQuery) throws IOException {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
            s.setSoTimeout(15000);
            s.getOutputStream().write(("GET " + pathAndQuery + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            String all = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return all.substring(all.indexOf("\r\n\r\n") + 4);
        }
    }
}
