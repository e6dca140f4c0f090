/*
 * Writes the drawing held by a NativeMangaView to image files under a LayerPaint folder at the
 * root of external storage, with a tmp subfolder for temporary and auto-saved files. PNG export
 * turns the native pixel buffer into a Bitmap, cropped to the selection when there is one, then
 * registers the file with MediaStore and asks the media scanner to index it. PSD export has the
 * native side write a staging file that is then renamed into place. Temporary outputs use fixed
 * names, so each new one takes the place of the last.
 */
package org.talvavan.www.layerpaint;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MangaFileWriter {

    private Context m_ctx;
    private ContentResolver m_contentResolver;
    private NativeMangaView m_native;
    private MangaView m_mangaView;

    public MangaFileWriter(Context ctx, ContentResolver content, NativeMangaView nativeMangaView,
            MangaView mangaView) {
        m_ctx = ctx;
        m_contentResolver = content;
        m_native = nativeMangaView;
        m_mangaView = mangaView;
    }

    NativeMangaView getNative() {
        return m_native;
    }

    MangaView getMangaView() {
        return m_mangaView;
    }

    ContentResolver getContentResolver() {
        return m_contentResolver;
    }

    /**
     * Builds a name from the current date and time, year first, ending in the milliseconds field:
     * 5 ms past the second ends in 05, 123 ms ends in 123.
     */
    public static String createFileBaseName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSS");
        return sdf.format(new Date());
    }

    /**
     * Saves under a fresh timestamped name in the store directory and returns that File rather
     * than the MediaStore Uri.
     */
    public File saveAsPng(boolean transparent) throws IOException {
        File storeDir = getFileStoreDirectory();

        String fileNameBase = createFileBaseName();
        File path = new File(storeDir, fileNameBase + ".png");

        saveAsPng(storeDir, path, transparent);
        return path;
    }

    /**
     * Order matters: the file must exist before it is registered, and the scan is pointed at the
     * directory rather than the file.
     */
    public Uri saveAsPng(File dir, File path, boolean transparent) throws FileNotFoundException,
            IOException {

        saveAsPngWithoutRegisterMIME(path, transparent);
        Uri uri = registerMIMEType(path, "image/png");

        scanMedia(dir.getAbsolutePath());

        return uri;
    }

    public void saveAsPngWithoutRegisterMIME(File path, boolean transparent) throws IOException,
            FileNotFoundException {

        final int Left = 0;
        final int Top = 1;
        final int Right = 2;
        final int Bottom = 3;

        // A non-null selection is read as {left, top, right, bottom} and the saved image is
        // cropped to it, so a selection of {10, 20, 110, 70} yields a 100 by 50 PNG.
        int[] selectedRect = getNative().getSelectedRect();
        // buf[0] = width, buf[1] = height, pixels start at buf[2]
        int[] buf = getNative().onSave(transparent);
        // Offset 2 skips the size header and the stride equals the width, so rows are read as
        // packed with no padding.
        Bitmap bitmap = Bitmap.createBitmap(buf, 2, buf[0], buf[0], buf[1],
                Bitmap.Config.ARGB_8888);
        if (selectedRect != null) {
            Rect rect = new Rect(selectedRect[Left], selectedRect[Top], selectedRect[Right],
                    selectedRect[Bottom]);
            bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        }
        path.createNewFile();

        FileOutputStream o = new FileOutputStream(path);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        o.close();
    }

    /**
     * Uses raw column names. If insert gives no row, the existing row for the same _data path is
     * returned, or null if there is none; where MediaStore refuses the insert, the file's own Uri.
     */
    private Uri registerMIMEType(File path, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("title", path.getName());
        values.put("mime_type", mimeType);
        values.put("_data", path.toString());
        Uri uri;
        try {
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            // MediaStore refuses _data from apps that target Android 10 or later; the file itself
            // is written, so its file Uri stands in.
            return Uri.fromFile(path);
        }
        if (uri != null) {
            return uri;
        }
        // Already registered: look up the existing entry by its file path
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, "_data=? ",
                new String[] { path.toString() }, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Only the first matching row is used.
            final int index = cursor.getColumnIndex("_id");
            int id = cursor.getInt(index);
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } finally {
            cursor.close();
        }
    }

    public static File getFileStoreDirectory() throws IOException {
        File storeDir = new File(Environment.getExternalStorageDirectory(), "LayerPaint");
        ensureDirExist(storeDir);
        return storeDir;
    }

    /**
     * mkdir creates only the last path segment, so the parent must already exist; any failure to
     * create it throws an IOException with no message.
     */
    public static void ensureDirExist(File dir) throws IOException {
        if (dir.exists()) {
            return;
        }
        if (!dir.mkdir()) {
            throw new IOException();
        }
    }

    /**
     * The local Scanner connects as soon as it is built, starts the scan once the connection is up
     * and disconnects when the scan reports completion; the caller keeps no reference to it.
     */
    private void scanMedia(final String resourcePath) {

        final class Scanner implements MediaScannerConnection.MediaScannerConnectionClient {
            private final MediaScannerConnection connector;

            Scanner(Context context) {
                this.connector = new MediaScannerConnection(context, this);
                this.connector.connect();
            }

            @Override
            public void onMediaScannerConnected() {
                // resourcePath is whatever the caller passed; saveAsPng passes the directory.
                this.connector.scanFile(resourcePath, "image/*");
            }

            @Override
            public void onScanCompleted(final String path, final Uri uri) {
                this.connector.disconnect();
            }
        }

        new Scanner(m_ctx);
    }

    private static File getTmpStoreDirectory() throws IOException {

        File root = getFileStoreDirectory();
        File dir = new File(root, "tmp");
        ensureDirExist(dir);
        return dir;
    }

    /**
     * Always writes tmp/temp.png, deleting any earlier one first; unlike saveAsPng it registers
     * the file but starts no media scan.
     */
    public Uri saveAsPngToTmp(boolean transparent) throws FileNotFoundException, IOException {
        File tmpStoreDir = getTmpStoreDirectory();
        File path;
        {
            path = new File(tmpStoreDir, "temp.png");
            if (path.exists()) {
                path.delete();
            }
        }
        saveAsPngWithoutRegisterMIME(path, transparent);
        return registerMIMEType(path, "image/png");
    }

    /**
     * Writes tmp/temp.psd through savePsd and returns a plain file Uri with no MediaStore
     * registration.
     */
    public Uri saveAsPsdToTmp() throws FileNotFoundException, IOException {
        File tmpStoreDir = getTmpStoreDirectory();
        File path;
        {
            path = new File(tmpStoreDir, "temp.psd");
            if (path.exists()) {
                path.delete();
            }
        }
        savePsd(path.getAbsolutePath());

        return Uri.fromFile(path);
    }

    /**
     * Picks a timestamped .psd path in the store directory and hands it to MangaView.savePsdAs
     * rather than writing the file here.
     */
    public void saveAsNewPsd() throws IOException {
        String fileNameBase = createFileBaseName();
        File root = getFileStoreDirectory();
        File path = new File(root, fileNameBase + ".psd");
        String saveFilePath = path.getAbsolutePath();
        getMangaView().savePsdAs(saveFilePath);
    }

    public void savePsd(String saveFilePath) throws IOException {
        // とりあえず一時フォルダに保存して、定位置にリネーム
        File tmp = getFileStoreDirectory();
        // The native writer targets a fixed staging name in the store directory itself, not in
        // tmp; renameTo then moves it to saveFilePath.
        File tmpPsd = new File(tmp, "tmp_save.psd");
        getNative().onSavePSD(tmpPsd.getAbsolutePath());

        File dst = new File(saveFilePath);
        tmpPsd.renameTo(dst);
    }

    /**
     * Auto-save always targets the same tmp/auto_saved.psd path through savePsd.
     */
    public void saveTmpBuffer() throws IOException {
        File path = getAutoSavedFile();
        savePsd(path.getAbsolutePath());
    }

    public static File getAutoSavedFile() throws IOException {
        File root = getTmpStoreDirectory();
        return new File(root, "auto_saved.psd");
    }

}
