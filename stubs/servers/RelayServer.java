// Stand-in for the Quarilix wireless relay (the HTTPS server that WirelessRelay.kt talks to; the real
// one can't be had). It keeps installations, rooms and uploads in memory and serves each upload to the
// room's receiver, answering only the calls WirelessRelay makes. Run: java stubs/servers/RelayServer.java PORT
// (listens on 127.0.0.1, plain HTTP, which WirelessRelay accepts for that host only).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayServer {
    static final int PART = 4 * 1024 * 1024;
    static final SecureRandom random = new SecureRandom();
    static final Set<String> installations = new HashSet<>();
    static final Map<String, Room> rooms = new HashMap<>();

    static class Room {
        String receiver = token(), joinCode = token();
        Set<String> senders = new HashSet<>();
        List<Upload> files = new ArrayList<>();
    }

    static class Upload {
        String id = id(), name;
        long size;
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        String json() {
            return "\"id\":\"" + id + "\",\"size\":" + size + ",\"uploaded\":" + data.size();
        }
    }

    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // No executor: requests are handled one at a time, so the maps need no locking.
        server.createContext("/api/", exchange -> {
            try (exchange) {
                try {
                    handle(exchange);
                } catch (Failure failure) {
                    reply(exchange, failure.status, "{\"error\":\"" + failure.getMessage() + "\"}");
                }
            }
        });
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (method.equals("POST") && path.equals("/api/installations")) {
            String key = token();
            installations.add(key);
            reply(exchange, 200, "{\"key\":\"" + key + "\"}");
            return;
        }
        if (method.equals("POST") && path.equals("/api/sessions")) {
            if (!installations.contains(bearer)) throw new Failure(401, "This device is not registered with the relay.");
            String id = id();
            Room room = new Room();
            rooms.put(id, room);
            reply(exchange, 200, "{\"id\":\"" + id + "\",\"key\":\"" + room.receiver + "\",\"joinCode\":\"" + room.joinCode + "\"}");
            return;
        }
        Room room = parts.length >= 3 && parts[1].equals("sessions") ? rooms.get(parts[2]) : null;
        if (room == null) throw new Failure(404, "This pairing code has expired. Create a new code on the receiver.");
        Map<String, String> fields = fields(new String(body, StandardCharsets.UTF_8));
        if (method.equals("POST") && parts.length == 4 && parts[3].equals("join")) {
            if (!installations.contains(bearer)) throw new Failure(401, "This device is not registered with the relay.");
            if (!room.joinCode.equals(fields.get("code"))) throw new Failure(403, "This pairing code is not valid. Check it on the receiver.");
            String key = token();
            room.senders.add(key);
            reply(exchange, 200, "{\"key\":\"" + key + "\"}");
            return;
        }
        boolean receiver = room.receiver.equals(bearer), sender = room.senders.contains(bearer);
        if (!receiver && !sender) throw new Failure(403, "This device has no access to this room.");
        if (method.equals("GET") && parts.length == 3) {
            StringBuilder list = new StringBuilder();
            for (Upload file : room.files) {
                list.append(list.length() == 0 ? "" : ",").append("{").append(file.json())
                    .append(",\"direction\":\"").append(receiver ? "incoming" : "outgoing")
                    .append("\",\"complete\":").append(file.data.size() == file.size).append("}");
            }
            reply(exchange, 200, "{\"files\":[" + list + "]}");
            return;
        }
        if (method.equals("POST") && parts.length == 4 && parts[3].equals("files") && sender) {
            long size = Long.parseLong(fields.getOrDefault("size", "0"));
            String name = fields.get("name");
            if (name == null || size < 1 || size > Integer.MAX_VALUE) throw new Failure(400, "The relay refused this file.");
            // The same name and size continue the earlier upload, so a cut-off send resumes.
            Upload upload = room.files.stream().filter(f -> f.name.equals(name) && f.size == size).findFirst().orElse(null);
            if (upload == null) {
                upload = new Upload();
                upload.name = name;
                upload.size = size;
                room.files.add(upload);
            }
            reply(exchange, 200, "{" + upload.json() + "}");
            return;
        }
        Upload file = parts.length == 6 && parts[3].equals("files") && parts[5].equals("content")
            ? room.files.stream().filter(f -> f.id.equals(parts[4])).findFirst().orElse(null) : null;
        if (file == null) throw new Failure(404, "This file is no longer on the relay.");
        if (method.equals("PUT") && sender) {
            String query = exchange.getRequestURI().getQuery();
            long offset = query != null && query.startsWith("offset=") ? Long.parseLong(query.substring(7)) : -1;
            if (offset != file.data.size() || body.length > PART || offset + body.length > file.size) {
                throw new Failure(409, "The relay expected another part of this file.");
            }
            file.data.write(body);
            reply(exchange, 200, "{" + file.json() + "}");
            return;
        }
        if (method.equals("GET") && receiver) {
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            long stored = file.data.size();
            if (!range.matches() || Long.parseLong(range.group(1)) >= stored || Long.parseLong(range.group(2)) < Long.parseLong(range.group(1))) {
                throw new Failure(416, "The relay cannot send this part of the file.");
            }
            // As in HTTP, a range past the end is cut at the last stored byte.
            int start = Integer.parseInt(range.group(1));
            int end = (int) Math.min(Long.parseLong(range.group(2)), Math.min(stored - 1, start + PART - 1L));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.size);
            exchange.sendResponseHeaders(206, end - start + 1);
            exchange.getResponseBody().write(file.data.toByteArray(), start, end - start + 1);
            return;
        }
        throw new Failure(405, "The relay does not support this request.");
    }

    static Map<String, String> fields(String json) {
        Map<String, String> values = new HashMap<>();
        Matcher matcher = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        while (matcher.find()) values.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        return values;
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static String token() {
        return random(32);
    }

    static String id() {
        return random(16);
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
