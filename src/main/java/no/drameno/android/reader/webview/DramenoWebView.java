/*
 * WebView that runs page loads as RxJava streams. observeLoadUrl starts a load on the main thread
 * and merges start, finish and failure events from the view client with progress from the chrome
 * client until the page finishes or fails. The inherited reload() and loadUrl() throw, so outside
 * code must load through these streams, while internal steps call super.loadUrl directly. Both
 * clients are created with the view and installed in initialize(). The view client is also the
 * touch listener, which lets it decide which link taps go out through loadRequests().
 */
package no.drameno.android.reader.webview;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import no.drameno.android.reader.R;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class DramenoWebView extends WebView {

    private static final String TAG = DramenoWebView.class.getSimpleName();

    private final DramenoWebViewClient mWebViewClient = new DramenoWebViewClient();
    private final DramenoWebChromeClient mWebChromeClient = new DramenoWebChromeClient();

    public DramenoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In a layout editor preview no settings or clients are installed.
        if (!isInEditMode()) {
            initialize();
        }
    }

    private void initialize() {
        setDefaultSettings();
        setWebChromeClient(mWebChromeClient);
        setWebViewClient(mWebViewClient);
        // The view client records touch-down times here, and shouldOverrideUrlLoading reads them.
        setOnTouchListener(mWebViewClient);
    }

    private void setDefaultSettings() {
        // Enable third party cookies for WebView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }

        WebSettings ws = this.getSettings();
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setUseWideViewPort(true);
        ws.setUserAgentString(getUserAgentString());
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    @NonNull
    private String getUserAgentString() {
        String originalUA = getSettings().getUserAgentString();
        // Spaces become hyphens so the app name forms one token. Example: "My Reader" gives
        // "My-Reader/159 " followed by the platform's own user agent.
        String appName = getContext().getString(R.string.app_name).replace(" ", "-");
        String version = "159";
        return appName + "/" + version + " " + originalUA;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void reload() {
        throw new RuntimeException("use observeReload() instead.");
    }

    public Observable<WebViewEvents> observeReload() {
        return observeLoadUrl(getUrl());
    }

    @Override
    public void loadUrl(String url) {
        throw new UnsupportedOperationException("use observeLoadUrl(String url) instead.");
    }

    public Observable<String> loadRequests() {
        return mWebViewClient.loadUrlRequests();
    }

    public Observable<WebViewEvents> observeLoadUrl(String url) {
        final PublishSubject<Object> isFinished = PublishSubject.create();
        // Events from the view client and progress from the chrome client arrive on one stream,
        // preceded by the subscription that starts the load.
        return Observable.merge(mWebViewClient.getEvents(), mWebChromeClient.progress())
                .startWith(loadUrlObservable(url))
                .filter(new Func1<WebViewEvents, Boolean>() {
                    @Override
                    public Boolean call(WebViewEvents requestEvent) {
                        // Drops events whose URL is null or not http(s), such as "about:blank"
                        // from blank().
                        return requestEvent.url != null && requestEvent.url.startsWith("http");
                    }
                })
                .takeUntil(isFinished)
                .doOnNext(new Action1<WebViewEvents>() {
                    @Override
                    public void call(WebViewEvents event) {
                        // A finished or failed event completes isFinished, which ends the stream
                        // through takeUntil above, so each subscription covers one load.
                        if (event.event == WebViewEvents.EVENT_PAGE_FINISHED || event.event == WebViewEvents.EVENT_PAGE_FAILED) {
                            isFinished.onCompleted();
                        }
                    }
                });
    }

    private Observable<WebViewEvents> loadUrlObservable(final String url) {
        return Observable.create(new Observable.OnSubscribe<WebViewEvents>() {
            @Override
            public void call(final Subscriber<? super WebViewEvents> subscriber) {
                // Completing first lets startWith move on and subscribe to the event streams
                // before the load begins, so early PublishSubject events are not lost.
                subscriber.onCompleted();

                // The client then leaves this load and its redirects in the view until the next
                // touch-down clears the flag.
                mWebViewClient.disableUrlOverride();
                DramenoWebView.super.loadUrl(url);
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public void blank() {
        // Calls the base loadUrl because this class's override throws.
        super.loadUrl("about:blank");
        postInvalidate();
    }

    public void clear() {
        stopLoading();
        blank();
        clearCache(false);
        clearHistory();

        // Detaching the clients before destroy stops further callbacks from reaching their
        // subjects.
        setWebChromeClient(null);
        setWebViewClient(null);
        destroy();
    }

    public void setOverrideUrlLoading(boolean overrideUrlLoading) {
        mWebViewClient.setOverrideUrlLoading(overrideUrlLoading);
    }
}
