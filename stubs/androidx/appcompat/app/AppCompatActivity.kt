// Stand-in for androidx.appcompat's AppCompatActivity (served only as an AAR): a plain Activity that
// carries an ActivityResultRegistry and hands it each result. Only the members this app calls.
package androidx.appcompat.app

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultRegistry

open class AppCompatActivity : Activity() {
    val activityResultRegistry = ActivityResultRegistry(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
