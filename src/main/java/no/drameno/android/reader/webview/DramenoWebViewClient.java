/*
 * Passes WebView page callbacks into a PublishSubject of WebViewEvents, and decides which
 * navigations to hand to the app through loadUrlRequests() instead of loading them in place. The
 * touch-down time and the disable flag are shared between onTouch, disableUrlOverride and
 * shouldOverrideUrlLoading. Together they limit interception to navigations within ten seconds of
 * a user touch.
 */
package no.drameno.android.reader.webview;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import rx.Observable;
import rx.subjects.PublishSubject;

class DramenoWebViewClient extends WebViewClient implements View.OnTouchListener {

    private static final String TAG = DramenoWebViewClient.class.getSimpleName();
    private final PublishSubject<WebViewEvents> events = PublishSubject.create();
    private final PublishSubject<String> loadURLRequests = PublishSubject.create();
    private boolean disableUrlOverride = false;
    private boolean overrideUrlLoading = false;
    /**
     * With -1, millisSinceTouchDown is about the current epoch time, far over 10000, so nothing is
     * intercepted before the first touch.
     */
    private long lastTouchDownTimeMillis = -1;

    public DramenoWebViewClient() {
        super();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        events.onNext(WebViewEvents.onPageFailed(failingUrl));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        events.onNext(WebViewEvents.onPageStarted(url));
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final boolean isMailto = url.toLowerCase().startsWith("mailto:");
        final boolean isHttp = url.toLowerCase().startsWith("http");
        WebView.HitTestResult hitTestResult = view.getHitTestResult();
        // Returning false loads in place. Example: a touch at t and a navigation at t+12000 give
        // 12000 > 10000, so the page loads normally.
        if (disableUrlOverride || millisSinceTouchDown() > 10000) {
            return false;
        }

        if (isMailto) {
            loadURLRequests.onNext(url);
            return true;
        }

        // An UNKNOWN_TYPE hit test keeps the load in the view. A null result or any other type
        // lets the URL go out when overriding is on.
        if (isHttp && overrideUrlLoading && (hitTestResult == null || hitTestResult.getType() != WebView.HitTestResult.UNKNOWN_TYPE)) {
            loadURLRequests.onNext(url);
            return true;
        }
        return false;
    }

    private long millisSinceTouchDown() {
        return System.currentTimeMillis() - lastTouchDownTimeMillis;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        events.onNext(WebViewEvents.onPageFinished(url));
    }

    public Observable<WebViewEvents> getEvents() {
        return events.asObservable();
    }

    public Observable<String> loadUrlRequests() {
        return loadURLRequests.asObservable();
    }

    public void setOverrideUrlLoading(boolean overrideUrlLoading) {
        this.overrideUrlLoading = overrideUrlLoading;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch-down clears the flag set by DramenoWebView's own loads and restarts the
            // ten-second window. Returning false leaves the touch to the WebView.
            disableUrlOverride = false;
            lastTouchDownTimeMillis = System.currentTimeMillis();
        }
        return false;
    }

    public void disableUrlOverride() {
        disableUrlOverride = true;
    }
}
