/*
 * Tints an ImageView's drawable by setting a color filter whose color comes from a ColorStateList,
 * picked for the view's current drawable state. The list is read from the tintColor attribute at
 * construction or passed to setTintList. When the list is stateful, drawableStateChanged picks the
 * color again, so states such as pressed or focused change the tint.
 */
package com.mivorio.dev516013.app667950;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    loadAttributes(context, attrs, defStyle);
	}
	
    private void applyTint() { 
	    if (this.tintList != null) {
	        // When no color in the list matches the current state, 0 is used as the color.
	        setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
	    }
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
	    try {
	    	// With a null context no attributes are read and the view starts untinted.
	    	if (context != null) {
		    	TintTypedArray attributesArray = TintTypedArray.obtainStyledAttributes(context, attrs, AppResources.Styleables.TintableImageView, defStyle, 0);

	            int resourceId = attributesArray.getResourceId(R.styleable.TintableImageView_tintColor, 0);
	        	// A resource reference is resolved through AppCompatResources, which can load
	        	// color-state-list resources; otherwise the attribute's direct color value is
	        	// used, or null when the attribute is absent.
	        	if (resourceId != 0)
	        		this.tintList = AppCompatResources.getColorStateList(context, resourceId);
	        	else
	        		this.tintList = attributesArray.getColorStateList(R.styleable.TintableImageView_tintColor);
	        	
	        	attributesArray.recycle();
	
	        	applyTint();
	        }
	    } catch (Resources.NotFoundException e) {
	    }
	}

	public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
	    this.tintList = tintList;
	    this.tintMode = tintMode;
	
	    // Passing a null list removes the color filter, while the given mode is still stored for
	    // later calls.
	    if (this.tintList != null) {
	        super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), tintMode);
	        invalidate();
	    } else {
	        super.clearColorFilter();
	    }
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A list that is not stateful gives the same color in every state, so the filter is not
		// reapplied.
		if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
	}
}
