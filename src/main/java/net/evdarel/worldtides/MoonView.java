/*
 * Draws the moon drawable and covers part of it with a translucent black shape to show a phase
 * between 0 and 1. onDraw loads the drawable on every draw and passes it to the static drawMoon,
 * along with the view size and the public phase field, which callers set before redrawing. Phase 0
 * and 1 leave the image uncovered, while 0.5 covers it fully. The shadow grows from the right edge
 * during the first half and withdraws toward the left during the second.
 */
package net.evdarel.worldtides;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MoonView extends View {
	/** The phase of the moon in a range between 0 and 1. */
	public float phase = 0;

	public MoonView (Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw (canvas);
		float width = getWidth();
		float height = getHeight();
		Resources resourceManager = this.getResources ();
		Drawable moonImage = resourceManager.getDrawable (R.drawable.moon);

		drawMoon (canvas, moonImage, width, height, phase);
	}  // onDraw ()

	public static void drawMoon (Canvas canvas, Drawable moonImage, float width, float height, float phase) {
		Paint paint = new Paint (0xff000000);
		paint.setStyle (Paint.Style.FILL);
		paint.setAlpha (178);

		Path path = new Path ();

		// Draw the moon
		float px = width / 2.0f;
		float py = height / 2.0f;

		// In a view taller than wide, the moon becomes a width-sized disc at the bottom: 100 x 300
		// gives centre 50, 250 and radius 50.
		if (height > width) {
			py = height - px;
			height = width;
		}

		float radius = Math.min (width, height / 2);
		moonImage.setBounds ((int) (px - radius), (int) (py - radius),
				(int) (px + radius), (int) (py + radius));
		moonImage.draw (canvas);

		// Draw shadow
		float dX;
		float x;
		float y;
		final double delta = Math.PI / 100;
		final double limbDelta = Math.PI / 30;

		// The shadow is bounded by the terminator and one limb of the disc. The terminator is a
		// half-ellipse from bottom to top whose horizontal half-width is radius * cos(dX). At
		// phase 0.25, cos is 0, so the terminator is the vertical diameter and the right half is
		// shaded.
		if (phase <= 0.5) {
			// Terminator
			dX = phase * 2.0f * (float) Math.PI;

			for (float i = 0; i < Math.PI; i = (float) (i + delta)) {
				x = (float) (radius * Math.sin (i) * Math.cos (dX));
				y = (float) (radius * Math.cos (i));

				float px2 = px + x;
				float py2 = py + y;

				if (i == 0) {
					path.moveTo (px2, py2);
				}
				else {
					path.lineTo (px2, py2);
				}
			}

			// Right limb
			for (float i = (float) (-Math.PI / 2); i < Math.PI / 2; i = (float) (i + limbDelta)) {
				x = (float) (radius * Math.cos (i));
				y = (float) (radius * Math.sin (i));
				path.lineTo (px + x, py + y);
			}

		}
		else {
			// Terminator
			dX = (float) ((phase - 0.5) * 2.0 * Math.PI);

			for (float i = 0; i < Math.PI; i = (float) (i + delta)) {
				x = (float) (radius * Math.sin (i) * Math.cos (dX));
				y = (float) (radius * Math.cos (i));

				float px2 = px + x;
				float py2 = py + y;

				if (i == 0) {
					path.moveTo (px2, py2);
				}
				else {
					path.lineTo (px2, py2);
				}
			}

			// Left limb
			for (float i = (float) (-Math.PI / 2); i < Math.PI / 2; i = (float) (i + limbDelta)) {
				x = (float) (-radius * Math.cos (i));
				y = (float) (radius * Math.sin (i));
				path.lineTo (px + x, py + y);
			}
		}

		// Closing joins the last limb point back to the bottom of the terminator.
		path.close ();
		canvas.drawPath (path, paint);
	}  // drawMoon ()

}  // MoonView
