/*
 * A centred vertical layout on the gallery-tips background: an image above a text line. It starts
 * invisible. showShotTips fills both with the resources for the drag direction and makes the view
 * visible; hideShotTips uses INVISIBLE, so the view keeps its size.
 */
package com.oppo.exserviceui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OppoTipsView extends LinearLayout {
    private static final String TAG = "OppoTipsView";
    private static final int TEXT_COLOR = 0xccffffff;
    private Context mContext;
    private ImageView mTipsImage = null;
    private TextView mTipsText = null;

    public OppoTipsView(Context context) {
        super(context);
        mContext = context;

        createShotTips();
        // Starts hidden, with no image or text set until showShotTips is first called.
        hideShotTips();
    }

    private void createShotTips() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setBackground(mContext.getResources().getDrawable(R.drawable.gallerytips_background));
        mTipsImage = new ImageView(mContext);
        // The image is added before the text, so the picture sits above the words.
        addView(mTipsImage);
        mTipsText = new TextView(mContext);
        mTipsText.setTextColor(TEXT_COLOR);
        mTipsText.setGravity(Gravity.CENTER);
        addView(mTipsText);
    }

    // up picks the tip for fingers going up, else the one for fingers going down
    public void showShotTips(boolean up) {
        mTipsImage.setImageResource(up ? R.drawable.oppo_screen_shot_up_pic
                : R.drawable.oppo_screen_shot_down_pic);
        mTipsText.setText(up ? R.string.oppo_screen_shot_up_text
                : R.string.oppo_screen_shot_down_text);
        setVisibility(View.VISIBLE);
    }

    public void hideShotTips() {
        setVisibility(View.INVISIBLE);
    }
}
