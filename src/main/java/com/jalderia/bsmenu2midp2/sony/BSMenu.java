/*
 * Drives a game's front end and menus on one shared BSCanvas, switching it between the progress
 * bar, title animation, menus, forms, text entry and the top score table by changing canvas.type
 * and canvas.contents. The constructor shows a progress bar of type BSCANVAS_LOAD_MIDLET whose
 * gauge loadMIDLet fills while it reads the font, language, saved record and title images. After
 * that, commandAction reacts to each soft key. It either builds the next screen at once through
 * loadNextDisplayable, or sets nextDisplayable, unloadDisplayable and the progress fields and
 * clears canvas.threadRunning, leaving the pending screen in those fields. canvas.contents is an
 * Object array whose slot layout depends on the screen, and several methods read and patch its
 * slots by index. Difficulty, the sound and vibrate flags and the top scores persist in record
 * store "d", while the mere existence of store "s" decides whether the resume item is offered.
 */
package com.jalderia.bsmenu2midp2.sony;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the command listener for the canvas, because the constructor stores itself in
 * c.commandListener, so every Command below arrives in commandAction.
 */
public class BSMenu extends MIDlet implements CommandListener {
	//Menu displayable numbers
	public static final int MAIN_MENU=1;
	/**
	 * Zero is not a screen: loadNextDisplayable and unloadDisplayable reset their selectors to 0
	 * to mean nothing is pending.
	 */
	public static final int IN_GAME_MENU=2;
	public static final int TEXT_ENTRY=3;
	public static final int TOP_SCORE=4;
	public static final int INFO_FORM=5;
	public static final int INSTRUCTIONS=6;
	public static final int PROGRESS_BAR=7;
	public static final int TOP_SCORE_NEW_ENTRY=8;
	public static final int CANVAS=9;
	public static final int FRAME_SHOWER=10;
	
	//Transition types
	public static final int TRANSITION_CROSSFADE=1;
	public static final int TRANSITION_FADE=2;
	public static final int TRANSITION_SHIFT=3;

	/**
	 * Read in commandAction at level and game end to decide which transition state (buffered
	 * frame, fade amount or offsets) to prepare before leaving the game screen.
	 */
	public static int transitionType=TRANSITION_CROSSFADE;

	public static final int MENU_HORIZONTAL_SCROLL=1;
	public static final int MENU_VERTICAL_SCROLL=2;
	/**
	 * When it is still 0, loadMIDLet picks MENU_VERTICAL_SCROLL if the canvas is taller than wide
	 * and MENU_HORIZONTAL_SCROLL otherwise.
	 */
	public int menuType; //Whether to use the horizontal scrolling menu or the vertical scrolling menu. 0 means automatic selection.
	/**
	 * Left at 0, loadMIDLet derives it from the glyph height, e.g. with a horizontal menu, height
	 * 220, glyph 12 and spacer 2 gives 220-24-2=194.
	 */
	public int menuYPosition; //The y position render the menu on the screen
	public Display display=Display.getDisplay(this);
	public BSCanvas canvas;
	/**
	 * Holds a realized Player once the top score screen first loads, or stays null if creating it
	 * failed, in which case the next top score screen tries again.
	 */
	public Object topScoreSound;
	//Localised strings, indexed by their position in the language file
	public String[] words;
	/**
	 * Menu items are identified by their text: commandAction compares the selected string with
	 * words entries, and the toggles swap text in place, so both lists must hold the exact word
	 * objects' text.
	 */
	public String[] mainMenuStrings;
	public String[] topScoreNames;
	public String[] instructionsFormStrings;
	public String[] difficultyMenuStrings;
	public String[] inGameMenuStrings;
	public String creditsString;
	public String infoFormTitle;
	public String infoFormContents;
	/**
	 * Built only when the bitmap font failed to load: A to Z at 0 to 25, then 0 to 9 at 26 to 35.
	 */
	public char[] textEntryChars;
	/**
	 * Screens that overlay a menu (info form, instructions) leave this unchanged, so it still
	 * names the menu to return to.
	 */
	public int currentDisplayable;
	public int nextDisplayable;
	public int unloadDisplayable;
	public int mainMenuBackgroundColor;
	/**
	 * Used directly as a character code when the bitmap font loaded, otherwise as an index into
	 * textEntryChars.
	 */
	public int textEntrySelectedLetter;
	/**
	 * topScoreLength is the number of digits each score is zero-padded to in drawTopScore.
	 */
	public int textEntryMaxLength=3,topScoreLength=5;
	/**
	 * -1 means no pending entry; GAME_ENDED sets it to the rank the new score would take.
	 */
	public int topScoreNewEntryLocation=-1;
	public int progressBarType;
	public int progressBarNextDisplayable;
	public int instructionsPage;
	public int difficulty;
	public int[] topScores;
	public Image mainMenuImage;
	public Image mainMenuFadedImage;
	public Image textEntrySelector;
	/**
	 * Handed to the canvas for the frame shower and then set to null here.
	 */
	public Image[][] titleScreens; //Each array in the array is an array which contains each step of the animation. the first array is the intro and the last/only one is the front end menu.
	public Image[] arrows;
	/**
	 * The first name is the intro animation base and the last is the menu screen base; loadMIDLet
	 * inserts the name of each extra still it finds in between.
	 */
	public String[] titleFileNames={"/bsg","/title"};
	/**
	 * Every command has an empty label; these objects only serve as identities, and the drawn
	 * label is the string paired with them by createPositiveCommand or createNegativeCommand.
	 */
	public Command mainMenuSelect=new Command("",Command.SCREEN,0);
	public Command textEntryOK=new Command("",Command.SCREEN,0);
	public Command textEntrySelect=new Command("",Command.SCREEN,0);
	public Command textEntryDelete=new Command("",Command.SCREEN,0);
	public Command topScoreBack=new Command("",Command.SCREEN,0);
	public Command topScoreOK=new Command("",Command.SCREEN,0);
	public Command instructionsFormNext=new Command("",Command.SCREEN,0);
	public Command instructionsFormBack=new Command("",Command.SCREEN,0);
	public Command instructionsFormMenu=new Command("",Command.SCREEN,0);
	public Command difficultyMenuSelect=new Command("",Command.SCREEN,0);
	public Command difficultyMenuBack=new Command("",Command.SCREEN,0);
	public Command inGameMenuSelect=new Command("",Command.SCREEN,0);
	public Command inGameMenuBack=new Command("",Command.SCREEN,0);
	public Command infoFormBack=new Command("",Command.SCREEN,0);
	public boolean soundEnabled;
	public boolean vibrateEnabled;
	public boolean preLoadIntroMovies=false;
	/**
	 * A null array skips title screen loading; otherwise loadMIDLet grows it in step with
	 * titleScreens.
	 */
	public int[] bgColors;
	public Image bsfImages[],bsfFadedImages[];
	public String[] bsfConversionStrings;
	/**
	 * Filled from the font file, or from the default system font when that file fails to load.
	 */
	public byte bsfImagesHeight,bsfImagesMaxWidth,bsfSpaceWidth,bsfSpacerWidth,bsfSpacerHeight;
	public char bsfNumberOfImages;
	public char bsfDash;
	/**
	 * Word separators in converted strings; loadMIDLet replaces them with ' ' and '\n' when the
	 * bitmap font is missing.
	 */
	public char bsfSpace='\uFFFF';
	public char bsfLineBreak='\uFFFE';
	/**
	 * Set when the font file fails to load; strings then stay as plain text and metrics come from
	 * bsfClosestFont.
	 */
	public boolean missingBSFLetters;
	public Font bsfClosestFont;
	public int bsfClosestFontColor;
	/**
	 * Computed by loadMIDLet as bsfClosestFontColor with each channel halved, only in vertical
	 * menu mode.
	 */
	public int bsfFadedClosestFontColor;
	/**
	 * Flips between 0 and 1 on each settled top score paint so the new entry row blinks.
	 */
	public int topScoreNewEntryLocationFrame;
	
