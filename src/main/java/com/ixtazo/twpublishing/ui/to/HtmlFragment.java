package com.ixtazo.twpublishing.ui.to;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWSharingTemplateHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.constants.PreferredReaderButtonState;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.ShareAlert;
import com.ixtazo.twpublishing.model.SharingTemplate;
import com.ixtazo.twpublishing.share.SharingManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The argument bundle is the only store of launch options. Every method rereads it instead of
 * caching values in fields, so changes made by updateWithArguments take effect on the next read.
 */
public class HtmlFragment extends Fragment {

    /**
     * Bundle keys. newInstance and updateWithArguments write the same set, and loadHtmlPage,
     * checkShowReadButton and the alert handler read them back.
     */
    public static final String CONTENT_PACKAGE_ID = "contentPackageId";
    public static final String CATEGORY = "category";
    public static final String PUBLICATION_ID = "publicationId";
    public static final String SHOW_COVER = "showCover";
    public static final String SHOW_BOTTOM_BUTTONS = "show_bottom_buttons";
    public static final String SHOW_NUMBER_FREE_DOWNLOADS = "showNumberFreeDownloads";
    public static final String PREFERRED_READER_BUTTON_STATE = "preferred_reader_button_state";
    public static final String SECTION = "section";
    public static final String DOWNLOADED = "downloaded";

    private static final String TAG = HtmlFragment.class.getSimpleName();

    //objects
    private OnHtmlFragmentListener mListener;
    /**
     * Set by getSharingInfoForCurrentArticle and cleared by the next shareArticle alert, so
     * exactly one page reply after a native request goes to the listener instead of the template
     * share flow.
     */
    private boolean mSharingInfoRequested;
    /**
     * Created lazily by showDownloadProgress(true) and set to null only by
     * showDownloadProgress(false). loadHtmlPage and onDestroy dismiss it but keep the reference.
     */
    private ProgressDialog mDownloadProgressDialog;

    //UI objects
    private WebView htmlWebview;
    /**
     * Full-screen view handed over by the WebView in onShowCustomView; set back to null when the
     * close button is pressed.
     */
    private View mViewVideo;
    /**
     * Holds mViewVideo over the page while a custom view is shown; emptied on every new custom
     * view and on close.
     */
    private RelativeLayout mViewVideoContainer;
    /**
     * Wired to a close action only inside onShowCustomView, using the callback of the latest
     * custom view.
     */
    private ImageButton mButtonClose;
    /**
     * Visible only while the download button is shown and the stored free-download count is
     * nonzero.
     */
    private TextView txtNumberOfFreeDownloads;
    /**
     * A click opens whichever reader the saved preference names at that moment.
     */
    private Button mButtonRead;


