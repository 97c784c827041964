package license;

/**
 * Resource id of the PureLive licence bundled with the app; none is shipped, so 0 (no resource).
 */
public final class LicenseAssetIds {
    public static final int assetId = 0;

    private LicenseAssetIds() {
    }
}
