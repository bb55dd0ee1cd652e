package webview;

import adload.AdRequester;
import adview.AdViewClient;

import analytics.EventDispatcher;
import analytics.EventLoggerComponent;
import analytics.Flags;
import analytics.Logger;
import analytics.MeasurementHost;
import analytics.MeasurementPrefs;
import analytics.MeasurementService;
import analytics.Scheduler;
import analytics.StateCode;
import analytics.StateCodes;
import analytics.TimestampPref;
import analytics.VersionedTransform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.EdgeEffect;

import api.StatusException;
import appsetid.LocalIdProvider;
import billing.FormError;
import billing.ProductEntry;
import billing.SetupResult;
import boundary.BoundaryUtil;
import app.callback.MultiCallback;
import client.IdClient;
import client.ValueProvider;
import collect.FixedList;

import com.google.android.gms.internal.ads.bf0;
import com.google.android.gms.internal.ads.ho;
import com.google.android.gms.internal.ads.jw;
import com.google.android.gms.internal.ads.kc0;
import com.google.android.gms.internal.ads.mp0;
import com.google.android.gms.internal.ads.n6_2;
import com.google.android.gms.internal.ads.nh;
import com.google.android.gms.internal.ads.rv;
import com.google.android.gms.internal.ads.wv0;
import com.google.android.gms.internal.ads.xn0;
import com.google.android.gms.internal.measurement.c1_2;
import com.google.android.gms.internal.measurement.f1_2;
import com.google.android.gms.internal.measurement.i1_2;
import com.google.android.gms.internal.measurement.v0_2;
import com.google.android.gms.internal.measurement.x3_2;
import com.google.android.gms.internal.play_billing.c0_2;
import com.jm.android.frequencygenerator.ProVersionActivity;
import com.jm.android.frequencygenerator.ProVersionActivityNew;
import com.jm.android.frequencygenerator.R;
import com.jm.android.frequencygenerator.ToneActivity;

import component.ComponentTask;
import continuation.TaskContinuation;
import core.Failures;
import crash.CrashController;
import crash.CrashHandler;
import dynamic.WrappedObject;
import events.EventFilters;
import events.MeasurementListener;
import app.core.ObjectHolder;

import j$.util.Objects;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import logging.EventLoggerImpl;
import measure.ScopedComponent;
import metrics.MetricsListener;
import notices.ErrorNotifier;

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

import products.ProductBuilder;
import query.ProductQueryCallback;
import reporting.EventReceiver;
import settings.AppSettings;
import settings.SettingsTransform;
import task.CompletionListener;
import task.CompletionSource;
import task.ContinuationStep;
import task.SuccessListener;
import task.SuccessStep;
import task.TaskState;
import time.TimeSource;
import tracking.LatencyTracker;
import tracking.PeerFactory;
import app.work.WorkUtils;

/**
 * One class serves many roles: `type` selects the role, and `payload` holds the object that role
 * works on. Each method casts `payload` to the type it expects, so calling a method on an instance
 * built for another role throws ClassCastException.
 */
public final class TaggedDelegate implements WebMessageListenerBoundaryInterface, CompletionListener, mp0, jw, EventReceiver, SuccessStep, ContinuationStep, wv0, MetricsListener, SuccessListener, ValueProvider, ProviderFactory {
    public final int type;
    public Object payload;

    /**
     * Role 3 starts with an empty copy-on-write set, so it can be iterated while other threads add
     * to it.
     */
    public TaggedDelegate() {
        type = 3;
        payload = new CopyOnWriteArraySet<>();
    }

    /**
     * `payload` stays null until a setter such as setProductList fills it.
     */
    public TaggedDelegate(int type) {
        this.type = type;
    }

    public TaggedDelegate(int type, Object object) {
        this.type = type;
        payload = object;
    }

    public TaggedDelegate(Context context) {
        type = 28;
        payload = new EdgeEffect(context);
    }

