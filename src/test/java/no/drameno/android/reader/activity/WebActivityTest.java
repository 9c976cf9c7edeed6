/*
 * Checks WebActivity, the screen that shows a single page. It opens the URL from loadUrlIntent and
 * loads the URL of a new intent in the same screen. Back moves through web history before closing
 * the screen, Up closes it, and touched links load in place without starting another activity.
 * open builds the activity for ARTICLE and waits until it has loaded, so each test starts from
 * that page.
 */
package no.drameno.android.reader.activity;

import static no.drameno.android.reader.MainLooper.idleUntil;
import static no.drameno.android.reader.WebEngine.touchLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import no.drameno.android.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String ARTICLE = "https://www.sportnews.example/article.html";
    private static final String OTHER = "https://www.sportnews.example/other.html";

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<WebActivity> controller;
    private WebActivity activity;
    private WebView webView;

    @Before
    public void open() throws Exception {
        controller = Robolectric.buildActivity(WebActivity.class, WebActivity.loadUrlIntent(context, ARTICLE)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        idleUntil(() -> ARTICLE.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void loadsIntentUrlAndNewIntentsInTheSameScreenBackGoesBackThenCloses() throws Exception {
        // newIntent hands the intent to the running activity instead of creating a new one.
        controller.newIntent(WebActivity.loadUrlIntent(context, OTHER));
        idleUntil(() -> OTHER.equals(shadowOf(webView).getLastLoadedUrl()));

        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        // When the web view can go back, Back calls goBack exactly once and leaves the activity
        // open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, Back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upCloses() {
        // Up (android.R.id.home) counts as handled and closes the screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchedLinkLoadsInPlace() throws Exception {
        touchLink(webView);
        // Unlike MainActivity, a touched link is taken over here and loaded into the same web
        // view, so no activity is started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, OTHER));
        assertNull(shadowOf(activity).getNextStartedActivity());
        idleUntil(() -> OTHER.equals(shadowOf(webView).getLastLoadedUrl()));
    }
}
