/*
 * Robolectric tests stand in for the page and drive MainActivity's two bridges from Kotlin. Each
 * test calls a bridge method, lets the bridge's work finish, then checks the JavaScript last
 * evaluated in the WebView or the activity that was started. Billing calls reach Market, a service
 * object bound in place of the Myket app; the tests fill its owned list and read its consumed log.
 * launch() runs before each test and registers that bind before it builds the activity.
 */
package org.sylevio.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.MyketBilling

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /** The stand-in, owning what a test puts in [owned]; a paid purchase exists in the tests alone. */
  class Market : MyketBilling(RuntimeEnvironment.getApplication()) {
    val owned = ArrayList<String>()
    val consumed = mutableListOf<String>()
    /**
     * An owned entry matches when its JSON text holds the SKU in quotes, so "gold" matches
     * {"productId":"gold",...}. The token "t-gold" has no quotes around gold, so it does not
     * match. A match answers code 7, which the errors test expects the bridge to report and then
     * restore.
     */
    override fun getBuyIntent(v: Int, p: String?, sku: String?, t: String?, d: String?) =
      if (owned.any { "\"$sku\"" in it }) Bundle().apply { putInt("RESPONSE_CODE", 7) } else super.getBuyIntent(v, p, sku, t, d)
    /**
     * Keeps the stub's response code 0 but lists whatever the test has put in owned.
     */
    override fun getPurchases(v: Int, p: String?, t: String?, c: String?) =
      super.getPurchases(v, p, t, c).apply { putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned) }
    /**
     * Answers 0 for any token and logs it; a null token throws.
     */
    override fun consumePurchase(v: Int, p: String?, token: String?) = 0.also { consumed += token!! }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val bind = Intent("ir.mservices.market.InAppBillingService.BIND").setPackage("ir.mservices.market")
  private val market = Market()
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()
  private val webView get() = shadowOf(activity).contentView as WebView
  /**
   * Read fresh each time, so after errors re-runs launch() it returns the new activity's bridge.
   */
  private val myket get() = shadowOf(webView).getJavascriptInterface("MyketBridge") as MyketBridge
  private fun page() = shadowOf(webView).lastEvaluatedJavascript

  @Before fun launch() {
    // FileProvider keeps each authority's paths for the process; each test has its own cache folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName("ir.mservices.market", "Billing"), market)
    // setup() takes the activity through create, start and resume, so onCreate has loaded the page
    // and added both bridges.
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /** Lets the bridge's own threads finish and runs what they posted back. */
  private fun settle() = repeat(4) { Thread.sleep(100); ShadowLooper.idleMainLooper() }

  /**
   * State defaults to 0; restores passes 1 for silver, and only gold is then delivered.
   */
  private fun purchase(sku: String, state: Int = 0) =
    JSONObject().put("productId", sku).put("purchaseToken", "t-$sku").put("purchaseState", state).toString()
  /**
   * The exact script the bridge is expected to evaluate: the purchase JSON quoted as one
   * JavaScript string argument.
   */
  private fun delivered(sku: String) = "window.onBazaarPurchase && window.onBazaarPurchase(" +
    JSONObject.quote(JSONObject().put("sku", sku).put("purchaseToken", "t-$sku").toString()) + ")"
  private fun error(msg: String) = "window.onBazaarError && window.onBazaarError(${JSONObject.quote(msg)})"

  /**
   * Settles first so the bridge has started the purchase sheet, then answers that sheet's request
   * code with the result and purchase data.
   */
  private fun buy(sku: String, result: Int, data: String? = null): String? {
    myket.purchase(sku); settle()
    val sheet = shadowOf(activity).lastIntentSenderRequest
    shadowOf(activity).callOnActivityResult(sheet.requestCode, result, Intent().putExtra("INAPP_PURCHASE_DATA", data))
    settle(); return page()
  }

  private fun share(name: String, mime: String, text: String, title: String): Intent {
    val bridge = shadowOf(webView).getJavascriptInterface("ShareBridge") as ShareBridge
    // The bridge takes the file bytes as Base64 text, so the test encodes its plain text first.
    bridge.shareFile(name, mime, Base64.encodeToString(text.toByteArray(), Base64.DEFAULT), title)
    return shadowOf(activity).nextStartedActivity
  }

  @Test fun start() {
    val bridges = listOf("MyketBridge", "ShareBridge").filter { shadowOf(webView).getJavascriptInterface(it) != null }
    println("loaded ${shadowOf(webView).lastLoadedUrl}; the page can call $bridges")
    assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
    assertEquals(listOf("MyketBridge", "ShareBridge"), bridges)
    assertTrue(webView.settings.javaScriptEnabled)
  }

  @Test fun sharesFile() {
    val chooser = share("my report?.pdf", "application/pdf", "hello", "Send")
    assertEquals("Send", "${chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)}")
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("content://org.sylevio.app.fileprovider/shared/my_report_.pdf", "$uri")
    assertEquals("hello", activity.contentResolver.openInputStream(uri)!!.reader().readText())
  }

  @Test fun shareDefaultsAndCleanup() {
    val dir = File(activity.cacheDir, "shared").apply { mkdirs() }
    // Makes a file and backdates its modified time by the given hours, at 3,600,000 ms per hour.
    fun aged(name: String, hours: Long) = File(dir, name).apply { writeText(name); setLastModified(System.currentTimeMillis() - hours * 3_600_000L) }
    val old = aged("old", 25)
    val recent = aged("recent", 23)
    val send = share("", "", "hi", "").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals("*/*", send.type)
    assertEquals("content://org.sylevio.app.fileprovider/shared/sylevio-file", "${send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)}")
    assertFalse(old.exists())
    assertTrue(recent.exists() && File(dir, "sylevio-file").exists())
  }

  @Test fun buys() {
    assertEquals(error("پرداخت لغو شد."), buy("gold", Activity.RESULT_CANCELED))
    assertEquals(delivered("silver"), buy("silver", Activity.RESULT_OK, purchase("silver")))
  }

  @Test fun restores() {
    market.owned += listOf(purchase("gold"), purchase("silver", 1))
    myket.restore(); settle()
    assertEquals(delivered("gold"), page())
  }

  @Test fun consumes() {
    myket.consume("t-gold"); settle()
    assertEquals(listOf("t-gold"), market.consumed)
  }

  /**
   * Restoring binds the service. Destroying the activity calls disconnect, which must unbind
   * exactly one connection.
   */
  @Test fun unbindsOnDestroy() {
    myket.restore(); settle()
    controller.destroy()
    assertEquals(1, shadowOf(app).unboundServiceConnections.size)
  }

  @Test fun errors() {
    assertEquals(error("پاسخ پرداخت نامعتبر بود."), buy("gold", Activity.RESULT_OK, "not json"))
    market.owned += purchase("gold")
    // The sleep lets the bridge's thread post its work. runOneTask runs only the first posted
    // task, so the page shows the already-bought error before the restore delivers gold.
    myket.purchase("gold"); Thread.sleep(100)
    shadowOf(Looper.getMainLooper()).runOneTask()
    assertEquals(error("این خرید قبلاً انجام شده؛ در حال بازیابی..."), page())
    settle(); assertEquals(delivered("gold"), page())
    // From now on, binding with this action fails. launch() then builds a fresh activity whose
    // bridge cannot connect.
    shadowOf(app).declareActionUnbindable(bind.action)
    launch(); myket.restore(); settle()
    assertEquals(error("اتصال به مایکت برقرار نشد. مطمئن شو مایکت نصب و به‌روز است."), page())
  }
}
