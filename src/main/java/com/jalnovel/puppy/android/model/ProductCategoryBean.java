package com.jalnovel.puppy.android.model;

/**
 * One category of the category list. Level 0 is a group, level 1 a child of the group before it.
 */
public class ProductCategoryBean {
	private String name;
	private String code;
	private int level;
	private int public_count;
	private int private_count;

	public ProductCategoryBean(String name, String code, int level,
			int public_count, int private_count) {
		this.name = name;
		this.code = code;
		this.level = level;
		this.public_count = public_count;
		this.private_count = private_count;
	}

	public String getName() {
		return name;
	}
	public String getCode() {
		return code;
	}
	public int getLevel() {
		return level;
	}
	public int getPublic_count() {
		return public_count;
	}
	public int getPrivate_count() {
		return private_count;
	}
}
