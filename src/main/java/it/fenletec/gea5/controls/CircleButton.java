/*
 * Gives a round button its look: init, run by every constructor, sets a background that switches
 * oval colour while pressed, and onDraw writes the content description centred when no image is
 * set.
 */
package it.fenletec.gea5.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Round image button: a solid circle, darker while pressed. Without an image it writes its content
 * description in the middle, so it never shows blank.
 */
public class CircleButton extends AppCompatImageButton {

    private static final int COLOR_NORMAL = Color.rgb(0x19, 0x76, 0xD2);
    private static final int COLOR_PRESSED = Color.rgb(0x0D, 0x47, 0xA1);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context) {
        super(context);
        init();
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        StateListDrawable background = new StateListDrawable();
        // The pressed state must be added before the empty state set, which matches every state;
        // added after it, the pressed colour would never show.
        background.addState(new int[]{android.R.attr.state_pressed}, circle(COLOR_PRESSED));
        background.addState(new int[]{}, circle(COLOR_NORMAL));
        setBackground(background);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14 scaled pixels, so the label follows the user's font size; a scaledDensity of 2 gives
        // 28 px.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = getContentDescription();
        if (getDrawable() == null && label != null && label.length() > 0) {
            // Centres the text vertically around its baseline; with ascent -12, descent 4 and
            // height 100, y = 50 - (-8)/2 = 54.
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(label.toString(), getWidth() / 2f, y, textPaint);
        }
    }
}
