/*
 * A ViewPager that pages through an ImageGallery, one page per image, each page showing a bitmap
 * decoded from the image file with its caption beneath. setImageGallery must be called before the
 * pager is used. It stores the gallery that the inner adapter reads for count, paths and captions,
 * then installs a fresh adapter and moves to the first page. The inner adapter builds page views
 * on demand and removes them when the pager destroys them.
 */
package de.galtevel.neckarquelle.ui.imagegallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * @Klassenbeschreibung Viewer für die Bildergalerie
 */

public class ImageGalleryViewPager extends ViewPager {

    private ImageGallery imageGallery;

    private class GalleryAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        public GalleryAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // The gallery is read on each call, so the count always comes from the gallery that
            // was set last.
            return imageGallery.imageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so a view matches a key
            // only when both are the same object.
            return view.equals(object);
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            LinearLayout galleryContainer  = new LinearLayout(getContext());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The 80 bottom margin is in raw pixels and is not scaled by screen density.
            p.setMargins(0,0,0,80);
            galleryContainer.setLayoutParams(p);
            galleryContainer.setOrientation(LinearLayout.VERTICAL);

            // Bild
            Bitmap bitmap = BitmapFactory.decodeFile(imageGallery.getImagePath(position));

            // decodeFile returns null when the file is missing or cannot be decoded; the page then
            // shows no image.
            Log.i("ImageGalleryViewPager$GalleryAdapter.getItem", String.format("BitmapByteCount: %s", bitmap != null ? bitmap.getByteCount() : null));

            ImageView img = new ImageView(getContext());
            img.setTag(bitmap);
            img.setImageBitmap(bitmap);

            galleryContainer.addView(img, 0);

            // Bildunterschrift
            TextView imageText = new TextView(getContext());
            imageText.setText(imageGallery.getImageText(position));

            galleryContainer.addView(imageText, 1);

            container.addView(galleryContainer, 0);

            // Gallerie zurueckgeben
            return galleryContainer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the container returned by instantiateItem for this position.
            container.removeView((View) object);
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public ImageGalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageGalleryViewPager(Context context) {
        super(context);
    }

    public void setImageGallery(ImageGallery imageGallery) {
        this.imageGallery = imageGallery;

        // setup the adapter here.
        this.setOffscreenPageLimit(2);
        GalleryAdapter adapter = new GalleryAdapter();
        this.setAdapter(adapter);
        this.setOnPageChangeListener(adapter);
        // The pager always resets to the first image here. A caller that wants another start page,
        // as ImageGalleryFragment does, must set it after this call.
        this.setCurrentItem(0);
    }
}
