import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the services GameCanvas draws, reads and plays through: texts, data files,
 * sprites, text drawing, menus, sound, options and the record store.
 */
public final class Engine extends MIDlet
{
    protected void startApp()
    {
        if(canvas != null)
        {
            return;
        }
        instance = this;
        GameCanvas.fonts = new Font[3];
        GameCanvas.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        GameCanvas.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        GameCanvas.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        GameCanvas.switchScreen(1);
        canvas.thread = new Thread(canvas);
        canvas.thread.start();
    }

    protected void pauseApp()
    {
        canvas.pauseGame();
    }

    /**
     * Ends the frame loop and tells the host. The host calls this again while it destroys the
     * MIDlet, so only the first call notifies it.
     */
    public void destroyApp(boolean unconditional)
    {
        if(canvas.running)
        {
            canvas.running = false;
            stopSound();
            notifyDestroyed();
        }
    }

    /**
     * Colours. palette: 0 pause background, 6 loading shadow, 10 pause and loading text, 14
     * loading background, 16 to 22 splash backgrounds, 23 to 43 texts, panels and backgrounds of
     * the screens. colors: 0 menu background, 1 menu text and the bar of transition 9, 2 the
     * selected entry, 3 the title bar, 4 the other entries.
     */
    public static void init()
    {
        GameCanvas.palette = new int[] {
            0x102040, 0, 0, 0, 0, 0, 0x000000, 0, 0, 0,
            0xffffff, 0, 0, 0, 0x2a4a7a, 0, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
            0xffffff, 0xffffff, 0xffffff, 0x102040, 0x102040, 0xffffff, 0x102040, 0xd0d8e8,
            0x102040, 0x102040, 0xffffff, 0xe8eef8, 0x6080b0, 0xc8d4ea, 0xc8d4ea, 0xc8d4ea,
            0, 0x8090a8, 0x304060, 0xffffff, 0xf4f6fb, 0x3060a0, 0xffffff, 0x304060
        };
        colors = new int[] {0x102040, 0xffffff, 0x3060a0, 0x204080, 0xc0d0ff};
        options[1] = true;
        options[4] = true;
        menuData = new short[17][];
        for(int menu = 0; menu < MENUS.length; menu++)
        {
            short entries[] = MENUS[menu];
            menuData[entries[0]] = new short[entries.length - 6];
            System.arraycopy(entries, 6, menuData[entries[0]], 0, entries.length - 6);
        }
        showOptionStates();
    }

    /**
     * Takes the language of the locale (such as "EN-US") where its texts are shipped, else
     * English.
     */
    public static void setLanguage(String locale)
    {
        language = "en";
        if(locale != null && locale.length() >= 2)
        {
            String wanted = locale.substring(0, 2).toLowerCase();
            InputStream stream = openResource((new StringBuffer()).append("lang/").append(wanted).append(".txt").toString());
            if(stream != null)
            {
                language = wanted;
                try
                {
                    stream.close();
                }
                catch(Exception e) { }
            }
        }
    }

    /**
     * Reads lang/LANGUAGE.txt: "[N]" starts the texts of pack N (0 the game's own), and each
     * "index=text" line gives text N << 16 | index. The games list is as long as the texts of
     * its games.
     */
    public static void loadTexts()
    {
        texts = new Hashtable();
        try
        {
            InputStreamReader reader = new InputStreamReader(openResource((new StringBuffer()).append("lang/").append(language).append(".txt").toString()), "UTF-8");
            StringBuffer line = new StringBuffer();
            int section = 0;
            int c = 0;
            while(c != -1)
            {
                c = reader.read();
                if(c != '\n' && c != -1)
                {
                    if(c != '\r')
                    {
                        line.append((char)c);
                    }
                    continue;
                }
                String text = line.toString();
                line.setLength(0);
                int equals = text.indexOf('=');
                if(text.startsWith("["))
                {
                    section = Integer.parseInt(text.substring(1, text.indexOf(']')));
                } else
                if(equals > 0 && !text.startsWith("#"))
                {
                    int id = section << 16 | Integer.parseInt(text.substring(0, equals).trim());
                    texts.put(new Integer(id), text.substring(equals + 1));
                }
            }
            reader.close();
        }
        catch(Exception e)
        {
        }
        gameCount = 0;
        while(texts.containsKey(new Integer(32001 + 3 * gameCount)))
        {
            gameCount++;
        }
        gameWrap = 1;
        gameIndex = 0;
    }

