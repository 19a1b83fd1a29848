/*
 * Shows one kiosk issue as an inflated layout and tracks its download progress. The constructor
 * inflates the given layout into this LinearLayout. initWithIssue then fills either the list
 * variant or the grid variant with the issue's date, a thumbnail loaded by Picasso, a subscription
 * badge and a progress bar. The list variant registers with DownloadQueue, which drives
 * updateDownloadStatus and setDownloadDone. Those callbacks post their UI changes to the main
 * thread. setDownloadDone also tells the OnIssuesChangedListener, so the owning adapter can
 * refresh.
 */
package de.galtevel.neckarquelle.ui.kiosk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.DownloadQueue;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.target.TargetProperties;

public class IssueView extends LinearLayout implements IIssueView, DownloadQueue.DownloadStatus {

    private static final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

    public interface OnIssuesChangedListener {
        void onIssuesChanged();
    };

    private float lastStatus = 0.0f;
    /**
     * new Handler() binds to the looper of the thread running the constructor, so
     * updateProgressbarPercent's work runs on that thread, normally the UI thread.
     */
    private final Handler handler;
	private final KioskIssue issue;
    private TextView textViewDate;
    private TextView textViewDay;
    private ImageView issueThumbnail;
    private RelativeLayout imageContainerLayout;
    private ImageView aboImage;
    private int layoutID;
    private View.OnClickListener deleteListener;
    private final OnIssuesChangedListener issuesChangedListener;
    private Bitmap bitmap;
    private ProgressBar progressBar;

    public IssueView(Context context, KioskIssue issue, int layoutID, View.OnClickListener deleteListener, OnIssuesChangedListener issuesChangedListener) {
		super(context);
        this.layoutID = layoutID;
        this.deleteListener = deleteListener;
        this.issuesChangedListener = issuesChangedListener;
        handler = new Handler();
		this.issue = issue;
        // attachToRoot is true, so the inflated children become children of this view.
        // initWithIssue depends on that, because it finds them with findViewById.
        LayoutInflater.from(context).inflate(layoutID, this, true);
		initWithIssue(issue);
	}

    private void initWithIssue(KioskIssue issue) {
        // The two branches use different view ids. Only the kiosk_issiu_item layout registers with
        // the download queue, and only the grid layout wires a delete control.
        if(layoutID == R.layout.kiosk_issiu_item) {
            textViewDay = findViewById(R.id.textViewDay);
            textViewDay.setText(issue.getDayOfTheWeek());

            textViewDate = findViewById(R.id.textViewDate);
            textViewDate.setText(issue.getDateString());

            issueThumbnail = findViewById(R.id.issueThumbnail);
            updateThumbnailBitmap(issueThumbnail);

            aboImage = findViewById(R.id.aboImage);
            // The badge shows when the issue is either an eRASMo subscription or a plain
            // subscription.
            aboImage.setVisibility(issue.iseRASMoAbo() || issue.isSubscription() ? VISIBLE : GONE);

            // ImageView alpha runs from 0 to 255. Issues not yet on the device are drawn at 160,
            // about 63% opacity.
            issueThumbnail.setAlpha(issue.isOnDevice() ? 255 : 160);

            progressBar = findViewById(R.id.progressBar);
            progressBar.setActivated(true);
            progressBar.setVisibility(issue.isInDownloadQueue() ? VISIBLE : GONE);
            // The bar starts at 0 of 100, the range updateProgressbarPercent scales into.
            progressBar.setProgress(0);
            progressBar.setMax(100);

            // Registers this view with the shared download queue, which reports through
            // getProductID, updateDownloadStatus and setDownloadDone.
            DownloadQueue.getInstance().addListener(this);
        }else{
            textViewDate = findViewById(R.id.gridTextViewDate);
            textViewDate.setText(issue.getDateString());

            issueThumbnail = findViewById(R.id.gridIssueThumbnail);
            updateThumbnailBitmap(issueThumbnail);

            aboImage = findViewById(R.id.gridAboImage);
            aboImage.setVisibility(issue.iseRASMoAbo() || issue.isSubscription() ? VISIBLE : GONE);

            issueThumbnail.setAlpha(issue.isOnDevice() ? 255 : 160);

            progressBar = findViewById(R.id.gridProgressBar);
            progressBar.setActivated(true);
            progressBar.setVisibility(issue.isInDownloadQueue() ? VISIBLE : GONE);
            progressBar.setProgress(0);
            progressBar.setMax(100);

            findViewById(R.id.gridTextDelete).setOnClickListener(deleteListener);
            // The delete control is shown only for issues already stored on the device.
            if (issue.isOnDevice())
                findViewById(R.id.gridTextDelete).setVisibility(VISIBLE);
            else
                findViewById(R.id.gridTextDelete).setVisibility(GONE);
        }
    }

	@Override
	public void updateDownloadStatus(float status) {
		updateProgressbarPercent(status);
	}
	
	@Override
	public String getProductID() {
		return issue.getProduktkennung();
	}
	
	@Override
	public void setDownloadDone() {
        // Posting to the bar moves the work onto the UI thread, because the download queue may
        // call from another thread.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The bar's own visibility counts, so a bar inside a hidden parent is hidden
                    // too and does not reappear with it.
                    if (progressBar.getVisibility() == VISIBLE) {
                        progressBar.setVisibility(GONE);
                        progressBar.invalidate();
                    }
                    if (issuesChangedListener != null) {
                        issuesChangedListener.onIssuesChanged();
                    }
                } catch (NullPointerException ignored) {
                }
            }
        });
	}

	private void updateProgressbarPercent(final float percent){
		handler.post(new Runnable(){
			@Override
			public void run() {
				// Shows the bar if it was hidden, for example when the download began after this
				// view was built.
				if (progressBar.getVisibility() == GONE) {
                    progressBar.setVisibility(View.VISIBLE);
				    progressBar.postInvalidate();
                }
				// percent is a fraction. For example, 0.375 × 100 = 37.5, which Math.round turns
				// into 38 out of the max of 100.
				progressBar.setProgress(Math.round(percent * 100));
			}
		});
	}

	public void updateThumbnailBitmap(ImageView image) {
        // Joins the configured root URL and the issue's preview path with a slash, so root "R" and
        // path "p.jpg" become "R/p.jpg".
        String previewUrl = String.format("%s/%s", TargetProperties.getTargetValue(TargetProperties.ROOT_URL), issue.getPreviewUrl());
        // Picasso loads the image in the background, scales it to 512×512 and sets it on the
        // ImageView. The bitmap field is not filled by this.
        Picasso.get().load(previewUrl).resize(512, 512).into(image);
    }

	public void setIssueSubscription(boolean paid) { aboImage.setVisibility(paid ? VISIBLE : GONE); }

	@Override
	public KioskIssue getKioskIssue() {
		return issue;
	}

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}	

	/**
	 * Frees the pixels of the held bitmap when there is one. The adapter calls this through
	 * cleanBitmaps.
	 */
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
		}	
	}

    /**
     * Gives both labels the issue_day_text color. textViewDay is assigned only for the
     * kiosk_issiu_item layout, which is the layout the adapter builds.
     */
    public void setIsCenterIssue( boolean isCenterIssue ) {
        textViewDate.setTextColor(getResources().getColor(R.color.issue_day_text));
        textViewDay.setTextColor(getResources().getColor(R.color.issue_day_text));
    }
}
