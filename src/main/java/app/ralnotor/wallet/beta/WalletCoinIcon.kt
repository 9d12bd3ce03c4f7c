/*
 * Draws a circular coin badge for a TronAsset, with the colours and image chosen by whether the
 * asset is TRX.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun WalletCoinIcon(asset: TronAsset, size: Dp = 40.dp) {
    // Any asset other than TRX, not only USDT, gets the green fill, the green border and the USDT
    // image.
    val isTrx = asset == TronAsset.TRX
    Box(
        modifier = Modifier
            .size(size)
            .background(if (isTrx) Color(0xFFF8ECEF) else softGreen, CircleShape)
            .border(1.dp, if (isTrx) Color(0xFFECD5DF) else Color(0xFFCADECE), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The image is 68% of the badge, so the default 40.dp badge holds a 27.2.dp image, centred
        // by the Box.
        Image(
            painter = painterResource(if (isTrx) R.drawable.coin_trx else R.drawable.coin_usdt),
            contentDescription = null,
            modifier = Modifier.size(size * 0.68f)
        )
    }
}
