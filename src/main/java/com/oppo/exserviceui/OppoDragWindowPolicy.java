/*
 * Turns a long one-finger swipe that starts in a bottom corner into a shrunken, offset view of the
 * whole screen, and undoes it later. Every input event enters through addPointerEvent, which
 * dispatches on mDragState. In normal state it watches for the start swipe. In offset state it
 * handles taps on the drag window, swipes that open the notification panel, and long presses.
 * Entering or leaving the mode persists the state in system properties, sends a broadcast and
 * posts messages to DragHandler. The handler drives two overlay views and a value animator whose
 * frames interpolate the shared mSpec and pass it to the screen drager. The constructor re-applies
 * a previously persisted offset state, and screen-off, dreaming, a rotation to landscape or an
 * exit intent end the mode.
 */
package com.oppo.exserviceui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.OppoHook;
import android.app.ActivityManager;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Slog;
import android.view.Display;
import android.view.IOppoWindowManagerImpl;
import android.view.MagnificationSpec;
import android.view.MotionEvent;
import android.view.OppoScreenShotUtil;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

@OppoHook(
        level = OppoHook.OppoHookType.NEW_CLASS,
        note = "A.Developer@Plf.Framework add for screen drag",
        property = OppoHook.OppoRomType.ROM
        )
public class OppoDragWindowPolicy implements ValueAnimator.AnimatorUpdateListener{

    /**
     * Broadcast actions. Within this class only START_DRAG_WINDOW and EXIT_DRAG_WINDOW are sent,
     * and KEY_EXIT_DRAG_WINDOW is only received, where it triggers the animated exit.
     */
    public static final String START_DRAG_WINDOW = "com.oppo.intent.action.START_DRAG_WINDOW";
    public static final String UPDATE_DRAG_WINDOW = "com.oppo.intent.action.UPDATE_DRAG_WINDOW";
    public static final String STOP_DRAG_WINDOW = "com.oppo.intent.action.STOP_DRAG_WINDOW";
    private static final String KEY_EXIT_DRAG_WINDOW = "com.oppo.intent.action.KEY_EXIT_DRAG_WINDOW";
    public static final String EXIT_DRAG_WINDOW = "com.oppo.intent.action.EXIT_DRAG_WINDOW";
    /**
     * PERSIST_KEY holds the full state as "state,offsetX,offsetY,scale", e.g. "2,324,576,0.7".
     * PERSIST_KEY_STATE holds the state number alone, and PERSIST_KEY_METRICS holds the portrait
     * width and height joined by SPLIT_PROP.
     */
    private static final String PERSIST_KEY = "persist.sys.oppo.screendrag";
    private static final String PERSIST_KEY_STATE = "persist.sys.oppo.dragstate";
    private static final String PERSIST_KEY_METRICS = "persist.sys.oppo.displaymetrics";
    private static String SPLIT_PROP = ",";

	private static final int ANIMATION_START = 1;
	private static final int ANIMATION_STOP = 2;
	private static final int ANIMATION_EXIT = 3;
	private static int ENTER_ANIMATION_DURATION = 250;
	private static int START_ANIMATION_DURATION = 100;

    private static final int MSG_OPPO_UPDATE_WINDOW = 9000;
    private static final int MSG_OPPO_START_DRAG_WINDOW = 9001;
    private static final int MSG_OPPO_END_DRAG_WINDOW=9002;
    private static final int MSG_OPPO_EXIT_DRAG_WINDOW=9003;
    private static final int MSG_OPPO_START_EXITING_ANIM_WINDOW=9004;
    private static final int MSG_OPPO_ANIMATION_WINDOW=9005;
    private static final int MSG_OPPO_RESTORE_WINDOW=9006;
    private static final int MSG_OPPO_TOAST_HINT=9105;
    /**
     * Delay in ms before mDragWindowExitRunnable is posted to run after a drag is accepted, or
     * after a notification swipe in offset state. Taps use 10 ms instead.
     */
    private static final int DRAG_EXIT_DURATION = 4000;
    private boolean mHasPerformedLongPress;
    private CheckForLongPress mPendingCheckForLongPress;
    private static final int MSG_OPPO_SHOW_DRAG_TIP = 9100;
    private static final int MSG_OPPO_HIDE_DRAG_TIP = 9101;
    private static final int MSG_OPPO_INVALIDATE_PRESSED = 9102;
    private static final int MSG_OPPO_SHOW_DRAG_BACK = 9103;
    private static final int MSG_OPPO_HIDE_DRAG_BACK = 9104;

