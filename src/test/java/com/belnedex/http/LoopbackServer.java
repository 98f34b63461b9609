/*
 * Starts an HttpServer or HttpsServer on a free loopback port, with itself as the handler for
 * every path. Tests read the recorded method, headers and body after a call, and stop the exposed
 * server themselves. The TLS variant loads its key from a classpath resource and limits each
 * connection to one protocol in configure. publicKey gives the same certificate key in hex, for
 * the pinning tests.
 */
package com.belnedex.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * A test server on loopback, plain or TLS 1.2 only with the RSA key of localhost.p12 (the test
 * JVM's trust store). It records the last request and answers with the status that the path names
 * ("/404"; 200 for "/"), two X-Reply headers and a body.
 */
public class LoopbackServer implements HttpHandler {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public final HttpServer server;
    public volatile String method;
    public volatile Headers headers;
    public volatile byte[] body;

    public LoopbackServer(boolean tls) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (tls) {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore(), PASSWORD);
            final SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source take the JDK defaults. The server
            // presents the key store's key, and its default parameters ask clients for no
            // certificate.
            context.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters parameters) {
                    // Runs for each connection, starting from the context defaults and narrowing
                    // the protocols to TLSv1.2 alone.
                    SSLParameters sslParameters = context.getDefaultSSLParameters();
                    sslParameters.setProtocols(new String[] { "TLSv1.2" });
                    parameters.setSSLParameters(sslParameters);
                }
            });
            server = httpsServer;
        } else {
            // Backlog 0, here and for the HTTPS server, takes the system default.
            server = HttpServer.create(address, 0);
        }
        // The root context matches every path, so /404 also reaches handle.
        server.createContext("/", this);
        server.start();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = LoopbackServer.class.getResourceAsStream("/localhost.p12")) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /** The server key in the form that HttpRequest pins. */
    public static String publicKey() throws Exception {
        // Hex of the certificate's encoded public key, read as an unsigned BigInteger, the same
        // form pinnedToAnotherKeyFails builds for its own key.
        return new BigInteger(1, keyStore().getCertificate("localhost").getPublicKey().getEncoded()).toString(16);
    }

    public String url(String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        // Uses the name localhost with the bound port; the scheme follows the server type.
        return scheme + "://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void handle(HttpExchange exchange) throws java.io.IOException {
        // These fields are volatile because handle runs on the server's thread, while the test
        // thread reads them after the response.
        method = exchange.getRequestMethod();
        headers = exchange.getRequestHeaders();
        body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        // '/' answers 200; a longer path is read as the status number after the slash, so /404
        // gives 404.
        int status = path.length() > 1 ? Integer.parseInt(path.substring(1)) : 200;
        byte[] reply = (status == 200 ? "pong" : "missing").getBytes("UTF-8");
        // Two X-Reply values, the second holding a comma, show how a client joins and escapes a
        // repeated header.
        exchange.getResponseHeaders().add("X-Reply", "one");
        exchange.getResponseHeaders().add("X-Reply", "two,three");
        // The length is given up front, so the body goes out with that fixed length; closing the
        // stream below ends the exchange.
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
