package app.callback

import adutil.AdExecutors
import adutil.Logger
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import billing.BillingOutcome
import callbacks.LoadCallback
import collection.CompactMap
import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.internal.ads.bf0
import com.google.android.gms.internal.ads.f9
import com.google.android.gms.internal.ads.g9
import com.google.android.gms.internal.ads.hw0
import com.google.android.gms.internal.ads.iq
import com.google.android.gms.internal.ads.jt
import com.google.android.gms.internal.ads.mh
import com.google.android.gms.internal.ads.ni
import com.google.android.gms.internal.ads.rq0
import com.google.android.gms.internal.measurement.x3_2
import com.google.android.gms.internal.play_billing.c0_2
import com.google.android.gms.internal.play_billing.n1_2
import com.jm.android.frequencygenerator.MultiToneActivity
import com.jm.android.frequencygenerator.ProVersionActivity
import com.jm.android.frequencygenerator.ProVersionActivityNew
import com.jm.android.frequencygenerator.R
import compat.HandlerApi28
import core.AdEventCallback
import core.AdRequestInfo
import core.ControllerRef
import coroutines.SuspendBlock
import crash.CrashController
import crash.CrashUtils
import webview.TaggedDelegate
import encoding.EncoderConfig
import encoding.JsonEncoderContext
import factory.InstanceFactory
import flags.FlagStore
import flow.FlowSink
import flow.FlowSource
import flowinternal.CheckedCollector
import inject.InstanceSource
import `j$`.util.DesugarCollections
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.StringWriter
import java.lang.reflect.InvocationTargetException
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import lambdas.LambdaBase
import loading.AdLoadTask
import measurement.MeasurementService
import measurement.NetworkCallback
import org.json.JSONObject
import overlay.OverlayHandler
import runtime.AdRuntime
import settings.SettingsData
import signals.SignalCollector
import storage.CrashFiles
import tasks.CancelListener
import tasks.FailureListener
import tasks.PendingTask
import tasks.SuccessListener
import tasks.SuccessStep
import ui.ErrorNotifier
import util.PingReporter

