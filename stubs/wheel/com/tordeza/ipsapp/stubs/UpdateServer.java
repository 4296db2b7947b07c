/*
 * Stand-in for the driver update web service, a server that can't be had: a small SOAP 1.1 server
 * on this machine, on the host and port of R.string.webservice_url. It serves the firmware files of
 * a folder that its caller names, one file per version with the version in its name.
 * CheckVersion(version) answers the newest version above the given one, or NONE;
 * GetVersionFile(version) answers that version's file URL, "?" and the file's byte sum modulo 256.
 */
package com.tordeza.ipsapp.stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tordeza.ipsapp.R;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class UpdateServer {
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");
    private final HttpServer server;
    private final File folder;
    private final String files;

    public UpdateServer(Context context, File folder) throws IOException {
        URL url = new URL(context.getString(R.string.webservice_url));
        this.folder = folder;
        files = "http://" + url.getHost() + ":" + url.getPort() + "/files/";
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), this::soap);
        server.createContext("/files/", this::file);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void soap(HttpExchange exchange) throws IOException {
        String method, version, result = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            Element call = (Element) body.getElementsByTagNameNS("*", "*").item(0);
            method = call.getLocalName();
            version = call.getElementsByTagNameNS("*", "version").item(0).getTextContent();
        } catch (Exception e) {
            send(exchange, 500, fault("bad request: " + e));
            return;
        }
        File newest = null;
        for (File f : folder.listFiles()) {
            String v = version(f);
            if (method.equals("CheckVersion") && v != null && compare(v, version) > 0 && (newest == null || compare(v, version(newest)) > 0)) {
                newest = f;
            } else if (method.equals("GetVersionFile") && version.equals(v)) {
                int sum = 0;
                for (byte b : Files.readAllBytes(f.toPath())) {
                    sum += b & 0xff;
                }
                result = files + f.getName() + "?" + (sum % 256);
            }
        }
        if (method.equals("CheckVersion")) {
            result = newest == null ? "NONE" : version(newest);
        }
        if (result == null) {
            send(exchange, 500, fault("no " + method + " for " + version));
            return;
        }
        send(exchange, 200, "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + result
                + "</" + method + "Result></" + method + "Response>");
    }

    private void file(HttpExchange exchange) throws IOException {
        File f = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        byte[] data = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
        exchange.sendResponseHeaders(f.isFile() ? 200 : 404, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String fault(String text) {
        return "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + text.replace("<", "&lt;") + "</faultstring></soap:Fault>";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    private static String version(File f) {
        Matcher m = VERSION.matcher(f.getName());
        return m.find() ? m.group() : null;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
