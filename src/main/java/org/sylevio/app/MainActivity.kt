package org.sylevio.app

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity

/** The app's start: a WebView on the bundled page, with the two native bridges it calls. */
class MainActivity : ComponentActivity() {
  private lateinit var myket: MyketBridge

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = layoutInflater.inflate(R.layout.activity_main, null) as WebView
    setContentView(webView)
    webView.settings.javaScriptEnabled = true
    myket = MyketBridge(this, webView)
    webView.addJavascriptInterface(myket, "MyketBridge")
    webView.addJavascriptInterface(ShareBridge(this), "ShareBridge")
    webView.loadUrl("file:///android_asset/index.html")
  }

  override fun onDestroy() {
    myket.disconnect()
    super.onDestroy()
  }
}
