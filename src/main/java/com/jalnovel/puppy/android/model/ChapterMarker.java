/*
 * Parcelable holder for a chapter's title, book UID, chapter index and word cursor, so it can be
 * passed between Android components. Both ints default to -1 and both strings to empty.
 */
package com.jalnovel.puppy.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChapterMarker implements Parcelable{
	private String title = "";
	private String bookUID = "";
	private int chapterIndex = -1;
	private int word_cursor = -1;
	
	public ChapterMarker(){}
	
	public ChapterMarker(Parcel in) {
        readFromParcel(in);
    }
	
	/**
	 * Android calls createFromParcel to rebuild an instance, which fills its fields through
	 * readFromParcel.
	 */
	public static final Creator<ChapterMarker> CREATOR = new Creator<ChapterMarker>() {

		@Override
		public ChapterMarker createFromParcel(Parcel in) {
			return new ChapterMarker(in);
		}

		@Override
		public ChapterMarker[] newArray(int size) {
			return new ChapterMarker[size];
		}
	};

	/**
	 * Reads bookUID, title, chapterIndex and word_cursor in the same order writeToParcel writes
	 * them; swapping the two string reads here would put the title into bookUID.
	 */
	private void readFromParcel(Parcel in) {
		
        this.bookUID = in.readString();
        this.title = in.readString();
        this.chapterIndex = in.readInt();
        this.word_cursor = in.readInt();
    }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBookUID() {
		return bookUID;
	}

	public void setBookUID(String bookUID) {
		this.bookUID = bookUID;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public int get_word_cursor() {
		return word_cursor;
	}

	public void set_word_cursor(int word_cursor) {
		this.word_cursor = word_cursor;
	}

	@Override
	public int describeContents() {
		// 0 because the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.bookUID);
		dest.writeString(this.title);
		dest.writeInt(this.chapterIndex);
		dest.writeInt(this.word_cursor);
	}

}
