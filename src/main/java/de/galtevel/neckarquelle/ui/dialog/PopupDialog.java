/*
 * Shows a popup at the top of the screen that lists news feeds or table-of-contents sections,
 * depending on its type. The constructor copies the items and puts one EmptyRssEntry in place of
 * an empty collection. onCreate builds the header, a back button, a ViewFlipper and the first
 * list, backed by PopupListAdapter. Tapping a news feed marks it seen, opens its link and closes
 * the popup. Tapping a section that has articles slides to a second page listing them through
 * PopoverDetailListAdapter. That page is created on first use and refilled on later taps. The back
 * button slides back and restores the title. Tapping an article row opens the article through the
 * activity and closes the popup.
 */
package de.galtevel.neckarquelle.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.DialogItem;
import de.galtevel.neckarquelle.classes.xml.entity.EmptyRssEntry;
import de.galtevel.neckarquelle.classes.xml.entity.RssFeed;
import de.galtevel.neckarquelle.classes.xml.entity.Section;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Dialog used to show the Pupup screens from the Table of Content and 
 * News functionality.
 * The item collection is shown a simple ListView.
 * In the TableOfContent scenario an additional Details dialog might be displayed
 * of an item is selected.
 */
public class PopupDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener
{
  /**
   * Backs the first page; created in onCreate and read by position in onItemClick.
   */
  private PopupListAdapter adapter;
  
  /**
   * Activity that receives item actions: seen-state lookup and storage, opening URLs and opening
   * articles.
   */
  private final RootActivity eventHandler;

  /**
   * Private copy of the items; after the constructor it always holds at least one entry.
   */
  private final List<DialogItem> collection;
  
  /**
   * Chooses the title, the row styling and what a tap on a row does.
   */
  private final PopupDialogType type;
  
  private FrameLayout popoverRoot;
  
  private ViewFlipper viewFlipper;
  
  private TextView header;
  
  /**
   * Null until the first tap on a section with articles; then it is inflated, added to the flipper
   * once and reused.
   */
  private LinearLayout detailsView;
  
  private Button btnBack;
  
  /**
   * Created together with detailsView; later taps only swap its section through updateCollection.
   */
  private PopoverDetailListAdapter listAdapter;
  
  
  /**
   * Each constant carries the string resource shown in the header while the first page is visible.
   */
  public enum PopupDialogType {
    
    NEWS(R.string.aktuelles),
    CONTENT(R.string.inhalt);
    
    final int title;
    
    private PopupDialogType( int title ) {
      this.title = title;
    }
    
  }
  
  /**
   * Handles only the back button: it slides right to the previous flipper child, hides the button
   * again and puts the type's title back in the header.
   */
  public void onClick(View view) {
    viewFlipper.setInAnimation( AnimationUtils.loadAnimation( getContext(), R.anim.push_right_in ) );
    viewFlipper.setOutAnimation( AnimationUtils.loadAnimation( getContext(), R.anim.push_right_out ) );
    viewFlipper.showPrevious();
    btnBack.setVisibility( View.GONE );
    header.setText( type.title );
  }

/**
 * Use this constructor to display the Popup with a collection of 
 * items like an RssFeed or a Section.
 */
  
  public PopupDialog(RootActivity eventHandler, Collection<? extends DialogItem> collection, PopupDialogType type)
  {
    super(eventHandler);
    // The ArrayList copy means adding the placeholder never changes the caller's collection.
    this.collection = new ArrayList<DialogItem>( collection ) ;
    // An empty input yields a single placeholder row, so the list never shows blank.
    if (collection.isEmpty()){
      this.collection.add(new EmptyRssEntry(getContext()));   
    }
    this.eventHandler=eventHandler;
    this.type=type;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Window window = this.getWindow();
    // No layout limits, no title bar and top gravity; the title feature is requested before
    // setContentView, which Android requires.
    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    window.requestFeature(Window.FEATURE_NO_TITLE);
    window.setGravity(Gravity.TOP);

    /* Set transparent background */
    window.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));

    // Replaces the drawable set just before it, so the final background is a transparent
    // ColorDrawable.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    /* Set layout */
    setContentView(R.layout.popup_layout);

    popoverRoot = (FrameLayout) this.findViewById(R.id.popoverRoot);
    header = (TextView) this.findViewById(R.id.popupTitle);
    header.setText( type.title );
    header.setTypeface(Typeface.DEFAULT_BOLD);
    btnBack = ( Button )this.findViewById(R.id.btnBack);
    btnBack.setOnClickListener(this);
    // The details page is appended to this flipper in onItemClick and reached with showNext.
    viewFlipper = ( ViewFlipper )this.findViewById( R.id.details );
    
    /* Get reference to listView */
    ListView listView = (ListView) this.findViewById(R.id.popupList);
    adapter = new PopupListAdapter();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    /* Set background, etc */
    listView.setSelector(R.drawable.side_bar_selector);
    listView.setDrawSelectorOnTop(true);
    listView.setVerticalScrollBarEnabled(false);
    listView.setHorizontalScrollBarEnabled(false);
  }


