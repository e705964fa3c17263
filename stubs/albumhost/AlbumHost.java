/*
 * Stand-in for the albums' web host: serves the placeholder MP3 files under stubs/albums on this
 * machine, so that the album screens' track URLs (http://localhost:8765/NNNNNN/NN.mp3) answer.
 * It is no part of the app. Run it alone from the project's root with `java stubs/albumhost/AlbumHost.java`;
 * the tests and the start example start it themselves.
 */
package albumhost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class AlbumHost {
    public static final int PORT = 8765;

    private AlbumHost() {
    }

    /**
     * Serves the files under root on localhost at the given port; answers 404 for anything else.
     * Returns false when the port is taken, as by a host that already runs.
     */
    public static boolean start(int port, final File root) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (BindException e) {
            return false;
        }
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", found ? "audio/mpeg" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return true;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/albums");
        if (!start(PORT, root))
            throw new BindException("port " + PORT + " is taken");
        System.out.println("Serving " + root + " on http://localhost:" + PORT + "/");
    }
}