    /**
     * The string argument is not kept; only the handler becomes the payload.
     */
    public TaggedDelegate(CrashHandler handler, String string) {
        type = 8;
        payload = handler;
    }


    /**
     * Null, empty or multi-character input maps to UNINITIALIZED, for example "ab". Only a single
     * character is looked up.
     */
    public static TaggedDelegate ofSingleChar(String Str) {
        StateCode tempParam = (TextUtils.isEmpty(Str) || Str.length() > 1) ? StateCode.UNINITIALIZED : StateCodes.fromChar(Str.charAt(0));
        return new TaggedDelegate(15, tempParam);
    }

    /**
     * True once a positive last-event time has been stored. The prefs must be initialized before
     * the read.
     */
    public final boolean hasPendingData() {
        MeasurementHost host = (MeasurementHost) payload;
        MeasurementPrefs prefs = host.prefs;
        MeasurementHost.requireInitialized(prefs);
        return prefs.lastEventTime.get() > 0;
    }

    /**
     * Requests a banner with a fresh empty extras Bundle, and returns the unwrapped response.
     */
    @Override
    public WrappedObject a_7() {
        AdRequester requester = (AdRequester) payload;
        return (WrappedObject) requester.requestAd(requester.adContext, null, "BANNER", null, null, 0, null, new Bundle(), null).response.unwrap();
    }

    /**
     * Elapsed wall-clock milliseconds, for example started at 1000 and now 1250 gives 250.
     */
    @Override
    public void recordTiming(int i, long startTime) {
        ((LatencyTracker) payload).reporter.recordLatency(i, System.currentTimeMillis() - startTime);
    }

