/*
 * Hosts one fragment in the stage container and switches screens by replacing that fragment. The
 * previous and current fragments are recorded in P2PApplication's static slots. onCreate looks up
 * the top toolbar, bottom toolbar and search popup, and gives the top bar and popup this activity
 * as their event handler. Fragments get this activity and both toolbars before they appear. Open
 * methods first store the item to show in P2PApplication.context() and then replace the fragment.
 * In-app purchases reach loadIAPContent and are reported to the backend, whose reply tells the
 * kiosk fragment which issue to load.
 */
package de.galtevel.neckarquelle.ui.root;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import de.galtevel.module.iap.Purchase;
import de.galtevel.module.iap.impl.IAPProduct;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.backend.BackendConnection;
import de.galtevel.neckarquelle.classes.backend.PostValues;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.BaseItem;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.classes.xml.parser.XMLDocumentParser;
import de.galtevel.neckarquelle.ui.article.ArticleFragment;
import de.galtevel.neckarquelle.ui.base.AbstractBaseActivity;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;
import de.galtevel.neckarquelle.ui.browser.BrowserFragment;
import de.galtevel.neckarquelle.ui.categories.CategoriesFragment;
import de.galtevel.neckarquelle.ui.favorites.FavoritesActivity;
import de.galtevel.neckarquelle.ui.imagegallery.ImageGallery;
import de.galtevel.neckarquelle.ui.imagegallery.ImageGalleryFragment;
import de.galtevel.neckarquelle.ui.kiosk.KioskFragment;
import de.galtevel.neckarquelle.ui.media.video.FullScreenVideoFragment;
import de.galtevel.neckarquelle.ui.page.PageViewController;
import de.galtevel.neckarquelle.ui.search.SearchResult;

import java.io.File;
import java.io.FileInputStream;
import java.util.Set;

public class RootActivity extends AbstractBaseActivity
{

    /**
     * Boolean intent extra; when it is true on the launch intent or on a later one, handleStart
     * opens the news popup in the top toolbar.
     */
    public static final String EXTRA_SHOW_RSS = "showRssFeed";

    private ImageView logo;

    private IToolbarTop topBar;
    private IToolbarBottom bottomBar;
    /**
     * Package-visible, and replaced with a fresh transaction before every remove or replace in
     * this class, because a committed transaction cannot be committed again.
     */
    FragmentTransaction fragmentTransaction;
    /**
     * Kept from onCreate so onResume can tell a fresh start (null) from a recreation, where the
     * fragment manager restores the stage itself.
     */
    private Bundle savedInstanceState;
    private SearchResult searchResult;

    /**
     * Passed to provideContentPaymentTransaction; when the backend answers and the kiosk is the
     * current fragment, it forwards the "produktkennung" post value so the kiosk loads that issue,
     * and with any other current fragment the response is only logged.
     */
    BackendConnection.IBackendResponseReceiver receiver = new BackendConnection.IBackendResponseReceiver()
    {
        @Override
        public void backendResponseData(String action, String data, PostValues postData)
        {

            Log.i("RootActivity.backendResponseData", String.format("%s", action));

            AbstractBaseFragment currentFragment = P2PApplication.getCurrentFragment();
            if (currentFragment != null)
            {
                if (currentFragment instanceof KioskFragment)
                {
                    KioskFragment currKioskFragment = (KioskFragment) currentFragment;
                    currKioskFragment.loadIssueWithProductIdentification(postData.getPostValue
                            ("produktkennung"));
                }
            }
        }
    };

    /**
     * Set true in onPause and false in onStop, so onResume skips replacing and toolbar setup only
     * when resuming from a pause that never reached a stop.
     */
    private boolean isPause = false;


    /**
     * Throws UnsupportedOperationException instead of returning null, so callers such as the
     * memory log in onCreate can use the result directly.
     */
    public static ActivityManager getActivityManager(Context c)
    {
        ActivityManager ret = (ActivityManager) c.getSystemService(ACTIVITY_SERVICE);
        if (ret == null)
        {
            throw new UnsupportedOperationException("Could not retrieve ActivityManager");
        }
        return ret;
    }

    @Override
    protected void setWaitScreen(boolean show)
    {

        View progressview = findViewById(R.id.progressView);
        // GONE rather than INVISIBLE, so the hidden progress view takes no layout space.
        progressview.setVisibility((show) ? View.VISIBLE : View.GONE);

    }


    @Override
    protected void productSetAvailable(Set<IAPProduct> products)
    {
        Log.i("RootActivity.productSetAvailable", String.format("IAP response products: %s ", products));
    }

    public void onIssuePurchase(String prodId, String transactionID)
    {
        buyProductAction(prodId, transactionID);
    }

