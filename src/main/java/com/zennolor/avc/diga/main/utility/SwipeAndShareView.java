/*
 * A full-screen overlay that shows a draggable icon between a top and a bottom target label and
 * reports where the user sent it. Touch events enter through onTouch, which converts them to view
 * coordinates and feeds updateDragPosition; that method moves the icon, tracks its vertical
 * direction and hit-tests both labels, and once activate has set the shown flag it calls show to
 * slide the labels in and grow the icon. On finger lift, release either shrinks the icon in place
 * or flies it toward a label, and the animation's end callback hides everything and calls onSelect
 * on the listener; a cancel goes to dismiss instead. setCtrlType, setRendererFriendlyName and
 * setIconUrl set which targets exist, the top text and the icon image, while the shown, dragging
 * and slidingIn flags carry state between these calls.
 */
package com.zennolor.avc.diga.main.utility;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import java.io.InputStream;
import java.net.URL;

public class SwipeAndShareView extends FrameLayout
{
    /**
     * True from activate until the gesture's outcome is reported; it gates show, release and every
     * onSelect callback, and is cleared by dismiss or by the end of a release animation.
     */
    private boolean shown = false;
    /**
     * True from the first position update until release or cancel, so activate can tell whether a
     * drag is already under way.
     */
    private boolean dragging = false;
    private TextView topLabel;
    private TextView bottomLabel;
    /**
     * Results of the last hit test in updateDragPosition: whether the finger point was inside the
     * top or bottom label.
     */
    private boolean topHit = false;
    private boolean bottomHit = false;
    private boolean movingUp = false; // モーダルを上にドラッグ
    private boolean movingDown = false; // モーダルを下にドラッグ
    private LinearLayout iconContainer;
    private ImageView iconImage;
    private ImageView topIcon;
    private ImageView bottomIcon;
    private Bitmap iconBitmap = null;
    private Bitmap defaultIconBitmap = null;

    /**
     * Taken from the default icon bitmap and forced onto a downloaded icon, so both display at the
     * same size.
     */
    private int iconWidth = 0;
    private int iconHeight = 0;
    /**
     * Top-left corner of the icon container in this view's coordinates, which is the touch point
     * minus half the container's measured size.
     */
    private int dragX = 0;
    private int dragY = 0;
    /**
     * Icon position from the previous update, compared against the new one to detect vertical
     * direction.
     */
    private int prevX = 0;
    private int prevY = 0;
    /**
     * Icon position just before the latest vertical step larger than the threshold; release
     * extrapolates a flight path from this point through the current one.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    /**
     * Opaque value handed back unchanged in every onSelect call.
     */
    private Object extraParam = null;

    /**
     * onShow fires after each show call, onHide when resetViews hides a visible overlay, and
     * onSelect with swipeType 0 plus the chosen target's ctrl type, or with swipeType 1 and ctrl
     * type 0 when no target was chosen.
     */
    public static interface EventListener
    {
        void onShow();
        public void onHide();
        public void onSelect(int swipeType, int ctrlType, Object extraParam);
    }

    private EventListener eventListener = null;

    // ACTION_MOVE 中なら true
    private boolean moved = false;
    // ドラッグとみなす閾値
    private final int dragThreshold = 10;

    /**
     * Set by setCtrlType from bits 0x01 and 0x02; a disabled target is hidden and never selected.
     */
    private boolean topEnabled = false;

    private boolean bottomEnabled = false;

    /**
     * Each is either 0 or its single bit, 0x01 for top and 0x02 for bottom, and is passed to
     * onSelect.
     */
    private int topCtrlType = 0;
    private int bottomCtrlType = 0;

    private ObjectAnimator topSlideAnimator;
    private ObjectAnimator bottomSlideAnimator;
    private ObjectAnimator iconScaleAnimator;
    /**
     * Makes show run the slide-in and grow animations once per showing; resetViews clears it.
     */
    private boolean slidingIn = false;

    /**
     * show only checks this for null, so a non-null value lets the icon appear even when no target
     * is enabled.
     */
    private String iconUrl = null;
    private Context context;
    private String rendererFriendlyName = null;



