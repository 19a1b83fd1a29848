package de.galtevel.neckarquelle.ui.imagegallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;

/**
 * @Klassenbeschreibung Fragment that displays the ImageGallery
 */

public class ImageGalleryFragment extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * -1 means opened from a page, and back returns to the current page. Any other value is the
     * image index to open, and back returns to the current article.
     */
    private final int startPosition;


    public ImageGalleryFragment(int startPosition) {
        super();
        this.startPosition = startPosition;
    }

    @Override
    public void configToolbars(IToolbarTop topToolbar, IToolbarBottom bottomToolbar) {
        topToolbar.hide();

        bottomToolbar.clean();
        ImageButton centerButton = new ImageButton(rootActivity.getApplicationContext());
        centerButton.setId(BTN_HOME);
        centerButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        centerButton.setImageResource(R.drawable.icn_home);
        centerButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
        bottomToolbar.setCenterButton(centerButton);
        centerButton.setOnClickListener(this);

        bottomToolbar.setCenterButton(centerButton);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case BTN_HOME:         // Home Navigation Button
                actionBack();
                break;

            default:
        }
    }

    /**
     * Navigates by the current page or article held in P2PApplication, not by a stored fragment.
     * Always returns true.
     */
    public boolean actionBack() {

        if(startPosition == -1) {
            rootActivity.openPage(P2PApplication.context().getCurrentPage());
        }
        else{
            rootActivity.openArticle(P2PApplication.context().getCurrentArticle());
        }
        return true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist. The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed. Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }

        LinearLayout galleryLayout;

        // The layout is picked once, from the orientation at view creation. Both layouts must
        // contain imageGalleryPager as an ImageGalleryViewPager.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            galleryLayout = (LinearLayout) inflater.inflate(R.layout.image_gallery, null);
        }
        else{
            galleryLayout = (LinearLayout) inflater.inflate(R.layout.image_gallery_portrait, null);
        }

        ImageGalleryViewPager vp = (ImageGalleryViewPager) galleryLayout.findViewById(R.id.imageGalleryPager);

        // Adapter for the page viewer
        vp.setImageGallery(P2PApplication.context().getCurrentImageGallery());

        // setImageGallery has already selected item 0, so -1 leaves the first image showing.
        if(this.startPosition!=-1) {
            vp.setCurrentItem(this.startPosition);
        }

        return galleryLayout;
    }
}
