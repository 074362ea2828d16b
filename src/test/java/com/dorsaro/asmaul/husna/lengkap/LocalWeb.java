/*
 * Registers fixed responses by path on a JDK HttpServer and counts every request that reaches any
 * of them.
 */
package com.dorsaro.asmaul.husna.lengkap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on 127.0.0.1 that serves fixed answers, for the app's network jobs.
 */
final class LocalWeb implements AutoCloseable {

    private final HttpServer server;
    /**
     * Shared by all paths and incremented on server threads, hence atomic.
     */
    final AtomicInteger hits = new AtomicInteger();

    LocalWeb() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves the body at the path, in pieces of 1 KiB that each wait pauseMillis first. */
    LocalWeb serve(String path, String contentType, byte[] body, int pauseMillis) {
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is announced before any piece is sent.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 4096-byte body goes out as four pieces, and the pause comes before each one,
                // the first included.
                for (int i = 0; i < body.length; i += 1024) {
                    Thread.sleep(pauseMillis);
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops without waiting for exchanges that are under way.
        server.stop(0);
    }
}
