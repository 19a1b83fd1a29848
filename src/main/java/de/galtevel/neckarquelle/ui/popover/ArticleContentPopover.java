/*
 * Shows a title-less dialog at the bottom left over a RootActivity, where up to three tab buttons
 * switch between an article's images, links and videos. onCreate shows only the buttons for
 * content the article has and selects the first available one by calling onClick directly. onClick
 * highlights the pressed button and swaps between an image pager and one shared list view. Tapping
 * an image opens the activity's image gallery at that position, and tapping a list row opens a
 * video or the browser; both then dismiss the dialog.
 */
package de.galtevel.neckarquelle.ui.popover;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.ArticleContentReference;
import de.galtevel.neckarquelle.classes.xml.entity.BaseItem;
import de.galtevel.neckarquelle.ui.imagegallery.ImageGallery;
import de.galtevel.neckarquelle.ui.imagegallery.ImageGalleryViewPager;
import de.galtevel.neckarquelle.ui.page.action.ActionType;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Nimmt als Input den Artikel und zeigt dessen Bilder, Links und Videos an.
 *
 */
public class ArticleContentPopover extends Dialog implements View.OnClickListener {
    /**
     * onCreate gives the buttons these ids in place of their layout ids, so onClick can switch on
     * them; the three values must stay distinct.
     */
    private static final int BTN_TAG_IMAGES = 1;
    private static final int BTN_TAG_LINKS  = 2;
    private static final int BTN_TAG_VIDEOS = 3;
    /**
     * Filled in image, link, video order in onCreate; onClick resets every entry to the default
     * background before it highlights one.
     */
    private List<Button> allButtons = new ArrayList<Button>();

    private final RootActivity eventHandler;
    private final Article currentArticle;
    private ListView linkOrVideoList;
    private ImageGalleryViewPager galleryPager;

    public ArticleContentPopover(RootActivity eventHandler, Article article){
        super(eventHandler);
        this.eventHandler = eventHandler;
        this.currentArticle = article;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Lets the dialog window extend beyond the screen bounds.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Window features must be requested before content is added, so this has to stay ahead of
        // setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        window.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));

        setContentView(R.layout.article_content_popover);

        linkOrVideoList = (ListView) findViewById(R.id.linkAndVideoList);
        galleryPager = (ImageGalleryViewPager) findViewById(R.id.imageGallery);

        // The pager only gets an adapter when there are images; without images its button is
        // hidden, so no click makes the pager visible.
        if(currentArticle.hasImages()) {
            galleryPager.setAdapter(new ImageGalleryAdapter(currentArticle.getImageGallery()));
        }

        // The first available content type is selected initially
        boolean chooseOther = false;
        {
            Button btn = (Button)findViewById(R.id.btnImage);
            allButtons.add(btn);
            btn.setBackgroundColor(eventHandler.getResources().getColor(R.color.popupBackgroundColor));
            // The id is set before onClick runs below, so the switch there sees BTN_TAG_IMAGES.
            btn.setId(BTN_TAG_IMAGES);
            btn.setVisibility(currentArticle.hasImages() ? View.VISIBLE : View.GONE);
            btn.setOnClickListener(this);
            if(currentArticle.hasImages()) {
                // Calling onClick here applies the same highlight and view switch as a tap;
                // chooseOther then keeps the later blocks from replacing this choice.
                onClick(btn);
                chooseOther = true;
            }
        }
        {
            Button btn = (Button)findViewById(R.id.btnLinks);
            btn.setId(BTN_TAG_LINKS);
            allButtons.add(btn);
            btn.setBackgroundColor(eventHandler.getResources().getColor(R.color.popupBackgroundColor));
            btn.setVisibility(currentArticle.hasLinks() ? View.VISIBLE : View.GONE);
            btn.setOnClickListener(this);

            // Images take precedence over links; e.g. an article with only links and videos starts
            // on links.
            if(currentArticle.hasLinks() && !chooseOther) {
                onClick(btn);
                chooseOther = true;
            }
        }

        {
            Button btn = (Button)findViewById(R.id.btnVideos);

            allButtons.add(btn);
            btn.setBackgroundColor(eventHandler.getResources().getColor(R.color.popupBackgroundColor));
            btn.setId(BTN_TAG_VIDEOS);
            btn.setVisibility(currentArticle.hasVideos() ? View.VISIBLE : View.GONE);
            btn.setOnClickListener(this);
            // Videos start selected only when the article has neither images nor links; with none
            // of the three, nothing is selected and both views keep the visibility from the
            // layout.
            if(currentArticle.hasVideos() && !chooseOther) {
                onClick(btn);
            }
        }

    }

