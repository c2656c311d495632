package com.obnolix.carpass.navigation;

/**
 * One row of the navigation drawer: its label and its icon (0 for none).
 */
public class MenuNavigationItem {

    private String title;
    /**
     * Icon 0 means no icon and is the default until setIcon; the title is null until setTitle.
     */
    private int icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
