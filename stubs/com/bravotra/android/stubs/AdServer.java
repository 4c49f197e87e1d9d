// STAND-IN for the ad server (see the class comment and the README).
package com.bravotra.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the ad server, which cannot be reached from here: an HTTP server on 127.0.0.1 with
 * the configuration (api/init, naming the DMP address), the controller page (api/scripts, the
 * controller stand-in in controller.html), the banner and video render pages, a solid-colour PNG
 * for native images (img/), and a plain "ok" for everything else (logs upload, DMP post,
 * trackers). It records every request for runs to read. start() sets bravotra.server.url to it,
 * which must happen before the SDK's Constants class is first used.
 */
public class AdServer {

    /** Each request as "METHOD /path?query" and, when it has one, " " and its body. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Answers every request with 500, as a server that is down. */
    public static volatile boolean failing = false;
    /** Serves an empty controller page. */
    public static volatile boolean emptyController = false;

    private static String base = null;
    private static byte[] png;

    public static synchronized String start() throws Exception {
        if (base != null) return base;
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, new Color(0x2e, 0x7d, 0x32).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", AdServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AdServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("bravotra.server.url", base);
        return base;
    }

    /** The recorded requests whose text contains part. */
    public static List<String> requestsWith(String part) {
        List<String> found = new ArrayList<String>();
        synchronized (requests) {
            for (String r : requests) {
                if (r.contains(part)) found.add(r);
            }
        }
        return found;
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            byte[] answer;
            String type = "text/html";
            int code = 200;
            if (failing) {
                code = 500;
                answer = "down".getBytes();
            } else if (path.equals("/api/init")) {
                type = "application/json";
                answer = ("{\"hostname\":\"127.0.0.1\",\"dmp\":\"" + base + "dmp\"}").getBytes();
            } else if (path.equals("/api/scripts")) {
                answer = emptyController ? new byte[0] : page("controller.html");
            } else if (path.startsWith("/render/")) {
                answer = page(path.substring("/render/".length()));
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                answer = png;
            } else {
                answer = "ok".getBytes();
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            OutputStream os = ex.getResponseBody();
            os.write(answer);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static byte[] page(String name) throws Exception {
        InputStream in = AdServer.class.getResourceAsStream(name);
        String text = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return text.replace("%BASE%", base).getBytes("UTF-8");
    }
}
