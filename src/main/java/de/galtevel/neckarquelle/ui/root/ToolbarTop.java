/*
 * Top toolbar with a headline, two center buttons and a SearchView, which passes search activity
 * to the hosting RootActivity. initLayout inflates the center layout, registers this class as
 * listener and gives the views fixed ids, which onClick switches on. Query changes and focus gains
 * show results through presentSearchResult; focus loss, closing, clean and hideSearchBar dismiss
 * them through closeSearchResult. setEventHandler must run before any of these callbacks, since
 * each one reaches the activity through hostActivity. The optional spaceBetweenSearchView spacer
 * is hidden while searching and shown otherwise.
 */
package de.galtevel.neckarquelle.ui.root;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.ui.base.AbstractToolbar;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;
import de.galtevel.neckarquelle.ui.dialog.PopupDialog;

public class ToolbarTop extends AbstractToolbar implements IToolbarTop, View.OnClickListener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnFocusChangeListener
{

    private ImageButton btnBack;
    private Button btnContent;
    private Button btnNews;
    private TextView centerText;
    private EditText searchControl;
    private SearchView searchView;
    private int btn_search_view_id;

    /**
     * Kept so showNews can dismiss an open news popup before creating another, so this toolbar
     * shows at most one at a time.
     */
    private PopupDialog newsPopup = null;

    private RootActivity hostActivity;

    public ToolbarTop(Context ctx)
    {
        super(ctx);
    }

    public ToolbarTop(Context ctx, AttributeSet as)
    {
        super(ctx, as);
    }

    public ToolbarTop(Context ctx, AttributeSet as, int defStyle)
    {
        super(ctx, as, defStyle);
    }

    @Override
    protected void initLayout()
    {

        super.initLayout();

        setBackgroundResource(R.drawable.tool_bar_top);

        // Inflated with a null parent and then added, so layout parameters on the root of
        // center_layout are not applied from XML.
        LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.center_layout, null);
        centerContainer.addView(ll);

        centerText = (TextView) ll.findViewById(R.id.txtToolbarTopHeadline);

        btnContent = (Button) ll.findViewById(R.id.btnToolbarTopInhalt);
        // The resource ids are replaced by the fixed values that onClick switches on, so after
        // this the buttons can no longer be found by their original ids.
        btnContent.setId(111);
        btnContent.setOnClickListener(this);

        btnNews = (Button) ll.findViewById(R.id.btnToolbarTopAktuelles);
        btnNews.setId(112);
        btnNews.setOnClickListener(this);

        searchView = (SearchView) findViewById(R.id.searchView);
        //Set this to TRUE, to show whole searchView after click on Icon
        searchView.setIconifiedByDefault(true);

        // Focus starts on the news button rather than the search field.
        btnNews.setFocusableInTouchMode(true);
        btnNews.requestFocus();

        // The SearchView's internal text field is found through its framework id name so the typed
        // text can be colored white.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(id);
        textView.setTextColor(Color.WHITE);

