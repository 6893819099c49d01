/*
 * Shows replacement HTML pages in a WebView when the device is offline or a load fails, and closes
 * a progress dialog when loading ends. Connectivity is sampled only when the client is built and
 * when setDialog is called, so isConnected reflects the last sample, not the live state. setDialog
 * must be called before any page finishes or fails, because both callbacks dismiss mDialog.
 */
package mywx.data.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWxWebClient extends WebViewClient
{
	private static final String DEFAULT_OFFLINE_HTML = "<html> "
			+ "\n<head> " + "\n<title>No network connection</title> "
			+ "\n</head> "
			+ "\n<body bgcolor=\"#FFFFFF\"> "
			+ "\nNo network connection available. "
			+ "\n<br>Please retry once you have a signal. " + "\n</body> "
			+ "\n</html>";

	private static final String DEFAULT_TIMEOUT_HTML = "<html> "
			+ "\n<head> " + "\n<title>Timeout</title> "
			+ "\n</head> "
			+ "\n<body bgcolor=\"#FFFFFF\"> "
			+ "\nRequest timed out. "
			+ "\n<br>Timeout may be due to low network signal or loss of connection. Please use menu -> refresh to re-try. " + "\n</body> "
			+ "\n</html>";

	private boolean isConnected;

	private String offlineHTML;

	private String timeoutHTML;

	private AlertDialog mDialog;

	public MyWxWebClient(Context context)
	{
		this(DEFAULT_OFFLINE_HTML, DEFAULT_TIMEOUT_HTML, context);
	}

	public MyWxWebClient(String offlineHTML, String timeoutHTML, Context context)
	{
		this.offlineHTML = offlineHTML;
		this.timeoutHTML = timeoutHTML;
		updateConnectionStatus(context);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean overridden = false;
		// When offline, the requested URL is never fetched: the stored page is loaded instead, and
		// returning true tells the WebView the URL was handled.
		if (!isConnected)
		{
			view.loadDataWithBaseURL(null, offlineHTML, "text/html", "UTF-8",
					null);
			overridden = true;
		}
		return overridden;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl)
	{
		// stopLoading runs first in both branches so the failed load is halted before its
		// replacement page loads. Timeouts get the fixed page; every other code gets a page built
		// from the code and description.
		switch (errorCode)
		{
		case ERROR_TIMEOUT:
			view.stopLoading();
			view.loadDataWithBaseURL(null, timeoutHTML, "text/html", "UTF-8",
					null);
			break;
		default:
			view.stopLoading();
			StringBuilder out = new StringBuilder();
			out.append("<html>");
			out.append("<head>").append("<title>Error</title>")
					.append("</head>");
			out.append("<body bgcolor=\"#FFFFFF\"> ");
			out.append("An unexpected error has occurred while getting your data:");
			out.append("<br>");
			out.append(errorCode).append(" ").append(description);
			out.append("</body>");
			out.append("</html>");
			view.loadDataWithBaseURL(null, out.toString(), "text/html", "UTF-8",
					null);
			break;
		}
		mDialog.dismiss();
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		mDialog.dismiss();
		super.onPageFinished(view, url);
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public AlertDialog getDialog()
	{
		return mDialog;
	}

	public void setDialog(AlertDialog mDialog)
	{
		this.mDialog = mDialog;
		// Takes a new connectivity sample through the dialog's context, so a client reused with a
		// new dialog sees the current state.
		updateConnectionStatus(mDialog.getContext());

	}

	private void updateConnectionStatus(final Context context)
	{
		isConnected = checkInternetConnection(context);
	}

	public boolean checkInternetConnection(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// All three checks must pass; a null active network means there is no connection.
		return cm.getActiveNetworkInfo() != null 
				&& cm.getActiveNetworkInfo().isAvailable() 
				&& cm.getActiveNetworkInfo().isConnected();
	}

}
