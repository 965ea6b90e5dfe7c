// Stands in for the uni-app runtime (io.dcloud.uts), the host that runs UTS plug-ins: UTSAndroid,
// the plug-ins' view of the Android app. The host (the example, or a test) hands in appContext and
// uniActivity, and passes its activity's results and permission answers to dispatchActivityResult
// and dispatchRequestPermissionsResult.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

object UTSAndroid {
    @JvmField
    var appContext: Context? = null

    /** The activity the uni-app page runs in. */
    @JvmField
    var uniActivity: Activity? = null

    private val resultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()
    private val permissionRequests = HashMap<Int, PermissionRequest>()
    private var lastRequestCode = 0x7A00

    private class PermissionRequest(
        val activity: Activity,
        val success: (Boolean, UTSArray<String>) -> Unit,
        val fail: (Boolean, UTSArray<String>) -> Unit
    )

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    /**
     * Every result the host activity gets reaches each listener, whatever its request code.
     */
    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultListeners.add(listener)
    }

    fun offAppActivityResult() {
        resultListeners.clear()
    }

    @JvmStatic
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in ArrayList(resultListeners)) {
            listener(requestCode, resultCode, data)
        }
    }

    fun checkSystemPermissionGranted(context: Context, permissions: UTSArray<String>): Boolean {
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Held permissions answer success(true, all) at once; otherwise the system is asked and its
     * answer calls success(allGranted, granted) if any was granted and fail(doNotAskAgain, denied)
     * if any was denied.
     */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, granted: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, denied: UTSArray<String>) -> Unit
    ) {
        if (checkSystemPermissionGranted(context, permissions)) {
            success(true, permissions)
            return
        }
        val requestCode = ++lastRequestCode
        permissionRequests[requestCode] = PermissionRequest(context, success, fail)
        ActivityCompat.requestPermissions(context, permissions.toTypedArray(), requestCode)
    }

    @JvmStatic
    fun dispatchRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val request = permissionRequests.remove(requestCode) ?: return
        val granted = UTSArray<String>()
        val denied = UTSArray<String>()
        permissions.forEachIndexed { i, permission ->
            if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) granted.push(permission) else denied.push(permission)
        }
        if (granted.isNotEmpty()) {
            request.success(denied.isEmpty(), granted)
        }
        if (denied.isNotEmpty()) {
            val doNotAskAgain = denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(request.activity, it) }
            request.fail(doNotAskAgain, denied)
        }
    }

    /**
     * A content:// Uri for the file through the app's "<package>.fileprovider".
     */
    fun getFileProviderUri(file: File): Uri? {
        val context = appContext!!
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    /**
     * Absolute paths stay; "unifile://cache/..." is under the cache folder; other unifile:// and
     * relative paths (the app's own resources) are under the files folder.
     */
    fun convert2AbsFullPath(path: String): String {
        val context = appContext!!
        if (path.startsWith("/")) {
            return path
        }
        if (path.startsWith("unifile://cache/")) {
            return File(context.cacheDir, path.substring("unifile://cache/".length)).path
        }
        return File(context.filesDir, path.removePrefix("unifile://").removePrefix("./")).path
    }

    /**
     * Only the "main" dispatcher (the main thread) is used by the plug-ins.
     */
    fun getDispatcher(threadName: String): Dispatcher = Dispatcher(Handler(Looper.getMainLooper()))

    class Dispatcher(private val handler: Handler) {
        fun async(action: (Any?) -> Unit, param: Any?) {
            handler.post { action(param) }
        }
    }
}
