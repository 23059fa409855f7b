/*
 * Carries a Page together with remaining content and title strings. The page is null until set
 * while both strings start empty, so only the page needs a null check.
 */
package com.jalnovel.puppy.android.model;

public class BreakOnePageResult {
	private Page page = null;
	private String remainingContent = "";
	private String remainingTitle = "";
	
	public Page getPage() {
		return page;
	}
	public void setPage(Page page) {
		this.page = page;
	}
	public String getRemainingContent() {
		return remainingContent;
	}
	public void setRemainingContent(String remainingContent) {
		this.remainingContent = remainingContent;
	}
	public String getRemainingTitle() {
		return remainingTitle;
	}
	public void setRemainingTitle(String remainingTitle) {
		this.remainingTitle = remainingTitle;
	}
	
	
	
}
