/*
 * Draws a circular progress ring from two half-ring bitmaps, rotating and clipping them to show 0
 * to 100. init decodes both bitmaps and takes the left one's size as the view's fixed size.
 * updateProgress stores the value and invalidates, so onDraw redraws the ring with the new
 * rotation.
 */
package com.oppo.exserviceui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OppoVolumeProgress extends ImageView {

    private final static String TAG = "OppoVolumeProgress";

    private Bitmap mLeftProgress = null;
    private Bitmap mRightProgress = null;
    private Paint mPaint = null;
    private PaintFlagsDrawFilter mFilter = null;
    private int mProgress = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private Context mContext;

    public OppoVolumeProgress(Context context) {
        super(context);

        mContext = context;
        init();
    }

    public OppoVolumeProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        init();
    }

    public OppoVolumeProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void init() {
        mLeftProgress = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.volume_progress_left);
        mRightProgress = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.volume_progress_right);
        // The left bitmap's size is used for both halves and for layout, so the two images are
        // expected to be the same size.
        mWidth = mLeftProgress.getWidth();
        mHeight = mLeftProgress.getHeight();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mProgress = 0;
    }


    public void updateProgress(int progress) {
        mProgress = progress;
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored and the bitmap's size is always reported.
        setMeasuredDimension(mWidth, mHeight);
    }


    /**
     * The rotation pivots on the view centre. At 25 the right bitmap turns 25*3.6+180 = 270
     * degrees and is clipped to the right half. At 75 the right bitmap is drawn unrotated, and the
     * left bitmap turns 270 degrees, clipped to the left half. Negative values take the first
     * branch, and values above 100 draw no ring.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float progress = mProgress;
        if(progress <= 50) {
            canvas.save();

            canvas.clipRect(mWidth/2.0f, 0.0f, mWidth, mHeight);
            canvas.setDrawFilter(mFilter);
            canvas.translate(mWidth/2.0f, mHeight/2.0f);
            canvas.rotate(progress*360.0f/100 + 180.0f);
            canvas.translate(-mWidth/2.0f, -mHeight/2.0f);
            canvas.drawBitmap(mRightProgress, 0.0f, 0.0f, mPaint);

            canvas.restore();
        } else if(progress <= 100) {
            canvas.save();

            canvas.translate(mWidth/2, mHeight/2);
            canvas.rotate(0.0f);
            canvas.translate(-mWidth/2, -mHeight/2);
            canvas.drawBitmap(mRightProgress, 0.0f, 0.0f, mPaint);

            canvas.restore();

            canvas.save();

            canvas.clipRect(0.0f, 0.0f, mWidth/2.0f, mHeight);
            canvas.setDrawFilter(mFilter);
            canvas.translate(mWidth/2.0f, mHeight/2.0f);
            canvas.rotate(progress*360.0f/100);
            canvas.translate(-mWidth/2.0f, -mHeight/2.0f);
            canvas.drawBitmap(mLeftProgress, 0.0f, 0.0f, mPaint);

            canvas.restore();
        }

        // Called last, so any drawable set on the ImageView is painted over the ring.
        super.onDraw(canvas);
    }
}