    @Override
    public void closeSearchResult()
    {
        searchResult.popupDismiss();
    }

    @Override
    public void presentSearchResult(String str)
    {
        // An empty query dismisses the popup, so deleting all typed text hides the results;
        // otherwise the popup is shown if needed and filtered for the new query.
        if (str.length() < 1)
        {
            searchResult.popupDismiss();
        }
        else
        {
            if (!searchResult.isPopupShowing())
            {
                searchResult.popupShow();
            }
            searchResult.updateForQuery(str);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        setContentView(R.layout.activity_root);
        logo = (ImageView) findViewById(R.id.logo);
        Log.i("RootActivity.onCreate", "Stage: " + findViewById(R.id.stage).toString());

        topBar = (IToolbarTop) findViewById(R.id.toolBarTop);
        topBar.setEventHandler(this);

        bottomBar = (IToolbarBottom) findViewById(R.id.toolBarBottom);

        fragmentTransaction = getFragmentManager().beginTransaction();

        // A current fragment held statically in P2PApplication can outlive an earlier instance of
        // this activity, so it is handed this instance.
        if (P2PApplication.getCurrentFragment() != null)
        {
            P2PApplication.getCurrentFragment().assignRootActivity(this);
        }

        Log
                .i("RootActivity.onCreate", String
                        .format("RAM %d", RootActivity.getActivityManager(this).getLargeMemoryClass()));

        searchResult = (SearchResult) findViewById(R.id.searchResultLayout);
        searchResult.setEventHandler(this);
        // The popup starts dismissed and appears only once presentSearchResult gets a non-empty
        // query.
        searchResult.popupDismiss();

        // The same check runs from onNewIntent, so the news extra works on first launch and when
        // the running activity receives a new intent.
        handleStart(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent)
    {

        super.onNewIntent(intent);

        // getIntent() still returns the launch intent here because setIntent is not called, so the
        // new intent is passed in directly.
        handleStart(intent);

    }

    private void handleStart(Intent intent)
    {

        if (intent.getBooleanExtra(EXTRA_SHOW_RSS, false))
        {
            topBar.showNews();
        }

    }

    @Override
    protected void loadIAPContent(Purchase purchase)
    {

        // find the kiosk issue of the purchase and report the payment transaction to the backend

        AbstractBaseFragment currentFragment = P2PApplication.getCurrentFragment();
        // The purchase's developer payload is used as the kiosk issue key. The payment is reported
        // to the backend only when the kiosk is the current fragment and knows that issue; every
        // other case is just logged as an error.
        if (currentFragment != null && currentFragment instanceof KioskFragment)
        {
            KioskFragment currKioskFragment = (KioskFragment) currentFragment;
            KioskIssue kioskIssue = currKioskFragment.getKioskIssue(purchase.getDeveloperPayload());
            if (kioskIssue != null)
            {
                BackendConnection backendConnection = new BackendConnection();
                backendConnection.provideContentPaymentTransaction(purchase, kioskIssue, receiver);
            }
            else
            {
                Log
                        .e("RootActivity.loadIAPContent", String
                                .format("%s", "Die Issue mit der Produckt Kennung:" + purchase
                                        .getDeveloperPayload() + " konnte nicht gefunden werden."));
            }

        }
        else
        {
            Log
                    .e("RootActivity.loadIAPContent", String
                            .format("%s", "Kisokt fragment konnte nicht gefunden werden"));
        }


    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i("RootActivity.onResume", String.format("%s", "Resume to activity"));
        // When no current fragment is recorded, the fragment now held by the stage container is
        // taken as current.
        if (P2PApplication.getCurrentFragment() == null)
        {
            P2PApplication
                    .setCurrentFragment((AbstractBaseFragment) getFragmentManager()
                            .findFragmentById(R.id.stage));
        }

        if (isPause == false)
        {
            if (savedInstanceState == null)
            {
                // On a fresh start the current fragment is committed to the stage through
                // replaceFragment, which also records it as the last fragment.
                replaceFragment(P2PApplication.getCurrentFragment());
            }
            // Runs on first start and on every resume after a stop, so the fragment's toolbar
            // setup is reapplied after returning to the app.
            if (topBar != null && bottomBar != null)
            {
                P2PApplication.getCurrentFragment().assignToolbars(topBar, bottomBar);
                P2PApplication.getCurrentFragment().configToolbars(topBar, bottomBar);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstance)
    {
        super.onSaveInstanceState(savedInstance);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_root, menu);
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The current fragment handles back first through actionBack. Only when it returns
            // true and is the kiosk does the key go on to the default handling; every other case
            // consumes it, so for example an article whose actionBack returns true keeps the
            // activity open.
            AbstractBaseFragment fragment = P2PApplication.getCurrentFragment();
            if (fragment.actionBack())
            {
                // Matched by simple class name, ignoring case, not by instanceof, so a subclass
                // with another name does not pass.
                if (fragment.getClass().getSimpleName().equalsIgnoreCase("KioskFragment"))
                {

                    return super.onKeyDown(keyCode, event);
                }
                else
                {
                    return true;
                }
            }
            else
            {
                return true;
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records the current fragment as last and then empties the stage, but leaves P2PApplication's
     * current pointer unchanged. commitAllowingStateLoss lets this run after state is saved,
     * though the removal is then not kept if the activity is restored.
     */
    public void removeCurrentFragment()
    {
        // Set the last open Fragment with the Actual one to be able to go backwards
        P2PApplication.setLastFragment(P2PApplication.getCurrentFragment());

        // empty the container
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.remove(P2PApplication.getCurrentFragment());
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Records the current fragment as last, prepares the new fragment with this activity and both
     * toolbars, and commits a replace in the stage before storing the new fragment as current. A
     * null argument only updates the last-fragment slot. commit() throws IllegalStateException if
     * called after onSaveInstanceState.
     */
    public void replaceFragment(AbstractBaseFragment fragment)
    {
        Log.i("RootActivity.replaceFragment", String.format("%s", fragment));

        // Set the last open Fragment with the Actual one to be able to go backwards
        P2PApplication.setLastFragment(P2PApplication.getCurrentFragment());
        if (fragment != null)
        {
            fragment.assignRootActivity(this);
            // TODO: this might be not necessary!
            fragment.assignToolbars(topBar, bottomBar);

            // Every screen change shows the search bar again; a fragment that should not show it
            // has to hide it itself.
            topBar.showSearchBar();

            Log.i("RootActivity.replaceFragment", String.format("fragmentTransaction %s", fragmentTransaction));

            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.stage, fragment);
            fragmentTransaction.commit();
            // Store the actual fragment for later
            P2PApplication.setCurrentFragment(fragment);
        }
    }

    public void openCategories()
    {
        replaceFragment(CategoriesFragment.INSTANCE());
    }

    /**
     * Opens an issue by parsing its output XML from the file system. The articles are fed to the
     * search popup before the version check, so a rejected issue still leaves them loaded. A
     * missing file shows a toast; version 1.9 shows an alert and stops; version 2.0 or higher
     * opens the categories.
     */
    public void openCategories(String id)
    {

        Log.i("RootActivity.openCategories", String.format("ID: %s", id));

        FileInputStream fis = FileSystem.fileSystem().getOutputXMLInputStreamFromIssue(id);

        if (fis != null)
        {
            Document document = XMLDocumentParser.parseXMLDocument(this, fis, id);

            searchResult.initWithArticles(document.articles);

            if (isDebugEnabled())
            {
                // Only in debug mode is the parsed document dumped into a long toast.
                Toast.makeText(this, document.toString(), Toast.LENGTH_LONG).show();
            }

            if (document.getVersion() < 2.0f)
            {
                showAlertWithMessage(String.format("Ausgabe ist nicht kompatibel"));
                return;
            }

            openCategories();
        }
        else
        {
            Toast.makeText(RootActivity.this,
                    getResources().getString(R.string.noOutputXML), Toast.LENGTH_SHORT).show();
        }

    }

    public void openFavorites()
    {

        // The new screen is given the current fragment as its last fragment; replaceFragment then
        // records the same fragment in P2PApplication.
        FavoritesActivity fragment = new FavoritesActivity();
        fragment.setLastFragment(P2PApplication.getCurrentFragment());

        replaceFragment(fragment);
    }

    public void openKiosk()
    {
        KioskFragment fragment = KioskFragment.getInstance();
        replaceFragment(fragment);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The stage container is read back as the current fragment, so P2PApplication matches what
        // is actually shown; after removeCurrentFragment the stage is empty and current becomes
        // null.
        isPause = true;

        // Update the current Fragment and put at as an Actual one
        P2PApplication.setCurrentFragment((AbstractBaseFragment) getFragmentManager().findFragmentById(R.id.stage));
        // Dismissed here so the search popup does not remain open over another activity.
        closeSearchResult();

        Log.i("RootActivity.onPause", String.format("%s", "nothing to do"));

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.i("RootActivity.onStop", String.format("%s", ""));
        closeSearchResult();
        // Cleared so that the next onResume, after a restart, re-commits the fragment and
        // reapplies its toolbar setup.
        isPause = false;
    }

    //
    // Application Stage Actions
    //

    public void openPage(Page page)
    {
        // PageViewController receives no arguments; the page reaches it only through the
        // application context, so it must be set before the fragment is created.
        P2PApplication.context().setCurrentPage(page);
        replaceFragment(new PageViewController());
    }

    public void openArticle(Article article)
    {
        P2PApplication.context().setCurrentArticle(article);
        replaceFragment(new ArticleFragment());
    }

    public void openImageGallery(ImageGallery imageGallery)
    {
        openImageGallery(imageGallery, -1);
    }

    public void openImageGallery(ImageGallery imageGallery, int idx)
    {
        P2PApplication.context().setCurrentImageGallery(imageGallery);
        replaceFragment(new ImageGalleryFragment(idx));
    }

    public void openURL(String urlString)
    {

        Log.i("RootActivity.openURL", String.format("not implemented yet."));

        // Unlike openBrowser, this never uses the in-app browser and does not store the URL in the
        // application context; startActivity throws ActivityNotFoundException if no app handles
        // the URI.
        Uri urlToOpen = Uri.parse(urlString);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlToOpen);
        startActivity(browserIntent);

    }

    public void openVideo(BaseItem item)
    {
        Document document = P2PApplication.context().getCurrentDocument();
        // The path is a plain concatenation, so the resource path must end with a separator or the
        // item url must start with one, e.g. "/data/issue/" + "clip.mp4".
        FullScreenVideoFragment videoFragment = new FullScreenVideoFragment(document.getResourcePath() + item.url);
        videoFragment.setLastFragment(P2PApplication.getCurrentFragment());
        replaceFragment(videoFragment);
    }

    /**
     * From an article, the URL opens inside the app in BrowserFragment with ARG_IS_FROM_ARTICLE set.
     * Otherwise an external app gets it via ACTION_VIEW, and startActivity throws
     * ActivityNotFoundException if nothing handles it.
     */
    public void openBrowser(String urlString, boolean fromArticle)
    {
        // Stored in both branches, even when the URL is handed to an external app.
        P2PApplication.context().setCurrentBrowserURL(urlString);
        if (fromArticle)
        {
            BrowserFragment browserFragment = new BrowserFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(BrowserFragment.ARG_IS_FROM_ARTICLE, fromArticle);
            browserFragment.setArguments(bundle);
            replaceFragment(browserFragment);
        }
        else
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(urlString));
            startActivity(browserIntent);
        }
    }

    public void showLogo()
    {
        logo.setVisibility(View.VISIBLE);
    }

    public void disableLogo()
    {
        // INVISIBLE rather than GONE, so the logo keeps its space and the layout does not shift.
        logo.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds an ACTION_SEND intent with the subject and HTML text converted to styled text. When
     * imagepart names a file, the file is attached as a FileProvider content URI and the MIME type
     * is changed. getUriForFile throws IllegalArgumentException if the file lies outside the
     * provider's configured paths.
     */
    public void showEMail(String text, String subject, String imagepart)
    {
        final Intent emailIntent = new Intent();
        emailIntent.setAction(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        // strip all unsupported HTML commands from Text
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
        if (imagepart != null && !imagepart.isEmpty())
        {
            // get a content URI for the attachments
            File file = new File(imagepart);
            Uri contentURI = FileProvider.getUriForFile(this, "de.nq-online.app.fileprovider", file);
            emailIntent.setType("application/image");
            emailIntent.putExtra(Intent.EXTRA_STREAM, contentURI);
            // The receiving app is granted read access to the content URI, without which it could
            // not open the attachment.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Posting the chooser to the UI thread lets this method be called from any thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                startActivityForResult(Intent.createChooser(emailIntent, "Print2Pad"), 1);
            }
        });

    }

    public void showAlertWithMessage(String message)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        // A null listener means the OK button only dismisses the dialog.
        alertDialogBuilder.setNeutralButton("OK", null);
        alertDialogBuilder.create().show();
        return;
    }


    @Override
    protected String getBase64EncodedPublicKey()
    {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmoLyXVX33JVSe3EV+yh62/dAc4KHf5KfVtvro+hd4eiL7k5geve97KBWT9pf8cTN2cOsPagpW8H39oVG4opEydh/xGmlgP18jgPV6rnDHGPaTCS/tC/sSq9+itbZfpcEmSlJcyw53TDmJiuNqRB/oR99fmR1WIswFEV3t8B/1daBsapOOKV4Jcoexq76r+QlKhfrb1icb3s/jaHIFOzWwny9HRggqvEUUHes9d5b/JtHGQkOQHD3fyIXLwfIvDB/CW+Ihszckgvrv9UlDLst6jOY4Sy67Nvnvq70DEvAHkXjEGfWSG/lbIh9hoPg/8R7z1pIgw6FcMJ+R/14GIpudwIDAQAB";
    }

    @Override
    public String getSkuConsumable()
    {
        return "de.print2pad.neckarquelle.nq";
    }

    @Override
    protected boolean isIapEnabled()
    {
        return true;
    }
}
