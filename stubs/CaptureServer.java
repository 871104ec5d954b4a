/*
 * Stand-in for the CalriTec capture API, which can't be reached from here: a small working
 * replacement, not the real service. It serves the HTTP calls the client makes and takes mail on
 * an SMTP port, keeping every capture in memory. JDK only, run as a single-file program:
 *
 *   java stubs/CaptureServer.java HTTP_PORT SMTP_PORT KEY=USERNAME [KEY=USERNAME ...]
 *
 * Port 0 picks a free port; the line printed once both ports listen gives the ones in use.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaptureServer {

    /** One stored email; {@code json} holds the fields the client reads, by their API names. */
    record Capture(String username, String id, String tag, Instant receivedAt, Map<String, Object> json) {}

    /** Thrown by a handler to answer with an error status and body. */
    static final class HttpError extends RuntimeException {
        final int status;
        final String code;

        HttpError(int status, String code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    private static final Pattern OTP = Pattern.compile("\\b\\d{4,8}\\b");

    private final Map<String, String> usernamesByKey = new HashMap<>();
    /** Oldest first; also the monitor that long polls wait on. */
    private final List<Capture> captures = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/CaptureServer.java HTTP_PORT SMTP_PORT KEY=USERNAME [KEY=USERNAME ...]");
            System.exit(2);
        }
        CaptureServer server = new CaptureServer();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            server.usernamesByKey.put(pair[0], pair[1]);
        }

        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        // Long polls hold their thread, so each request gets its own.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        ServerSocket smtp = new ServerSocket(Integer.parseInt(args[1]));
        System.out.println("CaptureServer listening: http port " + http.getAddress().getPort()
                + ", smtp port " + smtp.getLocalPort());
        while (true) {
            Socket socket = smtp.accept();
            new Thread(() -> server.serveSmtp(socket)).start();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            body = route(exchange);
            if (body == null) status = 204;
        } catch (HttpError e) {
            status = e.status;
            body = Map.of("message", e.code, "detail", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            body = Map.of("message", "BAD_REQUEST", "detail", String.valueOf(e.getMessage()));
        }
        if (status == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = toJson(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Object route(HttpExchange exchange) {
        String username = usernamesByKey.get(exchange.getRequestHeaders().getFirst("X-API-Key"));
        if (username == null) throw new HttpError(401, "UNAUTHORIZED", "Unknown API key");

        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

        if (method.equals("GET") && path.equals("/v1/ping")) {
            return Map.of("status", "ok", "username", username,
                    "address_template", username + "-{tag}@calritec.app",
                    "example", username + "-signup-test@calritec.app");
        }
        if (method.equals("GET") && path.equals("/v1/captures")) {
            return listCaptures(username, query);
        }
        if (method.equals("GET") && path.startsWith("/v1/captures/")) {
            String id = decode(path.substring("/v1/captures/".length()));
            synchronized (captures) {
                for (Capture c : captures) {
                    if (c.username().equals(username) && c.id().equals(id)) return c.json();
                }
            }
            throw new HttpError(404, "NOT_FOUND", "No capture with id " + id);
        }
        if (method.equals("DELETE") && path.startsWith("/v1/captures/")) {
            String tag = decode(path.substring("/v1/captures/".length()));
            synchronized (captures) {
                captures.removeIf(c -> c.username().equals(username) && c.tag().equals(tag));
            }
            return null;
        }
        if (method.equals("GET") && path.startsWith("/v1/latest/")) {
            return latest(username, decode(path.substring("/v1/latest/".length())), query);
        }
        throw new HttpError(404, "NOT_FOUND", "No route for " + method + " " + path);
    }

    private Map<String, Object> listCaptures(String username, Map<String, String> query) {
        String tag = query.get("tag");
        Instant after = query.containsKey("after") ? Instant.parse(query.get("after")) : Instant.MIN;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        if (limit < 1) throw new HttpError(400, "INVALID_LIMIT", "limit must be at least 1");

        List<Object> items = new ArrayList<>();
        synchronized (captures) {
            for (int i = captures.size() - 1; i >= 0 && items.size() < limit; i--) {
                Capture c = captures.get(i);
                if (matches(c, username, tag, after)) {
                    items.add(c.json());
                }
            }
        }
        return Map.of("items", items, "count", items.size());
    }

    /** Answers as soon as the tag has captures after {@code after}, or 408 once the timeout passes. */
    private Map<String, Object> latest(String username, String tag, Map<String, String> query) {
        Instant after = Instant.parse(query.getOrDefault("after", Instant.EPOCH.toString()));
        long deadline = System.currentTimeMillis() + Long.parseLong(query.getOrDefault("timeout", "0")) * 1000;
        synchronized (captures) {
            while (true) {
                List<Capture> found = new ArrayList<>();
                for (Capture c : captures) {
                    if (matches(c, username, tag, after)) {
                        found.add(c);
                    }
                }
                if (!found.isEmpty()) {
                    found.sort(Comparator.comparing(Capture::receivedAt));
                    List<Object> items = new ArrayList<>();
                    found.forEach(c -> items.add(c.json()));
                    return Map.of("items", items, "count", items.size(),
                            "next_after", found.get(found.size() - 1).receivedAt().toString());
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new HttpError(408, "TIMEOUT", "No email for tag " + tag);
                try {
                    captures.wait(left);
                } catch (InterruptedException e) {
                    throw new HttpError(408, "TIMEOUT", "Interrupted");
                }
            }
        }
    }

    /** The one filter of both listing routes: the account's captures, of {@code tag} unless null, after {@code after}. */
    private static boolean matches(Capture c, String username, String tag, Instant after) {
        return c.username().equals(username) && (tag == null || c.tag().equals(tag)) && c.receivedAt().isAfter(after);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return query;
    }

    /** The client encodes with URLEncoder, so '+' stands for a space. */
    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value instanceof Map<?, ?> map) {
            StringBuilder sb = new StringBuilder("{");
            map.forEach((k, v) -> {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(k.toString())).append(':').append(toJson(v));
            });
            return sb.append('}').toString();
        }
        if (value instanceof List<?> list) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : list) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(item));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : value.toString().toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        return sb.append('"').toString();
    }

    // ---- SMTP ----

    private void serveSmtp(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            reply(out, "220 localhost CalriTec capture stand-in");
            List<String[]> recipients = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
                switch (command) {
                    case "EHLO", "HELO" -> reply(out, "250 localhost");
                    case "MAIL" -> {
                        recipients.clear();
                        reply(out, "250 OK");
                    }
                    case "RCPT" -> {
                        String[] account = recipient(line);
                        if (account == null) {
                            reply(out, "550 No such user here");
                        } else {
                            recipients.add(account);
                            reply(out, "250 OK");
                        }
                    }
                    case "DATA" -> {
                        if (recipients.isEmpty()) {
                            reply(out, "554 No valid recipients");
                            continue;
                        }
                        reply(out, "354 End data with <CR><LF>.<CR><LF>");
                        StringBuilder message = new StringBuilder();
                        while ((line = in.readLine()) != null && !line.equals(".")) {
                            message.append(line.startsWith(".") ? line.substring(1) : line).append('\n');
                        }
                        for (String[] account : recipients) store(account[0], account[1], message.toString());
                        recipients.clear();
                        reply(out, "250 OK: queued");
                    }
                    case "QUIT" -> {
                        reply(out, "221 Bye");
                        return;
                    }
                    // Any other command, including RSET and NOOP, gets 502 here, whereas RFC 5321
                    // requires an SMTP server to implement both.
                    default -> reply(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            System.err.println("SMTP connection failed: " + e.getMessage());
        }
    }

    private static void reply(PrintWriter out, String text) {
        out.print(text + "\r\n");
        out.flush();
    }

    /** Returns {username, tag} when the local part of {@code RCPT TO:<...>} is USERNAME-TAG. */
    private String[] recipient(String line) {
        int start = line.indexOf('<');
        int end = line.indexOf('>', start + 1);
        if (start < 0 || end < 0) return null;
        String address = line.substring(start + 1, end);
        int at = address.lastIndexOf('@');
        String local = at < 0 ? address : address.substring(0, at);
        for (String username : usernamesByKey.values()) {
            String prefix = username + "-";
            if (local.startsWith(prefix) && local.length() > prefix.length()) {
                return new String[] {username, local.substring(prefix.length())};
            }
        }
        return null;
    }

    /** Turns a received message into a capture and wakes any long poll waiting for it. */
    private void store(String username, String tag, String message) {
        Instant receivedAt = Instant.now();
        int split = message.indexOf("\n\n");
        String head = split < 0 ? message : message.substring(0, split);
        String body = split < 0 ? "" : message.substring(split + 2);

        Map<String, String> headers = new HashMap<>();
        String last = null;
        for (String line : head.split("\n")) {
            if (last != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                headers.put(last, headers.get(last) + " " + line.trim());
            } else if (line.indexOf(':') > 0) {
                last = line.substring(0, line.indexOf(':')).trim().toLowerCase();
                headers.put(last, line.substring(line.indexOf(':') + 1).trim());
            }
        }
        String subject = headers.getOrDefault("subject", "");
        boolean html = headers.getOrDefault("content-type", "").toLowerCase().startsWith("text/html");

        Matcher otp = OTP.matcher(subject + "\n" + body);
        long latency = 0;
        if (headers.containsKey("date")) {
            try {
                Instant sent = ZonedDateTime.parse(headers.get("date"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                latency = receivedAt.toEpochMilli() - sent.toEpochMilli();
            } catch (RuntimeException e) {
                // An unreadable Date counts as none: latency stays 0.
            }
        }

        String id = UUID.randomUUID().toString();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("tag", tag);
        json.put("subject", subject);
        json.put("otp", otp.find() ? otp.group() : null);
        json.put("body_text", html ? null : body);
        json.put("body_html", html ? body : null);
        json.put("latency_ms", latency);
        json.put("status", "received");
        json.put("received_at", receivedAt.toString());
        synchronized (captures) {
            captures.add(new Capture(username, id, tag, receivedAt, json));
            captures.notifyAll();
        }
    }
}