    private StatusBarManager mStatusBarManager;
    private static final int TOUCH_MODE_REST = -1;
    private static final int TOUCH_MODE_DOWN = 0;
    private static final int TOUCH_MODE_SCROLL = 2;
    private int mTouchSlop;
    private int mMotionX;
    private int mMotionY;
    private int mStatusHeight;
    private static final String TAG = "OppoDragWindowPolicy";
    public static final int DRAG_STATE_NORMAL = 0;
    public static final int DRAG_STATE_HOLD = 1;
    public static final int DRAG_STATE_OFFSET = 2;
    /**
     * DRAG_STATE_NORMAL and DRAG_STATE_HOLD both route touches to the swipe detector, and
     * DRAG_STATE_OFFSET routes them to the shrunk-screen handler. The field changes together with
     * the persisted property except in reset() and restoreDragState().
     */
    private int mDragState = DRAG_STATE_NORMAL;
    private Display mDisplay;
    private DisplayMetrics mDisplayMetrics;
    private Matrix mDisplayMatrix;
    private int mScreenHeight = -1;
    private int mScreenWidth = -1;
    /**
     * First-pointer coordinates at ACTION_DOWN and at the latest ACTION_MOVE before a swipe is
     * accepted. shouldStartDrag compares the two.
     */
    private int mStartPosX = 0;
    private int mStartPosY = 0;
    private int mEndPosX = 0;
    private int mEndPosY = 0;
    /**
     * Target translation of the shrunk screen in pixels. It is fixed when the swipe is accepted
     * and serves as the end of the enter animation and the start of the exit animation.
     */
    private float mXOffset = 0;
    private float mYOffset = 0;
    /**
     * mIsStartDragWindow marks an accepted swipe. mIsStarted marks that the start broadcast
     * already went out for this gesture. mIsOffsetState marks that the screen is shrunk. reset()
     * clears all three.
     */
    private boolean mIsStartDragWindow = false;
    private boolean mIsStarted = false;
    protected boolean mIsOffsetState = false;
    /**
     * Size factor of the shrunk screen. restoreDragState may overwrite it with the persisted
     * scale.
     */
    private float mOffsetWindowScale = 0.7f;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds this policy. Every view and transformation change is routed through it.
     */
    private DragHandler mHandler = new DragHandler();
    private Context mContext;
    OppoScreenDrager mOppoScreenDrager = null;
    private int mTouchMode = TOUCH_MODE_REST;
    private OppoDragWindowView mDragWindowView =null;
    private OppoDragWindowBgView mDragWindowBgView = null;
    private ActivityManager mAm = null;

    /**
     * Count how many received events carried pointer id 0 and pointer id 1 since the last
     * ACTION_DOWN. shouldStartDrag needs more than 20 for id 0 and none for id 1, which means a
     * sustained single-finger move.
     */
    private int mNumPointers0 = 0;
    private int mNumPointers1 = 0;
    /**
     * Last orientation seen, so that onConfigChanged reacts only to a change into landscape.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Keeps the hint toast to one per gesture, because isNotInSpecialWindow runs again on every
     * move that passes the other swipe tests.
     */
    private boolean mToastShow = false;

    Runnable mDragWindowExitRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * mSpec is created before restoreDragState fills it. Both overlays exist before the restore
     * message can reach the handler.
     */
    public OppoDragWindowPolicy(Context context,Handler handler){
        mContext = context;
        mDisplayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();
        mDisplay.getRealMetrics(mDisplayMetrics);
        // Width and height are normalised to the short and long side. A 1920x1080 landscape
        // display therefore still yields width 1080 and height 1920.
        mScreenHeight = Math.max(mDisplayMetrics.widthPixels,mDisplayMetrics.heightPixels);
        mScreenWidth = Math.min(mDisplayMetrics.widthPixels,mDisplayMetrics.heightPixels);
        setDisplayMetrics(mScreenWidth, mScreenHeight);
        mOppoScreenDrager = new OppoScreenDrager(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction(KEY_EXIT_DRAG_WINDOW);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        context.registerReceiver(mReceiver, filter);
        mStatusBarManager = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
        // Status bar height in pixels. expandNotificationsPanel uses it as the vertical tolerance
        // band around the top edge of the shrunk screen.
        mStatusHeight = mContext.getResources().getDimensionPixelSize(201654274);
        ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();

        mSpec = new MagnificationSpec();
        initDragForegroundWindowView(context);
    	initDragBackgroundWindowView(context);
    	mAm = (ActivityManager)context.getSystemService (Context.ACTIVITY_SERVICE);
    	mIOppoWindowManagerImpl = new  IOppoWindowManagerImpl();
    	restoreDragState();
    	mStartDragIntent = new Intent(START_DRAG_WINDOW);
    	mExitDragIntent = new Intent(EXIT_DRAG_WINDOW);
    }
    /**
     * Posted by checkForLongClick. Once it has run, expandNotificationsPanel no longer opens the
     * notification panel for the rest of that touch.
     */
    private class CheckForLongPress implements Runnable {

        public void run() {
            mHasPerformedLongPress = true;
        }
    }
    /**
     * Must receive the whole event stream from ACTION_DOWN on, because both detectors keep
     * per-gesture state between calls.
     */
    public void addPointerEvent(MotionEvent event){
        // A down while the offset flag is still set but mSpec.scale is back at 1 means no shrink
        // is applied any more. The stale offset state is cleared and persisted as normal before
        // dispatching.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mSpec.scale == 1 && mIsOffsetState) {
            Log.d(TAG, " addPointerEvent --- down --- reset --- drag status!!!");
            reset();
            setScreenDragState(DRAG_STATE_NORMAL, 0, 0, 0);
        }
        switch (mDragState) {
        case DRAG_STATE_NORMAL:
            addPointerEventNormal(event);
            break;
        case DRAG_STATE_HOLD:
            addPointerEventNormal(event);
            break;
        case DRAG_STATE_OFFSET:
            addPointerEventOffset(event);
            break;
        }
    }

