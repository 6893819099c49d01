/*
 * Entry screen that shows the EULA and offers four buttons: continue anonymously, log in,
 * register, or read why to register. Each resume clears the stored name, password and token when
 * the intent carries a true "logout" extra, and always resets the last refresh time to 0. Login
 * runs through mHandler: a LOGIN message sends a JSON fetch with appid and appversion and shows
 * the progress dialog. onFetchSuccess keeps the token and posts LOGIN_SUCCESS, which opens
 * MainTabActivity with it and finishes. onFetchError posts LOGIN_FAILED, which shows the failure
 * text and closes the dialog after 2 seconds.
 */
package mywx.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import mywx.utils.FetchRequest;

public class EntryActivity extends Activity implements FetchRequest.FetchClient {
	
	/**
	 * Built once in initDialog and reused for every login attempt.
	 */
	private ProgressDialog mDialog;
    /**
     * Made in onCreate so that onResume can clear the login values.
     */
    private SharedPreferences.Editor mEditor;
    
    private static final int LOGIN = 0;
    private static final int LOGIN_SUCCESS = 1;
    private static final int LOGIN_FAILED = 2;
    private static final int LOGIN_DIALOG_DISMISS = 3;
    
    /**
     * Filled from the fetch result and passed on as the "sessiontoken" extra.
     */
    private String mToken;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The EULA is shown before the activity's own setup.
        Eula.show(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry);
        
        Button anonymousBt = (Button) findViewById(R.id.anonymous);
        if (anonymousBt != null) {
	        anonymousBt.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent();
					myIntent.setClassName(
							"mywx.mobile",
							"mywx.mobile.MainTabActivity");
					// Static flag set before MainTabActivity starts.
					MyWxMobileApp.fromAnonymous = true;
					startActivity(myIntent);		
				}        	
	        });
        }
        
        Button loginBt = (Button) findViewById(R.id.login);
        if (loginBt != null) {
	        loginBt.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					LoginDialog loginDialog = new LoginDialog(EntryActivity.this);
					loginDialog.show();
					// The owner is set after show, once the dialog exists.
					loginDialog.setOwnerActivity(EntryActivity.this);
				}        	
	        });
        }
        
        Button registerBt = (Button) findViewById(R.id.register);
        if (registerBt != null) {
	        registerBt.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent();
					myIntent.setClassName(
							"mywx.mobile",
							"mywx.mobile.RegisterActivity");
					startActivity(myIntent);		
				}        	
	        });
        }
        
        Button whyRegister = (Button) findViewById(R.id.whyregister);
        if(whyRegister != null){
        	whyRegister.setOnClickListener(new Button.OnClickListener(){
        		public void onClick(View v) {
        			FAQDialog dlg = new FAQDialog(EntryActivity.this);
        			dlg.show();
					dlg.setOwnerActivity(EntryActivity.this);
        		}
        	});
        }
        
        //set prefs for login
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = sharedPrefs.edit();
        
        initDialog();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	boolean logout = getIntent().getBooleanExtra("logout", false);
        if (logout) {
        	MyWxMobileApp.getInstance(getApplicationContext()).token = null;
        	mEditor.remove(getString(R.string.name));
            mEditor.remove(getString(R.string.passwd));
            mEditor.putBoolean(getString(R.string.logout), true);
            // commit writes the changes before returning, so the removed credentials are gone
            // before anything else reads them.
            mEditor.commit();
        }
        // Runs on every resume, with or without logout.
        MyWxMobileApp.getInstance(getApplicationContext()).updateLastRefreshTime(0);
    }
    
    /**
     * Fetch callbacks post messages here rather than touching views, so the dialog and activity
     * changes run on the handler's thread.
     */
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case LOGIN:
    			Map<String, String> data = new HashMap<String, String>();
            	data.put("appid", 
            			"android-mywx");
            	try{
            		String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            		data.put("appversion", 
            				versionName);
            	}
            	catch(PackageManager.NameNotFoundException e){
            		Log.e("EntryActivity", "login", e);
            	}
            	MyWxMobileApp app = MyWxMobileApp.getInstance(getApplicationContext());
            	// This activity is the fetch client, so the result comes back through
            	// onFetchSuccess or onFetchError; the token can be null after a logout.
            	app.fetchAgent.execute(new FetchRequest(
            			Config.getLoginUrl(EntryActivity.this), 
            			FetchRequest.JSON_RESPONSE, 
            			data,
            			EntryActivity.this, app.token));
            	
            	mDialog.show();
           		
    			break;
    		case LOGIN_SUCCESS: 
    			mDialog.setMessage((String) msg.obj);
    			mDialog.dismiss();
                 
                Intent myIntent = new Intent();
                myIntent.setClassName(
                		"mywx.mobile",
                		"mywx.mobile.MainTabActivity");
                myIntent.putExtra("sessiontoken", mToken);
                startActivity(myIntent);
                // Finishing removes the entry screen, so back does not return to it.
                finish();
    	        break;
    			
    		case LOGIN_FAILED: 
    			mDialog.setMessage(EntryActivity.this.getString(R.string.login_failed_tips));
    			// The failure text stays visible for 2000 ms before LOGIN_DIALOG_DISMISS closes
    			// the dialog.
    			sendEmptyMessageDelayed(LOGIN_DIALOG_DISMISS, 2000);
    			break;
    		case LOGIN_DIALOG_DISMISS:
    			mDialog.dismiss();
    			break;
    		}
    	}
    };
    
    private void initDialog() {
    	mDialog = new ProgressDialog(EntryActivity.this);
    	mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
        		WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        
        mDialog.setIcon(R.drawable.icon);
        mDialog.setMessage(EntryActivity.this.getString(R.string.logining));
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(true);    	
    }
	@Override
	public void onFetchSuccess(FetchRequest request, Object result) {	
		// The JSON fetch result is taken to be the token string.
		mToken = (String) result;
		Message msg = new Message();
		msg.what = LOGIN_SUCCESS;
		msg.obj = EntryActivity.this.getString(R.string.loginsuccess);
		mHandler.sendMessage(msg);				 		
	}
	
	@Override
	public void onFetchError(FetchRequest request, String sErrorReport) {
		Message msg = new Message();
		msg.what = LOGIN_FAILED;
		// The report rides along, but the LOGIN_FAILED case shows the fixed failure text.
		msg.obj = sErrorReport;
		mHandler.sendMessage(msg);
	}
}
