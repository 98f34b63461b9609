/*
 * Tests HttpRequest against a TLS loopback server that the test trust store accepts. It covers a
 * plain TLS exchange, pinning that matches or refuses, and failures reported through the response.
 * It also covers PublicKeyTrustManager's checks of its arguments and auth type. Each test starts
 * its own server and stops it afterwards, and send polls until the response finishes.
 */
package com.belnedex.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpRequestTest {
    private static final String[] NONE = new String[0];

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = new LoopbackServer(true);
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    /**
     * Every request is a POST of 'ping' with a 5000 timeout, and pinning is on exactly when a key
     * is passed. The loop waits up to about ten seconds in 10 ms steps.
     */
    private static HttpResponse send(String url, String[] keys, String[] values, String publicKey) throws Exception {
        HttpResponse response = new HttpRequest(url, "POST", keys, values, "ping".getBytes("UTF-8"), 5000,
            publicKey != null, publicKey).getResponse();
        for (int i = 0; i < 1000 && !response.isFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(response.isFinished());
        return response;
    }

    @Test
    public void sendsOverTlsWithoutPinning() throws Exception {
        // A repeated key is sent as separate values, so the server sees X-Name as a and then b.
        HttpResponse response = send(server.url("/"), new String[] { "X-Name", "X-Name" }, new String[] { "a", "b" }, null);

        assertFalse(response.getError(), response.isFailed());
        assertEquals(200, response.getCode());
        assertArrayEquals("pong".getBytes("UTF-8"), response.getData());
        assertEquals("POST", server.method);
        assertEquals(java.util.Arrays.asList("a", "b"), server.headers.get("X-Name"));
        assertArrayEquals("ping".getBytes("UTF-8"), server.body);
    }

    @Test
    public void sendsPinnedToTheServerKey() throws Exception {
        // The pin is the server's own key in the same hex form, so the handshake passes.
        HttpResponse response = send(server.url("/"), NONE, NONE, LoopbackServer.publicKey());

        assertFalse(response.getError(), response.isFailed());
        assertEquals(200, response.getCode());
        assertArrayEquals("pong".getBytes("UTF-8"), response.getData());
    }

    @Test
    public void pinnedToAnotherKeyFails() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh 2048-bit RSA key in the pinned hex form, different from the server's key.
        String otherKey = new BigInteger(1, generator.generateKeyPair().getPublic().getEncoded()).toString(16);

        HttpResponse response = send(server.url("/"), NONE, NONE, otherKey);

        assertTrue(response.isFailed());
        assertTrue(response.getDetails(), response.getDetails().contains("Expected public key"));
        // The pin check fails during the handshake, before any request is sent, so the server
        // records no method.
        assertNull(server.method);
    }

    @Test
    public void failuresAreReadFromTheResponse() throws Exception {
        // Failures surface as the response's error text rather than as thrown exceptions.
        HttpResponse malformed = send("not a url", NONE, NONE, null);
        assertTrue(malformed.isFailed());
        assertTrue(malformed.getError(), malformed.getError().contains("is not a valid URL"));

        // Two keys against one value is refused before connecting, as the null method below shows.
        HttpResponse mismatched = send(server.url("/"), new String[] { "X-A", "X-B" }, new String[] { "a" }, null);
        assertTrue(mismatched.isFailed());
        assertTrue(mismatched.getError(), mismatched.getError().contains("does not match"));
        assertNull(server.method);

        // UnityHttpClient returns the 404 body, but this client is expected to leave the data
        // empty.
        HttpResponse notFound = send(server.url("/404"), NONE, NONE, null);
        assertTrue(notFound.isFailed());
        assertEquals(404, notFound.getCode());
        assertEquals(0, notFound.getData().length);
    }

    @Test
    public void trustManagerRefusesWhatItCannotPin() throws Exception {
        // Built with the server's key, so each rejection below comes from the trust manager's
        // other checks.
        PublicKeyTrustManager trustManager = new PublicKeyTrustManager(LoopbackServer.publicKey());
        // A CA of the JDK's own store, which the test trust store (localhost.p12) does not hold.
        KeyStore jdkStore = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
            "changeit".toCharArray());
        // The first alias's certificate, used alone as a one-link chain.
        X509Certificate untrusted = (X509Certificate)jdkStore.getCertificate(jdkStore.aliases().nextElement());

        try {
            // A null chain and an empty chain are both rejected as bad arguments, not as
            // certificate failures.
            trustManager.checkServerTrusted(null, "RSA");
            fail("null chain");
        } catch (IllegalArgumentException expected) {
        }
        try {
            trustManager.checkServerTrusted(new X509Certificate[0], "RSA");
            fail("empty chain");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The auth type is checked first: a type without RSA in it fails with its own message.
            trustManager.checkServerTrusted(new X509Certificate[] { untrusted }, "ECDHE_ECDSA");
            fail("auth type without RSA");
        } catch (CertificateException expected) {
            assertTrue(expected.getMessage().contains("AuthType is not RSA"));
        }
        try {
            // ECDHE_RSA passes the auth type check, so the failure comes from the chain itself.
            // The message lacks the pin text, which shows the check ends before any key
            // comparison.
            trustManager.checkServerTrusted(new X509Certificate[] { untrusted }, "ECDHE_RSA");
            fail("untrusted chain");
        } catch (CertificateException expected) {
            assertFalse(expected.getMessage().contains("Expected public key"));
        }
    }
}