private class PopupListAdapter extends BaseAdapter
{
  @Override
  public int getCount()
  {
    // Never zero, because the constructor adds a placeholder for empty input.
    return collection.size();
  }

  @Override
  public DialogItem getItem(int i)
  {
    return collection.get(i );
  }

  @Override
  public long getItemId(int i)
  {
    return collection.get( i ).getItemID();
  }

  @Override
  public View getView(int pos, View view, ViewGroup viewGroup)
  {
    // A new row is built on every call; the recycled view argument is not reused.
    DialogItem dialogItem = getItem(pos);

    LinearLayout ll = new LinearLayout(getContext());
    ll.setOrientation(LinearLayout.VERTICAL);
    ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    // Only RssFeed items can be marked seen; every other item type is drawn as unseen.
    boolean seen = false ;
    if ( dialogItem instanceof RssFeed ) {
        seen = eventHandler.isFeedSeen( ( RssFeed )dialogItem );
    }
    
    TextView textViewTitle = new TextView(getContext());
    textViewTitle.setFocusable( false );
    textViewTitle.setClickable( false );
    textViewTitle.setTextSize(20);
    textViewTitle.setPadding(20, 5, 10, 5);
    textViewTitle.setText(dialogItem.getLabelText());
    textViewTitle.setTextColor( getContext().getResources().getColor( R.color.black ) );
    textViewTitle.setGravity(Gravity.LEFT);

    LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Table-of-contents rows get 10 px vertical margins; news rows get smaller text and a minimum
    // height of 80.
    if ( type == PopupDialogType.CONTENT ) 
    {
        textViewLayoutParams.setMargins(0, 10, 0, 10);
        
    } else if ( type == PopupDialogType.NEWS ) {
        textViewTitle.setTextSize(15);
        ll.setMinimumHeight(80);
    }
    
    textViewTitle.setLayoutParams(textViewLayoutParams);
    // Seen feeds get the seen colour for the title, and below for the description, instead of
    // black or the normal description colour.
    if ( seen ) {
        textViewTitle.setTextColor( getContext().getResources().getColor(R.color.popupTextColorSeen ) );
    }
    /* Add the Views to the layout */
    ll.addView(textViewTitle);

    /* If we have a description add it to the layout as well */
    if (dialogItem.getLabelDescription() != null)
    {
        // A second, smaller line is added only when the item has a non-null description.
        TextView textViewDesc = new TextView(getContext());
        textViewDesc.setTextSize(12);
        textViewDesc.setPadding(20, 0, 20, 10);
        textViewDesc.setText(dialogItem.getLabelDescription());
        textViewDesc.setTextColor(getContext().getResources().getColor(R.color.sideBarBackground1));
        textViewDesc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if ( seen ) {
            textViewDesc.setTextColor( getContext().getResources().getColor(R.color.popupTextColorSeen ) );
        }
        ll.addView(textViewDesc);
    }
    
    // Sections without articles are greyed like seen items; onItemClick also ignores taps on them.
    if ( dialogItem instanceof Section && ((Section)dialogItem).getArticles().size()==0) {
        textViewTitle.setTextColor( getContext().getResources().getColor(R.color.popupTextColorSeen ) ); 
    }
    return ll;
  }
}

private class PopoverDetailListAdapter extends ArrayAdapter<Article> {
    
    /**
     * Both fields are replaced in updateCollection when the reused page shows another section.
     */
    Section selectedSection;
    
    List<Article> sectionArticles;
    
    public PopoverDetailListAdapter ( Section selectedSection ) {
        // Resource id 0 is passed because getView builds every row itself; the count and the items
        // come from sectionArticles, not from the ArrayAdapter's own list.
        super( PopupDialog.this.getContext(), 0 );
        this.selectedSection = selectedSection;
        
        sectionArticles = selectedSection.getArticles(); 
        Log.i( "PopupDialog.onItemClick", String.format( "Select: %s with %d articles ", selectedSection.getName(), sectionArticles.size() ) );       
    }
    
    @Override
    public int getCount()
    {
        return sectionArticles.size();
    }

    @Override
    public Article getItem(int i)
    {
        return sectionArticles.get(i );
    }

    @Override
    public long getItemId(int i)
    {
        // The article's hashCode serves as the row id.
        return sectionArticles.get( i ).hashCode();
    }

