/*
 * Shows five remotely fetched hurricane images, a gallery of thumbnails in portrait and one
 * full-screen image in landscape. onStart asks the shared fetch agent for all five images, with
 * the screen size built into each URL. Each fetch callback posts the bitmap to mHanlder, which
 * stores it in mGalleryBtSrc by its request index and redraws whichever view is showing. The slot
 * in mGalleryBtSrc is the state shared by the adapter, the selection listener and the big-image
 * view, and mCurrentShowImageIndex picks which slot the big view shows. A null image is fetched
 * again one resolution step smaller, and a failed fetch is queued again.
 */
package mywx.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mywx.data.utils.MyWxMobileApp;
import mywx.utils.FetchRequest;

public class HurricaneActivity extends Activity implements FetchRequest.FetchClient,
        ViewSwitcher.ViewFactory, AdapterView.OnItemSelectedListener {

    /**
     * Appended after the resolution string, so each URL is the base path for the index, then a
     * value from VALID_RESOLIUTIONS, then this suffix.
     */
    private static final String URL_SUBFIX = "mobile.png";

    private View mTitileView;
    private View mLogoView;

    private Gallery mGalleryView;
    private ImageSwitcher mSwitcher;
    private ImageView mImageLand;
    /**
     * One slot per image, indexed by the FetchRequest context 0 to NUM_BITMAPS - 1; a null or
     * recycled entry shows the default drawable instead.
     */
    private Bitmap[] mGalleryBtSrc;
    private int mCurrentShowImageIndex;
    private LayoutInflater mLayoutInflater;
    private View mTipsText;

    private View mSelectedView;
    private static final int UPDATE_IMAGE = 0;
    /**
     * Set in onDestroy so that fetch callbacks arriving after destruction are dropped instead of
     * touching views.
     */
    private boolean mStop;

    /**
     * Fetch callbacks hand results over through this handler, so the bitmap array and the views
     * are changed only on the handler's thread, whatever thread the callback runs on.
     */
    private Handler mHanlder = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_IMAGE:
                    // arg1 carries the request context set in onFetchSuccess, which is the slot
                    // index the image was requested for.
                    int contextIndex = msg.arg1;
                    if (!isInvalidBitmap(contextIndex)) {
                        cleanupBitmap(contextIndex);
                    }
                    mGalleryBtSrc[contextIndex] = (Bitmap) msg.obj;
                    // In portrait the whole adapter is rebuilt so the new thumbnail appears, and
                    // the selection is restored because a new adapter resets it; in landscape only
                    // the big image needs redrawing.
                    if (mGalleryView.getVisibility() == View.VISIBLE) {
                        mGalleryView.setAdapter(new ImageAdapter());
                        mGalleryView.setSelection(mCurrentShowImageIndex);
                    } else {
                        updateBigImageView();
                    }
                    break;
            }
        }
    };

    private void cleanupBitmap(int pos) {
        mGalleryBtSrc[pos] = null;
    }

    /**
     * Sets the array size, the number of requests in getMapFromServer and the number of gallery
     * items; getBaseURL and the item labels cover indexes 0 to 4 only.
     */
    private static final int NUM_BITMAPS = 5;
    private View mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.hurricane);
        mLogoView = findViewById(R.id.logo_image);
        mTitileView = findViewById(R.id.title);
        View backView = findViewById(R.id.back_layout);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }
        mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
        if (mSwitcher != null) {
            mSwitcher.setFactory(this);
            mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in));
            mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
                    this, android.R.anim.fade_out));
        }
        mImageLand = (ImageView) findViewById(R.id.image_land);
        if (mImageLand != null) {
            // Stays hidden until updateViewStatus sees landscape orientation.
            mImageLand.setVisibility(View.GONE);
        }
        mGalleryView = (Gallery) findViewById(R.id.gallery);
        if (mGalleryView != null) {
            mGalleryView.setOnItemSelectedListener(this);

            // Created before the adapter is set, because ImageAdapter.getCount reads its length.
            mGalleryBtSrc = new Bitmap[NUM_BITMAPS];
            mGalleryView.setAdapter(new ImageAdapter());
        }

        mTipsText = findViewById(R.id.tips);
        mStop = false;
        mLayoutInflater = getLayoutInflater();
        mProgress = findViewById(R.id.progress_large);
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so all five images are requested again and each slot is replaced as
        // its result arrives.
        getMapFromServer();

    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration newConfig = getResources().getConfiguration();
        // Applies the current orientation on each resume, since the layout from onCreate always
        // starts with the portrait views visible.
        updateViewStatus(newConfig);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called when the activity handles orientation changes itself, so the same views are only
        // shown or hidden rather than recreated.
        updateViewStatus(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must be set so late fetch callbacks return early; the slots are cleared so the bitmaps
        // are no longer held.
        mStop = true;
        for (int i = 0; i < NUM_BITMAPS; i++) {
            mGalleryBtSrc[i] = null;
        }
    }

    /**
     * Visibility is set before updateBigImageView runs, because that method picks its target by
     * checking whether mSwitcher is visible.
     */
    private void updateViewStatus(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTitileView.setVisibility(View.GONE);
            mLogoView.setVisibility(View.GONE);
            mGalleryView.setVisibility(View.GONE);
            if (mTipsText != null) {
                mTipsText.setVisibility(View.GONE);
            }
            mSwitcher.setVisibility(View.GONE);
            mImageLand.setVisibility(View.VISIBLE);
            updateBigImageView();
        } else {
            mTitileView.setVisibility(View.VISIBLE);
            mLogoView.setVisibility(View.VISIBLE);
            mGalleryView.setVisibility(View.VISIBLE);
            if (mTipsText != null) {
                mTipsText.setVisibility(View.VISIBLE);
            }
            mSwitcher.setVisibility(View.VISIBLE);
            mImageLand.setVisibility(View.GONE);
            updateBigImageView();
            // Rebuilding the adapter redraws every thumbnail from the current slots after
            // returning from landscape.
            mGalleryView.setAdapter(new ImageAdapter());
        }
    }

    private void getMapFromServer() {

        String token = MyWxMobileApp.getInstance(this).token;
        String resolution = getSysResolution(this);
        // get bitmap and put them in global image array
        for (int i = 0; i < NUM_BITMAPS; i++) {
            // For example, with index 2 and a portrait height of 500 pixels this is the third
            // hurricane path, then "800", then URL_SUBFIX.
            String url = getBaseURL(i)
                    + resolution + URL_SUBFIX;

            MyWxMobileApp.getInstance(getApplicationContext()).fetchAgent
                    .execute(new FetchRequest(url, FetchRequest.IMGRESPONSE,
                            i, null, this, token));
        }
    }

    private String getBaseURL(int index) {
        String baseUrl;
        switch (index) {
            case 0:
                baseUrl = getString(R.string.URL_hurricane_path1);
                break;
            case 1:
                baseUrl = getString(R.string.URL_hurricane_path2);
                break;
            case 2:
                baseUrl = getString(R.string.URL_hurricane_path3);
                break;
            case 3:
                baseUrl = getString(R.string.URL_hurricane_path4);
                break;
            case 4:
                baseUrl = getString(R.string.URL_hurricane_path5);
                break;
            default:
                baseUrl = getString(R.string.URL_hurricane_path1);
                break;
        }
        return baseUrl;
    }

    @Override
    public View makeView() {
        // ImageSwitcher calls this to make its two child views, which it swaps with the fade
        // animations set in onCreate.
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return imageView;
    }

    // use static array to lock device resolution, all other resolutions are
    // invalid to http request
    private static final List<Integer> VALID_RESOLIUTIONS = new ArrayList<Integer>();
    static {
        // Must stay in ascending order, because getSysResolution finds the nearest value with
        // Collections.binarySearch.
        VALID_RESOLIUTIONS.add(320);
        VALID_RESOLIUTIONS.add(400);
        VALID_RESOLIUTIONS.add(432);
        VALID_RESOLIUTIONS.add(480);
        VALID_RESOLIUTIONS.add(800);
        VALID_RESOLIUTIONS.add(854);
        VALID_RESOLIUTIONS.add(960);
    }

    private String getSysResolution(Context context) {
        return getSysResolution(context, false);
    }

    /**
     * Takes the screen's long side (width in landscape, height in portrait) and returns the next
     * listed value not below it, or one step lower when smaller is true.
     */
    private String getSysResolution(Context context, boolean smaller) {
        int index;
        Configuration config = context.getResources().getConfiguration();
        int resolution;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resolution = dm.widthPixels;
        } else {
            resolution = dm.heightPixels;
        }

        // For example, a height of 500 is not in the list, so binarySearch returns -(4) - 1 = -5
        // and the line below turns that into index 4, which gives 800.
        index = Collections.binarySearch(VALID_RESOLIUTIONS, resolution);
        /*
        * system index is negative if it is not found, in this case, we will get a
        * bigger resolution, otherwise, we need the same resolution.
        */

        index = index < 0 ? -index - 1 : index;
        // A side longer than 960 gives insertion point 7, which is past the end, so it is clamped
        // to the largest value, 960.
        if (index > VALID_RESOLIUTIONS.size() - 1) {
            index = VALID_RESOLIUTIONS.size() - 1;
        }
        // Stepping down never goes below index 0, so 320 with smaller set still returns 320; 480
        // gives 432.
        if (index > 0 && smaller) {
            --index;
        }
        return Integer.toString(VALID_RESOLIUTIONS.get(index));
    }

    private void updateBigImageView() {
        // Until the current slot has a usable bitmap the default drawable is shown, and in
        // landscape the large progress view stays visible.
        if (isInvalidBitmap(mCurrentShowImageIndex)) {
            if ((mSwitcher.getVisibility() == View.VISIBLE)) {
                mSwitcher.setImageResource(R.drawable.gallery_default);
            } else {
                mImageLand.setImageResource(R.drawable.gallery_default);
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if ((mSwitcher.getVisibility() == View.VISIBLE)) {

                // Portrait uses the switcher, so the change fades in; landscape sets mImageLand
                // directly and hides the progress view.
                mSwitcher.setImageDrawable(new BitmapDrawable(mGalleryBtSrc[mCurrentShowImageIndex]));
                } else {
                    mImageLand.setImageBitmap(mGalleryBtSrc[mCurrentShowImageIndex]);
                    if (mProgress != null) {
                        mProgress.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        // The big image follows the gallery selection, and the selected item's background is
        // swapped with the previous one's.
        mCurrentShowImageIndex = position;
        updateBigImageView();

        if (mSelectedView != null) {
            mSelectedView.setBackgroundResource(R.drawable.hurricane_item);
        }
        mSelectedView = v;
        if (v != null) {
            v.setBackgroundResource(R.drawable.green_grad);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    public class ImageAdapter extends BaseAdapter {
        int mGalleryItemBackground = R.drawable.hurricane_item;

        public int getCount() {
            // Always NUM_BITMAPS items, whether or not their bitmaps have loaded yet.
            return mGalleryBtSrc.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item view is inflated on every call and convertView is not reused, so each
            // rebuild of the adapter redraws every item from the current slots.
            if (position < mGalleryBtSrc.length) {
                View view = mLayoutInflater.inflate(R.layout.hurricane_item, null);

                if (view != null) {
                    view.setBackgroundResource(mGalleryItemBackground);
                    ImageView imageView = (ImageView) view.findViewById(R.id.image);
                    if (isInvalidBitmap(position)) {
                        imageView.setImageResource(R.drawable.gallery_default);
                    } else {
                        imageView.setImageBitmap(mGalleryBtSrc[position]);
                    }

                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    View progress = view.findViewById(R.id.progress_medium);
                    if (progress != null) {
                        // The spinner hides as soon as the slot is non-null, while the image
                        // choice above also treats a recycled bitmap as missing.
                        if (mGalleryBtSrc[position] != null) {
                            progress.setVisibility(View.GONE);
                        } else {
                            progress.setVisibility(View.VISIBLE);
                        }
                    }
                    TextView tv = (TextView) view.findViewById(R.id.itemname);
                    // Labels are fixed by position and must match the order of the paths in
                    // getBaseURL.
                    switch (position) {
                        case 0:
                            tv.setText("Atlantic 1");
                            break;
                        case 1:
                            tv.setText("Atlantic 2");
                            break;
                        case 2:
                            tv.setText("Atlantic 3");
                            break;
                        case 3:
                            tv.setText("Pacific");
                            break;
                        case 4:
                            tv.setText("Pacific 2");
                            break;
                    }
                    return view;
                }
            }
            return null;
        }
    }

    private boolean isInvalidBitmap(int pos) {
        // True when the slot is null or holds a recycled bitmap, either of which can't be drawn.
        return !(mGalleryBtSrc[pos] != null && !mGalleryBtSrc[pos].isRecycled());
    }

    @Override
    public void onFetchError(FetchRequest request, String sErrorReport) {
        // After onDestroy no retry is queued.
        if (mStop) {
            return;
        }
        // use a default message when no report is given
        if (sErrorReport == null) {
            sErrorReport = "error getting image: " + request.getUrl();
        }
        Log.e("HurricaneTracker", sErrorReport);

        // queue up another request
        MyWxMobileApp.getInstance(getApplicationContext()).fetchAgent.execute(request);
    }

    @Override
    public void onFetchSuccess(FetchRequest request, Object response) {
        if (mStop) {
            return;
        }
        // A non-null response is passed to mHanlder as a Bitmap, whose handler casts msg.obj.
        if (response != null) {
            Message msg = new Message();
            msg.what = UPDATE_IMAGE;
            msg.obj = response;
            // The context given when the request was built is the slot index, which the handler
            // uses to place the image.
            msg.arg1 = request.getContext();
            mHanlder.sendMessage(msg);
        } else {
            Log.e("HurricaneTracker", "null image: " + request.getUrl());
            // retry with the next smaller resolution
            int index = request.getContext();
            // The smaller resolution is worked out again from the current configuration, so
            // repeated null results keep asking for the same one-step-smaller size and don't step
            // further down.
            String url = getBaseURL(index)
                    + getSysResolution(this, true) + URL_SUBFIX;
            String token = MyWxMobileApp.getInstance(this).token;
            FetchRequest smaller = new FetchRequest(url, FetchRequest.IMGRESPONSE,
                    index, null, this, token);
            // Goes through onFetchError so the new request is logged and queued in the same way as
            // a failed one.
            onFetchError(smaller, "original image was null:" + request.getUrl());
        }
    }
}
