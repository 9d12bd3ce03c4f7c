/*
 * Plain holder for the operation, status and code from problem().
 */
package app.ralnotor.wallet.beta

internal class OfficeProfileProblem(val operation: String, val status: Int, val code: String)
