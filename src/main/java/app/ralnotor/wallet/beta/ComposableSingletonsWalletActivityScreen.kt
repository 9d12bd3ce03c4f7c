/*
 * Defines six RowScope label lambdas, each a single Text, created once as top-level vals so the
 * same instance is reused. The first four read string resources at the inherited text size; the
 * last two fix the size at 12.sp.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

internal val activitySettingsLabel: @Composable RowScope.() -> Unit = {
                                    Text(text = stringResource(R.string.settings_83909))
                                }

internal val activitySmallTransferSettingsLabel: @Composable RowScope.() -> Unit = {
                                        Text(text = stringResource(R.string.small_transfer_settings_87765))
                                    }

internal val activityNewerLabel: @Composable RowScope.() -> Unit = {
                                    Text(text = stringResource(R.string.newer_57ba7))

                            }

internal val activityFullHistoryOnTronscanLabel: @Composable RowScope.() -> Unit = {
                            Text(text = stringResource(R.string.full_history_on_tronscan_74500))
                        }

/**
 * Setting fontSize here overrides the size from any surrounding text style.
 */
internal val activityCopyIdLabel: @Composable RowScope.() -> Unit = {
                        Text(text = stringResource(R.string.copy_id_69c52), fontSize = 12.sp)

                }

/**
 * Uses a literal rather than a string resource, so it reads the same in every locale.
 */
internal val activityTronscanLinkLabel: @Composable RowScope.() -> Unit = {
                    Text(text = "TRONSCAN ↗", fontSize = 12.sp)
            }
