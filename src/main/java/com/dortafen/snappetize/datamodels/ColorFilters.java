/*
 * Holds one color filter record, together with its tone adjustments and lock, active and hidden
 * state. Getter and setter pairs marked @PropertyName read and write the Firebase Realtime
 * Database keys named there, such as hexcode or android_brightness. Members marked @Exclude exist
 * only at runtime and are not stored. presetsList nests further ColorFilters records, so a parent
 * filter can carry its presets.
 */
package com.dortafen.snappetize.datamodels;

import android.graphics.Color;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.List;

public class ColorFilters {

    /**
     * Not stored in the record; callers set it. It stays an empty string until they do.
     */
    private String dataKey = "";
    private String colorFilterName;
    /**
     * Starts at 255, the top of Android's 8-bit alpha range.
     */
    private int alphaValue = 255;
    private String colorHexcode;
    /**
     * An ARGB int that only the two-argument constructor derives from the hex code.
     * setColorHexcode does not recompute it.
     */
    private int filterColor;
    private boolean isActive = true;
    private boolean isLocked = false;
    private String filterDescription = "";
    private boolean isPreset = false;
    /**
     * The four tone adjustments all start at 0 and are stored under the android_ prefixed keys.
     */
    private int brightnessValue = 0;
    private int contrastvalue = 0;
    private int temperatureValue = 0;
    private int saturationValue = 0;
    private boolean isParent = true;
    private int presetsSize = 0;
    private boolean isHidden = false;
    /**
     * Starts as an empty list, so getPresetsList returns non-null unless setPresetsList is given
     * null.
     */
    private List<ColorFilters> presetsList = new ArrayList<>();
    /**
     * Boxed, so a stored record can hold no order value, which reads back as null.
     */
    private Integer order = 0;

    /**
     * Firebase needs this no-argument constructor to build instances before it calls the setters.
     */
    public ColorFilters() {

    }

    public ColorFilters(String colorFilterName, String colorHexcode) {
        this.colorFilterName = colorFilterName;
        this.colorHexcode = colorHexcode;
        // parseColor accepts forms like #RRGGBB or #AARRGGBB, so "#FF0000" yields 0xFFFF0000 and
        // "#80FF0000" yields half-alpha red. A string it cannot parse throws
        // IllegalArgumentException.
        filterColor = Color.parseColor(colorHexcode);
    }

    /**
     * The getter and setter carry the same key so that reads and writes use a single database
     * field.
     */
    @PropertyName("is_preset")
    public boolean isPreset() {
        return isPreset;
    }

    @PropertyName("is_preset")
    public void setPreset(boolean preset) {
        isPreset = preset;
    }

    @PropertyName("android_brightness")
    public int getBrightnessValue() {
        return brightnessValue;
    }

    @PropertyName("android_brightness")
    public void setBrightnessValue(int brightnessValue) {
        this.brightnessValue = brightnessValue;
    }

    @PropertyName("android_contrast")
    public int getContrastvalue() {
        return contrastvalue;
    }

    @PropertyName("android_contrast")
    public void setContrastvalue(int contrastvalue) {
        this.contrastvalue = contrastvalue;
    }

    @PropertyName("android_temperature")
    public int getTemperatureValue() {
        return temperatureValue;
    }

    @PropertyName("android_temperature")
    public void setTemperatureValue(int temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    @PropertyName("android_saturation")
    public int getSaturationValue() {
        return saturationValue;
    }

    @PropertyName("android_saturation")
    public void setSaturationValue(int saturationValue) {
        this.saturationValue = saturationValue;
    }

    @PropertyName("name")
    public String getColorFilterName() {
        return colorFilterName;
    }

    @PropertyName("name")
    public void setColorFilterName(String colorFilterName) {
        this.colorFilterName = colorFilterName;
    }

    @PropertyName("hexcode")
    public String getColorHexcode() {
        return colorHexcode;
    }

    @PropertyName("hexcode")
    public void setColorHexcode(String colorHexcode) {
        this.colorHexcode = colorHexcode;
    }

    @PropertyName("is_active")
    public boolean isActive() {
        return isActive;
    }

    @PropertyName("is_active")
    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Excluded because it is derived from the hex code.
     */
    @Exclude
    public int getFilterColor() {
        return filterColor;
    }

    @Exclude
    public void setFilterColor(int filterColor) {
        this.filterColor = filterColor;
    }

    @Exclude
    public int getAlphaValue() {
        return alphaValue;
    }

    @Exclude
    public void setAlphaValue(int alphaValue) {
        this.alphaValue = alphaValue;
    }

    @PropertyName("description")
    public String getFilterDescription() {
        return filterDescription;
    }

    @PropertyName("description")
    public void setFilterDescription(String filterDescription) {
        this.filterDescription = filterDescription;
    }

    @PropertyName("is_locked")
    public boolean isLocked() {
        return isLocked;
    }

    @PropertyName("is_locked")
    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    @Exclude
    public String getDataKey() {
        return dataKey;
    }

    @Exclude
    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    @Exclude
    public boolean isParent() {
        return isParent;
    }

    @Exclude
    public void setParent(boolean parent) {
        isParent = parent;
    }

    @Exclude
    public int getPresetsSize() {
        return presetsSize;
    }

    @Exclude
    public void setPresetsSize(int presetsSize) {
        this.presetsSize = presetsSize;
    }

    @Exclude
    public boolean isHidden() {
        return isHidden;
    }

    @Exclude
    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    /**
     * Unannotated, so Firebase maps it under its bean-derived name, presetsList.
     */
    public List<ColorFilters> getPresetsList() {
        return presetsList;
    }

    public void setPresetsList(List<ColorFilters> presetsList) {
        this.presetsList = presetsList;
    }

    @PropertyName("order")
    public Integer getOrder() {
        return order;
    }

    @PropertyName("order")
    public void setOrder(Integer order) {
        this.order = order;
    }

    @Override
    public String toString() {
        // Prints nested presets through their own toString.
        return "ColorFilters{" +
                "dataKey='" + dataKey + '\'' +
                ", colorFilterName='" + colorFilterName + '\'' +
                ", alphaValue=" + alphaValue +
                ", colorHexcode='" + colorHexcode + '\'' +
                ", filterColor=" + filterColor +
                ", isActive=" + isActive +
                ", isLocked=" + isLocked +
                ", filterDescription='" + filterDescription + '\'' +
                ", isPreset=" + isPreset +
                ", brightnessValue=" + brightnessValue +
                ", contrastvalue=" + contrastvalue +
                ", temperatureValue=" + temperatureValue +
                ", saturationValue=" + saturationValue +
                ", isParent=" + isParent +
                ", presetsSize=" + presetsSize +
                ", isHidden=" + isHidden +
                ", presetsList=" + presetsList +
                ", order=" + order +
                '}';
    }
}
