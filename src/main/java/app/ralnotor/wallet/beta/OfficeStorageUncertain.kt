/*
 * Thrown when stored state is unknown and needs reopening and recovery.
 */
package app.ralnotor.wallet.beta

class OfficeStorageUncertain : Exception("Durable storage requires reopen and recovery")
