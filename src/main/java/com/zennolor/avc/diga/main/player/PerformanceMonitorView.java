/*
 * Draws a text overlay of streaming counters taken from a DmpDebugInfo, and nothing at all while
 * that object is null. Each draw compares the total and player read sizes with the values seen on
 * the previous draw and stamps the time when either one moves. From those stamps it reports how
 * many whole seconds each counter has been idle. It also turns three current/max pairs into
 * percentages and writes six lines onto a translucent white box.
 */
package com.zennolor.avc.diga.main.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zennolor.avc.diga.main.dlna.dmp.DmpDebugInfo;

import java.util.Date;

import app.ui.AppUtils;

public class PerformanceMonitorView extends View {
    private DmpDebugInfo debugInfo = null;
    /**
     * Null until a change in the player read size is first seen, and while null the reported wait
     * stays 0.
     */
    private Date lastPlayerChangeTime = null;
    private int lastPlayerTotalReadSize = 0;
    private Date lastTotalChangeTime = null;
    private int lastTotalReadSize = 0;
    private int playedPosition = 0;
    /**
     * Added to the debug player read position before it is formatted and compared with
     * playedPosition.
     */
    private int readOffset = 0;

    public PerformanceMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.debugInfo != null) {
            // Line height derived from a 40px scaled font size
            int lineHeight = (int) ((int) (Resources.getSystem().getDisplayMetrics().scaledDensity * 40.0f)
                    / getResources().getDisplayMetrics().density + 0.5f);
            // The line height above is the 40 px text size scaled by the system scaledDensity,
            // truncated, divided by this view's density and rounded, e.g. 3.0 and 3.0 give 120 / 3
            // + 0.5 = 40. One curDate is shared by both change checks and both wait sums so they
            // agree.
            Date curDate = new Date();
            // The stamp moves only when the counter differs from the previous draw, so the wait
            // counts time since the value last changed, sampled only when the view is redrawn.
            if (this.lastTotalReadSize != this.debugInfo.mTotalReadSize) {
                this.lastTotalChangeTime = curDate;
                this.lastTotalReadSize = this.debugInfo.mTotalReadSize;
            }
            if (this.lastPlayerTotalReadSize != this.debugInfo.mPlayerTotalReadSize) {
                this.lastPlayerChangeTime = curDate;
                this.lastPlayerTotalReadSize = this.debugInfo.mPlayerTotalReadSize;
            }
            long totalWaitSec = 0;
            if (this.lastTotalChangeTime != null) {
                // Integer division truncates, so 2999 ms of no change shows as 2 sec.
                totalWaitSec = (curDate.getTime() - this.lastTotalChangeTime.getTime()) / 1000;
            }
            int ringNumUsage = 0;
            // A zero maximum leaves usage at 0 instead of dividing by zero; otherwise e.g. 30 of
            // 64 buffers gives 3000 / 64 = 46 percent.
            if (this.debugInfo.mMaxRingBufferNum != 0) {
                ringNumUsage = (this.debugInfo.mCurRingBufferNum * 100) / this.debugInfo.mMaxRingBufferNum;
            }
            int ringSizeUsage = 0;
            if (this.debugInfo.mMaxRingBufferSize != 0) {
                ringSizeUsage = (this.debugInfo.mCurRingBufferSize * 100) / this.debugInfo.mMaxRingBufferSize;
            }
            int hlsUsage = 0;
            if (this.debugInfo.mMaxHlsFileNum != 0) {
                hlsUsage = (this.debugInfo.mCurHlsFileNum * 100) / this.debugInfo.mMaxHlsFileNum;
            }
            long playerWaitSec = 0;
            if (this.lastPlayerChangeTime != null) {
                playerWaitSec = (curDate.getTime() - this.lastPlayerChangeTime.getTime()) / 1000;
            }
            super.onDraw(canvas);
            Paint p = new Paint();
            p.setColor(Color.argb(224, 255, 255, 255));
            // The box is 1200 px wide and seven line heights tall, enough for the six text rows
            // plus room below the last baseline.
            canvas.drawRect(0.0f, 0.0f, 1200.0f, (float) (lineHeight * 7), p);
            p.setTextSize(40.0f);
            // -16777216 is 0xFF000000, opaque black, for the text over the white box.
            p.setColor(-16777216);
            p.setAntiAlias(true);
            // Example: read position 60000 with offset 5000 gives 65000 ms, and with 60000 ms
            // played the Remain field prints 5000.
            int playerReadPosition = this.debugInfo.mPlayerReadPosition + this.readOffset;
            String playerReadTime = AppUtils.formatDurationMillis(playerReadPosition);
            String playedTime = AppUtils.formatDurationMillis(this.playedPosition);
            // drawText takes the baseline as y, so row n sits at lineHeight * n and the first row
            // starts at lineHeight rather than 0.
            canvas.drawText(String.format("TotalReadSize: %d [byte] (%d sec wait)", new Object[]{Integer.valueOf(this.debugInfo.mTotalReadSize), Long.valueOf(totalWaitSec)}), 0.0f, (float) lineHeight, p);
            canvas.drawText(String.format("RingBufferNum: %03d/%03d  (%d %% used)", new Object[]{Integer.valueOf(this.debugInfo.mCurRingBufferNum), Integer.valueOf(this.debugInfo.mMaxRingBufferNum), Integer.valueOf(ringNumUsage)}), 0.0f, (float) (lineHeight * 2), p);
            canvas.drawText(String.format("RingBufferSize: %08d/%08d (%d %% used)", new Object[]{Integer.valueOf(this.debugInfo.mCurRingBufferSize), Integer.valueOf(this.debugInfo.mMaxRingBufferSize), Integer.valueOf(ringSizeUsage)}), 0.0f, (float) (lineHeight * 3), p);
            canvas.drawText(String.format("HLSFileNum: %02d/%02d (%d %% used)", new Object[]{Integer.valueOf(this.debugInfo.mCurHlsFileNum), Integer.valueOf(this.debugInfo.mMaxHlsFileNum), Integer.valueOf(hlsUsage)}), 0.0f, (float) (lineHeight * 4), p);
            canvas.drawText(String.format("PlayerTotalReadSize: %d [byte] (%d sec wait)", new Object[]{Integer.valueOf(this.debugInfo.mPlayerTotalReadSize), Long.valueOf(playerWaitSec)}), 0.0f, (float) (lineHeight * 5), p);
            canvas.drawText(String.format("Player Read: %s Played: %s Remain : %d [msec]", new Object[]{playerReadTime, playedTime, Integer.valueOf(playerReadPosition - this.playedPosition)}), 0.0f, (float) (lineHeight * 6), p);
        }
    }
}
