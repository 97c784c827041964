package app.event;

/**
 * Result that carries the stored wallpaper type and value.
 */
public class WallpaperResponse extends CoreResult {
    private String wallpaperUrl;
    private String wallpaperName;

    public WallpaperResponse(String wallpaperUrl, String wallpaperName) {
        super();
        this.wallpaperUrl = wallpaperUrl;
        this.wallpaperName = wallpaperName;
    }

    public String getWallpaperUrl() {
        return this.wallpaperUrl;
    }

    public String getWallpaperName() {
        return this.wallpaperName;
    }
}
