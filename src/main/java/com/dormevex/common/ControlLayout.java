/*
 * Computes the touch-control rectangles and the game frame for an emulator screen, storing each in
 * a Rect array at the slot given by its position in buttonNames. layoutControls is the entry
 * point: it picks a size table by separation step and flag 8, places the D-pad, A, B, Start,
 * Select, L, R and optionally X and Y along the bottom edge, and uses the returned height to place
 * the game frame. It then adds the menu and quick buttons, rebuilds A+B between A and B, and snaps
 * every rect to a grid. buttonRect gives a single control's size at the origin from the same size
 * tables, and the remaining static helpers clamp, shift, snap and size rects for callers.
 */
package com.dormevex.common;

import android.graphics.Rect;

import com.dormevex.engine.RomSession;

/**
 * Holds no state; every method is static and works only on its arguments, so callers own and
 * supply the Rect arrays.
 */
public class ControlLayout {
    /**
     * Index i names slot buttons[i] in every array this class fills, and the numeric cases in the
     * switches below refer to these indices, for example 9 for the game frame and 8 for the menu.
     */
    public static final String[] buttonNames = {
        "dpad",        // 0
        "button_a",    // 1
        "button_b",    // 2
        "start",       // 3
        "select",      // 4
        "button_l",    // 5
        "button_r",    // 6
        "button_ab",   // 7
        "menu",        // 8
        "game_frame",  // 9
        "quick_save",  // 10
        "quick_load",  // 11
        "fast_forward",// 12
        "button_x",    // 13
        "button_y",    // 14
        "button_yb",    // 15
    };

