/*
 * A floating action button that can be dragged around the screen and opens the phone dialer when
 * tapped. init reads the screen width and height, status bar height and virtual bar height once
 * from ScreenUtils, and sets the phone_call drawable as the background. onTouchEvent keeps raw
 * coordinates between events. Moves past a small threshold drag the button within limits, a
 * release after a drag slides it to the nearer side edge, and a short press with no drag dials the
 * number given to setPhoneNum.
 */
package com.valrovan.damingecg.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.data.ScreenUtils;

public class DragFloatActionButton extends FloatingActionButton {
    private int screenWidthHalf;// 屏幕宽度的一半
    private int screenHeight;
    private int statusHeight;
    private int screenWidth;
    private int virtualHeight;
    /**
     * Raw screen coordinates of the last applied move; each new move is measured from them.
     */
    private int lastX, lastY;
    private String mPhoneNum;
    public DragFloatActionButton(Context context) {
        super(context);
        init();
    }

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragFloatActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        screenWidth = ScreenUtils.getScreenWidth(this.getContext());
        screenWidthHalf = screenWidth / 2;
        screenHeight = ScreenUtils.getScreenHeight(this.getContext());
        statusHeight = ScreenUtils.getStatusHeight(this.getContext());
        virtualHeight = ScreenUtils.getVirtualBarHeigh(this.getContext());
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.phone_call);
        drawable.setBounds(0,0,60,60);
        setBackground(drawable);
        setBackgroundResource(R.drawable.phone_call);
    }

    /**
     * Set on ACTION_DOWN and ACTION_UP to tell a tap from a long press.
     */
    private long startTime = 0, endTime = 0;

    private boolean isDrag = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        float y;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startTime = System.currentTimeMillis();
                isDrag = false;
                // Keeps parent views from taking over the gesture while the button is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = rawX;
                lastY = rawY;
                Log.e("down---->", "getX=" + getX() + "；screenWidthHalf=" + screenWidthHalf);
                // Returning true on down is what makes this view receive the later MOVE and UP
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                int ddx = rawX - lastX;
                int ddy = rawY - lastY;
                int dDistance = (int) Math.sqrt((ddx) * (ddx) + (ddy) * (ddy));
                Log.e("distance---->", dDistance + "");
                // Moves under 3 px are treated as jitter and leave isDrag as it was. lastX and lastY
                // are not updated, so small moves add up until they pass the threshold.
                if (dDistance < 3) {
                    break;
                }
                isDrag = true;
                // The button follows the finger's raw delta and is clamped to the screen width;
                // e.g. a 1080 px screen and a 150 px button allow x from 0 to 930.
                float x = getX() + ddx;
                y = getY() + ddy;
                if (x < 0) {
                    x = 0;
                } else if (x > screenWidth - getWidth()) {
                    x = screenWidth - getWidth();
                }
                if (y < 0) {
                    y = 0;
                }
                // The lower limit keeps the status bar height plus a further 180 px clear at the
                // bottom of the screen.
                if (y > screenHeight - statusHeight - getHeight() - 180) {
                    y = screenHeight - statusHeight - getHeight() - 180;
                }
                setX(x);
                setY(y);

                lastX = rawX;
                lastY = rawY;
                Log.e("move---->", "getX=" + getX() + "；screenWidthHalf=" + screenWidthHalf + " " + isDrag
                        + "  statusHeight=" + statusHeight + " virtualHeight" + virtualHeight + " screenHeight"+screenHeight + "  getHeight="+getHeight() + " y"+y);
                break;
            case MotionEvent.ACTION_UP:
                if (isDrag) {
                    setPressed(false);
                    Log.e("ACTION_UP---->", "getX=" + getX() + "；screenWidthHalf=" + screenWidthHalf);
                    // The side is chosen by where the finger lifted, not by the button's centre:
                    // at or right of half the width it slides to x = screenWidth - getWidth(),
                    // otherwise to x = 0, both over 500 ms.
                    if (rawX >= screenWidthHalf) {
                       animate().setInterpolator(new DecelerateInterpolator())
                               .setDuration(500)
                               .xBy(screenWidth - getWidth() - getX())
                               .start();

                    } else {
                        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "x", this.getX(), 0);
                        oa.setInterpolator(new DecelerateInterpolator());
                        oa.setDuration(500);
                        oa.start();
                    }
                }
                // A press that did not move the button and ended before a long press dials; a drag
                // or a long press never dials.
                endTime = System.currentTimeMillis();
                if (isDrag || endTime - startTime > ViewConfiguration.getLongPressTimeout()) {
                    isDrag = true;
                } else {
                    isDrag = false;
                    this.diallPhone(mPhoneNum);
                }
                Log.e("up---->", isDrag+"");
                break;
            default:
                break;
        }
        // A tap ends with false, while a drag or long press ends with true; a move under the
        // threshold returns whatever isDrag already holds.
        return isDrag;
    }

    /**
     * The number is only read when a tap dials, so it must be set before then.
     */
    public void setPhoneNum(String phoneNum) {
        this.mPhoneNum = phoneNum;
    }

    public void diallPhone(String phoneNum)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; a null number is
        // concatenated as the text "null".
        intent.setData(Uri.parse("tel:" + phoneNum));
        Log.e("", "diallPhone: "+phoneNum );
        getContext().startActivity(intent);
    }
}
