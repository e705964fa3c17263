/*
 * Sizes an image view so that its content box follows the drawable's own aspect ratio. The
 * constructor reads the XML attributes once into final fields. onMeasure takes the size offered by
 * the parent minus padding and may first cap it to a fraction of a chosen ancestor's size. It then
 * scales one or both sides to the drawable's ratio and hands EXACTLY specs, with padding added
 * back, to ImageView's own measuring.
 */
package com.draderen.liljonofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustByWidth;
	private final boolean adjustByHeight;
	/**
	 * Holds ViewGroup.NO_ID when the relativeTo attribute is absent, which turns off the ancestor
	 * cap in onMeasure.
	 */
	private final int relativeToViewId;
	/**
	 * Both ratios default to 1.0; the ancestor cap runs only when at least one of them differs
	 * from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// bit 1: điều chỉnh theo chiều rộng, bit 2: điều chỉnh theo chiều cao
		final int adjustBy = a.getInt(R.styleable.AspectRatioImageView_adjustBy, 0);
		// For example adjustBy 3 sets both flags, 1 sets only width, and the default 0 sets
		// neither, so onMeasure then measures like a plain ImageView.
		adjustByWidth = (adjustBy & 0x0001) == 0x0001;
		adjustByHeight = (adjustBy & 0x0002) == 0x0002;
		relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, ViewGroup.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// All attributes are copied into fields before the recycle, because the TypedArray must
		// not be read after it is recycled.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// These are content sizes without padding; all the scaling below works on them, and
		// padding is added back only when specs are built.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		if (relativeToViewId != ViewGroup.NO_ID
				&& (widthRatio != 1.0 || this.heightRatio != 1.0)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == relativeToViewId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A positive layout param is a fixed size; otherwise the ancestor's last
						// measured size is used, which is 0 before its first measure pass, so
						// newWidth and newHeight turn non-positive and the cap is skipped.
						double parentWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
						double parentHeight = lp.height > 0 ? lp.height : parent.getMeasuredHeight();
						// Example: ancestor 400 wide, widthRatio 0.5, padding 20 gives newWidth
						// 180, so an offered width of 300 drops to 180 while 150 stays 150.
						double newWidth = this.widthRatio * parentWidth - paddingWidth;
						double newHeight = this.heightRatio * parentHeight - paddingHeight;
						if (newWidth > 0.0 && width > newWidth) width = newWidth;
						if (newHeight > 0.0 && height > newHeight) height = newHeight;
					}
					// The walk stops at the first ancestor with the id, even when it has no layout
					// params.
					break;
				}
				// The view root above the top view is no View, and ends the walk.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
		
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustByWidth && adjustByHeight) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0.0 && drawableHeight > 0.0) {
					// Taking the smaller scale keeps the drawable inside both bounds: content
					// 300x300 with a 200x100 drawable gives scales 1.5 and 3.0, so 1.5 and a
					// 300x150 result.
					final double newWidth = Math.abs(width / drawableWidth);
					final double newHeight = Math.abs(height / drawableHeight);
					final double newRatio = Math.min(newWidth, newHeight);
					width = drawableWidth * newRatio;
					height = drawableHeight * newRatio;
					
					// Adding 0.5 before the int cast rounds the non-negative sizes to the nearest
					// pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, so no ratio can be taken and
					// the offered specs pass through unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustByWidth) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0.0) {
					// The width spec is kept and only the height is derived: width 300 with a
					// 200x100 drawable gives height 150.
					height = width * drawable.getIntrinsicHeight() / drawableWidth;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustByHeight) {
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0.0) {
					// Mirror of the width case: height 150 with a 200x100 drawable gives width
					// 300, while the height spec is kept.
					width = height * drawable.getIntrinsicWidth() / drawableHeight;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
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
