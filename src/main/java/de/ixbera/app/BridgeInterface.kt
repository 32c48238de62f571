package de.ixbera.app

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.webkit.JavascriptInterface

/**
 * JS-to-native bridge for the WebView.
 * Every method exported here is callable from any JavaScript in the page, so
 * keep side-effects bounded.
 */
class BridgeInterface(
    private val context: Context,
    private val onStartSubscription: (productId: String) -> Unit,
    private val billingReady: () -> Boolean,
) {

    @JavascriptInterface
    fun onNarrationStart(poiName: String, direction: String) {
        IxbeRaService.instance?.updateNarration(poiName, direction)
    }

    @JavascriptInterface
    fun onNarrationEnd() {
        IxbeRaService.instance?.clearNarration()
    }

    @JavascriptInterface
    fun onTourState(active: Boolean) {
        IxbeRaService.instance?.setTourActive(active)
    }

    @JavascriptInterface
    fun setLocationActive(active: Boolean) {
        IxbeRaService.instance?.setLocationActive(active)
    }

    @JavascriptInterface
    fun isBillingAvailable(): Boolean = billingReady()

    @JavascriptInterface
    fun startSubscription(productId: String) {
        onStartSubscription(productId)
    }

    /**
     * Snapshot of the installed app + device. Returns JSON text. Best-effort -
     * any failure returns the unknown-defaults, never throws (JS must always be
     * able to call this).
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        val pkg: PackageInfo? = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) { null }
        val versionName = pkg?.versionName ?: "?"
        val versionCode = if (pkg == null) 0L
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else @Suppress("DEPRECATION") pkg.versionCode.toLong()
        return DeviceInfo.toJson(
            versionName,
            versionCode,
            Build.VERSION.RELEASE ?: "?",
            Build.VERSION.SDK_INT,
            Build.MODEL ?: "?",
        )
    }

    /**
     * True only when the installing package is recognized as Google Play.
     * Best-effort, never throws.
     */
    @JavascriptInterface
    fun isInstalledFromPlay(): Boolean {
        val installer = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            else
                @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
        } catch (e: Exception) { null }
        return InstallSource.isPlayInstaller(installer)
    }
}
