/*
 * Starts the app: unless the launching intent's flags equal 1, it starts a background config fetch
 * and an ads XML fetch, and tracks outstanding fetches as bits in pendingContextMask, where each
 * request's context value is also its bit (2 for ads, 4 for the ad image). Every finished or
 * failed fetch clears its bit through StartIfPendingComplete. Once no bits remain, stored
 * credentials trigger an automatic login through mHandler; otherwise EntryActivity opens. A
 * successful login opens the main tabs with the session token, and a failed one falls back to
 * EntryActivity.
 */
package mywx.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import mywx.utils.FetchRequest;
import mywx.utils.InternetUtils;
import mywx.utils.LogUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class Splash extends Activity implements FetchRequest.FetchClient {
	private static final int		LOGIN_SUCCESS				= 1;
	private static final int		LOGIN_FAILED				= 2;
	private static final int		LOGIN							= 0;

	private String					mUserName;
	private	String					mPassWord;
	private String					mToken;
	private ProgressDialog			mDialog;

	/**
	 * Set in onDestroy so that late handler messages neither touch the dialog nor start screens.
	 */
	private boolean					mDestroy = false;
	private	int						pendingContextMask = 0;
	private MyWxMobileApp			gAppInstance;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_new);

		gAppInstance = MyWxMobileApp.getInstance(getApplicationContext());

		Intent intent = getIntent ();
		// Flags exactly equal to 1 skip the config, version and ads work entirely.
		if ( intent.getFlags () != 1 ) {

			String sAppVersion;
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
				sAppVersion = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("Splash", "getVersionNumber", e);
				sAppVersion = LogUtils.version;
			}

			// The config fetch runs on its own thread and has no bit in the mask, so startup never
			// waits for it.
			getAppConfig(this, sAppVersion);

			gAppInstance.SetVersion(sAppVersion);

			// The bit is set before the ads request is queued, so a fast callback always finds bit
			// 2 to clear.
			pendingContextMask = 2;

			gAppInstance.fetchAgent.execute(new FetchRequest(getString(R.string.URL_android_ads), FetchRequest.XMLRESPONSE, 2, null, this, gAppInstance.token));
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When the logout flag is set, both credentials stay null and startup ends in StartMain
		// instead of a login.
		boolean loggedOut = sharedPrefs.getBoolean(getString(R.string.logout), false);
		if (!loggedOut) {
			mUserName = sharedPrefs.getString(getString(R.string.name), null);
			mPassWord = sharedPrefs.getString(getString(R.string.passwd), null);
		}

		initDialog();
	}

	private void getAppConfig(final Splash splash, final String sAppVersion) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				String		url = Config.getAppConfigUrl(splash, sAppVersion);
				Map<String, String>	data = new HashMap<String,String>();

				FetchRequest rq = new FetchRequest(url, FetchRequest.JSON_RESPONSE, 0, data, splash, gAppInstance.token);
				// The request goes straight through InternetUtils on this background thread, and
				// the response is parsed here.
				HttpResponse ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq);
				if (ret != null && ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						String jsonData = EntityUtils.toString(ret.getEntity());
						JSONObject responseJSON = new JSONObject(jsonData);
						Object returnData = responseJSON.get("data");
						// Expects a "data" object holding "URL_web_help"; any failure to parse it
						// is caught below and only logged, leaving the web help URL unchanged.
						String helpUrl = ((JSONObject)returnData).getString("URL_web_help");
						if (helpUrl != null) {
							Config.setWebHelpUrl(helpUrl);
						}
					}
					catch (Exception e) {
						Log.e("Splash","unable to get config", e);
					}
				}
			}
			
		});

		t.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDestroy = true;
	}

	private void initDialog() {
		mDialog = new ProgressDialog(this);
		mDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		mDialog.setIcon(R.drawable.icon);
		mDialog.setMessage(getString(R.string.logining));
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(true);
	}

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN: {
				Map<String,String> data = new HashMap<String,String>();

				data.put("idtoken", mUserName);
				data.put("password", mPassWord);
				data.put("appid", "android-mywx");

				// Get package version
				try {
					String sAppVersion = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionName;
					data.put("appversion", sAppVersion);
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("Splash", "login", e);
				}

				gAppInstance.fetchAgent.execute(new FetchRequest(
						Config.getLoginUrl(Splash.this), FetchRequest.JSON_RESPONSE, FetchRequest.CONTEXT_LOGIN, data, Splash.this, gAppInstance.token));

				// The dialog is shown only while the activity is still alive.
				if (! mDestroy) {
					mDialog.show();
				}
			}
			break;
			case LOGIN_SUCCESS: {
				if (! mDestroy) {
					mDialog.setMessage((String)msg.obj);
					mDialog.dismiss();
					Intent myIntent = new Intent();
					myIntent.setClassName("mywx.mobile", "mywx.mobile.MainTabActivity");
					myIntent.putExtra("sessiontoken", mToken);
					startActivity(myIntent);
					finish();
				}
			}
			break;
			case LOGIN_FAILED: {
				if (! mDestroy) {
					mDialog.setMessage(getString(R.string.login_failed_tips));
					mDialog.dismiss();
					StartMain ();
				}
			}
			break;
			}
		}
	};

	private void StartIfPendingComplete (int bitmask) {
		// Example: the ads fetch succeeds, bit 4 is added (mask 6), then bit 2 is cleared (mask
		// 4), so startup waits; when the image fetch completes the mask becomes 0 and login or
		// EntryActivity follows.
		pendingContextMask &= ~bitmask;

		if (pendingContextMask == 0) {
			// Both the stored name and the password must be present for an automatic login.
			if (mUserName != null && mPassWord != null)
				mHandler.sendEmptyMessage(LOGIN);
			else
				StartMain ();
		}
	}

	private void StartMain () {
		// Go to "Initiation" Screen
		Intent myIntent = new Intent();
		myIntent.setClassName("mywx.mobile", "mywx.mobile.EntryActivity");				
		startActivity(myIntent);      
		Splash.this.finish();
	}

	public void onFetchError(FetchRequest rq, String errorReport) {
		// A login error becomes a failure message; an error in any other context counts as that
		// fetch being done, so startup still proceeds.
		if (rq.getContext() == FetchRequest.CONTEXT_LOGIN) {
			Message msg = new Message();
			msg.what = LOGIN_FAILED;
			msg.obj = errorReport;
			mHandler.sendMessage(msg);
		}
		else
			StartIfPendingComplete (rq.getContext ());
	}
	
	public void onFetchSuccess(FetchRequest rq, Object data) {
		try {
			switch (rq.getContext ()) {
				case FetchRequest.CONTEXT_LOGIN:
					mToken = (String)data;
					Message msg = new Message();
					msg.what = LOGIN_SUCCESS;
					msg.obj = getString(R.string.loginsuccess);
					mHandler.sendMessage(msg);
				break;
				// A context-1 result only clears its bit.
				case 1:
					StartIfPendingComplete (rq.getContext ());
				break;
				case 2:
					Document docAds = (Document)data;

					try {
						String sImage = docAds.getElementsByTagName("image_url").item(0).getFirstChild().getNodeValue();
						// Bit 4 is added before bit 2 is cleared, so the mask cannot reach zero
						// between the two. A missing image_url tag throws, is ignored here, and
						// startup goes on without the image.
						pendingContextMask |= 4;
						gAppInstance.fetchAgent.execute(new FetchRequest(sImage, FetchRequest.IMGRESPONSE, 4, null, this, gAppInstance.token));
					}
					catch (Exception ex) {}

					StartIfPendingComplete (rq.getContext ());
				break;
				case 4:
					StartIfPendingComplete (rq.getContext ());
				break;
			}
		}
		catch (Exception ex) {
			Log.e ("exception", ex.getMessage());
			StartIfPendingComplete (rq.getContext ());
		}
	}
	
}
