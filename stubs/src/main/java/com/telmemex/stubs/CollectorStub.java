package com.telmemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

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
        JSONObject request = (JSONObject) JSONValue.parse(body);
        JSONObject answer = new JSONObject();
        for (Object key : (List<?>) request.get("keys")) {
            answer.put(key, IDS.computeIfAbsent(request.get("appName") + "\u0000" + key, k -> IDS.size() + 1));
        }
        return answer.toJSONString();
    }
}
