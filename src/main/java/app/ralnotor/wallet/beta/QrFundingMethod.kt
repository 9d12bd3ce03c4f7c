/*
 * Lists the four funding methods, one of them a company test deposit.
 */
package app.ralnotor.wallet.beta

enum class QrFundingMethod { COMPANY_TEST_DEPOSIT, CUSTOMER_TRX_TRANSFER, CUSTOMER_USDT_TRANSFER, PAYNARA }
