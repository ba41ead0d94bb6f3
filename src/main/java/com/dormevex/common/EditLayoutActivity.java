/*
 * Lets the user rearrange the on-screen virtual pad for one screen orientation and then save or
 * discard the result. onCreate reads the display preferences and the requested orientation,
 * creates a VPad that holds every button rectangle, and adds a full-screen LayoutView. LayoutView
 * draws those rectangles over a grid and moves them with touch drags snapped to the pad cell size.
 * A long press on a button, or the menu entry for the menu button, stores the target in
 * longPressedButton and opens the context menu, whose choice resizes that button through VPad. A
 * transparent view over the menu button's area anchors the popup menu, which saves through
 * VPad.savePreferences or simply finishes.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.dalvoro.advanced.gba.emulator.R;

public class EditLayoutActivity extends Activity {
	/**
	 * Invisible view sized to the menu button's bounds and pinned to the top-right corner; it
	 * takes clicks there and serves as the PopupMenu anchor, and is only added to the layout by
	 * updateMenuOverlay.
	 */
	private View menuOverlay = null;
	private FrameLayout rootLayout = null;
	/**
	 * Defaults used when the preference is not stored; loadPreferences overwrites both before any
	 * window flags are applied.
	 */
	private boolean fullscreen = true;
	private boolean hideNavbar = true;
	/**
	 * Holds the rectangles, visibility flags and sizes that LayoutButton draws and edits; written
	 * out only by saveAndFinish.
	 */
	private VPad layoutSettings = null;
	/**
	 * Used when the launching intent carries no "Orientation" extra.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	private LayoutView layoutView = null;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before applyImmersiveMode so the fullscreen and navigation-bar flags come from
		// the stored preferences.
		loadPreferences();

		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_layout);

		rootLayout = (FrameLayout)findViewById(R.id.FrameLayout_main);
		orientation = getIntent().getIntExtra("Orientation", orientation);

		if (!DeviceUtils.isTv(this)) {
			View adView = findViewById(R.id.adViewDummy);
			if (adView != null)
				adView.setVisibility(View.GONE);
		}
		setRequestedOrientation(orientation);
		// The scale must be set before LayoutView is built, because the text-button constructor
		// sizes its font as 14 times layoutSettings.getScale().
		layoutSettings = new VPad(this, 5);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		layoutSettings.setScale(metrics.density);
		layoutView = new LayoutView(this);
		FrameLayout.LayoutParams baseParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		baseParams.gravity = Gravity.LEFT | Gravity.TOP;
		rootLayout.addView(layoutView, baseParams);
		// Registration is what lets openContextMenu(layoutView) show the button size menu built in
		// onCreateContextMenu.
		registerForContextMenu(layoutView);

		menuOverlay = new View(this);
		menuOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
		applyImmersiveMode();

		// システムバーのビジビリティ変更を監視
		if (DeviceUtils.isHoneycombOrLater())
			rootLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// When the system bars come back (visibility 0) while hiding is wanted, the
					// immersive flags are applied again.
					if (hideNavbar && visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
						applyImmersiveMode();
					}
				}
			});
	}

	@SuppressLint("NewApi")
	private void applyImmersiveMode() {
		if (fullscreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The sticky immersive flags exist only from KitKat on; older devices get the fullscreen
		// flag alone.
		if (hideNavbar && DeviceUtils.isKitKatOrLater()) {
			rootLayout.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied on every focus gain so the bars are hidden again once the window is back in
		// front.
		if (hasFocus)
			applyImmersiveMode();
	}

	@Override
	public void onBackPressed() {
		// Back opens the edit menu instead of leaving; the screen is left only through Cancel or
		// Save.
		showMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every call; showMenu also calls this to fill the popup's menu.
		menu.clear();
		getMenuInflater().inflate(R.menu.editlayout, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_editlayout_items:
			// コントロールの表示設定
			showItemsDialog();
			break;
		case R.id.menu_editlayout_reset:
			resetLayout();
			break;
		case R.id.menu_editlayout_menu_button_size:
			openMenuButtonSize();
			break;
		case R.id.menu_editlayout_cancel:
			finish();
			break;
		case R.id.menu_editlayout_save:
			saveAndFinish();
			break;
		default:
			break;
		}
		// Returns true for every id, including unhandled ones.
		return true;
	}

	private void loadPreferences() {
		fullscreen = Prefs.getBoolPref(this, R.string.pref_key_other_fullscreen, fullscreen);
		hideNavbar = Prefs.getBoolPref(this, R.string.pref_key_other_hide_navbar, hideNavbar);
	}

	private void updateMenuOverlay() {
		// If the menu button has no rectangle yet, the overlay is left unchanged (or not added at
		// all).
		Rect bounds = layoutView.menuButton.getBounds();
		if (bounds != null) {
			// Removing first lets this run after every layout or resize without adding the overlay
			// twice; only its size changes, its position stays the top-right corner.
			rootLayout.removeView(menuOverlay);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
			params.gravity = Gravity.RIGHT | Gravity.TOP;
			rootLayout.addView(menuOverlay, params);
		}
	}


	@SuppressLint("NewApi")
	private void showMenu() {
		// PopupMenu exists from Honeycomb on; it reuses onPrepareOptionsMenu and
		// onOptionsItemSelected so popup and options menu act the same.
		if (DeviceUtils.isHoneycombOrLater()) {
			PopupMenu popupMenu = new PopupMenu(this, menuOverlay);
			onPrepareOptionsMenu(popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			popupMenu.show();
		} else {
			(new BackKeyTask()).execute();
		}
	}

	private void showButtonSizeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_editlayout_reset);

		// Size levels from smallest to largest, parallel to paramNames; the chosen index picks the
		// value passed to setPadSize.
		final int[] paramValues = new int[]{-2, -1, 0, 1, 2};
		String[] paramNames = new String[]{
				getString(R.string.menu_editlayout_button_smallest),
				getString(R.string.menu_editlayout_button_small),
				getString(R.string.menu_editlayout_button_normal),
				getString(R.string.menu_editlayout_button_large),
				getString(R.string.menu_editlayout_button_largest)};

		// 現在の値を取得
		int paramIndex = 2;
		// Preselects the entry whose value matches the stored level; an unknown stored value keeps
		// index 2, the level 0 entry.
		for (int i = 0; i < paramValues.length; i++) {
			if (layoutSettings.getPadSizePref() == paramValues[i]) {
				paramIndex = i;
				break;
			}
		}
		builder.setTitle(R.string.menu_editlayout_button_title);
		builder.setSingleChoiceItems(paramNames, paramIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				layoutSettings.setPadSize(EditLayoutActivity.this, paramValues[which]);
				layoutView.invalidate();
				// Refreshes the overlay from the menu button's bounds after the size change.
				updateMenuOverlay();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), null);
		builder.show();
	}

	private void showItemsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_editlayout_items);

		// Checked states in the same order as the switch cases below, so indexes 0 to 3 address
		// the same setting in both.
		boolean[] checkedItems = new boolean[]{
				layoutSettings.isVisible(),
				layoutSettings.isQuickSaveEnabled(),
				layoutSettings.isQuickLoadEnabled(),
				layoutSettings.isFastForwardEnabled()
		};

		builder.setMultiChoiceItems(R.array.title_array_editlayout_items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				switch (which) {
				case 0:
					layoutSettings.setVisible(isChecked);
					break;
				case 1:
					layoutSettings.setQuickSaveEnabled(isChecked);
					break;
				case 2:
					layoutSettings.setQuickLoadEnabled(isChecked);
					break;
				case 3:
					layoutSettings.setFastForwardEnabled(isChecked);
					break;
				default:
					break;
				}
				// Each toggle shows at once in the preview; nothing is stored until Save.
				layoutView.invalidate();
			}
		});
		builder.setNegativeButton(getString(R.string.button_close), null);
		builder.show();
	}

	private void resetLayout() {
		showButtonSizeDialog();
	}

	private void saveAndFinish() {
		// Persists before finishing; Cancel finishes without this call.
		layoutView.saveLayout();
		finish();
	}

	private void openMenuButtonSize() {
		// Targets the menu button directly, which cannot be long-pressed in the view, then opens
		// the same context menu a long press would.
		layoutView.longPressedButton = layoutView.menuButton;
		openContextMenu(layoutView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Without a target button the context menu is left as the superclass built it.
		if (layoutView.longPressedButton != null) {
			menu.clear();
			getMenuInflater().inflate(R.menu.editlayout_button, menu);
			menu.setHeaderTitle(R.string.menu_editlayout_button_title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (layoutView.longPressedButton != null) {
			// Starts at 0 so the normal entry and any unlisted id select level 0; for example
			// Largest gives 2, passed on to VPad.resizeButton.
			int sizeLevel = 0;
			switch (item.getItemId()) {
			case R.id.menu_editlayout_button_smallest:
				sizeLevel = -2;
				break;
			case R.id.menu_editlayout_button_small:
				sizeLevel = -1;
				break;
			case R.id.menu_editlayout_button_large:
				sizeLevel = 1;
				break;
			case R.id.menu_editlayout_button_largest:
				sizeLevel = 2;
				break;
			default:
				break;
			}
			layoutView.longPressedButton.setSizeLevel(sizeLevel);
			// Only a menu button resize changes the overlay's area.
			if (layoutView.longPressedButton == layoutView.menuButton)
				updateMenuOverlay();
			// Cleared so a later context menu with no target gets no size items.
			layoutView.longPressedButton = null;
			layoutView.invalidate();
		}
		return true;
	}

	/**
	 * One control drawn in the editor; its position and size live in VPad under buttonId, so this
	 * class keeps only bitmaps, paints and editing flags.
	 */
	private class LayoutButton {
		private boolean pressed = false;
		private Bitmap upBitmap = null;
		private Bitmap downBitmap = null;
		private Rect sourceBounds = null;
		private int buttonId = 0;
		private Paint fillPaint = new Paint();
		private Paint textPaint = new Paint();
		private Paint strokePaint = new Paint();
		private Paint backgroundPaint = new Paint();

		/**
		 * Also acts as the draggable flag: beginDrag only picks buttons whose showBorder is set.
		 */
		private boolean showBorder = true;
		/**
		 * Whether holding the button down opens the size menu.
		 */
		private boolean longPressable = true;
		private String label = "";
		/**
		 * Baseline shift that centres label vertically on the rectangle's centre.
		 */
		private int textOffsetY = 0;

		// ビットマップのボタン用
		private LayoutButton(Context context, int buttonId, int upResId, int downResId, boolean dim, boolean scalable, boolean longPressable) {
			// scalable sets showBorder, so it decides both the outline and whether the button can
			// be dragged.
			this.buttonId = buttonId;
			this.showBorder = scalable;
			this.longPressable = longPressable;

			final BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled false decodes at the resource's own pixel size with no density scaling;
			// sourceBounds then covers the whole image, which draw stretches onto the VPad
			// rectangle.
			options.inScaled = false;
			Resources res = context.getResources();

			if (upResId != 0) {
				upBitmap = BitmapFactory.decodeResource(res, upResId, options);
				sourceBounds = new Rect(0, 0, upBitmap.getWidth(), upBitmap.getHeight());
			}
			// A zero id leaves the pressed bitmap null, and draw then shows the up bitmap in both
			// states.
			if (downResId != 0)
				downBitmap = BitmapFactory.decodeResource(res, downResId, options);

			fillPaint.setAntiAlias(true);
			strokePaint.setColor(Color.BLUE);

			// Alpha 153 of 255 is about 60 percent opacity.
			if (dim)
				strokePaint.setAlpha(153);
		}

		// テキストのボタン用
		private LayoutButton(int buttonId, int color, String text, boolean dim, boolean scalable, boolean longPressable) {
			this.buttonId = buttonId;
			this.showBorder = scalable;
			this.longPressable = longPressable;

			label = text;
			backgroundPaint.setColor(color);
			textPaint.setColor(Color.BLUE);
			strokePaint.setColor(Color.BLUE);
			textPaint.setTextSize(14 * layoutSettings.getScale());
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.CENTER);

			if (dim) {
				backgroundPaint.setAlpha(153);
				strokePaint.setAlpha(153);
				textPaint.setAlpha(153);
			}
			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			// ascent is negative and descent positive, so this is the distance from the baseline
			// to the text's middle; ascent -13 and descent 3 give 5, putting the baseline 5 px
			// below centerY.
			textOffsetY = (int)(-(metrics.ascent + metrics.descent) / 2);
		}

		private boolean containsPoint(int x, int y) {
			Rect rect = getBounds();
			// No rectangle counts as a miss.
			if (rect == null) {
				return false;
			}
			return rect.contains(x, y);
		}

		private void draw(Canvas canvas) {
			Rect dest = layoutSettings.getRect(buttonId);
			// Buttons with no rectangle, an empty one, or hidden by VPad draw nothing.
			if (dest != null && !dest.isEmpty() && layoutSettings.isButtonVisible(buttonId)) {
				// A button with no up bitmap is a text button.
				if (upBitmap == null) {
					canvas.drawRect(dest, backgroundPaint);
					canvas.drawText(label, dest.centerX(), dest.centerY() + textOffsetY, textPaint);
				} else {
					if (downBitmap != null)
						canvas.drawBitmap(pressed ? downBitmap : upBitmap, sourceBounds, dest, fillPaint);
					else
						canvas.drawBitmap(upBitmap, sourceBounds, dest, fillPaint);
				}
				if (showBorder) {
					// Red outline while the button is held or dragged, blue otherwise; the four
					// lines trace the rectangle edges.
					strokePaint.setColor(pressed ? Color.RED : Color.BLUE);
					canvas.drawLine(dest.left, dest.top, dest.left, dest.bottom, strokePaint);
					canvas.drawLine(dest.left, dest.bottom, dest.right, dest.bottom, strokePaint);
					canvas.drawLine(dest.right, dest.bottom, dest.right, dest.top, strokePaint);
					canvas.drawLine(dest.right, dest.top, dest.left, dest.top, strokePaint);
				}
			}
		}

		private Rect getBounds() {
			return layoutSettings.getRect(buttonId);
		}

		private void setSizeLevel(int sizeLevel) {
			layoutSettings.resizeButton(buttonId, sizeLevel);
		}
	}

	private class LayoutView extends View {
		/**
		 * Sixteen slots are exactly enough when every optional group is enabled (5 + 2 + 1 + 2 + 1
		 * + 3 + 2); unused trailing slots stay null.
		 */
		private LayoutButton[] buttons = new LayoutButton[16];	// OnTouchEvent では描画順の逆順になる
		private LayoutButton menuButton = null;
		private LayoutButton screenButton = null;
		/**
		 * Button under the current touch, null when no drag is in progress.
		 */
		private LayoutButton draggedButton = null;
		private Paint gridPaint = new Paint();

		/**
		 * True from touch-down on a long-pressable button until the first full-cell move or the
		 * long press firing; onLongPress acts only while it is set.
		 */
		private boolean longPressPending = true;
		/**
		 * Bounds at touch-down; drag offsets are added to this, not to the current position, so
		 * snapped steps never accumulate.
		 */
		private Rect dragStartRect = null;
		private int touchDownX = 0;
		private int touchDownY = 0;
		private Handler handler = new Handler();
		/**
		 * Target of the context menu; set by onLongPress or openMenuButtonSize and cleared once a
		 * size is picked.
		 */
		private LayoutButton longPressedButton = null;

		private LayoutView(final Context context) {
			super(context);
			gridPaint.setColor(Color.DKGRAY);
			gridPaint.setAlpha(96);

			int index = 0;
			// Order sets hit-test priority: earlier entries are tested first and drawn last, and
			// the screen button, placed last, lies under everything.
			buttons[index++] = new LayoutButton(context, 0, R.drawable.dpad, R.drawable.dpad2, true, true, true);
			buttons[index++] = new LayoutButton(context, 1, R.drawable.a_button, R.drawable.a_button2, true, true, true);
			buttons[index++] = new LayoutButton(context, 2, R.drawable.b_button, R.drawable.b_button2, true, true, true);
			buttons[index++] = new LayoutButton(context, 3, R.drawable.start, R.drawable.start2, true, true, true);
			buttons[index++] = new LayoutButton(context, 4, R.drawable.select, R.drawable.select2, true, true, true);
			if (layoutSettings.isLREnabled()) {
				buttons[index++] = new LayoutButton(context, 5, R.drawable.l_button, R.drawable.l_button2, true, true, true);
				buttons[index++] = new LayoutButton(context, 6, R.drawable.r_button, R.drawable.r_button2, true, true, true);
			}
			if (layoutSettings.isEnableAB())
				buttons[index++] = new LayoutButton(7, Color.GRAY, getString(R.string.msg_editlayout_ab), true, false, false);
			if (layoutSettings.isTurboEnabled()) {
				buttons[index++] = new LayoutButton(context, 13, R.drawable.x_button, R.drawable.x_button2, true, true, true);
				buttons[index++] = new LayoutButton(context, 14, R.drawable.y_button, R.drawable.y_button2, true, true, true);
			}
			if (layoutSettings.canUseTurbo())
				buttons[index++] = new LayoutButton(15, Color.GRAY, getString(R.string.msg_editlayout_yb), true, false, false);
			buttons[index++] = new LayoutButton(context, 10, R.drawable.save_button, 0, true, true, true);
			buttons[index++] = new LayoutButton(context, 11, R.drawable.load_button, 0, true, true, true);
			buttons[index++] = new LayoutButton(context, 12, R.drawable.ff_button, 0, true, true, true);
			// The menu button is neither draggable nor long-pressable; it is resized only through
			// the menu entry.
			buttons[index++] = menuButton = new LayoutButton(context, 8, R.drawable.menu, R.drawable.menu2, true, false, false);
			buttons[index++] = screenButton = new LayoutButton(9, Color.CYAN, getString(R.string.msg_editlayout_screen), true, true, false);
		}

		private void saveLayout() {
			layoutSettings.savePreferences(EditLayoutActivity.this);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			if (changed) {
				// Only on a change is VPad given the root layout's size, after which the overlay
				// follows the menu button's new rectangle.
				layoutSettings.setSize(EditLayoutActivity.this, rootLayout.getWidth(), rootLayout.getHeight());
				updateMenuOverlay();
			}
		}

		private void drawGrid(Canvas canvas) {
			int padSize = layoutSettings.getPadSize();
			int w = layoutSettings.getViewWidth();
			int h = layoutSettings.getViewHeight();
			// Counts of whole cells, with lines at multiples of padSize; width 1080 and padSize 40
			// give 27 vertical lines at x = 0 to 1040.
			int cellW = w / padSize;
			int cellH = h / padSize;
			for (int i = 0; i < cellW; i++)
				canvas.drawLine(i * padSize, 0, i * padSize, h, gridPaint);
			for (int i = 0; i < cellH; i++)
				canvas.drawLine(0, i * padSize, w, i * padSize, gridPaint);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			drawGrid(canvas);
			// Reverse order draws index 0 last, on top.
			for (int i = buttons.length - 1; i >= 0; i--)
				if (buttons[i] != null)
					buttons[i].draw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				beginDrag((int)event.getX(), (int)event.getY());
				break;
			case MotionEvent.ACTION_UP:
				endDrag((int)event.getX(), (int)event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				dragButton((int)event.getX(), (int)event.getY());
				break;
			default:
				break;
			}
			// Consuming every event, ACTION_DOWN included, is what makes the view receive the
			// following MOVE and UP events.
			return true;
		}

		private void beginDrag(int x, int y) {
			// A new touch-down while a drag is in progress is ignored.
			if (draggedButton == null) {
				for (int i = 0; i < buttons.length; i++) {
					if (buttons[i] != null && buttons[i].showBorder && buttons[i].containsPoint(x, y) && buttons[i].getBounds() != null) {
						touchDownX = x;
						touchDownY = y;
						// Copied because the bounds Rect is overwritten in place while dragging.
						dragStartRect = new Rect(buttons[i].getBounds());
						draggedButton = buttons[i];
						draggedButton.pressed = true;
						longPressPending = false;

						// dragButton clears the pending long press after a full-cell move, and the
						// posted runnable then does nothing.
						if (draggedButton.longPressable) {
							longPressPending = true;
							// ロングプレスの処理を予約
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									onLongPress();
								}
							}, ViewConfiguration.getLongPressTimeout());
						}
						invalidate();
						break;
					}
				}
			}
		}

		private void dragButton(int x, int y) {
			if (draggedButton != null) {
				Rect rect = draggedButton.getBounds();
				int dx = x - touchDownX;
				int dy = y - touchDownY;
				// Java's % keeps the dividend's sign, so offsets round toward zero to whole cells:
				// with padSize 40, dx 95 becomes 80 and -95 becomes -80, and anything under one
				// cell becomes 0.
				dx = dx - dx % layoutSettings.getPadSize();
				dy = dy - dy % layoutSettings.getPadSize();
				// Until the finger travels a full cell the button stays put and a pending long
				// press survives.
				if (dx != 0 || dy != 0) {
					longPressPending = false;
					Rect r = new Rect(dragStartRect.left + dx, dragStartRect.top + dy, dragStartRect.right + dx, dragStartRect.bottom + dy);
					ControlLayout.clampToBounds(layoutSettings.getViewWidth(), layoutSettings.getViewHeight(), r);
					// A position overlapping the menu button is rejected and the button stays at
					// its last accepted spot; only the screen button may cover it.
					if (menuButton != null && draggedButton != screenButton && Rect.intersects(r, menuButton.getBounds()))
						longPressPending = false;
					else {
						// Written field by field into the Rect returned by getBounds.
						rect.left = r.left;
						rect.right = r.right;
						rect.top = r.top;
						rect.bottom = r.bottom;
						// Moving button 1 or 2 re-centres the AB text button; ids 14 or 2 likewise
						// re-centre button 15.
						if (layoutSettings.isEnableAB() && (draggedButton.buttonId == 1 || draggedButton.buttonId == 2))
							layoutSettings.centerButtonAB();
						if (layoutSettings.canUseTurbo() && (draggedButton.buttonId == 14 || draggedButton.buttonId == 2))
							layoutSettings.centerButtonYB();
						invalidate();
					}
				}
			}
		}

		private void endDrag(int x, int y) {
			if (draggedButton != null) {
				Rect rect = draggedButton.getBounds();
				// On release the rectangle is snapped by ControlLayout.snapByType for this id,
				// then clamped so snapping cannot push it outside the view.
				ControlLayout.snapByType(rect, layoutSettings.getPadSize(), draggedButton.buttonId);
				ControlLayout.clampToBounds(layoutSettings.getViewWidth(), layoutSettings.getViewHeight(), rect);
				if (layoutSettings.isEnableAB() && (draggedButton.buttonId == 1 || draggedButton.buttonId == 2))
					layoutSettings.centerButtonAB();
				if (layoutSettings.canUseTurbo() && (draggedButton.buttonId == 14 || draggedButton.buttonId == 2))
					layoutSettings.centerButtonYB();
				draggedButton.pressed = false;
				draggedButton = null;
				invalidate();
			}
		}

		private void onLongPress() {
			// The posted timer is never cancelled, so both checks turn it into a no-op after an
			// earlier release or full-cell move.
			if (longPressPending && draggedButton != null) {
				Rect rect = draggedButton.getBounds();
				if (rect != null) {
					longPressedButton = draggedButton;
					longPressPending = false;
					// Restores the touch-down bounds and ends the drag, so the later ACTION_UP
					// finds no dragged button to snap.
					rect.left = dragStartRect.left;
					rect.top = dragStartRect.top;
					rect.right = dragStartRect.right;
					rect.bottom = dragStartRect.bottom;
					draggedButton.pressed = false;
					draggedButton = null;
					invalidate();

					// Leads to onCreateContextMenu and onContextItemSelected in the activity,
					// which both read longPressedButton.
					openContextMenu(this);
				}
			}
		}
	}
}
