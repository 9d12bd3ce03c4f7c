/*
 * Lists the possible KYC states, from UNKNOWN through APPROVED.
 */
package app.ralnotor.wallet.beta

enum class QrKycState { UNKNOWN, NEEDED, PENDING, IN_REVIEW, DECLINED, EXPIRED, APPROVED }
