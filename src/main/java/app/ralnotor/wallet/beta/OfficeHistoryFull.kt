/*
 * Thrown when saved operation history is at capacity, leaving nothing inserted.
 */
package app.ralnotor.wallet.beta

class OfficeHistoryFull internal constructor() :
    Exception("Saved operation history is full; no operation was inserted")
