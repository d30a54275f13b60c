/*
 * Static helpers that decorate bitmaps with a white stroked frame, either rotated by a random
 * small angle onto a larger canvas or scaled to fit given bounds. Both share the static paints;
 * scaleAndFrame turns anti-aliasing off on the shared stroke paint while drawing and turns it back
 * on afterwards.
 */
package net.lanrevio.akinator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public final class ImageUtilities {

	private static final float ROTATION_ANGLE_MIN = 2.5f;
	private static final float ROTATION_ANGLE_EXTRA = 5.5f;

	private static final float PHOTO_BORDER_WIDTH = 3f;
	private static final int PHOTO_BORDER_COLOR = 0xFFFFFFFF;

	private static final Random sRandom = new Random();
	private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	private static final Paint sStrokePaint;

	static {
		sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sStrokePaint.setStrokeWidth(PHOTO_BORDER_WIDTH);
		sStrokePaint.setStyle(Paint.Style.STROKE);
		sStrokePaint.setColor(PHOTO_BORDER_COLOR);
	}

	/**
	 * Creates a randomly rotated copy of the bitmap with a white frame.
	 */
	static Bitmap rotateAndFrame(Bitmap bitmap) {
		// The angle's size falls in [2.5, 8.0) degrees and its sign is random; a draw of 0.5 gives
		// 2.5 + 0.5 * 5.5 = 5.25.
		boolean rotation = sRandom.nextFloat() >= .5f;
		float angle = ROTATION_ANGLE_MIN + sRandom.nextFloat()
				* ROTATION_ANGLE_EXTRA;
		angle *= rotation ? 1.0f : -1.0f;
		double radians = Math.toRadians(angle);

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		double cosine = Math.abs(Math.cos(radians));
		double sine = Math.abs(Math.sin(radians));
		int width = (int) (bitmapWidth
				+ PHOTO_BORDER_WIDTH * 2);
		int height = (int) (bitmapHeight
				+ PHOTO_BORDER_WIDTH * 2);
		// Bounding box of the rotated, framed image: a 100x100 bitmap framed to 106x106 at 5.25
		// degrees gives 106 * 0.0915 + 106 * 0.9958 ≈ 115, so dx = dy = 7.5.
		int rotatedWidth = (int) (height * sine + width * cosine);
		int rotatedHeight = (int) (height * cosine + width * sine);

		float dx = (rotatedWidth - bitmapWidth) / 2.0f;
		float dy = (rotatedHeight - bitmapHeight) / 2.0f;

		Bitmap decored = Bitmap.createBitmap(rotatedWidth, rotatedHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(decored);
		// Rotating about the canvas centre and drawing at (dx, dy) keeps the bitmap centred in the
		// larger canvas.
		canvas.rotate(angle, rotatedWidth / 2.0f, rotatedHeight / 2.0f);
		canvas.drawBitmap(bitmap, dx, dy, sPaint);
		canvas.drawRect(dx, dy, dx + bitmapWidth, dy + bitmapHeight,
				sStrokePaint);

		return decored;
	}

	/**
	 * Scales the bitmap to fit the given bounds and draws a frame on it.
	 */
	static Bitmap scaleAndFrame(Bitmap bitmap, int maxWidth, int maxHeight) {

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// The smaller ratio keeps the aspect ratio: 200x100 fitted into 100x100 gives a scale of
		// 0.5 and a 100x50 result.
		float scale = Math.min((float) maxWidth / bitmapWidth,
				(float) maxHeight / bitmapHeight);
		int width = (int) (bitmapWidth * scale);
		int height = (int) (bitmapHeight * scale);

		Bitmap decored = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// At a scale of one that is the source itself: the frame goes on a copy.
		if (decored == bitmap)
			decored = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		// Draw the frame
		Canvas canvas = new Canvas(decored);
		sStrokePaint.setAntiAlias(false);
		// The frame is inset by 1 pixel and drawn without anti-aliasing, so its edges stay sharp.
		canvas.drawRect(1, 1, width - 2, height - 2, sStrokePaint);
		sStrokePaint.setAntiAlias(true);

		return decored;
	}
}