    @Override
    public String[] queryFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface)payload).getSupportedFeatures();
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (WebViewProviderBoundaryInterface) BoundaryUtil.castTo(
                WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface)payload).createWebView(webView));
    }

    @Override
    public void recordEvent(int i, long startTime, String string) {
        ((LatencyTracker)payload).reporter.recordFailure(i, System.currentTimeMillis() - startTime, null, null, string);
    }

    /**
     * The payload is another delegate that wraps the completion source. The result value is
     * ignored.
     */
    @Override
    public void onTaskSuccess(Object object) {
        ((CompletionSource)((TaggedDelegate)payload).payload).task.finish();
    }

    /**
     * The exception is checked before cancellation, so a task with both resumes with the wrapped
     * failure and is not cancelled.
     */
    @Override
    public void onTaskComplete(TaskState taskState) {
        Exception exception = taskState.getException();
        if(exception != null) {
            ((TaskContinuation) payload).resume(Failures.wrap(exception));
        } else if(taskState.canceled) {
            ((TaskContinuation) payload).cancel(null);
        } else {
            ((TaskContinuation) payload).resume(taskState.getResult());
        }
    }

    /**
     * Successful or cancelled tasks pass through unchanged, as do failures that are not
     * StatusException. The return value is either a task state or the local provider's request.
     */
    @Override
    public Object recoverFromError(TaskState taskState) {
        IdClient idClient = (IdClient) payload;
        if(taskState.isSuccessful() || taskState.canceled) {
            return taskState;
        } else {
            Exception e = taskState.getException();
            if (e instanceof StatusException) {
                StatusException statusException = (StatusException) e;
                switch(statusException.status.code){
                    // A timeout becomes a plain exception with a retry hint, replacing the status
                    // error.
                    case 15:
                        e = new Exception("The operation to get app set ID timed out. Please try again later.");
                        taskState = new TaskState();
                        taskState.setException(e);
                        return taskState;
                    // These codes fall back to the local ID provider and do not surface an error.
                    case 17:
                    case 43001:
                    case 43002:
                    case 43003:
                        return ((LocalIdProvider) idClient.localProvider).requestId();
                    case 43000:
                        e = new Exception("Failed to get app set ID due to an internal error. Please try again later.");
                        taskState = new TaskState();
                        taskState.setException(e);
                        return taskState;
                    default:
                        return taskState;
                }
            } else {
                return taskState;
            }
        }
    }

    @Override
    public Object get() {
        return payload;
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) BoundaryUtil.castTo(
                StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface)payload).getStatics());
    }
    /**
     * A fixed list, independent of the payload.
     */
    @Override
    public String[] getSupportedFeatures() {
        return new String[] {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    /**
     * Nothing is sent when origin "clx" or event "_ae" is blocked. The caller's bundle is changed
     * in place by adding "_r".
     */
    @Override
    public void logAppSetEvent(Bundle bundle) {
        EventLoggerImpl eventLogger = (EventLoggerImpl)payload;

        if(!EventFilters.blockedOrigins.contains("clx") && !EventFilters.blockedEvents.contains("_ae")) {
            FixedList blockedParams = EventFilters.blockedParams;
            int size = blockedParams.size;
            // the event is not sent when the bundle carries any blocked parameter
            for(int i = 0; i < size; i++) {
                if(bundle.containsKey((String) blockedParams.get(i))) {
                    return;
                }
            }
            bundle.putLong("_r", 1);
            i1_2 client = (i1_2) eventLogger.measurement.client;
            client.a(new c1_2(client, "clx", "_ae", bundle, true));
        }
    }

    /**
     * The reward amount is used both as the no-ads duration in minutes and in the shown message.
     * The duration is stored before the ad time is reset to now, so the new no-ads window starts
     * from this moment.
     */
    @Override
    public void i(bf0 reward) {
        Log.d(
                "AdMob",
                "The user earned the reward.");
        ToneActivity toneActivity = (ToneActivity)payload;
        toneActivity.spareCounter = reward.b();
        toneActivity.adHelper.setNoAdsDuration(toneActivity.spareCounter);
        toneActivity.adHelper.saveLastAdShownTime();
        String spareCounterStr = String.format(toneActivity.resources.getString(R.string.rewardEarned), toneActivity.spareCounter);
        ErrorNotifier.show(toneActivity.appContext,
                toneActivity.statusView,
                -1,
                toneActivity.resources.getDimension(R.dimen.body),
                spareCounterStr);

        Bundle params = new Bundle();
        params.putBoolean("UserEarnedReward", true);
        toneActivity.analytics.log(params, "RewardAd");
    }

    /**
     * With null settings, this returns an already-completed task holding null. Otherwise it
     * returns one task that waits for both the event flush and the send.
     */
    @Override
    public TaskState buildReport(Object object) {
        AppSettings appSettings = (AppSettings)object;
        CrashController controller = ((CrashHandler)payload).controller;
        if(appSettings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings, cannot send reports at crash time.", null);
            return x3_2.h(null);
        } else {
            return x3_2.m(Arrays.asList(new TaskState[]{CrashController.flushEvents(controller), controller.sender.send(null, controller.worker.executor)}));
        }
    }

    /**
     * The arguments are ignored. It only forwards to the listener when one is set.
     */
    @Override
    public void k(String name, int code, String detail, boolean flag) {
        rv listener = ((AdViewClient) payload).listener;
        if(listener != null) {
            listener.d0();
        }
    }

    /**
     * setProductList must be called first, because a delegate built with only a type has a null
     * payload and throws here.
     */
    public final MultiCallback buildBillingFlow() {
        if ((c0_2) payload == null)
            throw new IllegalArgumentException("Product list must be set to a non empty list.");


        MultiCallback multiCallback = new MultiCallback(this);
        return multiCallback;
    }

    /**
     * Both branches log the same line whatever the type.
     */
    public void logBillingDisconnect() {
        switch (type) {
            default: {
                Log.d("BILLING","onBillingServiceDisconnected");
            }
            break;
            case 23: {
                Log.d("BILLING","onBillingServiceDisconnected");
            }
            break;
        }
    }

    /**
     * Type 23 works on ProVersionActivity. Every other type works on ProVersionActivityNew. A
     * response code of 0 means setup succeeded.
     */
    public void onBillingSetupFinished(SetupResult billingResult) {
        switch (type) {
            default: {
                ProVersionActivityNew proVersionActivityNew = (ProVersionActivityNew)payload;
                if (billingResult.responseCode == 0) {
                    Log.d("BILLING", "BillingSetupFinished OK");

                    final String inAppTypeTag = "inapp";
                    final String subscriptionTypeTag = "subs";
                    final String proVersion1Tag = "pro_version_1";
                    final String proVersion2Tag = "pro_version_2";
                    final String proVersion3Tag = "pro_version_3";
                    final String donation1Tag = "donate1";
                    final String donation2Tag = "donate2";
                    final String subscription1 = "1year_subscription";

                    {
                        int step = ProVersionActivityNew.DEFAULT_VALUE;
                        Log.d("BILLING", "List products: started.");

                        ArrayList inAppProducts = new ArrayList<>();
                        ProductBuilder proVersion1 = new ProductBuilder();
                        proVersion1.productId = proVersion1Tag;
                        proVersion1.productType = inAppTypeTag;
                        inAppProducts.add(proVersion1.build());
                        ProductBuilder proVersion2 = new ProductBuilder();
                        proVersion2.productId = proVersion2Tag;
                        proVersion2.productType = inAppTypeTag;
                        inAppProducts.add(proVersion2.build());
                        ProductBuilder proVersion3 = new ProductBuilder();
                        proVersion3.productId = proVersion3Tag;
                        proVersion3.productType = inAppTypeTag;
                        inAppProducts.add(proVersion3.build());
                        ProductBuilder donation1 = new ProductBuilder();
                        donation1.productId = donation1Tag;
                        donation1.productType = inAppTypeTag;
                        inAppProducts.add(donation1.build());
                        ProductBuilder donation2 = new ProductBuilder();
                        donation2.productId = donation2Tag;
                        donation2.productType = inAppTypeTag;
                        inAppProducts.add(donation2.build());

                        // Subscriptions are kept apart because setProductList rejects lists that
                        // mix product types. They are handed to the callback instead of being
                        // queried here.
                        ArrayList subscriptionProducts = new ArrayList<>();
                        ProductBuilder subscription = new ProductBuilder();
                        subscription.productId = subscription1;
                        subscription.productType = subscriptionTypeTag;
                        subscriptionProducts.add(subscription.build());

                        ArrayList ownedProducts = new ArrayList<>();

                        // Order matters: the list must be set before buildBillingFlow reads it.
                        TaggedDelegate builder = new TaggedDelegate(9);
                        builder.setProductList(inAppProducts);
                        MultiCallback multiCallback = builder.buildBillingFlow();
                        proVersionActivityNew.billingClient.queryProducts(
                                multiCallback,
                                new ProductQueryCallback(proVersionActivityNew, ownedProducts, subscriptionProducts, 2));
                    }
                } else {
                    Log.d("BILLING","BillingSetupFinished ERROR: " + billingResult.debugMessage);
                    String message = WorkUtils.concatBuilder2("Error: ", billingResult.debugMessage);
                    // The dirty flag is cleared before the error message is posted to the main
                    // thread.
                    proVersionActivityNew.proStateDirty = false;
                    ProVersionActivityNew.createMainHandler().post(new ComponentTask(12, this, message));
                }
            } break;
            case 23: {
                ProVersionActivity proVersionActivity = (ProVersionActivity)payload;
                if (billingResult.responseCode == 0) {
                    Log.d("BILLING", "BillingSetupFinished OK");

                    final String inAppTypeTag = "inapp";
                    final String proVersion1Tag = "pro_version_1";
                    final String proVersion2Tag = "pro_version_2";
                    final String proVersion3Tag = "pro_version_3";
                    final String donation1Tag = "donate1";
                    final String donation2Tag = "donate2";

                    int step = ProVersionActivity.DEFAULT_VALUE;
                    Log.d("BILLING", "List products: started.");

                    ArrayList inAppProducts = new ArrayList<>();
                    ProductBuilder proVersion1 = new ProductBuilder();
                    proVersion1.productId = proVersion1Tag;
                    proVersion1.productType = inAppTypeTag;
                    inAppProducts.add(proVersion1.build());
                    ProductBuilder proVersion2 = new ProductBuilder();
                    proVersion2.productId = proVersion2Tag;
                    proVersion2.productType = inAppTypeTag;
                    inAppProducts.add(proVersion2.build());
                    ProductBuilder proVersion3 = new ProductBuilder();
                    proVersion3.productId = proVersion3Tag;
                    proVersion3.productType = inAppTypeTag;
                    inAppProducts.add(proVersion3.build());
                    ProductBuilder donation1 = new ProductBuilder();
                    donation1.productId = donation1Tag;
                    donation1.productType = inAppTypeTag;
                    inAppProducts.add(donation1.build());
                    ProductBuilder donation2 = new ProductBuilder();
                    donation2.productId = donation2Tag;
                    donation2.productType = inAppTypeTag;
                    inAppProducts.add(donation2.build());

                    TaggedDelegate builder = new TaggedDelegate(9);
                    builder.setProductList(inAppProducts);
                    MultiCallback multiCallback = builder.buildBillingFlow();
                    proVersionActivity.billingClient.queryProducts(multiCallback, new ObjectHolder(21, proVersionActivity));
                } else {
                    Log.d("BILLING","BillingSetupFinished ERROR: " + billingResult.debugMessage);
                    String message = WorkUtils.concatBuilder2("Error: ", billingResult.debugMessage);
                    proVersionActivity.proStateDirty = false;
                    ProVersionActivity.createMainHandler().post(new ComponentTask(9, this, message));
                }
            } break;
        }
    }

    /**
     * A missing "settings_version" throws JSONException. Version 3 uses transform 10, and any
     * other version logs an error and falls back to transform 9.
     */
    public AppSettings parseSettings(JSONObject jSONObject) throws JSONException {
        int i = jSONObject.getInt("settings_version");
        SettingsTransform transform;
        switch(i){
            case 3:
                transform = new VersionedTransform(10);
                return transform.parse((TimeSource)payload, jSONObject);
            default:
                transform = new VersionedTransform(9);
                String concat = "Could not determine SettingsJsonTransform for settings version ".concat(String.valueOf(i));
                String concat2 = ". Using default settings values.";
                Log.e("FirebaseCrashlytics", concat.concat(concat2), null);
                return transform.parse((TimeSource)payload, jSONObject);
        }

    }

    /**
     * Each port is wrapped in its own callback. Only string messages are processed: an ArrayBuffer
     * message fails the type check below with IllegalStateException. Payload types other than 0
     * and 1 leave formError null, so the message is ignored.
     */
    @Override
    public void onPostMessage(WebView webView, InvocationHandler messageHandler, Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyHandler) {
        String string = null;
        WebMessageBoundaryInterface webMessageBoundaryInterface =
                (WebMessageBoundaryInterface) BoundaryUtil.castTo(WebMessageBoundaryInterface.class, messageHandler);

        InvocationHandler[] portHandlers = webMessageBoundaryInterface.getPorts();
        MultiCallback[] multiCallbackArray = new MultiCallback[portHandlers.length];
        for (int i=0; i < portHandlers.length; i++) {
            InvocationHandler portHandler = portHandlers[i];
            MultiCallback multiCallback = new MultiCallback(21);
            multiCallback.target =
                    (WebMessagePortBoundaryInterface) BoundaryUtil.castTo(WebMessagePortBoundaryInterface.class, portHandler);
            multiCallbackArray[i] = multiCallback;
        }

        FormError formError = null;
        if (ActivityAdListener.messagePayload.isEnabled()) {
            WebMessagePayloadBoundaryInterface webMessagePayloadBoundaryInterface =
                    (WebMessagePayloadBoundaryInterface) BoundaryUtil.castTo(WebMessagePayloadBoundaryInterface.class, webMessageBoundaryInterface.getMessagePayload());
            switch (webMessagePayloadBoundaryInterface.getType()) {
                case 1:
                    byte[] byteArray = webMessagePayloadBoundaryInterface.getAsArrayBuffer();
                    formError = new FormError();
                    Objects.requireNonNull(byteArray);
                    formError.data = null;
                    formError.type = 1;
                    break;
                case 0:
                    String text = webMessagePayloadBoundaryInterface.getAsString();
                    formError = new FormError(text);
                    break;
            }
        } else {
            string = webMessageBoundaryInterface.getData();
            formError = new FormError(string);
        }

        if(formError != null) {
            IsomorphicObjectBoundaryInterface replyProxy = (JsReplyProxyBoundaryInterface) BoundaryUtil.castTo(JsReplyProxyBoundaryInterface.class, replyHandler);
            ReplyPeer replyPeer = (ReplyPeer) replyProxy.getOrCreatePeer(new PeerFactory(6, replyProxy));
            n6_2 sessionService = (n6_2)((kc0)payload).s;
            int i = formError.type;
            switch (i) {
                case 1:
                    string = "ArrayBuffer";
                    break;
                case 0:
                    string = "String";
                    break;
                default:
                    string = "Unknown";
                    break;
            }
            if (i != 0) {
                throw new IllegalStateException(WorkUtils.appendThree(new StringBuilder("Wrong data accessor type detected. "), string, " expected, but got ", "String"));
            }

            // The message must be JSON with "method" and "data.adSessionId". Anything else throws
            // JSONException, which is logged and the message dropped.
            string = formError.data;
            try {
                JSONObject jSONObject = new JSONObject(string);
                String method = jSONObject.getString("method");
                String adSessionId = jSONObject.getJSONObject("data").getString("adSessionId");
                if (method.equals("startSession")) {
                    n6_2.y(sessionService, adSessionId);
                } else if (method.equals("finishSession")) {
                    HashMap sessions = (HashMap)sessionService.v;
                    xn0 session = (xn0)sessions.get(adSessionId);
                    if(session != null) {
                        session.a();
                        sessions.remove(adSessionId);
                    }
                }
            } catch (JSONException e) {
                nh.x("Error parsing JS message in JavaScriptSessionService.", e);
                return;
            }
        }
    }

    /**
     * Duplicates are found by equals on the listener stored in each pair. They log a warning and
     * are not added again. The list is locked only while it is checked and updated, and
     * registration with the service happens outside the lock.
     */
    public final void addEventListener(MeasurementListener listener) {
        i1_2 client = (i1_2)payload;
        ArrayList listeners = client.c;
        f1_2 wrapper;
        synchronized(listeners) {
            for(int i = 0; i < listeners.size(); i++) {
                if (listener.equals(((Pair)listeners.get(i)).first)) {
                    Log.w("FA", "OnEventListener already registered.");
                    return;
                }
            }
            wrapper = new f1_2(listener);
            listeners.add(new Pair(listener, wrapper));
        }
        // The early return keeps a successful direct registration from being queued a second time.
        // With no service, or when the direct call throws, registration is queued on the client.
        if(client.f != null) {
            try {
                client.f.registerOnMeasurementEventListener(wrapper);
                return;
            } catch(RemoteException | BadParcelableException | IllegalArgumentException | IllegalStateException | NetworkOnMainThreadException | NullPointerException | SecurityException | UnsupportedOperationException e) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            }
        }
        client.a(new v0_2(client, wrapper, 3));
    }

    public final void saveLastAdShownTime() {
        ObjectHolder objectHolder = (ObjectHolder)payload;
        SharedPreferences sharedPreferences =
                (SharedPreferences) objectHolder.value;
        // apply writes asynchronously, but the new value is visible to reads right away.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastTimeAdWasShown", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * An empty list throws. "play_pass_subs" is left out of the type check, so [inapp,
     * play_pass_subs] is accepted while [inapp, subs] throws.
     */
    public final void setProductList(ArrayList productList) {
        if (productList.isEmpty())
            throw new IllegalArgumentException("Product list cannot be empty.");

        HashSet productType = new HashSet<>();
        int size = productList.size();
        for (int i = 0; i < size; i++) {
            ProductEntry product = (ProductEntry) productList.get(i);
            if (!"play_pass_subs".equals(product.productType))
                productType.add(product.productType);
        }
        if (productType.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }

        payload = c0_2.l(productList);
    }

    public final void setNoAdsDuration(long minutes) {
        ObjectHolder objectHolder = (ObjectHolder)payload;
        SharedPreferences sharedPreferences =
                (SharedPreferences) objectHolder.value;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored in milliseconds, for example 5 minutes gives 300000.
        editor.putLong("timeSpanToShowNoAds", minutes * 60 * 1000);
        editor.apply();
    }

    /**
     * Both keys default to 0, so with nothing stored the elapsed time since the epoch exceeds 0
     * and this returns true. For example, last shown 10 minutes ago with a 5 minute span returns
     * true. minutesPassed is only logged.
     */
    public final boolean isNoAdsWindowOver() {
        long currentTime = System.currentTimeMillis();

        ObjectHolder objectHolder = (ObjectHolder)payload;
        SharedPreferences sharedPreferences =
                (SharedPreferences) objectHolder.value;
        long minutesPassed = (currentTime - sharedPreferences.getLong("lastTimeAdWasShown", 0)) / 1000 / 60;
        Log.d("AdsController: ", String.format("Time passed from last ad shown: %d", minutesPassed));

        return (System.currentTimeMillis() - sharedPreferences.getLong("lastTimeAdWasShown", 0)) >
                sharedPreferences.getLong("timeSpanToShowNoAds", 0);
    }

    /**
     * True when the no-ads window is over, or when less than 2 minutes (120000 ms) have passed
     * since the last ad.
     */
    public final boolean shouldSuppressAd() {
        final int MAX_PAUSE_BEFORE_AD = 2 * 60 * 1000;

        if (isNoAdsWindowOver() ||
                (System.currentTimeMillis() - ((SharedPreferences) ((ObjectHolder)payload).value).getLong("lastTimeAdWasShown", 0)) < MAX_PAUSE_BEFORE_AD)
            return true;
        else return false;
    }

    public final void dispatchEvent(int level, String message, List list, boolean useService, boolean useDefault) {
        ho logTarget;
        ScopedComponent component = (EventDispatcher)payload;
        // level is one-based
        switch(level - 1) {
            default: {
                Logger logger = ((MeasurementHost) component.host).logger;
                MeasurementHost.requireStarted(logger);
                logTarget = logger.debug;
                break;
            }
            case 0: {
                Logger logger = ((MeasurementHost) component.host).logger;
                MeasurementHost.requireStarted(logger);
                logTarget = logger.verbose;
                break;
            }
            case 4: {
                Logger logger = ((MeasurementHost) component.host).logger;
                MeasurementHost.requireStarted(logger);
                // useService takes priority over useDefault, and useDefault false selects the
                // internal variant.
                if(useService) {
                    logTarget = logger.serviceWarning;
                }
                else if(!useDefault) {
                    logTarget = logger.internalWarning;
                }
                else {
                    logTarget = logger.warning;
                }
                break;
            }
            case 1: {
                Logger logger = ((MeasurementHost) component.host).logger;
                MeasurementHost.requireStarted(logger);
                if(useService) {
                    logTarget = logger.serviceError;
                }
                else if(!useDefault) {
                    logTarget = logger.internalError;
                }
                else {
                    logTarget = logger.error;
                }
                break;
            }
            case 3: {
                Logger logger = ((MeasurementHost) component.host).logger;
                MeasurementHost.requireStarted(logger);
                logTarget = logger.info;
            }
        }
        // One to three arguments are passed on. With zero or more than three, only the message is
        // logged and all arguments are dropped.
        switch(list.size()) {
            case 1:
                logTarget.f(list.get(0), message);
                return;
            case 2:
                logTarget.g(message, list.get(0), list.get(1));
                return;
            case 3:
                logTarget.h(message, list.get(0), list.get(1), list.get(2));
                return;
            default:
                logTarget.e(message);
        }
    }

    public final void logEvent(String appId, String eventName, Bundle bundle) {
        switch(type) {
            // Type 17 only accepts an empty appId. It always logs "_err" under origin "auto", and
            // eventName is ignored.
            case 17: {
                EventLoggerComponent loggerComponent = (EventLoggerComponent)payload;
                if(!TextUtils.isEmpty(appId)) {
                    throw new IllegalStateException("Unexpected call on client side");
                }
                loggerComponent.logEventInternal("auto", "_err", bundle, true, true, System.currentTimeMillis());
            }
            break;
            default: {
                MeasurementService service = (MeasurementService)payload;
                // Without an appId, the event is dropped. The error is logged only when a host
                // exists.
                if(TextUtils.isEmpty(appId)) {
                    MeasurementHost host = service.measurementHost;
                    if(host == null) {
                        return;
                    }

                    Logger logger = host.logger;
                    MeasurementHost.requireStarted(logger);
                    logger.error.f(eventName, "AppId not known when logging event");
                    return;
                }

                service.scheduler().execute(new LogEventRunnable(this, appId, eventName, bundle));
            }
        }
    }

    /**
     * Must run on the scheduler thread. For example, origin "" with a bundle {a: "1"} is stored as
     * "auto?a=1".
     */
    public final void logAdEventParams(Bundle bundle, String origin) {
        MeasurementHost host = (MeasurementHost)payload;
        Scheduler scheduler = host.scheduler;
        MeasurementPrefs prefs = host.prefs;
        MeasurementHost.requireStarted(scheduler);
        scheduler.checkOnThread();
        String params;
        if(!host.isDisabled() && !bundle.isEmpty()) {
            String path = origin.isEmpty() ? "auto" : origin;
            Uri.Builder builder = new Uri.Builder();
            builder.path(path);
            for(String key : bundle.keySet()) {
                builder.appendQueryParameter(key, bundle.getString(key));
            }
            params = builder.build().toString();
        }
        else {
            params = null;
        }
        // When the host is disabled or the bundle is empty, the prefs are left untouched. The
        // timestamp is set only after the params are stored, and it is what hasPendingData checks.
        if(!TextUtils.isEmpty(params)) {
            MeasurementHost.requireInitialized(prefs);
            prefs.lastEventParams.store(params);
            TimestampPref lastEventTime = prefs.lastEventTime;
            long currentTimeMillis = System.currentTimeMillis();
            lastEventTime.set(currentTimeMillis);
        }
    }

    /**
     * True only when an event time is stored and more than the sessionTimeout flag has passed
     * since it.
     */
    public final boolean shouldRefreshSession() {
        if (hasPendingData()) {
            MeasurementHost host = (MeasurementHost) payload;
            long currentTimeMillis = System.currentTimeMillis();
            MeasurementPrefs prefs = host.prefs;
            MeasurementHost.requireInitialized(prefs);
            long timeSinceSessionStart = currentTimeMillis - prefs.lastEventTime.get();
            if (timeSinceSessionStart > host.config.getLong(null, Flags.sessionTimeout)) {
                return true;
            }
        }


        return false;
    }
}
