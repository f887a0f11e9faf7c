package com.valrivio.snowreport.loader;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.crittercism.app.Crittercism;
import com.valrivio.snowreport.ReiSnowReportApplication;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * A loader for loading background images in activity backgrounds.
 */
public class BackgroundImageTask extends AsyncTask<Void, Void, Bitmap> {

	/**
	 * The receiver of the decoded bitmap decides who owns it afterwards.
	 */
	public interface BitmapLoadCallback {

		/**
		 * 
		 * @param b
		 *            the bitmap that was loaded
		 * @return true to take ownership of the bitmap, false to let the task
		 *         attempt to re-use the bitmap
		 */
		public boolean onBitmapLoaded(Bitmap b);

	}

	/**
	 * The maximum number of bitmaps kept in the recycled bitmap queue.
	 */
	private static final int RECYCLED_BITMAP_QUEUE_SIZE = 2;

	/**
	 * This pool is shared by all tasks and holds at most RECYCLED_BITMAP_QUEUE_SIZE bitmaps, which
	 * are offered as inBitmap for later decodes.
	 */
	private static Queue<Bitmap> recycledBitmaps = new ConcurrentLinkedQueue<Bitmap>();

	/**
	 * Weak references keep a pending task from holding the view or callback alive.
	 */
	private WeakReference<ImageView> imageViewRef;

	private int resId;

	private WeakReference<BitmapLoadCallback> callbackRef;

	/**
	 * Constructor.
	 * 
	 * @param imageView
	 * @param resId
	 * @param callback
	 */
	public BackgroundImageTask(ImageView imageView, int resId,
			BitmapLoadCallback callback) {
		super();

		this.imageViewRef = new WeakReference<ImageView>(imageView);
		this.resId = resId;
		this.callbackRef = new WeakReference<BitmapLoadCallback>(callback);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void executeOnThreadPool() {

		try{

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets
				// several decodes run in parallel.
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				execute(new Void[0]);
			}

		} catch (RejectedExecutionException rejection){

			// A full executor rejects the task. The rejection is logged and the image is simply
			// not loaded.
			Crittercism.logHandledException(rejection);

		} 

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		final ImageView iv = imageViewRef.get();
		if (iv == null) {
			// clear out the views so we don't load a useless image
			cancel(true);
		} else {
			// set white background
			iv.setImageResource(android.R.color.white);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected Bitmap doInBackground(Void... params) {
		Resources res = ReiSnowReportApplication.getAppContext().getResources();

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize, forcing the screen width.
		final int screenWidth = res.getDisplayMetrics().widthPixels;
		options.inJustDecodeBounds = false;
		// For example, a 2000x1500 image on a 1080x1920 screen: width exceeds 1080, halfHeight 750
		// is not above 1920, so the loop stays at 1. The final doubling then gives 2, which
		// decodes to 1000x750.
		options.inSampleSize = calculateInSampleSize(options, screenWidth,
				res.getDisplayMetrics().heightPixels);

		Bitmap result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, a mutable decode lets the result be reused as inBitmap later.
			options.inMutable = true;

			result = decodeBitmapWithRecycling(res, options);
		} else {
			result = decodeBitmap(res, options);
		}

		return result;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}

			// This offers some additional logic in case the image has a strange
			// aspect ratio.
			// For example, a panorama may have a much larger width than height.
			// In these cases
			// we should end up with a scale that may be smaller than the
			// requested size.
			inSampleSize *= 2;
		}

		return inSampleSize;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		setImageBitmapImmediate(result);

		boolean used = false;
		final BitmapLoadCallback callback = callbackRef.get();
		if (callback != null) {
			// If the callback returns false or is gone, the bitmap goes back into the reuse pool.
			used = callback.onBitmapLoaded(result);
		}

		if (!used) {
			recycleBitmap(result);
		}

	}

	private Bitmap decodeBitmap(Resources res, BitmapFactory.Options options) {
		Bitmap result = null;
		try {
			result = BitmapFactory.decodeResource(res, resId, options);
		} catch (OutOfMemoryError e) {
			Crittercism.logHandledException(e);
			result = null;
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Bitmap decodeBitmapWithRecycling(Resources res,
			BitmapFactory.Options options) {
		Bitmap result = null;
		try {
			final Bitmap recycledBitmap = takeRecycledBitmap();
			if (recycledBitmap != null) {
				// A reused bitmap with incompatible dimensions makes decoding throw
				// IllegalArgumentException. That is caught below.
				options.inBitmap = recycledBitmap;
			}

			result = decodeBitmap(res, options);
		} catch (IllegalArgumentException e) {
			// we'll do it the desperate way
		}

		// final desperate attempt
		if (result == null) {
			// This retries without reuse after an IllegalArgumentException, or after decodeBitmap
			// returned null on OutOfMemoryError.
			options.inBitmap = null;
			result = decodeBitmap(res, options);
		}

		return result;
	}

	private void setImageBitmapImmediate(Bitmap bitmap) {
		final ImageView iv = imageViewRef.get();
		if (iv != null) {
			iv.setImageBitmap(bitmap);
			// opaque white background when there is no bitmap
			iv.setBackgroundColor(bitmap == null ? Color.WHITE
					: Color.TRANSPARENT);
		}
	}

	private static Bitmap takeRecycledBitmap() {
		Bitmap result = null;
		// Locking on the same queue as recycleBitmap keeps its size check and add from
		// interleaving with this poll.
		synchronized (recycledBitmaps) {
			result = recycledBitmaps.poll();
		}
		return result;
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (recycledBitmaps) {
				// When the pool is full, bitmaps are recycled right away before Honeycomb. On
				// later versions they are left to the garbage collector.
				if (recycledBitmaps.size() < RECYCLED_BITMAP_QUEUE_SIZE) {
					recycledBitmaps.add(bitmap);
				} else {
					// if it's pre-api 11, we have to recycle now
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						bitmap.recycle();
					}
				}
			}
		}
	}

	public static void clearRecycledBitmaps() {
		synchronized (recycledBitmaps) {
			recycledBitmaps.clear();
		}
	}
}
