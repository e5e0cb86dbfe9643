/*
 * Sizes an ImageView so that it keeps the aspect ratio of its drawable. The constructor reads the
 * mode bits, an optional ancestor id and two ratio factors from XML attributes. onMeasure first
 * takes padding off the sizes the parent offers, and may then shrink them to a fraction of a
 * matching ancestor's size. It then scales the drawable's intrinsic size into that space and
 * passes EXACTLY specs on to ImageView.onMeasure. With no drawable, no mode bit, or an unknown
 * intrinsic size, measuring falls through to ImageView unchanged.
 */
package com.almevio.straykids;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** Layout an image with a desired aspect ratio
 */
/** If reference view id not View.NO_ID then width and height are limited to width and height of reference view less padding
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Bit 2 of the aspectMode attribute derives width from height. Bit 1 derives height from width. A
	 * value of 3 sets both, and then the image fits inside both sizes.
	 */
	private final boolean	widthFromHeight;
	private final boolean	heightFromWidth;
	
	/**
	 * Id of an ancestor view whose size caps this view. It is used only when at least one ratio
	 * differs from 1.0.
	 */
	private final int		referenceViewId;
	/**
	 * Fractions of the reference view's width and height. Both default to 1.0, and while both stay
	 * 1.0 the reference view is ignored.
	 */
	private final double	widthRatio;
	private final double	heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0); 
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		
		// defStyle is passed as the default style attribute, so a theme attribute can supply these
		// values.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		widthFromHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		heightFromWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;

		// View.NO_ID means there is no reference view, and onMeasure checks for this value.
		referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio		= attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio		= attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		attributes.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	final int widthMode	= MeasureSpec.getMode(widthMeasureSpec);
    	// Sizes are kept as doubles so the ratio math is not truncated before the final rounding.
    	double widthSize	= MeasureSpec.getSize(widthMeasureSpec);
    	final int heightMode= MeasureSpec.getMode(heightMeasureSpec);
    	double heightSize	= MeasureSpec.getSize(heightMeasureSpec);

    	final int hPad		= getPaddingLeft() + getPaddingRight();
    	final int vPad		= getPaddingTop() + getPaddingBottom();
    	
    	// From here on these are content sizes, and padding is added back when the exact specs are
    	// built. With an UNSPECIFIED spec the offered size can be 0, so the result can be
    	// negative.
    	widthSize			-= hPad;
    	heightSize			-= vPad;
    	
    	if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
    	{
    		final ViewParent parent = getParent();
    		View parentView = parent instanceof View ? (View) parent : null;
    		// Walks up the ancestor chain to the first view with the reference id. If none
    		// matches, the sizes stay as they are.
    		while (parentView != null)
    		{
    			if (parentView.getId() == referenceViewId)
    			{
    				final ViewGroup.LayoutParams lParams = parentView.getLayoutParams();
    				if (lParams != null)
    				{
    					// A positive layout width is a fixed size and is used directly.
    					// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
    					// measured width. For example, width 400 with ratio 0.5 and padding 20
    					// gives newWidth 180.
    					final int refWidth	= lParams.width > 0 ? lParams.width : parentView.getMeasuredWidth();
	    				double newWidth		= refWidth * widthRatio - hPad;
	    				
	    				final int refHeight	= lParams.height > 0 ? lParams.height : parentView.getMeasuredHeight();
	    				double newHeight	= refHeight * heightRatio - vPad;
	    				
	    				// The reference can only lower the available size, and a non-positive
	    				// result is ignored.
	    				if (newWidth > 0 && widthSize > newWidth)
	    					widthSize = newWidth;
	    				
	    				if (newHeight > 0 && heightSize > newHeight)
	    					heightSize = newHeight;
    				}
    				
    				break;
    			}
    			
    			final ViewParent next = parentView.getParent();
    			parentView = next instanceof View ? (View) next : null;
    		}	
    	}
    	
    	final Drawable drawable = getDrawable();

    	if (drawable != null)
    	{
    		if (heightFromWidth && widthFromHeight)
    		{
    			double w = drawable.getIntrinsicWidth();
    			double h = drawable.getIntrinsicHeight();
    			
    			if (w <= 0 || h <= 0)
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			else
    			{
    				// The smaller scale makes the image fit both sizes. A 200x100 drawable in a
    				// 300x300 space gives scales 1.5 and 3, so 1.5 is used and the content box is
    				// 300x150.
    				final double scaleWidth = Math.abs(widthSize / w);
    				final double scaleHeight = Math.abs(heightSize / h);
    				final double scaleFactor = Math.min(scaleWidth, scaleHeight);
    				
    				w *= scaleFactor;
    				h *= scaleFactor;
    				
					// Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY makes
					// ImageView take this size.
					super.onMeasure(MeasureSpec.makeMeasureSpec(hPad + (int)(w + 0.5), MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(vPad + (int)(h + 0.5), MeasureSpec.EXACTLY));    	
    			}
    		}
    		else 
			if (heightFromWidth)
			{
    			final double iW = drawable.getIntrinsicWidth();
    			
    			if (iW <= 0)
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			else
    			{
    				// Height follows the offered width, while the width spec passes through
    				// unchanged. A 200x100 drawable with 300 available gives scale 1.5 and height
    				// 150, plus vertical padding.
    				final double scaleFactor = widthSize / iW;
    				double h = scaleFactor * drawable.getIntrinsicHeight();
    				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(vPad + (int)(h + 0.5), MeasureSpec.EXACTLY));
    			}
			}
			else
			if (widthFromHeight)
			{
    			final double iH = drawable.getIntrinsicHeight();
    			
    			if (iH <= 0)
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			else
    			{
    				// Mirror of the branch above: width follows the offered height, and the height
    				// spec passes through unchanged.
    				final double scaleFactor = heightSize / iH;
    				double w = scaleFactor * drawable.getIntrinsicWidth();
    				super.onMeasure(MeasureSpec.makeMeasureSpec(hPad + (int)(w + 0.5), MeasureSpec.EXACTLY), heightMeasureSpec);
    			}
			}
    		else
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    	else
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
