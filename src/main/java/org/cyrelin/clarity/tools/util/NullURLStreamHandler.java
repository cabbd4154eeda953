package org.cyrelin.clarity.tools.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Lets a URL of any scheme be parsed without the JDK looking for a handler for it. It opens no
 * connections: the files are fetched with HttpClient instead.
 */
public class NullURLStreamHandler extends URLStreamHandler {
    public static final NullURLStreamHandler INSTANCE = new NullURLStreamHandler();

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        throw new IOException("Cannot open a connection to " + u);
    }
}
