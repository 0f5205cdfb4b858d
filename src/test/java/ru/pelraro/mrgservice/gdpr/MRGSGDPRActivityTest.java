/*
 * Robolectric tests of the GDPR dialog fragment shown by MRGSGDPRActivity.showGDPR, covering the
 * result it sends through its ResultReceiver on accept, back, bad arguments and outside links.
 * Links are followed by calling the WebView's client directly, as a tap would. Each result is
 * recorded as "ok" or "canceled" followed by the ADVERTISING_ACCEPT_RESULT flag.
 */
package ru.pelraro.mrgservice.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MRGSGDPRActivityTest {

    private Activity activity;
    private final List<String> results = new ArrayList<String>();
    /**
     * A null Handler makes send() call onReceiveResult at once on the sending thread, so results
     * can be checked right after each step.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            results.add((resultCode == Activity.RESULT_OK ? "ok " : "canceled ")
                    + resultData.getBoolean("ADVERTISING_ACCEPT_RESULT"));
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The fragment is added by a transaction, so pending transactions and the main looper are run
     * before it is looked up by its tag.
     */
    private MRGSGDPRActivity show(String fileName, ResultReceiver resultReceiver) {
        MRGSGDPRActivity.Builder builder = new MRGSGDPRActivity.Builder();
        builder.setFileName(fileName);
        builder.setWebViewColor(Color.BLACK);
        builder.setResultReceiver(resultReceiver);
        MRGSGDPRActivity.showGDPR(activity, builder);
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (MRGSGDPRActivity) activity.getFragmentManager().findFragmentByTag("MRGSGDPR");
    }

    private static WebView webView(MRGSGDPRActivity dialog) {
        // The WebView is the first child of the dialog's view.
        return (WebView) ((ViewGroup) dialog.getView()).getChildAt(0);
    }

    /**
     * Follows a link of the shown page, as the WebView does when it is tapped.
     */
    private static boolean tap(MRGSGDPRActivity dialog, String url) {
        WebView view = webView(dialog);
        WebViewClient client = shadowOf(view).getWebViewClient();
        return client.shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void acceptSendsOkWithTheContactChoice() {
        MRGSGDPRActivity dialog = show("gdpr.html", receiver);
        String page = shadowOf(webView(dialog)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("about:blank?checkboxAgree"));
        assertTrue(page.contains("checkboxContact"));

        // Both checkboxes give ok with the accept flag true.
        tap(dialog, "about:blank?checkboxAgree&checkboxContact");
        assertEquals("[ok true]", results.toString());

        // A second dialog tapped with only the agree box sends ok with the flag false.
        tap(show("gdpr.html", receiver), "about:blank?checkboxAgree");
        assertEquals("[ok true, ok false]", results.toString());
    }

    @Test
    public void backCancelsOnce() {
        MRGSGDPRActivity dialog = show("gdpr.html", receiver);
        // Back sends the cancel, and the accept tap that follows sends nothing more.
        dialog.getDialog().onBackPressed();
        tap(dialog, "about:blank?checkboxAgree");
        assertEquals("[canceled false]", results.toString());
    }

    @Test
    public void badArgumentsCancelOnce() {
        // A missing asset and a null file name each cancel once.
        show("missing.html", receiver);
        assertEquals("[canceled false]", results.toString());

        show(null, receiver);
        assertEquals("[canceled false, canceled false]", results.toString());

        // With no receiver nothing can be sent, so the count stays at two.
        show("gdpr.html", null);
        assertEquals(2, results.size());
    }

    @Test
    public void outsideLinkOpensAViewer() {
        MRGSGDPRActivity dialog = show("gdpr.html", receiver);
        // The client handles an outside URL itself and opens it with ACTION_VIEW.
        assertTrue(tap(dialog, "https://example.com/privacy"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/privacy", intent.getDataString());
        // The dialog stays open and sends no result.
        assertFalse(dialog.isRemoving());
        assertTrue(results.isEmpty());
    }
}
