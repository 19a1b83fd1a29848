/*
 * Shows a dialog for saving an article as a favorite with a user note and a thumbnail preview of
 * its page. onCreate sets up a borderless, transparent window, places it at the bottom in portrait
 * or at the bottom left (shifted to the image button's left edge) otherwise, and pre-fills the
 * text field with the article title. It then builds the preview bitmap through initContent.
 * onClick stores the article, its email HTML, that bitmap and the edited text as a favorite unless
 * cancel was pressed, and closes the dialog in both cases. receivedTinyURL writes the title and a
 * short URL into the text field on the UI thread.
 */
package de.galtevel.neckarquelle.ui.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.persistence.dao.FavoritesDataSource;
import de.galtevel.neckarquelle.classes.persistence.entity.BitmapConstructor;
import de.galtevel.neckarquelle.classes.persistence.entity.FavoritesEntity;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.service.TinyURL;
import de.galtevel.neckarquelle.ui.root.RootActivity;

/**
 * Dialog for storing an article in the favorites
 * 
 */
public class ArticleDialog extends Dialog implements View.OnClickListener, TinyURL.IURLReceiver
{
  /**
   * Owning activity, used for display size, strings, the favorites data source and posting work to
   * the UI thread.
   */
  private RootActivity rootActivity;

  private Article article;

  private EditText editText;

  private ImageView imageButton;

  /**
   * Built once in onCreate through initContent and saved with the favorite in onClick; it stays
   * null until onCreate has run.
   */
  private Bitmap thumb;

  public ArticleDialog(RootActivity rootActivity, ImageView imageButton,
      Article article)
  {
    super(rootActivity);
    this.imageButton = imageButton;
    this.article = article;
    this.rootActivity = rootActivity;
  }

  /**
   * Initialize the thumbnail of the article
   */
  private void initContent(ImageView imgDialog)
  {
    // Works on the article the application context holds as current, not on the article field, and
    // decodes that page's thumbnail file from the document's resource path.
    Document document = P2PApplication.context().getCurrentDocument();
    Article article = P2PApplication.context().getCurrentArticle();
    Page page = document.getPageFromArticle(article);
    Bitmap imageBitmap = BitmapFactory.decodeFile(document.getResourcePath()
        + page.thumbnail);
    
    // position of the article within a page
    Rect bounding = new Rect();
    // Takes the first link whose id matches the article; if none matches, bounding stays an empty
    // Rect at 0,0,0,0.
    for (Page.Link link : page.links)
    {
      if (link.id.equals(article.id))
      {
        bounding = link.getCompleteRect();
        break;
      }
    }
    
    // Factor from the page's width and the decoded bitmap's width, used to map page coordinates
    // onto thumbnail pixels.
    double factor = P2PApplication.context().getCurrentDocument()
        .getPageScaleFactor(page.width, imageBitmap.getWidth());
    
    // calculate the position of the link at the current displayed size of the dialog
    Rect scaled = new Rect();
    // Each edge is multiplied and truncated by the int cast; with factor 0.25, edges 400 and 802
    // become 100 and 200.
    scaled.left = (int) (bounding.left * factor);
    scaled.right = (int) (bounding.right * factor);
    scaled.top = (int) (bounding.top * factor);
    scaled.bottom = (int) (bounding.bottom * factor);
    
    thumb = BitmapConstructor.getFavoritesBitmap(imageBitmap, scaled,
        rootActivity, factor);
    // Frees the decoded page bitmap's pixels; only thumb is kept after this.
    imageBitmap.recycle();

  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Window window = getWindow();

    // Lets the dialog window extend past the usual screen layout limits.
    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    /* Disable title bar */
    window.requestFeature(Window.FEATURE_NO_TITLE);
    /* Set transparent background */
    window.setBackgroundDrawable(getContext().getResources().getDrawable(
        android.R.color.transparent));

    /* Set params */
    WindowManager.LayoutParams params = getWindow().getAttributes();

    /* Set layout */
    setContentView(R.layout.article_dialog_layout);

    /* Get reference to view objects */
    TextView title = (TextView) this.findViewById(R.id.popupTitle);
    Button ok = (Button) this.findViewById(R.id.btnDialogAction);
    // Each button's own resource id is its tag, so onClick can tell the buttons apart by tag.
    ok.setTag(R.id.btnDialogAction);
    Button cancel = (Button) this.findViewById(R.id.btnDialogAbbrechen);
    cancel.setTag(R.id.btnDialogAbbrechen);
    editText = (EditText) this.findViewById(R.id.dialogEdit);
    editText.setEnabled(true);
    ImageView imageView = (ImageView) this.findViewById(R.id.imgDialog);

    // The title is only the starting text; whatever the field holds on OK becomes the favorite's
    // note.
    editText.setText(article.title);
    
    /* Set listener */
    ok.setOnClickListener(this);
    cancel.setOnClickListener(this);

    /* Set position depending on orientation */
    if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT)
    {
      params.gravity = Gravity.BOTTOM;
    }
    else
    {
      // Landscape and square both take this branch: the window sits at the bottom, and x moves it
      // to the image button's left edge.
      params.gravity = Gravity.BOTTOM + Gravity.LEFT;
      params.x = imageButton.getLeft();
    }
    
    title.setText(rootActivity.getString(R.string.merken_title));
    ok.setText(R.string.merken);
    
    // Applied after gravity and x are set, so the window uses the new position.
    this.getWindow().setAttributes(params);
    
    initContent(imageView);
    imageView.setImageBitmap(thumb);

  }

  /**
   * @return Configuration.ORIENTATION_LANDSCAPE / Configuration.ORIENTATION_PORTRAIT /  Configuration.ORIENTATION_SQUARE
   */
  public int getScreenOrientation()
  {
    // Compares display width and height; 800x1280 gives PORTRAIT, 1280x800 gives LANDSCAPE, equal
    // sides give SQUARE.
    Display display = rootActivity.getWindowManager().getDefaultDisplay();
    int orientation;
    if (display.getWidth() == display.getHeight())
    {
      orientation = Configuration.ORIENTATION_SQUARE;
    }
    else
    {
      if (display.getWidth() < display.getHeight())
      {
        orientation = Configuration.ORIENTATION_PORTRAIT;
      }
      else
      {
        orientation = Configuration.ORIENTATION_LANDSCAPE;
      }
    }
    return orientation;
  }

  public void onClick(View v)
  {
    
    // Any view whose tag is not the cancel id counts as OK and saves the favorite.
    if (!v.getTag().equals(R.id.btnDialogAbbrechen))
    {
      FavoritesEntity favorites = new FavoritesEntity(this.article,
          this.article.contents.getEmailHtml());
      favorites.setImageBitmap(thumb);
      favorites.setArticleUsersNote(editText.getText().toString());
      new FavoritesDataSource(rootActivity).createFavorites(favorites);
    }
    // The dialog closes whether or not a favorite was saved.
    this.cancel();
  }

  @Override
  public void receivedTinyURL(final String tinyURL)
  {
    // Views may only be changed on the UI thread, so the update is posted through the activity.
    rootActivity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        editText.setText(article.title + "\n" + tinyURL);
        editText.setEnabled(true);
      }
    });

  }

}
