/*
 * An ImageView that sizes itself to its drawable's intrinsic aspect ratio. The constructor reads
 * an adjust bit set, an optional ancestor id and width and height ratios from XML attributes.
 * onMeasure removes padding from the offered sizes and can cap them at a fraction of that
 * ancestor's size. It then fixes one or both dimensions so the content keeps the drawable's
 * proportions, adding the padding back to each size it computes.
 */
package com.mivorio.dev516013.app667950;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet set) {
    this(context, set, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet set, int defStyleAttr) {
    super(context, set, defStyleAttr);

    // Both ratios default to 1.0 and the ancestor id to -1; together these leave the ancestor cap
    // off in onMeasure.
    TypedArray a = context.obtainStyledAttributes(set, AppResources.Styleables.AspectRatioImageView, defStyleAttr, 0);

    // Extract the adjustment indicator
    adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
    // The attribute is a bit set: 1 adjusts width, 2 adjusts height, and 3 adjusts both.
    adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;

    // Extract the resource ID for the parent view.
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

    // Extract the ratio amounts
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // 1: Determine what extra padding we have for the width and height
    int horizontalPadding;
    int verticalPadding;
    horizontalPadding = getPaddingLeft() + getPaddingRight();
    verticalPadding = getPaddingTop() + getPaddingBottom();

    // Subtract the padding from the starting sizes
    double constrainedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double constrainedHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

    // Do we have a parent ID?
    if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View parent = getParent() instanceof View ? (View)getParent() : null;
      while (parent != null) {
        if (parent.getId() == parentId) {
          ViewGroup.LayoutParams lp = parent.getLayoutParams();
          if (lp != null) {
            double ratioWidth;
            // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT are
            // negative, so they fall back to the ancestor's last measured width. A ratio of 0.5 on
            // a 600px ancestor with 40px padding gives 260.
            if (lp.width > 0) {
              ratioWidth = lp.width * widthRatio - horizontalPadding;
            } else {
              ratioWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
            }
            double ratioHeight;
            if (lp.height > 0) {
              ratioHeight = lp.height * heightRatio - verticalPadding;
            } else {
              ratioHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
            }

            // The ratio only ever shrinks a size. A result of zero or less, as from an ancestor
            // with no measured size yet, is ignored.
            if (ratioHeight > 0 && constrainedHeight > ratioHeight) {
              constrainedHeight = ratioHeight;
            }
            if (ratioWidth > 0 && constrainedWidth > ratioWidth) {
              constrainedWidth = ratioWidth;
            }
          }
          break;
        }
        parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
      }
    }

    // 2: Scale to the drawable's aspect ratio in the dimensions selected for adjustment.
    Drawable d = getDrawable();
    if (d != null) {
      if (adjustWidth && adjustHeight) {
        double drawableWidth = d.getIntrinsicWidth();
        double drawableHeight = d.getIntrinsicHeight();
        if (drawableWidth > 0 && drawableHeight > 0) {
          // This uniform scale fits the drawable inside both constrained sizes. For 300x400
          // against a 100x50 drawable it is min(3, 8) = 3, giving 300x150 before padding. Math.abs
          // keeps the scale non-negative when padding exceeds the offered size.
          double scale = Math.min(Math.abs(constrainedWidth / drawableWidth), Math.abs(constrainedHeight / drawableHeight));
          // Adding 0.5 before the int cast rounds to the nearest pixel, and both sizes are then
          // forced with EXACTLY.
          widthSize = horizontalPadding + (int)(drawableWidth * scale + 0.5);
          heightSize = verticalPadding + (int)(drawableHeight * scale + 0.5);
          super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        double drawableWidth = d.getIntrinsicWidth();
        if (drawableWidth > 0) {
          // The height follows the constrained width: 200px wide with a 400x300 drawable gives 150
          // plus vertical padding. The width spec passes through unchanged.
          heightSize = verticalPadding + (int)(constrainedWidth * d.getIntrinsicHeight() / drawableWidth + 0.5);
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        double drawableHeight = d.getIntrinsicHeight();
        if (drawableHeight > 0) {
          // The width follows the constrained height by the drawable's ratio, and the height spec
          // passes through unchanged.
          widthSize = horizontalPadding + (int)(d.getIntrinsicWidth() * constrainedHeight / drawableHeight + 0.5);
          super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
