/*
 * Delegates each overridden createSocket call to the platform's default HTTPS socket factory, then
 * limits the resulting socket's enabled protocols to those whose names start with "TLS".
 * Cipher-suite queries go straight to the default factory. The default factory is captured once in
 * the constructor, so changing the HttpsURLConnection default later does not affect an existing
 * instance.
 */
package com.amazon.ags2p.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the default SSL socket factory so that created sockets only use TLS protocols.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory defaultSocketFactory;
    private static final String TLS_PROTOCOL_PREFIX = "TLS";

    public TLSSocketFactory() {
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * Sockets that are not SSLSocket instances are left unchanged, since protocol settings exist
     * only on SSLSocket.
     */
    private void hardenSocket(Socket s) {
        if (!(s instanceof SSLSocket)) {
            return;
        }

        SSLSocket ss = (SSLSocket)s;

        /*
        Disable non-TLS protocols like SSLv2/SSLv3 that aren't sufficiently secure.
         */
        List<String> protocolsToEnable = new LinkedList<String>();
        // Filters the supported protocols rather than the currently enabled ones, so every TLS
        // version the provider offers is enabled. For example, supported {SSLv3, TLSv1, TLSv1.2}
        // becomes enabled {TLSv1, TLSv1.2}.
        for (String protocol : ss.getSupportedProtocols()) {
            if (protocol.startsWith(TLS_PROTOCOL_PREFIX)) {
                protocolsToEnable.add(protocol);
            }
        }
        ss.setEnabledProtocols(protocolsToEnable.toArray(new String[0]));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The default factory layers TLS over the given existing socket, and the socket it returns
        // is the one that gets hardened.
        s = defaultSocketFactory.createSocket(s, host, port, autoClose);
        hardenSocket(s);
        return s;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return defaultSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return defaultSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // Each remaining overload follows the same pattern: create the socket through the default
        // factory, then restrict its protocols before returning it.
        Socket s = defaultSocketFactory.createSocket(host, port);
        hardenSocket(s);
        return s;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket s = defaultSocketFactory.createSocket(host, port);
        hardenSocket(s);
        return s;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        Socket s = defaultSocketFactory.createSocket(host, port, localHost, localPort);
        hardenSocket(s);
        return s;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        Socket s = defaultSocketFactory.createSocket(address, port, localAddress, localPort);
        hardenSocket(s);
        return s;
    }
}
