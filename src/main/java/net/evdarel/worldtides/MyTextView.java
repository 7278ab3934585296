/*
 * Text view that paints its text itself, centred, and shrinks the font in proportion when the text
 * is wider than the view. init enables drawing. onDraw replaces the normal text rendering without
 * calling super, using the current text colour and size.
 */
package net.evdarel.worldtides;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MyTextView extends AppCompatTextView {
	Paint paint;
	Rect rect;

	public MyTextView (Context context) {
		super (context);
		init();
	}

	public MyTextView (Context context, AttributeSet attrs) {
		super (context, attrs);
		init();
	}

	public MyTextView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		init();
	}

	public void init () {
		// Without this, onDraw may be skipped for this view.
		setWillNotDraw (false);
		rect = new Rect();
		paint = new Paint (Paint.ANTI_ALIAS_FLAG);
	} // init ()

	@Override
	protected void onDraw (Canvas canvas) {
		String text = getText ().toString ();
		float width = getWidth ();
		float height = getHeight ();
		paint.setColor (getCurrentTextColor ());
		float textSize = getTextSize ();
		paint.setTextSize (textSize);
		paint.getTextBounds (text, 0, text.length (), rect);

		// Shrink the text so that it fits into the view's width
		if (rect.width () > width) {
			// Scale the size by the width ratio: text measuring 200 px in a 150 px view gives a
			// factor of 0.75, so size 40 becomes 30.
			float factor = width / rect.width ();
			textSize *= factor;
		}

		paint.setTextSize (textSize);
		paint.getTextBounds (text, 0, text.length (), rect);
		// Measure again at the final size, then centre the bounds horizontally and set the
		// baseline so the measured height is centred vertically.
		canvas.drawText (text, (width - rect.width ()) / 2, height - (height - rect.height ()) / 2, paint);
	} // onDraw ()
} // MyTextView
