package org.sylevio.app

import android.app.Activity
import android.content.Intent
import android.text.format.DateUtils
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands a file produced by the page to the Android share sheet. The file is
 * written to cacheDir/"shared" and exposed under {packageName}.fileprovider;
 * entries older than a day are cleared on each call.
 */
class ShareBridge(private val activity: Activity) {
  @JavascriptInterface
  fun shareFile(filename: String, mime: String, base64: String, title: String) {
    try {
      val dir = File(activity.cacheDir, "shared").apply {
        mkdirs()
        listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > DateUtils.DAY_IN_MILLIS) it.delete() }
      }
      val safe = filename.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "sylevio-file" }
      val out = File(dir, safe)
      out.writeBytes(Base64.decode(base64, Base64.DEFAULT))
      val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", out)
      val send = Intent(Intent.ACTION_SEND).apply {
        type = mime.ifEmpty { "*/*" }
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      // @JavascriptInterface runs off the UI thread, so marshal before launching.
      activity.runOnUiThread { activity.startActivity(Intent.createChooser(send, title.ifEmpty { "ارسال" })) }
    } catch (_: Exception) { /* sharing is best-effort */ }
  }
}
