/*
 * Shows the emulator's 16-bit RGB 565 frame on an OpenGL ES 1.x surface and draws the touch pad
 * over it. texBuf, handed out by getTexBuf, holds the frame pixels; requestFrameAndWait records
 * the engine's current frame size, asks for a render and waits up to 100 ms for drawFrame on the
 * GL thread to call notifyAll. drawFrame uploads the buffer into a power-of-two texture built in
 * onSurfaceCreated and blits it with glDrawTexiOES into the rectangle that updateViewport reads
 * from entry 9 of the pad layout. Rendering happens only on request, since the render mode is
 * when-dirty.
 */
package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.engine.GbaEngine;
import com.dormevex.engine.RomSession;
import com.dalvoro.advanced.gba.emulator.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class GameSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Size of the frame currently described by the crop rectangle; drawFrame copies
	 * nextWidth/nextHeight into these when they differ.
	 */
	private int frameHeight = 0;
	private int frameWidth = 0;
	/**
	 * Destination size on screen, taken from frameRect by updateViewport.
	 */
	private int viewHeight = 0;
	private int viewWidth = 0;
	/**
	 * Lower-left corner of the blit in GL window coordinates, whose y axis counts up from the
	 * bottom of the surface.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * When true, every upload covers the full source size rather than the current frame size.
	 */
	private boolean useNativeSize = false;
	private Handler handler = null;
	private VPad padLayout = null;
	private int sourceHeight = 0;
	private int sourceWidth = 0;
	private FrameLayout container = null;
	private Rect frameRect = null;
	/**
	 * Frame size requested by requestFrameAndWait; written and read under this object's monitor.
	 */
	private int nextHeight = 0;
	private int nextWidth = 0;
	/**
	 * -1 picks a filter from the scale factor, 0 forces nearest and any other value forces linear.
	 */
	private int smoothing = -1;
	/**
	 * Two bytes per pixel, sized once for the source screen reported at construction.
	 */
	private ByteBuffer texBuf = null;
	private int texPow2H = 0;
	/**
	 * Used only to give glTexImage2D the storage size of the power-of-two texture; a fresh direct
	 * buffer is zero-filled, so the texture starts black.
	 */
	private ByteBuffer texBufPadded = null;
	private int texPow2W = 0;
	private int textureId = 0;
	/**
	 * Set when the filter must be recomputed, cleared only once setFilter actually applies one.
	 */
	private boolean textureDirty = false;
	private VirtualPad virtualPad = null;

	/**
	 * The renderer is this view itself, so onSurfaceCreated, onSurfaceChanged and onDrawFrame all
	 * run on the GL thread.
	 */
	public GameSurfaceView(Context context, FrameLayout container, Handler handler, VPad vpad,
			boolean useNativeSize) {
		super(context);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		this.useNativeSize = useNativeSize;
		this.padLayout = vpad;

		this.sourceWidth = RomSession.getScreenWidth(0);
		this.sourceHeight = RomSession.getScreenHeight(0);

		// texture dimensions are rounded up to powers of two
		for (this.texPow2W = 2; this.sourceWidth > this.texPow2W; this.texPow2W *= 2)
			;
		for (this.texPow2H = 2; this.sourceHeight > this.texPow2H; this.texPow2H *= 2)
			;
		// RGB 565 needs two bytes per pixel, and native byte order makes the shorts match what GL
		// reads.
		this.texBuf = ByteBuffer.allocateDirect(2 * (this.sourceWidth * this.sourceHeight));
		this.texBuf.order(ByteOrder.nativeOrder());
		this.texBufPadded = ByteBuffer.allocateDirect(2 * (this.texPow2W * this.texPow2H));
		this.texBufPadded.order(ByteOrder.nativeOrder());

		this.handler = handler;
		this.container = container;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		this.container.addView(this, params);
		this.virtualPad = new VirtualPad(context, this.handler, this.container, vpad);
	}

	/**
	 * The frame size is reset to the engine's current size here without touching the crop
	 * rectangle; drawFrame only rewrites the crop when next* differs from it.
	 */
	public void applySettings(Context context) {
		this.virtualPad.reload(context);
		loadSmoothingPref(context);
		// With frameRect null, drawFrame skips the game image until updateViewport runs.
		this.frameRect = null;
		frameWidth = RomSession.getScreenWidth(0);
		frameHeight = RomSession.getScreenHeight(0);
	}

	public void recycleOverlay() {
		this.virtualPad.recycle();
	}

	/**
	 * clear() only resets position and limit; the pixel bytes stay in the buffer.
	 */
	public void releaseResources() {
		this.texBuf.clear();
		this.virtualPad.reset();
	}

	/**
	 * Returns null until a frame size is known; the bitmap takes the last drawn frame size, not
	 * the source size used for texBuf.
	 */
	public Bitmap captureBitmap() {
		int width = this.frameWidth;
		int height = this.frameHeight;
		if ((width == 0) || (height == 0)) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		GbaEngine.convertTexBufToBitmap(this.texBuf, bitmap);
		return bitmap;
	}

	public ByteBuffer getTexBuf() {
		return this.texBuf;
	}

	/**
	 * wait releases this monitor so the synchronized drawFrame can run; the call returns on its
	 * notifyAll or after 100 ms, and an interrupt is swallowed.
	 */
	public synchronized void requestFrameAndWait() {
		this.nextWidth = RomSession.getScreenWidth(0);
		this.nextHeight = RomSession.getScreenHeight(0);
		requestRender();
		try {
			wait(100L);
		} catch (Exception ignored) {
		}
	}

	public int getKeyState() {
		return this.virtualPad.pollButtons();
	}

	/**
	 * GL counts y from the bottom, so the top-based rect is flipped: a container 1000 tall with
	 * rect top 100 and height 300 gives offsetY 600.
	 */
	public void updateViewport() {
		this.frameRect = this.padLayout.getRect(9);
		this.offsetX = this.frameRect.left;
		this.offsetY = (this.container.getHeight() - this.frameRect.top - this.frameRect.height());
		this.viewWidth = this.frameRect.width();
		this.viewHeight = this.frameRect.height();
		// A new view size can change whether nearest filtering fits, so the filter is recomputed
		// on the next draw.
		this.textureDirty = true;
		this.virtualPad.applyLayout();
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public void loadSmoothingPref(Context context) {
		// Stored as a string and parsed by Prefs.getIntPref; -1 (automatic) when unset.
		this.smoothing = Prefs.getIntPref(context, R.string.pref_key_graphics_smoothing2, -1);
	}

	public static void setDefaultPreferences(Context context) {
		Prefs.putDefaultInt(context, R.string.pref_key_graphics_smoothing2, -1);
	}

	public void setTurbo(int mask) {
		this.virtualPad.setInvertMask(mask);
	}

	public void setPad2Enabled(boolean enabled) {
		this.virtualPad.setAlternateLayout(enabled);
	}

	public void setVPadEnabled(boolean enabled) {
		this.virtualPad.setVisible(enabled);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.virtualPad.handleTouch(event);
	}

	/**
	 * Fixed-function state for a plain 2D blit: depth testing, blending, dithering, lighting and
	 * fog are all off, and clears are opaque black.
	 */
	private void setGLParam(GL10 gl) {
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glHint(GL10.GL_FOG_HINT, GL10.GL_FASTEST);

		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);

		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_BLEND);

		gl.glDisable(GL10.GL_DITHER);

		gl.glDisable(GL10.GL_LIGHTING);

		gl.glDisable(GL10.GL_FOG);

		gl.glShadeModel(GL10.GL_FLAT);
		gl.glFrontFace(GL10.GL_CCW);
	}

	/**
	 * Runs only while no texture exists; it allocates the full power-of-two storage once, and each
	 * frame later overwrites just its top-left corner with glTexSubImage2D.
	 */
	private void createTexture(GL10 gl) {
		if (this.textureId == 0) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			int[] textureIds = new int[1];
			gl.glGenTextures(1, textureIds, 0);
			this.textureId = textureIds[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);

			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, this.texPow2W, this.texPow2H, 0, GL10.GL_RGB,
					GL10.GL_UNSIGNED_SHORT_5_6_5, this.texBufPadded);

			setTexParams(gl);
			setFilter(gl);
			this.virtualPad.loadTextures(gl);
		}
	}

	/**
	 * Pad textures are released every time; the game texture only if one exists, and its id goes
	 * back to 0 so createTexture builds a new one.
	 */
	private void destroyTexture(GL10 gl) {
		this.virtualPad.releaseTextures(gl);
		if (this.textureId != 0) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDeleteTextures(1, new int[] { this.textureId }, 0);
			this.textureId = 0;
		}
	}

	/**
	 * The crop starts at row frameHeight with a negative height, so glDrawTexiOES draws the image
	 * upside down relative to storage; a 240×160 frame gives {0, 160, 240, -160}, and only that
	 * corner of the texture is shown.
	 */
	private void setTexParams(GL10 gl) {
		// crop rectangle flipped vertically
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
				new int[] { 0, this.frameHeight, this.frameWidth, -this.frameHeight }, 0);
	}

	private void setFilter(GL10 gl) {
		// Returns with textureDirty still set, so the next draw retries once a size is known.
		if ((this.frameWidth == 0) || (this.frameHeight == 0))
			return;
		int filter = GL10.GL_NEAREST;
		switch (this.smoothing) {
		case -1:
			// nearest only when the view is an integer multiple of the frame
			if ((this.viewWidth % this.frameWidth != 0) || (this.viewHeight % this.frameHeight != 0))
				filter = GL10.GL_LINEAR;
			break;
		case 0:
			filter = GL10.GL_NEAREST;
			break;
		default:
			filter = GL10.GL_LINEAR;
		}
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
		this.textureDirty = false;
	}

	/**
	 * Synchronized with requestFrameAndWait so the size fields change atomically and notifyAll
	 * wakes the waiting caller.
	 */
	private synchronized void drawFrame(GL10 gl) {
		// The pad has no size until VPad.setSize runs, and VPad.setScale resets it to zero, so
		// nothing is drawn in between.
		if ((this.padLayout.getViewWidth() == 0) || (this.padLayout.getViewHeight() == 0)) {
			return;
		}
		try {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			// frameRect is null after applySettings until updateViewport runs; then only the pad
			// is drawn.
			if (this.frameRect != null) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);

				// A new frame size needs a new crop rectangle and may change which filter fits.
				if ((this.frameWidth != this.nextWidth) || (this.frameHeight != this.nextHeight)) {
					this.frameWidth = this.nextWidth;
					this.frameHeight = this.nextHeight;
					setTexParams(gl);
					this.textureDirty = true;
				}
				if (this.textureDirty) {
					setFilter(gl);
				}
				if (this.useNativeSize) {
					gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, this.sourceWidth, this.sourceHeight, GL10.GL_RGB,
							GL10.GL_UNSIGNED_SHORT_5_6_5,
							this.texBuf);
				} else {
					gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, this.frameWidth, this.frameHeight, GL10.GL_RGB,
							GL10.GL_UNSIGNED_SHORT_5_6_5,
							this.texBuf);
				}

				((GL11Ext) gl).glDrawTexiOES(this.offsetX, this.offsetY, 0, this.viewWidth, this.viewHeight);
			}
			this.virtualPad.draw(gl);
			// If a GL call throws before here, the exception is swallowed and the waiting caller
			// times out after 100 ms.
			notifyAll();
		} catch (Exception ignored) {
		}
	}

	public View getMenuButton() {
		return this.virtualPad.getView();
	}

	public void setEnableToggleLR(boolean enabled) {
		this.virtualPad.setToggleMode(enabled);
	}

	public void setSpeed(float speed) {
		this.virtualPad.setSpeed(speed);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A newly created context holds no textures, so the old id is dropped first; otherwise
		// createTexture would see a non-zero id and skip creation.
		setGLParam(gl);
		destroyTexture(gl);
		createTexture(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// Posts an empty message with what = 2 to the handler given at construction, after the
		// viewport covers the new surface size.
		handler.sendEmptyMessage(2);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		drawFrame(gl);
	}

}
