/*
 * Runs a three-reel fruit machine on a canvas: reels stop on a middle payline, wins and random
 * hold, nudge and hi-lo dice features pay into a bank, and three marked symbols send play along a
 * board trail with its own prizes. A background thread (run) advances one tick through
 * synchWithPaint(null) and gameRunExecution, then requests a repaint that reaches paintMachine
 * through the same synchronized method, so logic and drawing never overlap. Static fields hold
 * nearly all state, with MACHINESTATE choosing what each tick does and each frame draws. The
 * constructor must call setupLayout, loadTrailData and loadGraphics in that order.
 */
import com.jalderia.bsmenu2midp2.sony.BSCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class FruitMachine2Canvas extends BSCanvas implements Runnable {

    private static final int MACHINESIZE = 4;

    /**
     * x position of the options image along the bottom edge. showNotify puts it at the left or
     * right edge and zeroes optionTimer; once optionTimer passes 90 paints, paintMachine slides it
     * 2 pixels per paint off that edge.
     */
    private int optionsX, optionTimer;

    /**
     * Holds the last value from getCheat, with -1 meaning nothing pending. gameRunExecution acts
     * on 0 (infinite nudges and a forced nudge feature), on 1 (both off) and on 2 to 7 (NEXTDIE
     * becomes cheat - 1, so 1 to 6), then resets it to -1.
     */
    private int cheat = -1;
    /**
     * -1 means no override; otherwise the next die roll in state 17 or state 10 takes this value,
     * and the field goes back to -1.
     */
    private int NEXTDIE = -1;
    /**
     * infynudges stops nudges from being counted down; nextnudge makes every no-win spin pick
     * feature 1, the nudge feature.
     */
    private boolean infynudges = false, nextnudge = false;

    /**
     * Set in the constructor: each reel is 39 pixels wide, each symbol 39 tall, and the visible
     * reel window three symbols, 117 pixels.
     */
    private static int REELWIDTH, SYMBOLHEIGHT, REELHEIGHT;

    private static boolean firstRun = true;

    private static final boolean DEBUG_MODE = true;

    /**
     * EXTRAX is set to 0 by setupLayout and is subtracted from MAINWIDTH wherever buttons are
     * right-aligned. FONTHEIGHT comes from the menu font in startGame and loadGame and sizes the
     * pause box.
     */
    int FRAMENUMBER = 0, EXTRAY = 20, EXTRAX, FONTHEIGHT;

    /**
     * 256-entry CRC-32 lookup table, built on the first crc call and then shared by every PNG
     * chunk checksum.
     */
    private static long[] crcTable;

    public static final int IMAGE_MIRROR = 1;
    public static final int IMAGE_FLIP = 2;
    public static final int IMAGE_ROTATE_90 = 4;
    public static final int IMAGE_ROTATE_180 = 8;
    public static final int IMAGE_ROTATE_270 = 16;
    public static final int IMAGE_ROTATE_CLOCKWISE = 0;
    public static final int IMAGE_ROTATE_COUNTER_CLOCKWISE = 32;


    /**
     * Game phase read by every tick and paint. Values used here: 1 ready to spin, 2 reels turning,
     * 3 win shown, 5 hold offer, 6 nudging, 7 to 9 moving money from BANK to CASH, 10 to 14 the
     * hi-lo game, 15 and 26 a nudge grant, 17 choosing to roll or leave the trail, -6 die
     * animation, 18 stepping along the trail, 21 to 28 trail icon outcomes, 30 to 33 waiting for
     * the view to settle, -1, 22 and -5 the trail's end, and 99 game over.
     */
    private static int MACHINESTATE, MAXX, MAXY;

    /**
     * Milliseconds that executionPaused sleeps at the start of the next tick, after which it is
     * reset to 0. The sleep happens inside the synchronized tick, so painting is held off too and
     * the current frame stays on screen for the pause.
     */
    private static int DISPLAYTIMER = 0;
    /**
     * The two message-bar lines; paintMessageBar shows them in yellow and cyan, and fixScrolling
     * recomputes their swing range whenever either changes.
     */
    private static String TEXTA = "", TEXTB = "";

    /**
     * setupLayout sets this true, and paintMessageBar draws text only when it is.
     */
    private static boolean DOUBLESCROLL = false;

    private static boolean SCROLLRIGHT = true;
    private static boolean SCROLLING = false;

    /**
     * Money in hundredths: moneyToString prints amount / 100 and amount % 100, so the starting 60
     * reads as 0 whole units and 60 hundredths. A spin takes 20 from CASH, wins go to BANK, and
     * states 7 to 9 move money back 20 at a time.
     */
    private static int CASH, BANK;

    /**
     * Overwritten by the count in trail.data; PANELPOSITIONS was sized from the initial 4, so the
     * file must not list more.
     */
    private static int NUMPANELPOSITIONS = 4;

    /**
     * Sub-trail prize slots from trail.data: SUBTRAILDATA[i] holds x as a percentage of MAXX, y
     * relative to the main panel, and the prize amount. SUBTRAILPOS counts how many are lit, from
     * 0 up to SUBTRAILSIZE.
     */
    private static int SUBTRAILSIZE;
    private static int[][] SUBTRAILDATA;
    private static int SUBTRAILPOS;

    /**
     * One-entry cache for calculateStringLength: the last string measured and its width.
     */
    private static int calcstringlength;
    private static String calculatedString;

    //Animation Stuff
    private static int animdieframe;
    /**
     * setupLayout and paintMachine compute SPACE = 176 - (0 + 42 + 3 * 39) = 17 spare pixels and
     * GAPSIZE = 17 / 4 = 4, so the reels start at x 4, 47 and 90 within the panel. HOLDVPOS is the
     * y of the hold, nudge and hi/lo buttons under the reels.
     */
    private static int SPACE, GAPSIZE, HOLDVPOS;
    /**
     * Four hi-lo panel slots from trail.data, with x as a percentage of MAXX and y relative to the
     * main panel: paintPanelB draws the hi lamp at 0, a die at 1, the lo lamp at 2 and the framed
     * die at 3.
     */
    private static int[][] PANELPOSITIONS;
    /**
     * Nudges left. The nudge handler takes one per keypress unless infynudges is set, and checkWon
     * clears them after a win.
     */
    private static int NUDGES;

    /**
     * While true, gameRunExecution skips all game logic and only scrollLimits runs; scrollLimits
     * clears it once GLOBALYPOS reaches SCROLLYPOS and adds a 500 ms pause. States that move the
     * view set it, so the next step waits for the view to settle.
     */
    private static boolean scrollWait = false;

    /**
     * Flips on every paint of the machine; lamps and buttons pick their bright or dim image from
     * it, which makes them flash. Several transitions set it true so that a flash starts on a
     * known phase.
     */
    private static boolean FLASHSYNC = false;

    /**
     * Paint counter running 0 to 18 and back to 0. In states 7 to 9 the values 0 to 8 show TEXTA
     * and TEXTB, and 9 to 18 show the cash and bank lines.
     */
    private static int FLASHSCROLL, FLASHSCROLLMAX = 18;

    /**
     * Tick counter for state 10, kept in 0..7; the hi/lo offer swaps whenever it equals 1, which
     * is once every eight ticks.
     */
    private static int HILOTIMER;

    private final static int SCROLLACOLOUR = 0xFFFF00;
    private final static int SCROLLBCOLOUR = 0x00FFFF;

    /**
     * FONTPOSITIONS[line] is {x, y, target x, target y}; each tick scrollFont moves x and y up to
     * FONTSPEED pixels toward the targets. paintMessageBar reads only the y values.
     */
    private static int[][] FONTCOLORS, FONTPOSITIONS;
    private static int FONTSPEED = 5;


    /**
     * The icon size keeps trail icons inside the trail area through MAXX and MAXY. NUMTRAILICONS
     * is replaced by the count in trail.data and must stay within the 20 rows TRAIL was given.
     */
    private static int TRAILICONHEIGHT = 12,
            TRAILICONWIDTH = 16,
            NUMTRAILICONS = 20;
    /**
     * TRAIL[i] is {type, x%, y%, amount}, and the amount is read only for types 2, 4 and 6. On
     * landing, type 1 ends the trail, 2 grants nudges, 3 lights the next sub-trail prize, 4 and 6
     * pay the amount into BANK, and 5 clears the sub-trail. Types of 30 and above are drawn with
     * image 3.
     */
    private static int[][] TRAIL;
    /**
     * TRAILPOSITION is the 1-based index of the icon reached, or 0 when off the trail; TRAILMOVE
     * is how many steps of the last die roll remain.
     */
    private static int TRAILPOSITION, TRAILMOVE;

    /**
     * Current die face, 1 to 6; its image is otherImages[DIENUMBER + 10].
     */
    private static int DIENUMBER = 1;

    /**
     * GLOBALXPOS and GLOBALYPOS are the screen position of the main panel's top-left corner, and
     * the trail area sits TRAILYSIZE pixels above it. SCROLLXPOS and SCROLLYPOS are the target
     * that scrollLimits moves GLOBALYPOS toward, by SCROLLSPEED per tick.
     */
    private static int GLOBALXPOS, GLOBALYPOS,
            SCROLLXPOS = 0, SCROLLYPOS = 0, SCROLLSPEED,
            PANELBWIDTH = 27, REELGAP1, NUMREELS = 3,
            NUMSYMBOLS = 5, REELSIZE = 14;

    /**
     * Per-reel vertical offset of the reel buffer, -SYMBOLHEIGHT at rest and rising toward 0 while
     * the reel turns.
     */
    private static int[] REELYPOS;
    /**
     * Index into REELCONTENTS of the symbol on the payline, the middle row; checkWon and
     * checkTrail read it.
     */
    private int[] REELPOSITION;
    /**
     * Symbol steps each reel still has to turn, with 0 meaning stopped. A spin sets 10, 20 and 30
     * so the reels stop left to right, and a nudge sets 1.
     */
    private static int[] SPINCOUNTER;

    /**
     * SCREENHEIGHT is fixed at 320 rather than read from the device. MAINHEIGHT and MAINWIDTH are
     * the reel panel, TRAILYSIZE the trail area above it and SCROLLWIDTH the height of the message
     * bar at the top of the panel, all set in setupLayout.
     */
    private static int SCREENWIDTH,
            SCREENHEIGHT,
            MAINHEIGHT,
            TRAILYSIZE,
            SCROLLWIDTH,
            SHADEGAP,
            MAINWIDTH;

    /**
     * otherImages slots: 0/10 nudge button bright/dim, 1 the trail marker, 2/3 hold, 4/5 start,
     * 6/7 cancel, 8/9 collect, 11 to 16 die faces, 17/18 hi lamp, 19/20 lo lamp, 21 reel shading,
     * 22/23 and 24/25 hi and lo keys, 26 to 28 rolling die frames. trailImages keeps each icon
     * type at n and its dimmed copy at n + 10; reelImage is one off-screen strip per reel.
     */
    private static Image[] symbolImages, trailImages, otherImages, reelImage;

    Graphics[] reelGraphics;
    /**
     * Set when a reel's REELPOSITION changes or a game starts or loads; paintMachine redraws only
     * the flagged reel buffers and then clears the flag.
     */
    private static boolean[] redrawReel;

    /**
     * STImages[i] holds sub-trail prize i bright at [0] and dimmed at [1]. trailBG is the trail
     * with every icon dimmed, drawn once in loadGraphics.
     */
    private static Image[][] STImages;
    private static Image trailBG, reelOverlay, LHS, RHS, TOP;

    /**
     * holdHeld marks reels that will not turn on the next spin. holdLight drives the flashing of
     * each hold button and stays false while its reel is held.
     */
    private static boolean[] holdLight, holdHeld;
    /**
     * hiLo is the guess currently offered in the hi-lo game, true for higher, and hiLight and
     * loLight show it. startLight and cancelLight toggle during some states.
     */
    private static boolean
            startLight, cancelLight, hiLight, loLight, hiLo;
    /**
     * Hi-lo winnings in hundredths, climbing 0, 100, 200 up to 600 with correct guesses and paid
     * into BANK on collect.
     */
    private static int hiLoPrize;

    /**
     * Once set, paintMachine draws only the final score screen and allowOptionsButton refuses the
     * options menu.
     */
    private boolean GAMEOVER;
    /**
     * Payline prize per symbol index, in hundredths, set in the constructor.
     */
    private int[] MATCHREWARDS;
    /**
     * Reel strips of REELSIZE entries: a value below 50 is a plain symbol index, and 50 + n is
     * symbol n carrying the trail marker.
     */
    private static int[][] REELCONTENTS;

    private static final int BSG_KEY_UP = 0;
    private static final int BSG_KEY_RIGHT = 1;
    private static final int BSG_KEY_DOWN = 2;
    private static final int BSG_KEY_LEFT = 3;
    private static final int BSG_KEY_FIRE = 4; // Select or 5 key
    private static final int BSG_KEY_UPLEFT = 5;
    private static final int BSG_KEY_UPRIGHT = 6;
    private static final int BSG_KEY_DOWNLEFT = 7;
    private static final int BSG_KEY_DOWNRIGHT = 8;
    private static final int BSG_KEY_ZERO = 9;
    private static final int BSG_KEY_STAR = 10;
    private static final int BSG_KEY_HASH = 11;

    /**
     * Held-key flags indexed by the BSG_KEY_ constants, set in keyPressed and cleared by
     * keyReleased or by clearKeyPressed once game logic has acted on them.
     */
    private boolean[] KeysPressed = new boolean[BSG_KEY_HASH + 1]; //Total keys!

    /**
     * Loop condition for run; showNotify sets it and hideNotify clears it, which ends the loop
     * after the current tick.
     */
    private boolean ThreadRunning;
    private Thread EnvironmentThread;

    private static final int BSG_PRETHREAD_WAITFORKEY = 0;
    private static final int BSG_PRETHREAD_TIMEDPAUSE = 1;

    /**
     * Chooses what run does before its loop: wait for a key, or sleep BSG_LEVELTRANSITION_SLEEP
     * ms. startGame and loadGame pick the timed pause.
     */
    private int PreThread;
    private boolean KeyPressed;

    /**
     * Milliseconds run sleeps after each tick and repaint request.
     */
    private static final int BSG_THREAD_SLEEPER = 83;

    private static final int BSG_STATUSBAR_COLOUR = 0x00FF00;

    private static final int BSG_LEVELTRANSITION_SLEEP = 50;

    private Image optionsImage;
    /**
     * Taken from the options image height in loadGraphics and used as the status bar height in
     * scroll targets.
     */
    private int BSG_STATUSBAR_HEIGHT;

    /**
     * Preloaded MIDI players; playBeep picks five of them by frequency, and the others are played
     * directly.
     */
    Player matchMelody, collectMelody, e3bMelody, e2Melody, d2Melody,
            c2Melody, g2bMelody;

    public FruitMachine2Canvas() {
        SCREENWIDTH = getWidth();
        // Fixed at 320 rather than taken from getHeight; the layout and the clamps in scrollLimits
        // use this figure.
        SCREENHEIGHT = 320;
        SHADEGAP = 5;
        REELWIDTH = 39;
        SYMBOLHEIGHT = 39;
        REELHEIGHT = SYMBOLHEIGHT * 3;

        // Base view scroll step, one tenth of the screen width, e.g. 24 pixels on a 240-wide
        // screen; keyReleased restores this value.
        SCROLLSPEED = SCREENWIDTH / 10;

        reelImage = new Image[NUMREELS];
        reelGraphics = new Graphics[NUMREELS];
        redrawReel = new boolean[NUMREELS];

        symbolImages = new Image[NUMSYMBOLS];
        trailImages = new Image[20];
        otherImages = new Image[29];
        STImages = new Image[5][2];
        SUBTRAILDATA = new int[6][3];

        holdLight = new boolean[NUMREELS];
        holdHeld = new boolean[NUMREELS];

        REELYPOS = new int[NUMREELS];
        SPINCOUNTER = new int[NUMREELS];
        REELPOSITION = new int[NUMREELS];

        REELCONTENTS = new int[NUMREELS][REELSIZE];

        // Only slot 0 gets a placeholder; loadTrailData overwrites the slots it reads.
        PANELPOSITIONS = new int[NUMPANELPOSITIONS][2];
        PANELPOSITIONS[0][0] = 100;
        PANELPOSITIONS[0][1] = 100;
        TRAIL = new int[NUMTRAILICONS][4];

        MATCHREWARDS = new int[NUMSYMBOLS];
        MATCHREWARDS[0] = 60;
        MATCHREWARDS[1] = 100;
        MATCHREWARDS[2] = 200;
        MATCHREWARDS[3] = 300;
        MATCHREWARDS[4] = 500;

        FONTCOLORS = new int[4][3];
        FONTPOSITIONS = new int[2][4];

        FONTCOLORS[0][0] = 255;
        FONTCOLORS[0][1] = 255;
        FONTCOLORS[0][2] = 255;

        FONTCOLORS[1][0] = 255;
        FONTCOLORS[1][1] = 255;
        FONTCOLORS[1][2] = 255;

        FONTCOLORS[2][0] = 255;
        FONTCOLORS[2][1] = 255;
        FONTCOLORS[2][2] = 255;

        FONTCOLORS[3][0] = 255;
        FONTCOLORS[3][1] = 255;
        FONTCOLORS[3][2] = 255;

        // The sound block below can fail part way; players created after the failing one stay
        // null, and playBeep catches that.
        // Load sounds
        try {
            // realize and prefetch acquire each player's resources up front, so later starts do
            // not wait on loading.
            matchMelody = Manager.createPlayer(
                    getClass().getResourceAsStream("/matchMelody.mid"),
                    "audio/midi");
            matchMelody.realize();
            matchMelody.prefetch();

            collectMelody = Manager.createPlayer(
                    getClass().getResourceAsStream("/collectMelody.mid"),
                    "audio/midi");
            collectMelody.realize();
            collectMelody.prefetch();

            e3bMelody = Manager.createPlayer(
                    getClass().getResourceAsStream("/e3bMelody.mid"),
                    "audio/midi");
            e3bMelody.realize();
            e3bMelody.prefetch();

            e2Melody = Manager.createPlayer(
                    getClass().getResourceAsStream("/e2Melody.mid"),
                    "audio/midi");
            e2Melody.realize();
            e2Melody.prefetch();

            d2Melody = Manager.createPlayer(
                    getClass().getResourceAsStream("/d2Melody.mid"),
                    "audio/midi");
            d2Melody.realize();
            d2Melody.prefetch();

            c2Melody = Manager.createPlayer(
                    getClass().getResourceAsStream("/c2Melody.mid"),
                    "audio/midi");
            c2Melody.realize();
            c2Melody.prefetch();

            g2bMelody = Manager.createPlayer(
                    getClass().getResourceAsStream("/g2bMelody.mid"),
                    "audio/midi");
            g2bMelody.realize();
            g2bMelody.prefetch();

        }
        catch (Exception e) {
            System.out.println("\nError creating sounds: " + e.toString());
        }


        // Every reel gets the same 14-entry strip. Values 50, 51 and 54 are symbols 0, 1 and 4
        // with the trail marker; 00, 02 and 03 are octal literals whose values are 0, 2 and 3.
        // Entries 10 to 13 repeat entries 0 to 3.
        for (int reel = 0; reel < NUMREELS; reel++) {
            REELCONTENTS[reel][0] = 50;
            REELCONTENTS[reel][1] = 00;
            REELCONTENTS[reel][2] = 50;
            REELCONTENTS[reel][3] = 51;
            REELCONTENTS[reel][4] = 02;
            REELCONTENTS[reel][5] = 00;
            REELCONTENTS[reel][6] = 02;
            REELCONTENTS[reel][7] = 03;
            REELCONTENTS[reel][8] = 54;
            REELCONTENTS[reel][9] = 00;

            REELCONTENTS[reel][10] = 50;
            REELCONTENTS[reel][11] = 0;
            REELCONTENTS[reel][12] = 50;
            REELCONTENTS[reel][13] = 51;

        }

        // Must run before loadTrailData and loadGraphics, which need MAINWIDTH and TRAILYSIZE.
        setupLayout();

        loadTrailData();

        // Passed a null gauge; loadGraphics does not read its argument.
        loadGraphics(null);

        // keyPressed stores getCheat's result in cheat, and gameRunExecution acts on it on the
        // next tick.
        addCheat("nudgeon");
        addCheat("nudgeoff");

        addCheat("die1");
        addCheat("die2");
        addCheat("die3");
        addCheat("die4");
        addCheat("die5");
        addCheat("die6");
    }

    /**
     * Expanded Use Methods from Base Class
     * <p/>
     * allowOptionsButton()
     * startGame(int,Gauge)
     * loadGraphics(Gauge)
     * unloadGraphics()
     * saveGame(Gauge)
     * loadGame(byte[],Gauge)
     * nextLevel(Gauge)
     */

    public boolean allowOptionsButton() {
        // Refuses the options menu while any of the three reels still has steps to turn, or once
        // the game is over.
        boolean allowed = true;

        if (SPINCOUNTER[0] > 0) {
            allowed = false;
        }
        if (SPINCOUNTER[1] > 0) {
            allowed = false;
        }
        if (SPINCOUNTER[2] > 0) {
            allowed = false;
        }
        if (GAMEOVER) {
            allowed = false;
        }

        return allowed;
    }

    public static byte[] adjustBrightness(byte image[], int percent) {
        // Image byte layout shared with chopOutImage, resizeImage and createPNG: bytes 2-5 are
        // width and height big-endian, byte 6 format flags, byte 7 the palette entry count,
        // palette RGB triples from byte 8, then one palette index per pixel. Only the palette is
        // scaled, in place, so pixel data is untouched.
        int numcolors = image[7];
        // Byte 7 is signed in Java; adding 256 turns a stored -1 into 255 entries.
        if (numcolors < 0) numcolors += 256;

        if (percent < 0) {
            for (int x = 0; x < numcolors * 3; x++) {
                int i = image[8 + x];
                if (i < 0) i += 256;
                // Scales in 16.16 fixed point: for -60 and a channel of 200, (60 << 16) / 100 =
                // 39321, times 200 shifted right by 16 gives 119, so the channel drops to 81; the
                // clamp keeps results at 0 or above.
                i -= ((((-percent) << 16) / 100) * i) >> 16;
                if (i < 0) i = 0;
                image[8 + x] = (byte) i;
            }
        } else {
            for (int x = 0; x < numcolors * 3; x++) {
                int i = image[8 + x];
                if (i < 0) i += 256;
                // Same scaling upward, e.g. +50 on 200 adds 100 and the result clamps to 255.
                i += (((percent << 16) / 100) * i) >> 16;
                if (i > 255) i = 255;
                image[8 + x] = (byte) i;
            }
        }

        return image;
    }

    public static byte[] resizeImage(byte image[], int newwidth, int newheight) {
        // palsize is the header plus palette, which is where pixel data starts; header and palette
        // are copied unchanged and only the size fields are rewritten.
        int palsize = ((image[0] & 0xFF) << 8) | ((image[1] & 0xFF) + 2);
        int width = ((image[2] & 0xFF) << 8) | (image[3] & 0xFF);
        int height = ((image[4] & 0xFF) << 8) | (image[5] & 0xFF);
        byte[] output = new byte[palsize + (newwidth * newheight)];

        System.arraycopy(image, 0, output, 0, palsize);

        output[2] = (byte) ((newwidth >> 8) & 0xFF);
        output[3] = (byte) (newwidth & 0xFF);
        output[4] = (byte) ((newheight >> 8) & 0xFF);
        output[5] = (byte) (newheight & 0xFF);

        int k = palsize, x = 0, y = 0;
        // Nearest-neighbour sampling in 16.16 fixed point: shrinking width 40 to 20 gives xratio 2
        // << 16, so every second source pixel is taken.
        int xratio = (width << 16) / newwidth;
        int yratio = (height << 16) / newheight;

        for (int i = palsize; i < palsize + (newwidth * newheight); i++) {
            output[i] = image[k + (x >> 16)];
            x += xratio;
            // At the end of each output row x restarts, y advances by yratio and k moves to the
            // start of source row y >> 16.
            if (((i - palsize) + 1) % newwidth == 0) {
                x = 0;
                y += yratio;
                k = palsize + (y >> 16) * width;
            }
        }

        return output;
    }

    /**
     * Wraps an index by a single strip length only, so it is valid for -14..27. paintMachine only
     * asks for REELPOSITION - 1 .. REELPOSITION + 2, which is -1..16.
     */
    public int getReelContent(int reelcontent) {

        if (reelcontent >= 0 && reelcontent < REELSIZE) {
            return reelcontent;
        }
        if (reelcontent >= REELSIZE) {
            return reelcontent - REELSIZE;
        }
        else //MINUS
        {
            return reelcontent + REELSIZE;
        }
    }

    public int calculateStringLength(String sendstring) {
        // Measures only when the string differs from the last one measured, so repeated calls with
        // the same text reuse the stored width.
        if (!sendstring.equals(calculatedString)) {
            calcstringlength = bsfStringWidth(sendstring);

            calculatedString = sendstring;
        }

        return calcstringlength;
    }

    public void playBeep(int frequency, int duration) {
        // Only 2500, 1500, 1300, 1200 and 1100 produce a sound, each mapped to one preloaded
        // melody; any exception while starting it is swallowed so game logic carries on.
        try {
            if (frequency == 2500) {
                playSound(e3bMelody);
            }
            if (frequency == 1500) {
                playSound(g2bMelody);
            }
            if (frequency == 1300) {
                playSound(e2Melody);
            }
            if (frequency == 1200) {
                playSound(d2Melody);
            }
            if (frequency == 1100) {
                playSound(c2Melody);
            }
        }
        catch (Exception e) {

        }
    }

    public void loadGraphics(Gauge gauge) {

        System.out.println("Loading Graphics");

        for (int x = 0; x < NUMREELS; x++) {
            // Each off-screen reel strip holds four symbols, one more than the window, so the
            // strip can slide a full symbol while turning.
            reelImage[x] = Image.createImage(REELWIDTH, SYMBOLHEIGHT * 4);
            reelGraphics[x] = reelImage[x].getGraphics();
        }

        try {
            // The options image height doubles as the status bar height used for scroll targets.
            optionsImage = Image.createImage("/Options.png");
            BSG_STATUSBAR_HEIGHT = optionsImage.getHeight();

            otherImages[1] = Image.createImage("/trailsymbol.png");
            System.out.println("gothered3");

            otherImages[21] = Image.createImage("/shading.png");
            reelOverlay = Image.createImage("/ReelOverlay.png");
            int rowHeight = 0;
            int rowWidth = 0;

            // getBytes strips the 4-byte length prefix, leaving the layout chopOutImage expects.
            // This sheet holds four 39-wide rows: hold, nudge, hi key and lo key.
            byte[] image = getBytes(getClass().getResourceAsStream("/holdnudgehilo.bsi"));
            rowWidth = 39;
            // Height is read from byte 5 alone, so this relies on the sheet being under 128 pixels
            // tall; each row is a quarter of it.
            rowHeight = image[5] / 4;
            byte[] holdBytes = chopOutImage(image, 0, rowHeight * 0, rowWidth, rowHeight);

            otherImages[2] = createPNG(holdBytes);
            // adjustBrightness works in place, so the bright image must be built before the bytes
            // are dimmed for the second copy.
            adjustBrightness(holdBytes, -60);
            otherImages[3] = createPNG(holdBytes);

            byte[] nudgeBytes = chopOutImage(image, 0, rowHeight * 1, rowWidth, rowHeight);
            otherImages[0] = createPNG(nudgeBytes);
            adjustBrightness(nudgeBytes, -60);
            otherImages[10] = createPNG(nudgeBytes);

            byte[] hiKeyBytes = chopOutImage(image, 0, rowHeight * 2, rowWidth, rowHeight);
            otherImages[22] = createPNG(hiKeyBytes);
            adjustBrightness(hiKeyBytes, -60);
            otherImages[23] = createPNG(hiKeyBytes);

            byte[] loKeyBytes = chopOutImage(image, 0, rowHeight * 3, rowWidth, rowHeight);
            otherImages[24] = createPNG(loKeyBytes);
            adjustBrightness(loKeyBytes, -60);
            otherImages[25] = createPNG(loKeyBytes);

            image = getBytes(getClass().getResourceAsStream("/Symbols.bsi"));
            System.out.println("gotherea1");

            for (int x = 0; x < NUMSYMBOLS; x++) {
                // Symbol x is the x-th 39-pixel row of the sheet, e.g. symbol 2 starts at y 78.
                byte[] symbolBytes = chopOutImage(image, 0, x * SYMBOLHEIGHT, REELWIDTH, SYMBOLHEIGHT);
                symbolImages[x] = createPNG(symbolBytes);
            }

            System.out.println("Symbols Loaded");

            System.gc();

            // Three 43-wide rows: start, cancel and collect, each kept bright and dimmed in
            // consecutive slots.
            image = getBytes(getClass().getResourceAsStream("/StaCanCol.bsi"));
            rowWidth = 43;

            rowHeight = image[5] / 3;
            byte[] startBytes = chopOutImage(image, 0, rowHeight * 0, rowWidth, rowHeight);

            otherImages[4] = createPNG(startBytes);
            adjustBrightness(startBytes, -60);
            otherImages[5] = createPNG(startBytes);

            byte[] cancelBytes = chopOutImage(image, 0, rowHeight * 1, rowWidth, rowHeight);
            otherImages[6] = createPNG(cancelBytes);
            adjustBrightness(cancelBytes, -60);
            otherImages[7] = createPNG(cancelBytes);

            byte[] collectBytes = chopOutImage(image, 0, rowHeight * 2, rowWidth, rowHeight);
            otherImages[8] = createPNG(collectBytes);
            adjustBrightness(collectBytes, -60);
            otherImages[9] = createPNG(collectBytes);

            System.out.println("gothered");
            int iconWidth = 22;

            int iconHeight = 14;
            System.gc();

            LHS = Image.createImage("/LHS.png");
            RHS = Image.createImage("/RHS.png");
            TOP = Image.createImage("/topBorder.png");

            byte[] hiloArray = getBytes(getClass().getResourceAsStream("/HiLoDice.bsi"));

            // The hi and lo lamps are the first two 22x14 rows; the dice follow from y 28 in
            // 22-pixel rows.
            byte[] hiLampBytes = chopOutImage(hiloArray, 0, 0, iconWidth, iconHeight);

            otherImages[17] = createPNG(hiLampBytes);
            adjustBrightness(hiLampBytes, -50);
            otherImages[18] = createPNG(hiLampBytes);

            byte[] loLampBytes = chopOutImage(hiloArray, 0, iconHeight, iconWidth, iconHeight);
            otherImages[19] = createPNG(loLampBytes);
            adjustBrightness(loLampBytes, -50);
            otherImages[20] = createPNG(loLampBytes);
            System.out.println("gotheree");

            int diceTop = iconHeight * 2;
            int dieHeight = 22;
            // Six die faces, then the three rolling frames
            for (int x = 0; x < 9; x++) {

                byte[] dieBytes = chopOutImage(hiloArray, 0, diceTop + (dieHeight * x), iconWidth, dieHeight);
                // Faces go to slots 11 to 16 so DIENUMBER + 10 picks them; rows 6 to 8 land in 26
                // to 28 for the rolling animation.
                if (x < 6) {
                    otherImages[x + 11] = createPNG(dieBytes);
                } else {
                    otherImages[x + 20] = createPNG(dieBytes);
                }

            }

            System.gc();
            byte[] trailArray = getBytes(getClass().getResourceAsStream("/TrailSymbols.bsi"));
            iconWidth = 29;
            iconHeight = 16;

            for (int x = 0; x < 9; x++) {

                // Nine 29x16 icon types, each kept bright at x and dimmed at x + 10, matching
                // paintTrail's iconType + 10.
                byte[] trailBytes = chopOutImage(trailArray, 0, iconHeight * x, iconWidth, iconHeight);
                trailImages[x] = createPNG(trailBytes);
                adjustBrightness(trailBytes, -50);
                trailImages[x + 10] = createPNG(trailBytes);
            }

            // The background is drawn once, with every icon dimmed. paintTrail later draws the
            // reached icons at full brightness over it. This needs MAINWIDTH and TRAILYSIZE from
            // setupLayout and TRAIL from loadTrailData, hence the constructor order.
            trailBG = Image.createImage(MAINWIDTH, TRAILYSIZE);
            Graphics g = trailBG.getGraphics();

            System.gc();
            g.drawImage(Image.createImage("/trailBG.png"), 0, 0, Graphics.LEFT | Graphics.TOP);

            for (int x = 0; x < NUMTRAILICONS; x++) {
                int iconType = TRAIL[x][0];
                if (TRAIL[x][0] >= 30) iconType = 3;

                // Positions are percentages scaled by MAXX and MAXY, e.g. y 50% gives 50 * 165 /
                // 100 = 82 pixels down.
                g.drawImage(trailImages[iconType + 10], GLOBALXPOS + (TRAIL[x][1] * MAXX) / 100, (TRAIL[x][2] * MAXY) / 100, Graphics.LEFT | Graphics.TOP);

            }

            System.gc();

            byte[] prizeArray = getBytes(getClass().getResourceAsStream("/Prizes.bsi"));

            int prizeWidth = 40;
            int prizeHeight = 14;

            for (int x = 0; x < 5; x++) {

                // Five 40x14 prize rows, bright in [0] and dimmed in [1].
                byte[] prizeBytes = chopOutImage(prizeArray, 0, prizeHeight * x, prizeWidth, prizeHeight);
                STImages[x][0] = createPNG(prizeBytes);
                adjustBrightness(prizeBytes, -60);
                STImages[x][1] = createPNG(prizeBytes);

            }
            for (int x = 0; x < SUBTRAILSIZE; x++) {
                // loadTrailData stored y minus TRAILYSIZE, so adding TRAILYSIZE back gives the
                // file's y inside the trail image: a file y of 150 is stored as -27 and drawn at
                // 150.
                g.drawImage(STImages[x][1], GLOBALXPOS + (SUBTRAILDATA[x][0] * MAXX) / 100,
                        TRAILYSIZE + SUBTRAILDATA[x][1], Graphics.LEFT | Graphics.TOP);
            }

            image = null;
            System.gc();
        }
        catch (Exception e) {
            // A failing resource stops loading here and leaves the later images null.
            System.out.println(e.toString());
        }

        firstRun = false;
        System.out.println("Finished Loading Graphics");

    }

    public static Image createPNG(InputStream is) {
        // Reads a length-prefixed image resource and converts it.
        return createPNG(getBytes(is));
    }

    public static Image createPNG(byte input[]) {
        Image image = null;

        try {
            // Builds a palette PNG in memory from the image layout, then lets Image decode it;
            // width and height come from bytes 2-5.
            int width = ((input[2] & 0xFF) << 8) | (input[3] & 0xFF);
            int height = ((input[4] & 0xFF) << 8) | (input[5] & 0xFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);

            //Write header
            byte[] PNGHeader = {(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A}; //8 bytes
            dos.write(PNGHeader);

            //Write IHDR chunk
            dos.writeInt(13); //IHDR chunk size
            dos.write(new byte[]{(byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52}); //IHDR
            dos.writeInt(width); //4 bytes: Width
            dos.writeInt(height); //4 bytes: Height
            // Bit depth comes from bits 3-6 of byte 6 and colour type from its low three bits,
            // followed by zero compression, filter and interlace bytes.
            dos.write(new byte[]{(byte) ((input[6] >> 3) & 0x0F), (byte) (input[6] & 0x07), 0, 0, 0});

            // Chunk CRCs cover type plus data, so each is computed from where the chunk's type
            // begins to the end of the bytes written so far: 12 skips the 8-byte signature and the
            // 4-byte length.
            dos.writeInt(crc(out.toByteArray(), 12));

            int palpos = 7;
            int pix_start = 8;
            int i = pix_start;

            int headerEnd = 12;

            // 37 = 8 signature + 4 length + 4 type + 13 data + 4 CRC + the next chunk's 4-byte
            // length, so headerEnd points at the PLTE type field.
            headerEnd += 25;

            //Write PLTE chunk
            int palnum = input[palpos];
            if (palnum < 0) palnum += 256;
            // The palette chunk length is three bytes per entry, copied straight from byte 8 of
            // the input.
            dos.writeInt(palnum * 3);
            dos.write(new byte[]{(byte) 0x50, (byte) 0x4C, (byte) 0x54, (byte) 0x45}); //PLTE
            dos.write(input, pix_start, (palnum) * 3);

            dos.writeInt(crc(out.toByteArray(), headerEnd));

            // Advances past PLTE's type, data and CRC plus the next length: 12 + 3 * palnum.
            headerEnd += (12 + (palnum * 3));

            i += (palnum * 3);
            //Write transparency chunk
            if ((input[6] & 0x80) > 0) {
                dos.writeInt(1); //chunk size
                dos.write(new byte[]{(byte) 0x74, (byte) 0x52, (byte) 0x4E, (byte) 0x53}); //tRNS
                dos.writeByte(0);

                dos.writeInt(crc(out.toByteArray(), headerEnd));

                headerEnd += 13;
            }

            // IDAT holds an uncompressed zlib stream: a 2-byte header, a 1-byte stored-block
            // header, the 16-bit payload length and its complement low byte first, the rows each
            // preceded by a zero filter byte, and a 4-byte Adler-32. A 39x39 image needs 39 * 39 +
            // 39 = 1560 payload bytes; a stored block caps the payload at 65535.
            byte[] IDATdat = new byte[11 + (width * height + height)];

            IDATdat[0] = (byte) 0x78;
            IDATdat[1] = (byte) 0xda;
            IDATdat[2] = (byte) 0x01;
            IDATdat[3] = (byte) ((IDATdat.length - 11) & 0xFF);
            IDATdat[4] = (byte) (((IDATdat.length - 11) >> 8) & 0xFF);
            IDATdat[5] = (byte) ((~(IDATdat.length - 11)) & 0xFF);
            IDATdat[6] = (byte) ((~((IDATdat.length - 11) >> 8)) & 0xFF);

            for (int x = 0; x < height; x++) {
                // Row x's pixels start one byte after its filter byte at 7 + x * (width + 1),
                // which stays 0.
                System.arraycopy(input, i + x * width, IDATdat, 8 + x * (width + 1), width);
            }

            int s1 = 1;
            int s2 = 0;

            // Adler-32 over exactly the payload, from offset 7 to just before the checksum,
            // written big-endian.
            for (int n = 7; n < IDATdat.length - 4; ++n) {
                s1 = (s1 + (IDATdat[n] & 0xFF)) % 65521;
                s2 = (s2 + s1) % 65521;
            }
            int adler32 = (((s2) << 16) + (s1));
            IDATdat[IDATdat.length - 4] = (byte) ((adler32 >> 24) & 0xFF);
            IDATdat[IDATdat.length - 3] = (byte) ((adler32 >> 16) & 0xFF);
            IDATdat[IDATdat.length - 2] = (byte) ((adler32 >> 8) & 0xFF);
            IDATdat[IDATdat.length - 1] = (byte) ((adler32) & 0xFF);

            dos.writeInt(IDATdat.length); //IDAT chunk size
            dos.write(new byte[]{(byte) 0x49, (byte) 0x44, (byte) 0x41, (byte) 0x54}); //IDAT
            dos.write(IDATdat);

            dos.writeInt(crc(out.toByteArray(), headerEnd));

            //Write footer
            dos.write(new byte[]{0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82});

            byte[] PNGoutput = out.toByteArray();
            dos.close();
            // Image decodes the assembled PNG; an IOException while building it is swallowed and
            // null is returned.
            image = Image.createImage(PNGoutput, 0, PNGoutput.length);
        }
        catch (IOException e) {

        }
        return image;
    }

    private static int crc(byte[] byteValue, int start) {

        // Builds the standard reflected CRC-32 table on first use.
        if (crcTable == null) {
            crcTable = new long[256];
            for (int i = 0; i < 256; i++) {
                long c = i;
                for (int j = 0; j < 8; j++) {
                    if ((c & 1) == 1)
                        c = 0xedb88320L ^ (c >> 1);
                    else
                        c = c >> 1;
                }
                crcTable[i] = c;
            }
        }

        long crc = 0xffffffffL;
        // Runs from start to the end of the array; masking with 0xff makes the sign of each Java
        // byte irrelevant, and the final XOR and int cast give the 32-bit value that
        // DataOutputStream writes.
        for (int n = start; n < byteValue.length; n++)
            crc = crcTable[(int) ((crc ^ byteValue[n]) & 0xff)] ^ (crc >> 8);

        return (int) (crc ^ 0xffffffffL);
    }

    public static byte[] getBytes(InputStream is) {
        byte[] newData = null;

        try {
            DataInputStream sin = new DataInputStream(is);

            // Resources start with a 4-byte big-endian length, followed by that many image bytes.
            newData = new byte[sin.readInt()];

            sin.readFully(newData);
            sin.close();
        }
        catch (IOException e) {

        }
        // An IOException is swallowed; the caller gets null if the length could not be read,
        // otherwise the array as far as it was filled.
        return newData;
    }

    public static byte[] chopOutImage(byte[] data, int xstart, int ystart, int width, int height) {
        // Copies header and palette, rewrites the size to width by height, then copies the
        // rectangle row by row from the source, whose own width comes from bytes 2-3. For example,
        // ystart 78 in a 39-wide sheet starts reading pixel data at offset 78 * 39.
        int palsize = ((data[0] & 0xFF) << 8) | ((data[1] & 0xFF) + 2);
        byte[] output = new byte[palsize + (width * height)];

        System.arraycopy(data, 0, output, 0, palsize);

        output[2] = (byte) ((width >> 8) & 0xFF);
        output[3] = (byte) (width & 0xFF);
        output[4] = (byte) ((height >> 8) & 0xFF);
        output[5] = (byte) (height & 0xFF);

        int oldwidth = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                output[palsize + y * width + x] = data[palsize + (ystart + y) * oldwidth + xstart + x];
            }
        }

        return output;
    }

    /**
     * trail.data layout: an icon count byte; per icon, type, x% and y% bytes plus an int for types
     * 2, 4 and 6; then a panel-position count and a sub-trail count with their entries. The
     * constructor sized the arrays for 20 icons, 4 panel positions and 6 sub-trail entries. A
     * larger count throws into the catch, and the rest of the file is left unread.
     */
    public void loadTrailData() {

        try {

            DataInputStream trailIn = new DataInputStream(getClass().getResourceAsStream("/trail.data"));

            // Count first; each icon then has three unsigned bytes and, for some types, an int
            // amount.
            NUMTRAILICONS = trailIn.readUnsignedByte();
            int i = 0;
            for (i = 0; i < NUMTRAILICONS; i++) {
                for (int j = 0; j < 3; j++) {
                    TRAIL[i][j] = trailIn.readUnsignedByte();
                }
                if (TRAIL[i][0] == 6) {
                    TRAIL[i][3] = trailIn.readInt(); // Prize
                }
                if (TRAIL[i][0] == 4) {
                    TRAIL[i][3] = trailIn.readInt(); // Win
                }
                if (TRAIL[i][0] == 2) {
                    TRAIL[i][3] = trailIn.readInt(); // Nudges
                }
            }

            // The first icon becomes type 8 and the last type 7 whatever the file says.
            TRAIL[0][0] = 8;
            TRAIL[NUMTRAILICONS - 1][0] = 7;

            NUMPANELPOSITIONS = trailIn.readUnsignedByte();
            for (i = 0; i < NUMPANELPOSITIONS; i++) {
                // Each entry has four x,y int pairs and only the last is kept; y is made relative
                // to the main panel by subtracting TRAILYSIZE, e.g. 190 becomes 13.
                for (int j = 0; j < 4; j++) {
                    int xpos = trailIn.readInt();
                    int ypos = trailIn.readInt();
                    if (j == 3) {
                        PANELPOSITIONS[i][0] = xpos;
                        PANELPOSITIONS[i][1] = ypos - TRAILYSIZE;
                    }
                }
            }

            // Read as a signed byte; each entry again carries four pairs, the last kept the same
            // way, plus the prize amount.
            SUBTRAILSIZE = trailIn.readByte();
            for (i = 0; i < SUBTRAILSIZE; i++) {
                for (int j = 0; j < 4; j++) {
                    int xpos = trailIn.readInt();
                    int ypos = trailIn.readInt();
                    if ((j + 1) == 4) {
                        SUBTRAILDATA[i][0] = xpos;
                        SUBTRAILDATA[i][1] = ypos - TRAILYSIZE;
                    }
                }
                SUBTRAILDATA[i][2] = trailIn.readInt();
            }

            trailIn.close();
        }
        catch (Exception e) {
            System.out.println("\nError loading trail: " + e.toString());
        }
    }

    public void unloadGraphics() {

    }

    public void loadGame(byte[] record, Gauge gauge) {
        // Restores only the 15 ints saveGame writes, in the same order; DIENUMBER, hiLoPrize,
        // holds, TRAILMOVE and spin counters keep whatever values they had.
        FONTHEIGHT = BSCanvas.bsMenu.bsfClosestFont.getHeight();

        for (int x = 0; x < NUMREELS; x++) {
            // Reel buffers must be redrawn because REELPOSITION is about to change.
            redrawReel[x] = true;
        }

        resetFontPositions();

        System.gc();

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);

            CASH = dis.readInt();
            BANK = dis.readInt();

            REELPOSITION[0] = dis.readInt();
            REELPOSITION[1] = dis.readInt();
            REELPOSITION[2] = dis.readInt();

            REELYPOS[0] = dis.readInt();
            REELYPOS[1] = dis.readInt();
            REELYPOS[2] = dis.readInt();

            MACHINESTATE = dis.readInt();

            GLOBALXPOS = dis.readInt();
            GLOBALYPOS = dis.readInt();

            NUDGES = dis.readInt();

            SCROLLXPOS = dis.readInt();
            SCROLLYPOS = dis.readInt();

            TRAILPOSITION = dis.readInt();

            SUBTRAILPOS = dis.readInt();

            dis.close();

            // Reached only when every read succeeded.
            gauge.setValue(100);
        }
        catch (Exception e) {
            System.out.println("Error Loading level");
        }

        // run then sleeps briefly before its loop instead of waiting for a key.
        KeyPressed = true;
        PreThread = BSG_PRETHREAD_TIMEDPAUSE;
    }

    public void nextLevel(Gauge gauge) {

    }

    public byte[] saveGame(Gauge gauge) {
        byte[] myReturnData = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Writes 15 ints in the order loadGame reads them back, so changing one side means
            // changing the other.
            dos.writeInt(CASH);
            dos.writeInt(BANK);

            // save the required data to output stream
            dos.writeInt(REELPOSITION[0]);
            dos.writeInt(REELPOSITION[1]);
            dos.writeInt(REELPOSITION[2]);
            dos.writeInt(REELYPOS[0]);
            dos.writeInt(REELYPOS[1]);
            dos.writeInt(REELYPOS[2]);

            dos.writeInt(MACHINESTATE);

            dos.writeInt(GLOBALXPOS);
            dos.writeInt(GLOBALYPOS);

            dos.writeInt(NUDGES);

            dos.writeInt(SCROLLXPOS);
            dos.writeInt(SCROLLYPOS);

            dos.writeInt(TRAILPOSITION);

            dos.writeInt(SUBTRAILPOS);

            gauge.setValue(80);

            myReturnData = baos.toByteArray();

        }
        catch (Exception e) {
            System.out.println("Error Creating Save Data");
        }
        // null if writing failed.
        return myReturnData;
    }

    public void startGame(int levelnumber, Gauge gauge) {
        //LEVELNUMBER isn't applicable to us

        setLights(true);

        FONTHEIGHT = BSCanvas.bsMenu.bsfClosestFont.getHeight();

        for (int x = 0; x < NUMREELS; x++) {
            redrawReel[x] = true;
        }

        SUBTRAILPOS = 0;
        TRAILPOSITION = 0;

        KeyPressed = true;
        // Cash and bank both start at 60 hundredths.
        CASH = 60;
        BANK = CASH;

        hiLoPrize = 0;
        NUDGES = 0;
        DISPLAYTIMER = 0;
        FLASHSCROLL = 0;
        DIENUMBER = getRandom(6) + 1;
        GAMEOVER = false;

        TRAILMOVE = 0;
        GLOBALXPOS = 0;
        // Centres the panel horizontally on wider screens, e.g. a 240-wide screen gives (240 -
        // 176) / 2 = 32, and puts it on the bottom edge at 320 - 133 = 187.
        if (MAINWIDTH < SCREENWIDTH) {
            GLOBALXPOS = (SCREENWIDTH - MAINWIDTH) / 2;
        }
        GLOBALYPOS = SCREENHEIGHT - MAINHEIGHT;
        if (MAINHEIGHT > SCREENHEIGHT) {
            GLOBALYPOS = 0;
        }

        // The scroll target equals the position, so nothing scrolls at start.
        SCROLLXPOS = GLOBALXPOS;
        SCROLLYPOS = GLOBALYPOS;
        MACHINESTATE = 1;
        hiLight = false;
        loLight = false;
        resetFontPositions();

        startLight = false;

        for (int x = 0; x < NUMREELS; x++) {
            holdLight[x] = false;
            holdHeld[x] = false;
        }

        for (int x = 0; x < NUMREELS; x++) {
            // Reels at rest sit one symbol up, so the 117-pixel window shows rows REELPOSITION +
            // 1, REELPOSITION and REELPOSITION - 1 top to bottom, with the payline in the middle.
            REELYPOS[x] = -SYMBOLHEIGHT;
        }
        for (int x = 0; x < NUMREELS; x++) {
            REELPOSITION[x] = 0;
        }

        PreThread = BSG_PRETHREAD_TIMEDPAUSE;

        gauge.setValue(100);
    }

    public void setupLayout() {
        // Fixed sizes for one screen layout: a 176x133 panel, a 177-pixel trail area and a
        // 31-pixel message bar.
        MAINHEIGHT = 133;
        PANELBWIDTH = 42;
        MAINWIDTH = 176;
        TRAILYSIZE = 177;
        EXTRAX = 0;
        REELGAP1 = 4;
        DOUBLESCROLL = true;
        SCROLLWIDTH = 31;

        // Icons are placed by percentage within these maxima, 165 and 160, so a 100% icon still
        // fits: 160 + 16 = 176.
        MAXY = TRAILYSIZE - TRAILICONHEIGHT;
        MAXX = MAINWIDTH - TRAILICONWIDTH;

        SPACE = (MAINWIDTH - (EXTRAX + PANELBWIDTH + (NUMREELS * REELWIDTH)));
        GAPSIZE = SPACE / (NUMREELS + 1);

        scrollWait = false;
    }

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        KeyPressed = true;

        int action = getGameAction(keyCode);

        // Each direction press also raises SCROLLSPEED by one until the key is released; keypad
        // digits mirror the game actions.
        if (action == LEFT || keyCode == '4') {
            KeysPressed[BSG_KEY_LEFT] = true;
            SCROLLSPEED++;
        }
        else if (action == RIGHT || keyCode == '6') {
            KeysPressed[BSG_KEY_RIGHT] = true;
            SCROLLSPEED++;
        }
        else if (action == UP || keyCode == '2') {
            KeysPressed[BSG_KEY_UP] = true;
            SCROLLSPEED++;
        }
        else if (action == DOWN || keyCode == '8') {
            KeysPressed[BSG_KEY_DOWN] = true;
            SCROLLSPEED++;
        }
        else if (action == FIRE || keyCode == '5') {
            KeysPressed[BSG_KEY_FIRE] = true;
        }

        else if (keyCode == '1') {
            KeysPressed[BSG_KEY_UPLEFT] = true;
        }
        else if (keyCode == '3') {
            KeysPressed[BSG_KEY_UPRIGHT] = true;
        }
        else if (keyCode == '7') {
            KeysPressed[BSG_KEY_DOWNLEFT] = true;
        }
        else if (keyCode == '9') {
            KeysPressed[BSG_KEY_DOWNRIGHT] = true;
        }

        else if (keyCode == '0') {
            KeysPressed[BSG_KEY_ZERO] = true;
        }
        else if (keyCode == '*') {
            KeysPressed[BSG_KEY_STAR] = true;
        }
        else if (keyCode == '#') {
            KeysPressed[BSG_KEY_HASH] = true;
        }

        // Every key is fed to the cheat matcher, and gameRunExecution consumes the result.
        cheat = getCheat(keyCode);
    }

    protected void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);

        // Releases clear only the flags listed here and reset SCROLLSPEED; keys 1, 3 and 9 stay
        // set until clearKeyPressed runs after game logic acts on them.
        if (action == LEFT || keyCode == '4') {
            KeysPressed[BSG_KEY_LEFT] = false;
            SCROLLSPEED = SCREENWIDTH / 10;
        }
        else if (action == RIGHT || keyCode == '6') {
            KeysPressed[BSG_KEY_RIGHT] = false;
            SCROLLSPEED = SCREENWIDTH / 10;
        }
        else if (action == UP || keyCode == '2') {
            KeysPressed[BSG_KEY_UP] = false;
            SCROLLSPEED = SCREENWIDTH / 10;
        }
        else if (action == DOWN || keyCode == '8') {
            KeysPressed[BSG_KEY_DOWN] = false;
            SCROLLSPEED = SCREENWIDTH / 10;
        }
        else if (action == FIRE || keyCode == '5') {
            KeysPressed[BSG_KEY_FIRE] = false;
        }

        else if (keyCode == '7') {
            KeysPressed[BSG_KEY_DOWNLEFT] = false;
        }
        else if (keyCode == '0') {
            KeysPressed[BSG_KEY_ZERO] = false;
        }
        else if (keyCode == '*') {
            KeysPressed[BSG_KEY_STAR] = false;
        }
        else if (keyCode == '#') {
            KeysPressed[BSG_KEY_HASH] = false;
        }
    }

    public void resetFontPositions() {

        int TEXTA_YPOS = 2;

        // Targets equal positions, so scrollFont leaves the text where it is. Line A sits 3 pixels
        // down and line B at 31 / 2 + 2 = 17.
        FONTPOSITIONS[0][0] = (SCREENWIDTH / 2) - GLOBALXPOS;
        FONTPOSITIONS[0][1] = TEXTA_YPOS + 1;
        FONTPOSITIONS[0][2] = FONTPOSITIONS[0][0];
        FONTPOSITIONS[0][3] = FONTPOSITIONS[0][1];

        FONTPOSITIONS[1][0] = (SCREENWIDTH / 2) - GLOBALXPOS;
        FONTPOSITIONS[1][1] = (SCROLLWIDTH / 2) + TEXTA_YPOS;
        FONTPOSITIONS[1][2] = FONTPOSITIONS[1][0];
        FONTPOSITIONS[1][3] = FONTPOSITIONS[1][1];

    }

    private void paintTrail(Graphics g) {
        // Icons before the current one are drawn bright, e.g. at TRAILPOSITION 4 indexes 0 to 2;
        // index 3 alternates bright and dim with FLASHSYNC.
        int currentPos = TRAILPOSITION - 2;

        if (currentPos >= 0) {
            for (int x = 0; x <= currentPos; x++) {
                int iconType = TRAIL[x][0];
                if (TRAIL[x][0] >= 30) iconType = 3;

                // y is measured from the trail area's top, GLOBALYPOS - TRAILYSIZE.
                g.drawImage(trailImages[iconType], GLOBALXPOS + (TRAIL[x][1] * MAXX) / 100, GLOBALYPOS - TRAILYSIZE + (TRAIL[x][2] * MAXY) / 100, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (TRAILPOSITION > 0) {
            int iconType = TRAIL[TRAILPOSITION - 1][0];
            if (TRAIL[TRAILPOSITION - 1][0] >= 30) iconType = 3;

            if (FLASHSYNC == true) {
                g.drawImage(trailImages[iconType], GLOBALXPOS + (TRAIL[TRAILPOSITION - 1][1] * MAXX) / 100, GLOBALYPOS - TRAILYSIZE + (TRAIL[TRAILPOSITION - 1][2] * MAXY) / 100, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(trailImages[iconType + 10], GLOBALXPOS + (TRAIL[TRAILPOSITION - 1][1] * MAXX) / 100, GLOBALYPOS - TRAILYSIZE + (TRAIL[TRAILPOSITION - 1][2] * MAXY) / 100, Graphics.LEFT | Graphics.TOP);
            }

        }

        // Lit sub-trail prizes are drawn bright over trailBG's dimmed copies.
        for (int x = 0; x < SUBTRAILPOS; x++) {
            g.drawImage(STImages[x][0], GLOBALXPOS + (SUBTRAILDATA[x][0] * MAXX) / 100, GLOBALYPOS + SUBTRAILDATA[x][1], Graphics.LEFT | Graphics.TOP);
        }

    }

    public void computeRange(String message, int length, int lineNumber) {

        // The swing range is how far the text is wider than the bar, split evenly either side of
        // centre: 180 pixels in a 140-pixel bar gives range 40 and limits -20 to 20.
        int amountToChange = bsfStringWidth(message);

        if (amountToChange - length > 0) {
            // wider than the visible bar, so it has to swing from side to side
            lineRange[lineNumber] = amountToChange - length;

        } else {
            lineRange[lineNumber] = 0;
            // Text that fits is centred and never moves; moveText then only flips direction on
            // each call.
            XLine[lineNumber] = 0;
        }

        lineLimitLeft[lineNumber] = (-lineRange[lineNumber]) / 2;
        lineLimitRight[lineNumber] = (lineRange[lineNumber]) / 2;

    }

    public void moveText(int lineNumber) {
        int amount = 0;
        // Steps changeAmount pixels per call toward the current limit; at or past it, that call
        // only reverses direction. With a limit of 18 from 0 the text reaches 20, so it can pass a
        // limit by less than changeAmount.
        if (lineLeft[lineNumber] == true) {
            if (XLine[lineNumber] > lineLimitLeft[lineNumber]) {
                amount = -(changeAmount);

            } else {
                // We hit the limit
                lineLeft[lineNumber] = !lineLeft[lineNumber];
            }
        } else {
            // We are heading right

            if (XLine[lineNumber] < lineLimitRight[lineNumber]) {
                // we haven't hit the limit
                amount = changeAmount;

            } else {
                // We hit the limit
                lineLeft[lineNumber] = !lineLeft[lineNumber];
            }
        }
        XLine[lineNumber] += amount;

    }

    /**
     * Per-line state for the swinging text, indexed 0 TEXTA, 1 TEXTB, 2 the cash line and 3 the
     * bank line.
     */
    public int[] XLine = new int[4];
    public boolean[] lineLeft = new boolean[4];
    int[] lineRange = new int[4];
    int[] lineLimitLeft = new int[4];
    int[] lineLimitRight = new int[4];

    /**
     * Last text measured for each line, so computeRange runs only when a line changes.
     */
    String lastTextA = "";
    String lastTextB = "";
    public int changeAmount = 4; // amount to decrease the X Y value

    String cash = "";
    String bank = "";

    public void fixScrolling() {

        // Bar width is the overlay minus 4 pixels each side, matching paintMessageBar's clip.
        int amount = reelOverlay.getWidth() - 8;
        if (lastTextA.equals(TEXTA) == false) {
            // Then the text has changed, work out where the words should be etc
            computeRange(TEXTA, amount, 0);
            lastTextA = TEXTA;
        }
        if (lastTextB.equals(TEXTB) == false) {
            computeRange(TEXTB, amount, 1);
            lastTextB = TEXTB;
        }
        // The cash and bank lines are rebuilt on each call to detect a change in the amount or
        // text.
        if (cash.equals(langT[8] + moneyToString(CASH)) == false) {
            computeRange(langT[8] + moneyToString(CASH), amount, 2);
            cash = langT[8] + moneyToString(CASH);
        }
        if (bank.equals(langT[9] + moneyToString(BANK)) == false) {
            computeRange(langT[9] + moneyToString(BANK), amount, 3);
            bank = langT[9] + moneyToString(BANK);
        }
    }

    private void paintMessageBar(Graphics g) {

        // Clips to the bar's inner width so swinging text is cut at its edges; the clip is reset
        // at the end.
        g.setClip((getWidth() - reelOverlay.getWidth()) / 2 + 4, 0, reelOverlay.getWidth() - 8, getHeight());

        String fontMessage = "";

        // States 7 to 9 alternate between the messages and the cash and bank lines by FLASHSCROLL.
        if (MACHINESTATE == 7 ||
                MACHINESTATE == 8 ||
                MACHINESTATE == 9) {

            if (DOUBLESCROLL == true) {
                // FLASHSCROLL 0 to 8 shows the messages; 9 to 18 shows the money.
                if (FLASHSCROLL < (FLASHSCROLLMAX / 2)) {

                    moveText(0);
                    moveText(1);

                    fontMessage = TEXTA;
                    g.setColor(SCROLLACOLOUR);
                    bsfDrawString(g, fontMessage, BSCanvas.bsMenu.bsfImages,
                            (getWidth() / 2) + XLine[0], GLOBALYPOS + (FONTPOSITIONS[0][1]), Graphics.TOP | Graphics.HCENTER);

                    fontMessage = TEXTB;
                    g.setColor(SCROLLBCOLOUR);
                    bsfDrawString(g, fontMessage, BSCanvas.bsMenu.bsfImages,
                            (getWidth() / 2) + XLine[1], GLOBALYPOS + (FONTPOSITIONS[1][1]), Graphics.TOP | Graphics.HCENTER);
                } else {

                    moveText(2);
                    moveText(3);

                    fontMessage = langT[8] + moneyToString(CASH);

                    g.setColor(SCROLLACOLOUR);
                    bsfDrawString(g, fontMessage, BSCanvas.bsMenu.bsfImages,
                            (getWidth() / 2) + XLine[2], GLOBALYPOS + (FONTPOSITIONS[0][1]), Graphics.TOP | Graphics.HCENTER);

                    fontMessage = langT[9] + moneyToString(BANK);

                    g.setColor(SCROLLBCOLOUR);
                    bsfDrawString(g, fontMessage, BSCanvas.bsMenu.bsfImages,
                            (getWidth() / 2) + XLine[3], GLOBALYPOS + (FONTPOSITIONS[1][1]), Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            //Break out conditions

            if (MACHINESTATE == 3 ||
                    MACHINESTATE == 5 ||
                    MACHINESTATE == 11 ||
                    MACHINESTATE == 12 ||
                    MACHINESTATE == 13 ||
                    MACHINESTATE == 14 ||
                    MACHINESTATE == 15 ||
                    MACHINESTATE == 17 ||
                    MACHINESTATE == 19 ||
                    MACHINESTATE == 20 ||
                    MACHINESTATE >= 30 ||
                    MACHINESTATE == -5 ||
                    MACHINESTATE == 21) {

                // Message states show TEXTA and TEXTB.
                if (DOUBLESCROLL == true) {

                    moveText(0);
                    moveText(1);

                    fontMessage = TEXTA;
                    g.setColor(SCROLLACOLOUR);
                    bsfDrawString(g, fontMessage, BSCanvas.bsMenu.bsfImages,
                            (getWidth() / 2) + XLine[0], GLOBALYPOS + (FONTPOSITIONS[0][1]), Graphics.TOP | Graphics.HCENTER);

                    fontMessage = TEXTB;
                    g.setColor(SCROLLBCOLOUR);
                    bsfDrawString(g, fontMessage, BSCanvas.bsMenu.bsfImages,
                            (getWidth() / 2) + XLine[1], GLOBALYPOS + (FONTPOSITIONS[1][1]), Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                if (MACHINESTATE == 6 ||
                        MACHINESTATE == 26 ||
                        MACHINESTATE == 27) {
                    // Nudge states rebuild the lines on every paint, appending one digit per
                    // remaining nudge: with 3 left TEXTB ends in 1, 2, 3 (converted for the font).
                    // fixScrolling is rerun as the line grows so its swing range fits.
                    TEXTA = langT[10];

                    TEXTB = langT[11];

                    int place = 1;
                    while (place <= NUDGES) {
                        TEXTB += bsfStringConvertor("" + place, BSCanvas.bsMenu.bsfConversionStrings);

                        fixScrolling(); // Need to update the scrolls if the size has changed

                        place++;
                    }

                    if (DOUBLESCROLL == true) {

                        moveText(0);
                        moveText(1);

                        fontMessage = TEXTA;
                        g.setColor(SCROLLACOLOUR);
                        bsfDrawString(g, fontMessage, BSCanvas.bsMenu.bsfImages,
                                (getWidth() / 2) + XLine[0], GLOBALYPOS + (FONTPOSITIONS[0][1]), Graphics.TOP | Graphics.HCENTER);

                        fontMessage = TEXTB;
                        g.setColor(SCROLLBCOLOUR);
                        bsfDrawString(g, fontMessage, BSCanvas.bsMenu.bsfImages,
                                (getWidth() / 2) + XLine[1], GLOBALYPOS + (FONTPOSITIONS[1][1]), Graphics.TOP | Graphics.HCENTER);
                    }


                } else {
                    // write out the current situation

                    if (MACHINESTATE != 7 &&
                            MACHINESTATE != 8 &&
                            MACHINESTATE != 9) {

                        // Any other state shows the cash and bank lines.
                        g.setColor(SCROLLACOLOUR);

                        if (DOUBLESCROLL == true) {

                            moveText(2);
                            moveText(3);

                            fontMessage = langT[8] + moneyToString(CASH);

                            g.setColor(SCROLLACOLOUR);
                            bsfDrawString(g, fontMessage, BSCanvas.bsMenu.bsfImages,
                                    (getWidth() / 2) + XLine[2], GLOBALYPOS + (FONTPOSITIONS[0][1]), Graphics.TOP | Graphics.HCENTER);

                            fontMessage = langT[9] + moneyToString(BANK);

                            g.setColor(SCROLLBCOLOUR);
                            bsfDrawString(g, fontMessage, BSCanvas.bsMenu.bsfImages,
                                    (getWidth() / 2) + XLine[3], GLOBALYPOS + (FONTPOSITIONS[1][1]), Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                }

            }
        }

        g.setClip(0, 0, getWidth(), getHeight());

    }

    private void paintPanelB(Graphics g) {

        // During the roll (-6) both dice show rolling frames. animdieframe rises twice per paint,
        // so the two dice show different frames, and machineExecutionAlways ends the roll once it
        // passes 40, about 21 paints.
        if (MACHINESTATE == -6) {
            g.drawImage(otherImages[26 + (animdieframe % 3)], (GLOBALXPOS) + (PANELPOSITIONS[3][0] * MAXX) / 100,
                    (GLOBALYPOS) + PANELPOSITIONS[3][1], Graphics.LEFT | Graphics.TOP);
            animdieframe++;
        } else {
            g.drawImage(otherImages[DIENUMBER + 10], (GLOBALXPOS) + (PANELPOSITIONS[3][0] * MAXX) / 100,
                    (GLOBALYPOS) + PANELPOSITIONS[3][1], Graphics.LEFT | Graphics.TOP);
        }
        // Hi lamp is bright while higher is offered, and the lo lamp likewise for lower.
        if (hiLight == true) {
            g.drawImage(otherImages[17], (GLOBALXPOS) + (PANELPOSITIONS[0][0] * MAXX) / 100,
                    (GLOBALYPOS) + PANELPOSITIONS[0][1], Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(otherImages[18], (GLOBALXPOS) + (PANELPOSITIONS[0][0] * MAXX) / 100,
                    (GLOBALYPOS) + PANELPOSITIONS[0][1], Graphics.LEFT | Graphics.TOP);
        }

        if (MACHINESTATE == -6) {
            g.drawImage(otherImages[26 + (animdieframe % 3)], (GLOBALXPOS) + (PANELPOSITIONS[1][0] * MAXX) / 100,
                    (GLOBALYPOS) + PANELPOSITIONS[1][1], Graphics.LEFT | Graphics.TOP);
            animdieframe++;
        } else {
            g.drawImage(otherImages[DIENUMBER + 10], (GLOBALXPOS) + (PANELPOSITIONS[1][0] * MAXX) / 100,
                    (GLOBALYPOS) + PANELPOSITIONS[1][1], Graphics.LEFT | Graphics.TOP);
        }

        if (loLight == false) {
            g.drawImage(otherImages[20], (GLOBALXPOS) + (PANELPOSITIONS[2][0] * MAXX) / 100,
                    (GLOBALYPOS) + PANELPOSITIONS[2][1], Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(otherImages[19], (GLOBALXPOS) + (PANELPOSITIONS[2][0] * MAXX) / 100,
                    (GLOBALYPOS) + PANELPOSITIONS[2][1], Graphics.LEFT | Graphics.TOP);
        }

        // Green frame around the rolling die at slot 3.
        if (MACHINESTATE == -6) {
            g.setColor(0x00FF00);
            g.drawRect((GLOBALXPOS) + (PANELPOSITIONS[3][0] * MAXX) / 100 - 1,
                    (GLOBALYPOS) + PANELPOSITIONS[3][1] - 1, otherImages[11].getWidth() + 1,
                    otherImages[11].getHeight() + 1);
        }

        //BIG_A
        if (MACHINESTATE == 1 ||
                MACHINESTATE == 8 ||
                MACHINESTATE == 9 ||
                MACHINESTATE == 10 ||
                MACHINESTATE == 5 ||
                MACHINESTATE == -5) {
            // Start flashes in the states that await a spin or choice; in the hold and trail-end
            // states (5, -5) cancel flashes under it.
            if (FLASHSYNC == true) {
                g.drawImage(otherImages[4], (GLOBALXPOS) + ((MAINWIDTH - EXTRAX) - otherImages[4].getWidth()),
                        (GLOBALYPOS) + SCROLLWIDTH, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(otherImages[5], (GLOBALXPOS) + ((MAINWIDTH - EXTRAX) - otherImages[5].getWidth()),
                        (GLOBALYPOS) + SCROLLWIDTH, Graphics.LEFT | Graphics.TOP);
            }
        }

        //BIG_B
        if (MACHINESTATE == 5 ||
                MACHINESTATE == -5) {
            if (FLASHSYNC == true) {
                g.drawImage(otherImages[6], (GLOBALXPOS) + ((MAINWIDTH - EXTRAX) - otherImages[6].getWidth()),
                        (GLOBALYPOS) + SCROLLWIDTH + otherImages[4].getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(otherImages[7], (GLOBALXPOS) + ((MAINWIDTH - EXTRAX) - otherImages[7].getWidth()),
                        (GLOBALYPOS) + SCROLLWIDTH + otherImages[4].getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // Start is shown dim while reels turn or results are shown.
        if (MACHINESTATE == 2 ||
                MACHINESTATE == 3 ||
                MACHINESTATE == 17 ||
                MACHINESTATE == 12) {
            g.drawImage(otherImages[5], GLOBALXPOS + ((MAINWIDTH - EXTRAX) - otherImages[5].getWidth()),
                    GLOBALYPOS + SCROLLWIDTH, Graphics.LEFT | Graphics.TOP);
        }

        //Flashing

        if (MACHINESTATE != 7 &&
                MACHINESTATE != 8 &&
                MACHINESTATE != 9 &&
                MACHINESTATE != 5 &&
                MACHINESTATE != -5) {
            //BIG_C
            if (cancelLight == true) {
                // Cancel follows cancelLight, which this method toggles on each paint in state 10
                // so that it flashes.
                g.drawImage(otherImages[6], (GLOBALXPOS) + ((MAINWIDTH - EXTRAX) - otherImages[6].getWidth()),
                        (GLOBALYPOS) + SCROLLWIDTH + otherImages[4].getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(otherImages[7], (GLOBALXPOS) + ((MAINWIDTH - EXTRAX) - otherImages[7].getWidth()),
                        (GLOBALYPOS) + SCROLLWIDTH + otherImages[4].getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            }

            if (MACHINESTATE == 10) {
                if (cancelLight == true) {
                    cancelLight = false;
                } else {
                    cancelLight = true;
                }
            }
        }

        if (MACHINESTATE == 6 || MACHINESTATE == 26 || MACHINESTATE == 27) {
            g.drawImage(otherImages[5], (GLOBALXPOS) + ((MAINWIDTH - EXTRAX) - otherImages[5].getWidth()),
                    (GLOBALYPOS) + SCROLLWIDTH, Graphics.LEFT | Graphics.TOP);
        }

        if (MACHINESTATE == 7 || MACHINESTATE == 8 || MACHINESTATE == 9) {
            if (MACHINESTATE == 7) {

                g.drawImage(otherImages[5], (GLOBALXPOS) + ((MAINWIDTH - EXTRAX) - otherImages[5].getWidth()),
                        (GLOBALYPOS) + SCROLLWIDTH, Graphics.LEFT | Graphics.TOP);
            }

            // Collect flashes in the bank-transfer states, drawn where cancel would sit.
            if (FLASHSYNC == true) {
                g.drawImage(otherImages[8], (GLOBALXPOS) + ((MAINWIDTH - EXTRAX) - otherImages[6].getWidth()),
                        (GLOBALYPOS) + SCROLLWIDTH + otherImages[4].getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(otherImages[9], (GLOBALXPOS) + ((MAINWIDTH - EXTRAX) - otherImages[7].getWidth()),
                        (GLOBALYPOS) + SCROLLWIDTH + otherImages[4].getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // startLight toggles on each paint in states 1 and 8.
        if (MACHINESTATE == 1 || MACHINESTATE == 8) {
            if (startLight == true) {
                startLight = false;
            } else {
                startLight = true;
            }
        }

    }

    private synchronized void paintMachine(Graphics g) {
        g.setColor(0x000000);

        g.fillRect(0, 0, getWidth(), getHeight());

        if (GAMEOVER == false) {

            // Recomputed each frame from the current layout.
            SPACE = (MAINWIDTH - (EXTRAX + PANELBWIDTH + (NUMREELS * REELWIDTH)));
            GAPSIZE = SPACE / (NUMREELS + 1);

            for (int reel = 1; reel <= NUMREELS; reel++) {
                if (redrawReel[reel - 1] == true) {
                    Graphics reelg = reelImage[reel - 1].getGraphics();
                    // Rebuilds a flagged reel strip bottom-up: entry REELPOSITION - 1 at y 117,
                    // REELPOSITION at 78, up to REELPOSITION + 2 at 0, wrapping through
                    // getReelContent.
                    for (int a = 0; a < 4; a++) {
                        int entry = getReelContent(REELPOSITION[reel - 1] + (a - 1));

                        if (REELCONTENTS[reel - 1][entry] < 50) {
                            reelg.drawImage(symbolImages[REELCONTENTS[reel - 1][entry]],
                                    0, (3 - a) * SYMBOLHEIGHT,
                                    Graphics.LEFT | Graphics.TOP);
                        } else {

                            reelg.drawImage(
                                    symbolImages[
                                            REELCONTENTS[reel - 1][entry] - 50],
                                    0, (3 - a) * SYMBOLHEIGHT,
                                    Graphics.LEFT | Graphics.TOP);

                            // Marked entries (50 and up) get the trail marker overlaid in the
                            // symbol's lower-right third.
                            reelg.drawImage(otherImages[1],
                                    (REELWIDTH * 2) / 3, ((3 - a) * SYMBOLHEIGHT) + (SYMBOLHEIGHT * 2) / 3,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                    }
                    redrawReel[reel - 1] = false;
                }
            }

            int remainingSpace = REELGAP1;
            // Reels normally sit REELGAP1 (4) pixels below the bar; if bar, reels and buttons
            // overflow the panel, they shift up by half the overflow, e.g. -35 / 2 = -17.
            if ((MAINHEIGHT - (SCROLLWIDTH + REELHEIGHT + otherImages[3].getHeight())) < 0) {
                remainingSpace =
                        (MAINHEIGHT - (SCROLLWIDTH + REELHEIGHT + otherImages[3].getHeight())) / 2;
            }

            for (int x = 0; x < NUMREELS; x++) {
                // Reel x is drawn after x + 1 gaps of GAPSIZE and x reels of 39 pixels, offset by
                // REELYPOS while turning, with shading at the top and bottom of its window.
                g.drawImage(reelImage[x], GLOBALXPOS + ((x + 1) * GAPSIZE) + (x * REELWIDTH),
                        GLOBALYPOS + SCROLLWIDTH + REELYPOS[x] + remainingSpace,
                        Graphics.LEFT | Graphics.TOP);

                //Shading

                g.drawImage(otherImages[21], GLOBALXPOS + ((x + 1) * GAPSIZE) + (x * REELWIDTH)
                        , GLOBALYPOS + SCROLLWIDTH + SHADEGAP,
                        Graphics.LEFT | Graphics.TOP);

                g.drawImage(otherImages[21], GLOBALXPOS + ((x + 1) * GAPSIZE) + (x * REELWIDTH)
                        , GLOBALYPOS + MAINHEIGHT - (otherImages[3].getHeight() + SHADEGAP + otherImages[21].getHeight()),
                        Graphics.LEFT | Graphics.TOP);
            }

            // The overlay goes over the reels, then the trail area is drawn above the panel.
            g.drawImage(reelOverlay, GLOBALXPOS, GLOBALYPOS, Graphics.LEFT | Graphics.TOP);

            g.drawImage(trailBG, GLOBALXPOS, GLOBALYPOS - TRAILYSIZE, Graphics.LEFT | Graphics.TOP);

            if (TRAILPOSITION > 0) {
                paintTrail(g);
            }

            // Buttons sit along the panel's bottom edge.
            HOLDVPOS = GLOBALYPOS + MAINHEIGHT - otherImages[3].getHeight();

            // Hi-lo keys flash under the first and third reels.
            if (MACHINESTATE == 10) {

                if (FLASHSYNC == true) {
                    g.drawImage(otherImages[22], GLOBALXPOS + (1 * GAPSIZE) + (0 * REELWIDTH),
                            HOLDVPOS, Graphics.LEFT | Graphics.TOP);

                    g.drawImage(otherImages[24], GLOBALXPOS + (3 * GAPSIZE) + (2 * REELWIDTH),
                            HOLDVPOS, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(otherImages[23], GLOBALXPOS + (1 * GAPSIZE) + (0 * REELWIDTH),
                            HOLDVPOS, Graphics.LEFT | Graphics.TOP);

                    g.drawImage(otherImages[25], GLOBALXPOS + (3 * GAPSIZE) + (2 * REELWIDTH),
                            HOLDVPOS, Graphics.LEFT | Graphics.TOP);
                }
            }

            // A bright hold button is drawn while holdLight is false, then unheld reels' lights
            // flip, so unheld buttons flash and held ones, whose light stays false, stay lit.
            if (MACHINESTATE == 5) {

                //HOLD
                for (int reel = 0; reel < NUMREELS; reel++) {
                    if (holdLight[reel] == false) {
                        g.drawImage(otherImages[2], GLOBALXPOS + ((reel + 1) * GAPSIZE) + (reel * REELWIDTH),
                                HOLDVPOS, Graphics.LEFT | Graphics.TOP);
                    }
                }

                for (int reel = 0; reel < NUMREELS; reel++) {

                    if (holdHeld[reel] == false) {
                        if (holdLight[reel] == true) {
                            holdLight[reel] = false;
                        } else {
                            holdLight[reel] = true;
                        }
                    }
                }


            } else {
                // While spinning, held reels keep a lit hold button.
                if (MACHINESTATE == 2) {
                    for (int reel = 0; reel < NUMREELS; reel++) {
                        if (holdHeld[reel] == true) {

                            g.drawImage(otherImages[2], GLOBALXPOS + ((reel + 1) * GAPSIZE) +
                                            (reel * REELWIDTH),
                                    HOLDVPOS, Graphics.LEFT | Graphics.TOP);

                        }
                    }
                }
            }

            // Nudge buttons flash under all reels in the nudge states.
            if (MACHINESTATE == 6 ||
                    MACHINESTATE == 26 ||
                    MACHINESTATE == 27) {
                for (int reel = 1; reel <= NUMREELS; reel++) {

                    if (FLASHSYNC == true) {
                        g.drawImage(otherImages[0],
                                GLOBALXPOS + ((reel) * GAPSIZE) +
                                        ((reel - 1) * REELWIDTH),
                                HOLDVPOS,
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(otherImages[10],
                                GLOBALXPOS + ((reel) * GAPSIZE) +
                                        ((reel - 1) * REELWIDTH),
                                HOLDVPOS,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

            fixScrolling();

            paintMessageBar(g);


            paintPanelB(g);

            // The flash phase and the money/message cycle advance once per painted frame, so
            // flashing speed follows the paint rate.
            if (FLASHSYNC == true) {
                FLASHSYNC = false;
            } else {
                FLASHSYNC = true;
            }

            // FLASHSCROLL takes 19 values, 0 to 18.
            FLASHSCROLL++;

            if (FLASHSCROLL > FLASHSCROLLMAX) {
                FLASHSCROLL = 0;
            }

            // Side and top borders frame the panel and the trail area.
            g.drawImage(LHS, (GLOBALXPOS) - LHS.getWidth(), (GLOBALYPOS) - TRAILYSIZE,
                    Graphics.LEFT | Graphics.TOP);

            g.drawImage(RHS, MAINWIDTH + (GLOBALXPOS), (GLOBALYPOS) - TRAILYSIZE,
                    Graphics.LEFT | Graphics.TOP);

            g.drawImage(TOP, 0, GLOBALYPOS - TRAILYSIZE - TOP.getHeight() + 1,
                    Graphics.LEFT | Graphics.TOP);

            // The options image stays put for 90 paints, then slides off its edge 2 pixels per
            // paint.
            if (KEY_OPTIONS == BSG_OPTIONS_LAYOUT_RIGHT) {
                g.drawImage(optionsImage, optionsX, SCREENHEIGHT - optionsImage.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
                optionTimer++;
                if (optionTimer > 90) {
                    optionsX += 2;
                }
            }

            if (KEY_OPTIONS == BSG_OPTIONS_LAYOUT_LEFT) {
                g.drawImage(optionsImage, optionsX, SCREENHEIGHT - optionsImage.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
                optionTimer++;
                if (optionTimer > 90) {
                    optionsX -= 2;
                }
            }

            if (paused == true) {
                g.setColor(0x000000);

                g.fillRect((SCREENWIDTH / 2) - SCREENWIDTH / 3, (SCREENHEIGHT / 2) - FONTHEIGHT, ((SCREENWIDTH / 3) + (SCREENWIDTH / 3)), FONTHEIGHT * 2);

                g.setColor(0x000000);
                bsfDrawString(g, langT[29], BSCanvas.bsMenu.bsfImages, SCREENWIDTH / 2, (SCREENHEIGHT / 2) - (FONTHEIGHT / 2), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // Game over screen: the final bank is shown and recorded as the score.
            g.setColor(0x000000);
            g.fillRect(0, 0, SCREENWIDTH,
                    SCREENHEIGHT);

            g.setColor(0x000000);

            bsfDrawString(g, langT[30], BSCanvas.bsMenu.bsfImages,
                    SCREENWIDTH / 2, ((MAINHEIGHT / 10) * 3), Graphics.TOP | Graphics.HCENTER);

            bsfDrawString(g, langT[31] + bsfStringConvertor(": ", BSCanvas.bsMenu.bsfConversionStrings)
                            + moneyToString(BANK),
                    BSCanvas.bsMenu.bsfImages,
                    SCREENWIDTH / 2, ((MAINHEIGHT / 10) * 5), Graphics.TOP | Graphics.HCENTER);

            bsfDrawString(g, langT[32] + bsfStringConvertor(": " + BANK, BSCanvas.bsMenu.bsfConversionStrings),
                    BSCanvas.bsMenu.bsfImages,
                    SCREENWIDTH / 2, ((MAINHEIGHT / 10) * 7), Graphics.TOP | Graphics.HCENTER);

            score = BANK;
        }
    }

    private void singleScroll(String messageF) {
        int scrollWidth = calculateStringLength(messageF);
        int widthA = MAINWIDTH - EXTRAX;
        if (MACHINESTATE == 31) {
            SCROLLING = false;
        }

        int REELGAP = (SCREENWIDTH - MAINWIDTH) / 2;

        if (SCROLLING == true) {
            if (SCROLLRIGHT == true) {
                if (FONTPOSITIONS[0][0] <= FONTPOSITIONS[0][2]) {
                    SCROLLRIGHT = false;

                    FONTPOSITIONS[0][0] = FONTPOSITIONS[0][2];
                    FONTPOSITIONS[0][2] = GLOBALXPOS + ((scrollWidth / 10 - (REELGAP)));
                }
            }
            if (SCROLLRIGHT == false) {
                if (FONTPOSITIONS[0][0] >= FONTPOSITIONS[0][2]) {
                    SCROLLRIGHT = true;

                    FONTPOSITIONS[0][0] = FONTPOSITIONS[0][2];
                    FONTPOSITIONS[0][2] = GLOBALXPOS - (scrollWidth - widthA) - ((scrollWidth / 10) + (REELGAP));
                }
            }
        } else {

            if (scrollWidth > (MAINWIDTH - EXTRAX)) {
                SCROLLING = true;
                SCROLLRIGHT = true;
                FONTPOSITIONS[0][0] = GLOBALXPOS;
                FONTPOSITIONS[0][2] = GLOBALXPOS - (scrollWidth - widthA) - ((scrollWidth / 10) + (REELGAP));
            }
        }

        if (scrollWidth <= (MAINWIDTH - EXTRAX)) {
            FONTPOSITIONS[0][0] = ((widthA) / 2) - (scrollWidth / 2);
            FONTPOSITIONS[0][2] = FONTPOSITIONS[0][0];
        }
    }

    private String moneyToString(int amount) {
        // langT[1] and langT[2] wrap the whole part; a leading zero keeps two digits of
        // hundredths, e.g. 1205 gives 12, then 05.
        String outputString = langT[1];
        outputString += bsfStringConvertor("" + (amount / 100), BSCanvas.bsMenu.bsfConversionStrings);
        outputString += langT[2];

        if (amount % 100 < 10) {
            outputString += bsfStringConvertor("0", BSCanvas.bsMenu.bsfConversionStrings);
        }
        outputString += bsfStringConvertor("" + (amount % 100), BSCanvas.bsMenu.bsfConversionStrings);

        return outputString;
    }

    private void drawText(Graphics g, String message) {

    }

    private int scrollFont(int position, int destination) {
        // Moves toward destination by at most FONTSPEED without passing it: 3 toward 17 gives 8,
        // and 15 toward 17 gives 17.
        int newposition = position;
        if (destination < position) {
            newposition -= FONTSPEED;
            if (destination > newposition) {
                newposition = destination;
            }
        }
        if (destination > position) {
            newposition += FONTSPEED;
            if (destination < newposition) {
                newposition = destination;
            }
        }
        return newposition;
    }

    public void executionPaused() {

        if (!((MACHINESTATE == 10) && (KeysPressed[BSG_KEY_UPRIGHT] == true ||
                KeysPressed[BSG_KEY_DOWNRIGHT] == true))) {
            // Sleeps DISPLAYTIMER ms while holding the lock, so the frame on screen stays until it
            // ends.
            if (DISPLAYTIMER > 0) {

                try {
                    EnvironmentThread.sleep(DISPLAYTIMER);
                }
                catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
        }

        DISPLAYTIMER = 0;
        // The checks below run in sequence, so a state set by one block can be handled by a later
        // block in the same call, e.g. 30 becomes 18 and steps at once; a state whose block came
        // earlier waits for the next tick, e.g. 31 becoming 19.
        if (MACHINESTATE == 14) {

            // Hi-lo intro over: the guessing game starts with the prize shown and the lamps in
            // phase.
            MACHINESTATE = 10;

            HILOTIMER = 0;

            TEXTA = langT[12];
            TEXTB = moneyToString(hiLoPrize);

            cancelLight = FLASHSYNC;
            startLight = FLASHSYNC;
        }

        // Back to the roll-or-leave prompt after a trail outcome.
        if (MACHINESTATE == 20) {
            setMACHINESTATE(17);
            System.out.println("Track Set to 17 A");
            centerOnCurrentTrail();

            TEXTA = langT[13];
            TEXTB = langT[14];
        }
        // Leaving the trail: the view and trail reset and play returns to the reels.
        if (MACHINESTATE == 19) {
            SCROLLXPOS = 0;
            SCROLLYPOS = 0;
            clearKeyPressed();
            MACHINESTATE = 1;
            TRAILPOSITION = 0;
        }
        // Waiting states 30 to 33 move on only once scrollWait clears: 30 to 18, 31 and 33 to 19,
        // and 32 to 20.
        if (MACHINESTATE >= 30) {
            DISPLAYTIMER = 1;
            if (scrollWait != true) {
                if (MACHINESTATE == 30) {
                    MACHINESTATE = 18;
                }
                if (MACHINESTATE == 31) {
                    MACHINESTATE = 19;
                }
                if (MACHINESTATE == 32) {
                    MACHINESTATE = 20;
                }
                if (MACHINESTATE == 33) {
                    MACHINESTATE = 19;
                }
            }
        }
        if (MACHINESTATE == 18) {

            // Takes one step per pass and then sets state 30 to wait for the view, so a roll of 3
            // takes three rounds of step, scroll and 30-to-18.
            if (TRAILMOVE > 0) {

                playBeep(1200, 100);
                TRAILPOSITION++;
                TRAILMOVE--;

                DISPLAYTIMER = 1;
                MACHINESTATE = 30;
                FLASHSYNC = true;
                scrollWait = true;
                centerOnCurrentTrail();

                // Reaching the last icon ends the move early and goes to the trail's end (-1).
                if (TRAILPOSITION == NUMTRAILICONS) {
                    TRAILMOVE = 0;
                    TEXTA = langT[33];
                    TEXTB = langT[34];
                    MACHINESTATE = -1;
                    scrollWait = true;
                }
            } else {

                // Steps used up: act on the icon landed on; state 17 stays if its type has no case
                // here.
                setMACHINESTATE(17);

                // Type 3 lights the next sub-trail prize via 23, centring the view on that slot's
                // y.
                if (TRAIL[TRAILPOSITION - 1][0] == 3) {

                    MACHINESTATE = 23;

                    centerOnPosition(SUBTRAILDATA[SUBTRAILPOS][0], SUBTRAILDATA[SUBTRAILPOS][1]);
                }

                if (TRAIL[TRAILPOSITION - 1][0] == 1) {
                    playSound(collectMelody);
                    MACHINESTATE = 21;
                    TEXTA = langT[21];
                    TEXTB = langT[22];
                    SCROLLXPOS = 0;
                    SCROLLYPOS = SCREENHEIGHT - (SCROLLWIDTH + optionsImage.getHeight());
                    scrollWait = true;
                }
                if (TRAIL[TRAILPOSITION - 1][0] == 2) {
                    MACHINESTATE = 27;
                    SCROLLYPOS = SCREENHEIGHT - (SCROLLWIDTH + optionsImage.getHeight());
                    SCROLLXPOS = 0;
                    scrollWait = true;
                }
                if (TRAIL[TRAILPOSITION - 1][0] == 4) {
                    MACHINESTATE = 24;
                    SCROLLYPOS = SCREENHEIGHT - (SCROLLWIDTH + optionsImage.getHeight());
                    SCROLLXPOS = 0;
                }
                if (TRAIL[TRAILPOSITION - 1][0] == 5) {
                    MACHINESTATE = 25;
                    SCROLLYPOS = SCREENHEIGHT - (SCROLLWIDTH + optionsImage.getHeight());
                    SCROLLXPOS = 0;
                    scrollWait = true;
                }
                if (TRAIL[TRAILPOSITION - 1][0] == 6) {
                    MACHINESTATE = 28;
                    SCROLLYPOS = SCREENHEIGHT - (SCROLLWIDTH + optionsImage.getHeight());
                    SCROLLXPOS = 0;
                    scrollWait = true;
                }
            }

        }
        if (MACHINESTATE == 3) {
            TEXTA = "";
            TEXTB = "";

            // After a win display, three marked symbols with no trail yet start the trail at icon
            // 1; otherwise play returns to ready.
            if (checkTrail() && TRAILPOSITION == 0) {
                TRAILPOSITION = 1;
                MACHINESTATE = 4;
                centerOnCurrentTrail();
                clearKeyPressed();

                setMACHINESTATE(17);

                TEXTA = langT[13];
                TEXTB = langT[14];
            } else {
                MACHINESTATE = 1;
            }
        }
        // States 12 and 13, hi-lo lost or collected, return to ready.
        if (MACHINESTATE == 12) {
            MACHINESTATE = 1;
        }
        if (MACHINESTATE == 13) {
            MACHINESTATE = 1;
        }
        // After a correct guess below 600, back to guessing.
        if (MACHINESTATE == 11) {
            if (hiLoPrize < 600) {
                MACHINESTATE = 10;

                TEXTA = langT[12];
                TEXTB = moneyToString(hiLoPrize);

                HILOTIMER = 0;

                cancelLight = FLASHSYNC;
                startLight = FLASHSYNC;
            }
        }
        // Tells the application the game has ended.
        if (MACHINESTATE == 99) {
            commandListener.commandAction(GAME_ENDED, this);
        }
    }

    public void machineExecutionAlways() {

        // Ends the die animation and begins stepping after a 1 ms pause.
        if (MACHINESTATE == -6) {
            if (animdieframe > 40) {
                animdieframe = 0;
                DISPLAYTIMER = 1;
                MACHINESTATE = 18;
            }
        }

        // At the last icon, once the view settles, heads for the end-of-trail choice.
        if (MACHINESTATE == -1 && scrollWait == false) {
            MACHINESTATE = 22;
            scrollWait = true;
            SCROLLYPOS = SCREENHEIGHT - (SCROLLWIDTH + optionsImage.getHeight());
            SCROLLXPOS = 0;
        }

        if (MACHINESTATE == 17) {
            TEXTA = langT[13];
            TEXTB = langT[14];

            // Up-right rolls a die that differs from the current face unless NEXTDIE overrides it,
            // e.g. a current 4 rerolls until not 4; the roll becomes TRAILMOVE.
            if (KeysPressed[BSG_KEY_UPRIGHT] == true) {

                int newDie = DIENUMBER;
                while (newDie == DIENUMBER) {
                    newDie = getRandom(6) + 1;
                }

                DIENUMBER = newDie;

                if (NEXTDIE != -1) {
                    DIENUMBER = NEXTDIE;
                    NEXTDIE = -1;
                }

                TRAILMOVE = DIENUMBER;

                DISPLAYTIMER = 1;
                FLASHSYNC = true;
                clearKeyPressed();
                MACHINESTATE = -6;
                centerOnPosition(PANELPOSITIONS[3][0], PANELPOSITIONS[3][1]);

            }
            // Down-right leaves the trail via 31 and then 19.
            if (KeysPressed[BSG_KEY_DOWNRIGHT] == true) {
                SCROLLYPOS = SCREENHEIGHT - (SCROLLWIDTH + optionsImage.getHeight());
                SCROLLXPOS = 0;
                MACHINESTATE = 31;

                TEXTA = langT[15];
                TEXTB = langT[16];
                scrollWait = true;

                clearKeyPressed();
            }

        }

        if (MACHINESTATE == -5) {
            // End of trail: down-right pays the highest lit sub-trail prize, e.g. SUBTRAILPOS 2
            // pays SUBTRAILDATA[1][2], then clears the sub-trail; up-right leaves without paying.
            if (KeysPressed[BSG_KEY_DOWNRIGHT] == true) {

                MACHINESTATE = 33;
                if (SUBTRAILPOS > 0) {
                    playSound(matchMelody);
                    vibrate(50, 100);

                    TEXTB = moneyToString(SUBTRAILDATA[SUBTRAILPOS - 1][2]);
                    BANK += SUBTRAILDATA[SUBTRAILPOS - 1][2];
                } else {
                    TEXTB = moneyToString(0);
                }
                TEXTA = langT[35];
                scrollWait = true;
                DISPLAYTIMER = 3000;
                SUBTRAILPOS = 0;
                clearKeyPressed();
            }

            if (KeysPressed[BSG_KEY_UPRIGHT] == true) {
                MACHINESTATE = 31;
                DISPLAYTIMER = 1;
                clearKeyPressed();
            }
        }

        if (MACHINESTATE == 10) {
            // HILOTIMER counts 1 to 7, then 0, and repeats.
            HILOTIMER++;

            if (HILOTIMER > 7) {
                HILOTIMER -= 8;
            }

            // Down-right banks the current prize.
            if (KeysPressed[BSG_KEY_DOWNRIGHT] == true) {

                // Keep the Money

                playSound(matchMelody);
                vibrate(50, 100);

                MACHINESTATE = 13;
                DISPLAYTIMER = 1000;
                TEXTA = langT[17];
                TEXTB = moneyToString(hiLoPrize);

                BANK += hiLoPrize;
                hiLoPrize = 0;
                clearKeyPressed();
            }

            // Up-right guesses the offered direction; star forces higher and hash lower.
            if (KeysPressed[BSG_KEY_UPRIGHT] == true ||
                    KeysPressed[BSG_KEY_STAR] == true ||
                    KeysPressed[BSG_KEY_HASH] == true) {

                int newDie = DIENUMBER;

                while (newDie == DIENUMBER) {
                    newDie = getRandom(6) + 1;
                }

                if (NEXTDIE != -1) {
                    newDie = NEXTDIE;
                    NEXTDIE = -1;
                }

                // A win needs a higher face with a high guess or a lower face with a low guess; an
                // equal face, possible only through NEXTDIE, loses.
                if (((newDie > DIENUMBER) && (KeysPressed[BSG_KEY_STAR] == true
                        || (hiLo == true && KeysPressed[BSG_KEY_HASH] != true)))

                        || ((newDie < DIENUMBER) && (KeysPressed[BSG_KEY_HASH] == true ||
                        (hiLo == false && KeysPressed[BSG_KEY_STAR] != true)))

                        ) {

                    DISPLAYTIMER = 1000;

                    // Compute Prizes
                    if (hiLoPrize == 500) {
                        hiLoPrize = 600;
                    }

                    if (hiLoPrize == 400) {
                        hiLoPrize = 500;
                    }
                    if (hiLoPrize == 300) {
                        hiLoPrize = 400;
                    }
                    if (hiLoPrize == 200) {
                        hiLoPrize = 300;
                    }
                    if (hiLoPrize == 100) {
                        hiLoPrize = 200;
                    }
                    if (hiLoPrize == 0) {
                        hiLoPrize = 100;
                    }

                    // 600 is the top rung: it is paid in full and shown for 1.5 s.
                    if (hiLoPrize == 600) {
                        playSound(matchMelody);
                        vibrate(50, 100);

                        MACHINESTATE = 13;
                        DISPLAYTIMER = 1500;
                        TEXTA = langT[17];
                        TEXTB = langT[18] + bsfStringConvertor(" ", BSCanvas.bsMenu.bsfConversionStrings)
                                + moneyToString(hiLoPrize);

                        BANK += hiLoPrize;
                        hiLoPrize = 0;
                    } else {
                        // CONTINUE
                        TEXTA = langT[12];
                        TEXTB = moneyToString(hiLoPrize);

                        MACHINESTATE = 11;
                    }

                } else {
                    // A wrong guess forfeits the prize.
                    playSound(collectMelody);
                    DISPLAYTIMER = 1000;
                    MACHINESTATE = 12;

                    TEXTA = langT[19];
                    TEXTB = langT[20];
                    hiLoPrize = 0;
                }

                DIENUMBER = newDie;

                clearKeyPressed();

            } else {
                // Otherwise the offered direction swaps once every eight ticks, with a tone for
                // each.
                if (HILOTIMER == 1) {

                    if (hiLo == true) {

                        playBeep(1500, 100);
                        hiLo = false;
                        hiLight = false;
                        loLight = true;
                    } else {

                        playBeep(2500, 100);
                        hiLo = true;
                        hiLight = true;
                        loLight = false;
                    }
                }
            }
        }
        // Trail outcomes wait until the view has reached its target.
        if (GLOBALYPOS == SCROLLYPOS) {
            machineExecNotScrolling();
        }

        // Slides the message text toward its targets.
        FONTPOSITIONS[0][1] = scrollFont(FONTPOSITIONS[0][1], FONTPOSITIONS[0][3]);
        FONTPOSITIONS[0][0] = scrollFont(FONTPOSITIONS[0][0], FONTPOSITIONS[0][2]);

        FONTPOSITIONS[1][1] = scrollFont(FONTPOSITIONS[1][1], FONTPOSITIONS[1][3]);
        FONTPOSITIONS[1][0] = scrollFont(FONTPOSITIONS[1][0], FONTPOSITIONS[1][2]);

        // Bank transfer: down-right moves 20 from BANK to CASH when BANK has 20.
        if (MACHINESTATE == 7) {
            if (KeysPressed[BSG_KEY_DOWNRIGHT] == true) {
                playSound(collectMelody);
                clearKeyPressed();
                if (BANK >= 20) {
                    BANK -= 20;
                    CASH += 20;
                }
                MACHINESTATE = 8;
            }
            // Key 0 gives up and ends the game with the bank as the score.
            if (KeysPressed[BSG_KEY_ZERO] == true) {
                GAMEOVER = true;
                MACHINESTATE = 99;
                score = BANK;
                DISPLAYTIMER = 2000;
            }
        }

        if (MACHINESTATE == 8) {
            TEXTA = langT[25];
            TEXTB = langT[26];

            if (KeysPressed[BSG_KEY_DOWNRIGHT] == true) {
                playSound(collectMelody);
                MACHINESTATE = 9;
                clearKeyPressed();
                if (BANK >= 20) {
                    BANK -= 20;
                    CASH += 20;
                }
            }
            // Up-right or fire moves on to state 9.
            if (KeysPressed[BSG_KEY_UPRIGHT] == true || KeysPressed[BSG_KEY_FIRE] == true) {
                MACHINESTATE = 9;
                clearKeyPressed();
            }
        }

        if (MACHINESTATE == 9) {
            if (KeysPressed[BSG_KEY_DOWNRIGHT] == true) {
                playSound(collectMelody);
                clearKeyPressed();
                if (BANK >= 20) {
                    BANK -= 20;
                    CASH += 20;
                }
            }
            // Spinning from the transfer state charges 20 and turns the unheld reels when CASH
            // allows, entering state 2 either way.
            if (KeysPressed[BSG_KEY_UPRIGHT] == true || KeysPressed[BSG_KEY_FIRE] == true) {
                clearKeyPressed();

                if (CASH >= 20) {
                    playBeep(2500, 100);
                    CASH -= 20;
                    if (holdHeld[0] == false) {
                        SPINCOUNTER[0] = 10;
                    }
                    if (holdHeld[1] == false) {
                        SPINCOUNTER[1] = 20;
                    }
                    if (holdHeld[2] == false) {
                        SPINCOUNTER[2] = 30;
                    }

                    SCROLLXPOS = 0;
                    SCROLLYPOS = 0;
                }
                MACHINESTATE = 2;
            }


        }

        // With less than 20 in the bank, the transfer states end.
        if ((MACHINESTATE == 7 ||
                MACHINESTATE == 8 ||
                MACHINESTATE == 9) && BANK < 20) {
            MACHINESTATE = 1;
        }

        // Hold offer: star, 0 and hash toggle reels 0, 1 and 2; up-right or fire spins the unheld
        // reels; down-right releases every hold.
        if (MACHINESTATE == 5) {
            if (KeysPressed[BSG_KEY_STAR] == true) {
                applyHold(0);
                KeysPressed[BSG_KEY_STAR] = false;
            }
            if (KeysPressed[BSG_KEY_ZERO] == true) {
                applyHold(1);
                KeysPressed[BSG_KEY_ZERO] = false;
            }
            if (KeysPressed[BSG_KEY_HASH] == true) {
                applyHold(2);
                KeysPressed[BSG_KEY_HASH] = false;
            }

            if (KeysPressed[BSG_KEY_UPRIGHT] == true || KeysPressed[BSG_KEY_FIRE] == true) {
                playBeep(2500, 100);
                clearKeyPressed();
                if (CASH >= 20) {
                    CASH -= 20;
                    if (holdHeld[0] == false) {
                        SPINCOUNTER[0] = 10;
                    }
                    if (holdHeld[1] == false) {
                        SPINCOUNTER[1] = 20;
                    }
                    if (holdHeld[2] == false) {
                        SPINCOUNTER[2] = 30;
                    }

                    SCROLLXPOS = 0;
                    SCROLLYPOS = 0;
                }
                MACHINESTATE = 2;
            }
            if (KeysPressed[BSG_KEY_DOWNRIGHT] == true) {
                clearKeyPressed();
                for (int x = 0; x < NUMREELS; x++) {
                    holdHeld[x] = false;
                    holdLight[x] = !FLASHSYNC;
                }
            }
        }

        // Each nudge key turns its reel by one symbol step and returns to state 6, so the result
        // is checked when the reel stops.
        if ((MACHINESTATE == 6 || MACHINESTATE == 26 || MACHINESTATE == 27)
                && NUDGES > 0) {
            TEXTA = langT[10];
            TEXTB = langT[11];

            if (KeysPressed[BSG_KEY_STAR] == true) {
                SPINCOUNTER[0] = 1;
                if (infynudges == false) {
                    NUDGES--;
                }
                MACHINESTATE = 6;
                KeysPressed[BSG_KEY_STAR] = false;
            }

            if (KeysPressed[BSG_KEY_ZERO] == true) {
                SPINCOUNTER[1] = 1;
                if (infynudges == false) {
                    NUDGES--;
                }
                MACHINESTATE = 6;
                KeysPressed[BSG_KEY_ZERO] = false;
            }

            if (KeysPressed[BSG_KEY_HASH] == true) {
                SPINCOUNTER[2] = 1;
                if (infynudges == false) {
                    NUDGES--;
                }
                MACHINESTATE = 6;
                KeysPressed[BSG_KEY_HASH] = false;
            }
        }

        // 1 if any reel still has steps to turn.
        int spincountercheck = 0;
        for (int x = 0; x < NUMREELS; x++) {
            if (SPINCOUNTER[x] > 0) {
                spincountercheck = 1;
            }
        }

        if (MACHINESTATE == 1) {
            // On the trail with no nudges left, play goes straight to the roll-or-leave prompt.
            if (TRAILPOSITION > 0 && NUDGES == 0) {
                MACHINESTATE = 4;
                centerOnCurrentTrail();

                setMACHINESTATE(17);

                TEXTA = langT[13];
                TEXTB = langT[14];
            } else if (CASH >= 20) {

                // A new spin costs 20 and turns the reels 10, 20 and 30 steps, stopping left to
                // right.
                if (KeysPressed[BSG_KEY_UPRIGHT] == true || KeysPressed[BSG_KEY_FIRE] == true) {
                    clearKeyPressed();
                    if (spincountercheck == 0) {
                        playBeep(2500, 100);

                        CASH -= 20;
                        SPINCOUNTER[0] = 10;
                        SPINCOUNTER[1] = 20;
                        SPINCOUNTER[2] = 30;

                        spincountercheck = 1;
                        MACHINESTATE = 2;
                        startLight = true;

                        SCROLLXPOS = 0;
                        SCROLLYPOS = 0;
                    }
                }
            } else {

                // Not enough cash: offer a transfer if the bank has 20, otherwise end the game.
                if (BANK >= 20) {

                    MACHINESTATE = 7;
                    TEXTA = langT[27];
                    TEXTB = langT[28];

                } else {
                    GAMEOVER = true;
                    MACHINESTATE = 99;
                    score = BANK;
                    DISPLAYTIMER = 2000;
                }
            }
        }

        if (MACHINESTATE == 2 ||
                MACHINESTATE == 6 ||
                MACHINESTATE == 26 ||
                MACHINESTATE == 27) {

            // Keys are cleared here on every tick of these states, after the nudge handler above
            // has already acted on them.
            clearKeyPressed();

            // Reels have stopped; nudge grants (26, 27) are not evaluated here
            if (spincountercheck == 0 && MACHINESTATE != 26 && MACHINESTATE != 27) {

                // Holds last for one spin only.
                holdHeld[0] = false;
                holdHeld[1] = false;
                holdHeld[2] = false;

                int winnings = checkWon();

                if (winnings == -1) {

                    // No win: continue the trail when on it with no nudges, or start it when all
                    // three payline symbols carry the marker.
                    if ((TRAILPOSITION > 0 && NUDGES == 0)
                            || TRAILPOSITION <= 0 && checkTrail()) {

                        if (TRAILPOSITION == 0) {
                            TRAILPOSITION = 1;
                        }
                        MACHINESTATE = 4;

                        SCROLLXPOS = 0;
                        SCROLLYPOS = SCREENHEIGHT - (SCROLLWIDTH + BSG_STATUSBAR_HEIGHT);
                        centerOnCurrentTrail();

                        setMACHINESTATE(17);

                        TEXTA = langT[13];
                        TEXTB = langT[14];

                    } else {

                        // After a nudge, return to ready only when nudges are gone and no trail is
                        // active; otherwise stay in state 6 for more nudges.
                        if (MACHINESTATE == 6) {
                            if (NUDGES == 0
                                    && TRAILPOSITION == 0) {
                                MACHINESTATE = 1;
                                System.out.println("MaChinestate set to 1");
                            }
                        } else {

                            // After a plain spin with no win, money is checked first, then a
                            // feature is drawn.
                            if (CASH < 20) {
                                if (BANK >= 20) {
                                    MACHINESTATE = 7;
                                    TEXTA = langT[27];
                                    TEXTB = langT[28];
                                } else {

                                    // No Money End the Game
                                    GAMEOVER = true;

                                    MACHINESTATE = 99;
                                    score = BANK;
                                    DISPLAYTIMER = 2000;
                                }
                            } else {
                                //SETS RANDOM Features

                                int feature = getRandom(6);

                                System.out.println("Random number:" + feature);

                                //cheat
                                if (nextnudge == true) {
                                    feature = 1;
                                }

                                // Feature 0 offers holds, 1 grants 1 to 3 nudges, 2 starts hi-lo
                                // after a 1 s intro and 3 begins the nudge grant; any other value
                                // returns to ready.
                                if (feature == 0) {
                                    MACHINESTATE = 5;
                                    for (int x = 0; x < NUMREELS; x++) {
                                        holdLight[x] = !FLASHSYNC;
                                    }
                                    TEXTA = langT[3];
                                    TEXTB = langT[4];
                                } else {
                                    if (feature == 1) {
                                        MACHINESTATE = 6;
                                        resetFontPositions();

                                        NUDGES = getRandom(3) + 1;

                                        holdLight[0] = !FLASHSYNC;
                                        holdLight[1] = !FLASHSYNC;
                                        holdLight[2] = !FLASHSYNC;

                                    }
                                    else {
                                        if (feature == 2) {
                                            MACHINESTATE = 14;
                                            HILOTIMER = 0;
                                            TEXTA = langT[5];
                                            TEXTB = "";
                                            DISPLAYTIMER = 1000;
                                        } else {
                                            if (feature == 3) {
                                                MACHINESTATE = 15;
                                                TEXTA = langT[6];
                                                TEXTB = langT[7];
                                            } else {
                                                MACHINESTATE = 1;
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    }

                } else { //PRIZE HAS BEEN WON

                    // Win: the amount is shown for 4 s, and symbol 4 on the first reel picks
                    // langT[36] for the first line.
                    MACHINESTATE = 3;
                    TEXTA = langT[39];
                    TEXTB = moneyToString(winnings);

                    System.out.println("reel=" + REELCONTENTS[0][REELPOSITION[0]]);

                    if (REELCONTENTS[0][REELPOSITION[0]] == 4 ||
                            REELCONTENTS[0][REELPOSITION[0]] == 54) {
                        TEXTA = langT[36];
                    }

                    resetFontPositions();

                    DISPLAYTIMER = 4000;

                }

            }
        }

        // Nudge grant: while up-right is not held, the count reshuffles each tick through
        // getRandom(5) + 1, with TEXTB listing them; up-right fixes the count and enters 26. The
        // trail position is reset while this runs.
        if (MACHINESTATE == 15) {
            TRAILPOSITION = 0;

            if (KeysPressed[BSG_KEY_UPRIGHT] == false) {
                NUDGES = getRandom(5) + 1;

                TEXTA = langT[6];
                TEXTB = langT[7];
                int place = 1;
                while (place <= NUDGES) {
                    TEXTB += bsfStringConvertor("" + place,
                            BSCanvas.bsMenu.bsfConversionStrings);

                    place++;
                }

            } else {
                clearKeyPressed();

                MACHINESTATE = 26;
            }
        }

    }

    public void machineExecNotScrolling() {

        // Collect icon: leave the trail via 31.
        if (MACHINESTATE == 21) {
            MACHINESTATE = 31;
            FLASHSYNC = true;
            DISPLAYTIMER = 1;
            scrollWait = true;
        }

        // Prize icon: pay its amount into BANK.
        if (MACHINESTATE == 28) {
            playSound(matchMelody);
            vibrate(50, 100);
            MACHINESTATE = 31;
            TEXTA = langT[36];
            TEXTB = moneyToString(TRAIL[TRAILPOSITION - 1][3]);
            BANK += TRAIL[TRAILPOSITION - 1][3];
            System.out.println("FONTPOSITION[0][0] " + FONTPOSITIONS[0][0]);
            FLASHSYNC = true;
            DISPLAYTIMER = 1;
            scrollWait = true;
        }

        // Trail end reached and the view settled: offer the sub-trail prize in state -5.
        if (MACHINESTATE == 22) {
            if (scrollWait == false) {
                MACHINESTATE = -5;
                System.out.println("Got to end of trail");
                DISPLAYTIMER = 1;
                scrollWait = true;
            }
        }

        // Sub-trail icon: light one more prize, capped at SUBTRAILSIZE.
        if (MACHINESTATE == 23) {
            MACHINESTATE = 32;
            TEXTA = langT[37];
            TEXTB = "";
            if (SUBTRAILPOS < SUBTRAILSIZE) {
                SUBTRAILPOS++;
            }
            DISPLAYTIMER = 1;
            FLASHSYNC = true;
            scrollWait = true;
        }

        // Win icon: pay its amount into BANK.
        if (MACHINESTATE == 24) {
            playSound(matchMelody);
            vibrate(50, 100);
            MACHINESTATE = 32;
            TEXTA = langT[24];
            TEXTB = moneyToString(TRAIL[TRAILPOSITION - 1][3]);
            BANK += TRAIL[TRAILPOSITION - 1][3];
            DISPLAYTIMER = 1;
            FLASHSYNC = true;
            scrollWait = true;
        }

        // Reset icon: clear the lit sub-trail.
        if (MACHINESTATE == 25) {
            MACHINESTATE = 32;
            TEXTA = langT[37];
            TEXTB = langT[38];
            SUBTRAILPOS = 0;
            DISPLAYTIMER = 1;
            FLASHSYNC = true;
            scrollWait = true;
        }

        // Nudge icon grants its amount when none are left, then returns the view to the reels;
        // with setupLayout's sizes scrollLimits turns the 0 target into 187.
        if (MACHINESTATE == 27) {
            if (NUDGES == 0) {
                NUDGES = TRAIL[TRAILPOSITION - 1][3];
                System.out.println("Nudges set to " + TRAIL[TRAILPOSITION - 1][3]);
            }

            if (NUDGES == 0) {
                System.out.println("Nudge Error - 0 Nudges");
            }

            SCROLLXPOS = 0;
            SCROLLYPOS = 0;
        }
    }

    private synchronized void gameRunExecution() {

        // Cheat values from keyPressed take effect here, and cheat then resets.
        if (cheat == 0) {
            System.out.println("cheat 0 activated");
            infynudges = true;
            nextnudge = true;
            cheat = -1;
        }
        if (cheat == 1) {
            System.out.println("cheat 1 activated");
            infynudges = false;
            nextnudge = false;
            cheat = -1;
        }
        if (cheat >= 2 && cheat < 8) {
            System.out.println("cheat 2 activated");
            NEXTDIE = cheat - 1;
            cheat = -1;
        }

        // Direction keys push the scroll target half a step from the current position.
        if (scrollWait == false) {
            if (KeysPressed[BSG_KEY_LEFT] == true) {
                SCROLLXPOS = GLOBALXPOS + (SCROLLSPEED / 2);
            }
            if (KeysPressed[BSG_KEY_RIGHT] == true) {
                SCROLLXPOS = GLOBALXPOS - (SCROLLSPEED / 2);
            }
            if (KeysPressed[BSG_KEY_UP] == true) {
                SCROLLYPOS = GLOBALYPOS + (SCROLLSPEED / 2);
            }
            if (KeysPressed[BSG_KEY_DOWN] == true) {
                SCROLLYPOS = GLOBALYPOS - (SCROLLSPEED / 2);
            }

            // executionPaused, with its sleep, runs in every state except 10.
            if (MACHINESTATE != 10) {
                executionPaused();

                fixScrolling();
            }

            // Input and state changes come first, then a recount of the scrolling text.
            machineExecutionAlways();

            fixScrolling();

            int spincountercheck = 0;
            for (int x = 0; x < NUMREELS; x++) {
                if (SPINCOUNTER[x] > 0) {
                    spincountercheck = 1;

                    // Each tick a turning reel moves 20 pixels; once past 0 it jumps back 40 and
                    // advances one entry: -39, -19, 1, then -39 again, two ticks per symbol.
                    REELYPOS[x] += 20;

                    if (REELYPOS[x] > 0) {
                        REELYPOS[x] = REELYPOS[x] - (SYMBOLHEIGHT + 1);
                        SPINCOUNTER[x]--;

                        // Each reel plays its own tone as it stops.
                        if (SPINCOUNTER[x] == 0) {
                            if (x == 0) {
                                playBeep(1300, 100);
                            }
                            if (x == 1) {
                                playBeep(1200, 100);
                            }
                            if (x == 2) {
                                playBeep(1100, 100);
                            }
                        }
                        if (SPINCOUNTER[x] == 0) {
                            REELYPOS[x] = -SYMBOLHEIGHT;
                        }

                        REELPOSITION[x]++;

                        redrawReel[x] = true;

                        // Wraps REELPOSITION into 0..13.
                        if (REELPOSITION[x] >= REELSIZE) {
                            REELPOSITION[x] = REELPOSITION[x] - REELSIZE;
                        }

                    }
                }
            }


            if (spincountercheck != 0) {

                // When the last reel stops and no nudges remain, the result is held for 1 s.
                if (SPINCOUNTER[0] == 0 && SPINCOUNTER[1] == 0 && SPINCOUNTER[2] == 0) {

                    if (NUDGES == 0) {
                        DISPLAYTIMER = 1000;
                    }
                }
            }

        }

        // Runs even while scrollWait holds back the game logic.
        scrollLimits();
    }

    public void scrollLimits() {
        // Target above: move up by SCROLLSPEED without passing it, but never above the bottom-edge
        // position 320 - 133 = 187.
        if (SCROLLYPOS < GLOBALYPOS) {
            GLOBALYPOS -= SCROLLSPEED;

            if (SCROLLYPOS > GLOBALYPOS) {
                GLOBALYPOS = SCROLLYPOS;
            }

            int lowPoint = SCREENHEIGHT - MAINHEIGHT;
            if (GLOBALYPOS <= lowPoint) {
                GLOBALYPOS = lowPoint;
                SCROLLYPOS = lowPoint;
            }

        } else if (SCROLLYPOS > GLOBALYPOS) {
            // Target below: move down likewise, capped at TRAILYSIZE.
            GLOBALYPOS += SCROLLSPEED;

            if (SCROLLYPOS < GLOBALYPOS) {
                GLOBALYPOS = SCROLLYPOS;
            }
            int hiPoint = TRAILYSIZE;
            // With setupLayout's sizes, 133 + 177 = 310 is below the 320-pixel screen height, so
            // this pins GLOBALYPOS at 187 and vertical scrolling stays put.
            if (MAINHEIGHT + TRAILYSIZE < SCREENHEIGHT) {
                GLOBALYPOS = SCREENHEIGHT - MAINHEIGHT;
                hiPoint = GLOBALYPOS;
            }

            if (GLOBALYPOS >= hiPoint) {
                GLOBALYPOS = hiPoint;
                SCROLLYPOS = hiPoint;
            }
        }

        // Arrival releases scrollWait, adds a 500 ms pause and restarts the flash phase.
        if (scrollWait == true && SCROLLYPOS == GLOBALYPOS) {
            DISPLAYTIMER = 500;
            scrollWait = false;
            FLASHSYNC = true;
        }

    }

    public void centerOnPosition(int xpos, int ypos) {
        // Sets the vertical target so that a point ypos below the panel top would sit mid-screen:
        // ypos 50 gives 160 - 50 = 110.
        SCROLLYPOS = (-ypos) + (SCREENHEIGHT / 2);
    }

    public void centerOnCurrentTrail() {
        // The target is 320 - (31 + options image height) plus the current icon's distance from
        // the trail bottom: y 100% adds 0 and y 0% adds 165. Needs TRAILPOSITION of at least 1.
        SCROLLYPOS = SCREENHEIGHT - (SCROLLWIDTH + optionsImage.getHeight());

        SCROLLYPOS += ((100 - TRAIL[TRAILPOSITION - 1][2]) * MAXY) / 100;

        scrollWait = true;
    }

    public void setMACHINESTATE(int theMachineState) {
        MACHINESTATE = theMachineState;
        SCROLLING = false;
    }

    public void applyHold(int reel) {
        // Releasing a hold sets its light to !FLASHSYNC, the phase the other unheld lights keep
        // since both flip on each paint, so it flashes in step with them.
        if (holdHeld[reel] == true) {
            holdHeld[reel] = false;
            holdLight[reel] = !FLASHSYNC;
        } else {
            holdHeld[reel] = true;
            holdLight[reel] = false;
        }
    }

    protected int checkWon() {
        int reward = -1;
        int status = 1;

        // Adjacent reels match when their payline entries are equal once the marker offset 50 is
        // ignored: 52 next to 2 matches, 52 next to 3 does not. Any mismatch sets status 0.
        for (int reel = 1; reel < NUMREELS; reel++) {
            if (REELCONTENTS[reel][REELPOSITION[reel]] != REELCONTENTS[reel - 1][REELPOSITION[reel - 1]])
                if (REELCONTENTS[reel][REELPOSITION[reel]] - 50 != REELCONTENTS[reel - 1][REELPOSITION[reel - 1]])
                    if (REELCONTENTS[reel][REELPOSITION[reel]] != REELCONTENTS[reel - 1][REELPOSITION[reel - 1]] - 50)
                        if (REELCONTENTS[reel][REELPOSITION[reel]] - 50 != REELCONTENTS[reel - 1][REELPOSITION[reel - 1]] - 50)
                            status = 0;
        }

        if (status != 0) {
            playSound(matchMelody);
            vibrate(50, 100);

            // The reward comes from the first reel's symbol, e.g. 2 or 52 pays MATCHREWARDS[2] =
            // 200 into BANK, and a win also clears nudges; -1 means no win.
            for (int x = 0; x < NUMSYMBOLS; x++) {
                if (REELCONTENTS[0][REELPOSITION[0]] < 50) {
                    reward = MATCHREWARDS[REELCONTENTS[0][REELPOSITION[0]]];
                } else {
                    reward = MATCHREWARDS[REELCONTENTS[0][REELPOSITION[0]] - 50];
                }
            }

            BANK += reward;

            NUDGES = 0;
        }

        return reward;
    }

    protected boolean checkTrail() {
        boolean status = true;

        // True only when all three payline entries carry the marker (50 and up).
        for (int reel = 0; reel < NUMREELS; reel++) {
            if (REELCONTENTS[reel][REELPOSITION[reel]] < 50) {
                status = false;
            }
        }

        return status;
    }


    public void showNotify() {
        // Menus and other non-game screens go to the base class.
        if (type != BSCANVAS_CANVAS) {
            super.showNotify();
        } else {

            if (KEY_OPTIONS == BSG_OPTIONS_LAYOUT_LEFT) {
                optionsX = 0;
            } else {
                optionsX = SCREENWIDTH - optionsImage.getWidth();
            }
            optionTimer = 0;

            clearKeyPressed();
            // Starts a thread when none exists or the old one has finished; if the old one is
            // still alive, setting ThreadRunning keeps its loop going.
            if (paused == false && ThreadRunning == false) {
                if (EnvironmentThread == null) { // Initialise Thread
                    ThreadRunning = true;
                    EnvironmentThread = new Thread(this);
                    EnvironmentThread.start();
                } else if (EnvironmentThread.isAlive()) {
                    ThreadRunning = true;
                } else { // New Thread
                    ThreadRunning = true;
                    EnvironmentThread = new Thread(this);
                    EnvironmentThread.start();
                }
            }
            KeyPressed = true;
        }
    }

    public void hideNotify() {
        // Stops run's loop after its current tick.
        ThreadRunning = false;
        super.hideNotify();
    }

    private void clearKeyPressed() {
        // Drops every held key so that one press acts once.
        KeyPressed = false;

        for (int x = 0; x < KeysPressed.length; x++) {
            KeysPressed[x] = false;
        }
    }

    public void paint(Graphics g) {
        // Non-game screen types paint through the base class.
        if (type != BSCANVAS_CANVAS) {
            super.paint(g);
        } else {
            gamePaint(g);
        }
    }

    public void gamePaint(Graphics g) {
        synchWithPaint(g);
    }

    private synchronized void synchWithPaint(Graphics g) {
        // One lock serialises ticks and frames: null means advance the game, and a Graphics means
        // draw it.
        if (g == null) {
            gameRunExecution();
        } else {
            paintMachine(g);
        }
    }

    public void run() {
        if (type != BSCANVAS_CANVAS) {
            super.run();
        } else {
            // Before the loop: wait for a key in 100 ms steps, or pause 50 ms.
            if (PreThread == BSG_PRETHREAD_WAITFORKEY) {
                while (KeyPressed == false) {
                    try {
                        EnvironmentThread.sleep(100);
                    }
                    catch (Exception e) {
                    }
                }
            } else {
                if (PreThread == BSG_PRETHREAD_TIMEDPAUSE) {
                    try {
                        EnvironmentThread.sleep(
                                BSG_LEVELTRANSITION_SLEEP); // Allow time for loading
                    }
                    catch (Exception e) {
                    }
                }
            }

            // Each cycle runs one tick, requests a repaint and sleeps 83 ms, so a tick's full
            // period also includes any DISPLAYTIMER sleep.
            while (ThreadRunning == true) {
                synchWithPaint(null);
                repaint();
                try {
                    EnvironmentThread.sleep(BSG_THREAD_SLEEPER);
                }
                catch (Exception e) {
                }
            }
        }
    }

}
