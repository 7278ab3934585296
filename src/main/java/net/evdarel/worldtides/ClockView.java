package net.evdarel.worldtides;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Draws a round clock face with 60 tick marks, an hour hand, a minute hand and two centred labels,
 * for the time last passed to setTime.
 */
public class ClockView extends View {

    private Paint _paintClockFace;
    private Paint _paintClockText;
    private Paint _paintResetText;
    private Paint _paintTicks;
    private Paint _paintHandFill;
    private Paint _paintHandStroke;
    private float _secondsOffset;
    private Rect rect;
    private Path path;
    private RectF rectF;

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Clears the will-not-draw flag so the framework always calls onDraw for this view.
        setWillNotDraw(false);

        // Determine the device density.
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float density = metrics.density;

        // Setup the paint used for the clock background.
        _paintClockFace = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintClockFace.setColor(Color.parseColor("#6296BB"));

        // Setup the paint used for the app name text in the center of the clock.
        _paintClockText = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintClockText.setColor(Color.parseColor("#7EC0F0"));
        Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        _paintClockText.setTypeface(font);

        // Setup the paint used for the "Reset" text in the center of the clock.
        _paintResetText = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintResetText.setColor(Color.parseColor("#86ccff"));

        // Setup the paint used for the 60 tick marks on the clock.
        _paintTicks = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintTicks.setColor(Color.WHITE);
        // Alpha is 0.7 of full opacity: (int)178.5 gives 178.
        _paintTicks.setAlpha((int)(0.7f * 255));

        // Stroke width is 0.75 dp in pixels, e.g. 1.5 px at density 2.0. Both the tick marks and
        // the hand outlines use it.
        float thickness = 0.75f * density;
        _paintTicks.setStrokeWidth(thickness);

        // Setup the paint used for the clock hands.
        _paintHandFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintHandFill.setColor(Color.parseColor("#304A69"));
        _paintHandFill.setStyle(Paint.Style.FILL);

        _paintHandStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintHandStroke.setColor(Color.parseColor("#000019"));
        _paintHandStroke.setStyle(Paint.Style.STROKE);
        _paintHandStroke.setStrokeWidth(thickness);

