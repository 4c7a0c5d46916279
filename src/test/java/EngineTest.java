/*
 * Drives the engine's parts directly on the running game: text lookup and wrapping, the shipped
 * packs and settings, sprite loading and drawing, the menu back stack, sound control and the
 * record store. The game is booted once for the class. After each test the sound player is
 * dropped, option 1 is turned back on and the main menu is shown, so no test depends on another's
 * screen or sound state.
 */
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the jobs rest on: texts, shipped data, sprites, menus, sound and the record store,
 * in the running game.
 */
public class EngineTest
{
    @BeforeClass
    public static void boot()
    {
        // Phone.mainMenu boots the emulator first if no canvas exists yet, so one game serves
        // every test of the class.
        Phone.mainMenu();
    }

    @After
    public void backToTheMainMenu()
    {
        // Drops the recording proxy Player that the sound test installs, and turns option 1 back
        // on because that test switches it off.
        Engine.player = null;
        Engine.options[1] = true;
        Phone.mainMenu();
    }

    @Test
    public void textsFollowTheLocaleLanguageOrEnglish()
    {
        Engine.setLanguage(null);
        assertEquals("en", Engine.language);
        // FR-FR ends on en, the same as a null locale.
        Engine.setLanguage("FR-FR");
        assertEquals("en", Engine.language);
        Engine.setLanguage("EN-GB");
        Engine.loadTexts();
        assertEquals("Player", Engine.getText(34));
        // The high 16 bits pick a group of texts and the low bits a text within it, as in the pack
        // question ids built below.
        assertEquals("What is the capital of France?", Engine.getText(1 << 16 | 201));
        // An id with no text yields an empty string, not null.
        assertEquals("", Engine.getText(999));
        assertEquals(2, Engine.gameCount);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndLineBreaksWithinTheWidth()
    {
        javax.microedition.lcdui.Font font = GameCanvas.fonts[2];
        // The width is exactly that of "one two three", so the first line must hold those three
        // words, and the newline must put EIGHT on a line of its own.
        String lines[] = Engine.wrapText("one two three four five six seven\nEIGHT", font, font.stringWidth("one two three"), 0);
        assertEquals("one two three", lines[0]);
        assertEquals("EIGHT", lines[lines.length - 1]);
        for(int i = 0; i < lines.length; i++)
        {
            assertTrue(font.stringWidth(lines[i]) <= font.stringWidth("one two three"));
        }
        // A word wider than the width is kept whole on its own line rather than cut.
        assertArrayEquals(new String[] {"x", "unbreakable", "y"}, Engine.wrapText("x unbreakable y", font, font.stringWidth("x"), 0));
    }

    @Test
    public void shippedConfigAndPacksGiveEveryMode()
    {
        assertTrue(GameCanvas.maxLevel >= 3);
        assertTrue(GameCanvas.useSlots && GameCanvas.hasRewards && GameCanvas.useRanking);
        assertEquals(3, GameCanvas.galleryCount);
        assertEquals(1, GameCanvas.answerMode);
        assertEquals(2, GameCanvas.hintLevel);
        boolean multiple = false;
        boolean large = false;
        for(short pack = 0; pack < GameCanvas.packCount; pack++)
        {
            assertEquals(8, GameCanvas.packItemCount[pack]);
            for(short item = 0; item < 8; item++)
            {
                multiple |= GameCanvas.hasMultipleAnswers(pack, item);
                // Items whose second value is negative have no picture and are checked against
                // sprite 0 instead.
                short picture = GameCanvas.packData[pack][item][1] >= 0 ? GameCanvas.getPictureSprite(pack, item) : 0;
                large |= Engine.spriteData[picture * 10 + 4] > GameCanvas.width;
                // Builds the question's text id: the item's first value modulo 500, plus the
                // pack's base, joined with group pack + 1. For pack 0 and a first value of 3 this
                // gives 204 | 1 << 16, text 204 of group 1.
                assertFalse(Engine.getText(GameCanvas.packData[pack][item][0] % 500 + new int[] {201, 62, 100}[pack] | pack + 1 << 16).equals(""));
            }
        }
        assertTrue(multiple);
        assertTrue(large);
    }

    @Test
    public void spritesLoadWhenMarkedAndAreReleasedWhenNot()
    {
        // Entry 259 is the last of sprite 25's ten values. Setting it marks the sprite, so
        // updateSprites loads its image, and once the entry is cleared releaseSprites frees the
        // image.
        Engine.spriteData[259] = 1;
        Engine.updateSprites();
        assertNotNull(Engine.spriteImages[25]);
        Engine.spriteData[259] = 0;
        Engine.releaseSprites();
        assertNull(Engine.spriteImages[25]);
    }

    @Test
    public void drawSpriteDrawsOnlyItsFrameAndKeepsTheClip()
    {
        Engine.spriteData[89] = 1;
        Engine.updateSprites();
        Image image = Image.createImage(30, 30);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 30, 30);
        // Sprite 8, marked through entry 89, is drawn at 5,5. Its frame must cover pixel 10,10 but
        // not 16,10 or 10,16, and afterwards the clip must still span the whole 30-pixel image.
        Engine.drawSprite(g, 5, 5, 8, 2);
        assertEquals(30, g.getClipWidth());
        int pixels[] = new int[30 * 30];
        image.getRGB(pixels, 0, 30, 0, 0, 30, 30);
        assertEquals(0xd03030, pixels[10 * 30 + 10] & 0xffffff);
        assertEquals(0xffffff, pixels[10 * 30 + 16] & 0xffffff);
        assertEquals(0xffffff, pixels[16 * 30 + 10] & 0xffffff);
    }

