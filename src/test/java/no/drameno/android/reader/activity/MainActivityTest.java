package no.drameno.android.reader.activity;

import static no.drameno.android.reader.MainLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.webkit.WebView;

import no.drameno.android.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsBundledMenuTabsAndLoadsFirstTab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        WebView webView = activity.findViewById(R.id.web_view);

        idleUntil(() -> tabs.getTabCount() == 6 && shadowOf(webView).getLastLoadedUrl() != null);

        String[] titles = {"Nyheter", "Live", "Tabell", "Ryktebørs", "Terminliste"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
        }
        assertEquals("settings", tabs.getTabAt(5).getTag());
        assertEquals("https://www.sportnews.example/templates/v1/layouts/m/pl/pl_app_v3.jsp",
                shadowOf(webView).getLastLoadedUrl());
    }
}