    /**
     * Factory that packs all launch options into the argument bundle. The fragment must be built
     * this way, because updateWithArguments and the lifecycle methods call getArguments() without
     * a null check.
     */
    public static final HtmlFragment newInstance(final int contentPackageId, final int publicationId, final boolean showCover, final boolean showBottomButtons, boolean downloaded, String category, int section){
        final Bundle bundle = new Bundle();
        bundle.putBoolean(HtmlFragment.SHOW_COVER, showCover);
        bundle.putInt(HtmlFragment.CONTENT_PACKAGE_ID, contentPackageId);
        bundle.putInt(HtmlFragment.PUBLICATION_ID, publicationId);
        bundle.putBoolean(HtmlFragment.SHOW_BOTTOM_BUTTONS, showBottomButtons);
        bundle.putBoolean(HtmlFragment.DOWNLOADED, downloaded);
        bundle.putString(HtmlFragment.CATEGORY, category);
        bundle.putInt(HtmlFragment.SECTION, section);

        final HtmlFragment fragment = new HtmlFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Rewrites the existing bundle in place and reloads at once. It must run after onCreateView,
     * because loadHtmlPage calls htmlWebview.loadUrl without checking for null.
     */
    public void updateWithArguments(int contentPackageId, int publicationId, boolean showCover, boolean showBottomButtons, boolean downloaded, String category, int section){
        final Bundle bundle = getArguments();
        bundle.putBoolean(HtmlFragment.SHOW_COVER, showCover);
        bundle.putInt(HtmlFragment.CONTENT_PACKAGE_ID, contentPackageId);
        bundle.putInt(HtmlFragment.PUBLICATION_ID, publicationId);
        bundle.putBoolean(HtmlFragment.SHOW_BOTTOM_BUTTONS, showBottomButtons);
        bundle.putBoolean(HtmlFragment.DOWNLOADED, downloaded);
        bundle.putString(HtmlFragment.CATEGORY, category);
        bundle.putInt(HtmlFragment.SECTION, section);

        // Reloads first so the page for the new options is requested, then resends the
        // download-button state that matches those options.
        loadHtmlPage();
        checkShowReadButton();
    }
    /**
     *
     *
     * HTML FRAGMENT CALLBACK
     */
    @Override
    public void onAttach(Activity activity) {
        // The host activity becomes the listener. Casting here makes a host without the interface
        // fail at attach time with a clear message, not at the first page callback.
        super.onAttach(activity);
        try {
            mListener = (OnHtmlFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onHtmlFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "HTML fragment onDetach!");

        // reset the support library's child fragment manager so it is not reused after detaching
        try {
            // The field is looked up by name on the support Fragment class. If no field has that
            // name, detaching fails with a RuntimeException wrapping NoSuchFieldException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Inflates the layout and sets up the WebView for a local page that uses JavaScript, storage
     * and file access. It then installs the page and chrome clients, starts the page load and
     * sends the current download-button state.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Inflated without a parent, so the container does not supply layout parameters for the
        // root.
        final RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.layout_dsa_to_reader, null);

        // Read once here, only to place the page's database storage in this package's directory.
        final int contentPackageId = getArguments().getInt(CONTENT_PACKAGE_ID);
        Log.e(TAG, "create view HTML");
        //initialize UI components
        mViewVideoContainer = (RelativeLayout) root.findViewById(R.id.htmlVideoContainer);
        mButtonClose = (ImageButton) root.findViewById(R.id.htmlButtonClose);

        mButtonRead = (Button) root.findViewById(R.id.readerReadButton);
        mButtonRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is read on each click, so a change made through the page's
                // updateReaderPreference applies to the next click. Any mode other than PDF or
                // tablet-optimized does nothing.
                TWDownloadHelper.DownloadMode preferedReader = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
                switch (preferedReader) {
                    case DownloadModePDF:
                        mListener.openReplicaReader();
                        break;
                    case DownloadModeTabletOptimized:
                        mListener.openNextGenReader();
                        break;
                    default:
                        break;
                }
            }
        });

        txtNumberOfFreeDownloads = (TextView) root.findViewById(R.id.txtNumberOfFreeDownloads);

        htmlWebview = (WebView) root.findViewById(R.id.htmlWebview);
        // JavaScript is needed both by the page itself and by the javascript: URLs this fragment
        // uses to call into it.
        htmlWebview.getSettings().setJavaScriptEnabled(true);
        // No cache use and app cache off, so each load reads the page files again instead of
        // reusing stored copies.
        htmlWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        htmlWebview.getSettings().setAppCacheEnabled(false);
        htmlWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        htmlWebview.getSettings().setDatabaseEnabled(true);
        htmlWebview.getSettings().setDomStorageEnabled(true);
        htmlWebview.getSettings().setAllowFileAccess(true);

        // The page's web databases are stored under the per-package HTML5 directory, so each
        // content package gets its own storage.
        htmlWebview.getSettings().setDatabasePath(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(getActivity(), contentPackageId).getAbsolutePath());
        htmlWebview.getSettings().setAllowContentAccess(true);

        htmlWebview.getSettings().setBlockNetworkLoads(false);


