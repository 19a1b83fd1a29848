package de.galtevel.neckarquelle.classes.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.galtevel.module.iap.Purchase;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.DownloadQueue;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.session.P2PSession;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.ui.kiosk.KioskFragment;
import de.galtevel.neckarquelle.ui.kiosk.KioskGalleryAdapter;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Requests to the backend. Each request runs on its own thread and carries the session (user and
 * password) and the device id as POST values, so the backend answers with the caller's purchase
 * flags. A failed request gives the receiver a null response.
 */
public class BackendConnection {

	public interface IBackendResponseReceiver {
		void backendResponseData(String response, String requestName, PostValues postValues);
	}

	public static final String REQUEST_ALL_ISSUES = "getAllIssues";
	public static final String REQUEST_PAYMENT = "provideContentPaymentTransaction";

	private static final String PREF_DEVICE_ID = "device_id";

	public BackendConnection() {
	}

	/**
	 * Fetches the kiosk XML of all issues for the receiver.
	 */
	public void getAllIssues(final KioskFragment receiver) {
		final String url = P2PApplication.getURLString(R.string.BACKEND_KIOSK);
		final PostValues postValues = sessionPostValues();
		new Thread(new Runnable() {
			@Override
			public void run() {
				receiver.backendResponseData(post(url, postValues), REQUEST_ALL_ISSUES, postValues);
			}
		}).start();
	}

	/**
	 * Downloads the issue archive and unpacks it to Issues/<id>/, reporting progress to the
	 * DownloadQueue. Afterwards, on the UI thread, the issue leaves the queue, is marked on the
	 * device (if it arrived) and the kiosk is refreshed, when it has its adapter.
	 */
	public void getIssue(final KioskIssue issue, final KioskGalleryAdapter adapter) {
		final String url = P2PApplication.getURLString(R.string.BACKEND_ISSUE);
		final PostValues postValues = sessionPostValues();
		postValues.addPostValue("produktkennung", issue.getProduktkennung());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean loaded = download(url, postValues, issue);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Log.i("BackendConnection.getIssue", String.format("%s loaded: %b", issue.getProduktkennung(), loaded));
						issue.setIsInDownloadQueue(false);
						issue.setOnDevice(FileSystem.fileSystem().isIssueOnDevice(issue.getProduktkennung()));
						DownloadQueue.getInstance().setDownloadDone(issue.getProduktkennung());
						if (adapter != null)
							adapter.notifyDataSetChanged();
						AbstractBaseFragment fragment = P2PApplication.getCurrentFragment();
						if (fragment instanceof KioskFragment && fragment.getView() != null)
							((KioskFragment) fragment).updateButtons();
					}
				});
			}
		}).start();
	}

	/**
	 * Reports a completed purchase of the issue; the receiver gets the backend's answer and the
	 * post values, among them "produktkennung".
	 */
	public void provideContentPaymentTransaction(Purchase purchase, KioskIssue issue,
			final IBackendResponseReceiver receiver) {
		final String url = P2PApplication.getURLString(R.string.BACKEND_PAYMENT);
		final PostValues postValues = sessionPostValues();
		postValues.addPostValue("produktkennung", issue.getProduktkennung());
		postValues.addPostValue("sku", purchase.getSku());
		new Thread(new Runnable() {
			@Override
			public void run() {
				receiver.backendResponseData(post(url, postValues), REQUEST_PAYMENT, postValues);
			}
		}).start();
	}

	/**
	 * Sends the post values and returns the answer, or null if the request failed or the backend
	 * refused it. Blocks; call it off the UI thread.
	 */
	public static String post(String url, PostValues postValues) {
		HttpURLConnection connection = null;
		try {
			connection = openPost(url, postValues);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("BackendConnection.post", String.format("%s answered %d", url, connection.getResponseCode()));
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e("BackendConnection.post", String.format("%s failed", url), e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static HttpURLConnection openPost(String url, PostValues postValues) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(postValues.toEncodedString().getBytes("UTF-8"));
		out.close();
		return connection;
	}

	/**
	 * Loads the archive into the cache, unpacks it there with the kiosk entry and moves the folder
	 * to Issues/<id>/ only when complete, so a broken download never counts as on the device.
	 */
	private boolean download(String url, PostValues postValues, KioskIssue issue) {
		String id = issue.getProduktkennung();
		File archive = new File(FileSystem.fileSystem().getCachePath(), id + ".zip");
		File unpacked = new File(FileSystem.fileSystem().getCachePath(), id);
		File issueDir = new File(FileSystem.getDirectoryForIssues(), id);
		HttpURLConnection connection = null;
		try {
			connection = openPost(url, postValues);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("BackendConnection.download", String.format("%s answered %d for %s", url, connection.getResponseCode(), id));
				return false;
			}
			long length = connection.getContentLength();
			archive.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(archive);
			try {
				byte[] buffer = new byte[8192];
				long loaded = 0;
				int lastPercent = -1;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					loaded += count;
					int percent = length > 0 ? (int) (loaded * 100 / length) : 0;
					if (percent != lastPercent) {
						lastPercent = percent;
						DownloadQueue.getInstance().updateDownloadProgressPercent(id, percent / 100f);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			unzip(archive, unpacked);
			KioskDataControl.storeDeviceIssue(issue, unpacked);
			issueDir.getParentFile().mkdirs();
			if (issueDir.exists())
				FileSystem.deleteRecursiveDirectory(issueDir);
			return unpacked.renameTo(issueDir);
		} catch (IOException e) {
			Log.e("BackendConnection.download", String.format("Download of %s failed", id), e);
			return false;
		} finally {
			archive.delete();
			if (unpacked.exists())
				FileSystem.deleteRecursiveDirectory(unpacked);
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void unzip(File archive, File target) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int count;
					while ((count = zip.read(buffer)) != -1)
						out.write(buffer, 0, count);
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	private static PostValues sessionPostValues() {
		PostValues postValues = new PostValues();
		P2PSession session = P2PSession.currentSession();
		if (!session.isExpired()) {
			postValues.addPostValue("user", session.getUser());
			postValues.addPostValue("password", session.getPassword());
		}
		postValues.addPostValue("device", deviceId());
		return postValues;
	}

	/**
	 * A random id made once and kept in the preferences; payments without login count for it.
	 */
	private static String deviceId() {
		SharedPreferences prefs = P2PApplication.getPreferences(Context.MODE_PRIVATE);
		String deviceId = prefs.getString(PREF_DEVICE_ID, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply();
		}
		return deviceId;
	}
}
