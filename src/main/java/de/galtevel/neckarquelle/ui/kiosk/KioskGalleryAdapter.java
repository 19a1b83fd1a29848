/*
 * Feeds kiosk issues to a Gallery. At construction the issues are sorted by release date, oldest
 * first. setRegionFilter narrows the list to one SKU, and getCount and getItem read only that
 * filtered list. getView builds a fresh IssueView inside a RelativeLayout for each position and
 * records it for cleanBitmaps. Each IssueView reports finished downloads through onIssuesChanged,
 * which refreshes the gallery and the fragment's buttons.
 */
package de.galtevel.neckarquelle.ui.kiosk;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KioskGalleryAdapter extends ArrayAdapter
                                 implements Adapter,
		                                    IssueView.OnIssuesChangedListener {

	/**
	 * Holds at most one IssueView per issue, namely the one most recently built for it.
	 */
	private List<IssueView> issueViews = new ArrayList<>();

	private List<KioskIssue> filteredIssueList;
	private List<KioskIssue> issueList;

	private KioskFragment kioskFragment;

	private final Gallery gallery;

	public KioskGalleryAdapter(final KioskFragment kioskFragment, List<KioskIssue> issues) {
		super(kioskFragment.getActivity(), 0);
		gallery = kioskFragment.gallery;

		// Sorts the caller's list in place, so the caller sees the new order too.
		Collections.sort(issues, new Comparator<KioskIssue>() {
			@Override
			public int compare(KioskIssue issue1, KioskIssue issue2) {
				return issue1.getReleaseDate().compareTo(issue2.getReleaseDate());
			}
		});

		this.kioskFragment = kioskFragment;

		this.issueList = issues;
		// Both fields refer to the same list until a region filter is set.
		filteredIssueList = issues;
	}

	@Override
	public int getCount() {
		return filteredIssueList.size();
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public KioskIssue getItem(int index) {
		return filteredIssueList.get(index);
	}

	public void notifyUserLoggedIn() {
	}

	public void notifyUserLogoff() {
	}

	@Override
	public void notifyDataSetChanged() {
		// Does nothing while the fragment has no activity, so updateButtons never runs on a
		// detached fragment.
		if (kioskFragment.getActivity() != null) {
			super.notifyDataSetChanged();
			kioskFragment.updateButtons();
			Log.i("KioskGalleryAdapter.notifyDataSetChanged", String.format("%s","DataSet changed"));
		}
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		if (index >= getCount()) {
			Log.i("KioskGalleryAdapter.getView", "Inconsistency in gallery adapter");
		}
		KioskIssue issue = getItem(index);
		// The on-device flag is re-read from the file system on each bind, so the thumbnail alpha
		// and the progress state match the current storage.
		issue.setOnDevice(FileSystem.fileSystem().isIssueOnDevice(issue.getProduktkennung()));
		RelativeLayout wrapper = new RelativeLayout(parent.getContext());

		// With no activity, an empty wrapper is returned.
		if (kioskFragment.getActivity() != null)
		{
			Gallery.LayoutParams lp = new Gallery.LayoutParams(
					Gallery.LayoutParams.WRAP_CONTENT,
					Gallery.LayoutParams.WRAP_CONTENT
			);

			wrapper.setMinimumHeight(320);
			wrapper.setLayoutParams(lp);

			// A new IssueView is built on every call and convertView is never reused. Each view is
			// kept in issueViews so cleanBitmaps can reach it, in place of the issue's earlier view.
			for (int i = issueViews.size() - 1; i >= 0; i--)
				if (issueViews.get(i).getKioskIssue().equals(issue))
					issueViews.remove(i);
			IssueView issueView = new IssueView(parent.getContext(),
					issue,
					R.layout.kiosk_issiu_item,
					null,
					this);

                issueViews.add(issueView);
                wrapper.addView(issueView);
                wrapper.setTag(issueViews);
			// Selection is compared by adapter position within the filtered list.
			issueView.setIsCenterIssue(index == gallery.getSelectedItemPosition());
		}

		return wrapper;
	}

	public void cleanBitmaps() {
        for (IssueView issueView : issueViews) {
            issueView.recycle();
        }
	}

	public void setRegionFilter(String regionPrefix) {
		if (regionPrefix == null) {
			filteredIssueList = issueList;
		} else {
			// The region prefix is put into a format string resource, and issues are kept only if
			// their SKU equals the result exactly. Issues without an SKU are always dropped.
			String regionFilter = String.format(getContext().getString(R.string.consumable_filter_base_url), regionPrefix);
			filteredIssueList = new ArrayList<>(filteredIssueList.size());
			for (KioskIssue issue : issueList) {
				if (issue.getSKU() != null && issue.getSKU().equals(regionFilter)) {
					filteredIssueList.add(issue);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void onIssuesChanged() {
		notifyDataSetChanged();
	}
}
