/*
 * A marker type with no members, carried by an approved authentication result.
 */
package app.ralnotor.wallet.beta

interface PaymentAuthenticationGrant
