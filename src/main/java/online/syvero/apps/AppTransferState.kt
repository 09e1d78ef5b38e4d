package online.syvero.apps

/** State of a single app transfer. */
sealed interface AppTransferState {

    data object Idle : AppTransferState

    /** Waiting for the transfer to be confirmed. */
    data object AwaitingConfirmation : AppTransferState

    data object Preparing : AppTransferState

    data object Queued : AppTransferState

    /**
     * Bytes are being received. [fraction] is [receivedBytes]/[totalBytes]
     * clamped to 0..1, or 0 when the total is unknown.
     */
    data class Downloading(
        val receivedBytes: Long,
        val totalBytes: Long,
        val speedBytesPerSec: Long,
        val resumed: Boolean,
    ) : AppTransferState {
        /**
         * Guarding totalBytes > 0 avoids dividing by zero or by an unknown total. Example: 512 of
         * 2048 bytes gives 0.25; 3000 of 2048 clamps to 1.
         */
        val fraction: Float
            get() = if (totalBytes > 0) (receivedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else 0f
    }

    data object Verifying : AppTransferState

    data class Completed(val versionName: String) : AppTransferState

    /** Failure with Persian and English messages and any progress that can be resumed. */
    data class Failed(
        val messageFa: String,
        val messageEn: String,
        val resumableBytes: Long = 0L,
        val totalBytes: Long = 0L,
    ) : AppTransferState

    /**
     * Transfer stopped with [savedBytes] kept. [fraction] is [savedBytes]/[totalBytes]
     * clamped to 0..1, or 0 when the total is unknown.
     */
    data class Paused(val savedBytes: Long, val totalBytes: Long) : AppTransferState {
        /**
         * Same rule as Downloading: 1024 saved bytes with a total of 0 reads 0, not NaN or
         * infinity.
         */
        val fraction: Float
            get() = if (totalBytes > 0) (savedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else 0f
    }
}
