/*
 * Sends one text body to a URL by HTTP POST and reads the reply, as a Runnable meant to run off
 * the caller's thread. The constructor stores the target and body; run opens the connection,
 * writes the body as UTF-8, then reads the response line by line.
 */
package mywx.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class LogServicePost implements Runnable {

	private String url;
	private String postData;

	public LogServicePost(String url, String postData) {
		this.url = url;
		this.postData = postData;
	}

	/**
	 * IOExceptions are logged as warnings and not rethrown, so a failed post ends quietly inside
	 * whichever thread pool runs it.
	 */
	public void run() {
		try {
			executeCall();
		} catch (IOException e) {
			Log.w("LogServicePost", "unable to communicate with logservice", e);
		}
	}

	protected void executeCall() throws IOException {
		URLConnection conn = getConnection();
		OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
		wr.write(postData);
		wr.flush();
		// The writer is closed before the input stream is opened, so the full body is sent before
		// the response is requested.
		closeQuietly(wr);

		BufferedReader rd = null;
		StringBuilder result = new StringBuilder();
		try {
			rd = readFromConnection(conn);
			// Line breaks are dropped, because each line is appended to result without a
			// separator.
			String line = rd.readLine();
			while(line != null) {
				result.append(line);
				line = rd.readLine();
			}
		} finally {
			closeQuietly(rd);
		}
	}

	private void closeQuietly(Reader rd) {
		if (rd != null) {
			try {
				rd.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private void closeQuietly(Writer wr) {
		if (wr != null) {
			try {
				wr.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private BufferedReader readFromConnection(URLConnection conn) throws IOException {
		return new BufferedReader(new InputStreamReader(conn.getInputStream()));
	}

	/**
	 * Configures a POST that sends a body and reads a reply, without using cached responses.
	 */
	private HttpURLConnection getConnection() throws IOException {
		URL url = new URL(this.url);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		return conn;
	}

}
