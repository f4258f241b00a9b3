package com.tencent.crossworlds;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the game's file server (CDN), for the tests and the example: serves a folder over
 * HTTP on 127.0.0.1, 404 for a missing file. A file whose name starts with "late" is sent only
 * after release(), so a download can be caught halfway.
 */
public class FileServer {
    private final HttpServer server;
    private final CountDownLatch gate = new CountDownLatch(1);

    public FileServer(final File root) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                // A length of -1 means no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                try {
                    if (file.getName().startsWith("late")) {
                        gate.await();
                    }
                } catch (InterruptedException e) {
                    // Rethrown as IOException because that is what the handler is allowed to
                    // throw.
                    throw new IOException(e);
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closed on both paths, which ends the response.
            exchange.close();
        });
        server.start();
    }

    public String url() {
        // Ends with a slash, so names such as "a.bin" can be appended directly, as DownloadService
        // does.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void release() {
        gate.countDown();
    }

    public void stop() {
        // Releases first so a request held on a "late" file does not block the stop.
        release();
        server.stop(0);
    }
}
