/*
 * Provides a horizontal or vertical panel whose fade animation takes its duration from the
 * layout's animationDuration attribute. It falls back to 300 ms when the layout omits that
 * attribute. The constructor reads the attribute, then loads the fade resource and applies that
 * duration. The listener sets the panel GONE once an animation it is attached to ends. SavedState
 * parcels one visibility int after the superclass state.
 */
package com.mivorio.dev516013.app667950;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;
    
    /**
     * The panel stays visible while the animation runs and becomes GONE only in onAnimationEnd, so
     * the fade can play out before layout drops the view.
     */
    Animation.AnimationListener visibilityListener = new Animation.AnimationListener() {
		public final void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}

		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationStart(Animation animation) {
		}
    };
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        TypedArray attributesArray = context.obtainStyledAttributes(attrs, AppResources.Styleables.SlidingPanel, 0, 0);
        
        // 300 ms applies when the layout omits the attribute.
        animationDuration = attributesArray.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        
        // The TypedArray is returned to the system here, so every attribute must be read before
        // this line.
        attributesArray.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		// This duration replaces whatever duration the fade resource declares.
		fadeAnimation.setDuration(animationDuration);
	}
	
    static class SavedState extends BaseSavedState
    {
      public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
      {
        public SavedState createFromParcel(Parcel source)
        {
          return new SavedState(source);
        }
        
        public SavedState[] newArray(int size)
        {
          return new SavedState[size];
        }
      };
      int visibility;
      
      /**
       * Reads must follow the order writeToParcel writes: superclass state first, then the
       * visibility int.
       */
      private SavedState(Parcel source)
      {
        super(source);
        this.visibility = source.readInt();
      }
      
      public void writeToParcel(Parcel dest, int flags)
      {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.visibility);
      }
    }
}
