/*
 * Builds paths under the app's private files directory. An Issues folder holds one folder per
 * issue ID, each with output.xml and a ressources subfolder of per-page tile folders, and a
 * separate cache folder sits beside it. The constructor registers the singleton, so fileSystem()
 * returns null until P2PApplication.onCreate has created it. It also provides recursive deletion
 * and a channel-based file copy.
 */
package de.galtevel.neckarquelle.application;

import android.util.Log;

import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.classes.xml.entity.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileSystem {

	private static FileSystem fileSystem;

	private static final String DIR_ISSUES = "Issues";

	private static final String SUBDIR_RES = "ressources";

	private static final String SUBDIR_CACHE = "cache";


	FileSystem() {
		fileSystem = this;
	}


	public static FileSystem fileSystem() {
		return fileSystem;
	}


	/**
	 * Returns the currentResourcePath of the Context
	 * 
	 * @return the resource path of the current document
	 */
	public static String getCurrentResourcePath() {
		// The current document's product ID is used as the issue folder name.
		String currentPath = P2PApplication.context().getCurrentDocument().getProduktkennung();

		return FileSystem.fileSystem().getResourcePath(currentPath);
	}


	private static String baseFilesystemPath() {
		return P2PApplication.app().getFilesDir().getAbsolutePath();
	}


	private String getXmlOutputFile(String issueId) {
		// An issue counts as present on the device exactly when this output.xml exists; see
		// isIssueOnDevice.
		return baseFilesystemPath() + File.separator + DIR_ISSUES + File.separator + issueId + File.separator + "output.xml";
	}


	public String getCachePath() {
		return baseFilesystemPath() + File.separator + SUBDIR_CACHE + File.separator;
	}


	public String getResourcePath(String issueId) {
		// Unlike the cache and tile paths, this path has no trailing separator, so callers
		// appending a name must add one.
		return baseFilesystemPath() + File.separator + DIR_ISSUES + File.separator + issueId + File.separator + SUBDIR_RES;
	}


	public String getTilePathForPage(String issueId, Page page) {
		return baseFilesystemPath() + File.separator + DIR_ISSUES + File.separator + issueId + File.separator + SUBDIR_RES + File.separator + page.id + File.separator;
	}


	public static String getDirectoryForIssues() {
		return baseFilesystemPath() + File.separator + DIR_ISSUES + File.separator;
	}


	public boolean isIssueOnDevice(String issueId) {
		try {
			String filePath = this.getXmlOutputFile(issueId);
			File checkFile = new File(filePath);
			return checkFile.exists();
		}
		catch (Exception e) {
			Log.e("FileSystem", "Error checking for issue on device", e);
			return false;
		}
	}


	/**
	 * Returns null when the file is missing or cannot be opened; the caller owns the returned
	 * stream and must close it.
	 */
	public FileInputStream getOutputXMLInputStreamFromIssue(String issueId) {
		String filePath = this.getXmlOutputFile(issueId);
		File file = new File(filePath);
		if (file.exists()) {
			try {
				return new FileInputStream(file);
			}
			catch (FileNotFoundException e) {
				Log.e("FileSystem", String.format("FileNotFound %s", filePath), e);
			}
		}

		return null;
	}


	public static boolean deleteRecursiveDirectory(File fileOrDirectory) {
		try {
			// A plain delete is tried first, which succeeds for files and empty directories.
			// Otherwise each child is deleted, recursing into non-empty subdirectories, and then
			// the directory itself is deleted again.
			if (!fileOrDirectory.delete()) {
				for (File child : fileOrDirectory.listFiles()) {
					if (!child.delete()) {
						deleteRecursiveDirectory(child);
					} else {
						Log.i("FileSystem.deleteFile", String.format("%s", "Delete sub file"));
					}
				}

				return fileOrDirectory.delete();
			} else {
				Log.i("FileSystem.deleteFile", String.format("%s", "Delete File"));
				return true;
			}
		}
		catch (NullPointerException np) {
			// listFiles returns null for a path that is not a listable directory, and the
			// NullPointerException from iterating it is reported as false.
			return false;
		}
	}


	public static String getIssuePathFor(KioskIssue issue) {
		// getDirectoryForIssues already ends with a separator, so the ID is appended directly and
		// the result also ends with one.
		return getDirectoryForIssues() + issue.getProduktkennung() + File.separator;
	}


	public static String getCachePathForThumbnail(String name) {
		return fileSystem().getCachePath() + name;
	}


	/**
	 * Returns false when the copy failed.
	 */
	public static boolean copyFile(File source, File destination) {
		try {
			FileChannel src = new FileInputStream(source).getChannel();
			FileChannel dst = null;

			try {
				dst = new FileOutputStream(destination).getChannel();
				long size = src.size();
				long transferred = 0;

				while (transferred < size) {
					// transferTo may move fewer bytes than requested, so the loop copies chunks of
					// up to 32768 bytes until the full source size is reached.
					long transfer = src.transferTo(transferred, 32768, dst);
					transferred += transfer;
				}
			}
			finally {
				// If opening the destination fails, the source channel is still closed here. Any
				// IOException ends in the outer catch and returns false.
				if (src != null)
					src.close();
				if (dst != null)
					dst.close();
			}
		}
		catch (IOException e) {
			Log.e("FileSystem.copyFile" + e.getMessage(), String.format("Error copy file  %s", source.getPath()), e);
			return false;
		}
		return true;
	}

}
