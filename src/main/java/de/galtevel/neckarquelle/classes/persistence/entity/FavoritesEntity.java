package de.galtevel.neckarquelle.classes.persistence.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.Document;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One favorite article, mirroring a row of user_favorites.
 */
public class FavoritesEntity {

	private long id;
	private String issueUUID;
	private String issueReleaseDate;
	private String issueName;
	private String articleID;
	private String articleTitle;
	private byte[] imageBitmap;
	private String articleUsersNote;
	private String articleHTML;

	private int articlePageNr;
	private String insertDate;

	/**
	 * The release date is stored as text in this pattern and parsed back with it.
	 */
	private static final String releaseDatePattern = "yyyy-MM-dd";
	/**
	 * This is held in memory only and is not among the stored columns.
	 */
	private boolean isEdit = false;

	/**
	 * 
	 * Constructor
	 * 
	 */
	public FavoritesEntity() {
	}

	/**
	 * 
	 * Constructor
	 * 
	 * @param favorite
	 * @param articleHTML
	 */
	public FavoritesEntity(Article favorite, String articleHTML) {
		articleID = favorite.id;
		articleTitle = favorite.title;
		// This requires a current document in the application, and the issue fields come from it.
		Document doc = P2PApplication.context().getCurrentDocument();
		this.setIssueUUID(doc.getProduktkennung());
		this.setIssueReleaseDate(doc.getReleaseDateWithDatePattern(releaseDatePattern));
		this.setIssueName(doc.getIssueName());
		// The note starts out as the article title.
		this.setArticleUsersNote(favorite.title);
		// This date is kept in memory only, because createFavorites writes its own add date.
		this.setInsertDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		this.setArticleHTML(articleHTML);
		this.setArticlePageNr(favorite.getPageNumber());
	}

	/**
	 * Set the id of article
	 * 
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * return the id of article
	 * 
	 * @return long
	*/
	public long getId() {
		return this.id;
	}

	/**
	 * return the uuid of article
	 * 
	 * @return String
	 */
	public String getIssueUUID() {
		return this.issueUUID;
	}

	/**
	 * return the release date of article
	 * 
	 * @return String
	 */
	public String getIssueReleaseDateAsString() {
		return this.issueReleaseDate;
	}

	/**
	 * return Date object of issue release
	 * @return java.util.Date
	 */
	public Date getIssueReleaseDate() {
		try {
			return new SimpleDateFormat(releaseDatePattern).parse(issueReleaseDate);
		} catch (ParseException e) {
			// A malformed date becomes an unchecked exception, and a null date fails inside parse.
			throw new RuntimeException(String.format("Cant parse date string: %s using pattern: %s",
					issueReleaseDate, releaseDatePattern));
		}
	}

	/**
	 * return the issue name of the favorite writes
	 * @return String
	 */
	public String getIssueName() {
		return issueName;
	}

	/**
	 * @return the articleID
	 */
	public String getArticleID() {
		return articleID;
	}

	/**
	 * @return the articleTitle
	 */
	public String getArticleTitle() {
		return articleTitle;
	}

	/**
	 * @return the thumbnail
	 */
	public byte[] getThumbnail() {
		return imageBitmap;
	}

	/**
	 * @return the articleUsersNote
	 */
	public String getArticleUsersNote() {
		return articleUsersNote;
	}

	/**
	 * Set the issue uuid
	 * @param issueUUID the issueUUID to set
	 */
	public void setIssueUUID(String issueUUID) {
		this.issueUUID = issueUUID;
	}

	public String getArticleHTML() {
		return articleHTML;
	}

	public int getArticlePageNr()
	{
		return this.articlePageNr;
	}
	
	/**
	 * @param issueReleaseDate the issueReleaseDate to set
	 */
	public void setIssueReleaseDate(String issueReleaseDate) {
		this.issueReleaseDate = issueReleaseDate;
	}

	/**
	 * @param issueName the issueName to set
	 */
	public void setIssueName(String issueName) {
		this.issueName = issueName;
	}

	/**
	 * @param articleID the articleID to set
	 */
	public void setArticleID(String articleID) {
		this.articleID = articleID;
	}

	/**
	 * @param articleTitle the articleTitle to set
	 */
	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}

	/**
	 * @param imageBitmap the thumbnail to set
	 */
	public void setThumbnail(byte[] imageBitmap) {
		this.imageBitmap = imageBitmap;
	}

	/**
	 * @param articleUsersNote the articleUsersNote to set
	 */
	public void setArticleUsersNote(String articleUsersNote) {
		this.articleUsersNote = articleUsersNote;
	}

	/**
	 * @param insertDate the insertDate to set
	 */
	public void setInsertDate(String insertDate) {
		this.insertDate = insertDate;
	}

	/**
	 * @param articleHTML the articleHTML to set
	 */
	public void setArticleHTML(String articleHTML) {
		this.articleHTML = articleHTML;
	}

	public void setArticlePageNr(int pageNumber)
	{
		this.articlePageNr = pageNumber;
	}
	
	/**
	 * Decode the stored thumbnail and scale it up by 1.5
	 * @return the bitmap
	 */
	public Bitmap getImageBitmap() {
		
		// This fails when no thumbnail is set. Undecodable bytes make decodeByteArray return null.
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageBitmap, 0, imageBitmap.length);
		// After the halving in setImageBitmap, this yields three quarters of the original: 400x600
		// is stored as 200x300 and returned as 300x450.
		int width = (int) Math.round(bitmap.getWidth() * 1.5);
		int height = (int) Math.round(bitmap.getHeight() * 1.5);
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
	
	public void setImageBitmap(Bitmap imageBitmap) {
		// Integer division rounds down, so a width of 401 is stored as 200.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, 
				imageBitmap.getWidth() / 2, imageBitmap.getHeight() / 2, true);
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect here.
		scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
	    this.imageBitmap = outstr.toByteArray();
	}
	
	/*
	* (non-Javadoc)
	* 
	* @see java.lang.Object#toString()
	*/
	@Override
	public String toString() {
		return "FavoritesEntity{" +
				"id=" + id +
				", issueUUID='" + issueUUID + '\'' +
				", issueReleaseDate='" + issueReleaseDate + '\'' +
				", issueName='" + issueName + '\'' +
				", articleID='" + articleID + '\'' +
				", articleTitle='" + articleTitle + '\'' +
				", thumbnail=" + (imageBitmap != null ? imageBitmap.length : 0) +
				", articleUsersNote='" + articleUsersNote + '\'' +
				", articleHTML='" + articleHTML + '\'' +
				", articlePageNr=" + articlePageNr +
				", insertDate='" + insertDate + '\'' +
				'}';
	}
	
	public boolean isEdit() {
		return this.isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}
}
