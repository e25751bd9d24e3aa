package com.velnolio.fabricrequest;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.Game;

/**
 * Loads the mod as the loader does, with a local HTTP server on 127.0.0.1 as the remote end.
 * {@code /echo} answers with the request body and echoes the method, the raw query and each
 * request header as {@code Echo-*} response headers; {@code /slow} answers after a second;
 * {@code /redirect} redirects to {@code /echo}.
 */
abstract class ModTestBase {

    static final Path CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("fabricrequest.json");

    static HttpServer server;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            exchange.getRequestHeaders().forEach((name, values) -> exchange.getResponseHeaders().put("Echo-" + name, values));
            exchange.getResponseHeaders().add("Echo-Method", exchange.getRequestMethod());
            exchange.getResponseHeaders().add("Echo-Query", String.valueOf(exchange.getRequestURI().getRawQuery()));
            respond(exchange, 200, exchange.getRequestBody().readAllBytes());
        });
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            respond(exchange, 200, new byte[0]);
        });
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo");
            respond(exchange, 302, new byte[0]);
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void loadModWithDefaults() throws Exception {
        loadMod(null);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Stops the mod, writes its config file (none for the defaults) and loads it again. */
    static void loadMod(String configJson) throws Exception {
        FabricRequest.shutdown();
        Files.createDirectories(CONFIG_FILE.getParent());
        if (configJson == null) {
            Files.deleteIfExists(CONFIG_FILE);
        } else {
            Files.writeString(CONFIG_FILE, configJson);
        }
        Game.loadMods();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** @return a URL on a local port that nothing listens on */
    static String closedPortUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    static String header(FabricResponse response, String name) {
        return String.join(",", response.headers().get(name));
    }

    /** @return what the mod logged while the action ran */
    static String logOf(Runnable action) {
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(stderr);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    /** @return the cause that the request's future failed with */
    static Throwable failure(RequestBuilder request) {
        return assertThrows(CompletionException.class, () -> request.execute().join()).getCause();
    }
}
