/*
 * A vertical layout on the drag-screen background that holds two centred tip lines, one above the
 * other. It is built hidden; showDragTips and hideDragTips only switch its visibility. Hiding uses
 * INVISIBLE, so the view keeps its size in the layout.
 */
package com.oppo.exserviceui;

import android.annotation.OppoHook;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

@OppoHook(
        level = OppoHook.OppoHookType.NEW_CLASS,
        note = "Alex.Doe@Plf.Framework add for screen drag",
        property = OppoHook.OppoRomType.ROM
)
public class OppoDragWindowBgView extends LinearLayout {
    private Context mContext;
    private static final String TAG = "OppoDragWindowBgView";
    private static final int TEXT_COLOR = 0xccffffff;

    public OppoDragWindowBgView(Context context) {
        super(context);
        mContext = context;

        createDragTips();
        // Starts hidden, so the owner has to call showDragTips before anything is seen.
        hideDragTips();
    }

    private void createDragTips() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackground(mContext.getResources().getDrawable(R.drawable.drag_screen_background));
        addTipsText(R.string.oppo_screen_drag_tips_text);
        addTipsText(R.string.oppo_screen_drag_tips_text_down);
    }

    private void addTipsText(int textId) {
        TextView tips = new TextView(mContext);
        tips.setText(textId);
        tips.setTextColor(TEXT_COLOR);
        tips.setGravity(Gravity.CENTER);
        // Each line fills the layout's width and is as tall as its text, so the centre gravity
        // centres the text across the full width.
        addView(tips, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void showDragTips() {
        setVisibility(View.VISIBLE);
    }

    public void hideDragTips() {
        setVisibility(View.INVISIBLE);
    }
}
