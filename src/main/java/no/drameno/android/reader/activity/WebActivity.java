/*
 * Shows a single WebFragment and loads into it the URI carried as data by the launching intent,
 * both at creation and when a new intent arrives. loadUrlIntent builds such an intent aimed at
 * this activity. Back first moves back within the web page history, and the up button finishes the
 * activity.
 */
package no.drameno.android.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import no.drameno.android.reader.R;
import no.drameno.android.reader.fragment.WebFragment;

public class WebActivity extends AppCompatActivity {

    private static final String TAG = "WebActivity";
    /**
     * Set as the action of intents built by loadUrlIntent; loadUrlFromIntent reads only the data
     * URI, not the action.
     */
    private static final String LOAD_URL_ACTION = "load";

    private WebFragment mWebFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        final String fragmentTag = getResources().getString(R.string.web_view_tag);

        // A new fragment is added only on a fresh start; after recreation the restored one is
        // found by its tag.
        if (savedInstanceState == null) {
            mWebFragment = new WebFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.web_view_fragment_container, mWebFragment, fragmentTag).commit();
        } else {
            mWebFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        }

        // getIntent still returns the launching intent after recreation, so its URL is loaded
        // again then.
        loadUrlFromIntent(getIntent());

        setActionBarState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an existing instance receives a new intent, its URL is loaded into the same
        // fragment.
        loadUrlFromIntent(intent);
    }

    private void loadUrlFromIntent(Intent intent) {
        final Uri uri = intent.getData();
        // Intents without a data URI leave the current page unchanged.
        if (uri != null) {
            mWebFragment.loadUrl(uri.toString());
        }
    }

    private void setActionBarState() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled by finishing, which returns to whatever started this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Go to the previous page in webView if possible
        final boolean webViewDidGoBack = mWebFragment.onBackPressed();
        // The activity is left only when the web view had no earlier page to return to.
        if (!webViewDidGoBack) {
            super.onBackPressed();
        }
    }

    public static Intent loadUrlIntent(Context context, String url) {
        final Uri uri = Uri.parse(url);
        return new Intent(LOAD_URL_ACTION, uri, context, WebActivity.class);
    }
}
