package online.syvero.apps

/**
 * Download size for the "Smallest" sort: the signed release's size, else the catalog's size;
 * null when neither is known.
 */
fun resolveProductSizeBytes(ownerDebugMode: Boolean, product: StoreProduct, release: OfficialReleaseEntry?): Long? =
    release?.sizeBytes?.takeIf { it > 0L } ?: product.catalogSizeBytes?.takeIf { it > 0L }
