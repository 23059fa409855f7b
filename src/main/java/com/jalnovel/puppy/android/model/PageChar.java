/*
 * Describes one character laid out on a page: its bounding box from the left-top to the
 * right-bottom corner in integer coordinates, its index within the chapter, and selected and
 * highlighted flags that are flipped through setters. The fields are package-private, so classes
 * in this package can read them without the getters.
 */
package com.jalnovel.puppy.android.model;

public class PageChar {
	
	int left_top_x = 0;
	int left_top_y = 0;
	int right_bottom_x = 0;
	int right_bottom_y = 0;
	/**
	 * Until the setters run, a character is a space with a zero-sized box at the origin, neither
	 * selected nor highlighted.
	 */
	char ch = ' ';
	boolean isSelected = false;
	boolean isHighlighted = false;
		
	
	public boolean isHighlighted() {
		return isHighlighted;
	}
	public void setHighlighted(boolean isHighlighted) {
		this.isHighlighted = isHighlighted;
	}
	
	/**
	 * Starts at -1 until setIndex_in_this_chapter is called.
	 */
	int index_in_this_chapter = -1;
	
	public int getIndex_in_this_chapter() {
		return index_in_this_chapter;
	}
	public void setIndex_in_this_chapter(int index_in_this_chapter) {
		this.index_in_this_chapter = index_in_this_chapter;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public int getLeft_top_x() {
		return left_top_x;
	}
	public void setLeft_top_x(int left_top_x) {
		this.left_top_x = left_top_x;
	}
	public int getLeft_top_y() {
		return left_top_y;
	}
	public void setLeft_top_y(int left_top_y) {
		this.left_top_y = left_top_y;
	}
	public int getRight_bottom_x() {
		return right_bottom_x;
	}
	public void setRight_bottom_x(int right_bottom_x) {
		this.right_bottom_x = right_bottom_x;
	}
	public int getRight_bottom_y() {
		return right_bottom_y;
	}
	public void setRight_bottom_y(int right_bottom_y) {
		this.right_bottom_y = right_bottom_y;
	}
	public char getCh() {
		return ch;
	}
	public void setCh(char ch) {
		this.ch = ch;
	}
	
}
