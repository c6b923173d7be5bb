/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * from XML attributes which dimensions to fix, an ancestor id and two ratios. onMeasure first
 * narrows the available content size to a fraction of that ancestor's size. It then derives the
 * free dimension, or both, from the drawable's proportions and passes exact specs to ImageView.
 * With no drawable, no usable intrinsic size or no fix flag, ImageView measures as usual.
 */
package com.draderen.iualbumoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fixWidth;
    private final boolean fixHeight;
    /**
     * Id of the ancestor whose size caps this view. It is View.NO_ID when the attribute is absent,
     * which turns the cap off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height allowed for this view. Both default to 1.0 and
     * are read as floats, then widened to double.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fixDimensions is a bit set: bit 1 fixes width, bit 2 fixes height, and both may be set
        // together.
        this.fixWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fixDimensions, 0) & 1) == 1;
        this.fixHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fixDimensions, 0) & 2) == 2;
        this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override // android.widget.ImageView, android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The sizes are used whatever the spec mode is. Padding is removed so the math works on
        // content size, and it is added back when the specs are built.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        double contentWidth = widthSize - horizontalPadding;
        double contentHeight = heightSize - verticalPadding;
        // When both ratios are 1.0 the ancestor is never consulted, even if parentId is set.
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            // Limit the available size by the ratio of the ancestor with the configured id
            ViewParent parent = getParent();
            while (true) {
                // The root view's parent is not a view, so the climb ends there too.
                if (!(parent instanceof View)) {
                    break;
                }
                View view = (View) parent;
                // The nearest ancestor with a matching id is used and the climb stops there, even
                // when that ancestor has no layout params.
                if (view.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // An explicit size in the layout params wins. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size from the last pass is
                        // used instead. Example: width 400, ratio 0.5 and padding 20 give a cap of
                        // 180.
                        double parentMaxWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
                        double parentMaxHeight = (layoutParams.height > 0 ? layoutParams.height * this.heightRatio : view.getMeasuredHeight() * this.heightRatio) - verticalPadding;
                        // The cap only shrinks the content size. A cap of zero or less, as when
                        // the ancestor has not been measured yet, is ignored.
                        if (parentMaxWidth > 0.0d && contentWidth > parentMaxWidth) {
                            contentWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0.0d && contentHeight > parentMaxHeight) {
                            contentHeight = parentMaxHeight;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.fixWidth && this.fixHeight) {
                double drawableIntrinsicWidth = drawable.getIntrinsicWidth();
                double drawableIntrinsicHeight = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1, which falls through to ImageView's
                // own measure.
                if (drawableIntrinsicWidth > 0.0d && drawableIntrinsicHeight > 0.0d) {
                    // Uses the smaller scale so the image fits both bounds. Example: a 200x100
                    // drawable in 300x300 gives min(1.5, 3) = 1.5, so the result is 300x150. Both
                    // specs are EXACTLY.
                    double min = Math.min(Math.abs(contentWidth / drawableIntrinsicWidth), Math.abs(contentHeight / drawableIntrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
                    // is then added back.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((drawableIntrinsicWidth * min) + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((drawableIntrinsicHeight * min) + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fixWidth) {
                double drawableIntrinsicWidth = drawable.getIntrinsicWidth();
                if (drawableIntrinsicWidth > 0.0d) {
                    // The width spec goes to super unchanged and the height follows the drawable
                    // ratio. Example: content width 300 and a 200x100 drawable give a height of
                    // 300*100/200 = 150 plus vertical padding. The ancestor cap reaches this case
                    // only through contentWidth.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5d + contentWidth * drawable.getIntrinsicHeight() / drawableIntrinsicWidth) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fixHeight) {
                double drawableIntrinsicHeight = drawable.getIntrinsicHeight();
                if (drawableIntrinsicHeight > 0.0d) {
                    // Mirror of the case above: the height spec passes through and the width is
                    // derived. Example: content height 150 and a 200x100 drawable give a width of
                    // 150*200/100 = 300 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5d + contentHeight * drawable.getIntrinsicWidth() / drawableIntrinsicHeight) + horizontalPadding, MeasureSpec.EXACTLY),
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
