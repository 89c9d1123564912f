/*
 * Holds one parsed menu category with its id, name, active flag and items.
 */
package app.menu;

import java.util.List;

class MenuCategory {
    int categoryId;
    String categoryName;
    boolean active;
    List items;
}
