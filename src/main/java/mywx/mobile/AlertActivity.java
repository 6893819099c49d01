/*
 * Tab page that shows NWS alert details for the selected location. On resume it renders whatever
 * is cached, fetches the data when the location is not yet cached, and on success stores the
 * result and re-renders through mHandler. onPause cancels the pending request, and the two buttons
 * switch the main tab host to the Current or Maps tab.
 */
package mywx.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import mywx.utils.FetchRequest;
import mywx.utils.UserLocation;

public class AlertActivity extends BaseWebActivity implements FetchRequest.FetchClient {

	private static final int REFRESH_NWS_INFO = 0;
	
	private MyWxMobileApp gAppInstance;
	
	private FetchRequest mNwsRequest;
	
	private View mNWSDetailsView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nwsdetails);
		
		TextView creditText = (TextView)findViewById(R.id.nwscredit);
		creditText.setText(creditText.getContext().getString(R.string.nwscredit));

		gAppInstance = MyWxMobileApp.getInstance(getApplicationContext());

		View btBack = findViewById(R.id.back_layout);
		if (btBack != null) {
			btBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gAppInstance.mMainTabHost.setCurrentTab(Config.Page.CURRENT_INDEX);
				}

			});
		}

		View btAlertMap = findViewById(R.id.alertmap);
		if (btAlertMap != null) {
			btAlertMap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag is left on the app object before the Maps tab is shown.
					gAppInstance.fromAlertView = true;
					gAppInstance.mMainTabHost.setCurrentTab(Config.Page.MAPS_INDEX);
				}

			});
		}
		
		mNWSDetailsView = findViewById(R.id.nwsdetailsview);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Registered again on every resume so menu clicks from the tab host reach this page.
		gAppInstance.mMainTabActivity.setMenuClickListener(this, MainTabActivity.CURRENT_ACTIVITY_TYPE);

		UserLocation selectLocation = gAppInstance.getSelectedLocation();
		
		// Renders the cached state at once, before any fetch finishes.
		gAppInstance.nws.layout(mNWSDetailsView, selectLocation);
		
		if (null != selectLocation) {
			if(!gAppInstance.nws.containLocation(selectLocation)){
				// The location is passed as the request's opaque value, and onFetchSuccess casts getOpaque
				// back to UserLocation. Both must stay in step.
				mNwsRequest = new FetchRequest(gAppInstance.getNWSDataUrl(this, selectLocation), FetchRequest.XMLRESPONSE, 0,selectLocation, this, gAppInstance.token);
				
				gAppInstance.fetchAgent.execute(mNwsRequest);
			}else if (null != selectLocation && gAppInstance.nws.containLocation(selectLocation)){
				// Already cached: redraws without fetching.
				mHandler.sendEmptyMessage(REFRESH_NWS_INFO);
			}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Marks only the latest request; the fetch agent is left to honour the flag.
		if(mNwsRequest != null) 
			mNwsRequest.setFlag(FetchRequest.FLAG_CANCEL);
	}

	/** Called when a fetch request is successful. */
	@Override
	public void onFetchSuccess(FetchRequest rq, Object result) {
		UserLocation loc = (UserLocation)rq.getOpaque();
		
		gAppInstance.nws.Update(loc, result);
		// Goes through mHandler so the redraw runs on the main thread, whatever thread delivered
		// the result.
		mHandler.sendEmptyMessage(REFRESH_NWS_INFO);
	}

	@Override
	public void onFetchError(FetchRequest rq, final String sErrorReport) {
		// The toast must be shown from the UI thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast toast = Toast.makeText(AlertActivity.this, sErrorReport, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
	
	@Override
	public boolean onPrepareMenu(Menu menu) {
		return true;
	}

	@Override
	public void onItemClick(MenuItem item) {
		if(item.getItemId() == R.id.refresh){
			refreshData();
		} else {
			super.onItemClick(item);
		}
	}

	/**
	 * Refresh redraws from the cache only; it sends no new request.
	 */
	private void refreshData(){
		mHandler.sendEmptyMessage(REFRESH_NWS_INFO);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there. A
	 * refresh redraws the page and clears alertNeedRefresh.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH_NWS_INFO:
					gAppInstance.nws.layout(mNWSDetailsView, 
							gAppInstance.getSelectedLocation());
					gAppInstance.alertNeedRefresh = false;
					break;
			}
		}
	};

	
	@Override
	protected int getPageIndex() {
		return Config.Page.ALERT_INDEX;
	}

}
