/*
 * ImageView that sizes itself from its drawable's aspect ratio. XML attributes choose the dominant
 * side: that side is kept and the other is computed from the drawable's intrinsic proportions, or,
 * with both set, the drawable is scaled to fit inside the available space. The available space
 * after padding can be capped by a fraction of a named ancestor's size. Anything it cannot compute
 * falls back to normal ImageView measurement.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean widthDominant;
    private final boolean heightDominant;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int domMode = attributeArray.getInt(R.styleable.AspectRatioImageView_dominantMeasurement, 0);
        // dominantMeasurement is read as a bit set, 0x01 for width and 0x02 for height, so 3 sets
        // both and the default 0 sets neither.
        widthDominant = (domMode & 0x01) == 0x01;
        heightDominant = (domMode & 0x02) == 0x02;
        // -1 means no ancestor, and leaving both ratios at the default 1.0 also turns off the
        // ancestor cap below.
        ratioParentId = attributeArray.getResourceId(R.styleable.AspectRatioImageView_ratioAncestor, -1);
        widthRatio = attributeArray.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0f);
        heightRatio = attributeArray.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0f);
        attributeArray.recycle();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        int addWidth = getPaddingLeft() + getPaddingRight();
        int addHeight = getPaddingTop() + getPaddingBottom();

        // Available content size is the spec size minus padding, and it can go negative when the
        // padding exceeds the spec.
        double subWidth = MeasureSpec.getSize(widthMeasureSpec) - addWidth;
        double subHeight = MeasureSpec.getSize(heightMeasureSpec) - addHeight;

        // Limit the available size by a ratio of the given ancestor's size
        Double ratioSubWidth = null;
        Double ratioSubHeight = null;
        // The search runs only when there is an ancestor id and a non-unit ratio. It walks up the
        // parents until the id matches, using the fixed layout size when positive and otherwise
        // the ancestor's last measured size. Example: an ancestor width of 400 with ratio 0.5 and
        // padding 20 gives a cap of 180.
        if ((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View ancestor = (View) getParent();
            while (ancestor != null) {
                if (ancestor.getId() == ratioParentId) {
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    if (params != null) {
                        if (params.width > 0) {
                            ratioSubWidth = (params.width * widthRatio) - addWidth;
                        } else {
                            ratioSubWidth = (ancestor.getMeasuredWidth()* widthRatio) - addWidth;
                        }

                        if (params.height > 0) {
                            ratioSubHeight = (params.height * heightRatio) - addHeight;
                        } else {
                            ratioSubHeight = (ancestor.getMeasuredHeight() * heightRatio) - addHeight;
                        }
                    }
                    break;
                }
                ancestor = (View) ancestor.getParent();
            }
        }

        // Is there a ratio that needs enforced?
        if (ratioSubWidth != null) {
            // A cap applies only if it is positive and smaller than the available size. With a
            // content width of 280 and a cap of 180, subWidth becomes 180, while a cap of 0 or
            // less, as from an ancestor not yet measured, is ignored.
            if ((ratioSubWidth > 0) && (subWidth > ratioSubWidth)) {
                subWidth = ratioSubWidth;
            }
        }
        if (ratioSubHeight != null) {
            if ((ratioSubHeight > 0) && (subHeight > ratioSubHeight)) {
                subHeight = ratioSubHeight;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (widthDominant && heightDominant) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if ((drawableWidth > 0) && (drawableHeight > 0)) {
                    // The smaller scale keeps both sides within bounds. A 200x100 drawable in
                    // 280x280 content gives scales of 1.4 and 2.8, so 1.4 is used and the content
                    // size becomes 280x140 plus padding; the +0.5 rounds to the nearest pixel.
                    double scaleWidth = Math.abs(subWidth / drawableWidth);
                    double scaleHeight = Math.abs(subHeight / drawableHeight);
                    double scale = Math.min(scaleWidth, scaleHeight);
                    measureWidth = (int) ((drawableWidth * scale) + 0.5) + addWidth;
                    measureHeight = (int) ((drawableHeight * scale) + 0.5) + addHeight;

                    widthMode = MeasureSpec.EXACTLY;
                    // widthSize and heightSize are reused to hold full EXACTLY specs, which
                    // replace both incoming specs.
                    widthSize = MeasureSpec.makeMeasureSpec(measureWidth, widthMode);
                    heightMode = MeasureSpec.EXACTLY;
                    heightSize = MeasureSpec.makeMeasureSpec(measureHeight, heightMode);
                    super.onMeasure(widthSize, heightSize);
                } else {
                    // A drawable with no intrinsic size, reported as -1 or 0, cannot give a ratio,
                    // so default measurement is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthDominant) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // Height follows the available width: content 300 wide with a 600x400 drawable
                    // gives 200 plus padding. The incoming width spec passes on unchanged, so an
                    // ancestor cap on width only changes this height.
                    measureHeight = (int) (((subWidth * drawableHeight) / drawableWidth) + 0.5) + addHeight;

                    heightMode = MeasureSpec.EXACTLY;
                    heightSize = MeasureSpec.makeMeasureSpec(measureHeight, heightMode);
                    super.onMeasure(widthMeasureSpec, heightSize);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDominant) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: the width is derived from the available height,
                    // and the height spec passes on unchanged.
                    measureWidth = (int) (((subHeight * drawableWidth) / drawableHeight) + 0.5) + addWidth;

                    widthMode = MeasureSpec.EXACTLY;
                    widthSize = MeasureSpec.makeMeasureSpec(measureWidth, widthMode);
                    super.onMeasure(widthSize, heightMeasureSpec);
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
