/*
 * Runs the game's update-and-paint loop on its own thread and draws every screen on a fixed
 * 128×128 area. Each tick of about 40 ms, updateGame reads the key bitmasks filled by the key
 * callbacks and advances an integer state machine: 5 splash, 0 one-time resource setup, 6 menu, 10
 * level session, 4 pause overlay. paint then draws whatever the loading flag, the cheat menu or
 * that state selects. Nearly all fields are static, so this state is shared through the class
 * rather than the instance. The same class holds the text layout, random number, 24.8 fixed-point,
 * degree trig and small array lookup helpers; the trig helpers need the sine table that initSplash
 * builds.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMidlet extends GameScreen implements Runnable, CommandListener{
    
    public static boolean pauseRequested;
    /**
     * running keeps run() looping; frozen skips update and repaint but the loop still sleeps each
     * tick.
     */
    public static boolean running, frozen;
    public static boolean debugFlag = false;
    public static boolean soundOn = true;
    public GameWorld session;
    public static Display display;
    public static MainMidlet midlet;
    public static GameMidlet instance;
    public static Random random = new Random();
    /**
     * Counts ticks whose update finished without an exception.
     */
    public static int frameCount;

    /**
     * -1 means initSplash has not run yet; updateSplash uses that to start the splash lazily.
     */
    private long splashStart = -1L;
    public static PixelImage[] hintSprites, mainSprites;
    public static PixelImage titleSprite;
    private PixelImage brandSprite;
    private Image splashLogo;
    /**
     * Screen state read by updateGame and paint. run() sets 5 at start, and savedState holds the
     * state that the pause overlay (4) returns to.
     */
    public static int state = -1;
    public static int savedState;
    public static boolean loading;
    /**
     * Holds about 1024·sin(i°) for i from 0 to 359 once buildSinTable has run.
     */
    private static short[] sinTable;
    /**
     * Indexed 0..99 by quadrantAngle from two ratios, each 0..9.
     */
    private static final byte angleTable[] = {45, 27, 18, 14, 11, 9, 8, 7, 6, 6, 63, 45, 34, 27, 22, 18, 16, 14, 13, 11, 72, 56, 45,
        37, 31, 27, 23, 21, 18, 17, 76, 63, 53, 45, 39, 34, 30, 27, 24, 22, 79, 68, 59,
        51, 45, 40, 36, 32, 29, 27, 81, 72, 63, 56, 50, 45, 41, 37, 34, 31, 82, 74, 67,
        60, 54, 49, 45, 41, 38, 35, 83, 76, 69, 63, 58, 53, 49, 45, 42, 39, 84, 77, 72,
        66, 61, 56, 52, 48, 45, 42, 84, 79, 73, 68, 63, 59, 55, 51, 48, 45};
    /**
     * Once the brand sprite has been painted, the loading screen stops falling back to the logo.
     */
    private static boolean brandDrawn = false;
    public static String[] wrappedText;
    public static boolean mirrored;
    public static int fontHeight = smallFontHeight;
    public static boolean hasSavedGame;
    public static int selectedIndex = -1;
    /**
     * keysDown holds actions still held and loses a bit on release; keysPressed gathers presses
     * until a consume or clear helper resets it.
     */
    public static int keysDown;
    public static int keysPressed;
    
    // key sequence that opens the cheat menu
    public static final int cheatSequence[] = { 16384, 4, 8, 4, 4, 8, 8, 16384};
    public static int cheatIndex;
    /**
     * updateGame sets this back to -1 after matching it against cheatSequence.
     */
    public static int lastPressedAction;
    public static boolean cheatMenuOpen;
    public static boolean cheatToggle;
    public static final String[] cheatLabels = {"CHEAT (# exits)", "0 quest complete: ", "2 skip day", "4 skip hour", "6 skip min","8 skip sec"};
    
    private long frameStart;
    public boolean saving, retrying;
    /**
     * Time in ms when the retry loading screen ends; -1 means no deadline is pending.
     */
    public long deadline;
    /**
     * Only element 0 is read, by applyScale and removeScale.
     */
    public static final char scaleCode[] = {'C', 'd', 134};
    public static boolean resetRequested;

    /**
     * Sets the statics before starting the thread, because run and paint reach the midlet and
     * display through them.
     */
    public GameMidlet(MainMidlet mainMidlet) {
        deadline = -1L;
        midlet = mainMidlet;
        instance = this;
        display = Display.getDisplay(mainMidlet);
        display.setCurrent(this);
        new Thread(this).start();
    }
    /**
     * Runs from state 0: loads the pack, splits the sprite strips (ma into 2, tips into 5), reads
     * the mirror property, loads then rewrites save slot 0, loads texts and menus, and opens menu
     * 0.
     */
    private void initGame() {
        beginLoading();
        ResourceLoader.loadPak("/res_0.pak");
        
        mainSprites = new PixelImage("ma.png").splitByWidth(2);
        hintSprites = new PixelImage("tips.png").splitByWidth(5);
        titleSprite = new PixelImage("ti.png");
        
        fontHeight = smallFontHeight;
        
        // mirrored becomes true only when the trimmed property is "1"; an absent property leaves
        // it as it was.
        String mirrorProp = midlet.getAppProperty("ms-skPos");
        if(mirrorProp != null){mirrored = mirrorProp.trim().equals("1");}
        SaveStore.load(0);
        SaveStore.save(0);
        ResourceLoader.setReady(true);
        loadLanguage(); endLoading();
        MenuScreen.initToggleMenu();
        // Drops presses made during loading so they do not act on the first menu.
        clearPressed();
        MenuScreen.openMenu(0, true);
    }
    public final void startLevel(int level) {
        beginLoading();
        // Releasing the title image and collecting before GameWorld allocates lowers the peak
        // memory use.
        titleSprite = null; System.gc();
        session = new GameWorld(level);
        MenuScreen.openMenu(8, true);
        state = 10;
    }
    
    /**
     * Failures to load the logo are only printed and leave it null; setting splashStart starts the
     * splash timers.
     */
    private void initSplash() {
        beginLoading();
        buildSinTable();
        ResourceLoader.loadPak("/res_0.pak");
        if (splashLogo == null) {
            try { splashLogo = Image.createImage("/cmcc.png"); }
            catch (Exception e) { e.printStackTrace(); }
        }
        brandSprite = new PixelImage("br.png");
        loadSounds();
        ResourceLoader.setReady(true);
        splashStart = System.currentTimeMillis();
        endLoading();
    }
    /**
     * Any key skips straight to state 0. Otherwise, measured from splashStart, the logo shows for
     * 2 s, the brand until 4 s, and then the state becomes 0.
     */
    private void updateSplash() {
        if (consumeAnyKey()) {
            splashLogo = null; brandSprite = null;
            state = 0; return;
        }
        if (splashStart < 0L) instance.initSplash();
        if (System.currentTimeMillis() - splashStart > 4000L) { brandSprite = null; state = 0;return; }
        if (System.currentTimeMillis() - splashStart > 2000L) splashLogo = null;
    }
    
    /**
     * (128 - size) >> 1 centres the image; a logo 100 px wide is drawn at x = 14.
     */
    private void paintSplash(Graphics g) {
        if(splashLogo != null) {
            fillScreen(g, 0xFFFFFF);
            g.drawImage(splashLogo, (128-splashLogo.getWidth()) >> 1,
                    (128-splashLogo.getHeight()) >> 1, 0);
            return;
        }
        if(brandSprite != null) {
            brandDrawn = true;
            fillScreen(g, 0);
            brandSprite.draw(g, (128-brandSprite.width) >> 1,
                    (128-brandSprite.height) >> 1);
        }
    }
    
    public static void fillScreen(Graphics g,int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }
    /**
     * repaintNow after loading the texts lets the loading screen redraw with a localized label,
     * since paint uses them once they are non-null. Text 25 is wrapped to 118 px for the pause
     * overlay.
     */
    private static void loadLanguage() {
        MainMidlet.loadTexts("/lang.dat");
        repaintNow();
        wrappedText = wrapText(MainMidlet.getText(25), 118, smallFont);
        MenuScreen.initMenus();
    }
    /**
     * Bit 1 draws hintSprites[1] in the right corner. Bits 2, 8 and 4, in that priority, pick
     * sprite 0, 4 or 2 for the left corner, and mirrored swaps the sides. Both positions come from
     * hintSprites[0]'s size, with 2 px right and 3 px bottom margins.
     */
    public static void drawHints(Graphics g, int mask) {
        int w = 128 - hintSprites[0].width - 2;
        int h = 128 - hintSprites[0].height - 3;
        if((mask & 1) != 0) hintSprites[1].draw(g, mirrored ? 1 : w, h);
        if((mask & 2) != 0) hintSprites[0].draw(g, mirrored ? w : 1, h);
        else if((mask & 8) != 0) hintSprites[4].draw(g, mirrored ? w : 1, h);
        else if ((mask & 4) != 0) hintSprites[2].draw(g, mirrored ? w : 1, h);
    }
    /**
     * Drops every level and effect cache reference and clears GameWorld.initialized so the next
     * session rebuilds them. It then collects garbage, reloads the pack and title, and returns to
     * menu 0.
     */
    public final void resetGame() {
        beginLoading();
        LevelCache.current = null; session = null;
        GameWorld.imgTiles = null; GameWorld.imgIcons = null; GameWorld.imgHeart = null;
        GameWorld.imgHeartBig = null; GameWorld.imgBar = null; GameWorld.imgButtons = null;
        GameWorld.imgShadow = null; GameWorld.imgCursor = null; GameWorld.imgHud = null;
        GameWorld.imgArrow = null; GameWorld.imgSelect = null; GameWorld.tileKeys = null;
        LevelCache.images = null; LevelCache.frames = null; LevelCache.offsets = null; LevelCache.layers = null; LevelCache.tables = null;
        LevelCache.extras = null; EffectCache.images = null; EffectCache.frames = null; EffectCache.offsets = null; EffectCache.sizes = null;
        EffectCache.tables = null; EffectCache.extras = null; GameWorld.initialized = false;
        System.gc();
        ResourceLoader.loadPak("/res_0.pak");
        titleSprite = new PixelImage("ti.png");
        ResourceLoader.setReady(true);
        MenuScreen.openMenu(0, true);
        endLoading();
    }
    public final void commandAction(Command command, Displayable displayable) {
    }
    
    public static int drawText(Graphics g, Font font, String s, int x, int y, int align) {
        return drawText(g, font, s, 0, x, y, align);
    }
    /**
     * Align bit 1 centres on x, bit 8 right-aligns unless bit 1 is set, and bit 2 lifts the text
     * by half the baseline; other bits are ignored. Shadow 1 or 3 first draws a black copy at
     * (+1,+1). The returned baseline serves callers as a line advance.
     */
    public static int drawText(Graphics g, Font font, String s, int shadow, int x, int y, int align) {
        g.setFont(font);
        int baseline = font.getBaselinePosition();
        int adjustX = 0, adjustY = 0;
        if((align & 1) != 0) adjustX = -(font.stringWidth(s) >> 1); //center
        else if((align & 8) != 0) adjustX = -font.stringWidth(s); //right
        if((align & 2) != 0) adjustY = -(baseline >> 1); //middle            
        if(shadow == 1 || shadow == 3){ // draw shadow
            int save = g.getColor();
            g.setColor(0);
            // Anchor 20 is TOP|LEFT, so all alignment comes from the x and y adjustments.
            g.drawString(s, x+1+adjustX, y+1+adjustY, 20);
            g.setColor(save);
        }
        g.drawString(s, x+adjustX, y+adjustY, 20);
        return font.getBaselinePosition();     
    }
    /**
     * Greedy wrap: a line grows one findBreak piece at a time until it gets wider than maxWidth,
     * then falls back to the previous break. A newline ends the line and is skipped. Trace "ab
     * cd\nef" with everything fitting: pieces end at 3, then 5 at the newline, giving "ab cd"; the
     * next line starts at 6 and gives "ef".
     */
    public static String[] wrapText(String s, int maxWidth, Font font) {
        Vector strings = new Vector();
        int lastPosition = 0, length = s.length();
        String lastString = null;
        int curLength;
        do {
            curLength = lastPosition;
            int firstLength = s.indexOf('\n', curLength);
            do {
                int prevLength = curLength;
                String prevString = lastString;
                curLength = findBreak(s, curLength);
                // A newline before the next break ends the line there.
                if(firstLength > -1 && firstLength < curLength) curLength = firstLength;
                lastString = s.substring(lastPosition, curLength).trim();
                if(textWidth(font, lastString) > maxWidth) {
                    if(prevLength == lastPosition) {
                        // a single word is too wide: cut it to the longest prefix that fits
                        for(int prefixLength = lastString.length() - 1; prefixLength > 0; prefixLength--) {
                            // Tries shorter and shorter prefixes of an over-wide first piece.
                            String prefix = lastString.substring(0, prefixLength);
                            if(textWidth(font, prefix) <= maxWidth) {
                                curLength = prevLength + prefixLength;
                                lastString = prefix;
                                break;
                            }
                        }
                        // If not even a one-character prefix fits, the whole over-wide piece stays
                        // on its own line.
                        break;
                    }
                    // A later piece that overflows is dropped, and the line ends at the last break
                    // that fit.
                    curLength = prevLength;
                    lastString = prevString;
                    break;
                }
                if(curLength == firstLength) {
                    // Steps past the newline so the next line does not start with it.
                    curLength++;
                    break;
                }
            } while(curLength < length);
            strings.addElement(lastString);
            lastPosition = curLength;
        } while(curLength < length);
        String[] result = new String[strings.size()];
        strings.copyInto(result);
        return result;
    }        
    public static int textWidth(Font font, String s) {
        return font.stringWidth(s);
    }
    /**
     * Returns the index just past the next space, or the string length. A CJK character at
     * position ends the piece after one character, and a CJK character later in the piece cuts
     * before it, so CJK text can wrap between any two characters.
     */
    private static int findBreak(String s, int position) {
        if(isCjkChar(s.charAt(position))) {
            return position+1;
        }
        int end;
        for(; (end=s.indexOf(' ', position)) == 0; position++) {
        }
        if(end==-1) {
            end=s.length();
        } else {
            end++;
        }
        for(int i = position + 1; i < end; i++) {
            if(isCjkChar(s.charAt(i))){
                return i;
            }
        }
        return end;
    }
    /**
     * Covers 0x2E80–0xABFF, 0xF900–0xFAFF and 0xFF00–0xFFDF.
     */
    private static boolean isCjkChar(int iChar) {
        if(iChar >= 0x2E80 && iChar < 0xAC00 || iChar >= 0xf900 && iChar < 0xFB00 ||
            iChar >= 0xFF00 && iChar < 0xFFE0){
            return true;
        }
        return false;
    }

    /**
     * The remainder keeps the sign of nextInt, so the result lies between -(|mod|-1) and |mod|-1;
     * mod 0 gives 0.
     */
    public static int randomMod(int mod) {
        if (mod == 0) return 0;
        return random.nextInt() % mod;
    }
    /**
     * Gives 0..size-1; a size of 0 throws ArithmeticException.
     */
    public static int randomIndex(int size) {
        return Math.abs(random.nextInt() % size);
    }
    public static boolean isHeld(int mask) {
        if ((keysDown & mask) != 0) return true;
        else return false;
    }
    /**
     * Clears every pressed bit, not just mask, so later consumePressed calls in the same tick fail
     * unless a new press arrives.
     */
    public static boolean consumePressed(int mask) {
        if ((keysPressed & mask) != 0) {
            keysPressed = 0;
            return true;
        } else return false;
    }
    public static boolean consumeAnyKey() {
        if (keysPressed != 0) {
            keysPressed = 0;
            return true;
        } else return false;
    }
    public static void clearKeys() {
        keysPressed = 0; keysDown = 0;
    }
    private static void clearPressed() {
        keysPressed = 0;
    }
    /**
     * Actions 1, 2, 4 and 8 also clear bit 16 from both masks; an exception from the mapping drops
     * the key.
     */
    public final synchronized void keyPressed(int keycode) {
        try{
            int action = keyToAction(keycode);
            keysPressed |= action;
            keysDown |= action;
            if(action == 1 || action == 2 || action == 4 || action == 8)
                clearKeyBits(16);
            lastPressedAction = action;
        } catch(Exception ignored){}
    }
    public static void clearKeyBits(int mask){
        keysDown &= ~mask;
        keysPressed &= ~mask;
    }
    /**
     * Clears only the held bit; the pressed bit stays until it is consumed.
     */
    public final synchronized void keyReleased(int keycode) {
        try{        
            int action = keyToAction(keycode);
            keysDown &= ~action;
        } catch(Exception ignored){}
    }
    
    private void updateGame() {
        try{
            frameStart = System.currentTimeMillis();
            if(loading) {
                // While loading on the splash, any key skips to state 0 and ends loading.
                if(consumeAnyKey() && state == 5) {
                    splashLogo = null; brandSprite = null;
                    state = 0; loading = false;
                }
            // When the retry deadline passes, the loading screen ends and the world is flagged for
            // a full redraw.
            if(deadline != -1L){
                if(System.currentTimeMillis() >= deadline){
                    retrying = false; deadline = -1L;
                    GameWorld.needsRedraw = true;
                    endLoading();
                }
                // Keys are discarded while a deadline is pending, except on the splash.
                if(state != 5) clearKeys();
            }
        }
        // The cheat sequence and cheat menu work only in states 6 and 10.
        if(state == 6 || state == 10) {
            if(cheatMenuOpen) {
                if(session != null) {
                    // The else-if chain allows one adjustment per tick, adding a day (86400000
                    // ms), an hour, a minute or a second to session.timeOffset.
                    if(consumePressed(1)){
                        session.timeOffset += 86400000;
                    } else if(consumePressed(4)) {
                        session.timeOffset += 3600000;
                    } else if(consumePressed(8)) {
                        session.timeOffset += 60000;
                    } else if(consumePressed(2)) {
                        session.timeOffset += 1000;
                    }
                }
                // If a consume above succeeded, keysPressed is already 0, so this cannot fire in
                // the same tick.
                if(consumePressed(32768)) cheatToggle = !cheatToggle;
                if(consumePressed(16384)) cheatMenuOpen = false;
            } else if(lastPressedAction != -1) {
                // lastPressedAction is reset to -1 after each check, so each press counts once. A wrong
                // key restarts the match at index 0 without testing that key against the first
                // entry.
                if(lastPressedAction == cheatSequence[cheatIndex]) {
                    cheatIndex++;
                    if(cheatIndex >= cheatSequence.length) {
                        cheatMenuOpen = true; cheatIndex = 0; clearKeys();
                    }
                } else cheatIndex = 0;
                lastPressedAction = -1;
            }
        }
        switch(state) {
            case 0:
                initGame();
                break;
            case 4:
                if(consumeAnyKey()){
                    clearKeys(); state = savedState;
                }
                break;
            case 5:
                updateSplash();
                break;
            case 6:
                MenuScreen.update();
                break;
            case 10:
                // On a reset tick the session is not updated.
                if(resetRequested) {
                    resetRequested = false;
                    resetGame();
                    break;
                }
                session.update();
                break;
        }
        frameCount++;
        }catch (Exception e){}
    }
    
    /**
     * Draw priority is the loading screen, then the cheat menu, then the current state.
     */
    public final void paint(Graphics g) {
        if(loading) {
            fillScreen(g, 0);
            g.setColor(0xFFFFFF);
            // Before the texts load there is no localized label, so the splash logo is shown on
            // the splash until the brand has been drawn, and a fixed literal string elsewhere.
            if(MainMidlet.texts == null) {
                if(5 == state && !brandDrawn) {
                    if(null == splashLogo)
                    {
                        try{
                            splashLogo = Image.createImage("/cmcc.png");
                        }catch(Exception e) { e.printStackTrace(); }
                    }
                    fillScreen(g, 0xFFFFFF);
                    g.drawImage(splashLogo, (128-splashLogo.getWidth()) >> 1,
                            (128-splashLogo.getHeight()) >> 1, 0);
                    return;
                } else {
                    drawText(g, smallFont, "\u8BF7\u7A0D\u5019...", 64, 64, 3);
                    return;
                }
            }
            String label;
            // Text 23 is shown while saving, 24 while retrying and 22 otherwise, centred on
            // (64,64) by align 3.
            if(saving) label = MainMidlet.getText(23);
            else if(retrying) label = MainMidlet.getText(24);
            else label = MainMidlet.getText(22);
            drawText(g, smallFont, label, 2, 64, 64, 3);
        return;
        }
        if(cheatMenuOpen) {
            fillScreen(g, 0);
            g.setColor(0xFFFFFF);
            int y = 1;
            for(int i = 0; i<cheatLabels.length; i++) {
                String label = cheatLabels[i] + (i == 1 ? "" + cheatToggle : "");
                drawText(g, boldFont, label, 0, 1, y, 20);
                y += smallFontHeight+3;
                // Without a session only the header and toggle lines are listed.
                if(i>=1 && session == null) break;
            }
        } else switch(state) {
            case 4:
                fillScreen(g, 0);
                g.setColor(0xFFFFFF);
                // Centres the block vertically; 3 lines at a font height of 12 start at
                // (128-39)>>1 = 44.
                int y = (128-(wrappedText.length * (smallFontHeight+1))) >> 1;
            for(int i = 0; i<wrappedText.length; i++)
                y += drawText(g, smallFont, wrappedText[i], 3, 64, y, 17) + 1;
                break;
            case 5:
                paintSplash(g);
                return;
            case 6:
                MenuScreen.paint(g);
                return;
            case 10:
                session.paint(g);
                break;
        }
    }
    /**
     * Repainting at once lets the loading screen show before the blocking work begins.
     */
    public static void beginLoading() {
        loading = true;
        repaintNow();
    }
    public static void endLoading() {
        loading = false;
    }
    public static void repaintNow() {
        instance.repaint();
        // serviceRepaints waits until the pending paint has finished.
        instance.serviceRepaints();
    }
    public final void run() {
        running = true;
        state = 5;
        while(running) {
            long sysTime = System.currentTimeMillis();
            try {
                if(pauseRequested) pauseGame();
                if(!frozen) {
                    updateGame();
                    repaintNow();
                }
                // 10 ms of work gives a 30 ms sleep, about 40 ms a tick; 35 ms or more gives only
                // 5 ms.
                if((sysTime = System.currentTimeMillis() - sysTime) < 35L) Thread.sleep(40L - sysTime);
                else Thread.sleep(5L);
            } catch (Exception ignored) {
            }
        }
        // Reached after stopRunning: saves slot 0 and destroys the midlet.
        SaveStore.save(0);
        running = false;
        GameMidlet.midlet.destroyApp(true);
    }
    /**
     * Switches to the pause overlay only when not already paused and the texts exist, since the
     * overlay draws wrappedText; pressed keys are cleared either way.
     */
    private static void pauseGame() {
        pauseRequested = false;
        clearPressed();
        if(state != 4 && MainMidlet.texts != null) {
            clearKeys();
            savedState = state;
            state = 4;
        }
    }
    public static void stopRunning() {
        running = false;
    }
    // 24.8 fixed-point multiply
    public static int fixedMul(long a, long b) {
        return (int)(a * b >> 8);
        }
    // 24.8 fixed-point divide; returns a unchanged when b is too small
    public static int fixedDiv(long a, long b) {
        long l;
        // (b >> 8) == 0 holds for b in 0..255; negative b goes to the division. fixedDiv(768, 512)
        // = 196608 / 512 = 384, which is 1.5.
        if((b >> 8) == 0L) l = a;
        else l = (a << 8) / b;
        return (int)l;
    }
    public static int clampMagnitude(int val, int maxMag) {
        if(val < 0) return Math.max(val, -maxMag);
        if(val > 0) return Math.min(val, maxMag);
        return val;
    }
    // fixed-point square root by Newton iterations
    public static long fixedSqrt(long val) {
        // Shift binds looser than +, so this is (val + 256) >> 1.
        long fixedVal = val + 256L >> 1;
        for(int i = 0; i < 8; i++) fixedVal = fixedVal + fixedDiv(val, fixedVal) >> 1;
        return fixedVal;
    }
    /**
     * Returns the squared distance in 24.8 with no root: dx 3.0 and dy 4.0 give 2304 + 4096 =
     * 6400, which is 25.0.
     */
    public static int distance(long x1, long y1, long x2, long y2) {
        return (int)(fixedMul(x2 - x1, x2 - x1) + fixedMul(y2 - y1, y2 - y1));
    }
    /**
     * A target 10 px along +x from the first point gives 0; 10 px along +y gives 270.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        // The result is 450 minus the quadrant angle, reduced mod 360.
        return (450 - quadrantAngle(x1, y1, x2, y2)) % 360;
    }    
    // builds a one-degree sine table by stepping a discrete oscillator
    private static void buildSinTable() {
        sinTable = new short[360];
        int velocity = 1024 * 57;
        int val = 0;
        for(int i = 0; i < 360; i++) {
            int step = val / 57;
            sinTable[i] = (short) step;
            velocity -= step;
            val += velocity / 57;
        }
    }
    /**
     * Returns sinTable[angle] >> 2, about 256·sin(angle°) in 24.8. An angle below -360 stays
     * negative and throws.
     */
    public static int cosine(int angle) {
        if(angle < 0) angle += 360;
        return sinTable[angle % 360] >> 2;
    }
    /**
     * The 90° shift gives about 256·cos(angle°); for example sine(0) reads sinTable[90] >> 2,
     * about 256.
     */
    public static int sine(int angle) {
        if(angle < 0) angle += 360;
        angle = (angle + 90) % 360;
        return sinTable[angle] >> 2;
    }
    /**
     * Uses dx = x1 - x2 and dy = y1 - y2. On an axis it returns 0, 180, 270 or 90. Otherwise it
     * adds 0, 90, 180 or 270 by quadrant to a table entry, swapping the index order by quadrant.
     * For dx -3 and dy 1: total 4, shiftX 7, shiftY 2, so index 72 with base 0.
     */
    private static int quadrantAngle(int x1, int y1, int x2, int y2) {
        boolean isPosY = true;
        boolean isPosX = true;
        int dx = x1 - x2;
        int dy = y1 - y2;
        int angle;
        if(dy < 0) isPosY = false;
        if(dx < 0) isPosX = false;        
        if(dx == 0) {
            if(dy >= 0)
                angle = 0;
            else
                angle = 180;
        } else if(dy == 0) {
            if(dx >= 0)
                angle = 270;
            else
                angle = 90;
        } else{
            int shiftX = Math.abs(dx);
            int shiftY = Math.abs(dy);
            int total = shiftX + shiftY;
            // Both deltas are nonzero here, so each ratio is 0..9 and the index stays within
            // 0..99.
            shiftX = 10 * shiftX / total;
            shiftY = 10 * shiftY / total;            
            if(!isPosX && isPosY)                
            angle = angleTable[shiftX*10+shiftY];
            else
            if(!isPosX && !isPosY)
                angle = 90 + angleTable[shiftY*10+shiftX];
            else
            if(isPosX && !isPosY)
                angle = 180 + angleTable[shiftX*10+shiftY];
            else            
            if(isPosX && isPosY)                   
                angle = 270 + angleTable[shiftY*10+shiftX];
            else
                angle = -1;
        }
        return angle;
    }
    /**
     * -370 becomes 350 and 725 becomes 5.
     */
    public static int normalizeAngle(int arg) { //Repair the angle.
        if(arg < 0) {
            for(;arg<0;arg+=360);
        } else
        if(arg > 359) arg %= 360;
        return arg;
    }
    
    public static short[] concat(short[] arr1, short[] arr2) {
        short[] result = new short[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, result, 0, arr1.length);
        for(int i = 0; i < arr2.length; i++) result[arr1.length + i] = arr2[i];
        return result;
    }
    
    /**
     * Removes start..end inclusive; length 6 with 1..3 keeps elements 0, 4 and 5.
     */
    public static short[] removeRange(short[] arr, int start, int end) {
        short[] prefix = new short[start];
        System.arraycopy(arr, 0, prefix, 0, prefix.length);
        short[] suffix = new short[Math.max(0, arr.length - end - 1)];
        System.arraycopy(arr, end + 1, suffix, 0, suffix.length);
        short[] result = new short[arr.length - (end - start) - 1];
        System.arraycopy(prefix, 0, result, 0, prefix.length);
        System.arraycopy(suffix, 0, result, prefix.length, suffix.length);
        return result;
    }
    
    /**
     * end is exclusive.
     */
    public static short[] copyRange(short[] arr, int start, int end) {
        short[] result = new short[end - start];
        System.arraycopy(arr, start, result, 0, result.length);
        return result;
    }
    
    public static boolean containsShort(int val, short[] arr) {
        for(int i = 0; i < arr.length; i++)
            if(val == arr[i]) return true;
        return false;
    }

    public static boolean containsByte(int val, byte[] arr) {
        for(int i = 0; i < arr.length; i++)
            if(val == arr[i]) return true;
        return false;
    }
    
    /**
     * Reads key/value pairs with keys at even indices; a stored value of -1 looks the same as no
     * match.
     */
    public static int lookupByte(byte[] arr, int val) {
        int i = 0;
        while(i < arr.length) {
            if(val == arr[i]) return arr[i+1];
            i += 2;
        }
        return -1;
    }
    
    public static int indexOf(byte[] arr, int val) {
        for(int i = 0; i < arr.length; i++)
            if(val == arr[i]) return i;
        return -1;
    }
    
    public static int lookupChar(char[] arr, int val) {
        int i = 0;
        while(i < arr.length) {
            if(val == arr[i]) return arr[i+1];
            i += 2;
        }
        return -1;
    }
    
    /**
     * Matches values at odd indices and returns the key before them; an odd-length array runs past
     * the end when no value matches first.
     */
    public static int reverseLookupByte(byte[] arr, int val) {
        int i = 0;
        while(i < arr.length) {
            if(val == arr[i+1]) return arr[i];
            i += 2;
        }
        return -1;
    }
    
    /**
     * Compares font references, so any other Font gives 0.
     */
    public static int fontHeight(Font font) {
        if(font == smallFont) return smallFontHeight;
        if(font == boldFont) return boldFontHeight;
        return 0;
    }
        
    /**
     * Treats scaleCode[0] as a percentage unless it is 'd'. With integer truncation, removeScale
     * does not always undo it: at 50%, 3 gives 1, which comes back as 2.
     */
    public static int applyScale(int value) {
        if(scaleCode[0] == 'd') return value;
        return (value * scaleCode[0]) / 100;
    }
    
    public static int removeScale(int value) {
        if(scaleCode[0] == 'd') return value;
        return (value * 100) / scaleCode[0];
    }
}
