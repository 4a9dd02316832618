package com.jalderia.bsmenu2midp2.sony;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class BSCanvas extends Canvas implements Runnable {
	
	// Commands signalling the end of the game and of a level.
	public Command GAME_ENDED = new Command("", Command.SCREEN, 0);
	public Command LEVEL_ENDED = new Command("", Command.SCREEN, 0);
	
	/**
	 * Values for type. The values from BSCANVAS_NEW_GAME to BSCANVAS_LOAD_MIDLET are loader types:
	 * their run makes one loading call with a Gauge and then hands over to bsMenu. The menu,
	 * top-score, form and text-entry types keep animating until threadRunning is cleared.
	 */
	public static final int BSCANVAS_FRAME_SHOWER = 1;
	public static final int BSCANVAS_CANVAS = 2;
	public static final int BSCANVAS_TOP_SCORE = 3;
	public static final int BSCANVAS_NEW_GAME = 4;
	public static final int BSCANVAS_NEXT_LEVEL = 5;
	public static final int BSCANVAS_LOAD_GAME = 6;
	public static final int BSCANVAS_SAVE_GAME = 7;
	public static final int BSCANVAS_LOAD_MIDLET = 8;
	public static final int BSCANVAS_MENU = 9;
	public static final int BSCANVAS_FORM = 10;
	public static final int BSCANVAS_TEXT_ENTRY = 11;
	public static final int BSCANVAS_PROGRESS_BAR = 12;
	
	/**
	 * The default is the game type: showNotify starts no thread for it, and keyPressed only
	 * watches KEY_OPTIONS.
	 */
	public int type = BSCANVAS_CANVAS;
	// bsMenu.transitionType: 1 cross fade, 2 fade, 3 move.
	// contents for BSCANVAS_MENU is an Object[] with this data - Image mainMenu, String[] menuStrings, int[] menuSelection {selection}, Object[][] commands {{command name, int[] measureDetails, command}}, int[][] menu string scroll details {x, width, offset, direction}.
	// measure details for commands are {key code, x, width, offset, direction}
	// contents for BSCANVAS_FRAME_SHOWER is an Object[] with this data - Image[][] frames, int[] colours, int[] details {colour index, timeDelay, frame index, animation stop}.
	// contents for BSCANVAS_CANVAS is not used.
	// contents for BSCANVAS_TOP_SCORE is an Object[] whose index 2 holds int[] scroll details {x, width, offset, direction} and index 3 the commands {command name, int[] measureDetails, command}.
	// contents for BSCANVAS_NEW_GAME is a Gauge.
	// contents for BSCANVAS_NEXT_LEVEL is a Gauge.
	// contents for BSCANVAS_LOAD_GAME is a Gauge.
	// contents for BSCANVAS_SAVE_GAME is a Gauge.
	// contents for BSCANVAS_LOAD_MIDLET is a Gauge.
	// contents for BSCANVAS_FORM is an Object[] with this data - Image background, String title, String text, Object[][] commands {command name, int[] measureDetails, command}, int[] details {text y-offset, text height, title x, title width, title offset, title direction}.
	// contents for BSCANVAS_TEXT_ENTRY is an Object[] with this data - Image background, String title, String text, Object[][] commands {command name, int[] measureDetails, command}, int[] title scroll details {x, width, offset, direction}.
	// contents for BSCANVAS_PROGRESS_BAR is an Object[] with this data - Gauge progress, int[] {loader type, next displayable}.
	
	public static final int BSG_OPTIONS_LAYOUT_LEFT = -6;
	public static final int BSG_OPTIONS_LAYOUT_RIGHT = -7;
	/**
	 * Compared with keyCode in keyPressed to open the in-game menu; it starts as
	 * BSG_OPTIONS_LAYOUT_LEFT and can be reassigned.
	 */
	public int KEY_OPTIONS = BSG_OPTIONS_LAYOUT_LEFT;
	
	public Object contents;
	/**
	 * Static, so every instance shares it: it supplies transition and menu settings, letter
	 * images, fonts and layout sizes, and receives the hand-over calls at the end of run. It must
	 * be set before paint, run or createImageBuffers is used.
	 */
	public static BSMenu bsMenu;
	public CommandListener commandListener;
	public int score;
	public boolean paused;
	public String[] langT;
	/**
	 * Static pixel arrays of width*height entries. currentImageData is what paint shows during a
	 * cross-fade or fade; previousImageData holds the frame a cross-fade blends away from.
	 */
	public static int[] currentImageData;
	public static int[] previousImageData;
	/**
	 * Static, so the last frame drawn stays available when another canvas takes over; run and
	 * keyPressed copy it into previousImageData to seed a cross-fade.
	 */
	public static Image imageBuffer;
	public static Graphics imageBufferGraphics;
	public Thread thread;
	/**
	 * Keeps the run loops going. showNotify sets it and the progress-bar path clears it when the
	 * gauge reaches 100. While it is false, keyPressed ignores keys for the thread-driven types.
	 */
	public boolean threadRunning;
	/**
	 * Counts the run calls active on this instance: it is raised on entry and lowered before the
	 * hand-over, and showNotify starts a thread only while it is zero.
	 */
	public int threadCount;
	
	/**
	 * Handshake with paint: waitForRePaint sets it and polls until paint clears it, so each
	 * animation step waits for one finished frame.
	 */
	public boolean painting;
	
	/**
	 * crossFadeAmount runs from 0 (previous frame only) to 1000 (current frame only); fadeAmount
	 * runs from 0 (all fadeColor) to 1000 (image only). In its own mode, paint shows the blended
	 * pixels while the amount is below 1000.
	 */
	public int crossFade;
	public int crossFadeAmount;
	public int fadeColor;
	public int fade;
	public int fadeAmount;
	/**
	 * Added to every drawing position in paint, so a slide moves the whole screen; both are zero
	 * when the screen rests in place.
	 */
	public int xOffSet;
	public int yOffSet;
	
	public boolean soundOn, vibrateOn;
	/**
	 * cheats holds key-code sequences. keySequence is a buffer as long as the longest cheat, and
	 * currentKey counts the keys held in it.
	 */
	public int[][] cheats;
	public int[] keySequence;
	public int currentKey;
	
	public Random random = new Random(new Date().getTime());
	/**
	 * CRC-32 lookup table, built by the first crc call and reused after that.
	 */
	private static long[] crcTable;
	
	public BSCanvas() {
		
	}
	
	/**
	 * Stores type and contents without checking them; paint, run and keyPressed cast contents to
	 * the shape the type calls for.
	 */
	public BSCanvas(int type, Object contents) {
		this.type = type;
		this.contents = contents;
	}
	
	/**
	 * Only the two fade modes use the off-screen image. It is recreated, with a matching
	 * currentImageData, when it is missing or its size differs from the canvas. previousImageData
	 * is only needed for cross-fade and is replaced only when too short, so after the screen
	 * shrinks the larger array is kept.
	 */
	public void createImageBuffers() {
		if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE || bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
			if (imageBuffer == null || getWidth() != imageBuffer.getWidth() || getHeight() != imageBuffer.getHeight()) {
				imageBuffer = Image.createImage(getWidth(), getHeight());
				imageBufferGraphics = imageBuffer.getGraphics();
				currentImageData = new int[getWidth() * getHeight()];
			}
		}
		if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE) {
			if (previousImageData == null || previousImageData.length < getWidth() * getHeight()) {
				previousImageData = new int[getWidth() * getHeight()];
			}
		}
	}
	
	/**
	 * crossFade, fade and paint index the buffers by getWidth() and getHeight(), so the buffers
	 * are rebuilt for the new size.
	 */
	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		createImageBuffers();
	}
	
	/**
	 * threadRunning is set before start, so the run loops see it as true from their first check.
	 */
	public void showNotify() {
		if (type != BSCANVAS_CANVAS && threadCount == 0) {
			thread = new Thread(this);
			threadRunning = true;
			thread.start();
		}
	}
	
	public void hideNotify() {
	}
	
	public void completeBSCanvasSetup(Gauge gauge) {
	}
	
	public void gamePaint(Graphics g) {
	}

	/**
	 * Draws the current type's screen into imageBufferGraphics, then shows blended cross-fade
	 * pixels, blended fade pixels or the buffer image. The type branches are separate ifs, and
	 * every path ends by clearing painting so waitForRePaint can return.
	 */
	public void paint(Graphics g) {

		// Outside the two fade modes, drawing goes straight to the screen Graphics, since
		// createImageBuffers builds the off-screen image only for those modes.
		if (bsMenu.transitionType != BSMenu.TRANSITION_CROSSFADE && bsMenu.transitionType != BSMenu.TRANSITION_FADE) imageBufferGraphics = g;

		if (type == BSCANVAS_MENU) {
			// While unloadDisplayable is BSMenu.CANVAS the game is painted instead of the menu;
			// run's menu path unloads it and loads the main menu image.
			if (bsMenu.unloadDisplayable == BSMenu.CANVAS) {
				gamePaint(imageBufferGraphics);
			} else {

				imageBufferGraphics.setColor(bsMenu.mainMenuBackgroundColor);
				imageBufferGraphics.fillRect(0, 0, getWidth(), getHeight());

				if (((Object[])contents)[0] != null) imageBufferGraphics.drawImage((Image)((Object[])contents)[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

				// Horizontally scrolling menu.
				if (bsMenu.menuType == BSMenu.MENU_HORIZONTAL_SCROLL) {

					// Clips to the strip between the two arrows, so a label wider than the gap is
					// cut off there; the label's x is its offset plus the scroll x that run moves
					// back and forth.
					imageBufferGraphics.setClip(xOffSet + bsMenu.arrows[0].getWidth(), yOffSet + bsMenu.menuYPosition, getWidth() - (bsMenu.arrows[0].getWidth() * 2), bsMenu.bsfImagesHeight);
					bsfDrawString(imageBufferGraphics, ((String[])((Object[])contents)[1])[((int[])((Object[])contents)[2])[0]],
						bsMenu.bsfImages,
						xOffSet + ((int[][])((Object[])contents)[4])[((int[])((Object[])contents)[2])[0]][2] + ((int[][])((Object[])contents)[4])[((int[])((Object[])contents)[2])[0]][0],
						yOffSet + bsMenu.menuYPosition,
						Graphics.TOP | Graphics.LEFT);
					// Restores the full clip before the arrows and later drawing.
					imageBufferGraphics.setClip(0, 0, getWidth(), getHeight());

					// The left arrow appears only when an earlier item exists, and the right arrow
					// only when a later one does.
					if (((int[])((Object[])contents)[2])[0] > 0) imageBufferGraphics.drawImage(bsMenu.arrows[2], xOffSet, yOffSet + bsMenu.menuYPosition, Graphics.TOP | Graphics.LEFT);
					if (((int[])((Object[])contents)[2])[0] < ((String[])((Object[])contents)[1]).length - 1) imageBufferGraphics.drawImage(bsMenu.arrows[3], xOffSet + getWidth(), yOffSet + bsMenu.menuYPosition, Graphics.TOP | Graphics.RIGHT);

				}

				// Vertically scrolling menu.
				if (bsMenu.menuType == BSMenu.MENU_VERTICAL_SCROLL) {

					// Three rows: the previous item on top and the next item at the bottom in
					// faded images, with the selected item in the middle. Example: with letter
					// height 12 and spacer 4, the rows start at menuYPosition, +16 and +32.
					if (((int[])((Object[])contents)[2])[0] > 0) {
						int closestFontColour = bsMenu.bsfClosestFontColor;
						// bsfClosestFontColor is swapped for the faded colour and restored right
						// after, so bsfDrawString's font fallback also draws the neighbouring
						// items faded.
						bsMenu.bsfClosestFontColor = bsMenu.bsfFadedClosestFontColor;
						bsfDrawString(imageBufferGraphics, ((String[])((Object[])contents)[1])[((int[])((Object[])contents)[2])[0] - 1],
							bsMenu.bsfFadedImages,
							xOffSet + ((int[][])((Object[])contents)[4])[((int[])((Object[])contents)[2])[0] - 1][2] + ((int[][])((Object[])contents)[4])[((int[])((Object[])contents)[2])[0] - 1][0],
							yOffSet + bsMenu.menuYPosition,
							Graphics.TOP | Graphics.LEFT);
						bsMenu.bsfClosestFontColor = closestFontColour;
					}
					bsfDrawString(imageBufferGraphics, ((String[])((Object[])contents)[1])[((int[])((Object[])contents)[2])[0]],
						bsMenu.bsfImages,
						xOffSet + ((int[][])((Object[])contents)[4])[((int[])((Object[])contents)[2])[0]][2] + ((int[][])((Object[])contents)[4])[((int[])((Object[])contents)[2])[0]][0],
						yOffSet + bsMenu.menuYPosition + bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight,
						Graphics.TOP | Graphics.LEFT);
					if (((int[])((Object[])contents)[2])[0] < ((String[])((Object[])contents)[1]).length - 1) {
						int closestFontColour = bsMenu.bsfClosestFontColor;
						bsMenu.bsfClosestFontColor = bsMenu.bsfFadedClosestFontColor;
						bsfDrawString(imageBufferGraphics, ((String[])((Object[])contents)[1])[((int[])((Object[])contents)[2])[0] + 1],
							bsMenu.bsfFadedImages,
							xOffSet + ((int[][])((Object[])contents)[4])[((int[])((Object[])contents)[2])[0] + 1][2] + ((int[][])((Object[])contents)[4])[((int[])((Object[])contents)[2])[0] + 1][0],
							yOffSet + bsMenu.menuYPosition + (bsMenu.bsfImagesHeight * 2) + (bsMenu.bsfSpacerHeight * 2),
							Graphics.TOP | Graphics.LEFT);
						bsMenu.bsfClosestFontColor = closestFontColour;
					}
					// The arrows sit just above the first row and just below the third, and appear
					// only when a previous or next item exists.
					if (((int[])((Object[])contents)[2])[0] > 0) imageBufferGraphics.drawImage(bsMenu.arrows[0], xOffSet + (getWidth() / 2), yOffSet + bsMenu.menuYPosition - bsMenu.arrows[0].getHeight(), Graphics.TOP | Graphics.HCENTER);
					if (((int[])((Object[])contents)[2])[0] < ((String[])((Object[])contents)[1]).length - 1) imageBufferGraphics.drawImage(bsMenu.arrows[1], xOffSet + (getWidth() / 2), yOffSet + bsMenu.menuYPosition + (bsMenu.bsfImagesHeight * 3) + (bsMenu.bsfSpacerHeight * 2), Graphics.TOP | Graphics.HCENTER);

				}

				paintCommands(imageBufferGraphics);
			}

		}

		if (type == BSCANVAS_TOP_SCORE) {

			// bsMenu draws the top-score body; contents only supplies the commands at index 3 and
			// the scroll details at index 2.
			bsMenu.drawTopScore(imageBufferGraphics);
			paintCommands(imageBufferGraphics);
		}

		if (type == BSCANVAS_FORM) {

			// The background is cleared only when an image is given; without one, the form draws
			// over what the buffer already holds.
			if (((Object[])contents)[0] != null) {
				imageBufferGraphics.setColor(bsMenu.mainMenuBackgroundColor);
				imageBufferGraphics.fillRect(0, 0, getWidth(), getHeight());
				imageBufferGraphics.drawImage((Image)((Object[])contents)[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}

			// The title is drawn at the top, at the title offset (details[4]) plus the title
			// scroll x (details[2]).
			bsfDrawString(imageBufferGraphics, ((String)((Object[])contents)[1]), bsMenu.bsfImages, xOffSet + ((int[])((Object[])contents)[4])[4] + ((int[])((Object[])contents)[4])[2], yOffSet, Graphics.TOP | Graphics.LEFT);
			// details[0] is the text y-offset: 0 at the top, negative once scrolled. The down
			// arrow shows while -details[0] is below the text height minus the visible height. The
			// visible height is the screen less two letter rows, one spacer and two arrow heights;
			// example: 208 - 24 - 4 - 16 = 164, so 300 px of text scrolls until -details[0]
			// reaches 136 or more.
			if (((int[])((Object[])contents)[4])[0] < 0) imageBufferGraphics.drawImage(bsMenu.arrows[0], xOffSet + (getWidth() / 2), yOffSet + bsMenu.bsfImagesHeight, Graphics.TOP | Graphics.HCENTER);
			if (-((int[])((Object[])contents)[4])[0] < ((int[])((Object[])contents)[4])[1] - (getHeight() - (bsMenu.bsfImagesHeight * 2) - bsMenu.bsfSpacerHeight - (bsMenu.arrows[0].getHeight() * 2)))
				imageBufferGraphics.drawImage(bsMenu.arrows[1], xOffSet + (getWidth() / 2), yOffSet + getHeight() - bsMenu.bsfImagesHeight - bsMenu.bsfSpacerHeight - bsMenu.arrows[1].getHeight(), Graphics.TOP | Graphics.HCENTER);

			// The body is clipped to the viewport between the arrows; bsfDrawString also skips
			// whole lines above this clip.
			imageBufferGraphics.setClip(xOffSet, yOffSet + bsMenu.bsfImagesHeight + bsMenu.arrows[0].getHeight(), getWidth(), getHeight() - (bsMenu.bsfImagesHeight * 2) - bsMenu.bsfSpacerHeight - (bsMenu.arrows[0].getHeight() * 2));
			bsfDrawString(imageBufferGraphics, ((String)((Object[])contents)[2]), bsMenu.bsfImages, xOffSet + getWidth() / 2, yOffSet + bsMenu.bsfImagesHeight + bsMenu.arrows[0].getHeight() + ((int[])((Object[])contents)[4])[0], Graphics.TOP | Graphics.HCENTER);

			paintCommands(imageBufferGraphics);
		}

		if (type == BSCANVAS_TEXT_ENTRY) {
			if (bsMenu.unloadDisplayable != BSMenu.CANVAS) {
				imageBufferGraphics.setColor(bsMenu.mainMenuBackgroundColor);
				imageBufferGraphics.fillRect(0, 0, getWidth(), getHeight());

				if (((Object[])contents)[0] != null) imageBufferGraphics.drawImage((Image)((Object[])contents)[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

				bsfDrawString(imageBufferGraphics, ((String)((Object[])contents)[1]), bsMenu.bsfImages, xOffSet + ((int[])((Object[])contents)[4])[2] + ((int[])((Object[])contents)[4])[0], yOffSet, Graphics.TOP | Graphics.LEFT);

				// The grid has one column per bsfImagesMaxWidth and rounds the row count up; in
				// font mode it counts textEntryChars instead of letter images. Example: width 176
				// and max width 16 give 11 columns, and 40 letters give 40/11 = 3 rows plus one
				// for the remainder.
				int columns = getWidth() / bsMenu.bsfImagesMaxWidth;
				int rows = bsMenu.missingBSFLetters ? bsMenu.textEntryChars.length / columns : bsMenu.bsfImages.length / columns;
				if (!bsMenu.missingBSFLetters) {
					if (rows * columns != bsMenu.bsfImages.length) rows += 1;
				} else {
					if (rows * columns != bsMenu.textEntryChars.length) rows += 1;
				}

				// x centres the grid across the screen; y centres it in the band between the title
				// row and the two bottom rows, which hold the typed text and the commands.
				int x = (getWidth() - (columns * bsMenu.bsfImagesMaxWidth)) / 2;
				int y = bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight + (getHeight() - (bsMenu.bsfImagesHeight * 3) - (bsMenu.bsfSpacerHeight * 3) - (rows * bsMenu.bsfImagesHeight)) / 2;
				// Example: with 11 columns, index 25 is row 2, column 3.
				int selectedRow = bsMenu.textEntrySelectedLetter / columns;
				int selectedColumn = (bsMenu.textEntrySelectedLetter - (columns * selectedRow));

				// A grid taller than its band starts just below the title. If the selector on the
				// selected row would then reach the bottom rows, the grid is moved up so that row
				// stays in view.
				if (y < bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight) y = bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight + ((bsMenu.textEntrySelector.getHeight() - bsMenu.bsfImagesHeight) / 2);
				if (y + (selectedRow * bsMenu.bsfImagesHeight) + (bsMenu.bsfImagesHeight / 2) + (bsMenu.textEntrySelector.getHeight() / 2) >
					getHeight() - (bsMenu.bsfImagesHeight * 2) - (bsMenu.bsfSpacerHeight * 2))
					y = getHeight() - (bsMenu.bsfImagesHeight * 2) - (bsMenu.bsfSpacerHeight * 2) -
						((selectedRow * bsMenu.bsfImagesHeight) + (bsMenu.bsfImagesHeight / 2) + (bsMenu.textEntrySelector.getHeight() / 2));

				// Rows moved past the band are clipped, so they never cover the title or the
				// bottom text.
				imageBufferGraphics.setClip(xOffSet, yOffSet + bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight, getWidth(), getHeight() - (bsMenu.bsfImagesHeight * 3) - (bsMenu.bsfSpacerHeight * 3));
				int counter = 0;
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < columns; j++) {
						// counter walks the letters row by row; cells past the last letter stay
						// empty.
						if (!bsMenu.missingBSFLetters && counter < bsMenu.bsfImages.length) imageBufferGraphics.drawImage(bsMenu.bsfImages[counter], xOffSet + x + (j * bsMenu.bsfImagesMaxWidth) + (bsMenu.bsfImagesMaxWidth / 2), yOffSet + y + (i * bsMenu.bsfImagesHeight), Graphics.TOP | Graphics.HCENTER);
						else if (bsMenu.missingBSFLetters && counter < bsMenu.textEntryChars.length) imageBufferGraphics.drawChar(bsMenu.textEntryChars[counter], xOffSet + x + (j * bsMenu.bsfImagesMaxWidth) + (bsMenu.bsfImagesMaxWidth / 2), yOffSet + y + (i * bsMenu.bsfImagesHeight), Graphics.TOP | Graphics.HCENTER);
						counter++;
					}
				}

				// With letter images, the selector image is centred on the cell; in font mode a
				// rectangle one pixel larger than the cell is drawn around it instead.
				if (!bsMenu.missingBSFLetters)
					imageBufferGraphics.drawImage(bsMenu.textEntrySelector, xOffSet + x + (selectedColumn * bsMenu.bsfImagesMaxWidth) + (bsMenu.bsfImagesMaxWidth / 2), yOffSet + y + (selectedRow * bsMenu.bsfImagesHeight) + (bsMenu.bsfImagesHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
				else
					imageBufferGraphics.drawRect(xOffSet + x + (selectedColumn * bsMenu.bsfImagesMaxWidth) + (bsMenu.bsfImagesMaxWidth / 2) - (bsMenu.bsfImagesMaxWidth / 2) - 1, yOffSet + y + (selectedRow * bsMenu.bsfImagesHeight) + (bsMenu.bsfImagesHeight / 2) - (bsMenu.bsfImagesHeight / 2) - 1, bsMenu.bsfImagesMaxWidth + 1, bsMenu.bsfImagesHeight + 1);

				paintCommands(imageBufferGraphics);
				bsfDrawString(imageBufferGraphics, ((String)((Object[])contents)[2]), bsMenu.bsfImages, xOffSet + (getWidth() / 2), yOffSet + getHeight() - (bsMenu.bsfImagesHeight * 2) - bsMenu.bsfSpacerHeight, Graphics.TOP | Graphics.HCENTER);
			} else {
				gamePaint(imageBufferGraphics);
			}
		}

		if (type == BSCANVAS_PROGRESS_BAR) {
			// run sets nextDisplayable to BSMenu.CANVAS while fading the game in or out; otherwise
			// the loading bar is drawn from the gauge value, which run treats as done at 100.
			if (bsMenu.nextDisplayable == BSMenu.CANVAS) {
				gamePaint(imageBufferGraphics);
			} else {
				bsMenu.drawLoadingBar(imageBufferGraphics, ((Gauge)((Object[])contents)[0]).getValue());
			}
		}

		if (type == BSCANVAS_FRAME_SHOWER) {
			// details[0] selects both the background colour and the current title's frame list;
			// details[2] is the frame within that list.
			imageBufferGraphics.setColor(((int[])((Object[])contents)[1])[((int[])((Object[])contents)[2])[0]]);
			imageBufferGraphics.fillRect(0, 0, getWidth(), getHeight());
			imageBufferGraphics.drawImage(((Image[][])((Object[])contents)[0])[((int[])((Object[])contents)[2])[0]][((int[])((Object[])contents)[2])[2]], xOffSet + (getWidth() / 2), yOffSet + (getHeight() / 2), Graphics.HCENTER | Graphics.VCENTER);
		}

		// A cross-fade shows the blended array until crossFadeAmount reaches 1000, and a fade
		// until fadeAmount does; otherwise the off-screen image is shown if it exists. Outside the
		// fade modes everything has already been drawn to g.
		if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE && crossFadeAmount < 1000) {
			g.drawRGB(currentImageData,
				0, getWidth(),
				0, 0,
				getWidth(), getHeight(),
				false);
		} else {
			if (bsMenu.transitionType != BSMenu.TRANSITION_FADE || fadeAmount >= 1000) {
				if (imageBuffer != null) g.drawImage(imageBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawRGB(currentImageData,
					0, getWidth(),
					0, 0,
					getWidth(), getHeight(),
					false);
			}
		}

		painting = false; // The painting is finished.
	}
	
	/**
	 * Each label goes on the bottom letter row, clipped to a box 3/7 of the screen wide that
	 * starts at measureDetails[3], and shifted inside it by the scroll x in measureDetails[1].
	 * Example: width 176 gives 176/7*3 = 75 px, since the division comes first.
	 */
	public void paintCommands(Graphics g) {

		for (int i = 0; i < ((Object[][])((Object[])contents)[3]).length; i++) {
			g.setClip(xOffSet + ((int[])((Object[][])((Object[])contents)[3])[i][1])[3], yOffSet + getHeight() - bsMenu.bsfImagesHeight, getWidth() / 7 * 3, bsMenu.bsfImagesHeight);
			bsfDrawString(g, (String)((Object[][])((Object[])contents)[3])[i][0],
				bsMenu.bsfImages,
				xOffSet + ((int[])((Object[][])((Object[])contents)[3])[i][1])[3] + ((int[])((Object[][])((Object[])contents)[3])[i][1])[1],
				yOffSet + getHeight() - bsMenu.bsfImagesHeight,
				Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());
		}
	}
	
	/**
	 * Each label with a non-zero direction (measureDetails[4]) moves three steps per call. It
	 * turns back when its x reaches 0, or when x plus its width (measureDetails[2]) equals the box
	 * width used by paintCommands. Both turns are tested with ==, so a step must land exactly on
	 * these values.
	 */
	public void scrollCommands() {

		for (int i = 0; i < ((Object[][])((Object[])contents)[3]).length; i++) {
			for (int j = 0; j < 3; j++)
				if (((int[])((Object[][])((Object[])contents)[3])[i][1])[4] != 0) {
					((int[])((Object[][])((Object[])contents)[3])[i][1])[1] += ((int[])((Object[][])((Object[])contents)[3])[i][1])[4];
					if (((int[])((Object[][])((Object[])contents)[3])[i][1])[1] == 0 ||
						((int[])((Object[][])((Object[])contents)[3])[i][1])[1] + ((int[])((Object[][])((Object[])contents)[3])[i][1])[2] == getWidth() / 7 * 3)
						((int[])((Object[][])((Object[])contents)[3])[i][1])[4] = -((int[])((Object[][])((Object[])contents)[3])[i][1])[4];
				}
		}
	}
	
	/**
	 * Blends previousImageData toward the pixels in imageBuffer, as the last paint left them, with
	 * weight crossFadeAmount/1000 in 16.16 fixed point, and writes the result to currentImageData.
	 * Example: 500 gives ca 32768, so a previous red of 0 and a current red of 200 give 200*32768
	 * >> 16 = 100. No alpha bits are set; paint draws with processAlpha false.
	 */
	public void crossFade() {
		imageBuffer.getRGB(currentImageData, 0, getWidth(), 0, 0, getWidth(), getHeight());
		int ca = crossFadeAmount << 16;
		
		ca /= 1000;
		
		for (int i = 0; i < currentImageData.length; i++) {
			int pr = previousImageData[i] >> 16 & 0xff;
			int pg = previousImageData[i] >> 8 & 0xff;
			int pb = previousImageData[i] & 0xff;
			// + binds tighter than <<, and << tighter than |, so each channel is blended first and
			// then shifted into place.
			currentImageData[i] =
					pr + ((((currentImageData[i] >> 16 & 0xff) - pr) * ca) >> 16) << 16 |
					pg + ((((currentImageData[i] >> 8 & 0xff) - pg) * ca) >> 16) << 8 |
					pb + ((((currentImageData[i] & 0xff) - pb) * ca) >> 16);
		}
		
	}
	
	/**
	 * Raises crossFadeAmount by the real milliseconds each blend-and-paint step takes, so the fade
	 * lasts about one second at any frame rate; 40 ms frames give about 25 steps.
	 */
	public void crossFadeUp() {

		crossFadeAmount = 0;
		while (crossFadeAmount < 1000) {
			long start = System.currentTimeMillis();

			crossFade();
			
			waitForRePaint();

			crossFadeAmount += (int)(System.currentTimeMillis() - start);
		}
	}
	
	/**
	 * The same ramp run downward, back toward previousImageData. It ends at 1000 so that paint
	 * shows the buffer image again.
	 */
	public void crossFadeDown() {

		crossFadeAmount = 1000;
		while (crossFadeAmount > 0) {
			long start = System.currentTimeMillis();
			
			crossFade();
			
			waitForRePaint();
			
			crossFadeAmount -= (int)(System.currentTimeMillis() - start);
		}
		crossFadeAmount = 1000;
	}
	
	/**
	 * Moves each pixel toward fadeColor by (1000 - fadeAmount)/1000 in 16.16 fixed point. Example:
	 * fadeAmount 250 gives fr 49152, and red 200 fading toward black becomes 200 + (-200*49152 >>
	 * 16) = 50.
	 */
	public void fade() {

		int fadeRed = fadeColor >> 16 & 0xff;
		int fadeGreen = fadeColor >> 8 & 0xff;
		int fadeBlue = fadeColor & 0xff;
		
		imageBuffer.getRGB(currentImageData, 0, getWidth(), 0, 0, getWidth(), getHeight());
		
		// - binds tighter than <<, so 1000 - fadeAmount is worked out before the shift.
		int fr = 1000 - fadeAmount << 16;
		
		fr /= 1000;
		
		for (int i = 0; i < currentImageData.length; i++) {
			int r = currentImageData[i] >> 16 & 0xff;
			int g = currentImageData[i] >> 8 & 0xff;
			int b = currentImageData[i] & 0xff;
			currentImageData[i] =
					r + ((((fadeRed - r) * fr) >> 16)) << 16 |
					g + ((((fadeGreen - g) * fr) >> 16)) << 8 |
					b + ((((fadeBlue - b) * fr) >> 16));
		}
		
	}
	
	/**
	 * Goes from full fadeColor to the full image over about one second of elapsed time, with one
	 * repaint per step.
	 */
	public void fadeUp() {

		fadeAmount = 0;
		while (fadeAmount < 1000) {
			long start = System.currentTimeMillis();
			
			fade();
			
			waitForRePaint();
			
			fadeAmount += (int)(System.currentTimeMillis() - start);
		}
	}
	
	/**
	 * Goes from the image to full fadeColor, then resets fadeAmount to 1000 so paint shows the
	 * buffer image instead of the blended array.
	 */
	public void fadeDown() {

		fadeAmount = 1000;
		while (fadeAmount > 0) {
			long start = System.currentTimeMillis();
			
			fade();
			
			waitForRePaint();
			
			fadeAmount -= (int)(System.currentTimeMillis() - start);
		}
		fadeAmount = 1000;
	}
	
	/**
	 * Eases the offset by the square of alpha / 1000 in 16.16 fixed point, with alpha moving by
	 * elapsed ms until it leaves the open range 0 to 1000. Example: alpha 500 gives y 16384, a
	 * quarter of the height. Starting at 999 with timeSign -1 comes in from an edge; starting at 1
	 * with timeSign 1 goes out.
	 */
	public void moveVertical(int alpha, int timeSign, int directionSign) {
		while (alpha > 0 && alpha < 1000) {
			long start = System.currentTimeMillis();

			long y = (alpha << 16) / 1000;

			y *= y;

			y /= 65536; // 2^16

			// directionSign sets the direction of travel for both uses: -1 moves the content
			// upward, entering from the bottom or leaving at the top.
			yOffSet = directionSign * timeSign * ((getHeight() * (int)y) >> 16);

			waitForRePaint();

			alpha += timeSign * (int)(System.currentTimeMillis() - start);
		}
	}
	
	/**
	 * Works like moveVertical, but along the width and through xOffSet; a directionSign of -1
	 * moves the content to the left, whether it is entering or leaving.
	 */
	public void moveHorizontal(int alpha, int timeSign, int directionSign) {
		while (alpha > 0 && alpha < 1000) {
			long start = System.currentTimeMillis();

			long x = (alpha << 16) / 1000;
			
			x *= x;
			
			x /= 65536; // 2^16

			xOffSet = directionSign * timeSign * ((getWidth() * (int)x) >> 16);

			waitForRePaint();

			alpha += timeSign * (int)(System.currentTimeMillis() - start);
		}
	}
	
	/**
	 * Starts from zero offsets and slides in from one of the four edges, picked by getRandom(4).
	 */
	public void moveRandomEdgeToCenter() {

		xOffSet = 0;
		yOffSet = 0;
		switch (getRandom(4)) {
			case 0:
				moveVertical(999, -1, -1); // bottom to centre
				break;

			case 1:
				moveVertical(999, -1, 1); // top to centre
				break;

			case 2:
				moveHorizontal(999, -1, -1); // right to centre
				break;

			case 3:
				moveHorizontal(999, -1, 1); // left to centre
				break;
		}
		// Just to make sure the image is in the correct place in the center.
		xOffSet = 0;
		yOffSet = 0;

	}
	
	/**
	 * The offsets are not reset afterwards, so the screen stays at its last slide position until
	 * something else sets them.
	 */
	public void moveRandomCenterToEdge() {
		
		xOffSet = 0;
		yOffSet = 0;
		switch (getRandom(4)) {
			case 0:
				moveVertical(1, 1, -1); // centre to top
				break;
				
			case 1:
				moveVertical(1, 1, 1); // centre to bottom
				break;
				
			case 2:
				moveHorizontal(1, 1, -1); // centre to left
				break;
				
			case 3:
				moveHorizontal(1, 1, 1); // centre to right
				break;
		}
		
	}
	
	/**
	 * Blocks the calling thread until paint has finished once; an interrupt ends the wait early.
	 * paint runs on the platform's event thread, so this is for the animation thread.
	 */
	public void waitForRePaint() {
		painting = true; // The painting is started.
		repaint(); // Request for repainting.
		try {
			while (painting) {
				Thread.sleep(1); // Wait for repainting.
			}
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Runs the blocks for the canvas type in a fixed order: entry transition, work or scroll loop,
	 * exit transition, and then the common hand-over. Loader types skip straight to their single
	 * loading call.
	 */
	public void run() {
		
		threadCount++;
		
		if (type == BSCANVAS_PROGRESS_BAR) {

			if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE) crossFadeUp();
			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
				// While nextDisplayable is set to the target here, paint draws gamePaint if that
				// value is BSMenu.CANVAS; it is cleared after the fade.
				if (((int[])((Object[])contents)[1])[0] == BSCANVAS_NEXT_LEVEL) {
					bsMenu.nextDisplayable = ((int[])((Object[])contents)[1])[1];
					fadeDown();
					bsMenu.nextDisplayable = 0;
				}
				// The loading bar then fades in from fadeColor.
				fadeUp();
			}

			// The loader's type is contents[1][0] and its contents is the same Gauge, so its run
			// does the loading and moves the gauge that this loop watches.
			new Thread(new BSCanvas(((int[])((Object[])contents)[1])[0], ((Object[])contents)[0])).start();
			
			// Repaints every 200 ms so the bar follows the gauge, and stops once the value is
			// exactly 100.
			while (threadRunning) {
				repaint();
				try {
					thread.sleep(200);
				} catch (InterruptedException e) {
				}
				if (((Gauge)((Object[])contents)[0]).getValue() == 100) threadRunning = false;
			}

			// One more frame after the loop, so the full bar is shown for 200 ms.
			repaint();
			try {
				thread.sleep(200);
			} catch (InterruptedException e) {
			}

			// Cross-fade into the game: the game is painted once into the buffer and saved as
			// previousImageData, and crossFadeDown blends from the loading bar toward that frame.
			if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE && ((int[])((Object[])contents)[1])[1] == BSMenu.CANVAS) {
				bsMenu.canvas.gamePaint(imageBufferGraphics);
				imageBuffer.getRGB(previousImageData, 0, getWidth(), 0, 0, getWidth(), getHeight());
				crossFadeDown();
			}
			// The fade goes out to fadeColor. When the target is the game, nextDisplayable is set
			// first so that paint draws the game while it fades back in.
			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
				fadeDown();
				if (((int[])((Object[])contents)[1])[1] == BSMenu.CANVAS) {
					bsMenu.nextDisplayable = ((int[])((Object[])contents)[1])[1];
					fadeUp();
				}
			}

			// Leaves nextDisplayable set to the target for the hand-over at the end of run.
			bsMenu.nextDisplayable = ((int[])((Object[])contents)[1])[1];
		}
		// Each title in turn gets details reset to {title, delay, frame 0, no stop}, an entry
		// transition, its frames, a hold of details[1] ms on the last frame, and an exit
		// transition unless it is the last title.
		if (type == BSCANVAS_FRAME_SHOWER) {
			for (int i = 0; i < ((Image[][])((Object[])contents)[0]).length; i++) {
				((int[])((Object[])contents)[2])[0] = i;
				((int[])((Object[])contents)[2])[2] = 0;
				((int[])((Object[])contents)[2])[3] = 0;

				if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE) crossFadeUp();
				if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) fadeUp();
				if (bsMenu.transitionType == BSMenu.TRANSITION_SHIFT) moveRandomEdgeToCenter();

				// A frame image that fails to load ends the frame loop for this title; the hold
				// and the exit transition still follow.
				try {
					// Each step clears the shown frame and calls System.gc before loading the next
					// one from titleFileNames[i] + "_" + index + ".png", so frames already shown
					// are dropped as the sequence plays.
					for (int j = 0; j < ((Image[][])((Object[])contents)[0])[((int[])((Object[])contents)[2])[0]].length - 1; j++) {
						// A key press sets details[3] to 1. The last frame is shown, loaded if
						// needed, and since j becomes the last index the loop ends after this
						// pass.
						if (((int[])((Object[])contents)[2])[3] == 1) {
							j = ((Image[][])((Object[])contents)[0])[((int[])((Object[])contents)[2])[0]].length - 1;
							((int[])((Object[])contents)[2])[2] = j;
							if (((Image[][])((Object[])contents)[0])[((int[])((Object[])contents)[2])[0]][((int[])((Object[])contents)[2])[2]] == null)
								((Image[][])((Object[])contents)[0])[((int[])((Object[])contents)[2])[0]][((int[])((Object[])contents)[2])[2]] =
										Image.createImage(bsMenu.titleFileNames[i] + "_" + j + ".png");
						} else {
							long startTime = System.currentTimeMillis();

							((Image[][])((Object[])contents)[0])[((int[])((Object[])contents)[2])[0]][((int[])((Object[])contents)[2])[2]] = null;
							System.gc();
							((int[])((Object[])contents)[2])[2] += 1;
							if (((Image[][])((Object[])contents)[0])[((int[])((Object[])contents)[2])[0]][((int[])((Object[])contents)[2])[2]] == null)
								((Image[][])((Object[])contents)[0])[((int[])((Object[])contents)[2])[0]][((int[])((Object[])contents)[2])[2]] =
										Image.createImage(bsMenu.titleFileNames[i] + "_" + (j + 1) + ".png");

							waitForRePaint(); // Wait for repainting.
							// Sleeps for what is left of 200 ms, and at least 1 ms; 50 ms of
							// loading and painting leaves 150 ms.
							int delay = 200 - (int)(System.currentTimeMillis() - startTime);
							if (delay < 0) delay = 1;
							try {
								thread.sleep(delay);
							} catch (InterruptedException e) {
							}
						}
					}
				} catch (IOException e) {
				}

				repaint(); // Request for repainting.
				try {
					thread.sleep(((int[])((Object[])contents)[2])[1]);
				} catch (InterruptedException e) {
				}
				// For cross-fade, the frame now on screen is saved as previousImageData for the
				// next title's crossFadeUp.
				if (i < ((Image[][])((Object[])contents)[0]).length - 1) {
					if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE) imageBuffer.getRGB(previousImageData, 0, getWidth(), 0, 0, getWidth(), getHeight());
					if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) fadeDown();
					if (bsMenu.transitionType == BSMenu.TRANSITION_SHIFT) moveRandomCenterToEdge();
				}
			}
			// After the last title, the hand-over below unloads the frame shower and loads the
			// main menu.
			bsMenu.unloadDisplayable = BSMenu.FRAME_SHOWER;
			bsMenu.nextDisplayable = BSMenu.MAIN_MENU;
		}
		
		// Settings for the shared scroll loop below; -1 means the type has no scroll loop.
		int scrollDetailsIndex = -1;
		int scrollXIndex = 0;
		
		if (type == BSCANVAS_MENU) {

			// Fades what is on screen out to fadeColor, then puts back the earlier fadeAmount so
			// the fadeUp check below sees that earlier value.
			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
				int alpha = fadeAmount;
				fadeDown();
				fadeAmount = alpha;
			}
			
			// While unloadDisplayable equals BSMenu.CANVAS, paint calls gamePaint instead of
			// drawing the menu.
			if (bsMenu.unloadDisplayable == BSMenu.CANVAS) {
				bsMenu.unloadDisplayable();
				bsMenu.loadMainMenuImages();
				((Object[])contents)[0] = bsMenu.mainMenuImage;
			}
			
			// Cross-fade comes in from previousImageData. Fade fades in only if fadeAmount was 0
			// beforehand; fade and shift modes then slide in from a random edge.
			if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE) crossFadeUp();
			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
				if (fadeAmount == 0) fadeUp();
			}

			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
				moveRandomEdgeToCenter();
			} else {
				if (bsMenu.transitionType == BSMenu.TRANSITION_SHIFT) moveRandomEdgeToCenter();
			}
			
			// The scroll width is the full screen, or for a horizontal menu the gap between the
			// arrows, matching the clip used by paint.
			int w = getWidth();
			
			if (bsMenu.menuType == BSMenu.MENU_HORIZONTAL_SCROLL) {
				w = getWidth() - (bsMenu.arrows[0].getWidth() * 2);
			}
			
			// Every 200 ms, each menu label whose direction is non-zero moves three steps, turning
			// back when its x reaches 0 or x plus its width reaches w; then the command labels
			// scroll and the screen repaints.
			while (threadRunning) {

				for (int i = 0; i < ((String[])((Object[])contents)[1]).length; i++) {
					for (int j = 0; j < 3; j++)
						if (((int[][])((Object[])contents)[4])[i][scrollXIndex + 3] != 0) {
							((int[][])((Object[])contents)[4])[i][0] += ((int[][])((Object[])contents)[4])[i][3];
							if (((int[][])((Object[])contents)[4])[i][0] == 0 ||
								((int[][])((Object[])contents)[4])[i][0] + ((int[][])((Object[])contents)[4])[i][1] == w)
								((int[][])((Object[])contents)[4])[i][3] = -((int[][])((Object[])contents)[4])[i][3];
						}
				}
				scrollCommands();
				
				repaint(); // Request for repainting.
				try {
					thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		}
		
		// Entry transition only; the shared scroll loop then moves the scroll details at contents
		// index 2.
		if (type == BSCANVAS_TOP_SCORE) {

			if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE) crossFadeUp();
			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
				moveRandomEdgeToCenter();
			} else {
				if (bsMenu.transitionType == BSMenu.TRANSITION_SHIFT) moveRandomEdgeToCenter();
			}
			
			// scrollDetailsIndex is the contents index of the scroll array and scrollXIndex the
			// index of x within it. Width is at scrollXIndex + 1 and direction at scrollXIndex + 3.
			scrollDetailsIndex = 2;
			scrollXIndex = 0;

		}
		
		if (type == BSCANVAS_FORM) {

			if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE) crossFadeUp();
			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
				moveRandomEdgeToCenter();
			} else {
				if (bsMenu.transitionType == BSMenu.TRANSITION_SHIFT) moveRandomEdgeToCenter();
			}

			// The form's details are {text y-offset, text height, title x, title width, title
			// offset, title direction}, so the title x is at index 2 and its direction at index 5.
			scrollDetailsIndex = 4;
			scrollXIndex = 2;
		}
		
		if (type == BSCANVAS_TEXT_ENTRY) {
			// Coming from the game in fade mode, the game is faded out first. The current
			// displayable is then unloaded and the faded main-menu image becomes the background.
			if (bsMenu.unloadDisplayable == BSMenu.CANVAS) {
				if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
					fadeDown();
				}
			}
			bsMenu.unloadDisplayable();
			bsMenu.loadMainMenuImages();
			((Object[])contents)[0] = bsMenu.mainMenuFadedImage;

			if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE) crossFadeUp();
			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) fadeUp();
			if (bsMenu.transitionType == BSMenu.TRANSITION_SHIFT) moveRandomEdgeToCenter();

			scrollDetailsIndex = 4;
			scrollXIndex = 0;
		}
		
		// Every 200 ms the one details array moves three steps, turning back at 0 and at the full
		// screen width, and the command labels scroll too. Example: with direction 1, a 100 px
		// title on a 176 px screen crosses its 76 px in about 5 s.
		if (scrollDetailsIndex != -1) {
			while (threadRunning) {

				for (int j = 0; j < 3; j++)
					if (((int[])((Object[])contents)[scrollDetailsIndex])[scrollXIndex + 3] != 0) {
						((int[])((Object[])contents)[scrollDetailsIndex])[scrollXIndex] += ((int[])((Object[])contents)[scrollDetailsIndex])[scrollXIndex + 3];
						if (((int[])((Object[])contents)[scrollDetailsIndex])[scrollXIndex] == 0 ||
							((int[])((Object[])contents)[scrollDetailsIndex])[scrollXIndex] + ((int[])((Object[])contents)[scrollDetailsIndex])[scrollXIndex + 1] == getWidth())
							((int[])((Object[])contents)[scrollDetailsIndex])[scrollXIndex + 3] = -((int[])((Object[])contents)[scrollDetailsIndex])[scrollXIndex + 3];
					}
				scrollCommands();
				
				repaint(); // Request for repainting.
				try {
					thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		}
		
		// Leaving the menu. With cross-fade while unloadDisplayable is BSMenu.IN_GAME_MENU, the
		// game frame is painted and saved, and crossFadeDown blends toward it. In fade mode it
		// fades out when a progress bar comes next; fade and shift modes slide out.
		if (type == BSCANVAS_MENU) {
			if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE && bsMenu.unloadDisplayable == BSMenu.IN_GAME_MENU) {
				bsMenu.canvas.gamePaint(imageBufferGraphics);
				imageBuffer.getRGB(previousImageData, 0, getWidth(), 0, 0, getWidth(), getHeight());
				crossFadeDown();
			}
			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE && bsMenu.nextDisplayable == BSMenu.PROGRESS_BAR) {
				fadeDown();
			}

			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
				moveRandomCenterToEdge();
			} else {
				if (bsMenu.transitionType == BSMenu.TRANSITION_SHIFT) moveRandomCenterToEdge();
			}
		}
		
		// These types slide out in fade and shift modes, followed by one more repaint.
		if (type == BSCANVAS_TOP_SCORE || type == BSCANVAS_FORM || type == BSCANVAS_TEXT_ENTRY) {

			if (bsMenu.transitionType == BSMenu.TRANSITION_FADE) {
				moveRandomCenterToEdge();
				waitForRePaint();
			} else {
				if (bsMenu.transitionType == BSMenu.TRANSITION_SHIFT) {
					moveRandomCenterToEdge();
					waitForRePaint();
				}
			}
		}

		// Each loader type makes one call with the Gauge in contents and then goes on to the
		// hand-over; the progress-bar canvas that started it watches that gauge.
		if (type == BSCANVAS_NEW_GAME) {
			bsMenu.canvas.startGame(bsMenu.difficulty, (Gauge)contents);
		}

		if (type == BSCANVAS_NEXT_LEVEL) {
			bsMenu.canvas.nextLevel((Gauge)contents);
		}

		// If loading record store "s" fails for any reason, the store is deleted and the words[1]
		// entry is removed from the main menu strings.
		if (type == BSCANVAS_LOAD_GAME) {
			try {
				bsMenu.canvas.loadGame(bsMenu.readRecord("s"), (Gauge)contents);
			} catch (Exception e) {
				try {
					RecordStore.deleteRecordStore("s");
				} catch (Exception ee) {
				}
				bsMenu.mainMenuStrings = bsMenu.removeString(bsMenu.mainMenuStrings, bsMenu.words[1]);
			}
		}

		// Graphics are released before the save and data after it. words[1] is added at the front
		// only if the write succeeded and the entry is missing, so repeated saves never add it
		// twice. The gauge is set to 100 so the watching progress bar stops.
		if (type == BSCANVAS_SAVE_GAME) {

			bsMenu.canvas.unloadGraphics();
			if (bsMenu.writeRecord("s", bsMenu.canvas.saveGame((Gauge)contents)) && bsMenu.stringIndex(bsMenu.mainMenuStrings, bsMenu.words[1]) == -1)
				bsMenu.mainMenuStrings = bsMenu.insertString(bsMenu.mainMenuStrings, bsMenu.words[1], 0);
			((Gauge)contents).setValue(100);
			bsMenu.canvas.unloadData();

		}
		
		if (type == BSCANVAS_LOAD_MIDLET) {
			bsMenu.loadMIDLet((Gauge)contents);
		}

		// Hand-over for every type: lower the run count, save the last frame for a later
		// cross-fade, then have bsMenu load the next displayable and unload this one.
		threadCount--;
		if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE) imageBuffer.getRGB(previousImageData, 0, getWidth(), 0, 0, getWidth(), getHeight());
		bsMenu.loadNextDisplayable();
		bsMenu.unloadDisplayable();

	}
	
	/**
	 * Thread-driven types react only while threadRunning is true; the game type reacts to
	 * KEY_OPTIONS either way.
	 */
	public void keyPressed(int keyCode) {
		if (threadRunning) {
			if (type == BSCANVAS_FRAME_SHOWER) {
				((int[])((Object[])contents)[2])[3] = 1;
			}

			if (type == BSCANVAS_MENU || type == BSCANVAS_FORM || (type == BSCANVAS_TOP_SCORE) || type == BSCANVAS_TEXT_ENTRY) {
				boolean keyUsed = false;

				for (int i = 0; i < ((Object[][])((Object[])contents)[3]).length; i++) {
					try {
						// A command fires when the key matches its key code, or when FIRE is
						// pressed and the command is bound to BSG_OPTIONS_LAYOUT_LEFT. The first
						// match wins; if that command throws, the error is ignored and later
						// commands are still tried.
						if (keyCode == ((int[])((Object[][])((Object[])contents)[3])[i][1])[0] || (getGameAction(keyCode) == FIRE && ((int[])((Object[][])((Object[])contents)[3])[i][1])[0] == BSG_OPTIONS_LAYOUT_LEFT)) {
							bsMenu.commandAction((Command)((Object[][])((Object[])contents)[3])[i][2], this);
							keyUsed = true;
							break;
						}
					} catch (Exception e) {
					}
				}

				// Navigation only acts on keys no command used, and keeps the selection between 0
				// and the last item.
				if (type == BSCANVAS_MENU && keyUsed == false) {

					if ((bsMenu.menuType == BSMenu.MENU_HORIZONTAL_SCROLL && getGameAction(keyCode) == LEFT ||
						(bsMenu.menuType == BSMenu.MENU_VERTICAL_SCROLL && getGameAction(keyCode) == UP)) &&
							((int[])((Object[])contents)[2])[0] > 0)
						((int[])((Object[])contents)[2])[0] -= 1;
					if ((bsMenu.menuType == BSMenu.MENU_HORIZONTAL_SCROLL && getGameAction(keyCode) == RIGHT ||
						(bsMenu.menuType == BSMenu.MENU_VERTICAL_SCROLL && getGameAction(keyCode) == DOWN)) &&
							((int[])((Object[])contents)[2])[0] < ((String[])((Object[])contents)[1]).length - 1)
						((int[])((Object[])contents)[2])[0] += 1;
				}

				if (type == BSCANVAS_FORM && keyUsed == false) {
					// Scrolls the text one line (letter height plus spacer) at a time, using the
					// same bound paint uses for its arrows.
					if (getGameAction(keyCode) == UP && ((int[])((Object[])contents)[4])[0] < 0) ((int[])((Object[])contents)[4])[0] += bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight;
					if (getGameAction(keyCode) == DOWN && -((int[])((Object[])contents)[4])[0] < ((int[])((Object[])contents)[4])[1] - (getHeight() - (bsMenu.bsfImagesHeight * 2) - bsMenu.bsfSpacerHeight - (bsMenu.arrows[0].getHeight() * 2)))
						((int[])((Object[])contents)[4])[0] -= bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight;
				}

				if (type == BSCANVAS_TEXT_ENTRY && keyUsed == false) {
					// Up and down move by one grid row, using the column count paint uses; left
					// and right move by one letter, always within the letter count. Example: with
					// 11 columns at index 5, DOWN gives 16 if at least 17 letters exist, and UP is
					// refused.
					if (getGameAction(keyCode) == UP && bsMenu.textEntrySelectedLetter - (getWidth() / bsMenu.bsfImagesMaxWidth) >= 0)
						bsMenu.textEntrySelectedLetter -= getWidth() / bsMenu.bsfImagesMaxWidth;
					if (getGameAction(keyCode) == DOWN &&
						bsMenu.textEntrySelectedLetter + (getWidth() / bsMenu.bsfImagesMaxWidth) < (bsMenu.missingBSFLetters ? bsMenu.textEntryChars.length : bsMenu.bsfImages.length))
						bsMenu.textEntrySelectedLetter += getWidth() / bsMenu.bsfImagesMaxWidth;
					if (getGameAction(keyCode) == LEFT && bsMenu.textEntrySelectedLetter > 0) bsMenu.textEntrySelectedLetter -= 1;
					if (getGameAction(keyCode) == RIGHT &&
						bsMenu.textEntrySelectedLetter + 1 < (bsMenu.missingBSFLetters ? bsMenu.textEntryChars.length : bsMenu.bsfImages.length))
						bsMenu.textEntrySelectedLetter += 1;
				}
			}
		}

		if (type == BSCANVAS_CANVAS) {

			// With cross-fade, both static pixel arrays get the current game frame and
			// crossFadeAmount is set to 0, so this canvas paints from currentImageData and the
			// next cross-fade starts from the game frame.
			if (keyCode == KEY_OPTIONS && allowOptionsButton()) {
				if (bsMenu.transitionType == BSMenu.TRANSITION_CROSSFADE) {
					crossFadeAmount = 0;
					gamePaint(imageBufferGraphics);
					imageBuffer.getRGB(previousImageData, 0, getWidth(), 0, 0, getWidth(), getHeight());
					imageBuffer.getRGB(currentImageData, 0, getWidth(), 0, 0, getWidth(), getHeight());
				}
				bsMenu.nextDisplayable = BSMenu.IN_GAME_MENU;
				bsMenu.loadNextDisplayable();
			}
		}

	}
	
	/**
	 * Empty hooks: the loader types in run call them through bsMenu.canvas with the progress
	 * Gauge.
	 */
	public void startGame(int diff, Gauge progressBar) {
	}
	
	public void nextLevel(Gauge progressBar) {
	}
	
	/**
	 * Gives the bytes that the save type writes to record "s"; null here.
	 */
	public byte[] saveGame(Gauge progressBar) {
		return null;
	}
	
	/**
	 * Receives the bytes read from record "s"; if it throws, run deletes the store.
	 */
	public void loadGame(byte[] data, Gauge progressBar) throws Exception {
	}
	
	/**
	 * Guards KEY_OPTIONS in keyPressed; false here, so the options key does nothing unless a
	 * subclass returns true.
	 */
	public boolean allowOptionsButton() {
		return false;
	}
	
	public void unloadGraphics() {
	}
	
	public void unloadData() {
	}

	/**
	 * Starts the object as a Player only when soundOn is true; any failure, including an object
	 * that is not a Player, is ignored.
	 */
	public void playSound(Object sound) {

		try {
			if (soundOn) {
				((Player)sound).start();
			}
		} catch (Exception e) {
		}
	}
	
	public void vibrate(int length, int intensity) {
		vibrate(length, intensity, false);
	}
	
	/**
	 * ignoreVibrateOn set to true vibrates even when the setting is off; errors from the display
	 * are ignored.
	 */
	public void vibrate(int length, int intensity, boolean ignoreVibrateOn) {
		try {
			if (vibrateOn || ignoreVibrateOn) {
				bsMenu.display.vibrate(length);
			}
		} catch (Exception error) {
		}
	}
	
	public void setLights(boolean lightsOn) {
	}
	
	// In converted strings U+FFFF marks a space and U+FFFE a line break; other chars are letter image indexes.
	public String bsfStringConvertor(String txt, String[] letters) {
		String temp = "";

		if (bsMenu.missingBSFLetters == false) {

			loop:
			for (int i = 0; i < txt.length(); i++) {
				if (txt.charAt(i) == ' ')
					temp += '\uffff';
				else {
					if (txt.charAt(i) == '\n' || txt.charAt(i) == '\r')
						temp += '\ufffe';
					else {

						boolean found = false;
						// j is a char, so it is appended as the index character itself.
						for (char j = 0; j < letters.length; j++)
							if (letters[j].indexOf(txt.charAt(i)) != -1) {
								temp += j;
								found = true;
								continue loop;
							}
						if (!found) bsMenu.missingBSFLetters = true;
					}
				}
			}

			return temp;
		} else
			return txt;
	}
	
	/**
	 * In image mode it adds up letter widths, a spacer after each letter except the string's last
	 * character, and bsfSpaceWidth per space; a line break starts a new line and the widest line
	 * is returned. Letters 5 and 6 px wide with spacer 1 give 12. In font mode it measures the
	 * whole text if it has no newline, and otherwise the widest piece before each newline.
	 */
	public int bsfStringWidth(String txt) {
		if (bsMenu.missingBSFLetters == false) {
			int currentWidth = 0;
			int longestWidth = 0;
			for (int i = 0; i < txt.length(); i++) {
				if (txt.charAt(i) == '\uffff')
					currentWidth += bsMenu.bsfSpaceWidth;
				else if (txt.charAt(i) == '\ufffe') {
					longestWidth = Math.max(longestWidth, currentWidth);
					currentWidth = 0;
				} else
					currentWidth += bsMenu.bsfImages[txt.charAt(i)].getWidth() + (i < txt.length() - 1 ? bsMenu.bsfSpacerWidth : 0);
			}
			return Math.max(longestWidth, currentWidth);
		} else {
			int longestWidth = 0;
			if (txt.indexOf("\n") == -1) longestWidth = bsMenu.bsfClosestFont.stringWidth(txt);
			while (txt.indexOf("\n") != -1) {
				longestWidth = Math.max(longestWidth, bsMenu.bsfClosestFont.stringWidth(txt.substring(0, txt.indexOf("\n"))));
				txt = txt.substring(txt.indexOf("\n") + 1);
			}
			return longestWidth;
		}
	}
	
	/**
	 * The image width for a converted index, or the font width for a raw character, depending on
	 * the mode.
	 */
	public int bsfCharWidth(char letter) {
		if (bsMenu.missingBSFLetters == false) {
			return bsMenu.bsfImages[letter].getWidth();
		} else {
			return bsMenu.bsfClosestFont.charWidth(letter);
		}
	}
	
	/**
	 * Counts bsfLineBreak characters and returns that count plus one letter rows, with a spacer
	 * between rows. Example: two breaks, height 12 and spacer 4 give 3*12 + 2*4 = 44.
	 */
	public int bsfStringHeight(String txt) {
		int currentHeight = bsMenu.bsfImagesHeight;
		int numberOfBreaks = 0;

		if (bsMenu.missingBSFLetters) {
			currentHeight = bsMenu.bsfClosestFont.getHeight();
		}
		
		for (int i = 0; i < txt.length(); i++) {
			if (txt.charAt(i) == bsMenu.bsfLineBreak) numberOfBreaks += 1;
		}

		return (numberOfBreaks + 1) * bsMenu.bsfImagesHeight +
			numberOfBreaks * bsMenu.bsfSpacerHeight;
	}
	
	/**
	 * Draws converted text letter by letter from the image set passed in, or raw text with
	 * bsfClosestFont in font mode. Each line is one letter height plus one spacer below the last,
	 * and each line is aligned by its own width.
	 */
	public void bsfDrawString(Graphics g, String txt, Image[] letters, int x, int y, int anchor) {
		
		// With a BOTTOM anchor, y is given for the last line; moving it up by the full height less
		// one row brings it to the first line.
		if ((anchor & Graphics.BOTTOM) > 0) y -= bsfStringHeight(txt) - bsMenu.bsfImagesHeight;

		if (bsMenu.missingBSFLetters == false) {

			// Skip the lines above the clip area.
			while (y < g.getClipY() && y + bsMenu.bsfImagesHeight < g.getClipY()) {
				if (txt.indexOf('\ufffe') != -1)
					txt = txt.substring(txt.indexOf('\ufffe') + 1);
				else
					txt = "";
				// Each dropped line moves y down one row, so the lines that remain keep their
				// positions; a line is dropped only if it ends above the top of the clip.
				y += bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight;
			}

			// Every line break returns x to startX before the next line is aligned.
			int startX = x;

			// Alignment uses only the width up to the first break; a 40 px line centred at 88
			// starts at 68.
			if ((anchor & Graphics.RIGHT) > 0) x -= txt.indexOf('\ufffe') == -1 ? bsfStringWidth(txt) : bsfStringWidth(txt.substring(0, txt.indexOf('\ufffe')));
			if ((anchor & Graphics.HCENTER) > 0) x -= txt.indexOf('\ufffe') == -1 ? bsfStringWidth(txt) / 2 : bsfStringWidth(txt.substring(0, txt.indexOf('\ufffe'))) / 2;

			for (int i = 0; i < txt.length(); i++) {
				char letter = txt.charAt(i);

				// A run of spaces only moves x; text that ends in spaces returns here.
				while (letter == '\uffff') {

					x += bsMenu.bsfSpaceWidth;
					i += 1;
					if (i >= txt.length()) return;
					letter = txt.charAt(i);
				}

				while (letter == '\ufffe') {

					x = startX;
					
					if ((anchor & Graphics.RIGHT) > 0) x -= txt.substring(i + 1).indexOf('\ufffe') == -1 ? bsfStringWidth(txt.substring(i + 1)) : bsfStringWidth(txt.substring(i + 1, i + 1 + txt.substring(i + 1).indexOf('\ufffe')));
					if ((anchor & Graphics.HCENTER) > 0) x -= txt.substring(i + 1).indexOf('\ufffe') == -1 ? bsfStringWidth(txt.substring(i + 1)) / 2 : bsfStringWidth(txt.substring(i + 1, i + 1 + txt.substring(i + 1).indexOf('\ufffe'))) / 2;

					y += bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight;

					// Stops once the next line would start below the clip.
					if (y > g.getClipY() + g.getClipHeight()) return;

					i += 1;
					if (i >= txt.length()) return;
					letter = txt.charAt(i);
				}

				// A letter is drawn only if its left or right edge lies strictly inside the clip's
				// horizontal range. anchor & 50 keeps the VCENTER, TOP and BOTTOM bits and adds
				// LEFT, since x already includes the right or centre shift.
				if ((x > g.getClipX() && x < g.getClipX() + g.getClipWidth()) || ((x + letters[letter].getWidth()) > g.getClipX() && (x + letters[letter].getWidth()) < g.getClipX() + g.getClipWidth())) g.drawImage(letters[letter], x, y, anchor & 50 | Graphics.LEFT);

				x += letters[letter].getWidth() + bsMenu.bsfSpacerWidth;
			}
		} else {
			// Font mode draws each newline-separated line with the given anchor, moving down by
			// the image row height rather than the font height.
			g.setColor(bsMenu.bsfClosestFontColor);
			g.setFont(bsMenu.bsfClosestFont);
			while (txt.indexOf("\n") != -1) {
				g.drawString(txt.substring(0, txt.indexOf("\n")), x, y, anchor);
				txt = txt.substring(txt.indexOf("\n") + 1);
				y += bsMenu.bsfImagesHeight + bsMenu.bsfSpacerHeight;
			}
			g.drawString(txt, x, y, anchor);
		}
	}
	
	/**
	 * Rewraps text to lines no wider than width, splitting words on bsfSpace. A bsfSpace is
	 * appended so the last word is handled inside the loop. Widths come from bsfStringWidth and
	 * bsfCharWidth, so in image mode the text must already be converted. A word that fits joins
	 * the current line, one that does not starts a new line, and one wider than width is cut with
	 * bsfDash.
	 */
	public String bsfWordWrap(String txt, int width) {
		String retVal = "";
		String word = "";
		int cWidth = 0;
		txt += bsMenu.bsfSpace;

		while (txt.indexOf(bsMenu.bsfSpace) != -1) {

			word = txt.substring(0, txt.indexOf(bsMenu.bsfSpace));
			txt = txt.substring(txt.indexOf(bsMenu.bsfSpace) + 1);

			// The part of a word before each bsfLineBreak ends its line. It joins the current line
			// if it fits there, is cut with dashes if it is wider than width on its own, and
			// otherwise goes on a line of its own; all three cases reset cWidth.
			while (word.indexOf(bsMenu.bsfLineBreak) != -1) {
				String newLine = word.substring(0, word.indexOf(bsMenu.bsfLineBreak));
				int newLineLength = bsfStringWidth(newLine);
				word = word.substring(word.indexOf(bsMenu.bsfLineBreak) + 1, word.length());

				if (cWidth + (cWidth > 0 ? bsMenu.bsfSpaceWidth : 0) + newLineLength <= width) {
					retVal += (cWidth > 0 ? "" + bsMenu.bsfSpace : "") + newLine + bsMenu.bsfLineBreak;
					cWidth = 0;
				} else if (newLineLength > width) {
					if (retVal.length() > 0) retVal += bsMenu.bsfLineBreak;
					int newWidth = 0;
					for (int j = 0; j < newLine.length(); j++) {
						if (newWidth + (newWidth > 0 ? bsMenu.bsfSpacerWidth : 0) + bsfCharWidth(newLine.charAt(j)) <= width) {
							retVal += newLine.charAt(j);
							newWidth += (newWidth > 0 ? bsMenu.bsfSpacerWidth : 0) + bsfCharWidth(newLine.charAt(j));
						} else {
							// When the next letter does not fit, the last letter placed becomes
							// bsfDash plus a line break, and j goes back two so the loop's j++
							// resumes at that letter. Example: a width for three 1 px letters with
							// no spacer turns "abcdef" into "ab-", "cd-" and "ef".
							retVal = retVal.substring(0, retVal.length() - 1) + bsMenu.bsfDash + bsMenu.bsfLineBreak;
							newWidth = 0;
							j -= 2;
						}
					}
					retVal += bsMenu.bsfLineBreak;
					
					cWidth = 0;
				} else {
					retVal += bsMenu.bsfLineBreak + newLine + bsMenu.bsfLineBreak;
					cWidth = 0;
				}
			}

			int length = bsfStringWidth(word);
			if (cWidth + (cWidth > 0 ? bsMenu.bsfSpaceWidth : 0) + length <= width) {
				retVal += (cWidth > 0 ? "" + bsMenu.bsfSpace : "") + word;
				cWidth += (cWidth > 0 ? bsMenu.bsfSpaceWidth : 0) + length;
			} else {
				if (length > width) {
					if (retVal.length() > 0) retVal += bsMenu.bsfLineBreak;
					cWidth = 0;
					for (int j = 0; j < word.length(); j++) {
						if (cWidth + (cWidth > 0 ? bsMenu.bsfSpacerWidth : 0) + bsfCharWidth(word.charAt(j)) <= width) {
							retVal += word.charAt(j);
							cWidth += (cWidth > 0 ? bsMenu.bsfSpacerWidth : 0) + bsfCharWidth(word.charAt(j));
						} else {
							// Cut the same way as above; cWidth keeps the width of the last part,
							// so the next word can join that line.
							retVal = retVal.substring(0, retVal.length() - 1) + bsMenu.bsfDash + bsMenu.bsfLineBreak;
							cWidth = 0;
							j -= 2;
						}
					}
				} else {
					// The word fits on a line but not on the current one, so a new line starts
					// with it.
					retVal += bsMenu.bsfLineBreak + word;
					cWidth = length;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Replaces the first match only; with no match it returns original itself. An empty
	 * toBeReplaced matches at 0, so replaceWith is added in front. Example: ("a-b-c", "-", "+")
	 * gives "a+b-c".
	 */
	public String replaceString(String original, String toBeReplaced, String replaceWith) {
		if (original.indexOf(toBeReplaced) != -1) return original.substring(0, original.indexOf(toBeReplaced)) + replaceWith +
				original.substring(original.indexOf(toBeReplaced) + toBeReplaced.length(), original.length());
		else
			return original;
	}
	
	/**
	 * Appends by copying into an array one longer, and replaces keySequence with a zeroed buffer
	 * whenever a longer cheat arrives, so getCheat can hold a whole sequence.
	 */
	public void addCheat(int[] cheat) {
		if (cheats != null) {
			int[][] temp = new int[cheats.length + 1][];
			for (int i = 0; i < cheats.length; i++)
				temp[i] = cheats[i];
			temp[cheats.length] = cheat;
			cheats = temp;
		} else {
			cheats = new int[][]{cheat};
			keySequence = new int[cheat.length];
		}
		if (cheat.length > keySequence.length) {
			keySequence = new int[cheat.length];
		}
	}
	
	/**
	 * Digits, '*' and '#' map to their own keys, and letters in either case to the keypad key that
	 * carries them (a-c on 2, p-s on 7, w-z on 9). Any other character stays 0. Example: "Hi5"
	 * gives KEY_NUM4, KEY_NUM4, KEY_NUM5.
	 */
	public void addCheat(String cheat) {
		int[] nCheat = new int[cheat.length()];
		for (int j = 0; j < nCheat.length; j++) {
			if (cheat.charAt(j) == '0') nCheat[j] = KEY_NUM0;
			if (cheat.charAt(j) == '1') nCheat[j] = KEY_NUM1;
			if (cheat.charAt(j) == '2' ||
				(cheat.charAt(j) >= 'a' && cheat.charAt(j) <= 'c') ||
				(cheat.charAt(j) >= 'A' && cheat.charAt(j) <= 'C'))
				nCheat[j] = KEY_NUM2;
			if (cheat.charAt(j) == '3' ||
				(cheat.charAt(j) >= 'd' && cheat.charAt(j) <= 'f') ||
				(cheat.charAt(j) >= 'D' && cheat.charAt(j) <= 'F'))
				nCheat[j] = KEY_NUM3;
			if (cheat.charAt(j) == '4' ||
				(cheat.charAt(j) >= 'g' && cheat.charAt(j) <= 'i') ||
				(cheat.charAt(j) >= 'G' && cheat.charAt(j) <= 'I'))
				nCheat[j] = KEY_NUM4;
			if (cheat.charAt(j) == '5' ||
				(cheat.charAt(j) >= 'j' && cheat.charAt(j) <= 'l') ||
				(cheat.charAt(j) >= 'J' && cheat.charAt(j) <= 'L'))
				nCheat[j] = KEY_NUM5;
			if (cheat.charAt(j) == '6' ||
				(cheat.charAt(j) >= 'm' && cheat.charAt(j) <= 'o') ||
				(cheat.charAt(j) >= 'M' && cheat.charAt(j) <= 'O'))
				nCheat[j] = KEY_NUM6;
			if (cheat.charAt(j) == '7' ||
				(cheat.charAt(j) >= 'p' && cheat.charAt(j) <= 's') ||
				(cheat.charAt(j) >= 'P' && cheat.charAt(j) <= 'S'))
				nCheat[j] = KEY_NUM7;
			if (cheat.charAt(j) == '8' ||
				(cheat.charAt(j) >= 't' && cheat.charAt(j) <= 'v') ||
				(cheat.charAt(j) >= 'T' && cheat.charAt(j) <= 'V'))
				nCheat[j] = KEY_NUM8;
			if (cheat.charAt(j) == '9' ||
				(cheat.charAt(j) >= 'w' && cheat.charAt(j) <= 'z') ||
				(cheat.charAt(j) >= 'W' && cheat.charAt(j) <= 'Z'))
				nCheat[j] = KEY_NUM9;
			if (cheat.charAt(j) == '*') nCheat[j] = KEY_STAR;
			if (cheat.charAt(j) == '#') nCheat[j] = KEY_POUND;
		}
		addCheat(nCheat);
	}
	
	/**
	 * Works only while paused. Each key is stored, and every cheat no longer than the stored keys
	 * is compared with the start of keySequence. A match clears the buffer, unpauses through
	 * bsMenu, calls showNotify on the game canvas and returns the cheat's index; otherwise the
	 * result is -1. Example: cheat 2,2,2 with a 3-key buffer: keys 1,2,2 fail and shift left, and
	 * one more 2 returns 0.
	 */
	public int getCheat(int key) {
		int retVal = -1;
		
		if (paused == true) {
			keySequence[currentKey] = key;
			currentKey += 1;
			
			for (int i = 0; i < cheats.length; i++) {
				if (cheats[i].length <= currentKey) {
					retVal = i;
					for (int j = 0; j < cheats[i].length; j++) {
						if (cheats[i][j] != keySequence[j])
							retVal = -1;
					}
					if (retVal != -1) {
						currentKey = 0;
						bsMenu.setPaused(false, false);
						bsMenu.canvas.showNotify();
					}
				}
			}
			
			if (currentKey == keySequence.length) {
				currentKey -= 1;
				for (int i = 0; i < keySequence.length - 1; i++)
					keySequence[i] = keySequence[i + 1];
			}
		}

		return retVal;
	}
	
	/**
	 * Negative values are folded with -(num + 1), which maps Integer.MIN_VALUE to
	 * Integer.MAX_VALUE without overflow, then divided by the bucket size Integer.MAX_VALUE / max.
	 * Example: max 4 gives buckets of 536870911, and 1000000000 falls in bucket 1.
	 */
	public int getRandom(int max) {
		int num = random.nextInt();
		if (num < 0) num = -(num + 1);
		return num / (Integer.MAX_VALUE / max);
	}
	
	/**
	 * Reads a 4-byte big-endian length, then exactly that many bytes; an IOException, including a
	 * short stream, yields null. The stream is closed in every case.
	 */
	public static byte[] getBytes(InputStream stream) {
		byte[] retval = null;
		DataInputStream dis = new DataInputStream(stream);
		try {
			retval = new byte[dis.readInt()];
			dis.readFully(retval);
		} catch (IOException e) {
			retval = null;
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		return retval;
	}
		
	/**
	 * Changes, in place, the palette of the format createPNG reads: byte 7 is the entry count
	 * (unsigned) and the entries start at byte 8, three bytes each. brightness is a percentage,
	 * negative to darken, applied in 16.16 fixed point and clamped to 0-255. Example: -50 on 200
	 * gives 100; +50 on 200 gives 300, clamped to 255.
	 */
	public static byte[] adjustBrightness(byte[] imageBytes, int brightness) {
		int imageLen = imageBytes[7];
		if (imageLen < 0) imageLen = 256 + imageLen;
		if (brightness < 0) {
			for (int j = 0; j < imageLen * 3; j++) {
				int temp = imageBytes[8 + j];
				if (temp < 0) temp = 256 + temp;
				temp -= ((-brightness << 16) / 100 * temp) >> 16;
				if (temp < 0) temp = 0;
				imageBytes[8 + j] = (byte)temp;
			}
		} else {
			for (int j = 0; j < imageLen * 3; j++) {
				int temp = imageBytes[8 + j];
				if (temp < 0) temp = 256 + temp;
				temp += ((brightness << 16) / 100 * temp) >> 16;
				if (temp > 255) temp = 255;
				imageBytes[8 + j] = (byte)temp;
			}
		}
		return imageBytes;
	}
	
	/**
	 * Builds a PNG in memory and decodes it with Image.createImage. Input: width in bytes 2-3 and
	 * height in bytes 4-5, big-endian; byte 6 holds the bit depth in bits 3-6, the colour type in
	 * bits 0-2 and a transparency flag in bit 7; byte 7 is the palette count, followed by 3 bytes
	 * per entry, then width bytes per row. Output chunks: IHDR, PLTE, tRNS if flagged, one IDAT
	 * and IEND.
	 */
	public static Image createPNG(byte[] imageBytes) {
		int width = ((imageBytes[2] & 0xff) << 8) | (imageBytes[3] & 0xff);
		int height = ((imageBytes[4] & 0xff) << 8) | (imageBytes[5] & 0xff);

		// One filter byte per row, so width*height + height, since (height*width)/width equals
		// height; 100x50 gives 5050. The stored block writes this in 16 bits, so it must stay at
		// or below 65535.
		int idatLength = height * width + (height * width) / width;
		// Size, chunk by chunk: signature; IHDR length, type, 13 data bytes, CRC; PLTE length,
		// type, palette, CRC; 13 bytes of tRNS if flagged; IDAT length and type, 11 bytes of zlib
		// header, block header and Adler-32, the data and the CRC; then IEND's length, type and
		// CRC.
		byte[] PNGBytes = new byte[8 + 4 + 4 + 13 + 4 + 4 + 4 +
				(3 * (imageBytes[7] & 0xff)) +
				4 + ((imageBytes[6] & 0x80) > 0 ? 4 + 4 + 1 + 4 : 0) +
				4 + 4 + 11 +
				idatLength +
				4 + 4 + 4 + 4];

		int cPos = 0;

		PNGBytes[cPos++] = -119; // header
		PNGBytes[cPos++] = 80;
		PNGBytes[cPos++] = 78;
		PNGBytes[cPos++] = 71;
		PNGBytes[cPos++] = 13;
		PNGBytes[cPos++] = 10;
		PNGBytes[cPos++] = 26;
		PNGBytes[cPos++] = 10;

		PNGBytes[cPos++] = 0; // chunk length
		PNGBytes[cPos++] = 0;
		PNGBytes[cPos++] = 0;
		PNGBytes[cPos++] = 13;
		PNGBytes[cPos++] = 73; // IHDR
		PNGBytes[cPos++] = 72;
		PNGBytes[cPos++] = 68;
		PNGBytes[cPos++] = 82;
		PNGBytes[cPos++] = (byte)(width >> 24); // width
		PNGBytes[cPos++] = (byte)(width >> 16);
		PNGBytes[cPos++] = (byte)(width >> 8);
		PNGBytes[cPos++] = (byte)(width);
		PNGBytes[cPos++] = (byte)(height >> 24); // height
		PNGBytes[cPos++] = (byte)(height >> 16);
		PNGBytes[cPos++] = (byte)(height >> 8);
		PNGBytes[cPos++] = (byte)(height);
		PNGBytes[cPos++] = (byte)(imageBytes[6] >> 3 & 0xf); // bit depth
		PNGBytes[cPos++] = (byte)(imageBytes[6] & 7); // colour type
		PNGBytes[cPos++] = 0; // compression method
		PNGBytes[cPos++] = 0; // filter method
		PNGBytes[cPos++] = 0; // interlace method
		// A chunk's CRC covers its type and data but not its length, so it starts at 8 + 4.
		int crc = crc(PNGBytes, 8 + 4, cPos);
		PNGBytes[cPos++] = (byte)(crc >> 24);
		PNGBytes[cPos++] = (byte)(crc >> 16);
		PNGBytes[cPos++] = (byte)(crc >> 8);
		PNGBytes[cPos++] = (byte)(crc);

		// iStart marks where the next chunk type begins: 8 for the signature, 25 for IHDR and 4
		// for the PLTE length make 37.
		int iStart = 8 + 4 + 4 + 13 + 4 + 4;

		int colourLen = imageBytes[7];
		if (colourLen < 0) colourLen = 256 + colourLen;

		PNGBytes[cPos++] = (byte)((3 * colourLen) >> 24);
		PNGBytes[cPos++] = (byte)((3 * colourLen) >> 16);
		PNGBytes[cPos++] = (byte)((3 * colourLen) >> 8);
		PNGBytes[cPos++] = (byte)(3 * colourLen);
		PNGBytes[cPos++] = 80; //  PLTE
		PNGBytes[cPos++] = 76;
		PNGBytes[cPos++] = 84;
		PNGBytes[cPos++] = 69;
		System.arraycopy(imageBytes, 8, PNGBytes, cPos, 3 * colourLen);
		cPos += 3 * colourLen;
		crc = crc(PNGBytes, iStart, cPos);
		PNGBytes[cPos++] = (byte)(crc >> 24);
		PNGBytes[cPos++] = (byte)(crc >> 16);
		PNGBytes[cPos++] = (byte)(crc >> 8);
		PNGBytes[cPos++] = (byte)crc;
		// Steps over the PLTE type, palette, CRC and the next length field.
		iStart += 4 + 4 + 3 * colourLen + 4;

		// tRNS chunk with a single entry making palette index 0 transparent.
		if ((imageBytes[6] & 0x80) > 0) {
			// The three high length bytes and the one alpha byte remain zeros from the new array.
			cPos += 3;
			PNGBytes[cPos++] = 1;
			PNGBytes[cPos++] = 116;
			PNGBytes[cPos++] = 82;
			PNGBytes[cPos++] = 78;
			PNGBytes[cPos++] = 83;
			cPos += 1;
			crc = crc(PNGBytes, iStart, cPos);
			PNGBytes[cPos++] = (byte)(crc >> 24);
			PNGBytes[cPos++] = (byte)(crc >> 16);
			PNGBytes[cPos++] = (byte)(crc >> 8);
			PNGBytes[cPos++] = (byte)crc;
			iStart += 4 + 4 + 1 + 4;
		}

		PNGBytes[cPos++] = (byte)((11 + idatLength) >> 24);
		PNGBytes[cPos++] = (byte)((11 + idatLength) >> 16);
		PNGBytes[cPos++] = (byte)((11 + idatLength) >> 8);
		PNGBytes[cPos++] = (byte)(11 + idatLength);

		PNGBytes[cPos++] = 73; //  IDAT
		PNGBytes[cPos++] = 68;
		PNGBytes[cPos++] = 65;
		PNGBytes[cPos++] = 84;

		PNGBytes[cPos++] = 120; // zlib header
		PNGBytes[cPos++] = -38;

		// A final stored deflate block; LEN is written little-endian, followed by its ones'
		// complement NLEN, unlike the big-endian chunk fields.
		PNGBytes[cPos++] = 1; // block type
		PNGBytes[cPos++] = (byte)(idatLength & 0xff); // length
		PNGBytes[cPos++] = (byte)((idatLength >> 8) & 0xff); // length
		PNGBytes[cPos++] = (byte)((idatLength ^ 0xff) & 0xff); // ~length
		PNGBytes[cPos++] = (byte)(((idatLength >> 8) ^ 0xff) & 0xff); // ~length

		// The first row's filter byte stays 0 (no filter). Each row copies width bytes and then
		// skips the next row's filter byte; the final skip is undone after the loop.
		cPos += 1;

		for (int y = 0; y < height; y++) {
			System.arraycopy(imageBytes, 8 + 3 * colourLen + y * width, PNGBytes, cPos, width);
			cPos += width + 1;
		}

		cPos -= 1;

		// Adler-32 checksum of the uncompressed data.
		int alpha = 1;
		int beta = 0;
		// Adler-32 over the idatLength bytes just written, filter bytes included; bytes 0 and 5
		// give alpha 6 and beta 7, so 0x00070006.
		for (int i = cPos - idatLength; i < cPos; i++) {
			alpha = (alpha + (PNGBytes[i] & 0xff)) % 65521;
			beta = (beta + alpha) % 65521;
		}
		beta = (beta << 16) + alpha;
		PNGBytes[cPos++] = (byte)((beta >> 24) & 0xff);
		PNGBytes[cPos++] = (byte)((beta >> 16) & 0xff);
		PNGBytes[cPos++] = (byte)((beta >> 8) & 0xff);
		PNGBytes[cPos++] = (byte)(beta & 0xff);

		// The IDAT CRC covers its type and the whole zlib stream, starting at iStart.
		crc = crc(PNGBytes, iStart, cPos);
		PNGBytes[cPos++] = (byte)(crc >> 24);
		PNGBytes[cPos++] = (byte)(crc >> 16);
		PNGBytes[cPos++] = (byte)(crc >> 8);
		PNGBytes[cPos++] = (byte)crc;

		// Steps over IEND's zero length. Its CRC is written as constants, since the chunk has no
		// data and the CRC is always the same.
		cPos += 4;
		PNGBytes[cPos++] = 73; // IEND
		PNGBytes[cPos++] = 69;
		PNGBytes[cPos++] = 78;
		PNGBytes[cPos++] = 68;
		PNGBytes[cPos++] = -82;
		PNGBytes[cPos++] = 66;
		PNGBytes[cPos++] = 96;
		PNGBytes[cPos++] = -126;

		return Image.createImage(PNGBytes, 0, PNGBytes.length);
	}
	
	/**
	 * The CRC-32 used by PNG, with the reflected polynomial 0xedb88320, over bytes[start] up to
	 * end exclusive. The values are kept in longs so the unsigned 32-bit result is not affected by
	 * sign bits, and & 0xffL removes the sign extension of bytes[n].
	 */
	private static int crc(byte[] bytes, int start, int end) {

		if (crcTable == null) {

			crcTable = new long[256];
			for (int i = 0; i < 256; i++) {

				long c = i;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) == 1) {
						c = 0xedb88320L ^ (c >> 1);
					} else {
						c = c >> 1;
					}
				}
				crcTable[i] = c;
			}
		}

		long crc = 0xffffffffL;
		for (int n = start; n < end; n++) {
			crc = crcTable[(int)((crc ^ bytes[n]) & 0xffL)] ^ (crc >> 8);
		}
		return (int)(crc ^ 0xffffffffL);
	}

}
