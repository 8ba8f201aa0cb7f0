package com.teldeto.lagusundaniningmeida;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A small HTTP server on this machine (localhost:8000, where the track arrays' remote and live entries point)
 * that the tests start: each path answers with a status, a content type and a body.
 */
final class LocalServer implements AutoCloseable {

    /**
     * Fixed port, so only one server can be open at a time; each test closes its own before
     * another opens one.
     */
    static final int PORT = 8000;

    private final HttpServer server;

    LocalServer() throws IOException {
        // Backlog 0 lets the system pick the queue length. Binding fails while another server
        // still holds the port.
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.start();
    }

    LocalServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The length is fixed up front. An empty body passes 0, which this API takes as a
            // chunked response.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    @Override
    public void close() {
        // Zero delay: exchanges still in progress are cut off.
        server.stop(0);
    }
}
