/*
 * Restore progress states for a saved session: idle, checking, retry.
 */
package app.ralnotor.wallet.beta

enum class OfficeSessionRestore { IDLE, CHECKING, RETRY }
