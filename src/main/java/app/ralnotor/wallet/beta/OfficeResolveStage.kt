/*
 * Lists the stages a resolve can report, UNKNOWN included.
 */
package app.ralnotor.wallet.beta

enum class OfficeResolveStage { READING, READY, REJECTED, EXPIRED, UNKNOWN }
