/*
 * Three flags: enabled, create and launch, all false unless set.
 */
package app.ralnotor.wallet.beta

data class OfficeDiditPolicy(val enabled: Boolean = false,
                                    val create: Boolean = false,
                                    val launch: Boolean = false)
