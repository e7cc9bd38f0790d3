/*
 * Sends one HTTP POST per task and hands the outcome back through shared fields in AsyGlobalInfo
 * rather than a return value. postRequest posts the body with the session id and cookie headers
 * and stores a non-empty response in netResult. On an empty response or a failure it clears
 * currentHttpTask, which is what callers polling those fields wait on. The JSESSIONID cookie from
 * the reply is then saved so the next request sends it.
 */
package com.valbedor.facekey.other;

import com.valbedor.mobilepayment.global.AsyGlobalInfo;
import com.valbedor.mobilepayment.utils.LogUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpPostTask extends AbstractTask {
	private String url;
	private String content;

	public HttpPostTask(TaskListener listener, String url, String content) {
		super(listener);
		this.url = url;
		this.content = content;
		this.completed = false;
	}

	public Integer postRequest() throws KeyStoreException,  NoSuchAlgorithmException, CertificateException, IOException, KeyManagementException, UnrecoverableKeyException {
		// Cleared first so a poller cannot take the previous request's response as this one's.
		AsyGlobalInfo.netResult = null;
		KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty key store, which is handed to KeyStoreSocketFactory
		// for the https scheme.
		trustStore.load(null, null);


		SSLSocketFactory sf = new KeyStoreSocketFactory(trustStore);
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sf, 443));

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

		HttpClient httpClient = new DefaultHttpClient(ccm, params);
		// Connect timeout is 90 * 1000 = 90,000 ms, read timeout is 100 * 10000 = 1,000,000 ms,
		// and the socket buffer is 4 KB.
		httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 90 * 1000);
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 100 * 10000);
		httpClient.getParams().setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, 4 * 1024);

		HttpPost httpPost=new HttpPost(url.trim());
		httpPost.setHeader("sessionId", AsyGlobalInfo.sessionID);
		httpPost.setHeader("cookie", AsyGlobalInfo.cookie);

		 BodyWriter entity = new BodyWriter();
		 entity.body=content;
		 entity.charset = "utf-8";
		 httpPost.setEntity(new EntityTemplate(entity)); 

		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String respContent = null;
		try {
			respContent = httpClient.execute(httpPost, responseHandler);
			LogUtils.i("HttpTask respContent=[" + respContent + "]");
			// An empty or null body counts as failure. Clearing currentHttpTask lets a polling
			// caller stop waiting at once instead of running out its poll count.
			if (respContent == null || respContent.equals("")) {
				AsyGlobalInfo.netResult = null;
				AsyGlobalInfo.currentHttpTask = null;
			} else {
				AsyGlobalInfo.netResult = respContent;
			}
		} catch (Exception e) {
			// Network errors and HTTP status 300 or above, which BasicResponseHandler throws for,
			// end the same way as an empty response.
			AsyGlobalInfo.netResult = null;
			AsyGlobalInfo.currentHttpTask = null;
			e.printStackTrace();
		}

		// keep the session cookie for later requests
		List<Cookie> cookies = ((AbstractHttpClient) httpClient).getCookieStore().getCookies(); 
		for(int i=0;i<cookies.size();i++){ 
		     if("JSESSIONID".equals(cookies.get(i).getName())){
		    	 AsyGlobalInfo.cookie = "JSESSIONID" + "=" + cookies.get(i).getValue();
		    	 break;
		     }
		 }
		// This is 0 on every path that returns; the real result travels through
		// AsyGlobalInfo.netResult. Exceptions thrown before execute, such as during key store
		// setup, propagate to call and leave currentHttpTask set, so pollers wait out their full
		// limit.
		return 0;
	}

	@Override
	public Object doWork() throws Exception {
		return postRequest();
	}

	/**
	 * EntityTemplate calls this when the client sends the request, to write the body string.
	 */
	class BodyWriter  implements ContentProducer {
         public BodyWriter() { }
         public String charset;
         public String body;
         @Override
         public void writeTo(OutputStream out) throws IOException {
        	 OutputStream outstream = new DataOutputStream(out);

			 // String.getBytes() here encodes with the platform default charset.
			 outstream.write(body.getBytes());
             outstream.flush();

         }
     }
}
