/*
 * Shows a "drag back to normal" tip icon at the bottom edge of the dragged screen area, on the
 * side the screen was moved toward. The constructor measures the real display, builds the icon
 * child and starts hidden; each layout pass reads the current drag offsets and stores the icon's
 * rectangle. isFrameContainsPoint tests against that stored rectangle, so it reflects the last
 * layout, and showDragTips and invalidateDragToNormalView request layouts to refresh side and
 * pressed state.
 */
package com.oppo.exserviceui;

import android.annotation.OppoHook;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.OppoScreenDragUtil;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

@OppoHook(
        level = OppoHook.OppoHookType.NEW_CLASS,
        note = "Alex.Doe@Plf.Framework add for screen drag",
        property = OppoHook.OppoRomType.ROM
)
public class OppoDragWindowView extends LinearLayout {
    private Context mContext;
    private static final String TAG = "OppoDragWindowView";
    private int mScreenHeight = -1;
    private int mScreenWidth = -1;
    private View mDragToNormalView = null;
    private Resources mResources = null;
    private Rect mDragToNormalRect = new Rect();
    private static final int TEXT_COLOR = 0xccffffff;

    public OppoDragWindowView(Context context) {
        super(context);
        mContext = context;
        mResources = mContext.getResources();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        // Max and min make the sizes portrait-based in any orientation: real metrics of 2340x1080
        // give height 2340 and width 1080.
        mScreenHeight = Math.max(dm.widthPixels, dm.heightPixels);
        mScreenWidth = Math.min(dm.widthPixels, dm.heightPixels);

        createDragTips();
        hideDragTips();
    }

    private void createDragTips() {
        // The icon's intrinsic size becomes both its minimum size and its layout params, so its
        // measured size matches the drawable.
        int dragIconWidth = mResources.getDrawable(R.drawable.left_drag_to_normal_normal).getIntrinsicWidth();
        int dragIconHeight = mResources.getDrawable(R.drawable.left_drag_to_normal_normal).getIntrinsicHeight();
        mDragToNormalView = new View(mContext);
        if (mDragToNormalView != null) {
            mDragToNormalView.setMinimumHeight(dragIconHeight);
            mDragToNormalView.setMinimumWidth(dragIconWidth);
        }
        LayoutParams lp = new LayoutParams(dragIconWidth, dragIconHeight);
        mDragToNormalView.setLayoutParams(lp);
        if (mDragToNormalView != null) {
            addView(mDragToNormalView);
        }
        // The left background is the default; showDragTips replaces it according to the drag side.
        setBackground(mContext.getResources().getDrawable(R.drawable.drag_screen_background_left));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int xPos = OppoScreenDragUtil.getOffsetX();
        int yPos = OppoScreenDragUtil.getOffsetY();
        OppoScreenDragUtil.getScale();

        // A positive X offset means the screen moved right, so the icon goes to the right edge;
        // zero or negative places it on the left.
        if (xPos > 0) {
            mDragToNormalView.setBackground(mResources.getDrawable(
                    R.drawable.right_drag_to_normal));
            // Example: width 1080, icon 120x120, yPos 600 gives the rect (960, 480, 1080, 600), so
            // the icon's bottom sits at the Y offset.
            mDragToNormalRect.left = mScreenWidth - mDragToNormalView.getMeasuredWidth();
            mDragToNormalRect.top = yPos - mDragToNormalView.getMeasuredHeight();
            mDragToNormalRect.right = mScreenWidth;
            mDragToNormalRect.bottom = yPos;
        } else {
            mDragToNormalView.setBackground(mResources.getDrawable(
                    R.drawable.left_drag_to_normal));
            mDragToNormalRect.left = 0;
            mDragToNormalRect.top = yPos - mDragToNormalView.getMeasuredHeight();
            mDragToNormalRect.right = mDragToNormalView.getMeasuredWidth();
            mDragToNormalRect.bottom = yPos;
        }

        mDragToNormalView.layout(mDragToNormalRect.left, mDragToNormalRect.top, mDragToNormalRect.right, mDragToNormalRect.bottom);
    }

    public boolean isFrameContainsPoint(int xPos, int yPos) {
        // All four edges are inclusive; before the first layout the rect is all zeros, so only (0,
        // 0) matches.
        return xPos >= mDragToNormalRect.left && xPos <= mDragToNormalRect.right
                && yPos >= mDragToNormalRect.top && yPos <= mDragToNormalRect.bottom;
    }

    public void invalidateDragToNormalView(boolean pressed) {
        mDragToNormalView.setPressed(pressed);
        // The layout pass re-runs onLayout, which also picks up any new offsets.
        requestLayout();
    }

    public void showDragTips() {
        if (OppoScreenDragUtil.getOffsetX() > 0) {
            setBackground(mContext.getResources().getDrawable(R.drawable.drag_screen_background_right));
            requestLayout();
        } else {
            setBackground(mContext.getResources().getDrawable(R.drawable.drag_screen_background_left));
            requestLayout();
        }
        setVisibility(View.VISIBLE);
    }

    public void hideDragTips() {
        // INVISIBLE rather than GONE keeps the view in layout, so onLayout keeps running and the
        // rectangle stays current.
        setVisibility(View.INVISIBLE);
    }
}
