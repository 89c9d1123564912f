/*
 * Holds one parsed menu item with its id, name and active flag.
 */
package app.menu;

class MenuItem2 {
    int itemId;
    String itemName;
    boolean active;
}
