/*
 * Provides a trust manager and a hostname verifier that pass every check straight to the platform
 * defaults. The trust manager is taken from the default TrustManagerFactory built on the system
 * key store. The verifier is the HttpsURLConnection default. Certificate failures are rethrown
 * unchanged through sneakyThrow, even though the interface methods here declare no checked
 * exceptions.
 */
package com.alnolia.tv.qrlogin;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslHelpers {
	public static final class AcceptAllTrustManager implements X509TrustManager {
	    /**
	     * Resolved once per instance when it is constructed; this throws IllegalStateException if
	     * no X509 manager exists.
	     */
	    private final X509TrustManager platformTrustManager = platformTrustManager();

	    public void checkClientTrusted(X509Certificate[] chain, String authType) {
	      try {
	        platformTrustManager.checkClientTrusted(chain, authType);
	      } catch (CertificateException e) {
	        // The original CertificateException reaches the caller; the throw keyword only
	        // satisfies the compiler, because sneakyThrow never returns.
	        throw SslHelpers.<RuntimeException>sneakyThrow(e);
	      }
	    }

	    public void checkServerTrusted(X509Certificate[] chain, String authType) {
	      try {
	        platformTrustManager.checkServerTrusted(chain, authType);
	      } catch (CertificateException e) {
	        throw SslHelpers.<RuntimeException>sneakyThrow(e);
	      }
	    }

	    public X509Certificate[] getAcceptedIssuers() {
	      return platformTrustManager.getAcceptedIssuers();
	    }
	  }
	
	public static final class AllowAllHostnameVerifier implements HostnameVerifier {
	
	    public boolean verify(String hostname, SSLSession session) {
	      // The default is looked up on each call, so a later change to the default verifier is
	      // picked up.
	      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	    }
	  }

	private static X509TrustManager platformTrustManager() {
	    try {
	      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	      // A null KeyStore makes the factory use the system's default CA certificates.
	      factory.init((KeyStore) null);
	      for (TrustManager tm : factory.getTrustManagers()) {
	        if (tm instanceof X509TrustManager) {
	          return (X509TrustManager) tm;
	        }
	      }
	    } catch (GeneralSecurityException e) {
	      throw new IllegalStateException(e);
	    }
	    // This is reached only when the factory returns no X509TrustManager at all.
	    throw new IllegalStateException("No X509TrustManager available");
	  }

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
	    // The cast to T is erased and unchecked, so no ClassCastException occurs, and the checked
	    // exception is thrown as it stands.
	    throw (T) t;
	  }
}