    @Test
    public void backReturnsThroughTheMenuStackOrEndsOnTheMainMenu()
    {
        // gotoMenu keeps the main menu on the stack, so back returns to it. Back from menu 12, set
        // with nothing stacked, closes the menus. Back from menu 14 ends on the main menu.
        Engine.gotoMenu(3, 1);
        assertEquals(3, Engine.menuId);
        assertEquals(1, Engine.menuSelection);
        Engine.menuBack();
        assertEquals(0, Engine.menuId);
        Engine.setMenu(12);
        Engine.menuBack();
        assertFalse(Engine.menuActive);
        Engine.setMenu(14);
        Engine.menuBack();
        assertEquals(0, Engine.menuId);
        assertTrue(Engine.menuActive);
    }

    @Test
    public void pauseKeepsTheSoundPlaceAndStopFreesIt()
    {
        Vector<String> calls = new Vector<String>();
        // The proxy only records the names of the Player methods called on it.
        Engine.player = (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
            calls.addElement(method.getName());
            return null;
        });
        Engine.pauseSound();
        Engine.resumeSound();
        assertEquals("[stop, start]", calls.toString());
        // With option 1 off, resumeSound starts nothing. Pausing and resuming the game then add
        // stop and close and drop the player, after which playSound creates none.
        Engine.options[1] = false;
        Engine.resumeSound();
        Engine.canvas.pauseGame();
        Engine.canvas.resumeGame();
        assertEquals("[stop, start, stop, close]", calls.toString());
        assertNull(Engine.player);
        Engine.playSound(5);
        assertNull(Engine.player);
    }

    @Test
    public void soundWithoutAnAudioDeviceLeavesTheGameRunning()
    {
        // The headless host has no audio device, and none of these calls may stop the canvas
        // thread.
        Engine.playSound(1);
        Engine.pauseSound();
        Engine.resumeSound();
        Engine.stopSound();
        assertTrue(Engine.canvas.thread.isAlive());
    }

    @Test
    public void recordsAreAddedUpToTheOneSavedAndReadBack() throws Exception
    {
        // endSave(6) stores what was written to dataOut as record 6. Records 5 and 7 do not report
        // as present, and beginLoad reads record 6 back through dataIn.
        Engine.beginSave();
        Engine.dataOut.writeInt(42);
        Engine.endSave(6);
        assertTrue(Engine.hasRecord(6));
        assertFalse(Engine.hasRecord(5));
        assertFalse(Engine.hasRecord(7));
        Engine.beginLoad(6);
        assertEquals(42, Engine.dataIn.readInt());
    }
}
