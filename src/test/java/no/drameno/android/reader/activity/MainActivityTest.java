/*
 * Drives MainActivity under Robolectric through its tabs, reload action, load and error overlays,
 * link handling and settings tab. Robolectric's web view runs no engine, so the tests do that work
 * by hand. They call the web view client and chrome client callbacks directly and use
 * WebEngine.touchLink to fake a user touch. MainLooper pumps the main looper until work posted
 * from background schedulers arrives. Before each test, launch builds the activity and waits for
 * the tabs and a first load. bind must run again after recreate, because the controller then holds
 * a new activity with new views.
 */
package no.drameno.android.reader.activity;

import static no.drameno.android.reader.MainLooper.idleUntil;
import static no.drameno.android.reader.MainLooper.settle;
import static no.drameno.android.reader.WebEngine.touchLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import no.drameno.android.reader.R;
import no.drameno.android.reader.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * NEWS is the page the first tab loads; TABLE is the page of the third tab (index 2).
     */
    private static final String NEWS = "https://www.sportnews.example/templates/v1/layouts/m/pl/pl_app_v3.jsp";
    private static final String TABLE = "https://www.sportnews.example/templates/v1/layouts/m/pl/pl_tabell2.jsp";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TabLayout tabs;
    private WebView webView;

    @Before
    public void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
        // Six tabs means five menu tabs plus the settings tab. Waiting for a loaded URL as well
        // ensures the first tab has been selected before any test looks at the web view.
        idleUntil(() -> tabs.getTabCount() == 6 && shadowOf(webView).getLastLoadedUrl() != null);
    }

    /**
     * Reads the activity and its views again from the controller; after recreate, references taken
     * earlier belong to the destroyed activity.
     */
    private void bind() {
        activity = controller.get();
        tabs = activity.findViewById(R.id.tabLayout);
        webView = activity.findViewById(R.id.web_view);
    }

    private View loadOverlay() {
        return activity.findViewById(R.id.web_view_load_overlay);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Clicks the view of the reload menu item, found by id in the activity, so it goes through the
     * same path as a user tap.
     */
    private void reload() {
        activity.findViewById(R.id.action_reload).performClick();
    }

    @Test
    public void showsBundledMenuTabsAndLoadsFirstTab() {
        String[] titles = {"Nyheter", "Live", "Tabell", "Ryktebørs", "Terminliste"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
        }
        // The settings tab carries no title the loop checks; it is told apart by its tag, and
        // selecting it opens PreferencesActivity rather than a page.
        assertEquals("settings", tabs.getTabAt(5).getTag());
        assertEquals(NEWS, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void tabSelectionLoadsReselectionReloadsAndRecreationKeepsTab() throws Exception {
        tabs.getTabAt(2).select();
        idleUntil(() -> TABLE.equals(shadowOf(webView).getLastLoadedUrl()));

        // Recreation destroys the activity and creates a new one from saved state, so the selected
        // position 2 must come back from that state instead of falling back to the first tab.
        controller.recreate();
        bind();
        idleUntil(() -> tabs.getTabCount() == 6);
        assertEquals(2, tabs.getSelectedTabPosition());
        // The kept web view still reports to the fragment, whose debounced hide still runs, and a
        // link opens one screen.
        settle();
        // After recreation the overlay is showing again until the web view reports enough
        // progress.
        assertEquals(View.VISIBLE, loadOverlay().getVisibility());
        // 60 is at or above the threshold of 50, so the debounced hide is scheduled and lands some
        // 250 ms later.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        idleUntil(() -> loadOverlay().getVisibility() == View.GONE);
        touchLink(webView);
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://www.sportnews.example/article.html"));
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No second started activity, so the touch led to exactly one WebActivity start.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The web view reports each load's start, progress and finish, as an engine does.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        // Tab 2 is already selected, so this is a reselection; the overlay shows at once, before
        // any looper work runs.
        tabs.getTabAt(2).select();
        assertEquals(View.VISIBLE, loadOverlay().getVisibility());
        idleUntil(() -> loadOverlay().getVisibility() == View.GONE);
        // Switching back to the first tab loads NEWS again, and the page callbacks then hide the
        // overlay.
        tabs.getTabAt(0).select();
        idleUntil(() -> NEWS.equals(shadowOf(webView).getLastLoadedUrl()) && loadOverlay().getVisibility() == View.GONE);
        // The web view is made visible again once loading ends.
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void settingsTabOpensPreferencesWhoseChoiceIsReadBack() throws Exception {
        // Selecting the settings tab starts PreferencesActivity instead of loading a page.
        tabs.getTabAt(5).select();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), started.getComponent().getClassName());

        // The activity is built from the intent that was actually started, so any extras it
        // carries take effect.
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, started).setup().get();
        UserPreferences userPreferences = UserPreferences.from(preferences);
        // With nothing stored yet, pushMode reports the on setting.
        assertEquals(UserPreferences.PUSH_SETTING_ON, userPreferences.pushMode());
        ListPreference setting = (ListPreference) preferences.findPreference(PreferencesActivity.NOTIFICATION_SETTING_KEY);
        String[] choices = {"Off", "Silent"};
        int[] modes = {UserPreferences.PUSH_SETTING_OFF, UserPreferences.PUSH_SETTING_SILENT};
        for (int i = 0; i < choices.length; i++) {
            // Clicking position 0 of the preference screen opens the dialog of the first
            // preference, which is expected to be the notification list.
            preferences.getPreferenceScreen().onItemClick(null, null, 0, 0);
            AlertDialog dialog = (AlertDialog) setting.getDialog();
            // Each mode constant is used as the position of its entry, so Off sits at index 1 and
            // Silent at index 2, matching the stored strings "1" and "2".
            assertEquals(choices[i], dialog.getListView().getAdapter().getItem(modes[i]).toString());
            dialog.getListView().performItemClick(null, modes[i], modes[i]);
            // The list posts its dismissal to the dialog's window, which Robolectric never attaches.
            dialog.dismiss();
            // Lets the preference change settle before pushMode reads it back through
            // UserPreferences.
            settle();
            assertEquals(modes[i], userPreferences.pushMode());
        }
    }

    @Test
    public void optionsMenuReloadReloadsCurrentPage() throws Exception {
        // Finishing the initial load first clears the overlay, so the reload's effect on it can be
        // seen.
        client().onPageFinished(webView, NEWS);
        settle();
        assertEquals(View.GONE, loadOverlay().getVisibility());
        TextView reload = activity.findViewById(R.id.action_reload);
        // The reload item is shown as an action view with its own text.
        assertEquals("Reload", reload.getText().toString());
        reload.performClick();
        // The click shows the overlay at once, before any page callback.
        assertEquals(View.VISIBLE, loadOverlay().getVisibility());
        settle();
        // Finishing the load hides the overlay. The last loaded URL is still NEWS, so reload
        // reloads the current page.
        client().onPageFinished(webView, NEWS);
        idleUntil(() -> loadOverlay().getVisibility() == View.GONE);
        assertEquals(NEWS, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageStatesDriveLoadAndErrorOverlays() throws Exception {
        WebViewClient client = client();
        View errorOverlay = activity.findViewById(R.id.web_view_error_overlay);
        settle();

        // A page start shows the load overlay and makes the web view INVISIBLE, which keeps its
        // layout space.
        client.onPageStarted(webView, NEWS, null);
        settle();
        assertEquals(View.VISIBLE, loadOverlay().getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Below the threshold nothing is hidden; at 50 or more the overlay goes after 250 ms.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 30);
        // 400 ms is well past the 250 ms delay, so a hide triggered by progress 30 would already
        // have run.
        Thread.sleep(400);
        settle();
        assertEquals(View.VISIBLE, loadOverlay().getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        settle();
        // settle() waits only about 160 ms (8 × 20 ms), which is under the 250 ms delay, so the
        // overlay is still up.
        assertEquals(View.VISIBLE, loadOverlay().getVisibility());
        idleUntil(() -> loadOverlay().getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, webView.getVisibility());
        client.onPageFinished(webView, NEWS);

        reload();
        settle();
        assertEquals(View.VISIBLE, loadOverlay().getVisibility());
        client.onPageFinished(webView, NEWS);
        shadowOf(Looper.getMainLooper()).idle();
        // A single idle is enough here: a finished load hides the overlay without waiting for the
        // debounce.
        assertEquals(View.GONE, loadOverlay().getVisibility());

        reload();
        settle();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onReceivedError(webView, -2, "host lookup", NEWS);
        settle();
        assertEquals(View.VISIBLE, errorOverlay.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // On error the activity loads a blank page into the web view and shows its own error
        // overlay.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void touchedLinksOpenWebActivityOrMailAndOthersStayInWebView() throws Exception {
        WebViewClient client = client();
        String article = "https://www.sportnews.example/article.html";
        settle();

        // No touch yet: the web view navigates itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, article));

        touchLink(webView);
        // After a touch the link is taken over and opened in WebActivity, with the URL as the
        // intent data.
        assertTrue(client.shouldOverrideUrlLoading(webView, article));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(article, web.getDataString());

        // No new touch was reported since the last link, so one touch keeps overriding on for
        // later links. A mailto link becomes an ACTION_SENDTO intent with the same data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:desk@sportnews.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:desk@sportnews.example", mail.getDataString());

        // A mailto link with no address is still taken over, but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A load started by the app turns overriding off until the next touch.
        reload();
        settle();
        assertFalse(client.shouldOverrideUrlLoading(webView, article));
    }

    @Test
    public void missingPlayServicesShowsErrorDialogAndScreenStays() {
        // Robolectric has no Play services, so the activity shows the error dialog and does not
        // finish.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
