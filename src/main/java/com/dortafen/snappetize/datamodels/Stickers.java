/*
 * Describes one sticker. It comes either from a bundled drawable resource id or from an image URL,
 * depending on which single-argument constructor builds it, and carries active, locked and order
 * values. Firebase stores imageUrl, the flags and order under image_url, is_active, is_locked and
 * order. resId and dataKey stay runtime-only.
 */
package com.dortafen.snappetize.datamodels;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

public class Stickers {

    private String dataKey;
    private int resId;
    private String imageUrl;
    /**
     * Both flags are boxed and start false, so they can hold null only if a setter is given null.
     */
    private Boolean isActive = false;
    private Boolean isLocked = false;
    /**
     * Stays null until set, so getOrder can return null. setOrder takes a primitive int and boxes
     * it.
     */
    private Integer order;

    public Stickers(){

    }

    // constructor for local assets
    public Stickers(int resId){
        this.resId = resId;
    }

    // constructor for dynamic assets
    public Stickers(String imageUrl){
        this.imageUrl = imageUrl;
    }

    @Exclude
    public int getResId() {
        return resId;
    }

    @Exclude
    public void setResId(int resId) {
        this.resId = resId;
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
    public Boolean getActive() {
        return isActive;
    }

    @PropertyName("is_active")
    public void setActive(Boolean active) {
        isActive = active;
    }

    @Exclude
    public String getDataKey() {
        return dataKey;
    }

    @Exclude
    public void setDataKey(String firebaseKey) {
        this.dataKey = firebaseKey;
    }

    @PropertyName("is_locked")
    public Boolean getLocked() {
        return isLocked;
    }

    @PropertyName("is_locked")
    public void setLocked(Boolean locked) {
        isLocked = locked;
    }

    @PropertyName("order")
    public Integer getOrder() {
        return order;
    }

    @PropertyName("order")
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String toString() {
        // The printed form leaves out order.
        return "Stickers{" +
                "dataKey='" + dataKey + '\'' +
                ", resId=" + resId +
                ", imageUrl='" + imageUrl + '\'' +
                ", isActive=" + isActive +
                ", isLocked=" + isLocked +
                '}';
    }
}
