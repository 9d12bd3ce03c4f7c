/*
 * Lists the four scan entry states: NONE, SCAN, REFRESH and WAIT.
 */
package app.ralnotor.wallet.beta

enum class OfficeScanEntry { NONE, SCAN, REFRESH, WAIT }
