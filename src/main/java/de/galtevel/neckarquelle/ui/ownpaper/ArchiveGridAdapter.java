/*
 * Supplies the grid cells for a list of kiosk issues, which can be narrowed to one region by
 * matching each issue's SKU. getView wraps a new IssueView for each position and keeps one view
 * per issue in issueViews so that cleanBitmaps can recycle them. Clicks reach onClick, which asks
 * for confirmation, deletes the issue's folder under the app's files directory and refreshes the
 * grid. onIssuesChanged also refreshes the grid.
 */
package de.galtevel.neckarquelle.ui.ownpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.ui.kiosk.IssueView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArchiveGridAdapter extends BaseAdapter implements View.OnClickListener, IssueView.OnIssuesChangedListener {

    /**
     * The list given to the constructor; filteredIssues is this same list object while no filter
     * is set.
     */
    private final List<KioskIssue> allIssues;
    private List<KioskIssue> filteredIssues;

    /**
     * Holds at most one view per issue by equals, replacing older ones, and is read by
     * cleanBitmaps.
     */
    private List<IssueView> issueViews = new ArrayList<>();

    public ArchiveGridAdapter(List<KioskIssue> fetchIssues) {
        allIssues = fetchIssues;
        filteredIssues = fetchIssues;
    }

    public int getCount() {
        return filteredIssues.size();
    }

    public KioskIssue getItem(int position) {
        return filteredIssues.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so ids change when the filter changes.
        return position;
    }

    /**
     * Builds a new view on every call and does not reuse convertView. Each view replaces the
     * issue's earlier view in issueViews, and the whole list is set as the tag.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        KioskIssue kioskIssue = getItem(position);
        // Refreshes the on-device flag from the file system each time the cell is built.
        kioskIssue.setOnDevice(FileSystem.fileSystem().isIssueOnDevice(kioskIssue.getProduktkennung()));

        RelativeLayout rl = new RelativeLayout(parent.getContext());
        rl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        IssueView issueV = new IssueView(parent.getContext(), kioskIssue, R.layout.expens_grid_item, this, this);
        // Walks backwards so remove(i) never shifts an index not yet checked; with views for
        // issues A, B, A, it checks indices 2, 1 and 0 and removes both A entries.
        for (int i = issueViews.size() - 1; i >= 0; i--)
            if (issueViews.get(i).getKioskIssue().equals(kioskIssue))
                issueViews.remove(i);
        issueViews.add(issueV);
        rl.addView(issueV);
        rl.setTag(issueViews);
        return rl;
    }

    public void cleanBitmaps() {
        for (IssueView issueView : issueViews) {
            issueView.recycle();
        }
    }

    @Override
    public void onClick(View v) {
        // Expects the clicked view's grandparent to be an IssueView; any other click is ignored.
        final ViewParent parent = v.getParent().getParent();
        if (parent instanceof IssueView) {
            Activity activity = null;
            final IssueView issueView = (IssueView) parent;

            // Finds an Activity from the view's context or its parent's, since the AlertDialog
            // builder is given one; without it no dialog is shown.
            if (issueView.getContext() instanceof Activity) {
                activity = (Activity) issueView.getContext();
            } else {
                if (issueView.getParent() instanceof View && ((View) issueView.getParent()).getContext() instanceof Activity) {
                    activity = (Activity) ((View) issueView.getParent()).getContext();
                }
            }
            if (activity != null) {
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                adb.setTitle("Ausgabe löschen");
                adb.setMessage("möchten Sie die Ausgabe wirklich löschen");
                adb.setPositiveButton("löschen", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KioskIssue kioskIssue = issueView.getKioskIssue();
                        // The issue's folder is the files directory plus "/Issues/" plus the
                        // issue's Produktkennung.
                        String directory = P2PApplication.app()
                                .getFilesDir()
                                .getAbsolutePath() +
                                "/Issues/" +
                                kioskIssue.getProduktkennung();
                        boolean successDelete = FileSystem.deleteRecursiveDirectory(new File(directory));
                        // Only on success is the issue marked as not on device, the delete label
                        // hidden and the grid refreshed; on failure nothing changes and no message
                        // is shown.
                        if (successDelete) {
                            kioskIssue.setOnDevice(false);
                            issueView.findViewById(R.id.gridTextDelete).setVisibility(View.GONE);
                            notifyDataSetChanged();
                        }
                    }
                });
                // The cancel button only closes the dialog.
                adb.setNegativeButton("abbrechen", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                adb.show();
            }
        }
    }

    public void setRegionFilter(String regionFilter) {
        if (regionFilter == null) {
            // A null filter restores the full list.
            filteredIssues = allIssues;
        } else {
            // The resource string is formatted with the region to give the SKU an issue must equal
            // exactly; issues without a SKU are skipped.
            String sku = String.format(P2PApplication.ressources().getString(R.string.consumable_filter_base_url), regionFilter);

            filteredIssues = new ArrayList<>();
            for (KioskIssue issue : allIssues ) {
                if (issue.getSKU() == null)
                    continue;

                if (issue.getSKU().equals(sku))
                    filteredIssues.add(issue);
            }
        }

        // Refreshes in both branches, so the grid always shows the new list.
        notifyDataSetChanged();
    }

    @Override
    public void onIssuesChanged() {
        // Refreshes the grid when an IssueView reports a change.
        notifyDataSetChanged();
    }
}
