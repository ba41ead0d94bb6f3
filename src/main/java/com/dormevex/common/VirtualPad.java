/*
 * Maps touches on the on-screen pad to GBA key bits and draws the pad with GL ES 1 textures.
 * handleTouch runs on the UI thread, finds the button under each pointer, vibrates on new presses,
 * sends handler messages for the quick buttons and publishes the held and turbo keys through
 * volatile fields that pollButtons reads. reload decodes the button pictures and marks the
 * textures dirty; draw, on the GL thread, then uploads them, and the synchronized methods keep the
 * two threads from touching the bitmaps at once. The separate menu view takes clicks for button 8.
 */
package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalvoro.advanced.gba.emulator.R;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * The on-screen pad over the game picture. Its buttons are VPad's rects, by ControlLayout's
 * buttonNames index. Touches set the held keys on the UI thread and the loop thread reads them
 * through pollButtons.
 */
public class VirtualPad {
	// GBA key bits per button: A 1, B 2, Select 4, Start 8, Right 16, Left 32, Up 64, Down 128,
	// R 256, L 512. X, Y and Y+B also hold their bits in TURBO_KEYS.
	private static final int[] BUTTON_KEYS = { 0, 1, 2, 8, 4, 512, 256, 3, 0, 0, 0, 0, 0, 1, 2, 2 };
	/**
	 * Indexed like BUTTON_KEYS: the bits that pollButtons clears on every other poll.
	 */
	private static final int[] TURBO_KEYS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 2 };
	// Right, up-right, up, and so on counterclockwise, in 45 degree steps.
	private static final int[] DPAD_KEYS = { 16, 80, 64, 96, 32, 160, 128, 144 };
	// Plain buttons are hit first, so the A+B and Y+B rects act only where they leave a gap.
	private static final int[] HIT_ORDER = { 0, 1, 2, 3, 4, 5, 6, 13, 14, 7, 15, 10, 11, 12 };
	private static final int[] PICTURES = { R.drawable.dpad, R.drawable.a_button, R.drawable.b_button,
			R.drawable.start, R.drawable.select, R.drawable.l_button, R.drawable.r_button, 0, R.drawable.menu, 0,
			R.drawable.save_button, R.drawable.load_button, R.drawable.ff_button, R.drawable.x_button,
			R.drawable.y_button, 0 };
	private static final int[] PRESSED_PICTURES = { R.drawable.dpad2, R.drawable.a_button2, R.drawable.b_button2,
			R.drawable.start2, R.drawable.select2, R.drawable.l_button2, R.drawable.r_button2, 0, R.drawable.menu2, 0,
			0, 0, 0, R.drawable.x_button2, R.drawable.y_button2, 0 };

	private Handler handler = null;
	private FrameLayout container = null;
	private VPad vpad = null;
	private Vibrator vibrator = null;
	private View menuView = null;

	private int vibrateLength = 0;
	private boolean animation = true;
	private boolean visible = true;
	private boolean toggleMode = false;
	private boolean alternateLayout = false;
	private float speed = 1.0f;

	/**
	 * One bit per pressed button index, e.g. bit 5 for L; draw reads it to pick the pressed
	 * picture.
	 */
	private int pressedButtons = 0;
	private volatile int heldKeys = 0;
	private volatile int turboKeys = 0;
	/**
	 * L and R bits held by toggle mode between presses.
	 */
	private int latchedKeys = 0;
	private int invertMask = 0;
	private boolean turboOn = false;

	private Bitmap[] bitmaps = new Bitmap[16];
	private Bitmap[] pressedBitmaps = new Bitmap[16];
	private int[] textures = new int[16];
	private int[] pressedTextures = new int[16];
	/**
	 * Set by reload and releaseTextures so the next draw rebuilds all textures on the GL thread,
	 * where the GL context is current.
	 */
	private boolean texturesDirty = true;

	public VirtualPad(Context context, Handler handler, FrameLayout container, VPad vpad) {
		this.handler = handler;
		this.container = container;
		this.vpad = vpad;
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Sized and placed over the menu button by applyLayout.
		this.menuView = new View(context);
		this.menuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				// The click is passed on as message 104 to the given handler.
				VirtualPad.this.handler.sendEmptyMessage(104);
			}
		});
		this.container.addView(this.menuView, new FrameLayout.LayoutParams(0, 0));
	}

	public static void resetPrefs(Context context) {
		Prefs.putDefaultInt(context, R.string.pref_key_input_vpad_vibrate_length, 2);
		Prefs.putDefaultBool(context, R.string.pref_key_input_vpad_animation, true);
	}

	public synchronized void reload(Context context) {
		this.vibrateLength = Prefs.getIntPref(context, R.string.pref_key_input_vpad_vibrate_length, 2);
		this.animation = Prefs.getBoolPref(context, R.string.pref_key_input_vpad_animation, true);
		// The old bitmaps are freed first; textures already uploaded from them stay until the next
		// draw replaces them.
		recycle();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Pictures keep their pixel size instead of being scaled for screen density; the rects
		// give the drawn size.
		options.inScaled = false;
		for (int i = 0; i < 16; i++) {
			if (PICTURES[i] != 0)
				this.bitmaps[i] = BitmapFactory.decodeResource(context.getResources(), PICTURES[i], options);
			if (PRESSED_PICTURES[i] != 0)
				this.pressedBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), PRESSED_PICTURES[i],
						options);
		}
		// The GL thread uploads them on its next draw.
		this.texturesDirty = true;
	}

	public synchronized void recycle() {
		for (int i = 0; i < 16; i++) {
			if (this.bitmaps[i] != null)
				this.bitmaps[i].recycle();
			if (this.pressedBitmaps[i] != null)
				this.pressedBitmaps[i].recycle();
			this.bitmaps[i] = null;
			this.pressedBitmaps[i] = null;
		}
	}

	public void reset() {
		this.pressedButtons = 0;
		this.latchedKeys = 0;
		this.heldKeys = 0;
		this.turboKeys = 0;
	}

	/**
	 * Turbo buttons and the invert mask flip their held keys on alternate polls, as
	 * GamepadInputHandler.maskButton does.
	 */
	public int pollButtons() {
		int state = this.heldKeys;
		// On the off poll the turbo and inverted keys are removed, so a held turbo button
		// alternates between released and pressed over successive polls.
		if (!this.turboOn)
			state &= ~(this.turboKeys | this.invertMask);
		this.turboOn = !this.turboOn;
		return state;
	}

	/**
	 * The menu view follows rect 8; it is added again so it stays above views added later.
	 */
	public void applyLayout() {
		// Without a rect 8 the menu view keeps its previous size and place.
		Rect rect = this.vpad.getRect(8);
		if (rect == null)
			return;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.leftMargin = rect.left;
		params.topMargin = rect.top;
		this.container.removeView(this.menuView);
		this.container.addView(this.menuView, params);
	}

	public void setInvertMask(int mask) {
		this.invertMask = mask;
	}

	public void setAlternateLayout(boolean alternate) {
		this.alternateLayout = alternate;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setToggleMode(boolean toggle) {
		this.toggleMode = toggle;
		// Clearing the latch means switching modes never leaves L or R stuck down.
		this.latchedKeys = 0;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public View getView() {
		return this.menuView;
	}

	/**
	 * Hiding the pad leaves what VPad keeps without it: the menu and the quick buttons.
	 */
	private boolean isShown(int button) {
		Rect rect = this.vpad.getRect(button);
		// An empty or missing rect, or one VPad reports hidden, is never drawn or hit.
		return rect != null && !rect.isEmpty() && this.vpad.isButtonVisible(button)
				&& (this.visible || (button >= 8 && button <= 12));
	}

	private int findButton(int x, int y) {
		// Buttons 8 and 9 are not in HIT_ORDER, so the pad never presses them; button 8 takes
		// clicks through menuView instead.
		for (int button : HIT_ORDER) {
			if (isShown(button) && this.vpad.getRect(button).contains(x, y))
				return button;
		}
		return -1;
	}

	private void vibrate() {
		// Each level of the setting is 10 ms.
		if (this.vibrateLength > 0 && this.vibrator != null)
			this.vibrator.vibrate(this.vibrateLength * 10L);
	}

	/**
	 * Every pointer still down presses the button under it, so a lifted or moved-off pointer
	 * releases its button.
	 */
	public boolean handleTouch(MotionEvent event) {
		int action = event.getActionMasked();
		int buttons = 0;
		int keys = 0;
		if (action != MotionEvent.ACTION_CANCEL) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				// On an up action the lifting pointer is still in the event, so it is skipped to
				// release its button now.
				if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
						&& i == event.getActionIndex())
					continue;
				int x = (int) event.getX(i);
				int y = (int) event.getY(i);
				int button = findButton(x, y);
				if (button < 0)
					continue;
				buttons |= 1 << button;
				if (button == 0) {
					Rect rect = this.vpad.getRect(0);
					// Screen y grows downwards, so it is flipped to get a normal angle with 0 to
					// the right.
					double angle = Math.atan2(rect.centerY() - y, x - rect.centerX());
					// Rounds to the nearest 45 degree step and wraps -4..4 to 0..7: straight up is
					// pi/2, step 2, Up 64; down-right is -pi/4, step -1, index 7, 144 (Right and
					// Down); left can come out as 4 or -4, both index 4.
					keys |= DPAD_KEYS[((int) Math.round(angle / (Math.PI / 4)) + 8) % 8];
				}
			}
		}
		// Buttons pressed in this event but not the last; only these vibrate and send messages, so
		// a held button fires once.
		int down = buttons & ~this.pressedButtons;
		this.pressedButtons = buttons;
		if (down != 0)
			vibrate();
		// Buttons 10, 11 and 12 only send messages 101, 102 and 103 to the handler and set no
		// keys.
		if ((down & (1 << 10)) != 0)
			this.handler.sendEmptyMessage(101);
		if ((down & (1 << 11)) != 0)
			this.handler.sendEmptyMessage(102);
		if ((down & (1 << 12)) != 0)
			this.handler.sendEmptyMessage(103);
		// In toggle mode L and R latch: each new press flips them.
		if (this.toggleMode)
			this.latchedKeys ^= ((down & (1 << 5)) != 0 ? 512 : 0) | ((down & (1 << 6)) != 0 ? 256 : 0);
		int turbo = 0;
		for (int i = 0; i < 16; i++) {
			if ((buttons & (1 << i)) != 0) {
				keys |= BUTTON_KEYS[i];
				turbo |= TURBO_KEYS[i];
			}
		}
		// 768 is L (512) and R (256); in toggle mode their keys come only from the latch, so
		// pressing L twice sets and then clears 512.
		if (this.toggleMode)
			keys = (keys & ~768) | this.latchedKeys;
		this.turboKeys = turbo;
		this.heldKeys = keys;
		return true;
	}

	private static int createTexture(GL10 gl, Bitmap bitmap) {
		// Returns 0 for a null or recycled bitmap, which draw treats as no picture.
		if (bitmap == null || bitmap.isRecycled())
			return 0;
		int width = 1;
		int height = 1;
		// Rounds each side up to a power of two, e.g. a 100x60 picture becomes a 128x64 texture.
		while (width < bitmap.getWidth())
			width *= 2;
		while (height < bitmap.getHeight())
			height *= 2;
		// GL ES 1 textures are power-of-two sized.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, scaled, 0);
		// crop rectangle flipped vertically
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, new int[] { 0, height, width, -height }, 0);
		// When no scaling was needed the platform may hand back the source itself, which bitmaps
		// still owns and must not be recycled here.
		if (scaled != bitmap)
			scaled.recycle();
		return ids[0];
	}

	public synchronized void loadTextures(GL10 gl) {
		for (int i = 0; i < 16; i++) {
			this.textures[i] = createTexture(gl, this.bitmaps[i]);
			this.pressedTextures[i] = createTexture(gl, this.pressedBitmaps[i]);
		}
		this.texturesDirty = false;
	}

	public synchronized void releaseTextures(GL10 gl) {
		for (int i = 0; i < 16; i++) {
			if (this.textures[i] != 0)
				gl.glDeleteTextures(1, new int[] { this.textures[i] }, 0);
			if (this.pressedTextures[i] != 0)
				gl.glDeleteTextures(1, new int[] { this.pressedTextures[i] }, 0);
			this.textures[i] = 0;
			this.pressedTextures[i] = 0;
		}
		// Deleted textures are zeroed so a later release does not delete them twice, and dirty
		// forces a reload.
		this.texturesDirty = true;
	}

	/**
	 * Draws after the game picture with premultiplied blending. A pressed button without a
	 * pressed picture is drawn at half strength.
	 */
	public void draw(GL10 gl) {
		if (this.texturesDirty) {
			releaseTextures(gl);
			loadTextures(gl);
		}
		int height = this.vpad.getViewHeight();
		gl.glEnable(GL10.GL_BLEND);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		for (int i = 0; i < 16; i++) {
			if (this.textures[i] == 0 || !isShown(i))
				continue;
			// Button 12 looks pressed whenever the speed is not 1, even with animation off, and
			// button 8 follows the menu view's pressed state.
			boolean pressed = (this.animation && ((this.pressedButtons & (1 << i)) != 0
					|| (i == 8 && this.menuView.isPressed()))) || (i == 12 && this.speed != 1.0f);
			int texture = (pressed && this.pressedTextures[i] != 0) ? this.pressedTextures[i] : this.textures[i];
			// Modulate multiplies the picture by this colour; with the same value in all four
			// channels, 0.5 halves a premultiplied picture evenly, fading it.
			float color = (pressed && this.pressedTextures[i] == 0) ? 0.5F : 1.0F;
			// glDrawTexiOES counts y from the bottom of the view, so e.g. a rect with bottom 700
			// in an 800 high view is drawn at y 100.
			Rect rect = this.vpad.getRect(i);
			gl.glColor4f(color, color, color, color);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			((GL11Ext) gl).glDrawTexiOES(rect.left, height - rect.bottom, 0, rect.width(), rect.height());
		}
		// GL state is put back to plain colour, replace mode and no blending for the drawing that
		// follows.
		gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glDisable(GL10.GL_BLEND);
	}
}
