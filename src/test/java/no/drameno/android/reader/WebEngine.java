package no.drameno.android.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowWebView;

/** Plays the part of the web engine, which Robolectric's web view lacks. */
public final class WebEngine {

    private WebEngine() {
    }

    /** The engine reports a touched link and hands the touch to the client that listens. */
    public static void touchLink(WebView webView) {
        long now = SystemClock.uptimeMillis();
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, null));
        ((View.OnTouchListener) shadowOf(webView).getWebViewClient())
                .onTouch(webView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
