/*
 * Stand-in for the ad and offers service that the SDK reports to: not the real service, a plain
 * in-memory HTTP server (JDK only) that answers the SDK's requests so that the SDK can run, and
 * lets a test read what it was told. It listens on 127.0.0.1:8000; stubs/hosts maps the SDK's host
 * names there. Run it alone with: java stubs/OffersService.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class OffersService {
    public static final int PORT = 8000;
    /** The newest app version that connect answers. */
    public volatile String version = "1.0";
    /** The balance of a device that the service has not seen. */
    public volatile int startingBalance = 100;
    public volatile String currencyName = "金币";

    private final HttpServer server;
    private final List<Map<String, String>> told = new ArrayList<>();
    private final Map<String, Integer> balances = new HashMap<>();
    private int adsServed = 0;

    private OffersService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static OffersService start() throws IOException {
        return new OffersService();
    }

    public void stop() {
        server.stop(0);
    }

    /** The parameters of each request for an action, such as "connect/active", in the order they came. */
    public synchronized List<Map<String, String>> told(String action) {
        List<Map<String, String>> requests = new ArrayList<>();
        for (Map<String, String> request : told) {
            if (request.get("action").equals(action)) {
                requests.add(request);
            }
        }
        return requests;
    }

    /** The bytes of the file /files/NAME that the service serves. */
    public static byte[] file(String name) {
        byte[] bytes = new byte[120 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (name.hashCode() + i * 31);
        }
        return bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String type = "text/xml; charset=utf-8";
        byte[] body;
        synchronized (this) {
            if (path.startsWith("/action/")) {
                params.put("action", path.substring("/action/".length()));
                told.add(params);
            }
            String udid = params.get("udid");
            switch (path) {
                case "/action/connect/active":
                    body = xml("<Success>true</Success><Version>" + version + "</Version>");
                    break;
                case "/action/account/getinfo":
                    body = account(udid);
                    break;
                case "/action/account/spend":
                    int points = Integer.parseInt(params.get("points"));
                    int balance = balance(udid);
                    if (points <= balance) {
                        balances.put(udid, balance - points);
                        body = account(udid);
                    } else {
                        body = xml("<Success>false</Success><Message>积分不足</Message>");
                    }
                    break;
                case "/action/receiver/install":
                case "/action/receiver/uninstall":
                    body = xml("<Success>true</Success>");
                    break;
                case "/action/ad/display":
                    type = "image/png";
                    body = banner(Color.getHSBColor(adsServed++ * 0.3f, 0.7f, 0.8f));
                    break;
                case "/action/account/offerlist":
                case "/action/app/update":
                    type = "text/html; charset=utf-8";
                    body = "<html><body><a href=\"/files/offer.apk\">offer.apk</a></body></html>".getBytes("UTF-8");
                    break;
                default:
                    if (!path.startsWith("/files/")) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                    }
                    type = "application/vnd.android.package-archive";
                    body = file(path.substring("/files/".length()));
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int balance(String udid) {
        Integer balance = balances.get(udid);
        return balance == null ? startingBalance : balance;
    }

    private byte[] account(String udid) throws IOException {
        return xml("<Success>true</Success><Points>" + balance(udid) + "</Points><CurrencyName>" + currencyName
                + "</CurrencyName>");
    }

    private static byte[] xml(String content) throws IOException {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + content + "</Response>").getBytes("UTF-8");
    }

    /** A 480x75 banner of one plain colour, drawn here. */
    private static byte[] banner(Color color) throws IOException {
        BufferedImage image = new BufferedImage(480, 75, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 480, 75);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Offers service stand-in listening on 127.0.0.1:" + PORT);
    }
}
