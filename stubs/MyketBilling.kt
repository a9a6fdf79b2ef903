// Stand-in for the Myket app's billing service (the version-3 billing AIDL), which can't be had here.
// It answers unpaid: the purchase sheet opens, nothing is owned, and nothing can be consumed.
package stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService

open class MyketBilling(private val context: Context) : IInAppBillingService.Stub() {
  override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, payload: String?) = Bundle().apply {
    putInt("RESPONSE_CODE", 0)
    val sheet = Intent().setPackage("ir.mservices.market")
    putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, sheet, PendingIntent.FLAG_IMMUTABLE))
  }

  override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, token: String?) = Bundle().apply {
    putInt("RESPONSE_CODE", 0)
    putStringArrayList("INAPP_PURCHASE_DATA_LIST", arrayListOf())
  }

  /**
   * Answers 8 for every token, even one that getPurchases lists, while the real service consumes
   * an owned purchase and answers 0.
   */
  override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?) = 8

  /**
   * These methods throw, where the real service returns an answer.
   */
  override fun isBillingSupported(a: Int, b: String?, c: String?): Int = throw UnsupportedOperationException()
  override fun getSkuDetails(a: Int, b: String?, c: String?, d: Bundle?): Bundle = throw UnsupportedOperationException()
  override fun stub(a: Int, b: String?, c: String?): Int = throw UnsupportedOperationException()
  override fun getBuyIntentToReplaceSkus(a: Int, b: String?, c: List<String>?, d: String?, e: String?, f: String?): Bundle =
    throw UnsupportedOperationException()
  override fun getBuyIntentExtraParams(a: Int, b: String?, c: String?, d: String?, e: String?, f: Bundle?): Bundle =
    throw UnsupportedOperationException()
  override fun getPurchaseHistory(a: Int, b: String?, c: String?, d: String?, e: Bundle?): Bundle = throw UnsupportedOperationException()
  override fun isBillingSupportedExtraParams(a: Int, b: String?, c: String?, d: Bundle?): Int = throw UnsupportedOperationException()
}