	/**
	 * Buffers are created again after switching to full-screen mode, which can change the canvas
	 * size. It ends by queueing the loading progress bar, which is set to lead to the title frame
	 * shower.
	 */
	public BSMenu(BSCanvas c, boolean sound, boolean vibrate, int[] colours) {
		bsfClosestFont=Font.getDefaultFont();
		canvas=c;
		BSCanvas.bsMenu=this;
		c.createImageBuffers();
		c.setFullScreenMode(true);
		c.createImageBuffers();
		c.commandListener=this;
		//Default settings
		soundEnabled=sound;
		vibrateEnabled=vibrate;
		bgColors=colours;
		nextDisplayable=PROGRESS_BAR;
		progressBarType=BSCanvas.BSCANVAS_LOAD_MIDLET;
		progressBarNextDisplayable=FRAME_SHOWER;
		// With a PROGRESS_BAR request this makes the canvas the current displayable on first use.
		loadNextDisplayable();
	}
	
	/**
	 * Returns record 1 of store n, or null if the store is missing or any step fails; on failure
	 * the store is closed and deleted so damaged data is not read again.
	 */
	protected byte[] readRecord (String n) {
		RecordStore r=null;
		byte[] b=null;
		try {
			r=RecordStore.openRecordStore(n,false);
			b=r.getRecord(1);
			r.closeRecordStore();
		} catch (Exception e) {
			try {
				if (r!=null) {
					r.closeRecordStore();
				}
			} catch (Exception e2) {}
			try {
				RecordStore.deleteRecordStore(n);
			} catch (Exception e2) {}
		}
		return b;
	}
	
