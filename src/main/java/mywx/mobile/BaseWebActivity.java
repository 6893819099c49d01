package mywx.mobile;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import mywx.data.utils.Config;
import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.Tracking;
import mywx.utils.UserLocation;

public abstract class BaseWebActivity extends BaseActivity implements MainTabActivity.MenuClickListener{
	
	 @Override
	 public void onItemClick(MenuItem menuItem) {
		 
		 int id = menuItem.getItemId();
		 
		 // The ids differ, so at most one branch runs per click.
		 if (R.id.find == id) {
			 Tracking.track("find location");
			 Intent myIntent = new Intent();
			 myIntent.setClassName("mywx.mobile", "mywx.mobile.ChooseLocationActivity");
			 // The request code is 1, but onActivityResult checks only the result code.
			 startActivityForResult(myIntent, 1);
		 }
		 if (R.id.delete == id) {
			 Tracking.track("delete location");
			 deleteLocation(menuItem);
		 } 
	 }
	 
	 private void deleteLocation(MenuItem menuItem){
		 MyWxMobileApp gAppInstance = MyWxMobileApp.getInstance(this);
	     // This switches to the Current tab before the main tab activity handles the delete.
	     gAppInstance.mMainTabHost.setCurrentTab(Config.Page.CURRENT_INDEX); 
	     gAppInstance.mMainTabActivity.onOptionsItemSelected(menuItem);  
	 }
	 
	 @Override  
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
	    // Result code 1 carries the chosen location
	    if (null != data && (1 == resultCode)) {    

	    	// The result must carry "label", "lat" and "lon" extras. An intent with no extras
	    	// throws here.
	    	UserLocation location = new UserLocation(data.getExtras().getString("label"),data.getExtras().getString("lat"),data.getExtras().getString("lon"));
	
	    	addLocation(this, location);
	    }   
	 }
	 
	 private void addLocation(Context context,UserLocation location) {
			MyWxMobileApp gAppInstance = MyWxMobileApp.getInstance(context);
			// The chosen location is left on the app object and the Current tab is shown.
			gAppInstance.mMapAddLocation = location;
			gAppInstance.mMainTabHost.setCurrentTab(Config.Page.CURRENT_INDEX);
	 }
}
