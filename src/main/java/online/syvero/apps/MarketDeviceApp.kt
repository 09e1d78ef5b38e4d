/*
 * Combines a store product, its release entry and the on-device version codes into flags that
 * decide whether the app counts as installed, whether it can run here and whether it has an
 * update. A direct update needs an official code. A cross-signer update applies only when there is
 * no official code and the installed copy comes from a different store signer.
 */
package online.syvero.apps

import android.os.Build

internal data class MarketDeviceApp(
    val id: String,
    val product: StoreProduct,
    val officialCode: Long?,
    val effectiveCode: Long?,
    val versionName: String?,
    val release: OfficialReleaseEntry?,
    val signingConflict: Boolean,
    val differentStoreSigner: Boolean,
) {
    /**
     * A signing conflict makes the app count as not installed, even when a code is present.
     */
    val installed: Boolean
        get() = effectiveCode != null && !signingConflict

    /**
     * With no release entry, the app is treated as compatible.
     */
    val compatible: Boolean
        get() = release == null || release.minSdk <= Build.VERSION.SDK_INT

    /** آپدیت مستقیم داخل فروشگاه (امضای رسمی). */
    val hasDirectUpdate: Boolean
        get() {
            if (!compatible || officialCode == null) return false
            val rel = release ?: return false
            // For example, officialCode 5 with release versionCode 6 gives true, while equal codes
            // give false.
            return rel.versionCode > officialCode && !signingConflict
        }

    /** نصب نسخه جدیدتر از فروشگاه روی اپ امضای دیگر (مثلاً گوگل پلی). */
    val hasCrossSignerUpdate: Boolean
        get() {
            if (!compatible || officialCode != null) return false
            val cur = effectiveCode ?: return false
            if (!differentStoreSigner) return false
            val rel = release ?: return false
            // This compares against effectiveCode, because no official code exists on this path.
            return rel.versionCode > cur && !signingConflict
        }

    val hasAnyUpdate: Boolean get() = hasDirectUpdate || hasCrossSignerUpdate
}