    /**
     * The order of steps matters: controls come first because their height decides where a
     * portrait game frame sits, and A+B is rebuilt only after A and B exist. The array needs at
     * least 16 slots, since placement writes indices 0 to 15.
     */
    protected static void layoutControls(Rect[] buttons, int screenWidth,
                               int screenHeight, float sizeMultiplier,
                               float aspect, int ratioMode, int separation,
                               int flags)
    {
        // Flag 8 selects the layout with X and Y buttons
        int controlsHeight;
        if ((flags & 8) == 0) {
            controlsHeight = chooseControls(buttons, screenWidth, screenHeight,
                    sizeMultiplier, separation, flags);
        } else {
            controlsHeight = chooseControlsAlt(buttons, screenWidth, screenHeight,
                    sizeMultiplier, separation, flags);
        }
        placeGameFrame(buttons, screenWidth, screenHeight, aspect,
                ratioMode, controlsHeight, flags);
        placeMenuButton(buttons, screenWidth, screenHeight, sizeMultiplier,
                        separation);
        placeQuickButtons(buttons, screenWidth, screenHeight, sizeMultiplier,
                          separation);

        // The A+B button sits between A and B
        centerBetween(buttons[1], buttons[2], buttons[7]);
        // The grid is 8 units scaled and truncated, so a multiplier of 1.5 gives 12 and 2.0 gives
        // 16. sizeMultiplier must be at least 0.125 so the grid is nonzero, because the snapping
        // helpers divide by it.
        int snapWith = (int)(sizeMultiplier * 8);

        // Slots past index 15 are never written by this flow, so they stay null and are skipped.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null)
                snapByType(buttons[i], snapWith, i);
        }
    }

    /**
     * Places a square menu button flush with the top-right corner, its side chosen by separation;
     * at the default step and multiplier 1.5 the side is 60, giving Rect(screenWidth - 60, 0,
     * screenWidth, 60).
     */
    private static void placeMenuButton(Rect[] buttons, int screenWidth,
            int screenHeight, float sizeMultiplier, int separation)
    {
        int w;
        switch (separation) {
            case -2:
                w = 24;
                break;
            case -1:
                w = 32;
                break;
            case 1:
                w = 48;
                break;
            case 2:
                w = 64;
                break;
            default:
                w = 40;
                break;
        }
        // The compound assignment narrows the float product back to int by truncation, so 24 * 1.1
        // = 26.4 becomes 26.
        w *= sizeMultiplier;
        buttons[8] = new Rect(screenWidth - w, 0,
                screenWidth, w);
    }

    /**
     * Quick save sits at the top-left corner, quick load one padding to its right, and fast
     * forward one padding left of the menu button. menuSize repeats placeMenuButton's side for
     * each separation step, so the gap before the menu matches the gap between save and load.
     */
    private static void placeQuickButtons(Rect[] buttons, int screenWidth,
            int screenHeight, float sizeMultiplier, int separation)
    {
        int buttonSize = 24;
        int menuSize = 32;
        switch (separation) {
            case -2:
                menuSize = 24;
                break;
            case -1:
                buttonSize = 32;
                break;
            case 1:
                buttonSize = 48;
                menuSize = 48;
                break;
            case 2:
                buttonSize = 64;
                menuSize = 64;
                break;
            default:
                buttonSize = 40;
                menuSize = 40;
                break;
        }
        int scaledButtonSize = (int)(buttonSize * sizeMultiplier);
        int scaledMenuSize = (int)(menuSize * sizeMultiplier);
        // The gap between quick buttons is 52 units scaled, larger than the buttons themselves at
        // every step.
        int padding = (int)(sizeMultiplier * 52);
        int pos = 0;
        buttons[10] =
            new Rect(pos, 0, pos + scaledButtonSize, scaledButtonSize);

        // At the default step and multiplier 1, save spans x 0 to 40 and load spans 92 to 132.
        pos += scaledButtonSize + padding;
        buttons[11] =
            new Rect(pos, 0, pos + scaledButtonSize, scaledButtonSize);

        // Fast forward is left of the menu button
        pos = screenWidth - scaledMenuSize - padding - scaledButtonSize;
        // With screenWidth 1080 at the default step and multiplier 1, pos is 1080 - 40 - 52 - 40 =
        // 948, so fast forward spans 948 to 988 and leaves 52 before the menu at 1040.
        buttons[12] =
            new Rect(pos, 0, pos + scaledButtonSize, scaledButtonSize);
    }

    /**
     * Sizes the frame with computeViewport, then positions it: aspect -2 puts it at the top-left
     * corner, and every other value centers it horizontally. Vertically it is centered within
     * controlsHeight, the area above the controls, in portrait, and within the whole screen
     * otherwise.
     */
    private static void placeGameFrame(Rect[] buttons, int screenWidth,
            int screenHeight, float aspect, int ratioMode,
            int controlsHeight, int flags)
    {
        int left;
        int top;
        Rect gameFrameSize = computeViewport(screenWidth, screenHeight, aspect,
                ratioMode, flags);

        if (aspect == -1.0f) {
            if (screenWidth < screenHeight) {
                left = (screenWidth - gameFrameSize.width()) / 2;
                // With controlsHeight 900 and a frame 600 tall, top is (900 - 600) / 2 = 150.
                top = (controlsHeight - gameFrameSize.height()) / 2;
            } else {
                left = (screenWidth - gameFrameSize.width()) / 2;
                top = (screenHeight - gameFrameSize.height()) / 2;
            }

        } else if (aspect == -2.0f) {
            left = 0;
            top = 0;

        } else {
            left = (screenWidth - gameFrameSize.width()) / 2;
            if (screenWidth < screenHeight) {
                top = (controlsHeight - gameFrameSize.height()) / 2;
            } else {
                top = (screenHeight - gameFrameSize.height()) / 2;
            }
        }

        // A frame taller than its area gives a negative top; pinning it to 0 lets the frame extend
        // downward over the controls instead of above the screen.
        if (top < 0) top = 0;

        buttons[9] = new Rect(left, top,
                left + gameFrameSize.width(), top + gameFrameSize.height());
    }

    /**
     * Builds the standard layout without X and Y: it passes an A+B strip height of 16 and an X/Y
     * size of 0, so the placement routines leave slots 13 to 15 empty.
     */
    private static int chooseControls(Rect[] buttons, int screenWidth,
             int screenHeight, float sizeMultiplier, int separation, int flags)
    {
        boolean portrait = (screenWidth < screenHeight);
        int dpadSize;
        // These starting values survive only in the cases that don't override them: abSize 96 in
        // case 2, startSize 64 in the default, and lrWidth 80 in case -1.
        int abSize = 96;
        int startSize = 64;
        int lrWidth = 80;
        switch (separation) {
            case -2:
                dpadSize = 112;
                abSize = 48;
                startSize = 48;
                lrWidth = 56;
                break;
            case -1:
                dpadSize = 144;
                abSize = 64;
                startSize = 56;
                break;
            case 1:
                dpadSize = 176;
                abSize = 80;
                startSize = 72;
                lrWidth = 96;
                break;
            case 2:
                dpadSize = 208;
                startSize = 80;
                lrWidth = 112;
                break;
            default:
                dpadSize = 160;
                abSize = 72;
                lrWidth = 88;
                break;
        }
        // Flag 4 enables the L and R buttons
        if (!hasFlag(flags, 4)) {
            lrWidth = 0;
        }

        // A square screen counts as landscape, since only a width strictly below the height
        // selects portrait.
        if (portrait) {
            return placeControlsPortrait(buttons, screenWidth, screenHeight,
                    sizeMultiplier, dpadSize, 16, abSize, startSize,
                    lrWidth, 0);
        } else {
            return placeControlsLandscape(buttons, screenWidth, screenHeight,
                    sizeMultiplier, dpadSize, 16, abSize, startSize,
                    lrWidth, 0);
        }
    }

    /**
     * Returns only a size, as a rect whose left and top are 0. The table is chosen by flag 8
     * alone, the same flag that picks chooseControlsAlt in layoutControls; the screen's
     * orientation isn't consulted, and flag 4 isn't applied, so L and R keep their width here.
     */
    public static Rect buttonRect(int id, int separation,
                                   float sizeMultiplier, int flags)
    {
        Rect rect;
        if (!hasFlag(flags, 8)) {
            rect = portraitButtonRect(id, separation, sizeMultiplier);
        } else {
            rect = landscapeButtonRect(id, separation, sizeMultiplier);
        }
        return rect;
    }

    /**
     * For each separation step the D-pad, A/B, Start/Select and L/R sizes match the table in
     * chooseControls, and the quick-button and menu sizes match placeQuickButtons and
     * placeMenuButton, so a lone rect matches the full layout's size before snapping. Step -100
     * zeroes every size except menuSize, which stays 40.
     */
    private static Rect portraitButtonRect(int id, int separation,
            float sizeMultiplier)
    {
        int buttonSize = 24;
        int startSize = 56;
        int dpadSize = 112;
        int abSize = 96;
        int lrWidth = 80;
        int menuSize = 40;
        switch (separation) {
            case -100:
                // Zero sizes hide the controls
                buttonSize = 0;
                startSize = 0;
                dpadSize = 0;
                abSize = 0;
                lrWidth = 0;
                break;
            case -2:
                startSize = 48;
                abSize = 48;
                lrWidth = 56;
                menuSize = 24;
                break;
            case -1:
                dpadSize = 144;
                buttonSize = 32;
                abSize = 64;
                menuSize = 32;
                break;
            case 1:
                dpadSize = 176;
                buttonSize = 48;
                startSize = 72;
                abSize = 80;
                lrWidth = 96;
                menuSize = 48;
                break;
            case 2:
                buttonSize = 64;
                startSize = 80;
                dpadSize = 208;
                lrWidth = 112;
                menuSize = 64;
                break;
            default:
                dpadSize = 160;
                buttonSize = 40;
                startSize = 64;
                abSize = 72;
                lrWidth = 88;
                break;
        }
        Rect rect = new Rect();
        switch (id) {
          case 0:
            rect.right = (int)(dpadSize * sizeMultiplier);
            rect.bottom = rect.right;
            break;
          case 1:
          case 2:
            rect.right = (int)(abSize * sizeMultiplier);
            rect.bottom = rect.right;
            break;
          case 3:
          case 4:
            rect.right = (int)(startSize * sizeMultiplier);
            // Start and Select are a third as tall as they are wide, with integer division, so a
            // width of 64 gives a height of 21.
            rect.bottom = rect.right / 3;
            break;
          case 5:
          case 6:
            rect.right = (int)(lrWidth * sizeMultiplier);
            rect.bottom = rect.right / 3;
            break;
          case 8:
            rect.right = (int)(menuSize * sizeMultiplier);
            rect.bottom = rect.right;
            break;
          case 10:
          case 11:
          case 12:
            rect.right = (int)(buttonSize * sizeMultiplier);
            rect.bottom = rect.right;
            break;
          // The standard layout has no X or Y, so their size is always zero here.
          case 13:
          case 14:
            rect.right = 0;
            rect.bottom = 0;
            break;
          // Slot 7 (A+B), slot 9 (the frame) and slot 15 get an empty rect, because the layout
          // derives them from other rects.
          default:
            break;
        }
        return rect;
    }

    /**
     * Same flow as chooseControls but with a size table for the layout that adds X and Y, passing
     * a nonzero xySize so those buttons are placed.
     */
    private static int chooseControlsAlt(Rect[] buttons, int screenWidth,
             int screenHeight, float sizeMultiplier, int separation, int flags)
    {
        boolean portrait = (screenWidth < screenHeight);
        int abSize = 80;
        int startSize = 64;
        int lrWidth = 56;
        int dpadSize;
        int xySize;
        switch (separation) {
            case -2:
                dpadSize = 112;
                abSize = 48;
                startSize = 48;
                xySize = 40;
                break;
            case -1:
                dpadSize = 128;
                abSize = 56;
                startSize = 56;
                lrWidth = 80;
                xySize = 48;
                break;
            case 1:
                dpadSize = 160;
                abSize = 72;
                startSize = 72;
                lrWidth = 96;
                xySize = 64;
                break;
            case 2:
                dpadSize = 192;
                startSize = 80;
                lrWidth = 112;
                xySize = 72;
                break;
            default:
                dpadSize = 144;
                abSize = 64;
                lrWidth = 88;
                xySize = 56;
                break;
        }
        if (!hasFlag(flags, 4)) {
            lrWidth = 0;
        }

        if (portrait) {
            return placeControlsPortrait(buttons, screenWidth, screenHeight,
                    sizeMultiplier, dpadSize, 16, abSize, startSize,
                    lrWidth, xySize);
        } else {
            return placeControlsLandscape(buttons, screenWidth, screenHeight,
                    sizeMultiplier, dpadSize, 16, abSize, startSize,
                    lrWidth, xySize);
        }
    }

    /**
     * For each separation step the sizes match chooseControlsAlt's table, plus the X/Y size; step
     * -100 zeroes every size except menuSize, which stays 40.
     */
    private static Rect landscapeButtonRect(int id, int separation,
            float sizeMultiplier)
    {
        int buttonSize = 24;
        int dpadSize = 112;
        int abSize = 72;
        int startSize = 80;
        int xySize = 56;
        int menuSize = 40;
        int lrWidth;
        switch (separation) {
            case -100:
                // Zero sizes hide the controls
                lrWidth = 0;
                buttonSize = 0;
                dpadSize = 0;
                abSize = 0;
                startSize = 0;
                xySize = 0;
                break;
            case -2:
                lrWidth = 56;
                abSize = 48;
                startSize = 48;
                xySize = 40;
                menuSize = 24;
                break;
            case -1:
                dpadSize = 128;
                lrWidth = 80;
                buttonSize = 32;
                abSize = 56;
                startSize = 56;
                xySize = 48;
                menuSize = 32;
                break;
            case 1:
                dpadSize = 160;
                lrWidth = 96;
                buttonSize = 48;
                startSize = 72;
                xySize = 64;
                menuSize = 48;
                break;
            case 2:
                lrWidth = 112;
                buttonSize = 64;
                dpadSize = 192;
                abSize = 80;
                xySize = 72;
                menuSize = 64;
                break;
            default:
                dpadSize = 144;
                lrWidth = 88;
                buttonSize = 40;
                abSize = 64;
                startSize = 64;
                break;
        }
        Rect rect = new Rect();
        switch (id) {
          case 0:
            rect.right = (int)(dpadSize * sizeMultiplier);
            rect.bottom = rect.right;
            break;
          case 1:
          case 2:
            rect.right = (int)(abSize * sizeMultiplier);
            rect.bottom = rect.right;
            break;
          case 3:
          case 4:
            rect.right = (int)(startSize * sizeMultiplier);
            rect.bottom = rect.right / 3;
            break;
          case 5:
          case 6:
            rect.right = (int)(lrWidth * sizeMultiplier);
            rect.bottom = rect.right / 3;
            break;
          case 8:
            rect.right = (int)(menuSize * sizeMultiplier);
            rect.bottom = rect.right;
            break;
          case 10:
          case 11:
          case 12:
            rect.right = (int)(buttonSize * sizeMultiplier);
            rect.bottom = rect.right;
            break;
          case 13:
          case 14:
            rect.right = (int)(xySize * sizeMultiplier);
            rect.bottom = rect.right;
            break;
          default:
            break;
        }
        return rect;
    }

    /**
     * Builds the controls upward from the bottom edge: Start and Select centered in the bottom
     * row, the D-pad at the left above a reserved bottom band, and on the right a column of A, the
     * A+B strip, then B. X sits left of A with matching bottoms, Y sits left of B with matching
     * tops, and L and R go above everything. The returned value is the height layoutControls hands
     * to placeGameFrame as the frame's area.
     */
    private static int placeControlsPortrait(Rect[] buttons, int screenWidth,
             int screenHeight, float sizeMultiplier, int dpadSize, int abHeight,
             int abSize, int startSize, int lrWidth, int xySize)
    {
        // Each compound assignment truncates to int, so at multiplier 1.5 the D-pad becomes 240
        // and the strip 24.
        dpadSize *= sizeMultiplier;
        abHeight *= sizeMultiplier;
        abSize *= sizeMultiplier;
        int padding = (int)(16 * sizeMultiplier);
        int startDist = (int)(24 * sizeMultiplier); // Distance between Start and Select
        startSize *= sizeMultiplier;
        int startHeight = startSize / 3;
        // The band kept clear below the D-pad and the A/B column; at multiplier 1 with startSize
        // 64 it is 21 + 16 + 24 = 61.
        int bottomArea = startHeight + padding + startDist;
        // On a 1080 by 1920 screen at the default step and multiplier 1, dpadTop is 1920 - 160 -
        // 61 = 1699, so the D-pad spans y 1699 to 1859.
        int dpadTop = screenHeight - dpadSize - bottomArea;
        int scaledXySize = (int)(xySize * sizeMultiplier);

        buttons[0] = new Rect(padding, dpadTop,
                padding + dpadSize, dpadTop + dpadSize);

        int center = screenWidth / 2;
        int halfStartDist = startDist / 2;
        // Select ends half the gap left of center and Start begins half the gap right of it; with
        // center 540 and half gap 12, Select spans x 464 to 528 and Start spans 552 to 616.
        int selectLeft = center - halfStartDist - startSize;
        int startTop = screenHeight - padding - startHeight;
        int startBottom = startTop + startHeight;
        buttons[4] = new Rect(selectLeft, startTop,
                selectLeft + startSize, startBottom);

        int startLeft = center + halfStartDist;
        buttons[3] = new Rect(startLeft, startTop,
                startSize + startLeft, startBottom);

        int abLeft = screenWidth - abSize - padding;
        int abRight = abLeft + abSize;
        // With abSize 72 on a 1920-tall screen: bBase 1848, abBase 1832, aTop 1832 - 72 - 61 =
        // 1699. A spans 1699 to 1771, the strip 1771 to 1787 and B 1787 to 1859, stacked without
        // gaps.
        int bBase = screenHeight - abSize;
        int abBase = bBase - abHeight;
        int aTop = abBase - abSize - bottomArea;
        buttons[1] = new Rect(abLeft, aTop, abRight, aTop + abSize);
        if (xySize != 0) {
            int xLeft = abLeft - scaledXySize - padding;
            // Offsetting by the size difference aligns X's bottom edge with A's.
            int xTop = aTop + (abSize - scaledXySize);
            buttons[13] = new Rect(xLeft, xTop,
                    xLeft + scaledXySize, xTop + scaledXySize);
        } else {
            buttons[13] = new Rect();
        }

        int abTop = abBase - bottomArea;
        buttons[7] = new Rect(abLeft, abTop, abRight, abTop + abHeight);

        int bTop = bBase - bottomArea;
        buttons[2] = new Rect(abLeft, bTop, abRight, abSize + bTop);

        if (xySize != 0) {
            int yLeft = abLeft - scaledXySize - padding;
            buttons[14] = new Rect(yLeft, bTop,
                    yLeft + scaledXySize, bTop + scaledXySize);
        } else {
            buttons[14] = new Rect();
        }
        // YB starts empty and is filled only when X and Y exist; centerBetween would also empty it
        // if Y were empty.
        buttons[15] = new Rect();
        if (xySize != 0) {
            centerBetween(buttons[14], buttons[2], buttons[15]);
        }

        if (lrWidth != 0) {
            lrWidth *= sizeMultiplier;
            int lrHeight = lrWidth / 3;
            // L and R sit above the D-pad with a gap of two strip heights; with lrWidth 88 the
            // height is 29, and lrTop is 1920 - 29 - 32 - 160 - 61 = 1638.
            int lrTop = screenHeight - lrHeight - abHeight * 2 - dpadSize - bottomArea;
            buttons[5] = new Rect(
                    padding, lrTop, padding + lrWidth, lrTop + lrHeight);
            int rLeft = screenWidth - lrWidth - padding;
            buttons[6] = new Rect(
                    rLeft, lrTop, lrWidth + rLeft, lrTop + lrHeight);

            // With the numbers above this returns 1920 - 21 - 16 - 160 - 61 - 16 = 1646; without L
            // and R the result is dpadTop - abHeight, 1683.
            return screenHeight - startHeight - abHeight - dpadSize -
                   bottomArea - abHeight;
        }

        buttons[5] = new Rect();
        buttons[6] = new Rect();
        return dpadTop - abHeight;
    }

    /**
     * Same arrangement as the portrait routine, but the bottom band is half a padding below
     * Start/Select, with a full padding above that row instead of the reserved band. It returns
     * the full screen height, and in landscape placeGameFrame centers against screenHeight
     * regardless of that value.
     */
    private static int placeControlsLandscape(Rect[] buttons, int screenWidth,
             int screenHeight, float sizeMultiplier, int dpadSize, int abHeight,
             int abSize, int startSize, int lrWidth, int xySize)
    {
        dpadSize *= sizeMultiplier;
        abHeight *= sizeMultiplier;
        abSize *= sizeMultiplier;
        int padding = (int)(16 * sizeMultiplier);
        startSize *= sizeMultiplier;
        int startHeight = startSize / 3;
        int scaledXySize = (int)(xySize * sizeMultiplier);

        // On a 1080-tall screen at the default step and multiplier 1, startTop is 1080 - 8 - 21 =
        // 1051 and dpadTop is 1051 - 160 - 16 = 875.
        int startTop = screenHeight - (padding / 2) - startHeight;
        int dpadTop = startTop - dpadSize - padding;

        buttons[0] = new Rect(
                padding, dpadTop, padding + dpadSize, dpadTop + dpadSize);

        int center = screenWidth / 2;
        int halfStartDist = ((int)(24 * sizeMultiplier)) / 2;
        int selectLeft = center - halfStartDist - startSize;
        int startBottom = startHeight + startTop;
        buttons[4] = new Rect(
                selectLeft, startTop,
                selectLeft + startSize, startBottom);

        int startLeft = center + halfStartDist;
        buttons[3] = new Rect(startLeft, startTop,
                startSize + startLeft, startBottom);

        int abLeft = screenWidth - abSize - padding;
        int abRight = abLeft + abSize;
        // Continuing the example with abSize 72: bBase 979, abBase 963, aTop 875, so A spans 875
        // to 947, the strip 947 to 963 and B 963 to 1035.
        int bBase = startTop - abSize;
        int abBase = bBase - abHeight;
        int aTop = abBase - abSize - padding;
        buttons[1] = new Rect(abLeft, aTop, abRight, aTop + abSize);
        if (xySize != 0) {
            int xLeft = abLeft - scaledXySize - padding;
            int xTop = aTop + (abSize - scaledXySize);
            buttons[13] = new Rect(xLeft, xTop,
                    xLeft + scaledXySize, xTop + scaledXySize);
        } else {
            buttons[13] = new Rect();
        }

        int abTop = abBase - padding;
        buttons[7] = new Rect(abLeft, abTop, abRight, abTop + abHeight);

        int bTop = bBase - padding;
        buttons[2] = new Rect(abLeft, bTop, abRight, abSize + bTop);
        if (xySize != 0) {
            int yLeft = abLeft - scaledXySize - padding;
            buttons[14] = new Rect(yLeft, bTop,
                    yLeft + scaledXySize, scaledXySize + bTop);
        } else {
            buttons[14] = new Rect();
        }
        buttons[15] = new Rect();
        if (xySize != 0) {
            centerBetween(buttons[14], buttons[2], buttons[15]);
        }

        if (lrWidth != 0) {
            lrWidth *= sizeMultiplier;
            int lrHeight = lrWidth / 3;
            // With lrWidth 88 the height is 29, and lrTop is 1051 - 29 - 32 - 160 - 16 = 814.
            int lrTop = startTop - lrHeight - abHeight * 2 - dpadSize - padding;
            buttons[5] = new Rect(
                    padding, lrTop, padding + lrWidth, lrHeight + lrTop);
            int rLeft = screenWidth - lrWidth - padding;
            buttons[6] = new Rect(
                    rLeft, lrTop, lrWidth + rLeft, lrHeight + lrTop);
        } else {
            buttons[5] = new Rect();
            buttons[6] = new Rect();
        }

        return screenHeight;
    }

    /**
     * Starts from the emulated screen size from RomSession for index 0; ratioMode 1 or 2 replaces
     * the width with 4:3 or 16:9 of the height. aspect -1 fits the screen keeping the ratio, -2
     * fills the whole screen, -3 takes the largest whole-number scale, and any other value
     * multiplies the source size directly. The result is a size only, with left and top at 0.
     */
    public static Rect computeViewport(int screenWidth, int screenHeight,
            float aspect, int ratioMode, int flags)
    {
        Rect rect = new Rect();

        int width = RomSession.getScreenWidth(0);
        int height = RomSession.getScreenHeight(0);

        switch (ratioMode) {
            case 1:
                // Multiplying before dividing keeps precision; a height of 144 gives 192 for 4:3
                // and 256 for 16:9.
                width = height * 4 / 3;
                break;

            case 2:
                width = height * 16 / 9;
                break;

            default:
                break;
        }

        int frameWidth = screenWidth;
        int frameHeight = screenHeight;

        if (aspect == -1.0f) {
            // Fit the screen keeping the ratio
            int scaledHeight = screenWidth * height / width;
            int scaledWidth = width * screenHeight / height;
            if (screenWidth < screenHeight ? scaledHeight <= screenHeight
                                           : scaledWidth > screenWidth) {
                frameHeight = scaledHeight;
            } else {
                frameWidth = scaledWidth;
            }
        } else if (aspect != -2.0f) {
            if (aspect == -3.0f) {
                // Largest integer scale
                int scale = 1;
                // Finds the largest scale below 100 whose width fits, never less than 1 even when
                // the source is wider than the screen. A 160-wide source on a 1080-wide screen
                // gets 6, and the next loop does the same for the height.
                for (int i = 1; i < 100 && i * width <= screenWidth; i++) {
                    scale = i;
                }
                int scaledWidth1 = scale * width;
                int scaledHeight1 = scale * height;

                int scale2 = 1;
                for (int i = 1; i < 100 && i * height <= screenHeight; i++) {
                    scale2 = i;
                }
                int scaledWidth2 = width * scale2;
                int scaledHeight2 = scale2 * height;

                // For 160 by 144 in portrait at 1080 by 1920, the width scale 6 gives 960 by 864,
                // which fits, and is used. In landscape at 1920 by 1080, the height scale 7 gives
                // 1120 by 1008, whose width fits, so that one is used.
                if (screenWidth < screenHeight ? scaledHeight1 <= screenHeight
                                               : scaledWidth2 > screenWidth) {
                    frameWidth = scaledWidth1;
                    frameHeight = scaledHeight1;
                } else {
                    frameWidth = scaledWidth2;
                    frameHeight = scaledHeight2;
                }
            } else {
                // Here aspect acts as a plain multiplier, so 2.0 turns 160 by 144 into 320 by 288.
                frameWidth = (int)(width * aspect);
                frameHeight = (int)(height * aspect);
            }
        }

        rect.right = frameWidth;
        rect.bottom = frameHeight;
        return rect;
    }

    /**
     * Writes into rect a box centered at the midpoint of the two centers, sized to their average.
     * All inputs are read before rect is written, so rect may be rect1 or rect2. With A at y 1699
     * to 1771 and B at 1787 to 1859, both at x 992 to 1064, A+B becomes x 992 to 1064, y 1743 to
     * 1815. Halving an odd average size truncates, making the box one pixel smaller.
     */
    public static void centerBetween(Rect rect1, Rect rect2, Rect rect) {
        if (rect1.isEmpty() || rect2.isEmpty()) {
            rect.setEmpty();
            return;
        }

        int x1 = (rect1.left + rect1.right) / 2;
        int y1 = (rect1.top + rect1.bottom) / 2;
        int x2 = (rect2.left + rect2.right) / 2;
        int y2 = (rect2.top + rect2.bottom) / 2;
        int w1 = rect1.width();
        int h1 = rect1.height();
        int w2 = rect2.width();
        int h2 = rect2.height();
        int newX = ((x1 + x2) / 2);
        int newY = ((y1 + y2) / 2);
        int newW = ((w1 + w2) / 2);
        int newH = ((h1 + h2) / 2);

        rect.left = newX - (newW / 2);
        rect.top = newY - (newH / 2);
        rect.right = newX + (newW / 2);
        rect.bottom = newY + (newH / 2);

        // These swaps keep left no greater than right and top no greater than bottom, so the
        // result is a normal Rect.
        if (rect.left > rect.right) {
            int temp = rect.left;
            rect.left = rect.right;
            rect.right = temp;
        }
        if (rect.top > rect.bottom) {
            int temp = rect.top;
            rect.top = rect.bottom;
            rect.bottom = temp;
        }
    }

    /**
     * Trims width and height down to multiples of mult, keeping the top-left corner, so 75 by 75
     * with mult 8 becomes 72 by 72. mult must be nonzero, and an empty rect is left alone.
     */
    public static void shrinkToMultiple(Rect rect, int mult) {
        if (rect.isEmpty()) return;
        int w = rect.width();
        int h = rect.height();
        h -= (h % mult);
        w -= (w % mult);
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
    }

    /**
     * Moves the top-left corner to the nearest grid multiple, ties rounding up, and keeps the
     * size. With grid 8, left 1699 has remainder 3 and moves to 1696, while left 13 has remainder
     * 5 and moves to 16. Because Java's remainder keeps the sign, a negative left such as -3 moves
     * toward 0.
     */
    public static void snapToGrid(Rect rect, int grid) {
        if (rect.isEmpty()) return;
        int w = rect.width();
        int h = rect.height();
        int x = rect.left % grid;
        if (x <  grid - x) {
            rect.left -= x;
        } else {
            rect.left += (grid - x);
        }
        int y = rect.top % grid;
        if (y < grid - y) {
            rect.top -= y;
        } else {
            rect.top += (grid - y);
        }
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
    }

    /**
     * Shrinking comes first so the size is a grid multiple; snapping then puts all four edges on
     * the grid.
     */
    public static void fitToGrid(Rect rect, int grid) {
        shrinkToMultiple(rect, grid);
        snapToGrid(rect, grid);
    }

    /**
     * Start, Select, L and R only move, keeping the sizes from their one-third height rule. The
     * menu and the game frame stay untouched, so the frame keeps its exact computed size. Every
     * other slot is shrunk and snapped.
     */
    public static void snapByType(Rect rect, int basicSize, int type) {
        switch (type) {
            case 3:
            case 4:
            case 5:
            case 6:
                snapToGrid(rect, basicSize);
                return;

            case 8:
            case 9:
                return;

            default:
                fitToGrid(rect, basicSize);
                return;
        }
    }

    /**
     * Moves rect inside a width by height area without changing its size. On an axis where the
     * rect fits, any overhang is moved back in: x 1000 to 1200 in width 1080 becomes 880 to 1080.
     * Where it is larger than the area, it is shifted so it still covers the whole span. An empty
     * rect is left alone.
     */
    public static void clampToBounds(int width, int height, Rect rect) {
        if (rect.isEmpty()) return;

        if (rect.width() <= width) {
            if (rect.right > width) {
                int overhang = rect.right - width;
                rect.left -= overhang;
                rect.right -= overhang;
            } else if (rect.left < 0) {
                int overhang = -rect.left;
                rect.left = 0;
                rect.right += overhang;
            }
        } else {
            if (rect.left > 0) {
                int overhang = rect.left;
                rect.left = 0;
                rect.right -= overhang;
            } else if (rect.right < width) {
                // overhang is negative here, so subtracting it moves the rect right until its
                // right edge meets width.
                int overhang = rect.right - width;
                rect.left -= overhang;
                rect.right -= overhang;
            }
        }

        if (rect.height() <= height) {
            if (rect.bottom > height) {
                int overhang = rect.bottom - height;
                rect.top -= overhang;
                rect.bottom -= overhang;
            }
            // Unlike the horizontal case this check follows the bottom check instead of being its
            // alternative, so a rect pulled up past 0 is pushed back down to start at 0.
            if (rect.top < 0) {
                int overhang = -rect.top;
                rect.top = 0;
                rect.bottom += overhang;
            }
        } else {
            if (rect.top > 0) {
                int overhang = rect.top;
                rect.top = 0;
                rect.bottom -= overhang;
            } else if (rect.bottom < height) {
                int overhang = rect.bottom - height;
                rect.top -= overhang;
                rect.bottom -= overhang;
            }
        }
    }

    /**
     * Measures the vertical span of all non-empty rects except the menu and frame, then moves
     * every non-empty rect except the menu, including the frame. The upward move in both shifting
     * branches works out to (bottom - w) + (h - bottom) = h - w; with w 1080 and h 1920 that is
     * 840. If the span is taller than w, only rects whose new top stays below the span's top move.
     * Otherwise the group moves down when top is negative, or up when bottom passes w.
     */
    public static void shiftRectsVertically(int w, int h, int flags,
                                            Rect[] rects)
    {
        int top = Integer.MAX_VALUE;
        int bottom = 0;
        for (int i = 0; i < rects.length; i++) {
            if (i == 8 || i == 9) continue;
            if (rects[i] == null) continue;
            if (rects[i].isEmpty()) continue;
            if (rects[i].top < top) top = rects[i].top;
            if (rects[i].bottom > bottom) bottom = rects[i].bottom;
        }
        int topShift = h - bottom;
        int topShift2 = -top;
        int topShift3 = bottom - w;
        for (int i = 0; i < rects.length; i++) {
            if (i == 8) continue;
            if (rects[i] == null) continue;
            if (rects[i].isEmpty()) continue;
            if (bottom - top > w) {
                if ((rects[i].top - topShift3 - topShift) > top) {
                    rects[i].offsetTo(rects[i].left,
                                      rects[i].top - topShift3 - topShift);
                }
            } else {
                if (top < 0) {
                    rects[i].offsetTo(rects[i].left,
                                      rects[i].top + topShift2);
                } else if (bottom > w) {
                    rects[i].offsetTo(rects[i].left,
                                      rects[i].top - topShift3 - topShift);
                }
            }
        }
    }

    /**
     * Mirrors shiftRectsVertically on the x axis: the span is measured from left and right edges,
     * and the move in both shifting branches works out to h - w, using the same branch rules.
     */
    public static void shiftRectsHorizontally(int w, int h, int flags,
                                              Rect[] rects)
    {
        int left = Integer.MAX_VALUE;
        int right = 0;
        for (int i = 0; i < rects.length; i++) {
            if (i == 8 || i == 9) continue;
            if (rects[i] == null) continue;
            if (rects[i].isEmpty()) continue;
            if (rects[i].left < left) left = rects[i].left;
            if (rects[i].right > right) right = rects[i].right;
        }
        int leftShift = h - right;
        int leftShift2 = -left;
        int leftShift3 = right - w;
        for (int i = 0; i < rects.length; i++) {
            if (i == 8) continue;
            if (rects[i] == null) continue;
            if (rects[i].isEmpty()) continue;
            if (right - left > w) {
                if ((rects[i].left - leftShift3 - leftShift) > left) {
                    rects[i].offsetTo(rects[i].left - leftShift3 - leftShift,
                                      rects[i].top);
                }
            } else {
                if (left < 0) {
                    rects[i].offsetTo(rects[i].left + leftShift2,
                                      rects[i].top);
                } else if (right > w) {
                    rects[i].offsetTo(rects[i].left - leftShift3 - leftShift,
                                      rects[i].top);
                }
            }
        }
    }

    /**
     * True when flags shares any bit with flag; for the single-bit values 4 and 8 used in this
     * class, this tests that one bit.
     */
    public static boolean hasFlag(int flags, int flag) {
        return ((flags & flag) != 0);
    }
}
