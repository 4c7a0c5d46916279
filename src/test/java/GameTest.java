/*
 * Plays each job of the game through key presses: the start, the level game, the timed game, both
 * party games, the gallery, high scores, options, more games and exit. Tests reach their starting
 * point with Phone.mainMenu, pick entries with Phone.choose, and wait on screen ids, menu ids and
 * GameCanvas fields that the frame loop sets. Several tests set static fields directly to reach a
 * case fast, such as cheat fields, a last level or an unlock count. Some of them put those fields
 * back themselves, since the class has no per-test reset.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Every job the game offers, played by keys in MicroEmulator from the main menu. The tests run
 * in name order: progress made by one (a passed level, a high score) is what a later one finds,
 * and exit, which ends the MIDlet, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    @Test
    public void a1StartRunsSplashLoadingAndSecondSplashToTheSoundQuestion()
    {
        // boot only runs the start if the game is not up yet. It records the screens from the
        // canvas's first id, through loading screen 9, to the sound question; by then
        // prepareScreen has raised the transition's progress from 0 to 100.
        Phone.boot();
        assertEquals("[-1, 1, 9, 2, 4]", Phone.startScreens.toString());
        assertEquals(1, Phone.startTransition.kind);
        assertEquals(100, Phone.startTransition.progress);
        assertNotNull(Engine.spriteImages[94]);
    }

    @Test
    public void a2SoundQuestionSetsTheSoundOption()
    {
        Phone.boot();
        for(int answer = 1; answer >= 0; answer--)
        {
            // Queues menu 13 in the high byte of a pending action, the same form Phone.mainMenu
            // uses, for the frame loop to open.
            Engine.pendingAction = 13 << 8 | 3;
            Engine.updatePending = true;
            Phone.waitForMenu(13);
            Phone.choose(answer);
            Phone.waitForMenu(0);
            // Answer 1 turns sound off and answer 0 turns it on. The loop ends on 0, so later
            // tests run with sound on.
            assertEquals(answer == 0, Engine.isOptionOn(1));
        }
    }

    @Test
    public void b1LevelGamePassesALevelAndUnlocksAPicture()
    {
        Phone.mainMenu();
        Phone.choose(0);
        Phone.waitForScreen(97);
        assertEquals(1, GameCanvas.mode);
        assertEquals(Engine.getText(35), GameCanvas.bodyText);
        Phone.press(Phone.FIRE);
        answerAll();
        assertEquals(GameCanvas.questionTotal, GameCanvas.correctCount);
        assertEquals(1, GameCanvas.lastLevel);
        Phone.press(Phone.FIRE);
        // After a passed level, mode 6 on screen 97 shows the unlocked picture. FIRE from there
        // opens the next level's intro with its hint.
        Phone.waitFor(() -> GameCanvas.mode == 6 && Engine.canvas.screenId == 97);
        assertEquals(1, GameCanvas.unlockedCount);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.mode == 1 && Engine.canvas.screenId == 97 && GameCanvas.showHint);
        assertEquals(1, GameCanvas.levelNumber);
    }

    @Test
    public void b2ContinueStartsAtTheSavedLevel()
    {
        Phone.mainMenu();
        GameCanvas.lastLevel = 0;
        GameCanvas.unlockedCount = 0;
        // Clearing the fields and reloading them shows that b1's passed level and unlock were
        // saved.
        GameCanvas.loadProgress();
        assertEquals(1, GameCanvas.lastLevel);
        assertEquals(1, GameCanvas.unlockedCount);
        Phone.choose(1);
        Phone.waitForScreen(97);
        assertEquals(1, GameCanvas.mode);
        assertEquals(1, GameCanvas.levelNumber);
        assertEquals(GameCanvas.levelTable[1][1], GameCanvas.questionTotal);
    }

    @Test
    public void b3LastLevelEndsWithTheNameOnTheChampionsList()
    {
        Phone.mainMenu();
        // With lastLevel one short of maxLevel, Continue starts the last level.
        GameCanvas.lastLevel = (short)(GameCanvas.maxLevel - 1);
        Phone.choose(1);
        Phone.waitForScreen(97);
        Phone.press(Phone.FIRE);
        answerAll();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.mode == 7 && Engine.canvas.screenId == 97);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(132);
        // Finishing the last level goes through mode 7 to high scores screen 132 and sets
        // lastLevel back to 0.
        assertEquals(0, GameCanvas.lastLevel);
        assertEquals(0, GameCanvas.rankFound);
        // Three FIRE presses confirm the name, and phase 1 shows the list with the new entry at
        // slotCount.
        Phone.press(Phone.FIRE, 3);
        Phone.waitFor(() -> GameCanvas.phase == 1);
        assertEquals(0, GameCanvas.slotCodes[GameCanvas.slotCount]);
        assertEquals(1, GameCanvas.slotScores[GameCanvas.slotCount]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForMenu(0);
    }

    @Test
    public void b4LevelTimeRunningOutFailsAndRepeatsTheLevel()
    {
        startLevelQuestion();
        short level = GameCanvas.levelNumber;
        // When time runs out the level is failed: newLevel stays false and text 9 is shown. FIRE
        // then restarts the same level number.
        Phone.runOutOfTime();
        assertFalse(GameCanvas.newLevel);
        assertEquals(Engine.getText(9), GameCanvas.bodyText);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !GameCanvas.questionDone && Engine.canvas.screenId == 97);
        assertEquals(level, GameCanvas.levelNumber);
    }

    @Test
    public void c1WrongAnswerVibratesOnlyWithVibrationOn()
    {
        startLevelQuestion();
        // Phone counts vibrate calls on the device, so a wrong answer with option 4 on adds one.
        int before = Phone.vibrations;
        Phone.answerWrong();
        Phone.waitFor(() -> GameCanvas.answering);
        assertEquals(before + 1, Phone.vibrations);
        // With option 4 off, the next wrong answer adds none. The option is turned back on at the
        // end for later tests.
        Engine.options[4] = false;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !GameCanvas.answering);
        Phone.waitForQuestion();
        Phone.answerWrong();
        Phone.waitFor(() -> GameCanvas.answering);
        assertEquals(before + 1, Phone.vibrations);
        Engine.options[4] = true;
    }

    @Test
    public void c2BackDuringAQuestionOpensTheGameMenuAndContinueKeepsTheTimer()
    {
        startLevelQuestion();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(12);
        // While menu 12 is open the question timer must not move, even over half a second.
        short timeLeft = GameCanvas.timeLeft;
        int item = GameCanvas.itemIndex;
        Phone.sleep(500);
        assertEquals(timeLeft, GameCanvas.timeLeft);
        // Entry 0 continues on question screen 81 with the same item. Entry 2 quits to the main
        // menu and leaves the menu stack empty.
        Phone.choose(0);
        Phone.waitFor(() -> !Engine.menuActive);
        assertEquals(81, Engine.canvas.screenId);
        assertEquals(item, GameCanvas.itemIndex);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(12);
        Phone.choose(2);
        Phone.waitForMenu(0);
        assertTrue(Engine.menuStack.isEmpty());
    }

    @Test
    public void c3PauseFreezesTheQuestionAndResumes()
    {
        startLevelQuestion();
        // Key 0 toggles pause. The timer holds while paused and counts down again after.
        Phone.press(Phone.ZERO);
        assertTrue(Engine.canvas.paused);
        short timeLeft = GameCanvas.timeLeft;
        Phone.sleep(400);
        assertEquals(timeLeft, GameCanvas.timeLeft);
        Phone.press(Phone.ZERO);
        assertFalse(Engine.canvas.paused);
        Phone.waitFor(() -> GameCanvas.timeLeft < timeLeft);
    }

    @Test
    public void c4LargePictureIsZoomedAndPannedBeforeItsQuestion()
    {
        Phone.mainMenu();
        // The cheat fields start the level game at pack 3, question 5, whose picture 65 opens zoom
        // screen 83 first. cheatSkip is cleared once that screen is reached.
        GameCanvas.cheatSkip = true;
        GameCanvas.cheatPackNo = 3;
        GameCanvas.cheatQuestionNo = 5;
        Phone.choose(0);
        Phone.waitForScreen(97);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(83);
        GameCanvas.cheatSkip = false;
        assertEquals(65, GameCanvas.pictureId);
        assertNotNull(Engine.spriteImages[65]);
        // DOWN and RIGHT pan the zoomed picture. FIRE then goes to the question, which has no
        // picture row.
        Phone.press(Phone.DOWN);
        assertTrue(GameCanvas.scrollOffset > 0);
        Phone.press(Phone.RIGHT);
        assertTrue(GameCanvas.scrollOffsetX > 0);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(81);
        assertFalse(GameCanvas.hasPicture);
    }

    @Test
    public void d1TimedGameRanksTheScoreAndTakesTheName()
    {
        Phone.mainMenu();
        Phone.choose(2);
        Phone.waitForScreen(97);
        assertEquals(3, GameCanvas.mode);
        Phone.press(Phone.FIRE);
        Phone.waitForQuestion();
        Phone.answerRight();
        Phone.waitFor(() -> GameCanvas.correctCount == 1);
        Phone.runOutOfTime();
        // One right answer and then a timeout earns a rank, with the new entry at place 0.
        assertEquals(1, GameCanvas.rankFound);
        assertEquals(0, GameCanvas.newRank);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(132);
        assertEquals(0, GameCanvas.phase);
        // UP before the three FIRE presses makes the code stored in slot 0 read 1 instead of the 0
        // seen in b3.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 3);
        Phone.waitFor(() -> GameCanvas.phase == 1);
        assertEquals(1, GameCanvas.slotCodes[0]);
        assertEquals(1 << 16, GameCanvas.slotScores[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForMenu(0);
    }

    @Test
    public void e1PartyRoundsPassThePhoneAndAGoodBestRoundUnlocksAPicture()
    {
        // Entry 3 with two players starts the rounds game, and each round's intro opens with text
        // 34 and the player's number.
        startParty(3, 2);
        assertTrue(GameCanvas.bodyText.startsWith(Engine.getText(34) + " 1:"));
        startRound();
        // Letting round 1 time out and pressing FIRE moves on to round 2.
        Phone.runOutOfTime();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.roundActive && Engine.canvas.screenId == 97);
        assertEquals(2, GameCanvas.currentRound);
        assertTrue(GameCanvas.bodyText.startsWith(Engine.getText(34) + " 2:"));
        // Without levels, a best round (here round 2, stored in row 2) scoring at least
        // roundTotal * unlockedCount / galleryCount unlocks a picture in the final summary.
        GameCanvas.useLevels = false;
        GameCanvas.unlockedCount = 1;
        startRound();
        answerAll();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.waitingConfirm && Engine.canvas.screenId == 97);
        // Restored only after the summary, where the unlock happens.
        GameCanvas.useLevels = true;
        assertEquals(2, GameCanvas.bestRound);
        assertEquals(2, GameCanvas.unlockedCount);
        assertTrue(GameCanvas.bodyText.endsWith(Engine.getText(23)));
        // Back to 1, the count b1 left.
        GameCanvas.unlockedCount = 1;
    }

    @Test
    public void e2PartyEliminationStartsWithTheChosenPlayers()
    {
        // Entry 4 starts the elimination game with its first round already active.
        startParty(4, 2);
        assertTrue(GameCanvas.roundActive);
    }

    @Test
    public void f1GalleryPagesPansAndGoesBack()
    {
        Phone.mainMenu();
        // Three unlocked pictures open the whole gallery. LEFT from the first picture wraps to
        // picture 2, which overflows the screen, so FIRE opens pan screen 115.
        GameCanvas.unlockedCount = 3;
        Phone.choose(5);
        Phone.waitForScreen(113);
        assertEquals(0, GameCanvas.pictureIndex);
        assertNotNull(Engine.spriteImages[GameCanvas.pictureImage]);
        Phone.press(Phone.LEFT);
        Phone.waitForScreen(113);
        assertEquals(2, GameCanvas.pictureIndex);
        assertTrue(GameCanvas.pictureOverflow);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(115);
        Phone.press(Phone.DOWN);
        assertTrue(GameCanvas.scrollOffset > 0);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(113);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        GameCanvas.unlockedCount = 1;
    }

    @Test
    public void g1HighScoresShowAndClear()
    {
        Phone.mainMenu();
        Phone.choose(6);
        Phone.waitForScreen(132);
        assertEquals(1, GameCanvas.phase);
        assertFalse(GameCanvas.isSlotsEmpty());
        // The first SOFT_LEFT asks for confirmation in phase 2, and the second clears the list.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, GameCanvas.phase);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, GameCanvas.phase);
        assertTrue(GameCanvas.isSlotsEmpty());
        // Changing slot 0 in memory and then reloading shows that the cleared list was saved.
        GameCanvas.slotScores[0] = 5;
        GameCanvas.loadProgress();
        assertTrue(GameCanvas.isSlotsEmpty());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
    }

    @Test
    public void h1OptionsTurnSoundAndVibrationOnAndOff()
    {
        Phone.mainMenu();
        Phone.choose(7);
        Phone.waitForMenu(3);
        // FIRE on entry 0 switches option 1 off and the entry's label becomes T_OFF. Entry 1 does
        // the same for option 4, and switching both back leaves them on for later tests.
        Phone.press(Phone.FIRE);
        assertFalse(Engine.isOptionOn(1));
        assertEquals(Engine.T_OFF, Engine.menuData[3][3]);
        Phone.choose(1);
        assertFalse(Engine.isOptionOn(4));
        Phone.press(Phone.FIRE);
        Phone.choose(0);
        assertTrue(Engine.isOptionOn(1));
        assertTrue(Engine.isOptionOn(4));
        assertEquals(Engine.T_ON, Engine.menuData[3][3]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
    }

    @Test
    public void i1MoreGamesBrowseWrapAndOpenTheLink()
    {
        Phone.mainMenu();
        Phone.choose(8);
        Phone.waitForMenu(11);
        assertEquals(0, Engine.gameIndex);
        assertNotNull(Engine.gameImage);
        // The first entry's text id changes as RIGHT steps through the games. After the last game
        // comes menu 16, and one more RIGHT wraps back to game 0.
        assertEquals(32003, Engine.menuData[11][0]);
        Phone.press(Phone.RIGHT);
        Phone.waitForMenu(11);
        assertEquals(32006, Engine.menuData[11][0]);
        Phone.press(Phone.RIGHT);
        Phone.waitForMenu(16);
        Phone.press(Phone.RIGHT);
        Phone.waitForMenu(11);
        assertEquals(0, Engine.gameIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(14);
        Phone.press(Phone.FIRE);
        // FIRE on menu 14 opens the game's link, which the emulator reports as a message
        // containing text 32001.
        Phone.waitFor(() -> Phone.messages.toString().contains(Engine.getText(32001)));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(11);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
    }

    @Test
    public void z1ExitEndsTheMidlet()
    {
        Phone.mainMenu();
        Phone.choose(9);
        // Entry 9 ends the game, which clears the canvas's running flag.
        Phone.waitFor(() -> !Engine.canvas.running);
    }

    /** Answers every question of the set right and waits for its result to settle. */
    private static void answerAll()
    {
        while(!GameCanvas.questionDone)
        {
            // Each pass waits until the question screen takes input, a zoom screen is up, or the
            // set is over. waitForQuestion leaves the zoom screen first.
            Phone.waitFor(() -> Engine.canvas.screenId == 81 && !GameCanvas.answering || Engine.canvas.screenId == 83 || GameCanvas.questionDone);
            if(!GameCanvas.questionDone)
            {
                Phone.waitForQuestion();
                Phone.answerRight();
            }
        }
        // The result has settled once screen 97 is back and its feedback timer has started.
        Phone.waitForScreen(97);
        Phone.waitFor(() -> GameCanvas.feedbackTimer > 0);
    }

    /** Starts the level game and waits for its first question. */
    private static void startLevelQuestion()
    {
        Phone.mainMenu();
        Phone.choose(0);
        Phone.waitForScreen(97);
        Phone.press(Phone.FIRE);
        Phone.waitForQuestion();
    }

    /**
     * Takes a party round from its player's intro, past the rules or the score to beat, to its
     * first question.
     */
    private static void startRound()
    {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !GameCanvas.roundActive && Engine.canvas.screenId == 97);
        Phone.press(Phone.FIRE);
        Phone.waitForQuestion();
    }

    /** Starts the party game of main menu entry 3 (rounds) or 4 (elimination) for players. */
    private static void startParty(int entry, int players)
    {
        Phone.mainMenu();
        Phone.choose(entry);
        // Entry 3 opens menu 1 and entry 4 opens menu 2, where row players - 2 picks the count.
        // The game's mode is the entry plus one.
        Phone.waitForMenu(entry - 2);
        Phone.choose(players - 2);
        Phone.waitForScreen(97);
        assertEquals(entry + 1, GameCanvas.mode);
        assertEquals(players, GameCanvas.playerCount);
    }
}
