/*
 * Tests UnityHttpClient against a loopback server. It covers request and response headers under
 * the delimiter and escape scheme, requests refused before any connection, and error statuses and
 * refused connections. It also covers the protocol set of the client's TLS socket factory. Each
 * test gets a fresh plain server, stopped afterwards.
 */
package com.amazon.ags2p.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnedex.http.LoopbackServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnityHttpClientTest {
    private static final String[] NONE = new String[0];

    /** Comma-delimited, escaped by a backslash, both as regular expressions. */
    private final UnityHttpClient client = new UnityHttpClient(",", "\\\\");

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = new LoopbackServer(false);
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    /**
     * Polls every 10 ms for up to 1000 rounds, about ten seconds, and then fails if the response
     * has still not finished.
     */
    private static UnityHttpResponse await(UnityHttpResponse response) throws InterruptedException {
        for (int i = 0; i < 1000 && !response.isFinished; i++) {
            Thread.sleep(10);
        }
        assertTrue(response.isFinished);
        return response;
    }

    @Test
    public void sendsMultiValueHeadersAndBody() throws Exception {
        // Lowercase 'post' reaches the server as POST. The header value a,b\,c splits only at the
        // unescaped comma, giving a and b,c.
        UnityHttpResponse response = await(client.makeRequest(server.url("/"), "post",
            new String[] { "X-Names" }, new String[] { "a,b\\,c" }, "ping".getBytes("UTF-8"), 5000, 5000));

        assertFalse(response.errorMessage, response.isError);
        assertEquals(200, response.statusCode);
        assertArrayEquals("pong".getBytes("UTF-8"), response.responseBody);
        assertEquals("POST", server.method);
        assertEquals(Arrays.asList("a", "b,c"), server.headers.get("X-Names"));
        assertArrayEquals("ping".getBytes("UTF-8"), server.body);
        // The JDK server's Headers store a name with only its first letter capital, so X-Reply
        // comes back as X-reply.
        int reply = Arrays.asList(response.responseHeaderKeys).indexOf("X-reply");
        // The JDK lists a repeated response header's values newest first.
        assertEquals("two\\,three,one", response.responseHeaderValues[reply]);
    }

    @Test
    public void refusesBeforeConnecting() throws Exception {
        // These four calls are not awaited; each has already finished when makeRequest returns, as
        // the loop below checks.
        UnityHttpResponse unset = new UnityHttpClient(null, "\\\\").makeRequest(server.url("/"), "GET", NONE, NONE, null, 5000, 5000);
        assertTrue(unset.errorMessage.contains("Delimiter"));

        UnityHttpResponse malformed = client.makeRequest("not a url", "GET", NONE, NONE, null, 5000, 5000);
        assertTrue(malformed.errorMessage.contains("is invalid"));

        UnityHttpResponse mismatched = client.makeRequest(server.url("/"), "GET", new String[] { "X-A" }, NONE, null, 5000, 5000);
        assertTrue(mismatched.errorMessage.contains("lengths don't match"));

        UnityHttpResponse unknownVerb = client.makeRequest(server.url("/"), "fetch", NONE, NONE, null, 5000, 5000);
        assertTrue(unknownVerb.errorMessage.contains("Invalid HTTP verb"));

        for (UnityHttpResponse response : Arrays.asList(unset, malformed, mismatched, unknownVerb)) {
            assertTrue(response.isFinished && response.isError);
        }
        // No method was recorded, so none of the four requests reached the server.
        assertNull(server.method);
    }

    @Test
    public void reportsRefusedConnectionsAndErrorStatuses() throws Exception {
        LoopbackServer tlsServer = new LoopbackServer(true);
        // The client accepts the TLS server because its certificate is in the test trust store. A
        // 404 counts as an error yet still carries its status and body.
        UnityHttpResponse notFound = await(client.makeRequest(tlsServer.url("/404"), "GET", NONE, NONE, null, 5000, 5000));
        tlsServer.server.stop(0);
        assertTrue(notFound.isError);
        assertEquals(404, notFound.statusCode);
        assertArrayEquals("missing".getBytes("UTF-8"), notFound.responseBody);

        String closedUrl = server.url("/");
        // The stopped server refuses the connection; with no response read, the status stays 0.
        server.server.stop(0);
        UnityHttpResponse refused = await(client.makeRequest(closedUrl, "GET", NONE, NONE, null, 5000, 5000));
        assertTrue(refused.isError);
        assertEquals(0, refused.statusCode);
    }

    @Test
    public void tlsSocketFactoryEnablesEveryTlsProtocolAndNothingElse() throws Exception {
        // createSocket opens the TCP connection without starting a handshake, so the plain
        // server's port is enough.
        SSLSocket socket = (SSLSocket)new TLSSocketFactory().createSocket("localhost", server.server.getAddress().getPort());
        List<String> tls = new ArrayList<String>();
        for (String protocol : socket.getSupportedProtocols()) {
            if (protocol.startsWith("TLS")) {
                tls.add(protocol);
            }
        }
        // Enabled protocols must equal the supported TLS ones in the same order, so every
        // supported protocol not starting with TLS must be off.
        assertEquals(tls, Arrays.asList(socket.getEnabledProtocols()));
        socket.close();
    }
}