    /**
     * Builds a new Handler on the main looper on each call, so the downloader thread in setIconUrl
     * can update views, which must happen on the UI thread.
     */
    private void postToMainThread(final Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public SwipeAndShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initViews(context);
    }

    /**
     * Activation may come before or during a drag: if a drag is already in progress the overlay
     * appears at once, otherwise the next position update shows it.
     */
    public void activate()
    {
        // 有効にして、必要ならモーダル表示
        shown = true;
        if (dragging) {
            show();
        }
    }

    /**
     * onHide fires only when the overlay was visible, so repeated resets notify once. Clearing
     * slidingIn makes the next show replay the slide-in animations.
     */
    public void resetViews()
    {
        if (getVisibility() == View.VISIBLE)
        {
            if (eventListener != null)
            {
                eventListener.onHide();
            }
        }

        setVisibility(View.INVISIBLE);
        topLabel.setVisibility(View.INVISIBLE);
        bottomLabel.setVisibility(View.INVISIBLE);
        iconContainer.setVisibility(View.INVISIBLE);
        slidingIn = false;
    }

    /**
     * The two-argument inflate attaches the layout to this view itself; every other method uses
     * the references looked up here, so this must run first.
     */
    public void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.swipe_and_share_view,(ViewGroup)this);
        topLabel = ((TextView)findViewById(R.id.swipe_area_top));
        bottomLabel = ((TextView)findViewById(R.id.swipe_area_bottom));
        iconContainer = ((LinearLayout)findViewById(R.id.swipe_icon));
        iconImage = (ImageView)findViewById(R.id.swipe_icon_img);
        topIcon = (ImageView)findViewById(R.id.swipe_icon_top);
        bottomIcon = (ImageView)findViewById(R.id.swipe_icon_btm);
        shown = false;
        extraParam = null;

        // The bundled icon serves both as the fallback image and as the source of the fixed icon
        // size.
        defaultIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.swipe_icon);
        iconWidth = defaultIconBitmap.getWidth();
        iconHeight = defaultIconBitmap.getHeight();

            rendererFriendlyName = null;

        // Starts hidden; at construction no listener is set yet, so no onHide is sent.
        resetViews();
    }


    public boolean isActive()
    {
        return shown;
    }

    /**
     * x and y are in this view's coordinates. Example: with a 120x120 container, a touch at (400,
     * 900) puts the icon corner at (340, 840).
     */
    public void updateDragPosition(int x, int y)
    {
        int newIconRelativeX = x - iconContainer.getMeasuredWidth()/2;
        int newIconRelativeY = y - iconContainer.getMeasuredHeight()/2;

        // The direction threshold scales with density: at density 3, a vertical change under 30 px
        // counts as standing still.
        float density = ((MOJApplication) context.getApplicationContext()).getScreenDensity();
        dragX = newIconRelativeX;
        dragY = newIconRelativeY;

        // ドラッグ中なら前回位置との差で移動方向を判定する
        if(moved) {
            if((Math.abs(prevY - dragY) < 10 * density)) {
                // 閾値内の移動量は「止まっている」とみなす
                movingDown = false;
                movingUp = false;
            } else if(prevY < dragY) {
                movingDown = true;
                movingUp = false;
                // The anchor is the position before this step, so it trails the current point by
                // one significant move.
                anchorX = prevX;
                anchorY = prevY;
            } else if(prevY > dragY) {
                movingUp = true;
                movingDown = false;
                anchorX = prevX;
                anchorY = prevY;
            }
        }
        // Updated on every call, including ACTION_DOWN, where moved is false and no direction is
        // judged, so the first point only seeds the comparison.
        prevX = dragX;
        prevY = dragY;

        // 有効ならアイコンを表示する
        dragging = true;
        // dragging is set on every update so that activate called mid-drag shows at once. While
        // shown, show runs on each move, which re-lays out the icon and calls onShow every time.
        if (shown) {
            show();
        }

        Rect localRect = new Rect();
        // getHitRect gives the label's bounds in its parent's coordinates, and the test uses the
        // finger point x, y rather than the icon corner.
        topLabel.getHitRect(localRect);

        // Entering a label gives it the focus background and yellow text; leaving restores the
        // normal background and white text.
        if (localRect.contains(x,y))
        {
            topHit = true;
            topLabel.setBackgroundResource(R.drawable.swipe_area_top_focus);
            topLabel.setTextColor(Color.YELLOW);
        }
        else
        {
            topHit = false;
            topLabel.setBackgroundResource(R.drawable.swipe_area_top);
            topLabel.setTextColor(Color.WHITE);
        }

        bottomLabel.getHitRect(localRect);

        if (localRect.contains(x,y))
        {
            bottomHit = true;
            bottomLabel.setBackgroundResource(R.drawable.swipe_area_bottom_focus);
            bottomLabel.setTextColor(Color.YELLOW);
        }
        else
        {
            bottomHit = false;
            bottomLabel.setBackgroundResource(R.drawable.swipe_area_bottom);
            bottomLabel.setTextColor(Color.WHITE);
        }

    }

    /**
     * The owner must forward its touch events here. Raw screen coordinates minus this view's
     * screen origin give view coordinates; for example, raw (500, 900) with the view at (0, 200)
     * gives (500, 700).
     */
    public boolean onTouch(View view, MotionEvent event)
    {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        int x = ((int) event.getRawX()) - loc[0];
        int y = ((int) event.getRawY()) - loc[1];

        // getAction is compared without masking, so any other value, including multi-pointer
        // actions that carry an index, is consumed and ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            moved = false;
        } else if (event.getAction() == MotionEvent.ACTION_UP){
            moved = false;
            release();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL){
            moved = false;
            dragging = false;
            dismiss();
            return true;
        } else if (event.getAction() != MotionEvent.ACTION_MOVE){
            return true;
        }  else {
            moved = true;
        }
        updateDragPosition(x, y);
        return true;


    }

    /**
     * A hit on an enabled label beats direction, and top beats bottom within each tier. A finger
     * resting inside an enabled label shrinks the icon in place; otherwise a recent move up or
     * down toward an enabled label flies it off that edge; anything else dismisses. Both flight
     * animations are built first, and at most one is started.
     */
    public void release()
    {
        dragging = false;
        // Without activation there is nothing on screen to resolve.
        if (!shown) {
            return;
        }

        PropertyValuesHolder propX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.05f);
        PropertyValuesHolder propY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.05f);

        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(iconContainer, propX, propY);
        scaleAnimator.setDuration(300L);
        scaleAnimator.setInterpolator(new DecelerateInterpolator());
        // The shrink's end listener reports the selection and hides the overlay.
        scaleAnimator.addListener(new CollapseEndListener());


        Rect localRect = new Rect();
        // Half the top label's height is used to place the flight target above the top edge.
        topLabel.getGlobalVisibleRect(localRect);
        int h = localRect.height();

        float xDestination;
        float yDestination;

        int yDrag = anchorY - dragY;
        int xDrag = dragX - anchorX;
        // Keeps the divisor nonzero when the anchor and the current point share a Y value.
        int modifier = 1;
        if(yDrag != 0) {
            modifier = yDrag;
        }

        // The arithmetic is integer and runs left to right. Example: anchor (100, 400), drag (120,
        // 300) and an 80 px top label give yDrag 100, xDrag 20, xDestination 120 + 20*400/100 =
        // 200 and yDestination 0 - 40 - 300 = -340, so the icon moves 80 px right and 340 px up.
        xDestination = dragX + (xDrag * anchorY/modifier);
        yDestination = 0 - h / 2 - dragY;

        // The X delta is taken relative to the current corner, and the Y delta is in absolute
        // pixels from the laid-out position.
        Animation transEndAnim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, xDestination - (float)dragX,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, yDestination);

        // Animationの動作期間を指定する
        transEndAnim.setDuration(200);

        // 開始前にも変換を適用する
        transEndAnim.setFillBefore(true);
        // Fill settings take effect only with fill enabled, so this line is needed for the
        // fill-before setting above to apply.
        transEndAnim.setFillEnabled(true);

        // Animationのリスナーを登録する
        transEndAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // The translation does not move layout bounds, so the container is pinned back to
                // the last drag corner before hiding.
                iconContainer.layout(dragX, dragY, dragX + iconContainer.getMeasuredWidth(), dragY + iconContainer.getMeasuredHeight());
                // resetViews runs before onSelect, so the listener receives onHide first; shown is
                // still true at the check below and is cleared only after the callback.
                resetViews();

                if (shown && eventListener != null)
                {
                    // Top takes precedence over bottom, by hit or by direction, the same order
                    // release uses.
                    if (topEnabled && topHit || (topEnabled && movingUp) )
                    {
                        eventListener.onSelect(0, topCtrlType, extraParam);
                    } else if (bottomEnabled && bottomHit || (bottomEnabled && movingDown)) {
                        eventListener.onSelect(0, bottomCtrlType, extraParam);
                    } else {
                        eventListener.onSelect(1, 0, extraParam);
                    }
                }

                shown = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // フォーカス状態にする
                if (topEnabled && topHit || (topEnabled && movingUp)) {
                    // Lights the top label as the icon starts its flight toward it.
                    topLabel.setBackgroundResource(R.drawable.swipe_area_top_focus);
                    topLabel.setTextColor(Color.YELLOW);
                }
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        Rect btmRect = new Rect();
        bottomLabel.getGlobalVisibleRect(btmRect);
        // Example: on a 1920 px display with the bottom label's top at 1700 on screen, bottomTop =
        // 1920 - 850 = 1070, which is used directly as the Y delta.
        int bottomTop = metrics.heightPixels - (btmRect.top / 2);
        yDestination = bottomTop;


        yDrag = anchorY - dragY;
        xDrag = dragX - anchorX;
        modifier = 1;
        if(yDrag != 0) {
            modifier = yDrag;
        }

        // Example: anchor (100, 300), drag (90, 400) and bottomTop 1070 give yDrag -100, xDrag -10
        // and xDestination 90 + (-10*770)/(-100) = 167, so the X delta dragX - xDestination is
        // -77.
        xDestination = dragX + (xDrag * (bottomTop - anchorY)/modifier);

        Animation transEndAnimBarChart = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, (float)dragX - xDestination,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, yDestination);

        // Animationの動作期間を指定する
        transEndAnimBarChart.setDuration(200);

        // 開始前にも変換を適用する
        transEndAnimBarChart.setFillBefore(true);
        transEndAnimBarChart.setFillEnabled(true);

        // Animationのリスナーを登録する
        transEndAnimBarChart.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                iconContainer.layout(dragX, dragY, dragX + iconContainer.getMeasuredWidth(), dragY + iconContainer.getMeasuredHeight());
                resetViews();

                if (shown && eventListener != null)
                {
                    // This flight is only started for the bottom target, so only bottom is
                    // considered here.
                    if (bottomEnabled && bottomHit || (bottomEnabled && movingDown)) {
                        eventListener.onSelect(0, bottomCtrlType, extraParam);
                    } else {
                        eventListener.onSelect(1, 0, extraParam);
                    }
                }

                shown = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // フォーカス状態にする
                if (bottomEnabled && bottomHit || (bottomEnabled && movingDown)) {
                    bottomLabel.setBackgroundResource(R.drawable.swipe_area_bottom_focus);
                    bottomLabel.setTextColor(Color.YELLOW);
                }

            }
        });



        // ここでアニメーション実行
        if(topEnabled && topHit) {
            //上方向一停止中
            scaleAnimator.start();
        } else if(bottomEnabled && bottomHit) {
            //下方向一停止中
            scaleAnimator.start();
        } else if(topEnabled && movingUp) {
            //上方向に移動中
            if(iconContainer.getAnimation() != null) {
                // A flight already attached to the icon is left to finish; nothing else runs here,
                // and shown stays true until that flight's end callback.
                return;
            }
            iconContainer.startAnimation(transEndAnim);
        } else if(bottomEnabled && movingDown) {
            //下方向に移動中
            if(iconContainer.getAnimation() != null) {
                return;
            }
            iconContainer.startAnimation(transEndAnimBarChart);
        } else {
            // With no hit and no qualifying direction, swipeType 1 is reported through dismiss.
            dismiss();
        }

    }

    /**
     * Unlike the flight listeners, this one reports onSelect before resetViews, so the listener
     * sees the overlay still visible and receives onHide afterwards.
     */
    class CollapseEndListener extends EmptyAnimatorListener
    {
        @Override
        public void onAnimationEnd(Animator paramAnimator)
        {
            if (shown && eventListener != null)
            {
                if (topEnabled && topHit || (topEnabled && movingUp))
                {
                    topLabel.setBackgroundResource(R.drawable.swipe_area_top_focus);
                    topLabel.setTextColor(Color.YELLOW);
                    eventListener.onSelect(0, topCtrlType, extraParam);
                } else if (bottomEnabled && bottomHit || (bottomEnabled && movingDown)) {
                    eventListener.onSelect(0, bottomCtrlType, extraParam);
                } else {
                    eventListener.onSelect(1, 0, extraParam);
                }
            }

            resetViews();
            shown = false;
        }
    }

    /**
     * Called on every drag update while shown. Each label slides in from beyond its own edge by
     * its height while the icon grows from 5% to full size; the listeners below set label
     * visibility when each delayed slide actually starts.
     */
    public void show()
    {
        // With no target enabled and no icon URL set, nothing is shown and onShow is not called.
        if(topCtrlType == 0 && bottomCtrlType == 0 && iconUrl == null) {
            //接続機器の選択肢が不明だとアイコンが表示されない
            return;
        }
        if (!slidingIn) {
            slidingIn = true;
            int h = bottomLabel.getHeight();
            int th = topLabel.getHeight();
            // Slide in
            topSlideAnimator = ObjectAnimator.ofFloat(topLabel, "translationY", new float[]{(float) (-th), (float) (0)});
            topSlideAnimator.setDuration(200L);
            topSlideAnimator.setStartDelay(100L);
            topSlideAnimator.setInterpolator(new DecelerateInterpolator());
            // The label becomes visible only if its target is enabled, checked when the slide
            // starts after its 100 ms delay.
            topSlideAnimator.addListener(new TopLabelListener(this));

            bottomSlideAnimator = ObjectAnimator.ofFloat(bottomLabel, "translationY", new float[]{h, (float) (0)});
            bottomSlideAnimator.setDuration(200L);
            bottomSlideAnimator.setStartDelay(100L);
            bottomSlideAnimator.setInterpolator(new DecelerateInterpolator());
            bottomSlideAnimator.addListener(new BottomLabelListener(this));


            PropertyValuesHolder propX = PropertyValuesHolder.ofFloat("scaleX", 0.05f, 1f);
            PropertyValuesHolder propY = PropertyValuesHolder.ofFloat("scaleY", 0.05f, 1f);

            iconScaleAnimator = ObjectAnimator.ofPropertyValuesHolder(iconContainer, propX, propY);
            iconScaleAnimator.setDuration(300L);
            iconScaleAnimator.setInterpolator(new DecelerateInterpolator());

            bottomSlideAnimator.start();
            topSlideAnimator.start();
            iconScaleAnimator.start();


        }

        // Runs on every call, so a target disabled after the slide-in is hidden on the next
        // update.
        if (topEnabled)
        {
            topIcon.setVisibility(View.VISIBLE);
        }
        else {
            topLabel.setVisibility(View.INVISIBLE);
            topIcon.setVisibility(View.INVISIBLE);
        }

        if (bottomEnabled)
        {
            bottomIcon.setVisibility(View.VISIBLE);
        }
        else {
            bottomLabel.setVisibility(View.INVISIBLE);
            bottomIcon.setVisibility(View.INVISIBLE);
        }
        // Places the icon's top-left corner at the drag position, using its measured size.
        iconContainer.layout(dragX, dragY, dragX + iconContainer.getMeasuredWidth(), dragY + iconContainer.getMeasuredHeight());
        iconContainer.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);

        if (eventListener != null)
        {
            eventListener.onShow();
        }
    }

    /**
     * Re-applies the drag position after each draw; the FrameLayout's own layout pass positions
     * the icon by its layout params, and this call moves it back for the following frames.
     */
    @Override
    public void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        iconContainer.layout(dragX, dragY, dragX + iconContainer.getMeasuredWidth(), dragY + iconContainer.getMeasuredHeight());
    }

    /**
     * The class is static and so holds the view explicitly; EmptyAnimatorListener is an inner
     * class of the view, so its constructor needs an enclosing instance, supplied by
     * param.super().
     */
    static class TopLabelListener extends EmptyAnimatorListener
    {
        final SwipeAndShareView owner;
        TopLabelListener(SwipeAndShareView param)
        {
            param.super();
            owner = param;
        }

        @Override
        public void onAnimationStart(Animator animator)
        {
            owner.topLabel.setVisibility(owner.topEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    static class BottomLabelListener extends EmptyAnimatorListener
    {
        final SwipeAndShareView owner;
        BottomLabelListener(SwipeAndShareView param)
        {
            param.super();
            owner = param;
        }

        @Override
        public void onAnimationStart(Animator animator)
        {
            owner.bottomLabel.setVisibility(owner.bottomEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A no-op AnimatorListener base, so the listeners above override only the callbacks they need.
     */
    public class EmptyAnimatorListener implements Animator.AnimatorListener
    {
        @Override
        public void onAnimationCancel(Animator animator)
        {
        }

        @Override
        public void onAnimationEnd(Animator animator)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animator)
        {
        }

        @Override
        public void onAnimationStart(Animator animator)
        {
        }
    }


    /**
     * The OR of the enabled bits: 0x03 when both targets are enabled, 0 when none is.
     */
    public int getCtrlType()
    {
        return topCtrlType | bottomCtrlType;
    }

    public int getCtrlTypeBottom()
    {
        return bottomCtrlType;
    }

    public int getCtrlTypeTop()
    {
        return topCtrlType;
    }

    public String getRendererFriendlyName(){return rendererFriendlyName;}

    /**
     * Bits 0x01 and 0x02 enable the top and bottom targets, other bits are ignored, and both
     * targets are cleared first, so 0 disables both.
     */
    public void setCtrlType(int ctrlType)
    {
        topEnabled = false;
        bottomEnabled = false;

        topCtrlType = 0;
        bottomCtrlType = 0;

        if ((ctrlType & 0x01) != 0)
        {
            topEnabled = true;
            topCtrlType = 0x01;
            // The friendly name is read here, so setRendererFriendlyName must be called before
            // setCtrlType for the name to appear in the top label.
            if(rendererFriendlyName != null){
                topLabel.setText(String.format(getResources().getString(R.string.playback_renderer_device),rendererFriendlyName));
            }else{
                topLabel.setText(R.string.swipe_and_share);
            }

        }
        if ((ctrlType & 0x02) != 0)
        {
            bottomEnabled = true;
            bottomCtrlType = 0x02;
            bottomLabel.setText(R.string.slide_temp_list);
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setExtraParam(Object extraParam) {
        this.extraParam = extraParam;
    }

    /**
     * Downloads on a new thread and posts every view change to the main thread. A null decode
     * result falls back to the default bitmap, and the image is sized to the default icon's
     * dimensions.
     */
    public void setIconUrl(String s) {
        // Stored before the download, so show accepts the icon even if the download fails.
        iconUrl = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL imageUrl = new URL(iconUrl);
                    InputStream is = imageUrl.openStream();
                    iconBitmap = BitmapFactory.decodeStream(is);

                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            iconImage.setImageBitmap(iconBitmap != null ? iconBitmap : defaultIconBitmap);
                            ViewGroup.LayoutParams params = iconImage.getLayoutParams();
                            params.width = iconWidth;
                            params.height = iconHeight;
                            iconImage.setLayoutParams(params);
                        }
                    });
                    is.close();
                }
                catch(Exception e) {
                    // どんなエラーでもデフォルトアイコンにする
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception, including one from a null or malformed URL, leaves
                            // the default icon in place; the layout size is not reset on this
                            // path.
                            iconImage.setImageBitmap(defaultIconBitmap);
                        }
                    });
                }

            }
        }).start();
    }

    public void setRendererFriendlyName(String rendererFriendlyName) {
        this.rendererFriendlyName = rendererFriendlyName;
    }

    /**
     * Ends an activated gesture with no target: it hides the overlay, which sends onHide if it was
     * visible, then reports swipeType 1 with ctrl type 0.
     */
    public void dismiss()
    {
        if (!shown)
        {
            return;
        }

        shown = false;
        resetViews();
        if (eventListener != null)
        {
            eventListener.onSelect(1, 0, extraParam);
        }

    }

}
