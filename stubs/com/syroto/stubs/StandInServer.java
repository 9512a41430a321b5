/*
 * Stand-in for the apps' server, which can't be had here; not the real server. It serves the
 * files of a folder that it is given (GET and HEAD, 404 when absent), as the server serves the
 * app pages and update files on port 80, and answers the licence check on port 12080 with a
 * refusal, always.
 *
 * By hand (as root, for port 80), with the apps' server_ip setting at 127.0.0.1:
 *     java stubs/com/syroto/stubs/StandInServer.java FOLDER
 */
package com.syroto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    public static final String HOST = "127.0.0.1";
    public static final int FILE_PORT = 80;
    public static final int LICENCE_PORT = 12080;
    public static final String LICENCE_PATH = "/ott-auth/user/authoriry";
    /** The licence answer in the shape the load screens read: any result but 0 is a refusal. */
    static final String REFUSAL = "{\"dataArea\":[{\"result\":\"1\"}]}";

    private final Path folder;
    private final HttpServer files;
    private final HttpServer licence;
    private final AtomicInteger licenceRequests = new AtomicInteger();

    private StandInServer(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        files = HttpServer.create(new InetSocketAddress(HOST, FILE_PORT), 0);
        files.createContext("/", this::serveFile);
        licence = HttpServer.create(new InetSocketAddress(HOST, LICENCE_PORT), 0);
        licence.createContext("/", this::refuseLicence);
    }

    /** Starts both ports on 127.0.0.1, serving the files under folder. */
    public static StandInServer start(Path folder) throws IOException {
        StandInServer server = new StandInServer(folder);
        server.files.start();
        server.licence.start();
        return server;
    }

    public int licenceRequests() {
        return licenceRequests.get();
    }

    public void stop() {
        files.stop(0);
        licence.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(exchange, 405, new byte[0]);
        } else if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
        } else {
            String type = Files.probeContentType(file);
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            send(exchange, 200, Files.readAllBytes(file));
        }
    }

    private void refuseLicence(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(LICENCE_PATH)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        licenceRequests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, REFUSAL.getBytes(StandardCharsets.UTF_8));
    }

    /** A HEAD answer carries the length of the body that a GET would send, and no body. */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/com/syroto/stubs/StandInServer.java FOLDER");
            System.exit(2);
        }
        start(Paths.get(args[0]));
        System.out.println("serving " + args[0] + " on " + HOST + ":" + FILE_PORT
                + ", refusing licences on " + HOST + ":" + LICENCE_PORT);
    }
}
