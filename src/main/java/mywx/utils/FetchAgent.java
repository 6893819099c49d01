/*
 * Runs FetchRequests through a Fetcher handed to Threads, opening an HTTP GET or form POST via
 * InternetUtils according to the request's response type. The reply becomes a DOM Document,
 * Bitmap, token, locations object, label ID, raw stream or text, and is passed to the request's
 * FetchClient through onFetchSuccess, or a message through onFetchError. The FLAG_CANCEL bit is
 * checked before any network work and again once the response is back, so a request cancelled in
 * either window gets no callback. Exceptions are turned into generic error messages, and requests
 * slower than the threshold are logged.
 */
package mywx.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

public class FetchAgent {

	/**
	 * Milliseconds of wall-clock time in doWork above which a warning is logged; it never changes
	 * the result.
	 */
	public static final long SLOW_RESPONSE_THRESHOLD = 500;

	/**
	 * download data from network, and request result will
	 * call by method onFetchSuccess(FetchRequest rq, Object obj) or
	 * onFetchError(FetchRequest rq, String error)
	 */
	public void execute(FetchRequest rq) {
		// Wraps the request in a Fetcher and passes it to Threads; results reach the caller only
		// through the client callbacks, never a return value.
		Threads.getInstance().fetch(new Fetcher(rq));
	}

	private class Fetcher implements Runnable {

		/**
		 * When false, run skips the request entirely.
		 */
		public volatile boolean runnable = true;

		private FetchRequest rq;

		public Fetcher(FetchRequest request) {
			rq = request;
		}

