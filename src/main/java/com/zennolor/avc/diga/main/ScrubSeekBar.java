/*
 * A SeekBar that moves the thumb by the finger's horizontal movement instead of jumping under the
 * finger, and slows that movement once the finger strays vertically far from the bar. Touch
 * handling sends start, change and stop callbacks to the single listener stored by
 * setOnSeekBarChangeListener. That listener must be set before any touch arrives, because it is
 * called without a null check.
 */
package com.zennolor.avc.diga.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ScrubSeekBar extends SeekBar {

    /**
     * Kept only here. The override does not pass it on to SeekBar, so the base class never calls
     * it.
     */
    private OnSeekBarChangeListener onSeekListener;

    int lastTouchX = 0;
    /**
     * Float position carried between move events, so fractional steps add up even though
     * setProgress takes an int.
     */
    float scrubProgress = 0;
    float scrubFactor = 1.75f;

    public ScrubSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!isEnabled()) return false;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Seeds the position from where the finger lands without moving the thumb: width
                // 1000, max 100 and x 250 give 25.
                scrubProgress = motionEvent.getX() / getWidth() * getMax();
                lastTouchX = (int) motionEvent.getX();
                onSeekListener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(motionEvent);
                float newProgress = scrubProgress;
                int velocityX = (int) motionEvent.getX() - lastTouchX;
                // y is negative while the finger is between one bar height above the top and three
                // heights below it, that is, while |Y − H| < 2H. In that band movement maps one to
                // one, so a full-width drag covers max.
                int y = Math.abs((int) motionEvent.getY() - getHeight()) - (getHeight() * 2);
                float scrubRate = 0;
                if (y < 0) {
                    scrubRate = ((float) velocityX / (float) getWidth());
                } else {
                    // The farther the finger moves away from the bar, the finer the scrubbing
                    scrubRate = (float) (getWidth() - y) / (float) (getWidth() * scrubFactor);
                    // Example: width 1000, height 50 and a finger at y 200 give y = 50. The rate
                    // is then (950/1750)² ≈ 0.29, so a 100-pixel drag moves about 2.9 on a max of
                    // 100 instead of 10.
                    scrubRate = (float) Math.pow(scrubRate, 2.0);
                    if (scrubRate <= 0) {
                        scrubRate = 0;
                    }
                    scrubRate *= (float) velocityX / (float) getWidth();
                }

                newProgress += scrubRate * getMax();

                // The value is clamped to 0..max before being stored, so scrubProgress never
                // leaves the bar's range.
                if (newProgress < 0) {
                    newProgress = 0;
                } else if (newProgress > getMax()) {
                    newProgress = getMax();
                }
                setProgress((int) newProgress);
                scrubProgress = newProgress;
                lastTouchX = (int) motionEvent.getX();
                onSeekListener.onProgressChanged(this, (int) newProgress, true);
                break;
            // A cancel clears the pressed state but sends no onStopTrackingTouch.
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(motionEvent);
                setPressed(false);
                setSelected(false);
                return true;
            // The base class does not see the up event; only the listener is told that tracking
            // stopped.
            case MotionEvent.ACTION_UP:
                onSeekListener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                return true;
            default:
                return true;
        }
        // Reached only after down and move events, which keeps the bar pressed while the finger
        // stays on it.
        setPressed(true);
        setSelected(true);
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        this.onSeekListener = onSeekBarChangeListener;
    }

}
