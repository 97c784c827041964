package linkpreview;

/**
 * What a web page tells about itself in its title and Open Graph meta tags.
 */
public class LinkMetadata {

    private final String url;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String mediaType;
    private final int width;

    public LinkMetadata(String url, String title, String description, String imageUrl, String mediaType, int width) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.mediaType = mediaType;
        this.width = width;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getWidth() {
        return width;
    }
}
