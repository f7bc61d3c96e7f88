import javax.microedition.lcdui.Graphics;

/**
 * The title menu (id 0) and the in-game menu (id 8), shown while GameMidlet.state is 6, with the
 * help page that both can open. Items are held as their text indices, which also name what they
 * do: 0 new game, 1 continue, 2 sound, 4 help, 5 exit, 6 resume, 7 save and quit.
 */
public final class MenuScreen {
    public static int menuId;
    public static int cursor;
    public static boolean helpOpen;
    private static int[] titleItems, gameItems;
    private static String[] titleLabels, gameLabels;

    /**
     * Builds both item lists from the loaded texts. Continue is listed only once a save exists.
     */
    public static void initMenus() {
        if (GameMidlet.hasSavedGame) titleItems = new int[] {0, 1, 2, 4, 5};
        else titleItems = new int[] {0, 2, 4, 5};
        gameItems = new int[] {6, 2, 4, 7};
        titleLabels = new String[titleItems.length];
        gameLabels = new String[gameItems.length];
        for (int i = 0; i < titleItems.length; i++) titleLabels[i] = MainMidlet.getText(titleItems[i]);
        for (int i = 0; i < gameItems.length; i++) gameLabels[i] = MainMidlet.getText(gameItems[i]);
        initToggleMenu();
    }

    /**
     * Sets the sound item's label from GameMidlet.soundOn: text 2 when on, 3 when off.
     */
    public static void initToggleMenu() {
        String label = MainMidlet.getText(GameMidlet.soundOn ? 2 : 3);
        for (int i = 0; i < titleItems.length; i++) if (titleItems[i] == 2) titleLabels[i] = label;
        for (int i = 0; i < gameItems.length; i++) if (gameItems[i] == 2) gameLabels[i] = label;
    }

    public static void openMenu(int id, boolean reset) {
        menuId = id;
        helpOpen = false;
        if (reset || cursor >= items().length) cursor = 0;
        GameWorld.needsRedraw = true;
        GameMidlet.state = 6;
    }

    private static int[] items() {
        return menuId == 8 ? gameItems : titleItems;
    }

    public static void update() {
        if (helpOpen) {
            if (GameMidlet.consumePressed(16 | 64 | 128)) {
                helpOpen = false;
                GameMidlet.clearKeys();
            }
            return;
        }
        int[] items = items();
        // In the in-game menu the left soft key, which opened it, closes it again.
        if (menuId == 8 && GameMidlet.consumePressed(64)) {
            resume();
        } else if (GameMidlet.consumePressed(1)) {
            cursor = (cursor + items.length - 1) % items.length;
        } else if (GameMidlet.consumePressed(2)) {
            cursor = (cursor + 1) % items.length;
        } else if (GameMidlet.consumePressed(16 | 64)) {
            GameMidlet.clearKeys();
            GameScreen.playSound(1);
            select(items[cursor]);
        }
    }

    private static void select(int item) {
        switch (item) {
            case 0:
                GameMidlet.instance.startLevel(0);
                break;
            case 1:
                GameMidlet.instance.startLevel(1);
                break;
            case 2:
                GameMidlet.soundOn = !GameMidlet.soundOn;
                SaveStore.save(0);
                initToggleMenu();
                break;
            case 4:
                helpOpen = true;
                break;
            case 5:
                GameMidlet.stopRunning();
                break;
            case 6:
                resume();
                break;
            case 7:
                GameMidlet.instance.session.saveState();
                GameMidlet.instance.saving = false;
                GameMidlet.endLoading();
                // resetGame reopens the title menu.
                GameMidlet.instance.resetGame();
                break;
        }
    }

    private static void resume() {
        GameMidlet.clearKeys();
        GameWorld.needsRedraw = true;
        GameMidlet.state = 10;
    }

    public static void paint(Graphics g) {
        if (helpOpen) {
            paintHelp(g);
            GameMidlet.drawHints(g, 1);
            return;
        }
        if (menuId == 8 && GameMidlet.instance.session != null) {
            // The HUD is drawn only on frames that set needsRedraw.
            GameWorld.needsRedraw = true;
            GameMidlet.instance.session.paint(g);
            g.setClip(0, 0, 128, 128);
        } else if (GameMidlet.titleSprite != null) {
            GameMidlet.titleSprite.draw(g, 0, 0);
        } else {
            GameMidlet.fillScreen(g, 0);
        }
        String[] labels = menuId == 8 ? gameLabels : titleLabels;
        int rowH = GameScreen.smallFontHeight + 2;
        int h = labels.length * rowH + 6;
        if (menuId == 8) h += GameScreen.boldFontHeight + 2;
        // The title menu sits low, under the title art; the in-game menu is centred.
        int y = menuId == 8 ? (128 - h) >> 1 : 124 - h;
        g.setColor(0x343437);
        g.fillRect(13, y - 1, 102, h + 2);
        g.setColor(0xF3DEC1);
        g.fillRect(14, y, 100, h);
        y += 3;
        if (menuId == 8) {
            g.setColor(0x343437);
            GameMidlet.drawText(g, GameScreen.boldFont, MainMidlet.getText(9), 64, y, 1);
            y += GameScreen.boldFontHeight + 2;
        }
        for (int i = 0; i < labels.length; i++) {
            if (i == cursor) {
                g.setColor(0xDBBB93);
                g.fillRect(16, y, 96, rowH);
            }
            g.setColor(0x343437);
            GameMidlet.drawText(g, GameScreen.smallFont, labels[i], 64, y + 1, 1);
            y += rowH;
        }
        // Bit 2: the select hint in the left soft key's corner; bit 4 in the in-game menu, the
        // same menu hint as in the game, since that key closes the menu.
        GameMidlet.drawHints(g, menuId == 8 ? 4 : 2);
    }

    /**
     * The keys, one a line. The soft key texts sit on the side of their keys.
     */
    private static void paintHelp(Graphics g) {
        GameMidlet.fillScreen(g, 0xF3DEC1);
        g.setColor(0x343437);
        int y = 2;
        GameMidlet.drawText(g, GameScreen.boldFont, MainMidlet.getText(8), 64, y, 1);
        y += GameScreen.boldFontHeight + 3;
        String[] lines = {GameScreen.getLabel2(), GameScreen.getLabel8(), GameScreen.getLabel4(),
            GameScreen.getLabel6(), GameScreen.getLabel5()};
        for (int i = 0; i < lines.length; i++) {
            GameMidlet.drawText(g, GameScreen.smallFont, lines[i], 64, y, 1);
            y += GameScreen.smallFontHeight + 1;
        }
        GameMidlet.drawText(g, GameScreen.smallFont, GameScreen.getLeftSoftKeyText(), 3, y, 0);
        y += GameScreen.smallFontHeight + 1;
        GameMidlet.drawText(g, GameScreen.smallFont, GameScreen.getRightSoftKeyText(), 125, y, 8);
    }
}
