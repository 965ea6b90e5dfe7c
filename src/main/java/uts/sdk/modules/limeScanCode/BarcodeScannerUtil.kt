/*
 * Wraps ML Kit barcode scanning for a uni-app plugin. An image arrives as a file path, a content
 * URI or an NV21 byte buffer and becomes an InputImage. It is passed to a scanner from
 * createScanner, and processBarcodeResults flattens the detected barcodes into parallel arrays of
 * corner points, bounds, raw text and type labels. checkPermissions asks for camera or image-read
 * permission before scanning, and the only shared state is the target SDK version it caches. Each
 * scan closes its scanner in a completion listener, so one scanner serves one image.
 */
package uts.sdk.modules.limeScancode

import android.Manifest
import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build

import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console

import java.io.File

// 条码扫码工具类
class BarcodeScannerUtil {
    companion object {
        /**
         * Cache for the app's target SDK, where null means not yet read; once set, even to 0 after
         * a failure, it is never read again.
         */
        private var targetSdkVersion: Number? = null

        /**
         * Reads the target SDK from the package manager on first use; any exception or a missing
         * applicationInfo yields 0, which makes checkPermissions choose the pre-Tiramisu storage
         * permission.
         */
        private fun getTargetSdkVersion(): Number {
            if (targetSdkVersion == null) {
                try {
                    val context = UTSAndroid.getAppContext()!!
                    val packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        0
                    )
                    targetSdkVersion = packageInfo.applicationInfo?.targetSdkVersion ?: 0
                } catch (e: Throwable) {
                    console.error("获取 targetSdkVersion 失败:", e.message)
                    targetSdkVersion = 0
                }
            }
            return targetSdkVersion ?: 0
        }

        // 将资源路径转换为本地绝对路径，网络、svg 和 base64 图片返回 null
        fun getResourcePath(path : String) : String? {
            // Remote, inline SVG and base64 sources have no local file, so callers get null; the
            // "http" prefix also matches "https".
            if (path.startsWith("http") || path.startsWith("<svg") || path.startsWith("data:image/")) {
               return null
            }
            if (path.startsWith("file://")) {
                return path.substring(7)
            }
            if (path.startsWith("unifile://")) {
                return UTSAndroid.convert2AbsFullPath(path)
            }
            return UTSAndroid.convert2AbsFullPath(path)
        }


