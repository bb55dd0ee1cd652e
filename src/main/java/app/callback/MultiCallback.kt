package app.callback

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.internal.ads.bf0
import com.google.android.gms.internal.play_billing.c0_2
import com.jm.android.frequencygenerator.MultiToneActivity
import com.jm.android.frequencygenerator.ProVersionActivity
import com.jm.android.frequencygenerator.ProVersionActivityNew
import com.jm.android.frequencygenerator.R
import webview.TaggedDelegate
import java.lang.reflect.InvocationTargetException
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import billing.SetupResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import java.util.Collections
import app.ui.ErrorNotifier

class MultiCallback(val kind: Int, var target: Any?) : OnUserEarnedRewardListener, PurchasesUpdatedListener {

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
                    handler = Handler.createAsync(mainLooper)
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
            else -> Collections.synchronizedMap(HashMap<Any?, Any?>())
        }

    }

    constructor(delegate: TaggedDelegate) : this(8, delegate.payload as c0_2)
    constructor(initial: Boolean) : this(2, AtomicBoolean(initial))

    override fun i(reward: bf0) {
        val activity = target as MultiToneActivity
        activity.rewardCount = reward.b()
        activity.billingHelper.setNoAdsDuration(activity.rewardCount.toLong())
        activity.billingHelper.saveLastAdShownTime()
        if (!activity.playPressed) {
            val rewardText = String.format(activity.resources.getString(R.string.rewardEarned), activity.rewardCount)
            ErrorNotifier.showMessage(
                activity.appContext,
                activity.messageView,
                -256,
                activity.resources.getDimension(R.dimen.body),
                rewardText
            )
        } else {
            activity.rewardPending = true
        }
        val params = Bundle()
        params.putBoolean("UserEarnedReward", true)
        activity.analytics.a(params, "RewardAd")
    }

    fun onCanceled() {
        (target as CountDownLatch).countDown()
    }

    override fun onPurchasesUpdated(result: SetupResult, list: List<*>?) {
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

    fun onSuccess(result: Any?) {
        (target as CountDownLatch).countDown()
    }

    fun onFailure(error: Exception?) {
        (target as CountDownLatch).countDown()
    }
}
