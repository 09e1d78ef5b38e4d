package online.syvero.apps

/** Orders products with an official release first, then featured ones (descending score). */
internal class FeaturedFirstComparator(
    private val releasesById: Map<String, OfficialReleaseEntry>,
) : Comparator<StoreProduct> {
    override fun compare(a: StoreProduct, b: StoreProduct): Int {
        val aOfficial = if (releasesById.containsKey(a.id)) 10 else 0
        val aFeatured = if (a.featured) 2 else 0
        val bOfficial = if (releasesById.containsKey(b.id)) 10 else 0
        val bFeatured = if (b.featured) 2 else 0
        // Official weighs 10 and featured 2, so official-only (10) precedes featured-only (2);
        // equal scores return 0.
        return (bOfficial + bFeatured).compareTo(aOfficial + aFeatured)
    }
}
