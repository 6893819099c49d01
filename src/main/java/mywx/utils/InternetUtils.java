/*
 * Builds a new DefaultHttpClient on each call and sends either a GET or a form-encoded POST,
 * recording the request object on the FetchRequest. Both methods log failures through LogUtils
 * with the request's token and through Log, and return null instead of throwing, so callers must
 * handle a null response. A null FetchRequest, or a null field map for the POST, still throws
 * because those are used outside the try blocks.
 */
package mywx.utils;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class InternetUtils {

	/**
	 * 45 000 ms, used both as connect timeout and as socket read timeout.
	 */
	private final static int TIMEOUT = 45 * 1000;

	public static HttpResponse OpenHttpConnection(String urlString, FetchRequest rq) {

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		DefaultHttpClient hc = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		// Stored before the call is executed, so other code holding rq can reach the in-flight
		// request.
		rq.httpRquest = get;

		HttpResponse response = null;
		try {
			get.setURI(new URI(urlString));
			// Any failure here, including a malformed URL, is logged and ends with a null
			// response.
			response = hc.execute(get);
		} catch (Exception e) {
			LogUtils.logSystemException(e, urlString, "OpenHttpConnection-simple", rq.getToken());
			Log.e("InternetUtils", "OpenHttpConnection-" + urlString, e);
		}
		return response;
	}

	public static HttpResponse OpenHttpConnection(String postUrl, Map<String, String> uploadContextMap, FetchRequest rq) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		DefaultHttpClient hc = new DefaultHttpClient(httpParameters);
		// Replaces a gzip-encoded entity with a decompressing wrapper, so callers reading the
		// entity get plain text.
		hc.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
				HttpEntity entity = response.getEntity();
				Header ceheader = entity == null ? null : entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					for (int i = 0; i < codecs.length; i++) {
						// Matching is case-insensitive, so "GZIP" also counts; returning after the
						// first match wraps the entity only once.
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(response.getEntity()));
							return;
						}
					}
				}
			}
		});

		HttpPost post = new HttpPost();
		rq.httpRquest = post;
		try {
			post.setURI(new URI(postUrl));
		} catch (URISyntaxException e) {
			LogUtils.logSystemException(e, postUrl, "OpenHttpConnection:setURI", rq.getToken());
			Log.e("InternetUtils", "OpenHttpConnection:setURI-" + postUrl, e);
			// A malformed URL returns null before any connection is opened.
			return null;
		}
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.setHeader("Accept-Encoding", "gzip,deflate");
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// Each map entry becomes one form field, in the map's iteration order.
		for (String key : uploadContextMap.keySet()) {
			nvps.add(new BasicNameValuePair(key, uploadContextMap.get(key)));
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			LogUtils.logSystemException(e, postUrl, "OpenHttpConnection:setEntity", rq.getToken());
			Log.e("InternetUtils", "OpenHttpConnection:setEntity-" + postUrl, e);
			return null;
		}
		HttpResponse response = null;
		try {
			response = hc.execute(post);
		} catch (Exception e) {
			// Network or protocol failures are logged and leave the response null.
			LogUtils.logSystemException(e, postUrl, "OpenHttpConnection:post", rq.getToken());
			Log.e("InternetUtils", "OpenHttpConnection:post-" + postUrl, e);
		}
		return response;
	}
}
