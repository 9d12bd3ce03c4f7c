/*
 * Holds one snapshot of accounts, profile, history and their loading or failure flags; only
 * identityReady is derived.
 */
package app.ralnotor.wallet.beta

internal class OfficeProfileView @JvmOverloads constructor(
    val accounts: List<OObject>,
    val account: OObject?,
    val profile: OObject?,
    val history: OObject?,
    val fresh: Boolean,
    val failed: Boolean,
    val occupations: List<OObject>,
    val kycVerified: Boolean,
    val accountsLoaded: Boolean,
    val subjectId: String?,
    val problem: OfficeProfileProblem?,
    val historyLoading: Boolean = false,
    val historyFailed: Boolean = false,
    val historyLoaded: Boolean = false,
    val importedVerified: Boolean = false,
) {
    /**
     * An imported profile, as OfficeImportedProfileV2.isProfile decides, uses importedVerified;
     * every other profile, null included, uses kycVerified.
     */
    val identityReady: Boolean get() = if (OfficeImportedProfileV2.isProfile(profile)) importedVerified else kycVerified
}
