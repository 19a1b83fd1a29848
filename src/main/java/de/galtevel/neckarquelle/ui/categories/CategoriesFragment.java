/*
 * Builds the overview of the current document from the P2PApplication context: a vertical scroll
 * list holds, for each section, a bold title and a horizontally scrolling row of page cells. Each
 * cell loads its thumbnail from the document's resource path and opens its page through the
 * RootActivity when tapped. configToolbars fills the shared toolbars, and the favorites and home
 * buttons report back to onClick, which opens the favorites or goes back to the kiosk.
 */
package de.galtevel.neckarquelle.ui.categories;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.classes.xml.entity.Section;
import de.galtevel.neckarquelle.system.SystemUtils;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;

/**
 * Overview of the current document: each section with its name and a row of its pages
 * (thumbnail and page number). A tap on a page opens it.
 */
public class CategoriesFragment extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * Returns a new fragment on every call, not a shared instance.
     */
    public static CategoriesFragment INSTANCE() {
        return new CategoriesFragment();
    }

    /**
     * Same toolbars as the page view: Inhalt and Aktuelles on top, favorites on the right
     * and home in the center at the bottom.
     */
    @Override
    public void configToolbars(IToolbarTop top, IToolbarBottom bottom) {
        top.show();
        top.showButtonInhalt();
        top.showButtonAktuelles();
        // The favorites button is 40 by 40 after SystemUtils.toPX, centred vertically, with
        // toPX(10) margins at left and right.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SystemUtils.toPX(40), SystemUtils.toPX(40));
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(SystemUtils.toPX(10), 0, SystemUtils.toPX(10), 0);
        // The bottom toolbar is cleaned before new buttons go in, so buttons of the previous
        // fragment do not remain.
        bottom.clean();
        ImageView favoritesButton = new ImageView(rootActivity.getApplicationContext());
        favoritesButton.setId(BTN_FAVORITES);
        favoritesButton.setLayoutParams(lp);
        favoritesButton.setImageResource(R.drawable._icn_drop);
        favoritesButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
        favoritesButton.setOnClickListener(this);
        bottom.setRightButtons(favoritesButton);

        ImageButton center = new ImageButton(rootActivity.getApplicationContext());
        center.setId(BTN_HOME);
        center.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        center.setImageResource(R.drawable.icn_home);
        center.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
        bottom.setCenterButton(center);
        center.setOnClickListener(this);
    }

    /**
     * Back opens the kiosk; false tells the RootActivity the key is consumed.
     */
    @Override
    public boolean actionBack() {
        rootActivity.openKiosk();
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case BTN_FAVORITES:
                rootActivity.openFavorites();
                break;
            case BTN_HOME:
                // The home button shares the back path, so both open the kiosk.
                actionBack();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        Document document = P2PApplication.context().getCurrentDocument();
        // The section count is logged before the views are built; an empty list yields an empty
        // scroll view.
        Log.i("CategoriesFragment.onCreateView", String.format("Sections: %d", document.getSections().size()));

        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout sectionList = new LinearLayout(getActivity());
        sectionList.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView takes a single child, so all sections go into this one vertical layout.
        scrollView.addView(sectionList);

        for (Section section : document.getSections()) {
            TextView sectionTitle = new TextView(getActivity());
            sectionTitle.setText(section.getName());
            sectionTitle.setTextSize(22);
            sectionTitle.setTypeface(Typeface.DEFAULT_BOLD);
            // light text on the stage's dark background
            sectionTitle.setTextColor(Color.WHITE);
            sectionTitle.setPadding(SystemUtils.toPX(10), SystemUtils.toPX(10), 0, 0);
            sectionList.addView(sectionTitle);

            // Each section's pages sit in their own horizontal scroller, so a long section scrolls
            // sideways without widening the list.
            HorizontalScrollView rowScroller = new HorizontalScrollView(getActivity());
            LinearLayout pageRow = new LinearLayout(getActivity());
            pageRow.setOrientation(LinearLayout.HORIZONTAL);
            rowScroller.addView(pageRow);
            for (Page page : section.getPages()) {
                pageRow.addView(createPageView(document, page));
            }
            // The row is added after the title, keeping the title above its pages.
            sectionList.addView(rowScroller);
        }
        return scrollView;
    }

    /**
     * A page cell: the thumbnail above the page number. The cell carries the page as its tag.
     */
    private View createPageView(Document document, final Page page) {
        LinearLayout cell = new LinearLayout(getActivity());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(SystemUtils.toPX(10), SystemUtils.toPX(5), SystemUtils.toPX(10), SystemUtils.toPX(5));
        // The page is stored as the tag; the click listener below uses the captured page, not the
        // tag.
        cell.setTag(page);

        ImageView thumbnail = new ImageView(getActivity());
        // The thumbnail path is the document's resource path joined directly with page.thumbnail;
        // an unreadable file makes decodeFile return null, leaving the image empty.
        thumbnail.setImageBitmap(BitmapFactory.decodeFile(document.getResourcePath() + page.thumbnail));
        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Fixed cell size of toPX(120) by toPX(160); FIT_CENTER keeps the thumbnail's aspect ratio
        // inside it.
        cell.addView(thumbnail, new LinearLayout.LayoutParams(SystemUtils.toPX(120), SystemUtils.toPX(160)));

        TextView number = new TextView(getActivity());
        number.setText(String.valueOf(page.number));
        number.setGravity(Gravity.CENTER);
        number.setTextColor(Color.WHITE);
        cell.addView(number);

        // The listener captures the final page parameter, so each cell opens its own page.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("CategoriesFragment.onClick", String.format("Open page %d", page.number));
                rootActivity.openPage(page);
            }
        });
        return cell;
    }
}
