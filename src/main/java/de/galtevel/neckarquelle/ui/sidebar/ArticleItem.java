package de.galtevel.neckarquelle.ui.sidebar;

import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Article;

/**
 * One row of the sidebar: either a section header with a text or an article.
 */
public class ArticleItem {

    private final String header;
    private final Article article;

    public ArticleItem(String header) {
        this.header = header;
        this.article = null;
    }

    public ArticleItem(Article article) {
        this.header = null;
        this.article = article;
    }

    public boolean isArticle() {
        return article != null;
    }

    public Article getArticle() {
        return article;
    }

    /**
     * True for the row of the current article. Asked on every draw, so the row follows
     * article changes.
     */
    public boolean isSelected() {
        Article current = P2PApplication.context().getCurrentArticle();
        return isArticle() && current != null && current.id.equals(article.id);
    }

    /**
     * The text of a header row (the section name). A String, so TextView.setText shows it as
     * text and does not take it for a resource id.
     */
    public String getHeader() {
        return header;
    }
}
