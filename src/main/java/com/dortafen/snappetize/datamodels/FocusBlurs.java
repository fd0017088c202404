/*
 * Pairs one of three blur effects from the BlurEffect enum with a selection flag. isSelected is a
 * boxed Boolean that starts false, so getSelected returns whatever setSelected last stored, null
 * included.
 */
package com.dortafen.snappetize.datamodels;

public class FocusBlurs {

    private BlurEffect blurEffect ;
    private Boolean isSelected = false;

    public FocusBlurs(){}

    public FocusBlurs(BlurEffect blurEffect){
        this.blurEffect = blurEffect;
    }

    public enum BlurEffect{
        TILT_SHIFT_NONE, TILT_SHIFT_LINEAR, TILT_SHIFT_RADIAL
    }

    public BlurEffect getBlurEffect() {
        return blurEffect;
    }

    public void setBlurEffect(BlurEffect blurEffect) {
        this.blurEffect = blurEffect;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }
}