        // Create the other objects used in onDraw
        rect = new Rect();
        path = new Path();
        rectF = new RectF();
    }

    // Sets the time to be displayed on the clock.
    public void setTime(float secondsOffset) {
        // Only the value is stored here; nothing in this method triggers a redraw.
        _secondsOffset = secondsOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Convert the time value into an offset for position on the clock.
        int intSeconds = (int)_secondsOffset;
        // Fractional seconds are dropped. The minute hand turns once per 3600 s and the hour hand
        // once per 43200 s (12 h). For example, 5400 s gives 0.5 of an hour (180°) and 0.125 of
        // the half day (45°). A negative offset keeps its sign under %, so the angle is negative
        // but points the same way.
        float partialHour = (float)(intSeconds % 3600) / 3600.0f;
        float partialDay = (float)(intSeconds % 43200) / 43200.0f;
        float minuteOffset = partialHour * 360.0f;
        float hourOffset = partialDay * 360.0f;

        String str;

        // Compute the basic clock measurements.
        float clockCenterX = getWidth() / 2;
        float clockCenterY = getHeight() / 2;
        float clockRadius = Math.min(getWidth(), getHeight()) / 2;

        // Draw the background of the clock.
        canvas.drawCircle(clockCenterX, clockCenterY, clockRadius, _paintClockFace);

        // Determine and set the text size for the primary and reset text.
        _paintClockText.setTextSize(clockRadius / 5.0f);
        _paintResetText.setTextSize(clockRadius / 5.0f);

        // Measure and draw the primary text.
        str = getResources().getString(R.string.app_name_short);
        _paintClockText.getTextBounds(str, 0, str.length(), rect);
        // The text is centred horizontally. Its baseline sits a third of the radius above the
        // centre, moved down by half the text height.
        float textPositionX = clockCenterX - rect.width() / 2;
        float textPositionY = clockCenterY - clockRadius / 3 + rect.height() / 2;
        canvas.drawText(str, textPositionX, textPositionY, _paintClockText);

        // Measure and draw the reset text.
        str = getResources().getString(R.string.reset);
        _paintResetText.getTextBounds(str, 0, str.length(), rect);
        textPositionX = clockCenterX - rect.width() / 2;
        textPositionY = clockCenterY + clockRadius / 2 + rect.height() / 2;
        canvas.drawText(str, textPositionX, textPositionY, _paintResetText);

        // Compute the locations of the tick marks around the clock.
        float radius1 = 0.8181f * clockRadius;
        float radius2 = 0.8636f * clockRadius;
        float radius3 = 0.9242f * clockRadius;
        float radius4 = 0.9848f * clockRadius;

        // Set the locations of each of the tick marks.
        for (int tick=0; tick<60; ++tick) {
            // Each tick is 6° apart. Angle 0 points along +x (3 o'clock), and angles grow
            // clockwise because the y axis points down.
            float angle = (float) (2 * Math.PI * tick) / 60.0f;
            float radius;
            if (tick % 15 == 0) {
                radius = radius1;
            } else if (tick % 5 == 0) {
                radius = radius2;
            } else {
                radius = radius3;
            }
            float tickMarkStartX = clockCenterX + radius * (float) Math.cos(angle);
            float tickMarkStartY = clockCenterY + radius * (float) Math.sin(angle);
            float tickMarkFinishX = clockCenterX + radius4 * (float) Math.cos(angle);
            float tickMarkFinishY = clockCenterY + radius4 * (float) Math.sin(angle);
            canvas.drawLine(tickMarkStartX, tickMarkStartY, tickMarkFinishX, tickMarkFinishY, _paintTicks);
        }

        // Draw the hour hand, rotated about the clock center to its position.

        canvas.save();
        canvas.translate(clockCenterX, clockCenterY);
        // The hand paths are built pointing along +x. Subtracting 90° makes an offset of 0 point
        // at 12 o'clock.
        canvas.rotate(hourOffset - 90.0f);

        float hourHandLength = clockRadius * 0.6666f;
        float hourHandWidth = clockRadius * 0.1515f;
        float hourHandNotch = clockRadius * 0.0606f;

        // The path object is shared between both hands, so it has to be reset before each one.
        path.reset();
        // The hand tapers from full width at the centre to half width at the notch, then comes to
        // a point at the tip.
        path.moveTo(0, hourHandWidth / 2);
        path.lineTo(hourHandLength - hourHandNotch, hourHandWidth / 4);
        path.lineTo(hourHandLength, 0);
        path.lineTo(hourHandLength - hourHandNotch, -hourHandWidth / 4);
        path.lineTo(0, -hourHandWidth / 2);
        path.close();

        // Fill first, then stroke, so the outline stays on top of the fill.
        canvas.drawPath(path, _paintHandFill);
        canvas.drawPath(path, _paintHandStroke);

        canvas.restore();

        // Draw the minute hand, with a rounded base, rotated to its position on the clock.

        canvas.save();
        canvas.translate(clockCenterX, clockCenterY);
        canvas.rotate(minuteOffset - 90.0f);

        float minuteHandRadius = clockRadius * 0.909f;
        float minuteHandWidth = clockRadius * 0.1515f;
        float minuteHandNotch = clockRadius * 0.0606f;

        float left = -minuteHandWidth / 2;
        float top = -minuteHandWidth / 2;
        float right = minuteHandWidth / 2;
        float bottom = minuteHandWidth / 2;
        rectF.set(left, top, right, bottom);

        path.reset();
        // The rect is centred on the origin, so this half circle runs from (0, w/2) round the left
        // side to (0, -w/2). Because the path is empty, it starts there without a connecting line.
        path.arcTo(rectF, 90, 180);
        path.lineTo(minuteHandRadius - minuteHandNotch, -minuteHandWidth / 4);
        path.lineTo(minuteHandRadius, 0);
        path.lineTo(minuteHandRadius - minuteHandNotch, minuteHandWidth / 4);
        path.lineTo(0, minuteHandWidth / 2);
        path.close();

        canvas.drawPath(path, _paintHandFill);
        canvas.drawPath(path, _paintHandStroke);

        canvas.restore();
    }
}
