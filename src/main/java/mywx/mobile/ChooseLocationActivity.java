/*
 * Lets the user search for a place by name and hands the chosen match back to the calling
 * activity. Typing and pressing the search button or an editor action start a Search runnable
 * through Threads.nameSearch while a progress dialog is shown, and its OK button stops the search.
 * The results go into a SearchResultsArray adapter, and mHandler clears that adapter or closes the
 * dialog on the UI thread. Tapping a row returns result code 1 with label, lat and lon extras and
 * finishes. When isMyWeatherDelete is true, CurrentLocationService's callback instead replaces the
 * list with one "My Current Location" entry.
 */
package mywx.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mywx.data.utils.Config;
import mywx.data.utils.CurrentLocationService;
import mywx.data.utils.LocationChangedListener;
import mywx.data.utils.MyWxMobileApp;
import mywx.data.utils.Tracking;
import mywx.utils.Threads;
import mywx.utils.UserLocation;

public class ChooseLocationActivity extends Activity implements View.OnClickListener {
    private EditText mSearchText;
    private ListView mListView;
    private ProgressDialog mProg;
    /**
     * Milliseconds the dialog stays open showing the no-match message: 2000 is 2 seconds.
     */
    private static final int DIALOG_DISMISS_DELAY = 2000;
    private static final int RESET_VIEWLIST = 0;
    private static final int DIALOG_DISMISS = 1;
    /**
     * Created on the UI thread with the activity, so messages posted from the search run are
     * handled there; RESET_VIEWLIST empties the list and its cached rows, and DIALOG_DISMISS
     * closes whichever dialog mProg refers to at that moment.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
            case RESET_VIEWLIST:
                ((SearchResultsArray)mListView.getAdapter()).reset();
                break;
            case DIALOG_DISMISS:
                mProg.dismiss();
                break;
            }
        }
    };
    private SearchResultsArray mAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooselocation);
        
        Button btn = (Button)findViewById(R.id.searchagain);
        mSearchText = (EditText)findViewById(R.id.searchText);
        btn.setOnClickListener(this);

		TextView prompt = (TextView)findViewById(R.id.searchresultsprompt);

		String someprompt = getResources().getString(R.string.chooselocationprompt);

		prompt.setText(someprompt);
		prompt.setVisibility(View.VISIBLE);
		
        mListView = (ListView)findViewById(R.id.searchList);
        
        ArrayList<UserLocation> initList = new ArrayList<UserLocation>();
        // The list starts empty; each search first clears it and then appends its matches.
        mAdapter = new SearchResultsArray(
                ChooseLocationActivity.this,
                R.layout.searchresultsitem, initList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                Tracking.track("added Location");
                UserLocation loc = (UserLocation)mListView.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.putExtra("label", loc.label);
                intent.putExtra("lat", loc.lat);
                intent.putExtra("lon", loc.lon);
                // Result code 1 with the label, lat and lon extras is what the caller receives;
                // finish then returns control to it.
                setResult(1,intent);
                finish();
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Any editor action starts a search; returning false leaves the event to the
                // default handling as well.
                launchSearch();
                return false;
            }
        });
		if (MyWxMobileApp.getInstance(getApplicationContext()).isMyWeatherDelete()) {
			CurrentLocationService
					.getInstance()
					.setLocationChangedListener(new LocationChangedListener() {

						@Override
						public void locationChanged(String locatioName, String latitude,
								String longitude) {
							// The label is compared by getView, which shows it as "Add My Current
							// Location"; reset first, so this entry replaces any search results.
							UserLocation myLocation = new UserLocation(
									"My Current Location",latitude, longitude);
							mAdapter.reset();
							mAdapter.add(myLocation);
							mAdapter.notifyDataSetChanged();
						}
					});
			CurrentLocationService.getInstance().getCurrentLocation(this);
		}

    }
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v)
    {
        launchSearch();
    }
    private void launchSearch()
    {
        String text = mSearchText.getEditableText().toString();
        // An empty field does nothing, so no dialog or search is started.
        if (text == null || text.length() == 0)
            return;
        String sfor = String.format(getResources().getString(R.string.searchingfor), text); 
        mProg = new ProgressDialog(this);
        // Each call makes a new dialog and a new Search, and mProg is pointed at the newest
        // dialog.
        Search searchThread = new Search(this, text,  mProg);
        Threads.getInstance().nameSearch(searchThread);
        mProg.setButton("OK", new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Only sets the running flag, so a lookup already in progress still finishes but
                // its results are dropped at the next check in run.
                searchThread.stop();
                dialog.dismiss();
            }
        });
        mProg.setMessage(sfor);
        mProg.show();

    }

    /**
     * Runs one lookup: it fetches matches, gives up if stopped, posts a list reset, then on the UI
     * thread adds the matches or shows the no-match text.
     */
    private class Search implements Runnable
    {
        private String text;
        private Activity activity;
        /**
         * Volatile so that stop, called from the dialog button on the UI thread, is seen by the
         * thread running the lookup.
         */
        private volatile boolean running = true;
        private ProgressDialog prog;
        private ArrayList<UserLocation> mSearchResults;
        public Search(Activity act, String t, ProgressDialog prog)
        {
            this.activity = act;
            this.text = t;
            this.prog = prog;
        }
        public void run()
        {
            // The provider returns at most Config.MAX_LOCATION_SEARCH_MATCH matches for the typed
            // text.
            mSearchResults = MyWxMobileApp.getInstance(getApplicationContext()).searchMatchProvider.getMatches(activity, text, Config.MAX_LOCATION_SEARCH_MATCH);
            if (!running)
                return;
            final ListView lv = (ListView)activity.findViewById(R.id.searchList);
            // The reset message and the later runOnUiThread block both queue on the main thread,
            // the reset first, so old rows are cleared before the new matches are added.
            mHandler.sendEmptyMessage(RESET_VIEWLIST);
            final SearchResultsArray adapter = (SearchResultsArray)lv.getAdapter();
            if (!running)
                return;
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // With matches the dialog closes at once and the rows are appended; with none
                    // it stays open with the no-match text and closes after DIALOG_DISMISS_DELAY.
                    if (mSearchResults.size() > 0) {
                        mHandler.sendEmptyMessage(DIALOG_DISMISS);
                        for (UserLocation l : mSearchResults)
                            adapter.add(l);
                        lv.setSelector(R.drawable.listselected);
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        prog.setMessage(activity.getString(R.string.nofind));
                        mHandler.sendEmptyMessageDelayed(DIALOG_DISMISS, DIALOG_DISMISS_DELAY);
                    }
                }
            });
        }
        public void stop()
        {
            running = false;
        }

    }
    /**
     * Array adapter that keeps every row view it has built in mShowViewList and ignores
     * convertView, so a built row is reused for its index until reset.
     */
    private class SearchResultsArray extends ArrayAdapter<UserLocation> {
        int resourceID;
        List<View> mShowViewList;
        public SearchResultsArray(Context context, int textViewResourceId, ArrayList<UserLocation> objects) {
            super(context, textViewResourceId, objects);
            resourceID = textViewResourceId;
            mShowViewList = new ArrayList<View>();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // An index below the cache size reuses the stored view; otherwise a row is inflated
            // and appended to the cache.
            if (mShowViewList.size() > position) {
                v = mShowViewList.get(position);
            }
            else {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(resourceID,  null);
                // position & 1 alternates the backgrounds: position 4 gives 0 and listselector1,
                // position 3 gives 1 and listselector0.
                v.setBackgroundDrawable(v.getResources().getDrawable(new int[] {R.drawable.listselector1, R.drawable.listselector0} [position & 1]));
                TextView tv = (TextView)v.findViewById(R.id.searchresultsitem);
                String showLabel = getItem(position).label;
				
				if ((showLabel != null)
						&& showLabel.equals("My Current Location")) {
					// The current location entry is shown as "Add My Current Location".
					showLabel = "Add " + showLabel;
				}
				
				tv.setText(showLabel);	
				 mShowViewList.add(v);
            }
            return v;

        }
        /**
         * Items and cached views must be cleared together, or old row views would be shown for new
         * items at the same index.
         */
        public void reset()
        {
            clear();
            mShowViewList.clear();
        }

    }

    /**
     * Source of matches for the search; Search calls size on the returned list, so it is expected
     * to be a list, possibly empty.
     */
    public interface ISearchMatchProvider
    {
        public ArrayList<UserLocation> getMatches(Context context, String text, int maxResults);
    }

}
