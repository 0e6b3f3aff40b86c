/*
 * Holds a category's label and image resource id, which CategoryAdapter reads to fill each row.
 */
package com.km.morph.model;

public class CategoryItem {
    public String label;
    public int imageResId;

    public CategoryItem(String label, int imageResId) {
        this.label = label;
        this.imageResId = imageResId;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getLabel(){
        return label;
    }

}
