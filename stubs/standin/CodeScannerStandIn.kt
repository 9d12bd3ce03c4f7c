// Stand-in for the Play services camera code scanner under Robolectric: a scan returns the text the person
// running the app supplies (supply), or ends as cancelled (cancel), as the scanner screen would.
package standin

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GmsBarcodeScanning::class)
class CodeScannerStandIn {
    companion object {
        private var open: Pair<TaskCompletionSource<Barcode>, CancellationTokenSource>? = null
        private var next: String? = null

        /** The scanner is open and waits for the person. */
        val scanning: Boolean get() = open != null

        /** The person shows the camera a code holding [text]; kept for the next scan when none is open. */
        fun supply(text: String) {
            val (source, _) = open ?: run { next = text; return }
            open = null
            source.setResult(barcode(text))
        }

        /** The person leaves the scanner without a code. */
        fun cancel() {
            open?.second?.cancel()
            open = null
        }

        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = scanner

        @JvmStatic
        @Implementation
        fun getClient(context: Context): GmsBarcodeScanner = scanner

        private val scanner = object : GmsBarcodeScanner {
            override fun getOptionalFeatures(): Array<Feature> = emptyArray()

            override fun startScan(): Task<Barcode> {
                val cancel = CancellationTokenSource()
                val source = TaskCompletionSource<Barcode>(cancel.token)
                next?.let { next = null; source.setResult(barcode(it)); return source.task }
                open = source to cancel
                return source.task
            }
        }

        private fun barcode(text: String): Barcode = Barcode(
            Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
                when (method.name) {
                    "getRawValue", "getDisplayValue" -> text
                    "getRawBytes" -> text.toByteArray()
                    "getFormat" -> Barcode.FORMAT_QR_CODE
                    "getValueType" -> Barcode.TYPE_TEXT
                    else -> null
                }
            } as BarcodeSource,
        )
    }
}
