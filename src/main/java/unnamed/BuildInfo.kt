/*
 * Holds package, version, installer and device details for the running app. They are gathered once
 * from PackageManager and android.os.Build and cached in a companion field, so later calls reuse
 * the same instance. The interceptor and session connector read these fields to build headers and
 * payloads.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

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

        @JvmStatic
        @Suppress("DEPRECATION")
        fun getInstance(context: Context): BuildInfo = sharedInstance ?: run {
            val pm = context.packageManager
            // Flags 0 asks for no extra package data. The version name may be null; the
            // constructor call below turns null into an empty string.
            val info = pm.getPackageInfo(context.packageName, 0)
            val app = context.applicationInfo
            val label = app.loadLabel(pm).toString()
            BuildInfo(
                firstTimeInstall = info.firstInstallTime,
                packageName = context.packageName,
                versionName = info.versionName ?: "",
                versionCode = PackageInfoCompat.getLongVersionCode(info),
                label = label,
                logo = app.loadLogo(pm),
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                osVersion = Build.VERSION.RELEASE,
                installerName = pm.getInstallerPackageName(context.packageName) ?: "unknown",
                deviceAppDescription = "$label ${info.versionName} on ${Build.MODEL}",
                isDebuggable = app.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            ).also { sharedInstance = it }
        }
    }
}
