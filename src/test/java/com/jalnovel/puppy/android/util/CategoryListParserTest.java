/*
 * parse() turns the parser's result into one text record per category (level, name, code, public
 * and private count), so one assertion checks both order and fields. It passes null through, so
 * failures can use assertNull.
 */
package com.jalnovel.puppy.android.util;

import static org.junit.Assert.*;

import com.jalnovel.puppy.android.model.ProductCategoryBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryListParserTest {

	private static String parse(String data) {
		List<ProductCategoryBean> list = CategoryListParser.parseCategoryList(data);
		if (list == null) {
			return null;
		}
		StringBuilder s = new StringBuilder();
		for (ProductCategoryBean c : list) {
			s.append(c.getLevel()).append(c.getName()).append(c.getCode()).append('/').append(c.getPublic_count())
					.append('/').append(c.getPrivate_count()).append(';');
		}
		return s.toString();
	}

	/**
	 * privateNum is always 1. A null subs leaves out the subcategory key, while an empty string
	 * gives an empty array.
	 */
	private static String cat(long id, String name, int pub, String subs) {
		return "{\"id\":" + id + ",\"value\":\"" + name + "\",\"publicNum\":" + pub + ",\"privateNum\":1"
				+ (subs == null ? "" : ",\"subcategory\":[" + subs + "]") + "}";
	}

	/** Each group is followed by its children; entries without public books are left out. */
	@Test
	public void flattensTheTreeAndLeavesOutEmptyCategories() {
		// A (id 1, 3 public) prints as 0A1/3/1 and its child a1 (id 11) as 1a111/3/1, so the code
		// printed is the id. a2 and B have publicNum 0 and drop out.
		assertEquals("0A1/3/1;1a111/3/1;", parse("{\"Data\":[" + cat(1, "A", 3, cat(11, "a1", 3, "") + "," + cat(12, "a2", 0, ""))
				+ "," + cat(2, "B", 0, "") + "]}"));
		assertEquals("", parse("{\"Data\":[]}"));
	}

	@Test
	public void aBrokenAnswerGivesNoList() {
		// A category with no subcategory key makes the whole result null, not a list without
		// children.
		assertNull(parse("{\"Data\":[" + cat(1, "A", 3, null) + "]}"));
		assertNull(parse("{\"resultCode\":500}"));
		assertNull(parse("<html>"));
	}
}
