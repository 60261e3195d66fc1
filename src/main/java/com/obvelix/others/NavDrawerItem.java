/*
 * Holds the fixed title of one drawer entry, which nothing changes after construction.
 */
package com.obvelix.others;

public class NavDrawerItem {

    private final String title;

    public NavDrawerItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
