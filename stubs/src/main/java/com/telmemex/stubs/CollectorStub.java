package com.telmemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for the vendor's collector service, which cannot be had: not the real service.
 * Prints each call's path and body on one line of stdout; answers /ids with a sequential id
 * per key (the same id for a key seen before), {} to every other path.
 * Usage: java -jar collector-stub.jar [port] (default 8099).
 */
public class CollectorStub {
    private static final Map<String, Integer> IDS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", CollectorStub::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(path + " " + body);
        System.out.flush();
        byte[] answer = ("/ids".equals(path) ? ids(body) : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Answers {"appName": a, "keys": [k, ...]} with {k: id, ...}. */
    private static synchronized String ids(String body) {
        int a = body.indexOf("\"appName\"");
        String app = a < 0 ? "" : readString(body, body.indexOf('"', body.indexOf(':', a + 9)), null);
        StringBuilder answer = new StringBuilder("{");
        int k = body.indexOf("\"keys\"");
        int i = k < 0 ? -1 : body.indexOf('[', k + 6);
        while (i >= 0) {
            int next = skipSpaces(body, i + 1);
            if (next >= body.length() || body.charAt(next) != '"') {
                break;
            }
            int[] end = new int[1];
            String key = readString(body, next, end);
            Integer id = IDS.get(app + '\u0000' + key);
            if (id == null) {
                id = IDS.size() + 1;
                IDS.put(app + '\u0000' + key, id);
            }
            answer.append(answer.length() > 1 ? "," : "").append(quote(key)).append(':').append(id);
            i = skipSpaces(body, end[0]);
            if (i >= body.length() || body.charAt(i) != ',') {
                break;
            }
        }
        return answer.append('}').toString();
    }

    private static int skipSpaces(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** Reads the JSON string whose opening quote is at {@code start}; end[0] is set past the closing quote. */
    private static String readString(String s, int start, int[] end) {
        StringBuilder sb = new StringBuilder();
        int i = start + 1;
        for (; i < s.length() && s.charAt(i) != '"'; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                switch (c) {
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u': c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
                    default: break; // \" \\ \/
                }
            }
            sb.append(c);
        }
        if (end != null) {
            end[0] = i + 1;
        }
        return sb.toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
