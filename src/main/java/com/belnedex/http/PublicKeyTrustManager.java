/*
 * Pins a server's RSA public key during the TLS handshake; HttpRequest installs it as the only
 * trust manager of an SSL context when pinning is on. checkServerTrusted first rejects a null or
 * empty chain and any auth type without "RSA". It then requires every platform default trust
 * manager to accept the chain, and only after that compares the leaf certificate's encoded public
 * key, as hex, with the pin given to the constructor.
 */
package com.belnedex.http;

import android.util.Log;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Public key pinning implemented as a trust manager.
 */
public final class PublicKeyTrustManager implements X509TrustManager {
    private final String _publicKey;

    PublicKeyTrustManager(String publicKey) {
        _publicKey = publicKey;
    }

    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
        throws CertificateException {

        // Verify the certificate.
        assert x509Certificates != null;
        if (x509Certificates == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        assert x509Certificates.length > 0;
        if (!(x509Certificates.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        // Verify the authentication type.
        Log.v("checkServerTrusted", "Auth type " + authType);
        assert authType != null && authType.contains("RSA");
        if (authType == null || !authType.contains("RSA")) {
            throw new CertificateException("checkServerTrusted: AuthType is not RSA");
        }

        // Run the standard trust managers on the chain first.
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            // A null key store makes the factory use the platform's default trusted roots; any
            // failure in these checks reaches the caller as a CertificateException.
            tmf.init((KeyStore)null);

            for (TrustManager trustManager : tmf.getTrustManagers()) {
                ((X509TrustManager) trustManager).checkServerTrusted(x509Certificates, "RSA");
            }
        }
        catch (Exception e){
            throw new CertificateException(e);
        }

        // Public key verification.
        RSAPublicKey serverPubKey = (RSAPublicKey) x509Certificates[0].getPublicKey();
        // The key's DER encoding, read as an unsigned number, becomes lowercase hex with no
        // leading zero digits; for example, the bytes 30 82 give "3082". The pin must be written
        // the same way, though its case does not matter.
        String encodedPublicKey = new BigInteger(1, serverPubKey.getEncoded()).toString(16);

        final boolean valid = _publicKey.equalsIgnoreCase(encodedPublicKey);
        assert valid;

        if(!valid) {
            throw new CertificateException("checkServerTrusted: Expected public key: " + _publicKey + ", got public key:" + encodedPublicKey);
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Client certificates are not checked.
    }

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
