package de.ixbera.app

/**
 * Pure JSON formatter for the device/app snapshot returned to the web layer by
 * [BridgeInterface.getDeviceInfo]. The caller passes plain values read from
 * PackageManager and Build.
 *
 * Output is a fixed, flat JSON object.
 */
object DeviceInfo {

    fun toJson(
        versionName: String,
        versionCode: Long,
        androidRelease: String,
        sdkInt: Int,
        model: String,
    ): String =
        "{" +
            "\"versionName\":\"${esc(versionName)}\"," +
            "\"versionCode\":$versionCode," +
            "\"android\":\"${esc(androidRelease)}\"," +
            "\"sdkInt\":$sdkInt," +
            "\"model\":\"${esc(model)}\"" +
        "}"

    private fun esc(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"")
}
