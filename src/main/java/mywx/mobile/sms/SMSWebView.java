/*
 * Loads an SMS sign-up page into a WebView, with the app's session token and the device's
 * normalized phone number as query parameters. A progress dialog shows while the page loads and is
 * dismissed by the WebViewClient when a page finishes. Tapping the back view finishes the
 * activity.
 */
package mywx.mobile.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mywx.data.utils.MyWxMobileApp;
import mywx.mobile.R;

public class SMSWebView extends Activity {
	private static final String SESSION = "sessiontoken=";

	private static final String PHONENUM = "phonenumber=";

	private AlertDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNum = tm.getLine1Number();
		// Keeps only the last 10 characters of a longer line number; a 12-character value loses
		// its first two characters, while shorter values pass through unchanged.
		if(null != phoneNum && phoneNum.length() >= 10){
			phoneNum = phoneNum.substring(phoneNum.length() - 10);
		}
		StringBuilder num = new StringBuilder();
		// A null or empty number leaves num empty, so the URL still carries the phone parameter
		// with no value.
		if (!(null == phoneNum || "".equals(phoneNum))) {
			// The country prefix and code are prepended unless the number already starts with
			// them.
			if (!phoneNum.startsWith(getString(R.string.country_prefix) + getString(R.string.am_country_code))) {
				num.append(getString(R.string.country_prefix)).append(getString(R.string.am_country_code)).append(phoneNum);
			} else {
				num.append(phoneNum);
			}
		}

		String baseUrl = getString(R.string.URL_sms_signup);
		StringBuilder url = new StringBuilder(baseUrl);
		url.append("?").append(SESSION).append(MyWxMobileApp.getInstance(getApplicationContext()).token).append("&").append(PHONENUM).append(num.toString());
		WebView webView = (WebView) findViewById(R.id.webview);
		View backView = findViewById(R.id.back_layout);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// mDialog is assigned later in onCreate; this relies on no page finishing before
				// initDialog has run.
				mDialog.dismiss();
			}
		});
		if (null != url)
			webView.loadUrl(url.toString());
		
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The dialog is built and shown after loadUrl has been called.
		initDialog();
		mDialog.show();
	}
	
	private void initDialog(){
		mDialog = MyWxMobileApp.getProgressTipsDialog(this);
		mDialog.setTitle(R.string.title_sms);
		mDialog.setMessage(getString(R.string.wait));
	}

	

}