        if (TWUtils.hasJellyBean()) {
            htmlWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);
            htmlWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        htmlWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "page finished " + url);


                // Reads the bundle when the load finishes, so after updateWithArguments the cover
                // callback follows the new SHOW_COVER value. It fires on every finished load,
                // reloads included.
                boolean showCover = getArguments().getBoolean(SHOW_COVER);
                if (showCover) {
                    mListener.onCoverReady();
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "page started " + url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e(TAG, "URL " + url);

                // Returning false lets the WebView handle every navigation itself; the URL is only
                // logged.
                return false;
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.i(TAG, "error code:" + errorCode);

                // Errors are only logged. No fallback page is loaded and the listener is not told.
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        htmlWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "onConsoleMessage " + cm.message());

                // Only messages containing "TypeError" are written to the log file. Returning true
                // marks every console message as handled.
                if (cm.message() != null && cm.message().contains("TypeError")) {
                    TWUtils.writeLogToFile(cm.message(), getActivity());
                }

                return true;
            }

            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {

                // The listener is replaced on each custom view, so the close button always answers
                // the latest callback.
                mButtonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Hides and empties the container before notifying the WebView. Any
                            // exception here is only printed, so the button stays usable.
                            mViewVideoContainer.setVisibility(View.GONE);
                            mViewVideoContainer.removeAllViews();
                            mButtonClose.setVisibility(View.GONE);
                            mViewVideo = null;

                            callback.onCustomViewHidden();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // Cleared first so an earlier custom view never stays stacked under a new one. A
                // null view leaves the container empty and its visibility unchanged.
                mViewVideoContainer.removeAllViews();
                if (view != null) {

                    mViewVideo = view;

                    mButtonClose.setVisibility(View.VISIBLE);
                    mViewVideoContainer.addView(mViewVideo);
                    mViewVideoContainer.setVisibility(View.VISIBLE);
                    // Kept above the video so it stays clickable.
                    mButtonClose.bringToFront();
                }

                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
            }

            // the HTML page sends its commands to the app through alert messages
            @Override
            public boolean onJsAlert(WebView view, String url,
                                     final String message, JsResult result) {
                Log.d(TAG, "onJsAlert " + message);

                // Alerts from pages not loaded from a file: URL are confirmed and ignored, so only
                // the local reader page reaches the listener.
                if (!isLocalPageUrl(url)) {
                    result.confirm();
                    return true;
                }

                // Branches test containment in order, so a message holding several keywords is
                // handled by the first branch that matches. For example, text containing both
                // "openSettings" and "openHome" only opens settings.
                if (message.contains("sendSupplementOpenWithPrefix")) {
                    // The prefix is the raw text between the first ':' and the first '}', so
                    // {"sendSupplementOpenWithPrefix":"ab"} yields "ab" with its quotes. If either
                    // character is missing, substring throws StringIndexOutOfBoundsException,
                    // which nothing here catches.
                    String prefix = message.substring(message.indexOf(":") + 1, message.indexOf("}"));
                    Log.e(TAG, "listener " + mListener + " prefix " + prefix);

                    if (prefix != null) {
                        mListener.showSupplementWithPrefix(prefix);
                    }
                } else if (message.contains("getSupplementsNotOpenedValue")) {
                    mListener.getSupplementsNotOpenedValue();
                } else if (message.contains("updateReaderPreference")) {
                    try {
                        final JSONObject object = new JSONObject(message);
                        String readerPreference = object.getString("updateReaderPreference");

                        Log.e(TAG, "readerPreference " + readerPreference);

                        if (readerPreference != null) {
                            // Any value other than "nextgen" (case ignored) selects the PDF
                            // reader. "NextGen" selects tablet-optimized, while "replica" or "foo"
                            // selects PDF.
                            TWDownloadHelper.DownloadMode downloadMode = TWDownloadHelper.DownloadMode.DownloadModePDF;
                            if (readerPreference.equalsIgnoreCase("nextgen")) {
                                downloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
                            }

                            // The enum ordinal is what gets stored, so reordering the DownloadMode
                            // constants changes what saved preferences mean.
                            TWPreferencesHelper.saveIntValue(getActivity(), downloadMode.ordinal(), TWPreferencesHelper.KEY_PREFERED_READER);
                            // Resends the download-button state after the preference change, since
                            // the stored reader mode has just changed.
                            checkShowReadButton();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("sendLinksToClient")) {


                    // Gson maps the whole alert JSON onto HtmlLinks. A message that is not valid
                    // JSON makes Gson throw JsonSyntaxException, which is not caught here.
                    HtmlLinks links = new Gson().fromJson(message, HtmlLinks.class);
                    mListener.sendLinksToClient(links);

                } else if (message.contains("openSettings")) {
                    mListener.openSettings();
                } else if (message.contains("openHome")) {
                    try {
                        final JSONObject object = new JSONObject(message);
                        // getInt also accepts a numeric string. A missing or non-numeric value
                        // raises JSONException, and no home call is made.
                        int pageNumber = object.getInt("openHome");
                        mListener.openHome(pageNumber);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("openArchive")) {
                    // A bare "openArchive" message without a colon opens page 0, while
                    // {"openArchive":3} opens page 3.
                    if (message.contains(":")) {

                        try {
                            final JSONObject object = new JSONObject(message);
                            int archivePage = object.getInt("openArchive");
                            mListener.openArchive(archivePage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mListener.openArchive(0);
                    }
                } else if (message.contains("startDownload")) {
                    mListener.startDownload();
                } else if (message.contains("onReady")) {
                    mListener.onReady();
                } else if (message.contains("goBack")) {
                    mListener.goBack();
                } else if (message.contains("shareArticle")) {
                    ShareAlert share = new Gson().fromJson(message, ShareAlert.class);

                    // The answer to getSharingInfoForCurrentArticle goes to the listener's share
                    // target; a share the page starts itself gets the template share.
                    if (mSharingInfoRequested) {
                        mSharingInfoRequested = false;
                        mListener.shareArticle(new TWShareObject(share.shareArticle.url, share.shareArticle.title));
                    } else {
                        startSharing(share);
                    }
                } else if (message.contains("categoryChanged")) {
                    try {
                        final JSONObject object = new JSONObject(message);
                        // The category string is passed on as sent; only loadHtmlPage lowercases
                        // it, when it builds the route.
                        mListener.categoryChanged(object.getString("categoryChanged"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("openUrl")) {
                    try {
                        final JSONObject object = new JSONObject(message);
                        String urlToOpen = object.getString("openUrl");
                        // The URL is handed to the listener unchanged; this fragment does not load
                        // it in its own WebView.
                        mListener.openUrl(urlToOpen);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("openImageViewer")) {
                    try {
                        final JSONObject object = new JSONObject(message);
                        // Expects {"openImageViewer":{"images":[...],"index":n}}. Each image needs
                        // Id, FileName and Caption, and a missing key in any image drops the whole
                        // request.
                        final JSONObject imageViewerJson = object.getJSONObject("openImageViewer");
                        final JSONArray jsonImages = imageViewerJson.getJSONArray("images");
                        final int index = imageViewerJson.getInt("index");

                        final ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();

                        int contentPackageId = getArguments().getInt(CONTENT_PACKAGE_ID);
                        for (int i = 0; i < jsonImages.length(); i++) {
                            JSONObject jsonImageObject = jsonImages.getJSONObject(i);

                            TWContentItem contentItem = new TWContentItem(jsonImageObject.getLong("Id"));
                            // FileName is resolved against the package's content directory.
                            // FileName "p1.jpg" becomes an absolute path ending in "/p1.jpg"
                            // inside that directory.
                            contentItem.setFileName(new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(getActivity(), contentPackageId),
                                    jsonImageObject.getString("FileName")).getAbsolutePath());
                            contentItem.setHtmlText(jsonImageObject.getString("Caption"));

                            contentItemsArray.add(contentItem);
                        }

                        mListener.openImageViewer(contentItemsArray, index);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (message.contains("sendGoogleInfo")) {
                    try {
                        // Skipped while detached, since the package manager and the helpers all
                        // need the activity.
                        if (getActivity() != null) {

                            final JSONObject object = new JSONObject(message);
                            final JSONObject googleInfoObject = object.getJSONObject("sendGoogleInfo");

                            // optString yields "" for a missing key, so absent fields leave empty
                            // path segments instead of failing.
                            String module = googleInfoObject.optString("module");
                            String pageNumber = googleInfoObject.optString("page");
                            String templatename = googleInfoObject.optString("tempName");
                            String title = googleInfoObject.optString("title");

                            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                            String appVersion = pInfo.versionName;

                            int contentPackageId = getArguments().getInt(CONTENT_PACKAGE_ID);
                            ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity());
                            // Formatted with a fixed pattern. A content package that is not found
                            // passes null to the formatter.
                            String publicationDate = ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage != null ? contentPackage.getContentPackagePublicationDate() : null, "yyyy-MM-dd HH:mm:ss");

                            ContentPackagePublication mainPublicationForContentPackage = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, getActivity());
                            String publicationName = "";
                            // Without a main tablet-optimized publication, the name segment stays
                            // empty.
                            if (mainPublicationForContentPackage != null) {
                                publicationName = mainPublicationForContentPackage.getPublicationName();
                            }
                            // The custom dimension is "<date>/<name>", the same two values that
                            // sit in the middle of the page path.
                            String customDimension = publicationDate + "/" + publicationName;
                            // The path has seven segments: module, app version, publication date,
                            // publication name, page, template name and title. Module "news",
                            // version "2.0", page "5", template "t" and title "x" give
                            // "/news/2.0/<date>/<name>/5/t/x".
                            AnalyticsUtils.getInstance(getActivity()).trackCustomDimensionWithPageView(
                                    "/" + module + "/" + appVersion + "/" + publicationDate + "/" + publicationName + "/" + pageNumber + "/" + templatename + "/" + title,
                                    customDimension);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("getSubscriptionReference")) {
                    // Answers by calling back into the page through gotSubscriptionReference.
                    getSubscriptionReference();
                }

                // Confirming and returning true suppresses the native alert dialog for every local
                // message, unrecognized ones included.
                result.confirm();
                return true;
            }
        });

        loadHtmlPage();

        checkShowReadButton();

        return root;
    }

    private static boolean isLocalPageUrl(String url) {
        return url != null && url.regionMatches(true, 0, "file:", 0, 5);
    }

    private void loadHtmlPage(){
        // Does nothing while detached, since the file lookups need the activity.
        if (getActivity() != null) {

            final String category = getArguments().getString(CATEGORY);
            final int section = getArguments().getInt(SECTION);
            final int publicationId = getArguments().getInt(PUBLICATION_ID);
            final int contentPackageId = getArguments().getInt(CONTENT_PACKAGE_ID);
            final boolean showBottomButtons = getArguments().getBoolean(SHOW_BOTTOM_BUTTONS);
            final boolean showCover = getArguments().getBoolean(SHOW_COVER);
            final boolean downloaded = getArguments().getBoolean(DOWNLOADED);

            String indexFile;

            // Looks under <html5 dir>/<contentPackageId>/html/. When TWUtils.isHoneycombTablet is
            // true the file is index.html, otherwise index_phone.html.
            File defaultHtmlFile = new File(TWDownloadFileManager.getHtml5TODirectory(getActivity()),
                    "/" + contentPackageId + "/html/" + (TWUtils.isHoneycombTablet(getActivity()) ? "index.html" : "index_phone.html"));
            if (defaultHtmlFile.exists()) {
                indexFile = defaultHtmlFile.getAbsolutePath();
            } else {
                // Falls back to the shared default reader page. If neither file exists, the method
                // returns without loading anything and leaves any progress dialog showing.
                if (!TWDownloadFileManager.getDefaultReaderHtmlFile(getActivity()).exists())
                    return;

                indexFile = TWDownloadFileManager.getDefaultReaderHtmlFile(getActivity()).getAbsolutePath();
            }

            String urlString;
            if (showCover) {
                // A value from 0 to 99 goes into the query string, so consecutive cover loads
                // usually request a different URL while the hash route stays the same.
                int random = new Random().nextInt(100);

                Log.e(TAG, "indexUrl " + indexFile);
                String readerPref = "nextgen";
                if (TWPreferencesHelper.getPreferedReaderVersion(getActivity()) == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    readerPref = "replica";
                }
                urlString = "file://" + indexFile + "?" + random + "#cover/package/" + contentPackageId + "/pub/123/extendedheader/" + readerPref;

                if (!showBottomButtons) {
                    urlString += "/nodownload";
                }
                urlString += "/archive/" + section;

                urlString += downloaded ? "/downloaded/" : "";

                htmlWebview.loadUrl(urlString);

                Log.e(TAG, "urlString " + urlString);
            } else {
                urlString = "file://" + indexFile + "#package/" + contentPackageId + "/pub/" + publicationId;
                urlString += category != null ? "/category/" + category.toLowerCase() : "";
                urlString += "/archive/" + section;

                urlString += downloaded ? "/downloaded/" : "";

                htmlWebview.loadUrl(urlString);

                Log.e(TAG, "urlString " + urlString);
            }

            if (mDownloadProgressDialog != null) {
                // Dismissed but not set to null, so a later showDownloadProgress(true) shows the
                // same dialog again.
                mDownloadProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void getSubscriptionReference() {
        // Called when the page sends getSubscriptionReference. Nothing reaches the page when no
        // reference is stored.
        String reference = TWLoginHelper.getSubscriptionReference(getActivity());
        if (reference != null) {
            gotSubscriptionReference(reference);
        }
    }

    private void startSharing(final ShareAlert share) {
        final TWSharingTemplateHelper.OnSharingTemplateListener listener = new TWSharingTemplateHelper.OnSharingTemplateListener() {
            @Override
            public void onSharingTemplateFetched(SharingTemplate sharingTemplate) {
                // Runs when TWSharingTemplateHelper delivers the template. The fragment must still
                // be attached then, because getActivity() is used without a check.
                SharingTemplate.ReturnMessage message = sharingTemplate.getReturnMessage(share);
                SharingManager manager = new SharingManager(getActivity().getApplicationContext());
                int contentPackageId = getArguments().getInt(CONTENT_PACKAGE_ID);
                manager.share(getActivity().getApplicationContext(), contentPackageId, message);
            }
        };
        // Only the application context is handed to the template helper and the sharing manager.
        new TWSharingTemplateHelper(getActivity().getApplicationContext(), listener).getSharingTemplate(false);
    }

    /*                                                                                                                                          *\
     ***********************************************************************************************************************************************
     *                                                                                                                                             *
     *                                                                                                                                             *
     *                       INTERFACE COMMUNICATING WITH HTML                                                                                     *
     *                                                                                                                                             *
     *                                                                                                                                             *
     ***********************************************************************************************************************************************
     \*                                                                                                                                          */

    private void checkShowReadButton() {
        final int contentPackageId = getArguments().getInt(CONTENT_PACKAGE_ID);
        final boolean showCover = getArguments().getBoolean(SHOW_COVER);
        final boolean showBottomButtons = getArguments().getBoolean(SHOW_BOTTOM_BUTTONS);

        // The button is shown only when the package exists and both SHOW_COVER and
        // SHOW_BOTTOM_BUTTONS are true. A cover without bottom buttons hides it, a non-cover page
        // always hides it, and an unknown package sends nothing.
        final ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity());
        if (cp != null) {
            // the download button is only shown on the cover
            if (showCover) {
                showDownloadButton(showBottomButtons);
            } else {
                showDownloadButton(false);
            }
        }
    }

    /**
     * show / hide download button on the cover
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-sent on every resume, so the button and the free-download count reflect preferences
        // changed while paused.
        checkShowReadButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
        }

        if (htmlWebview != null) {
            // Cache and history are cleared before destroy. Setting the field to null turns all
            // later JavaScript calls into no-ops through their null checks.
            htmlWebview.clearCache(true);
            htmlWebview.clearHistory();
            htmlWebview.destroy();
            htmlWebview = null;
        }
    }

    /*                                                                                                                                          *\
     ***********************************************************************************************************************************************
     *                                                                                                                                             *
     *                                                                                                                                             *
     *                                                      CREATE READER INTERFACE                                                                *
     *                                                                                                                                             *
     *                                                                                                                                             *
     ***********************************************************************************************************************************************
     \*                                                                                                                                          */

    public void updateDownloadProgress(int progress) {
        // With no dialog yet, the first call only shows it at 0 and the given value is applied
        // from the next call on. Calls with 10 and then 20 show 0, then 20.
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.setProgress(progress);
        } else {
            showDownloadProgress(true);
        }

    }

    public void showReader() {
        // Uses the WebView directly, so it must not run after onDestroy.
        htmlWebview.setVisibility(View.VISIBLE);

    }

    public void showDownloadProgress(boolean show) {
        //show/hide download progress
        Log.e(TAG, "showDownloadProgress " + show);
        if (show) {
            // Built once with a 0–100 horizontal bar and no cancel, so the user cannot dismiss it.
            // Repeated show calls reuse the same dialog.
            if (mDownloadProgressDialog == null) {
                mDownloadProgressDialog = new ProgressDialog(getActivity());
                mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadProgressDialog.setMessage(getActivity().getString(R.string.downloading_newspaper));
                mDownloadProgressDialog.setCancelable(false);
                mDownloadProgressDialog.setProgress(0);
                mDownloadProgressDialog.setMax(100);
            }

            mDownloadProgressDialog.show();

        } else {
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.dismiss();
                // Set to null here so the next show builds a fresh dialog.
                mDownloadProgressDialog = null;
            }
        }
    }

    /*                                                                                                                                          *\
     ***********************************************************************************************************************************************
     *                                                                                                                                             *
     *                                      JAVASCRIPT:Download UI                                                                                 *
     *                                                                                                                                             *
     ***********************************************************************************************************************************************
     \*                                                                                                                                          */

    /**
     * call javascript to show/hide download button on the cover
     *
     * @param show show button
     */
    void showDownloadButton(boolean show) {
        // The boolean is written as a literal: show true gives
        // "javascript:app.platform.downloadButton(true)".
        String javascriptString = "javascript:app.platform.downloadButton(" + (show ? "true" : "false") + ")";

        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }

        // The free-download label is updated even when the WebView is gone, since it is a native
        // view.
        showNumberOfFreeDownloadsOnCover(show);
    }

    /**
     * call javascript to update the reader preference shown by the page
     *
     * @param state name of a PreferredReaderButtonState value
     */
    @SuppressLint("DefaultLocale")
    void setDownloadButtonState(String state) {

        PreferredReaderButtonState buttonState = null;
        try {
            // valueOf is case-sensitive and needs the exact constant name. An unknown or null name
            // is logged, and nothing reaches the page.
            buttonState = PreferredReaderButtonState.valueOf(state);

        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "setDownloadButtonState state value is unacceptable: " + state);
        } catch (NullPointerException npe) {
            Log.e(TAG, "setDownloadButtonState state value is null");
        }

        if (buttonState != null) {
            // The constant name is lowercased with the default locale and wrapped in single
            // quotes, so a constant named ABC is sent as setReaderPreference('abc').
            String javascriptString = "javascript:app.platform.setReaderPreference('" + buttonState.toString().toLowerCase() + "')";
            Log.d(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);
            if (htmlWebview != null) {
                htmlWebview.loadUrl(javascriptString);
            }
        }
    }


    /*                                                                                                                                          *\
     ***********************************************************************************************************************************************
     *                                                                                                                                             *
     *                                      JAVASCRIPT: Position                                                                                   *
     *                                                                                                                                             *
     ***********************************************************************************************************************************************
     \*                                                                                                                                          */

    /**
     * call javascript to position on wanted page
     *
     * @param publicationPageId publication page number
     */
    public void openAtPage(int publicationPageId) {

        // The page maps the publication page id to its page index and makes that the current page;
        // 17 gives app.pages.getIndexOfPage(17).
        String javascriptString = "javascript:app.state.set('currentPage', app.pages.getIndexOfPage(" + publicationPageId + "))";

        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }


    }

    public void openFirstPage() {
        // Sets index 0 directly, without looking up an index from a page id.
        String javascriptString = "javascript:app.state.set('currentPage', 0)";

        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    public void getSharingInfoForCurrentArticle() {
        String javascriptString = "javascript:app.getSharingInfoForCurrentArticle()";

        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);
        if (htmlWebview != null) {
            // The flag is set only when the call is actually sent, and before loadUrl, so the
            // shareArticle alert that answers it goes to the listener.
            mSharingInfoRequested = true;
            htmlWebview.loadUrl(javascriptString);
        }
    }

    public void setSupplementsNotOpenedValue(int number, boolean openCategory) {
        // Number 3 with openCategory true gives setSupplementsNotOpenedValue(3,true).
        String javascriptString = "javascript:app.platform.setSupplementsNotOpenedValue(" + number + "," + openCategory + ")";

        Log.e(TAG, "javascriptString " + javascriptString);

        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    /**
     * Called by getSubscriptionReference when the page asks, or directly by the host.
     * JSONObject.quote escapes the value, so a"b is sent as "a\"b".
     */
    public void gotSubscriptionReference(String reference) {
        // quote the reference so it is passed to the page as a plain string literal
        String javascriptString = "javascript:app.platform.gotSubscriptionReference(" + JSONObject.quote(reference) + ")";

        Log.e(TAG, "javascriptString " + javascriptString);

        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    private void showNumberOfFreeDownloadsOnCover(boolean show) {
        Log.d(TAG, "showNumberOfFreeDownloadsOnCover " + show);
        if (show) {
            // Count read from the "UD_NUMBER_FREE_DOWNLOADS" preference. 0 hides the label;
            // otherwise the plural resource picks the form for that count and formats the number
            // in.
            int numberOfFreeDownload = TWPreferencesHelper.getIntvalue(getActivity(), "UD_NUMBER_FREE_DOWNLOADS");
            if (numberOfFreeDownload == 0) {
                txtNumberOfFreeDownloads.setVisibility(View.GONE);
            } else {
                String numberOfFreeDownloadLabel = getResources().getQuantityString(R.plurals.numberOfFreeDownloads, numberOfFreeDownload, numberOfFreeDownload);
                txtNumberOfFreeDownloads.setText(numberOfFreeDownloadLabel);
                txtNumberOfFreeDownloads.setVisibility(View.VISIBLE);
            }
        } else {
            txtNumberOfFreeDownloads.setVisibility(View.GONE);
        }
    }



    /*                                                                                                                                          *\
    ***********************************************************************************************************************************************
    *                                                                                                                                             *
    *                                                      INTERFACE Listener                                                                     *
    *                                                                                                                                             *
    ***********************************************************************************************************************************************
    \*                                                                                                                                          */

    public interface OnHtmlFragmentListener {
        /**
         * Called after every finished page load while SHOW_COVER is true.
         */
        void onCoverReady();

        /**
         * Called when the page sends an "onReady" alert.
         */
        void onReady();

        void openReplicaReader();

        void openNextGenReader();

        /**
         * Receives 0 when the page's openArchive alert has no colon.
         */
        void openArchive(int page);

        void openHome(int page);

        void openSettings();

        void openUrl(String url);

        /**
         * Receives only replies to getSharingInfoForCurrentArticle; shares the page starts itself
         * go through the template flow.
         */
        void shareArticle(TWShareObject share);

        /**
         * The prefix arrives as raw text cut from the alert, quotes included.
         */
        void showSupplementWithPrefix(String prefix);

        void getSupplementsNotOpenedValue();

        void startDownload();

        void goBack();

        void categoryChanged(String category);

        void sendLinksToClient(HtmlLinks links);

        /**
         * Items carry absolute file paths inside the package content directory, and index is
         * passed on as the page sent it.
         */
        void openImageViewer(ArrayList<TWContentItem> array, int index);
    }

}
