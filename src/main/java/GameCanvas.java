/*
 * Runs a multiple-choice quiz game on a full-screen MIDP Canvas, with level, timed and
 * multi-player round modes, a picture gallery and a name table. The run loop calls processInput,
 * then updateScreen, then repaints, with each tick lasting at least 100 ms. Each screen id has a
 * case in enterScreen (layout and setup on entry), updateScreen (timers and animation), drawScreen
 * (painting) and processInput (keys), and switchScreen moves between them. Questions come from
 * packed resource files that loadPackData parses into packData; loadQuestion picks one and
 * checkAnswer scores the selection. Progress, unlocked pictures and the name table live in static
 * fields that saveProgress and loadProgress keep in record 3. Key events land in slots that
 * updateKeys turns into per-action statuses through actionTable, and text boxes are Object arrays
 * built by createTextBox and addTextItem and painted by drawTextBox.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most game state is static, so the static helpers and the canvas instance that Engine.canvas
 * points to read and write the same fields. The instance fields hold the engine reference, the
 * loop flags, the current screen id and the text area tables used by drawText and drawTextLines.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Works through Engine.canvas rather than this, so static methods such as nextQuestion and
     * startLevel can change screens. leaveScreen runs while screenId still holds the old id, then
     * enterScreen runs with the new one. Several enterScreen cases call switchScreen again from
     * inside, so one call can pass through a layout screen such as 82, 98, 114 or 131 and end on
     * the screen that draws it.
     */
    public static void switchScreen(int id)
    {
        Engine.canvas.leaveScreen();
        Engine.canvas.screenId = id;
        Engine.canvas.enterScreen();
    }

    /**
     * Does the one-time work for the screen in screenId. Screens 80, 96, 112, 116 and 128 start a
     * Transition with kinds 2 to 6, which are also the stage numbers prepareScreen handles.
     * Screens 82, 98, 114 and 131 only compute the layout fields that drawScreen and updateScreen
     * read later, then switch on. The remaining cases handle sound, and unlisted ids do nothing.
     */
    public void enterScreen()
    {
        switch(screenId)
        {
            case 1:
                // Restarts the splash sequence. With lastLoadTime at 0, the next updateScreen tick
                // loads an image at once instead of waiting the usual 3 seconds.
                Engine.resetSplash();
                splashImage = null;
                lastLoadTime = 0L;
                break;

            case 2:
                splashImage = null;
                Engine.resetSplash();
                lastLoadTime = 0L;
                // Screen 2 steps past the current splash index before its first load, while screen
                // 1 keeps the index it had.
                splashIndex++;
                break;

            case 80:
                {
                    // A new array for every question. loadQuestion writes one entry per answer, so
                    // an item can carry at most 16 answers.
                    answerRefs = new int[16];
                    // Must run before screen 82 lays out the question, because that layout reads
                    // packIndex, itemIndex, pictureId, hasPicture, questionRef and answerRefs, all
                    // set here.
                    loadQuestion();
                    selectedRow = 0;
                    selectedMask = 0;
                    smoothOffset = 0;
                    scrollOffset = 0;
                    smoothOffsetX = 0;
                    scrollOffsetX = 0;
                    // The screen size at question start. Screen 82 compares the picture size
                    // against these values to decide whether the picture needs the zoomed view.
                    savedWidth = width;
                    savedHeight = height;
                    // Sizes scale by scaleNumerator / scaleDenominator, both 2 by default, so 2 *
                    // 2 / 2 gives a 2 pixel gap. Multiplying before dividing keeps integer
                    // division from dropping the small values to 0 at other scales.
                    rowGap = (short)(2 * scaleNumerator / scaleDenominator);
                    marginX = (short)(2 * scaleNumerator / scaleDenominator);
                    padding = (short)(2 * scaleNumerator / scaleDenominator);
                    Engine.random(40, 80);
                    // With answering false, processInput may move the selection and pick an
                    // answer. hintTimer counts ticks of feedback once an answer is given. Screen
                    // 81 reads both on every tick.
                    countdown = 0;
                    hintTimer = 0;
                    answering = false;
                    // The question appears only once this load has run. On its first tick
                    // afterwards, updateScreen for screen 80 switches to 81.
                    new Transition(Engine.canvas, 2, -1);
                    break;
                }

            case 81:
                // Stops the previous sound before one of the question sounds starts.
                Engine.stopSound();
                // Questions 1, 4, 7 and so on play sound 4 and then sound 3. Every other question
                // plays sound 5.
                if(questionIndex % 3 == 1)
                {
                    Engine.playSound(4);
                    Engine.playSound(3);
                    break;
                }
                Engine.playSound(5);
                break;

            case 82:
                {
                    textPages = 0;
                    // spriteData keeps ten values per sprite, with the width at id * 10 + 4 and
                    // the height at id * 10 + 5. Entries 875 and 865 are the heights of sprites 87
                    // and 86, the two strips drawHud draws at the top. Entry 885 is the height of
                    // sprite 88, which drawBottomBar draws.
                    headerHeight = (short)(Engine.spriteData[875] + Engine.spriteData[865]);
                    footerHeight = Engine.spriteData[885];
                    // pageHeight is the visible band between the HUD and the bottom bar. Scrolling
                    // through the question text on screen 81 moves in steps of this height.
                    pageHeight = (short)((height - headerHeight) - footerHeight);
                    // A question whose picture sprite did not load is shown as if it had no
                    // picture.
                    if(Engine.spriteImages[pictureId] == null)
                    {
                        hasPicture = false;
                    }
                    int zoomed = 0;
                    // showPictureMode 0 never zooms. Mode 1 zooms only when the picture is taller
                    // or wider than the saved screen, so a 200 by 150 picture on a 240 by 320
                    // screen stays inline. Any other mode always zooms.
                    if(showPictureMode != 0 && (showPictureMode != 1 || Engine.spriteData[pictureId * 10 + 5] > savedHeight || Engine.spriteData[pictureId * 10 + 4] > savedWidth))
                    {
                        zoomed = 1;
                        // The zoom view leaves 20 px on each side and fits between header and
                        // footer. drawScreen for screen 83 and the pan limits in processInput both
                        // use these bounds.
                        dialogWidth = width - 40;
                        dialogHeight = (height - 40 - footerHeight) - headerHeight;
                    }
                    // An inline picture is the first selectable row, so rowCount starts at 1. A
                    // zoomed picture is shown on screen 83 instead and takes no row.
                    if(hasPicture && zoomed == 0)
                    {
                        pictureTop = (short)(3 * scaleNumerator / scaleDenominator);
                        pictureHeight = Engine.spriteData[pictureId * 10 + 5];
                        rowCount = 1;
                    } else
                    {
                        pictureTop = (short)(3 * scaleNumerator / scaleDenominator);
                        pictureHeight = 0;
                        rowCount = 0;
                    }
                    // Text styles are int arrays read by drawTextBox: [0] alignment flags, [1] and
                    // [2] the width and height that addTextItem writes, [3] the font index, [4]
                    // the effect, [5] the colour and [6] the shadow colour, the last four passed
                    // on to Engine.drawString.
                    questionStyle = new int[7];
                    questionStyle[0] = 4;
                    questionStyle[4] = 0;
                    questionStyle[3] = 2;
                    questionStyle[5] = palette[24];
                    questionStyle[6] = palette[24];
                    // spriteData[54] and [55] serve as the horizontal and vertical padding of the
                    // question panel, with half of each placed on either side of the text.
                    textMaxWidth = (short)(width - Engine.spriteData[54]);
                    questionText = Engine.getText(questionRef);
                    if(debugInfo)
                    {
                        // Debug text splits a ref into its pack, ref / 500, and its number, ref %
                        // 500 + 1. For example, ref 1234 shows Pack:2 No:235.
                        questionText = (new StringBuffer()).append(questionText).append(" >>> Pack:").append(packData[packIndex][itemIndex][0] / 500).append(" No:").append((packData[packIndex][itemIndex][0] % 500) + 1).toString();
                    }
                    // The text is wrapped here only to count lines for textHeight. The text box
                    // built below wraps it again to the same width.
                    String lines[] = Engine.wrapText(questionText, fonts[questionStyle[3]], textMaxWidth, 0);
                    // countdown starts at half the question's length and is only counted down,
                    // once per tick, by screen 81.
                    countdown = (short)(questionText.length() / 2);
                    // listTop is where the question panel starts inside the scrolling content. It
                    // sits below the picture when there is one, or 3 scaled pixels down otherwise,
                    // plus padding.
                    listTop = (short)((pictureTop + pictureHeight + 3 * scaleNumerator / scaleDenominator) + padding);
                    // With 5 lines of a 14 px font and 6 px of panel padding, textHeight is 5 * 14
                    // + 6 = 76.
                    textHeight = (short)((lines.length * Engine.getFontHeight(2)) + Engine.spriteData[55]);
                    // One answer row is a line of text, plus the row padding spriteData[65], plus
                    // the gap between rows.
                    rowHeight = (short)((Engine.getFontHeight(2) + Engine.spriteData[65]) + rowGap);
                    // When the question text does not fit on a page with one answer row beneath
                    // it, textPages counts how many extra page steps the text needs. With
                    // pageHeight 200, rowHeight 30 and rowGap 2 the threshold is 168, so
                    // textHeight 400 gives 2.
                    if(textHeight > (pageHeight - rowHeight) - rowGap)
                    {
                        for(int remaining = textHeight; remaining > (pageHeight - rowHeight) - rowGap; remaining -= pageHeight)
                        {
                            textPages++;
                        }

                    }
                    // Answers use the same layout as the question text, but take their colour from
                    // palette[25].
                    answerStyle = new int[7];
                    answerStyle[0] = 4;
                    answerStyle[4] = 0;
                    answerStyle[3] = 2;
                    answerStyle[5] = palette[25];
                    answerStyle[6] = palette[25];
                    answerLineHeight = (short)Engine.getFontHeight(2);
                    // Four margins, the width of choice marker sprite 8 (spriteData[84]) and the
                    // text padding spriteData[64] come off the screen width. drawScreen places the
                    // marker, the panel and the text with the same terms, so they must change
                    // together.
                    answerWidth = (short)((width - (4 * marginX) - Engine.spriteData[84]) - Engine.spriteData[64]);
                    // Answer rows start directly under the question panel, one gap below it.
                    answerTop = (short)((listTop + textHeight) + rowGap);
                    // answerY is the top of the first row's text. It sits half the row padding
                    // below the row top, so the text lies in the middle of its panel.
                    answerY = (short)(answerTop + Engine.spriteData[65] / 2);
                    // rowCount is the number of selectable rows: the inline picture if any,
                    // the extra text pages, each answer, and in multi-select a final confirm row.
                    // selectedRow runs from 0 to rowCount - 1.
                    rowCount += answerCount;
                    rowCount += textPages;
                    // The answers fill answerCount rows of rowHeight each, starting at answerTop.
                    answersBottom = (short)(answerTop + rowHeight * answerCount);
                    // answerMode 0 forces single choice and 2 forces multiple choice. Mode 1
                    // decides per item from the correct-answer mask. Any other value leaves
                    // multiSelect as it was.
                    if(answerMode == 0)
                    {
                        multiSelect = false;
                    }
                    if(answerMode == 2)
                    {
                        multiSelect = true;
                    }
                    if(answerMode == 1)
                    {
                        multiSelect = hasMultipleAnswers(packIndex, itemIndex);
                    }
                    // Multiple choice adds a confirm row after the answers, counted in rowCount
                    // and in contentHeight.
                    if(multiSelect)
                    {
                        confirmRowHeight = rowHeight;
                        rowCount++;
                    } else
                    {
                        confirmRowHeight = 0;
                    }
                    // contentHeight is the full scrollable height. updateScreen keeps scrollOffset
                    // at or below contentHeight - pageHeight.
                    contentHeight = (short)(answersBottom + confirmRowHeight);
                    // The question panel height is passed as the text box height and used for the
                    // panel bottom in drawScreen.
                    questionBoxHeight = textHeight;
                    textX = Engine.spriteData[54] / 2;
                    textY = (short)(listTop + Engine.spriteData[55] / 2);
                    questionBuf = null;
                    // Flags 0 make a wrapped box. Arrow sprite 0 means no scroll arrows, so none
                    // of the width is taken for them.
                    questionBuf = createTextBox(textMaxWidth, questionBoxHeight, 0, 0);
                    addTextItem(questionBuf, questionText, questionStyle);
                    // Flags 5 make a single unwrapped line whose item widths add up. A scroll
                    // speed set later makes it move sideways. On its first draw, a line that fits
                    // has that speed reset to 0, so it stays still.
                    answerBuf = createTextBox(answerWidth, answerLineHeight, 5, 0);
                    // The first answer's box is built up front. Screen 81 rebuilds answerBuf for
                    // the selected row whenever scrollPending is set.
                    answerText = Engine.getText(answerRefs[0]);
                    if(debugInfo)
                    {
                        answerText = (new StringBuffer()).append(answerText).append(" >>> Pack:").append(packData[packIndex][itemIndex][2] / 500).append(" No:").append((packData[packIndex][itemIndex][2] % 500) + 1).toString();
                    }
                    if(fonts[2].stringWidth(answerText) > answerWidth)
                    {
                        answerText = (new StringBuffer()).append(answerText).append("   ").toString();
                    }
                    addTextItem(answerBuf, answerText, answerStyle);
                    // A zoomed picture is shown first on screen 83. Leaving it goes on to the
                    // answer list on screen 81.
                    if(zoomed != 0)
                    {
                        switchScreen(83);
                    } else
                    {
                        switchScreen(81);
                    }
                    break;
                }

            // Entry of the result and status screen shown between questions and levels. Each mode
            // block sets which icon rows show (showStats, statKinds), whether a plain next
            // prompt shows (hasNext), the title and body text, and feedbackTimer: 0 starts the
            // count-up animation in updateScreen, and 100 means there is nothing to animate.
            case 96:
                {
                    // Only the modes that need these set them again below, so every visit starts
                    // with them cleared.
                    showHint = false;
                    autoAdvance = false;
                    // correctCount is zeroed only on the intro before a block of questions, so a
                    // finished block keeps its count for the result screen.
                    if(!questionDone)
                    {
                        correctCount = 0;
                    }
                    // Timed result: a time row and a score row. updateScreen counts the score up
                    // from 0 once animDelay ticks have passed.
                    if(mode == 3 && questionDone)
                    {
                        showStats = true;
                        // statKinds chooses what each of the two icon rows shows: 0 a time, 3
                        // shownCorrect out of questionTotal, 1 requiredCorrect, 2 requiredCorrect
                        // out of questionTotal, and 4 questionTotal.
                        statKinds[0] = 0;
                        statKinds[1] = 3;
                        hasNext = false;
                        hasText = true;
                        titleText = Engine.getText(103);
                        bodyText = Engine.getText(7);
                        bodyCentered = true;
                        animDelay = 6;
                        flashTimer = 0;
                        // Icon 15 shows while the count runs. Once it settles, updateScreen on
                        // screen 97 replaces it with icon 12, 13 or 14.
                        resultIcon = 15;
                        timeDisplay = timeLeft;
                        feedbackTimer = 0;
                    }
                    // Timed intro: the question total and the time allowed, shown at once with
                    // nothing to animate.
                    if(mode == 3 && !questionDone)
                    {
                        showStats = true;
                        statKinds[0] = 4;
                        statKinds[1] = 0;
                        hasNext = false;
                        hasText = true;
                        titleText = Engine.getText(103);
                        bodyText = Engine.getText(36);
                        // hasRewards appends text 37. initGame turns hasRewards off when neither
                        // the level list nor the name table is in use.
                        if(hasRewards)
                        {
                            bodyText = (new StringBuffer()).append(bodyText).append(" ").append(Engine.getText(37)).toString();
                        }
                        bodyCentered = false;
                        feedbackTimer = 100;
                        resultIcon = 16;
                        timeDisplay = timeLeft;
                    }
                    // The hint style is built for both mode 1 branches, because screen 98 and
                    // screen 97 may both add the hint line.
                    if(mode == 1)
                    {
                        // hintItemStyle has two more entries than the other styles; the hint line
                        // uses it when useHintIcon is set.
                        hintItemStyle = new int[9];
                        hintItemStyle[0] = 1;
                        hintItemStyle[4] = 3;
                        hintItemStyle[3] = 2;
                        hintItemStyle[5] = palette[29];
                        hintItemStyle[6] = palette[30];
                        hintItemStyle[7] = 0;
                        hintItemStyle[8] = 0;
                    }
                    // Level result: the target row and the score row. animDelay grows for small
                    // targets: requiredCorrect 2 gives 14 + (4 - 2) * 6 = 26 ticks before counting
                    // starts.
                    if(mode == 1 && questionDone)
                    {
                        showStats = true;
                        statKinds[0] = 2;
                        statKinds[1] = 3;
                        hasNext = false;
                        hasText = true;
                        titleText = Engine.getText(8);
                        bodyText = Engine.getText(7);
                        bodyCentered = true;
                        animDelay = 14;
                        if(requiredCorrect < 4)
                        {
                            animDelay += (4 - requiredCorrect) * 6;
                        }
                        flashTimer = 0;
                        resultIcon = 15;
                        feedbackTimer = 0;
                        autoAdvance = false;
                        // The pass is decided as soon as this screen opens. levelNumber and
                        // lastLevel move on and are saved before the count-up animation even shows
                        // the result.
                        if(correctCount >= requiredCorrect)
                        {
                            newLevel = true;
                            levelNumber++;
                            lastLevel = levelNumber;
                            saveProgress();
                        } else
                        {
                            newLevel = false;
                        }
                    }
                    // Level intro, showing the target and the time allowed.
                    if(mode == 1 && !questionDone)
                    {
                        showStats = true;
                        statKinds[0] = 2;
                        statKinds[1] = 0;
                        hasNext = false;
                        hasText = true;
                        titleText = Engine.getText(8);
                        // The first level gets its own text and no hint.
                        if(levelNumber == 0)
                        {
                            bodyText = Engine.getText(35);
                        } else
                        {
                            // The body is built from text 13, one of the texts from 14 on chosen
                            // by Engine.random(remarkCount), and text 22. showHint makes screen 98
                            // add the level hint below it.
                            bodyText = (new StringBuffer()).append(Engine.getText(13)).append(" ").append(Engine.getText(14 + Engine.random(remarkCount))).append(" ").append(Engine.getText(22)).toString();
                            showHint = true;
                        }
                        bodyCentered = false;
                        feedbackTimer = 100;
                        resultIcon = 16;
                        timeDisplay = timeLeft;
                    }
                    // Before each player's round: a plain prompt that names the round number.
                    if((mode == 4 || mode == 5) && !questionDone && roundActive)
                    {
                        showStats = false;
                        hasNext = true;
                        hasText = true;
                        titleText = Engine.getText(32);
                        // The round number is written between text 34 and text 131, followed by a
                        // blank line.
                        bodyText = (new StringBuffer()).append(Engine.getText(34)).append(" ").append(currentRound).append(":\n\n").append(Engine.getText(131)).toString();
                        bodyCentered = false;
                        feedbackTimer = 100;
                        timeDisplay = timeLeft;
                    }
                    // Round results without animation. On the first pass this also clears the
                    // scores and times stored for every player.
                    if((mode == 4 || mode == 5) && !questionDone && !roundActive)
                    {
                        showStats = true;
                        // roundIndex 1 is the first pass, and round results for rounds 1 to
                        // playerCount are cleared. roundResults has five rows indexed from 1, so
                        // playerCount must stay at most 4.
                        if(roundIndex == 1)
                        {
                            statKinds[0] = 4;
                            statKinds[1] = 0;
                            bodyText = Engine.getText(129);
                            for(short round = 1; round <= playerCount; round++)
                            {
                                roundResults[round][0] = 0;
                                roundResults[round][1] = 0;
                            }

                            timeDisplay = timeLeft;
                        } else
                        {
                            statKinds[0] = 2;
                            statKinds[1] = 0;
                            bodyText = Engine.getText(123);
                            // After the first pass, the target becomes the best score so far and
                            // the time shown is that round's time, so later players see what they
                            // must beat.
                            requiredCorrect = bestScore;
                            timeDisplay = bestScoreTime;
                        }
                        // In mode 5, text 1 is added while more than one pass remains, that is,
                        // while passNumber < playerCount - 1.
                        if(mode == 5 && passNumber < playerCount - 1)
                        {
                            bodyText = (new StringBuffer()).append(bodyText).append(" ").append(Engine.getText(1)).toString();
                        }
                        hasNext = false;
                        hasText = true;
                        titleText = Engine.getText(32);
                        bodyCentered = false;
                        feedbackTimer = 100;
                        resultIcon = 16;
                    }
                    if((mode == 4 || mode == 5) && questionDone)
                    {
                        // waitingConfirm marks the second visit after a round. The first visit
                        // shows the count-up result, and after fire this summary appears.
                        if(waitingConfirm)
                        {
                            showStats = false;
                            hasNext = true;
                            hasText = true;
                            bodyCentered = false;
                            feedbackTimer = 100;
                            // The final summary comes in mode 4, or in mode 5 once passNumber
                            // reaches playerCount - 1.
                            if(mode == 4 || (mode == 5 && passNumber == playerCount - 1))
                            {
                                titleText = Engine.getText(32);
                                bodyText = (new StringBuffer()).append(Engine.getText(119)).append("\n\n").append(Engine.getText(34)).append(" ").append(bestRound).toString();
                                // With ranking on and levels off, a good enough best round unlocks
                                // one more picture and saves. With roundTotal 20, unlockedCount 3
                                // and galleryCount 10, the bar is 20 * 3 / 10 = 6.
                                if(!useLevels && useRanking && galleryCount > unlockedCount && roundResults[bestRound][0] >= (roundTotal * unlockedCount) / galleryCount)
                                {
                                    bodyText = (new StringBuffer()).append(bodyText).append("\n\n").append(Engine.getText(23)).toString();
                                    unlockedCount++;
                                    saveProgress();
                                }
                            }
                            // In mode 5, before the last pass, the summary names worstRound, the
                            // player who is removed when fire is pressed.
                            if(mode == 5 && passNumber < playerCount - 1)
                            {
                                titleText = Engine.getText(32);
                                bodyText = (new StringBuffer()).append(Engine.getText(4)).append("\n\n").append(Engine.getText(34)).append(" ").append(worstRound).append("\n\n").append(Engine.getText(3)).toString();
                            }
                        } else
                        {
                            // Round result, counted up like the timed mode. A round after the
                            // first shows the target to beat instead of the time.
                            showStats = true;
                            animDelay = 6;
                            if(roundIndex > 1)
                            {
                                statKinds[0] = 2;
                                statKinds[1] = 3;
                            } else
                            {
                                statKinds[0] = 0;
                                statKinds[1] = 3;
                                // A small target lengthens the opening delay by 6 ticks for every
                                // point below 4.
                                if(requiredCorrect < 4)
                                {
                                    animDelay += (4 - requiredCorrect) * 6;
                                }
                            }
                            hasNext = false;
                            hasText = true;
                            titleText = Engine.getText(32);
                            bodyText = Engine.getText(7);
                            bodyCentered = true;
                            flashTimer = 0;
                            resultIcon = 15;
                            timeDisplay = timeLeft;
                            feedbackTimer = 0;
                            autoAdvance = false;
                        }
                    }
                    // Mode 6 is the picture unlock notice that processInput sets when a level
                    // milestone is passed. Fire on it goes back to mode 1.
                    if(mode == 6)
                    {
                        showStats = false;
                        hasNext = true;
                        hasText = true;
                        bodyCentered = false;
                        feedbackTimer = 100;
                        titleText = Engine.getText(24);
                        bodyText = Engine.getText(25);
                        showHint = false;
                    }
                    // Mode 7 marks the end of the last level. Fire on it resets lastLevel and may
                    // lead to name entry.
                    if(mode == 7)
                    {
                        showStats = false;
                        hasNext = true;
                        hasText = true;
                        bodyCentered = false;
                        feedbackTimer = 100;
                        titleText = Engine.getText(8);
                        bodyText = Engine.getText(10);
                        if(hasRewards)
                        {
                            bodyText = (new StringBuffer()).append(bodyText).append(" ").append(Engine.getText(11)).toString();
                        }
                        showHint = false;
                    }
                    // Centered bodies belong to result screens that animate, so their shown count
                    // starts at 0. Other screens show correctCount at once.
                    if(bodyCentered)
                    {
                        shownCorrect = 0;
                    } else
                    {
                        shownCorrect = correctCount;
                    }
                    // The result screen loads through Transition kind 3. updateScreen on screen 96
                    // then switches to 97.
                    new Transition(Engine.canvas, 3, -1);
                    break;
                }

            case 97:
                // Stops the previous sound and plays sound 2 on every entry to screen 97.
                Engine.stopSound();
                Engine.playSound(2);
                break;

            case 98:
                {
                    // All layout totals are reset, because blocks that are turned off must add
                    // zero height to the sums below.
                    headerY = 0;
                    statsHeight = 0;
                    boxHeight = 0;
                    footerHeight = 0;
                    blockCount = 0;
                    // headerY is the bottom of the title area: one text line plus 1 scaled pixel,
                    // which is the bar height drawTitleBar uses, plus the height of sprite 86.
                    headerY = (short)((Engine.getFontHeight(2) + 1 * scaleNumerator / scaleDenominator) + Engine.spriteData[865]);
                    footerHeight = Engine.spriteData[885];
                    if(showStats)
                    {
                        // statsHeight is the height of result icon sprite 12. The two stat rows
                        // sit beside it.
                        statsHeight = Engine.spriteData[125];
                        // Centres the icon and the widest stat row: the icon width, the sprite 91
                        // width, five digit widths (spriteData[944], sprite 94) and 12 scaled
                        // pixels of gaps. Half of what remains of the screen width becomes the
                        // left margin.
                        leftMargin = (short)(((width - Engine.spriteData[124]) - Engine.spriteData[914] - 5 * Engine.spriteData[944] - 12 * scaleNumerator / scaleDenominator) / 2);
                        // blockCount counts the blocks that share the leftover space: the icon rows
                        // and the next prompt.
                        blockCount++;
                    }
                    if(hasNext)
                    {
                        blockCount++;
                    }
                    if(hasText)
                    {
                        // The panel starts at one line of text plus the panel padding
                        // spriteData[115]. Spare height is added to it further down.
                        boxHeight = (short)(Engine.getFontHeight(2) + Engine.spriteData[115]);
                        // gapStyle is kept separate from textStyle because a gap item writes its
                        // height into style[2], and every item sharing an array reads that value
                        // back when drawn.
                        gapStyle = new int[3];
                        textStyle = new int[7];
                        textStyle[0] = 1;
                        textStyle[4] = 0;
                        textStyle[3] = 2;
                        textStyle[5] = palette[23];
                        textStyle[6] = palette[23];
                        boxMargin = (short)(2 * scaleNumerator / scaleDenominator);
                        // The text spans the screen less the panel padding and a scaled margin on
                        // each side.
                        textWidthLimit = (short)((width - Engine.spriteData[114]) - 2 * boxMargin);
                        // bufY is the visible height of the text box. It is kept apart from
                        // boxHeight because the panel adds padding around the box.
                        bufY = (short)Engine.getFontHeight(2);
                    }
                    freeSpace = (short)((height - headerY) - footerHeight);
                    usedSpace = (short)(statsHeight + boxHeight);
                    freeSpace -= usedSpace;
                    if(hasText)
                    {
                        // Five sixths of the spare height go to the text panel and the rest is
                        // shared out as gaps. With 60 px spare, the panel grows by 50 and 10
                        // remain.
                        if(freeSpace > 0)
                        {
                            boxHeight += (freeSpace * 5) / 6;
                            bufY += (freeSpace * 5) / 6;
                            freeSpace -= (short)((freeSpace * 5) / 6);
                        }
                        textBuf = null;
                        // Arrow sprite 93 adds scroll arrows, and createTextBox takes 6 scaled
                        // pixels off the width to make room for them.
                        textBuf = createTextBox(textWidthLimit, bufY, 0, 93);
                        addTextItem(textBuf, bodyText, textStyle);
                        if(showHint)
                        {
                            // A Byte item is an empty gap of that many pixels between the body
                            // text and the hint.
                            byte gap = (byte)(4 * scaleNumerator / scaleDenominator);
                            addTextItem(textBuf, new Byte(gap), gapStyle);
                            // Hint texts start at id 132 for level 1, so level 3 uses text 134.
                            String hint = Engine.getText(132 + levelNumber - 1);
                            if(useHintIcon)
                            {
                                // A TextItem draws sprite 19 in front of the text, both centred in
                                // a row as tall as the taller of the two.
                                hintItem = new TextItem((short)19, hint);
                                addTextItem(textBuf, hintItem, hintItemStyle);
                            } else
                            {
                                addTextItem(textBuf, hint, textStyle);
                            }
                        }
                    }
                    // Gaps are freeSpace / (blockCount + 1). With 20 spare and both blocks present,
                    // each gap is 6.
                    spacing = (short)(freeSpace / (blockCount + 1));
                    // Content starts one scaled pixel below the header.
                    gapSize = (short)(1 * scaleNumerator / scaleDenominator);
                    contentTop = (short)(gapSize + headerY);
                    cursorY = contentTop;
                    if(showStats)
                    {
                        cursorY += spacing;
                    }
                    // bottomY, copied into footerY, is where the text panel starts: after a gap
                    // and the stats block, and one more gap when the next prompt is present. With
                    // contentTop 30, spacing 6 and statsHeight 40, that is 30 + 6 + 40 + 6 = 82.
                    bottomY = (short)(cursorY + statsHeight);
                    if(hasNext)
                    {
                        bottomY += spacing;
                    }
                    footerY = bottomY;
                    // The layout is complete, so screen 97, which draws it, takes over.
                    switchScreen(97);
                    break;
                }

            case 112:
                smoothOffset = 0;
                scrollOffset = 0;
                smoothOffsetX = 0;
                scrollOffsetX = 0;
                // fromHome tells screen 113 that the gallery was just opened rather than browsed,
                // so it restarts the sound.
                fromHome = true;
                savedWidth = width;
                savedHeight = height;
                // getGallerySprite maps the gallery index to a sprite id. backgroundId uses entry 0
                // to size the placeholder shown for locked pictures.
                pictureImage = getGallerySprite(pictureIndex);
                backgroundId = getGallerySprite((short)0);
                // Gallery pictures load through Transition kind 4.
                new Transition(Engine.canvas, 4, -1);
                break;

            case 113:
                // Only an entry from the menu restarts the sound. Browsing to another picture
                // through screen 116 clears fromHome and leaves the sound playing.
                if(fromHome)
                {
                    Engine.stopSound();
                }
                if(fromHome)
                {
                    Engine.playSound(6);
                }
                break;

            case 114:
                // Uses the same header, footer and page bounds as the question screen.
                headerHeight = (short)(Engine.spriteData[875] + Engine.spriteData[865]);
                footerHeight = Engine.spriteData[885];
                pageHeight = (short)((height - headerHeight) - footerHeight);
                // A picture fits when it is no taller or wider than the saved screen. Locked
                // pictures (pictureIndex >= unlockedCount) are never panned.
                if(Engine.spriteData[pictureImage * 10 + 5] <= savedHeight && Engine.spriteData[pictureImage * 10 + 4] <= savedWidth || pictureIndex >= unlockedCount)
                {
                    pictureOverflow = false;
                } else
                {
                    pictureOverflow = true;
                    dialogWidth = width - 40;
                    dialogHeight = (height - 40 - footerHeight) - headerHeight;
                }
                // An inline picture is centred by drawScreen using its own size. An overflowing
                // one is clipped to the dialog bounds set above.
                if(!pictureOverflow)
                {
                    pictureTop = (short)(3 * scaleNumerator / scaleDenominator);
                    pictureHeight = Engine.spriteData[pictureImage * 10 + 5];
                }
                switchScreen(113);
                break;

            case 116:
                smoothOffset = 0;
                scrollOffset = 0;
                smoothOffsetX = 0;
                scrollOffsetX = 0;
                fromHome = false;
                savedWidth = width;
                savedHeight = height;
                // Browsing loads the next picture through Transition kind 5. backgroundId keeps
                // the value screen 112 set.
                pictureImage = getGallerySprite(pictureIndex);
                new Transition(Engine.canvas, 5, -1);
                break;

            case 128:
                smoothOffset = 0;
                scrollOffset = 0;
                smoothOffsetX = 0;
                scrollOffsetX = 0;
                // The name entry and the tables load through Transition kind 6. phase decides
                // which of them screen 131 lays out.
                new Transition(Engine.canvas, 6, -1);
                break;

            case 131:
                {
                    // Uses the same header height as the result screen: the title bar plus sprite
                    // 86.
                    headerHeight = (short)((Engine.getFontHeight(2) + 1 * scaleNumerator / scaleDenominator) + Engine.spriteData[865]);
                    footerHeight = Engine.spriteData[885];
                    availableHeight = (short)((height - headerHeight) - footerHeight);
                    boxHeight = (short)(Engine.getFontHeight(2) + Engine.spriteData[115]);
                    textStyle = new int[7];
                    textStyle[0] = 1;
                    textStyle[4] = 0;
                    textStyle[3] = 2;
                    textStyle[5] = palette[23];
                    textStyle[6] = palette[23];
                    if(phase == 0)
                    {
                        // Three letters are edited, each from 0 to 26. The array is new for each
                        // entry, so every letter starts at 0.
                        chosenChars = new short[4];
                        // The input box holds a row of letter sprites (sprite 22 height at
                        // spriteData[225]), an arrow above and below (sprite 93 height at [935])
                        // and the panel padding.
                        inputHeight = (short)((Engine.spriteData[225] + 2 * Engine.spriteData[935]) + Engine.spriteData[115]);
                        // Three letter widths, the panel padding and two arrow widths, so the side
                        // arrows fit beside the letters.
                        boxWidth = (short)((3 * Engine.spriteData[224] + Engine.spriteData[114]) + 2 * Engine.spriteData[934]);
                        boxX = (short)((width - boxWidth) / 2);
                        innerX = (short)(4 * scaleNumerator / scaleDenominator);
                        innerWidth = (short)(width - 2 * innerX);
                        bodyText = Engine.getText(29);
                        // When the score made the ranked list, the message adds its 1-based place,
                        // so newRank 0 shows 1.
                        if(rankFound == 1)
                        {
                            bodyText = (new StringBuffer()).append(bodyText).append(" ").append(Engine.getText(30)).append(" ").append(newRank + 1).toString();
                        }
                        // The message is wrapped once here to measure it, then wrapped again to
                        // the same width by the text box.
                        textBlockHeight = (short)((Engine.wrapText(bodyText, fonts[textStyle[3]], innerWidth - Engine.spriteData[114], 0).length * Engine.getFontHeight(2)) + Engine.spriteData[115]);
                        textBuf = null;
                        textBuf = createTextBox(innerWidth - Engine.spriteData[114], textBlockHeight, 0, 0);
                        addTextItem(textBuf, bodyText, textStyle);
                        usedSpace = (short)(inputHeight + 4 * scaleNumerator / scaleDenominator + textBlockHeight);
                        freeSpace = (short)(availableHeight - usedSpace);
                        // The message panel is drawn only while it fits.
                        showEntryText = true;
                        if(freeSpace < 0)
                        {
                            usedSpace = (short)(inputHeight + 4 * scaleNumerator / scaleDenominator + textBlockHeight);
                            freeSpace = (short)(availableHeight - usedSpace);
                            if(freeSpace < 0)
                            {
                                // Not enough room: drop the message text
                                showEntryText = false;
                                textBlockHeight = 0;
                                usedSpace = (short)(inputHeight + 4 * scaleNumerator / scaleDenominator + textBlockHeight);
                                freeSpace = (short)(availableHeight - usedSpace);
                                // With the text dropped, the spare height is split into two equal
                                // gaps around the input box.
                                spacing = (short)(freeSpace / 2);
                                boxY = headerHeight;
                                yOffset = (short)(boxY + spacing);
                                tailY = (short)(yOffset + inputHeight + 2 * scaleNumerator / scaleDenominator);
                            } else
                            {
                                spacing = (short)(freeSpace / 3);
                                boxY = headerHeight;
                                yOffset = (short)(boxY + spacing);
                                tailY = (short)(yOffset + inputHeight + 2 * scaleNumerator / scaleDenominator + spacing);
                            }
                        } else
                        {
                            // When everything fits, a quarter of the spare goes above the box, one
                            // quarter between the box and the text, and the rest below. With 80 px
                            // spare each gap is 20.
                            spacing = (short)(freeSpace / 4);
                            boxY = (short)(spacing + headerHeight);
                            yOffset = (short)(boxY + spacing);
                            tailY = (short)(yOffset + inputHeight + 2 * scaleNumerator / scaleDenominator + spacing);
                        }
                        // The cursor starts on the first letter.
                        columnIndex = 0;
                    }
                    if(phase == 1)
                    {
                        // At least one row is shown even when the name list is empty. championRows
                        // ends one past the last non-empty entry, so empty entries in the middle
                        // still show.
                        championRows = 1;
                        for(short row = 0; row < championSlots; row++)
                        {
                            // Entries slotCount to slotCount + championSlots - 1 hold the name list
                            // that drawScreen shows under useLevels; the first slotCount entries
                            // are the ranked scores.
                            if(slotScores[row + slotCount] != 0)
                            {
                                championRows = (short)(row + 1);
                            }
                        }

                        if(useSlots)
                        {
                            // The ranked section has a heading line and slotCount rows, each tall
                            // enough for three letters and the score row drawn under them.
                            scoreHeadingHeight = (short)(Engine.getFontHeight(2) + Engine.spriteData[115]);
                            scoreRowHeight = (short)(Engine.spriteData[225] + Engine.spriteData[895] + 3 * scaleNumerator / scaleDenominator);
                        } else
                        {
                            // Minus 2 scaled pixels cancels the 2 pixel gap added after the
                            // heading, so a section that is turned off takes no height.
                            scoreHeadingHeight = (short)(-2 * scaleNumerator / scaleDenominator);
                            scoreRowHeight = 0;
                        }
                        if(useLevels)
                        {
                            championHeadingHeight = (short)(Engine.getFontHeight(2) + Engine.spriteData[115]);
                            championRowHeight = (short)(Engine.spriteData[225] + 2 * scaleNumerator / scaleDenominator);
                        } else
                        {
                            championHeadingHeight = (short)(-2 * scaleNumerator / scaleDenominator);
                            championRowHeight = 0;
                        }
                        padTop = (short)(2 * scaleNumerator / scaleDenominator);
                        championListY = (short)((padTop + championHeadingHeight) + 2 * scaleNumerator / scaleDenominator);
                        // The content stacks as padding, the name-list heading, its rows, the
                        // ranked heading and its rows. scrollRange is the total height, and
                        // processInput lets scrollOffset go up to scrollRange - availableHeight.
                        scoreHeadingY = (short)((championListY + championRows * championRowHeight) + 2 * scaleNumerator / scaleDenominator);
                        scoreListY = (short)((scoreHeadingY + scoreHeadingHeight) + 2 * scaleNumerator / scaleDenominator);
                        scrollRange = (short)((scoreListY + slotCount * scoreRowHeight) + 2 * scaleNumerator / scaleDenominator);
                    }
                    // The layout is complete, so screen 132 draws it.
                    switchScreen(132);
                    break;
                }

            case 132:
                // Stops the previous sound and plays sound 6 on entry to the tables or name entry.
                Engine.stopSound();
                Engine.playSound(6);
                break;

            default:
                break;
        }
    }

    /**
     * The switch has no cases, so every call returns without doing anything.
     */
    public void leaveScreen()
    {
        switch(screenId)
        {
        }
    }

    /**
     * Runs once per loop tick, while the game is not paused and no menu blocks updates. A tick
     * lasts at least 100 ms, so counters such as timeLeft count tenths of a second: 600 ticks are
     * one minute.
     */
    public void updateScreen()
    {
        switch(screenId)
        {
            case 2:
                // Each splash image stays for 3 seconds unless a key press cleared lastLoadTime. A
                // value of 0 means load now.
                if(System.currentTimeMillis() < lastLoadTime + 3000L && lastLoadTime != 0L)
                {
                    break;
                }
                lastLoadTime = System.currentTimeMillis();
                try
                {
                    // Names are zero-padded to two digits: index 4 loads /s04.png and index 12
                    // loads /s12.png.
                    if(splashIndex < 10)
                    {
                        splashImage = Image.createImage((new StringBuffer()).append("/s0").append(splashIndex).append(".").append("png").toString());
                    } else
                    {
                        splashImage = Image.createImage((new StringBuffer()).append("/s").append(splashIndex).append(".").append("png").toString());
                    }
                    splashIndex++;
                } catch(Exception e)
                {
                    splashIndex++;
                    splashLoaded = false;
                    splashImage = null;
                    lastLoadTime = 0L;
                    if(splashIndex > 6)
                    {
                        switchScreen(4);
                        Engine.setMenu(13);
                        Engine.showMenu();
                    }
                }
                break;

            case 1:
                if(System.currentTimeMillis() < lastLoadTime + 3000L && lastLoadTime != 0L)
                {
                    break;
                }
                lastLoadTime = System.currentTimeMillis();
                try
                {
                    // After images 0 to 2, screen 1 starts the Transition of kind 1 instead of
                    // loading another picture.
                    if(splashIndex == 3)
                    {
                        new Transition(Engine.canvas, 1, 516);
                        splashImage = null;
                        splashLoaded = true;
                        break;
                    }
                    if(splashIndex < 3)
                    {
                        splashImage = Image.createImage((new StringBuffer()).append("/s0").append(splashIndex).append(".").append("png").toString());
                        splashLoaded = true;
                    } else
                    {
                        splashImage = Image.createImage((new StringBuffer()).append("/s").append(splashIndex).append(".").append("png").toString());
                        splashLoaded = true;
                    }
                    splashIndex++;
                } catch(Exception e)
                {
                    splashIndex++;
                    splashLoaded = false;
                    splashImage = null;
                    lastLoadTime = 0L;
                }
                break;

            case 3:
                // Screen 3 asks Engine.instance to destroy the application.
                Engine.instance.destroyApp(false);
                break;

            case 80:
                // Screen 80 only waits for its Transition. The first tick after it opens the
                // question screen.
                switchScreen(81);
                break;

            case 81:
                {
                    if(countdown > 0)
                    {
                        countdown--;
                    } else
                    if(Engine.random(10) == 0)
                    {
                    }
                    // The clock runs only while the player is choosing, and not while
                    // cheatUnlockAll is set. At 0, questionIndex jumps to questionTotal, so
                    // nextQuestion ends the block and shows the result.
                    if(timeLeft > 0)
                    {
                        if(!answering && !cheatUnlockAll)
                        {
                            timeLeft--;
                        }
                    } else
                    {
                        questionIndex = questionTotal;
                        nextQuestion();
                    }
                    // Without hints, feedback ends when hintTimer passes 8, that is after 9 ticks.
                    // With hints it ends after 41 ticks. Fire during feedback sets hintTimer to
                    // 40, so the next tick moves on either way.
                    if(answering)
                    {
                        hintTimer++;
                        if(hintTimer > 8 && hintLevel == 0)
                        {
                            nextQuestion();
                        }
                        if(hintTimer > 40 && hintLevel != 0)
                        {
                            nextQuestion();
                        }
                    }
                    // Rows are counted as if the picture row always existed, so without a picture
                    // selectedRow 0 is virtual row 1. Virtual row minus textPages gives the
                    // 1-based answer number; past answerCount it is the confirm row.
                    short row = selectedRow;
                    if(!hasPicture)
                    {
                        row++;
                    }
                    // The answer box is rebuilt only after the selection has moved. Rows past
                    // answerCount get the confirm text 39. A speed of 4 px per draw lets a long
                    // selected answer scroll sideways.
                    if(scrollPending && row > 0)
                    {
                        short answer = (short)(row - textPages);
                        if(answer > 0)
                        {
                            answerBuf = null;
                            answerBuf = createTextBox(answerWidth, answerLineHeight, 5, 0);
                            if(answer <= answerCount)
                            {
                                answerText = Engine.getText(answerRefs[answer - 1]);
                                if(debugInfo)
                                {
                                    answerText = (new StringBuffer()).append(answerText).append(" >>> Pack:").append(packData[packIndex][itemIndex][2 + answer - 1] / 500).append(" No:").append((packData[packIndex][itemIndex][2 + answer - 1] % 500) + 1).toString();
                                }
                            } else
                            {
                                answerText = Engine.getText(39);
                            }
                            if(fonts[2].stringWidth(answerText) > answerWidth)
                            {
                                answerText = (new StringBuffer()).append(answerText).append("   ").toString();
                            }
                            addTextItem(answerBuf, answerText, answerStyle);
                            scrollPending = false;
                            setScrollSpeed(answerBuf, 4, 0);
                        }
                    }
                    // target uses the same virtual row numbering: row 0 is the picture, rows 1 to
                    // textPages + 1 are pages of question text, and the answers follow.
                    short target = selectedRow;
                    if(!hasPicture)
                    {
                        target++;
                    }
                    if(target == 0)
                    {
                        scrollOffset = 0;
                    }
                    if(target == 1)
                    {
                        // Row 1 shows the top of the question panel, with the padding above it.
                        scrollOffset = (short)(listTop - padding);
                    }
                    if(target <= 1 + textPages && textPages > 0)
                    {
                        // Each further text page scrolls down by one pageHeight. With listTop 40,
                        // padding 2 and pageHeight 200, target 2 gives 238, but the last text row
                        // never scrolls past the top of the answers.
                        scrollOffset = (short)((listTop - padding) + pageHeight * (target - 1));
                        if(target == 1 + textPages && scrollOffset > answerTop)
                        {
                            scrollOffset = answerTop;
                        }
                    }
                    if(target > 1 + textPages)
                    {
                        // Answer rows scroll so the selected row is at the top: target 3 with no
                        // text pages gives answerTop + 2 * rowHeight. The clamps below then keep
                        // the view inside the content.
                        scrollOffset = (short)(answerTop + rowHeight * ((target - 1) - textPages));
                    }
                    if(scrollOffset > contentHeight - pageHeight)
                    {
                        scrollOffset = (short)(contentHeight - pageHeight);
                    }
                    if(scrollOffset < 0)
                    {
                        scrollOffset = 0;
                    }
                    // smoothOffset moves half the remaining distance each tick, for example 100 to
                    // 50 to 25. Integer division leaves it one pixel short once the gap is 1.
                    if(scrollOffset < smoothOffset)
                    {
                        smoothOffset += (scrollOffset - smoothOffset) / 2;
                    }
                    if(scrollOffset > smoothOffset)
                    {
                        smoothOffset += (scrollOffset - smoothOffset) / 2;
                    }
                    break;
                }

            case 83:
                // Eases both pan offsets toward the values processInput sets, the same way the
                // question list eases.
                if(scrollOffset < smoothOffset)
                {
                    smoothOffset += (scrollOffset - smoothOffset) / 2;
                }
                if(scrollOffset > smoothOffset)
                {
                    smoothOffset += (scrollOffset - smoothOffset) / 2;
                }
                if(scrollOffsetX < smoothOffsetX)
                {
                    smoothOffsetX += (scrollOffsetX - smoothOffsetX) / 2;
                }
                if(scrollOffsetX > smoothOffsetX)
                {
                    smoothOffsetX += (scrollOffsetX - smoothOffsetX) / 2;
                }
                break;

            case 96:
                // Screen 96 only waits for its Transition, then shows screen 97.
                switchScreen(97);
                break;

            case 97:
                // feedbackTimer counts up from 1 to 100 once the result is final. A value of 0
                // means the count-up is still running, and 100 means there is nothing to animate.
                if(feedbackTimer > 0)
                {
                    if(feedbackTimer < 100)
                    {
                        feedbackTimer++;
                    }
                    if(feedbackTimer == 20)
                    {
                    }
                }
                // flashTimer runs down the sprite 18 flash that drawScreen plays beside the count.
                if(flashTimer > 0)
                {
                    flashTimer--;
                }
                // The count-up runs only on the animated result screens.
                if(feedbackTimer == 0 && showStats && bodyCentered)
                {
                    // Fire during the count sets autoAdvance, which removes every delay, so the
                    // count finishes one step per tick.
                    if(autoAdvance)
                    {
                        animDelay = 0;
                    }
                    if(animDelay > 0)
                    {
                        animDelay--;
                        break;
                    }
                    if(shownCorrect > correctCount)
                    {
                        break;
                    }
                    // Count the result up one step at a time
                    if(shownCorrect < correctCount)
                    {
                        shownCorrect++;
                        if(shownCorrect == 1)
                        {
                            Engine.playSound(7);
                        }
                        animDelay = 6;
                        // Steps near the target pause longer. With requiredCorrect 10, the steps
                        // that reach 7, 8 and 9 get the longer delays, and the step to 9 always
                        // waits 14 ticks.
                        if(shownCorrect == requiredCorrect - 3)
                        {
                            animDelay = (short)Engine.random(6, 14);
                        }
                        if(shownCorrect == requiredCorrect - 2)
                        {
                            animDelay = (short)(14 - Engine.random(6));
                        }
                        if(shownCorrect == requiredCorrect - 1)
                        {
                            animDelay = 14;
                        }
                        // Every step restarts the flash, which lasts spriteData[181] ticks.
                        flashTimer = Engine.spriteData[181];
                    }
                    // Once the timed count settles, the icon and sound depend on the third of the
                    // total reached. With questionTotal 20, fewer than 6 gives icon 14, 6 to 12
                    // gives icon 12, and 13 or more gives icon 13.
                    if(mode == 3 && shownCorrect == correctCount)
                    {
                        if(shownCorrect < questionTotal / 3)
                        {
                            resultIcon = 14;
                            Engine.playSound(11);
                            if(Engine.isOptionOn(4))
                            {
                                Display.getDisplay(engine).vibrate(750);
                            }
                        }
                        if(shownCorrect >= questionTotal / 3 && shownCorrect < (questionTotal * 2) / 3)
                        {
                            resultIcon = 12;
                            Engine.playSound(10);
                        }
                        if(shownCorrect >= (questionTotal * 2) / 3)
                        {
                            resultIcon = 13;
                            Engine.playSound(9);
                        }
                        // Picks one of the texts from 147 on by eighths of the total: 10 of 20
                        // gives 147 + 80 / 20 = 151, and a full 20 gives 155.
                        bodyText = Engine.getText(147 + (shownCorrect * 8) / questionTotal);
                        // With ranking on and levels off, reaching timedTotal * unlockedCount /
                        // galleryCount unlocks one more picture and saves. With 20 questions,
                        // unlockedCount 3 and galleryCount 10, that takes 6.
                        if(!useLevels && useRanking && galleryCount > unlockedCount && correctCount >= (timedTotal * unlockedCount) / galleryCount)
                        {
                            bodyText = (new StringBuffer()).append(bodyText).append("\n\n").append(Engine.getText(23)).toString();
                            unlockedCount++;
                            saveProgress();
                        }
                        textBuf = null;
                        textBuf = createTextBox(textWidthLimit, bufY, 0, 93);
                        addTextItem(textBuf, bodyText, textStyle);
                        // Score packs correct answers in the high half and remaining seconds in the low half
                        newScore = (correctCount << 16) + timeLeft / 10;
                        // 12 correct with 345 ticks left gives 12 * 65536 + 34 = 786466. The high
                        // half decides first, so more correct answers always rank higher. The loop
                        // walks up from the bottom slot and ends on the highest place beaten:
                        // stored 900, 800, 700, 600, 500 with a new 750 gives newRank 2.
                        if(newScore > slotScores[slotCount - 1] && hasRewards)
                        {
                            for(short slot = (short)(slotCount - 1); slot >= 0; slot--)
                            {
                                if(newScore > slotScores[slot])
                                {
                                    newRank = slot;
                                }
                            }

                            // rankFound 1 tells name entry to insert at newRank instead of the
                            // name list.
                            rankFound = 1;
                            bodyText = (new StringBuffer()).append("\n").append(Engine.getText(31)).toString();
                            addTextItem(textBuf, bodyText, textStyle);
                        } else
                        {
                            // slotCount + 1 fails the newRank < slotCount check in processInput,
                            // so no name entry follows.
                            newRank = slotCount + 1;
                        }
                        // A nonzero feedbackTimer stops the count-up branch and starts the
                        // feedback timer.
                        feedbackTimer = 1;
                    }
                    if(mode == 1)
                    {
                        // Level failed: the count stopped below the target.
                        if(shownCorrect == correctCount && correctCount < requiredCorrect)
                        {
                            resultIcon = 14;
                            feedbackTimer = 1;
                            bodyText = Engine.getText(9);
                            textBuf = null;
                            textBuf = createTextBox(textWidthLimit, bufY, 0, 93);
                            addTextItem(textBuf, bodyText, textStyle);
                            Engine.playSound(11);
                            if(Engine.isOptionOn(4))
                            {
                                Display.getDisplay(engine).vibrate(1000);
                            }
                        }
                        // Level passed. This fires when the count reaches the target, even if it
                        // goes on counting past it.
                        if(shownCorrect == requiredCorrect)
                        {
                            resultIcon = 13;
                            bodyText = (new StringBuffer()).append(Engine.getText(12)).append(" ").append(Engine.getText(33)).toString();
                            textBuf = null;
                            textBuf = createTextBox(textWidthLimit, bufY, 0, 93);
                            addTextItem(textBuf, bodyText, textStyle);
                            byte gap = (byte)(4 * scaleNumerator / scaleDenominator);
                            addTextItem(textBuf, new Byte(gap), gapStyle);
                            String hint = Engine.getText(132 + levelNumber - 1);
                            if(useHintIcon)
                            {
                                hintItem = new TextItem((short)19, hint);
                                addTextItem(textBuf, hintItem, hintItemStyle);
                            } else
                            {
                                addTextItem(textBuf, hint, textStyle);
                            }
                            Engine.playSound(9);
                        }
                        if(shownCorrect == correctCount && correctCount >= requiredCorrect)
                        {
                            feedbackTimer = 1;
                        }
                    }
                    // Only the round modes continue past this point.
                    if(mode != 4 && mode != 5)
                    {
                        break;
                    }
                    // The first round of a pass sets the benchmark. Its text is chosen by
                    // currentRound: 124 for round 1, otherwise 125 + currentRound - 1. bestRound
                    // becomes this round.
                    if(roundIndex == 1)
                    {
                        if(shownCorrect == correctCount)
                        {
                            resultIcon = 13;
                            if(currentRound == 1)
                            {
                                bodyText = Engine.getText(124);
                            } else
                            {
                                bodyText = Engine.getText(125 + (currentRound - 1));
                            }
                            textBuf = null;
                            textBuf = createTextBox(textWidthLimit, bufY, 0, 93);
                            addTextItem(textBuf, bodyText, textStyle);
                            feedbackTimer = 1;
                            bestRound = currentRound;
                            Engine.playSound(9);
                        }
                        break;
                    }
                    // A later player finished below the best score. In mode 5, a player who is not
                    // the worst is only behind and gets icon 12; otherwise the result gets icon 14
                    // and the failure sound.
                    if(shownCorrect == correctCount && correctCount < requiredCorrect)
                    {
                        bodyText = (new StringBuffer()).append(Engine.getText(120)).append(" ").append(Engine.getText(125 + bestRound - 1)).toString();
                        if(mode == 5 && currentRound != worstRound)
                        {
                            resultIcon = 12;
                            bodyText = (new StringBuffer()).append(bodyText).append(" ").append(Engine.getText(2)).toString();
                            Engine.playSound(10);
                        } else
                        {
                            resultIcon = 14;
                            Engine.playSound(11);
                            if(Engine.isOptionOn(4))
                            {
                                Display.getDisplay(engine).vibrate(1000);
                            }
                        }
                        textBuf = null;
                        textBuf = createTextBox(textWidthLimit, bufY, 0, 93);
                        feedbackTimer = 1;
                        addTextItem(textBuf, bodyText, textStyle);
                    }
                    // Reaching the target: equal correct answers with less time left than the best
                    // count as behind, otherwise the round takes the lead. With requiredCorrect 0,
                    // the check happens at the first correct answer.
                    if(shownCorrect == requiredCorrect || (shownCorrect == 1 && requiredCorrect == 0))
                    {
                        if(bestScoreTime > timeLeft && correctCount <= requiredCorrect)
                        {
                            resultIcon = 12;
                            bodyText = (new StringBuffer()).append(Engine.getText(130)).append(" ").append(Engine.getText(125 + bestRound - 1)).toString();
                            Engine.playSound(10);
                        } else
                        {
                            resultIcon = 13;
                            bodyText = Engine.getText(122);
                            Engine.playSound(9);
                        }
                        textBuf = null;
                        textBuf = createTextBox(textWidthLimit, bufY, 0, 93);
                        addTextItem(textBuf, bodyText, textStyle);
                    }
                    if(shownCorrect == correctCount && correctCount >= requiredCorrect)
                    {
                        feedbackTimer = 1;
                    }
                }
                break;

            case 115:
                // Panning an oversized gallery picture eases like screen 83.
                if(scrollOffset < smoothOffset)
                {
                    smoothOffset += (scrollOffset - smoothOffset) / 2;
                }
                if(scrollOffset > smoothOffset)
                {
                    smoothOffset += (scrollOffset - smoothOffset) / 2;
                }
                if(scrollOffsetX < smoothOffsetX)
                {
                    smoothOffsetX += (scrollOffsetX - smoothOffsetX) / 2;
                }
                if(scrollOffsetX > smoothOffsetX)
                {
                    smoothOffsetX += (scrollOffsetX - smoothOffsetX) / 2;
                }
                break;

            case 132:
                // Name entry does not scroll, so only the tables ease their offset.
                if(phase == 0)
                {
                    break;
                }
                if(scrollOffset < smoothOffset)
                {
                    smoothOffset += (scrollOffset - smoothOffset) / 2;
                }
                if(scrollOffset > smoothOffset)
                {
                    smoothOffset += (scrollOffset - smoothOffset) / 2;
                }
                if(scrollOffsetX < smoothOffsetX)
                {
                    smoothOffsetX += (scrollOffsetX - smoothOffsetX) / 2;
                }
                if(scrollOffsetX > smoothOffsetX)
                {
                    smoothOffsetX += (scrollOffsetX - smoothOffsetX) / 2;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws one frame: the pause screen while paused and no Transition runs, otherwise the current
     * screen and any menu drawn over it.
     */
    public void drawFrame(Graphics graphics)
    {
        Engine.setClip(graphics, 0, 0, width, height);
        // While a Transition runs, the screen is drawn even when paused, so the loading screen
        // keeps showing.
        if(paused && transition == null)
        {
            pendingFlags |= 0x40000000;
            if((pendingFlags & 0x40000000) != 0)
            {
                graphics.setColor(palette[0]);
                graphics.fillRect(0, 0, width, height);
                Engine.drawString(graphics, width / 2, height / 2 - Engine.getFontHeight(1) / 2, Engine.getText(95), 1, 1, 0, palette[10], 0);
                Engine.drawString(graphics, width / 2, height / 2 + Engine.getFontHeight(1) / 2, (new StringBuffer()).append(Engine.getText(115)).append(" ").append(Engine.getText(45)).toString(), 1, 1, 0, palette[10], 0);
                // A recognised debug code sets cheatFlashTimer, and each odd value after the
                // decrement fills the screen white, so 10 gives five flashes.
                if(cheatFlashTimer > 0)
                {
                    cheatFlashTimer--;
                    if(cheatFlashTimer % 2 == 1)
                    {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, width, height);
                    }
                }
                pendingFlags &= 0xbfffffff;
            }
        } else
        {
            // The screen under a menu is drawn only when there is no menu or when the menu's flag
            // value 2 asks for it.
            if(!Engine.menuActive || Engine.menuId == -1 || (Engine.menuFlags & 2) != 0)
            {
                drawScreen(graphics, screenId);
            }
            if(Engine.menuActive && Engine.menuId != -1)
            {
                Engine.drawMenu(graphics, Engine.menuId);
            }
        }
    }

    /**
     * Paints the screen given by currentScreen from the layout fields that enterScreen computed.
     * Scrolling screens subtract smoothOffset and smoothOffsetX, so the eased offset is what
     * shows, not the target.
     */
    public void drawScreen(Graphics graphics, int currentScreen)
    {
        switch(currentScreen)
        {
            default:
                break;

            case 1:
            case 2:
                if(splashLoaded)
                {
                    try
                    {
                        // Each splash index has its own background colour from palette[16] on. An
                        // index without an entry falls back to white through the caught exception.
                        graphics.setColor(palette[16 + splashIndex - 1]);
                    }
                    catch(Exception e)
                    {
                        graphics.setColor(0xffffff);
                    }
                    graphics.fillRect(0, 0, width, height);
                    if(splashImage != null)
                    {
                        graphics.drawImage(splashImage, width / 2, height / 2, 3);
                    }
                }
                break;

            case 5:
                graphics.setColor(8521746);
                graphics.fillRect(0, 0, width, height);
                // width >> 1 and height >> 1 halve the size to centre sprite 0.
                Engine.drawSprite(graphics, width >> 1, height >> 1, 0, 0);
                break;

            // Loading screen of a running transition: a layout chosen by transition.kind, then a
            // progress bar.
            case 9:
                if(transition != null)
                {
                    // y starts at the middle of the screen and moves down as each part is drawn,
                    // ending where the progress bar goes.
                    int centerX = width >> 1;
                    int y = height >> 1;
                    switch(transition.kind)
                    {
                        case 1:
                            {
                                int fontHeight = fonts[1].getHeight();
                                int imageHeight = 0;
                                int halfImage = 0;
                                int gap = fontHeight;
                                graphics.setColor(0xffffff);
                                graphics.fillRect(0, 0, width, height);
                                graphics.setColor(0x6989af);
                                try
                                {
                                    if(splashImage == null)
                                    {
                                        splashImage = Image.createImage("/s03.png");
                                    }
                                }
                                catch(Exception e)
                                {
                                }
                                if(splashImage != null)
                                {
                                    imageHeight = splashImage.getHeight();
                                    halfImage = splashImage.getHeight() / 2;
                                }
                                // The image is centred on y, so the space below its top is half
                                // the image plus half the screen: a 100 px image on a 320 px
                                // screen gives 210. With a 16 px font, the text, two gaps and 16
                                // px for the bar need 164, so the gap grows by 23. If they need
                                // more than the space, the whole block moves up.
                                int available = halfImage + (height >> 1);
                                int needed = imageHeight + (fontHeight + gap * 2 + 8 + 4 + 4);
                                if(needed > available)
                                {
                                    y -= needed - available;
                                } else
                                {
                                    gap += (available - needed) / 2;
                                }
                                if(splashImage != null)
                                {
                                    graphics.drawImage(splashImage, centerX, y, 3);
                                    y = y + splashImage.getHeight() / 2 + gap;
                                }
                                graphics.setColor(0);
                                String loading = Engine.getText(112);
                                try
                                {
                                    graphics.drawString(loading, centerX, y, 17);
                                    y += fontHeight;
                                }
                                catch(Exception e)
                                {
                                }
                                y += 4;
                                break;
                            }

                        case 9:
                            {
                                int fontHeight = fonts[1].getHeight();
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, width, height);
                                try
                                {
                                    Engine.drawString(graphics, centerX, y - fontHeight, Engine.getText(113), 1, 1, 0, Engine.colors[1], Engine.colors[1]);
                                }
                                catch(Exception e)
                                {
                                }
                                y += 4;
                                graphics.setColor(Engine.colors[1]);
                                break;
                            }

                        default:
                            {
                                int fontHeight = fonts[1].getHeight();
                                // Kind 5 draws only a band behind the text and the bar, leaving
                                // the previous screen visible around it.
                                if(transition.kind != 5)
                                {
                                    graphics.setColor(palette[14]);
                                    graphics.fillRect(0, 0, width, height);
                                } else
                                {
                                    graphics.setColor(palette[14]);
                                    graphics.fillRect(0, y - fontHeight, width, fontHeight + 8 + 4 + 4);
                                    graphics.setColor(palette[32]);
                                    graphics.drawLine(0, y - fontHeight, width, y - fontHeight);
                                    graphics.drawLine(0, y + 8 + 4 + 3, width, y + 8 + 4 + 3);
                                }
                                try
                                {
                                    Engine.drawString(graphics, centerX, y - fontHeight, Engine.getText(112), 1, 1, 1, palette[10], palette[6]);
                                }
                                catch(Exception e)
                                {
                                }
                                y += 4;
                                graphics.setColor(palette[10]);
                                break;
                            }
                    }
                    // The bar is half the screen wide and centred, and its fill is scaled by
                    // progress. On a 240 px screen, 50 percent fills 117 * 50 / 100 = 58 px.
                    int progress = transition.progress;
                    if(progress > 100)
                    {
                        progress = 100;
                    }
                    graphics.drawRect(centerX - (width >> 1) / 2, y, width >> 1, 8);
                    graphics.fillRect(centerX + 2 - (width >> 1) / 2, y + 2, ((width >> 1) - 3) * progress / 100, 5);
                }
                break;

            case 81:
                {
                    Engine.setClip(graphics, 0, 0, width, height);
                    graphics.setColor(palette[33]);
                    graphics.fillRect(0, 0, width, height);
                    // The picture sits at the top of the scrolling content, centred across the
                    // screen and moved up by smoothOffset.
                    if(hasPicture)
                    {
                        Engine.drawSprite(graphics, (width - Engine.spriteData[pictureId * 10 + 4]) / 2, (pictureTop + headerHeight) - smoothOffset, pictureId, 0);
                        if(debugInfo)
                        {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect((width - Engine.spriteData[pictureId * 10 + 4]) / 2, (pictureTop + headerHeight) - smoothOffset, Engine.spriteData[pictureId * 10 + 4], Engine.getFontHeight(2));
                            Engine.drawString(graphics, (width - Engine.spriteData[pictureId * 10 + 4]) / 2 + 2, (pictureTop + headerHeight) - smoothOffset, (new StringBuffer()).append("Pack: ").append(packData[packIndex][itemIndex][1] / 500).append(" No: ").append((packData[packIndex][itemIndex][1] % 500) + 1).toString(), 2, 0, 1, palette[26], palette[27]);
                        }
                    }
                    graphics.setColor(palette[31]);
                    // The list background starts at the question panel's top minus the padding, or
                    // covers the whole screen once that point has scrolled off the top.
                    if(listTop + headerHeight - smoothOffset - padding > 0)
                    {
                        graphics.fillRect(0, (listTop + headerHeight - smoothOffset) - padding, width, height + (listTop + headerHeight - smoothOffset) - padding);
                    } else
                    {
                        graphics.fillRect(0, 0, width, height);
                    }
                    graphics.setColor(palette[32]);
                    graphics.drawLine(0, (listTop + headerHeight - smoothOffset) - padding, width, (listTop + headerHeight - smoothOffset) - padding);
                    drawPanel(graphics, 5, (short)(textX - Engine.spriteData[54] / 2), (short)(listTop + headerHeight - smoothOffset), (short)(textX + textMaxWidth + Engine.spriteData[54] / 2), (short)((listTop + headerHeight - smoothOffset) + questionBoxHeight));
                    drawTextBox(graphics, questionBuf, textX, textY + headerHeight - smoothOffset, 20);
                    int extraRow = 0;
                    if(multiSelect)
                    {
                        extraRow = 1;
                    }
                    // One extra pass draws the confirm row in multiple choice.
                    for(short answer = 0; answer < answerCount + extraRow; answer++)
                    {
                        short row = answer;
                        if(hasPicture)
                        {
                            row++;
                        }
                        // listRow is the selectable row of this answer, counting the picture row
                        // and the text pages that come before it.
                        short listRow = (short)(row + textPages);
                        if(answer < answerCount)
                        {
                            int state = 0;
                            // Until feedback starts, only the chosen answers are marked. After 8
                            // ticks, chosen correct answers show state 3 and chosen wrong ones
                            // state 2; with hintLevel 2, missed correct answers show state 4. The
                            // correct mask is the item's last entry, with bit n for answer n.
                            if(hintTimer <= 8)
                            {
                                if((selectedMask & 1 << answer) == 1 << answer)
                                {
                                    state = 1;
                                }
                            } else
                            {
                                if((selectedMask & 1 << answer) == 1 << answer && (packData[packIndex][itemIndex][packData[packIndex][itemIndex].length - 1] & 1 << answer) == 1 << answer)
                                {
                                    state = 3;
                                }
                                if((selectedMask & 1 << answer) == 1 << answer && (packData[packIndex][itemIndex][packData[packIndex][itemIndex].length - 1] & 1 << answer) != 1 << answer)
                                {
                                    state = 2;
                                }
                                if((selectedMask & 1 << answer) != 1 << answer && (packData[packIndex][itemIndex][packData[packIndex][itemIndex].length - 1] & 1 << answer) == 1 << answer && hintLevel == 2)
                                {
                                    state = 4;
                                }
                            }
                            // cheatPack marks the correct answers from the start.
                            if(cheatPack && (packData[packIndex][itemIndex][packData[packIndex][itemIndex].length - 1] & 1 << answer) == 1 << answer)
                            {
                                state = 3;
                            }
                            Engine.drawSprite(graphics, marginX, answerY + headerHeight + answer * rowHeight - smoothOffset - (Engine.spriteData[85] - (rowHeight - rowGap)) / 2 - rowGap, 8, state);
                            // Just after feedback starts, chosen correct answers play the sprite
                            // 18 animation for spriteData[181] ticks, at frame hintTimer - 8.
                            if(state == 3 && hintTimer >= 8 && hintTimer < 8 + Engine.spriteData[181])
                            {
                                Engine.drawSprite(graphics, marginX - (Engine.spriteData[184] - Engine.spriteData[84]) / 2, answerY + headerHeight + answer * rowHeight - smoothOffset - (Engine.spriteData[185] - Engine.spriteData[85]) / 2, 18, hintTimer - 8);
                            }
                        }
                        // The selected row uses the scrolling text box. Other rows draw their text
                        // directly, clipped at the right edge of the panel.
                        if(selectedRow == listRow)
                        {
                            drawPanel(graphics, 7, (short)(marginX * 2 + Engine.spriteData[84]), (short)(answerTop + headerHeight + answer * rowHeight - smoothOffset), (short)(marginX * 2 + answerWidth + Engine.spriteData[64] + Engine.spriteData[84]), (short)(answerTop + headerHeight + answer * rowHeight - smoothOffset + rowHeight - rowGap));
                            drawTextBox(graphics, answerBuf, marginX * 2 + Engine.spriteData[84] + Engine.spriteData[64] / 2, answerY + headerHeight + answer * rowHeight - smoothOffset, 20);
                        } else
                        {
                            drawPanel(graphics, 6, (short)(marginX * 2 + Engine.spriteData[84]), (short)(answerTop + headerHeight + answer * rowHeight - smoothOffset), (short)(marginX * 2 + answerWidth + Engine.spriteData[64] + Engine.spriteData[84]), (short)(answerTop + headerHeight + answer * rowHeight - smoothOffset + rowHeight - rowGap));
                            graphics.setClip(0, 0, marginX * 2 + answerWidth + Engine.spriteData[64] / 2 + Engine.spriteData[84], height);
                            if(answer < answerCount)
                            {
                                if(debugInfo)
                                {
                                    Engine.drawString(graphics, marginX * 2 + Engine.spriteData[84] + Engine.spriteData[64] / 2, answerY + headerHeight + answer * rowHeight - smoothOffset, (new StringBuffer()).append(Engine.getText(answerRefs[answer])).append(" >>> Pack:").append(packData[packIndex][itemIndex][2 + answer] / 500).append(" No:").append((packData[packIndex][itemIndex][2 + answer] % 500) + 1).toString(), 2, 0, 1, palette[26], palette[27]);
                                } else
                                {
                                    Engine.drawString(graphics, marginX * 2 + Engine.spriteData[84] + Engine.spriteData[64] / 2, answerY + headerHeight + answer * rowHeight - smoothOffset, Engine.getText(answerRefs[answer]), 2, 0, 1, palette[26], palette[27]);
                                }
                            } else
                            {
                                Engine.drawString(graphics, marginX * 2 + Engine.spriteData[84] + Engine.spriteData[64] / 2, answerY + headerHeight + answer * rowHeight - smoothOffset, Engine.getText(39), 2, 0, 1, palette[26], palette[27]);
                            }
                            Engine.resetClip(graphics);
                        }
                    }

                    drawHud(graphics, true, true, false);
                    drawBottomBar(graphics);
                    drawSoftKeyLeft(graphics);
                    drawBackButton(graphics);
                    // The up and down arrows appear only before an answer is given, and only when
                    // there is a row above or below.
                    if(hintTimer == 0)
                    {
                        if(selectedRow > 0)
                        {
                            Engine.drawSprite(graphics, width / 2 - Engine.spriteData[934], height - (footerHeight + Engine.spriteData[935]) / 2, 93, 0);
                        }
                        if(selectedRow < rowCount - 1)
                        {
                            Engine.drawSprite(graphics, width / 2, height - (footerHeight + Engine.spriteData[935]) / 2, 93, 1);
                        }
                    }
                    if(debugInfo)
                    {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, width, Engine.getFontHeight(2));
                        Engine.drawString(graphics, 2, 0, (new StringBuffer()).append("Item from Pack: ").append(packIndex + 1).append(" No: ").append(itemIndex + 1).toString(), 2, 0, 1, palette[26], palette[27]);
                    }
                    break;
                }

            case 83:
                Engine.setClip(graphics, 0, 0, width, height);
                graphics.setColor(palette[33]);
                graphics.fillRect(0, 0, width, height);
                // The picture is clipped to the dialog, which is centred between header and
                // footer.
                Engine.setClip(graphics, (width - dialogWidth) / 2, ((height - dialogHeight + headerHeight) - footerHeight) / 2, dialogWidth, dialogHeight);
                // On each axis the picture pans when it is larger than the dialog and is centred
                // otherwise. The four branches cover the four combinations.
                if(Engine.spriteData[pictureId * 10 + 5] - dialogHeight > 0 && Engine.spriteData[pictureId * 10 + 4] - dialogWidth > 0)
                {
                    Engine.drawSprite(graphics, (width - dialogWidth) / 2 - smoothOffsetX, ((height - dialogHeight + headerHeight) - footerHeight) / 2 - smoothOffset, pictureId, 0);
                }
                if(Engine.spriteData[pictureId * 10 + 5] - dialogHeight > 0 && Engine.spriteData[pictureId * 10 + 4] - dialogWidth <= 0)
                {
                    Engine.drawSprite(graphics, (width - Engine.spriteData[pictureId * 10 + 4]) / 2, ((height - dialogHeight + headerHeight) - footerHeight) / 2 - smoothOffset, pictureId, 0);
                }
                if(Engine.spriteData[pictureId * 10 + 5] - dialogHeight <= 0 && Engine.spriteData[pictureId * 10 + 4] - dialogWidth > 0)
                {
                    Engine.drawSprite(graphics, (width - dialogWidth) / 2 - smoothOffsetX, ((height - Engine.spriteData[pictureId * 10 + 5] + headerHeight) - footerHeight) / 2, pictureId, 0);
                }
                if(Engine.spriteData[pictureId * 10 + 5] - dialogHeight <= 0 && Engine.spriteData[pictureId * 10 + 4] - dialogWidth <= 0)
                {
                    Engine.drawSprite(graphics, (width - Engine.spriteData[pictureId * 10 + 4]) / 2, ((height - Engine.spriteData[pictureId * 10 + 5] + headerHeight) - footerHeight) / 2, pictureId, 0);
                }
                Engine.setClip(graphics, 0, 0, width, height);
                // An arrow shows on each side where more of the picture lies beyond the current
                // pan.
                if(scrollOffset < Engine.spriteData[pictureId * 10 + 5] - dialogHeight)
                {
                    Engine.drawSprite(graphics, (width - Engine.spriteData[934]) / 2, (height - footerHeight) - Engine.spriteData[935], 93, 1);
                }
                if(scrollOffsetX < Engine.spriteData[pictureId * 10 + 4] - dialogWidth)
                {
                    Engine.drawSprite(graphics, width - Engine.spriteData[934], (height - Engine.spriteData[935]) / 2, 93, 3);
                }
                if(scrollOffset > 0)
                {
                    Engine.drawSprite(graphics, (width - Engine.spriteData[934]) / 2, headerHeight, 93, 0);
                }
                if(scrollOffsetX > 0)
                {
                    Engine.drawSprite(graphics, 0, (height - Engine.spriteData[935]) / 2, 93, 2);
                }
                drawHud(graphics, true, true, false);
                drawBottomBar(graphics);
                drawSoftKeyLeft(graphics);
                drawBackButton(graphics);
                break;

            case 97:
                Engine.setClip(graphics, 0, 0, width, height);
                graphics.setColor(palette[34]);
                graphics.fillRect(0, 0, width, height);
                if(showStats)
                {
                    // The result icon is drawn once at cursorY. The two stat rows to its right
                    // follow statKinds.
                    Engine.drawSprite(graphics, leftMargin, cursorY, resultIcon, 0);
                    short rowY = cursorY;
                    for(short option = 0; option < 2; option++)
                    {
                        short x = (short)(leftMargin + Engine.spriteData[resultIcon * 10 + 4] + 6 * scaleNumerator / scaleDenominator);
                        if(statKinds[option] == 0)
                        {
                            Engine.drawSprite(graphics, x, rowY, 89, 0);
                            // Time shows as minutes and seconds from ticks. 754 ticks give 754 /
                            // 600 = 1 and 154 / 10 = 15, drawn as 1, the separator sprite 95 frame
                            // 1, then 15. Below 100 leftover ticks a zero is added, so 650 shows
                            // 1:05.
                            Engine.drawString(graphics, x + Engine.spriteData[894] + 6 * scaleNumerator / scaleDenominator, rowY + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(timeDisplay / 600).toString(), 99, 0, 94, 0, 0);
                            Engine.drawSprite(graphics, x + Engine.spriteData[894] + 6 * scaleNumerator / scaleDenominator + Engine.spriteData[944], rowY + (Engine.spriteData[895] - Engine.spriteData[955]) / 2, 95, 1);
                            if(timeDisplay % 600 < 100)
                            {
                                Engine.drawString(graphics, x + Engine.spriteData[894] + 6 * scaleNumerator / scaleDenominator + Engine.spriteData[944] + Engine.spriteData[954], rowY + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("0").append(timeDisplay % 600 / 10).toString(), 99, 0, 94, 0, 0);
                            } else
                            {
                                Engine.drawString(graphics, x + Engine.spriteData[894] + 6 * scaleNumerator / scaleDenominator + Engine.spriteData[944] + Engine.spriteData[954], rowY + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(timeDisplay % 600 / 10).toString(), 99, 0, 94, 0, 0);
                            }
                        }
                        if(statKinds[option] == 3)
                        {
                            Engine.drawSprite(graphics, x, rowY, 91, 0);
                            Engine.drawString(graphics, x + Engine.spriteData[894] + 6 * scaleNumerator / scaleDenominator, rowY + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(shownCorrect).toString(), 99, 0, 94, 0, 0);
                            if(flashTimer > 0)
                            {
                                Engine.drawSprite(graphics, (Engine.spriteData[944] - Engine.spriteData[184]) / 2 + x + Engine.spriteData[894] + 6 * scaleNumerator / scaleDenominator, (Engine.spriteData[945] - Engine.spriteData[185]) / 2 + rowY + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, 18, Engine.spriteData[181] - flashTimer);
                            }
                            // The separator goes after as many digit widths as the count has
                            // digits, shownCorrect / 10 + 1, so a count of 12 leaves room for two.
                            Engine.drawSprite(graphics, x + Engine.spriteData[894] + 6 * scaleNumerator / scaleDenominator + (shownCorrect / 10 + 1) * Engine.spriteData[944], rowY + (Engine.spriteData[895] - Engine.spriteData[955]) / 2, 95, 0);
                            Engine.drawString(graphics, x + Engine.spriteData[894] + 6 * scaleNumerator / scaleDenominator + (shownCorrect / 10 + 1) * Engine.spriteData[944] + Engine.spriteData[954], rowY + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(questionTotal).toString(), 99, 0, 94, 0, 0);
                        }
                        if(statKinds[option] == 1 || statKinds[option] == 2)
                        {
                            Engine.drawSprite(graphics, x, rowY, 92, 0);
                            Engine.drawString(graphics, x + Engine.spriteData[924] + 6 * scaleNumerator / scaleDenominator, rowY + (Engine.spriteData[925] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(requiredCorrect).toString(), 99, 0, 94, 0, 0);
                            if(flashTimer > 0 && shownCorrect == requiredCorrect)
                            {
                                Engine.drawSprite(graphics, (Engine.spriteData[944] - Engine.spriteData[184]) / 2 + x + Engine.spriteData[924] + 6 * scaleNumerator / scaleDenominator, (Engine.spriteData[945] - Engine.spriteData[185]) / 2 + rowY + (Engine.spriteData[925] - Engine.spriteData[945]) / 2, 18, Engine.spriteData[181] - flashTimer);
                            }
                        }
                        if(statKinds[option] == 4)
                        {
                            Engine.drawSprite(graphics, x, rowY, 90, 0);
                            Engine.drawString(graphics, x + Engine.spriteData[904] + 6 * scaleNumerator / scaleDenominator, rowY + (Engine.spriteData[905] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(questionTotal).toString(), 99, 0, 94, 0, 0);
                        }
                        if(statKinds[option] == 2)
                        {
                            Engine.drawSprite(graphics, x + Engine.spriteData[924] + 6 * scaleNumerator / scaleDenominator + (requiredCorrect / 10 + 1) * Engine.spriteData[944], rowY + (Engine.spriteData[925] - Engine.spriteData[955]) / 2, 95, 0);
                            Engine.drawString(graphics, x + Engine.spriteData[924] + 6 * scaleNumerator / scaleDenominator + (requiredCorrect / 10 + 1) * Engine.spriteData[944] + Engine.spriteData[954], rowY + (Engine.spriteData[925] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(questionTotal).toString(), 99, 0, 94, 0, 0);
                        }
                        // Rows step down by the height of sprite 92 plus 4 scaled pixels.
                        rowY += Engine.spriteData[925] + 4 * scaleNumerator / scaleDenominator;
                    }

                }
                if(hasText)
                {
                    // The text panel starts at footerY and spans the screen less boxMargin on each
                    // side.
                    drawPanel(graphics, 11, (short)boxMargin, footerY, (short)(width - boxMargin), (short)(footerY + boxHeight));
                    drawTextBox(graphics, textBuf, Engine.spriteData[114] / 2 + boxMargin, footerY + Engine.spriteData[115] / 2, 20);
                }
                drawTitleBar(graphics, titleText);
                drawBottomBar(graphics);
                drawSoftKeyLeft(graphics);
                drawBackButton(graphics);
                break;

            case 113:
            case 115:
                Engine.setClip(graphics, 0, 0, width, height);
                graphics.setColor(palette[35]);
                graphics.fillRect(0, 0, width, height);
                // Pictures below unlockedCount are unlocked. The others show a box the size of
                // gallery entry 0 with sprite 20 in the middle.
                if(pictureIndex < unlockedCount)
                {
                    // Overflowing pictures are clipped to the dialog and pan like screen 83.
                    // Others are centred between header and footer.
                    if(pictureOverflow)
                    {
                        Engine.setClip(graphics, (width - dialogWidth) / 2, ((height - dialogHeight + headerHeight) - footerHeight) / 2, dialogWidth, dialogHeight);
                        if(Engine.spriteData[pictureImage * 10 + 5] - dialogHeight > 0 && Engine.spriteData[pictureImage * 10 + 4] - dialogWidth > 0)
                        {
                            Engine.drawSprite(graphics, (width - dialogWidth) / 2 - smoothOffsetX, ((height - dialogHeight + headerHeight) - footerHeight) / 2 - smoothOffset, pictureImage, 0);
                        }
                        if(Engine.spriteData[pictureImage * 10 + 5] - dialogHeight > 0 && Engine.spriteData[pictureImage * 10 + 4] - dialogWidth <= 0)
                        {
                            Engine.drawSprite(graphics, (width - Engine.spriteData[pictureImage * 10 + 4]) / 2, ((height - dialogHeight + headerHeight) - footerHeight) / 2 - smoothOffset, pictureImage, 0);
                        }
                        if(Engine.spriteData[pictureImage * 10 + 5] - dialogHeight <= 0 && Engine.spriteData[pictureImage * 10 + 4] - dialogWidth > 0)
                        {
                            Engine.drawSprite(graphics, (width - dialogWidth) / 2 - smoothOffsetX, ((height - Engine.spriteData[pictureImage * 10 + 5] + headerHeight) - footerHeight) / 2, pictureImage, 0);
                        }
                        if(Engine.spriteData[pictureImage * 10 + 5] - dialogHeight <= 0 && Engine.spriteData[pictureImage * 10 + 4] - dialogWidth <= 0)
                        {
                            Engine.drawSprite(graphics, (width - Engine.spriteData[pictureImage * 10 + 4]) / 2, ((height - Engine.spriteData[pictureImage * 10 + 5] + headerHeight) - footerHeight) / 2, pictureImage, 0);
                        }
                    } else
                    {
                        Engine.drawSprite(graphics, (width - Engine.spriteData[pictureImage * 10 + 4]) / 2, ((height - Engine.spriteData[pictureImage * 10 + 5] + headerHeight) - footerHeight) / 2, pictureImage, 0);
                    }
                    Engine.setClip(graphics, 0, 0, width, height);
                    // Only the pan screen 115 shows the pan arrows. Screen 113 shows the left and
                    // right browse arrows below instead.
                    if(currentScreen == 115)
                    {
                        if(scrollOffset < Engine.spriteData[pictureImage * 10 + 5] - dialogHeight)
                        {
                            Engine.drawSprite(graphics, (width - Engine.spriteData[934]) / 2, (height - footerHeight) - Engine.spriteData[935], 93, 1);
                        }
                        if(scrollOffsetX < Engine.spriteData[pictureImage * 10 + 4] - dialogWidth)
                        {
                            Engine.drawSprite(graphics, width - Engine.spriteData[934], (height - Engine.spriteData[935]) / 2, 93, 3);
                        }
                        if(scrollOffset > 0)
                        {
                            Engine.drawSprite(graphics, (width - Engine.spriteData[934]) / 2, headerHeight, 93, 0);
                        }
                        if(scrollOffsetX > 0)
                        {
                            Engine.drawSprite(graphics, 0, (height - Engine.spriteData[935]) / 2, 93, 2);
                        }
                    }
                } else
                {
                    graphics.setColor(palette[37]);
                    graphics.fillRect((width - Engine.spriteData[backgroundId * 10 + 4]) / 2, ((height - Engine.spriteData[backgroundId * 10 + 5] + headerHeight) - footerHeight) / 2, Engine.spriteData[backgroundId * 10 + 4], Engine.spriteData[backgroundId * 10 + 5]);
                    graphics.setColor(palette[38]);
                    graphics.drawRect((width - Engine.spriteData[backgroundId * 10 + 4]) / 2, ((height - Engine.spriteData[backgroundId * 10 + 5] + headerHeight) - footerHeight) / 2, Engine.spriteData[backgroundId * 10 + 4], Engine.spriteData[backgroundId * 10 + 5]);
                    Engine.drawSprite(graphics, width / 2, height / 2, 20, 0);
                }
                drawHud(graphics, false, false, true);
                drawBottomBar(graphics);
                // Screen 113 shows nav bar frame 0 only when fire can open the pan view. Screen
                // 115 shows frame 1.
                if(currentScreen == 113)
                {
                    Engine.drawSprite(graphics, width / 2 - Engine.spriteData[934], height - (footerHeight + Engine.spriteData[935]) / 2, 93, 2);
                    Engine.drawSprite(graphics, width / 2, height - (footerHeight + Engine.spriteData[935]) / 2, 93, 3);
                    if(pictureOverflow)
                    {
                        drawNavBar(graphics, (short)0);
                    }
                } else
                {
                    drawNavBar(graphics, (short)1);
                }
                drawBackButton(graphics);
                break;

            case 130:
            case 132:
                Engine.setClip(graphics, 0, 0, width, height);
                graphics.setColor(palette[35]);
                graphics.fillRect(0, 0, width, height);
                // phase 0 is name entry, phase 1 shows the tables, and phase 2 confirms clearing
                // them.
                if(phase == 0)
                {
                    drawPanel(graphics, 11, boxX, yOffset, (short)(boxX + boxWidth), (short)(yOffset + inputHeight));
                    // The side arrows show only when the cursor can still move that way, within
                    // columns 0 to 2.
                    if(columnIndex > 0)
                    {
                        Engine.drawSprite(graphics, boxX + Engine.spriteData[114] / 2, yOffset + Engine.spriteData[115] / 2 + Engine.spriteData[935] + (Engine.spriteData[225] - Engine.spriteData[935]) / 2, 93, 2);
                    }
                    if(columnIndex < 2)
                    {
                        Engine.drawSprite(graphics, boxX + Engine.spriteData[934] + Engine.spriteData[114] / 2 + 3 * Engine.spriteData[224], yOffset + Engine.spriteData[115] / 2 + Engine.spriteData[935] + (Engine.spriteData[225] - Engine.spriteData[935]) / 2, 93, 3);
                    }
                    // The up and down arrows sit above and below the letter under the cursor.
                    Engine.drawSprite(graphics, boxX + (Engine.spriteData[224] - Engine.spriteData[934]) / 2 + Engine.spriteData[934] + Engine.spriteData[114] / 2 + columnIndex * Engine.spriteData[224], yOffset + Engine.spriteData[115] / 2, 93, 0);
                    Engine.drawSprite(graphics, boxX + (Engine.spriteData[224] - Engine.spriteData[934]) / 2 + Engine.spriteData[934] + Engine.spriteData[114] / 2 + columnIndex * Engine.spriteData[224], yOffset + Engine.spriteData[935] + Engine.spriteData[225] + Engine.spriteData[115] / 2, 93, 1);
                    for(short column = 0; column < 3; column++)
                    {
                        // Letter frames put letter % 7 in the low four bits and letter / 7 above
                        // them, so letter 10 draws frame 3 | 1 << 4 = 19.
                        Engine.drawSprite(graphics, boxX + Engine.spriteData[934] + Engine.spriteData[114] / 2 + column * Engine.spriteData[224], yOffset + Engine.spriteData[935] + Engine.spriteData[115] / 2, 22, chosenChars[column] % 7 | chosenChars[column] / 7 << 4);
                    }

                    if(showEntryText)
                    {
                        drawPanel(graphics, 11, (short)(innerX - scaleNumerator * 2 / scaleDenominator), (short)(tailY - scaleNumerator * 2 / scaleDenominator), (short)(innerX + innerWidth + scaleNumerator * 2 / scaleDenominator), (short)(tailY + textBlockHeight + scaleNumerator * 2 / scaleDenominator));
                        drawTextBox(graphics, textBuf, Engine.spriteData[114] / 2 + innerX, tailY + Engine.spriteData[115] / 2, 20);
                    }
                    drawTitleBar(graphics, Engine.getText(26));
                    drawBottomBar(graphics);
                    drawSoftKeyLeft(graphics);
                    drawBackButton(graphics);
                }
                if(phase == 1)
                {
                    if(useSlots)
                    {
                        drawPanel(graphics, 11, (short)0, (short)(headerHeight - smoothOffset + scoreHeadingY), (short)width, (short)(headerHeight - smoothOffset + scoreHeadingY + scoreHeadingHeight));
                        Engine.drawString(graphics, width / 2, (short)(headerHeight - smoothOffset + scoreHeadingY + Engine.spriteData[115] / 2), Engine.getText(27), 2, 1, 0, palette[28], palette[28]);
                        for(short slot = 0; slot < slotCount; slot++)
                        {
                            // A name code packs three letters, one byte each, with the first
                            // letter lowest: code 0x030201 draws letters 1, 2 and 3.
                            int code = slotCodes[slot];
                            int rowY = headerHeight - smoothOffset + scoreListY + scoreRowHeight * slot;
                            for(short column = 0; column < 3; column++)
                            {
                                short letter = (short)(code & 0xff);
                                Engine.drawSprite(graphics, (width - 3 * Engine.spriteData[224]) / 2 + column * Engine.spriteData[224], rowY, 22, letter % 7 | letter / 7 << 4);
                                code = (short)(code >> 8);
                            }

                            // Scores keep correct answers in the high 16 bits. The row width is
                            // computed from the digit count so that the whole row can be centred.
                            int points = slotScores[slot] >> 16;
                            short rowWidth = (short)((points / 10 + 4) * Engine.spriteData[944] + Engine.spriteData[954] + 2 * Engine.spriteData[894] + 6 * scaleNumerator / scaleDenominator);
                            Engine.drawSprite(graphics, (width - rowWidth) / 2, rowY + Engine.spriteData[225], 91, 0);
                            Engine.drawString(graphics, (width - rowWidth) / 2 + 2 * scaleNumerator / scaleDenominator + Engine.spriteData[914], rowY + Engine.spriteData[225] - (Engine.spriteData[945] - Engine.spriteData[915]) / 2, (new StringBuffer()).append("").append(points).toString(), 99, 0, 94, 0, 0);
                            short pointsWidth = (short)((points / 10 + 1) * Engine.spriteData[944]);
                            // The low 16 bits hold seconds. seconds / 60 and seconds % 60 give
                            // minutes and seconds, with a leading zero below 10.
                            short seconds = (short)(slotScores[slot] & 0xffff);
                            Engine.drawSprite(graphics, (width - rowWidth) / 2 + Engine.spriteData[914] + 4 * scaleNumerator / scaleDenominator + pointsWidth, rowY + Engine.spriteData[225], 89, 0);
                            Engine.drawString(graphics, (width - rowWidth) / 2 + Engine.spriteData[914] + 6 * scaleNumerator / scaleDenominator + pointsWidth + Engine.spriteData[894], rowY + Engine.spriteData[225] - (Engine.spriteData[945] - Engine.spriteData[915]) / 2, (new StringBuffer()).append("").append(seconds / 60).toString(), 99, 0, 94, 0, 0);
                            Engine.drawSprite(graphics, (width - rowWidth) / 2 + Engine.spriteData[914] + 6 * scaleNumerator / scaleDenominator + pointsWidth + Engine.spriteData[894] + Engine.spriteData[944], rowY + Engine.spriteData[225] - (Engine.spriteData[955] - Engine.spriteData[915]) / 2, 95, 1);
                            if(seconds % 60 < 10)
                            {
                                Engine.drawString(graphics, (width - rowWidth) / 2 + Engine.spriteData[914] + 6 * scaleNumerator / scaleDenominator + pointsWidth + Engine.spriteData[894] + Engine.spriteData[954] + Engine.spriteData[944], rowY + Engine.spriteData[225] - (Engine.spriteData[955] - Engine.spriteData[915]) / 2, (new StringBuffer()).append("0").append(seconds % 60).toString(), 99, 0, 94, 0, 0);
                            } else
                            {
                                Engine.drawString(graphics, (width - rowWidth) / 2 + Engine.spriteData[914] + 6 * scaleNumerator / scaleDenominator + pointsWidth + Engine.spriteData[894] + Engine.spriteData[954] + Engine.spriteData[944], rowY + Engine.spriteData[225] - (Engine.spriteData[955] - Engine.spriteData[915]) / 2, (new StringBuffer()).append("").append(seconds % 60).toString(), 99, 0, 94, 0, 0);
                            }
                        }

                    }
                    if(useLevels)
                    {
                        drawPanel(graphics, 11, (short)0, (short)(headerHeight - smoothOffset + padTop), (short)width, (short)(headerHeight - smoothOffset + padTop + championHeadingHeight));
                        Engine.drawString(graphics, width / 2, (short)(headerHeight - smoothOffset + padTop + Engine.spriteData[115] / 2), Engine.getText(28), 2, 1, 0, palette[28], palette[28]);
                        // championRows limits the name list to its last used entry, as computed by
                        // screen 131.
                        for(short row = 0; row < championRows; row++)
                        {
                            int code = slotCodes[row + slotCount];
                            for(short column = 0; column < 3; column++)
                            {
                                short letter = (short)(code & 0xff);
                                Engine.drawSprite(graphics, (width - 3 * Engine.spriteData[224]) / 2 + column * Engine.spriteData[224], headerHeight - smoothOffset + championListY + championRowHeight * row, 22, letter % 7 | letter / 7 << 4);
                                code = (short)(code >> 8);
                            }

                        }

                    }
                    drawTitleBar(graphics, Engine.getText(26));
                    drawBottomBar(graphics);
                    // With subMode 0, the tables opened from the menu, the clear key shows only
                    // when something is stored. With subMode 1, after a game, only the left key
                    // shows.
                    if(subMode == 0)
                    {
                        if(!isSlotsEmpty())
                        {
                            drawSoftKeyRight(graphics);
                        }
                        drawBackButton(graphics);
                    }
                    if(subMode == 1)
                    {
                        drawSoftKeyLeft(graphics);
                    }
                    if(scrollOffset > 0)
                    {
                        Engine.drawSprite(graphics, width / 2 - Engine.spriteData[934], height - (footerHeight + Engine.spriteData[935]) / 2, 93, 0);
                    }
                    // The down arrow shows while more content lies below the visible height.
                    if(scrollOffset < scrollRange - availableHeight)
                    {
                        Engine.drawSprite(graphics, width / 2, height - (footerHeight + Engine.spriteData[935]) / 2, 93, 1);
                    }
                }
                if(phase == 2)
                {
                    // The confirmation panel is as tall as the wrapped text measured when
                    // processInput opened phase 2.
                    drawPanel(graphics, 11, (short)0, (short)(headerHeight + 2 * scaleNumerator / scaleDenominator), (short)width, (short)(headerHeight + helpHeight + 2 * scaleNumerator / scaleDenominator));
                    drawTextBox(graphics, textBuf, Engine.spriteData[114] / 2, headerHeight + Engine.spriteData[115] / 2 + 2 * scaleNumerator / scaleDenominator, 20);
                    drawTitleBar(graphics, Engine.getText(26));
                    drawBottomBar(graphics);
                    drawSoftKeyLeft(graphics);
                    drawBackButton(graphics);
                }
                break;
        }
    }

    /**
     * Records a key press in one of 22 slots. The standard MIDP number key codes 48 to 57 map to
     * slots 5 to 14, # (35) to slot 15 and * (42) to slot 16.
     */
    protected void keyPressed(int key)
    {
        // Every timer is set to released and the states are aged first, so pressing a key releases
        // any other key still held. Only the new key then gets state 20.
        resetKeyTimers();
        updateKeys();
        int slot = -1;
        switch(key)
        {
            case 48:
                slot = 5;
                break;

            case 49:
                slot = 6;
                break;

            case 50:
                slot = 7;
                break;

            case 51:
                slot = 8;
                break;

            case 52:
                slot = 9;
                break;

            case 53:
                slot = 10;
                break;

            case 54:
                slot = 11;
                break;

            case 55:
                slot = 12;
                break;

            case 56:
                slot = 13;
                break;

            case 57:
                slot = 14;
                break;

            case 42:
                slot = 16;
                break;

            case 35:
                slot = 15;
                break;

            case -1:
                slot = 0;
                break;

            case -2:
                slot = 1;
                break;

            case -6:
                slot = 3;
                break;

            case -5:
                slot = 2;
                break;

            case -22:
                slot = 17;
                break;

            case -21:
                slot = 18;
                break;

            case -20:
                slot = 4;
                break;
        }
        if(slot >= 0)
        {
            // On the splash screens, a key press only skips the wait by clearing lastLoadTime.
            if(screenId == 2 || screenId == 1)
            {
                lastLoadTime = 0L;
            } else
            {
                // State 20 marks a new press. Timer 0 keeps the key held until keyReleased or the
                // next press.
                keyState[slot] = 20;
                keyTimer[slot] = 0;
            }
        }
    }

    protected void keyRepeated(int key)
    {
    }

    /**
     * Sets the slot's timer to 10, which the next updateKeys turns into the released state 10. The
     * state stays held until then, so a press and release between two ticks is still reported
     * once.
     */
    protected void keyReleased(int key)
    {
        switch(key)
        {
            case 48:
                keyTimer[5] = 10;
                break;

            case 49:
                keyTimer[6] = 10;
                break;

            case 50:
                keyTimer[7] = 10;
                break;

            case 51:
                keyTimer[8] = 10;
                break;

            case 52:
                keyTimer[9] = 10;
                break;

            case 53:
                keyTimer[10] = 10;
                break;

            case 54:
                keyTimer[11] = 10;
                break;

            case 55:
                keyTimer[12] = 10;
                break;

            case 56:
                keyTimer[13] = 10;
                break;

            case 57:
                keyTimer[14] = 10;
                break;

            case 42:
                keyTimer[16] = 10;
                break;

            case 35:
                keyTimer[15] = 10;
                break;

            case -1:
                keyTimer[0] = 10;
                break;

            case -2:
                keyTimer[1] = 10;
                break;

            case -6:
                keyTimer[3] = 10;
                break;

            case -5:
                keyTimer[2] = 10;
                break;

            case -22:
                keyTimer[17] = 10;
                break;

            case -21:
                keyTimer[18] = 10;
                break;

            case -20:
                keyTimer[4] = 10;
                break;
        }
    }

    static void resetKeyTimers()
    {
        // Marks every slot for release on the next updateKeys. It runs on each key press and on
        // resume.
        for(int i = 0; i < 22; i++)
        {
            keyTimer[i] = 10;
        }

    }

    /**
     * Turns key slots into action status through actionTable: 5 when a bound slot was newly
     * pressed, 10 when one is held, and 0 otherwise. Status is computed before states age, so a new
     * press is reported for exactly one call.
     */
    static void updateKeys()
    {
        for(int i = 0; i < actionCount; i++)
        {
            byte keys[] = actionTable[i];
            int index = findActionIndex(keys[0]);
            int length = keys.length;
            boolean pressed = false;
            boolean held = false;
            // keys[0] is the action id and keys[1] the repeat flag, so the bound slots start at
            // index 2.
            for(int n = 2; n < length; n++)
            {
                byte key = keys[n];
                if(keyState[key] == 20)
                {
                    pressed = true;
                    continue;
                }
                if(keyState[key] == 30)
                {
                    held = true;
                }
            }

            if(pressed)
            {
                actionStatus[index] = 5;
                continue;
            }
            if(held)
            {
                actionStatus[index] = 10;
            } else
            {
                actionStatus[index] = 0;
            }
        }

        // Aging: a new press becomes held (30), and any slot whose timer says released goes back
        // to 10.
        for(int i = 0; i < 22; i++)
        {
            if(keyState[i] == 20)
            {
                keyState[i] = 30;
            }
            if(keyTimer[i] == 10 || keyTimer[i] == 40)
            {
                keyState[i] = 10;
                keyTimer[i] = 0;
            }
        }
    }

    /**
     * Returns the last actionTable row for the action, or -1 when there is none. Action ids must
     * stay unique, because updateKeys writes each row's status to this index.
     */
    static int findActionIndex(int action)
    {
        int index = -1;
        for(int i = actionCount - 1; i >= 0; i--)
        {
            if(action != actionTable[i][0])
            {
                continue;
            }
            index = i;
            break;
        }

        return index;
    }

    static boolean isKeyDown(int action)
    {
        // True on the tick a bound key was pressed. For rows flagged 15, such as the pan actions
        // 36 to 39 and the text scroll actions 51 and 52, it is also true on every tick the key is
        // held. An action missing from actionTable gives false.
        boolean down = false;
        int index = findActionIndex(action);
        if(index >= 0)
        {
            down = actionStatus[index] == 5;
            if(!down)
            {
                byte keys[] = actionTable[index];
                if(actionStatus[index] == 10)
                {
                    down = keys[1] == 15;
                }
            }
        }
        return down;
    }

    static void clearActionStatus()
    {
        // Zeroes every action's status, so nothing counts as pressed or held until keys are read
        // again.
        int length = actionStatus.length;
        for(int i = 0; i < length; i++)
        {
            actionStatus[i] = 0;
        }

    }

    // A text box is {int[13] state, Vector items, Vector item styles}
    public static Object[] createTextBox(int boxWidth, int boxHeight, int flags, int arrowSprite)
    {
        // info holds [0] flags, [1] arrow sprite, [2] width, [3] height, [4] scroll mode, [5] and
        // [6] x and y offset, [8] target y offset, [9] and [10] x and y speed, and [11] and [12]
        // content width and height. Flag 1 stops wrapping, 1 with 4 lays items in a row, 2 wraps
        // offsets around and 8 bounces them.
        Object box[] = new Object[3];
        int info[] = new int[13];
        info[0] = flags;
        info[2] = boxWidth;
        // A box with arrows loses 6 scaled pixels of width, the column drawTextBox keeps for the
        // arrows.
        if(arrowSprite != 0)
        {
            info[2] -= 6 * scaleNumerator / scaleDenominator;
        }
        info[3] = boxHeight;
        info[1] = arrowSprite;
        info[8] = 0;
        Vector items = new Vector();
        Vector styles = new Vector();
        box[0] = info;
        box[1] = items;
        box[2] = styles;
        return box;
    }

    /**
     * Appends an item and grows the content size in info[11] and info[12]. Strings, Byte gaps,
     * Integer sprite ids and TextItems are handled, and any other type is ignored. The style array
     * is kept by reference and its [1] and [2] are overwritten, so items that need different sizes
     * need separate arrays.
     */
    public static void addTextItem(Object box[], Object item, int style[])
    {
        // drawTextBox locks the same array, so a box is never drawn while an item is half added.
        synchronized(box)
        {
            int info[] = (int[])box[0];
            Vector items = (Vector)box[1];
            Vector styles = (Vector)box[2];
            if(item instanceof String)
            {
                int lineHeight = fonts[style[3]].getHeight();
                // An unwrapped string is one item. In a row box (flags 5) widths add up and the
                // height is the tallest item; otherwise the string stacks under the others.
                if((info[0] & 1) == 1)
                {
                    items.addElement(item);
                    styles.addElement(style);
                    int textWidth = fonts[style[3]].stringWidth((String)item);
                    style[1] = textWidth;
                    style[2] = lineHeight;
                    if((info[0] & 5) == 5)
                    {
                        info[11] += textWidth;
                        info[12] = Math.max(info[12], lineHeight);
                    } else
                    {
                        info[11] = Math.max(info[11], textWidth);
                        info[12] += lineHeight;
                    }
                } else
                {
                    // Wrapped text becomes one item per line, all sharing the style. Three 14 px
                    // lines add 42 to the height, and the width counts as the full box width.
                    String lines[] = Engine.wrapText((String)item, fonts[style[3]], info[2], 0);
                    int lineWidth;
                    style[1] = lineWidth = info[2];
                    style[2] = lineHeight;
                    for(int i = 0; i < lines.length; i++)
                    {
                        items.addElement(lines[i]);
                        styles.addElement(style);
                        info[12] += lineHeight;
                    }

                    info[11] = Math.max(info[11], lineWidth);
                }
            }
            if(item instanceof Byte)
            {
                byte gap = ((Byte)item).byteValue();
                style[1] = 0;
                style[2] = gap;
                info[12] += gap;
                items.addElement(item);
                styles.addElement(style);
            }
            if(item instanceof Integer)
            {
                // An Integer item draws a whole sprite, sized from its spriteData entries.
                short sprite = ((Integer)item).shortValue();
                short spriteHeight = Engine.spriteData[sprite * 10 + 5];
                style[1] = Engine.spriteData[sprite * 10 + 4];
                style[2] = spriteHeight;
                info[12] += spriteHeight;
                items.addElement(item);
                styles.addElement(style);
            }
            if(item instanceof TextItem)
            {
                TextItem textItem = (TextItem)item;
                short sprite = textItem.spriteId;
                String text = textItem.text;
                short spriteHeight = Engine.spriteData[sprite * 10 + 5];
                int fontHeight = fonts[style[3]].getHeight();
                int itemHeight;
                // A TextItem row is as tall as the taller of its sprite and its font, and as wide
                // as both side by side.
                if(fontHeight > spriteHeight)
                {
                    itemHeight = fontHeight;
                } else
                {
                    itemHeight = spriteHeight;
                }
                style[1] = Engine.spriteData[sprite * 10 + 4] + fonts[style[3]].stringWidth(text);
                style[2] = itemHeight;
                info[12] += itemHeight;
                items.addElement(item);
                styles.addElement(style);
            }
        }
    }

    public static void drawTextBox(Graphics graphics, Object box[], int x, int y, int anchor)
    {
        // Draws the box at x, y with a Graphics anchor and advances its scroll on each call unless
        // the canvas is paused. It clips to where the box and the current clip overlap and
        // restores the old clip at the end. A box with no content width or height draws nothing.
        synchronized(box)
        {
            int info[] = (int[])box[0];
            if(info[11] == 0 || info[12] == 0)
            {
                return;
            }
            // When all the content fits, the arrow column is not needed, so the text moves right
            // by half its width.
            if(info[3] >= info[12] && info[1] != 0)
            {
                x += 6 * scaleNumerator / (scaleDenominator * 2);
            }
            Vector items = (Vector)box[1];
            Vector styles = (Vector)box[2];
            // Anchor bits follow Graphics: 1 horizontal centre, 8 right, 2 vertical centre and 32
            // bottom. The callers in this class pass 20, top and left, which shifts nothing.
            if(anchor != 0)
            {
                if((anchor & 1) == 1)
                {
                    x -= info[2] / 2;
                } else
                if((anchor & 8) == 8)
                {
                    x -= info[2];
                }
                if((anchor & 2) == 2)
                {
                    y -= info[3] / 2;
                } else
                if((anchor & 0x20) != 0)
                {
                    y -= info[3];
                }
            }
            if(!Engine.canvas.paused)
            {
                // Mode 0 moves by the speeds on every draw. Mode 1, set by scrollTextBy, halves
                // the distance to target info[8] on every draw.
                if(info[4] == 0)
                {
                    info[5] += info[9];
                    info[6] += info[10];
                }
                if(info[4] == 1)
                {
                    if(info[8] < info[6])
                    {
                        info[6] -= (info[6] - info[8]) / 2;
                    }
                    if(info[8] > info[6])
                    {
                        info[6] += (info[8] - info[6]) / 2;
                    }
                }
            }
            // Flag 2 wraps offsets into the content size, so an offset of -10 with 100 px of
            // content becomes 90.
            if((info[0] & 2) == 2)
            {
                info[5] %= info[11];
                info[6] %= info[12];
                if(info[5] < 0)
                {
                    info[5] += info[11];
                }
                if(info[6] < 0)
                {
                    info[6] += info[12];
                }
            } else
            if((info[0] & 5) == 5)
            {
                if(info[11] > info[2])
                {
                    info[5] %= info[11];
                } else
                {
                    info[5] = 0;
                    info[9] = 0;
                }
            } else
            if((info[0] & 8) == 8)
            {
                if(info[5] > info[11] - info[2] || info[5] < 0)
                {
                    info[9] *= -1;
                }
                if(info[6] > info[12] - info[3] || info[6] < 0)
                {
                    info[10] *= -1;
                }
            } else
            {
                // Plain boxes clamp both offsets and the scroll target to the part of the content
                // that lies beyond the visible area.
                info[5] = clampValue(info[5], 0, info[11] - info[2]);
                if(info[12] > info[3])
                {
                    info[6] = clampValue(info[6], 0, info[12] - info[3]);
                } else
                {
                    info[6] = 0;
                    info[10] = 0;
                }
                if(info[8] < 0)
                {
                    info[8] = 0;
                }
                if(info[8] > info[12] - info[3])
                {
                    info[8] = info[12] - info[3];
                }
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();
            // The drawn area is the box cut down by the current clip. When they do not overlap,
            // the method returns before the clip changes.
            int left = Math.max(clipX, x);
            int top = Math.max(clipY, y);
            int visibleWidth = Math.min(clipX - x + clipWidth, info[2]);
            int visibleHeight = Math.min(clipY - y + clipHeight, info[3]);
            if(visibleWidth <= 0 || visibleHeight <= 0)
            {
                return;
            }
            graphics.setClip(left, top, visibleWidth, visibleHeight);
            // For a box that starts above or left of the screen edge, items are placed from the
            // box origin rather than the clipped edge, so they keep their positions.
            if(top >= y && y < 0)
            {
                top = y;
            }
            if(left >= x && x < 0)
            {
                left = x;
            }
            // A zero x speed lays items out top to bottom; any other speed lays them left to
            // right.
            if(info[9] == 0)
            {
                int start = info[6];
                int end = start + info[3];
                int pos = -start;
                for(int n = 0; n < items.size(); n++)
                {
                    Object item = items.elementAt(n);
                    int style[] = (int[])styles.elementAt(n);
                    // Items wholly above the offset are skipped, and drawing stops after the first
                    // item that passes the visible bottom.
                    if(pos + style[2] < 0)
                    {
                        pos += style[2];
                        continue;
                    }
                    int itemY = pos + top;
                    if(item instanceof String)
                    {
                        int textX;
                        int textAnchor;
                        // Bit 1 of style[0] centres an item and bit 8 aligns it right. Anything
                        // else aligns it left.
                        switch(style[0] & 0xd)
                        {
                            case 1:
                                textX = left + visibleWidth / 2;
                                textAnchor = 1;
                                break;

                            case 8:
                                textX = left + visibleWidth;
                                textAnchor = 2;
                                break;

                            default:
                                textX = left;
                                textAnchor = 0;
                                break;
                        }
                        Engine.drawString(graphics, textX, itemY, (String)item, style[3], textAnchor, style[4], style[5], style[6]);
                    }
                    if(item instanceof Integer)
                    {
                        short sprite = ((Integer)item).shortValue();
                        int spriteX;
                        switch(style[0] & 0xd)
                        {
                            case 1:
                                spriteX = left + (visibleWidth - style[1]) / 2;
                                break;

                            case 8:
                                spriteX = left + visibleWidth - style[1];
                                break;

                            default:
                                spriteX = left;
                                break;
                        }
                        Engine.drawSprite(graphics, spriteX, itemY, sprite, 0);
                    }
                    if(item instanceof TextItem)
                    {
                        TextItem textItem = (TextItem)item;
                        short sprite = textItem.spriteId;
                        String text = textItem.text;
                        short spriteOffset = (short)((style[2] - Engine.spriteData[sprite * 10 + 5]) / 2);
                        short textOffset = (short)((style[2] - fonts[style[3]].getHeight()) / 2);
                        int itemX;
                        switch(style[0] & 0xd)
                        {
                            case 1:
                                itemX = left + (visibleWidth - style[1]) / 2;
                                break;

                            case 8:
                                itemX = left + visibleWidth - style[1];
                                break;

                            default:
                                itemX = left;
                                break;
                        }
                        Engine.drawSprite(graphics, itemX, itemY + spriteOffset, sprite, 0);
                        Engine.drawString(graphics, itemX + Engine.spriteData[sprite * 10 + 4], itemY + textOffset, text, style[3], 0, style[4], style[5], style[6]);
                    }
                    pos += style[2];
                    if(pos > end)
                    {
                        break;
                    }
                }

            } else
            {
                int start = info[5];
                int end = start + info[2];
                int pos = -start;
                for(int n = 0; n < items.size(); n++)
                {
                    Object item = items.elementAt(n);
                    int style[] = (int[])styles.elementAt(n);
                    if(pos + style[1] < 0)
                    {
                        pos += style[1];
                        continue;
                    }
                    int itemX = pos + left;
                    if(item instanceof String)
                    {
                        int textY;
                        int textAnchor;
                        switch(style[0] & 0x32)
                        {
                            case 2:
                                textY = top + visibleHeight / 2;
                                textAnchor = 16;
                                break;

                            case 16:
                                textY = top;
                                textAnchor = 0;
                                break;

                            default:
                                textY = top + visibleHeight;
                                textAnchor = 32;
                                break;
                        }
                        String text = (String)item;
                        if(info[9] == 0)
                        {
                            text = (new StringBuffer()).append(text).append(text).toString();
                        }
                        Engine.drawString(graphics, itemX, textY, (new StringBuffer()).append(text).append(text).toString(), style[3], textAnchor, style[4], style[5], style[6]);
                    }
                    pos += style[1];
                    if(pos > end)
                    {
                        break;
                    }
                }

            }
            Engine.resetClip(graphics);
            // Arrow frame 0 shows at the top when the content has scrolled down, and frame 1 at
            // the bottom while more content lies below.
            if(info[1] != 0)
            {
                short arrowHeight = Engine.spriteData[info[1] * 10 + 5];
                if(info[6] > 0)
                {
                    Engine.drawSprite(graphics, (left + visibleWidth) - 1, top, info[1], 0);
                }
                if(info[3] < info[12] - info[6])
                {
                    Engine.drawSprite(graphics, (left + visibleWidth) - 1, top + visibleHeight - arrowHeight, info[1], 1);
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static final int clampValue(int value, int min, int max)
    {
        // min is tested first, so when max is below min, any value at or above min returns max.
        if(value < min)
        {
            return min;
        }
        if(value > max)
        {
            return max;
        } else
        {
            return value;
        }
    }

    public static void setScrollSpeed(Object box[], int speedX, int speedY)
    {
        // A nonzero speedX also switches drawTextBox to its left-to-right layout. The speeds take
        // effect on the next draw.
        synchronized(box)
        {
            int info[] = (int[])box[0];
            info[9] = speedX;
            info[10] = speedY;
        }
    }

    public static void scrollTextBy(Object box[], int amount)
    {
        // Puts the box in eased mode and moves its target by amount. drawTextBox clamps the target
        // to the content of a plain box, so pressing past the end does nothing more. Screen 97
        // passes one font height, which moves one line per key press.
        int info[] = (int[])box[0];
        info[4] = 1;
        info[8] += amount;
    }

    /**
     * areaData has ten shorts per text area: [0] to [3] x, y, width and height, [4] flags, [5]
     * visible, and [6] to [9] bounds. Its 100 entries allow ids 0 to 9.
     */
    public void setVisible(int id, boolean visible)
    {
        if(visible)
        {
            areaData[id * 10 + 5] = 1;
        } else
        {
            areaData[id * 10 + 5] = 0;
        }
    }

    public void setBounds(int id, int a, int b, int c, int d)
    {
        // Stores four values in slots 6 to 9 of the area. drawText and drawTextLines read only
        // slots 0 to 5.
        areaData[id * 10 + 6] = (short)a;
        areaData[id * 10 + 7] = (short)b;
        areaData[id * 10 + 8] = (short)c;
        areaData[id * 10 + 9] = (short)d;
    }

    public void setBoundsAndShow(int id, int x, int y, int areaWidth, int areaHeight, int flags)
    {
        // Sets the area's position, size and flags and makes it visible in one call.
        areaData[id * 10 + 0] = (short)x;
        areaData[id * 10 + 1] = (short)y;
        areaData[id * 10 + 2] = (short)areaWidth;
        areaData[id * 10 + 3] = (short)areaHeight;
        areaData[id * 10 + 4] = (short)flags;
        setVisible(id, true);
    }

    /**
     * areaScroll holds three shorts per id: x speed, y speed, and the current offset, which
     * restarts at 0.
     */
    public void setTextOffset(int id, int speedX, int speedY)
    {
        areaScroll[id * 3 + 0] = (short)speedX;
        areaScroll[id * 3 + 1] = (short)speedY;
        areaScroll[id * 3 + 2] = 0;
    }

    public void drawText(String text, int id, int font, Graphics graphics, int effect, int color, int shadowColor)
    {
        // Draws only into a visible area. Flag 0x20 wraps the text to the area width; otherwise
        // the text goes through lineBuffer as a single line, and lineBuffer is reused on every
        // call.
        if(areaData[id * 10 + 5] == 1)
        {
            String lines[];
            if((areaData[id * 10 + 4] & 0x20) != 0)
            {
                lines = Engine.wrapText(text, fonts[font], areaData[id * 10 + 2], 0);
            } else
            {
                lines = lineBuffer;
                lines[0] = text;
            }
            drawTextLines(lines, id, font, graphics, effect, color, shadowColor);
        }
    }

    public void drawTextLines(String lines[], int id, int font, Graphics graphics, int effect, int color, int shadowColor)
    {
        // Draws lines in a text area with alignment flags (1 left, 2 right, 4 centre, 8 vertical
        // centre), a scrolling flag 0x10 and a vertical flag 0x40. After drawing, it advances the
        // area's scroll offset.
        if(areaData[id * 10 + 5] == 1)
        {
            short flags = areaData[id * 10 + 4];
            short areaX = areaData[id * 10 + 0];
            int areaY = areaData[id * 10 + 1];
            short areaWidth = areaData[id * 10 + 2];
            short areaHeight = areaData[id * 10 + 3];
            int lineHeight = Engine.getFontHeight(font);
            if((flags & 8) == 8)
            {
                areaY += (areaHeight - lineHeight) / 2;
            }
            int totalHeight = lines.length * lineHeight;
            int firstWidth = fonts[font].stringWidth(lines[0]);
            int alignLeft = (flags & 1) == 1 ? 1 : 0;
            int alignRight = (flags & 2) == 2 ? 1 : 0;
            int alignCenter = (flags & 4) == 4 ? 1 : 0;
            int scrollable = (flags & 0x10) == 16 ? 1 : 0;
            int vertical = (flags & 0x40) == 64 ? 1 : 0;
            int lineX = 0;
            int horizontal = areaScroll[id * 3 + 0] != 0 ? 1 : 0;
            int maxWidth = 0;
            short speedX = areaScroll[id * 3 + 0];
            short speedY = areaScroll[id * 3 + 1];
            boolean scrolling = false;
            int wrapGap = -1;
            if(vertical == 0)
            {
                if(scrollable != 0)
                {
                    // A sideways scroll restarts after limit pixels: a 150 px line in a 100 px
                    // area gives 2 * 150 - 100 + 40 = 240. The offset is compared by its size, so
                    // leftward scrolling with negative offsets restarts at the same point.
                    int limit = (2 * firstWidth - areaWidth) + 40;
                    int offset = areaScroll[id * 3 + 2];
                    if(offset < 0)
                    {
                        offset = -offset;
                    }
                    // A line wider than the area scrolls as a marquee, with a second copy drawn
                    // firstWidth + 20 px after the first.
                    if(firstWidth > areaWidth)
                    {
                        scrolling = true;
                        wrapGap = firstWidth + 20;
                    } else
                    if(speedY == 0)
                    {
                        areaScroll[id * 3 + 2] = 0;
                    }
                    // A downward speed restarts from the bottom of the area once the text has
                    // moved past its own height.
                    if(speedY > 0)
                    {
                        scrolling = true;
                        if(totalHeight <= offset)
                        {
                            areaScroll[id * 3 + 2] = (short)areaHeight;
                        }
                    } else
                    {
                        if(speedX == 0)
                        {
                            areaScroll[id * 3 + 2] = 0;
                        }
                        if(offset >= limit)
                        {
                            areaScroll[id * 3 + 2] = 0;
                        }
                    }
                }
            } else
            if(scrollable != 0)
            {
                if(firstWidth > areaWidth)
                {
                    scrolling = true;
                } else
                if(speedY == 0)
                {
                    areaScroll[id * 3 + 2] = 0;
                }
                if(totalHeight > areaHeight)
                {
                    scrolling = true;
                } else
                if(speedX == 0)
                {
                    areaScroll[id * 3 + 2] = 0;
                }
            }
            if(vertical != 0 && scrolling)
            {
                short offset = areaScroll[id * 3 + 2];
                // Vertical scrolling keeps the offset between areaHeight - totalHeight and 0.
                // scrollEnd reports 1 at the bottom end, 2 at the top end and 0 in between.
                int lowest = areaHeight - totalHeight;
                scrollEnd[id] = 0;
                if(offset < lowest)
                {
                    areaScroll[id * 3 + 2] = (short)lowest;
                    scrollEnd[id] = 1;
                }
                if(offset > 0)
                {
                    areaScroll[id * 3 + 2] = 0;
                    scrollEnd[id] = 2;
                }
            }
            for(int n = 0; n < lines.length; n++)
            {
                int lineWidth = fonts[font].stringWidth(lines[n]);
                if(lineWidth > maxWidth)
                {
                    maxWidth = lineWidth;
                }
                if(alignLeft != 0)
                {
                    lineX = areaX;
                } else
                if(alignRight != 0)
                {
                    lineX = areaX + (areaWidth - lineWidth);
                } else
                if(alignCenter != 0)
                {
                    lineX = areaX + (areaWidth - lineWidth >> 1);
                    if(lineX < areaData[id * 10 + 0])
                    {
                        lineX = areaData[id * 10 + 0];
                    }
                }
                int lineY = areaY;
                if(horizontal != 0)
                {
                    speedX = areaScroll[id * 3 + 0];
                    if(speedX != 0)
                    {
                        lineX += areaScroll[id * 3 + 2];
                        // When the second copy reaches the area's left edge the offset resets, so
                        // the loop is seamless. With area x 10, left alignment and wrapGap 170,
                        // offset -170 puts the copy at 10 and restarts.
                        if(lineWidth > areaWidth && lineX + wrapGap <= areaData[id * 10 + 0] && wrapGap != -1)
                        {
                            areaScroll[id * 3 + 2] = 0;
                        }
                    }
                } else
                {
                    // Without a sideways speed, the offset moves the lines vertically instead.
                    lineY += areaScroll[id * 3 + 2];
                }
                Engine.drawString(graphics, lineX, lineY + n * lineHeight, lines[n], font, 0, effect, color, shadowColor);
                if(wrapGap > 0)
                {
                    Engine.drawString(graphics, lineX + wrapGap, lineY + n * lineHeight, lines[n], font, 0, effect, color, shadowColor);
                }
            }

            // Only non-vertical areas advance on their own. Vertical areas move only when other
            // code writes areaScroll.
            if(scrolling)
            {
                if(vertical == 0)
                {
                    if(speedX != 0)
                    {
                        areaScroll[id * 3 + 2] += speedX;
                    } else
                    {
                        areaScroll[id * 3 + 2] += speedY;
                    }
                }
            }
        }
    }

    public static boolean isSlotsEmpty()
    {
        // Checks all ten saved entries, the ranked scores and the name list together.
        boolean empty = true;
        for(int i = 0; i < 10; i++)
        {
            if(slotScores[i] != 0)
            {
                empty = false;
            }
        }

        return empty;
    }

    /**
     * Record 3 layout: short unlockedCount, byte lastLevel, ten pairs of int code and int score,
     * then packCount * maxItemsPerPack / 5 bytes of answeredBits. loadProgress reads in the same
     * order, so the two methods must change together. Any error is dropped silently.
     */
    public static void saveProgress()
    {
        try
        {
            // Writes through Engine.dataOut and stores the bytes as record 3 with Engine.endSave.
            // All four Engine stream fields are cleared afterwards.
            Engine.beginSave();
            Engine.dataOut.writeShort(unlockedCount);
            Engine.dataOut.writeByte(lastLevel);
            for(short slot = 0; slot < 10; slot++)
            {
                Engine.dataOut.writeInt(slotCodes[slot]);
                Engine.dataOut.writeInt(slotScores[slot]);
            }

            for(short i = 0; i < (packCount * maxItemsPerPack) / 5; i++)
            {
                Engine.dataOut.writeByte(answeredBits[i]);
            }

            Engine.endSave(3);
            Engine.byteOut = null;
            Engine.dataOut = null;
            Engine.byteIn = null;
            Engine.dataIn = null;
        }
        catch(Exception e)
        {
        }
    }

    public static void loadProgress()
    {
        // Reads record 3 in the order saveProgress writes it. Without the record, progress starts
        // empty: every name is 0x1a1a1a, which is letter 26 in all three places, and every score
        // is 0.
        try
        {
            if(Engine.hasRecord(3))
            {
                Engine.beginLoad(3);
                unlockedCount = Engine.dataIn.readShort();
                lastLevel = Engine.dataIn.readByte();
                for(short slot = 0; slot < 10; slot++)
                {
                    slotCodes[slot] = Engine.dataIn.readInt();
                    slotScores[slot] = Engine.dataIn.readInt();
                }

                for(short i = 0; i < (packCount * maxItemsPerPack) / 5; i++)
                {
                    answeredBits[i] = Engine.dataIn.readByte();
                }

                Engine.byteOut = null;
                Engine.dataOut = null;
                Engine.byteIn = null;
                Engine.dataIn = null;
            } else
            {
                unlockedCount = 0;
                lastLevel = 0;
                for(short slot = 0; slot < 10; slot++)
                {
                    slotCodes[slot] = 0x1a1a1a;
                    slotScores[slot] = 0;
                }

            }
        }
        catch(Exception e)
        {
        }
    }

    public static void initArrays()
    {
        // roundResults rows 1 to 4 hold [0] the score, [1] the time left and [2] 1 while that
        // player is still in. levelTable rows hold [0] seconds, [1] questions and [2] required
        // correct answers, filled by loadConfig.
        roundResults = new short[5][3];
        statKinds = new short[2];
        slotCodes = new int[10];
        slotScores = new int[10];
        levelTable = new short[50][3];
    }

    public static void loadPackData(short pack)
    {
        // Parses resource q1, q2 and so on into packData[pack]. The file is a run of shorts: the
        // low 12 bits carry a ref plus 1, 0x2000 on a word opens the next section (question,
        // picture, answers, correct answers) and that word belongs to the new section, and 0x4000
        // closes the item. Reading stops at the first IOException, which includes the end of the
        // stream.
        short section = 0;
        short item = 0;
        short length = 0;
        short value = 0;
        short buffer[] = new short[20];
        int done = 0;
        try
        {
            DataInputStream stream = new DataInputStream(Engine.openResource((new StringBuffer()).append("q").append(pack + 1).toString()));
            while(done == 0)
            {
                try
                {
                    // For example, the words 0x21F5, 0x2000, 0x23E9, 0x03EA, 0x03EB, 0x63EA give
                    // question 500, picture -1 (none), answers 1000 to 1002 and correct mask 2,
                    // stored as {500, -1, 1000, 1001, 1002, 2}.
                    value = stream.readShort();
                }
                catch(IOException e)
                {
                    done = 1;
                }
                if(done == 0)
                {
                    // 0x2000 starts the next section of an item, 0x4000 ends the item
                    if((value & 0x2000) != 0)
                    {
                        section++;
                        if(section == 4)
                        {
                            buffer[length] = 0;
                        }
                    }
                    if(section == 1)
                    {
                        buffer[length] = (short)((value & 0xfff) - 1);
                        length++;
                        // A pack may refer to its own block and lower ones: for pack 0, refs must
                        // stay below 1000. Breaking this only prints a warning.
                        if(buffer[length - 1] >= (pack + 2) * 500)
                        {
                            System.out.println((new StringBuffer()).append("-->>>> PARSER WARNING: Can not refer to higher packages than self for questions! Item: ").append(item).append(" in package: ").append(pack).toString());
                        }
                    }
                    if(section == 2)
                    {
                        buffer[length] = (short)((value & 0xfff) - 1);
                        length++;
                        if(buffer[length - 1] >= (pack + 2) * 500)
                        {
                            System.out.println((new StringBuffer()).append("-->>>> PARSER WARNING: Can not refer to higher packages than self for pictures! Item: ").append(item).append(" in package: ").append(pack).toString());
                        }
                    }
                    if(section == 3)
                    {
                        buffer[length] = (short)((value & 0xfff) - 1);
                        length++;
                        if(buffer[length - 1] >= (pack + 2) * 500)
                        {
                            System.out.println((new StringBuffer()).append("-->>>> PARSER WARNING: Can not refer to higher packages than self for answers! Item: ").append(item).append(" in package: ").append(pack).toString());
                        }
                    }
                    if(section == 4)
                    {
                        short bit = 0;
                        // Each correct ref is looked up among the answers. A match at position i
                        // sets bit i - 2, so the first answer is bit 0.
                        for(short i = 2; i < length; i++)
                        {
                            if(buffer[i] == (short)((value & 0xfff) - 1))
                            {
                                bit = (short)(byte)(1 << i - 2);
                                buffer[length] |= bit;
                            }
                        }

                        if(bit == 0)
                        {
                            System.out.println((new StringBuffer()).append("-->>>> PARSER WARNING: Correct answer is not part of the current choise! Item: ").append(item).append(" in package: ").append(pack).toString());
                        }
                    }
                    if((value & 0x4000) != 0)
                    {
                        // The item is stored as its collected values plus the mask entry, so its
                        // length is the answer count plus 3.
                        packData[pack][item] = new short[length + 1];
                        for(short i = 0; i <= length; i++)
                        {
                            packData[pack][item][i] = buffer[i];
                        }

                        item++;
                        section = 0;
                        length = 0;
                    }
                }
            }
            // The number of closed items becomes the pack's size.
            packItemCount[pack] = (byte)item;
            try
            {
                stream.close();
            }
            catch(Exception e) { }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Order matters: arrays first, then the config (which writes levelTable and configGalleryIds),
     * then the packs, and finally galleryCount from the ids the config listed.
     */
    public static void initGame()
    {
        packData = new short[packCount][maxItemsPerPack][];
        packItemCount = new byte[packCount];
        // answeredBits holds five items per byte, so 3 packs of 100 items need 60 bytes.
        answeredBits = new byte[(packCount * maxItemsPerPack) / 5];
        configGalleryIds = new short[50];
        galleryIds = new short[50];
        initArrays();
        loadConfig();
        for(short pack = 0; pack < packCount; pack++)
        {
            loadPackData(pack);
        }

        // Rewards need a level list or a name table, so with neither they are turned off.
        if(!useLevels && !useSlots)
        {
            hasRewards = false;
        }
        galleryCount = collectGalleryIds();
    }

    public static void loadQuestion()
    {
        // Chooses the next unanswered item, loads its refs and marks it as answered.
        short answered = 0;
        short total = 0;
        for(short pack = 0; pack < packCount; pack++)
        {
            for(short item = 0; item < packItemCount[pack]; item++)
            {
                if(isAnswered((byte)pack, (byte)item))
                {
                    answered++;
                }
                total++;
            }

        }

        // Once 75 percent of all items have been asked, every item becomes available again. The
        // division needs at least one loaded item.
        if((short)((answered * 100) / total) >= 75)
        {
            clearAnswered();
        }
        // Picks a random start, then scans forward across packs with wraparound. The scan ends
        // because below 75 percent answered at least one item is still free.
        short pack = (short)Engine.random(packCount);
        short item = (short)Engine.random(packItemCount[pack]);
        while(isAnswered((byte)pack, (byte)item))
        {
            item++;
            if(item >= packItemCount[pack])
            {
                item = 0;
                pack++;
                if(pack >= packCount)
                {
                    pack = 0;
                }
            }
        }
        // The debug walk replaces the choice with a fixed order. cheatSkip steps forward through
        // every item of every pack and cheatBack steps backward, both wrapping at the ends.
        if(cheatSkip || cheatBack)
        {
            pack = (short)(cheatPackNo - 1);
            item = (short)(cheatQuestionNo - 1);
            if(cheatSkip)
            {
                cheatQuestionNo++;
                if(cheatQuestionNo > packItemCount[cheatPackNo - 1])
                {
                    cheatQuestionNo = 1;
                    cheatPackNo++;
                    if(cheatPackNo > packCount)
                    {
                        cheatPackNo = 1;
                    }
                }
            }
            if(cheatBack)
            {
                cheatQuestionNo--;
                if(cheatQuestionNo <= 0)
                {
                    cheatPackNo--;
                    if(cheatPackNo <= 0)
                    {
                        cheatPackNo = packCount;
                    }
                    cheatQuestionNo = packItemCount[cheatPackNo - 1];
                }
            }
        }
        packIndex = pack;
        itemIndex = item;
        // A picture ref of -1, stored from a 0 in the file, means no picture.
        if(packData[packIndex][itemIndex][1] >= 0)
        {
            pictureId = getPictureSprite(packIndex, itemIndex);
            hasPicture = true;
        } else
        {
            pictureId = 0;
            hasPicture = false;
        }
        short question = packData[packIndex][itemIndex][0];
        // Each 500-wide ref block maps onto its own text id range: question 1234 gives 131134 +
        // 234 = 131368. A ref outside 500 to 1999 leaves the previous questionRef unchanged.
        if(question >= 500 && question < 1000)
        {
            questionRef = 65737 + question - 500;
        }
        if(question >= 1000 && question < 1500)
        {
            questionRef = 131134 + question - 1000;
        }
        if(question >= 1500 && question < 2000)
        {
            questionRef = 196708 + question - 1500;
        }
        // The question, the picture and the mask are the three entries that are not answers.
        answerCount = (short)(packData[packIndex][itemIndex].length - 3);
        for(short answer = 0; answer < answerCount; answer++)
        {
            short ref = packData[packIndex][itemIndex][2 + answer];
            if(ref >= 500 && ref < 1000)
            {
                answerRefs[answer] = 65536 + ref - 500;
            }
            if(ref >= 1000 && ref < 1500)
            {
                answerRefs[answer] = 131072 + ref - 1000;
            }
            if(ref >= 1500 && ref < 2000)
            {
                answerRefs[answer] = 196608 + ref - 1500;
            }
        }

        markAnswered((byte)packIndex, (byte)itemIndex);
    }

    public static void clearAnswered()
    {
        // Makes every item available again.
        for(short i = 0; i < answeredBits.length; i++)
        {
            answeredBits[i] = 0;
        }

    }

    // Five items are packed into each byte of answeredBits
    public static void markAnswered(byte pack, byte item)
    {
        // The item index is pack * maxItemsPerPack + item, with maxItemsPerPack 100. Pack
        // 2 item 7 gives index 207, which is byte 41, bit 2. Only bits 0 to 4 of each byte are
        // used, so the byte never goes negative.
        short index = (short)(pack * maxItemsPerPack + item);
        short cell = (short)(index / 5);
        short bit = (short)(index % 5);
        answeredBits[cell] |= 1 << bit;
    }

    public static boolean isAnswered(byte pack, byte item)
    {
        boolean answered = false;
        short index = (short)(pack * maxItemsPerPack + item);
        short cell = (short)(index / 5);
        short bit = (short)(index % 5);
        if((answeredBits[cell] >> bit & 1) == 1)
        {
            answered = true;
        }
        return answered;
    }

    public static boolean hasMultipleAnswers(short pack, short item)
    {
        // Counts set bits by shifting right and checking the bit shifted out. Mask 6 loses 0, then
        // 1, then 1, so it has two bits and gives true.
        boolean multiple = false;
        short bits = 0;
        short mask = packData[pack][item][packData[pack][item].length - 1];
        while(mask > 0)
        {
            short previous = mask;
            mask >>= 1;
            if(mask * 2 != previous)
            {
                bits++;
            }
        }
        if(bits > 1)
        {
            multiple = true;
        }
        return multiple;
    }

    public static boolean checkAnswer()
    {
        // With answerMode nonzero, the selection must match the mask exactly; with mode 0,
        // choosing any correct answer counts. Mask 5 with only answer 0 chosen is right in mode 0
        // and wrong otherwise. Sounds play here only with hints on; processInput plays sound 8
        // when hints are off.
        boolean correct = false;
        if(answerMode != 0)
        {
            if(selectedMask == packData[packIndex][itemIndex][packData[packIndex][itemIndex].length - 1])
            {
                correctCount++;
                if(hintLevel != 0)
                {
                    Engine.playSound(7);
                }
                correct = true;
            } else
            if(hintLevel != 0)
            {
                Engine.playSound(8);
            }
        } else
        if((selectedMask & packData[packIndex][itemIndex][packData[packIndex][itemIndex].length - 1]) != 0)
        {
            correctCount++;
            if(hintLevel != 0)
            {
                Engine.playSound(7);
            }
            correct = true;
        } else
        if(hintLevel != 0)
        {
            Engine.playSound(8);
        }
        return correct;
    }

    public static void startLevel()
    {
        // Sets the totals for the chosen mode, resets the shared counters and opens the intro on
        // screen 96. Mode 1 starts at level 0, while mode 2 continues at the stored levelNumber
        // and becomes mode 1.
        if(mode == 3)
        {
            questionTotal = timedTotal;
            requiredCorrect = 0;
            timeLimit = timedTimeLimit;
            roundActive = false;
        }
        if(mode == 4 || mode == 5)
        {
            questionTotal = roundTotal;
            requiredCorrect = 0;
            timeLimit = roundTimeLimit;
            currentRound = 1;
            roundIndex = 1;
            // roundMax is the number of players in the current pass. Mode 5 lowers it by one after
            // each pass.
            roundMax = playerCount;
            for(short round = 1; round <= playerCount; round++)
            {
                // Every player starts in. Mode 5 clears [2] for the player removed after each
                // pass.
                roundResults[round][2] = 1;
            }

            roundActive = true;
        }
        if(mode == 1)
        {
            levelNumber = 0;
            loadLevelData(levelNumber);
            roundActive = false;
        }
        if(mode == 2)
        {
            mode = 1;
            loadLevelData(levelNumber);
            roundActive = false;
        }
        bestRound = 0;
        correctCount = 0;
        // passNumber counts mode 5 passes from 1.
        passNumber = 1;
        timeLeft = timeLimit;
        questionIndex = 0;
        questionDone = false;
        waitingConfirm = false;
        switchScreen(96);
    }

    public static void nextQuestion()
    {
        // Goes to the next question, or after the last one marks the block done and shows screen
        // 96. The debug walk keeps questionIndex where it is, so it does not count questions.
        if(questionIndex < questionTotal)
        {
            if(!cheatSkip && !cheatBack)
            {
                questionIndex++;
            }
            switchScreen(80);
        } else
        {
            questionDone = true;
            if(mode == 4 || mode == 5)
            {
                // Round results are stored under the player's number. Then best and worst are
                // found among players still in: more correct answers win, with more time left
                // deciding ties; the worst has fewer correct answers, then less time. Rounds 1 and
                // 2 with 8 correct each and times 300 and 250 make round 1 best and round 2 worst.
                roundResults[currentRound][0] = correctCount;
                roundResults[currentRound][1] = timeLeft;
                bestScore = 0;
                bestScoreTime = 0;
                bestRound = 0;
                worstScore = 99;
                worstTime = 9999;
                worstRound = 0;
                for(short round = 1; round <= currentRound; round++)
                {
                    if(roundResults[round][2] != 0)
                    {
                        if(roundResults[round][0] > bestScore || roundResults[round][0] == bestScore && roundResults[round][1] > bestScoreTime)
                        {
                            bestScore = roundResults[round][0];
                            bestScoreTime = roundResults[round][1];
                            bestRound = round;
                        }
                        if(roundResults[round][0] < worstScore || roundResults[round][0] == worstScore && roundResults[round][1] < worstTime)
                        {
                            worstScore = roundResults[round][0];
                            worstTime = roundResults[round][1];
                            worstRound = round;
                        }
                    }
                }

            }
            switchScreen(96);
        }
    }

    public static void loadLevelData(short level)
    {
        // The table stores seconds, which are multiplied by 10 into ticks: 45 gives 450.
        questionTotal = levelTable[level][1];
        requiredCorrect = levelTable[level][2];
        timeLimit = (short)(levelTable[level][0] * 10);
    }

    public static short getPictureSprite(short pack, short item)
    {
        // Each 500-wide picture ref block starts at its own sprite base: ref 1007 is in block 2,
        // giving 44 + 7 = 51. Refs below 500 are used as sprite ids directly.
        int base = 0;
        short ref = packData[pack][item][1];
        switch((short)(ref / 500))
        {
            case 1:
                base = 24;
                ref -= 500;
                break;

            case 2:
                base = 44;
                ref -= 1000;
                break;

            case 3:
                base = 64;
                ref -= 1500;
                break;

            default:
                break;
        }
        return (short)(base + ref);
    }

    public static short getGallerySprite(short index)
    {
        // Gallery ids use 100-wide blocks over the same bases, so gallery id 207 and picture ref
        // 1007 both name sprite 51.
        int base = 0;
        short ref = galleryIds[index];
        switch((short)(ref / 100))
        {
            case 1:
                base = 24;
                ref -= 100;
                break;

            case 2:
                base = 44;
                ref -= 200;
                break;

            case 3:
                base = 64;
                ref -= 300;
                break;

            default:
                break;
        }
        return (short)(base + ref);
    }

    /**
     * Copies the config's gallery ids in the range 100 to 399, in order, into galleryIds and
     * returns how many there are. Unused zero entries are skipped.
     */
    public static short collectGalleryIds()
    {
        short count = 0;
        for(short i = 0; i < configGalleryIds.length; i++)
        {
            if(configGalleryIds[i] >= 100 && configGalleryIds[i] < 200)
            {
                galleryIds[count] = configGalleryIds[i];
                count++;
            }
            if(configGalleryIds[i] >= 200 && configGalleryIds[i] < 300)
            {
                galleryIds[count] = configGalleryIds[i];
                count++;
            }
            if(configGalleryIds[i] >= 300 && configGalleryIds[i] < 400)
            {
                galleryIds[count] = configGalleryIds[i];
                count++;
            }
        }

        return count;
    }

    public byte[] transformBytes(byte data[])
    {
        // XORs each byte with the mask ((length ^ i) * (i + 1)) & 0xff; for length 4 and i 1 the
        // mask is 10. XOR with the same mask twice restores a byte, so applying this twice to an
        // array returns the input.
        byte result[] = new byte[data.length];
        for(int i = 0; i < data.length; i++)
        {
            byte mask = (byte)((data.length ^ i) * (i + 1) & 0xff);
            result[i] = (byte)((data[i] ^ mask) & 0xff);
        }

        return result;
    }

    public static void loadConfig()
    {
        // Reads resource cfg as shorts, each carrying a 12-bit value. A word with 0x4000 ends the
        // current field, so one field may span several words. Fields 1 to 5 set the timed and
        // round limits and maxLevel, three fields per level fill levelTable, and the flag fields
        // follow at offsets counted from 6 + maxLevel * 3.
        short field = 1;
        short slot = 0;
        short value = 0;
        int done = 0;
        try
        {
            DataInputStream stream = new DataInputStream(Engine.openResource("cfg"));
            while(done == 0)
            {
                try
                {
                    value = stream.readShort();
                }
                catch(IOException e)
                {
                    done = 1;
                }
                if(done == 0)
                {
                    if(field == 1)
                    {
                        // Times are stored in seconds and turned into ticks: 90 gives 900.
                        timedTimeLimit = (short)((value & 0xfff) * 10);
                    }
                    if(field == 2)
                    {
                        timedTotal = (short)(value & 0xfff);
                    }
                    if(field == 3)
                    {
                        roundTimeLimit = (short)((value & 0xfff) * 10);
                    }
                    if(field == 4)
                    {
                        roundTotal = (short)(value & 0xfff);
                    }
                    if(field == 5)
                    {
                        maxLevel = (short)(value & 0xfff);
                        if(maxLevel == 0)
                        {
                            useLevels = false;
                        } else
                        {
                            useLevels = true;
                        }
                    }
                    // With maxLevel 2, fields 6 to 11 fill levels 0 and 1, and field 9 is level 1,
                    // column 0. maxLevel must be read before these fields, since the ranges depend
                    // on it.
                    if(field > 5 && field < 6 + maxLevel * 3)
                    {
                        short level = (short)((field - 6) / 3);
                        short column = (short)((field - 6) % 3);
                        levelTable[level][column] = (short)(value & 0xfff);
                    }
                    if(field == 6 + maxLevel * 3)
                    {
                        if((value & 0xfff) == 1)
                        {
                            hasCheckA = true;
                        } else
                        {
                            hasCheckA = false;
                        }
                    }
                    if(field == 7 + maxLevel * 3)
                    {
                        if((value & 0xfff) == 1)
                        {
                            useSlots = true;
                        } else
                        {
                            useSlots = false;
                        }
                    }
                    if(field == 8 + maxLevel * 3)
                    {
                        if((value & 0xfff) == 1)
                        {
                            hasRewards = true;
                        } else
                        {
                            hasRewards = false;
                        }
                    }
                    // Each word of this field with a nonzero value turns ranking on and lists one
                    // gallery id, less 1. A zero word turns ranking off.
                    if(field == 9 + maxLevel * 3)
                    {
                        if((value & 0xfff) == 0)
                        {
                            useRanking = false;
                        } else
                        {
                            useRanking = true;
                            configGalleryIds[slot] = (short)(value - 1 & 0xfff);
                            slot++;
                        }
                    }
                    if(field == 10 + maxLevel * 3 && (value & 0xfff) == 1)
                    {
                    }
                    if(field == 11 + maxLevel * 3)
                    {
                        if((value & 0xfff) == 1)
                        {
                            useHintIcon = true;
                        } else
                        {
                            useHintIcon = false;
                        }
                    }
                    // The last fields set answerMode, showPictureMode, hintLevel and remarkCount,
                    // the number of remark texts screen 96 chooses from.
                    if(field == 12 + maxLevel * 3)
                    {
                        answerMode = (byte)(value & 0xfff);
                    }
                    if(field == 13 + maxLevel * 3)
                    {
                        showPictureMode = (byte)(value & 0xfff);
                    }
                    if(field == 14 + maxLevel * 3)
                    {
                        hintLevel = (short)(byte)(value & 0xfff);
                    }
                    if(field == 15 + maxLevel * 3)
                    {
                        remarkCount = (short)(byte)(value & 0xfff);
                    }
                    // The field advances after the word is used, so the closing word still belongs
                    // to its own field.
                    if((value & 0x4000) != 0)
                    {
                        field++;
                    }
                }
            }
            try
            {
                stream.close();
            }
            catch(Exception e) { }
        }
        catch(Exception e)
        {
        }
    }

    public static void drawHud(Graphics graphics, boolean showCount, boolean showTime, boolean showPictureNo)
    {
        // Draws the top bar from three frames of sprite 87 and the strip under it from sprites 84,
        // 86 and 85. The flags add the question counter, the clock and the picture number.
        Engine.drawSprite(graphics, 0, 0, 87, 0);
        short middle = (short)(width - Engine.spriteData[874] * 2);
        // Middle tiles are counted by rounding up and then centred: 200 px of 16 px tiles needs 13
        // tiles, which overhang 4 px on each side under the end pieces.
        short tiles = (short)((middle - 1) / Engine.spriteData[874] + 1);
        short tileX = (short)((middle - tiles * Engine.spriteData[874]) / 2 + Engine.spriteData[874]);
        for(int i = 0; i < tiles; i++)
        {
            Engine.drawSprite(graphics, tileX + i * Engine.spriteData[874], 0, 87, 1);
        }

        Engine.drawSprite(graphics, width - Engine.spriteData[874], 0, 87, 2);
        int barY = Engine.spriteData[875];
        Engine.drawSprite(graphics, 0, barY, 84, 0);
        short barMiddle = (short)(width - (Engine.spriteData[844] + Engine.spriteData[854]));
        short barTiles = (short)((barMiddle - 1) / Engine.spriteData[864] + 1);
        short barTileX = (short)((barMiddle - barTiles * Engine.spriteData[864]) / 2 + Engine.spriteData[844]);
        for(int i = 0; i < barTiles; i++)
        {
            Engine.drawSprite(graphics, barTileX + i * Engine.spriteData[864], barY, 86, 0);
        }

        Engine.drawSprite(graphics, width - Engine.spriteData[854], barY, 85, 0);
        if(showCount)
        {
            Engine.drawSprite(graphics, 2 * scaleNumerator / scaleDenominator, hudTop * scaleNumerator / scaleDenominator, 90, 0);
            Engine.drawString(graphics, 4 * scaleNumerator / scaleDenominator + Engine.spriteData[904], hudTop * scaleNumerator / scaleDenominator + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(questionIndex).toString(), 99, 0, 94, 0, 0);
            // (questionIndex + 90) / 100 + 1 is the digit count of the index: 1 below 10 and 2
            // from 10 to 109. The separator and total are placed after that many digits.
            Engine.drawSprite(graphics, 4 * scaleNumerator / scaleDenominator + Engine.spriteData[904] + ((questionIndex + 90) / 100 + 1) * Engine.spriteData[944], hudTop * scaleNumerator / scaleDenominator + (Engine.spriteData[895] - Engine.spriteData[955]) / 2, 95, 0);
            Engine.drawString(graphics, 4 * scaleNumerator / scaleDenominator + Engine.spriteData[904] + ((questionIndex + 90) / 100 + 1) * Engine.spriteData[944] + Engine.spriteData[954], hudTop * scaleNumerator / scaleDenominator + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(questionTotal).toString(), 99, 0, 94, 0, 0);
        }
        if(showTime)
        {
            Engine.drawSprite(graphics, width - 4 * scaleNumerator / scaleDenominator - 3 * Engine.spriteData[944] - Engine.spriteData[954] - Engine.spriteData[894], hudTop * scaleNumerator / scaleDenominator, 89, 0);
            // The clock blinks during the last ten seconds
            if(timeLeft % 10 < 6 || timeLeft > 100 || Engine.canvas.screenId == 83)
            {
                Engine.drawString(graphics, width - 2 * scaleNumerator / scaleDenominator - 3 * Engine.spriteData[944] - Engine.spriteData[954], hudTop * scaleNumerator / scaleDenominator + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(timeLeft / 600).toString(), 99, 0, 94, 0, 0);
                Engine.drawSprite(graphics, width - 2 * scaleNumerator / scaleDenominator - 2 * Engine.spriteData[944] - Engine.spriteData[954], hudTop * scaleNumerator / scaleDenominator + (Engine.spriteData[895] - Engine.spriteData[955]) / 2, 95, 1);
                if(timeLeft % 600 < 100)
                {
                    Engine.drawString(graphics, width - 2 * scaleNumerator / scaleDenominator - 2 * Engine.spriteData[944], hudTop * scaleNumerator / scaleDenominator + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("0").append(timeLeft % 600 / 10).toString(), 99, 0, 94, 0, 0);
                } else
                {
                    Engine.drawString(graphics, width - 2 * scaleNumerator / scaleDenominator - 2 * Engine.spriteData[944], hudTop * scaleNumerator / scaleDenominator + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(timeLeft % 600 / 10).toString(), 99, 0, 94, 0, 0);
                }
            }
        }
        if(showPictureNo)
        {
            // Centres pictureIndex + 1, the separator and galleryCount using their digit counts,
            // worked out the same way as the question counter.
            short halfWidth = (short)(((pictureIndex + 91) / 100 + 1 + ((galleryCount + 91) / 100 + 1) + 1) * Engine.spriteData[944] / 2);
            Engine.drawString(graphics, width / 2 - halfWidth, hudTop * scaleNumerator / scaleDenominator + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(pictureIndex + 1).toString(), 99, 0, 94, 0, 0);
            Engine.drawSprite(graphics, width / 2 - halfWidth + ((pictureIndex + 91) / 100 + 1) * Engine.spriteData[944], hudTop * scaleNumerator / scaleDenominator + (Engine.spriteData[895] - Engine.spriteData[955]) / 2, 95, 0);
            Engine.drawString(graphics, width / 2 - halfWidth + ((pictureIndex + 91) / 100 + 1) * Engine.spriteData[944] + Engine.spriteData[954], hudTop * scaleNumerator / scaleDenominator + (Engine.spriteData[895] - Engine.spriteData[945]) / 2, (new StringBuffer()).append("").append(galleryCount).toString(), 99, 0, 94, 0, 0);
        }
    }

    public static void drawTitleBar(Graphics graphics, String title)
    {
        // Fills the title area with rows of sprite 17, aligned so the rows end one tile past the
        // bar height, and uses frames 16 to 18 for the last row. The title is then centred on top.
        int rows = 1;
        int barHeight = Engine.getFontHeight(2) + 1 * scaleNumerator / scaleDenominator;
        // With a 20 px bar and 8 px tiles, rowY starts at 20 % 8 - 8 = -4, and the loop makes four
        // rows at -4, 4, 12 and 20, the last one with the edge frames.
        int rowY = barHeight % Engine.spriteData[175];
        if(rowY != 0)
        {
            rowY -= Engine.spriteData[175];
        }
        while(barHeight > 0)
        {
            barHeight -= Engine.spriteData[175];
            rows++;
        }

        int frame = 0;
        for(int row = 0; row < rows; row++)
        {
            if(row == rows - 1)
            {
                frame = 16;
            }
            Engine.drawSprite(graphics, 0, rowY, 17, frame);
            short middle = (short)(width - Engine.spriteData[174] * 2);
            short tiles = (short)((middle - 1) / Engine.spriteData[174] + 1);
            short tileX = (short)((middle - tiles * Engine.spriteData[174]) / 2 + Engine.spriteData[174]);
            for(int i = 0; i < tiles; i++)
            {
                Engine.drawSprite(graphics, tileX + i * Engine.spriteData[174], rowY, 17, frame + 1);
            }

            Engine.drawSprite(graphics, width - Engine.spriteData[174], rowY, 17, frame + 2);
            rowY += Engine.spriteData[175];
        }

        Engine.drawString(graphics, width / 2, scaleNumerator / scaleDenominator, title, 2, 1, 0, palette[28], palette[28]);
    }

    public static void drawBottomBar(Graphics graphics)
    {
        // Tiles sprite 88 across the bottom of the screen, the same way drawHud tiles the top.
        short barY = (short)(height - Engine.spriteData[885]);
        Engine.drawSprite(graphics, 0, barY, 88, 0);
        short middle = (short)(width - Engine.spriteData[884] * 2);
        short tiles = (short)((middle - 1) / Engine.spriteData[884] + 1);
        short tileX = (short)((middle - tiles * Engine.spriteData[884]) / 2 + Engine.spriteData[884]);
        for(short i = 0; i < tiles; i++)
        {
            Engine.drawSprite(graphics, tileX + i * Engine.spriteData[884], barY, 88, 1);
        }

        Engine.drawSprite(graphics, width - Engine.spriteData[884], barY, 88, 2);
    }

    public static void drawSoftKeyLeft(Graphics graphics)
    {
        // Soft key labels are frames of sprite 3: frame 0 for the left key, frame 3 for the right
        // key drawn at the same spot, and frame 2 for back at the right edge.
        Engine.drawSprite(graphics, 2, height - Engine.spriteData[35], 3, 0);
    }

    public static void drawSoftKeyRight(Graphics graphics)
    {
        Engine.drawSprite(graphics, 2, height - Engine.spriteData[35], 3, 3);
    }

    public static void drawNavBar(Graphics graphics, short frame)
    {
        Engine.drawSprite(graphics, 2, height - Engine.spriteData[215], 21, frame);
    }

    public static void drawBackButton(Graphics graphics)
    {
        Engine.drawSprite(graphics, (width - 1) - Engine.spriteData[34], height - Engine.spriteData[35], 3, 2);
    }

    public static void drawPanel(Graphics graphics, int kind, short left, short top, short right, short bottom)
    {
        // Fills and outlines a rectangle. Kinds 5, 6, 7 and 11 choose the fill colour, and other
        // kinds keep the current colour. right and bottom are exclusive, so the outline fits
        // inside them.
        short panelWidth = (short)(right - left);
        short panelHeight = (short)(bottom - top);
        if(kind == 5)
        {
            graphics.setColor(palette[39]);
        }
        if(kind == 6)
        {
            graphics.setColor(palette[40]);
        }
        if(kind == 7)
        {
            graphics.setColor(palette[41]);
        }
        if(kind == 11)
        {
            graphics.setColor(palette[42]);
        }
        graphics.fillRect(left, top, panelWidth - 1, panelHeight - 1);
        graphics.setColor(palette[43]);
        graphics.drawRect(left, top, panelWidth - 1, panelHeight - 1);
    }

    public GameCanvas(Engine engine)
    {
        // The canvas is made full screen before its size is read, so width and height cover the
        // whole display.
        this.engine = engine;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    public void paint(Graphics graphics)
    {
        // All painting goes through drawFrame.
        drawFrame(graphics);
    }

    void processInput()
    {
        // Handles one tick of input in priority order: the pause screen, pausing, an open menu,
        // back on game screens, then each screen's own keys. It always ends with updateKeys, so
        // each press is reported once.
        if(paused)
        {
            int digit = -1;
            if(isKeyDown(90))
            {
                resumeGame();
            } else
            if(isKeyDown(85) && (screenId > 9 || Engine.menuActive && Engine.menuId != -1))
            {
                int leave = 1;
                if(Engine.menuActive && Engine.menuId != -1)
                {
                    switch(Engine.menuId)
                    {
                        case 14:
                            Engine.menuStack.push(new Integer(Engine.menuId));
                            Engine.menuStack.push(new Integer(Engine.menuSelection));
                            Engine.menuStack.push(new Integer(Engine.menuScroll));
                            leave = 1;
                            break;

                        default:
                            leave = 0;
                            break;
                    }
                } else
                {
                    Engine.menuStack.removeAllElements();
                }
                if(leave != 0)
                {
                    paused = false;
                    resumeGame();
                    Engine.setMenu(12);
                    Engine.showMenu();
                }
            } else
            if(keyState[16] == 20)
            {
                digit = 0;
            } else
            if(keyState[6] == 20)
            {
                digit = 1;
            } else
            if(keyState[7] == 20)
            {
                digit = 2;
            } else
            if(keyState[8] == 20)
            {
                digit = 3;
            } else
            if(keyState[9] == 20)
            {
                digit = 4;
            } else
            if(keyState[10] == 20)
            {
                digit = 5;
            } else
            if(keyState[11] == 20)
            {
                digit = 6;
            } else
            if(keyState[12] == 20)
            {
                digit = 7;
            } else
            if(keyState[13] == 20)
            {
                digit = 8;
            } else
            if(keyState[14] == 20)
            {
                digit = 9;
            }
            // Digits typed while paused are collected as a hex code that toggles debug options
            if(digit > -1)
            {
                // Each digit shifts debugCode left by four bits, so a code is matched against the
                // recent digit sequence. A match sets its flags, starts the white flash and clears
                // debugCode; otherwise the digits keep collecting.
                boolean matched = true;
                debugCode <<= 4;
                debugCode |= digit;
                if(debugCode == 4490339L)
                {
                    cheatUnlockAll = true;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                if(debugCode == 1143372087L)
                {
                    cheatPack = true;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                if(debugCode == 71770705L)
                {
                    cheatSkip = true;
                    cheatBack = false;
                    cheatPackNo = 1;
                    cheatQuestionNo = 1;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                if(debugCode == 71770706L)
                {
                    cheatSkip = true;
                    cheatBack = false;
                    cheatPackNo = 2;
                    cheatQuestionNo = 1;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                if(debugCode == 71770707L)
                {
                    cheatSkip = true;
                    cheatBack = false;
                    cheatPackNo = 3;
                    cheatQuestionNo = 1;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                if(debugCode == 71770708L)
                {
                    cheatSkip = true;
                    cheatBack = false;
                    cheatPackNo = 4;
                    cheatQuestionNo = 1;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                if(debugCode == 71770709L)
                {
                    cheatSkip = true;
                    cheatBack = false;
                    cheatPackNo = 5;
                    cheatQuestionNo = 1;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                if(debugCode == 4465189L)
                {
                    cheatSkip = false;
                    cheatBack = true;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                if(debugCode == 1144420723L)
                {
                    cheatSkip = true;
                    cheatBack = false;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                if(debugCode == 4486249L)
                {
                    debugInfo = true;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                if(debugCode == 71451429L)
                {
                    cheatUnlockAll = true;
                    cheatPack = true;
                    cheatSkip = true;
                    cheatBack = false;
                    debugInfo = true;
                    cheatFlashTimer = 20;
                    debugCode = 0L;
                    cheatPackNo = 1;
                    cheatQuestionNo = 1;
                } else
                if(debugCode == 280115L)
                {
                    cheatUnlockAll = false;
                    cheatPack = false;
                    cheatSkip = false;
                    cheatBack = false;
                    debugInfo = false;
                    cheatFlashTimer = 10;
                    debugCode = 0L;
                } else
                {
                    matched = false;
                }
                // A short vibration confirms a match when option 4 is on.
                if(matched && Engine.isOptionOn(4))
                {
                    Display.getDisplay(engine).vibrate(200);
                }
            }
        } else
        if(isKeyDown(90))
        {
            pauseGame();
        } else
        if(Engine.menuActive && Engine.menuId != -1)
        {
            // Menu navigation: 56 and 55 move, 80 and 65 select or follow a target, 85 goes back,
            // and 57 and 58 browse games on menus 11 and 16.
            if(isKeyDown(56))
            {
                Engine.menuDown();
            }
            if(isKeyDown(55))
            {
                Engine.menuUp();
            }
            if(isKeyDown(80))
            {
                if(Engine.leftSoftTarget >= 0)
                {
                    // Menus 11 and 16 always go to menu 14 instead of following a left soft key
                    // target.
                    if(Engine.menuId != 11 && Engine.menuId != 16)
                    {
                        Engine.gotoMenu(Engine.leftSoftTarget, 0);
                    } else
                    {
                        Engine.gotoMenu(14, 0);
                    }
                } else
                {
                    Engine.menuSelect();
                }
            }
            if(isKeyDown(65))
            {
                if(Engine.fireTarget >= 0)
                {
                    Engine.gotoMenu(Engine.fireTarget, 0);
                } else
                if(Engine.menuId != 11 && Engine.menuId != 16)
                {
                    Engine.menuSelect();
                } else
                {
                    Engine.gotoMenu(14, 0);
                }
            }
            if(isKeyDown(85))
            {
                if(Engine.rightSoftTarget >= 0)
                {
                    Engine.gotoMenu(Engine.rightSoftTarget, 0);
                } else
                {
                    Engine.menuBack();
                }
            }
            if(isKeyDown(57))
            {
                if(Engine.menuId == 11)
                {
                    // Browsing past the first or last game shows menu 16 when gameWrap is set.
                    // From menu 16, gameIndex then jumps to the other end.
                    if(--Engine.gameIndex < 0 && Engine.gameWrap != 0)
                    {
                        Engine.setMenu(16);
                    } else
                    {
                        Engine.gotoMenu(2309, 0);
                    }
                } else
                if(Engine.menuId == 16)
                {
                    Engine.gameIndex = Engine.gameCount - 1;
                    Engine.gotoMenu(2309, 0);
                }
            }
            if(isKeyDown(58))
            {
                if(Engine.menuId == 11)
                {
                    if(++Engine.gameIndex >= Engine.gameCount && Engine.gameWrap != 0)
                    {
                        Engine.setMenu(16);
                    } else
                    {
                        Engine.gotoMenu(2309, 0);
                    }
                } else
                if(Engine.menuId == 16)
                {
                    Engine.gameIndex = 0;
                    Engine.gotoMenu(2309, 0);
                }
            }
        } else
        if(isKeyDown(85) && screenId > 9)
        {
            // Back on a game screen. The tables opened from the menu and the gallery go back a
            // menu, or to the main menu when returnToMenu is set. The clear confirmation returns
            // to the tables. The tables shown after a name entry ignore it, and every other screen
            // opens menu 12.
            paused = false;
            Engine.menuStack.removeAllElements();
            if(screenId == 132 && phase == 1 && subMode == 0 || screenId == 113 || screenId == 115)
            {
                if(returnToMenu)
                {
                    Engine.setMenu(0);
                } else
                {
                    Engine.menuBack();
                }
                returnToMenu = false;
                Engine.stopSound();
                screenTransition = -1;
                Engine.playSound(1);
                Engine.showMenu();
            } else
            if(screenId == 132 && phase == 2)
            {
                phase = 1;
            } else
            if(screenId != 132 || phase != 1 || subMode != 1)
            {
                Engine.setMenu(12);
                Engine.showMenu();
            }
        } else
        {
            if(isKeyDown(99))
            {
                switch(screenId)
                {
                    case 5:
                        // On screen 5, action 99, which covers every mapped key, clears the
                        // actions and lastLoadTime.
                        clearActionStatus();
                        lastLoadTime = 0L;
                        break;

                    default:
                        break;
                }
            }
            switch(screenId)
            {
                case 81:
                    if(!answering)
                    {
                        // Moving sets scrollPending, so screen 81 rebuilds the scrolling text of
                        // the new row.
                        if(isKeyDown(20) && selectedRow < rowCount - 1)
                        {
                            selectedRow++;
                            scrollPending = true;
                        }
                        if(isKeyDown(15) && selectedRow > 0)
                        {
                            selectedRow--;
                            scrollPending = true;
                        }
                        isKeyDown(25);
                        isKeyDown(30);
                        if(!isKeyDown(35) && !isKeyDown(45))
                        {
                            break;
                        }
                        // Fire on the picture row or on a text page row only moves down one row.
                        if(selectedRow == 0 && hasPicture)
                        {
                            selectedRow = 1;
                            scrollPending = true;
                            break;
                        }
                        if(selectedRow > 0 && selectedRow <= textPages)
                        {
                            selectedRow++;
                            scrollPending = true;
                            break;
                        }
                        if(hintLevel == 0)
                        {
                            Engine.playSound(8);
                        }
                        if(!multiSelect)
                        {
                            // The answer index is the row less the text pages and the picture row.
                            // With a picture and one text page, row 3 is answer 1, with mask bit
                            // 2.
                            answerSlot = (short)(selectedRow - textPages);
                            if(hasPicture)
                            {
                                answerSlot--;
                            }
                            selectedMask = (short)(1 << answerSlot);
                            if(!checkAnswer() && hintLevel != 0 && Engine.isOptionOn(4))
                            {
                                Display.getDisplay(engine).vibrate(500);
                            }
                            answering = true;
                            break;
                        }
                        // In multiple choice the last row confirms. hintTimer 8 skips the
                        // selection-only part, so feedback shows on the next tick.
                        if(selectedRow == rowCount - 1)
                        {
                            if(!checkAnswer() && Engine.isOptionOn(4))
                            {
                                Display.getDisplay(engine).vibrate(500);
                            }
                            answering = true;
                            hintTimer = 8;
                            break;
                        }
                        answerSlot = (short)(selectedRow - textPages);
                        if(hasPicture)
                        {
                            answerSlot--;
                        }
                        // Other rows toggle the answer's bit in selectedMask.
                        if((selectedMask & 1 << answerSlot) == 1 << answerSlot)
                        {
                            selectedMask -= 1 << answerSlot;
                            break;
                        }
                        selectedMask |= 1 << answerSlot;
                        break;
                    }
                    if(!isKeyDown(35) && !isKeyDown(45))
                    {
                        break;
                    }
                    // During feedback, fire jumps hintTimer to 40, so screen 81 moves on at the
                    // next tick.
                    hintTimer = 40;
                    break;

                case 83:
                    // Panning moves 16 scaled pixels per tick while a key is held and stops at the
                    // picture edges.
                    if(isKeyDown(39) && Engine.spriteData[pictureId * 10 + 5] - dialogHeight > 0)
                    {
                        scrollOffset += 16 * scaleNumerator / scaleDenominator;
                        if(scrollOffset > Engine.spriteData[pictureId * 10 + 5] - dialogHeight)
                        {
                            scrollOffset = (short)(Engine.spriteData[pictureId * 10 + 5] - dialogHeight);
                        }
                    }
                    if(isKeyDown(38))
                    {
                        scrollOffset -= 16 * scaleNumerator / scaleDenominator;
                        if(scrollOffset < 0)
                        {
                            scrollOffset = 0;
                        }
                    }
                    if(isKeyDown(36))
                    {
                        scrollOffsetX -= 16 * scaleNumerator / scaleDenominator;
                        if(scrollOffsetX < 0)
                        {
                            scrollOffsetX = 0;
                        }
                    }
                    if(isKeyDown(37) && Engine.spriteData[pictureId * 10 + 4] - dialogWidth > 0)
                    {
                        scrollOffsetX += 16 * scaleNumerator / scaleDenominator;
                        if(scrollOffsetX > Engine.spriteData[pictureId * 10 + 4] - dialogWidth)
                        {
                            scrollOffsetX = (short)(Engine.spriteData[pictureId * 10 + 4] - dialogWidth);
                        }
                    }
                    if(!isKeyDown(35) && !isKeyDown(80))
                    {
                        break;
                    }
                    // Screen 82 left the zoomed picture out of rowCount, so clearing hasPicture
                    // keeps the list's row numbering in step once screen 81 starts.
                    hasPicture = false;
                    smoothOffsetX = 0;
                    smoothOffset = 0;
                    switchScreen(81);
                    break;

                case 97:
                    if(isKeyDown(51) && hasText)
                    {
                        // Scrolls the result text by one line per press.
                        scrollTextBy(textBuf, -Engine.getFontHeight(2));
                    }
                    if(isKeyDown(52) && hasText)
                    {
                        scrollTextBy(textBuf, Engine.getFontHeight(2));
                    }
                    if(!isKeyDown(35) && !isKeyDown(45))
                    {
                        break;
                    }
                    // Fire on screen 97 acts by state: the game end, the milestone notice, a round
                    // intro, a block intro, an unfinished count-up, and then the results of each
                    // mode.
                    if(mode == 7)
                    {
                        lastLevel = 0;
                        saveProgress();
                        if(hasRewards)
                        {
                            // After the last level, the player's name goes into the name list:
                            // newScore 1 with rankFound 0 makes name entry insert it there.
                            newScore = 1;
                            newRank = 0;
                            rankFound = 0;
                            phase = 0;
                            subMode = 1;
                            switchScreen(128);
                            break;
                        }
                        Engine.stopSound();
                        screenTransition = -1;
                        Engine.playSound(1);
                        Engine.menuStack.removeAllElements();
                        Engine.setMenu(0);
                        Engine.showMenu();
                        break;
                    }
                    if(mode == 6)
                    {
                        mode = 1;
                        switchScreen(96);
                        break;
                    }
                    if(roundActive)
                    {
                        roundActive = false;
                        switchScreen(96);
                        break;
                    }
                    if(!questionDone)
                    {
                        // Questions start at 1 here, and screen 80 opens directly, so the first
                        // question does not pass through nextQuestion.
                        questionIndex = 1;
                        switchScreen(80);
                        break;
                    }
                    // Fire during the count-up only speeds it up.
                    if(feedbackTimer == 0)
                    {
                        autoAdvance = true;
                        break;
                    }
                    if(mode == 1)
                    {
                        if(newLevel)
                        {
                            loadLevelData(levelNumber);
                            timeLeft = timeLimit;
                            questionDone = false;
                            // A level milestone is reached whenever levelNumber * galleryCount /
                            // maxLevel passes unlockedCount; with galleryCount 10 and maxLevel 15,
                            // level 3 gives 2. Reaching maxLevel ends the game instead.
                            if((levelNumber * galleryCount) / maxLevel > unlockedCount)
                            {
                                mode = 6;
                                unlockedCount = (short)((levelNumber * galleryCount) / maxLevel);
                                saveProgress();
                            }
                            if(levelNumber == maxLevel)
                            {
                                mode = 7;
                            }
                            switchScreen(96);
                        } else
                        {
                            loadLevelData(levelNumber);
                            timeLeft = timeLimit;
                            questionDone = false;
                            switchScreen(96);
                        }
                    }
                    if(mode == 3)
                    {
                        // A ranked score goes to name entry with subMode 1; otherwise play returns
                        // to the main menu.
                        if(newRank < slotCount && hasRewards)
                        {
                            phase = 0;
                            subMode = 1;
                            switchScreen(128);
                        } else
                        {
                            Engine.stopSound();
                            screenTransition = -1;
                            Engine.playSound(1);
                            Engine.menuStack.removeAllElements();
                            Engine.setMenu(0);
                            Engine.showMenu();
                        }
                    }
                    if(mode != 4 && mode != 5)
                    {
                        break;
                    }
                    // roundIndex counts players through a pass. currentRound then skips the
                    // players that mode 5 removed.
                    if(roundIndex < roundMax)
                    {
                        roundIndex++;
                        currentRound++;
                        while(roundResults[currentRound][2] == 0)
                        {
                            currentRound++;
                        }
                        questionDone = false;
                        roundActive = true;
                        correctCount = 0;
                        timeLeft = timeLimit;
                        questionIndex = 0;
                        switchScreen(96);
                        break;
                    }
                    if(waitingConfirm)
                    {
                        waitingConfirm = false;
                        // Mode 4, and the last pass of mode 5, end at the main menu.
                        if(mode == 4 || (mode == 5 && passNumber == playerCount - 1))
                        {
                            Engine.stopSound();
                            screenTransition = -1;
                            Engine.playSound(1);
                            Engine.menuStack.removeAllElements();
                            Engine.setMenu(0);
                            Engine.showMenu();
                        }
                        // Otherwise the worst player is removed and a new pass starts with the
                        // first player still in.
                        if(mode == 5 && passNumber < playerCount - 1)
                        {
                            roundResults[worstRound][2] = 0;
                            currentRound = 1;
                            roundIndex = 1;
                            roundMax--;
                            passNumber++;
                            while(roundResults[currentRound][2] == 0)
                            {
                                currentRound++;
                            }
                            questionDone = false;
                            roundActive = true;
                            correctCount = 0;
                            timeLeft = timeLimit;
                            questionIndex = 0;
                            switchScreen(96);
                        }
                        break;
                    }
                    // The first fire after a finished round shows the summary.
                    waitingConfirm = true;
                    switchScreen(96);
                    break;

                case 113:
                    // Browsing wraps at both ends. An unlocked picture loads through screen 116; a
                    // locked one shows its placeholder at once.
                    if(isKeyDown(25))
                    {
                        if(pictureIndex > 0)
                        {
                            pictureIndex--;
                        } else
                        {
                            pictureIndex = (short)(galleryCount - 1);
                        }
                        if(pictureIndex < unlockedCount)
                        {
                            switchScreen(116);
                        } else
                        {
                            pictureOverflow = false;
                        }
                    }
                    if(isKeyDown(30))
                    {
                        if(pictureIndex < galleryCount - 1)
                        {
                            pictureIndex++;
                        } else
                        {
                            pictureIndex = 0;
                        }
                        if(pictureIndex < unlockedCount)
                        {
                            switchScreen(116);
                        } else
                        {
                            pictureOverflow = false;
                        }
                    }
                    // Fire opens the pan view only for pictures larger than the screen.
                    if(!isKeyDown(35) && !isKeyDown(45) || !pictureOverflow)
                    {
                        break;
                    }
                    switchScreen(115);
                    break;

                case 115:
                    if(isKeyDown(39) && Engine.spriteData[pictureImage * 10 + 5] - dialogHeight > 0)
                    {
                        scrollOffset += 16 * scaleNumerator / scaleDenominator;
                        if(scrollOffset > Engine.spriteData[pictureImage * 10 + 5] - dialogHeight)
                        {
                            scrollOffset = (short)(Engine.spriteData[pictureImage * 10 + 5] - dialogHeight);
                        }
                    }
                    if(isKeyDown(38))
                    {
                        scrollOffset -= 16 * scaleNumerator / scaleDenominator;
                        if(scrollOffset < 0)
                        {
                            scrollOffset = 0;
                        }
                    }
                    if(isKeyDown(36))
                    {
                        scrollOffsetX -= 16 * scaleNumerator / scaleDenominator;
                        if(scrollOffsetX < 0)
                        {
                            scrollOffsetX = 0;
                        }
                    }
                    if(isKeyDown(37) && Engine.spriteData[pictureImage * 10 + 4] - dialogWidth > 0)
                    {
                        scrollOffsetX += 16 * scaleNumerator / scaleDenominator;
                        if(scrollOffsetX > Engine.spriteData[pictureImage * 10 + 4] - dialogWidth)
                        {
                            scrollOffsetX = (short)(Engine.spriteData[pictureImage * 10 + 4] - dialogWidth);
                        }
                    }
                    if(!isKeyDown(35) && !isKeyDown(45))
                    {
                        break;
                    }
                    // Leaving the pan view resets both offsets, so the picture starts centred next
                    // time.
                    smoothOffsetX = 0;
                    smoothOffset = 0;
                    scrollOffsetX = 0;
                    scrollOffset = 0;
                    switchScreen(113);
                    break;

                case 132:
                    if(phase == 0)
                    {
                        if(isKeyDown(25) && columnIndex > 0)
                        {
                            columnIndex--;
                        }
                        if(isKeyDown(30) && columnIndex < 2)
                        {
                            columnIndex++;
                        }
                        // Letters cycle through 27 values: up adds 1 and down adds 26, which is
                        // one step back modulo 27, so 0 goes to 26.
                        if(isKeyDown(15) && columnIndex < 3)
                        {
                            chosenChars[columnIndex] = (short)((chosenChars[columnIndex] + 1) % 27);
                        }
                        if(isKeyDown(20) && columnIndex < 3)
                        {
                            chosenChars[columnIndex] = (short)((chosenChars[columnIndex] + 26) % 27);
                        }
                        if(!isKeyDown(35) && !isKeyDown(45))
                        {
                            break;
                        }
                        // Fire moves to the next column. On the last column, or with action 80,
                        // the name is stored.
                        if(columnIndex < 2 && !isKeyDown(80))
                        {
                            columnIndex++;
                            break;
                        }
                        if(rankFound == 0)
                        {
                            // For unranked names, entries from slotCount on shift down one place,
                            // the entry at slotCount + championSlots - 1 is dropped, and the new
                            // name takes slotCount.
                            for(short slot = (short)(slotCount + championSlots - 2); slot >= slotCount; slot--)
                            {
                                slotCodes[slot + 1] = slotCodes[slot];
                                slotScores[slot + 1] = slotScores[slot];
                            }

                            // Letters pack with the first lowest: 1, 2, 3 gives 0x030201. Score 1
                            // marks a used name-list entry.
                            slotCodes[slotCount] = chosenChars[0] + (chosenChars[1] << 8) + (chosenChars[2] << 16);
                            slotScores[slotCount] = 1;
                        }
                        if(rankFound == 1)
                        {
                            // A ranked score pushes lower entries down one place and drops the
                            // last ranked entry. With newRank 2, slot 3 moves to 4 and slot 2 to 3
                            // before the new name is written at 2.
                            for(short slot = (short)(slotCount - 2); slot >= newRank; slot--)
                            {
                                slotCodes[slot + 1] = slotCodes[slot];
                                slotScores[slot + 1] = slotScores[slot];
                            }

                            slotCodes[newRank] = chosenChars[0] + (chosenChars[1] << 8) + (chosenChars[2] << 16);
                            slotScores[newRank] = newScore;
                        }
                        saveProgress();
                        phase = 1;
                        // returnToMenu sends the next back from the tables or gallery to the main
                        // menu; that branch clears it when used.
                        returnToMenu = true;
                        subMode = 1;
                        switchScreen(128);
                        break;
                    }
                    if(phase == 1)
                    {
                        if(isKeyDown(39) && scrollRange - availableHeight > 0)
                        {
                            scrollOffset += 16 * scaleNumerator / scaleDenominator;
                            if(scrollOffset > scrollRange - availableHeight)
                            {
                                scrollOffset = (short)(scrollRange - availableHeight);
                            }
                        }
                        if(isKeyDown(38))
                        {
                            scrollOffset -= 16 * scaleNumerator / scaleDenominator;
                            if(scrollOffset < 0)
                            {
                                scrollOffset = 0;
                            }
                        }
                        if(isKeyDown(45) && subMode == 1)
                        {
                            returnToMenu = false;
                            Engine.stopSound();
                            screenTransition = -1;
                            Engine.playSound(1);
                            Engine.menuStack.removeAllElements();
                            Engine.setMenu(0);
                            Engine.showMenu();
                        }
                        // From the menu view with stored entries, fire asks to confirm clearing
                        // (phase 2) and measures text 79 for its panel.
                        if(isKeyDown(45) && !isSlotsEmpty() && subMode == 0)
                        {
                            phase = 2;
                            textBuf = null;
                            bodyText = Engine.getText(79);
                            helpHeight = (short)((Engine.wrapText(bodyText, fonts[textStyle[3]], width - Engine.spriteData[114], 0).length * Engine.getFontHeight(2)) + Engine.spriteData[115]);
                            textBuf = createTextBox(width - Engine.spriteData[114], height - Engine.spriteData[115], 0, 0);
                            addTextItem(textBuf, bodyText, textStyle);
                            scrollOffset = 0;
                            smoothOffset = 0;
                        }
                        break;
                    }
                    // Confirming clears all ten entries and saves. It then returns to the tables
                    // with the empty layout recomputed.
                    if(phase == 2 && isKeyDown(45))
                    {
                        for(short slot = 0; slot < 10; slot++)
                        {
                            slotCodes[slot] = 0x1a1a1a;
                            slotScores[slot] = 0;
                        }

                        if(useLevels)
                        {
                            championRows = 1;
                            padTop = (short)(2 * scaleNumerator / scaleDenominator);
                            championListY = (short)((padTop + championHeadingHeight) + 2 * scaleNumerator / scaleDenominator);
                            scoreHeadingY = (short)((championListY + championRows * championRowHeight) + 2 * scaleNumerator / scaleDenominator);
                            scoreListY = (short)((scoreHeadingY + scoreHeadingHeight) + 2 * scaleNumerator / scaleDenominator);
                            scrollRange = (short)((scoreListY + slotCount * scoreRowHeight) + 2 * scaleNumerator / scaleDenominator);
                        }
                        saveProgress();
                        phase = 1;
                    }
                    break;

                default:
                    break;
            }
        }
        // Ages the key states, so a press counts for one tick only.
        updateKeys();
    }

    public void hideNotify()
    {
        // The platform calls this when the canvas is hidden, so the game pauses then.
        pauseGame();
    }

    public void showNotify()
    {
        pendingFlags = 0x7fffffff;
    }

    public void resumeGame()
    {
        // Clears the key states so keys held during the pause do not act, then resumes the sound.
        paused = false;
        Engine.resumeSound();
        pendingFlags = 0x7fffffff;
        resetKeyTimers();
        clearActionStatus();
        updateKeys();
    }

    public void pauseGame()
    {
        // debugCode is cleared, so a debug code must be typed within one pause. On game screens
        // and open menus, sound pauses when option 1 is on and stops otherwise.
        pendingFlags = 0x7fffffff;
        paused = true;
        debugCode = 0L;
        if(screenId > 9 || Engine.menuActive && Engine.menuId != -1)
        {
            if(Engine.isOptionOn(1))
            {
                Engine.pauseSound();
            } else
            {
                Engine.stopSound();
            }
        }
    }

    public void run()
    {
        // The game loop: input, then an update unless the game is paused or a menu blocks it (menu
        // flag value 1 lets updates run under a menu), then pending engine work, a repaint served
        // at once, and a sleep so each tick lasts at least 100 ms. A tick with 30 ms of work
        // sleeps 70 ms.
        while(running)
        {
            processInput();
            if((!Engine.menuActive || Engine.menuId == -1 || (Engine.menuFlags & 1) != 0) && !paused)
            {
                updateScreen();
            }
            if(Engine.updatePending)
            {
                Engine.processPending();
            }
            try
            {
                repaint();
                serviceRepaints();
            }
            catch(Exception e) { }
            long elapsed = System.currentTimeMillis() - lastFrameTime;
            if(elapsed < 100L)
            {
                try
                {
                    Thread.sleep(100L - elapsed);
                }
                catch(Exception e) { }
            }
            lastFrameTime = System.currentTimeMillis();
        }
        // When the loop ends, new presses are turned into held ones, so they do not fire again.
        for(int i = 0; i < actionCount; i++)
        {
            int index = findActionIndex(actionTable[i][0]);
            if(actionStatus[index] == 5)
            {
                actionStatus[index] = 10;
            }
        }

    }

    public void sizeChanged(int newWidth, int newHeight)
    {
        width = newWidth;
        height = newHeight;
    }

    public void prepareScreen(int stage)
    {
        // Prepares a loading stage, numbered like the Transition kinds started in enterScreen.
        // Each stage marks the sprites it needs in spriteData, where id * 10 + 8 holds the
        // sprite's group and id * 10 + 9 its flag, and sets the Transition's next state.
        // Engine.updateSprites and releaseSprites then run with the marks in place.
        paused = false;
        if(stage == 1)
        {
            // Stage 1 also starts the engine, picks the language from the device locale in upper
            // case, loads the texts and reads the game data. initGame must run before
            // loadProgress, which fills arrays that initGame creates.
            Engine.init();
            String locale = System.getProperty("microedition.locale");
            if(locale != null)
            {
                locale = locale.toUpperCase();
            }
            Engine.setLanguage(locale);
            Engine.loadTexts();
            initGame();
        }
        switch(stage)
        {
            case 1:
                {
                    lastLoadTime = System.currentTimeMillis();
                    Engine.loadSpriteData();
                    int index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 1)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }
                    loadProgress();
                    transition.progress = 25;
                    Thread.yield();
                    break;
                }

            case 2:
                {
                    // Clears every mark, then marks group 1, group 9 and group 2 for the question
                    // screen.
                    int index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        Engine.spriteData[index * 10 + 9] = 0;
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 1)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 9)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 2)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    // With hints on, sprite 18 is marked through entry 189 for the correct-answer
                    // animation.
                    if(hintLevel != 0)
                    {
                        Engine.spriteData[189] = 1;
                    }
                    // The current question's picture is marked as well. pictureId was set by
                    // loadQuestion on screen 80.
                    Engine.spriteData[pictureId * 10 + 9] = 1;
                    transition.nextState = 20996;
                    screenTransition = 32;
                    break;
                }

            case 3:
                {
                    // Result screen: clears every mark, then marks groups 1, 3 and 9.
                    int index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        Engine.spriteData[index * 10 + 9] = 0;
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 1)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 3)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 9)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    // Sprites 11, 88 and 10 are marked by id through entries 119, 889 and 109.
                    Engine.spriteData[119] = 1;
                    Engine.spriteData[889] = 1;
                    Engine.spriteData[109] = 1;
                    transition.nextState = 25092;
                    screenTransition = 48;
                    break;
                }

            case 4:
                {
                    // Gallery: clears every mark, then marks groups 1, 9, 4 and 2.
                    int index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        Engine.spriteData[index * 10 + 9] = 0;
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 1)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 9)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 4)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 2)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    // Marks the gallery picture chosen by screen 112.
                    Engine.spriteData[pictureImage * 10 + 9] = 1;
                    transition.nextState = 29188;
                    screenTransition = 64;
                    break;
                }

            case 5:
                {
                    int index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        Engine.spriteData[index * 10 + 9] = 0;
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 1)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 9)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 4)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 2)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    // Marks the picture chosen by browsing on screen 116.
                    Engine.spriteData[pictureImage * 10 + 9] = 1;
                    transition.nextState = 29188;
                    screenTransition = 64;
                    break;
                }

            case 6:
                {
                    // Tables and name entry: clears every mark, then marks groups 1, 9 and 5 and,
                    // by id, sprites 11, 88, 17 and 10.
                    int index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        Engine.spriteData[index * 10 + 9] = 0;
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 1)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 9)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    index = Engine.spriteImages.length;
                    while(--index >= 0)
                    {
                        if(Engine.spriteData[index * 10 + 8] == 5)
                        {
                            Engine.spriteData[index * 10 + 9] = 1;
                        }
                    }

                    Engine.spriteData[119] = 1;
                    Engine.spriteData[889] = 1;
                    Engine.spriteData[179] = 1;
                    Engine.spriteData[109] = 1;
                    transition.nextState = 33540;
                    screenTransition = 80;
                    break;
                }

            case 9:
                {
                    transition.progress = 25;
                    Thread.yield();
                    // Wraps gameIndex into 0 to gameCount - 1, then points menu 11's texts at that
                    // game's ids counted from 32001; gameIndex 1 uses 32005 and 32006.
                    int menuIndex = Engine.getMenuIndex(Engine.menuId);
                    if(Engine.gameIndex > Engine.gameCount - 1)
                    {
                        Engine.gameIndex = 0;
                    }
                    if(Engine.gameIndex < 0)
                    {
                        Engine.gameIndex = Engine.gameCount - 1;
                    }
                    int textId = 32001 + Engine.gameIndex * 3;
                    Engine.menuData[11][(menuIndex << 2) + 0] = (short)(textId + 2);
                    Engine.menuData[11][(menuIndex << 2) + 3] = (short)(textId + 1);
                    try
                    {
                        // Loads /mg/game1.png for gameIndex 0. A missing image leaves gameImage
                        // null.
                        String name = (new StringBuffer()).append("game").append(String.valueOf(Engine.gameIndex + 1)).append(".png").toString();
                        Engine.gameImage = Image.createImage((new StringBuffer()).append("/mg/").append(name).toString());
                    }
                    catch(Exception e)
                    {
                        Engine.gameImage = null;
                    }
                    transition.progress = 100;
                    Thread.yield();
                    transition.nextState = 2819;
                    break;
                }

            default:
                break;
        }
        // After every stage pendingFlags is filled and the sprite marks are applied.
        pendingFlags = 0x7fffffff;
        Engine.updateSprites();
        Engine.releaseSprites();
    }

    Engine engine;
    /**
     * Cleared to end the run loop.
     */
    boolean running = true;
    /**
     * While set, processInput handles only the pause keys and updateScreen does not run.
     */
    boolean paused = false;
    long lastFrameTime;
    Thread thread = null;
    /**
     * Screen size, replaced by sizeChanged.
     */
    static int width = 0;
    static int height = 0;
    /**
     * Colours indexed by role; drawScreen and drawPanel read fixed entries.
     */
    static int palette[];
    /**
     * Fonts by index, as given in style[3].
     */
    static Font fonts[];
    /**
     * Time of the last splash load; 0 means load on the next tick.
     */
    static long lastLoadTime = 0L;
    static Image splashImage = null;
    static int splashIndex = 0;
    static boolean splashLoaded = false;
    /**
     * The loading Transition in progress, read by drawScreen case 9 and written by prepareScreen.
     */
    static Transition transition;
    /**
     * The current screen, changed through switchScreen.
     */
    int screenId = -1;
    // Each row: action id, repeat flag (15 = also fires while held), then the key slots bound to it
    static final byte actionTable[][] = {
        {15, 0, 0, 7}, {20, 0, 3, 13}, {25, 0, 1, 9}, {30, 0, 2, 11}, {35, 0, 4, 10},
        {36, 15, 1, 9}, {37, 15, 2, 11}, {38, 15, 0, 7}, {39, 15, 3, 13}, {50, 0, 17}, {45, 0, 18}, {40, 0, 17},
        {51, 15, 0, 7}, {52, 15, 3, 13}, {55, 0, 0, 7}, {56, 0, 3, 13}, {57, 0, 1, 9}, {58, 0, 2, 11},
        {65, 0, 4, 10}, {85, 0, 17}, {80, 0, 18}, {90, 0, 5},
        {99, 0, 18, 17, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 4, 15, 16}
    };
    static int actionCount = GameCanvas.actionTable.length;
    /**
     * One status per actionTable row: 5 new press, 10 held, 0 up.
     */
    static byte actionStatus[] = new byte[GameCanvas.actionCount];
    /**
     * One state per key slot: 10 up, 20 just pressed, 30 held.
     */
    static byte keyState[] = new byte[22];
    /**
     * One timer per key slot: 10 releases the key on the next updateKeys.
     */
    static byte keyTimer[] = new byte[22];
    short areaData[] = new short[100];
    short areaScroll[] = new short[30];
    short scrollEnd[] = new short[10];
    /**
     * Reused by drawText to pass a single unwrapped line.
     */
    String lineBuffer[] = new String[1];
    /**
     * Ticks of a tenth of a second: 600 is one minute.
     */
    public static short timeLimit = 600;
    public static short timeLeft = 600;
    public static short countdown = 0;
    public static short questionIndex;
    public static short correctCount;
    public static short answerSlot;
    /**
     * Bit n set means answer n is chosen.
     */
    public static short selectedMask;
    public static short questionTotal;
    public static short requiredCorrect;
    public static short levelNumber;
    /**
     * Sizes are multiplied by scaleNumerator / scaleDenominator; equal values keep sizes
     * unchanged.
     */
    public static short scaleDenominator = 2;
    public static short scaleNumerator = 2;
    public static short itemIndex;
    public static short packIndex;
    public static short pictureId;
    /**
     * Text id of the current question, set by loadQuestion.
     */
    public static int questionRef;
    public static String questionText;
    public static int answerRefs[];
    public static short answerCount;
    public static short pictureTop;
    public static short pictureHeight;
    public static short listTop;
    public static short textHeight;
    public static short padding;
    public static short answerTop;
    public static short rowHeight;
    public static short marginX;
    public static short rowGap;
    public static short answersBottom;
    public static short confirmRowHeight;
    public static short contentHeight;
    public static short headerHeight;
    public static short footerHeight;
    public static boolean hasPicture;
    public static boolean multiSelect = false;
    public static boolean scrollPending;
    /**
     * Selectable rows on screen 81: the picture, the extra text pages, the answers and the confirm
     * row.
     */
    public static short rowCount;
    public static short textPages = 0;
    public static short selectedRow;
    /**
     * The target scroll offset; smoothOffset eases toward it.
     */
    public static short scrollOffset;
    public static short smoothOffset;
    public static short scrollOffsetX;
    public static short smoothOffsetX;
    public static short pageHeight;
    public static Object questionBuf[];
    public static int questionBoxHeight;
    public static int textMaxWidth;
    public static int textX;
    public static int textY;
    public static int questionStyle[];
    public static Object answerBuf[];
    public static int answerLineHeight;
    public static int answerWidth;
    public static int answerY;
    public static int answerStyle[];
    public String answerText;
    /**
     * Ticks since the answer was given.
     */
    public static short hintTimer;
    public static boolean answering;
    public static short feedbackTimer;
    public static short gapSize;
    public static short headerY;
    public static short contentTop;
    public static short cursorY;
    public static short statsHeight;
    public static short leftMargin;
    public static short bottomY;
    public static short footerY;
    public static short boxHeight;
    public static short freeSpace;
    public static short usedSpace;
    public static short spacing;
    public static short blockCount;
    public static boolean showStats;
    public static boolean hasNext;
    public static boolean hasText;
    public static String titleText;
    public static String bodyText;
    public static boolean bodyCentered;
    public static boolean showHint;
    /**
     * The count drawn on screen 97, stepping toward correctCount.
     */
    public static short shownCorrect;
    public static short animDelay;
    public static short flashTimer;
    public static boolean newLevel;
    public static boolean autoAdvance;
    public static short statKinds[];
    public static short resultIcon;
    public static short timeDisplay;
    public static Object textBuf[];
    public static int bufY;
    public static int textWidthLimit;
    public static int boxMargin;
    public static int textStyle[];
    public static int gapStyle[];
    public static int hintItemStyle[];
    public static TextItem hintItem;
    public static boolean pictureOverflow;
    public static boolean fromHome;
    public static short pictureIndex;
    public static short pictureImage;
    public static short backgroundId;
    /**
     * 0 name entry, 1 tables, 2 clear confirmation.
     */
    public static short phase = 0;
    public static short availableHeight;
    /**
     * 0 for the tables opened from the menu, 1 for the tables after a game.
     */
    public static short subMode = 0;
    public static short yOffset;
    public static short inputHeight;
    public static short boxWidth;
    public static short boxX;
    public static short boxY;
    public static short helpHeight;
    public static short tailY;
    public static short textBlockHeight;
    public static short innerWidth;
    public static short innerX;
    public static short scoreHeadingY;
    public static short scoreHeadingHeight;
    public static short scoreListY;
    public static short scoreRowHeight;
    /**
     * slotScores and slotCodes hold slotCount ranked entries followed by championSlots name list
     * entries, which together make up the 10 entries saved.
     */
    public static short slotCount = 5;
    public static short padTop;
    public static short championHeadingHeight;
    public static short championListY;
    public static short championRowHeight;
    public static short championSlots = 5;
    public static short championRows;
    public static short scrollRange;
    public static short columnIndex;
    /**
     * The three letters being entered, each from 0 to 26.
     */
    public static short chosenChars[];
    public static int newScore;
    /**
     * Where a new score goes in the ranked list; slotCount + 1 when it does not rank.
     */
    public static int newRank;
    /**
     * 1 when the score ranks, 0 for a name-list entry.
     */
    public static int rankFound;
    public static boolean showEntryText;
    /**
     * Players in the round modes. roundResults has rows 1 to 4 for them.
     */
    public static byte playerCount;
    public static byte roundMax;
    public static byte roundIndex;
    public static short roundResults[][];
    public static byte currentRound;
    public static short bestRound;
    public static short bestScore;
    public static short bestScoreTime;
    public static short worstScore;
    public static short worstTime;
    public static short worstRound;
    public static byte passNumber;
    /**
     * 1 level game, 2 continue a level game, 3 timed, 4 rounds, 5 rounds with the worst player
     * removed each pass, 6 picture unlock notice, 7 game complete.
     */
    public static byte mode;
    /**
     * 0 never zoom, 1 zoom pictures larger than the screen, any other value always zoom.
     */
    public static byte showPictureMode = 1;
    /**
     * 0 single choice, 1 decided per item, 2 multiple choice.
     */
    public static byte answerMode = 1;
    public static int savedWidth;
    public static int savedHeight;
    public static int dialogWidth;
    public static int dialogHeight;
    /**
     * answeredBits and the saved record both assume packCount * maxItemsPerPack items.
     */
    public static byte packCount = 3;
    public static byte maxItemsPerPack = 100;
    public static short hudTop = 2;
    /**
     * Per pack and item: question ref, picture ref, answer refs and the correct mask.
     */
    public static short packData[][][];
    public static byte packItemCount[];
    /**
     * One bit per item, five items per byte.
     */
    public static byte answeredBits[];
    /**
     * Gallery ids from the config, in file order.
     */
    public static short configGalleryIds[];
    public static short galleryIds[];
    /**
     * Number of gallery pictures, counted by collectGalleryIds.
     */
    public static short galleryCount;
    /**
     * Pictures below this index are unlocked.
     */
    public static short unlockedCount = 0;
    /**
     * Level count from the config; 0 turns the level game off.
     */
    public static short maxLevel = 15;
    /**
     * Bit 30 is set and cleared around drawing the pause screen; showNotify, resumeGame and
     * pauseGame set every lower bit as well.
     */
    public static int pendingFlags = 0;
    public static byte screenTransition = 0;
    /**
     * The digits typed while paused, four bits each.
     */
    public static long debugCode = 0L;
    public static boolean questionDone;
    public static boolean roundActive;
    public static boolean waitingConfirm;
    public static short lastLevel;
    /**
     * Ten names, each three letters packed one byte apiece.
     */
    public static int slotCodes[];
    /**
     * Ten scores: correct answers << 16 plus seconds. 1 marks a used name-list entry and 0 an
     * empty one.
     */
    public static int slotScores[];
    public static short timedTimeLimit;
    public static short timedTotal;
    public static short roundTimeLimit;
    public static short roundTotal;
    public static short levelTable[][];
    public static boolean hasCheckA;
    public static boolean useSlots;
    public static boolean useLevels;
    public static boolean useRanking;
    public static boolean hasRewards;
    public static boolean useHintIcon;
    public static boolean bonusEnabled;
    /**
     * 0 gives no hints: feedback shows only the choice and moves on after 9 ticks. 2 also shows
     * missed correct answers.
     */
    public static short hintLevel;
    /**
     * How many remark texts, from id 14 on, screen 96 chooses between.
     */
    public static short remarkCount;
    /**
     * Sends the next back from the tables or gallery to the main menu.
     */
    public static boolean returnToMenu = false;
    public static boolean cheatUnlockAll;
    public static boolean cheatPack;
    public static boolean cheatSkip;
    public static boolean cheatBack;
    public static boolean debugInfo;
    /**
     * Ticks of white flashing after a debug code.
     */
    public static short cheatFlashTimer;
    /**
     * The 1-based pack and item the debug walk shows next.
     */
    public static short cheatPackNo;
    public static short cheatQuestionNo;

}
