/*
 * Tab page that shows the hourly forecast web page for the selected location. Each resume
 * registers the menu listener and, when Config.showForecastAttribution is set, shows the parsed
 * coordinates. It then shows the location label, stores the selected location and loads the page
 * through MyWxWebClient with a progress dialog. The refresh menu item loads it again, and the back
 * control switches the main tab host to the current page.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.MyWxWebClient;
import mywx.utils.LogUtils;
import mywx.utils.UserLocation;

public class HourlyWebActivity extends BaseWebActivity {
    private WebView mWebView;
    /**
     * Web view client shared across loads; it is given a new progress dialog before each load.
     */
    MyWxWebClient client;
    private MyWxMobileApp gAppInstance;
    private UserLocation mUserLocation;
    private TextView mGPSInfo;
    private AlertDialog mDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gAppInstance = MyWxMobileApp.getInstance(getApplicationContext());
        setContentView(R.layout.hourly_forecast_web);

        mWebView = (WebView)findViewById(R.id.web);
        client = new MyWxWebClient(this);
        // Network availability is set once, when the activity is created.
        mWebView.setNetworkAvailable(client.isConnected());
        mWebView.setWebViewClient(client);
		View btBack = findViewById(R.id.back_layout);
		
		if (btBack != null) {
			btBack.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					gAppInstance.mMainTabHost.setCurrentTab(Config.Page.CURRENT_INDEX);
				}       	
	        });
		}
        
        mGPSInfo = (TextView)findViewById(R.id.gpsforecast);
    }
    public void onResume()
    {
        super.onResume();
        gAppInstance.mMainTabActivity.setMenuClickListener(this, MainTabActivity.CURRENT_ACTIVITY_TYPE);
        if (Config.showForecastAttribution && gAppInstance.getSelectedLocation() != null) {
            String format = getString(R.string.gpsforecast);
            try {
                // Lat and lon are stored as strings; for example "12.5" parses, while a
                // non-numeric value is logged and leaves the text blank.
                mGPSInfo.setText(String.format(format, 
                        Float.parseFloat(gAppInstance.getSelectedLocation().lat),
                        Float.parseFloat(gAppInstance.getSelectedLocation().lon)));
            }
            catch (NumberFormatException e) {
                LogUtils.logSystemException(e, "bad lat/lon, hourlyweb", gAppInstance.getSelectedLocation().lat + "/" +gAppInstance.getSelectedLocation().lon, gAppInstance.token);
                mGPSInfo.setText("");
            }	            
        } 
		UserLocation selectLocation = gAppInstance.getSelectedLocation();
		if (selectLocation != null) {
			TextView labelTv = (TextView) findViewById(R.id.label);
			labelTv.setText(selectLocation.label);
		}        
        // Read on each resume; refresh uses this value until the next resume.
        mUserLocation = gAppInstance.getSelectedLocation();
        initDialog();
        // The client receives the dialog; refreshData shows it when a page loads.
        client.setDialog(mDialog);
        // refreshData makes and hands over yet another dialog, which is the one actually shown.
        refreshData();
    }
    
    private void initDialog() {
    	
    	mDialog = MyWxMobileApp.getProgressTipsDialog(this);
    	
    	mDialog.setTitle(R.string.title_hourly);
    	mDialog.setMessage(getString(R.string.wait));
        
    }

    public boolean onPrepareMenu(Menu menu)
    {
        // Always true, so the menu is always prepared.
        return true;
    }
    public void onItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh) {
            refreshData();
        } else {
            // Let the super class handle other items
            super.onItemClick(item);
        }
    }
    private void refreshData(){
        // Without a web view or a selected location nothing loads and no dialog appears.
        if (mWebView != null && mUserLocation != null)
        {
        	initDialog();
        	client.setDialog(mDialog);
            mDialog.show();
            String url = Config.getHourlyWebUrl(this, mUserLocation.lat, mUserLocation.lon);
            // The URL is loaded directly only when the client does not handle it itself.
            if (!client.shouldOverrideUrlLoading(mWebView, url))
                mWebView.loadUrl(url);
        }
    }
    
    @Override
    protected int getPageIndex() {
    	return Config.Page.HOURLY_INDEX;
    }
}
