/*
 * Keeps tab history in NavStack. Each page pushes its index when paused and calls endPop with it
 * when resumed. Back calls startPop, then switches to the tab that pop returns, or falls back to
 * the default back behaviour when pop returns null.
 */
package mywx.mobile;

import android.app.Activity;

import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.NavStack;

public abstract class BaseActivity extends Activity {

	@Override
	protected void onPause() {
		// Pushed before super.onPause so the record exists before the next page resumes.
		NavStack.getInstance().push(getPageIndex());
		super.onPause();
	}

	@Override
	protected void onResume() {
		NavStack.getInstance().endPop(getPageIndex());
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		NavStack.getInstance().startPop();
		
		MyWxMobileApp app = MyWxMobileApp.getInstance(this);
		int current = app.mMainTabHost.getCurrentTab();
		// The current tab is passed in, so pop can take its entries into account.
		Integer prev = NavStack.getInstance().pop(current);
		if (prev != null) {
			app.mMainTabHost.setCurrentTab(prev);
		} else {
			super.onBackPressed();
		}
	}

	protected abstract int getPageIndex();
}
