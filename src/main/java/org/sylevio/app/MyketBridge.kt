/*
 * Connects the web page to Myket's in-app billing service. Each JavaScript call first hops to the
 * UI thread, then waits for the shared service binding, then runs the blocking billing call on a
 * new worker thread. Results reach the page through the window.onBazaarPurchase and
 * window.onBazaarError callbacks. A finished purchase comes back through a one-off activity-result
 * registration and passes through deliver, as do restored items.
 */
package org.sylevio.app

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject

/**
 * Native Myket purchase flow. Reports back to the page through
 * `window.onBazaarPurchase(json)` / `window.onBazaarError(msg)`.
 *
 * JS → native methods are invoked from the WebView's JavaBridge thread, NOT the
 * main thread — they must marshal to the UI thread before touching the Activity.
 */
class MyketBridge(private val activity: ComponentActivity, private val webView: WebView) {

  /**
   * Null until onServiceConnected runs, and null again after a disconnect or disconnect(). In that
   * state withService binds again.
   */
  private var service: IInAppBillingService? = null
  private val BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND"
  private val MARKET_PACKAGE = "ir.mservices.market"

  /**
   * Posting to the WebView lets worker threads report results, because evaluateJavascript must run
   * on the WebView's thread.
   */
  private fun js(code: String) = webView.post { webView.evaluateJavascript(code, null) }

  private fun quote(s: String) = JSONObject.quote(s)

  /**
   * quote makes msg a JavaScript string literal, so quotes or newlines in it do not break the
   * script.
   */
  fun error(msg: String) = js("window.onBazaarError && window.onBazaarError(${quote(msg)})")

  fun deliver(purchaseJson: String) {
    try {
      val p = JSONObject(purchaseJson)
      // A missing purchaseState counts as 0. Any other state is dropped with no callback.
      if (p.optInt("purchaseState", 0) != 0) return
      val detail = JSONObject()
        .put("sku", p.getString("productId"))
        .put("purchaseToken", p.getString("purchaseToken"))
        .toString()
      // The page receives the detail as a JSON string, not an object, and must parse it.
      js("window.onBazaarPurchase && window.onBazaarPurchase(${quote(detail)})")
    } catch (e: Exception) {
      // This also fires when productId or purchaseToken is missing, because getString throws.
      error("پاسخ پرداخت نامعتبر بود.")
    }
  }

  // Queue of waiting calls; set iff a bind is in flight. Pure main-thread state.
  private val waiting = mutableListOf<() -> Unit>()
  private var binding = false

  private val conn = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
      service = IInAppBillingService.Stub.asInterface(binder)
      binding = false
      // Taking a copy before clearing lets a queued block call withService again without changing
      // the list being iterated.
      val pending = waiting.toList(); waiting.clear()
      pending.forEach { it() }
    }
    override fun onServiceDisconnected(name: ComponentName?) { service = null }
  }

  /** Run [block] once bound. Queues concurrent callers behind one bind. */
  private fun withService(block: () -> Unit) {
    if (service != null) { block(); return }
    waiting += block
    // Example: two purchase calls arrive before the connection. The first queues and binds, and
    // the second only queues. Both run when the service connects.
    if (binding) return
    binding = true
    val intent = Intent(BIND_ACTION).setPackage(MARKET_PACKAGE)
    val started = try { activity.bindService(intent, conn, Context.BIND_AUTO_CREATE) } catch (e: Exception) { false }
    // If bindService fails, every queued block is dropped and the page gets a single error.
    if (!started) {
      binding = false
      waiting.clear()
      error("اتصال به مایکت برقرار نشد. مطمئن شو مایکت نصب و به‌روز است.")
    }
  }

  @JavascriptInterface
  fun purchase(sku: String) {
    activity.runOnUiThread {
      withService {
        Thread {
          try {
            val bi = service!!.getBuyIntent(3, activity.packageName, sku, "inapp", "sylevio")
            val code = bi.getInt("RESPONSE_CODE", -1)
            // Response code 7 triggers restore, which re-delivers the already-owned purchase to
            // the page.
            if (code == 7) { error("این خرید قبلاً انجام شده؛ در حال بازیابی..."); restore(); return@Thread }
            val intent = bi.getParcelable<PendingIntent>("BUY_INTENT")
            if (code == 0 && intent != null) {
              activity.runOnUiThread { launch(intent) }
            } else error("شروع پرداخت ناموفق بود.")
          } catch (e: Exception) { error("شروع پرداخت ناموفق بود.") }
        }.start()
      }
    }
  }

  /** Launch the purchase sheet and unregister as soon as it returns. */
  private fun launch(pending: PendingIntent) {
    var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
    // The nanoTime suffix gives each launch its own registry key, so overlapping purchases do not
    // collide.
    val key = "myket_buy_${System.nanoTime()}"
    launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.StartIntentSenderForResult()) { r ->
      launcher?.unregister()
      val data = r.data
      // A missing RESPONSE_CODE counts as 0, so success then depends on RESULT_OK and the presence
      // of purchase data.
      val code = data?.getIntExtra("RESPONSE_CODE", 0) ?: 0
      val purchaseData = data?.getStringExtra("INAPP_PURCHASE_DATA")
      if (r.resultCode == Activity.RESULT_OK && code == 0 && purchaseData != null) deliver(purchaseData)
      else if (r.resultCode == Activity.RESULT_CANCELED || code == 1) error("پرداخت لغو شد.")
      else error("پرداخت ناموفق بود.")
    }
    try { launcher.launch(IntentSenderRequest.Builder(pending.intentSender).build()) }
    catch (e: Exception) { launcher.unregister(); error("باز کردن صفحه‌ی پرداخت ناموفق بود.") }
  }

  @JavascriptInterface
  fun consume(purchaseToken: String) {
    activity.runOnUiThread {
      withService {
        Thread { try { service!!.consumePurchase(3, activity.packageName, purchaseToken) } catch (_: Exception) {} }.start()
      }
    }
  }

  @JavascriptInterface
  fun restore() {
    activity.runOnUiThread {
      withService {
        Thread {
          try {
            val owned = service!!.getPurchases(3, activity.packageName, "inapp", null)
            if (owned.getInt("RESPONSE_CODE", -1) != 0) return@Thread
            val list = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST") ?: return@Thread
            // Each owned item goes through deliver, so the page gets one onBazaarPurchase per
            // purchased item.
            for (raw in list) deliver(raw)
          } catch (_: Exception) {}
        }.start()
      }
    }
  }

  fun disconnect() {
    // unbindService is called only while connected, but service is cleared either way.
    try { if (service != null) activity.unbindService(conn) } catch (_: Exception) {}
    service = null
  }
}
