/*
 * Defines one RowScope label lambda that shows the retry string; as a top-level val it is created
 * once and reused by reference.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val fiatRetryLabel: @Composable RowScope.() -> Unit = {

                                            Text(text = stringResource(R.string.retry_value_64026))
                                        }
