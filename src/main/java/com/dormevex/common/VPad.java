/*
 * Holds the on-screen control layout: up to sixteen rectangles indexed by button id, plus the
 * preferences that shape them. setSize records the view size, reloads preferences, fills default
 * positions with layoutControls and then runs rebuildLayout, which passes the same array to
 * LayoutPrefs.loadLayout, resizes entry 9 to the computed viewport, recentres entries 7 and 15,
 * shifts everything for a changed view size, and snaps and clamps each rectangle. GameSurfaceView
 * reads entry 9 as the game screen and checks getViewWidth/getViewHeight before drawing. Landscape
 * means a view wider than tall, and sizes and saved layouts are kept separately for each
 * orientation.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import com.dormevex.engine.RomSession;
import com.dalvoro.advanced.gba.emulator.R;

public class VPad extends ControlLayout {
	private boolean enableAB = true;
	private int aspectRatio = 0;
	/**
	 * Entries can be null; rebuildLayout skips null slots.
	 */
	private Rect[] buttonRects = new Rect[16];
	private float scale = 1.0f;
	private boolean fastForwardEnabled = true;
	/**
	 * Engine screen size recorded at the last setScale or setSize; hasSizeChanged compares it with
	 * the current one.
	 */
	private int engineHeight = 0;
	private float frameSize = -1.0f;
	private int engineWidth = 0;
	private int viewHeight = 0;

	private boolean fixedAspect = false;
	private boolean lrEnabled = false;
	private int layoutFlags = 0;

	/**
	 * Eight times the scale, passed as the step to snapByType.
	 */
	private int padSizePx = 8;
	/**
	 * Pad size preference for each orientation; getPadSizePref and layoutButtons pick one by
	 * isLandscape.
	 */
	private int landscapeSize = 0;
	private int portraitSize = 0;
	private boolean quickLoadEnabled = true;
	private boolean quickSaveEnabled = true;
	/**
	 * When true, rebuildLayout forces quick save, quick load and fast-forward off whatever the
	 * saved layout says.
	 */
	private boolean hideButtons = false;
	private boolean visible = true;

	private int padding = 0;
	private int viewWidth = 0;
	private boolean hasTurbo = false;
	private boolean enableYB = true;

	public void onRelease() {
	}

	public float getScale() {
		return this.scale;
	}

	public int getViewWidth() {
		return this.viewWidth;
	}

	public int getViewHeight() {
		return this.viewHeight;
	}

	public boolean isLREnabled() {
		return this.lrEnabled;
	}

	public boolean isTurboEnabled() {
		return this.hasTurbo;
	}

	public boolean isEnableAB() {
		return this.enableAB;
	}

	public int getPadSize() {
		return this.padSizePx;
	}

	public int getPadSizePref() {
		return isLandscape() ? this.landscapeSize : this.portraitSize;
	}

	/**
	 * A square view, including 0×0 before setSize, counts as portrait.
	 */
	public boolean isLandscape() {
		return this.viewWidth > this.viewHeight;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public boolean isQuickSaveEnabled() {
		return this.quickSaveEnabled;
	}

	public boolean isQuickLoadEnabled() {
		return this.quickLoadEnabled;
	}

	public boolean isFastForwardEnabled() {
		return this.fastForwardEnabled;
	}

	/**
	 * Turbo needs both the construction flag and the user preference.
	 */
	public boolean canUseTurbo() {
		return this.enableYB && this.hasTurbo;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setQuickSaveEnabled(boolean quickSaveEnabled) {
		this.quickSaveEnabled = quickSaveEnabled;
	}

	public void setQuickLoadEnabled(boolean quickLoadEnabled) {
		this.quickLoadEnabled = quickLoadEnabled;
	}

	public void setFastForwardEnabled(boolean fastForwardEnabled) {
		this.fastForwardEnabled = fastForwardEnabled;
	}

	/**
	 * Preferences load first, and the flag bits stay in layoutFlags for the layout helpers: 4 sets
	 * lrEnabled, 2 fixedAspect and 8 hasTurbo.
	 */
	public VPad(Context context, int flags) {
		loadPreferences(context);
		this.layoutFlags = flags;
		lrEnabled = hasFlag(flags, 4);
		fixedAspect = hasFlag(flags, 2);
		hasTurbo = hasFlag(flags, 8);
	}

	/**
	 * Returns null past the end and for slots not yet laid out; a negative index throws.
	 */
	public Rect getRect(int index) {
		if (index >= this.buttonRects.length) {
			return null;
		}
		return this.buttonRects[index];
	}

	/**
	 * 8 and 9 always show; 10 to 12 follow their own switches even with the pad hidden; 7 also
	 * needs enableAB; 15 needs the pad, the turbo flag and enableYB; unknown ids are hidden.
	 */
	public boolean isButtonVisible(int button) {
		switch (button) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 13:
		case 14:
			return this.visible;
		case 7:
			return this.visible && this.enableAB;
		case 10:
			return this.quickSaveEnabled;
		case 11:
			return this.quickLoadEnabled;
		case 12:
			return this.fastForwardEnabled;
		case 15:
			return (this.visible) && (this.hasTurbo) && (this.enableYB);
		case 8:
		case 9:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Scale 2.5 gives padSizePx 20; the view size goes back to zero, so hasSizeChanged reports a
	 * change and GameSurfaceView skips drawing until setSize runs again.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		this.padSizePx = ((int) (8.0F * this.scale));
		this.viewWidth = 0;
		this.viewHeight = 0;
		if (this.fixedAspect) {
			this.engineWidth = RomSession.getScreenWidth(0);
			this.engineHeight = RomSession.getScreenHeight(0);
		} else {
			this.engineWidth = RomSession.getScreenWidth(0);
			this.engineHeight = RomSession.getScreenHeight(0);
		}
	}

	/**
	 * These defaults match the ones loadPreferences falls back to; numeric values go in as strings
	 * through Prefs.
	 */
	public static void writeDefaults(Context context) {
		Prefs.putDefaultBool(context, R.string.pref_key_input_vpad_enable_ab, true);
		Prefs.putDefaultInt(context, R.string.pref_key_input_vpad_size_landscape, 0);
		Prefs.putDefaultInt(context, R.string.pref_key_input_vpad_size_portrait, 0);
		Prefs.putDefaultFloat(context, R.string.pref_key_graphics_frame_size, -1.0F);
		Prefs.putDefaultInt(context, R.string.pref_key_graphics_aspect_ratio, 0);
		Prefs.putDefaultBool(context, R.string.pref_key_input_vpad_enable_yb, true);
	}

	public void loadPreferences(Context context) {
		this.enableAB = Prefs.getBoolPref(context, R.string.pref_key_input_vpad_enable_ab, true);
		this.landscapeSize = Prefs.getIntPref(context, R.string.pref_key_input_vpad_size_landscape, 0);
		this.portraitSize = Prefs.getIntPref(context, R.string.pref_key_input_vpad_size_portrait, 0);
		this.frameSize = Prefs.getFloatPref(context, R.string.pref_key_graphics_frame_size, -1.0F);
		this.aspectRatio = Prefs.getIntPref(context, R.string.pref_key_graphics_aspect_ratio, 0);
		this.enableYB = Prefs.getBoolPref(context, R.string.pref_key_input_vpad_enable_yb, true);
	}

	/**
	 * Any change in the engine's screen size counts as a change; otherwise only the view's own
	 * size is compared, so after setScale zeroed it, any laid-out view reports true.
	 */
	public boolean hasSizeChanged(View view) {
		if ((this.engineWidth == RomSession.getScreenWidth(0)) && (this.engineHeight == RomSession.getScreenHeight(0))) {
			int width = view.getWidth();
			int height = view.getHeight();

			return (width != this.viewWidth) || (height != this.viewHeight);
		}
		return true;
	}

	private void layoutButtons(Context context, Rect[] rects) {
		layoutControls(rects, this.viewWidth, this.viewHeight, this.scale, this.frameSize, this.aspectRatio,
				isLandscape() ? this.landscapeSize : this.portraitSize, this.layoutFlags);
	}

	/**
	 * Preferences are reloaded before layoutButtons because the default layout depends on
	 * frameSize, aspectRatio and the pad size for the new orientation; rebuildLayout must come
	 * after, since it adjusts the rectangles that layout filled.
	 */
	public void setSize(Context context, int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		if (this.fixedAspect) {
			this.engineWidth = RomSession.getScreenWidth(0);
			this.engineHeight = RomSession.getScreenHeight(0);
			loadPreferences(context);
			layoutButtons(context, this.buttonRects);
			rebuildLayout(context);
		} else {
			this.engineWidth = RomSession.getScreenWidth(0);
			this.engineHeight = RomSession.getScreenHeight(0);
			loadPreferences(context);
			layoutButtons(context, this.buttonRects);
			rebuildLayout(context);
		}
	}

	/**
	 * Besides storing the size for the current orientation, it turns every optional button back on
	 * and recomputes default positions; nothing is persisted until savePreferences.
	 */
	public void setPadSize(Context context, int size) {
		if (isLandscape()) {
			this.landscapeSize = size;
		} else {
			this.portraitSize = size;
		}
		this.visible = true;
		this.quickSaveEnabled = true;
		this.quickLoadEnabled = true;
		this.fastForwardEnabled = true;

		layoutButtons(context, this.buttonRects);
	}

	/**
	 * Places rect 7 between rects 1 and 2, then snaps it.
	 */
	public void centerButtonAB() {
		centerBetween(this.buttonRects[1], this.buttonRects[2], this.buttonRects[7]);
		snapByType(this.buttonRects[7], this.padSizePx, 7);
	}

	public void centerButtonYB() {
		centerBetween(this.buttonRects[14], this.buttonRects[2], this.buttonRects[15]);
		snapByType(this.buttonRects[15], this.padSizePx, 15);
	}

	/**
	 * Button 8 is re-anchored to the top-right corner; others keep their top-left corner, so a
	 * rect at (100, 50) given a 60×60 size ends at (160, 110) before snapping.
	 */
	public void resizeButton(int button, int size) {
		Rect rect = buttonRect(button, size, this.scale, this.layoutFlags);
		if (button == 8) {
			this.buttonRects[button].left = (this.viewWidth - rect.width());
			this.buttonRects[button].top = 0;
			this.buttonRects[button].right = this.viewWidth;
			this.buttonRects[button].bottom = rect.height();
		} else {
			this.buttonRects[button].right = (this.buttonRects[button].left + rect.width());
			this.buttonRects[button].bottom = (this.buttonRects[button].top + rect.height());
			snapByType(this.buttonRects[button], this.padSizePx, button);
		}
		// Button 2 is an anchor for both combined buttons, so resizing it recentres 7 and 15.
		if ((button == 1) || (button == 2)) {
			centerButtonAB();
		}
		if ((button == 14) || (button == 2)) {
			centerButtonYB();
		}
	}

	/**
	 * config.touchRects is the live array, and only the current orientation's pad size is written
	 * back, as a string.
	 */
	public void savePreferences(Context context) {
		LayoutPrefs.LayoutConfig config = new LayoutPrefs.LayoutConfig();

		config.width = this.viewWidth;
		config.height = this.viewHeight;
		config.baseVpadSize = getPadSizePref();
		config.screenScale = this.frameSize;
		config.aspectRatio = this.aspectRatio;
		config.vpadEnabled = this.visible;
		config.quickSaveEnabled = this.quickSaveEnabled;
		config.quickLoadEnabled = this.quickLoadEnabled;
		config.fastForwardEnabled = this.fastForwardEnabled;
		config.touchRects = this.buttonRects;
		LayoutPrefs.saveLayout(context, isLandscape(), config);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (isLandscape()) {
			prefs.edit()
					.putString(context.getString(R.string.pref_key_input_vpad_size_landscape),
							this.landscapeSize + "")
					.commit();
		} else {
			prefs.edit()
					.putString(context.getString(R.string.pref_key_input_vpad_size_portrait),
							this.portraitSize + "")
					.commit();
		}
	}

	/**
	 * Saved flags replace the current ones, but hideButtons still wins for the three optional
	 * buttons.
	 */
	public void rebuildLayout(Context context) {
		LayoutPrefs.LayoutConfig config = new LayoutPrefs.LayoutConfig();

		config.touchRects = this.buttonRects;

		LayoutPrefs.loadLayout(context, isLandscape(), config);
		this.visible = config.vpadEnabled;
		this.quickSaveEnabled = config.quickSaveEnabled;
		this.quickLoadEnabled = config.quickLoadEnabled;
		this.fastForwardEnabled = config.fastForwardEnabled;
		if (this.hideButtons) {
			this.quickSaveEnabled = false;
			this.quickLoadEnabled = false;
			this.fastForwardEnabled = false;
		}
		Rect rect = computeViewport(this.viewWidth, this.viewHeight, this.frameSize, this.aspectRatio,
				this.layoutFlags);
		// Rect 9 keeps its centre and takes the viewport's size: centre 300 with width 360 gives
		// 120..480, and integer halves turn an odd width of 361 into 360.
		int i = (this.buttonRects[9].left + this.buttonRects[9].right) / 2;
		this.buttonRects[9].left = (i - rect.width() / 2);
		this.buttonRects[9].right = (i + rect.width() / 2);
		i = (this.buttonRects[9].top + this.buttonRects[9].bottom) / 2;
		this.buttonRects[9].top = (i - rect.height() / 2);
		this.buttonRects[9].bottom = (i + rect.height() / 2);

		centerBetween(this.buttonRects[1], this.buttonRects[2], this.buttonRects[7]);
		centerBetween(this.buttonRects[14], this.buttonRects[2], this.buttonRects[15]);
		placeAtRight(this.buttonRects[8]);
		// Moves rectangles to make up for the difference between the current view size and the
		// size stored with the loaded layout.
		shiftRectsHorizontally(this.viewWidth, config.width, this.padSizePx, this.buttonRects);
		shiftRectsVertically(this.viewHeight, config.height, this.padSizePx, this.buttonRects);

		for (int j = 0; j < this.buttonRects.length; j++) {
			if (this.buttonRects[j] != null) {
				snapByType(this.buttonRects[j], this.padSizePx, j);
				clampToBounds(this.viewWidth, this.viewHeight, this.buttonRects[j]);
			}
		}
	}

	// Pins the rect to the top-right corner of the view, keeping its size.
	private void placeAtRight(Rect rect) {
		int width = rect.width();
		int height = rect.height();
		// With viewWidth still 0 the rect would end at x = 0, so this needs setSize to have run.
		int right = getViewWidth();

		rect.left = (right - width);
		rect.right = (rect.left + width);
		rect.top = 0;
		rect.bottom = (rect.top + height);
	}

}