    /**
     * Detects the start swipe. ACTION_DOWN clears the gesture state and records the start point,
     * and every event bumps the pointer counters. Moves are tested by shouldStartDrag, and the
     * next move after acceptance sends the start broadcast.
     */
    private void addPointerEventNormal(MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN ||
                (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            // A pointer-down from a second finger does not reset anything. With id 1 it only
            // raises mNumPointers1, which then blocks shouldStartDrag.
            if (action == MotionEvent.ACTION_DOWN) {
                reset();
                resetPointersNum();
                mXOffset = 0;
                mYOffset = 0;
                mStartPosX = (int) event.getX(0);
                mStartPosY = (int) event.getY(0);
                mIsStartDragWindow = false;
                mHandler.removeCallbacks(mDragWindowExitRunnable);
            }
        }

        final int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            recordPointers(event, i);
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // mIsStarted makes the start run once per gesture. mAnimating is raised immediately so
            // that offset-state taps are ignored even before the animator's own start callback
            // fires.
            if (mIsStartDragWindow) {

                if (!mIsStarted) {
                    sendBroadcastToStart();
                    mAnimating = true;
                }
            } else {
                mEndPosX = (int) event.getX(0);
                mEndPosY = (int) event.getY(0);
                if (shouldStartDrag()
                        && !mIsStartDragWindow) {

                    mIsStartDragWindow = true;

                    // The shrunk screen stays on the side where the swipe began. With width 1080
                    // and scale 0.7, a start at x=50 keeps offsetX 0, while a start at x=1030
                    // gives about 1080*0.3 = 324. offsetY is always about 0.3 of the height, e.g.
                    // 576 for 1920.
                    if (mStartPosX < mScreenWidth / 2) {
                        mXOffset = 0;
                    } else {
                        mXOffset = mScreenWidth * (1.0f - mOffsetWindowScale);
                    }
                    mYOffset = mScreenHeight * (1.0f - mOffsetWindowScale);
                }
            }

        }

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL ||
                (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

                // An accepted swipe switches to DRAG_STATE_OFFSET and persists it on release,
                // whether or not the start broadcast already went out. The offsets are truncated
                // to int.
                if (mIsStartDragWindow) {

                    mHandler.removeCallbacks(mDragWindowExitRunnable);
                    mHandler.postDelayed(mDragWindowExitRunnable, DRAG_EXIT_DURATION);

                    mIsOffsetState = true;
                    setScreenDragState(DRAG_STATE_OFFSET, (int)mXOffset, (int)mYOffset, mOffsetWindowScale);
                }
            }
        }
    }

    /**
     * Handles touches while the screen is shrunk. It tells a tap from a scroll using the touch
     * slop, arms a long-press timer, picks the exit-runnable delay on release, and then forwards
     * the event to onDealExTouchEvent for the drag window's tap area.
     */
    private void addPointerEventOffset(MotionEvent event) {
        final int action = event.getAction();


        //for notification status bar
        if (action == MotionEvent.ACTION_DOWN ||
                (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            if (action == MotionEvent.ACTION_DOWN) {
                mMotionX = (int)event.getX(0);
                mMotionY = (int)event.getY(0);
                mIsStartDragWindow = false;
                mExpandNotification = false;
                mHandler.removeCallbacks(mDragWindowExitRunnable);

                mHasPerformedLongPress = false;

                // The long-press timer is armed only while the offset flag is set.
                if(mIsOffsetState){
                    checkForLongClick(ViewConfiguration.getTapTimeout());
                }
            }
            mTouchMode = TOUCH_MODE_DOWN;
            mToastShow = false;

        }

        int x = (int) event.getX(0);
        int y = (int) event.getY(0);

        // Scroll mode begins once the first pointer has moved more than mTouchSlop on either axis
        // from the down point. With a slop of 16 px, a 17 px move in x switches modes and a 16 px
        // move does not.
        if (mTouchMode == TOUCH_MODE_DOWN) {
            final int deltaX = x - mMotionX;
            final int deltaY = y - mMotionY;
            final int distanceX = Math.abs(deltaX);
            final int distanceY = Math.abs(deltaY);
            if (distanceX > mTouchSlop || distanceY > mTouchSlop) {
                mTouchMode = TOUCH_MODE_SCROLL;
            }
        }

        // Each scroll event may open the notification panel and also cancels any pending long
        // press, so a long press only counts if the finger stays within the slop.
        if (mTouchMode == TOUCH_MODE_SCROLL) {
            expandNotificationsPanel(x, y, event);
            removeLongPressCallback();
        }

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL ||
                (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            removeLongPressCallback();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            	
            	// A tap, or a scroll while the unlock-pattern activity is on top, uses the 10 ms
            	// delay. A plain scroll uses DRAG_EXIT_DURATION. Any release outside offset state
            	// also uses 10 ms.
            	if(mIsOffsetState && (mTouchMode != TOUCH_MODE_SCROLL || isInSecureUnlockPattern())){
                    mHandler.removeCallbacks(mDragWindowExitRunnable);
                    mHandler.postDelayed(mDragWindowExitRunnable, 10);
                    
            	}else if(mIsOffsetState && mTouchMode == TOUCH_MODE_SCROLL ){
                    mHandler.removeCallbacks(mDragWindowExitRunnable);
                    mHandler.postDelayed(mDragWindowExitRunnable, DRAG_EXIT_DURATION);
            	}else{
                    mHandler.removeCallbacks(mDragWindowExitRunnable);
                    mHandler.postDelayed(mDragWindowExitRunnable, 10);
            	}
            }
            // Returns to rest so that the next gesture starts its slop test from a fresh down.
            mTouchMode = TOUCH_MODE_REST;
            mToastShow = false;

        }

        //for dragwindow
        if (mDragWindowView != null && !mAnimating) {
            // Skipped while the enter or exit animation runs, so a tap cannot start a second exit
            // in the middle of an animation.
            onDealExTouchEvent(event);
        }
        
    }
    /**
     * Gives press feedback and an exit for the drag window frame. A down inside shows the pressed
     * look, a release inside starts the exit animation and clears the press, and any event outside
     * clears the press, so sliding off cancels the highlight.
     */
    private void onDealExTouchEvent(MotionEvent event)
    {
    	int x=(int) event.getX(0);
    	int y=(int) event.getY(0);
    	int action=event.getAction ();

        
    	if(mDragWindowView.isFrameContainsPoint(x,y))
    	{
    		if(action == MotionEvent.ACTION_DOWN ||(action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
    		{
    			invalidateDragToNormalView(true);
    		}
    		if(action == MotionEvent.ACTION_UP ||	action == MotionEvent.ACTION_CANCEL ||(action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
    		{
    			sendStartExitingAnimMessage();
    			invalidateDragToNormalView(false);
    		}
    	}
    	else
    	{
    		invalidateDragToNormalView(false);
    	}
    }

    /**
     * Counts by pointer id rather than pointer index. Ids other than 0 and 1 are not counted.
     */
    private void recordPointers(MotionEvent event, int pointIndex) {
        if (event.getPointerId(pointIndex) == 0) {
            mNumPointers0++;
        } else if (event.getPointerId(pointIndex) == 1) {
            mNumPointers1++;
        }
    }

    private void resetPointersNum() {
        mNumPointers0 = 0;
        mNumPointers1 = 0;
    }

    /**
     * Re-arms the long-press timer. It reuses one CheckForLongPress instance so that
     * removeLongPressCallback can cancel it.
     */
    private void checkForLongClick(int delayOffset) {
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }

        // delayOffset shortens the wait. With a 500 ms long-press timeout and a 100 ms tap timeout
        // passed in, the flag is set 400 ms after the post.
        mHandler.postDelayed(mPendingCheckForLongPress,
                ViewConfiguration.getLongPressTimeout() - delayOffset);
    }

    private void removeLongPressCallback() {
        if (mPendingCheckForLongPress != null) {
            mHandler.removeCallbacks(mPendingCheckForLongPress);
        }
    }

    /**
     * Every clause must hold. The start lies in the bottom tenth and in the left or right eighth.
     * The move is either horizontal by more than half the width, ending above the bottom tenth, or
     * upward by more than a quarter of the height, ending away from both side eighths. Only
     * pointer id 0 appeared, over more than 20 events. For 1080x1920, start (50,1900) with end
     * (600,1700) passes, since 550 > 540 and 1700 < 1728. isNotInSpecialWindow is evaluated last.
     */
    private boolean shouldStartDrag() {
        return ((Math.abs(mEndPosX - mStartPosX) > mScreenWidth / 2 && mEndPosY < mScreenHeight - mScreenHeight / 10) //Left-Right direction
                || ((mStartPosY - mEndPosY) > mScreenHeight / 4 && mEndPosX > mScreenWidth / 8 && (mEndPosX < mScreenWidth - mScreenWidth / 8))) //Bottom-Up direction
                && mStartPosY > mScreenHeight - mScreenHeight / 10
                && (mStartPosX > mScreenWidth - mScreenWidth / 8 || mStartPosX < mScreenWidth / 8)
                && (mNumPointers0 > 20 && mNumPointers1 == 0)
                && isNotInSpecialWindow();
    }

    /**
     * Persists offset state, broadcasts the start intent, marks the gesture as started, and posts
     * MSG_OPPO_START_DRAG_WINDOW. That handler case runs the enter animation from full size to the
     * stored offsets.
     */
    private void sendBroadcastToStart() {
        setScreenDragState(DRAG_STATE_OFFSET, (int)mXOffset, (int)mYOffset, mOffsetWindowScale);
        mContext.sendBroadcast(mStartDragIntent);
        mIsOffsetState = true;
        mIsStarted = true;

        sendStartDragMessage();
    }

    /**
     * Immediate exit without animation. It persists normal state, broadcasts the exit intent,
     * clears the gesture state, and posts the message that restores the full-size transformation
     * and hides both overlays. It is used when the exit animation ends and on screen-off or
     * dreaming.
     */
    private void sendBroadcastToExit() {
        setScreenDragState(DRAG_STATE_NORMAL, 0, 0, 0);
        mContext.sendBroadcast(mExitDragIntent);
        reset();
        sendExitDragMessage();
    }
    /**
     * Clears gesture and mode fields, but not the persisted property, the transformation or the
     * pointer counters. The callers here that leave offset state pair it with setScreenDragState.
     */
    private void reset() {
        mDragState = DRAG_STATE_NORMAL;
        mStartMoving =false;
        mStartPosX = 0;
        mStartPosY = 0;
        mEndPosX = 0;
        mEndPosY = 0;
        mXOffset = 0;
        mYOffset = 0;
        mIsStartDragWindow = false;
        mIsStarted = false;
        mIsOffsetState = false;
        mToastShow = false;
    }

    public void pauseDeliverPointer(){
        OppoScreenShotUtil.pauseDeliverPointerEvent();
    }

    public void resumeDeliverPointer(){
        OppoScreenShotUtil.resumeDeliverPointerEvent();
    }

    /**
     * Only a change into landscape while the screen is shrunk forces the immediate exit. A
     * repeated landscape update or a change to portrait leaves the state as it is.
     */
    public void onConfigChanged(Configuration config) {
        Log.d(TAG, "----------- onConfigChanged newConfig.orientation = " + config.orientation);
        if (mOrientation != config.orientation && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mIsOffsetState) {
                sendBroadcastToExit();
            }
        }
        mOrientation = config.orientation;
    }

    /**
     * Each sender builds a new Message and posts it to DragHandler, so the work runs on the
     * handler's looper in posting order.
     */
    void sendStartDragMessage() {
        Message msg = new Message();
        msg.what = MSG_OPPO_START_DRAG_WINDOW;
        mHandler.sendMessage(msg);
    }

    void sendEndDragMessage() {
        Message msg = new Message();
        msg.what = MSG_OPPO_END_DRAG_WINDOW;
        mHandler.sendMessage(msg);
    }
    void sendExitDragMessage() {
        Message msg = new Message();
        msg.what = MSG_OPPO_EXIT_DRAG_WINDOW;
        mHandler.sendMessage(msg);
    }
    void sendStartExitingAnimMessage() {
        Message msg = new Message();
        msg.what = MSG_OPPO_START_EXITING_ANIM_WINDOW;
        mHandler.sendMessage(msg);
    }
    /**
     * msg.obj is the shared mSpec itself, not a snapshot, so the handler applies whatever values
     * it holds when the message is processed.
     */
    void sendRestoreMessage() {
        Message msg = new Message();
        msg.what = MSG_OPPO_RESTORE_WINDOW;
        msg.obj = mSpec;
        mHandler.sendMessage(msg);
    }


    /**
     * Applies all view and transformation changes on one looper. The cases that touch a view
     * null-check it, because recycle() sets the overlays to null.
     */
    private class DragHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPPO_START_DRAG_WINDOW:
                    if (mDragWindowBgView != null){
                        mDragWindowBgView.showDragTips();
                    }
                    if (mOppoScreenDrager != null) {
                        mOppoScreenDrager.setTransformationStart();
                    }
                    startEnterAnimation();
                    break;
                case MSG_OPPO_EXIT_DRAG_WINDOW:
            	 // While an animation runs, the transformation is left untouched and only the
            	 // overlays are hidden. After the exit animation, onAnimationEnd clears mAnimating
            	 // before calling sendBroadcastToExit, so this branch does reset the spec to
            	 // offset 0 and scale 1.
            	 if(!mAnimating){
                    setScreenDragState(DRAG_STATE_NORMAL, 0, 0, 0);
                    if (mOppoScreenDrager != null) {
                        mSpec.offsetX = 0;
                        mSpec.offsetY = 0;
                        mSpec.scale = 1;
                        mOppoScreenDrager.setTransformation(mSpec);
                        mOppoScreenDrager.setTransformationExit();
                      }
            	  	}
                  hideDragForeView();
                  hideDragBackView();
                    break;
                // Shows the background tips at once, hides the foreground 100 ms later and starts
                // the 250 ms exit animation. The animation's end triggers the immediate-exit path.
                case MSG_OPPO_START_EXITING_ANIM_WINDOW:
                    if (mDragWindowBgView != null){
                        mDragWindowBgView.showDragTips();
                    }
                    hideDragForeViewDelayed();
                    startExitAnimation();
                    break;
                // One frame of either animation, pushing the current mSpec to the screen drager.
                case MSG_OPPO_ANIMATION_WINDOW:
                    if (mOppoScreenDrager != null) {
                        mOppoScreenDrager.setTransformation((MagnificationSpec)msg.obj);
                    }
                    break;
                // Re-applies a persisted shrink after construction, using the spec that
                // restoreDragState filled.
                case MSG_OPPO_RESTORE_WINDOW:
                    if (mDragWindowBgView != null) {
                        mDragWindowBgView.showDragTips();
                    }
                    if (mOppoScreenDrager != null) {
                        mOppoScreenDrager.setTransformationRestore();
                        mOppoScreenDrager.setTransformation(mSpec);

                    }
                    break;
                // Shows the foreground tips and hides the background 100 ms later. This runs at
                // the end of the enter animation.
                case MSG_OPPO_SHOW_DRAG_TIP:
                    if (mDragWindowView != null){
                        mDragWindowView.showDragTips();
                    }
                    hideDragBackViewDelayed();
                    break;
                case MSG_OPPO_HIDE_DRAG_TIP:
                    if (mDragWindowView != null){
                        mDragWindowView.hideDragTips();
                    }
                    break;
               case MSG_OPPO_INVALIDATE_PRESSED:
        	   	if (mDragWindowView != null){
                        mDragWindowView.invalidateDragToNormalView(msg.arg1==1);
                    }
                      break;
                case MSG_OPPO_SHOW_DRAG_BACK:
                    if (mDragWindowBgView != null){
                        mDragWindowBgView.showDragTips();
                    }
                    break;
                case MSG_OPPO_HIDE_DRAG_BACK:
                    if (mDragWindowBgView != null){
                        mDragWindowBgView.hideDragTips();
                    }
                    break;
                // Posted by isNotInSpecialWindow, at most once per gesture, when the system
                // setting blocks the drag.
                case MSG_OPPO_TOAST_HINT:
                    Toast.makeText(mContext,R.string.oppo_screen_toast_hint,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
    /**
     * The show and hide helpers only post messages, so they can be called from any thread. The
     * delayed variants wait 100 ms.
     */
    public void showDragForeView()
    {
    	Message msg=new Message();
    	msg.what=MSG_OPPO_SHOW_DRAG_TIP;
    	mHandler.sendMessage(msg);
    }
    public void showDragBackView()
    {
    	Message msgBg=new Message();
    	msgBg.what=MSG_OPPO_SHOW_DRAG_BACK;
    	mHandler.sendMessage(msgBg);
    }
    public void hideDragForeView()
    {
    	Message msg=new Message();
    	msg.what=MSG_OPPO_HIDE_DRAG_TIP;
    	mHandler.sendMessage(msg);
    }
    public void hideDragForeViewDelayed()
    {
    	Message msg=new Message();
    	msg.what=MSG_OPPO_HIDE_DRAG_TIP;
    	mHandler.sendMessageDelayed(msg, 100);
    }
    public void hideDragBackView()
    {
    	Message msg=new Message();
    	msg.what=MSG_OPPO_HIDE_DRAG_BACK;
    	mHandler.sendMessage(msg);
    }
    public void hideDragBackViewDelayed()
    {
    	Message msg=new Message();
    	msg.what=MSG_OPPO_HIDE_DRAG_BACK;
    	mHandler.sendMessageDelayed(msg, 100);
    }
    /**
     * isPress travels as arg1 (1 for pressed, 0 otherwise), and the handler turns it back into a
     * boolean.
     */
    public void invalidateDragToNormalView(boolean isPress)
    {
    	Message msg=new Message();
    	msg.what=MSG_OPPO_INVALIDATE_PRESSED;
    	msg.arg1=isPress?1:0;
    	mHandler.sendMessage(msg);
    }
    /**
     * Updates the in-memory state and both persisted properties. For example, (2, 324, 576, 0.7f)
     * stores "2" and "2,324,576,0.7". The static getters read the combined key back.
     */
    public void setScreenDragState(int state, int offsetX, int offsetY, float scale) {
        mDragState = state;
        SystemProperties.set(PERSIST_KEY_STATE, String.valueOf(state));
        String value = String.valueOf(state) + SPLIT_PROP
                + String.valueOf(offsetX) + SPLIT_PROP
                + String.valueOf(offsetY) + SPLIT_PROP
                +String.valueOf(scale);
        SystemProperties.set(PERSIST_KEY, value);
    }

    /**
     * Publishes the portrait width and height, e.g. "1080,1920". Nothing in this class reads it
     * back.
     */
    private void setDisplayMetrics(int width,int height) {
        SystemProperties.set(PERSIST_KEY_METRICS,String.valueOf(width) + SPLIT_PROP + String.valueOf(height));
    }

    /**
     * Opens the notification panel only when no long press has happened and the finger is near the
     * top edge of the shrunk screen and horizontally over it.
     */
    private void expandNotificationsPanel(int x, int y, MotionEvent event) {

            if(!mHasPerformedLongPress){
                if (!(y<(mYOffset+mStatusHeight) && y> (mYOffset-mStatusHeight))) {
                    return;
                }
                // Horizontal test per side, with width 1080 and vertical band mYOffset ±
                // mStatusHeight (e.g. 504 < y < 648 for 576 and 72). A window on the left (offset
                // 0) accepts x < 756. A window on the right (offset about 324) accepts x > 324. A
                // negative offset returns without opening.
                if (mXOffset==0) {
                    if(!(x<mOffsetWindowScale * mScreenWidth)){
                        return;
                    }
                } else if (mXOffset > 0) {
                    if (!(x > mXOffset)) {
                        return;
                    }
                } else {
                    return;
                }
                mStatusBarManager.expandNotificationsPanel();
            }
    }

    //Animation
	float startOffsetX;
	float startOffsetY;
	float startScale;
	float endOffsetX;
	float endOffsetY;
	float endScale;
    private MagnificationSpec mSpec;
    private boolean mAnimating = false;
	private boolean mStartMoving = false;
    private boolean mIsExiting = false;
	private int mAnimationType = -1;
	private int mAnimationDuration = ENTER_ANIMATION_DURATION;
	private boolean mExpandNotification = false;

    /**
     * Enter animation: from identity (offset 0,0 and scale 1) to the stored offsets and
     * mOffsetWindowScale, over START_ANIMATION_DURATION.
     */
    private void startEnterAnimation(){
        startOffsetX = 0;
        startOffsetY = 0;
        startScale = 1.0f;
        endOffsetX = mXOffset;
        endOffsetY = mYOffset;
        endScale = mOffsetWindowScale;	
        mIsExiting = false;
        mAnimationType = ANIMATION_START;
        mAnimationDuration = START_ANIMATION_DURATION;
        Animator animator = createAnimation();
        animator.start();
    	
    }
    /**
     * Exit animation: the reverse path, over ENTER_ANIMATION_DURATION. mIsExiting is raised here
     * and cleared in onAnimationEnd.
     */
    private void startExitAnimation(){
        startOffsetX = mXOffset;
        startOffsetY = mYOffset;
        startScale = mOffsetWindowScale;
        endOffsetX = 0;
        endOffsetY = 0;
        endScale = 1.0f;
        mIsExiting = true;
        mAnimationType = ANIMATION_EXIT;
        mAnimationDuration = ENTER_ANIMATION_DURATION;
        Animator animator = createAnimation();
        animator.start();
	
    }

    /**
     * Builds a 0-to-1 animator with an accelerating curve, using this class as the update
     * listener. The end callback chooses the follow-up by mAnimationType, which each start method
     * sets before calling here.
     */
    private Animator createAnimation(){
        ValueAnimator animator =
                ValueAnimator.ofFloat(0, 1).setDuration(mAnimationDuration);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(this);
        animator.addListener(new Animator.AnimatorListener(){
           public void onAnimationStart(Animator animation) {
                mAnimating = true;
               Log.d(TAG,   "AnimatorListener -- onAnimationStart()");
               
            }
        
            public void onAnimationEnd(Animator animation) {
                mAnimating = false;
               Log.d(TAG,   "AnimatorListener -- onAnimationEnd() mIsExiting="+mIsExiting);
               
               if(mIsExiting){
                   mIsExiting = false;
               }
               
               // The enter animation finishes by showing the foreground tips. The exit animation
               // finishes with the immediate exit, which persists normal state and restores full
               // size.
               if(mAnimationType == ANIMATION_START){ 
                   showDragForeView();
               }else if(mAnimationType == ANIMATION_EXIT){
                sendBroadcastToExit();
               }
            }
        
            // ValueAnimator also calls onAnimationEnd after a cancel, so the follow-up chosen by
            // mAnimationType still runs.
            public void onAnimationCancel(Animator animation) {
                mAnimating = false;
               Log.d(TAG,   "AnimatorListener -- onAnimationCancel()");
            }
        
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return animator;
    }

    /**
     * Blends linearly between start and end values using the interpolated fraction. Entering to
     * offset 324 with coef 0.5 gives offsetX 162 and scale 1 + (0.7 - 1) * 0.5 = 0.85.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float coef = (float) animation.getAnimatedValue();
        Log.d(TAG,  "onAnimationUpdate() coef="+coef);
        
        mSpec.offsetX = startOffsetX + (endOffsetX - startOffsetX) * coef;
        mSpec.offsetY = startOffsetY + (endOffsetY - startOffsetY) * coef;
        mSpec.scale = startScale + (endScale - startScale) * coef;
        sendAnimationMessage();
    }
    void sendAnimationMessage() {
        Message msg = new Message();
        msg.what = MSG_OPPO_ANIMATION_WINDOW ;
        msg.obj = mSpec;
        mHandler.sendMessage(msg);
    }

/**
 * Adds a full-screen, translucent overlay that takes neither focus nor touches. It is built and
 * added only while the field is null, so a repeated call does nothing.
 */
private void initDragForegroundWindowView(Context context) {
        if (mDragWindowView == null) {
        	mDragWindowView = new OppoDragWindowView(context);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,          
            WindowManager.LayoutParams.MATCH_PARENT);
            lp.type = 2302;
            lp.flags =
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                  | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                  | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            
            lp.format = PixelFormat.TRANSLUCENT;
            lp.setTitle("Oppo Drag Foreground View");
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (mDragWindowView != null){
                wm.addView(mDragWindowView, lp);
            }
         }
    }

    /**
     * Same setup as the foreground overlay but with its own window type and title. The constructor
     * adds it after the foreground overlay.
     */
    private void initDragBackgroundWindowView(Context context) {
        if (mDragWindowBgView == null) {
        	mDragWindowBgView = new OppoDragWindowBgView(context);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,	  
            WindowManager.LayoutParams.MATCH_PARENT);
            lp.type = 2301;
            lp.flags =
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                  | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                  | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            
            lp.format = PixelFormat.TRANSLUCENT;
            lp.setTitle("Oppo Drag Background View");
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (mDragWindowBgView != null){
                wm.addView(mDragWindowBgView, lp);
            }
         }
    }


    /**
     * Removes the overlay and sets the field to null. This turns the handler's later messages for
     * this view into no-ops and lets a repeated call pass.
     */
    private void destroyDragForegroundWindowView() {
        if (mDragWindowView != null) {
            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mDragWindowView);
            mDragWindowView = null;
        }
    }
    private void destroyDragBackgroundWindowView() {
        if (mDragWindowBgView != null) {
            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mDragWindowBgView);
            mDragWindowBgView = null;
        }
    }
    /**
     * Recycle resources.
     */
    public void recycle() {
        // Returns the system to normal state. It persists normal state, resets the transformation
        // to full size directly rather than through the handler, removes both overlays and
        // unregisters the receiver. Call it only once, since unregistering the same receiver twice
        // throws IllegalArgumentException.
        setScreenDragState(DRAG_STATE_NORMAL, 0, 0, 0);
        if (mOppoScreenDrager != null) {
            mSpec.offsetX = 0;
            mSpec.offsetY = 0;
            mSpec.scale = 1;
            mOppoScreenDrager.setTransformation(mSpec);
            mOppoScreenDrager.setTransformationExit();
        }
        destroyDragForegroundWindowView();
        destroyDragBackgroundWindowView();
        mContext.unregisterReceiver(mReceiver);

    }
    /**
     * The exit key intent leaves with the animation. Screen-off and dreaming leave at once through
     * sendBroadcastToExit, even when the screen is not shrunk.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (KEY_EXIT_DRAG_WINDOW.equals(action)) {

                sendStartExitingAnimMessage();
            } else  if (action.equals(Intent.ACTION_SCREEN_OFF)
                    || action.equals(Intent.ACTION_DREAMING_STARTED)) {
                sendBroadcastToExit();
            }
        }
    };
        /**
         * True only when the top activity of the most recent running task matches one specific
         * unlock-pattern component. A null manager, an empty task list or any other component
         * gives false.
         */
        private boolean isInSecureUnlockPattern() {
        ComponentName cn = null;
        if(mAm != null && !mAm.getRunningTasks(1).isEmpty()){
            cn = mAm.getRunningTasks(1).get(0).topActivity;
        }
        if (cn != null) {
           final String packageName = cn.getPackageName ();
           if ("com.oppo.secure".equals(packageName)) {
              String clsName = cn.getClassName();
              if ("com.oppo.secure.AppUnlockPatternActivity".equals(clsName)) {
                  return true;
              }
          } 
        }
        return false;
    }
    private IOppoWindowManagerImpl mIOppoWindowManagerImpl = null;
    private Intent mStartDragIntent;
    private Intent mExitDragIntent;
        /**
         * Returns false when the system setting is positive, and posts the hint toast once per
         * gesture in that case. Otherwise it returns false only when the window manager reports
         * full screen. A RemoteException leaves isFullScreen false, so the drag is allowed.
         */
        private boolean isNotInSpecialWindow(){
        boolean ret = false;
        int ss = Settings.System.getInt(mContext.getContentResolver(), "ss_s_btn_enabled", 0);
        if (ss > 0) {
            if (!mToastShow) {
                mToastShow = true;
                sendToastHintMessage();
            }
        } else {
            boolean isFullScreen = false;
            try{
                mIOppoWindowManagerImpl.isInputShow();
                isFullScreen = mIOppoWindowManagerImpl.isFullScreen();
            } catch (RemoteException e) {
               Slog.w(TAG, "Failing isInputShow", e);
            }
            if(isFullScreen){
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    void sendToastHintMessage(){
        Message msg = new Message();
        msg.what = MSG_OPPO_TOAST_HINT;
        mHandler.sendMessage(msg);
    }

    /**
     * Called from the constructor to re-apply a persisted offset state. It copies the offsets and
     * scale from the combined property into the fields and mSpec, then posts the restore message.
     */
    private void restoreDragState(){
        if(getScreenDragState() == DRAG_STATE_OFFSET){
            mDragState = DRAG_STATE_OFFSET;
            mXOffset = getOffsetX();
            mYOffset = getOffsetY();
            mOffsetWindowScale = getScale();
            
            mSpec.offsetX = mXOffset;
            mSpec.offsetY = mYOffset;
            mSpec.scale = mOffsetWindowScale;
            sendRestoreMessage();
        }
    }

    /**
     * Each getter re-reads PERSIST_KEY and splits it on SPLIT_PROP. With no property set, the
     * default "0,0,0,0" gives state 0. A value with fewer fields or non-numeric parts makes the
     * parse throw.
     */
    public static int getScreenDragState(){
        String value = SystemProperties.get(PERSIST_KEY, "0,0,0,0");
        String[] strs = value.split(SPLIT_PROP);
        return Integer.parseInt(strs[0]);
    }

    public static int getOffsetX(){
        String value = SystemProperties.get(PERSIST_KEY, "0,0,0,0");
        String[] strs = value.split(SPLIT_PROP);
        return Integer.parseInt(strs[1]);
    }

    public static int getOffsetY(){
        String value = SystemProperties.get(PERSIST_KEY, "0,0,0,0");
        String[] strs = value.split(SPLIT_PROP);
        return Integer.parseInt(strs[2]);
    }

    public static float getScale(){
        String value = SystemProperties.get(PERSIST_KEY, "0,0,0,0");
        String[] strs = value.split(SPLIT_PROP);
        return Float.parseFloat(strs[3]);
    }
}
