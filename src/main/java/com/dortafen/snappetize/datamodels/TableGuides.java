/*
 * Describes one table guide for the Firebase Realtime Database: a name, an image URL, a local
 * drawable id and an active flag. It also carries a runtime-only selected flag, which the picker
 * adapter sets on one guide at a time and reads to draw each row's icon.
 */
package com.dortafen.snappetize.datamodels;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

public class TableGuides {

    private String tableGuideName = "";
    private int tableGuideDrawableId;
    private boolean isActive = false;
    private String imageUrl;
    /**
     * Excluded from storage, so a guide read from the database always starts unselected.
     */
    private boolean isSelected = false;

    /**
     * Firebase uses this constructor. It replaces the empty-name initializer with "None", so a
     * record stored without a name shows that text.
     */
    public TableGuides(){
        tableGuideName = "None";
    }

    public TableGuides(String tableGuideName, int tableGuideDrawableId){
        this.tableGuideName = tableGuideName;
        this.tableGuideDrawableId = tableGuideDrawableId;
    }

    @PropertyName("name")
    public String getTableGuideName() {
        return tableGuideName;
    }

    @PropertyName("name")
    public void setTableGuideName(String tableGuideName) {
        this.tableGuideName = tableGuideName;
    }

    /**
     * Unannotated, so Firebase maps it under its bean-derived name.
     */
    public int getTableGuideDrawableId() {
        return tableGuideDrawableId;
    }

    public void setTableGuideDrawableId(int tableGuideDrawableId) {
        this.tableGuideDrawableId = tableGuideDrawableId;
    }

    @PropertyName("image_url")
    public String getImageUrl() {
        return imageUrl;
    }

    @PropertyName("image_url")
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @PropertyName("is_active")
    public boolean isActive() {
        return isActive;
    }

    @PropertyName("is_active")
    public void setActive(boolean active) {
        isActive = active;
    }

    @Exclude
    public boolean isSelected() {
        return isSelected;
    }

    @Exclude
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
