/*
 * Shows newspaper issues in two modes: a horizontal kiosk gallery of all issues with action
 * buttons for the centered one, and an archive grid of owned issues. Each mode switch, login
 * change or view creation sends a BackendConnection request; backendResponseData parses the reply
 * and, by isInAllIssues, passes the list to displayIssues or displayArchiveIssues. The selected
 * gallery item is kept in currentCenterIssue, and setButtonsState derives the visible action
 * buttons from it and the session state. A region chosen in a dialog is stored in shared
 * preferences and applied as a filter to both adapters. The buttons are bound in onCreateView, so
 * setButtonsState and the click handling need that to have run first.
 */
package de.galtevel.neckarquelle.ui.kiosk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.galtevel.neckarquelle.BuildConfig;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.DownloadQueue;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.backend.BackendConnection;
import de.galtevel.neckarquelle.classes.backend.KioskDataControl;
import de.galtevel.neckarquelle.classes.backend.PostValues;
import de.galtevel.neckarquelle.classes.impressum.ImpressumLoader;
import de.galtevel.neckarquelle.classes.session.LoginStatusChangeListener;
import de.galtevel.neckarquelle.classes.session.P2PSession;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.classes.xml.parser.XMLKioskParser;
import de.galtevel.neckarquelle.system.SystemUtils;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;
import de.galtevel.neckarquelle.ui.ownpaper.ArchiveGridAdapter;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KioskFragment extends AbstractBaseFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, BackendConnection.IBackendResponseReceiver,
        LoginStatusChangeListener {

	/**
	 * Opened with MODE_PRIVATE both when reading and when writing the preferred region.
	 */
	public static final String SHARED_PREFERENCES_FILE = "shared_preferences";
	private static final String SHARED_PREFERENCE_PREFERRED_REGION = "preferred_region";

	private static final int DEFAULT_PREFERED_REGION_IF_NOT_SET = 0;

	/**
	 * These values become view ids via setId, and onClick switches on them. They must stay
	 * distinct from each other and from BTN_FAVORITES and BTN_HOME, also used in onClick.
	 * BTN_SELECT_REGION is shared by txtRegion and btnSwitchRegion, so both open the region chooser.
	 */
	private static final int BTN_OPEN_ISSUE = 3;
	private static final int BTN_LOAD_ISSUE = 4;
	private static final int BTN_BUY_ISSUE = 5;
	private static final int BTN_DELETE_ISSUE = 6;
	private static final int BTN_LOGIN = 7;
	private static final int BTN_ARCHIVE = 8;
	private static final int BTN_IMPRESSUM = 9;
	private static final int BTN_SELECT_REGION = 10;

	protected WebView wvImpressum;
	protected RelativeLayout rlImpressum;
	protected Gallery gallery;
	protected GridView archive_gallery;

	/**
	 * Bound in onCreateView, where their layout ids are replaced by the BTN_ constants;
	 * setButtonsState uses them without null checks.
	 */
	private Button btnActionOpen, btnActionLoad, btnActionBuy, btnActionDelete, btnLogin, btnSwitchRegion;
	private LinearLayout issueControlPnl;

	/**
	 * Last id passed to setRegion, starting at 0; displayIssues and displayArchiveIssues filter
	 * each new adapter by it.
	 */
	private int currRegion = DEFAULT_PREFERED_REGION_IF_NOT_SET;

	/**
	 * True shows the kiosk gallery and issue control panel, false the archive grid; it also
	 * decides how backendResponseData builds its list and what actionBack does.
	 */
	protected boolean isInAllIssues = true;

	/**
	 * Issue selected in the kiosk gallery, or null when nothing is selected; handleGalleryClick
	 * also sets it from the archive grid.
	 */
	private KioskIssue currentCenterIssue;
	private TextView txtRegion;

	/**
	 * Hides the top toolbar and builds new bottom toolbar views on each call. The three icon
	 * buttons share one params object of 40 by 40 px with 10 px side margins. In kiosk mode,
	 * favorites, archive and impressum go right and the region label goes left; in archive mode
	 * only favorites is shown.
	 */
	@Override
	public void configToolbars(IToolbarTop toolbar_top, IToolbarBottom toolbar_bottom) {
		toolbar_top.hide();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SystemUtils.toPX(40), SystemUtils.toPX(40));
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(SystemUtils.toPX(10), 0, SystemUtils.toPX(10), 0);

		ImageView btnFavorites = new ImageView(rootActivity);
		btnFavorites.setId(BTN_FAVORITES);
		btnFavorites.setImageResource(R.drawable._icn_drop);
		btnFavorites.setLayoutParams(params);
		btnFavorites.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		btnFavorites.setOnClickListener(this);

		ImageView btnArchiv = new ImageView(rootActivity.getApplicationContext());
		btnArchiv.setId(BTN_ARCHIVE);
		btnArchiv.setLayoutParams(params);
		btnArchiv.setImageResource(R.drawable.icn_issues);
		btnArchiv.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		btnArchiv.setOnClickListener(this);

		ImageView btnImpressum = new ImageView(rootActivity.getApplicationContext());
		btnImpressum.setId(BTN_IMPRESSUM);
		btnImpressum.setLayoutParams(params);
		btnImpressum.setImageResource(R.drawable.icn_info);
		btnImpressum.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		btnImpressum.setOnClickListener(this);
		
		txtRegion = new TextView(rootActivity, null, 0, R.style.TextShadow);
		txtRegion.setId(BTN_SELECT_REGION);
		txtRegion.setOnClickListener(this);
		LinearLayout.LayoutParams paramsTxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsTxt.gravity = Gravity.CENTER;
		// 50 dp converted to pixels for the current display density.
		paramsTxt.leftMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, rootActivity
				.getResources().getDisplayMetrics()));
		txtRegion.setLayoutParams(paramsTxt);
		txtRegion.setTypeface(Typeface.DEFAULT_BOLD);
		txtRegion.setSingleLine(true);
		txtRegion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		int shadowColor = -1157627904;
		float shadowRadius = 3f;
		float shadowDx = 1;
		float shadowDy = 1;
		txtRegion.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);



		// The stored region is applied after txtRegion exists, so setRegion can write the label
		// text; it falls back to region 0 when nothing is stored.
		SharedPreferences prefs = rootActivity.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
		int prefRegionId = prefs.getInt(SHARED_PREFERENCE_PREFERRED_REGION, DEFAULT_PREFERED_REGION_IF_NOT_SET);
		setRegion(prefRegionId);

		
		toolbar_bottom.clean();
		if (isInAllIssues) {
			toolbar_bottom.setRightButtons(btnFavorites, btnArchiv, btnImpressum);
			toolbar_bottom.setLeftButtons(txtRegion);
			// Shown again here because onStop hides the label.
			txtRegion.setVisibility(View.VISIBLE);
		} else
			toolbar_bottom.setRightButtons(btnFavorites);
	}

	/**
	 * In kiosk mode returns true and changes nothing. From the archive it requests all issues
	 * again, restores the kiosk views and toolbar, and returns false.
	 */
	public boolean actionBack() {
		if (isInAllIssues) {
			return true;
		} else {
			new BackendConnection().getAllIssues(this);
			isInAllIssues = true;
			issueControlPnl.setVisibility(View.VISIBLE);
			gallery.setVisibility(View.VISIBLE);
			archive_gallery.setVisibility(View.GONE);
			reConfigToolbars();
			return false;
		}
	}

	/**
	 * Creates a new fragment on every call and passes no arguments.
	 */
	public static KioskFragment getInstance() {
		return new KioskFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container no view is built and every view field stays null.
		if (container == null)
			return null;

		// Loads the last session with a temporary Button made from the application context; it is
		// loaded again with btnLogin further down.
		P2PSession.loadLastSession(new Button(P2PApplication.app()));

		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.kiosk_layout, null);
		rlImpressum = (RelativeLayout) rl.findViewById(R.id.rlImpressum);
		wvImpressum = (WebView) rl.findViewById(R.id.wvImpressum);
		ImpressumLoader.updateImpressum(wvImpressum, rootActivity);

		TextView txtVersion = (TextView) rl.findViewById(R.id.version_name);
		txtVersion.setText(BuildConfig.VERSION_NAME);

		gallery = (Gallery) rl.findViewById(R.id.galleryKiosk);
		// Any adapter already on the view has its bitmaps released; displayIssues installs the
		// real adapter later.
		if (gallery.getAdapter() != null)
			((KioskGalleryAdapter) gallery.getAdapter()).cleanBitmaps();

		archive_gallery = (GridView) rl.findViewById(R.id.expenses_gallery);
		archive_gallery.setOnItemClickListener(this);
		if (archive_gallery.getAdapter() != null)
			((ArchiveGridAdapter) archive_gallery.getAdapter()).cleanBitmaps();

		issueControlPnl = (LinearLayout) rl.findViewById(R.id.issueControlPnl);
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);

		btnActionOpen = (Button) rl.findViewById(R.id.btnActionOpen);
		// From here on the buttons carry the BTN_ ids that onClick switches on, not their layout
		// ids.
		btnActionOpen.setId(BTN_OPEN_ISSUE);
		btnActionOpen.setOnClickListener(this);

		btnActionLoad = (Button) rl.findViewById(R.id.btnActionLoad);
		btnActionLoad.setId(BTN_LOAD_ISSUE);
		btnActionLoad.setOnClickListener(this);

		btnActionBuy = (Button) rl.findViewById(R.id.btnActionBuy);
		btnActionBuy.setId(BTN_BUY_ISSUE);
		btnActionBuy.setOnClickListener(this);

		btnActionDelete = (Button) rl.findViewById(R.id.btnActionDelete);
		btnActionDelete.setId(BTN_DELETE_ISSUE);
		btnActionDelete.setOnClickListener(this);

		btnLogin = (Button) rl.findViewById(R.id.btnLogin);
		btnLogin.setId(BTN_LOGIN);
		P2PSession.loadLastSession(btnLogin);
		btnLogin.setOnClickListener(this);

		btnSwitchRegion = (Button) rl.findViewById(R.id.btnSwapRegion);
		btnSwitchRegion.setId(BTN_SELECT_REGION);
		btnSwitchRegion.setOnClickListener(this);

		// Requests issues on every view creation; the reply fills the gallery or the grid
		// depending on isInAllIssues at the time it is handled.
		new BackendConnection().getAllIssues(this);

		// Visibility follows isInAllIssues, so a recreated view returns to the mode that was last
		// shown.
		if (isInAllIssues) {
			issueControlPnl.setVisibility(View.VISIBLE);
			gallery.setVisibility(View.VISIBLE);
			archive_gallery.setVisibility(View.GONE);
		} else {
			issueControlPnl.setVisibility(View.GONE);
			gallery.setVisibility(View.GONE);
			archive_gallery.setVisibility(View.VISIBLE);
		}
		return rl;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateButtons();

	}

	@Override
	public void onStop() {
		if (txtRegion != null) {
			txtRegion.setVisibility(View.GONE);
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (gallery != null && gallery.getAdapter() != null) {
			((KioskGalleryAdapter) gallery.getAdapter()).cleanBitmaps();
		}
		if (archive_gallery != null && archive_gallery.getAdapter() != null) {
			((ArchiveGridAdapter) archive_gallery.getAdapter()).cleanBitmaps();
		}
		super.onDestroy();
	}

	/**
	 * Scans gallery positions from 0 to count - 1 and returns the first issue whose product id
	 * matches, ignoring case, or null. The gallery must already have an adapter.
	 */
	public KioskIssue getKioskIssue(String issueProductId) {
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			if (((KioskIssue) gallery.getItemAtPosition(i)).getProduktkennung().equalsIgnoreCase(issueProductId))
				return (KioskIssue) gallery.getItemAtPosition(i);
		}
		return null;
	}

	/**
	 * Releases the old adapter's bitmaps, installs a new one, applies the current region filter
	 * and selects the last item; for 5 issues that is position 4. An empty adapter goes through
	 * onNothingSelected, which clears the selection.
	 */
	private void displayIssues(List<KioskIssue> issues) {
		final KioskGalleryAdapter galleryAdapter;

		galleryAdapter = new KioskGalleryAdapter(this, issues);

		if (gallery.getAdapter() != null)
			((KioskGalleryAdapter) gallery.getAdapter()).cleanBitmaps();
		gallery.setAdapter(galleryAdapter);
		galleryAdapter.setRegionFilter(Regions.getRegionFilterShortForId(currRegion));

		if (galleryAdapter.getCount() != 0) {
			gallery.setSelection(galleryAdapter.getCount() - 1);
		} else {
			onNothingSelected(gallery);
		}
		updateButtons();
	}

	/**
	 * Same replacement as displayIssues, but with no selection; the grid acts on taps through
	 * onItemClick.
	 */
	private void displayArchiveIssues(List<KioskIssue> issues) {
		if (archive_gallery.getAdapter() != null)
			((ArchiveGridAdapter) archive_gallery.getAdapter()).cleanBitmaps();
		final ArchiveGridAdapter archiveAdapter = new ArchiveGridAdapter(issues);
		archive_gallery.setAdapter(archiveAdapter);

		
		archiveAdapter.setRegionFilter(Regions.getRegionFilterShortForId(currRegion));
	}

	@Override
	public void backendResponseData(String response, String requestName, PostValues postValues) {
		final List<KioskIssue> issues = (response != null) 
				? XMLKioskParser.parseXMLFile(getActivity(), response)
				: new ArrayList<KioskIssue>();
		
		final List<KioskIssue> collectedIssues = new ArrayList<KioskIssue>(20);
		// If the fragment is detached, when the response arrives or when it reaches the UI
		// thread, getActivity() is null and the response is dropped.
		if (getActivity() != null)
		  getActivity().runOnUiThread(new Runnable() {
			  public void run() {
				  if (getActivity() == null)
					  return;
				  // Offline shows a toast and an empty reply shows an alert; in both cases the
				  // list is still displayed.
				  if(!isOnline())
						P2PApplication.showToast(R.string.internet_disconnected);
				  else
					  if(issues.size() == 0)
						  rootActivity.showAlertWithMessage("Keine Ausgaben");
				  
				  // Kiosk mode keeps every parsed issue and marks each one on-device by a file
				  // system check of its product id.
				  if (KioskFragment.this.isInAllIssues) {
					  collectedIssues.addAll(issues);
					  for (KioskIssue kIssue : collectedIssues)
						  kIssue.setOnDevice(FileSystem.fileSystem().isIssueOnDevice(kIssue.getProduktkennung()));

					  displayIssues(collectedIssues);
				  } else {
					  // Archive mode keeps released issues that are purchased or carry either
					  // subscription flag. Device issues are then added when no kept issue has the
					  // same product id, ignoring case. For example, with kept A.1 and device
					  // issues a.1 and B.2, only B.2 is added. When nothing is kept, all device
					  // issues are added unchecked.
					  for (KioskIssue issue : issues) {
						  if (issue.isReleased()
								  && (issue.isPurchased() || issue.iseRASMoAbo() || issue.isSubscription()))
							  collectedIssues.add(issue);
					  }					

					  List<KioskIssue> deviceIssues = KioskDataControl.getDeviceIssueToCollection(getActivity());
					  if (collectedIssues.size() > 0) {
						  List<KioskIssue> additionalIssues = new ArrayList<KioskIssue>(40);
						  for (KioskIssue deviceIssue : deviceIssues) {
							  boolean add = true;
							  for (KioskIssue issue : collectedIssues) {
								  if (deviceIssue.getProduktkennung().equalsIgnoreCase(issue.getProduktkennung())) {
									  add = false;
									  break;
								  }
							  }
							  if (add)
								  additionalIssues.add(deviceIssue);
						  }
						  collectedIssues.addAll(additionalIssues);
					  } else
						  collectedIssues.addAll(deviceIssues);
					  displayArchiveIssues(collectedIssues);
				  }
			  }
		  });
	}

	private boolean addToListCondition(KioskIssue issue, String text) {
		return (text.length() > 1 && issue.getProduktkennung().toLowerCase()
				.contains("." + text + ".".toLowerCase()));
	}

	/**
	 * Semi-transparent dialog: alpha 200 of 255 on the window background and on both buttons. OK
	 * starts a session with the typed credentials and this fragment as listener, and
	 * loginStatusChangedToOnline then reloads the issues. Cancel ends the current session. Both
	 * close the dialog.
	 */
	private void showLoginDialog(final Button loginButton) {
		final Dialog dialog = new Dialog(getActivity());

		Drawable dialogBackground = dialog.getWindow().getDecorView().getBackground();
		dialogBackground.setAlpha(200);
		dialog.getWindow().setBackgroundDrawable(dialogBackground);

		dialog.setTitle(rootActivity.getString(R.string.login_person_date));
		dialog.setContentView(R.layout.logindialog);

		Button btnOk = (Button) dialog.findViewById(R.id.btnDialogLogin);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnDialogAbbrechen);

		final EditText username = (EditText) dialog.findViewById(R.id.txtUsernameEditText);
		final EditText password = (EditText) dialog.findViewById(R.id.txtPasswordEditText);
		
		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				P2PSession.getSession(loginButton, username.getText().toString(), password.getText().toString(), KioskFragment.this);
				dialog.dismiss();
				dialog.cancel();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				P2PSession.currentSession().kill(loginButton);
				dialog.dismiss();
				dialog.cancel();
			}
		});

		Drawable buttonBackground = btnOk.getBackground();
		buttonBackground.setAlpha(200);
		btnOk.setBackgroundDrawable(buttonBackground);

		buttonBackground = btnCancel.getBackground();
		buttonBackground.setAlpha(200);
		btnCancel.setBackgroundDrawable(buttonBackground);

		dialog.show();
	}

	/**
	 * The tapped row index goes to setRegion unchanged as the region id, so the order of
	 * getRegionNames must match the ids the other Regions lookups take. Cancelling leaves the
	 * region unchanged.
	 */
	private void showRegionChooserDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity);
		builder.setCancelable(true).setItems(Regions.getRegionNames(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setRegion(which);
				dialog.dismiss();
			}
		}).setTitle(R.string.ausgaben);
		builder.show();
		
	}

	@Override
	public void onClick(View view) {
		// Every click is logged with its view id before the switch.
		Log.i("KioskFragment.ViewId", String.format("View ID: %d", view.getId()));
		switch (view.getId()) {

		case BTN_FAVORITES:
			Log.i("KioskFragment", "Favorites");
			rootActivity.openFavorites();
			break;

		case BTN_SELECT_REGION:
			showRegionChooserDialog();
			break;
		// Home is only logged.
		case BTN_HOME:
			Log.i("KioskFragment", "Home");
			break;

		case BTN_OPEN_ISSUE:
			Log.i("KioskFragment", "Open issue");
			if (currentCenterIssue != null) {
				rootActivity.openCategories(currentCenterIssue.getProduktkennung());
			}
			break;

		// Marks the issue queued first and refreshes the gallery, then starts the download with
		// the gallery adapter as receiver. Further taps while it is queued are only logged.
		case BTN_LOAD_ISSUE:
			if (currentCenterIssue != null && !currentCenterIssue.isInDownloadQueue()) {
				currentCenterIssue.setIsInDownloadQueue(true);
				((KioskGalleryAdapter) gallery.getAdapter()).notifyDataSetChanged();				
				new BackendConnection().getIssue(currentCenterIssue, ((KioskGalleryAdapter) gallery.getAdapter()));
			} else {
				Log.i("KioskFragment.onClick", String.format("%s", "Issue is currently in download queue"));
			}
			break;

		case BTN_BUY_ISSUE:
			Log.i("KioskFragment", "Buy issue");

			// The static Google Play billing test product replaces the real SKU only when the app
			// is debuggable and a debugger is attached.
			boolean isDebuggable = (0 != (rootActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
			boolean debuggerConnected = Debug.isDebuggerConnected();

			String SKU = rootActivity.getSkuConsumable();
			if (isDebuggable && debuggerConnected)
				SKU = "android.test.purchased";
			Log.i(
					"KioskFragment.onClick",
					String.format("SKU: %s %s %s", SKU, isDebuggable ? "isDebuggable" : "is not Debuggable",
							debuggerConnected ? "Debugger attached" : "no debugger attached"));
			// currentCenterIssue is not checked here. The buy button is shown only while it is
			// set, see setButtonsState.
			rootActivity.onIssuePurchase(SKU, currentCenterIssue.getProduktkennung());
			break;

		// Asks for confirmation, then deletes <filesDir>/Issues/<product id> recursively. On
		// success the issue is marked not on device and the buttons switch back to load or buy; a
		// failure is only logged. The path comes from currentCenterIssue as it stands when the
		// user confirms, not when the dialog opened.
		case BTN_DELETE_ISSUE:
			if (currentCenterIssue != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

				builder.setTitle("Ausgabe löschen");
				builder.setMessage("möchten Sie die Ausgabe wirklich löschen");
				builder.setPositiveButton("löschen", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String issuePath = (P2PApplication.app().getFilesDir().getAbsolutePath()) + "/Issues/"
								+ currentCenterIssue.getProduktkennung();

						File issueDir = new File(issuePath);
						if (FileSystem.deleteRecursiveDirectory(issueDir)) {
							((KioskGalleryAdapter) gallery.getAdapter()).notifyDataSetChanged();
							currentCenterIssue.setOnDevice(false);
							setButtonsState();
							Log.i("KioskFragment", "Delete issue done");
						} else {
							Log.i("KioskFragment", "Delete issue failed");
						}
					}
				});

				// The dialog closes itself on either button, so cancelling needs no code.
				builder.setNegativeButton("abbrechen", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				builder.show();
				break;
			}
			break;

		// Offline only shows a toast. With an expired session it opens the login dialog; otherwise
		// it ends the session and reloads the issues for the logged-out state.
		case BTN_LOGIN:
			if (isOnline()) {
				if (P2PSession.currentSession().isExpired()) {
					showLoginDialog(btnLogin);
				} else {
					P2PSession.currentSession().kill(btnLogin);
					new BackendConnection().getAllIssues(this);
				}
			} else
				P2PApplication.showToast(R.string.internet_disconnected);
			break;

		// isInAllIssues is cleared before the request, so the reply handler, which reads it when
		// it runs, fills the archive grid.
		case BTN_ARCHIVE:
			Log.i("KioskFragment", "Expenses");
			isInAllIssues = false;
			new BackendConnection().getAllIssues(this);
			issueControlPnl.setVisibility(View.GONE);
			gallery.setVisibility(View.GONE);
			archive_gallery.setVisibility(View.VISIBLE);
			reConfigToolbars();
			break;

		// Toggles the impressum overlay; while it is shown, a tap on the overlay also hides it.
		case BTN_IMPRESSUM:
			if (rlImpressum.getVisibility() == View.GONE) {
				rlImpressum.setVisibility(View.VISIBLE);
				rlImpressum.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (rlImpressum.getVisibility() == View.VISIBLE)
							rlImpressum.setVisibility(View.GONE);
					}
				});
				rlImpressum.setVisibility(View.VISIBLE);
			} else
				rlImpressum.setVisibility(View.GONE);
			break;

		default:
			Log.i("KioskFragment", String.format("Not supported button ID %d", view.getId()));
			break;
		}

	}

	/**
	 * Ignores -1. Otherwise it stores the id with apply, updates currRegion and the label,
	 * re-filters both adapters and selects the gallery's last item, for example position 6 of 7,
	 * or 0 when empty. Each view step is null-checked, so it can run before onCreateView.
	 */
	private void setRegion(int regionPrefixId) {
		if(regionPrefixId == -1) return;
		
		rootActivity.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
				.putInt(SHARED_PREFERENCE_PREFERRED_REGION, regionPrefixId).apply();
		currRegion = regionPrefixId;
		if (txtRegion != null) {
			txtRegion.setText(rootActivity.getString(R.string.ausgabe) + ": " + Regions.getRegionNameForId(regionPrefixId));
		}
		if (gallery != null) {
			SpinnerAdapter sAdapter = gallery.getAdapter();
			if(sAdapter != null && sAdapter instanceof KioskGalleryAdapter) {
				KioskGalleryAdapter galleryAdapter = (KioskGalleryAdapter) sAdapter;
				galleryAdapter.setRegionFilter(Regions.getRegionFilterShortForId(regionPrefixId));

				gallery.setSelection((sAdapter.getCount() != 0) ? (sAdapter.getCount() - 1) : 0);
			}
		}
		if (archive_gallery != null) {
			ListAdapter sAdapter = archive_gallery.getAdapter();
			if(sAdapter != null && sAdapter instanceof ArchiveGridAdapter) {
				ArchiveGridAdapter archiveGalleryAdapter = (ArchiveGridAdapter) sAdapter;
				archiveGalleryAdapter.setRegionFilter(Regions.getRegionFilterShortForId(regionPrefixId));
			}
		}
		
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
		currentCenterIssue = null;
		updateButtons();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		currentCenterIssue = (KioskIssue) adapter.getItemAtPosition(position);
		Log.i(
				"KioskFragment",
				String.format("onItemSelected %s exists: %s ", currentCenterIssue.getProduktkennung(),
						(currentCenterIssue.isOnDevice()) ? "YES" : "NO"));
		setButtonsState();
		if (position != 0) {
			P2PApplication.context().setLastKioskIndex(position);
		}
	}

	/**
	 * Opens the issue only when it equals the centered issue; any other issue is ignored.
	 */
	public void openIssue(KioskIssue issue) {
		if (issue.equals(currentCenterIssue)) {
			rootActivity.openCategories(currentCenterIssue.getProduktkennung());
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		try {
			if (adapter == gallery) {
				if (currentCenterIssue != null && currentCenterIssue.equals(adapter.getItemAtPosition(position))) {
					handleGalleryClick(adapter, position);
				}
			} else if (adapter == archive_gallery) {
				handleGalleryClick(adapter, position);
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * An issue on the device is opened. Otherwise, when the download queue holds two or more
	 * entries, the max-download alert is shown. If the issue is not yet queued, an expired session
	 * starts the purchase with the consumable SKU and a valid session queues the issue and starts
	 * its download. An issue already queued is ignored.
	 */
	private void handleGalleryClick(AdapterView<?> adapter, int position) {
		KioskIssue issue = (KioskIssue) adapter.getItemAtPosition(position);
		if (issue.isOnDevice()) {
			rootActivity.openCategories(issue.getProduktkennung());
		} else if (DownloadQueue.getInstance().size() >= 2) {
			rootActivity.showAlertWithMessage(getActivity().getString(R.string.maxDownload));
		} else if (!issue.isInDownloadQueue()) {
			if (!isInAllIssues)
				currentCenterIssue = issue;
			if (P2PSession.currentSession().isExpired()) {
				rootActivity.onIssuePurchase(rootActivity.getSkuConsumable(), issue.getProduktkennung());
				return;
			} else {
				issue.setIsInDownloadQueue(true);
				// The archive may be tapped before the kiosk gallery has its adapter.
				if (gallery.getAdapter() != null)
					((KioskGalleryAdapter) gallery.getAdapter()).notifyDataSetChanged();
				new BackendConnection().getIssue(issue, (KioskGalleryAdapter) gallery.getAdapter());
			}
		}
	}

	/**
	 * Public entry point to setButtonsState, also used from onResume and after downloads are
	 * queued.
	 */
	public void updateButtons() {
		setButtonsState();
	}

	/**
	 * On device: open and delete. Not on device with an expired session: buy, or load once it is
	 * queued. Not on device with a valid session: load. No selection: none of the four. Each
	 * branch sets all four buttons so no earlier state carries over.
	 */
	private void setButtonsState() {
		if (currentCenterIssue != null) {
			if (currentCenterIssue.isOnDevice()) {
				btnActionBuy.setVisibility(View.GONE);
				btnActionLoad.setVisibility(View.GONE);
				btnActionOpen.setVisibility(View.VISIBLE);
				btnActionDelete.setVisibility(View.VISIBLE);
			} else {
				if (P2PSession.currentSession().isExpired()) {
					if (currentCenterIssue.isInDownloadQueue()) {
						btnActionBuy.setVisibility(View.GONE);
						btnActionLoad.setVisibility(View.VISIBLE);
					} else {
						btnActionBuy.setVisibility(View.VISIBLE);
						btnActionLoad.setVisibility(View.GONE);
					}
				} else {
					btnActionBuy.setVisibility(View.GONE);
					btnActionLoad.setVisibility(View.VISIBLE);
				}
				btnActionOpen.setVisibility(View.GONE);
				btnActionDelete.setVisibility(View.GONE);
			}
		} else {
			btnActionBuy.setVisibility(View.GONE);
			btnActionLoad.setVisibility(View.GONE);
			btnActionOpen.setVisibility(View.GONE);
			btnActionDelete.setVisibility(View.GONE);
		}
	}

	@Override
	public void loginStatusChangedToOnline(boolean status) {
		if (status) {
			new BackendConnection().getAllIssues(this);
		}

	}

	/**
	 * Looks the issue up in the gallery by product id. If it is found and not yet queued, it is
	 * marked, the button and gallery refresh is posted to the UI thread, and the download is
	 * started from the calling thread. A missing issue logs the same message as a queued one.
	 */
	public void loadIssueWithProductIdentification(String productIdentification) {
		KioskIssue issue = getKioskIssue(productIdentification);
		if (issue != null && !issue.isInDownloadQueue()) {
			issue.setIsInDownloadQueue(true);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateButtons();
					((KioskGalleryAdapter) gallery.getAdapter()).notifyDataSetChanged();
				}
			});
			new BackendConnection().getIssue(issue, (KioskGalleryAdapter) gallery.getAdapter());
		} else {
			Log.i("KioskFragment.loadIssueWithProductIdentification",
					String.format("%s", "Issue is currently in download queue"));
		}
	}
}
