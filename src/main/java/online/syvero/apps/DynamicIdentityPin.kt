package online.syvero.apps

/**
 * Package name paired with the SHA-256 fingerprint of the signer it is expected to carry.
 */
data class DynamicIdentityPin(
    val packageName: String,
    val expectedSignerSha256: String?,
)