        searchView.setId(113);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);
        // Tapping the search icon reaches onClick with id 113, which shows results again for any
        // query still in the field.
        searchView.setOnSearchClickListener(this);
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {

        // Gaining focus hides the spacer and shows results again for a visible, non-empty query;
        // losing focus shows the spacer and runs onClose, which dismisses the popup.
        if (hasFocus)
        {
            if (findViewById(R.id.spaceBetweenSearchView) != null)
            {
                findViewById(R.id.spaceBetweenSearchView).setVisibility(View.GONE);
            }
            if (searchView.getQuery().length() > 0 && searchView.isShown())
            {
                hostActivity.presentSearchResult(searchView.getQuery().toString());
            }
        }
        else
        {
            if (findViewById(R.id.spaceBetweenSearchView) != null)
            {
                findViewById(R.id.spaceBetweenSearchView).setVisibility(View.VISIBLE);
            }
            onClose();
        }
    }

    @Override
    public boolean onClose()
    {
        Log.i("ToolbarTop.onClose", "search closed");
        hostActivity.closeSearchResult();

        if (findViewById(R.id.spaceBetweenSearchView) != null)
        {
            findViewById(R.id.spaceBetweenSearchView).setVisibility(View.VISIBLE);
        }
        // Returning false lets the SearchView do its default close, clearing the text and
        // collapsing to the icon.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s)
    {
        Log.i("ToolbarTop.onQueryTextChange", "Query = " + s);

        // Only a visible search view drives the popup; an empty string here makes
        // presentSearchResult dismiss it.
        if (searchView.isShown())
        {
            hostActivity.presentSearchResult(s);
        }
        if (findViewById(R.id.spaceBetweenSearchView) != null)
        {
            findViewById(R.id.spaceBetweenSearchView).setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s)
    {
        Log.i("ToolbarTop..onQueryTextSubmit", "Query = " + s + " : submitted");

        // Returning false lets the SearchView perform its default submit action; results already
        // follow each text change.
        return false;

    }

    /**
     * Hides the headline and both buttons but leaves the search view as it is, and gives the
     * portrait spacer, when present, a fixed 250 pixel left padding.
     */
    public void clean()
    {
        hostActivity.closeSearchResult();

        btnContent.setVisibility(View.GONE);
        btnNews.setVisibility(View.GONE);
        centerText.setVisibility(View.GONE);
        if (findViewById(R.id.portraitSpace) != null)
        {
            findViewById(R.id.portraitSpace).setPadding(250, 0, 0, 0);
        }

    }

    public void showCenterText(String txt)
    {
        btnContent.setVisibility(View.GONE);
        btnNews.setVisibility(View.GONE);
        // Unlike clean, this also hides the search view, leaving only the headline.
        searchView.setVisibility(View.GONE);
        centerText.setVisibility(View.VISIBLE);
        centerText.setText(txt);
    }

    public void showButtonAktuelles()
    {
        btnNews.setVisibility(View.VISIBLE);
        centerText.setVisibility(View.GONE);
    }

    public void showButtonInhalt()
    {
        btnContent.setVisibility(View.VISIBLE);
        centerText.setVisibility(View.GONE);
    }

    @Override
    public void showSearchBar()
    {
        // centerText is left unchanged here, while hideSearchBar makes it visible.
        searchView.setVisibility(View.VISIBLE);
        if (findViewById(R.id.spaceBetweenSearchView) != null)
        {
            findViewById(R.id.spaceBetweenSearchView).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setEventHandler(RootActivity activity)
    {
        hostActivity = activity;
    }

    @Override
    public void hideSearchBar()
    {
        searchView.setVisibility(View.GONE);
        centerText.setVisibility(View.VISIBLE);
        hostActivity.closeSearchResult();
    }

    public void showNews()
    {
        if (newsPopup != null && newsPopup.isShowing())
        {
            newsPopup.dismiss();
        }

        // The feed list is read from the application context each time, so a new popup shows the
        // current list.
        newsPopup = new PopupDialog(hostActivity, P2PApplication
                .context().getNewsFeedList(), PopupDialog.PopupDialogType.NEWS);
        newsPopup.show();
    }

    @Override
    public void onClick(View v)
    {
        Log.i("ToolbarTop.onClick", String.format("Show Dialog"));

        switch (v.getId())
        {
            case 111:
                // Inhalt -> Toc anzeige
                new PopupDialog(hostActivity,
                        P2PApplication.context().getCurrentDocument()
                                .getSections(), PopupDialog.PopupDialogType.CONTENT).show();
                break;

            case 112:
                showNews();
                break;

            case 113:
                if (searchView.getQuery().length() > 0 && searchView.isShown())
                {
                    hostActivity.presentSearchResult(searchView.getQuery().toString());
                }
                break;
            default:
                Log.i("ToolbarTop.onClick", String.format("Unknown button id: %d", v.getId()));
                break;
        }
    }

    public void hide()
    {
        setVisibility(View.GONE);
        this.postInvalidate();
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
    }

}
