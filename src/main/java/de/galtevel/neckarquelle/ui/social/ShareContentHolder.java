package de.galtevel.neckarquelle.ui.social;

/**
 * What is shared: a title, a text and the path of a thumbnail image.
 */
public class ShareContentHolder {

    private final String title;
    private final String content;
    private String articleThumbnailPath;

    public ShareContentHolder(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getArticleThumbnailPath() {
        return articleThumbnailPath;
    }

    public void setArticleThumbnailPath(String articleThumbnailPath) {
        this.articleThumbnailPath = articleThumbnailPath;
    }
}
