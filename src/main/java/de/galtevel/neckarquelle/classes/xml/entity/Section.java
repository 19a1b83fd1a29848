/*
 * Holds a section's id, its name and the ids of its pages. It resolves those ids against the
 * application's current document to give Page objects and, through the pages' article links,
 * Article objects. As a dialog item it labels itself by id and name, and selecting it makes it the
 * current section. Equality and hash use only id and name.
 */
package de.galtevel.neckarquelle.classes.xml.entity;

import de.galtevel.neckarquelle.application.P2PApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity Objekt das eine Section der Zeitung repräsentiert
 *
 */
public class Section implements DialogItem {

    public String id = "-1";

    public String name = "";

    /**
     * The parser fills this with page ids from PageRef elements.
     */
    public List<String> pages = new ArrayList<>();

    private List<Article> articles;

    /**
     * Holt Page Objekte, die zu dieser Section gehören
     *
     * @return Liste von Objekten
     */
    public List<Page> getPages() {
        // The result follows the document's page order, not the order of the ids. An id with no
        // matching page is skipped. List.contains scans the list, so the cost grows with the
        // number of pages times the number of ids.
        List<Page> list = new ArrayList<>();
        Document document = P2PApplication.context().getCurrentDocument();
        for (Page page : document.pages) {
            if (pages.contains(page.id)) {
                list.add(page);
            }
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Section section = (Section) o;

        if (id != null ? !id.equals(section.id) : section.id != null)
            return false;
        return !(name != null ? !name.equals(section.name) : section.name != null);

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    public String getName() {
        return name;
    }

    @Override
    public long getItemID() {
        return hashCode();
    }

    @Override
    public String getLabelID() {
        return id;
    }

    @Override
    public String getLabelText() {
        return name;
    }

    @Override
    public void doEvent() {
        P2PApplication.context().setCurrentSection(this);
    }

    @Override
    public String getLabelDescription() {
        // A section has no description text.
        return null;
    }

    /**
     * @return all articles on selected section
     */
    public List<Article> getArticles() {
        // The list is built on the first call and cached. Later calls return the same list object,
        // even if the current document has changed since.
        if (articles != null) {
            return articles;
        } else {
            articles = new ArrayList<>();
            Document document = P2PApplication.context().getCurrentDocument();

            for (Page page : getPages()) {
                for (Page.Link link : page.links) {
                    // Articles are collected page by page and link by link, so an article linked
                    // twice appears twice. Whatever getArticleByID returns is added.
                    if (link.typ.equals("Article")) {
                        Article article = document.getArticleByID(link.id);
                        articles.add(article);
                    }
                }
            }

            return articles;
        }
    }

}
