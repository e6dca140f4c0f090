/*
 * An activity that lists the .psd and .PSD files in the LayerPaint folder of external storage as a
 * grid of thumbnails, newest first. Tapping a file returns its absolute path under the extra
 * "path" with RESULT_OK. The native getPSDThumbnail renders each thumbnail into a pixel buffer
 * that all views of the adapter share, and the buffer is then wrapped in a Bitmap. A long-press
 * menu deletes a file and rebuilds the adapter, so the grid shows the folder again.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PsdGallery extends Activity {
	private ImageAdapter m_adapter;

    public native boolean getPSDThumbnail(String path, int pixels[], int w, int h);
	
	public class ImageAdapter extends BaseAdapter implements ListAdapter {

		private class ThumbnailImageView extends ImageView {
			private File m_file;

			public void setFile(File file) {
				m_file = file;
				updateThumbnail();
			}
			
			public ThumbnailImageView(Context c, File file) {
				super(c);
				m_file = file;
				// The minimum height starts at the adapter's 100 and later follows the measured
				// width.
				setMinimumHeight(m_thumbnailHeight);
			}

			@Override
			protected void onMeasure(int w, int h) {
				super.onMeasure(w, h);

				// The shared buffer is reallocated on the first measure and whenever the stored
				// area differs from the measured area. Both stored sides take the measured width,
				// so a cell 180 pixels wide gets a 180×180 buffer of 32400 ints.
				if (mColors == null ||
					m_thumbnailWidth * m_thumbnailHeight != getMeasuredWidth() * getMeasuredHeight()) {
					m_thumbnailHeight = getMeasuredWidth();
					m_thumbnailWidth = getMeasuredWidth();
					mColors = new int[m_thumbnailWidth * m_thumbnailHeight];
				}

				updateThumbnail();
			}
			
			private void updateThumbnail() {
				// Fills the shared mColors buffer and builds the Bitmap from it, using the
				// measured width as both width and height.
				getPSDThumbnail(m_file.getAbsolutePath(), mColors, getMeasuredWidth(), getMeasuredWidth());
				Bitmap bitmap = Bitmap.createBitmap(mColors, getMeasuredWidth(), getMeasuredWidth(), 
						Bitmap.Config.ARGB_8888);
				setImageBitmap(bitmap);
			}
		}
		
		private int m_thumbnailWidth = -1;
		private int m_thumbnailHeight = 100;
		int [] mColors;
		
		private Context m_context;
		private String[] m_files;
		private File m_dir;

		public ImageAdapter(File path, Context context) {
			m_dir = path;
			m_context = context;

			File[] psdFiles = m_dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".psd") ||
							name.endsWith(".PSD");
				}});
			// listFiles returns null when the directory does not exist
			if (psdFiles == null)
				psdFiles = new File[0];

			Arrays.sort(psdFiles, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					// Compares rhs against lhs, so the most recently modified file sorts first.
					return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
				}});

			ArrayList<String> names = new ArrayList<String>();
			for (File f : psdFiles)
				names.add(f.getName());

			// An empty listing, including a missing folder, leaves m_files null; getCount and
			// fileExists both check for null.
			if (names.size() == 0)
				m_files = null;
			else
				m_files = names.toArray(new String[] { "" });
		}

		public boolean fileExists() {
			return m_files != null && m_files.length > 0;
		}

		public int getCount() {
			return m_files == null ? 0 : m_files.length;
		}

		public Object getItem(int position) {
			return m_files[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				File f = new File(m_dir, m_files[position]);
				ThumbnailImageView imageView;
				// A recycled view is pointed at the new file, which redraws its thumbnail at once;
				// a new view draws its thumbnail in onMeasure.
				if (convertView == null) {
					imageView = new ThumbnailImageView(m_context, f);
					imageView.setBackgroundColor(0xffffffff);
				} else {
					imageView = (ThumbnailImageView)convertView;
					imageView.setFile(f);
				}
				// The tag carries the File, so the click and context-menu handlers can get it back
				// from the view alone.
				imageView.setTag(f);
				return imageView;
			} catch (NullPointerException e) {
				// Rethrows with the directory, position and file name in the message while keeping
				// the original stack trace, to show which entry failed.
				NullPointerException npe = new NullPointerException(
						"#21: can't open psd: dir=" + m_dir.toString() + ", pos=" + position + ", fileName=" + m_files[position]);
				npe.setStackTrace(e.getStackTrace());
				throw npe;
			}
		}
	}

    private void resetAdapter(GridView gv) {
	    // Each call scans the folder again through a new adapter, which is how the grid picks up
	    // deletions.
	    m_adapter = new ImageAdapter(
	    		new File(Environment.getExternalStorageDirectory(), "LayerPaint"),
	    		PsdGallery.this);
	    gv.setAdapter(m_adapter);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.psd_gallery);

		GridView gv = findViewById(R.id.psd_grid);
		resetAdapter(gv);
		// Shows an error message when the folder has no PSD files or does not exist; the activity
		// stays open with an empty grid.
		if (!m_adapter.fileExists())
			LayerPaint.showMessage(this, getText(R.string.error_dialog_title_label),
					getText(R.string.file_not_found_label));

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				File f = (File)v.getTag();
				Intent result = new Intent();
				result.putExtra("path", f.getAbsolutePath());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		registerForContextMenu(gv);
    }

	@Override
	public void onCreateContextMenu(
			ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(R.string.context_menu_delete_label);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        File f = (File)menuInfo.targetView.getTag();
        // The file is deleted without confirmation, and the adapter is rebuilt at once so the grid
        // drops it.
        f.delete();
        resetAdapter(findViewById(R.id.psd_grid));

        return super.onContextItemSelected(item);
    }

	static {
		// Loads the same libraries as NativeMangaView in the same order, since getPSDThumbnail is
		// native.
		System.loadLibrary("z");
		System.loadLibrary("layerpaint-jni");
	}
}
