/*
 * Collects a registration form, checks that the two password fields match, and posts the fields
 * with an app id and the package version to the register URL through the app's shared fetch agent,
 * showing a progress dialog meanwhile. All UI work runs in mHandler: the register button only
 * queues REGISTER_PROCESS, and the fetch callbacks queue REGISTER_SUCCESS or REGISTER_FAILED back
 * onto it. On success the entered name and password are saved to default preferences and the
 * returned token is kept. Confirming the success dialog clears the logout flag and opens the main
 * tab screen with that token.
 */
package mywx.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import mywx.utils.FetchRequest;

public class RegisterActivity extends Activity implements FetchRequest.FetchClient {
	/**
	 * Message codes understood by mHandler's switch.
	 */
	private static final int		REGISTER_PROCESS		= 0;
	private static final int		REGISTER_SUCCESS		= 2;
	private static final int		REGISTER_FAILED			= 3;	
	/**
	 * Editor on the default shared preferences; onFetchSuccess and the success dialog each commit
	 * what they put.
	 */
	private SharedPreferences.Editor	mEditor;
	private ProgressDialog			mDialog;
	/**
	 * Captured when the form is submitted but written to preferences only once the server accepts
	 * the registration.
	 */
	private String					mUserName;
	private	String					mPassWord;	
	/**
	 * Set from the fetch result and passed on as the "sessiontoken" extra.
	 */
	private String					mToken;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);				
		mEditor=sharedPrefs.edit();		
		
		Button registerBt=(Button)findViewById(R.id.register);
		if(registerBt!=null){
			registerBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reading and sending the form happens in the handler rather than here, so the
					// form is always read on the handler's thread.
					mHandler.sendEmptyMessage(REGISTER_PROCESS);
				}
			});
		}
		
		Button thanks = (Button)findViewById(R.id.thanks);
		if(thanks!=null){
			thanks.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Skips registration and opens the main tab screen without a session token.
					Intent myIntent = new Intent();
					myIntent.setClassName("mywx.mobile", "mywx.mobile.MainTabActivity");
					
					startActivity(myIntent);      
					finish();	
				}
			});
		}
		
		// Must run before any message is handled, because every handler case shows or dismisses
		// mDialog.
		initDialog();
	}
		
	@Override
	public void onConfigurationChanged(Configuration config) {
		// Only the background of total_region changes; the landscape drawable is used for
		// landscape, and the default drawable for every other orientation.
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)		{
			findViewById(R.id.total_region).setBackgroundResource(R.drawable.background_land);
	    }		
		else {
			findViewById(R.id.total_region).setBackgroundResource(R.drawable.background);
		}

		super.onConfigurationChanged(config);
	}

	private Handler	mHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case REGISTER_PROCESS:{
					Map<String,String>	data = new HashMap<String,String>();
					EditText editIdtoken=(EditText)findViewById(R.id.idtoken);
					String strIdtoken = editIdtoken.getText().toString();
					data.put("idtoken",strIdtoken);
					// The idtoken field doubles as the saved user name and as the email fallback
					// below.
					mUserName=editIdtoken.getText().toString();
									
					EditText editPassword=(EditText)findViewById(R.id.password);
					EditText editPasswordConfirm=(EditText)findViewById(R.id.passwordconfirm);
					// On a mismatch nothing is sent: a failure message carrying the passwordfaile
					// text is queued and break leaves this case before the request is built.
					if(!editPassword.getText().toString().equals(editPasswordConfirm.getText().toString()))
					{
						Message msgFailed =	new Message();
						msgFailed.what = REGISTER_FAILED;
						msgFailed.obj = RegisterActivity.this.getString(R.string.passwordfaile);
						mHandler.sendMessage(msgFailed);
						break;
					}					
										
					data.put("password", editPassword.getText().toString());
                    mPassWord = editPassword.getText().toString();
					EditText editFirstName=(EditText)findViewById(R.id.firstname);
					data.put("firstname", editFirstName.getText().toString());
					
					EditText editLastName=(EditText)findViewById(R.id.lastname);
					data.put("lastname", editLastName.getText().toString());
					
					EditText editLangcode=(EditText)findViewById(R.id.langcode);
					data.put("langcodes", editLangcode.getText().toString());
					
					EditText editEmail=(EditText)findViewById(R.id.email);
					String strEmail = editEmail.getText().toString();
					// A blank email field sends the idtoken value under both "idtoken" and
					// "email".
					if(strEmail.length() == 0)
						strEmail = strIdtoken;
					data.put("email", strEmail);
					
					CheckBox checkCanPromo=(CheckBox)findViewById(R.id.canpromo);
                    // The checkbox state travels as the string "1" or "0".
                    data.put("canpromo", checkCanPromo.isChecked() ? "1" : "0");
					
					EditText editHandSetModel=(EditText)findViewById(R.id.handsetmodel);
					data.put("handsetmodel", editHandSetModel.getText().toString());
					
					EditText editHandSetToken=(EditText)findViewById(R.id.handsettoken);
					data.put("handsettoken", editHandSetToken.getText().toString());
					
					EditText editPromoToken=(EditText)findViewById(R.id.promotoken);
					data.put("promotoken", editPromoToken.getText().toString());

					data.put("appid", "android-mywx");
					
					// Get package version
					try {
						// If the version lookup fails it is only logged, and the request still
						// goes out without an "appversion" key.
						String sAppVersion = RegisterActivity.this.getPackageManager().getPackageInfo(RegisterActivity.this.getPackageName(), 0).versionName;
						data.put("appversion", sAppVersion);
					} catch (PackageManager.NameNotFoundException e) {
						Log.e("RegisterActivity", "registerProcess", e);
					}
					
					MyWxMobileApp app = MyWxMobileApp.getInstance(getApplicationContext());
					// The result comes back through onFetchSuccess or onFetchError on this
					// activity, which is passed as the fetch client.
					app.fetchAgent.execute(new FetchRequest(Config.getRegisterUrl(RegisterActivity.this), FetchRequest.JSON_RESPONSE, data, RegisterActivity.this, app.token));
					
					// The dialog is cancelable, so the user can hide it, but the fetch result
					// still arrives and is still handled.
					mDialog.show();      
				}
				break;
				case REGISTER_SUCCESS: {
					mDialog.dismiss();
					AlertDialog dialog = new AlertDialog.Builder(RegisterActivity.this)
						.setIcon(R.drawable.icon)
						.setTitle((String)msg.obj)
						.setPositiveButton("OK", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Clearing the logout flag lets Splash read the stored name and
								// password on the next start and log in with them.
								mEditor.putBoolean(RegisterActivity.this.getString(R.string.logout),false);
								mEditor.commit();
								
								Intent myIntent = new Intent();
								myIntent.setClassName("mywx.mobile", "mywx.mobile.MainTabActivity");
								myIntent.putExtra("sessiontoken", mToken);
								startActivity(myIntent);
								finish();
							}
						}).create();
					dialog.show();
				}
				break;
				case REGISTER_FAILED:
				{
					mDialog.dismiss();
					AlertDialog dialogError = new AlertDialog.Builder(RegisterActivity.this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.register_failed)
						.setMessage((String)msg.obj)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Do nothing when clicking "OK"
							}
						}).create();					
					dialogError.show();					
				}
				break;
			}
			
			
		}	
	};
	
    private void initDialog() {
    	mDialog=new ProgressDialog(this);
    	mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		mDialog.setIcon(R.drawable.icon);
		mDialog.setMessage(getString(R.string.registing));
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(true);
    }	

	public void onFetchSuccess(FetchRequest rq, Object data) 
	{			
    	// Credentials are stored only here, after the server has accepted them, so a failed
    	// registration leaves earlier saved values in place.
    	mEditor.putString(getString(R.string.name),mUserName);
    	mEditor.putString(getString(R.string.passwd),mPassWord);
		mEditor.commit();
		// The fetch result is taken as the session token string.
		mToken = (String)data;	
		
		// The result is handed to mHandler so the dialogs are built on its thread, whatever thread
		// the fetch agent calls back on.
		Message msg = new Message();
		msg.what = REGISTER_SUCCESS;
		msg.obj = getString(R.string.registersuccess);
		mHandler.sendMessage(msg);
	}
	
	public void onFetchError(FetchRequest rq, String sErrorReport) 
	{
		Message msg = new Message();
		msg.what = REGISTER_FAILED;
		// The server's error report becomes the message of the failure dialog.
		msg.obj = sErrorReport;
		mHandler.sendMessage(msg);		
	}
}
