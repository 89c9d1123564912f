/*
 * Parses a JSON menu string into a list of categories, each with its own list of items. A missing
 * or null field falls back to an id of -1, an empty name, inactive, or no items. Any parse error
 * is reported to Sentry and the parser is still returned. The categories list is assigned only
 * after every category has been read, so a failure partway through leaves it empty.
 */
package app.menu;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuParser {
    /**
     * A new parser starts with an empty list rather than null, which is what callers get after a
     * failed parse.
     */
    public List categories = new ArrayList();

    static MenuParser parse(String jsonMenus) {
        MenuParser menu = new MenuParser();
        try {
            JSONObject jsonMenu = new JSONObject(jsonMenus);
            if (!jsonMenu.isNull("categories")) {
                List cats = new ArrayList();
                JSONArray catArray = jsonMenu.getJSONArray("categories");

                int count = catArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject catObj = catArray.getJSONObject(i);
                    MenuCategory cat = new MenuCategory();
                    cat.categoryId = !catObj.isNull("Id") ? catObj.getInt("Id") : -1;
                    cat.categoryName = !catObj.isNull("Name") ? catObj.getString("Name") : "";
                    // A null or missing IsActive short-circuits to false before getBoolean is
                    // called.
                    cat.active = !catObj.isNull("IsActive") && catObj.getBoolean("IsActive");

                    List items = new ArrayList();
                    // A category without Items gets an empty list, so code that reads its size or
                    // its entries needs no null check.
                    JSONArray itemArray = !catObj.isNull("Items") ? catObj.getJSONArray("Items") : new JSONArray();

                    int itemCount = itemArray.length();
                    for (int j = 0; j < itemCount; j++) {
                        JSONObject itemObj = itemArray.getJSONObject(j);
                        MenuItem2 item = new MenuItem2();
                        item.itemId = !itemObj.isNull("Id") ? itemObj.getInt("Id") : -1;
                        item.itemName = !itemObj.isNull("Name") ? itemObj.getString("Name") : "";
                        item.active = !itemObj.isNull("IsActive") && itemObj.getBoolean("IsActive");
                        items.add(item);
                    }
                    cat.items = items;
                    cats.add(cat);
                }
                menu.categories = cats;
            }
        } catch (Exception parseEx) {
            Sentry.captureException(parseEx);
        }
        return menu;
    }
}
