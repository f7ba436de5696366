/*
 * Runs a loopback HTTP server whose four JSON endpoints share one map from device_id to user id.
 * Init hands out ids from 1 upward. The report, link and restore endpoints answer 404 unless every
 * user_id in the body is one of those ids. handle is synchronized, so requests touch the map one
 * at a time. It logs and records each request, answers bodies that fail to parse or lack a field
 * with 400, and wraps the data with a success flag.
 */
package com.fenrovan.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics report server (not part of this project), on 127.0.0.1.
 * /api/user/init gives each new device_id the next user id and a known one its id; a pay report,
 * a user-id link or a resend for a user id it did not give gets 404. It prints each request that
 * it takes, and keeps them for taken().
 * On its own: java -cp <classes and gson> com.fenrovan.stubs.ReportServer [port]; the app then
 * runs with -Dquanefen.analytics.url=http://127.0.0.1:<port>.
 */
public class ReportServer {
    private final HttpServer server;
    private final Map<String, Integer> userIds = new HashMap<>();
    private final List<String> taken = Collections.synchronizedList(new ArrayList<>());

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/user/init", exchange -> handle(exchange, body -> {
            String deviceId = body.getAsJsonObject().get("device_id").getAsString();
            Integer id = userIds.computeIfAbsent(deviceId, key -> userIds.size() + 1);
            JsonObject data = new JsonObject();
            data.addProperty("id", id);
            data.addProperty("msg", "ok");
            return data;
        }));
        server.createContext("/api/product/pay_report", exchange -> handle(exchange, body -> {
            JsonObject data = new JsonObject();
            data.addProperty("msg", "ok");
            data.addProperty("state", "reported");
            return known(body.getAsJsonObject()) ? data : null;
        }));
        server.createContext("/api/user/set_user_id", exchange -> handle(exchange, body -> {
            JsonObject data = new JsonObject();
            data.addProperty("msg", "linked " + body.getAsJsonObject().get("login_user_id").getAsString());
            return known(body.getAsJsonObject()) ? data : null;
        }));
        server.createContext("/api/product/restore_pay_report", exchange -> handle(exchange, body -> {
            for (JsonElement report : body.getAsJsonArray()) {
                if (!known(report.getAsJsonObject())) {
                    return null;
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("msg", "restored " + body.getAsJsonArray().size());
            return data;
        }));
        server.start();
    }

    private boolean known(JsonObject request) {
        return userIds.containsValue(request.get("user_id").getAsInt());
    }

    private interface Reply {
        /** The reply's data, or null for an unknown user (404). */
        JsonObject answer(JsonElement body);
    }

    private synchronized void handle(HttpExchange exchange, Reply reply) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = exchange.getRequestURI().getPath() + " " + text;
        System.out.println("report server: " + request);
        taken.add(request);
        int status;
        JsonObject answer = new JsonObject();
        try {
            JsonObject data = reply.answer(JsonParser.parseString(text));
            status = data == null ? 404 : 200;
            answer.addProperty("success", data != null);
            answer.add("data", data);
        } catch (RuntimeException e) {
            status = 400;
            answer.addProperty("success", false);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> taken() {
        synchronized (taken) {
            return new ArrayList<>(taken);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8499);
        System.out.println("report server listening at " + server.url());
    }
}
