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

/**
 * Panel whose animation duration comes from layout attributes and whose visibility is carried in
 * saved state.
 */
public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;
    
    /**
     * When an animation using this listener ends, the panel becomes GONE, so it also leaves the
     * layout instead of only turning invisible.
     */
    Animation.AnimationListener visibilityListener = new Animation.AnimationListener() {
		public final void onAnimationEnd(Animation paramAnimation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}

		public final void onAnimationRepeat(Animation paramAnimation) {
		}

		public final void onAnimationStart(Animation paramAnimation) {
		}
    };
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        TypedArray attributesArray = context.obtainStyledAttributes(attrs, AppResources.Styleables.SlidingPanel, 0, 0);
        
        // Index 0 is the first SlidingPanel styleable attribute; 300 ms applies when the layout
        // omits it.
        animationDuration = attributesArray.getInt(0, 300);
        
        attributesArray.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(animationDuration);
	}
	
    /**
     * Parcel order is the superclass state, then visibility as one int; reading and writing must
     * keep that order.
     */
    static class SavedState extends BaseSavedState
    {
      public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator()
      {
        public SlidingPanel.SavedState createFromParcel(Parcel paramAnonymousParcel)
        {
          // The byte argument only selects this constructor; its value is ignored.
          return new SlidingPanel.SavedState(paramAnonymousParcel, (byte)0);
        }
        
        public SlidingPanel.SavedState[] newArray(int paramAnonymousInt)
        {
          return new SlidingPanel.SavedState[paramAnonymousInt];
        }
      };
      int visibility;
      
      private SavedState(Parcel paramParcel)
      {
        super(paramParcel);
        this.visibility = paramParcel.readInt();
      }
      
      SavedState(Parcel paramParcel, byte paramByte)
      {
        this(paramParcel);
      }
      
      public void writeToParcel(Parcel paramParcel, int paramInt)
      {
        super.writeToParcel(paramParcel, paramInt);
        paramParcel.writeInt(this.visibility);
      }
    }
}
