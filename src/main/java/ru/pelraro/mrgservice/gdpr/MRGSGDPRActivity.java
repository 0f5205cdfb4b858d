/*
 * Shows a full-screen dialog that loads an HTML consent page from an app asset into a WebView and
 * reports the user's choice through a ResultReceiver. showGDPR packs the Builder's file name,
 * background color and receiver into the fragment arguments. onCreate reads them back,
 * onCreateView builds the layout and loads the page, and the WebView client watches each
 * navigation. A navigation to a URL that starts with about:blank and contains checkboxAgree counts
 * as acceptance; a back press, a load error or a missing asset counts as a decline. The
 * mAlreadyDismissed flag lets only the first of these outcomes send a result and dismiss the
 * dialog.
 */
package ru.pelraro.mrgservice.gdpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.mrgsgdpr.R;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGDPRActivity extends DialogFragment {
    /**
     * Bundle keys written by Builder.build and read by extractDataFromArguments, so both sides
     * must use these same constants.
     */
    private static final String GDPR_RESULT_RECEIVER = "GDPR_RESULT_RECEIVER";
    private static final String GDPR_FILE = "GDPR_FILE";
    private static final String WEBVIEW_BACKGROUND = "WEBVIEW_BACKGROUND";

    /**
     * A navigation to a URL with this prefix stays in the WebView and is checked for consent flags
     * instead of being handed to another app.
     */
    private static final String CONSENT_URL_PREFIX = "about:blank";

    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_BUTTON_DEFAULT = "OK";

    /**
     * One static LayoutParams instance that makes the WebView fill the root FrameLayout.
     */
    private static final FrameLayout.LayoutParams MATCH =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private WebView mWebView;
    private int mBackgroundColor;
    /**
     * Set by the first accept or cancel, so any later call to either one does nothing and the
     * receiver gets a single result.
     */
    private boolean mAlreadyDismissed;
    /**
     * Read by the delayed runnable in setProgress, which skips revealing the page if progress was
     * switched back on within the delay.
     */
    private volatile boolean mInProgress;
    private ProgressBar mProgress;
    /**
     * Both this flag and withAdvertising are set just before sendResult; withAdvertising is true
     * only when the accepting URL also contains checkboxContact.
     */
    private boolean userAcceptedGDPR;
    private boolean withAdvertising;
    private ResultReceiver resultReceiver;
    private String gdprFileName;
    private boolean mPageLoaded = false;

    /**
     * Turns the builder into the argument bundle and shows the dialog under the tag MRGSGDPR
     * through the activity's platform FragmentManager.
     */
    public static void showGDPR(Activity activity, Builder builder) {
        FragmentManager fm = activity.getFragmentManager();
        MRGSGDPRActivity dialog = new MRGSGDPRActivity();
        dialog.setArguments(builder.build());
        dialog.show(fm, "MRGSGDPR");
    }

    /**
     * Returns false when the file name or the receiver is missing, which makes onCreate cancel at
     * once; the color has a default and never fails this check.
     */
    private boolean extractDataFromArguments(Bundle arguments) {
        gdprFileName = arguments.getString(GDPR_FILE);
        resultReceiver = arguments.getParcelable(GDPR_RESULT_RECEIVER);
        // When no background color is given, opaque black (0xff000000) is used. Builder starts
        // from the same color.
        mBackgroundColor = arguments.getInt(WEBVIEW_BACKGROUND, 0xff000000);
        return gdprFileName != null && resultReceiver != null;
    }

    /**
     * Reads the whole asset into one string. Any exception while opening or reading is logged and
     * becomes an empty Optional, which onCreateView treats as a decline.
     */
    private Optional<String> getGdprDataFromFile(final String fileName) {
        try {
            return Optional.ofNullable(MRGSStreamUtils.streamToString(getActivity().getAssets().open(fileName)));
        } catch (Exception e) {
            MRGSLog.error("Can not open gdpr file", e);
            return Optional.empty();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("MRGSGDPRDialog Activity onCreate");
        // With a missing file name or receiver, the cancel path runs before any view exists.
        if (!extractDataFromArguments(getArguments())) {
            userHasCanceledGDPR();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog subclass sends the back button to the cancel path, so backing out reports
        // RESULT_CANCELED instead of just closing the dialog.
        return new Dialog(getActivity(), R.style.GDPRTheme) {
            @Override
            public void onBackPressed() {
                userHasCanceledGDPR();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The WebView has to be added before setProgress(true), which uses both mWebView and
        // mProgress. The progress bar is added last, so FrameLayout draws it above the WebView.
        FrameLayout layout = createRootLayout(inflater.getContext());
        addWebView(layout);
        addProgressBar(layout);
        // Hides the WebView and shows the spinner until onPageFinished calls setProgress(false).
        setProgress(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Software rendering for the WebView on pre-KitKat devices
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        final Optional<String> gdprData = getGdprDataFromFile(gdprFileName);
        if(gdprData.isPresent())
        {
            loadData(gdprData.get());
        }
        else {
            // An unreadable or missing asset also counts as a decline, so the caller always gets
            // exactly one result. It is posted: a dismiss while the view is being created takes
            // away the dialog that the view is set into next.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    userHasCanceledGDPR();
                }
            });
        }
        return layout;
    }

    private FrameLayout createRootLayout(Context context) {
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(mBackgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layout.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override public void onWindowFocusChanged(boolean hasFocus) {
                    // Re-apply the fullscreen flags whenever the window focus changes
                    setFullScreenMode();
                }
            });
        }
        return layout;
    }

    /**
     * Picks the flags by API level: below Jelly Bean nothing changes, and from Jelly Bean up to
     * KitKat the bars are hidden without the sticky flag.
     */
    private void setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Hide the system bars on the dialog window; sticky immersive mode from KitKat on
            View decorView = getDialog().getWindow().getDecorView();
            int uiOptions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Sends RESULT_OK when accepted and RESULT_CANCELED otherwise, always with the
     * ADVERTISING_ACCEPT_RESULT boolean in the bundle; with no receiver, nothing is sent.
     */
    private void sendResult() {
        Bundle bundle = new Bundle();

        bundle.putBoolean("ADVERTISING_ACCEPT_RESULT", withAdvertising);
        if (resultReceiver != null) resultReceiver.send(userAcceptedGDPR ? Activity.RESULT_OK : Activity.RESULT_CANCELED, bundle);
    }

    /**
     * The contact argument becomes the advertising flag. mWebView is used without a null check
     * because this is reached only from the WebView client, which exists only after addWebView.
     */
    private void userHasAcceptedGDPR(boolean contact) {
        if(!mAlreadyDismissed) {
            mAlreadyDismissed = true;
            mWebView.stopLoading();
            this.withAdvertising = contact;
            userAcceptedGDPR = true;
            sendResult();
            MRGSGDPRActivity.this.dismiss();
        }
    }

    /**
     * Unlike the accept path, this checks mWebView for null because it can run from onCreate
     * before onCreateView has built the view.
     */
    private void userHasCanceledGDPR() {
        if(!mAlreadyDismissed) {
            mAlreadyDismissed = true;
            if (mWebView != null) mWebView.stopLoading();
            this.withAdvertising = false;
            userAcceptedGDPR = false;
            sendResult();
            dismiss();
        }
    }

    /**
     * JavaScript and DOM storage are on so the consent page can run its scripts, and minimum font
     * sizes of 1 let the page's own small text sizes apply.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" }) private void addWebView(ViewGroup layout) {
        mWebView = new WebView(layout.getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setMinimumFontSize(1);
        mWebView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { mWebView.getSettings().setSafeBrowsingEnabled(false); }
        mWebView.setLayoutParams(MATCH);
        layout.addView(mWebView);
    }

    private void addProgressBar(ViewGroup layout) {
        mProgress = new ProgressBar(layout.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(layoutParams);
        layout.addView(mProgress);
    }

    /**
     * Showing takes effect at once. Hiding is posted with a 50 ms delay and checks mInProgress
     * again, so a setProgress(true) within those 50 ms keeps the spinner up. Example: false at t=0
     * and true at t=20 means the runnable at t=50 sees mInProgress true and does nothing.
     */
    private void setProgress(boolean value) {
        mInProgress = value;
        if (value) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    /**
     * Loads the HTML string as UTF-8 text/html, with no base URL and no history URL.
     */
    private void loadData(String data){
        mWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    //список обработчиков

    private class SupportWebChromeClient extends WebChromeClient {
        @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MRGSLog.vp("MRGSGDPR Console " + String.format("%s - %s", consoleMessage.messageLevel(),
                    consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class SupportWebViewClient extends WebViewClient {
        /**
         * A consent URL returns false so the WebView loads it itself. Any other URL is opened in
         * an outside app with ACTION_VIEW and returns true, so the WebView stays on the page.
         * Example: about:blank?checkboxAgree&checkboxContact accepts with advertising, while
         * about:blank?checkboxContact alone does nothing.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith(CONSENT_URL_PREFIX)) {
                dismissIfNeeded(url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    MRGSGDPRActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MRGSLog.error("No app opens " + url, e);
                }
                return true;
            }
            return false;
        }

        @Override public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Ends the loading state once a page finishes; the WebView becomes visible 50 ms later
         * unless loading was switched on again.
         */
        @Override public void onPageFinished(WebView view, String url) {
            mPageLoaded = true;
            super.onPageFinished(view, url);
            setProgress(false);

        }

        /**
         * Any load error reported through this callback ends the dialog as a decline.
         */
        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        /**
         * Acceptance needs checkboxAgree somewhere in the URL, and checkboxContact only sets the
         * advertising flag. A consent URL without checkboxAgree leaves the dialog open.
         */
        private void dismissIfNeeded(String url) {
            boolean agreeClicked = url.contains("checkboxAgree");
            boolean contactClicked = url.contains("checkboxContact");
            if (agreeClicked) {
                userHasAcceptedGDPR(contactClicked);
            }
        }
    }

    /**
     * Returns early once a result has been sent. Otherwise the cancel runs on the main thread, and
     * runs directly when the caller is already on it.
     */
    private void handleError(Exception e) {
        if (mAlreadyDismissed) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override public void run() {
                userHasCanceledGDPR();
            }
        });
    }

    /**
     * Compares the current thread with the main looper's thread so it posts only when called from
     * another thread.
     */
    private void runOnUiThread(Runnable runnable) {
        Looper looper = Looper.getMainLooper();
        if (Thread.currentThread() == looper.getThread()) {
            runnable.run();
        } else {
            new Handler(looper).post(runnable);
        }
    }

    /**
     * Collects the three dialog arguments, with the color starting at opaque black. The setters
     * return void, so calls cannot be chained, and showGDPR calls build.
     */
    public static class Builder {
        private String fileName;
        private int webViewColor = 0xff000000;
        private ResultReceiver resultReceiver;

        public Builder() {
        }

        public void setFileName(String fileName) { this.fileName = fileName; }
        public void setWebViewColor(int webViewColor) { this.webViewColor = webViewColor; }

        public void setResultReceiver(ResultReceiver resultReceiver) { this.resultReceiver = resultReceiver; }

        Bundle build() {
            Bundle arguments = new Bundle();
            arguments.putString(GDPR_FILE, fileName);
            arguments.putInt(WEBVIEW_BACKGROUND, webViewColor);
            arguments.putParcelable(GDPR_RESULT_RECEIVER, resultReceiver);
            return arguments;
        }
    }
}
