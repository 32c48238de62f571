/*
 * Robolectric tests of app start. They cover MainActivity's view tree, page loading, bridge
 * registration, the service start, the location disclosure and permission flow, and the bridge's
 * device-info and install-source answers. The top-level helpers are shared with the other test
 * files. They reach the WebView, the bridge and the last evaluated script by child index in the
 * tree MainActivity builds, so they depend on that order.
 */
package de.ixbera.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * setup() runs create, start and resume, so the disclosure dialog and the service start have
 * already happened when this returns.
 */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
/**
 * Child 0 of the content view is the FrameLayout MainActivity sets. Its child 0 is the WebView and
 * child 1 the replay bar.
 */
val MainActivity.root get() = (findViewById<ViewGroup>(android.R.id.content)!!).getChildAt(0) as FrameLayout
val MainActivity.webView get() = root.getChildAt(0) as WebView
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("Android") as BridgeInterface
/**
 * Null until callPage has run a script. The billing and replay tests use this to show that nothing
 * reached the page.
 */
val MainActivity.lastJs: String? get() = shadowOf(webView).lastEvaluatedJavascript

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startLoadsPageRegistersBridgeStartsServiceAndShowsReplayBar() {
        val activity = startApp()
        assertEquals("http://localhost/", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") is BridgeInterface)
        assertEquals(IxbeRaService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
        // The bar exists because the test build is debuggable. Child 0 is the load button and
        // child 5 the status text.
        val bar = activity.root.getChildAt(1) as LinearLayout
        assertEquals("GPX", (bar.getChildAt(0) as TextView).text)
        assertEquals("kein GPX", (bar.getChildAt(5) as TextView).text)
    }

    @Test
    fun disclosureComesFirstAndItsOkStoresTheAcknowledgementAndAsksForLocation() {
        val activity = startApp()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.location_disclosure), shadowOf(dialog).message)
        // No permission is requested yet: the system prompt waits for the dialog's OK.
        assertNull(shadowOf(activity).lastRequestedPermission)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Drains the main looper, so anything the click posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean(MainActivity.KEY_DISCLOSURE_ACKNOWLEDGED, false))
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun acknowledgedDisclosureAsksAtOnceAndGrantedPermissionAsksNothing() {
        // commit writes synchronously, so the flag is in place before startApp reads it.
        app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(MainActivity.KEY_DISCLOSURE_ACKNOWLEDGED, true).commit()
        val acknowledged = startApp()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(acknowledged).lastRequestedPermission.requestedPermissions.single())

        // The preferences from the first start persist, so this second start covers acknowledged
        // plus granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val granted = startApp()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun deviceInfoGivesManifestVersionAndBuildValues() {
        // Version values come from the manifest and the rest from Build; the test expects the
        // runtime SDK level to be 35.
        val info = JSONObject(startApp().bridge.getDeviceInfo())
        assertEquals("1.0", info.getString("versionName"))
        assertEquals(1L, info.getLong("versionCode"))
        assertEquals(Build.VERSION.RELEASE, info.getString("android"))
        assertEquals(35, info.getInt("sdkInt"))
        assertEquals(Build.MODEL, info.getString("model"))
    }

    @Test
    fun installedFromPlayOnlyForThePlayStoreInstaller() {
        val activity = startApp()
        val packageManager = shadowOf(app.packageManager)
        // Installer and initiating package are both set. Only the Play Store package name gives
        // true, as the F-Droid case shows.
        packageManager.setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertTrue(activity.bridge.isInstalledFromPlay())
        packageManager.setInstallSourceInfo(app.packageName, "org.fdroid.fdroid", "org.fdroid.fdroid")
        assertFalse(activity.bridge.isInstalledFromPlay())
    }
}
