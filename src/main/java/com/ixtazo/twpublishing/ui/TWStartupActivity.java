/*
 * Runs the app's launch sequence. onCreate first fixes the screen orientation. It then compares
 * the stored last-started version code with the installed one: after an upgrade it may clear
 * downloaded publications and recopy the default reader; otherwise it makes sure the reader is
 * present. Both paths lead to initStartup. Startup opens a server session when online and
 * registers for push messages. It then branches on tablet detection, home style and the stored
 * download token and region to show the region picker, pick a region, download the content package
 * list or show a timed advert, most paths ending in openMain. All steps chain through asynchronous
 * listener callbacks, so mStartupCancelled guards against launching screens after destruction.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.C2DMessaging;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWAssetsCopier;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.List;

public class TWStartupActivity extends Activity {
	protected static final String TAG = "TWStartupActivity";
	private static final String STARTING_UP = "STARTING_UP";
	/**
	 * Set in onDestroy and checked by openMain, so a callback or delayed advert task that arrives
	 * after the activity is gone starts no home screen. Protected so subclasses can read it.
	 */
	protected boolean mStartupCancelled;

	/**
	 * Set true once initStartup runs and written to the saved-state bundle under STARTING_UP.
	 */
	private boolean mStartingUp;

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics library can track this screen's
		// visible lifetime.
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
		((TWApplication) getApplication()).stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		((TWApplication) getApplication()).startActivityTransitionTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		mStartupCancelled = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_layout);
		Log.e(TAG, "onCreate startup!");
		// Orientation depends on home style. Style 2 allows any orientation on tablets and
		// portrait on phones. Styles 3 and 4 are portrait everywhere. Any other style is landscape
		// on tablets and portrait on phones.
		if (TWAppManager.getHomeStyle(this) == 2) {
			if (TWUtils.isHoneycombTablet(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		} else if (TWAppManager.getHomeStyle(this) == 3 || TWAppManager.getHomeStyle(this) == 4) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			if (TWUtils.isHoneycombTablet(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		checkForAppUpgrade();
	}

	/**
	 * The new version code is stored before branching, so the upgrade path runs only once per
	 * version. Example: stored 12, installed 13 gives onApplicationUpgrade(12) and stores 13; on
	 * the next launch 13 > 13 is false, so the reader check runs instead. Any exception from the
	 * package lookup or the helpers finishes the activity.
	 */
	private void checkForAppUpgrade() {
		try {
			int lastStartedVersion = TWPreferencesHelper.getLastStartedVersion(this);
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int currentVersion = pInfo.versionCode;
			TWPreferencesHelper.setLastStartedVersion(this, currentVersion);
			if (currentVersion > lastStartedVersion) {
				onApplicationUpgrade(lastStartedVersion);
			} else {
				copyReaderFromBundleToCachesDirectory();
			}
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * For style 3, or style 4 on a tablet, all downloaded publications are deleted first; only
	 * after that callback is the default reader recopied from assets. initStartup follows whether
	 * the copy succeeds or fails. Other styles go straight to initStartup. Protected so subclasses
	 * can replace the upgrade step.
	 */
	protected void onApplicationUpgrade(int fromVersionCode) {
		if (TWAppManager.getHomeStyle(this) == 3 || (TWUtils.isHoneycombTablet(TWStartupActivity.this) && TWAppManager.getHomeStyle(this) == 4)) {
			ArchiveHelper helper = new ArchiveHelper(TWStartupActivity.this.getApplicationContext());
			helper.setOnArchiveHelperListener(new ArchiveHelper.onArchiveHelperListener() {
				@Override
				public void onArchived() {
					TWAssetsCopier copier = new TWAssetsCopier(TWStartupActivity.this.getApplicationContext());
					copier.setOnAssetsCopierListener(new TWAssetsCopier.onAssetsCopierListener() {
						@Override
						public void onCompleted() {
							initStartup();
						}

						@Override
						public void onApiException(TWApiException e) {
							initStartup();
						}
					});
					copier.copyDefaultReaderFromAssets();
				}
			});
			helper.deleteAllDownloadedPublications();
		} else {
			initStartup();
		}

	}

	private void initStartup() {
		Log.d(TAG, "initStartup!!");
		// Page views go through the older analytics helper only when the newer tracker is
		// unavailable, so the view is not counted twice.
		if (!TWAppManager.analyticsV2Available(this.getApplicationContext())) {
			AnalyticsUtils.getInstance(this.getApplicationContext()).trackPageView("Startup");
		}
		mStartingUp = true;
		// A style 0 tablet that never asks for a region skips the session and downloads and opens
		// the home screen at once.
		if (TWUtils.isHoneycombTablet(this) && !TWAppManager.showRegionAfterFirstStartup(this) && TWAppManager.getHomeStyle(this) == 0) {
			openMain();
			return;
		}
		startup();
	}

	// Begin startup.
	private void startup() {
		// App can't work without initial connection
		if (!TWUtils.haveNetworkConnection(this.getApplicationContext())) {
			// Offline launches still work if a content package was stored earlier; with none, the
			// user sees a toast and the activity closes.
			ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
			if (contentPackage != null) {
				openMain();
			} else {
				Toast.makeText(this, "Niet mogelijk om de applicatie te openen. Controleer uw internetverbinding!", Toast.LENGTH_LONG).show();
				finish();
			}
			return;
		} else {
			// The session request is asynchronous, so push registration runs while it is pending.
			// Registration needs API level 8 or higher; when GCM is not configured, the fixed
			// sender address is used instead of a project id.
			openNewSession();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				if (TWAppManager.isGCMAvailable(this)) {
					C2DMessaging.register(this, TWAppManager.getGCMProjectId(this));
				} else {
					C2DMessaging.register(this, "c2dm-sender@example.com");
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STARTING_UP, mStartingUp);
	}

	/**
	 * Success continues to startupIsFinished; any API error finishes the activity without opening
	 * a home screen.
	 */
	private void openNewSession() {
		Log.e(TAG, "STARTUP - open session");
		TWSessionHelper helper = new TWSessionHelper(this);
		helper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
			@Override
			public void onOpenNewSessionFinished() {
				Log.d(TAG, "open new session finished");
				startupIsFinished();
			}

			@Override
			public void onApiException(TWApiException e) {
				if (e != null) {
					e.printStackTrace();
				}
				finish();
			}
		});
		helper.openNewSession();
	}

	private void startupIsFinished() {
		Log.e(TAG, "STARTUP - finished");
		// Update user profiles
		TWUserValidationHelper helper = new TWUserValidationHelper(this);
		// Profiles are refreshed without a listener, so startup does not wait for the result.
		helper.updateUserProfiles();
		if (TWUtils.isHoneycombTablet(this)) {
			// Tablet styles 0 and 1 show the advert when a download token exists or no region is
			// required, and otherwise the region picker. Style 1 also inserts the home
			// publications first.
			if (TWAppManager.getHomeStyle(this) == 0) {
				if (TWPreferencesHelper.getDownloadToken(this) != null || !TWAppManager.showRegionAfterFirstStartup(this)) {
					showAdvertise();
				} else {
					showRegioActivity();
				}
			} else if (TWAppManager.getHomeStyle(this) == 1) {
				TWSessionHelper sessionHelper = new TWSessionHelper(this);
				sessionHelper.insertToHomePublications();
				if (TWPreferencesHelper.getDownloadToken(this) != null || !TWAppManager.showRegionAfterFirstStartup(this)) {
					showAdvertise();
				} else {
					showRegioActivity();
				}
			} else if (TWAppManager.getHomeStyle(this) == 2) {
				// Style 2 shows the picker only when no token is stored and a region is required.
				// With a token and a stored region name it downloads the package list directly.
				// Otherwise it fetches regions and picks one itself.
				if (TWPreferencesHelper.getDownloadToken(this) == null && TWAppManager.showRegionAfterFirstStartup(this)) {
					showRegioActivity();
				} else if (TWPreferencesHelper.getDownloadToken(this) != null && TWPreferencesHelper.getRegioName(this) != null) {
					downloadContentPackageList();
				} else {
					downloadRegios();
				}
			} else if (TWAppManager.getHomeStyle(this) == 3) {
				if (TWAppManager.showRegionAfterFirstStartup(this) && TWPreferencesHelper.getDownloadToken(this) == null) {
					showRegioActivity();
				} else {
					showAdvertise();
				}
			} else if (TWAppManager.getHomeStyle(this) == 4) {
				// Style 4 downloads the package list when the app uses a default token or both a
				// token and a region name are stored, and otherwise fetches regions. Style 5
				// always downloads the list; any other style value leaves the startup screen
				// unchanged.
				if (TWPreferencesHelper.getDownloadToken(this) != null || !TWAppManager.showRegionAfterFirstStartup(this)) {
					if (TWAppManager.getUseDefaultDownloadToken(this.getApplicationContext())
							|| TWPreferencesHelper.getDownloadToken(this) != null && TWPreferencesHelper.getRegioName(this) != null) {
						downloadContentPackageList();
					} else {
						downloadRegios();
					}
				} else {
					showRegioActivity();
				}
			} else if (TWAppManager.getHomeStyle(this) == 5) {
				downloadContentPackageList();
			}
		} else {
			// phone
			if (TWAppManager.getHomeStyle(this) == 3) {
				if (TWAppManager.showRegionAfterFirstStartup(this) && TWPreferencesHelper.getDownloadToken(this) == null) {
					showRegioActivity();
				} else {
					showAdvertise();
				}
			} else {
				if (TWPreferencesHelper.getDownloadToken(this) != null && TWPreferencesHelper.getRegioName(this) != null) {
					downloadContentPackageList();
				} else if (!TWAppManager.showRegionAfterFirstStartup(this)) {
					downloadContentPackageList();
				} else {
					downloadRegios();
				}
			}
		}
	}

	private void downloadRegios() {
		TWRegioHelper helper = new TWRegioHelper(this);
		helper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
			@Override
			public void onCompleted(List<TWRegio> regioList) {
				// The first region returned is chosen automatically, without asking the user.
				TWRegio regio = regioList.get(0);
				saveSelectedRegio(regio);
			}

			@Override
			public void onApiException(TWApiException apiException) {
				openMain();
			}
		});
		helper.downloadRegios();
	}

	/**
	 * The token and region name are saved only after the server accepts the profile update. These
	 * are the values startupIsFinished checks, so later launches go straight to the package list.
	 * On failure nothing is saved and the home screen opens.
	 */
	private void saveSelectedRegio(final TWRegio regio) {
		TWUserValidationHelper helper = new TWUserValidationHelper(this);
		helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {
			@Override
			public void onCompleted() {
				Log.d(TAG, "complete!!");
				TWPreferencesHelper.setDownloadToken(TWStartupActivity.this, regio.getDownloadToken());
				TWPreferencesHelper.setRegioName(TWStartupActivity.this, regio.getName());
				downloadContentPackageList();
			}

			@Override
			public void onApiException(TWApiException e) {
				openMain();
			}
		});
		helper.updateUserProfileWithRegio(regio);
	}

	private void showRegioActivity() {
		// This activity is not finished here, and the transition is disabled. The flow continues
		// inside TWRegioActivity.
		Intent intent = new Intent(TWStartupActivity.this, TWRegioActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	// Download all available content packages
	private void downloadContentPackageList() {
		Log.e(TAG, "STARTUP - download contentpackage list");
		// Without a connection this returns silently and leaves the startup screen showing.
		if (!TWUtils.haveNetworkConnection(this)) {
			return;
		}
		TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(this);
		helper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
			@Override
			public void onContentPackageListFinished() {
				doNextStepAfterContentPackageList();
			}

			@Override
			public void onApiException(TWApiException apiException) {
				apiException.printStackTrace();
				openMain();
			}
		});
		helper.downloadContentPackageList();
	}

	/**
	 * Protected hook so subclasses can add a step between the list download and the advert.
	 */
	protected void doNextStepAfterContentPackageList() {
		showAdvertise();
	}

	protected void showAdvertise() {
		File targetFile = FileLocationHelper.splashAdvertiseImage(this);
		Log.d(TAG, "showAdvertise");
		// A missing advert image skips straight to the home screen.
		if (!targetFile.exists()) {
			Log.d(TAG, "no advertise at " + targetFile);
			openMain();
			return;
		}
		Log.d(TAG, "advertise exists");
		RelativeLayout layoutStartup = (RelativeLayout) this.findViewById(R.id.layoutStartup);
		layoutStartup.setVisibility(View.GONE);
		RelativeLayout layoutAdvertise = (RelativeLayout) this.findViewById(R.id.layoutAdvertise);
		layoutAdvertise.setVisibility(View.VISIBLE);
		AQuery aq = new AQuery(this);
		aq.id(R.id.imgAdvertise).image(targetFile, 0);
		// The handler is bound to the main thread, so mUpdateTimeTask runs on the UI thread. The
		// duration preference is in seconds: a stored value of 3 posts the task after 3000 ms.
		Handler handler = new Handler();
		int splashAdvertiseDuration = TWPreferencesHelper.getIntvalue(this, "splashAdvertiseDuration");
		Log.d(TAG, "splashAdvertiseDuration " + splashAdvertiseDuration);
		handler.postDelayed(mUpdateTimeTask, splashAdvertiseDuration * 1000);
	}

	// Opens main screen
	private void openMain() {
		// Skip if the activity has been destroyed in the meantime.
		if (mStartupCancelled == false) {
			if (TWUtils.isHoneycombTablet(this)) {
				if (TWAppManager.getHomeStyle(TWStartupActivity.this) == 0) {
					Intent intent = new Intent(TWStartupActivity.this, TWHomeActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				} else if (TWAppManager.getHomeStyle(TWStartupActivity.this) == 1) {
					Intent intent = new Intent(TWStartupActivity.this, TWHomeNewsPaperActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				} else if (TWAppManager.getHomeStyle(TWStartupActivity.this) == 2) {
					Intent intent = new Intent(TWStartupActivity.this, TWHomeArchiveSplitActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				} else if (TWAppManager.getHomeStyle(TWStartupActivity.this) == 3) {
					Intent intent = new Intent(TWStartupActivity.this, DSAMainActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				} else if (TWAppManager.getHomeStyle(TWStartupActivity.this) == 4) {
					Intent intent = new Intent(TWStartupActivity.this, SideMenuMainActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				} else if (TWAppManager.getHomeStyle(TWStartupActivity.this) == 5) {
					Intent intent = new Intent(TWStartupActivity.this, FTHomeActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
			} else {
				// Phone
				if (TWAppManager.getHomeStyle(TWStartupActivity.this) == 3) {
					Intent intent = new Intent(TWStartupActivity.this, DSAMainActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				} else {
					// Phones other than style 3 need a stored content package. Style 5 opens the
					// Flanders Today phone home and every other style opens the default phone
					// home. Without a package the user sees an error toast and the activity
					// closes.
					ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
					if (contentPackage != null) {

						final Intent intent = TWAppManager.getHomeStyle(this) == 5 ? new Intent(TWStartupActivity.this, FTPhoneHomeActivity.class) : new Intent(
								TWStartupActivity.this, TWPhoneHomeActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					} else {
						Toast.makeText(this, R.string.startup_error_no_contentpackage, Toast.LENGTH_LONG).show();
						finish();
					}

				}
			}
		}
	}

	/**
	 * Posted by showAdvertise and not removed in onDestroy, so openMain's mStartupCancelled check
	 * is what stops it after destruction.
	 */
	private final Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// stop advertise
			openMain();
		}
	};

	private void copyReaderFromBundleToCachesDirectory() {
		File readerHtmlFile = TWDownloadFileManager.getDefaultReaderHtmlFile(TWStartupActivity.this);
		// When the default reader HTML is missing, it is copied from assets only on tablets or
		// night editions; other builds go straight on without it. Both copy outcomes continue to
		// initStartup.
		if (!readerHtmlFile.exists()) {
			TWAssetsCopier assetsCopier = new TWAssetsCopier(this);
			assetsCopier.setOnAssetsCopierListener(new TWAssetsCopier.onAssetsCopierListener() {
				@Override
				public void onCompleted() {
					initStartup();
				}

				@Override
				public void onApiException(TWApiException e) {
					initStartup();
				}
			});
			if (TWUtils.isHoneycombTablet(this) || TWAppManager.isNightEdition(this)) {
				assetsCopier.copyDefaultReaderFromAssets();
			} else {
				initStartup();
			}
		} else {
			initStartup();
		}
	}
}