    public static String getText(int id)
    {
        String text = (String)texts.get(new Integer(id));
        if(text == null)
        {
            return "";
        }
        return text;
    }

    /**
     * The stream of a resource shipped with the game, by its name without the leading slash, or
     * null when there is none.
     */
    public static InputStream openResource(String name)
    {
        return Engine.class.getResourceAsStream((new StringBuffer()).append("/").append(name).toString());
    }

    /**
     * Reads the sprite table "sprites.txt": a line per sprite of id, frame count, frame width,
     * frame height and load group. Each sprite's image is sp/ID.png, its frames laid out as
     * column | row << 4.
     */
    public static void loadSpriteData()
    {
        spriteData = new short[SPRITE_COUNT * 10];
        spriteImages = new Image[SPRITE_COUNT];
        try
        {
            InputStreamReader reader = new InputStreamReader(openResource("sprites.txt"), "UTF-8");
            Vector values = new Vector();
            StringBuffer word = new StringBuffer();
            int c = 0;
            while(c != -1)
            {
                c = reader.read();
                if(c == '#')
                {
                    while(c != '\n' && c != -1)
                    {
                        c = reader.read();
                    }
                }
                if(c >= '0' && c <= '9')
                {
                    word.append((char)c);
                } else
                if(word.length() > 0)
                {
                    values.addElement(word.toString());
                    word.setLength(0);
                }
            }
            reader.close();
            for(int i = 0; i + 4 < values.size(); i += 5)
            {
                int sprite = Integer.parseInt((String)values.elementAt(i));
                spriteData[sprite * 10 + 1] = Short.parseShort((String)values.elementAt(i + 1));
                spriteData[sprite * 10 + 4] = Short.parseShort((String)values.elementAt(i + 2));
                spriteData[sprite * 10 + 5] = Short.parseShort((String)values.elementAt(i + 3));
                spriteData[sprite * 10 + 8] = Short.parseShort((String)values.elementAt(i + 4));
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Loads the image of every sprite marked needed (field 9) that is not loaded yet, raising the
     * progress of the running transition from where it stands to 100.
     */
    public static void updateSprites()
    {
        int missing = 0;
        for(int sprite = 0; sprite < SPRITE_COUNT; sprite++)
        {
            if(spriteData[sprite * 10 + 9] == 1 && spriteImages[sprite] == null)
            {
                missing++;
            }
        }
        int start = GameCanvas.transition == null ? 0 : GameCanvas.transition.progress;
        int loaded = 0;
        for(int sprite = 0; sprite < SPRITE_COUNT; sprite++)
        {
            if(spriteData[sprite * 10 + 9] == 1 && spriteImages[sprite] == null)
            {
                try
                {
                    spriteImages[sprite] = Image.createImage((new StringBuffer()).append("/sp/").append(sprite).append(".png").toString());
                }
                catch(Exception e)
                {
                }
                loaded++;
                if(GameCanvas.transition != null)
                {
                    GameCanvas.transition.progress = start + (100 - start) * loaded / missing;
                }
            }
        }
        if(GameCanvas.transition != null)
        {
            GameCanvas.transition.progress = 100;
        }
    }

    public static void releaseSprites()
    {
        for(int sprite = 0; sprite < SPRITE_COUNT; sprite++)
        {
            if(spriteData[sprite * 10 + 9] == 0)
            {
                spriteImages[sprite] = null;
            }
        }
    }

    /**
     * Draws one frame of a sprite with its top left at x, y: frame is column | row << 4 within
     * the sprite's image. Nothing is drawn while the image is not loaded.
     */
    public static void drawSprite(Graphics g, int x, int y, int sprite, int frame)
    {
        Image image = spriteImages[sprite];
        if(image == null)
        {
            return;
        }
        int frameWidth = spriteData[sprite * 10 + 4];
        int frameHeight = spriteData[sprite * 10 + 5];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - (frame & 0xf) * frameWidth, y - (frame >> 4) * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws text in fonts[font], or with font 99 as digits from the sprite passed as effect.
     * Anchor 1 centres and 2 right-aligns; 16 centres vertically and 32 aligns the bottom. Effect
     * 0 is plain, 1 adds a drop shadow and any other value an outline, in the shadow colour.
     */
    public static void drawString(Graphics g, int x, int y, String text, int font, int anchor, int effect, int color, int shadow)
    {
        if(font == 99)
        {
            int digitWidth = spriteData[effect * 10 + 4];
            x -= alignX(anchor, text.length() * digitWidth);
            y -= alignY(anchor, spriteData[effect * 10 + 5]);
            for(int i = 0; i < text.length(); i++)
            {
                drawSprite(g, x + i * digitWidth, y, effect, text.charAt(i) - '0');
            }
            return;
        }
        Font f = GameCanvas.fonts[font];
        g.setFont(f);
        x -= alignX(anchor, f.stringWidth(text));
        y -= alignY(anchor, f.getHeight());
        if(effect != 0)
        {
            g.setColor(shadow);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            if(effect != 1)
            {
                g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static int alignX(int anchor, int textWidth)
    {
        if((anchor & 3) == 1)
        {
            return textWidth / 2;
        }
        if((anchor & 3) == 2)
        {
            return textWidth;
        }
        return 0;
    }

    private static int alignY(int anchor, int textHeight)
    {
        if((anchor & 16) != 0)
        {
            return textHeight / 2;
        }
        if((anchor & 32) != 0)
        {
            return textHeight;
        }
        return 0;
    }

    public static int getFontHeight(int font)
    {
        return GameCanvas.fonts[font].getHeight();
    }

    /**
     * Splits text, from index start on, into lines no wider than width, at spaces and at '\n'. A
     * word wider than a line stands on a line of its own.
     */
    public static String[] wrapText(String text, Font font, int width, int start)
    {
        Vector lines = new Vector();
        while(true)
        {
            int end = text.indexOf('\n', start);
            if(end < 0)
            {
                end = text.length();
            }
            String line = "";
            int wordStart = start;
            while(wordStart <= end)
            {
                int wordEnd = text.indexOf(' ', wordStart);
                if(wordEnd < 0 || wordEnd > end)
                {
                    wordEnd = end;
                }
                String word = text.substring(wordStart, wordEnd);
                String joined = (new StringBuffer()).append(line).append(" ").append(word).toString();
                if(line.length() == 0)
                {
                    line = word;
                } else
                if(font.stringWidth(joined) <= width)
                {
                    line = joined;
                } else
                {
                    lines.addElement(line);
                    line = word;
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line);
            if(end >= text.length())
            {
                break;
            }
            start = end + 1;
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void setClip(Graphics g, int x, int y, int clipWidth, int clipHeight)
    {
        clip[0] = x;
        clip[1] = y;
        clip[2] = clipWidth;
        clip[3] = clipHeight;
        g.setClip(x, y, clipWidth, clipHeight);
    }

    /**
     * Restores the clip of the last setClip.
     */
    public static void resetClip(Graphics g)
    {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * 0 to n - 1, or 0 when n is not positive.
     */
    public static int random(int n)
    {
        if(n <= 0)
        {
            return 0;
        }
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * a to b, both included.
     */
    public static int random(int a, int b)
    {
        return a + random(b - a + 1);
    }

    /**
     * Shows no old splash image until the next one is loaded, and frees its memory.
     */
    public static void resetSplash()
    {
        GameCanvas.splashLoaded = false;
        System.gc();
    }

    /**
     * Makes a menu current from its first entry, with its flags and targets.
     */
    public static void setMenu(int id)
    {
        menuId = id;
        menuSelection = 0;
        menuScroll = 0;
        short info[] = menuInfo(id);
        menuFlags = info[2];
        leftSoftTarget = info[3];
        rightSoftTarget = info[4];
        fireTarget = info[5];
    }

    private static short[] menuInfo(int id)
    {
        int menu = 0;
        while(MENUS[menu][0] != id)
        {
            menu++;
        }
        return MENUS[menu];
    }

    public static void showMenu()
    {
        menuActive = true;
    }

    private static void hideMenu()
    {
        menuActive = false;
        menuId = -1;
    }

    private static void pushMenu()
    {
        menuStack.push(new Integer(menuId));
        menuStack.push(new Integer(menuSelection));
        menuStack.push(new Integer(menuScroll));
    }

    /**
     * A plain menu id (below 256) pushes the current menu and opens that menu at selection. Any
     * other target is an action: low byte 3 shows menu, 4 enters screen and 5 starts transition
     * (the high byte), 6 starts game mode, 7 turns option on or off, 8 opens the score list (screen value), 9
     * goes back, 10 quits to the main menu, 11 answers the sound question and 12 opens the link
     * of the game on show.
     */
    public static void gotoMenu(int target, int selection)
    {
        if(target < 256)
        {
            pushMenu();
            setMenu(target);
            while(menuSelection < selection)
            {
                menuDown();
            }
            showMenu();
        } else
        {
            doAction(target, 0);
        }
    }

    private static void doAction(int action, int value)
    {
        int number = action >> 8;
        switch(action & 0xff)
        {
            case 3:
                setMenu(number);
                showMenu();
                break;

            case 4:
                hideMenu();
                GameCanvas.switchScreen(number);
                break;

            case 5:
                hideMenu();
                new Transition(canvas, number, -1);
                break;

            case 6:
                hideMenu();
                menuStack.removeAllElements();
                stopSound();
                GameCanvas.mode = (byte)number;
                if(number == 2)
                {
                    GameCanvas.levelNumber = GameCanvas.lastLevel;
                }
                GameCanvas.playerCount = (byte)value;
                GameCanvas.startLevel();
                break;

            case 7:
                options[number] = !options[number];
                showOptionStates();
                if(number == 1 && !options[1])
                {
                    stopSound();
                }
                if(number == 1 && options[1] && canvas.screenId < 10)
                {
                    playSound(1);
                }
                break;

            case 8:
                hideMenu();
                menuStack.removeAllElements();
                GameCanvas.phase = 1;
                GameCanvas.subMode = 0;
                GameCanvas.switchScreen(value);
                break;

            case 9:
                menuBack();
                break;

            case 10:
                stopSound();
                GameCanvas.screenTransition = -1;
                playSound(1);
                menuStack.removeAllElements();
                setMenu(0);
                showMenu();
                break;

            case 11:
                options[number] = value != 0;
                showOptionStates();
                menuStack.removeAllElements();
                setMenu(0);
                showMenu();
                playSound(1);
                break;

            case 12:
                try
                {
                    instance.platformRequest(getText(32001 + 3 * gameIndex));
                }
                catch(Exception e)
                {
                }
                break;

            default:
                break;
        }
    }

    /**
     * The option entries show On or Off as their second text.
     */
    private static void showOptionStates()
    {
        short entries[] = menuData[3];
        for(int i = 0; i < entries.length; i += 4)
        {
            entries[i + 3] = options[entries[i + 1] >> 8] ? T_ON : T_OFF;
        }
    }

    public static void menuUp()
    {
        menuSelection--;
        if(menuSelection < 0)
        {
            menuSelection = menuData[menuId].length / 4 - 1;
        }
        scrollToSelection();
    }

    public static void menuDown()
    {
        menuSelection++;
        if(menuSelection >= menuData[menuId].length / 4)
        {
            menuSelection = 0;
        }
        scrollToSelection();
    }

    private static void scrollToSelection()
    {
        int rows = menuRows();
        if(menuSelection < menuScroll)
        {
            menuScroll = menuSelection;
        }
        if(menuSelection >= menuScroll + rows)
        {
            menuScroll = menuSelection - rows + 1;
        }
    }

    /**
     * How many entries fit between the title bar and the soft-key bar.
     */
    private static int menuRows()
    {
        int rowHeight = getFontHeight(1) + 6;
        return (GameCanvas.height - 2 * rowHeight) / rowHeight;
    }

    public static void menuSelect()
    {
        short entries[] = menuData[menuId];
        int action = entries[menuSelection * 4 + 1];
        // The menu that opens a list of games is where back from that list returns.
        if((action & 0xff) == 5 && action >= 256)
        {
            pushMenu();
        }
        if(action < 256)
        {
            gotoMenu(action, 0);
        } else
        {
            doAction(action, entries[menuSelection * 4 + 2]);
        }
    }

    /**
     * Returns to the menu on the stack. With none, the in-game menu closes over its screen and
     * any other way back ends on the main menu.
     */
    public static void menuBack()
    {
        if(!menuStack.isEmpty())
        {
            int scroll = ((Integer)menuStack.pop()).intValue();
            int selection = ((Integer)menuStack.pop()).intValue();
            setMenu(((Integer)menuStack.pop()).intValue());
            menuSelection = selection;
            menuScroll = scroll;
            showMenu();
        } else
        if(menuId == 12)
        {
            hideMenu();
        } else
        {
            setMenu(0);
            showMenu();
        }
    }

    /**
     * The entry of menu 11 that shows the game on show: the selected one of the current menu.
     */
    public static int getMenuIndex(int menu)
    {
        if(menu == 11)
        {
            return menuSelection;
        }
        return 0;
    }

    /**
     * Draws a menu: full screen, or a box over the screen when menuFlags bit 2 is set. Menu 11
     * shows gameImage with the game's name and description.
     */
    public static void drawMenu(Graphics g, int id)
    {
        int width = GameCanvas.width;
        int height = GameCanvas.height;
        int rowHeight = getFontHeight(1) + 6;
        short entries[] = menuData[id];
        int count = entries.length / 4;
        int top = 0;
        int bottom = height;
        if((menuFlags & 2) != 0)
        {
            top = (height - (count + 1) * rowHeight) / 2 - 4;
            bottom = top + (count + 1) * rowHeight + 8;
        }
        setClip(g, 0, 0, width, height);
        g.setColor(colors[0]);
        g.fillRect(0, top, width, bottom - top);
        g.setColor(colors[3]);
        g.fillRect(0, top, width, rowHeight);
        drawString(g, width / 2, top + rowHeight / 2, getText(menuInfo(id)[1]), 1, 17, 0, colors[1], 0);
        if(id == 11)
        {
            int y = rowHeight + 4;
            if(gameImage != null)
            {
                g.drawImage(gameImage, width / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += gameImage.getHeight() + 4;
            }
            drawString(g, width / 2, y, getText(entries[0]), 1, 1, 0, colors[1], 0);
            y += getFontHeight(1) + 2;
            String lines[] = wrapText(getText(entries[3]), GameCanvas.fonts[2], width - 8, 0);
            for(int i = 0; i < lines.length && y < height - rowHeight; i++)
            {
                drawString(g, width / 2, y, lines[i], 2, 1, 0, colors[4], 0);
                y += getFontHeight(2);
            }
            drawString(g, 2, height / 2, "<", 1, 16, 0, colors[1], 0);
            drawString(g, width - 2, height / 2, ">", 1, 18, 0, colors[1], 0);
        } else
        {
            int rows = (bottom - top - rowHeight) / rowHeight;
            if((menuFlags & 2) == 0)
            {
                rows = menuRows();
            }
            for(int row = 0; row < rows && menuScroll + row < count; row++)
            {
                int entry = menuScroll + row;
                int y = top + rowHeight * (row + 1);
                int color = colors[4];
                if(entry == menuSelection)
                {
                    g.setColor(colors[2]);
                    g.fillRect(0, y + 1, width, rowHeight - 2);
                    color = colors[1];
                }
                drawString(g, 6, y + rowHeight / 2, getText(entries[entry * 4]), 1, 16, 0, color, 0);
                if(entries[entry * 4 + 3] != 0)
                {
                    drawString(g, width - 6, y + rowHeight / 2, getText(entries[entry * 4 + 3]), 1, 18, 0, color, 0);
                }
            }
            if(menuScroll > 0)
            {
                drawString(g, width - 6, top + rowHeight, "^", 2, 2, 0, colors[1], 0);
            }
            if(menuScroll + rows < count)
            {
                drawString(g, width - 6, top + rowHeight * (rows + 1), "v", 2, 34, 0, colors[1], 0);
            }
        }
        if((menuFlags & 2) == 0)
        {
            g.setColor(colors[3]);
            g.fillRect(0, height - getFontHeight(2) - 4, width, getFontHeight(2) + 4);
            drawString(g, 3, height - 2, getText(T_SELECT), 2, 32, 0, colors[1], 0);
            drawString(g, width - 3, height - 2, getText(rightSoftTarget == 772 ? T_EXIT : T_BACK), 2, 34, 0, colors[1], 0);
        }
    }

    public static boolean isOptionOn(int option)
    {
        return options[option];
    }

    /**
     * Plays sound id (resource snd/ID.wav) when the sound option is on, replacing the one that
     * plays. The music of the menus (1), the result screen (2), the questions (5) and the gallery
     * and score list (6) loops.
     */
    public static void playSound(int id)
    {
        if(!options[1])
        {
            return;
        }
        stopSound();
        try
        {
            player = Manager.createPlayer(openResource((new StringBuffer()).append("snd/").append(id).append(".wav").toString()), "audio/x-wav");
            if(id == 1 || id == 2 || id == 5 || id == 6)
            {
                player.setLoopCount(-1);
            }
            player.start();
        }
        catch(Exception e)
        {
        }
    }

    public static void stopSound()
    {
        if(player != null)
        {
            try
            {
                player.stop();
                player.close();
            }
            catch(Exception e)
            {
            }
            player = null;
        }
    }

    public static void pauseSound()
    {
        if(player != null)
        {
            try
            {
                player.stop();
            }
            catch(Exception e)
            {
            }
        }
    }

    public static void resumeSound()
    {
        if(player != null && options[1])
        {
            try
            {
                player.start();
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Carries out the state a finished transition handed on, on the frame loop's thread.
     */
    public static void processPending()
    {
        updatePending = false;
        GameCanvas.transition = null;
        gotoMenu(pendingAction, 0);
    }

    public static void beginSave()
    {
        byteOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteOut);
    }

    /**
     * Writes the bytes of byteOut as the given record, adding empty records up to it.
     */
    public static void endSave(int record)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            while(store.getNumRecords() < record)
            {
                store.addRecord(null, 0, 0);
            }
            byte data[] = byteOut.toByteArray();
            store.setRecord(record, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    public static boolean hasRecord(int record)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            boolean has = store.getNumRecords() >= record && store.getRecordSize(record) > 0;
            store.closeRecordStore();
            return has;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public static void beginLoad(int record)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byteIn = new ByteArrayInputStream(store.getRecord(record));
            dataIn = new DataInputStream(byteIn);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    static final int SPRITE_COUNT = 96;
    static final String STORE_NAME = "quiz";
    static final short T_ON = 217;
    static final short T_OFF = 218;
    static final short T_SELECT = 228;
    static final short T_BACK = 229;
    static final short T_EXIT = 210;
    /**
     * Each row: menu id, title text, menuFlags, left soft, right soft and fire targets (-1 = select
     * and back), then four shorts an entry: text id, action (see gotoMenu), the action's value and
     * a second text id.
     */
    static final short MENUS[][] = {
        {0, 200, 0, -1, 772, -1,
            201, 1 << 8 | 6, 0, 0, 202, 2 << 8 | 6, 0, 0, 203, 3 << 8 | 6, 0, 0, 204, 1, 0, 0,
            205, 2, 0, 0, 206, 112 << 8 | 4, 0, 0, 207, 1 << 8 | 8, 128, 0, 208, 3, 0, 0,
            209, 9 << 8 | 5, 0, 0, 210, 3 << 8 | 4, 0, 0},
        {1, 204, 0, -1, -1, -1, 212, 4 << 8 | 6, 2, 0, 213, 4 << 8 | 6, 3, 0, 214, 4 << 8 | 6, 4, 0},
        {2, 205, 0, -1, -1, -1, 212, 5 << 8 | 6, 2, 0, 213, 5 << 8 | 6, 3, 0, 214, 5 << 8 | 6, 4, 0},
        {3, 208, 0, -1, -1, -1, 215, 1 << 8 | 7, 0, 0, 216, 4 << 8 | 7, 0, 0},
        {11, 209, 0, -1, -1, -1, 0, 14, 0, 0},
        {12, 219, 2, -1, -1, -1, 220, 1 << 8 | 9, 0, 0, 208, 3, 0, 0, 221, 1 << 8 | 10, 0, 0},
        {13, 222, 0, -1, -1, -1, 223, 1 << 8 | 11, 1, 0, 224, 1 << 8 | 11, 0, 0},
        {14, 209, 0, -1, -1, -1, 225, 1 << 8 | 12, 0, 0, 229, 1 << 8 | 9, 0, 0},
        {16, 209, 0, -1, -1, -1, 227, 14, 0, 0}
    };

    static Engine instance;
    static GameCanvas canvas;
    static short spriteData[];
    static Image spriteImages[];
    static int colors[];
    static Hashtable texts = new Hashtable();
    static String language = "en";
    static Random random = new Random();
    static int clip[] = new int[4];
    static boolean options[] = new boolean[5];
    static Player player;
    static short menuData[][];
    static int menuId = -1;
    static boolean menuActive;
    static int menuFlags;
    static Stack menuStack = new Stack();
    static int menuSelection;
    static int menuScroll;
    static int leftSoftTarget = -1;
    static int rightSoftTarget = -1;
    static int fireTarget = -1;
    static int gameIndex;
    static int gameCount;
    static int gameWrap;
    static Image gameImage;
    static boolean updatePending;
    static int pendingAction;
    static ByteArrayOutputStream byteOut;
    static DataOutputStream dataOut;
    static ByteArrayInputStream byteIn;
    static DataInputStream dataIn;
}