	/**
	 * Deletes any old store first so the fresh store holds a single record, which receives ID 1
	 * and is what readRecord fetches. Returns false on any failure, after closing and deleting the
	 * partly written store.
	 */
	protected boolean writeRecord (String n, byte[] b) {
		RecordStore r=null;
		try {
			RecordStore.deleteRecordStore(n);
		} catch (Exception e) {}
		try {
			r=RecordStore.openRecordStore(n,true);
			r.addRecord(b, 0, b.length);
			r.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				if (r!=null) {
					r.closeRecordStore();
				}
			} catch (Exception e2) {}
			try {
				RecordStore.deleteRecordStore(n);
			} catch (Exception e2) {}
		}
		return false;
	}
	
	public void startApp() {}

	public void pauseApp() {}

	/**
	 * Saves settings in the order loadMIDLet reads them: difficulty byte, sound and vibrate
	 * booleans, a count byte, then an int score and a UTF name per entry. Write errors are ignored
	 * and notifyDestroyed is still called.
	 */
	public void destroyApp(boolean unconditional) {
		canvas.setLights(false);
		try {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream recordWriter=new DataOutputStream(baos);
			
			recordWriter.writeByte(difficulty);
			recordWriter.writeBoolean(canvas.soundOn);
			recordWriter.writeBoolean(canvas.vibrateOn);
			
			recordWriter.writeByte(topScores.length);
			for (int x=0;x<topScores.length;x++) {
				recordWriter.writeInt(topScores[x]);
				recordWriter.writeUTF(topScoreNames[x]);
			}

			writeRecord("d",baos.toByteArray());
			recordWriter.close();
		} catch (Exception e) {}
		notifyDestroyed();
	}
	
	/**
	 * Commands are matched by object identity; each branch either finishes the switch itself or
	 * only sets the pending fields and clears canvas.threadRunning.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c==difficultyMenuSelect) {
			// The difficulty is the selected index stored in slot 2 of the menu contents built by
			// createMenuContents.
			difficulty=((int[])((Object[])(((BSCanvas)d).contents))[2])[0];
			nextDisplayable=PROGRESS_BAR;
			unloadDisplayable=MAIN_MENU;
			progressBarType=BSCanvas.BSCANVAS_NEW_GAME;
			progressBarNextDisplayable=CANVAS;
			canvas.threadRunning=false;
		}
		if (c==difficultyMenuBack) {
			nextDisplayable=MAIN_MENU;
			loadNextDisplayable();
		}
		if (c==mainMenuSelect || c==inGameMenuSelect) {
			// Looks up the selected label: slot 1 holds the strings and slot 2 a one-element array
			// with the current index.
			String selectedItem=((String[])((Object[])((BSCanvas)d).contents)[1])[((int[])((Object[])((BSCanvas)d).contents)[2])[0]];
			if (currentDisplayable==MAIN_MENU) {
				if (selectedItem.equals(words[15])) {
					if (difficultyMenuStrings.length>0) {
						// Replaces the contents in place with a difficulty menu preselected at the
						// stored difficulty, while currentDisplayable stays MAIN_MENU.
						canvas.contents=createMenuContents(mainMenuImage, difficultyMenuStrings, difficulty, new Object[][]{ createPositiveCommand(words[38],difficultyMenuSelect), createNegativeCommand(words[0],difficultyMenuBack)});
					} else {
						nextDisplayable=PROGRESS_BAR;
						unloadDisplayable=MAIN_MENU;
						progressBarType=BSCanvas.BSCANVAS_NEW_GAME;
						progressBarNextDisplayable=CANVAS;
						canvas.threadRunning=false;
					}
				}
				if (selectedItem.equals(words[1])) {
					nextDisplayable=PROGRESS_BAR;
					unloadDisplayable=MAIN_MENU;
					progressBarType=BSCanvas.BSCANVAS_LOAD_GAME;
					progressBarNextDisplayable=CANVAS;
					canvas.threadRunning=false;
				}
				if (selectedItem.equals(words[31])) {
					nextDisplayable=TOP_SCORE;
					canvas.threadRunning=false;
				}
				if (selectedItem.equals(words[2])) {
					nextDisplayable=INFO_FORM;
					infoFormTitle=words[2];
					infoFormContents=creditsString;
					canvas.threadRunning=false;
				}
				if (selectedItem.equals(words[21])) {
					destroyApp(true);
				}
			}
			// Selecting words[12] pauses and relabels that item words[22]; selecting words[22]
			// reverses it.
			if (currentDisplayable==IN_GAME_MENU) {
				if (selectedItem.equals(words[12])) {
					setPaused(true, true);
					unloadDisplayable=IN_GAME_MENU;
					canvas.threadRunning=false;
				}
				if (selectedItem.equals(words[22])) {
					setPaused(false,true);
					unloadDisplayable=IN_GAME_MENU;
					canvas.threadRunning=false;
				}
				if (selectedItem.equals(words[20])) {
					if (canvas.paused) {
						setPaused(false,false);
					}
					nextDisplayable=PROGRESS_BAR;
					progressBarType=BSCanvas.BSCANVAS_SAVE_GAME;
					progressBarNextDisplayable=MAIN_MENU;
					canvas.threadRunning=false;
				}
			}
			// Both lists hold the toggle label because loadMIDLet inserts it into both; only the
			// list being shown has its layout row recomputed.
			if (selectedItem.equals(words[27])) {
				canvas.soundOn=true;
				swapStrings(mainMenuStrings,words[27],words[26],currentDisplayable==MAIN_MENU);
				swapStrings(inGameMenuStrings,words[27],words[26],currentDisplayable==IN_GAME_MENU);
			}
			if (selectedItem.equals(words[26])) {
				canvas.soundOn=false;
				swapStrings(mainMenuStrings,words[26],words[27],currentDisplayable==MAIN_MENU);
				swapStrings(inGameMenuStrings,words[26],words[27],currentDisplayable==IN_GAME_MENU);
			}
			if (selectedItem.equals(words[34])) {
				canvas.vibrateOn=true;
				swapStrings(mainMenuStrings,words[34],words[33],currentDisplayable==MAIN_MENU);
				swapStrings(inGameMenuStrings,words[34],words[33],currentDisplayable==IN_GAME_MENU);
			}
			if (selectedItem.equals(words[33])) {
				canvas.vibrateOn=false;
				swapStrings(mainMenuStrings,words[33],words[34],currentDisplayable==MAIN_MENU);
				swapStrings(inGameMenuStrings,words[33],words[34],currentDisplayable==IN_GAME_MENU);
			}
			if (selectedItem.equals(words[6])) {
				instructionsPage=0;
				nextDisplayable=INSTRUCTIONS;
				canvas.threadRunning=false;
			}
		}
		if (c==inGameMenuBack) {
			unloadDisplayable=IN_GAME_MENU;
			canvas.threadRunning=false;
		}
		// currentDisplayable still names the menu that opened the form, so this returns to it.
		if (c==infoFormBack) {
			nextDisplayable=currentDisplayable;
			canvas.threadRunning=false;
		}
		if (c==instructionsFormNext) {
			instructionsPage++;
			nextDisplayable=INSTRUCTIONS;
			canvas.threadRunning=false;
		}
		// Back on the first page leaves the instructions, like the menu command on the last page.
		if (c==instructionsFormMenu || (c==instructionsFormBack && instructionsPage==0)) {
			nextDisplayable=currentDisplayable;
			canvas.threadRunning=false;
		}
		if (c==instructionsFormBack && instructionsPage>0) {
			instructionsPage--;
			nextDisplayable=INSTRUCTIONS;
			canvas.threadRunning=false;
		}
		if (c==topScoreBack || c==topScoreOK) {
			topScoreNewEntryLocation=-1;
			nextDisplayable=MAIN_MENU;
			canvas.threadRunning=false;
		}
		// Slot 2 of the text entry contents is the name typed so far and slot 3 the soft key
		// entries.
		if (c==textEntrySelect) {
			if (!missingBSFLetters) {
				((Object[])canvas.contents)[2]=((String)((Object[])canvas.contents)[2])+((char)textEntrySelectedLetter);
			} else {
				((Object[])canvas.contents)[2]=((String)((Object[])canvas.contents)[2])+textEntryChars[textEntrySelectedLetter];
			}
			// With a maximum of 3, the third letter replaces the select key with OK, so no fourth
			// letter can be added.
			if (((String)((Object[])canvas.contents)[2]).length()==textEntryMaxLength) {
				((Object[][])((Object[])canvas.contents)[3])[0]=createPositiveCommand(canvas.bsfStringConvertor("OK",bsfConversionStrings),textEntryOK);
			}
		}
		if (c==textEntryDelete) {
			if (((String)((Object[])canvas.contents)[2]).length()>0) {
				((Object[])canvas.contents)[2]=((String)((Object[])canvas.contents)[2]).substring(0,((String)((Object[])canvas.contents)[2]).length()-1);
				// Dropping from full length back to one below it restores the select key in place
				// of OK.
				if (((String)((Object[])canvas.contents)[2]).length()==textEntryMaxLength-1) {
					((Object[][])((Object[])canvas.contents)[3])[0]=createPositiveCommand(words[38],textEntrySelect);
				}
			}
		}
		// Shifts lower entries down one place and drops the last. E.g. with 5 entries and location
		// 1, it copies 3 to 4, 2 to 3 and 1 to 2, then writes the new score at 1. It relies on the
		// location being below the table length, which GAME_ENDED checks before opening text
		// entry.
		if (c==textEntryOK) {
			for (int x=topScores.length-1;x>topScoreNewEntryLocation;x--) {
				topScores[x]=topScores[x-1];
				topScoreNames[x]=topScoreNames[x-1];
			}
			topScores[topScoreNewEntryLocation]=canvas.score;
			topScoreNames[topScoreNewEntryLocation]=(String)((Object[])canvas.contents)[2];
			nextDisplayable=TOP_SCORE_NEW_ENTRY;
			canvas.threadRunning=false;
		}
		
		if (c==canvas.LEVEL_ENDED) {
			canvas.hideNotify();
			if (transitionType==TRANSITION_CROSSFADE) {
				canvas.crossFadeAmount=0;
				// Paints the game into the buffer and copies that frame into both the previous and
				// current pixel arrays, so the crossfade starts from the game picture.
				canvas.gamePaint(BSCanvas.imageBufferGraphics);
				BSCanvas.imageBuffer.getRGB(BSCanvas.previousImageData, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
				BSCanvas.imageBuffer.getRGB(BSCanvas.currentImageData, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
			}
			nextDisplayable=PROGRESS_BAR;
			progressBarType=BSCanvas.BSCANVAS_NEXT_LEVEL;
			progressBarNextDisplayable=CANVAS;
			loadNextDisplayable();
		}
		if (c==canvas.GAME_ENDED) {
			canvas.hideNotify();
			// Deleting throws when store "s" does not exist, which skips the removal; in that case
			// loadMIDLet never inserted the resume item.
			try {
				RecordStore.deleteRecordStore("s");
				mainMenuStrings=removeString(mainMenuStrings,words[1]);
			} catch (Exception e) {}
			if (canvas.score!=0) {
				topScoreNewEntryLocation=0;
				// Stops at the first score the new one is not below, so ties rank above existing
				// entries. E.g. table {500,300,100} and score 300 gives 1; score 50 gives 3, the
				// length, meaning no place.
				while (topScoreNewEntryLocation<topScores.length && canvas.score<topScores[topScoreNewEntryLocation]) {
					topScoreNewEntryLocation++;
				}
			}
			unloadDisplayable=CANVAS;
			if (transitionType==TRANSITION_CROSSFADE) {
				canvas.crossFadeAmount=0;
				canvas.gamePaint(BSCanvas.imageBufferGraphics);
				BSCanvas.imageBuffer.getRGB(BSCanvas.previousImageData, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
				BSCanvas.imageBuffer.getRGB(BSCanvas.currentImageData, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
			}
			if (transitionType==TRANSITION_FADE) {
				canvas.fadeAmount=0;
			}
			if (transitionType==TRANSITION_SHIFT) {
				canvas.xOffSet=canvas.getWidth();
				canvas.yOffSet=canvas.getHeight();
			}
			if (canvas.score!=0 && topScoreNewEntryLocation<topScores.length) {
				nextDisplayable=TEXT_ENTRY;
				loadNextDisplayable();
			} else {
				nextDisplayable=MAIN_MENU;
				loadNextDisplayable();
			}
		}
	}
	
	/**
	 * Builds the screen named by nextDisplayable and always clears it to 0 at the end;
	 * FRAME_SHOWER may call itself again for MAIN_MENU.
	 */
	public void loadNextDisplayable() {
		if (nextDisplayable==MAIN_MENU) {
			if (unloadDisplayable!=CANVAS) {
				loadMainMenuImages();
			}
			
			currentDisplayable=MAIN_MENU;
			canvas.type=BSCanvas.BSCANVAS_MENU;
			// Main menu starts on its first item with only the select key.
			canvas.contents=createMenuContents(mainMenuImage, mainMenuStrings, 0, new Object[][]{ createPositiveCommand(words[38],mainMenuSelect) });
			canvas.showNotify();
		}
		if (nextDisplayable==IN_GAME_MENU) {
			currentDisplayable=IN_GAME_MENU;
			canvas.hideNotify();
			canvas.contents=createMenuContents(mainMenuFadedImage, inGameMenuStrings, 0, new Object[][]{ createPositiveCommand(words[38],inGameMenuSelect), createNegativeCommand(words[0],inGameMenuBack)});
			canvas.type=BSCanvas.BSCANVAS_MENU;
			canvas.showNotify();
		}
		if (nextDisplayable==TOP_SCORE || nextDisplayable==TOP_SCORE_NEW_ENTRY) {
			// Centers the title: e.g. screen 176, title 120 gives x=28. A title wider than the
			// screen is clamped to x=0 and flagged with shift -1.
			int titleSize=canvas.bsfStringWidth(words[31]);				
			int x=(canvas.getWidth()-titleSize)/2;
			int shift=0;
			if (x<0) {
				x=0;
				shift=-1;
			}
			if (topScoreSound==null) {
				try {
					topScoreSound=Manager.createPlayer(getClass().getResourceAsStream("/TopScoreMelody.mid"), "audio/midi");
					((Player)topScoreSound).realize();
				} catch (Exception e) {}
			}
			canvas.type=BSCanvas.BSCANVAS_TOP_SCORE;
			if (nextDisplayable==TOP_SCORE_NEW_ENTRY) {
				canvas.playSound(topScoreSound);
				// Top score contents: background, title, int array {0, title width, x, shift},
				// then the soft key entries.
				canvas.contents=new Object[]{mainMenuFadedImage,words[31],new int[]{0,titleSize,x,shift},new Object[][]{createPositiveCommand(canvas.bsfStringConvertor("OK",bsfConversionStrings),topScoreOK)}};
			} else {
				canvas.contents=new Object[]{mainMenuFadedImage,words[31],new int[]{0,titleSize,x,shift},new Object[][]{createNegativeCommand(words[0],topScoreBack)}};
			}
			canvas.showNotify();
		}
		if (nextDisplayable==INSTRUCTIONS) {
			int titleSize=canvas.bsfStringWidth(words[6]);				
			int x=(canvas.getWidth()-titleSize)/2;
			int shift=0;
			if (x<0) {
				x=0;
				shift=-1;
			}
			Object[] commands;
			// Every page but the last gets a next key; e.g. with 3 pages, pages 0 and 1 show next
			// and page 2 shows the menu key.
			if (instructionsPage<instructionsFormStrings.length-1) {
				//Next
				commands=createPositiveCommand(words[8],instructionsFormNext);
			} else {
				//Main menu
				commands=createPositiveCommand(words[10],instructionsFormMenu);
			}
			canvas.type=BSCanvas.BSCANVAS_FORM;
			// The form's int array also carries the wrapped text height from bsfStringHeight.
			canvas.contents=new Object[] {mainMenuFadedImage,words[6],instructionsFormStrings[instructionsPage],new Object[][] {createNegativeCommand(words[0],instructionsFormBack),commands},new int[]{0,canvas.bsfStringHeight(instructionsFormStrings[instructionsPage]),0,titleSize,x,shift}};
			canvas.showNotify();
		}
		if (nextDisplayable==INFO_FORM) {
			int titleSize=canvas.bsfStringWidth(infoFormTitle);				
			int x=(canvas.getWidth()-titleSize)/2;
			int shift=0;
			if (x<0) {
				x=0;
				shift=-1;
			}
			canvas.type=BSCanvas.BSCANVAS_FORM;
			canvas.contents=new Object[] {mainMenuFadedImage,infoFormTitle,infoFormContents,new Object[][] {createNegativeCommand(words[0],infoFormBack)},new int[]{0,canvas.bsfStringHeight(infoFormContents),0,titleSize,x,shift}};
			canvas.showNotify();
		}
		if (nextDisplayable==TEXT_ENTRY) {
			if (missingBSFLetters) {
				if (textEntryChars==null) {
					textEntryChars=new char[36];
					// '[' follows 'Z' and ':' follows '9', so the loops stop right after Z and 9.
					for (char c='A';c<'[';c++) {
						textEntryChars[c-'A']=c;
					}
					for (char c='0';c<':';c++) {
						textEntryChars[c-'0'+26]=c;
					}
				}
			}
			int titleSize=canvas.bsfStringWidth(words[31]);				
			int x=(canvas.getWidth()-titleSize)/2;
			int shift=0;
			if (x<0) {
				x=0;
				shift=-1;
			}
			canvas.type=BSCanvas.BSCANVAS_TEXT_ENTRY;
			// Each text entry screen starts on the first letter with an empty name.
			textEntrySelectedLetter=0;
			canvas.contents=new Object[]{mainMenuFadedImage,words[31],"",new Object[][]{createPositiveCommand(words[38],textEntrySelect),createNegativeCommand(canvas.bsfStringConvertor("Delete",bsfConversionStrings),textEntryDelete)},new int[]{0,titleSize,x,shift}};
			canvas.showNotify();
		}
		if (nextDisplayable==PROGRESS_BAR) {
			canvas.type=BSCanvas.BSCANVAS_PROGRESS_BAR;
			// The gauge runs 0 to 100; the int array tells the canvas what to load and which
			// screen follows.
			canvas.contents=new Object[]{new Gauge("",false,100,0), new int[]{progressBarType,progressBarNextDisplayable}};
			// The first time the canvas is not yet current, so it is set on the display; later it
			// is simply notified.
			if (display.getCurrent()==canvas) {
				canvas.showNotify();
			} else {
				display.setCurrent(canvas);
			}
		}
		if (nextDisplayable==CANVAS) {
			canvas.type=BSCanvas.BSCANVAS_CANVAS;
			canvas.repaint();
			canvas.showNotify();
		}
		if (nextDisplayable==FRAME_SHOWER) {
			if (titleScreens!=null) {
				canvas.type=BSCanvas.BSCANVAS_FRAME_SHOWER;
				canvas.contents=new Object[]{titleScreens,bgColors,new int[]{0,2500,0,0}};
				// Drops this reference so the images are held only through the canvas contents.
				titleScreens=null;
				canvas.showNotify();
			} else {
				// Without title screens, which happens when bgColors was null, it goes straight to
				// the main menu.
				nextDisplayable=MAIN_MENU;
				loadNextDisplayable();
			}
		}
		nextDisplayable=0;
	}

	/**
	 * Releases what the finished screen used and clears the selector; leaving the in-game menu
	 * puts the game view back and drops the menu contents.
	 */
	public void unloadDisplayable() {
		if (unloadDisplayable==MAIN_MENU) {
			mainMenuImage=null;
		}
		if (unloadDisplayable==IN_GAME_MENU) {
			canvas.type=BSCanvas.BSCANVAS_CANVAS;
			canvas.repaint();
			canvas.showNotify();
			canvas.contents=null;
		}
		if (unloadDisplayable==CANVAS) {
			canvas.unloadGraphics();
			canvas.unloadData();
		}
		unloadDisplayable=0;
	}
	
	/**
	 * changeImage recomputes the item layout, which only makes sense while the in-game menu is the
	 * contents being shown.
	 */
	public void setPaused(boolean paused,boolean changeImage) {
		canvas.paused=paused;
		if (paused) {
			swapStrings(inGameMenuStrings,words[12],words[22],changeImage);
		} else {
			swapStrings(inGameMenuStrings,words[22],words[12],changeImage);
		}
	}
	
	/**
	 * oldS must be present in s. Layout row: [1] is the label width, [2] the centered x, clamped
	 * to the arrow width in horizontal mode or to 0 in vertical mode with [3] set to -1 when
	 * clamped.
	 */
	public void swapStrings(String[] s,String oldS,String newS,boolean changeImage) {
		int p=stringIndex(s,oldS);
		s[p]=newS;
		if (changeImage) {
			((int[][])((Object[])canvas.contents)[4])[p][0]=0;
			((int[][])((Object[])canvas.contents)[4])[p][1]=canvas.bsfStringWidth(s[p]);
			((int[][])((Object[])canvas.contents)[4])[p][2]=(canvas.getWidth()-((int[][])((Object[])canvas.contents)[4])[p][1])/2;
			if (menuType == MENU_HORIZONTAL_SCROLL) {
				if (((int[][])((Object[])canvas.contents)[4])[p][2]<arrows[0].getWidth()) {
					((int[][])((Object[])canvas.contents)[4])[p][2]=arrows[0].getWidth();
					((int[][])((Object[])canvas.contents)[4])[p][3]=-1;
				}
			} else if (menuType == MENU_VERTICAL_SCROLL) {
				if (((int[][])((Object[])canvas.contents)[4])[p][2]<0) {
					((int[][])((Object[])canvas.contents)[4])[p][2]=0;
					((int[][])((Object[])canvas.contents)[4])[p][3]=-1;
				}
			} else {
				((int[][])((Object[])canvas.contents)[4])[p][3]=0;
			}
		}
	}
	
	/**
	 * Linear search returning the first equal entry or -1.
	 */
	public int stringIndex(String[] s,String searchString) {
		for (int x=0;x<s.length;x++) {
			if (s[x].equals(searchString)) {
				return x;
			}
		}
		return -1;
	}
	
	/**
	 * Returns a new array one longer; e.g. {a,b,c} with position 1 gives {a,x,b,c}, and position
	 * a.length appends.
	 */
	public String[] insertString(String[] a,String s,int position) {
		String[] newA=new String[a.length+1];
		boolean shifted=false;
		for (int x=0;x<newA.length;x++) {
			if (x==position) {
				shifted=true;
				newA[x]=s;
			} else {
				newA[x]=a[shifted?x-1:x];
			}
		}
		return newA;
	}
	
	/**
	 * Returns the same array untouched when s is not found.
	 */
	public String[] removeString(String[] a,String s) {
		int index=stringIndex(a,s);
		if (index!=-1) {
			return removeString(a,index);
		}
		return a;
	}
	
	/**
	 * position must be a valid index; e.g. {a,b,c} with position 1 gives {a,c}.
	 */
	public String[] removeString(String[] a,int position) {
		String[] newA=new String[a.length-1];
		boolean shifted=false;
		for (int x=0;x<a.length;x++) {
			if (x==position) {
				shifted=true;
			} else {
				newA[shifted?x-1:x]=a[x];
			}
		}
		return newA;
	}
	
	/**
	 * Runs while the loading gauge is shown. Order matters: the font must load before the language
	 * strings are converted, the menu lists are built from words, and saved settings must be read
	 * before the toggle labels are chosen. Gauge steps are 10 after the arrows, up to 20 through
	 * the glyphs, 30 and 40 through the language file, 50 to 60 for titles, then 100.
	 */
	public void loadMIDLet(Gauge progressBarValue) {
		canvas.setLights(true);
		
		if (menuType==0) {
			if (canvas.getHeight()>canvas.getWidth()) {
				menuType=MENU_VERTICAL_SCROLL;
				// 32768 is half of 65536, so each channel is halved, e.g. 255 becomes 127.
				int fadeAmount=32768;
				bsfFadedClosestFontColor=(((bsfClosestFontColor>>16&255)*fadeAmount>>16&255)<<16) | (((bsfClosestFontColor>>8&255)*fadeAmount>>16&255)<<8) | ((bsfClosestFontColor&255)*fadeAmount>>16&255);
			} else {
				menuType=MENU_HORIZONTAL_SCROLL;
			}
		}
		
		try {
			// Font layout: glyph count, height, space width, spacer width and height, a flag, a
			// palette size with three bytes per entry, five images with their own width and
			// height, then per glyph a conversion string, a width and its pixels.
			DataInputStream bsfReader=new DataInputStream(getClass().getResourceAsStream("/font0.bsf"));
			bsfNumberOfImages=bsfReader.readChar();
			bsfImages=new Image[bsfNumberOfImages];
			if (menuType == MENU_VERTICAL_SCROLL) {
				bsfFadedImages=new Image[bsfNumberOfImages];
			}
			bsfConversionStrings=new String[bsfNumberOfImages];
			byte bitDepth=67;
			bsfImagesHeight=bsfReader.readByte();
			bsfSpaceWidth=bsfReader.readByte();
			bsfSpacerWidth=bsfReader.readByte();
			bsfSpacerHeight=bsfReader.readByte();
			// The flag sets the top bit of the image header byte passed to createPNG.
			if (bsfReader.readBoolean()) {
				bitDepth|=128;
			}
			byte[] palette=new byte[bsfReader.readByte()*3];
			for (int x=0;x<palette.length;x++) {
				palette[x]=bsfReader.readByte();
			}
			arrows=new Image[4];
			for (int x=0;x<5;x++) {
				byte loadedWidth=bsfReader.readByte();
				byte loadedHeight=bsfReader.readByte();
				// Header for createPNG: width in bytes 2 to 3, height in 4 to 5, the bitDepth byte
				// at 6, palette entry count at 7, then the palette and one byte per pixel.
				byte[] bsfImageFileData=new byte[8+palette.length+loadedWidth*loadedHeight];
				bsfImageFileData[2]=(byte)(loadedWidth>>8);
				bsfImageFileData[3]=loadedWidth;
				bsfImageFileData[4]=(byte)(loadedHeight>>8);
				bsfImageFileData[5]=loadedHeight;
				bsfImageFileData[6]=bitDepth;
				bsfImageFileData[7]=(byte)(palette.length/3);
				System.arraycopy(palette,0,bsfImageFileData,8,palette.length);
				for (int y=0;y<loadedWidth*loadedHeight;y++) {
					bsfImageFileData[8+palette.length+y]=bsfReader.readByte();
				}
				// The first four images are the menu arrows and the fifth is the text entry
				// selector.
				if (x<4) {
					arrows[x]=BSCanvas.createPNG(bsfImageFileData);
				} else {
					textEntrySelector=BSCanvas.createPNG(bsfImageFileData);
				}
			}

			progressBarValue.setValue(10);
			
			//Loading font images
			for (int x=0;x<bsfNumberOfImages;x++) {
				bsfConversionStrings[x]=bsfReader.readUTF();
				byte loadedWidth=bsfReader.readByte();
				bsfImagesMaxWidth=(byte)Math.max(bsfImagesMaxWidth,loadedWidth);
				byte[] bsfImageFileData=new byte[8+palette.length+loadedWidth*bsfImagesHeight];
				bsfImageFileData[2]=(byte)(loadedWidth>>8);
				bsfImageFileData[3]=loadedWidth;
				bsfImageFileData[4]=(byte)(bsfImagesHeight>>8);
				bsfImageFileData[5]=bsfImagesHeight;
				bsfImageFileData[6]=bitDepth;
				bsfImageFileData[7]=(byte)(palette.length/3);
				System.arraycopy(palette,0,bsfImageFileData,8,palette.length);
				for (int y=0;y<loadedWidth*bsfImagesHeight;y++) {
					bsfImageFileData[8+palette.length+y]=bsfReader.readByte();
				}
				bsfImages[x]=BSCanvas.createPNG(bsfImageFileData);
				if (menuType == MENU_VERTICAL_SCROLL) {
					// The darker glyph copy is only made for the vertical menu.
					bsfFadedImages[x]=BSCanvas.createPNG(BSCanvas.adjustBrightness(bsfImageFileData, -50));
				}
				
				//Update loading bar
				progressBarValue.setValue(10+((10*(((x<<16)/bsfNumberOfImages)))>>16));
			}		
			bsfDash=canvas.bsfStringConvertor("-",bsfConversionStrings).charAt(0);
			bsfReader.close();
			System.gc();
		} catch (Exception e) {
			missingBSFLetters=true;
		}
		try {
			DataInputStream langReader=new DataInputStream(getClass().getResourceAsStream("/lang"));
			langReader.readByte(); //Skipped
			//Main menu strings
			words=new String[langReader.readUnsignedByte()];
			for (int x=0;x<words.length;x++) {
				words[x]=langReader.readUTF();
				// The conversion result is discarded here; converted copies are stored only in the
				// pass below, and only when the font loaded.
				canvas.bsfStringConvertor(words[x],bsfConversionStrings);
			}
			byte[] emptyStrings={3,5,7,11,13,14,16,17,18,23,24,25,28,30,35,36,37};
			for (int x=0;x<emptyStrings.length;x++) {
				words[emptyStrings[x]]="";
			}

			//Update loading bar
			progressBarValue.setValue(20);

			//Other strings, some of which are skipped
			langReader.readByte();
			langReader.readByte();
			langReader.readUnsignedByte();
			langReader.readUTF();
			difficultyMenuStrings=new String[langReader.readUnsignedByte()];
			for (int x=0;x<difficultyMenuStrings.length;x++) {
				difficultyMenuStrings[x]=langReader.readUTF();
				canvas.bsfStringConvertor(difficultyMenuStrings[x],bsfConversionStrings);
			}
			creditsString=langReader.readUTF();
			canvas.bsfStringConvertor(creditsString,bsfConversionStrings);
			langReader.readUTF();
			instructionsFormStrings=new String[langReader.readUnsignedByte()];
			for (int x=0;x<instructionsFormStrings.length;x++) {
				instructionsFormStrings[x]=langReader.readUTF();
				canvas.bsfStringConvertor(instructionsFormStrings[x],bsfConversionStrings);
			}
			
			//Update loading bar
			progressBarValue.setValue(30);

			canvas.langT=new String[langReader.readUnsignedByte()];
			for (int x=0;x<canvas.langT.length;x++) {
				// Each of these entries is preceded by a byte that is skipped.
				langReader.readByte();
				canvas.langT[x]=langReader.readUTF();
				canvas.bsfStringConvertor(canvas.langT[x],bsfConversionStrings);
			}
			langReader.close();

			// Converting every word here is what lets commandAction compare selected items with
			// words entries, and why literals such as "OK" and "Delete" are converted before use.
			if (!missingBSFLetters) {
				//Convert strings to BSF characters and word wrap the long ones
				for (int x=0;x<words.length;x++) {
					words[x]=canvas.bsfStringConvertor(words[x],bsfConversionStrings);
				}
				for (int x=0;x<difficultyMenuStrings.length;x++) {
					difficultyMenuStrings[x]=canvas.bsfStringConvertor(difficultyMenuStrings[x],bsfConversionStrings);
				}
				creditsString=canvas.bsfWordWrap(canvas.bsfStringConvertor(creditsString,bsfConversionStrings),canvas.getWidth());
				for (int x=0;x<instructionsFormStrings.length;x++) {
					instructionsFormStrings[x]=canvas.bsfWordWrap(canvas.bsfStringConvertor(instructionsFormStrings[x],bsfConversionStrings),canvas.getWidth());
				}
				for (int x=0;x<canvas.langT.length;x++) {
					canvas.langT[x]=canvas.bsfStringConvertor(canvas.langT[x],bsfConversionStrings);
				}
			} else {
				// The system font stands in: its height, the width of 'w' as the widest glyph and
				// its space width, with no spacing.
				bsfImagesHeight=(byte)bsfClosestFont.getHeight();
				bsfImagesMaxWidth=(byte)bsfClosestFont.charWidth('w');
				bsfSpaceWidth=(byte)bsfClosestFont.charWidth(' ');
				bsfSpacerWidth=0;
				bsfSpacerHeight=0;
				bsfDash='-';
				bsfSpace=' ';
				bsfLineBreak='\n';
				
				//Word wrap the long strings
				creditsString=canvas.bsfWordWrap(creditsString,canvas.getWidth());
				for (int x=0;x<instructionsFormStrings.length;x++) {
					instructionsFormStrings[x]=canvas.bsfWordWrap(instructionsFormStrings[x],canvas.getWidth());
				}
			}
			
			//Update loading bar
			progressBarValue.setValue(40);
			System.gc();
		} catch (Exception e) {}
		
		if (menuYPosition==0) {
			if (menuType == MENU_HORIZONTAL_SCROLL) {
				menuYPosition=canvas.getHeight()-bsfImagesHeight*2-bsfSpacerHeight;
			}
			if (menuType == MENU_VERTICAL_SCROLL) {
				menuYPosition=canvas.getHeight()-bsfImagesHeight*4-bsfSpacerHeight*3;
			}
		}
		
		mainMenuStrings=new String[]{words[15],words[31],words[6],words[2],words[21]};
		inGameMenuStrings=new String[]{words[12],words[6],words[20]};
		
		canvas.soundOn=soundEnabled;
		canvas.vibrateOn=vibrateEnabled;
		try {
			// A null record from readRecord makes the stream constructor throw, which selects the
			// defaults below.
			DataInputStream recordLoader=new DataInputStream(new ByteArrayInputStream(readRecord("d")));
			
			difficulty=recordLoader.readByte();
			canvas.soundOn=recordLoader.readBoolean();
			canvas.vibrateOn=recordLoader.readBoolean();
			
			topScores=new int[recordLoader.readByte()];
			topScoreNames=new String[topScores.length];
			for (int x=0;x<topScores.length;x++) {
				topScores[x]=recordLoader.readInt();
				topScoreNames[x]=recordLoader.readUTF();
			}
			recordLoader.close();
		} catch (Exception e) {
			// The default table holds as many rows as fit below two glyph rows, e.g.
			// (220-24)/(12+2)=14 names of "AAA" with scores of 0.
			topScores=new int[(canvas.getHeight()-bsfImagesHeight*2)/(bsfImagesHeight+bsfSpacerHeight)];
			topScoreNames=new String[(canvas.getHeight()-bsfImagesHeight*2)/(bsfImagesHeight+bsfSpacerHeight)];
			String defaultScoreName="AAA";
			if (!missingBSFLetters) {
				defaultScoreName=canvas.bsfStringConvertor(defaultScoreName,bsfConversionStrings);
			}
			for (int x=0;x<topScoreNames.length;x++) {
				topScoreNames[x]=defaultScoreName;
			}
		}
		if (vibrateEnabled) {
			String vibrateString;
			// The label shown is the one whose selection flips the current state, e.g. words[33]
			// while vibration is on, which commandAction turns off and relabels words[34].
			if (canvas.vibrateOn) {
				vibrateString=words[33];
			} else {
				vibrateString=words[34];
			}
			mainMenuStrings=insertString(mainMenuStrings,vibrateString,1);
			inGameMenuStrings=insertString(inGameMenuStrings,vibrateString,1);
		}
		if (soundEnabled) {
			String soundString;
			if (canvas.soundOn) {
				soundString=words[26];
			} else {
				soundString=words[27];
			}
			// Inserted at index 1 after the vibrate item, so sound sits above vibrate.
			mainMenuStrings=insertString(mainMenuStrings,soundString,1);
			inGameMenuStrings=insertString(inGameMenuStrings,soundString,1);
		}
		try {
			// Store "s" is only probed; if it opens, the resume item words[1] goes first.
			RecordStore sPauseInfo=RecordStore.openRecordStore("s",false);
			sPauseInfo.closeRecordStore();
			mainMenuStrings=insertString(mainMenuStrings,words[1],0);
		} catch (Exception e) {}
		
		if (bgColors!=null) {
			//Load title screens
			try {
				titleScreens=new Image[2][];
				int frames=1;
				try {
					for (;;) {
						// Counts intro frames by opening "/bsg_1.png", "/bsg_2.png" and so on
						// until one is missing; the null stream throws and ends the loop, leaving
						// frames as the count plus one for the base image.
						InputStream titleLoader=getClass().getResourceAsStream(titleFileNames[0]+"_"+frames+".png");
						titleLoader.read();
						titleLoader.close();
						frames++;
					}
				} catch (Exception e1) {
					titleScreens[0]=new Image[frames];
					titleScreens[0][0]=Image.createImage(titleFileNames[0]+".png");
					// Only frame 0 is loaded up front unless preloading is on; the other slots
					// stay null.
					if (preLoadIntroMovies) {
						for (int x=1;x<frames;x++) {
							titleScreens[0][x]=Image.createImage(titleFileNames[0]+"_"+x+".png");
							progressBarValue.setValue(40+((20*(((x<<16)/frames)))>>16));
						}
					}
					int frame=1;
					for (;;) {
						try {
							// Each extra still such as "/bsg1.png" becomes a one-frame screen
							// inserted before the last one. E.g. names {"/bsg","/title"} become
							// {"/bsg","/bsg1","/title"} and two colors {c0,c1} become {c0,c0,c1}.
							// A missing image throws IOException, which sets frame to 0 to stop.
							Image additionalTitlePicture=Image.createImage(titleFileNames[0]+(frame)+".png");
							Image[][] titleScreensCopy=new Image[titleScreens.length+1][1];
							int[] bgColorsCopy=new int[bgColors.length+1];
							titleScreensCopy[frame][0]=additionalTitlePicture;
							bgColorsCopy[frame]=bgColors[0];
							bgColorsCopy[bgColorsCopy.length-1]=bgColors[bgColors.length-1];
							for (int x=0;x<frame;x++) {
								titleScreensCopy[x]=titleScreens[x];
								bgColorsCopy[x]=bgColors[x];
							}
							titleScreens=titleScreensCopy;
							bgColors=bgColorsCopy;
							String[] titleFileNamesCopy=new String[titleFileNames.length+1];
							for (int x=0;x<frame;x++) {
								titleFileNamesCopy[x]=titleFileNames[x];
							}
							titleFileNamesCopy[frame]=titleFileNames[0]+frame;
							for (int x=frame+1;x<titleFileNamesCopy.length;x++) {
								titleFileNamesCopy[x]=titleFileNames[x-1];
							}
							titleFileNames=titleFileNamesCopy;
							
							frame++;
						} catch (IOException e2) {
							frame=0;
						}
						if (frame==0) {
							break;
						}
					}
					
					progressBarValue.setValue(50);
					
					frames=1;
					try {
						for (;;) {
							// The same count is then made for the last name, the menu screen,
							// whose base image also becomes mainMenuImage.
							InputStream titleLoader=getClass().getResourceAsStream(titleFileNames[titleFileNames.length-1]+"_"+frames+".png");
							titleLoader.read();
							titleLoader.close();
							frames++;
						}
					} catch (Exception e3) {
						titleScreens[titleScreens.length-1]=new Image[frames];
						titleScreens[titleScreens.length-1][0]=Image.createImage(titleFileNames[titleFileNames.length-1]+".png");
						mainMenuImage=titleScreens[titleScreens.length-1][0];
						if (preLoadIntroMovies) {
							for (int x=1;x<frames;x++) {
								titleScreens[titleScreens.length-1][x]=Image.createImage(titleFileNames[titleFileNames.length-1]+"_"+x+".png");
								progressBarValue.setValue(40+((20*(((x<<16)/frames)))>>16));
							}
						}
						progressBarValue.setValue(60);
					}
				}
			} catch (IOException e) {}
		}
		// Fills mainMenuImage if the title loading did not, and creates the faded version.
		loadMainMenuImages();
		completeBSMenuSetup(progressBarValue);
		canvas.completeBSCanvasSetup(progressBarValue);
		progressBarValue.setValue(100);
		canvas.vibrate(50,50,true);
	}
	
	/**
	 * Does nothing here; it is called with the gauge after the menu images load and before the
	 * canvas completes its own setup.
	 */
	public void completeBSMenuSetup(Gauge progressBarValue) {}
	
	public Object[] createPositiveCommand(String command,Command link) {
		// Entry layout: label, then {left layout, 0, label width, x 0, -1 when wider than 3/7 of
		// the screen}, then the command. With a 176 pixel screen the limit is 176/7*3=75, so an 80
		// pixel label is flagged.
		return new Object[]{command,new int[]{BSCanvas.BSG_OPTIONS_LAYOUT_LEFT,0,canvas.bsfStringWidth(command),0,canvas.bsfStringWidth(command)>canvas.getWidth()/7*3?-1:0},link};
	}
	
	public Object[] createNegativeCommand(String command,Command link) {
		// Right aligned: x is the screen width minus the smaller of the label width and 3/7 of the
		// screen, e.g. 176 and a 40 pixel label give 136, and a 100 pixel label gives 101.
		return new Object[]{command,new int[]{BSCanvas.BSG_OPTIONS_LAYOUT_RIGHT,0,canvas.bsfStringWidth(command),canvas.getWidth()-(canvas.bsfStringWidth(command)<canvas.getWidth()/7*3?canvas.bsfStringWidth(command):(canvas.getWidth()/7*3)),canvas.bsfStringWidth(command)>canvas.getWidth()/7*3?-1:0},link};
	}
	
	/**
	 * Menu contents: background, strings, a one-element array with the selected index, soft key
	 * entries, and one row {0, width, x, flag} per item. E.g. screen 176, label 160, arrow 10 in
	 * horizontal mode gives x=8, which is clamped to 10 and flagged -1.
	 */
	public Object createMenuContents(Image background,String[] strings,int position,Object[][] rightSoftKey) {
		int[][] positions=new int[strings.length][4];
		for (int x=0;x<positions.length;x++) {
			positions[x][1]=canvas.bsfStringWidth(strings[x]);
			positions[x][2]=(canvas.getWidth()-positions[x][1])/2;
			if (menuType == MENU_HORIZONTAL_SCROLL && positions[x][2]<arrows[0].getWidth()) {
				positions[x][2]=arrows[0].getWidth();
				positions[x][3]=-1;
			}
			if (menuType == MENU_VERTICAL_SCROLL && positions[x][2]<0) {
				positions[x][2]=0;
				positions[x][3]=-1;
			}
		}
		return new Object[]{background,strings,new int[]{position},rightSoftKey,positions};
	}
	
	public void loadMainMenuImages() {
		try {
			if (mainMenuImage==null) {
				// Uses the last title name, so extra stills found during loading never change the
				// menu background.
				mainMenuImage=Image.createImage(titleFileNames[titleFileNames.length-1]+".png");
			}
			if (mainMenuFadedImage==null) {
				try {
					// A prepared "<name>faded.png" is preferred; otherwise it is computed from the
					// menu image.
					mainMenuFadedImage=Image.createImage(titleFileNames[titleFileNames.length-1]+"faded.png");
				} catch (IOException e) {
					int fadeAmount=52428; //52428/65536*100 = 80%
					int[] fadedImageData=new int[mainMenuImage.getWidth()*mainMenuImage.getHeight()];
					mainMenuImage.getRGB(fadedImageData, 0, mainMenuImage.getWidth(), 0, 0, mainMenuImage.getWidth(), mainMenuImage.getHeight());
					for (int x=0;x<fadedImageData.length;x++) {
						int red=fadedImageData[x]>>16&255;
						int green=fadedImageData[x]>>8&255;
						int blue=fadedImageData[x]&255;
						// Each channel keeps 20%: e.g. red 200 gives -200*52428>>16 = -160, so 40.
						// Alpha is dropped and drawn without processing.
						fadedImageData[x]=(red+((-red*fadeAmount)>>16))<<16|(green+((-green*fadeAmount)>>16))<<8|(blue+((-blue*fadeAmount)>>16));
					}
					mainMenuFadedImage=Image.createImage(mainMenuImage.getWidth(),mainMenuImage.getHeight());
					mainMenuFadedImage.getGraphics().drawRGB(fadedImageData, 0, mainMenuImage.getWidth(), 0, 0, mainMenuImage.getWidth(), mainMenuImage.getHeight(), false);
				}
			}
		} catch (IOException e) {}
	}
	
	/**
	 * Paints the table centered vertically, names at a quarter and scores at three quarters of the
	 * width. E.g. height 220, 5 rows, glyph 12, spacer 2 start at (220-60-8)/2=76 plus yOffSet.
	 */
	public void drawTopScore(Graphics g) {
		g.setColor(mainMenuBackgroundColor);
		g.fillRect(0,0,canvas.getWidth(),canvas.getHeight());

		if (((Object[])canvas.contents)[0]!=null) {
		g.drawImage((Image)((Object[])canvas.contents)[0],canvas.getWidth()/2,canvas.getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
		}

		canvas.bsfDrawString(g,(String)((Object[])canvas.contents)[1],bsfImages,canvas.xOffSet+((int[])((Object[])canvas.contents)[2])[2]+((int[])((Object[])canvas.contents)[2])[0],canvas.yOffSet,Graphics.TOP|Graphics.LEFT);
		int yPosition=canvas.yOffSet+(canvas.getHeight()-bsfImagesHeight*topScores.length-bsfSpacerHeight*(topScores.length-1))/2;

		String zeroString=canvas.bsfStringConvertor("0",bsfConversionStrings);
		for (int x=0;x<topScores.length;x++) {
			// The new entry row is hidden on alternate settled paints and always hidden while the
			// transition offsets are nonzero.
			if (x!=topScoreNewEntryLocation || (canvas.xOffSet==0 && canvas.yOffSet==0 && topScoreNewEntryLocationFrame==1)) {
				canvas.bsfDrawString(g,topScoreNames[x],bsfImages,canvas.xOffSet+(canvas.getWidth()/4),yPosition,Graphics.TOP|Graphics.HCENTER);
				String bsfNumber=canvas.bsfStringConvertor(""+topScores[x],bsfConversionStrings);
				// Pads to topScoreLength characters with the converted zero glyph, or with the
				// character '0' when using the system font.
				while (bsfNumber.length()<topScoreLength) {
					if (!missingBSFLetters) {
					bsfNumber=zeroString+bsfNumber;
					} else {
					bsfNumber=0+bsfNumber;
					}
				}
				canvas.bsfDrawString(g,bsfNumber,bsfImages,canvas.xOffSet+(canvas.getWidth()-(canvas.getWidth()/4)),yPosition,Graphics.TOP|Graphics.HCENTER);
			}
			yPosition+=bsfImagesHeight+bsfSpacerHeight;
		}
		// The blink flag only advances once the transition has settled at zero offsets.
		if (canvas.xOffSet==0 && canvas.yOffSet==0) {
			topScoreNewEntryLocationFrame^=1;
		}
	}
	
	/**
	 * The bar is 5/6 of the screen wide, one tenth high and sits two bar heights above the bottom.
	 * Its fill uses an 8-bit fraction, e.g. width 150 at 40% gives (40<<8)/100=102 and
	 * 150*102>>8=59 pixels.
	 */
	public void drawLoadingBar(Graphics g,int percent) {
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
		int width=canvas.getWidth()-canvas.getWidth()/6;
		int percentageWidth=(width*(((percent<<8)/100)))>>8;
		int h=canvas.getHeight()/10;
		g.setColor(0xFF);
		g.fillRect((canvas.getWidth()-width)/2,canvas.getHeight()-h*2,percentageWidth,h);
		g.setColor(0);
		g.drawRect((canvas.getWidth()-width)/2,canvas.getHeight()-h*2,width,h);
	}
}
