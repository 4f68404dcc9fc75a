/*
 * Supplies TLS pieces backed by platform defaults: the default hostname verifier, and a socket
 * factory whose trust managers come from the default TrustManagerFactory.
 */
package app.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public abstract class SslUtils {
    /**
     * 返回系统默认的 {@link HostnameVerifier}。
     *
     * @return {@link HostnameVerifier} 实例。
     */
    public static HostnameVerifier createHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
    /**
     * 生成一个使用系统默认信任证书的 {@link javax.net.ssl.SSLSocketFactory}。
     *
     * @return 生成的 {@link javax.net.ssl.SSLSocketFactory} 实例。
     */
    public static SSLSocketFactory createSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, createTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure from getInstance or init is rethrown unchecked, so callers need no
            // checked exception handling.
            throw new RuntimeException(e);
        }
    }

    private static TrustManager[] createTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trusted certificate
        // authorities.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}
