package app.ralnotor.wallet.beta

import android.content.Context
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

internal interface WalletScanner {
    /**
     * Results arrive through the callback, and callers must handle a null value.
     */
    fun scan(result: (String?) -> Unit)
}

/**
 * The camera code scanner for QR codes, for the wallet and the QR payments screen. Success, failure
 * and cancel all end in [done]; rawValue may be null and is passed through.
 */
internal fun Context.startQrScan(done: (String?) -> Unit) {
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .enableAutoZoom()
        .build()
    GmsBarcodeScanning.getClient(this, options).startScan()
        .addOnSuccessListener { barcode -> done(barcode.rawValue) }
        .addOnFailureListener { done(null) }
        .addOnCanceledListener { done(null) }
}
