/*
 * Holds the article fields a share action needs, read by SharingTemplate.getReturnMessage to fill
 * its template; every value, numbers and dates included, is a String.
 */
package com.ixtazo.twpublishing.model;

public class ShareAlert {
	
	public ShareArticle shareArticle;
	
	public static class ShareArticle {
		public String title;
		public String introduction;
		public String contentId;
		public String externalContentReference;
		public String url;
		public String imageId;
		public String imageFilename;
		public String pageThumb;
		public String pageNumber;
		public String publicationPageId;
		public String publicationDate;
		public String publicationDateRaw;
	}
}
