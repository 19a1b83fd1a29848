/*
 * Orders favorites entities by issue release date, using the date's own compareTo, and within one
 * date by page number, with the higher page number placed first.
 */
package de.galtevel.neckarquelle.ui.favorites;

import de.galtevel.neckarquelle.classes.persistence.entity.FavoritesEntity;

import java.util.Comparator;

/**
 * @Klassenbeschreibung Sorter for the favorites List
 */

public class FavoritesComparator implements Comparator<FavoritesEntity>{

    private static final int OrderedDescending = -1;
    private static final int OrderedSame = 0;
    private static final int OrderedAscending = 1;

    @Override
    public int compare(FavoritesEntity lhs, FavoritesEntity rhs) {

        // Datum
        int sort = lhs.getIssueReleaseDate().compareTo(rhs.getIssueReleaseDate());

        // Seitenzahl
        if(sort==0){
            // Worked case with the same date and pages 5 and 3: lhs is greater, so -1 is returned
            // and the page 5 entry sorts ahead of page 3.
            if(lhs.getArticlePageNr() > rhs.getArticlePageNr()){
                sort = OrderedDescending;
            }else if(lhs.getArticlePageNr() < rhs.getArticlePageNr()){
                sort = OrderedAscending;
            }else{
                sort = OrderedSame;
            }
        }

        return sort;

    }
}