  @Override
  public View getView(int pos, View view, ViewGroup viewGroup)
  {
    
    final Article item = getItem(pos);

    final LinearLayout ll = new LinearLayout(getContext());
    ll.setOrientation(LinearLayout.HORIZONTAL);
    // Each row is 100 px high, matching the title column's height and the thumbnail's maximum
    // height.
    ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100));
    
    final TextView textViewTitle = new TextView(getContext());
    textViewTitle.setFocusable( false );
    textViewTitle.setClickable( false );
    textViewTitle.setTextSize(20);
    textViewTitle.setPadding(20, 5, 10, 0);
    textViewTitle.setText(item.title);
    textViewTitle.setTextColor( getContext().getResources().getColor( R.color.black ) );
    textViewTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    textViewTitle.setMaxLines( 2 ); 

    LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, 100);
        
    // Tapping anywhere on the row opens the article through the activity and then closes the whole
    // popup.
    ll.setOnClickListener( new View.OnClickListener()
    {  
        public void onClick(View view) {
          eventHandler.openArticle( item );
          PopupDialog.this.dismiss();
        } 
    }  );
    
    final ImageView imageViewThumbnail = new ImageView( getContext() );
    imageViewThumbnail.setBackgroundColor( Color.WHITE );
    imageViewThumbnail.setImageBitmap( item.getThumb() );
    imageViewThumbnail.setAdjustViewBounds( true );
    // The thumbnail column is 80 px wide; adjustViewBounds with a max of 80x100 keeps the image's
    // aspect ratio within that box.
    LinearLayout.LayoutParams imgOptions = new LinearLayout.LayoutParams( 80, LinearLayout.LayoutParams.WRAP_CONTENT);
    
    imageViewThumbnail.setMaxHeight( 100 );
    imageViewThumbnail.setMaxWidth( 80 );
    imgOptions.setMargins(10, 10, 0, 10);

    final TextView textViewDesc = new TextView(getContext());
    textViewDesc.setTextSize(12);
    textViewDesc.setPadding(20, 0, 20, 10);
    textViewDesc.setText(item.abstractText);
    textViewDesc.setTextColor(getContext().getResources().getColor(R.color.grey));
    textViewDesc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    
     // Set the two TextView inside a LinearLayout
     LinearLayout linLayout = new LinearLayout(getContext());
     linLayout.setOrientation( LinearLayout.VERTICAL  );
     linLayout.addView( textViewTitle );
     linLayout.addView( textViewDesc );
     
     // add LinearLayout and the imageView to the main LinearLayout of this row
     ll.addView(imageViewThumbnail, imgOptions   );
     ll.addView(linLayout , textViewLayoutParams );
    
     // limit the description to two lines once the title wraps to two lines; the timer's thread
     // ends after its one run
     final Timer timer = new Timer();
     // The 200 ms delay gives the title time to be laid out; before layout, getLineCount returns
     // 0. The check runs on the Timer's thread, so the view change is posted to the UI thread.
     timer.schedule( new TimerTask() {  
         @Override
         public void run() {
             eventHandler.runOnUiThread( new Runnable() {  
                 public void run() { 
                     if ( textViewTitle.getLineCount() == 2) {
                         textViewDesc.setMaxLines( 2 );
                     } 
                 }
             });
             timer.cancel();
         }
     }, 200L );

    return ll;
  }
  
  /**
   * Points the reused details page at another section and tells the list to redraw with its
   * articles.
   */
  public void updateCollection( Section selectedSection ) {
      this.selectedSection = selectedSection;
      sectionArticles = selectedSection.getArticles();
      this.notifyDataSetChanged();
  }
}





  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
      // The tapped item is looked up by position in the first-page adapter.
      DialogItem dialogItem = adapter.getItem(position);
      switch( type ) {
      case NEWS :
          // A tap on a news row that is not an RssFeed does nothing and leaves the popup open.
          if (dialogItem instanceof RssFeed){ 
              // The feed is stored as seen before its link opens, so it is drawn in the seen
              // colour when listed again.
              eventHandler.storeSeenRssFeed( (RssFeed )dialogItem );
              eventHandler.openURL(( (RssFeed )dialogItem ).link);
              this.dismiss();
          }
          break;
      case CONTENT :
          if ( dialogItem instanceof Section ) {
              
              viewFlipper.clearAnimation();
              Section section = ( Section )dialogItem; 
              // Empty sections stop here: no page change and no back button.
              if ( section.getArticles().size() == 0 ) {
                  return;
              }
              // On the first tap, the details layout is inflated, given its adapter and added to
              // the flipper; after that, only the adapter's section changes.
              if ( detailsView == null ) {
                  detailsView =  ( LinearLayout )getLayoutInflater().inflate( R.layout.inhalt_popover_details,  null );
                  ListView listView = ( ListView )detailsView.findViewById(R.id.popupList);
                  listAdapter = new PopoverDetailListAdapter( section );
                  listView.setAdapter( listAdapter );
                  viewFlipper.addView( detailsView );
                  viewFlipper.postInvalidate();
                  viewFlipper.invalidate();
              } else {
                  listAdapter.updateCollection( section );
              }
              viewFlipper.setInAnimation( AnimationUtils.loadAnimation( getContext(), R.anim.push_left_in ) );
              viewFlipper.setOutAnimation( AnimationUtils.loadAnimation( getContext(), R.anim.push_left_out ) );
              // Slides left to the details page; the back button's onClick reverses this.
              viewFlipper.showNext();
              btnBack.setVisibility( View.VISIBLE );
              // While the details page shows, the header shows the section's label instead of the
              // type's title.
              header.setText( dialogItem.getLabelText() );
              
          }
          
      default :      
      break;
      }
  }

}
