/*
 * Shows a login form, sends the entered user name and password to the login URL through the shared
 * fetch agent, and on success opens the main tab activity with the returned session token. Button
 * clicks and fetch callbacks both act only by posting messages to mHandler, which runs the steps
 * in order: LOGIN sends the request and shows a progress dialog; LOGIN_SUCCESS shows a short
 * confirmation and schedules LOGIN_SUCCESS_DIALOG_DISMISS; LOGIN_FAILED shows an error and
 * schedules DIALOG_DISMISS. Saved credentials in the default shared preferences prefill the form.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import mywx.utils.FetchRequest;

public class LoginDialog extends AlertDialog implements FetchRequest.FetchClient {

    /**
     * Message codes for mHandler; the two delays are in milliseconds and are used with
     * sendEmptyMessageDelayed.
     */
    private static final int DIALOG_DISMISS = 3;
    private static final int LOGIN_FAILED = 2;
    private static final int LOGIN_SUCCESS = 1;
    private static final int LOGIN = 0;
    private static final int LOGIN_SUCCESS_DIALOG_DISMISS = 4;
    private static final int DIALOG_DISMISS_DELAY = 2000;
    private static final int SUCCESS_DIALOG_DISMISS_DELAY = 1000;
    private EditText mUserNameEditor;
    private EditText mUserPasswordEditor;
    private ProgressDialog mDialog;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private AlertDialog mLoginSuccessDialog;

    /**
     * Set by onFetchSuccess before LOGIN_SUCCESS is posted, so it is ready when the next activity
     * is started.
     */
    private String mToken;

    public LoginDialog(Context context) {
        super(context, R.style.Theme_ProgressDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.login,
                null);
        setView(view);
        setTitle(R.string.login);
        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        mEditor = mSharedPreferences.edit();

        // The preference keys are the string resources R.string.name and R.string.passwd, the same
        // keys onFetchSuccess writes.
        String name = mSharedPreferences.getString(getContext().getString(R.string.name), null);
        String passwd = mSharedPreferences.getString(getContext().getString(R.string.passwd), null);

        mUserNameEditor = (EditText) view.findViewById(R.id.idtoken);
        mUserPasswordEditor = (EditText) view.findViewById(R.id.password);

        // The form is prefilled only when both values were saved.
        if (name != null && passwd != null) {
            mUserNameEditor.setText(name);
            mUserPasswordEditor.setText(passwd);
        }

        Button loginBt = (Button) view.findViewById(R.id.login);
        if (loginBt != null) {
            loginBt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(LOGIN);
                }
            });
        }
        initDialog();
        setIcon(R.drawable.icon);
        // setView and setTitle run before super.onCreate, which builds the dialog's content from
        // them.
        super.onCreate(savedInstanceState);
    }

    private void initDialog() {
        mDialog = new ProgressDialog(getContext());
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        mDialog.setIcon(R.drawable.icon);
        mDialog.setMessage(getContext().getString(R.string.logining));
        mDialog.setIndeterminate(true);
        // The progress dialog can be cancelled, but that does not stop the request already queued.
        mDialog.setCancelable(true);
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN:
                    // The request parameters come from the current text of the two fields, read
                    // when the button is pressed.
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("idtoken", mUserNameEditor.getText().toString());
                    parameters.put("password", mUserPasswordEditor.getText().toString());
                    parameters.put("appid", "android-mywx");
                    try {
                        String packageName = getContext().getPackageName();
                        String version = getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
                        parameters.put("appversion", version);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("LoginDialog", "login", e);
                    }
                    MyWxMobileApp app = MyWxMobileApp.getInstance(getContext());
                    app.fetchAgent.execute(new FetchRequest(Config.getLoginUrl(getContext()),
                            FetchRequest.JSON_RESPONSE, parameters,
                            LoginDialog.this, app.token));
                    mDialog.setMessage(getContext().getString(R.string.logining));
                    mDialog.show();
                    break;
                case LOGIN_SUCCESS:
                    mDialog.dismiss();
                    mLoginSuccessDialog = new AlertDialog.Builder(getContext())
                    .setIcon(R.drawable.icon).setTitle((String) msg.obj).create();
                    mLoginSuccessDialog.show();
                    // The confirmation stays up for SUCCESS_DIALOG_DISMISS_DELAY (1000 ms) before
                    // the next activity is started.
                    mHandler.sendEmptyMessageDelayed(LOGIN_SUCCESS_DIALOG_DISMISS,
                            SUCCESS_DIALOG_DISMISS_DELAY);
                    break;
                case LOGIN_SUCCESS_DIALOG_DISMISS:
                    Intent myIntent = new Intent();
                    // The session token from the login response is passed on as the "sessiontoken"
                    // extra.
                    myIntent.setClassName("mywx.mobile", "mywx.mobile.MainTabActivity");
                    myIntent.putExtra("sessiontoken", mToken);
                    getContext().startActivity(myIntent);


                    LoginDialog.this.dismiss();
                    // Closes this dialog and its owner activity, so after login only the started
                    // activity remains.
                    LoginDialog.this.getOwnerActivity().finish();

                    Context context = LoginDialog.this.getOwnerActivity();
                    mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
                    mEditor = mSharedPreferences.edit();
                    // The logout flag is written as false after a successful login.
                    mEditor.putBoolean(context.getString(R.string.logout), false);
                    mEditor.commit();
                    mLoginSuccessDialog.dismiss();

                    break;
                case LOGIN_FAILED:
                    mDialog.setMessage(getContext().
                            getString(R.string.login_failed_tips));
                    // The failure text stays visible for DIALOG_DISMISS_DELAY (2000 ms) before the
                    // progress dialog closes.
                    mHandler.sendEmptyMessageDelayed(DIALOG_DISMISS, DIALOG_DISMISS_DELAY);
                    break;
                case DIALOG_DISMISS:
                    mDialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onFetchSuccess(FetchRequest request, Object response) {
        // The credentials are saved only after a successful response, so a failed attempt leaves
        // the previously saved values in place.
        mEditor.putString(getContext().getString(R.string.name),
                mUserNameEditor.getText().toString());
        mEditor.putString(getContext().getString(R.string.passwd),
                mUserPasswordEditor.getText().toString());
        mEditor.commit();
        // The response is cast to String and used as the session token.
        mToken = (String) response;
        Message msg = new Message();
        msg.what = LOGIN_SUCCESS;
        msg.obj = getContext().getString(R.string.loginsuccess);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onFetchError(FetchRequest request, String sErrorReport) {
        // The error report is attached to the message, but the LOGIN_FAILED case shows a fixed
        // tips string and does not read msg.obj.
        Message msg = new Message();
        msg.what = LOGIN_FAILED;
        msg.obj = sErrorReport;
        mHandler.sendMessage(msg);
    }
}
