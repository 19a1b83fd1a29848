package de.galtevel.neckarquelle.classes.backend;

import android.app.Activity;
import android.util.Log;

import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.classes.xml.parser.XMLKioskParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the kiosk entry of each downloaded issue next to its files (Issues/<id>/kiosk.xml), so the
 * issues on the device can be listed without the backend.
 */
public class KioskDataControl {

	private static final String KIOSK_FILE = "kiosk.xml";

	/**
	 * The issues whose output.xml and kiosk entry are on the device, all marked as on device.
	 */
	public static List<KioskIssue> getDeviceIssueToCollection(Activity activity) {
		List<KioskIssue> issues = new ArrayList<KioskIssue>();
		File[] issueDirs = new File(FileSystem.getDirectoryForIssues()).listFiles();
		if (issueDirs == null)
			return issues;

		for (File issueDir : issueDirs) {
			File kioskFile = new File(issueDir, KIOSK_FILE);
			if (!FileSystem.fileSystem().isIssueOnDevice(issueDir.getName()) || !kioskFile.exists())
				continue;
			try {
				InputStream is = new FileInputStream(kioskFile);
				try {
					for (KioskIssue issue : XMLKioskParser.parseXMLFile(activity, is)) {
						issue.setOnDevice(true);
						issues.add(issue);
					}
				} finally {
					is.close();
				}
			} catch (IOException e) {
				Log.e("KioskDataControl.getDeviceIssueToCollection", String.format("Cannot read %s", kioskFile), e);
			}
		}
		return issues;
	}

	/**
	 * Writes the issue's kiosk entry, in the backend's kiosk XML format, into issueDir.
	 */
	static void storeDeviceIssue(KioskIssue issue, File issueDir) throws IOException {
		String xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Document Version=\"1.0\">\n<Ausgabe>\n"
				+ "<Produktkennung>%s</Produktkennung>\n<Erscheinungsdatum>%s</Erscheinungsdatum>\n"
				+ "<Released>%s</Released>\n<PreviewUrl>%s</PreviewUrl>\n<Purchased>%s</Purchased>\n"
				+ "<Subscription>%s</Subscription>\n<eRASMoAbo>%s</eRASMoAbo>\n</Ausgabe>\n</Document>\n",
				issue.getProduktkennung(),
				new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(issue.getReleaseDate()),
				flag(issue.isReleased()), issue.getPreviewUrl().replace("&", "&amp;").replace("<", "&lt;"), flag(issue.isPurchased()),
				flag(issue.isSubscription()), flag(issue.iseRASMoAbo()));
		OutputStream out = new FileOutputStream(new File(issueDir, KIOSK_FILE));
		try {
			out.write(xml.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static String flag(boolean value) {
		return value ? "1" : "0";
	}
}
