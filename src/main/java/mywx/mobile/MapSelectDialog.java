/*
 * Wraps a non-cancelable list dialog for picking map overlays from six rows taken from the
 * `R.array.overlay` strings. Rows 0–2 behave as one radio group, rows 3–4 as independent
 * checkboxes, and row 5 as a plain row. Rows 3–4 are disabled while row 2 is chosen. Each row's
 * state lives in a `MixedItem` held by the adapter, which inflates each row's view once and keeps
 * it, so clicks and `setSelectArray` can check views directly. A `MapOverlaySelect` listener sees
 * each click and can close the dialog, and OK reports confirmation.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MapSelectDialog {
	
	private AlertDialog mDialog;
	private ListView mListView;
	private MapOverlaySelectedAdapter mAdapter;
	/**
	 * Fixed at six, matching the six rows; it is the initial check state used when a row is first
	 * inflated.
	 */
	private boolean[] mEnableItemArray = new boolean[6];
	private MapOverlaySelect mOverlayListener;
	
	public MapSelectDialog(Context context){
		initDialog(context);
	}
	
	/**
	 * `onOverlayItemSelect` returning `true` dismisses the dialog after a row click;
	 * `onOverlaySelectConfirm` runs when OK is pressed.
	 */
	public static interface MapOverlaySelect{
		boolean onOverlayItemSelect(int position);
		void onOverlaySelectConfirm();
	}
	
	public void setMapOverlaySelectListener(MapOverlaySelect l){
		mOverlayListener = l;
	}
	
	public void show(){
		mDialog.show();
	}
	
	public void dismiss(){
		mDialog.dismiss();
	}
	
	private void initDialog(Context context){
		
        mAdapter = new MapOverlaySelectedAdapter(R.array.overlay,context);
        
        View rootView = LayoutInflater.from(context).inflate(R.layout.mapoverlist, null);
        
        mListView = (ListView)rootView.findViewById(R.id.mixedlist);  
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Rows 0–2 form a radio group: tapping one unchecks the previously chosen row if
				// it differs, then checks the new one. Example: with row 0 chosen, tapping row 1
				// unchecks 0 and checks 1, while tapping row 0 again leaves it checked. Rows 3 and
				// 4 flip their own state.
				switch (position) {
				case 0:
				case 1:
				case 2:
                    if (mAdapter != null)
                    {
                        if(mAdapter.mPreSelectedSingleItem != null)
                        {
                            if(mAdapter.mPreSelectedSingleItem != mAdapter.mMixedItemArray[position])
                            {
                                mAdapter.mPreSelectedSingleItem.choiced = false;
                                ((Checkable)mAdapter.mPreSelectedSingleItem.view).setChecked(false);
                            }
                        }
                        mAdapter.mPreSelectedSingleItem = mAdapter.mMixedItemArray[position];
                        ((Checkable)mAdapter.mMixedItemArray[position].view).setChecked(true);
                        mAdapter.mMixedItemArray[position].choiced = true;
                    }
					break;
				case 3:
				case 4:
					if(mAdapter != null){
						mAdapter.mMixedItemArray[position].choiced = !mAdapter.mMixedItemArray[position].choiced;
						((Checkable)mAdapter.mMixedItemArray[position].view).setChecked(mAdapter.mMixedItemArray[position].choiced);
					}
					break;
				case 5:
					break;	
				}
				
				if(mOverlayListener != null && mOverlayListener.onOverlayItemSelect(position)){
					
					mDialog.dismiss();
					
				}else{
					// When the dialog stays open, the layout is requested again so that enabling
					// or disabling rows 3–4 after a change to row 2 is shown.
					mListView.requestLayout();
				}
			}
        	
        });
        
        // Not cancelable, so the back key cannot close it; only OK or a listener returning `true`
        // from a row click dismisses it.
        mDialog = new AlertDialog.Builder(context)
        .setIcon(R.drawable.icon)
        .setTitle(R.string.overlayselect)
        .setView(rootView)
        .setCancelable(false)
        .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                     	if(mOverlayListener != null){
                     		mOverlayListener.onOverlaySelectConfirm();
                     	}
                    }
                }).create();		
	}
	
	/**
	 * Refills and returns the dialog's own array, so the caller holds a reference that later calls
	 * overwrite.
	 */
	public boolean[] getSelectedArray(){
		for(int index=0;index<6;index++){
			mEnableItemArray[index] = mAdapter.mMixedItemArray[index].choiced;
		}
		
		return mEnableItemArray;
	}
	
	public void setSelectArray(boolean[] enableArray){
		
		// Keeps the caller's array itself as the initial state for rows not yet inflated.
		mEnableItemArray = enableArray;
		
		for(int index=0;index<6;index++){
			mAdapter.mMixedItemArray[index].choiced = mEnableItemArray[index];
			// Rows whose view does not exist yet get their check state from `mEnableItemArray`
			// when the adapter first creates them.
			if(mAdapter.mMixedItemArray[index].view != null){
				if(mAdapter.mMixedItemArray[index].view instanceof Checkable){
					((Checkable)mAdapter.mMixedItemArray[index].view).setChecked(mEnableItemArray[index]);
					
					switch (index) {
					case 0:
					case 1:
					case 2:
						if(mEnableItemArray[index]){
							mAdapter.mPreSelectedSingleItem = mAdapter.mMixedItemArray[index];
						}	
						break;
					default:
						break;
					}
				}	
			}	
		}
	}
	
	/**
	 * Row 2 being chosen is what disables rows 3 and 4 in `isEnabled`.
	 */
	private boolean isForecastEnabled(){
		return mAdapter.mMixedItemArray[2].choiced;
	}
	
	public class MixedItem{
		public int resourceId;
        public static final int NONE = 0;
        public final static int SINGLE_CHOICE = 1;
        public final static int MULTI_CHOICE = 2;
        public final int choiceType;
        public boolean choiced;
        public View view;

		/**
		 * A type other than the three constants leaves `resourceId` at 0.
		 */
		MixedItem(int choicetype) {
                super();
                choiceType = choicetype;
                if (choiceType == SINGLE_CHOICE){
                        resourceId = android.R.layout.simple_list_item_single_choice;    
                }else if (choiceType == MULTI_CHOICE){
                        resourceId = android.R.layout.simple_list_item_multiple_choice;                
                }else if ( choiceType == NONE){
                        resourceId = android.R.layout.simple_list_item_1;
        }
        
	}
	}
	
	private class MapOverlaySelectedAdapter extends BaseAdapter
	{

        private LayoutInflater mInflater; 
        private String[] mTextArray;
		private MixedItem[] mMixedItemArray;
        private ArrayList<MixedItem> mSingleChoiceList = new ArrayList<MixedItem>();
		private ArrayList<MixedItem> mMultiChoiceList = new ArrayList<MixedItem>();
		/**
		 * Caches each row's item by position once its view exists; `convertView` is ignored, so
		 * every row keeps the single view that clicks and `setSelectArray` check directly.
		 */
		private SparseArray<MixedItem> mViewMap = new SparseArray<MixedItem>();
		/**
		 * The radio-group row currently checked, or `null`; clicks uncheck it when another of rows
		 * 0–2 is chosen.
		 */
		private MixedItem mPreSelectedSingleItem;

        MapOverlaySelectedAdapter(int stringArrayId,Context context){  
                mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mTextArray = context.getResources().getStringArray(stringArrayId);
                mMixedItemArray = new MixedItem[mTextArray.length];	
                initMixedArray();                
        }

		@Override
		public int getCount() {
			return mTextArray.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createViewFromResource(position, convertView, parent);
		}
		
		@Override
		public boolean isEnabled(int position) {
			
			boolean result = true;
			
			// While row 2 is chosen, rows 3 and 4 report disabled; every other row keeps the
			// default from `BaseAdapter`.
			if(isForecastEnabled()){
				
				switch (position) {
				case 3:
				case 4:
					result = false;
					break;
				default:
					result = super.isEnabled(position);
					break;
				}		
			}else{
				result = super.isEnabled(position);
			}
			
			return result;
		}
		
		private View createViewFromResource(int position, View convertView, ViewGroup parent) {
			
			MixedItem item = mViewMap.get(position);
			
			// Inflation happens only on a row's first request, and the initial check state from
			// `mEnableItemArray` is applied only then; later redraws return the cached view
			// unchanged.
			if(item == null){
				
				item = mMixedItemArray[position];
				item.view = mInflater.inflate(item.resourceId, parent, false);	
				((TextView)item.view).setText(mTextArray[position]);
				
				if(mEnableItemArray[position])
				{
					if(item.view instanceof Checkable){
						((Checkable)item.view).setChecked(true);
                        item.choiced = true;
						switch (position) {
						case 0:
						case 1:
						case 2:
							mPreSelectedSingleItem = mMixedItemArray[position];
							break;
						default:
							break;
						}
					}	
				}	
				
				mViewMap.put(position, item);
			}
			
			return item.view;
		}
		
		private void initMixedArray(){
			if (mMixedItemArray != null)
	        {
	                // Indices 0–5 are filled directly, so the string array must have exactly six
	                // entries: fewer fails at index 5, and more leaves `null` slots that the loop
	                // below would dereference.
	                mMixedItemArray[0] = new MixedItem(MixedItem.SINGLE_CHOICE);
	                mMixedItemArray[1] = new MixedItem(MixedItem.SINGLE_CHOICE);
	                mMixedItemArray[2] = new MixedItem(MixedItem.SINGLE_CHOICE);
	                mMixedItemArray[5] = new MixedItem(MixedItem.NONE);
	                mMixedItemArray[4] = new MixedItem(MixedItem.MULTI_CHOICE);
	                mMixedItemArray[3] = new MixedItem(MixedItem.MULTI_CHOICE);
	                
	                for (MixedItem item:mMixedItemArray)
	                {
	                	
	                        if (item.choiceType == MixedItem.SINGLE_CHOICE)
	                        {
	                            mSingleChoiceList.add(item);
	                    }   else if (item.choiceType == MixedItem.MULTI_CHOICE)
	                    {
	                            mMultiChoiceList.add(item);
	            }
	            }
			}
		}   
	}  	
}
