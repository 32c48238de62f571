/*
 * Checks billing end to end through the bridge against the stubbed BillingClient. By default a
 * flow ends cancelled and the page hears nothing. After purchaseNextFlowForTest the page gets
 * onProEntitled with a quoted token and the requested product id.
 */
package de.ixbera.app

import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @Test
    fun billingIsAvailableAfterStartAndAnUnpaidFlowTellsThePageNothing() {
        val activity = startApp()
        assertTrue(activity.bridge.isBillingAvailable())
        activity.bridge.startSubscription("pro_monthly")
        assertNull(activity.lastJs)
    }

    @Test
    fun purchasedSubscriptionReachesThePageWithItsTokenAndProductId() {
        val activity = startApp()
        BillingClient.purchaseNextFlowForTest()
        activity.bridge.startSubscription("pro_monthly")
        assertTrue(activity.lastJs!!, Regex("""onProEntitled\("[\w-]+", "pro_monthly"\)""").matches(activity.lastJs!!))
    }
}
