/*
 * Shows a fixed news page, whose URL comes from a string resource, in a WebView with a progress
 * dialog during loading. onStart builds and shows a dialog and then loads the page. onResume
 * registers this page with the main tab activity's menu handling. The refresh menu item repeats
 * the load.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.MyWxWebClient;

public class NewsPage extends BaseWebActivity  {

	private WebView mWebView = null;
	private MyWxWebClient client;

	private AlertDialog mDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weather_news);

		mWebView = (WebView) NewsPage.this.findViewById(R.id.weather_news);	
		client = new MyWxWebClient(this);
		// Network availability is set once, from the client's connectivity check at creation.
		mWebView.setNetworkAvailable(client.isConnected());
		mWebView.setWebViewClient(client);	
	}

	public void onStart() {
		super.onStart();

		initDialog();
		client.setDialog(mDialog);
		mDialog.show();
		refreshData();
	}
	
	public void onResume() {
		super.onResume();
		// Registers again on every resume, so the main tab activity routes menu clicks to this
		// page while it is in front.
		MyWxMobileApp.getInstance(getApplicationContext()).mMainTabActivity.setMenuClickListener(this, MainTabActivity.CURRENT_ACTIVITY_TYPE);
	}
	
	private void initDialog() {
		mDialog = MyWxMobileApp.getProgressTipsDialog(NewsPage.this);
		mDialog.setTitle(R.string.title_news);
		mDialog.setMessage(getString(R.string.wait));
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		return true;
	}

	@Override
    public void onItemClick(MenuItem item) {
    		switch (item.getItemId()) {
    		case R.id.refresh:
    			refreshData();
    			break;
    		default:
    			super.onItemClick(item);
    			break;
    		}
    }

	private void refreshData() {	
		if (mWebView != null) {
			// Each load builds a new dialog and hands it to the client before showing it.
			initDialog();
			client.setDialog(mDialog);
			mDialog.show();
			
			String url = getString(R.string.URL_news_web);
			// The resource URL is loaded only when the client does not take it itself.
			if (!client.shouldOverrideUrlLoading(mWebView, url)) {
				mWebView.loadUrl(url);
			}
			
		}
	}
	
	@Override
	protected int getPageIndex() {
	    return Config.Page.NEWS_INDEX;
	}
}
