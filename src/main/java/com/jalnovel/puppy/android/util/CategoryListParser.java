/*
 * Turns a JSON category response into a flat list of ProductCategoryBean entries. It walks each
 * top-level item of the "Data" array and then that item's "subcategory" array. A parent is added
 * before its own subcategories, so the list keeps parent-then-children order. Any entry whose
 * publicNum is not above zero is left out. Any JSON error makes the whole result null rather than
 * a partial list.
 */
package com.jalnovel.puppy.android.util;

import com.jalnovel.puppy.android.model.ProductCategoryBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListParser
{
    private CategoryListParser()
    {
    }

    /**
     * Example:
     * {"Data":[{"id":3,"value":"A","publicNum":0,"privateNum":2,"subcategory":[{"id":7,"value":"B","publicNum":5,"privateNum":1}]}]}
     * yields a single bean, for "7" with 1 as its third argument, because the parent has no public
     * items.
     */
    public static List<ProductCategoryBean> parseCategoryList(String jsonString)
    {
        List<ProductCategoryBean> categories = new ArrayList<ProductCategoryBean>();

        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array = jsonObject.getJSONArray("Data");

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject jObj = (JSONObject) array.get(i);

                // The id is read as a long and turned back into text, so 12 becomes "12" and a
                // non-numeric id raises JSONException.
                String cat_id = Long.toString(jObj.getLong("id"));
                String cat_name = jObj.getString("value");
                int public_count = jObj.getInt("publicNum");
                int private_count = jObj.getInt("privateNum");

                // Skipping a parent with no public items does not skip its subcategories; they are
                // still read and checked one by one below.
                if (public_count > 0)
                {
                    ProductCategoryBean cat = new ProductCategoryBean(cat_name, cat_id, 0, public_count, private_count);
                    categories.add(cat);
                }

                // Every top-level item must carry a "subcategory" array, even an empty one, or
                // getJSONArray throws and the whole parse returns null.
                JSONArray sub_cat_array = jObj.getJSONArray("subcategory");

                for (int j = 0; j < sub_cat_array.length(); j++)
                {
                    JSONObject sub_cat = (JSONObject) sub_cat_array.get(j);
                    String sub_cat_id = Long.toString(sub_cat.getLong("id"));
                    String sub_cat_name = sub_cat.getString("value");
                    int sub_public_count = sub_cat.getInt("publicNum");
                    int sub_private_count = sub_cat.getInt("privateNum");

                    if (sub_public_count > 0)
                    {
                        // Subcategories get 1 where top-level categories get 0 as the third
                        // constructor argument.
                        ProductCategoryBean sub_cat_bean = new ProductCategoryBean(sub_cat_name, sub_cat_id, 1,
                                sub_public_count, sub_private_count);
                        categories.add(sub_cat_bean);
                    }
                }
            }

            return categories;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Callers must handle null here; a failure partway through discards the entries
            // already added.
            categories = null;
        }

        return categories;
    }
}
