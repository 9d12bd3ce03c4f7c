/*
 * Groups a provider id, an account reference and an environment together.
 */
package app.ralnotor.wallet.beta

data class OrderRoute(val providerId: String, val accountRef: String, val environment: String)
