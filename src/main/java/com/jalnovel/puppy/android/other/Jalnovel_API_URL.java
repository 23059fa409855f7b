/*
 * Keeps one lazily created instance whose public baseUrl is the root for every service URL the app
 * calls. Each getter copies baseUrl and appends a fixed path under /pus/services,
 * /pus/EBookServlet2 or /pus/stat. Nothing is cached, so a change to baseUrl shows up on the next
 * call. Until a caller assigns baseUrl, every URL starts with "-1".
 */
package com.jalnovel.puppy.android.other;

//please use singleton design pattern
public class Jalnovel_API_URL {

	private Jalnovel_API_URL(){
		// This replaces the field initializer's "" with "-1", so an unset base gives URLs like
		// "-1/pus/services/login".
		baseUrl = "-1";
	}
	private static Jalnovel_API_URL instance = null;
	
	public String baseUrl = "";
	
	public static Jalnovel_API_URL getInstance(){
		if (instance == null){
			instance = new Jalnovel_API_URL();
		}
		return instance;
	}
	
	public String get_GET_BOOK_SHELF_COUNT() {
		String url = baseUrl;
		url += "/pus/services/bookShelfLen";
		return url;
	}
	
	public String get_GET_TODAY_COUNT() {
		String url = baseUrl;
		url += "/pus/services/getBookStatistics";
		return url;
	}	
	
	public String get_GET_CATEGORY_LIST() {
		String url = baseUrl;
		url += "/pus/services/getCategory";
		return url;
	}	
	
	/**
	 * Returns baseUrl unchanged, including "-1" before it is set.
	 */
	public String get_BASE_URL() {
		String url = baseUrl;
		return url;
	}
	
	public String get_CONTENT_MORE() {
		String url = baseUrl;
		url += "/pus/services/contentmore";
		return url;
	}
	
	public String get_COLLECT_CUTTING() {
		String url = baseUrl;
		url += "/pus/services/collectCutting";
		return url;
	}
	
	/**
	 * The book list and the three searches below use the EBookServlet2 path, unlike most endpoints
	 * here.
	 */
	public String get_GET_BOOK_LIST() {
		String url = baseUrl;
		url += "/pus/EBookServlet2/getBookList";
		return url;
	}
	
	/**
	 * This is the same path as Cutting_API_URL.get_GET_CUTTING_LIST, but it is built from this
	 * class's own baseUrl, so the two results differ whenever their base URLs differ.
	 */
	public String get_GET_CUTTING_LIST(){
		String url = baseUrl;
		url+="/pus/services/getCuttingList";
		return url;
	}
	
	/**
	 * The add and remove cmreg endpoints form a pair under one shared prefix.
	 */
	public String get_CM_REG_ADD() {
		String url = baseUrl;
		url += "/pus/services/cmreg/add";
		return url;
	}
	
	public String get_CM_REG_REMOVE() {
		String url = baseUrl;
		url += "/pus/services/cmreg/remove";
		return url;
	}
	
	public String get_GET_BOOK_DETAIL(){
		String url = baseUrl;
		url += "/pus/services/getBookDetail";
		return url;
	}
	
	public String get_SEARCH_All() {
		String url = baseUrl;
		url += "/pus/EBookServlet2/searchAll";
		return url;
	}	
	
	public String get_SEARCH_CUTTING() {
		String url = baseUrl;
		url += "/pus/EBookServlet2/searchCutting";
		return url;
	}
	
	public String get_SEARCH_BOOK() {
		String url = baseUrl;
		url += "/pus/EBookServlet2/searchBook";
		return url;
	}
	
	/**
	 * Bookshelf search lives under /pus/services, not EBookServlet2 like the other searches.
	 */
	public String get_SEARCH_BOOKSHELF() {
		String url = baseUrl;
		url += "/pus/services/searchShelf";
		return url;
	}
	
	public String get_REGISTER(){
		String url = baseUrl;
		url += "/pus/services/registerByApp";
		return url;
	}
	
	/**
	 * This is the only endpoint under /pus/stat.
	 */
	public String get_GET_BROWSE_COUNT(){
		String url = baseUrl;
		url += "/pus/stat/getBrowsingCount";
		return url;
	}
	
	public String get_LOGIN(){
		String url = baseUrl;
		url += "/pus/services/login";
		return url;
	}
	
	public String get_GET_BY_BOOK_SHELF(){
		String url = baseUrl;
		url += "/pus/services/getBookshelf";
		return url;
	}
	
	public String get_DOWNLOAD(){
		String url = baseUrl;
		url += "/pus/services/download";
		return url;
	}
	
	public String get_BUY(){
		String url = baseUrl;
		url += "/pus/services/buy";
		return url;
	}
	
	public String get_POST_BOOK(){
		String url = baseUrl;
		url += "/pus/services/postBook";
		return url;
	}
	
	/**
	 * The I_AM_AUTHOR case uses removeBook, while the I_BOUGHT_THE_BOOK case below uses
	 * removeBookByDownloader; picking the wrong one calls a different service.
	 */
	public String get_url_REMOVE_BOOK_I_AM_AUTHOR(){
		String url = baseUrl;
		url += "/pus/services/removeBook";
		return url;
	}
	
	public String get_url_REMOVE_BOOK_I_BOUGHT_THE_BOOK(){
		String url = baseUrl;
		url += "/pus/services/removeBookByDownloader";
		return url;
	}
	
	public String get_EDIT_BOOK(){
		String url = baseUrl;
		url += "/pus/services/editBook";
		return url;
	}
	
	public String get_SET_ORIGINAL_UNSEARCHABLE_AND_SAVE_ANOTHER(){
		String url = baseUrl;
		url += "/pus/services/setOriginUnsearchableAndSaveAnother";
		return url;
	}
	
	/**
	 * The trailing "?" means callers append query parameters straight on, for example
	 * "name=value", without adding their own separator.
	 */
	public String get_GET_COVER_IMAGE(){
		String url = baseUrl;
		url += "/pus/services/getCoverImage?";
		return url;
	}
	
	public String get_CHANGE_PASSWORD(){
		String url = baseUrl;
		url += "/pus/services/changePassword";
		return url;
	}
	
	public String get_CHECK_DOWNLOAD(){
		String url = baseUrl;
		url += "/pus/services/checkBook";
		return url;
	}
	
	/**
	 * Reading and writing user settings use separate get and set paths under usersetting.
	 */
	public String get_USER_SETTING_GET(){
		String url = baseUrl;
		url += "/pus/services/usersetting/get";
		return url;
	}
	
	public String get_USER_SETTING_SET(){
		String url = baseUrl;
		url += "/pus/services/usersetting/set";
		return url;
	}
	
	public String get_GET_TODAY_BOOK_LIST(){
		String url = baseUrl;
		url += "/pus/services/getTodayUploadList";
		return url;
	}
	
}
