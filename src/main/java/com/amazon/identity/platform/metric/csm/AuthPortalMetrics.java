/*
 * Times an authentication portal page load as a CSM transition, but only when the weblab treatment
 * is T1 or T3. onActivityCreated normally starts the transition from the click time carried in the
 * intent; otherwise onPageStarted starts one from the page start. onPageStarted marks a checkpoint
 * and sets page attributes, or drops the transition for request types other than sign-in and
 * register. captureRequestId then ends it, first reading the page's request id under T3 on API 19
 * and above. The transition field is shared state: while it is null, every helper does nothing.
 */
package com.amazon.identity.platform.metric.csm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.amazon.identity.auth.device.endpoint.OpenIdRequest;
import com.amazon.identity.auth.device.utils.DcpLog;
import com.amazon.identity.platform.weblab.Weblab;

public class AuthPortalMetrics {
    private static final String TAG = AuthPortalMetrics.class.getName();
    private final Context context;
    /**
     * Null whenever no timing is in progress: when the treatment disables CSM, after
     * endTransition, or after onPageStarted drops an unsupported page.
     */
    private MAPCSMTransition transition;
    /**
     * Set only by startTransition, so it stays null until a transition has been attempted, and
     * captureRequestId then ends without reading the request id.
     */
    private Weblab.Treatment treatment;

    public AuthPortalMetrics(Context context) {
        this.context = context;
    }

    private void addTag(String tag) {
        if (transition != null) {
            transition.addTag(tag);
        }
    }

    private void startTransition(long startClickTimeEpoch) {
        treatment = Weblab.MAP_MSHOP_ANDROID_CSM_METRICS.getTreatment();
        // CSM metrics are enabled only for treatments T1 and T3
        boolean csmEnabled = (treatment == Weblab.Treatment.T1) || (treatment == Weblab.Treatment.T3);

        if (csmEnabled) {
            long startClickTime = 0;

            // A positive epoch picks the factory overload that takes an explicit start time;
            // otherwise the factory's no-argument overload is used.
            if (startClickTimeEpoch > 0) {
                startClickTime = startClickTimeEpoch;

                transition = MAPCSMTransitionFactoryProvider.getInstance().getMAPCSMTransitionFactory().getMAPCSMTransitionFactory(startClickTime);
            } else {
                transition = MAPCSMTransitionFactoryProvider.getInstance().getMAPCSMTransitionFactory().getMAPCSMTransitionFactory();
            }

            addTag(Weblab.MAP_MSHOP_ANDROID_CSM_METRICS.getName() + "_" + treatment.toString());
        }
    }

    private void setTransitionSubType(String transitionSubType) {
        if (transition != null) {
            transition.addAttribute("transition.subType", transitionSubType);
        }
    }

    private void endTransition() {
        if (transition != null) {
            DcpLog.log(TAG);
            transition.stopTransition(context);
            // Clearing the field makes later calls no-ops, so the transition is never stopped
            // twice.
            transition = null;
        }
    }

    private long mark(final String checkpoint) {
        if (transition != null) {
            return transition.mark(checkpoint);
        }
        // Returns 0 when no transition is active.
        return 0;
    }

    public void onPageStarted(String url, OpenIdRequest.REQUEST_TYPE requestType) {
        // True when onActivityCreated already started a transition and it was not dropped.
        final boolean timerStarted = transition != null;

        if (!timerStarted) {
            // Without a transition started from onCreate, the page start is the start point.
            startTransition(System.currentTimeMillis());

            setTransitionSubType("intrapage-transition");

            addTag("on_page_started_click_time");
        }
        mark("webviewOnPageStarted");

        // startTransition may leave transition null when CSM is disabled, so this is checked
        // again.
        if (transition != null) {
            // The URL path overrides the caller's request type when it names a sign-in or register
            // page.
            if (!TextUtils.isEmpty(url)) {
                if (url.contains("/ap/signin")) {
                    requestType = OpenIdRequest.REQUEST_TYPE.SIGN_IN;
                } else if (url.contains("/ap/register")) {
                    requestType = OpenIdRequest.REQUEST_TYPE.REGISTER;
                }
            }

            transition.addAttribute("pageType", "AuthenticationPortalNative");
            switch (requestType) {
                case SIGN_IN:
                    transition.addAttribute("subPageType", "SignIn");
                    break;
                case REGISTER:
                    transition.addAttribute("subPageType", "Register");
                    break;
                default:
                    // The transition is dropped without stopTransition, so nothing is reported for
                    // this page.
                    transition = null; // stop tracking, dont send wrong metrics
            }
        }
    }

    public void captureRequestId(WebView webView) {

        boolean csmEnabledWithCTM = (treatment == Weblab.Treatment.T3);
        // WebView.evaluateJavascript exists only from API 19.
        if (csmEnabledWithCTM && Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(
                    "(function() { return ue && ue.rid ? ue.rid : \"\"; })()",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String requestId) {
                            if (!TextUtils.isEmpty(requestId)) {
                                // The result is a JSON string, so strip the surrounding quotes
                                if (transition != null) {
                                    // For example, a returned value of "\"abc\"" is stored as abc.
                                    transition.setRequestId(requestId.substring(1, requestId.length() - 1));
                                }
                            }
                            // Ending inside the callback stops the transition only after the
                            // request id has been attached.
                            endTransition();
                        }
                    });
        } else {
            endTransition();
        }
    }

    public void onActivityCreated(Intent intent) {
        final long now = SystemClock.elapsedRealtime();
        // A missing extra defaults to now, which makes delta zero.
        final long startClickTimeIndicator = intent.getLongExtra("activity_start_time", now);
        final long delta = now - startClickTimeIndicator;
        // This converts the elapsed-realtime click stamp to wall-clock time. For example, an extra
        // 1500 ms older than now gives a start of currentTimeMillis minus 1500.
        startTransition(System.currentTimeMillis() - delta);

        if (delta == 0) {
            addTag("on_create_click_time");
        } else {
            addTag("intent_click_time");
        }

        // Marks the completion of Activity.onCreate.
        mark("activityOnCreate");

        setTransitionSubType("first-view");
    }
}
