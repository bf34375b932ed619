/*
 * Runs a QR-code sign-in against one HTTPS host. loginByQrCode asks for a uuid, downloads that
 * uuid's QR image, then polls an auth endpoint, posting each stage to the caller's Handler as a
 * Message whose what field marks the stage. Progress lives in the static loginState and errorCode,
 * which every caller shares; errorCode is never cleared. fetchText makes the polling requests
 * through an HttpClient kept in static fields, so cancelAuth, called from another thread, can
 * abort a pending poll. deleteUuid tells the server to drop a uuid on a background thread.
 */
package com.alnolia.tv.qrlogin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.util.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class QrLoginClient {
	private static Logger log = Logger.getLogger(QrLoginClient.class);

    private static String qrHost = "qrcode.service.example";
    
	/**
	 * Last failure code, 5 to 8, sent as Message.what when a run ends in FAILED; loginByQrCode
	 * writes it and never resets it.
	 */
	public static int errorCode = 0;
	
	/**
	 * States loginByQrCode passes through. FAILED may be overwritten by a later poll, while
	 * FINAL_FAILED is set only when the uuid request is refused.
	 */
	public enum LoginState {
		GETTING_UUID,
		GOT_UUID,
		FETCHING_PNG,
		GOT_PNG,
		CHECKING_AUTH,
		SCANNED,
		LOGINED,
		FAILED, //一次失败
		FINAL_FAILED
	}
	
	public static LoginState loginState = LoginState.GETTING_UUID;
	
	/**
	 * Held statically while fetchText runs a request, so cancelAuth can reach it; each fetchText
	 * call replaces them.
	 */
	private static HttpGet authGet = null;
	private static HttpClient authHttpClient = null;
	private static HttpsURLConnection authConnection = null;
	
	/**
	 * Aborts the pending GET and shuts down its connection manager, which makes a blocked execute
	 * in fetchText fail with an exception. Each field is nulled after closing, so a second call
	 * does nothing. Errors while closing are printed and ignored.
	 */
	public static void cancelAuth() {
		if (authConnection!=null) {
			try {
				log.debug("stop auth http connection.");
				authConnection.disconnect();
				authConnection = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (authGet!=null) {
			try {
				log.debug("stop auth http get.");
				authGet.abort();
				authGet = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (authHttpClient!=null) {
			try {
				log.debug("stop auth http httpClient.");
				authHttpClient.getConnectionManager().shutdown();
				authHttpClient = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Issues one GET and returns the body with line breaks removed, since lines are concatenated
     * as read; an empty body gives "". Any failure, checked or not, propagates unwrapped through
     * sneakyThrow, so callers must catch Exception rather than a declared type.
     */
    public static String fetchText(String auth_url) {
    	String text = "";
        
    	// 用于获取SSL验证
        SSLContext sslContext = null;
	   	try {
	      	sslContext = SSLContext.getInstance("SSL");

	       	sslContext.init(null, null, new SecureRandom());
			
			//HttpClient配置
			// 不记录查询参数（可能含会话信息）
			int queryIndex = auth_url.indexOf('?');
			log.debug("auth_url:"+(queryIndex < 0 ? auth_url : auth_url.substring(0, queryIndex)));
	    	// GBK is used both as the request content charset and to decode the response body.
	    	String charset = "GBK"; // charset进行配置
	       	
		    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		    // Loading with null creates an empty key store, which is handed to SniSocketFactory
		    // for the https scheme.
		    trustStore.load(null, null);
	
		    SniSocketFactory sslFactory = new SniSocketFactory(trustStore);
		    sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		    BasicHttpParams params = new BasicHttpParams();
	
		    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, charset);
		    HttpProtocolParams.setUseExpectContinue(params, true);
	
		    // 60*60*1000 ms is one hour to get a pooled connection and to connect; a socket
		    // timeout of 0 means reads wait without limit, so only cancelAuth or the server ends a
		    // stalled poll.
		    ConnManagerParams.setTimeout(params, 60*60*1000);
		    HttpConnectionParams.setConnectionTimeout(params, 60*60*1000);
		    HttpConnectionParams.setSoTimeout(params, 0);
	
		    SchemeRegistry schReg = new SchemeRegistry();
		    schReg.register( new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    schReg.register( new Scheme("https", sslFactory, 443));
		    ThreadSafeClientConnManager conman = new ThreadSafeClientConnManager(params, schReg);
	
		    // Stored in the static fields before execute so that cancelAuth can reach this request
		    // while it blocks.
		    authHttpClient = new DefaultHttpClient(conman, params);
	    	
		    authGet = new HttpGet(auth_url);
		    
		    //提交数据并获取结果
		    HttpResponse hc_sp = authHttpClient.execute(authGet);
		    HttpEntity ent = hc_sp.getEntity();
		    InputStream is = ent.getContent();
		    InputStreamReader isr = new InputStreamReader(is, charset);
		    BufferedReader reader = new BufferedReader(isr);
		    String line;
		    
		    while ((line = reader.readLine()) != null) {
		    	log.info("read line, length:"+line.length());
		    	text += line;
		    }
		    log.debug("result length:"+text.length());
		    
	    } catch (Throwable t) {
	      // 异常原样抛出，不做包装
	      throw QrLoginClient.<RuntimeException>sneakyThrow(t);
	    }
	    
	    return text;
    }

	/**
	 * Casts to the caller-chosen T so a checked Throwable can be thrown without a throws clause;
	 * it always throws, and the return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

    /**
     * 通知服务端删除二维码 uuid
     */
	public static void deleteUuid(final String uuid, final long userId, final String sessionId) {
		  // Runs on a new thread so the caller does not wait; the result is only logged, and
		  // Exceptions from building the URL, from fetchText or from JSON parsing are printed and
		  // dropped.
		  new Thread() {

    	       @Override
    	       public void run() {
    	    	   
    	    	    String host = qrHost;
    	    	    String serv_name = "/qrservice/delqr";
    	    	   
	    			URL url;
	    			try {
		    			List<NameValuePair> param=new LinkedList<NameValuePair>();
		    		    param.add(new BasicNameValuePair("request", "delqr"));
		    		    param.add(new BasicNameValuePair("userid", Long.toString(userId)));
		    		    param.add(new BasicNameValuePair("sessionid", sessionId));
		    		    param.add(new BasicNameValuePair("uuid", uuid));
		    			String str=URLEncodedUtils.format(param, "UTF-8");
		    			String strurl = "https://"+host+serv_name;
		    		    url = new URL(strurl+"?"+str);
		    			
		    			// Logs the URL without its query, which carries userid and sessionid.
		    			log.info("del uuid url:"+strurl);
		    				
		    			String res = fetchText(url.toString());
		    			
		    			JSONObject jsonobj = new JSONObject(res);
		    			int ret = jsonobj.getInt("ret");
		    			// The server's JSON ret field uses HTTP-style codes, 200 meaning success.
		    			if (ret == HttpStatus.SC_OK) {
		    				log.info("ret:"+ret+", deleted uuid:"+uuid+" succeed.");
		    			} else {
		    				log.info("ret:"+ret+", deleted uuid:"+uuid+" failed.");
		    			}
	    		    
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		} 
    		  
    	       }
		  }.start();

	}
	
	/**
	 * 二维码登录操作 
	 * @param context
	 * @param handler
	 */
	public static void loginByQrCode(Context context, Handler handler){
		// Network I/O happens on the calling thread. Results go to handler as what 1 with the
		// uuid, 2 with the Bitmap, 3 when scanned, 4 with the authinfo JSON, 8 when the uuid is
		// refused, and the final errorCode when polling ends FAILED.
		URLConnection con;
		
		// 用于获取SSL验证
		SSLContext sslContext = null;
	   	try {
	      	sslContext = SSLContext.getInstance("SSL");

	       	// Null key and trust managers make init use the platform defaults; this context's
	       	// socket factory serves the uuid and image requests.
	       	sslContext.init(null, null, new SecureRandom());
	       	
	    	String host = qrHost;
	    	String serv_name = "/qrservice/genqrcode";
	    	List<NameValuePair> param=new LinkedList<NameValuePair>();
	    	
	    		param.add(new BasicNameValuePair("bid", String.valueOf(43)));
	    		param.add(new BasicNameValuePair("fid", "1"));
	    		param.add(new BasicNameValuePair("version", AppUtils.getVersionName(context)));
	    		param.add(new BasicNameValuePair("devid",AppUtils.getDeviceId(context)));
	        
	    	String str=URLEncodedUtils.format(param, "UTF-8");
	    	String strurl = "https://"+host+serv_name;
		    URL url = new URL(strurl+"?"+str);
		    
			log.info(strurl+"?"+str);
			
			con = url.openConnection();
			
			// The cast holds because the URL scheme is https, for which openConnection returns an
			// HttpsURLConnection.
			HttpsURLConnection httpsConn = (HttpsURLConnection) con;
			httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
			
			con.connect();
			
			loginState = LoginState.GETTING_UUID;
			String uuid = "";
			BufferedReader reader=new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line="";
			String res="";
			// Blank lines are skipped and the others joined without separators, so the JSON must
			// not depend on line breaks.
			while((line=reader.readLine())!=null){
				if(!line.trim().equals("")){//解析数据
					log.info("read:" + line);
					res += new String(line);    				
				}
				
			}
			
			JSONObject jsonobj = new JSONObject(res);
			int ret = jsonobj.getInt("ret");
			if (ret == HttpStatus.SC_OK) {
				uuid = jsonobj.getString("uuid");
				log.info("ret:"+ret+", uuid:"+uuid);
			} else {
				// Refusal of the uuid is terminal: FINAL_FAILED is not FAILED, so the finally
				// block sends nothing more after the what 8 message.
				loginState = LoginState.FINAL_FAILED;
				
				Message msg=new Message();
				msg.what = 8;
				handler.sendMessage(msg);
				
				return;
			}
			
			loginState = LoginState.GOT_UUID;
			
			Message msg=new Message();
			msg.what = 1;
			msg.obj = uuid;
			handler.sendMessage(msg);
			
			// 获取BitMap
			String strPicurl = "https://"+host+"/qrservice/img/"+uuid;
			
			URL picurl = new URL(strPicurl);
			log.info("create bitmap https");
			
			loginState = LoginState.FETCHING_PNG;
			
			HttpsURLConnection urlConn = (HttpsURLConnection) picurl.openConnection();
		    urlConn.setSSLSocketFactory(sslContext.getSocketFactory());
		    urlConn.setConnectTimeout(10*1000);
		    urlConn.setDoInput(true);
			
		    InputStream is = urlConn.getInputStream();
		    // decodeStream returns null if the bytes are not a decodable image, and that null is
		    // still sent as msg.obj.
		    Bitmap bm = BitmapFactory.decodeStream(is);
			
			msg=new Message();
			msg.what = 2;
			msg.obj = bm;
			handler.sendMessage(msg);
			
			loginState = LoginState.GOT_PNG;
			
			//检测扫描登录结果
			String auth_url = "https://"+host+"/qrservice/isauth?uuid="+uuid;
			int max_auth_retry = 5;
			ret = 0;
			// The post-decrement allows at most five polls: the count is tested at 5, 4, 3, 2 and
			// 1, and the loop stops at 0. An empty reply still uses up one poll through continue.
			while (ret != HttpStatus.SC_OK && max_auth_retry-->0) {
				String auth_json = fetchText(auth_url);
				if (auth_json==null || auth_json.equals("")) { 
					continue;
				}
				JSONObject ainfo_obj = new JSONObject(auth_json);
				ret = ainfo_obj.getInt("ret");
				
				if (ret == HttpStatus.SC_OK) {
					loginState = LoginState.LOGINED;
					JSONObject authinfo_obj = ainfo_obj.getJSONObject("authinfo");
					msg=new Message();
					msg.what = 4;
					msg.obj = authinfo_obj;
					handler.sendMessage(msg);
					return;
				} else if (ret == 201) {
					loginState = LoginState.SCANNED;
					log.info("login scanned");
					
					msg=new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				} else if (ret == 401) {
					loginState = LoginState.FAILED;
					errorCode = 5;
					log.info("auth failed");
				} else if (ret == 402) {
					loginState = LoginState.FAILED;
					errorCode = 6;
					log.info("uuid not existed");
				} else if (ret == 403) {
					loginState = LoginState.FAILED;
					errorCode = 7;
					log.info("param error");
				} else if (ret == 500) {
					loginState = LoginState.FAILED;
					errorCode = 8;
					log.info("internal error");
				}
			}
			// The polls ran out without a login: a failure the caller is told of.
			if (loginState != LoginState.FAILED) {
				loginState = LoginState.FAILED;
				errorCode = 8;
			}
		} catch (ConnectException e){
			errorCode = 8;
			System.out.println("ConnectException");
			System.out.println(e);
			e.printStackTrace();
		} catch (IOException e){
			errorCode = 8;
			System.out.println("IOException");
			System.out.println(e);
			e.printStackTrace();		
		} catch(Exception e){
			errorCode = 8;
			System.out.println("IOException");
			System.out.println(e);
			e.printStackTrace();
		} finally {
			
			// Success (LOGINED) and FINAL_FAILED return without this message. A FAILED run sends
			// errorCode as what with no obj, e.g. 5 after ret 401 on the last poll.
			if (loginState == null || loginState == LoginState.FAILED) {
				Message msg=new Message();
				msg.what = errorCode;
				handler.sendMessage(msg);
				log.info("qrserver login end");
			}
		}
	}

}