    @Override
    public void onClick(View v) {
        for(Button btn : allButtons) {
            btn.setBackgroundColor(eventHandler.getResources().getColor(R.color.popupBackgroundColor));
        }
        // onClick accepts any View, so the cast is guarded and only a Button gets the border
        // color.
        if( v instanceof Button) {
            ((Button) v).setBackgroundColor(eventHandler.getResources().getColor(R.color.popupBorder));
        }

        switch (v.getId()) {
            case BTN_TAG_IMAGES:
                galleryPager.setVisibility(View.VISIBLE);
                linkOrVideoList.setVisibility(View.GONE);
                break;
            case BTN_TAG_LINKS:
                galleryPager.setVisibility(View.GONE);
                linkOrVideoList.setVisibility(View.VISIBLE);
                // A new adapter is built on every click from the article's link references; the
                // videos case below does the same with video references.
                linkOrVideoList.setAdapter(new LinkAndVideoListAdapter(currentArticle.getArticleLinks()));
                break;
            case BTN_TAG_VIDEOS:
                galleryPager.setVisibility(View.GONE);
                linkOrVideoList.setVisibility(View.VISIBLE);
                linkOrVideoList.setAdapter(new LinkAndVideoListAdapter(currentArticle.getArticleVideos()));
                break;
            // Reached only for views whose id is none of the three button tags; it just logs.
            default:
                Log.i("ArticleContentPopover.onClick", String.format("%s", "Not supported action event id"));

        }
    }


    /**
     * Pages through the article's images, decoding each file when the pager asks for that
     * position.
     */
    private class ImageGalleryAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private final ImageGallery imageGallery;


        private ImageGalleryAdapter(ImageGallery imageGallery) {
            this.imageGallery = imageGallery;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The file is decoded again on every instantiation, and the bitmap is also stored as
            // the view's tag.
            Bitmap bmp = BitmapFactory.decodeFile(imageGallery.getImagePath(position));
            ImageView result = new ImageView(getContext());
            result.setTag(bmp);
            result.setImageBitmap(bmp);
            // The view itself is returned as the page key, which isViewFromObject and destroyItem
            // rely on.
            container.addView(result, 0);

            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the gallery and the tapped position, so the full gallery opens on the
                    // same image, then closes the popover.
                    eventHandler.openImageGallery(imageGallery, position);
                    ArticleContentPopover.this.dismiss();
                }
            });

            return result;
        }

        @Override
        public int getCount() {
            return imageGallery.imageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The key from instantiateItem is the view itself, so a page matches its own view.
            return view .equals(o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Shows link or video references as plain text rows, and each row acts on the type of its own
     * item.
     */
    private class LinkAndVideoListAdapter extends BaseAdapter {
        private final List<ArticleContentReference> linkOrVideoList;
        private final boolean isVideoList;

        private LinkAndVideoListAdapter(List<ArticleContentReference> linkOrVideoList) {
            this.linkOrVideoList = linkOrVideoList;
            // Reads element 0, so the list passed in must not be empty.
            this.isVideoList = (linkOrVideoList.get(0).getType() == ActionType.Video);
        }

        @Override
        public int getCount() {
            return linkOrVideoList.size();
        }

        @Override
        public Object getItem(int position) {
            return linkOrVideoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from each element's hashCode, so two entries may share an id.
            return linkOrVideoList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new TextView on every call; convertView is not reused.
            TextView clickableText = new TextView(getContext());
            // setOnClickListener below makes the view clickable again despite this flag, so each
            // row still reacts to taps.
            clickableText.setFocusable(false);
            clickableText.setClickable(false);
            clickableText.setTextSize(20);
            clickableText.setPadding(20, 5, 10, 5);
            final ArticleContentReference item = (ArticleContentReference) getItem(position);
            clickableText.setText(item.getDescription());
            clickableText.setTextColor(getContext().getResources().getColor(R.color.black));
            clickableText.setGravity(Gravity.LEFT);
            clickableText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Videos go to openVideo through a new BaseItem that only carries the video
                    // url; every other type opens the item's url in the browser.
                    if(item.getType() == ActionType.Video) {
                        BaseItem baseItem = new BaseItem();
                        baseItem.url = item.getVideoUrl();
                        eventHandler.openVideo(baseItem);
                    } else {
                        eventHandler.openBrowser(item.getUrl(), true);
                    }
                    // Closes the popover after either action.
                    ArticleContentPopover.this.dismiss();
                }
            });
            return clickableText;
        }
    }
}
