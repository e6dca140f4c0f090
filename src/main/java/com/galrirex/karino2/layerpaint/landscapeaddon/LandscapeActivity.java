/*
 * An activity variant that turns on pro mode and a toggleable action bar, and refuses to run
 * unless a named package with a matching signing certificate is installed. The floating button
 * switches it between normal and landscape layouts: landscape hides the action bar and main UI and
 * hands the controls to the landscape overlay, and normal restores them. Color and brush changes
 * flow both ways. The overlay calls applyNewColorToUILP and notifyBrushPropertyChangedToUILP, and
 * the color override forwards back to the overlay.
 */
package com.galrirex.karino2.layerpaint.landscapeaddon;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import org.talvavan.www.layerpaint.FloatingOverlay;
import org.talvavan.www.layerpaint.LayerPaint;
import org.talvavan.www.layerpaint.NativeMangaView;
import org.talvavan.www.layerpaint.UILPMenu;

public class LandscapeActivity extends LayerPaint {
	// Signature of the LayerPaint package this add-on requires.
	final String SHIP_SIGNATURE = "30820257308201c0a00302010202044c2a8f51300d06092a864886f70d01010505003070310b3009060355040613024a50310e300c06035504081305546f6b796f3111300f060355040713085368696e6a756b7531133011060355040a130a6e6174746f752e6f726731133011060355040b130a6e6174746f752e6f7267311430120603550403130b486179616e65486179616f301e170d3130303633303030323635375a170d3337313131353030323635375a3070310b3009060355040613024a50310e300c06035504081305546f6b796f3111300f060355040713085368696e6a756b7531133011060355040a130a6e6174746f752e6f726731133011060355040b130a6e6174746f752e6f7267311430120603550403130b486179616e65486179616f30819f300d06092a864886f70d010101050003818d00308189028181008b7603fc6c9416afd408f49654703a4f7dd2eaecc6e29534b4a840eb5021c45b5b20d362375e3a75255961b5e75fcd2bd4ce1c3ecb9e214a13bf8938aaa49a5d1bb586c8231a3e4922767435ad444a479be6b548f9df1625eabbb8b6ead28bc969a58d98e18488eac2226dbc142e561719601f821da2e2a2dd6a497889c8e11b0203010001300d06092a864886f70d01010505000381810077e0ae0ce94636ce054045d352a4412711426836a9d02802e7da5b5be5123c884617ea8679f54eb80dc1033942eee86601ff802a18ba3bd71a7971219de80252276070d1efa77edc23ea409592a10e587abc7ef1ba5a5fbf45e1bba6c6140e377884d258a9ed55cd0db80ba830d928e46e06409e903edf4c138232afc0aecb36";

	@Override
	protected void updateFlavorSpecificPreferences(SharedPreferences prefs) {
		getMangaView().setProModeEnabled(true);

		getMangaView().setToggleActionBarEnabled(true);
		getMangaView().m_ui.menu().setMode(UILPMenu.MODE_7);

	}

	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private boolean isLayerPaintInstalled() {
		PackageManager pm = getPackageManager();

		try {
			// GET_SIGNATURES fills the signatures array. Only the first certificate's character
			// string is compared, so a package with this name but another signer is treated as not
			// installed.
			PackageInfo packageInfo = pm.getPackageInfo("org.talvavan.www.layerpaint",
							PackageManager.GET_SIGNATURES);
			String signString = packageInfo.signatures[0].toCharsString();
			boolean isValid = SHIP_SIGNATURE.equals(signString);
			if (!isValid)
				return false;
			else
				return true;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package also yields false.
			return false;
		}
	}

	private void gotoLayerPaintNotInstalledActivity() {
		Intent intent = new Intent(this, LayerPaintNotInstalledActivity.class);
		startActivity(intent);
		// finish removes this activity so it is not left on the back stack behind the notice.
		finish();
	}

	private void setShowAsActionNever(Menu menu, int id) {
		setShowAsActionBar(menu, id, MenuItem.SHOW_AS_ACTION_NEVER);
	}

	private void setShowAsActionBar(Menu menu, int id, int actionEnum) {
		MenuItem item = menu.findItem(id);
		// The id must exist in the menu, since findItem returns null otherwise.
		item.setShowAsAction(actionEnum);

	}

	public void hideActionBar() {
		// This relies on the tracked flag rather than the real bar state, so the flag must stay in
		// step with toggleActionBar.
		if (mActionBarIsShowing) {
			toggleActionBar();
		}
	}

	private boolean mActionBarIsShowing = true;

	@TargetApi(11)
	private void toggleActionBar() {
		if (getActionBar().isShowing()) {
			getActionBar().hide();
			mActionBarIsShowing = false;
		} else {
			getActionBar().show();
			mActionBarIsShowing = true;
		}

		// Invalidating the menu leads to onPrepareOptionsMenu, which re-places the three items for
		// the new bar state.
		invalidateOptionsMenu();

	}

	public void ensureActionBarShow() {
		if (mActionBarIsShowing)
			return;
		toggleActionBar();
	}

	@TargetApi(11)
	private void handleHideActionBarCase(Menu menu) {
		// While the bar is shown, the canvas, PSD-save and share items may sit on it; while it is
		// hidden, they move to the overflow menu.
		if (mActionBarIsShowing) {
			setShowAsActionBar(menu, R.id.menu_canvas,
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			setShowAsActionBar(menu, R.id.menu_save_psd,
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			setShowAsActionBar(menu, R.id.menu_share,
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			setShowAsActionNever(menu, R.id.menu_canvas);
			setShowAsActionNever(menu, R.id.menu_save_psd);
			setShowAsActionNever(menu, R.id.menu_share);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The check runs after super.onCreate, so base setup has already happened even when the
		// activity then leaves.
		if (!isLayerPaintInstalled()) {
			gotoLayerPaintNotInstalledActivity();
			return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);

		handleHideActionBarCase(menu);

		return ret;
	}

	private boolean isLandscape = false;

	private void gotoNormalMode() {
		isLandscape = false;
		ensureActionBarShow();
		getMangaView().m_ui.setVisibility(true);
		getFloatingOverlayLandscape().gotoNormalMode();
	}

	private FloatingOverlayLandscape getFloatingOverlayLandscape() {
		// The cast holds when m_fo is the overlay built by createFloatingOverlay.
		return (FloatingOverlayLandscape) getMangaView().m_fo;
	}

	private void gotoLandscapeMode() {
		isLandscape = true;
		// This checks the real bar, while hideActionBar checks the flag, so the bar is hidden only
		// when both say it is shown.
		if (getActionBar().isShowing())
			hideActionBar();
		getMangaView().m_ui.setVisibility(false);

		getFloatingOverlayLandscape().gotoLandscapeMode();

	}

	@Override
	public void notifyFloatingButtonPressed() {

		// The floating button toggles between landscape and normal mode.
		if (isLandscape) {
			gotoNormalMode();
		} else {
			gotoLandscapeMode();
		}
	}

	@Override
	public FloatingOverlay createFloatingOverlay(NativeMangaView native_) {
		return new FloatingOverlayLandscape(this, native_, 0);
	}

	@Override
	public void applyNewColorToUILP(int color) {
		super.applyNewColorToUILP(color);
		// This keeps the overlay's picker in sync. When the picker itself started this call, its
		// reentry guard makes the call do nothing.
		getFloatingOverlayLandscape().setColor(color);
	}

	public void notifyBrushPropertyChangedToUILP() {
		getMangaView().m_ui.option().updateAll();
	}

	@Override
	protected boolean isSupportToggleActionBar() {
		return true;
	}
}
