/*
 * Stand-in for the Instagram web site (www.instagram.com), which these machines can't reach. It
 * serves, over HTTPS on 127.0.0.1:443, what MainActivity reads, built from a folder of media files:
 *   /p/<code>/    a post page naming <code>.mp4 in og:video, or else <code>.jpg in og:image;
 *   /<name>/      a profile page naming <name>.jpg in og:image and as window._sharedData's
 *                 profile_pic_url_hd;
 *   /media/<file> the file itself, with its Content-Length;
 * and 404 for anything else. stubs/hosts maps www.instagram.com to this machine, and
 * stubs/instagram.p12 holds the self-signed certificate, as key here and as trust store for the app.
 */
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InstagramSite {
    private static final String MEDIA = "https://www.instagram.com/media/";

    private final HttpsServer server;

    public InstagramSite(File folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        if (path.length == 3 && path[1].equals("media")) {
            File file = new File(folder, path[2]);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        } else if (path.length == 3 && path[1].equals("p")) {
            if (new File(folder, path[2] + ".mp4").isFile()) {
                body = page(meta("og:video", path[2] + ".mp4"));
            } else if (new File(folder, path[2] + ".jpg").isFile()) {
                body = page(meta("og:image", path[2] + ".jpg"));
            }
        } else if (path.length == 2 && new File(folder, path[1] + ".jpg").isFile()) {
            body = page(meta("og:image", path[1] + ".jpg")
                    + "<script type=\"text/javascript\">window._sharedData = {\"username\":\"" + path[1]
                    + "\",\"profile_pic_url_hd\":\"" + MEDIA + path[1] + ".jpg\"};</script>\n");
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String meta(String property, String file) {
        return "<meta property=\"" + property + "\" content=\"" + MEDIA + file + "\" />\n";
    }

    private static byte[] page(String head) {
        return ("<!DOCTYPE html>\n<html>\n<head>\n" + head + "</head>\n<body></body>\n</html>\n")
                .getBytes(StandardCharsets.UTF_8);
    }
}