		public void run() {
			if (runnable) {
				if (rq != null) {
					// Cancel check before any connection is opened.
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						doWork(rq);
					}
				}
			}
		}
	}

	/**
	 * Always returns null; every outcome is delivered through rq's FetchClient. Because the
	 * callbacks run inside the try, an exception thrown by a client's onFetchSuccess is caught
	 * below and the same client then also receives onFetchError.
	 */
	private HttpResponse doWork(FetchRequest rq) {
		long beganAt = System.currentTimeMillis();
		if (rq != null) {
			try {
				switch (rq.getResponseType()) {
				case FetchRequest.XMLRESPONSE:
					// parse data from xml
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setNamespaceAware(true);
					// Coalescing turns CDATA sections into text and merges them with adjacent text
					// nodes.
					factory.setCoalescing(true);
					// keep external entities out of network documents where the parser allows it
					try {
						// Parsers that reject these features throw, which is logged and parsing
						// goes on with the factory's defaults.
						factory.setFeature(
								"http://xml.org/sax/features/external-general-entities",
								false);
						factory.setFeature(
								"http://xml.org/sax/features/external-parameter-entities",
								false);
					} catch (ParserConfigurationException unsupported) {
						Log.w("fetch", "external entity features not supported");
					}
					DocumentBuilder builder = factory.newDocumentBuilder();
					HttpResponse ret = InternetUtils.OpenHttpConnection(
							rq.getUrl(), rq);
					// Second cancel check: a request cancelled while the HTTP call was in flight
					// is dropped without parsing or callback.
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						// A null ret makes getResponeEntity throw NullPointerException, which the
						// catch below reports as "Network communication error"; a non-200 status
						// gives null here and the error branch.
						InputStream in = getResponeEntity(ret);
						if (in != null) {
							Document dom;
							// The stream is closed even if parse throws; a parse exception then
							// reaches the general catch.
							try {
								dom = builder.parse(in);
							} finally {
								in.close();
							}
							// Normalizing merges adjacent text nodes so the client sees one text
							// node per run.
							dom.getDocumentElement().normalize();
							rq.getFetchClient().onFetchSuccess(rq, dom);
						} else {
							rq.getFetchClient().onFetchError(rq,
									"Unable to get data from network");
						}
					}
					break;

				case FetchRequest.IMGRESPONSE:
				// Both image types share the same decode path and error message.
				case FetchRequest.IMAGE_LENGEND:
					// parse data to image
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						InputStream in = getResponeEntity(ret);
						if (in != null) {
							Bitmap bitmap = BitmapFactory
									.decodeStream(new FlushedInputStream(in));
							in.close();
							rq.getFetchClient().onFetchSuccess(rq, bitmap);
						} else {
							rq.getFetchClient().onFetchError(rq,
									"Map overlay is not available for this location");
						}
					}
					break;

				case FetchRequest.JSON_RESPONSE:
					// parse data to token(String format)
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(),
							rq.getBody(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						// Unlike the GET branches, a null response is checked here and reported
						// with this branch's own message.
						if (ret != null
								&& ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String jsonData = EntityUtils.toString(ret
									.getEntity());
							// checkJSONData picks success or failure; on failure the server's
							// description text becomes the error message.
							if (JSONDataAnalytics.checkJSONData(jsonData)) {
								String token = JSONDataAnalytics
										.getJSONDataToken(jsonData);
								rq.getFetchClient().onFetchSuccess(rq, token);
							} else {
								rq.getFetchClient()
										.onFetchError(
												rq,
												JSONDataAnalytics
														.getJSONDataDescription(jsonData));
							}
						} else {
							rq.getFetchClient().onFetchError(rq,
									"Unable to get data over network");
						}
					}
					break;

				case FetchRequest.DOWNLOAD_LOCATIONS:
					// parse data to locations
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(),
							rq.getBody(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						if (ret != null
								&& ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String jsonData = EntityUtils.toString(ret
									.getEntity());
							if (JSONDataAnalytics.checkJSONData(jsonData)) {
								Object locations = JSONDataAnalytics
										.getJSONDataLocations(jsonData);
								rq.getFetchClient().onFetchSuccess(rq,
										locations);
							} else {
								rq.getFetchClient()
										.onFetchError(
												rq,
												JSONDataAnalytics
														.getJSONDataDescription(jsonData));
							}
						} else {
							rq.getFetchClient().onFetchError(rq,
									"Unable to get your locations over network");
						}
					}
					break;

				case FetchRequest.LOCATION_ADD_TO_SERVER:
					// parse data to label ID
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(),
							rq.getBody(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						if (ret != null
								&& ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String jsonData = EntityUtils.toString(ret
									.getEntity());
							if (JSONDataAnalytics.checkJSONData(jsonData)) {
								Object labelID = JSONDataAnalytics
										.getJSONDataLabelID(jsonData);
								rq.getFetchClient().onFetchSuccess(rq, labelID);
							} else {
								rq.getFetchClient()
										.onFetchError(
												rq,
												JSONDataAnalytics
														.getJSONDataDescription(jsonData));
							}
						} else {
							rq.getFetchClient().onFetchError(rq,
									"Unable to save your location");
						}
					}
					break;

				case FetchRequest.LOCATION_REMOVE_FROM_SERVER:
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(),
							rq.getBody(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						if (ret != null
								&& ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String jsonData = EntityUtils.toString(ret
									.getEntity());
							if (JSONDataAnalytics.checkJSONData(jsonData)) {
								// Removal reports success with a null payload; only the callback
								// matters.
								rq.getFetchClient().onFetchSuccess(rq, null);
							} else {
								rq.getFetchClient()
										.onFetchError(
												rq,
												JSONDataAnalytics
														.getJSONDataDescription(jsonData));
							}
						} else {
							rq.getFetchClient().onFetchError(rq,
									"Unable to remove your location");
						}
					}
					break;

				case FetchRequest.LOCAL_XML_RESPONSE:
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						InputStream in = getResponeEntity(ret);
						if (in != null) {
							// The open response stream is handed to the client unread, so the
							// client must read and close it.
							rq.getFetchClient().onFetchSuccess(rq, in);
						} else {
							rq.getFetchClient().onFetchError(rq,
									"Unable to complete location search");
						}
					}
					break;

				case FetchRequest.STREAM_RESPONSE:
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						// ret is not null-checked here; a null response throws and is reported as
						// "Network communication error".
						if (ret.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							rq.getFetchClient()
									.onFetchError(rq,
											"Unable to get storm cell data from network");
						} else {
							String stormData = EntityUtils.toString(ret
									.getEntity());
							rq.getFetchClient().onFetchSuccess(rq, stormData);
						}
					}
					break;

				// Types with no case, such as LIGHTING_XML_RESPONSE, open no connection and make
				// no callback.
				default:
					break;

				}
			} catch (NullPointerException nullp) {
				Log.e("fetch", "null pointer exception caught, ignored", nullp);
				rq.getFetchClient().onFetchError(rq,
						"Network communication error");
			} catch (OutOfMemoryError mem) {
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
				// reported.
				System.gc(); // Never a good thing, but we're desperate at this
								// point.
				Log.e("fetch", "out of memory", mem);
				rq.getFetchClient().onFetchError(rq,
						"Not enough memory for application");
			} catch (Exception e) {
				Log.e("fetch", "general exception", e);
				rq.getFetchClient().onFetchError(rq,
						"Unable to communicate over network");
			}

		}
		// Timing covers the whole call, including parsing and the client callbacks.
		long elapsed = System.currentTimeMillis() - beganAt;
		if (elapsed > SLOW_RESPONSE_THRESHOLD)
			Log.w("FetchAgent", "Slow response encountered:" + elapsed + "ms.");
		return null;
	}

	/**
	 * Returns the entity's content stream only for HTTP 200; any other status or an IOException
	 * gives null. A null response throws NullPointerException to the caller.
	 */
	private InputStream getResponeEntity(HttpResponse response) {
		try {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return response.getEntity().getContent();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		/**
		 * Loops until n bytes are skipped: when the wrapped skip returns 0, one byte is read to
		 * force progress, and end of stream stops the loop. For skip(100) at 40 bytes from the
		 * end, it returns 40.
		 */
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int bite = read();
					if (bite < 0)
						break;
					else
						bytesSkipped = 1;
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

}