        /**
         * Resolves true when the permission is already granted; otherwise it asks the system and
         * resolves with its result. A denial resolves false, so the shown code never rejects. Any
         * type other than "camera" means reading images.
         */
        fun checkPermissions(type : String = "camera", activity: Activity? = null): UTSPromise<Boolean> {
            val targetSdk = getTargetSdkVersion()
            var permissionArray: UTSArray<String>;
            if (type == "camera") {
                permissionArray = _uA(Manifest.permission.CAMERA)
            } else {
                // Target SDK 33 (TIRAMISU) or later uses READ_MEDIA_IMAGES. For example, target 34
                // picks READ_MEDIA_IMAGES, while an unknown target of 0 picks
                // READ_EXTERNAL_STORAGE.
                if (targetSdk.compareTo(Build.VERSION_CODES.TIRAMISU) >= 0) {
                    permissionArray = _uA(Manifest.permission.READ_MEDIA_IMAGES)
                } else {
                    permissionArray = _uA(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }
            // Falls back to the current uni activity; the !! throws if neither exists, before the
            // promise is created.
            val targetActivity = activity ?: UTSAndroid.getUniActivity()!!
            return UTSPromise { resolve, reject ->
                val checkPermission =
                    UTSAndroid.checkSystemPermissionGranted(targetActivity, permissionArray)
                if (checkPermission) {
                    resolve(true)
                } else {
                    UTSAndroid.requestSystemPermission(
                        targetActivity,
                        permissionArray
                        , { result, permissionStatus ->
                           resolve(result)
                        },
                        { doNotAskAgain, deniedPermissions ->
                            resolve(false)
                        })
                }
            }
        }

        // 从图片文件扫码
        fun decodeFromFilePath(filePath: String, callback: (result: LimeScanCodePhotoResult) -> Unit) {
            try {
                // Exposes the file as a FileProvider content URI for ML Kit to load. A null URI
                // throws at the !! below, and the catch only logs it, so the callback is never
                // called.
                val uri = UTSAndroid.getFileProviderUri(File(filePath))
                val context = UTSAndroid.getAppContext()!!
                val image = InputImage.fromFilePath(
                    context,
                    uri!!
                )
                // Uses the unfiltered client, so file scans detect every supported format, unlike
                // the URI and byte-array paths.
                val scanner = createScanner(false)
                // No failure listener is attached, so the callback fires only on success; the
                // completion listener closes the scanner either way.
                scanner.process(image).addOnSuccessListener(OnSuccessListener<List<Barcode?>> { barcodes: List<Barcode?> ->
                    callback(processBarcodeResults( barcodes as List<Barcode>))
                }).addOnCompleteListener { scanner.close() }
            } catch (e: Throwable){
                console.error(e)
            }
        }

        // 从URI扫码
        fun decodeFromUri(uri: Uri, callback: (result: LimeScanCodePhotoResult) -> Unit) {
            try {
                val context = UTSAndroid.getAppContext()!!
                val image = InputImage.fromFilePath(context, uri)
                // URI scans use the four-format filter from createDefaultOptions.
                val scanner = createScanner(true)
                scanner.process(image)
                    .addOnSuccessListener(OnSuccessListener<List<Barcode?>> { barcodes: List<Barcode?> ->
                        callback(processBarcodeResults( barcodes as List<Barcode>))
                    })
                    .addOnCompleteListener { scanner.close() }
            } catch (e: Throwable){
                console.error(e)
            }
        }

        // 从字节数组扫码
        fun decodeFromByteArray(
            byteArray: ByteArray,
            width: Number,
            height: Number,
            rotation: Number,
        ): UTSPromise<LimeScanCodePhotoResult> {
            // Meant for camera frames: the buffer must be NV21 with the given width and height,
            // and rotation is given in degrees.
            return UTSPromise { resolve, reject ->
                val image = InputImage.fromByteArray(
                    byteArray,
                    width.toInt(),
                    height.toInt(),
                    rotation.toInt(),
                    InputImage.IMAGE_FORMAT_NV21
                )
                val scanner = createScanner(true)

                scanner.process(image)
                    .addOnSuccessListener(OnSuccessListener<List<Barcode?>> { barcodes: List<Barcode?> ->
                        resolve(processBarcodeResults( barcodes as List<Barcode>))
                    })
                    .addOnFailureListener {
                        // A failed detection resolves null instead of rejecting, so callers must
                        // check the result for null.
                        resolve(null)
                    }
                    .addOnCompleteListener { scanner.close() }
            }
        }


        // 创建默认扫描选项
        fun createDefaultOptions(): BarcodeScannerOptions {
            // Limits detection to QR, EAN-13, Code 128 and Codabar; other symbologies in the image
            // are not reported.
            return BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_QR_CODE,
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_CODE_128,
                    Barcode.FORMAT_CODABAR
                )
                .build()
        }

        // 处理扫描结果
        fun processBarcodeResults(barcodes: List<Barcode>, imageUrl: String? = null): LimeScanCodePhotoResult {
            // The four arrays are parallel: index i in each one describes the same barcode.
            val pointsArray = UTSArray<UTSArray<Any>>()
            val boundsArray = UTSArray<LimeScanCodePhotoResultBound>()
            val contentArray = UTSArray<String>()
            val typeArray = UTSArray<String>()

            for (barcode in barcodes) {
                val boundingBox : Rect? = barcode.getBoundingBox()
                val cornerPoints : Array<Point>? = barcode.getCornerPoints()
                val content: String? = barcode.getRawValue()
                val type = barcode.getFormat()
                // A barcode missing its text, box or corners is dropped from all four arrays,
                // which keeps them aligned but can return fewer entries than were detected.
                if (content == null || boundingBox == null || cornerPoints == null) {
                    continue
                }
                // Stores size and centre. For example, a box from (10,20) to (110,70) gives width
                // 100, height 50 and centre (60,45).
                val bound = LimeScanCodePhotoResultBound(
                    boundingBox.width(),
                    boundingBox.height(),
                    boundingBox.centerX(),
                    boundingBox.centerY()
                )
                val points = UTSArray<Any>()
                for (point in cornerPoints) {
                    // Each corner becomes a two-element [x, y] array, so one barcode's entry is a
                    // list of such pairs.
                    points.push(_uA<Number>(point.x, point.y))
                }
                pointsArray.push(points)
                boundsArray.push(bound)
                contentArray.push(content)
                typeArray.push(mapBarcodeType(type))
            }

            return LimeScanCodePhotoResult(
               imageUrl ?: "",
                pointsArray,
                boundsArray,
                contentArray,
                typeArray
            )
        }

        // 创建扫描器
        fun createScanner( useDefaultOptions: Boolean = true): BarcodeScanner {
            // true applies the four-format filter; false returns a client that detects every
            // format.
            return if (useDefaultOptions) {
                val options = createDefaultOptions()
                BarcodeScanning.getClient(options)
            } else  {
                BarcodeScanning.getClient()
            }
        }

        // 映射条码类型
        private fun mapBarcodeType(valueType: Number): String {
            // Only QR, Data Matrix and PDF417 get their own labels; every other format, including
            // unlisted values, ends up as "barCode".
            return when {
                valueType == Barcode.FORMAT_QR_CODE -> "qrCode"
                valueType == Barcode.FORMAT_DATA_MATRIX -> "datamatrix"
                valueType == Barcode.FORMAT_PDF417 -> "pdf417"
                valueType == Barcode.FORMAT_AZTEC -> "barCode"
                valueType == Barcode.FORMAT_CODE_39 -> "barCode"
                valueType == Barcode.FORMAT_CODE_93 -> "barCode"
                valueType == Barcode.FORMAT_CODE_128 -> "barCode"
                valueType == Barcode.FORMAT_CODABAR -> "barCode"
                valueType == Barcode.FORMAT_EAN_8 -> "barCode"
                valueType == Barcode.FORMAT_EAN_13 -> "barCode"
                valueType == Barcode.FORMAT_ITF -> "barCode"
                valueType == Barcode.FORMAT_UPC_A -> "barCode"
                valueType == Barcode.FORMAT_UPC_E -> "barCode"
                else -> "barCode"
            }
        }
    }
}
