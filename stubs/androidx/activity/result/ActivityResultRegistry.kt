// Stand-in for androidx.activity's result API (served only as an AAR): the registry starts a
// contract's intent for a result and hands the parsed result to the registered callback.
// Only the members this app calls.
package androidx.activity.result

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class ActivityResultRegistry(private val activity: Activity) {
    private val callbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    fun <I, O> register(
        key: String,
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit,
    ): ActivityResultLauncher<I> {
        val requestCode = key.hashCode() and 0xffff
        callbacks[requestCode] = { resultCode, data -> callback(contract.parseResult(resultCode, data)) }
        return ActivityResultLauncher { input ->
            activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
        }
    }

    /** True when [requestCode] belongs to a registered callback, which then gets the result. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }
}

class ActivityResultLauncher<I>(private val start: (I) -> Unit) {
    fun launch(input: I) = start(input)
}
