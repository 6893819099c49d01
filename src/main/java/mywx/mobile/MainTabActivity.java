/*
 * Hosts the app's main screen as a tab container whose tabs, labels and target activities come
 * from `Config.Page.getMainTabPages()`, with each tab's label used as its tag. Child tab
 * activities register a `MenuClickListener` plus a type constant, and this activity builds one
 * shared options menu around them: it picks which items are visible by that type, handles the
 * app-wide entries itself and forwards the tab-specific ones back to the listener. The activity
 * also stores itself and its `TabHost` on the `MyWxMobileApp` singleton, which keeps the selected
 * tab index. At launch it shows a one-time "What's New" dialog per version, starts the
 * notification service and registers a battery receiver. It shows or hides the ad banner by
 * orientation and pairs `Tracking` start and stop with the visible lifecycle.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.AdX.tag.AdXConnect;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.util.ArrayList;

import mywx.data.utils.BatteryWatcher;
import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.NotificationBatteryWatcher;
import mywx.data.utils.PreferenceCache;
import mywx.data.utils.Tracking;

public class MainTabActivity extends TabActivity {

    /**
     * Registered in `onCreate` and unregistered in `onDestroy`.
     */
    private BroadcastReceiver batteryLevelReceiver;
    /**
     * Set by the active child tab; `null` until one registers, in which case tab-specific menu
     * items do nothing.
     */
    private MenuClickListener mMenuListener;
    private ConfigChangedListener mConfigChangedListener;
    private ArrayList<Config.Page> mPageList;
    private MyWxMobileApp gAppInstance;
    private MobclixMMABannerXLAdView mAdSense;
    private View mLogoView;
    /**
     * Stays 0, which equals `CURRENT_ACTIVITY_TYPE`, until a child calls `setMenuClickListener`,
     * so the first menu shown uses the current-conditions layout.
     */
    private int mCurrentTabActivityType;

    public static final int CURRENT_ACTIVITY_TYPE = 0;
    public static final int MAP_ACTIVITY_TYPE = 1;

    private static final int UPDATE_ADSENSE = 0;

    /**
     * Created while the activity is constructed, so it runs its messages on the main thread's
     * looper; posting here defers the ad refresh until the current callback has returned.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case UPDATE_ADSENSE:
                    updateAdSense();
                    break;

            }
        }
    };

    public interface MenuClickListener{
        public void onItemClick(MenuItem item);
        public boolean onPrepareMenu(Menu menu);
    }

    /**
     * The type chooses which item group `onPrepareOptionsMenu` shows; any value other than the two
     * constants leaves the menu as inflated.
     */
    public void setMenuClickListener(MenuClickListener l, int type)
    {
        mMenuListener = l;
        mCurrentTabActivityType = type;
    }

    public interface ConfigChangedListener
    {
        public void onConfigChanged(Configuration config);
    }

    public void setConfigChangedListener(ConfigChangedListener l)
    {
        mConfigChangedListener = l;
    }

    /**
     * Called from a touch listener that `setPageSelectListener` attaches to a tab's indicator
     * view.
     */
    public interface PageSelectListener{
        void onPageSelect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_tabview);
        mLogoView =  findViewById(R.id.logo_image);

        gAppInstance = MyWxMobileApp.getInstance(getApplicationContext());
        // `null` when the launching intent carries no token, which turns the logout item into a
        // login item and skips credential clearing on logout.
        gAppInstance.token = getIntent().getStringExtra("sessiontoken");

        TabHost tabHost = getTabHost();

        mPageList = Config.Page.getMainTabPages();

        // Publishes this instance and its tab host on the singleton so other components can reach
        // them; a later instance overwrites them.
        gAppInstance.mMainTabActivity = this;
        gAppInstance.mMainTabHost = tabHost;

        mAdSense = (MobclixMMABannerXLAdView) findViewById(R.id.adsense);
        mAdSense.setRichMediaRequiresUserInteraction(true);
        mAdSense.addMobclixAdViewListener(new MyMobclixAdViewListener());

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each page becomes one tab, with its label as both the tag and the indicator text, and an
        // explicit intent built from package and class names as its content; the inflated
        // `TextView` is kept on the page for highlighting later.
        for(Config.Page page: mPageList)
        {
            Intent intent = new Intent();
            intent.setClassName(page.packageName, page.className);
            TextView v = (TextView) inflater.inflate(R.layout.tabview_item, null);
            v.setText(page.label);
            page.textView = v;
            tabHost.addTab(tabHost.newTabSpec(page.label).setIndicator(page.textView).setContent(intent));
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                if (tabId != null)
                {
                    // Clears the highlight at the index remembered on the singleton before
                    // scanning, then the loop highlights the page whose label equals the tag and
                    // stores its position; e.g. moving from tab 0 to tab "Map" at position 2
                    // clears 0, highlights 2 and stores 2. Labels must be unique, since the tag is
                    // matched by label.
                    mPageList.get(gAppInstance.mainTabSelectedIndex).textView.setBackgroundColor(Color.TRANSPARENT);

                    for (Config.Page page: mPageList)
                    {
                        if (page.label.equals(tabId))
                        {
                            page.textView.setBackgroundResource(R.drawable.tab_highlight);
                            gAppInstance.mainTabSelectedIndex = mPageList.indexOf(page);
                        } else {
                            page.textView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }

                    Tracking.track(tabId);
                }

                // Runs even when `tabId` is `null`.
                updateAdSense();
            }
        });

        // The tab host opens on the first tab, but the change listener does not run for that
        // initial selection, so the first indicator is highlighted by hand.
        mPageList.get(0).textView.setBackgroundResource(R.drawable.tab_highlight);

        startService(new Intent(this, NotificationService.class));

        batteryLevelReceiver = new NotificationBatteryWatcher();
        IntentFilter batteryLevelFilter = BatteryWatcher.createDefaultFilter();
        this.registerReceiver(batteryLevelReceiver, batteryLevelFilter);

        // The rating prompt is skipped on any launch that already shows the "What's New" dialog,
        // so the user never gets both at once.
        if(!processUpdateCheck())
        {
            AppRater.appLaunched(this);
        }

        try
        {
            // Failures are only logged so that startup continues.
            AdXConnect.getAdXConnectInstance(getApplicationContext());
        }
        catch(Exception e)
        {
            Log.e("MainTabActivity", "unable to connect to MCSaatchi", e);
        }
    }

    /**
     * Returns `true` only when the stored `lastRunVersionCode` is below the installed
     * `versionCode`; it then shows the dialog and saves the new code. Example: a fresh install
     * reads the default 0 and a code of 12, so the dialog shows and 12 is stored; the next launch
     * compares 12 with 12 and returns `false`.
     */
    private boolean processUpdateCheck()
    {
        boolean result = false;
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);

            if (prefs.getLong("lastRunVersionCode", 0) < pInfo.versionCode)
            {
                result = true;
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setTitle("What's New")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                            }
                        }).create();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);

                layout.addView(createTextView(inflater, R.string.whats_new_content1));
                layout.addView(createTextView(inflater, R.string.whats_new_content2));
                layout.addView(createTextView(inflater, R.string.whats_new_content3));
                dialog.setView(layout);
                dialog.show();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastRunVersionCode",  pInfo.versionCode);
                editor.commit();
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // A lookup failure counts as "no update", so the rating prompt still runs.
            Log.w("unable to check for update", e);
            result = false;
        }

        return result;
    }

    /**
     * Reuses the tab indicator layout for the dialog's text, overriding its gravity to left-align
     * the paragraphs.
     */
    private TextView createTextView(LayoutInflater inflater, int stringId)
    {
        TextView tv = (TextView) inflater.inflate(R.layout.tabview_item, null);
        tv.setGravity(Gravity.LEFT);
        tv.setText(stringId);
        return tv;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Tracking.start(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Configuration config = getResources().getConfiguration();
        // The banner is forced visible and refreshed through the handler on every resume, whatever
        // the orientation.
        mAdSense.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessage(UPDATE_ADSENSE);
        super.onConfigurationChanged(config);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Tracking.stop(this);
    }

    /**
     * Both cleanups swallow their exceptions, so a failure in the first cannot stop the second or
     * `super.onDestroy()`.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            unregisterReceiver(batteryLevelReceiver);
        }
        catch(Exception e)
        {

        }

        try
        {
            AdXConnect.getAdXConnectInstance(getApplicationContext()).finalize();
        }
        catch(Exception e) { }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        // Landscape hides the banner entirely; any other orientation shows it and posts a refresh.
        // The registered child listener is told after the banner is adjusted.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mAdSense.setVisibility(View.GONE);
        } else {
            mAdSense.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessage(UPDATE_ADSENSE);
        }

        if (mConfigChangedListener != null) {
            mConfigChangedListener.onConfigChanged(config);
        }

        super.onConfigurationChanged(config);
    }

    /**
     * One menu resource holds the items for both tab types; `onPrepareOptionsMenu` hides whichever
     * group does not apply before each display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.layout.current_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Stays `true` if no listener is set; otherwise the listener's answer decides whether the
        // menu is shown, since Android does not open the menu when this returns `false`.
        boolean result = true;
        if(mCurrentTabActivityType == CURRENT_ACTIVITY_TYPE)
        {
            menu.findItem(R.id.find).setVisible(true);

            menu.findItem(R.id.refresh).setVisible(true);
            menu.findItem(R.id.preferences).setVisible(true)
                    .setIcon(R.drawable.ic_menu_prefs);
            menu.findItem(R.id.delete).setVisible(true);
            menu.findItem(R.id.sms).setVisible(true);
            menu.findItem(R.id.help).setVisible(true);
            menu.findItem(R.id.about).setVisible(true);
            menu.findItem(R.id.logout).setVisible(true);

            menu.findItem(R.id.mapfind).setVisible(false);
            menu.findItem(R.id.mapcontrast).setVisible(false);
            menu.findItem(R.id.mapplay).setVisible(false);
            menu.findItem(R.id.maptype).setVisible(false);

            menu.findItem(R.id.find).setEnabled(true)
                    .setIcon(android.R.drawable.ic_menu_add);
            menu.findItem(R.id.refresh).setIcon(R.drawable.ic_menu_refresh);

            menu.findItem(R.id.delete).setIcon(android.R.drawable.ic_menu_delete);

            menu.findItem(R.id.sms).setIcon(R.drawable.sms);
            menu.findItem(R.id.help).setIcon(android.R.drawable.ic_menu_help);
            menu.findItem(R.id.about).setIcon(android.R.drawable.ic_menu_info_details);
            menu.findItem(R.id.logout).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

            // With no session token, the logout item is relabelled as login; choosing it still
            // runs the logout branch, which then only finishes the activity.
            if (gAppInstance.token != null) {
                menu.findItem(R.id.logout).setEnabled(true);
            } else {
                menu.findItem(R.id.logout).setTitle(R.string.login);
            }

            if(mMenuListener != null){
                result = mMenuListener.onPrepareMenu(menu);
            }
        } else if(mCurrentTabActivityType == MAP_ACTIVITY_TYPE)
        {
            menu.findItem(R.id.find).setVisible(false);
            menu.findItem(R.id.refresh).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
            menu.findItem(R.id.sms).setVisible(false);
            menu.findItem(R.id.help).setVisible(false);
            menu.findItem(R.id.about).setVisible(false);
            menu.findItem(R.id.logout).setVisible(false);

            menu.findItem(R.id.preferences).setVisible(true)
                    .setIcon(R.drawable.ic_menu_prefs);

            menu.findItem(R.id.mapfind).setVisible(true);
            menu.findItem(R.id.mapcontrast).setVisible(true);
            menu.findItem(R.id.mapplay).setVisible(true);
            menu.findItem(R.id.maptype).setVisible(true);

            menu.findItem(R.id.mapfind).setIcon(
                    android.R.drawable.ic_menu_add);
            menu.findItem(R.id.mapcontrast).setIcon(
                    android.R.drawable.ic_menu_more);
            menu.findItem(R.id.mapplay).setIcon(
                    android.R.drawable.ic_menu_rotate);
            menu.findItem(R.id.maptype)
                    .setIcon(android.R.drawable.ic_menu_more);

            if(mMenuListener != null){
                result = mMenuListener.onPrepareMenu(menu);
            }
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        processMenuSelect(item);
        return true;
    }

    /**
     * Refresh, find, delete and the four map items are only forwarded to the child listener. Sms
     * and preferences start activities named explicitly, while help and about are delegated to the
     * app singleton.
     */
    private void processMenuSelect(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                Tracking.track("refresh");
                if(mMenuListener != null){
                    mMenuListener.onItemClick(item);
                }
                break;
            case R.id.find:
                Tracking.track("find location");

                if(mMenuListener != null){
                    mMenuListener.onItemClick(item);
                }
                break;

            case R.id.delete:
                Tracking.track("delete location");

                if(mMenuListener != null){
                    mMenuListener.onItemClick(item);
                }
                break;

            case R.id.sms:
                Tracking.track("sms");

                Intent smsIntent = new Intent();
                smsIntent.setClassName("mywx.mobile", "mywx.mobile.sms.SMSWebView");
                startActivity(smsIntent);
                break;

            case R.id.preferences:
                Tracking.track("preferences");

                Intent prefs = new Intent();
                prefs.setClassName("mywx.mobile", "mywx.mobile.UserPreferences");
                startActivity(prefs);
                break;

            case R.id.help:
                Tracking.track("help");

                gAppInstance.LaunchHelp(this);
                break;

            case R.id.about:
                Tracking.track("about");

                gAppInstance.LaunchAbout(this);
                break;

            case R.id.logout:
                Tracking.track("logout");

                // Credentials are cleared only when a session exists and the logout-on-exit
                // preference is set; in that case the stored name and password are removed and the
                // logout flag is saved. The activity finishes in every case.
                if (gAppInstance.token != null)
                {
                    PreferenceCache prefCache = PreferenceCache.getInstance(this);

                    if (prefCache.isLogoutOnExit())
                    {
                        MyWxMobileApp.getInstance(getApplicationContext()).token = null;
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.remove(getString(R.string.name));
                        editor.remove(getString(R.string.passwd));
                        editor.putBoolean(getString(R.string.logout), true);
                        editor.commit();
                    }
                }

                finish();
                break;

            case R.id.mapfind:
            case R.id.mapplay:
            case R.id.mapcontrast:
            case R.id.maptype:
                if (mMenuListener != null) {
                    mMenuListener.onItemClick(item);
                }
                break;

        }
    }

    /**
     * Out-of-range indices and a page list that is not built yet are ignored without error; it
     * must be called after `onCreate` has created the indicator views.
     */
    public void setPageSelectListener(int index, final PageSelectListener l) {

        if (mPageList != null && mPageList.size() > index && index >= 0) {

            final Config.Page page = mPageList.get(index);
            page.mListener = l;

            // Fires for every touch event on the indicator, not just the tap that selects the tab,
            // and returns `false` so the tab host still handles the touch and switches tabs.
            page.textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (page.mListener != null){
                        page.mListener.onPageSelect();
                    }else {
                        return false;
                    }

                    return false;
                }
            });
        }
    }

    public void hideLogo()
    {
        mLogoView.setVisibility(View.GONE);
    }


    public void showLogo()
    {
        mLogoView.setVisibility(View.VISIBLE);
    }

    private void updateAdSense()
    {
    }

    /**
     * Receives the banner's load, click and touch-through callbacks; every callback is a no-op,
     * and it returns `false` or `null` where a value is needed.
     */
    private class MyMobclixAdViewListener implements MobclixAdViewListener
    {
        public void onSuccessfulLoad(MobclixAdView view)
        {
            // Does nothing on successful load of an ad.
        }

        public void onFailedLoad(MobclixAdView view, int errorId)
        {
            // Does nothing on failed load of an ad.
        }

        public void onAdClick(MobclixAdView view)
        {
            // Does nothing on a click.
        }

        public boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationId)
        {
            return false;
        }

        public void onCustomAdTouchThrough(MobclixAdView view, java.lang.String string)
        {
            // Does nothing when the ad is touched through
        }

        public String keywords()
        {
            return null;
        }

        public String query()
        {
            return null;
        }
    }
}
