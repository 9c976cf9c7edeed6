/*
 * Shows web pages in a retained fragment, with a pulsing loading overlay over the web view until a
 * page is ready and an error overlay when it fails. Every load goes through reload, which
 * subscribes to the web view's event stream and hands each event to onNextWebViewEvent, and that
 * handler shows or hides the overlays. Hides driven by progress go through hideLoaderSubject,
 * which is debounced by 250 ms and delivered on the main thread. showLoadOverlay pushes false into
 * it, so a pending hide ends as a no-op once a new load begins. Because the instance is retained,
 * the layout, URL and subscriptions outlive view recreation, and onCreateView swaps the
 * link-request subscription each time.
 */
package no.drameno.android.reader.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.concurrent.TimeUnit;

import no.drameno.android.reader.R;
import no.drameno.android.reader.activity.MainActivity;
import no.drameno.android.reader.activity.WebActivity;
import no.drameno.android.reader.webview.DramenoWebView;
import no.drameno.android.reader.webview.WebViewEvents;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class WebFragment extends Fragment {

    private static final String TAG = "WebFragment";

    /**
     * Bundle key for mCurrentURL, written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String BUNDLE_CURRENT_URL = "currentURL";
    /**
     * Events other than start, finish or failure schedule a debounced hide only at this progress
     * or above; progress 60 schedules one, 40 does not.
     */
    private static final int OVERLAY_PROGRESS_THRESHOLD = 50;

    /**
     * URL the fragment means to show; reload compares it with the web view's own URL to pick a
     * fresh load or a reload.
     */
    private String mCurrentURL;

    private DramenoWebView mWebView;
    /**
     * Kept across view recreation, so onCreateView inflates only the first time.
     */
    private ViewGroup layout;
    private ViewGroup webViewLoadOverlay;
    private ViewGroup webViewErrorOverlay;
    private Animation loadAnimation;
    /**
     * Event stream of the load in progress; replaced on every reload so only the latest load
     * drives the overlays.
     */
    private Subscription mEventsSubscription;
    private Subscription mLoadRequestsSubscription;

    /* Webview loading signals dispatcher */
    private Subscription mHideLoaderSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment gets onCreate once per instance, so the debounced hide pipeline
        // below is built only once.
        setRetainInstance(true);

        // A value reaches hideLoaderAction only after 250 ms with no newer value, and it arrives
        // on the main thread because the action changes views.
        mHideLoaderSubscription =
                    this.hideLoaderSubject
                        .debounce(250, TimeUnit.MILLISECONDS) // debounce to smooth signals coming from webview
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(hideLoaderAction);



    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layout == null) {
            layout = (ViewGroup) inflater.inflate(
                    R.layout.web_view_fragment, container, false);
        }

        // Views are looked up again on every call, even when the layout is reused, so the fields
        // always point into the layout that is returned.
        mWebView = (DramenoWebView) layout.findViewById(R.id.web_view);
        webViewLoadOverlay = (ViewGroup) layout.findViewById(R.id.web_view_load_overlay);
        webViewErrorOverlay = (ViewGroup) layout.findViewById(R.id.web_view_error_overlay);

        // The error overlay starts hidden; only a page-failed event makes it visible.
        webViewErrorOverlay.setVisibility(View.GONE);
        // The pulse animation is started by showLoadOverlay and reset by removeLoadOverlay.
        loadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        webViewLoadOverlay.findViewById(R.id.textView).setAnimation(loadAnimation);

        //Overriding url loading
        mWebView.setOverrideUrlLoading(true);
        // Mail links go to a mail app. Inside MainActivity every other link opens a new
        // WebActivity, and anywhere else it loads in place. The kept web view gets one subscriber.
        if (mLoadRequestsSubscription != null) {
            mLoadRequestsSubscription.unsubscribe();
        }
        mLoadRequestsSubscription = mWebView.loadRequests().subscribe(new Action1<String>() {
            @Override
            public void call(String url) {
                // Mail links are checked first, so they never reach WebActivity or the web view.
                if (url.startsWith("mailto:")) {
                    handleMailToRequests(url);
                } else if (shouldForwardInNewActivity()) {
                    startActivity(WebActivity.loadUrlIntent(getActivity(), url));
                } else {
                    loadUrl(url);
                }
            }
        });

        // With no saved state the page is loaded through reload, which also shows the overlay;
        // otherwise the URL and the web view history come back from the bundle written by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            reload();
        } else {
            mCurrentURL = savedInstanceState.getString(BUNDLE_CURRENT_URL);
            mWebView.restoreState(savedInstanceState);

            //Hide the progress overlay after restoring the state
            debounceRemoveOverlay();
        }
        return layout;
    }

    /**
     * A bare "mailto:" (ignoring whitespace) or a link with no "@" is dropped. Any other link goes
     * to a mail app through ACTION_SENDTO, so "mailto:a@b" opens a compose screen and
     * "mailto:info" does nothing.
     */
    private void handleMailToRequests(String url) {

        if("mailto:".equals(url.trim())){
           return;
        }

        if(url.contains("@")) {
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            getActivity().startActivity(emailIntent);
        }
    }


    @Override
    public void onDestroy() {
        // The event and hide streams are stopped and the web view cleared and dropped; reload, the
        // overlay helpers and onBackPressed all return early once mWebView is null.
        if(mEventsSubscription != null){
            mEventsSubscription.unsubscribe();
        }

        mHideLoaderSubscription.unsubscribe();

        if (mWebView != null) {

            mWebView.clear();
            mWebView = null;

        }
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause and onResume exist only from HONEYCOMB on, so older devices only get
        // their timers paused and resumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }

        // pauseTimers pauses layout, parsing and JavaScript timers for every web view in the app,
        // not just this one.
        mWebView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
        mWebView.resumeTimers();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the URL and the web view history, which onCreateView restores.
        outState.putString(BUNDLE_CURRENT_URL, mCurrentURL);
        mWebView.saveState(outState);
    }

    private void showLoadOverlay() {

        // Returns early until onCreateView has set up the views.
        if (mWebView == null || webViewLoadOverlay == null || loadAnimation == null) {
            return;
        }

        /* Cancel pending signals if present */
        this.hideLoaderSubject.onNext(false);

        // INVISIBLE rather than GONE hides the page while keeping its place in the layout.
        webViewErrorOverlay.setVisibility(View.GONE);
        webViewLoadOverlay.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
        loadAnimation.start();
    }

    private void removeLoadOverlay() {

        if (mWebView == null || webViewLoadOverlay == null || loadAnimation == null) {
            return;
        }

        // Hides the overlay at once, with no debounce, and reset stops the pulse.
        webViewLoadOverlay.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        loadAnimation.reset();
    }

    private void debounceRemoveOverlay() {
        // Requests a hide 250 ms from now, which is dropped if another value arrives first.
        this.hideLoaderSubject.onNext(true);
    }

    /**
     * Stores the URL and leaves it to reload to choose between loading it and reloading it.
     */
    public void loadUrl(String url) {
        if (mCurrentURL == null || !mCurrentURL.equals(url)) {
            mCurrentURL = url;
        }
        reload();
    }

    public void reload() {

        if (mWebView == null) {
            return;
        }

        // Shows the overlay and drops the previous event stream, so events from an earlier load
        // can no longer change the overlays.
        showLoadOverlay();

        if (mEventsSubscription != null) {
            mEventsSubscription.unsubscribe();
        }

        // When the web view shows "b" and mCurrentURL is "a", or it shows nothing, "a" is loaded;
        // when both are "a", the page is reloaded. Inside MainActivity the view is blanked before
        // a new URL loads. Either stream is subscribed on the computation scheduler and observed
        // on the main thread.
        if (mWebView.getUrl() == null || (!mWebView.getUrl().equals(mCurrentURL))) {
            if (shouldForwardInNewActivity()) {
                mWebView.blank();
            }

            mEventsSubscription = mWebView.observeLoadUrl(mCurrentURL)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onNextWebViewEvent);
        } else {
            mEventsSubscription = mWebView.observeReload()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onNextWebViewEvent);
        }

    }

    private boolean shouldForwardInNewActivity() {
        // True only when hosted by MainActivity; this chooses whether tapped links open in a new
        // WebActivity and whether reload blanks the view first.
        return getActivity() instanceof MainActivity;
    }

    /**
     * true asks for the overlay to be hidden and false cancels a pending hide; only the last value
     * in a 250 ms quiet spell counts.
     */
    private final PublishSubject<Boolean> hideLoaderSubject = PublishSubject.create();
    private final Action1<Boolean> hideLoaderAction = new Action1<Boolean>() {
        @Override
        public void call(Boolean aBoolean) {
            if (aBoolean) {
                removeLoadOverlay();
            }
        }
    };

    private Action1<WebViewEvents> onNextWebViewEvent = new Action1<WebViewEvents>() {
        @Override
        public void call(WebViewEvents webViewEvents) {
            // A failed page is blanked and swapped for the error overlay. A started page shows the
            // loader again, and a finished one removes it at once. Any other event removes it
            // through the debounce once progress reaches the threshold.
            if (webViewEvents.event == WebViewEvents.EVENT_PAGE_FAILED) {
                mWebView.blank();
                mWebView.setVisibility(View.INVISIBLE);
                webViewErrorOverlay.setVisibility(View.VISIBLE);

            } else if (webViewEvents.event == WebViewEvents.EVENT_PAGE_STARTED) {
                showLoadOverlay();
            } else if (webViewEvents.event == WebViewEvents.EVENT_PAGE_FINISHED) {
                removeLoadOverlay();
            } else if (webViewEvents.progress >= OVERLAY_PROGRESS_THRESHOLD) {
                debounceRemoveOverlay();
            }


        }
    };

    /**
     * Catch back
     *
     * @return true if webview can go back, false otherwise
     */
    public boolean onBackPressed() {

        // Steps back through the web view history when it can; false leaves back handling to the
        // caller.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return false;
    }
}
