/*
 * Immutable pair set once in the constructor; gridIcon holds a drawable resource id, not an image,
 * so it is resolved only when the cell is shown.
 */
package com.valrovan.damingecg.data;

/**
 * One cell of a home grid: a drawable resource id and a title.
 */
public class HomeGridInfo {
    private int gridIcon;
    private String gridTitle;

    public HomeGridInfo(int gridIcon, String gridTitle) {
        this.gridIcon = gridIcon;
        this.gridTitle = gridTitle;
    }

    public int getGridIcon() {
        return gridIcon;
    }

    public String getGridTitle() {
        return gridTitle;
    }
}
