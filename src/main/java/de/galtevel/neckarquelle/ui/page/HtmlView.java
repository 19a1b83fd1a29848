/*
 * Shows one Page as generated HTML in a WebView and turns taps reported by the page's JavaScript
 * into action events for the owning PageViewController. The page constructor and setPage both run
 * init, which builds the markup with FactoryHTML, enables JavaScript and zoom, registers the touch
 * bridge and loads the HTML. The bridge callback arrives off the UI thread, moves the tap into
 * page coordinates, resolves it against the current page and hands the resulting event to the
 * controller's handleActionEvent.
 */
package de.galtevel.neckarquelle.ui.page;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.galtevel.neckarquelle.application.FactoryHTML;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.ui.page.action.ActionEvent;

public class HtmlView extends WebView {
    /**
     * Single bridge instance registered in init. Its callback reads the outer view's eventHandler
     * and page fields when it runs, so later setEventHandler or setPage calls take effect for the
     * next tap.
     */
    private final JavaScriptInterface JSInterface = new JavaScriptInterface();
    private PageViewController        eventHandler;
    private Page                      page;
    /**
     * Markup produced by the last init and passed to loadDataWithBaseURL.
     */
    private String                    htmlCode;

    private static final String       CONTENT_TYPE = "text/html";
    private static final String       ENCODING     = "UTF-8";
    /**
     * Global name under which page script reaches the JavaScriptInterface object.
     */
    private static final String       JS_INTERFACE = "JSInterface";

    private class HtmlViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Public methods carrying the JavascriptInterface annotation are callable from page script;
     * touchEventCallBackInterface is the one exposed here.
     */
    public class JavaScriptInterface {
        /**
         * Called from JavaScript when the page is touched.
         * 
         * @param x X coordinate
         * @param y Y coordinate
         */
        @JavascriptInterface
        public void touchEventCallBackInterface(final double x, final double y) {
            // A tap is dropped when no controller is attached, as with the constructors that take
            // no controller, or when the controller's fragment has no activity.
            if (eventHandler == null) {
                return;
            }
            if (eventHandler.getActivity() == null) {
                return;
            }
            // Execute this on the UI Thread
            eventHandler.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Bridge calls arrive on a WebView background thread, so scroll and scale are
                    // read here on the UI thread. The scroll offset is in screen pixels, and
                    // dividing it by the zoom scale puts it in the same units as x and y before
                    // they are added.
                    int offsetX = getScrollX();
                    int offsetY = getScrollY();

                    float scale = getScale();
                    offsetX = Math.round((float) offsetX / scale);
                    offsetY = Math.round((float) offsetY / scale);

                    // Example: scrollX 300 at scale 1.5 gives offsetX 200, and a tap at x 50.4
                    // rounds to 50, so p.x is 250.
                    Point p = new Point(Math.round((float) x) + offsetX, Math.round((float) y) + offsetY);
                    Log.i(HtmlView.class.getSimpleName() + "$JavaScriptInterface.touchEventCallBackInterface",
                            String.format("x: %d y: %d scale: %.2f ", p.x, p.y, scale));
                    // The page field is read when this runnable executes, not when the tap was
                    // reported.
                    ActionEvent event = ActionEvent.getActionForTouchInPage(p, page);
                    eventHandler.handleActionEvent(event);
                }
            });
        }
    }

    public HtmlView(Context context) {
        super(context);
    }

    public HtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HtmlView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);

    }

    /**
     * This is the only constructor that sets the page and controller and loads content. The other
     * three leave the view empty until setPage is called, and they ignore taps until
     * setEventHandler is called.
     */
    public HtmlView(Context context, Page page, PageViewController eventHandler) {
        super(context);
        this.page = page;
        this.eventHandler = eventHandler;
        init(page);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The result of super is ignored. Interception is claimed exactly for two-pointer events,
        // which sends pinch gestures to this view's own touch handling instead of to its child
        // views.
        super.onInterceptTouchEvent(ev);
        return ev.getPointerCount() == 2;
    }

    private void init(Page page) {
        // FactoryHTML receives the width the view reports at the moment init runs. It is not
        // recomputed if the view is resized later.
        int width = getWidth();
        this.htmlCode = FactoryHTML.getPageHtml(width, page).getHtml();
        this.setFocusable(false);
        WebSettings webSettings = this.getSettings();
        // JavaScript must be on for the touch bridge to receive calls.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // Wide viewport together with overview mode opens the page zoomed out to fit its width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Built-in zoom is what enables pinch zooming; the on-screen buttons are hidden after
        // loading, and the default zoom is set to FAR.
        webSettings.setBuiltInZoomControls(true);
        // Registered before loadDataWithBaseURL because an injected object only appears to script
        // from the next page load onward.
        this.addJavascriptInterface(JSInterface, JS_INTERFACE);
        this.setWebViewClient(new HtmlViewClient());
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Logs the message and then falls back to the default handling.
                Log.i(HtmlView.class.getSimpleName() + ".onJsConfirm", String.format("%s", message));
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i(HtmlView.class.getSimpleName() + ".onConsoleMessage", String.format("%s", consoleMessage));
                return super.onConsoleMessage(consoleMessage);
            }
		});
        this.loadDataWithBaseURL(null, htmlCode, CONTENT_TYPE, ENCODING, null);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

    }

    public void setEventHandler(PageViewController eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Reruns the whole init: it regenerates the HTML, registers the bridge and clients again and
     * reloads the page. The controller is kept.
     */
    public void setPage(Page page) {
        this.page = page;
        init(page);
    }

    public Page getPage() {
        return page;
    }

    public void setActive() {}
    
}
