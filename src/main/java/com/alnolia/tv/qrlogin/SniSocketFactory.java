/*
 * Creates TLS sockets for Apache HttpClient from its own SSLContext, set up with the default key
 * and trust managers. Before layering TLS over an existing socket, it uses reflection to write the
 * requested host name into that socket's InetAddress. It then checks the name with the inherited
 * hostname verifier.
 */
package com.alnolia.tv.qrlogin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class SniSocketFactory extends SSLSocketFactory {
	  SSLContext sslContext = SSLContext.getInstance("TLS");

	  public SniSocketFactory(KeyStore truststore)
    throws NoSuchAlgorithmException, KeyManagementException,
    KeyStoreException, UnrecoverableKeyException {
	    super(truststore);
	
	    // Null managers make the context use the platform default key and trust managers.
	    sslContext.init(null, null, new SecureRandom());
	  }
	
	  @Override
	  public Socket createSocket(Socket socket, String host, int port,
	      boolean autoClose) throws IOException {
	    // 将目标主机名写入 InetAddress，供 SSL 握手使用
	    try {
	      Field field = InetAddress.class
	          .getDeclaredField("hostName");
	      field.setAccessible(true);
	      field.set(socket.getInetAddress(), host);
	    } catch (Exception ignored) {
	    }
	    SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
	        autoClose);
	    // Throws if the negotiated certificate does not match host, so a socket is only returned
	    // after the check passes.
	    getHostnameVerifier().verify(host, sslSocket);
	    return sslSocket;
	  }
	
	  @Override
	  public Socket createSocket() throws IOException {
	    return sslContext.getSocketFactory().createSocket();
	  }
}