class MultiCallback(val kind: Int, var target: Any?) : f9, SuccessStep, ActivityResultCallback<Any?>,
    hw0, NetworkCallback, SuccessListener,
    FailureListener, CancelListener, AdEventCallback, FlowSource, InstanceFactory {

    constructor(kind: Int) : this(kind, initialTarget(kind))

    companion object {
        // Kinds 16, 21, 23 and 24 build their own target; any other kind starts with a synchronized map.
        private fun initialTarget(kind: Int): Any? = when (kind) {
            16 -> CountDownLatch(1)
            21 -> null
            23 -> {
                // Async handler on the main looper; before API 28 the hidden constructor is reached by reflection.
                val mainLooper = Looper.getMainLooper()
                val handler: Handler
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = HandlerApi28.createAsync(mainLooper)
                } else {
                    handler = try {
                        Handler::class.java
                            .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                            .newInstance(mainLooper, null, true)
                    } catch (e: IllegalAccessException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InstantiationException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: NoSuchMethodException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InvocationTargetException) {
                        val cause = e.cause
                        if (cause is RuntimeException) {
                            throw cause
                        }
                        if (cause is Error) {
                            throw cause
                        }
                        throw RuntimeException(cause)
                    }
                }
                handler
            }
            24 -> AtomicInteger(0)
            else -> DesugarCollections.synchronizedMap(CompactMap(0, 0))
        }

        @JvmStatic
        fun loadAd(context: Context, request: AdRequestInfo, callback: LoadCallback) {
            mh.a(context)
            if (ni.j.s() as Boolean) {
                if (FlagStore.instance.values.get(mh.ib) as Boolean) {
                    AdExecutors.background.execute(AdLoadTask(context, request, callback))
                    return
                }
            }
            iq(0, context, request.requestData).r(callback)
        }
    }

    constructor(block: (Any?) -> Any?) : this(0, block as LambdaBase)
    constructor(block: suspend (FlowSink) -> Unit) : this(20, block as SuspendBlock)
    constructor(files: CrashFiles) : this(14, File(files.filesDir as File, "com.crashlytics.settings.json"))
    constructor(delegate: TaggedDelegate) : this(8, delegate.payload as c0_2)
    constructor(initial: Boolean) : this(2, AtomicBoolean(initial))

    override fun onResponse(s: String?, i: Int, e: Throwable?, bs: ByteArray?, map: Map<String, List<String>>?) {
        (target as MeasurementService).onNetworkResponse(s, i, e, bs, map)
    }

    override fun onActivityResult(o: Any?) {
        val activity = target as ProxyBillingActivityV2
        val result = o as ActivityResult
        val data: Intent? = result.data
        val responseCode = n1_2.c(data, "ProxyBillingActivityV2").a
        val receiver = activity.B
        receiver?.send(responseCode, data?.getExtras())
        if (result.resultCode != Activity.RESULT_OK || responseCode != 0) {
            n1_2.f(
                "ProxyBillingActivityV2",
                "Alternative billing only dialog finished with resultCode "
                        + result.resultCode
                        + " and billing's responseCode: "
                        + responseCode
            )
        }
        activity.finish()
    }

    override suspend fun collect(collector: FlowSink) {
        val safeCollector = CheckedCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (target as suspend (FlowSink) -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.release()
        }
    }

    fun encode(o: Any?): String {
        val sw = StringWriter()
        try {
            val config = target as EncoderConfig
            val encoderContext = JsonEncoderContext(sw, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues)
            encoderContext.add(o)
            encoderContext.finish()
            encoderContext.jsonWriter.flush()
        } catch (e1: IOException) {
            // Writing into a StringWriter does not fail in practice.
        }
        return sw.getBuffer().toString()
    }

    override fun i(reward: bf0) {
        val activity = target as MultiToneActivity
        activity.rewardCount = reward.b()
        activity.billingHelper.setCredits(activity.rewardCount)
        activity.billingHelper.refresh()
        if (!activity.playPressed) {
            val rewardText = String.format(activity.appResources.getString(R.string.rewardEarned), activity.rewardCount)
            ErrorNotifier.show(
                activity.appContext,
                activity.messageView,
                -256,
                activity.appResources.getDimension(R.dimen.body),
                rewardText
            )
        } else {
            activity.rewardPending = true
        }
        val params = Bundle()
        params.putBoolean("UserEarnedReward", true)
        activity.analytics.logEvent(params, "RewardAd")
    }

    override fun onCanceled() {
        (target as CountDownLatch).countDown()
    }

    override fun then(o: Any?): PendingTask {
        val settings = o as SettingsData?
        val holder = target as ControllerRef
        if (settings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null)
            return x3_2.h(null)
        }
        val controller: CrashController = holder.controller as CrashController
        CrashController.logAppExceptions(controller)
        controller.reporter.sendReports(null, controller.worker.executor)
        controller.reportsHandled.complete(null)
        return x3_2.h(null)
    }

    override fun o(o: Any?) {
        Logger.debug("Initialized webview successfully for SDKCore.")
        if (FlagStore.instance.values.get(mh.K9) as Boolean) {
            val generator = target as SignalCollector
            PingReporter.report(generator.executor, "sgs", Pair("se", "query_g"), Pair("ad_format", "BANNER"), Pair("rtype", Integer.toString(6)), Pair("scar", "true"), Pair("sgi_rn", Integer.toString(generator.retryCount.get())))
            generator.initialized.set(true)
        }
    }

    override fun p(e: Throwable) {
        AdRuntime.instance.errorReporter.reportException("SignalGeneratorImpl.initializeWebViewForSignalCollection", e)
        val generator = target as SignalCollector
        val retries = generator.retryCount
        PingReporter.report(generator.executor, "sgf", Pair("sgf_reason", e.message), Pair("se", "query_g"), Pair("ad_format", "BANNER"), Pair("rtype", Integer.toString(6)), Pair("scar", "true"), Pair("sgi_rn", Integer.toString(retries.get())))
        Logger.warn("Failed to initialize webview for loading SDKCore. ", e)
        val flags = FlagStore.instance
        if ((flags.values.get(mh.K9) as Boolean) && !generator.initialized.get()) {
            val attempt = retries.getAndIncrement()
            if (attempt < (flags.values.get(mh.L9) as Int)) {
                generator.initializeWebView()
            }
        }
    }

    fun readCachedSettings(): JSONObject? {
        val boolean = Log.isLoggable("FirebaseCrashlytics", 3)
        if (boolean) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null as Throwable?)
        }
        var fileInputStream: FileInputStream? = null
        try {
            val file = target as File

            if (!file.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null as Throwable?)
                }
                return null
            }
            fileInputStream = FileInputStream(file)
            val json = CrashUtils.streamToString(fileInputStream)
            return JSONObject(json)
        } catch (e2: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e2)
            return null
        } finally {
            CrashUtils.closeQuietly(fileInputStream, "Error while closing settings cache file.")
        }
    }

    fun handleOverlayEvent(rq0: rq0) {
        val handler = target as OverlayHandler
        val value = rq0.b
        val i = rq0.a
        if (!TextUtils.isEmpty(value)) {
            if (!(FlagStore.instance.values.get(mh.yb) as Boolean)) {
                handler.overlayId = value
            }
        }
        if (i == 8153) {
            val s2 = "onLMDOverlayClicked"
            handler.sendEvent(s2, HashMap())
        } else if (i == 8152) {
            val s2 = "onLMDOverlayOpened"
            handler.sendEvent(s2, HashMap())
        } else if (i == 8155) {
            val s2 = "onLMDOverlayClose"
            handler.sendEvent(s2, HashMap())
        } else if (i == 8157) {
            handler.overlayId = null
            handler.overlayData = null
            handler.isOpen = false
        } else if (i == 8162 || i == 8160 || i == 8161) {
            val s2 = "onLMDOverlayFailedToOpen"
            val hashMap: MutableMap<String, String> = HashMap()
            hashMap["error"] = i.toString()
            handler.sendEvent(s2, hashMap)
        }
    }

    fun onPurchasesUpdated(result: BillingOutcome, list: List<*>?) {
        when (kind) {
            18 -> {
                Log.d("BILLING", "onPurchasesUpdated.")
                val responseCode = result.responseCode
                val debugMessage = result.debugMessage
                val activity = target as ProVersionActivity
                when (responseCode) {
                    0 -> {
                        if (list != null) {
                            activity.refreshPurchases()
                        }
                    }

                    1 -> System.out.println("Purchase canceled by user: $debugMessage")
                    -2 -> System.err.println("Billing feature not supported: $debugMessage")
                    -1 -> System.err.println("Billing service disconnected: $debugMessage")
                    2 -> System.err.println("Service unavailable (network/timeout): $debugMessage")
                    3 -> System.err.println("Billing unavailable: $debugMessage")
                    4 -> System.err.println("Item unavailable: $debugMessage")
                    5 -> System.err.println("Developer error in billing: $debugMessage")
                    6 -> System.err.println("General billing error: $debugMessage")
                    7 -> System.out.println("Item already owned: $debugMessage")
                    else -> System.err.println("Unhandled billing response code: $responseCode - $debugMessage")
                }
            }
            else -> {
                Log.d("BILLING", "onPurchasesUpdated.")
                val responseCode = result.responseCode
                val debugMessage = result.debugMessage
                val activity = target as ProVersionActivityNew
                when (responseCode) {
                    0 -> {
                        if (list != null) {
                            activity.refreshPurchases()
                        }
                    }

                    1 -> System.out.println("Purchase canceled by user: $debugMessage")
                    -2 -> System.err.println("Billing feature not supported: $debugMessage")
                    -1 -> System.err.println("Billing service disconnected: $debugMessage")
                    2 -> System.err.println("Service unavailable (network/timeout): $debugMessage")
                    3 -> System.err.println("Billing unavailable: $debugMessage")
                    4 -> System.err.println("Item unavailable: $debugMessage")
                    5 -> System.err.println("Developer error in billing: $debugMessage")
                    6 -> System.err.println("General billing error: $debugMessage")
                    7 -> System.out.println("Item already owned: $debugMessage")
                    else -> System.err.println("Unhandled billing response code: $responseCode - $debugMessage")
                }
            }
        }
    }

    override fun onSuccess(p0: Any?) {
        (target as CountDownLatch).countDown()
    }

    override fun onFailure(p0: Exception?) {
        (target as CountDownLatch).countDown()
    }

    override fun g(event: g9) {
        (target as jt).d(event)
    }


    override fun get(): Any {
        val source = target as InstanceSource
        val c = source.get() as Context
        return c.getPackageName() ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
    }
}
