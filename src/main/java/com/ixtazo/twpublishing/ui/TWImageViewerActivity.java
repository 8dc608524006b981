/*
 * Shows a swipeable, full-screen image viewer. onCreate reads the image list and flags from the
 * launching Intent into static fields, then gives the pager an adapter that builds one
 * ImageFragment per item and jumps to the requested page. Each fragment loads its bitmap either
 * over the network or from a local file chosen by those static flags, adds pinch zoom, and shows
 * an HTML caption that toggles between clipped and full. Zooming off scale 1 hides the caption and
 * calls back into the activity to hide the page indicator. The static fields must be set before
 * the adapter asks for pages, because the adapter and fragments read them directly.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.HackyViewPager;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class TWImageViewerActivity extends FragmentActivity implements View.OnTouchListener, Handler.Callback {
	 
	/**
	 * Intent extra keys read in onCreate; IMAGES holds a serializable ArrayList of TWContentItem,
	 * and OPEN_INDEX gives the first page, where -1 keeps page 0.
	 */
	public static final String IMAGES = "images";
	public static final String OPEN_INDEX = "open_index";
	public static final String OPEN_LANDSCAPE = "open_landscape";
	public static final String CONTENTPACKAGE_ID = "contentpackage_id";	
	public static final String FROM_PDF = "from_pdf";
	public static final String FROM_NIGHT_EDITION = "from_nightedition";
	
	/**
	 * Static so the static adapter and fragments can reach it; it is only replaced when the
	 * launching Intent has extras, so it otherwise keeps whatever an earlier launch stored.
	 */
	private static ArrayList<TWContentItem> 	mContentItems = null;
	/**
	 * Used by fragments to find the unzipped package folder; a PDF launch leaves the previous
	 * value in place.
	 */
	private static int contentPackageId;
	
	private final Handler handler = new Handler(this);
	
	private static final String TAG = "DSImageViewerActivity";
	
	private static final int CLICK_ON_WEBVIEW = 1;
	private static final int CLICK_ON_URL = 2;
	
	/**
	 * Read by ImageFragment to pick the image source and by onResume to pick the screen
	 * orientation.
	 */
	private static boolean mOpenLandscape = false;
	public static boolean mFromPdf = false;
	public static boolean mFromNightEdition = false; 
	private HackyViewPager mViewPager;
	
	private boolean mCaptionHidden;
	private CirclePageIndicator mIndicator;
	
	 @Override
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.imageviewer_layout);	
			if (!TWAppManager.analyticsV2Available(getApplicationContext())) {
				AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("FullScreenImageBrowser");
			}

	        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);	        
	        
	        RelativeLayout imageViewerLayout = (RelativeLayout)findViewById(R.id.imageViewerLayout);
	        // Tapping the background closes the viewer; overridePendingTransition(0, 0) after
	        // finish suppresses the exit animation.
	        imageViewerLayout.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(0, 0);
				}
			});
		 
	        mViewPager = (HackyViewPager)findViewById(R.id.imageViewPager);	        
	        // Keeps one page on each side of the current one alive, which bounds how many decoded
	        // bitmaps are held.
	        mViewPager.setOffscreenPageLimit(1);	        
	        
	        int page = 0;
			// Missing boolean extras read as false, and a missing OPEN_INDEX reads as 0.
			if (getIntent().getExtras()!=null) {				
				mContentItems = (ArrayList<TWContentItem>)getIntent().getExtras().getSerializable(IMAGES);
				mFromPdf = getIntent().getExtras().getBoolean(FROM_PDF);
				mFromNightEdition = getIntent().getExtras().getBoolean(FROM_NIGHT_EDITION);
				mOpenLandscape = getIntent().getExtras().getBoolean(OPEN_LANDSCAPE);
				if (!mFromPdf) 
					contentPackageId = getIntent().getExtras().getInt(CONTENTPACKAGE_ID);
				int openIndex = getIntent().getExtras().getInt(OPEN_INDEX);				 
				if (openIndex != -1)
					page = openIndex;
			} 
			DSImageAdapter adapter = new DSImageAdapter(getSupportFragmentManager());
	        
			mViewPager.setAdapter(adapter);
			// Gives the indicator the same starting page that the posted setCurrentItem below
			// selects.
			mIndicator.setViewPager(mViewPager, page);
			
			final int index = page;
			// Posted to run after onCreate's current work, and false jumps straight to the page
			// without a scroll animation.
			mViewPager.post(new Runnable() {
			    @Override
			    public void run() {
			    	mViewPager.setCurrentItem(index, false);
			    }
			});
			
	        // Both branches apply low-profile mode, which dims the system bars while images are
	        // shown.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        	mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	        } else if (TWUtils.hasHoneycomb()) {
	        	mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	        }        
		}
	 
	    @Override
	    protected void onStart(){
	        super.onStart();       
	        // Paired with activityStop in onStop so the analytics tracker sees this screen's
	        // lifetime.
	        EasyTracker.getInstance(this).activityStart(this);
	    }
	 
	    @Override
	    public void onStop() {
	        super.onStop();
	        EasyTracker.getInstance(this).activityStop(this);
	    }
	 
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	TWApplication myApp = (TWApplication) this.getApplication();
	    	// When the app is coming back from the background, a refresh broadcast is sent; the
	    	// transition timer started in onPause is stopped either way.
	    	if (myApp.wasInBackground) {
	    		Log.d(TAG, "APP WAS IN BACKGROUND!!");
				Intent in = new Intent();
				in.setAction(TWUtils.actionRefreshFilter(getApplicationContext()));					
	    		sendBroadcast(in);
	    	}
	    	myApp.stopActivityTransitionTimer();
	    	
			// Only applies when custom image orientation is configured. On a Honeycomb tablet the
			// order is: PDF gives full sensor, then the landscape flag, then night edition gives
			// portrait, else landscape; e.g. PDF false, landscape false, night edition true gives
			// sensor portrait. Other devices get full sensor.
			if (TWAppManager.hasCustomImageDisplayOrientation(getApplicationContext())) {
				if (TWUtils.isHoneycombTablet(this)) {
					if (mFromPdf) 
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					else if (mOpenLandscape)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					else if (mFromNightEdition)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
				else 
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}	
	    }
	    
	    @Override
	    public void onConfigurationChanged (Configuration newConfig) {
	    	super.onConfigurationChanged (newConfig);
	    	
	    	// The collapsed and expanded line counts depend on screen width, so the visible page's
	    	// caption is refitted after rotation.
	    	DSImageAdapter adapter = (DSImageAdapter)mViewPager.getAdapter();
	    	int index = mViewPager.getCurrentItem();
	    	ImageFragment currentImageFragment = adapter.getFragment(index);
			
			currentImageFragment.resizeCaption();
	    } 
	    
	    @Override
	    public void onPause() {
	    	super.onPause();
	    	((TWApplication) getApplication()).startActivityTransitionTimer();
	    }
	    
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Returns false so touch events are never consumed here.
			return false;
		}
	    
		/**
		 * One pager page: a zoomable image for a single content item plus its caption bar.
		 */
		public static class ImageFragment extends Fragment {		
			
			private static final String PICTURE_INFO = "picture_info";
			TWContentItem mContentItem;
			
			private PhotoView imageView;
			/**
			 * Created after the bitmap is set; the online load callback calls update on it if it
			 * already exists.
			 */
			PhotoViewAttacher mAttacher;
			private TextView captionTextView;	
			private RelativeLayout mLayoutCaption;	
			/**
			 * Toggled by taps on the caption; false means the clipped one- or two-line view.
			 */
			private boolean mFullCaptionShowed;
				
			/**
			 * Stores the item in the arguments bundle so the framework can rebuild the fragment
			 * from saved state.
			 */
			static ImageFragment newInstance(TWContentItem contentItem) {
				ImageFragment imageFragment = new ImageFragment();
		 
				Bundle args = new Bundle();
				args.putSerializable(PICTURE_INFO, contentItem);				
				imageFragment.setArguments(args);
		 
				return imageFragment;
			}
			
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				
				mFullCaptionShowed = false;
				
				// Falls back to an empty item when there are no arguments.
				mContentItem = (TWContentItem) (getArguments() != null ? getArguments().getSerializable(PICTURE_INFO) : new TWContentItem());
			}				
		 
			@Override
			public void onDestroyView() {
				super.onDestroyView();			

			}
		
	
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View v = inflater.inflate(R.layout.picturelayout, container, false);	
				
				RelativeLayout mainPictureViewLayout = (RelativeLayout)v.findViewById(R.id.mainPictureViewLayout);
				mainPictureViewLayout.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						getActivity().finish();
						getActivity().overridePendingTransition(0, 0);
					}
				});				

				boolean isOnlineImage = mContentItem.isOnlineImage();					
				
				imageView = (PhotoView)v.findViewById(R.id.imageView);
				try {
	
						if (isOnlineImage) {
							AQuery aq = new AQuery(getActivity());		
							
							// Loads asynchronously with AQuery's memory and file caches enabled;
							// the bitmap may arrive after the attacher is built, so update
							// recomputes its matrix for the new drawable.
							aq.id(imageView).image(mContentItem.getContentItemUrl(), true, true, 0, 0, new BitmapAjaxCallback() {
								@Override
								public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
									if (iv!=null) {
										iv.setImageBitmap(bm);
										// this is for photoview
										if (mAttacher != null)
											mAttacher.update();
									}
								}
							});	
		
						} else {													
							File target;
							// Night edition uses the item's file name as a path; a package item
							// uses the unzipped folder plus "Image-0-0-<id>.jpg" (id 42 gives
							// Image-0-0-42.jpg); a PDF item uses its content item path.
							if (mFromNightEdition) {
								target = new File(mContentItem.getFileName());
							} else
							if (!mFromPdf) {
								File file =ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId, getActivity(), false);
								target = new File(file, "Image-0-0-" + mContentItem.getContentItemId() + ".jpg");
							} else {
								target = new File(mContentItem.getContentItemPath());
							}	

							// Decodes the file resized to a 1280 target width to limit memory.
							Bitmap bmp = BitmapAjaxCallback.getResizedImage(target.getAbsolutePath(), null, 1280, false, 0);
							imageView.setImageBitmap(bmp);
						}
					
					imageView.setZoomable(true);
					// The attacher supplies pinch zoom and the matrix and tap callbacks registered
					// below.
					mAttacher = new PhotoViewAttacher(imageView);
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if ((getActivity()!=null)) {
								getActivity().finish();
								getActivity().overridePendingTransition(0, 0);
							}
						}
					});
					mAttacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
						
						@Override
						public void onMatrixChanged(RectF rect) {
							Log.e(TAG, "matrix changed " +rect + " zoom scale " + mAttacher.getScale());
							// Any scale other than 1 hides the caption and indicator, and
							// returning to 1 shows them again.
							if (mAttacher.getScale()!= 1.0) {
								hideCaption(true);
							} else {
								hideCaption(false);
							}
						}
					});
					mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
						
						@Override
						public void onPhotoTap(View view, float x, float y) {
							// A tap on a zoomed image animates back to scale 1; a tap at scale 1
							// closes the viewer.
							if (mAttacher.getScale()!= 1.0) {
								mAttacher.setScale(1.0f, true);
							} else {
								if ((getActivity()!=null)) {
									getActivity().finish();
									getActivity().overridePendingTransition(0, 0);
								}
							}
						}
					});
					
					
				} catch (OutOfMemoryError e) {
					// After an OutOfMemoryError the attacher and listeners are skipped, but the
					// caption below is still set up.
					e.printStackTrace();
				} 
				
				captionTextView = (TextView)v.findViewById(R.id.captionTextView);
				// The caption is rendered from the item's HTML text.
				captionTextView.setText(Html.fromHtml(mContentItem.getHtmlText()));
				mLayoutCaption = (RelativeLayout)v.findViewById(R.id.layoutCaption);
				mLayoutCaption.setOnClickListener(captionClickListener);
				captionTextView.setOnClickListener(captionClickListener);
				
				// Applies the initial clipped sizing once the views exist.
				resizeCaption();			
				
				return v;
			} 
			
			private View.OnClickListener captionClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mFullCaptionShowed = !mFullCaptionShowed;
					resizeCaption();
				}
			};
			
			/**
			 * Expanded mode sets the line count to the full wrapped count, removes ellipsizing and
			 * allows scrolling, and it only runs while attached to an activity. Collapsed mode
			 * allows 2 lines on a Honeycomb tablet and 1 elsewhere, capped by the real count. An
			 * empty caption gives 0 lines and a transparent background, so no black bar shows.
			 */
			public void resizeCaption() {				
				if (mFullCaptionShowed) {
					Context context = getActivity();
					if (context!=null) {
						int lines = getNumberOfLinesForText();	
						Log.e(TAG, "lines before " + captionTextView.getLineCount() + " lines after " + lines);
						captionTextView.setLines(lines);
						captionTextView.setEllipsize(null);
						captionTextView.setMovementMethod(new ScrollingMovementMethod());
					} 
				} else {
					int neededLines = (TWUtils.isHoneycombTablet(getActivity())?2:1);
					int textLines = getNumberOfLinesForText();					
					if (textLines<neededLines) neededLines = textLines;
					Log.d(TAG, "neededLines " + neededLines );
					captionTextView.setLines(neededLines);
					captionTextView.setEllipsize(TextUtils.TruncateAt.END);
					if (neededLines==0) {
						mLayoutCaption.setBackgroundColor(Color.TRANSPARENT);
					} else {
						mLayoutCaption.setBackgroundColor(Color.BLACK);														
					}
					captionTextView.setMovementMethod(null);
				}				
			}
			
			private int getNumberOfLinesForText() {
				String text = captionTextView.getText().toString();			
        		// Uses screen width minus the view's horizontal padding instead of the measured
        		// width, so it works before layout; a 720 screen with 16 padding on each side
        		// gives 688.
        		int width = TWUtils.getScreenWidth(getActivity()) - captionTextView.getPaddingLeft() -  captionTextView.getPaddingRight();
				return neededLines(captionTextView.getPaint(), text, captionTextView.getTextSize(), width);
			}

			
			/**
			 * Copies the paint so the view's own paint is not changed, then lays the text out with
			 * StaticLayout at width avail with no extra spacing. Null or empty text gives 0.
			 */
			public int neededLines(TextPaint paint, String text, float textSize, int avail) {
				int neededLines = 0;
				if (!TextUtils.isEmpty(text)) {					
					TextPaint textPaint = new TextPaint();
					textPaint.set(paint);
					textPaint.setTextSize(textSize);					
					StaticLayout layout = new StaticLayout(text, textPaint, avail, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
					neededLines = layout.getLineCount();							
				}
				return neededLines;
			}
			
			private void hideCaption(boolean hide) {
				// GONE removes the bar from layout, so the image area is not reduced while zoomed.
				mLayoutCaption.setVisibility(hide?View.GONE:View.VISIBLE);
				// The indicator belongs to the activity, and the null check covers a fragment that
				// is already detached.
				TWImageViewerActivity activity = (TWImageViewerActivity)getActivity();
				if (activity!=null)
					activity.hideScrollIndicator(hide);
			}
	
		}
	 
		/**
		 * Page count equals the item count, and each page is an ImageFragment built from the
		 * static item list.
		 */
		public static class DSImageAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
		
			/**
			 * Maps each position to the fragment made or restored for it; entries are removed in destroyItem,
			 * so getFragment returns null for pages not currently alive.
			 */
			SparseArray<ImageFragment> mPageReferenceMap = new SparseArray<ImageFragment>();
					
			public DSImageAdapter(FragmentManager fm) {
				super(fm);
			}
	 
			@Override
			public int getCount() {
				return mContentItems.size();
			}
	 
			@Override
			public Fragment getItem(int position) {
				// Records the new fragment so getFragment can reach it, for example on
				// configuration change.
				ImageFragment imageFragment = ImageFragment.newInstance(mContentItems.get(position));			
				mPageReferenceMap.put(position, imageFragment);
				return imageFragment;
			}

			@Override
			public int getIconResId(int index) {
				// Every page uses the same indicator icon.
				return R.drawable.image_indicator;
			}
			
        	public ImageFragment getFragment(int key) {
        		return mPageReferenceMap.get(key);
        	}

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Fragments the pager restores from saved state come back here without getItem.
                ImageFragment imageFragment = (ImageFragment) super.instantiateItem(container, position);
                mPageReferenceMap.put(position, imageFragment);
                return imageFragment;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                mPageReferenceMap.remove(position);
            }
		}

		@Override
		public boolean handleMessage(Message msg) {			
			// No message is handled here.
			return false;
		}
		
		/**
		 * Called from ImageFragment.hideCaption so the page dots hide together with the caption
		 * while zoomed.
		 */
		public void hideScrollIndicator(boolean hide) {
			mIndicator.setVisibility(hide?View.GONE:View.VISIBLE);
		}

}
