/*
 * Shows a ten-day forecast page for the app's selected location inside a WebView. onCreate sets up
 * the layout, the back button and the web client. Each onResume builds a fresh progress dialog,
 * fills in the coordinate and label text, and reloads the page. The refresh menu item runs the
 * same reload. Before each load the dialog is handed to the web client, and the URL is loaded
 * directly only when the client declines to override it.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.MyWxWebClient;
import mywx.utils.LogUtils;

public class NDays10Activity extends BaseWebActivity  {

	private WebView mWebView = null;
	private MyWxWebClient client;
	private MyWxMobileApp gAppInstance;

	private TextView mGPSInfo;
	private TextView mLabel;
	private AlertDialog mDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.nday10);
		// App-wide instance that holds the tab host, the selected location, the unit setting and
		// the session token read below.
		gAppInstance = MyWxMobileApp.getInstance(getApplicationContext());
		
		View btBack = this.findViewById(R.id.back_layout);
		
		if (btBack != null) {
			btBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Going back switches the shared tab host to the current-conditions page
					// rather than finishing this activity.
					gAppInstance.mMainTabHost.setCurrentTab(Config.Page.CURRENT_INDEX);
				}
			});
		}

		mGPSInfo = (TextView) NDays10Activity.this.findViewById(R.id.gpsforecast);
		mLabel = (TextView) NDays10Activity.this.findViewById(R.id.label);
		mWebView = (WebView) NDays10Activity.this.findViewById(R.id.ndayforecast);
		
		client = new MyWxWebClient(this);
		// Network availability is taken once at creation from the client's check and is not
		// updated on later resumes.
		mWebView.setNetworkAvailable(client.isConnected());
		mWebView.setWebViewClient(client);
	}

	public void onResume() {
		super.onResume();
		gAppInstance.mMainTabActivity.setMenuClickListener(this, MainTabActivity.CURRENT_ACTIVITY_TYPE);
		
		// A new dialog is built on every resume, so refreshData gives the client this resume's
		// dialog.
		initDialog();
		mWebView.clearView();
        if (Config.showForecastAttribution && gAppInstance.getSelectedLocation() != null) {
            String format = getString(R.string.days_gpsforecast);
            // Lat and lon are stored as text and parsed here for the format string. Non-numeric
            // text is logged with the raw values and clears the line, so the resume still
            // completes.
            try {
            	mGPSInfo.setText(String.format(format, 
    					Float.parseFloat(gAppInstance.getSelectedLocation().lat),
    					Float.parseFloat(gAppInstance.getSelectedLocation().lon)));
            } catch (NumberFormatException e) {
                LogUtils.logSystemException(e, "bad lat/lon, Ndays10", gAppInstance.getSelectedLocation().lat + "/" + gAppInstance.getSelectedLocation().lon, gAppInstance.token);
                mGPSInfo.setText("");
           }
        }

		if (mLabel != null) {
			// With no selected location the label is blanked instead of keeping the previous
			// location's name.
			mLabel.setText(gAppInstance.getSelectedLocation() != null? gAppInstance.getSelectedLocation().label: "");
		}
		refreshData();
	}

	private void initDialog() {
		mDialog = MyWxMobileApp.getProgressTipsDialog(NDays10Activity.this);
		mDialog.setTitle(R.string.day10_title);
		mDialog.setMessage(getString(R.string.wait));
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		return true;
	}

	@Override
    public void onItemClick(MenuItem item) {
    		// Only the refresh item is handled here; every other item goes to the base class.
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
			client.setDialog(mDialog);

			// Nothing is loaded, and no dialog shown, unless a location with a label and lon is
			// selected.
			if (gAppInstance.getSelectedLocation() != null && gAppInstance.getSelectedLocation().label != null
							&& gAppInstance.getSelectedLocation().lon != null) {
				mDialog.show();
				// The last argument selects units: "1" when the app outputs metric, "0" otherwise.
				String url = Config.getNDay10DetailUrl(this, 
								gAppInstance.getSelectedLocation().lat, 
								gAppInstance.getSelectedLocation().lon,
								gAppInstance.isOutputMetric()?"1":"0");
				// The page is loaded only when the client does not take the URL itself.
				if (!client.shouldOverrideUrlLoading(mWebView, url)) {
					mWebView.loadUrl(url);
				}
			}
		}
	}
	
	@Override
	protected int getPageIndex() {
	    return Config.Page.TEN_DAY_INDEX;
	}

}
