/*
 * Hosts a WebFragment under a row of tabs built from the menu that the injected MenuLoader emits.
 * Each onResume subscribes to that menu on an IO thread and handles it on the main thread, and
 * onPause drops the subscription. A menu that differs from the last one rebuilds the tabs, one per
 * item plus a trailing settings tab, while only the first menu an instance receives loads a page.
 * The selected tab index survives recreation through the saved instance state, and Google Play
 * Services availability is checked on start and on each resume.
 */
package no.drameno.android.reader.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

import javax.inject.Inject;

import no.drameno.android.reader.DramenoApplication;
import no.drameno.android.reader.R;
import no.drameno.android.reader.fragment.WebFragment;
import no.drameno.android.reader.menu.MenuLoader;
import no.drameno.android.reader.menu.domain.ContentItem;
import no.drameno.android.reader.menu.domain.ContentMenu;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainActivity extends AppCompatActivity {

    // Used for checking if the device supports Google Play Services (needed for GCM)
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "MainActivity";

    /**
     * Content tabs carry their item URL as tag, so this tag marks the settings tab apart from
     * them.
     */
    private static final String SETTINGS_TAB_TAG = "settings";
    private static final String SELECTED_TAB_INDEX_KEY = "SELECTED_TAB_INDEX_KEY";

    @Inject
    MenuLoader menuLoader;

    /**
     * Replaced on every onResume and released in onPause.
     */
    private Subscription menuSubscription;
    private TabLayout mTabLayout;

    /**
     * Position of the selected tab; saved in onSaveInstanceState and used to pick the tab and page
     * after the menu arrives.
     */
    private int mCurrentTabIndex;
    private WebFragment mWebFragment;
    /**
     * Last menu applied to the tabs, kept so an equal menu emitted again, for example after a
     * resume, leaves the tabs alone.
     */
    private ContentMenu mCurrentContentMenu;
    /**
     * Not saved with the instance state, so a recreated activity loads the page for the restored
     * index once again.
     */
    private boolean isLoaded = false;
    private Dialog playServicesDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills menuLoader from the application graph before onResume subscribes to it.
        DramenoApplication.inject(getApplication(), this);
        setContentView(R.layout.activity_main);

        final String fragmentTag = getResources().getString(R.string.web_view_tag);

        // On a fresh start a new fragment is added; after recreation the fragment manager has
        // already restored it, so it is looked up by tag to avoid adding a second one.
        if (savedInstanceState == null) {
            mWebFragment = new WebFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.web_view_fragment_container, mWebFragment, fragmentTag).commit();
        } else {
            mWebFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        }


        // Restore tabLayout
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        mCurrentTabIndex = savedInstanceState != null ? savedInstanceState.getInt(SELECTED_TAB_INDEX_KEY, 0) : 0;

        // Check if this device has Google Play Services available
        if (savedInstanceState == null) {
            checkPlayServices();
        }
    }

    /**
     * Maps a tab back to its menu item by comparing the tab tag with item URLs and loads that
     * item's page.
     */
    private class MenuTabSelectedListener implements TabLayout.OnTabSelectedListener {

        private final List<ContentItem> tabItems;

        public MenuTabSelectedListener(List<ContentItem> tabItems) {
            this.tabItems = tabItems;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The settings tab opens the preferences screen; findAndSelectItem then runs too and
            // loads a page only if some item URL equals the tag.
            if (tab.getTag().equals(SETTINGS_TAB_TAG)) {
                startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
            }
            findAndSelectItem(tab);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Tapping the current tab again loads its URL once more.
            findAndSelectItem(tab);
        }

        /**
         * Linear search where the first item with a matching URL wins; the index is updated before
         * the page loads so a later save stores it.
         */
        private void findAndSelectItem(TabLayout.Tab tab) {
            for (ContentItem contentItem : tabItems) {
                if (contentItem.url.equals(tab.getTag())) {
                    mCurrentTabIndex = tab.getPosition();
                    selectContentItem(contentItem);
                    break;
                }
            }
        }
    }

    private Action1<? super ContentMenu> onNextMenu = new Action1<ContentMenu>() {
        @Override
        public void call(ContentMenu contentMenu) {
            if (mCurrentContentMenu != null && mCurrentContentMenu.equals(contentMenu)) {
                return;
            }
            mCurrentContentMenu = contentMenu;
            // The listener is detached while tabs are removed and re-added, because adding a tab
            // as selected would otherwise fire onTabSelected and load pages during the rebuild.
            mTabLayout.setOnTabSelectedListener(null);
            mTabLayout.removeAllTabs();
            final List<ContentItem> contentItems = contentMenu.getContentItems();
            addTabs(contentItems);

            mTabLayout.setOnTabSelectedListener(new MenuTabSelectedListener(contentItems));

            // Only the first applied menu loads a page, using the restored index; later menus just
            // rebuild tabs around the page already shown.
            if (!isLoaded) {
                selectContentItem(contentItems.get(mCurrentTabIndex));
                isLoaded = true;
            }
        }
    };

    /**
     * Adds tabs in list order and marks the one at mCurrentTabIndex as selected; with five items
     * and index 2 the third tab is selected and the settings tab lands at position 5.
     */
    private void addTabs(List<ContentItem> contentItems) {

        int length = contentItems.size();

        for (int i = 0; i < length; i++) {
            final ContentItem contentItem = contentItems.get(i);

            mTabLayout.addTab(mTabLayout.newTab()
                            .setText(contentItem.title)
                            .setTag(contentItem.url),
                    mCurrentTabIndex == i);
        }

        // Add settings tab at the end
        final Drawable settingsIcon = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_settings_white_24dp));
        // The drawable is wrapped first so the tint applies through DrawableCompat on all API
        // levels.
        DrawableCompat.setTint(settingsIcon, getResources().getColor(R.color.dim_foreground_material_dark));
        mTabLayout.addTab(mTabLayout.newTab().setIcon(settingsIcon).setTag(SETTINGS_TAB_TAG));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_TAB_INDEX_KEY, mCurrentTabIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips this when the tabs are not built yet, as on the first resume when the count is 0;
        // selecting a tab fires the listener, which loads its page.
        if (mCurrentTabIndex > -1 && mTabLayout.getTabCount() > mCurrentTabIndex) {
            final int selectedTabPosition = mTabLayout.getSelectedTabPosition();
            if (selectedTabPosition != mCurrentTabIndex) {
                final TabLayout.Tab tab = mTabLayout.getTabAt(mCurrentTabIndex);
                if (tab != null) {
                    tab.select();
                }
            }
        }
        // Runs on every resume; the dialog guard in checkPlayServices keeps it from stacking a
        // second dialog after the onCreate check.
        checkPlayServices();
        // Delivery is moved to the main thread because onNextMenu changes views.
        menuSubscription = menuLoader.getMenu().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onNextMenu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops menu updates while paused; onResume creates a new subscription.
        if (menuSubscription != null && !menuSubscription.isUnsubscribed()) {
            menuSubscription.unsubscribe();
        }
    }

    public void selectContentItem(ContentItem contentItem) {
        mWebFragment.loadUrl(contentItem.url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();

        // The reload menu action asks the fragment to reload its current page.
        if (itemId == R.id.action_reload) {
            mWebFragment.reload();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A recoverable error shows a resolution dialog, unless one is still showing. Otherwise the
     * activity finishes.
     */
    private void checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Guards against a second dialog, since this check runs from both onCreate and
                // onResume.
                if (playServicesDialog == null || !playServicesDialog.isShowing()) {
                    playServicesDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST);
                    playServicesDialog.show();
                }
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
        }
    }
}
