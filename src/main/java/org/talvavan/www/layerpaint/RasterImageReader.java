/*
 * Decodes an image from a URI, which may be a content provider URI, into an ARGB_8888 bitmap and
 * hands it to the MangaView as an opened document, a new layer or a texture-like layer.
 * loadRasterImage is the entry point. It calls loadFileToARGB888Bitmap, which calls
 * loadFileToBitmap, which chooses between a full-size decode and a downsampled decode. Input that
 * cannot be decoded ends in an IllegalArgumentException before the view is touched.
 */
package org.talvavan.www.layerpaint;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RasterImageReader {
	/**
	 * Load types accepted by loadRasterImage; any other value makes it throw a RuntimeException
	 * after decoding.
	 */
	public static final int LOAD_RASTER_IMPORT_AS_OPEN = 1;
	public static final int LOAD_RASTER_IMPORT_TO_LAYER = 2;
	public static final int LOAD_RASTER_IMPORT_TO_LAYER_LIKE_TEXTURE = 3;

	private ContentResolver m_contentResolver;

	private MangaView m_mangaView;

	private MangaView getMangaView() {
		return m_mangaView;
	}

	public RasterImageReader(ContentResolver contentResolver,
			MangaView mangaView) {
		m_contentResolver = contentResolver;
		m_mangaView = mangaView;
	}

	ContentResolver getContentResolver() {
		return m_contentResolver;
	}

	private Bitmap loadFileToARGB888Bitmap(Uri uri, int resizeFactor)
			throws FileNotFoundException, IOException {
		Bitmap original = loadFileToBitmap(uri, resizeFactor);
		if (original == null)
			return null; // not decodable; the caller rejects it
		if (original.getConfig() == Config.ARGB_8888)
			return original; // no need to convert..
		// Bitmaps in other configs are copied as immutable ARGB_8888 bitmaps, so callers always
		// get one pixel format.
		return original.copy(Config.ARGB_8888, false);
	}

	private Bitmap loadFileToBitmap(Uri uri, int resizeFactor)
			throws FileNotFoundException, IOException {
		// uri can be an URI using a ContentProvider

		if (resizeFactor == 1) {
			return decodeWithNoScale(uri);
		} else {
			// using resizeFactor as the sample size
			Options options = getOptionsWithResizeFactor(resizeFactor);

			InputStream input = null;
			// The stream is closed in finally even if decoding throws.
			try {
				input = getContentResolver().openInputStream(uri);
				return BitmapFactory.decodeStream(input, null, options);
			} finally {
				if (input != null)
					input.close();
			}
		}
	}

	private Bitmap decodeWithNoScale(Uri uri) throws IOException {
		{
			InputStream input = getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		}
	}

	private Options getOptionsWithResizeFactor(int resizeFactor) {
		Options options = new Options();
		// Full pixel data is decoded, not just the image bounds.
		options.inJustDecodeBounds = false;
		options.inSampleSize = resizeFactor;
		return options;
	}

	public void loadRasterImage(Uri uri, int resizeFactor, int loadType)
			throws IOException {
		Bitmap bitmap = loadFileToARGB888Bitmap(uri, resizeFactor);
		// A null decode result means the data is not a readable image.
		if (bitmap == null)
			throw new IllegalArgumentException();
		switch (loadType) {
		case RasterImageReader.LOAD_RASTER_IMPORT_AS_OPEN:
			// The URI string is passed as the opened file's name.
			getMangaView().openFile(uri.toString(), bitmap);
			break;
		case RasterImageReader.LOAD_RASTER_IMPORT_TO_LAYER:
			getMangaView().addLayer(bitmap);
			break;
		case RasterImageReader.LOAD_RASTER_IMPORT_TO_LAYER_LIKE_TEXTURE:
			getMangaView().addLayerLikeTexture(bitmap);
			break;
		default:
			throw new RuntimeException("never reached here");
		}
	}
}
