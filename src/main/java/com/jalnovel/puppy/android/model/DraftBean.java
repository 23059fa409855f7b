/*
 * Carries one draft's id, title and content; each starts as an empty string, so a getter returns
 * text rather than null unless a setter stored null.
 */
package com.jalnovel.puppy.android.model;

/**
 * A saved upload draft.
 */
public class DraftBean {
	private String draft_id = "";
	private String draft_title = "";
	private String draft_content = "";

	public void setDraft_id(String draft_id) {
		this.draft_id = draft_id;
	}
	public String getDraft_title() {
		return draft_title;
	}
	public void setDraft_title(String draft_title) {
		this.draft_title = draft_title;
	}
	public String getDraft_content() {
		return draft_content;
	}
	public void setDraft_content(String draft_content) {
		this.draft_content = draft_content;
	}
}
