/*
 * Draws a world map that can be panned and pinch-zoomed, built from tile bitmaps stored as raw
 * resources, with tide stations on top and the port nearest the centre highlighted. _lat and _lon
 * hold the map centre in degrees, and _zoom is screen pixels per degree; touch drags and the
 * ScaleListener change them and call invalidate. Each onDraw paints the background colour, then
 * drawBackground lays out tiles from getMapTile, falling back to coarser tiles. Then
 * drawPortOverlay plots stations from Data and sets _closestPort, so selectedPortId only has a
 * port after the first draw. Tiles decoded during one draw stay available for lookup during the
 * next.
 */
package net.evdarel.worldtides;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MapView extends View {
	static final String TAG = "MapView";
	static final float MIN_ZOOM = 4;
	static final float MAX_ZOOM = 1024;
	static final float LATITUDE_DEGREES = 180;
	static final float LONGITUDE_DEGREES = 360;
	static final float TILE_WIDTH = LONGITUDE_DEGREES;
	static final float TILE_HEIGHT = LATITUDE_DEGREES;
	/**
	 * Id of the pointer that started the current drag. It is reset when any pointer lifts, so a
	 * lone remaining finger does not pan until a fresh ACTION_DOWN.
	 */
	int _activePointerId = MotionEvent.INVALID_POINTER_ID;
	MainActivity _mainActivity;
	Paint _backgroundPaint;
	Paint _portPaint;
	Paint _paintCursor;
	Paint _paintLabelBackground;
	TextPaint _paintLabelText;
	/**
	 * Screen density from Data, multiplied into stroke widths, text size and label spacing.
	 */
	float _scale;
	/**
	 * Screen pixels per degree of longitude and latitude, kept between MIN_ZOOM and MAX_ZOOM by
	 * the pinch handler.
	 */
	float _zoom;
	float _lon;
	float _lat;
	/**
	 * Centre and touch position recorded at ACTION_DOWN; each move offsets from these rather than
	 * from the previous event, so rounding does not accumulate.
	 */
	float _startLon;
	float _startLat;
	PointF _startPosition;
	float _portRadius;
	PortInfo _closestPort;
	Rect _bounds;
	ScaleGestureDetector _scaleDetector;
	/**
	 * Tiles decoded during the previous drawBackground; getMapTile checks this before loading from
	 * resources.
	 */
	Map<String, Bitmap> _imagesFromLastDraw = new HashMap<String, Bitmap>();
	/**
	 * Filled by getMapTile during the current drawBackground, then swapped in as
	 * _imagesFromLastDraw.
	 */
	Map<String, Bitmap> _newImageCache = new HashMap<String, Bitmap>();
	/**
	 * Caches R.raw field lookups by tile key, so reflection runs once per key.
	 */
	Map<String, Integer> _resourceIds = new HashMap<String, Integer>();
	/**
	 * Keys whose lookup or load threw; getMapTile returns null for these without retrying.
	 */
	HashSet<String> _resourceDoesNotExist = new HashSet<String>();

	public MapView (Context context) {
		super (context);
		init(context);
	}

	public MapView (Context context, AttributeSet attrs) {
		super (context, attrs);
		init(context);
	}

	public MapView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		init(context);
	}

	private void init (Context context) {
		_mainActivity = (MainActivity) MainActivity.activity(getContext ());
		_scale = Data.instance ().screenDensity; // Coordinates are given in 1/160 inches

		_backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		_portPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_portPaint.setColor (Color.WHITE);
		_portPaint.setStyle (Style.FILL);

		_paintCursor = new Paint (Paint.ANTI_ALIAS_FLAG);
		_paintCursor.setColor (Color.WHITE);
		_paintCursor.setStrokeWidth (_scale / 2);

		_paintLabelBackground = new Paint (Paint.ANTI_ALIAS_FLAG);
		_paintLabelBackground.setColor (Color.BLACK);
		_paintLabelBackground.setAlpha (127);

		_paintLabelText = new TextPaint (Paint.ANTI_ALIAS_FLAG);
		_paintLabelText.setTextSize (16 * _scale);
		_paintLabelText.setColor (Color.WHITE);
		_paintLabelText.setAlpha (255);

		_bounds = new Rect();

		// Start centred on 0,0 at 32 pixels per degree, which selects tile level 5 (32 tiles
		// across).
		_zoom = 32;
		_lon = 0;
		_lat = 0;
		_startLon = 0;
		_startLat = 0;

		_scaleDetector = new ScaleGestureDetector (context, new ScaleListener());

		// Stylus scaling only exists from API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			_scaleDetector.setStylusScaleEnabled(true);

		_backgroundPaint.setColor (Color.parseColor ("#7d8a9b"));
	}

	/**
	 * Takes effect on the next draw; nothing here invalidates the view or clamps the values.
	 */
	public void setLocation (float lat, float lon, int zoomLevel) {
		_lat = lat;
		_lon = lon;
		_zoom = zoomLevel;
	}

	/**
	 * _closestPort is assigned only in drawPortOverlay, so this needs a completed onDraw.
	 */
	public String selectedPortId () {
		return _closestPort.portId;
	}

	@Override
	protected void onDraw (Canvas canvas) {
		_bounds.set (0, 0, getWidth(), getHeight ());
		canvas.drawRect (_bounds, _backgroundPaint);
		drawBackground (canvas);
		drawPortOverlay (canvas);
	}

	public static Uri resourceToUri (Context context, int resID) {
		return Uri.parse (ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
					context.getResources ().getResourcePackageName (resID) + '/' +
					context.getResources ().getResourceTypeName (resID) + '/' +
					context.getResources ().getResourceEntryName (resID) );
	}

	/**
	 * Tiles are looked up as map_<zoom>_<x>_<y>, with x counted from longitude -180 and y counted
	 * upward from latitude -90. Returns null if the key is marked missing.
	 */
	protected Bitmap getMapTile (int iX, int iY, int zoomLevel) {
		String key = "map_" + zoomLevel + "_" + iX + "_" + iY;
		Bitmap image = _imagesFromLastDraw.get (key);
		if (image == null && !_resourceDoesNotExist.contains (key)) {
			try {
				// Resolve the resource id reflectively from the generated R.raw class; a missing
				// field throws and lands in the catch below.
				Integer resourceIdToLoad = _resourceIds.get (key);
				if (resourceIdToLoad == null) {
					Field idField = R.raw.class.getDeclaredField(key);
					resourceIdToLoad = idField.getInt(null);
					_resourceIds.put (key, resourceIdToLoad);
				}

				Runtime runtime = Runtime.getRuntime ();
				Log.d (TAG, "Loading " + key + ". availableMemory " + (runtime.maxMemory () - (runtime.totalMemory () - runtime.freeMemory ())));

				Resources resources = getResources ();
				InputStream is = resources.openRawResource (resourceIdToLoad);
				// Read the whole raw stream into memory before decoding it.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte buf[] = new byte[1024];
				for (;;) {
					int len = is.read(buf);
					if (len <= 0)
						break;
					out.write (buf, 0, len);
				}
				is.close ();
				out.close ();

				byte[] imageData = out.toByteArray ();

				image = BitmapFactory.decodeByteArray (imageData, 0, imageData.length);

				_newImageCache.put (key, image);
			}
			catch (Exception ex) {
				_resourceDoesNotExist.add (key);
			}
		}

		return image;
	}

	private void drawBackground (Canvas canvas) {
		// Pick the tile zoom level closest to the current zoom and determine the range of visible tiles.

		if (_zoom == 0)
			Log.e (TAG, "Illegal zoom value");

		// Round log2 of _zoom to a tile level: _zoom 40 gives log2 5.32, so level 5, 32 tiles per
		// row, and zoomFactor 1.25.
		int intZoom = (int) Math.round (Math.log(_zoom) / Math.log (2));
		int tilesPerLineAndRow = (int) Math.pow (2, intZoom);
		float zoomFactor = _zoom / tilesPerLineAndRow;

		float width = getWidth ();
		float height = getHeight ();

		// Degrees covered by one tile: 11.25 by 5.625 at level 5.
		float worldWidth = LONGITUDE_DEGREES / tilesPerLineAndRow;
		float worldHeight = LATITUDE_DEGREES / tilesPerLineAndRow;

		// This reduces to zoomFactor * tilesPerLineAndRow, which equals _zoom (1.25 * 32 = 40).
		// The tile bitmaps are laid out as 360 x 180 pixels, then scaled by zoomFactor.
		float iXF = zoomFactor * TILE_WIDTH / worldWidth;
		float iYF = zoomFactor * TILE_HEIGHT / worldHeight;
		// Visible tile rows and columns: convert each screen edge to degrees (half the screen
		// divided by pixels per degree), then to a tile index counted from -90 and -180. At _zoom
		// 40, a 400 px tall screen centred on latitude 0 spans ±5 degrees, giving rows
		// floor(85*32/180)=15 up to ceil(95*32/180)=17, exclusive.
		float top = (float) Math.floor ((_lat - (height / iYF / 2) + LATITUDE_DEGREES / 2) * tilesPerLineAndRow / LATITUDE_DEGREES);
		float bottom = (float) Math.ceil ((_lat + (height / iYF / 2) + LATITUDE_DEGREES / 2) * tilesPerLineAndRow / LATITUDE_DEGREES);
		float left = (float) Math.floor ((_lon - (width / iXF / 2) + LONGITUDE_DEGREES / 2) * tilesPerLineAndRow / LONGITUDE_DEGREES);
		float right = (float) Math.ceil (tilesPerLineAndRow * (_lon + (width / iXF / 2) + LONGITUDE_DEGREES / 2) / LONGITUDE_DEGREES);

		// Fresh cache, so only tiles requested in this pass carry over to the next.
		_newImageCache = new HashMap<String, Bitmap> ();

		for (int iY = (int) top; iY < (int) bottom; iY++) {
			// Rows do not wrap past the poles. Columns wrap via the modulo, which needs iX >=
			// -tilesPerLineAndRow.
			if (iY < 0 || iY >= tilesPerLineAndRow)
				continue;

			for (int iX = (int) left; iX < (int) right; iX++) {
				// The wrapped index picks the bitmap, while the unwrapped iX still sets the screen
				// position below, so tiles repeat across the antimeridian.
				int actualIX = (iX + tilesPerLineAndRow) % tilesPerLineAndRow;

				Bitmap image = getMapTile (actualIX, iY, intZoom);

				// Tile's south-west corner relative to the map centre, in degrees.
				float worldX = (-(LONGITUDE_DEGREES / 2) + iX * worldWidth) - _lon;
				float worldY = (-(LATITUDE_DEGREES / 2) + iY * worldHeight - _lat);

				float heightF = worldHeight * iYF;
				float tileWidthF = worldWidth * iXF;

				canvas.save ();
				// Move to the tile's top-left pixel; y is flipped because screen y grows downward
				// while latitude grows north.
				canvas.translate (width / 2 + worldX * iXF, height - (height / 2 + worldY * iYF) - heightF);
				RectF clipRect = new RectF (0, 0, tileWidthF, heightF);
				// Grow the clip one pixel each way so neighbouring tiles overlap and no seam
				// shows.
				clipRect.inset (-1, -1);
				canvas.clipRect (clipRect);
				// From here one unit is one pixel of a 360 x 180 tile bitmap.
				canvas.scale (zoomFactor, zoomFactor);

				if (image == null) {
					// No image for this map tile.
					// Load any image at the next lower zoom level and clip to the required portion.
					int factor = 2;

					// Try coarser levels down to 1; at each step the wanted tile is one of factor
					// x factor pieces of the coarse tile.
					for (int i = intZoom - 1; i >= 1; i--) {
						int actualIXlow = actualIX / factor;
						int iYlow = iY / factor;

						image = getMapTile (actualIXlow, iYlow, i);
						if (image != null) {
							// Image loaded to be used as lower resolution substitution
							canvas.scale (factor, factor);
							// Enlarge the coarse bitmap by factor and shift the wanted piece to
							// the origin: with factor 2, column 5 maps to coarse column 2 with
							// remainder 1, so shift 180 left. Rows count up from the south while
							// bitmap rows run from the top, hence factor - 1 - remainder: iY 3
							// takes the top half unshifted, iY 2 the lower half, shifted up 90.
							canvas.translate ((actualIX - actualIXlow * factor) * -360 / factor, 0);
							canvas.translate (0, (factor - 1 - (iY - iYlow * factor)) * -180 / factor);

							canvas.drawBitmap (image, 0, 0, null);
							break;
						}

						factor *= 2;
					}
				}
				else {
					// Real image fits into map tile (roughly correct for rounding errors)
					canvas.translate(-1, -1);
					canvas.scale (1.0055555f, 1.0111111f);
					canvas.drawBitmap (image, 0, 0, null);
				}
				canvas.restore ();
			}
		}

		_imagesFromLastDraw = _newImageCache;
	} // drawBackground ()

	void drawPortOverlay (Canvas canvas) {
		float totalWidth = getWidth ();
		float totalHeight = getHeight ();

		// Degrees spanned by the whole screen; the query box reaches this far on each side of the
		// centre, twice the visible span.
		float width = totalWidth / _zoom;
		float height = totalHeight / _zoom;
		float left = _lon - width;
		float right = _lon + width;
		float top = _lat - height;
		float bottom = _lat + height;
		// Dot size grows with log2 of zoom, capped at 5: zoom 8 gives 3, so a drawn radius of 1.5
		// * _scale; zoom 32 or more gives 5.
		_portRadius = (float) (Math.log(_zoom) / Math.log(2));
		_portRadius = Math.min(5, _portRadius);

		float[] stations;

		_portPaint.setColor (Color.YELLOW);

		// Each query returns a flat array of latitude, longitude pairs; this first set is drawn
		// yellow, the later ones white.
		stations = Data.getUkhoLocationsInArea (false, top, left, bottom, right);

		for (int i = 0; i < stations.length; i += 2) {
			float lat = stations[i];
			float lon = stations[i + 1];

			lon = fixLon (lon, left, right);

			drawStation (canvas, lat, lon);
		}

		_portPaint.setColor (Color.WHITE);

		stations = Data.getUkhoLocationsInArea (true, top, left, bottom, right);

		for (int i = 0; i < stations.length; i += 2) {
			float lat = stations[i];
			float lon = stations[i + 1];

			lon = fixLon (lon, left, right);

			drawStation (canvas, lat, lon);
		}

		stations = Data.getBwLocationsInArea (top, left, bottom, right);

		for (int i = 0; i < stations.length; i += 2) {
			float lat = stations[i];
			float lon = stations[i + 1];

			lon = fixLon (lon, left, right);

			drawStation (canvas, lat, lon);
		}

		// Nearest port to the map centre, drawn last so the cursor and label sit above the dots.
		_closestPort = Data.getClosestPort (_lat, _lon);
		highlightStation (canvas, _closestPort);
	}

	// Return the longitude within the specified bounds. Wrap around new limits if the coordinate is to small or too big.
	float fixLon (float lon, float left, float right) {
		// Shifts by 360 at most once: with left 174 and right 184, a station at -178 becomes 182.
		if (lon > right)
			lon -= LONGITUDE_DEGREES;
		else if (lon < left)
			lon += LONGITUDE_DEGREES;

		return lon;
	}

	/**
	 * Wraps longitude into -180..180 and clamps latitude at the poles, so panning past the
	 * antimeridian continues round the globe.
	 */
	private void clampPosition () {
		while (_lon < -180)
			_lon += LONGITUDE_DEGREES;

		while (_lon > 180)
			_lon -= LONGITUDE_DEGREES;

		_lat = Math.min (90, _lat);
		_lat = Math.max (-90, _lat);
	}

	void drawStation (Canvas canvas, float lat, float lon) {
		float screenWidth = getWidth ();
		float screenHeight = getHeight ();

		// Offset from the screen centre is the degree difference times _zoom, with y mirrored; at
		// _zoom 40, a station 1 degree east of centre lands 40 px right of centre.
		canvas.drawCircle ((lon - _lon + screenWidth / _zoom / 2) * _zoom,
						screenHeight - (lat - _lat + screenHeight / _zoom / 2) * _zoom,
						_portRadius / 2 * _scale, _portPaint);
	}

	void highlightStation (Canvas canvas, PortInfo port) {
		float screenWidth = getWidth ();
		float screenHeight = getHeight ();

		float x = (port.lon - _lon + screenWidth / _zoom / 2) * _zoom;
		float y = screenHeight - (port.lat - _lat + screenHeight / _zoom / 2) * _zoom;

		String text = null;

		// Ports not enabled get yellow text and a second line from the website_only string.
		if (port.enabled)
			_paintLabelText.setColor (Color.WHITE);
		else {
			_paintLabelText.setColor (Color.YELLOW);
			text = getResources().getString(R.string.website_only);
		}

		float radius = 18 * _scale;
		String name = port.name;

		// Translucent filled disc, then a stronger outline and cross hairs, 18 density-scaled
		// pixels in radius.
		_paintCursor.setAlpha (64);
		_paintCursor.setStyle (Style.FILL);
		canvas.drawCircle (x, y, radius, _paintCursor);
		_paintCursor.setAlpha (128);
		_paintCursor.setStyle (Style.STROKE);
		canvas.drawCircle (x, y, radius, _paintCursor);
		canvas.drawLine (x - radius, y, x + radius, y, _paintCursor);
		canvas.drawLine (x, y - radius, x, y + radius, _paintCursor);

		if (text != null)
			name = String.format ("%s\n%s", name, text);

		int textWidth = (int) (screenWidth * 0.75f);
		// Wrap the name to three quarters of the screen width, centred within that box.
		StaticLayout textLayout = new StaticLayout (name, _paintLabelText, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);

		FontMetrics metrics = _paintLabelText.getFontMetrics ();
		int lines = textLayout.getLineCount ();
		// Label height is the line count times the full font line height including leading.
		float textHeight = lines * (metrics.bottom - metrics.top + metrics.leading);
		float maxTextWidth = 0;

		for (int i = 0; i < lines; i++)
			maxTextWidth = Math.max (maxTextWidth, textLayout.getLineWidth (i));

		// The backdrop fits the widest wrapped line plus 5 scaled pixels and is centred on x, 5
		// scaled pixels below the circle.
		float labelWidth = maxTextWidth + 5 * _scale;
		canvas.save ();
		canvas.translate (x - labelWidth / 2, y + radius + 5 * _scale);
		canvas.drawPath (Plot.RoundedRect (0, 0, labelWidth, textHeight, 3 * _scale, 3 * _scale), _paintLabelBackground);
		canvas.restore ();

		canvas.save ();
		// The layout box is textWidth wide and centres its lines, so shifting by half that width
		// centres the text under x.
		canvas.translate (x - textWidth / 2, y + 20 * _scale);
		textLayout.draw (canvas);

		canvas.restore ();
	}

	@Override
	public boolean onTouchEvent (MotionEvent ev) {
		PointF pointerPosition;

		// The detector sees every event first; while a pinch runs, panning is skipped.
		_scaleDetector.onTouchEvent(ev);

		if (_scaleDetector.isInProgress())
			return true;  // scaling is handled by the ScaleListener

		final int action = ev.getAction ();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			pointerPosition = new PointF (ev.getX (), ev.getY ());
			_startPosition = pointerPosition;
			_startLon = _lon;
			_startLat = _lat;
			_activePointerId = ev.getPointerId(0);
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (ev.getPointerCount () == 1 &&
						_activePointerId == ev.getPointerId (0)) {
				pointerPosition = new PointF (ev.getX (), ev.getY ());

				// The map follows the finger: pixels divided by pixels per degree give degrees,
				// subtracted for x and added for y because screen y is inverted.
				_lon = _startLon + (_startPosition.x - pointerPosition.x) / _zoom;
				_lat = _startLat - (_startPosition.y - pointerPosition.y) / _zoom;

				clampPosition ();

				invalidate();
			}
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP: {
			// Any lifted pointer ends the drag, including one finger of a pinch.
			_activePointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		}

		// New pointer became active
		case MotionEvent.ACTION_POINTER_DOWN: {
			break;
		}
		}

		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}  // onTouchEvent ()

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale (ScaleGestureDetector detector) {
			float scale = detector.getScaleFactor();

			if (scale != 1.0f) {
				// Multiply by the gesture's factor and clamp: 32 times 1.5 gives 48, while 900
				// times 2 stops at 1024.
				_zoom *= scale;
				_zoom = Math.max (MIN_ZOOM, Math.min (_zoom, MAX_ZOOM));
				invalidate();
			}

			return true;
		}
	}  // class ScaleListener
}  // class MapView
