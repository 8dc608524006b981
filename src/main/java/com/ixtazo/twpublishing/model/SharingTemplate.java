/*
 * Holds a sharing template whose ReturnMessage string is JSON with [!name!] placeholders, fills it
 * from a ShareAlert article to produce a parsed ReturnMessage object, and keeps the whole template
 * as JSON in private shared preferences. Gson does both the parsing and the persistence: toString
 * serializes this object, store writes that string under KEY_TEMPLATES, and restore reads it back
 * into a new instance.
 */
package com.ixtazo.twpublishing.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.apache.commons.lang.StringEscapeUtils;

public class SharingTemplate {
	
	/**
	 * Preferences file name and key shared by store and restore; changing either leaves previously
	 * stored templates unread.
	 */
	public static String NAME_TEMPLATES = "com.ixtazo.twipepublishing.model.SHARING_TEMPLATE";
	public static String KEY_TEMPLATES = "com.ixtazo.twipepublishing.model.SHARING_TEMPLATES_KEY";
	
	/**
	 * Tokens are matched literally in ReturnMessage, so a token must appear in the template
	 * exactly as written to be filled. FIELD_PUBLICATION_PAGE_ID is not substituted;
	 * publicationPageId is copied onto the parsed result instead.
	 */
	public static String FIELD_ARTICLE_TITLE = "[!title!]";
	public static String FIELD_INTRODUCTION = "[!introduction!]";
	public static String FIELD_CONTENT_ID = "[!contentId!]";
	public static String FIELD_EXTERNAL_CONTENT_REFERENCE = "[!externalContentReference!]";
	public static String FIELD_URL = "[!url!]";
	public static String FIELD_IMAGE_ID = "[!imageId!]";
	public static String FIELD_IMAGE_FILENAME = "[!imageFilename!]";
	public static String FIELD_PAGE_THUMB = "[!pageThumb!]";
	public static String FIELD_PAGE_NUMBER = "[!pageNumber!]";
	public static String FIELD_PUBLICATION_PAGE_ID = "[!publicationPageId!]";
	public static String FIELD_PUBLICATION_DATE = "[!publicationDate!]";
	public static String FIELD_PUBLICATION_DATE_RAW = "[!publicationDateRaw!]";

	/**
	 * Last result of getReturnMessage. As a non-static field, Gson includes it when toString
	 * serializes the template.
	 */
	private ReturnMessage mReturnMessage;
	
	/**
	 * Holds the template JSON before getReturnMessage runs and the filled text after. The field
	 * shares its name with the nested class, so inside this class ReturnMessage.replace calls the
	 * String method while ReturnMessage.class names the nested type.
	 */
	public String ReturnMessage;
	public String ReturnCode;
	public String SessionInfo;
	
	/**
	 * Target shape of the filled template; Gson matches these field names to JSON keys as written,
	 * for example site_name.
	 */
	public static class ReturnMessage {
		public String title;
		public String description;
		public String image;
		public String site_name;
		public String url;
		public String publicationPageId;
	}
	/**
	 * Replaces each placeholder with the matching ShareArticle field, escaped for a JSON string, or
	 * with "" when that field is null, then parses the result as JSON. This overwrites
	 * ReturnMessage, so a second call finds no placeholders left. ReturnMessage and
	 * share.shareArticle must be non-null.
	 */
	public ReturnMessage getReturnMessage(ShareAlert share) {

		// Escaping keeps a value inside its JSON string: a title Say "hi" becomes Say \"hi\" and
		// cannot close the string it is placed in.
		ReturnMessage = ReturnMessage.replace(FIELD_ARTICLE_TITLE, (share.shareArticle.title != null)   ? StringEscapeUtils.escapeJavaScript(share.shareArticle.title) : "");
		ReturnMessage = ReturnMessage.replace(FIELD_INTRODUCTION, (share.shareArticle.introduction != null)   ? StringEscapeUtils.escapeJavaScript(share.shareArticle.introduction) : "");
		ReturnMessage = ReturnMessage.replace(FIELD_CONTENT_ID, (share.shareArticle.contentId != null)   ? StringEscapeUtils.escapeJavaScript(share.shareArticle.contentId) : "");
		ReturnMessage = ReturnMessage.replace(FIELD_EXTERNAL_CONTENT_REFERENCE, (share.shareArticle.externalContentReference != null)   ? StringEscapeUtils.escapeJavaScript(share.shareArticle.externalContentReference) : "");
		ReturnMessage = ReturnMessage.replace(FIELD_URL, (share.shareArticle.url != null)   ? StringEscapeUtils.escapeJavaScript(share.shareArticle.url) : "");
		ReturnMessage = ReturnMessage.replace(FIELD_IMAGE_ID, (share.shareArticle.imageId != null)   ? StringEscapeUtils.escapeJavaScript(share.shareArticle.imageId) : "");
		ReturnMessage = ReturnMessage.replace(FIELD_IMAGE_FILENAME, (share.shareArticle.imageFilename != null)   ? StringEscapeUtils.escapeJavaScript(share.shareArticle.imageFilename) : "");
		ReturnMessage = ReturnMessage.replace(FIELD_PAGE_THUMB, (share.shareArticle.pageThumb != null)   ? StringEscapeUtils.escapeJavaScript(share.shareArticle.pageThumb) : "");
		ReturnMessage = ReturnMessage.replace(FIELD_PAGE_NUMBER, (share.shareArticle.pageNumber != null)   ? StringEscapeUtils.escapeJavaScript(share.shareArticle.pageNumber) : "");
		ReturnMessage = ReturnMessage.replace(FIELD_PUBLICATION_DATE, (share.shareArticle.publicationDate != null) ? StringEscapeUtils.escapeJavaScript(share.shareArticle.publicationDate) : "");
		ReturnMessage = ReturnMessage.replace(FIELD_PUBLICATION_DATE_RAW, (share.shareArticle.publicationDateRaw != null) ? StringEscapeUtils.escapeJavaScript(share.shareArticle.publicationDateRaw) : "");
		// Gson fills only the keys that match ReturnMessage fields and ignores the rest. An empty
		// template makes fromJson return null, so the template must decode to a JSON object for
		// the next line to run.
		mReturnMessage = new Gson().fromJson(ReturnMessage, ReturnMessage.class);
		mReturnMessage.publicationPageId = share.shareArticle.publicationPageId;
		return mReturnMessage;
		
	}
	
     /**
      * Overwrites any earlier template stored under the key; commit writes synchronously before
      * returning.
      */
     public void store(Context context){
        SharedPreferences prefs = context.getSharedPreferences(NAME_TEMPLATES, Context.MODE_PRIVATE);
         SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(KEY_TEMPLATES, toString());
        prefsEditor.commit();
     }
     /**
      * Returns a new instance and leaves this one unchanged. It returns null when nothing was
      * stored, because Gson yields null for a null string.
      */
     public SharingTemplate restore(Context context){
    	 
         SharedPreferences prefs = context.getSharedPreferences(NAME_TEMPLATES, Context.MODE_PRIVATE);
         Gson gson = new Gson();
         String json = prefs.getString(KEY_TEMPLATES, null);
         return gson.fromJson(json, SharingTemplate.class);
     }
    
	/**
	 * Gson skips static fields, so only ReturnMessage, ReturnCode, SessionInfo and mReturnMessage
	 * are written.
	 */
	public String toString() {
        return new Gson().toJson(this);
	}
}
