/*
 * Stand-in for the ksoap2 SOAP library (see org.ksoap2.SoapEnvelope): posts a SOAP 1.1 request and
 * reads the reply's body element into the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * The envelope's version and dotNet flag are ignored here: the request is always SOAP 1.1 with
     * the body element in a default namespace, whereas ksoap2 builds the envelope according to
     * those settings.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        SoapObject request = (SoapObject) envelope.bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
                .append(SoapEnvelope.ENV).append("\"><v:Body><").append(request.getName())
                .append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            Object value = request.getProperty(i);
            xml.append('<').append(request.getPropertyName(i)).append('>')
                    .append(value == null ? "" : escape(value.toString()))
                    .append("</").append(request.getPropertyName(i)).append('>');
        }
        xml.append("</").append(request.getName()).append("></v:Body></v:Envelope>");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + code);
        }
        Document reply;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            reply = factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException("HTTP " + code + ": no SOAP reply", e);
        } finally {
            in.close();
        }
        Element body = (Element) reply.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
        Element content = body == null ? null : firstElement(body.getFirstChild());
        if (content == null || "Fault".equals(content.getLocalName())) {
            throw new IOException("SOAP fault (HTTP " + code + "): "
                    + (content == null ? "empty body" : content.getTextContent()));
        }
        SoapObject result = new SoapObject(content.getNamespaceURI(), content.getLocalName());
        for (Element e = firstElement(content.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
            // Reply values are kept as plain text strings, where ksoap2 gives SoapPrimitive
            // objects for simple elements.
            result.addProperty(e.getLocalName(), e.getTextContent());
        }
        envelope.bodyIn = result;
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
