/*
 * Runs a jump game on a fixed 176×208 canvas as a single screen state machine, driven by a thread
 * that repaints in a loop. Each paint applies any pending switch from nextScreen to currentScreen,
 * advances the active screen's logic, and redraws only when needsRedraw is set. Key handlers only
 * set flags and pick the next screen; the play logic is a timed stage sequence (run, accelerate,
 * fly, land) whose per-stage times feed the distance, speed, height and frame formulas. Three
 * attempts are scored from the distance past the line at 720 px. Settings and an eleven-entry
 * score table are persisted in record stores, and a score URL can be built from them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Pending screen id, consumed by paint on the next frame; -1 means no switch is pending. It
     * starts at 8 so the first paint enters the first logo screen.
     */
    public int nextScreen = 8;
    /**
     * Screen being run and drawn. -1 before the first switch; paint exits the application when it
     * becomes -3.
     */
    public int currentScreen = -1;
    /**
     * Set by paint on each screen switch and by resetStage. Used for the 300 ms input guard on the
     * play screen, the logo timings and the 20 s results timeout.
     */
    public static long screenStartTime;

    // three entries per action: primary key code and two alternatives
    public static final int[] keyBindings = {2, KEY_NUM4, 0, 5, KEY_NUM6, 0, 1, KEY_NUM2, 0, 6, KEY_NUM8, 0, 20, KEY_NUM5, 0, 21, 0, 0, 22, 0, 0};
    /**
     * Parallel tables: menuLabels[i] is the string id drawn for entry i, and menuScreens[i] is the
     * screen a selection of entry i moves to.
     */
    public static short[] menuLabels = GameData.menuLabels;
    public static short[] menuScreens = GameData.menuScreens;

    /**
     * Whole-screen clip, passed to the drawing helpers by nearly every draw call.
     */
    public static final int[] clipRect = {0, 0, 176, 208};

    /**
     * Set by pauseGame and resumeGame. While set, updateScene is skipped, keys other than the
     * resume keys are ignored, and elapsedTime stops counting running time.
     */
    public boolean paused = false;
    /**
     * True between pauseTimer and resumeTimer. advanceStage sets it only briefly, while it moves
     * the stage; pauseGame leaves it set on the play screen until resumeGame.
     */
    public boolean timerPaused = false;

    public final int maxStages = 5;
    public int phase = 0; // attempt number, 0..2
    /**
     * Per-attempt result: -1 means not scored yet, -2 means the attempt was void, and any other
     * value is in hundredths of a unit (1234 is shown as 12.34).
     */
    public final int[] attemptScores = new int[3];
    public int[] phaseStarts = new int[3];
    public int[] phaseStats = new int[3]; // 0 = distance, 1 = vertical offset, 2 = animation frame

    /**
     * Cumulative milliseconds up to the end of each stage. advanceStage copies each value into the
     * next slot, so later slots include earlier stages.
     */
    public long[] stageElapsed = new long[5];
    /**
     * Time at which the current stage's timer last resumed. pauseTimer adds the interval since
     * this stamp into stageElapsed.
     */
    public long[] stageStamps = new long[5];
    public int stage = 0;
    /**
     * Distance and speed captured by advanceStage at the moment each stage is left. Flight (stage
     * 3) starts from stageDistances[2] at stageSpeeds[2].
     */
    public int[] stageDistances = new int[5];
    public int[] stageSpeeds = new int[5];

    public static final Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font scoreFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font levelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font optionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font keypadFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font creditFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int tileHeight = GameUtil.loadImage(3).getHeight();
    /**
     * Ground line used for the track props and for the runner. For example, a tile height of 16
     * gives 168 - 8 - 1 = 159.
     */
    public static final int groundY = 168 - tileHeight / 2 - 1;
    public static final int pillarWidth = GameUtil.loadImage(15).getWidth();
    public static final int pillarHeight = GameUtil.loadImage(15).getHeight();
    public static final int pillarOffsetX = pillarWidth - pillarHeight / 2;
    public final int pitStartWidth = GameUtil.loadImage(9).getWidth();
    public final int pitEndWidth = GameUtil.loadImage(11).getWidth();
    public static final int pitTileHeight = GameUtil.loadImage(10).getHeight();
    /**
     * Vertical position of the landing fill tiles: half a fill tile below groundY.
     */
    public static final int pitTileY = groundY + pitTileHeight / 2;
    /**
     * First usable y below the title, which is drawn at y 3 in titleFont, plus 3 px of spacing.
     */
    public static final int topMargin = 3 + titleFont.getHeight() + 3;
    /**
     * Last usable y above the footer labels, which are drawn at y 207 in smallBoldFont.
     */
    public static final int bottomY = 208 - smallBoldFont.getHeight() - 1;
    /**
     * Each prev* field keeps the value from before the last key, so handlers can tell whether the
     * selection moved and a redraw is needed.
     */
    public static int prevMenuIndex = 1;
    public static int menuIndex = 1;
    public static int prevOptionIndex = 0;
    public static int optionIndex = 0;
    public static int prevCharCol = 0;
    public static int prevCharRow = 0;
    public static int charCol = 0;
    public static int charRow = 0;
    /**
     * Time the music was last toggled. Starting at Long.MIN_VALUE makes currentTimeMillis() -
     * soundIconTime overflow to a negative value, so paint shows no sound icon until the first
     * toggle.
     */
    public static long soundIconTime = Long.MIN_VALUE;
    /**
     * Starts at 0 each time screen 9 is entered. While it is 0 the results screen shows its
     * cycling strings; a nonzero value enables the extra keys, and -1 also draws the laid-out
     * text.
     */
    public static int outcome = 0;

    /**
     * Eleven-entry score table. Index 0 is the player's own rank, name and best total; indices 1
     * to 10 are the listed entries. A rank below 0 is shown as "-".
     */
    public final int[] scoreRanks = new int[11];
    public final String[] scoreNames = new String[11];
    public final int[] scoreTotals = new int[11];

    /**
     * When true, buildScoreUrl adds the name parameter. It is persisted by saveSettings and read
     * back by loadSettings.
     */
    public boolean nameEnabled = false;

    public int currentScore = 0;
    public boolean stageDone = false;
    public boolean scoresSaved = true;

    /**
     * Static fields are initialized in text order, so the constructor may rely only on statics
     * declared above this line; statics below it, such as unitSuffix, animFrame or firstRun, still
     * hold their default values while the constructor runs.
     */
    public static final GameCanvas instance = new GameCanvas();

    public boolean initialized = false;
    public static final String unitSuffix = GameUtil.getString(24);

    public boolean needsRedraw = true;
    public boolean upHeld = false;
    public boolean downHeld = false;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    /**
     * Last time the name-entry cursor moved. Starting at Long.MIN_VALUE makes the subtraction in
     * repeatHeldKeys overflow negative, so auto-repeat begins only after the first cursor move.
     */
    public long lastInputTime = Long.MIN_VALUE;

    public short[] aboutText;
    public boolean hardMode = false;
    /**
     * Scroll position of the ten-row score list, kept within 0..5 so that rows i + listOffset for
     * i 1..5 stay within indices 1..10.
     */
    public static int listOffset = 0;
    /**
     * Running-animation counter advanced once per computeFrame call in stages 1 and 2; resetStage
     * sets it back to 1.
     */
    public static int animFrame = 1;
    public static boolean firstRun = true; // true until the main menu has been drawn once

    public Image logoImage;
    public Image logo2Image;
    public String confirmedName;

    public boolean resultShown = false;
    public int tempCounter = 0;
    public int tempIndex = 0;
    public int tempFlag = 0;
    public int[] historyBuffer;
    public int bufferIndex = 0;
    /**
     * Layouts for results strings 32 and 35, one per mode. Elements 7 and 8 are used as the scroll
     * offset and its upper limit by updateSlider.
     */
    public short[] sliderData;
    public short[] sliderDataHard;
    /**
     * 0 or 1, flipping every 100 ms while not paused; it bobs the menu arrows by one pixel.
     */
    public static int blinkPhase = 0;

    /**
     * Matches an action against all three of its key slots.
     */
    public static final boolean isKeyInSet(int keyCode, int action)
    {
        return matchesKey(keyCode, action, true);
    }

    /**
     * Tests keyCode against the slots of action i in keyBindings. For example, action 2 checks
     * indices 6, 7 and 8, that is 1, KEY_NUM2 and 0.
     */
    public static final boolean matchesKey(int keyCode, int i, boolean withAlternatives)
    {
        // Each action has three slots. Without alternatives, only the primary code is matched.
        i *= 3;

        if (keyBindings[i] == keyCode) return true;

        if (withAlternatives) {
            if (keyBindings[i + 1] == keyCode) return true;
            if (keyBindings[i + 2] == keyCode) return true;
        }

        return false;
    }

    /**
     * Builds both results layouts with their height rounded down to a multiple of 140, the step
     * updateSlider scrolls by. For example, a span of 300 px gives 2·140 = 280. It then starts the
     * repaint thread.
     */
    private GameCanvas()
    {
        historyBuffer = new int[200];
        sliderData = GameUtil.layoutText(GameUtil.getString(32), bodyFont, GameUtil.makeRect(12, topMargin, 164, topMargin + (bottomY - topMargin) / 140 * 140));
        sliderDataHard = GameUtil.layoutText(GameUtil.getString(35), bodyFont, GameUtil.makeRect(12, topMargin, 164, topMargin + (bottomY - topMargin) / 140 * 140));
        // The loop thread starts here, so paint may run before the static fields declared after
        // instance are set.
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
     * Resumes by itself only when GameUtil.fetching is set; otherwise the pause overlay stays
     * until the player presses a resume key.
     */
    public void showNotify()
    {
        if (GameUtil.fetching) instance.resumeGame();
    }

    /**
     * The canvas leaving the screen always pauses the game.
     */
    public void hideNotify()
    {
        pauseGame();
    }

    /**
     * Runs only once per pause: music stops and, on the play screen, the stage timer is frozen at
     * the current time so that elapsedTime stops advancing.
     */
    public final void pauseGame()
    {
        if (!paused) {
            needsRedraw = true;
            if (MusicPlayer.enabled) MusicPlayer.stopPlaying();

            paused = true;

            // Only the play screen has a running stage timer to freeze.
            if (currentScreen == 2) pauseTimer(GameUtil.now());
        }
    }

    /**
     * Undoes pauseGame. Restamping the stage timer makes the paused interval drop out of
     * elapsedTime.
     */
    public final void resumeGame()
    {
        if (paused) {
            needsRedraw = true;
            paused = false;

            if (currentScreen == 2) resumeTimer(GameUtil.now());
        }
    }

    /**
     * Moves the current attempt from one stage to the next at the given time. It freezes the
     * timer, records the distance and speed being left, increments stage, carries the cumulative
     * time forward and restarts the timer. From stage 4 it instead begins the next attempt.
     */
    public final void advanceStage(long time)
    {
        // The frame index is cleared on each transition except when leaving stage 1, so the stage
        // 2 animation keeps the running phase.
        if (stage != 1) phaseStats[2] = 0;

        if (stage < 4) {
            // Pausing first folds the time since the stamp into stageElapsed[stage], so the value
            // copied forward below is complete.
            pauseTimer(time);

            // Stage 0 accumulates no time, so its slots are zeroed to serve as the base of the
            // cumulative chain.
            if (stage == 0) {
                stageElapsed[stage] = 0L;
                stageStamps[stage] = 0L;
            }

            stageDistances[stage] = computeDistance(time);
            stageSpeeds[stage] = computeSpeed(time);
            ++stage;
            // Copying forward makes stageElapsed cumulative; the new stage then adds its own
            // running time to this total.
            stageElapsed[stage] = stageElapsed[stage - 1];

            switch (stage) {
                case 4:
                    // Score is 100 × (distance − 720) / 30, clamped at 0, so 30 px past the line
                    // is one unit. For example, a distance of 1020 gives 100·300/30 = 1000, shown
                    // as 10.00. A void attempt already holds -2 and is left as it is.
                    if (attemptScores[phase] == -1) attemptScores[phase] = 100 * Math.max(0, phaseStats[0] - 720) / 30;

                    if (phase == 2) {
                        currentScore = 0;

                        // After the third attempt, the best of the three attempts becomes
                        // currentScore.
                        for (int i1 = 0; i1 < 3; ++i1) currentScore = Math.max(currentScore, attemptScores[i1]);

                        // A new personal best replaces the own total and sets its rank to -1,
                        // which is shown as "-".
                        if (currentScore > scoreTotals[0]) {
                            scoreRanks[0] = -1;
                            scoreTotals[0] = (short) currentScore;
                        }
                    }

                    stageDone = false;

                    break;
                default:
                    break;
            }

            resumeTimer(time);
        } else if (phase < 3) {
            ++phase;
            resetStage();
        }
    }

    /**
     * While paused only the resume keys work. Otherwise the key updates the direction holds and is
     * passed to the current screen's handler.
     */
    public void keyPressed(int keyCode)
    {
        if (paused) {
            if (isKeyInSet(keyCode, 5) || isKeyInSet(keyCode, 4)) resumeGame();

            return;
        }

        // The star key toggles music on every screen while not paused.
        if (keyCode == KEY_STAR) {
            MusicPlayer.setEnabled(!MusicPlayer.enabled);
            soundIconTime = System.currentTimeMillis();
        }

        // Pressing one direction clears its opposite, so at most one of each pair is held at a
        // time.
        if (isKeyInSet(keyCode, 2)) {
            upHeld = true;
            downHeld = false;
        } else if (isKeyInSet(keyCode, 3)) {
            downHeld = true;
            upHeld = false;
        } else if (isKeyInSet(keyCode, 0)) {
            leftHeld = true;
            rightHeld = false;
        } else if (isKeyInSet(keyCode, 1)) {
            rightHeld = true;
            leftHeld = false;
        }

        if (currentScreen == 0) {
            handleMenuKey(keyCode);
        } else if (currentScreen == 2) {
            handlePlayKey(keyCode);
        } else if (currentScreen == 9) {
            handleResultKey(keyCode);
        } else if (currentScreen == 4) {
            handleHighScoresKey(keyCode);
        } else if (currentScreen == 5) {
            handleOptionsKey(keyCode);
        } else if (currentScreen == 6) {
            handleGenericKey(keyCode);
        } else if (currentScreen == 7) {
            handleIdleKey(keyCode);
        } else if (currentScreen == 10) {
            handleNameKey(keyCode);
        }
    }

    /**
     * Moves the highlighted entry with wraparound: up from 0 goes to the last entry. Selection
     * queues that entry's screen through menuScreens.
     */
    public void handleMenuKey(int keyCode)
    {
        if (isKeyInSet(keyCode, 2)) {
            prevMenuIndex = menuIndex;
            if (menuIndex > 0) --menuIndex;
            else menuIndex = menuLabels.length - 1;
        } else if (isKeyInSet(keyCode, 3)) {
            prevMenuIndex = menuIndex;
            if (menuIndex < menuLabels.length - 1) ++menuIndex;
            else menuIndex = 0;
        } else if (isKeyInSet(keyCode, 4) | isKeyInSet(keyCode, 5)) {
            nextScreen = menuScreens[menuIndex];
            MusicPlayer.fireTrack.play();
        }

        if(prevMenuIndex != menuIndex) needsRedraw = true;
    }

    /**
     * Action 6 leaves the play screen. After the last attempt has landed it saves the table and
     * goes to screen 9 in hard mode or to screen 4 otherwise. Other keys advance the stage.
     */
    public void handlePlayKey(int keyCode)
    {
        if (isKeyInSet(keyCode, 6)) {
            if (stage == 4 && phase == 2) {
                saveHighScores();

                if (hardMode) nextScreen = 9;
                else nextScreen = 4;
            } else nextScreen = 0;
        }

        // Keys other than exit are ignored for the first 300 ms after the screen or attempt
        // starts.
        if (GameUtil.now() - screenStartTime <= 300L) return;

        // Stage 3 (flight) cannot be advanced by a key; updatePlay ends it when the flight time
        // runs out.
        if ((isKeyInSet(keyCode, 4) || isKeyInSet(keyCode, 5)) && stage != 3) {
            if (stage == 4) {
                if (phase >= 2) return;

                long now = GameUtil.now();

                // After landing, a key starts the next attempt only once 500 ms have passed, and
                // never after the third attempt.
                if (elapsedTime(4, now) - elapsedTime(3, now) < 500L) return;
            }

            advanceStage(GameUtil.now());
        }
    }

    /**
     * Action 5 re-enters screen 9 once an outcome exists, which runs enterHighScores again. Action
     * 6 is accepted after an outcome or after 20 s.
     */
    public void handleResultKey(int keyCode)
    {
        if (outcome != 0 && isKeyInSet(keyCode, 5)) nextScreen = 9;

        if ((outcome != 0 || GameUtil.now() - screenStartTime > 20000L) && isKeyInSet(keyCode, 6)) {
            if (hardMode) nextScreen = 0;
            else nextScreen = 4;
        }
    }

    /**
     * Up or left scrolls the score list back, and down or right scrolls it forward, within 0..5.
     */
    public void handleHighScoresKey(int keyCode)
    {
        if (isKeyInSet(keyCode, 6)) nextScreen = 0;

        if (isKeyInSet(keyCode, 5)) nextScreen = 9;

        if (isKeyInSet(keyCode, 2) | isKeyInSet(keyCode, 0)) {
            if (listOffset > 0) --listOffset;
            needsRedraw = true;
        }

        if (isKeyInSet(keyCode, 3) | isKeyInSet(keyCode, 1)) {
            if (listOffset < 5) ++listOffset;
            needsRedraw = true;
        }
    }

    /**
     * Edits the name in scoreNames[0] on a 7×5 character grid built from string 46. Action 6 saves
     * only when the name differs from the one held on entry to the screen, then returns to the
     * options screen.
     */
    public void handleNameKey(int keyCode)
    {
        if (isKeyInSet(keyCode, 6)) {
            if (!scoreNames[0].equals(confirmedName)) {
                nameEnabled = true;
                saveHighScores();
            }

            nextScreen = 5;
            MusicPlayer.fireTrack.play();
        }

        if (isKeyInSet(keyCode, 0)) {
            prevCharCol = charCol;
            if (charCol > 0) --charCol;
            else charCol = 6;
        } else if (isKeyInSet(keyCode, 1)) {
            prevCharCol = charCol;
            if (charCol < 6) ++charCol;
            else charCol = 0;
        } else if (isKeyInSet(keyCode, 2)) {
            prevCharRow = charRow;
            if (charRow > 0) --charRow;
            else charRow = 4;
        } else if (isKeyInSet(keyCode, 3)) {
            prevCharRow = charRow;
            if (charRow < 4) ++charRow;
            else charRow = 0;
        } else if (isKeyInSet(keyCode, 4) | isKeyInSet(keyCode, 5)) {
            String charset = GameUtil.getString(46);
            // Cell index is row-major, so col 6 on row 4 gives 6 + 28 = 34, the last cell, which
            // deletes instead of appending.
            int ci = charCol + charRow * 7;

            // Deleting from an empty name does nothing, and appending stops at 6 characters.
            if (ci == 34) {
                if (scoreNames[0].length() > 0) {
                    needsRedraw = true;
                    scoreNames[0] = scoreNames[0].substring(0, scoreNames[0].length() - 1);
                }
            } else if (scoreNames[0].length() < 6) {
                needsRedraw = true;
                scoreNames[0] = new StringBuffer().append(scoreNames[0]).append(charset.charAt(ci)).toString();
            }
        }

        if (keyCode == -8) {
            // the clear key removes the last character
            if (scoreNames[0].length() > 0) {
                needsRedraw = true;

                scoreNames[0] = scoreNames[0].substring(0, scoreNames[0].length() - 1);
            }
        }

        // A cursor move both repaints and restarts the 200 ms auto-repeat delay used by
        // repeatHeldKeys.
        if(charCol != prevCharCol || charRow != prevCharRow) {
            needsRedraw = true;
            lastInputTime = System.currentTimeMillis();
        }
    }

    /**
     * Two options, with up and down wrapping between them. Option 0 toggles music; option 1 opens
     * name entry (screen 10).
     */
    public void handleOptionsKey(int keyCode)
    {
        if (isKeyInSet(keyCode, 6)) nextScreen = 0;

        if (isKeyInSet(keyCode, 2)) {
            prevOptionIndex = optionIndex;
            if (optionIndex > 0) --optionIndex;
            else optionIndex = 1;
        } else if (isKeyInSet(keyCode, 3)) {
            prevOptionIndex = optionIndex;
            if (optionIndex < 1) ++optionIndex;
            else optionIndex = 0;
        } else if (isKeyInSet(keyCode, 4) | isKeyInSet(keyCode, 5) | isKeyInSet(keyCode, 0) | isKeyInSet(keyCode, 1)) {
            // Fire, action 5, left and right all activate the highlighted option.
            if (optionIndex == 0) {
                MusicPlayer.setEnabled(!MusicPlayer.enabled);
                MusicPlayer.fireTrack.play();
                needsRedraw = true;
            } else nextScreen = 10;
        }

        if(prevOptionIndex != optionIndex) needsRedraw = true;
    }

    public void handleGenericKey(int keyCode)
    {
        if (isKeyInSet(keyCode, 6)) nextScreen = 0;
    }

    public void handleIdleKey(int keyCode)
    {
        if (isKeyInSet(keyCode, 6)) nextScreen = 0;
    }

    /**
     * Releasing a key clears only the first matching hold; releasing an unbound key changes
     * nothing.
     */
    public void keyReleased(int keyCode)
    {
        if (isKeyInSet(keyCode, 2)) {
            upHeld = false;
        } else if (isKeyInSet(keyCode, 3)) {
            downHeld = false;
        } else if (isKeyInSet(keyCode, 0)) {
            leftHeld = false;
        } else if (isKeyInSet(keyCode, 1)) {
            rightHeld = false;
        }
    }

    /**
     * Dispatches drawing by currentScreen. The two logo screens load their images on first use and
     * keep them until a later screen releases them.
     */
    public final void drawScene(Graphics g, long now)
    {
        if (currentScreen == 0) {
            drawMainMenu(g, now);
        } else if (currentScreen == 2) {
            drawPlayfield(g, now);
        } else if (currentScreen == 9) {
            drawResults(g, now);
        } else if (currentScreen == 4) {
            drawHighScores(g, now);
        } else if (currentScreen == 5) {
            drawOptions(g, now);
        } else if (currentScreen == 6) {
            drawAbout(g, now);
        } else if (currentScreen == 7) {
            drawHelp(g, now);
        } else if (currentScreen == 10) {
            drawNameEntry(g, now);
        } else if (currentScreen == 8) {
            // If an image cannot be loaded, the IOException is dropped and nothing is drawn for
            // this frame.
            try {
                if (logo2Image == null) {
                    logo2Image  = Image.createImage("/logo2.png");
                }

                if (logoImage == null) {
                    logoImage = Image.createImage("/logo.png");
                }

                GameUtil.setClip(g, clipRect);
                g.drawImage(logoImage, 0, 0, 0);
            } catch (IOException e) { }
        } else if (currentScreen == 11) {
            try {
                if (logo2Image == null) {
                    logo2Image  = Image.createImage("/logo2.png");
                }

                GameUtil.setClip(g, clipRect);
                g.drawImage(logo2Image, 0, 0, 0);
            } catch (IOException e) { }
        }
    }

    /**
     * Tiles image 23 over the whole 176×208 area; callers set the clip first, so only the clipped
     * region is repainted.
     */
    public final void drawBackground(Graphics g)
    {
        Image bg = GameUtil.loadImage(23);

        for (int y = 0; y < 208; y += bg.getHeight()) {
            for (int x = 0; x < 176; x += bg.getWidth()) {
                g.drawImage(bg, x, y, 0);
            }
        }
    }

    /**
     * Runs once per loop iteration: it applies a pending screen switch, steps the current screen
     * unless paused, redraws when flagged, then draws the pause overlay and the sound icon on top.
     */
    public final void paint(Graphics g)
    {
        long now = GameUtil.now();

        // One-time setup runs on the second paint: the first paint finds nextScreen = 8 pending
        // and enters the logo screen, which clears it to -1.
        if (!initialized && nextScreen == -1) {
            initialized = true;
            loadSettings();
            loadHighScores();
            // The %s marker in string 31 is replaced with the name of keyBindings[13], the first
            // alternative key of action 4, before the about text is laid out.
            GameData.strings[31] = GameUtil.replaceAll(GameData.strings[31], "%s", getKeyName(keyBindings[13]));
            aboutText = GameUtil.layoutText(GameUtil.getString(31), bodyFont, GameUtil.makeRect(22, topMargin + 10, 154, topMargin + 10 + creditFont.getHeight() * 7));
            // Drawing each of the 25 images once onto a 1×1 offscreen image loads them all before
            // play.
            Graphics offscreen = Image.createImage(1, 1).getGraphics();

            // touch every image once so they are loaded up front
            for (int i = 0; i < 25; ++i) offscreen.drawImage(GameUtil.loadImage(i), 0, 0, 0);

            restartGame();
        }

        // Entering a screen always forces a redraw and restamps screenStartTime before enterScene
        // runs its setup.
        if (nextScreen != -1) {
            needsRedraw = true;
            currentScreen = nextScreen;
            screenStartTime = now;
            enterScene(now, g);
            nextScreen = -1;
        }

        if (currentScreen == -3) {
            GameMidlet.app.destroyApp(false);

            return;
        }

        if (!paused) updateScene(now);

        if (needsRedraw) {
            drawScene(g, now);
            needsRedraw = false;
        }

        // The overlay is redrawn on every paint while it applies, but not while GameUtil.fetching
        // is set.
        if ((paused || timerPaused && currentScreen == 2) && !GameUtil.fetching) {
            GameUtil.setClip(g, clipRect);
            drawBackground(g);
            GameUtil.setClip(g, clipRect);

            int textW = largeBoldFont.stringWidth(GameUtil.getString(0)) + 10;
            int textH = largeBoldFont.getHeight();

            g.setColor(0);
            // Black box around the pause text, 10 px wider than the string and centred on (88,
            // 104), with a baseline correction.
            g.fillRect(88 - textW / 2, 104 - textH / 2 - 5 - (textH - largeBoldFont.getBaselinePosition()) / 2, textW, textH + 10);

            GameUtil.drawStringById(g, 0, 88, 104, 3, clipRect, largeBoldFont, 0xffff00, 0);

            GameUtil.drawStringById(g, 13, 2, 207, 32, clipRect, smallBoldFont, 0xffffff, 0);
        }

        // Sound icon shows for 500 ms after a toggle. needsRedraw is kept set so the scene is
        // repainted over the icon once the window ends.
        long soundAge = System.currentTimeMillis() - soundIconTime;

        if (soundAge > 0L && soundAge < 500L) {
            if (MusicPlayer.enabled) GameUtil.drawFrame(g, 49, 173, 3, 8, clipRect);
            else GameUtil.drawFrame(g, 50, 173, 3, 8, clipRect);

            needsRedraw = true;
        }
    }

    /**
     * Per-frame logic for the current screen. Screen 1 only switches to hard mode and then to the
     * play screen; the logo screens advance on timers (8 to 11 after 1 s, 11 to 0 after 3 s).
     */
    public final void updateScene(long now)
    {
        // The menu is redrawn every frame so its arrows can blink.
        if (currentScreen == 0) needsRedraw = true;

        if (currentScreen == 0) {
            markDirty(now);
        } else if (currentScreen == 2) {
            updatePlay(now);
        } else if (currentScreen == 1) {
            hardMode = true;
            nextScreen = 2;
        } else if (currentScreen == 4) {
            updateIdle(now);
        } else if (currentScreen == 9) {
            updateSlider(now);
        } else if (currentScreen == 5) {
            updateBlank(now);
        } else if (currentScreen == 6) {
            updateAbout(now);
        } else if (currentScreen == 7) {
            updateNoop(now);
        } else if (currentScreen == 8) {
            if (now - screenStartTime >= 1000L) nextScreen = 11;
        } else if (currentScreen == 11) {
            if (now - screenStartTime >= 3000L) {
                nextScreen = 0;
                logoImage = null;
                System.gc();
            }
        } else if (currentScreen == 10) {
            repeatHeldKeys(now);
        }
    }

    /**
     * Re-sends the primary code of each held direction to handleNameKey once more than 200 ms have
     * passed since the last cursor move, giving auto-repeat.
     */
    public final void repeatHeldKeys(long now)
    {
        if (System.currentTimeMillis() - lastInputTime > 200L) {
            if (leftHeld) handleNameKey(keyBindings[0]);
            if (rightHeld) handleNameKey(keyBindings[3]);
            if (upHeld) handleNameKey(keyBindings[6]);
            if (downHeld) handleNameKey(keyBindings[9]);
        }
    }

    public final void enterScene(long now, Graphics g)
    {
        // Clears the holds so a key held across the switch does not scroll or move the new screen.
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        if (currentScreen == 11) {
            logoImage = null;
            System.gc();
        } else if (currentScreen == 0) {
            enterTitleScene(now, g);
        } else if (currentScreen == 2) {
            resetPlayScene(now, g);
        } else if (currentScreen == 9) {
            enterHighScores(now, g);
        } else if (currentScreen == 4) {
            enterBlankScene(now, g);
        } else if (currentScreen == 10) {
            // Remembers the name on entry so handleNameKey saves only when it has changed.
            confirmedName = scoreNames[0];
        }
    }

    /**
     * Frees both logo images, leaves hard mode and, after the first menu draw, replays the intro
     * track (drawMainMenu plays it on the first draw).
     */
    public final void enterTitleScene(long now, Graphics g)
    {
        logo2Image = null;
        logoImage = null;

        System.gc();

        hardMode = false;

        if (!firstRun) MusicPlayer.introTrack.play();
    }

    public final void resetPlayScene(long now, Graphics g)
    {
        restartGame();
    }

    /**
     * Runs when screen 9 is entered: it clears outcome and starts the application's worker.
     */
    public final void enterHighScores(long now, Graphics g)
    {
        outcome = 0;
        GameMidlet.app.startWorker();
    }

    public final void enterBlankScene(long now, Graphics g) {}

    public final void markDirty(long now)
    {
        needsRedraw = true;
    }

    /**
     * Steps the current attempt each frame: it refreshes distance, height and frame, ends the
     * flight when its time runs out and picks the landing track. Crossing 720 px while running
     * (stages 1 and 2) voids the attempt.
     */
    public final void updatePlay(long now)
    {
        needsRedraw = true;
        // While the timer is frozen the stats keep their last values.
        if (timerPaused) return;

        phaseStats[0] = computeDistance(now);
        phaseStats[1] = computeHeight(now);
        phaseStats[2] = computeFrame(now);

        // The early return covers every case except stages 1 and 2 past 720 px. In that case the
        // attempt is set to -2 and advanced through to stage 4 within this frame.
        if (stage != 1 && stage != 2 || phaseStats[0] <= 720) {
            if (stage == 3) {
                long timeDelta = elapsedTime(3, now) - elapsedTime(2, now);

                // Flight ends when its time reaches lift·1000/294 ms, the point where
                // computeHeight returns to 0. For example, speed 330 gives lift 247 and 840 ms.
                if (timeDelta > 0L && timeDelta >= stageSpeeds[2] * 3 / 4 * 1000 / 294) advanceStage(now);
            }

            // stageDone makes this block run once per landing, 500 ms after it.
            if (stage == 4 && !stageDone && elapsedTime(4, now) - elapsedTime(3, now) > 500L) {
                stageDone = true;

                // Victory needs the attempt to be at least the stored best and at least 2; a void
                // attempt (-2) always takes the defeat track.
                if (attemptScores[phase] >= scoreTotals[0] && attemptScores[phase] >= 2) {
                    MusicPlayer.victoryTrack.play();
                    resultShown = true;
                } else {
                    MusicPlayer.defeatTrack.play();
                    resultShown = true;
                }
            }

            return;
        }

        // overstepped the line: the attempt is void
        attemptScores[phase] = -2;

        while (stage < 4) advanceStage(now);
    }

    /**
     * Scrolls the results layout for the current mode by one 140 px page per press, clamping the
     * offset to 0 and to element 8.
     */
    public final void updateSlider(long now)
    {
        if (hardMode) {
            // Short casts are safe here because the result is clamped between 0 and element 8,
            // which is itself a short.
            if (upHeld && sliderDataHard[7] > 0) sliderDataHard[7] = (short) Math.max(0, sliderDataHard[7] - 140);
            if (downHeld && sliderDataHard[7] < sliderDataHard[8] + 140) sliderDataHard[7] = (short) Math.min(sliderDataHard[8], sliderDataHard[7] + 140);
        } else {
            if (upHeld && sliderData[7] > 0) sliderData[7] = (short) Math.max(0, sliderData[7] - 140);
            if (downHeld && sliderData[7] < sliderData[8] + 140) sliderData[7] = (short) Math.min(sliderData[8], sliderData[7] + 140);
        }

        // One page a press: the holds are used once.
        upHeld = false;
        downHeld = false;
        needsRedraw = true;
    }

    public final void updateIdle(long now) {}

    public final void updateBlank(long now) {}

    /**
     * Same one-page-per-press scrolling as updateSlider, applied to the about layout.
     */
    public final void updateAbout(long now)
    {
        if (upHeld && aboutText[7] > 0) aboutText[7] = (short) Math.max(0, aboutText[7] - 140);
        if (downHeld && aboutText[7] < aboutText[8] + 140) aboutText[7] = (short) Math.min(aboutText[8], aboutText[7] + 140);

        upHeld = false;
        downHeld = false;
        needsRedraw = true;
    }

    public final void updateNoop(long now) {}

    /**
     * Draws screen 9. Before an outcome arrives it cycles strings 36 to 39 and shows the hard-mode
     * score; after it, the footer keys appear and an outcome of -1 shows the laid-out text for the
     * current mode.
     */
    public final void drawResults(Graphics g, long now)
    {
        GameUtil.drawSprite(g, 21, 0, 0, 0, clipRect);
        GameUtil.setClip(g, new int[]{5, topMargin, 171, bottomY});
        drawBackground(g);
        GameUtil.drawStringById(g, 7, 88, 3, 1, clipRect, titleFont, 0xffffd0, 0);

        // The right footer label appears on the same condition under which handleResultKey accepts
        // action 6.
        if (outcome != 0 || now - screenStartTime > 20000L) GameUtil.drawStringById(g, 34, 173, 207, 40, clipRect, smallBoldFont, 0xffffff, 0);

        if (outcome != 0) {
            GameUtil.drawStringById(g, 33, 2, 207, 36, clipRect, smallBoldFont, 0xffffff, 0);

            if (outcome == -1) {
                short[] sliderArr;
                int textId;

                if (hardMode) {
                    textId = 35;
                    sliderArr = sliderDataHard;
                } else {
                    textId = 32;
                    sliderArr = sliderData;
                }

                GameUtil.drawLayout(g, (sliderArr[5] - sliderArr[3] - sliderArr[2]) / 2, 0, GameUtil.getString(textId), sliderArr, 0xffffff, 1);
            }
        } else {
            Font font = bodyFont;

            // Picks one of four strings from the clock: (ms / 100) & 3 steps 0, 1, 2, 3 every 100
            // ms.
            switch ((int) (System.currentTimeMillis() / 100L) & 3) {// blinking
                case 0:
                    GameUtil.drawStringById(g, 36, 88, 104, 3, clipRect, font, 0xffffb0, 0);
                    break;
                case 1:
                    GameUtil.drawStringById(g, 37, 88, 104, 3, clipRect, font, 0xffffb0, 0);
                    break;
                case 2:
                    GameUtil.drawStringById(g, 38, 88, 104, 3, clipRect, font, 0xffffb0, 0);
                    break;
                case 3:
                    GameUtil.drawStringById(g, 39, 88, 104, 3, clipRect, font, 0xffffb0, 0);
                    break;
                default:
                    break;
            }

            if (hardMode) {
                drawCurrentScore(g);
            }
        }
    }

    /**
     * Draws the own entry first, then five rows of the table starting at index 1 + listOffset,
     * with arrows showing when more rows lie above or below.
     */
    public final void drawHighScores(Graphics g, long now)
    {
        GameUtil.drawSprite(g, 21, 0, 0, 0, clipRect);
        GameUtil.setClip(g, new int[]{5, topMargin, 171, bottomY});
        drawBackground(g);
        GameUtil.drawStringById(g, 7, 88, 3, 1, clipRect, titleFont, 0xffffd0, 0);
        GameUtil.drawStringById(g, 28, 2, 207, 36, clipRect, smallBoldFont, 0xffffff, 0);
        GameUtil.drawStringById(g, 4, 173, 207, 40, clipRect, smallBoldFont, 0xffffff, 0);

        int y = topMargin;
        Font listFont = textFont;
        int textMargin = listFont.getHeight() - 2;

        GameUtil.drawStringById(g, 27, 88, y, 1, clipRect, labelFont, 0xffffb0, 0);
        y += 1 + labelFont.getHeight();
        GameUtil.setClip(g, clipRect);
        g.setColor(0);
        g.drawLine(0, y - 1 + textMargin, 176, y - 1 + textMargin);

        // Negative ranks, such as a freshly beaten best, are shown as "-".
        String label = scoreRanks[0] >= 0 ? new StringBuffer().append(scoreRanks[0]).toString() : "-";

        GameUtil.drawShadowedText(g, label, 8, y, 4, clipRect, listFont, 0x8080d0, 0);
        GameUtil.drawShadowedText(g, scoreNames[0], 88, y, 1, clipRect, listFont, 0xc0c0ff, 0);

        // format score value as fixed-point string
        String scoreStr = new StringBuffer().append(scoreTotals[0] / 100).append(".")
                .append(GameUtil.formatPadded(scoreTotals[0] % 100, 2)).toString();

        GameUtil.drawShadowedText(g, scoreStr, 168, y, 8, clipRect, listFont, 0x8080d0, 0);

        y += textMargin;
        y += 5;

        // Up arrow when rows exist above; down arrow when listOffset has not reached its limit of
        // 5.
        if (listOffset > 0) GameUtil.drawFrame(g, 47, 12, 88, 3, clipRect);

        if (listOffset < 5) GameUtil.drawFrame(g, 48, 12, 185, 3, clipRect);

        GameUtil.drawStringById(g, 26, 88, y, 1, clipRect, labelFont, 0xffffb0, 0);
        y += 1 + labelFont.getHeight();

        for (int i = 1; i < 6; ++i) {
            GameUtil.setClip(g, clipRect);
            g.setColor(0);
            g.drawLine(0, y - 1 + textMargin, 176, y - 1 + textMargin);

            // listOffset ≤ 5 keeps scoreIdx within 1..10.
            int scoreIdx = i + listOffset;
            boolean scoreValid1 = scoreNames[scoreIdx] != null;
            String label1 = scoreRanks[scoreIdx] >= 0 ? new StringBuffer().append(scoreRanks[scoreIdx]).toString() : "-";

            GameUtil.drawShadowedText(g, label1, 8, y, 4, clipRect, listFont, 0x8080d0, 0);
            GameUtil.drawShadowedText(g, scoreNames[scoreIdx], 88, y, 1, clipRect, listFont, 0xc0c0ff, 0);

            String scoreStr1 = scoreValid1 ? new StringBuffer().append(scoreTotals[scoreIdx] / 100).append(".")
                    .append(GameUtil.formatPadded(scoreTotals[scoreIdx] % 100, 2)).toString() : "-";

            GameUtil.drawShadowedText(g, scoreStr1, 168, y, 8, clipRect, listFont, 0x8080d0, 0);
            y += textMargin;
        }
    }

    /**
     * Two option rows, music on/off and the player name. The highlighted row gets a brighter fill
     * and a double outline.
     */
    public final void drawOptions(Graphics g, long now)
    {
        GameUtil.drawSprite(g, 21, 0, 0, 0, clipRect);
        GameUtil.setClip(g, new int[]{5, topMargin, 171, bottomY});
        drawBackground(g);
        GameUtil.drawStringById(g, 9, 88, 3, 1, clipRect, titleFont, 0xffffd0, 0);
        GameUtil.drawStringById(g, 45, 2, 207, 36, clipRect, smallBoldFont, 0xffffff, 0);
        GameUtil.drawStringById(g, 4, 173, 207, 40, clipRect, smallBoldFont, 0xffffff, 0);

        int y1 = topMargin + 20;

        GameUtil.setClip(g, clipRect);

        if (optionIndex == 0) g.setColor(0x404080);
        else g.setColor(0x202040);

        g.fillRect(12, y1 - 3, 152, 3 + optionFont.getHeight() + 3);
        GameUtil.drawStringById(g, 40, 15, y1, 0, clipRect, optionFont, 0xffffff, 0);

        if (MusicPlayer.enabled) {
            GameUtil.drawStringById(g, 41, 161, y1, 8, clipRect, optionFont, 0xffffff, 0);
        } else {
            GameUtil.drawStringById(g, 42, 161, y1, 8, clipRect, optionFont, 0xffffff, 0);
        }

        if (optionIndex == 0) {
            g.setColor(0x404080);
            g.drawRect(10, y1 - 5, 156, 5 + optionFont.getHeight() + 5);
            g.setColor(0x6060d0);
            g.drawRect(8, y1 - 7, 160, 7 + optionFont.getHeight() + 7);
        }


        // Second row sits 30 px plus one font line below the first.
        int y2 = y1 + 30 + optionFont.getHeight();

        GameUtil.setClip(g, clipRect);

        if (optionIndex == 1) {
            g.setColor(0x404080);
        } else {
            g.setColor(0x202040);
        }

        g.fillRect(12, y2 - 3, 152, 3 + optionFont.getHeight() + 3);
        GameUtil.drawStringById(g, 43, 15, y2, 0, clipRect, optionFont, 0xffffff, 0);
        GameUtil.drawShadowedText(g, scoreNames[0], 161, y2, 8, clipRect, optionFont, 0xffffff, 0);

        if (optionIndex == 1) {
            g.setColor(0x404080);
            g.drawRect(10, y2 - 5, 156, 5 + optionFont.getHeight() + 5);
            g.setColor(0x6060d0);
            g.drawRect(8, y2 - 7, 160, 7 + optionFont.getHeight() + 7);
        }
    }

    /**
     * Draws the current name in a black bar, then the 7×5 character grid with the cursor cell
     * outlined.
     */
    public final void drawNameEntry(Graphics g, long now)
    {
        GameUtil.drawSprite(g, 21, 0, 0, 0, clipRect);
        GameUtil.setClip(g, new int[]{5, topMargin, 171, bottomY});
        drawBackground(g);
        GameUtil.drawStringById(g, 43, 88, 3, 1, clipRect, titleFont, 0xffffd0, 0);
        GameUtil.drawStringById(g, 44, 173, 207, 40, clipRect, smallBoldFont, 0xffffff, 0);
        int y = topMargin + 50;

        if (needsRedraw) {
            GameUtil.setClip(g, clipRect);
            g.setColor(0);
            g.fillRect(10, topMargin + 5, 156, 20);
            GameUtil.drawShadowedText(g, scoreNames[0], 88, topMargin + 15, 3, clipRect, bodyFont, 0xd0d0ff, 0x202040);

            String keypad = GameUtil.getString(46);
            int ki = 0;

            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 7; ++col) {
                    String ch = new StringBuffer().append(keypad.charAt(ki++)).toString();

                    GameUtil.setClip(g, clipRect);
                    // Columns are spread over 160 px in eighths: col 0 is at x 28 and col 6 at x
                    // 148.
                    int col0 = 8 + 160 * (col + 1) / 8;

                    if (col == charCol && row == charRow) {
                        g.setColor(0x6060d0);
                        g.drawRect(col0 - 10, y - 10, 20, 18);
                        g.setColor(0x404080);
                    } else {
                        g.setColor(0x202040);
                    }

                    g.fillRect(col0 - 9, y - 9, 18, 16);
                    GameUtil.drawShadowedText(g, ch, col0, y, 3, clipRect, bodyFont, 0xffffff, 0);
                }

                y += 5 + keypadFont.getHeight();
            }

            // The "<" marks the delete cell, drawn on the last row; y has already moved one row
            // past that row, so the step is subtracted back.
            GameUtil.drawShadowedText(g, "<", 145, y - (5 + keypadFont.getHeight()), 3, clipRect, bodyFont, 0xffffff, 0);
        }
    }

    /**
     * Draws the title and the about layout, scrolled by updateAbout.
     */
    public final void drawAbout(Graphics g, long now)
    {
        GameUtil.drawSprite(g, 21, 0, 0, 0, clipRect);
        GameUtil.setClip(g, new int[]{5, topMargin, 171, bottomY});
        drawBackground(g);
        GameUtil.drawStringById(g, 10, 88, 3, 1, clipRect, titleFont, 0xffffd0, 0);
        GameUtil.drawStringById(g, 4, 173, 207, 40, clipRect, smallBoldFont, 0xffffff, 0);
        GameUtil.drawLayout(g, (aboutText[5] - aboutText[3] - aboutText[2]) / 2, 0, GameUtil.getString(31), aboutText, 0xffffff, 0);
    }

    /**
     * Four help lines, two above and two below a centre line that is left empty.
     */
    public final void drawHelp(Graphics g, long now)
    {
        GameUtil.drawSprite(g, 21, 0, 0, 0, clipRect);
        GameUtil.setClip(g, new int[]{5, topMargin, 171, bottomY});
        drawBackground(g);
        GameUtil.drawStringById(g, 11, 88, 3, 1, clipRect, titleFont, 0xffffd0, 0);
        GameUtil.drawStringById(g, 4, 173, 207, 40, clipRect, smallBoldFont, 0xffffff, 0);
        Font font = levelFont;
        int lineH = 1 + font.getHeight();
        // Centre of the band between topMargin and bottomY, less one line height.
        int cy = (topMargin + bottomY - lineH) / 2;

        GameUtil.drawStringById(g, 16, 88, cy - 2 * lineH, 3, clipRect, font, 0xc0c0ff, 0);
        GameUtil.drawStringById(g, 17, 88, cy - 1 * lineH, 3, clipRect, font, 0xc0c0ff, 0);
        GameUtil.drawStringById(g, 18, 88, cy + 1 * lineH, 3, clipRect, font, 0xc0c0ff, 0);
        GameUtil.drawStringById(g, 19, 88, cy + 2 * lineH, 3, clipRect, font, 0xc0c0ff, 0);
    }

    /**
     * Draws the wheel menu: the selected label at the centre, neighbours above and below with
     * wraparound, and blinking arrows at the band edges. A plain backdrop is used if the
     * background sprite throws.
     */
    public final void drawMainMenu(Graphics g, long now)
    {
        try {
            GameUtil.drawSprite(g, 21, 0, 0, 0, clipRect);
        } catch (Exception e1) {
            // plain backdrop when the sprite cannot be drawn
            g.setClip(0, 0, 176, 208);
            g.setColor(0x000034);
            g.fillRect(0, 0, 176, 33);
            g.setColor(0x0b105f);
            g.fillRect(0, 33, 176, 108);
            g.setColor(0x000034);
            g.fillRect(0, 141, 176, 67);
        }

        GameUtil.drawStringById(g, 14, 88, 5, 1, clipRect, titleFont, 0xffffd0, 0);
        Font font = menuFont;
        int lineH = font.getHeight() + 5;
        int count = menuLabels.length;
        // Rows per side are capped by both half the entry count and the space available. For
        // example, 5 entries give (5+1)/2 = 3 when the height allows.
        int visible = Math.min((count + 1) / 2, (bottomY - topMargin) / 2 / lineH);
        // The selected entry sits slightly below screen centre (104).
        int cy = 104 + lineH / 4;

        if (!paused) {
            blinkPhase = (int) (System.currentTimeMillis() / 100L) & 1;
        }

        g.setColor(0x0000ff);
        int topLineY = cy - lineH * visible;
        GameUtil.setClip(g, clipRect);
        g.fillRect(0, topLineY - 1, 176, 2);
        GameUtil.drawFrame(g, 47, 88, topLineY - 8 - blinkPhase, 3, clipRect);
        int bottomLineY = cy + lineH * visible;
        GameUtil.setClip(g, clipRect);
        g.fillRect(0, bottomLineY - 1, 176, 2);
        GameUtil.drawFrame(g, 48, 88, bottomLineY + 8 + blinkPhase, 3, clipRect);
        g.setColor(0x000040);
        // Only the selected row's band is cleared and repainted before its label is drawn.
        g.setClip(0, cy - lineH / 2, 176, lineH);
        drawBackground(g);
        GameUtil.drawStringById(g, menuLabels[menuIndex], 88, cy, 3, clipRect, font, 0xe0e0ff, 0);

        // neighbouring entries fade out with their distance from the selection
        for (int i = 1; i < visible; ++i) {
            GameUtil.drawStringById(g, menuLabels[GameUtil.positiveMod(menuIndex - i, count)], 88, cy - lineH * i, 3, clipRect, font,
                    GameUtil.blendColor(0xc0c0ff, 0x8080ff, i, visible), GameUtil.blendColor(0, 0, i, visible));
            GameUtil.drawStringById(g, menuLabels[GameUtil.positiveMod(menuIndex + i, count)], 88, cy + lineH * i, 3, clipRect, font,
                    GameUtil.blendColor(0xc0c0ff, 0x8080ff, i, visible), GameUtil.blendColor(0, 0, i, visible));
        }

        // The intro track starts on the very first menu draw; enterTitleScene plays it on later
        // entries.
        if (firstRun) {
            MusicPlayer.introTrack.play();
        }

        firstRun = false;
    }

    /**
     * Shows boxes for the best total (top left) and the second entry's total (top right), each
     * only when it is above 0.
     */
    public final void drawTopScores(Graphics g)
    {
        Font font = scoreFont;
        int height = font.getHeight();
        int best = scoreTotals[0];

        if (best > 0) {
            int boxW = font.stringWidth(GameUtil.getString(21)) + 6;
            g.setClip(3, 20, boxW, 2 * height + 6);
            drawBackground(g);
            GameUtil.drawStringById(g, 21, 3 + boxW / 2, 23, 1, clipRect, font, 0xffffff, 0);
            GameUtil.drawShadowedText(g,
                    new StringBuffer().append(best / 100).append(".").append(GameUtil.formatPadded(best % 100, 2))
                    .append(unitSuffix).toString(), 3 + boxW / 2, 23 + height, 1, clipRect, font, 0xffffff, 0);
        }

        int second = scoreTotals[1];

        if (second > 0) {
            int boxW = font.stringWidth(GameUtil.getString(22)) + 6;
            int boxH = 2 * height + 6;
            int boxX = 176 - boxW - 3;
            g.setClip(boxX, 20, boxW, boxH);
            drawBackground(g);
            GameUtil.drawStringById(g, 22, boxX + boxW / 2, 23, 1, clipRect, font, 0xffffff, 0);
            GameUtil.drawShadowedText(g,
                    new StringBuffer().append(second / 100).append(".").append(GameUtil.formatPadded(second % 100, 2))
                    .append(unitSuffix).toString(), boxX + boxW / 2, 23 + height, 1, clipRect, font, 0xffffff, 0);
        }
    }

    /**
     * Box centred above the footer, showing string 23 and currentScore with the unit suffix.
     */
    public final void drawCurrentScore(Graphics g)
    {
        Font font = hudFont;
        int lineH = font.getHeight() + 1;
        int boxW = font.stringWidth(GameUtil.getString(23)) + 10;
        int boxH = 2 * lineH + 10;
        int boxX = 88 - boxW / 2;
        int boxY = bottomY - boxH - 2;
        g.setClip(boxX, boxY, boxW, boxH);
        drawBackground(g);
        GameUtil.drawStringById(g, 23, boxX + boxW / 2, boxY + 5, 1, clipRect, font, 0xffffff, 0x404040);
        int score = currentScore;
        GameUtil.drawShadowedText(g,
                new StringBuffer().append(score / 100).append(".").append(GameUtil.formatPadded(score % 100, 2))
                .append(unitSuffix).toString(), boxX + boxW / 2, boxY + 5 + lineH, 1, clipRect, font, 0xffffff, 0x404040);
    }

    /**
     * Draws the play screen in world space scrolled by distance, with the runner fixed at x 88. It
     * draws the backdrop, track, take-off line, landing area, distance boards, scenery layers,
     * runner with shadow, hints, speed bar, the per-attempt HUD and the score boxes.
     */
    public final void drawPlayfield(Graphics g, long now)
    {
        int[] clipArea = new int[]{0, 17, 176, 208};
        int distance = phaseStats[0];

        // scrolling backdrop, drawn twice to wrap around the screen width
        int backX = GameUtil.positiveMod(-distance, 176);
        GameUtil.drawSprite(g, 2, backX, 208, 32, clipArea);

        // A second copy fills the gap left of backX when the backdrop has scrolled part way.
        if (backX > 0) {
            GameUtil.drawSprite(g, 2, backX - 176, 208, 32, clipArea);
        }

        int startOffset = GameUtil.getSpriteWidth(0) - (GameData.spriteAnchors[0] - GameData.spriteRects[0]);
        // World x 0 maps to screen 88 − distance, so the runner at originX + distance is always
        // drawn at x 88.
        int originX = 88 - distance;
        int lineX = originX + 720;
        // Track tiles stop at the take-off line minus half of the pillar span.
        int trackEnd = lineX - (pillarWidth + pillarOffsetX) / 2;
        int markAX = originX + 432;
        int markBX = originX + 576;
        int tileWidth = GameUtil.loadImage(3).getWidth();

        // ground tiles up to the take-off line
        for (int tx = distance / tileWidth * tileWidth - distance; tx < trackEnd && tx < 176; tx += tileWidth) {
            int[] clip;
            // The last tile is clipped at trackEnd so it does not run past the line.
            if (tx + tileWidth >= trackEnd) {
                clip = new int[]{tx, 168 - tileHeight, trackEnd, 169};
            } else {
                clip = clipArea;
            }

            GameUtil.drawSprite(g, 3, tx, 168, 32, clip);
        }

        GameUtil.drawSprite(g, 13, originX + startOffset, groundY, 3, clipArea);
        GameUtil.drawSprite(g, 14, markAX, groundY, 3, clipArea);
        GameUtil.drawSprite(g, 14, markBX, groundY, 3, clipArea);
        GameUtil.drawSprite(g, 15, trackEnd, groundY, 2, clipArea);

        // landing area between its two edge sprites
        int pitStart = lineX + 30;
        // Landing area begins 30 px past the line and is 360 px wide.
        int pitEnd = pitStart + 360;
        int fillFrom = pitStart + pitStartWidth / 2;
        int fillTo = pitEnd - pitEndWidth / 2;
        int fillTileWidth = GameUtil.loadImage(10).getWidth();
        int fx = fillFrom - fillTileWidth;

        while (fx < fillTo && fx < 176) {
            fx += fillTileWidth;
            // Tiles that are still entirely off the left edge are skipped.
            if (fx + fillTileWidth < 0) continue;
            if (fx >= 176) break;

            int[] clip;
            if (fx + fillTileWidth >= fillTo) {
                clip = new int[]{fx, pitTileY - pitTileHeight, fillTo, pitTileY + 1};
            } else {
                clip = clipArea;
            }

            GameUtil.drawSprite(g, 10, fx, pitTileY, 32, clip);
        }

        GameUtil.drawSprite(g, 9, pitStart, groundY, 3, clipArea);
        GameUtil.drawSprite(g, 11, pitEnd, groundY, 3, clipArea);

        // distance boards above the landing area
        short boardHeight = GameUtil.getSpriteHeight(38);
        int boardY = pitTileY - pitTileHeight - 5 - boardHeight;
        short boardWidth = GameUtil.getSpriteWidth(38);
        int boardX = lineX + 60 - boardWidth;
        int board = -1;

        // Nine boards at most (frames 38 to 46), 30 px apart, with board k's right edge at lineX +
        // 90 + 30·k; 30 px is one score unit.
        while (boardX + boardWidth < 176 && board < 8) {
            board++;
            boardX += 30;
            if (boardX + boardWidth < 0) continue;

            GameUtil.drawFrame(g, 38 + board, boardX, boardY, 17, clipArea);
        }

        // bottom strip and background layers
        int bottomHeight = GameUtil.loadImage(2).getHeight();
        short stripHeight = GameUtil.getSpriteHeight(34);
        int stripY = 208 - bottomHeight;
        short stripWidth = GameUtil.getSpriteWidth(34);
        // Strip frames 34 to 37 repeat every four tiles, keyed by the world tile index so they
        // scroll with distance.
        int stripIndex = distance / stripWidth;

        for (int sx = stripIndex * stripWidth - distance; sx < 176; sx += stripWidth) {
            GameUtil.drawFrame(g, 34 + GameUtil.positiveMod(stripIndex++, 4), sx, stripY, 32, clipArea);
        }

        int layerWidth = GameUtil.loadImage(5).getWidth();
        // Both scenery layers use this step and the same start offset; the front layer also cycles
        // sprites 6 to 8 by index mod 3.
        int layerStep = GameUtil.loadImage(6).getWidth() + layerWidth / 3;
        int backLayerY = 208 - bottomHeight - stripHeight;
        int backFirst = distance / layerStep;
        int backX2 = backFirst * layerStep - distance;

        for (int k = backFirst; k < backFirst + 3; k++) {
            GameUtil.drawSprite(g, 5, backX2, backLayerY, 33, clipArea);
            backX2 += layerStep;
        }

        int frontLayerY = 208 - bottomHeight - stripHeight;
        int frontFirst = distance / layerStep;
        int frontX = frontFirst * layerStep - distance;

        for (int k = frontFirst; k < frontFirst + 3; k++) {
            GameUtil.drawSprite(g, 6 + GameUtil.positiveMod(k, 3), frontX, frontLayerY, 32, clipArea);
            frontX += layerStep;
        }

        // runner and its shadow
        int runnerX = originX + phaseStats[0];
        // Height from computeHeight lifts the runner; the shadow below stays on the ground.
        int runnerY = groundY - phaseStats[1] + 4;
        // The sprite comes from the animation of the current stage, with its frame at slot
        // 3 onward. The shadow frame is the sprite id plus 17.
        short spriteId = GameData.animations[GameData.stageAnimations[stage]][3 + phaseStats[2]];
        // Shifts the sprite so its anchor point, not its left edge, sits at runnerX.
        int objX = runnerX - (GameData.spriteAnchors[spriteId] - GameData.spriteRects[spriteId << 2]);
        int shadowId = spriteId + 17;
        int shadowIndex = spriteId << 1;

        GameUtil.drawFrame(g, shadowId, objX + GameData.shadowOffsets[shadowIndex], groundY + 4 + GameData.shadowOffsets[shadowIndex + 1], 36, clipArea);
        GameUtil.drawFrame(g, spriteId, objX, runnerY, 36, clipArea);

        if (!paused && stage >= 0 && stage < 5) {
            long sinceLanding = elapsedTime(4, now) - elapsedTime(3, now);

            if (stage == 4 && phase == 2) {
                GameUtil.drawStringById(g, 25, 173, 207, 40, clipRect, smallBoldFont, 0xffffff, 0);
            } else {
                GameUtil.drawStringById(g, 4, 173, 207, 40, clipRect, smallBoldFont, 0xffffff, 0);
            }

            // The stage hint is hidden for 500 ms after landing and for the whole landed state of
            // the third attempt.
            if (stage != 4 || sinceLanding >= 500L && phase < 2) {
                GameUtil.drawStringById(g, GameData.stageHints[stage], 2, 207, 32, clipRect, smallBoldFont, 0xffffff, 0);
            }
        }

        long timeDelta = elapsedTime(3, now) - elapsedTime(2, now);

        // The speed bar is shown while running and for the first 330 ms of flight, where it uses
        // the speed recorded at take-off.
        if (stage >= 1 && stage <= 2 || stage == 3 && timeDelta < 330L) {
            GameUtil.drawSprite(g, 16, 88, 207 - smallBoldFont.getHeight() - 2, 33, clipRect);

            int barWidth = GameUtil.loadImage(16).getWidth();
            int barFillW = GameUtil.loadImage(17).getWidth();
            int barHeight = GameUtil.loadImage(16).getHeight();
            int barFillH = GameUtil.loadImage(17).getHeight();
            int speed;

            if (stage == 3) {
                speed = stageSpeeds[2];
            } else {
                speed = computeSpeed(now);
            }

            // Fill ranges from 1/10 of the bar at speed 150 to the full bar at 330. For example,
            // with a 100 px fill image, speed 240 gives 10 + 90·100·9/10/180 = 55 px.
            int fillWidth = barFillW / 10 + (speed - 150) * barFillW * 9 / 10 / 180;
            // The fill rectangle is offset from the clip origin left in g by the preceding bar
            // draw, centred inside the bar frame.
            int[] fillClip = GameUtil.makeRectSized(g.getClipX() + (barWidth - barFillW) / 2, g.getClipY() + (barHeight - barFillH) / 2,
                    fillWidth, barFillH);
            GameUtil.drawSprite(g, 17, fillClip[0], fillClip[1], 20, fillClip);
        }

        GameUtil.setClip(g, new int[]{0, 0, 176, 17});
        g.setColor(128);
        g.fillRect(0, 0, 176, 17);
        g.setColor(0xb0b0ff);
        g.drawRect(0, 0, 175, 16);
        g.drawRect(58, 0, 58, 16);

        // Stops at the first attempt not yet scored. Void or zero attempts show "-".
        for (int attempt = 0; attempt < 3; ++attempt) {
            if (attemptScores[attempt] == -1) break;

            String scoreLabel;
            if (attemptScores[attempt] <= 0) {
                scoreLabel = "-";
            } else {
                int scoreWhole = attemptScores[attempt] / 100;
                int scoreFrac = attemptScores[attempt] % 100;

                scoreLabel = new StringBuffer().append(scoreWhole).append(".")
                        .append(GameUtil.formatPadded(scoreFrac, 2)).append(unitSuffix).toString();
            }

            // Centres of the three 58 px cells: x 29, 88 and 146.
            GameUtil.drawShadowedText(g, scoreLabel, (attempt + 1) * 176 / 3 - 29, 10, 3, clipRect, scoreFont,
                    0xd0ffff, 0);
        }

        // Outside hard mode, the best and second totals are shown after landing.
        if (!hardMode && stage == 4) drawTopScores(g);

        if (stage == 4 && phase == 2) {
            drawCurrentScore(g);
        }
    }

    /**
     * Starts a new set of three attempts, marking all as unscored, and resets the stage state.
     */
    public final void restartGame()
    {
        scoresSaved = false;
        resultShown = false;
        phase = 0;

        for (int i1 = 0; i1 < 3; ++i1) attemptScores[i1] = -1;

        resetStage();
    }

    /**
     * Resets the stage state for one attempt. stageStamps and stageDistances are left as they are;
     * advanceStage rewrites them before they are read.
     */
    public final void resetStage()
    {
        screenStartTime = GameUtil.now();
        animFrame = 1;
        stage = 0;
        phaseStats[0] = 0;

        for (int i = 0; i < 5; ++i) stageElapsed[i] = 0L;

        if (!firstRun) MusicPlayer.crowdTrack.play();
    }

    /**
     * Adds the running interval into the current stage's total once; repeated calls while frozen
     * add nothing. Stage 0 accumulates no time.
     */
    public final void pauseTimer(long time)
    {
        if(!timerPaused) {
            timerPaused = true;
            if (stage > 0) stageElapsed[stage] += time - stageStamps[stage];
        }
    }

    /**
     * Restarts the current stage's clock at time, so elapsedTime counts only from here.
     */
    public final void resumeTimer(long time)
    {
        timerPaused = false;
        stageStamps[stage] = time;
    }

    /**
     * Distance at the given time for the current stage. Stage 1 runs at 150 px/s, stage 2
     * accelerates, stage 3 adds flight at the take-off speed, stage 4 holds the landing distance,
     * and stage 0 gives 0.
     */
    public final int computeDistance(long timestamp)
    {
        int result = 0;

        switch (stage) {
            case 1:
                // For example, 2000 ms in stage 1 gives 150·2000/1000 = 300 px; the line at 720 is
                // reached after 4.8 s.
                result = (int) (result + 150L * (int) elapsedTime(1, timestamp) / 1000L);
                break;
            case 2:
            {
                long timeA = elapsedTime(1, timestamp);
                long duration = elapsedTime(2, timestamp) - timeA;
                int runDistance = (int) (result + 150L * (timeA + duration) / 1000L);
                long accelTime = Math.min(1500L, duration);
                int accelDistance = (int) (runDistance + 120L * accelTime / 1000L * accelTime / 1000L);
                long remaining = Math.min(500L, duration - accelTime);
                int speedCalc = (int) (120L * accelTime / 1000L);
                // Stage 2 distance is the 150 px/s run over stage 1 and stage 2 together, plus an
                // acceleration term over at most 1500 ms, plus the gain falling by 360 per second
                // (as in computeSpeed), at its mean, over at most 500 ms past that window. For
                // example, timeA = 2000 and duration = 1000 give 450 + 120 = 570, with remaining =
                // 0. Integer division is applied left to right, so reordering these factors changes
                // the result.
                result = (int) (accelDistance + (speedCalc - 360L * remaining / 2000L) * remaining / 1000L);
                break;
            }
            case 3:
            {
                int startDistance = stageDistances[2];
                int speed = stageSpeeds[2];
                int lift = speed * 3 / 4;
                long flightTime = elapsedTime(3, timestamp) - elapsedTime(2, timestamp);
                // Flight time is capped at the time of landing, so the distance stops growing
                // there. For example, speed 330 caps at 840 ms and adds 330·840/1000 = 277 px.
                long capped = Math.min(lift * 1000 / 294, flightTime);

                result += startDistance;
                // A void attempt gains no flight distance.
                if (attemptScores[phase] == -1) {
                    result += (int) (speed * capped / 1000L);
                }
                break;
            }
            case 4:
                result = stageDistances[3];
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Speed in px/s for the current stage: 150 while running, the curve below while accelerating,
     * the take-off speed in flight, and 0 otherwise.
     */
    public final int computeSpeed(long time)
    {
        int result = 0;

        switch (stage) {
            case 1:
                result = 150;
                break;
            case 2:
            {
                int base = 150;
                long timeA = elapsedTime(1, time);
                long duration = elapsedTime(2, time) - timeA;
                long accelTime = Math.min(1500L, duration);

                // Rises 120 per second for up to 1500 ms, then falls 360 per second. For example,
                // 1000 ms gives 270, 1500 ms gives the peak of 330, and 2000 ms gives 150.
                result = base + (int) (120L * accelTime / 1000L - 360L * (duration - accelTime) / 1000L);
                // The floor keeps speed at no less than 150 however long stage 2 lasts.
                if (result < 150) result = 150;
                break;
            }
            case 3:
                if (attemptScores[phase] == -1) result = stageSpeeds[2];
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Height of the flight arc: 0 outside stage 3 and for a void attempt.
     */
    public final int computeHeight(long time)
    {
        int result = 0;

        switch (stage) {
            case 3:
                if (attemptScores[phase] == -1) {
                    int lift = stageSpeeds[2] * 3 / 4;
                    long flightTime = elapsedTime(3, time) - elapsedTime(2, time);
                    long capped = Math.min(lift * 1000 / 294, flightTime);

                    if (capped > 0L) {
                        // Parabola with lift = speed·3/4 and a fall of 294 px/s². For example,
                        // speed 330 gives lift 247; at 420 ms it is (247 − 123)·420/1000 = 52, and
                        // it returns to 0 at 840 ms.
                        result = (int) ((lift - 294L * capped / 1000L) * capped / 1000L);
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    public final int computeFrame(long time)
    {
        int result = 0;

        switch (stage) {
            case 1:
                // Running cycles frames 1 to 7 and then wraps, one step per updatePlay call.
                if (animFrame < 7) animFrame++;
                else animFrame = 1;

                result = animFrame;

                break;
            case 2:
                // Accelerating cycles frames 1 to 4 in the same way.
                if (animFrame < 4) animFrame++;
                else animFrame = 1;

                result = animFrame;

                break;
            case 3:
            {
                int lift = stageSpeeds[2] * 3 / 4;
                long flightTime = elapsedTime(3, time) - elapsedTime(2, time);
                long maxTime = lift * 1000 / 294;
                long capped = Math.min(maxTime, flightTime);
                int idx = GameData.stageAnimations[stage];

                // Flight time is spread over frames 0 .. animations[idx][2]-1. stageSpeeds[2] is
                // recorded when leaving stage 2, where computeSpeed never returns below 150. That
                // makes maxTime at least 112·1000/294 = 380, so the division is defined.
                result = (int) (capped * (GameData.animations[idx][2] - 1) / maxTime);
                break;
            }
            case 4:
                // A void attempt shows frame 0. A valid one shows frame 3 for the first 330 ms
                // after landing, then frame 1 if it matches the best total and scored at least 2,
                // as updatePlay picks the victory track, or else frame 0.
                if (attemptScores[phase] == -2) {
                    result = 0;
                    break;
                }

                result = 3;

                if (elapsedTime(4, time) - elapsedTime(3, time) >= 330L) {
                    if (attemptScores[phase] < scoreTotals[0] || attemptScores[phase] < 2) {
                        result = 0;
                        break;
                    }

                    result = 1;
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * stageElapsed entries are cumulative, because advanceStage copies each one forward. So
     * elapsedTime(k) - elapsedTime(k-1) is the time spent in stage k. Running time since the stamp
     * is added only for the current stage and only while neither timer nor game is paused. Stage 0
     * always reads 0.
     */
    public final long elapsedTime(int targetStage, long timestamp) {
        long time = 0L;

        if (stage > 0) {
            // Targets beyond 4 read the last stage's slot.
            int idx = Math.min(4, targetStage);

            time += stageElapsed[idx];
            if (!timerPaused && !paused && idx == stage) time += timestamp - stageStamps[idx];
        }

        return time;
    }

    /**
     * Reads record 1 of the settings store (two booleans: music on, then nameEnabled) and applies
     * the music setting only if it differs. Read errors are printed and leave the defaults.
     */
    public final void loadSettings()
    {
        if (GameUtil.storeExists("SETTINGSL")) {
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("SETTINGSL", false);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

                boolean musicOn = stream.readBoolean();

                if (MusicPlayer.enabled != musicOn) MusicPlayer.setEnabled(musicOn);

                nameEnabled = stream.readBoolean();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Close runs in its own try so a failed read still releases the store.
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Writes both booleans, in the order loadSettings reads them, into a freshly created store.
     * Deleting the store first makes the new record the first one again, with id 1, which
     * loadSettings reads.
     */
    public final void saveSettings()
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);

            dout.writeBoolean(MusicPlayer.enabled);
            dout.writeBoolean(nameEnabled);
            // Replaced wholesale: the old store is removed before the new record is added.
            GameUtil.deleteStore("SETTINGSL");
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("SETTINGSL", true);
                store.addRecord(out.toByteArray(), 0, out.size());
            } catch (RecordStoreException e1) {
                e1.printStackTrace();
            }

            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds the score request from GameMidlet.baseUrl with phone, a game id of 1, the score
     * (currentScore in hard mode, otherwise the own best), the name if enabled, a hard-mode flag,
     * a checksum and the time.
     */
    public final String buildScoreUrl()
    {
        long time = System.currentTimeMillis();
        String params = new StringBuffer().append("phone=").append(GameMidlet.phone).append("&game=")
                .append("1").toString();
        int score;

        if (hardMode) score = currentScore;
        else score = scoreTotals[0];

        String url0 = new StringBuffer().append(params).append("&score=").append(score).toString();

        if (nameEnabled) url0 = new StringBuffer().append(url0).append("&name=").append(GameUtil.encodeUtf8(scoreNames[0])).toString();

        if (hardMode) url0 = new StringBuffer().append(url0).append("&c=1").toString();

        int checksum = 0;
        String stringToChecksum = new StringBuffer().append(GameMidlet.phone).append("1").append(score).append(time).toString();

        for (int i = 0; i < stringToChecksum.length(); ++i) {
            // Each character is multiplied by its index and XORed with the unsigned blob byte at
            // that index mod the blob length, then summed; * binds before ^, and += adds the whole
            // result.
            checksum += stringToChecksum.charAt(i) * i ^ GameUtil.unsignedByte(GameData.blob[i % GameData.blob.length]);
        }

        // The same time value goes into both the checksum and the t parameter, so the two must
        // come from one reading.
        return new StringBuffer().append(GameMidlet.baseUrl).append(url0).append("&tms=").append(checksum)
                .append("&t=").append(time).toString();
    }

    /**
     * Fills the score table from a '|'-separated response of rank, name and total triples. The
     * table is first reset to -1, "-" and 0; at most 11 triples are used, and trailing fields that
     * do not form a full triple are ignored.
     */
    public final void parseHighScores(String response)
    {
        Vector v = GameUtil.split(response, '|');
        // For example, seven fields give 7/3 = 2 entries.
        int count = Math.min(v.size() / 3, 11);

        int ptr = 0;

        for (int i = 0; i < 11; ++i) {
            instance.scoreRanks[i] = -1;
            instance.scoreNames[i] = "-";
            instance.scoreTotals[i] = 0;
        }

        for (int i = 0; i < count; ++i) {
            String sValue = (String) v.elementAt(ptr++);
            String sName = (String) v.elementAt(ptr++);
            String sTotal = (String) v.elementAt(ptr++);
            // A non-numeric rank or total throws NumberFormatException, leaving earlier entries
            // filled and the rest reset.
            instance.scoreRanks[i] = Integer.parseInt(sValue);
            instance.scoreNames[i] = GameUtil.decodeUtf8(sName);
            instance.scoreTotals[i] = Integer.parseInt(sTotal);
        }
    }

    /**
     * Reads 11 entries of int rank, UTF name and int total from record 1, in the order
     * saveHighScores writes them. A read error is printed, and entries read before it are kept.
     */
    public final void loadHighScores() {
        if (GameUtil.storeExists("HIGHSCORESL")) {
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("HIGHSCORESL", false);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

                scoreRanks[0] = stream.readInt();
                scoreNames[0] = stream.readUTF();
                scoreTotals[0] = stream.readInt();

                for (int i1 = 1; i1 < 11; ++i1) {
                    scoreRanks[i1] = stream.readInt();
                    scoreNames[i1] = stream.readUTF();
                    scoreTotals[i1] = stream.readInt();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e1) {
                e1.printStackTrace();
            }
        } else {
            // With no store, every entry gets rank -1 and name "-".
            for (int i1 = 0; i1 < 11; i1++) {
                scoreRanks[i1] = -1;
                scoreNames[i1] = "-";
            }

            scoreRanks[0] = -1;
        }
    }

    /**
     * Serializes all 11 entries and replaces the store with one record; scoresSaved turns true
     * only once the record has been added.
     */
    public final void saveHighScores() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);

            for (int i = 0; i < 11; ++i) {
                dout.writeInt(scoreRanks[i]);
                dout.writeUTF(scoreNames[i]);
                dout.writeInt(scoreTotals[i]);
            }

            // Deleting first keeps exactly one record in the store, with id 1, which
            // loadHighScores reads.
            GameUtil.deleteStore("HIGHSCORESL");
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("HIGHSCORESL", true);
                store.addRecord(out.toByteArray(), 0, out.size());
                scoresSaved = true;
            } catch (RecordStoreException e1) {
                e1.printStackTrace();
            }

            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Drives the game: serviceRepaints waits for each paint to finish, so frames run one after
     * another as fast as painting allows, with no sleep.
     */
    public void run()
    {
        while (true) {
            repaint();
            serviceRepaints();
        }
    }
}
