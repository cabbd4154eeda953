/*
 * A STAND-IN for the LIMS and its GLS INT API, which cannot be had here. It answers the four calls
 * that SequencingFileFetcher makes, computed from a small data set (DATA_DIR/lims.xml), and serves
 * the files that the data set lists (HEAD, GET and GET with Range). JDK only, on localhost.
 *
 *     java stubs/LimsServer.java PORT DATA_DIR
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LimsServer {
    // The form SequencingFileFetcher parses, e.g. Tue, 03 Jul 2012 17:03:52 GMT
    private static final DateTimeFormatter LAST_MODIFIED
        = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    private final File dataDir;
    private final String fileUrlBase;

    private LimsServer(File dataDir, int port) {
        this.dataDir = dataDir;
        this.fileUrlBase = "http://localhost:" + port + "/files/";
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/LimsServer.java PORT DATA_DIR");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("LIMS stand-in at http://localhost:" + server.getAddress().getPort() + "/glsintapi");
    }

    /**
     * Port 0 takes a free port; the server's address tells which.
     */
    public static HttpServer start(int port, File dataDir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LimsServer lims = new LimsServer(dataDir, server.getAddress().getPort());
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/files/")) {
                    lims.serveFile(exchange, new File(dataDir, path.substring("/files/".length())));
                }
                else {
                    lims.answer(exchange, path);
                }
            }
            catch (Exception e) {
                throw new IOException(e);
            }
            finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange, String path) throws Exception {
        String call = path.replaceFirst("^/glsintapi/", "");
        String parameter = Map.of("fullDetailsOfRun", "runId", "projectDetails", "projectName",
                                  "runsContainingSamples", "projectName", "fullDetailsOfLibrary", "slxId").get(call);
        if (parameter == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String value = parameters(exchange.getRequestURI().getRawQuery()).get(parameter);

        // Read on every call, so that the data may change while the server runs.
        Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataDir, "lims.xml"))
            .getDocumentElement();
        Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = reply.createElement("reply");
        reply.appendChild(root);
        if (value == null || value.isEmpty()) {
            Element failure = append(root, "failure", null);
            append(failure, "message", "No " + parameter + " given to " + call + ".");
        }
        else if (call.equals("fullDetailsOfRun")) {
            for (Element run : elements(data, "run", "runFolder", value)) {
                root.appendChild(copy(reply, run, true));
            }
        }
        else if (call.equals("fullDetailsOfLibrary")) {
            for (Element library : elements(data, "library", "slxId", value)) {
                root.appendChild(copy(reply, library, true));
            }
        }
        else if (call.equals("projectDetails")) {
            Element project = null;
            Set<String> seen = new HashSet<>();
            for (Element sample : elements(data, "sample", "project", value)) {
                if (project == null) {
                    project = append(root, "project", null);
                    append(project, "name", value);
                }
                // A sample sequenced in several runs is one sample of the project.
                if (seen.add(sample.getAttribute("limsId"))) {
                    project.appendChild(copy(reply, sample, false));
                }
            }
        }
        else {
            for (Element run : elements(data, "run", null, null)) {
                if (!elements(run, "sample", "project", value).isEmpty()) {
                    root.appendChild(copy(reply, run, false));
                }
            }
        }

        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(out));
        }
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED.format(Instant.ofEpochMilli(file.lastModified())));
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }

        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.matches("bytes=\\d+-");
        if (partial) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            byte[] rest = new byte[(int) (length - start)];
            in.seek(start);
            in.readFully(rest);
            out.write(rest);
        }
    }

    /**
     * The reply's form of a data element: its attributes become child elements, and a file gets
     * its URL and, for a file served here, the MD5 of what is served. Deep copies take the child
     * elements too.
     */
    private Node copy(Document reply, Element source, boolean deep) throws Exception {
        Element copy = reply.createElement(source.getTagName());
        NamedNodeMap attributes = source.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (!Set.of("project", "path", "url").contains(attribute.getName())) {
                append(copy, attribute.getName(), attribute.getValue());
            }
        }
        if (source.getTagName().equals("file")) {
            String path = source.getAttribute("path");
            append(copy, "url", path.isEmpty() ? source.getAttribute("url") : fileUrlBase + path);
            File file = new File(dataDir, path);
            if (!path.isEmpty() && file.isFile()) {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
                Element checksum = append(copy, "checksum", null);
                append(checksum, "type", "MD5");
                append(checksum, "value", String.format("%032x", new BigInteger(1, md5)));
            }
        }
        for (Node child = source.getFirstChild(); deep && child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                copy.appendChild(copy(reply, (Element) child, true));
            }
        }
        return copy;
    }

    private static Element append(Element parent, String name, String text) {
        Element child = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }

    /**
     * The elements under the node with that tag, and with that attribute value when one is given.
     */
    private static List<Element> elements(Element under, String tag, String attribute, String value) {
        NodeList nodes = under.getElementsByTagName(tag);
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (attribute == null || value.equals(e.getAttribute(attribute))) {
                found.add(e);
            }
        }
        return found;
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : (query == null) ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                           parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }
}
