/*
 * Stand-in for the third-party battery meter view, which no registry here serves: a battery
 * outline filled to the charge level, green on battery and amber while charging.
 */
package eo.view.batterymeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryMeterView extends View
{
    Integer mChargeLevel;
    boolean mCharging;
    Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Layout attributes are ignored here, unlike the library's view, which reads level, charging
     * state and colours from them.
     */
    public BatteryMeterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setColor(Color.DKGRAY);
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    public void setChargeLevel(Integer level)
    {
        mChargeLevel = level;
        invalidate();
    }

    public void setCharging(boolean charging)
    {
        mCharging = charging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float width = getWidth();
        float height = getHeight();
        float stroke = Math.max(2, width / 16);
        float cap = height / 10;
        mOutlinePaint.setStrokeWidth(stroke);
        canvas.drawRect(width / 3, stroke / 2, width * 2 / 3, cap, mOutlinePaint);
        canvas.drawRect(stroke / 2, cap, width - stroke / 2, height - stroke / 2, mOutlinePaint);

        // Null draws empty here; the library shows an unknown state.
        int level = mChargeLevel == null ? 0 : Math.max(0, Math.min(100, mChargeLevel));
        float inner = height - cap - 2 * stroke;
        mFillPaint.setColor(mCharging ? Color.rgb(255, 160, 0) : Color.rgb(67, 160, 71));
        canvas.drawRect(stroke, height - stroke - inner * level / 100, width - stroke, height - stroke, mFillPaint);
    }
}
