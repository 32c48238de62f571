/*
 * Builds the screen as a FrameLayout holding a full-size WebView and pushes native events into the
 * page by evaluating JavaScript calls. It exposes BridgeInterface to the page under the name
 * Android, starts IxbeRaService, and then runs the location-disclosure flow. Purchases from
 * BillingManager and GPS fixes from the service both reach the page through callPage. In
 * debuggable builds DebugReplay adds its bar to the same root, after the WebView.
 */
package de.ixbera.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * The start: hosts the web layer in a WebView, joins it to the native side through
 * [BridgeInterface] and [IxbeRaService], and asks for the location as [LocationDisclosure] decides.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Public so that the tests can read and preset the acknowledgement under the same file and
         * key.
         */
        const val PREFS = "ixbera"
        const val KEY_DISCLOSURE_ACKNOWLEDGED = "location_disclosure_acknowledged"
        private const val REQUEST_LOCATION = 1
    }

    private lateinit var webView: WebView
    private lateinit var billing: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        webView = WebView(this).apply { settings.javaScriptEnabled = true }
        root.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        // Both strings go through JSONObject.quote, so that quotes or backslashes in a token
        // cannot break the JavaScript literal they are placed in.
        billing = BillingManager(this) { purchaseToken, productId ->
            callPage("onProEntitled(${JSONObject.quote(purchaseToken)}, ${JSONObject.quote(productId)})")
        }
        // Numbers are written with Kotlin's toString. Worked: 48.1, 11.5, 2.5f, 90f, 4f become
        // onNativeLocation(48.1, 11.5, 2.5, 90.0, 4.0).
        IxbeRaService.locationListener = { lat, lon, speedMps, headingDeg, accM ->
            callPage("onNativeLocation($lat, $lon, $speedMps, $headingDeg, $accM)")
        }
        // Added before loadUrl because a WebView exposes new JavaScript interfaces only to pages
        // loaded after they are added.
        webView.addJavascriptInterface(BridgeInterface(this, billing::launchPurchase, billing::isReady), "Android")
        webView.loadUrl(getString(R.string.web_url))
        startService(Intent(this, IxbeRaService::class.java))
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) DebugReplay.attach(this, root)
        askForLocation()
    }

    override fun onDestroy() {
        billing.destroy()
        // Cleared so that the service, which is not bound to this activity, stops calling into
        // this destroyed WebView.
        IxbeRaService.locationListener = null
        super.onDestroy()
    }

    /**
     * evaluateJavascript must run on the UI thread, so callers on any thread go through
     * runOnUiThread. The script's result is ignored.
     */
    private fun callPage(script: String) = runOnUiThread { webView.evaluateJavascript(script, null) }

    private fun askForLocation() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val acknowledged = prefs.getBoolean(KEY_DISCLOSURE_ACKNOWLEDGED, false)
        val granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Per AppStartTest: not acknowledged and not granted shows the dialog; acknowledged but
        // not granted goes straight to the system prompt; acknowledged and granted asks nothing.
        when (LocationDisclosure.nextStep(acknowledged, granted)) {
            LocationDisclosure.Step.SHOW_DISCLOSURE -> AlertDialog.Builder(this)
                .setMessage(R.string.location_disclosure)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    prefs.edit().putBoolean(KEY_DISCLOSURE_ACKNOWLEDGED, true).apply()
                    // The acknowledgement is stored before the prompt, so even a denied prompt
                    // skips the dialog on the next start.
                    requestLocation()
                }
                .show()
            LocationDisclosure.Step.REQUEST_PERMISSION -> requestLocation()
            LocationDisclosure.Step.NONE -> Unit
        }
    }

    /**
     * The outcome is not read here. IxbeRaService.setLocationActive checks the grant itself and
     * skips GPS without it.
     */
    private fun requestLocation() = requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
}
