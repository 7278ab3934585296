/*
 * Renders a multi-day tide chart into a new bitmap. draw() sizes the margins, scans the levels to
 * pick a rounded vertical range, and stores the scale factors in fields. It then paints the filled
 * tide curve, the grids, the hour and date labels, the high/low labels and a sun/moon strip. getY,
 * getXOffset, getSecondsOffset and drawSunMoonGraph read those fields, so their results only mean
 * something after draw has set them. Times are turned into x positions either with
 * calendarSecondsBetweenTimestamps in the port's timezone or as plain elapsed seconds.
 */
package net.evdarel.worldtides;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class Plot {
	private static final String TAG = "Plot";
	private static int SECONDS_PER_DAY = 86400;
	private static int SECONDS_PER_HOUR = 3600;
	private static int SECONDS_PER_MINUTE = 60;

	private static float CORNER_RADIUS = 10;
	public static float TOP_MARGIN = 30;
	public static float RIGHT_MARGIN = 30;
	public static float BOTTOM_MARGIN = 35;
	public static float LEFT_MARGIN = 30;

	private float _graphHeight, _graphWidth;
	private float _scale_x, _scale_y;
	private float _leftMargin, _rightMargin, _topMargin, _bottomMargin;
	private float _min_y, _max_y;

	/**
	 * Maps a level to a pixel y, with _min_y at the bottom edge of the graph and higher levels
	 * further up; e.g. _min_y=-1 and _scale_y=20 put level 2 at 60 px above the bottom.
	 */
	public float getY(float level)
	{
		return (_topMargin + _graphHeight) - ((level - _min_y) * _scale_y);
	}

	// Number of seconds at offset x
	public float getSecondsOffset(float offsetX)
	{
		// _scale_x is pixels per hour, so offsetX/_scale_x gives hours; e.g. _scale_x=10 and
		// offsetX=25 give 2.5 h, which is 9000 s.
		return SECONDS_PER_HOUR * offsetX / _scale_x;
	}

	/**
	 * Inverse of getSecondsOffset: seconds become hours, then pixels through _scale_x.
	 */
	public float getXOffset(float seconds)
	{
		return seconds * _scale_x / SECONDS_PER_HOUR;
	}

	/**
	 * Radii are clamped to between 0 and half the width or height, so corners cannot overlap; e.g.
	 * a 100x40 box with rx=ry=30 keeps rx=30 but gets ry=20, which leaves no straight vertical
	 * edge.
	 */
	public static Path RoundedRect(float left, float top, float right,
			float bottom, float rx, float ry)
	{
		Path path = new Path();
		if (rx < 0)
			rx = 0;
		if (ry < 0)
			ry = 0;
		float width = right - left;
		float height = bottom - top;
		if (rx > width / 2)
			rx = width / 2;
		if (ry > height / 2)
			ry = height / 2;
		float widthMinusCorners = (width - (2 * rx));
		float heightMinusCorners = (height - (2 * ry));

		// Starts on the right edge below the top-right corner and runs counterclockwise with
		// relative moves, each corner a quadratic curve.
		path.moveTo(right, top + ry);
		path.rQuadTo(0, -ry, -rx, -ry);// top-right corner
		path.rLineTo(-widthMinusCorners, 0);
		path.rQuadTo(-rx, 0, -rx, ry); // top-left corner
		path.rLineTo(0, heightMinusCorners);

		path.rQuadTo(0, ry, rx, ry);// bottom-left corner
		path.rLineTo(widthMinusCorners, 0);
		path.rQuadTo(rx, 0, rx, -ry); // bottom-right corner

		path.rLineTo(0, -heightMinusCorners);

		path.close();

		return path;
	}

	/**
	 * Returns the non-negative difference between two epoch-second timestamps, counted on the
	 * calendar fields of the given calendars' timezone. It adds whole-year lengths, then the
	 * change in seconds-of-year. Because it uses local clock fields, an interval across a
	 * daylight-saving change follows the wall clock. Example: 2023-12-31 23:00 to 2024-01-01 01:00
	 * adds 365 days for 2023, then 1*86400+3600 minus 365*86400+82800, giving 7200.
	 */
	private static long calendarSecondsBetweenTimestamps(Calendar from,
			Calendar to, long timestamp1, long timestamp2)
	{
		long seconds = 0;
		long timestamp_begin, timestamp_end;
		if (timestamp1 > timestamp2) {
			timestamp_begin = timestamp2;
			timestamp_end = timestamp1;
		} else {
			timestamp_begin = timestamp1;
			timestamp_end = timestamp2;
		}

		// Timestamps are in seconds and Calendar wants milliseconds. Both calendars are
		// overwritten on every call.
		from.setTimeInMillis(timestamp_begin * 1000);
		to.setTimeInMillis(timestamp_end * 1000);

		int year1 = from.get(Calendar.YEAR);
		int dayOfYear1 = from.get(Calendar.DAY_OF_YEAR);
		int hour1 = from.get(Calendar.HOUR_OF_DAY);
		int minute1 = from.get(Calendar.MINUTE);
		int second1 = from.get(Calendar.SECOND);

		int year2 = to.get(Calendar.YEAR);
		int dayOfYear2 = to.get(Calendar.DAY_OF_YEAR);
		int hour2 = to.get(Calendar.HOUR_OF_DAY);
		int minute2 = to.get(Calendar.MINUTE);
		int second2 = to.get(Calendar.SECOND);

		// Each full year from year1 up to year2-1 adds 365 or 366 days, using the Gregorian leap
		// rule.
		for (int year = year1; year < year2; year++) {
			boolean leapYear = false;
			if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) {
				leapYear = true;
			}

			int numDays = 365;
			if (leapYear == true) {
				numDays = 366;
			}

			seconds += numDays * 24 * SECONDS_PER_HOUR;
		}

		// DAY_OF_YEAR starts at 1 on both sides, so the offset cancels in secs2 - secs1.
		long secs1 = second1 + minute1 * SECONDS_PER_MINUTE + hour1
				* SECONDS_PER_HOUR + dayOfYear1 * SECONDS_PER_DAY;
		long secs2 = second2 + minute2 * SECONDS_PER_MINUTE + hour2
				* SECONDS_PER_HOUR + dayOfYear2 * SECONDS_PER_DAY;
		seconds += secs2 - secs1;

		return seconds;
	}

	/**
	 * One high or low tide label: a level line and a time line stacked at an anchor point. bounds
	 * is the union of both text rects grown by margin on every side; the overlap pass in draw uses
	 * it.
	 */
	class PlotLabel {
		private Rect timeRect, levelRect;
		private String timeText, levelText;
		private Paint timeTextPaint, levelTextPaint;
		public Rect bounds;

		PlotLabel(boolean highTide, String levelText, String timeText, int x,
				int y, Paint levelTextPaint, Paint timeTextPaint, int margin)
		{
			this.timeText = timeText;
			this.levelText = levelText;
			this.timeTextPaint = timeTextPaint;
			this.levelTextPaint = levelTextPaint;

			timeRect = new Rect();
			levelRect = new Rect();

			timeTextPaint.getTextBounds(timeText, 0, timeText.length(),
					timeRect);
			levelTextPaint.getTextBounds(levelText, 0, levelText.length(),
					levelRect);

			// A high tide stacks the level above the time, both above the point. A low tide puts
			// the level below the point and the time below that.
			if (highTide) {
				levelRect.offset(x, y - margin - timeRect.height() - margin);
				timeRect.offset(x, y - margin);
			} else {
				levelRect.offset(x, y + margin + levelRect.height());
				timeRect.offset(x, y + margin + levelRect.height() + margin
						+ timeRect.height());
			}

			// Built after the offsets so that it covers the final text positions.
			bounds = new Rect(levelRect);
			bounds.union(timeRect);
			bounds.inset(-margin, -margin);
		}

		private void draw(Canvas canvas)
		{
			canvas.drawText(levelText, levelRect.left, levelRect.bottom,
					levelTextPaint);
			canvas.drawText(timeText, timeRect.left, timeRect.bottom,
					timeTextPaint);
		}

		/**
		 * Moves the text rects and bounds together, so bounds keeps matching what draw will paint.
		 */
		private void offset(int dx, int dy)
		{
			levelRect.offset(dx, dy);
			timeRect.offset(dx, dy);
			bounds.offset(dx, dy);
		}
	}

	/**
	 * The returned bitmap is at least 100x100 pixels. dip scales every margin, font and stroke.
	 * Levels are converted to feet when bFeet is set, and bClock12 picks 12-hour labels.
	 */
	public Bitmap draw(Resources resources, float dip, int width, int height,
			PortInfo port, TideData tideData, boolean bFeet, boolean bClock12)
	{		
		int plotWidth = width, plotHeight = height;
		// Spacing between label lines and around label bounds, in pixels.
		int margin = (int) (3 * dip);
		int numEvents = tideData.numEvents;
		int numLevels = tideData.numLevels;
		Locale locale = Locale.getDefault();

		// Below 100 px the fixed margins would leave little or negative graph area.
		if (plotWidth < 100)
			plotWidth = 100;
		if (plotHeight < 100)
			plotHeight = 100;

		_topMargin = TOP_MARGIN * dip;
		_rightMargin = RIGHT_MARGIN * dip;
		_bottomMargin = BOTTOM_MARGIN * dip;
		_leftMargin = LEFT_MARGIN * dip;

		// Label template
		final float fontScalar = 1 * dip;
		Paint labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelTextPaint.setTextSize(12 * fontScalar);
		labelTextPaint.setColor(Color.BLACK);
		labelTextPaint.setTextAlign(Paint.Align.CENTER);

		Paint levelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		levelTextPaint.setColor(Color.BLACK);
		levelTextPaint.setTextSize(16 * fontScalar);
		levelTextPaint.setTextAlign(Paint.Align.CENTER);

		// Create plot bitmap
		Bitmap bitmap = Bitmap.createBitmap(plotWidth, plotHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		_graphWidth = plotWidth - _leftMargin - _rightMargin;
		_graphHeight = plotHeight - _topMargin - _bottomMargin;

		// Fill background white
		paint.setColor(Color.WHITE);
		canvas.drawPath(RoundedRect(0, 0, plotWidth, plotHeight, CORNER_RADIUS
				* dip, CORNER_RADIUS * dip), paint);

		// Calculate number of days
		float seconds_covered = (float) tideData.sampleTime * numLevels;
		// Whole days covered by the samples; e.g. sampleTime 300 s and 2016 levels give 604800 s,
		// which is 7 days.
		int days = Math.round(seconds_covered / SECONDS_PER_DAY);
		// Equals _scale_x/3600, since both spread days*24 hours over _graphWidth.
		double pixelsPerSecond = ((double) (_graphWidth / days))
				/ (double) SECONDS_PER_DAY;

		long startTimestamp = tideData.startTimestamp;

		// Find min/max levels and scale graph
		for (int i = 0; i < numLevels; ++i) {
			// Min and max are taken after the unit conversion, so the axis is in the displayed
			// unit.
			float level;
			level = tideData.levels[i];
			if (bFeet)
				level *= Utils.METERS_TO_FEET;
			if (i == 0) {
				_min_y = _max_y = level;
				continue;
			}
			if (level < _min_y)
				_min_y = level;
			if (level > _max_y)
				_max_y = level;
		}

		// Forces a span of at least one unit, so a nearly flat tide does not blow up the scale.
		if (_max_y - _min_y < 1)
			_max_y = _min_y + 1;

		// How much room to leave for the text?
		Rect boundsRectTime = new Rect();
		// Sample strings measure one label line of each kind for the space reserved above and
		// below the curve.
		Rect boundsRectLevel = new Rect();
		labelTextPaint.getTextBounds("00:00", 0, 5, boundsRectTime);
		levelTextPaint.getTextBounds("99.99'", 0, 6, boundsRectLevel);

		// addMargin is the pixel height of one label stack, and it is needed at both top and
		// bottom.
		float addMargin = 0;
		addMargin += margin * 2;
		addMargin += boundsRectTime.height();
		addMargin += boundsRectLevel.height();
		float totalMargin = addMargin * 2;

		float plotHeightWithoutMargin = _graphHeight - totalMargin;
		float plotHeightWithMargin = plotHeightWithoutMargin
				/ (_max_y - _min_y);
		// Converts that pixel room into level units. E.g. _graphHeight 300, addMargin 40 and a
		// range of 2 leave 220 px, which is 110 px per unit, so margin_y is about 0.36.
		float margin_y = addMargin / plotHeightWithMargin;

		// Leave room at top/bottom to show extremes
		_max_y += margin_y;
		_min_y -= margin_y;

		// Widens the range out to whole units.
		_min_y = (float) Math.floor(_min_y);
		_max_y = (float) Math.ceil(_max_y);

		// How many major grids?
		float major_grids = 8.0f;

		// The grid step is an integer so that there are at most about 8 divisions. E.g. -2..13
		// gives 15/8=1.875, rounded up to 2. The snapping below then yields -2..14, which is 8
		// steps.
		float grid_y = (_max_y - _min_y) / major_grids;
		grid_y = (float) Math.ceil(grid_y);

		// Aligns _min_y to a multiple of the step and extends _max_y by whole steps, so grid lines
		// land on round levels.
		_min_y = (float) Math.floor(_min_y / grid_y) * grid_y;

		_max_y = ((float) Math.ceil((_max_y - _min_y) / grid_y) * grid_y)
				+ _min_y;

		// _scale_x is pixels per hour and _scale_y is pixels per level unit. getY and the sun/moon
		// strip rely on both.
		_scale_x = _graphWidth / (days * 24);
		_scale_y = _graphHeight / (_max_y - _min_y);
		long samples_per_day = SECONDS_PER_DAY / tideData.sampleTime;

		// Draw the tide heights
		paint.setColor(Color.parseColor("#81A9C5"));

		Path path = new Path();
		long seconds;
		float x = 0;
		float y = 0;

		TimeZone tz = TimeZone.getTimeZone(port.timezone);

		// Start from bottom
		path.moveTo(_leftMargin, _topMargin + _graphHeight);

		// Scratch calendars in the port timezone, reused by every calendarSecondsBetweenTimestamps
		// call below.
		GregorianCalendar fromCal = new GregorianCalendar();
		fromCal.setTimeZone(tz);
		GregorianCalendar toCal = new GregorianCalendar();
		toCal.setTimeZone(tz);

		// Plot the tide levels
		for (int i = 0; i < numLevels; i += 10) {
			// Only every 10th sample is plotted. Argument order does not matter, since the helper
			// orders the timestamps itself.
			seconds = calendarSecondsBetweenTimestamps(fromCal, toCal,
					tideData.startTimestamp + i * tideData.sampleTime,
					tideData.startTimestamp);

			double level = tideData.levels[i];
			if (bFeet)
				level *= Utils.METERS_TO_FEET;

			x = (float) (_leftMargin + seconds * pixelsPerSecond);
			y = (float) ((_topMargin + _graphHeight)
					- (level - _min_y) * _scale_y);

			path.lineTo(x, y);
		}
		// Finish off path
		path.lineTo(x, _topMargin + _graphHeight);
		// Dropping to the baseline and back to the start closes the curve into a fillable area.
		path.lineTo(_leftMargin, _topMargin + _graphHeight);
		path.close();
		canvas.drawPath(path, paint);

		// Minor y-grid
		paint.setAntiAlias(false);
		paint.setStrokeWidth(dip);
		paint.setColor(Color.parseColor("#808080"));
		paint.setAlpha(64);

		// i is measured from _min_y, so each line sits at level _min_y+i.
		for (float i = 0; i <= _max_y - _min_y; i += grid_y) {
			y = _topMargin + _graphHeight - i * _scale_y;

			// The zero level is skipped here because it is drawn later at a higher alpha. An exact
			// float compare works because _min_y and grid_y are integer-valued.
			if (i == -_min_y) // 0-level
				continue;
			canvas.drawLine(_leftMargin, y, _leftMargin + _graphWidth, y, paint);
		}

		// Minor x-grid
		y = _topMargin + _graphHeight;
		// A vertical line every 4 hours. Interior midnights are left out here and drawn later at
		// alpha 128; the two edge lines stay minor.
		for (int i = 0; i <= days * 24; i += 4) {
			boolean midnight = false;
			if (i != 0 && i != days * 24 && (i % 24 == 0)) {
				midnight = true;
			}

			if (midnight == true)
				continue;

			x = _leftMargin + (float) (i * _scale_x);
			canvas.drawLine(x, y, x, y - _graphHeight, paint);
		}

		// Fill line
		canvas.drawPath(path, paint);
		// Zero line
		paint.setAlpha(128);

		// Pixel y of level 0, the same formula as getY.
		y = _topMargin + _graphHeight;
		float level_zero_y = (float) (y - ((0 - _min_y) * _scale_y));
		canvas.drawLine(_leftMargin, level_zero_y, _leftMargin + _graphWidth,
				level_zero_y, paint);

		// Major x-grid
		y = _topMargin + _graphHeight;
		// The inverse of the minor pass: only midnights strictly inside the range are drawn.
		for (int i = 0; i <= days * 24; i += 4) {
			boolean midnight = false;
			if (i != 0 && i != days * 24 && (i % 24 == 0)) {
				midnight = true;
			}

			if (midnight == false)
				continue;

			x = _leftMargin + (float) (i * _scale_x);
			canvas.drawLine(x, y, x, y - _graphHeight, paint);
		}

		// Time scale text
		paint.setAntiAlias(true);
		paint.setAlpha(255);
		paint.setTextSize(10 * fontScalar);
		paint.setTextAlign(Paint.Align.CENTER);
		// The baseline goes one text line below the graph.
		y = _topMargin + _graphHeight;
		y += paint.getFontMetrics().bottom - paint.getFontMetrics().top;

		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeZone(tz);
		// gc starts at the first sample in the port timezone. Each step sets the hour of day and
		// moves to the next date at every midnight after the first, so minutes and seconds stay
		// those of startTimestamp.
		gc.setTimeInMillis(startTimestamp * 1000L);

		SimpleDateFormat sdfDate = new SimpleDateFormat("MMM d, yyy", locale);
		sdfDate.setTimeZone(tz);

		SimpleDateFormat sdfHour;
		if (!bClock12)
			sdfHour = new SimpleDateFormat("HH", locale);
		else
			sdfHour = new SimpleDateFormat("ha", locale);
		sdfHour.setTimeZone(tz);
		Date date = new Date();
		for (int i = 0; i <= days * 24; i += 4) {
			int hour = i % 24;

			gc.set(Calendar.HOUR_OF_DAY, hour);

			if (hour == 0 && i != 0) {
				gc.add(Calendar.DATE, 1);
			}

			x = _leftMargin + (float) (i * _scale_x);
			// Drops sub-second milliseconds before formatting.
			long drawTime = (gc.getTimeInMillis() / 1000) * 1000;
			date.setTime(drawTime);
			String timestamp = sdfHour.format(date);
			canvas.drawText(timestamp, x, y, paint);

			// Each date is written under that day's 12:00 label, below the hour line.
			if (hour == 12) {
				date.setTime(drawTime);
				String dateTimestamp = sdfDate.format(date);
				canvas.drawText(dateTimestamp, x, y
						+ paint.getFontMetrics().bottom
						- paint.getFontMetrics().top, paint);
			}
		}
		// Do the labels
		ArrayList<PlotLabel> labels = new ArrayList<PlotLabel>();

		for (int i = 0; i < numEvents; i++) {
			TideEvent event = tideData.events[i];
			boolean low, high;

			// Only events of these two types get a label.
			low = event.type.equals("Low Tide");
			high = event.type.equals("High Tide");

			if (low == false && high == false)
				continue;
			long timestamp = event.timestamp;
			float level = event.level;
			if (bFeet)
				level *= Utils.METERS_TO_FEET;

			// The x position uses the same calendar-second offset as the curve, so labels line up
			// with their peaks.
			seconds = calendarSecondsBetweenTimestamps(fromCal, toCal,
					timestamp, tideData.startTimestamp);
			x = (float) (_leftMargin + seconds * pixelsPerSecond);
			y = (_topMargin + _graphHeight) - ((level - _min_y) * _scale_y);

			String levelText;
			if (bFeet == true) {
				levelText = String.format(locale, "%.1f'", level);
			} else {
				levelText = String.format(locale, "%.1fm", level);
			}
			String timeText;

			// Hours and minutes come from the offset since startTimestamp, modulo one day; e.g.
			// 45000 s gives 750 min, so 12 h 30 min.
			int mins = (int) (seconds / SECONDS_PER_MINUTE);
			mins %= 60;
			int hours = (int) (seconds / SECONDS_PER_HOUR);
			hours %= 24;

			if (!bClock12)
				timeText = String.format(locale, "%02d:%02d", hours, mins);
			else {
				// 0 h becomes 12am, 1–11 h stay am, 12 h becomes 12pm, and 13–23 h lose 12 and
				// read pm; e.g. 15 h 5 min gives "3:05pm".
				if (hours == 0) {
					timeText = String.format(locale, "12:%02dam", mins);
				} else if (hours < 12) {
					timeText = String.format(locale, "%d:%02dam", hours, mins);
				} else if (hours == 12) {
					timeText = String.format(locale, "12:%02dpm", mins);
				} else {
					timeText = String.format(locale, "%d:%02dpm", hours - 12,
							mins);
				}

			}
			// The anchor pixel is truncated to int because Rect uses integer coordinates.
			PlotLabel label = new PlotLabel(high, levelText, timeText,
					(int) x, (int) y, levelTextPaint, labelTextPaint, margin);
			labels.add(label);
		}

		// Push overlapping labels apart
		for (int a = 0; a < labels.size(); a++) {
			// A single pass over every ordered pair. Both labels move right away, so later checks
			// see the new positions, and overlaps among three or more labels can remain.
			PlotLabel labelA = labels.get(a);
			for (int b = 0; b < labels.size(); b++) {
				if (b == a)
					continue;

				PlotLabel labelB = labels.get(b);
				if (Rect.intersects(labelA.bounds, labelB.bounds) == true) {
					Rect rectTemp = new Rect(labelA.bounds);
					rectTemp.intersect(labelB.bounds);
					int dx, dy;
					// Each label moves by half the overlap, in opposite directions.
					dx = rectTemp.width() / 2;
					dy = rectTemp.height() / 2;

					// Labels next to each other in the list move only vertically, and all others
					// only horizontally.
					if (Math.abs(a - b) == 1)
						dx = 0;
					else
						dy = 0;

					labelA.offset(-dx, -dy);
					labelB.offset(dx, dy);

				}
			}
		}

		// Draw labels
		for (int i = 0; i < labels.size(); i++) {
			labels.get(i).draw(canvas);
		}

		// Draw sun/moon bar
		drawSunMoonGraph(canvas, resources, dip);

		return bitmap;
	}

	/**
	 * Draws a strip 17 dip tall at the top of the bitmap, across the graph width. It takes its
	 * start time and events from Data.instance() rather than from draw's arguments, and uses the
	 * _scale_x that draw sets, so it must run after the scales are computed.
	 */
	private void drawSunMoonGraph(Canvas canvas, Resources resources, float dip)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		canvas.save();
		// Draw background sky
		canvas.translate(_leftMargin, 0);

		int height = (int) (17 * dip);
		int icon_size = (int) (height * 0.65);
		
		// The clip keeps the tiles and bands inside the strip; save/restore undoes it.
		Rect clip = new Rect(0, 0, (int) _graphWidth, height);
		canvas.clipRect(clip);

		Bitmap bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.stars);
		// Tiles the star image at half its pixel size until the strip is covered.
		float width = bitmap.getWidth() / 2, h = bitmap.getHeight() / 2;
		for (float x = 0; x < _graphWidth; x += width) {
			for (float y = 0; y < height; y += h) {
				canvas.drawBitmap(bitmap, null,
						new RectF(x, y, x + width, y + h), null);
			}
		}

		// Unlike the tide curve, these x positions use plain elapsed seconds since the tide start,
		// like getXOffset.
		long timestamp = Data.instance().tideData.startTimestamp;
		Iterator<SunMoonEvent> itr = Data.instance().sunMoonEvents.iterator();
		// Starting at the tide start means a Sunset with no earlier Sunrise is lit from the
		// strip's left edge.
		long sunriseTimestamp = timestamp;
		
		// Sunlight
		
		paint.setColor(Color.rgb(129, 169, 197));
		while (itr.hasNext()) {
			SunMoonEvent event = itr.next();

			// Each Sunset pairs with the latest Sunrise seen before it.
			if (event.type.equals("Sunrise")) {
				sunriseTimestamp = event.timestamp;
				continue;
			}

			if (event.type.equals("Sunset") == false)
				continue;

			if (sunriseTimestamp == 0)
				continue;

			long seconds;
			// Events before the tide start give negative x and are cut off by the clip.
			seconds = sunriseTimestamp - timestamp;
			float sunriseX = seconds * _scale_x / SECONDS_PER_HOUR;
			
			seconds = event.timestamp - timestamp;
			float sunsetX = seconds * _scale_x / SECONDS_PER_HOUR;
		
			Rect sunRect = new Rect((int) sunriseX, 0, (int) sunsetX, height);
			canvas.drawRect(sunRect, paint);
		}

		// Moon

		paint.setColor(Color.WHITE);
		paint.setAlpha(64);

		Drawable moonDrawable = resources.getDrawable(R.drawable.moon);

		// Starts at 0, so a Moonset before any Moonrise is skipped.
		long moonRiseTimestamp = 0;
		float moon_y = (height - icon_size) / 2;
		float drawX = 0;
		for (SunMoonEvent event : Data.instance().sunMoonEvents) {
			if (event.type.equals("Moonrise")) {
				moonRiseTimestamp = event.timestamp;
				continue;
			}

			if (moonRiseTimestamp == 0)
				continue;

			if (event.type.equals("Moonset") == false)
				continue;

			long seconds;
			seconds = moonRiseTimestamp - timestamp;
			float moonriseX = seconds * _scale_x / SECONDS_PER_HOUR;
			
			seconds = event.timestamp - timestamp;
			float moonsetX = seconds * _scale_x / SECONDS_PER_HOUR;
		
			Rect moonRect = new Rect((int) moonriseX, 0, (int) moonsetX, height);
			canvas.drawRect(moonRect, paint);
			
			// The phase is taken at the moonset time of each pair.
			float phase = Data.calcMoonPhase(event.timestamp);
			
			drawX = (moonriseX + moonsetX) / 2;
			
			drawX -= icon_size / 2;
			// The icon is drawn at its own origin, centred on the span, and the translate is
			// undone straight after.
			canvas.translate(drawX, moon_y);
			MoonView.drawMoon(canvas, moonDrawable, icon_size, icon_size, phase);
			canvas.translate(-drawX, -moon_y);
		}

		// Sun
		
		float sun_y = height / 2;
		paint.setColor(Color.YELLOW);
		paint.setAlpha(255);

		itr = Data.instance().sunMoonEvents.iterator();
		// Unlike the daylight band, this starts at 0, so a leading Sunset without a Sunrise gets
		// no sun disc.
		long sunRiseTimestamp = 0;
		float sunX = 0;
		while (itr.hasNext()) {
			SunMoonEvent event = itr.next();
		
			// Save sunrise timestamp for next sunset event
			if (event.type.equals("Sunrise")) {
				sunRiseTimestamp = event.timestamp;
				continue;
			}
			
			// on sunset, draw the sun midway between sunrise and sunset
			if (sunRiseTimestamp == 0)
				continue;

			if (event.type.equals("Sunset") == false)
				continue;
			{
				long seconds;
				seconds = sunRiseTimestamp - timestamp;
				float sunriseX = seconds * _scale_x / SECONDS_PER_HOUR;
				
				seconds = event.timestamp - timestamp;
				float sunsetX = seconds * _scale_x / SECONDS_PER_HOUR;
			
				sunX =  (sunriseX + sunsetX) / 2;
			}
			// One yellow disc at the midpoint of each sunrise–sunset pair, its diameter about
			// icon_size.
			canvas.drawCircle(sunX, sun_y, icon_size / 2, paint);
		}

		// Restores the translate and clip taken at the start.
		canvas.restore();
	}
}
