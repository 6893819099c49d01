/*
 * Alert dialog explaining why to register: it loads the bundled loginFAQ.html page into its web
 * view and closes when its OK button is tapped.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * FAQDialog shows the login questions and answers page in a web view.
 */
public class FAQDialog extends AlertDialog {
	
	public FAQDialog(Context context) {
		super(context, R.style.Theme_ProgressDialog);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.q_and_a, null);
		setView(view);
		setTitle(R.string.why_register);
		Button okBtn = (Button) view.findViewById(R.id.ok_button);
		if (okBtn != null) {
			okBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		WebView web = (WebView) view.findViewById(R.id.faq_webview);
		if(web != null) {
			web.loadUrl("file:///android_asset/loginFAQ.html");
		}
		setIcon(R.drawable.icon);
		// The view, title and icon are set before the superclass onCreate, so the dialog is built
		// with them.
		super.onCreate(savedInstanceState);
	}
}
