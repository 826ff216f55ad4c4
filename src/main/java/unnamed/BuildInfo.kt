package unnamed

import android.graphics.drawable.Drawable

internal data class BuildInfo(
    val firstTimeInstall: Long,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val label: String,
    val logo: Drawable?,
    val deviceName: String,
    val osVersion: String,
    val installerName: String,
    val deviceAppDescription: String,
    val isDebuggable: Boolean
) {
    companion object {
        @JvmStatic
        @Volatile
        var sharedInstance: BuildInfo? = null
    }
}
