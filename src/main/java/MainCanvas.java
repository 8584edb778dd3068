/*
 * Runs the whole game as one canvas-driven state machine built on static fields. update() runs
 * once per frame and applies any queued transition: it sends leave (5) to the old state and enter
 * (0) to the new one, then sends update (1). render() sends paint (2). handleState switches on the
 * current state: 0 boot, 1 splash fade, 2 title setup, 3 sound prompt, 4 title menu, 5 staged
 * loading, 6 story play, 7 in-game menu, 8 text pages, a Loader and a generated profile. Story
 * play walks SaveStore nodes, and each node's mode picks a dialog, a timed choice, a minigame, a
 * node advance or an ending screen. A two-byte record keeps the retry count and a flag, and music
 * is a single looping MIDI Player that is rebuilt after each stop.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MainCanvas
  extends BaseCanvas
  implements Layout
{
  /**
   * Screen size used for all layout; pointerReleased separately hard-codes 30, 290 and 220 for the
   * same 320 by 240 area.
   */
  private static int screenWidth = 320;
  private static int screenHeight = 240;
  /**
   * Story data, created lazily in loading step 0 and released by unloadAll; null means the next
   * visit to state 5 builds and loads a new store.
   */
  static SaveStore saveStore = null;
  /**
   * Persisted continue count, raised by one on each continue from ending screen 3 up to 3. While
   * it is 0 the menu entry with value 8 is skipped, the intro texts are shown and loading step 1
   * loads image 0.
   */
  private static byte retries = 0;
  /**
   * Either a node from saveStore or the shared nodeBuffer when the player travels to another area.
   */
  private static NodeInfo currentNode = null;
  private static DialogInfo dialog = null;
  private static LevelInfo levelInfo = null;
  public static EventInfo eventInfo = null;
  private static boolean musicOn = false;
  /**
   * Story mode and its argument; change them only through setMode so that entering mode 1 starts
   * the choice timer.
   */
  private static int mode = -1;
  private static int modeArg = -1;
  private static Sprite[] menuImages = null;
  static Sprite[] selectImages = null;
  static SpriteSequence[] selectSprites = null;
  public static Sprite textRenderer = null;
  private static Sprite[] titleImages = null;
  public static Sprite cursorImage = null;
  private static int areaIndex = 0;
  private static int loadStep = 0;
  /**
   * Choice timer: setMode(1) sets these 5000 apart, each mode-1 update moves stageStartTime
   * forward by BaseCanvas.frameTime, and the choice resolves once the two meet.
   */
  private static long stageStartTime = 0L;
  private static long stageEndTime = 0L;
  private static int levelIndex = 0;
  /**
   * Which PlatformBridge.launch call ran last: 0 after a node advance, 1 after a lost minigame or
   * ending screen 4, -1 before any launch; resumeGame reads it.
   */
  private static int pendingResult = -1;
  /**
   * state is current, previousState is the one just left (states 2 and 8 branch on it), and
   * nextState is queued by setState until the next update().
   */
  private static int state = -1;
  private static int previousState = -1;
  private static int nextState = -1;
  /**
   * stateChanged asks update() to perform the queued transition, and needsInit asks it to send the
   * enter event before the first update event.
   */
  private static boolean stateChanged = false;
  private static boolean needsInit = false;
  /**
   * Frames since the last setState; animation frame picks and blink timers divide it.
   */
  private static int frameCounter = 0;
  /**
   * Sub-screen of the current state; its meaning is different in every state.
   */
  private static int subState = -1;
  private static boolean splashDone = false;
  private static Sprite[] loadingImages = null;
  private static SpriteSequence animation = null;
  private static int loadFrame = 0;
  private static int loadIndex = 0;
  private static int[] pixelBuffer = null;
  private static int selectedOption = 0;
  private static Sprite introImage = null;
  /**
   * Title menu entries: each value is both the cursorImage module drawn for the row and the
   * subState entered when the row is picked.
   */
  private static int[] menuStates = { 8, 9, 10, 11, 12, 14 };
  private static int maxSelect = 0;
  private static int selectIndex = 0;
  /**
   * Text ids of the two descriptions in the title menu's option 11, indexed by selectIndex.
   */
  private static int[] difficultyTexts = { 94, 95 };
  private static int introTextId = 0;
  /**
   * In-game menu entries; each value is both the module drawn and the mainMenuSel value entered
   * when picked.
   */
  private static int[] mainMenuStates = { 8, 10, 11, 15 };
  private static int mainMenuIndex = 0;
  private static int mainMenuSel = 0;
  /**
   * Single reused instances: nodeBuffer stands for a travel node, and dialogBuffer holds the
   * generated one-line travel dialog.
   */
  private static NodeInfo nodeBuffer = new NodeInfo();
  private static DialogInfo dialogBuffer = new DialogInfo();
  private static int dialogIndex = 0;
  private static boolean minigamePlayed = false;
  /**
   * Ticker x position, starting just past the right screen edge.
   */
  private static int scrollX = screenWidth;
  /**
   * Filled by getFrameBounds in drawProgress; the code reads [2] as the heart width and [3] as its
   * height.
   */
  private static int[] heartBounds = new int[4];
  private static boolean effectShown = false;
  private static int effectTimer = 0;
  private static int effectType = 0;
  private static Loader loader = null;
  private static boolean hasKey = false;
  private static Sprite playButtonImage = null;
  private static SpriteSequence playButton = null;
  private static int pageIndex = 0;
  private static ProfileInfo profile = null;
  /**
   * Colour table handed to textRenderer.setPalette when the text sprite is first built in state 2.
   */
  static final int[] palette = { 255, -1, 16777215, 0, 0, -1, 65280, 0, 16711680, 0, 8355711, 0, 16711680, 
    16777215, 16777215, 0, 15885601, 16777215, 16450126, 16162232, 2622973, 9733366, 15885601, 16777215 };
  private static Player midiPlayer = null;
  private static boolean cheatEnabled = false;
  private static int fpsFrames = 0;
  private static long fpsTimestamp = 0L;
  private static int fps = 0;
  /**
   * For each sequence in cheatSequences, the index of the last matched key; -1 means nothing
   * matched yet.
   */
  private static int[] cheatProgress = { -1, -1, -1 };
  private static int[][] cheatSequences = {
    { 16, 17, 7, 9, 13, 15, 17 }, 
    { 16, 17, 7, 9, 15, 13, 17 }, 
    { 16, 17, 7, 15, 12, 15, 17 } };
  
  /**
   * Starts in state 0 with needsInit set, so the first update() sends enter and then update to
   * state 0.
   */
  MainCanvas(Object midlet, Object display)
  {
    super(midlet, display);
    state = 0;
    previousState = -1;
    nextState = -1;
    stateChanged = false;
    needsInit = true;
    frameCounter = 0;
  }
  
  public final void showNotify()
  {
    // Flags the minigame for a full redraw, then lets resumeGame act on any pending bridge result.
    Minigame.needsRepaint = true;
    resumeGame();
  }
  
  public final void hideNotify()
  {
    // Music stops before the base class pauses, so nothing plays while the canvas is hidden.
    stopMusic();
    super.pauseGame();
  }
  
  public final void update()
  {
    // Transition order: the old state gets leave while `state` still names it, then the swap, then
    // enter and update on the new state in the same frame. For example, setState(3) during state
    // 2's update makes the next update() run leave on 2, enter on 3 and update on 3.
    if (stateChanged)
    {
      handleState(5);
      stateChanged = false;
      needsInit = true;
      previousState = state;
      state = nextState;
      nextState = -1;
    }
    if (needsInit)
    {
      needsInit = false;
      handleState(0);
    }
    handleState(1);
    // Counted after handleState, so a state entered by setState (which zeroes the counter) sees 1
    // on its next update.
    frameCounter += 1;
  }
  
  final void render()
  {
    // Clips painting to the 320 by 240 game area before the state paints.
    BaseCanvas.graphics.clipRect(0, 0, screenWidth, screenHeight);
    handleState(2);
    if (cheatEnabled)
    {
      // Frame rate over windows longer than one second; for example, 45 frames in 1500 ms gives
      // 1000*45/1500 = 30.
      fpsFrames += 1;
      long now = System.currentTimeMillis();
      if (now - fpsTimestamp > 1000L)
      {
        fps = 1000 * fpsFrames / (int)(now - fpsTimestamp);
        fpsFrames = 0;
        fpsTimestamp = now;
      }
      if (textRenderer != null)
      {
        // Widens the clip to the whole canvas so the black 20-pixel strip can cover the top edge
        // whatever the game area is.
        BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
        BaseCanvas.graphics.setColor(-16777216);
        BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, BaseCanvas.canvasWidth, 20);
        textRenderer.setStyle(1);
        textRenderer.drawString(BaseCanvas.graphics, "" + fps, 5, 5, 20, true);
        // Total and free heap in KB, drawn right-aligned with the frame rate on the left.
        long total = Runtime.getRuntime().totalMemory() / 1024L;
        long free = Runtime.getRuntime().freeMemory() / 1024L;
        textRenderer.drawString(BaseCanvas.graphics, "MEM: " + free + "/" + total, Layout.SCREEN_WIDTH - 5, 5, 24, true);
      }
    }
  }
  
  private static void setState(int next)
  {
    // Only queues the change; the current state keeps running until update() next performs the
    // transition.
    nextState = next;
    stateChanged = true;
    frameCounter = 0;
  }
  
  // event: 0 = enter, 1 = update, 2 = paint, 5 = leave
  private static void handleState(int event)
  {
    switch (state)
    {
    case 0: 
      if (event == 1)
      {
        // State 0 passes straight to the splash; its leave branch is where cursorImage is loaded,
        // once, for every later screen.
        setState(1);
      }
      else if ((event == 5) && (cursorImage == null))
      {
        BaseCanvas.openPack("/F3.png");
        cursorImage = loadImage(1, 1, true, true);
        BaseCanvas.closePack();
      }
      break;
    case 1: 
      if (event == 0)
      {
        // Loads the four splash images from the F4 pack and allocates one ARGB int per screen
        // pixel for the fade overlay.
        BaseCanvas.openPack("/F4.png");
        if (loadingImages == null) {
          loadingImages = new Sprite[4];
        }
        for (int idx = 0; idx < 4; idx++) {
          loadingImages[idx] = loadImage(idx, 1, true, true);
        }
        BaseCanvas.closePack();
        pixelBuffer = new int[screenWidth * screenHeight];
        splashDone = false;
        animation = new SpriteSequence();
        loadFrame = 0;
        loadIndex = 0;
        // Splash sequence sits 160 pixels across, which is the horizontal centre of the 320-wide
        // screen.
        animation.setPosition(160, 34);
        animation.setSprite(loadingImages[loadIndex]);
      }
      else if (event == 1)
      {
        for (int idx = 0; idx < pixelBuffer.length; idx++)
        {
          // Each 60-frame block fades the white overlay from opaque to nearly clear. loadFrame 0
          // gives 255, and 30 gives 255 - 30*255/60 = 255 - 127 = 128, because the expression is
          // evaluated left to right.
          int alpha = 255 - loadFrame % 60 * 255 / 60;
          pixelBuffer[idx] = (alpha << 24 | 0xFFFFFF);
        }
        // One splash image per 60 frames; loadFrame 240 gives index 4, which ends the splash
        // before images[4] could be read.
        if ((loadIndex = loadFrame / 60) >= 4)
        {
          splashDone = true;
        }
        else if (loadFrame % 60 == 0)
        {
          animation.setSprite(loadingImages[loadIndex]);
          animation.setAnimation(0);
        }
        // Key 19 skips the rest of the splash.
        if ((splashDone) || (BaseCanvas.isKeyPressed(19))) {
          setState(2);
        }
        animation.update();
        loadFrame += 1;
      }
      else if (event == 2)
      {
        BaseCanvas.graphics.setColor(16777215);
        BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
        animation.draw();
        // The overlay is drawn with alpha processing on top of the animation, so each image fades
        // in from white.
        BaseCanvas.graphics.drawRGB(pixelBuffer, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        drawIcons(-1, 77);
      }
      else if (event == 5)
      {
        // Frees the splash images and the overlay buffer, so they cost no memory after the splash.
        for (int idx = 0; idx < loadingImages.length; idx++)
        {
          loadingImages[idx].release();
          loadingImages[idx] = null;
        }
        loadingImages = null;
        pixelBuffer = null;
      }
      break;
    case 2: 
      if (event == 0)
      {
        // Loads the title image and text table 0, builds the shared text sprite once, prepares the
        // title MIDI, and reads the persisted retry count and flag.
        BaseCanvas.openPack("/F3.png");
        if (introImage == null) {
          introImage = loadImage(0, 1, true, true);
        }
        BaseCanvas.closePack();
        BaseCanvas.loadTexts("/FMT.png", 0);
        if (textRenderer == null)
        {
          textRenderer = new Sprite();
          textRenderer.load("/jy.png");
          textRenderer.setPalette(palette);
          textRenderer.spacing = 3;
        }
        // playMidi only prepares the player; it starts only through startMusic when musicOn is
        // set.
        playMidi("/title.mid");
        persistData(false);
      }
      else if (event == 1)
      {
        // On arrival from play (6) or the in-game menu (7), the sound prompt is skipped and music
        // restarts. Any other arrival, including the first boot, asks about sound first.
        if ((previousState != 7) && (previousState != 6))
        {
          setState(3);
        }
        else
        {
          setState(4);
          startMusic();
        }
      }
      break;
    case 3: 
      if (event == 0)
      {
        // Sub-screen 1 asks whether to turn sound on (key 18) or leave it off (key 19); sub-screen
        // 2 shows the title until key 5 or 11 is pressed.
        subState = 1;
      }
      else if (event == 1)
      {
        if (subState == 1)
        {
          if (BaseCanvas.isKeyPressed(18))
          {
            musicOn = true;
            startMusic();
            subState = 2;
          }
          else if (BaseCanvas.isKeyPressed(19))
          {
            musicOn = false;
            subState = 2;
          }
        }
        else if ((subState == 2) && (
          (BaseCanvas.isKeyPressed(5)) || (BaseCanvas.isKeyPressed(11))))
        {
          // With no retries, entry 0 (value 8) is hidden, so the cursor starts on entry 1.
          if (retries == 0) {
            selectedOption = 1;
          } else {
            selectedOption = 0;
          }
          setState(4);
        }
      }
      else if (event == 2)
      {
        if (subState == 1)
        {
          BaseCanvas.graphics.setColor(0);
          BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
          textRenderer.setStyle(1);
          textRenderer.drawString(BaseCanvas.graphics, BaseCanvas.getText(14), screenWidth / 2, screenHeight / 2, 17, true);
          drawIcons(76, 77);
        }
        else if (subState == 2)
        {
          introImage.drawFrame(BaseCanvas.graphics, 2, 0, 0, 0, 0, 0, 0);
          int frames = introImage.getFrameCount(1);
          // Advances the title animation every 6 frames and wraps over the sprite's frame count.
          int frame = frameCounter / 6 % frames;
          introImage.drawFrame(BaseCanvas.graphics, 1, frame, screenWidth / 2, screenHeight * 8 / 9, 0, 0, 0);
        }
      }
      break;
    case 4: 
      if (event == 0)
      {
        if (introImage == null)
        {
          BaseCanvas.openPack("/F3.png");
          introImage = loadImage(0, 1, true, true);
          BaseCanvas.closePack();
        }
        // The title menu always opens on the list (sub-screen 15) and returns there when key 19 is
        // pressed on an option screen.
        subState = 15;
      }
      else if (event == 1)
      {
        switch (subState)
        {
        case 8: 
          setState(5);
          break;
        case 9: 
        {
          // Starts a new game: with no retries there is nothing to lose and the reset happens at
          // once; otherwise key 18 confirms and key 19 cancels. The reset keeps hasKey.
          if (retries == 0)
          {
            resetSave();
            setState(5);
            break;
          }
          int key;
          if ((key = BaseCanvas.getKey()) == 18)
          {
            resetSave();
            setState(5);
          }
          else if (key == 19)
          {
            subState = 15;
          }
          break;
        }
        case 10: 
          switch (BaseCanvas.getKey())
          {
          case 5: 
          case 11: 
            toggleMusic();
            break;
          case 19: 
            subState = 15;
          }
          break;
        case 11: 
          // The two difficulty pages are clamped at both ends, not wrapped; selectIndex was set to
          // 0 when the option was picked.
          maxSelect = difficultyTexts.length - 1;
          switch (BaseCanvas.getKey())
          {
          case 3: 
          case 10: 
            if (--selectIndex < 0) {
              selectIndex = 0;
            }
            break;
          case 4: 
          case 12: 
            if (++selectIndex > maxSelect) {
              selectIndex = maxSelect;
            }
            break;
          case 19: 
            subState = 15;
          }
          break;
        case 12: 
          if (BaseCanvas.isKeyPressed(19)) {
            subState = 15;
          }
          break;
        case 14: 
          switch (BaseCanvas.getKey())
          {
          case 18: 
            // Sets BaseCanvas.runState to -1 for the base class to act on.
            BaseCanvas.runState = -1;
            break;
          case 19: 
            subState = 15;
          }
          break;
        case 15: 
          switch (BaseCanvas.getKey())
          {
          case 1: 
          case 8: 
            // Moving up skips the hidden entry with value 8 when retries is 0. Example with
            // retries 0: from 1, up gives 0 (value 8), then -1, which wraps to 5. Because the
            // index never rests on 0 in that case, the lookup before the wrap check stays in
            // range.
            selectedOption -= 1;
            if ((retries == 0) && (menuStates[selectedOption] == 8)) {
              selectedOption -= 1;
            }
            if (selectedOption < 0) {
              selectedOption = (menuStates.length - 1);
            }
            break;
          case 2: 
          case 14: 
            // Moving down wraps first and then skips the hidden entry; with retries 0, from 5 it
            // goes to 0 and then to 1.
            if (++selectedOption >= menuStates.length) {
              selectedOption = 0;
            }
            if ((retries == 0) && (menuStates[selectedOption] == 8)) {
              selectedOption += 1;
            }
            break;
          case 5: 
          case 11: 
          case 18: 
            // The chosen value becomes the sub-screen itself: 8 continue, 9 new game, 10 sound, 11
            // difficulty, 12 a text page, 14 confirm exit.
            subState = menuStates[selectedOption];
            selectIndex = 0;
          }
          break;
        }
      }
      else if (event == 2)
      {
        switch (subState)
        {
        case 8: 
          drawTitle();
          break;
        case 9: 
          drawTitle();
          // The confirmation text is only drawn when retries is nonzero, which matches the update
          // branch that resets at once otherwise.
          if (retries != 0)
          {
            String label = BaseCanvas.getText(28);
            short[] lines = textRenderer.wrapText(label, screenWidth - 20);
            textRenderer.drawWrapped(BaseCanvas.graphics, label, lines, screenWidth / 2, screenHeight / 2, 0, -1, 3, -1);
            drawIcons(76, 77);
          }
          break;
        case 10: 
        {
          drawTitle();
          cursorImage.drawFrame(BaseCanvas.graphics, 0, 0, screenWidth / 2 - 40, screenHeight / 2, 0, 0, 0);
          cursorImage.drawFrame(BaseCanvas.graphics, 0, 0, screenWidth / 2 + 30, screenHeight / 2, 1, 0, 0);
          String label = BaseCanvas.getText(musicOn ? 20 : 21);
          textRenderer.drawString(BaseCanvas.graphics, label, screenWidth / 2 - 10, screenHeight / 2, 0, true);
          String label3 = BaseCanvas.getText(16);
          textRenderer.drawString(BaseCanvas.graphics, label3, screenWidth / 2 - 10, 10, 0, true);
          drawIcons(-1, 77);
          break;
        }
        case 11: 
        {
          drawTitle();
          // Labels for the two difficulty pages, indexed by the same selectIndex as
          // difficultyTexts.
          int[] pageLabels = { 107, 108 };
          cursorImage.drawFrame(BaseCanvas.graphics, 0, 0, screenWidth / 2 + 30, screenHeight - 40, 0, 0, 0);
          cursorImage.drawFrame(BaseCanvas.graphics, 0, 0, screenWidth / 2 - 35, screenHeight - 40, 1, 0, 0);
          String label = BaseCanvas.getText(pageLabels[selectIndex]);
          textRenderer.drawString(BaseCanvas.graphics, label, screenWidth / 2 - 10, screenHeight - 40, 0, true);
          String label3 = BaseCanvas.getText(93);
          textRenderer.drawString(BaseCanvas.graphics, label3, screenWidth / 2 - 30, 10, 0, true);
          drawIcons(-1, 77);
          String difficulty = BaseCanvas.getText(difficultyTexts[selectIndex]);
          short[] lines = textRenderer.wrapText(difficulty, screenWidth - 20);
          textRenderer.drawWrapped(BaseCanvas.graphics, difficulty, lines, screenWidth / 2, screenHeight / 2, 0, -1, 3, -1);
          break;
        }
        case 12: 
        {
          drawTitle();
          String label = BaseCanvas.getText(65);
          textRenderer.drawString(BaseCanvas.graphics, label, screenWidth / 2 - 10, 10, 0, true);
          String details = BaseCanvas.getText(88);
          short[] lines = textRenderer.wrapText(details, screenWidth - 20);
          textRenderer.setStyle(1);
          textRenderer.drawWrapped(BaseCanvas.graphics, details, lines, screenWidth / 2, screenHeight / 2, 0, -1, 3, -1);
          drawIcons(-1, 77);
          break;
        }
        case 14: 
        {
          drawTitle();
          String label = BaseCanvas.getText(25);
          textRenderer.drawString(BaseCanvas.graphics, label, screenWidth / 2 - 60, screenHeight / 2, 0, true);
          drawIcons(76, 77);
          break;
        }
        case 15: 
        {
          drawTitle();
          textRenderer.setStyle(1);
          // Rows are 35 pixels apart from Layout.MENU_Y; the cursor uses the same step plus 8,
          // animated one frame per frame.
          for (int idx = 0; idx < menuStates.length; idx++) {
            cursorImage.drawModule(BaseCanvas.graphics, menuStates[idx], Layout.MENU_X, Layout.MENU_Y + idx * 35, 0, 0, 0);
          }
          int frames = cursorImage.getFrameCount(0);
          int frame = frameCounter % frames;
          cursorImage.drawFrame(BaseCanvas.graphics, 0, frame, Layout.MENU_CURSOR_X, Layout.MENU_Y + 35 * selectedOption + 8, 0, 0, 0);
          textRenderer.setStyle(1);
          drawIcons(76, -1);
          break;
        }
        }
      }
      else if (event == 5)
      {
        // Leaving the title menu frees the title image and stops music; state 2 reloads both when
        // it is entered again.
        if (introImage != null)
        {
          introImage.release();
          introImage = null;
        }
        stopMusic();
      }
      break;
    case 5: 
      if (event == 0)
      {
        // Loading is split into one step per update so the progress bar can repaint between steps.
        loadStep = 0;
        stopMusic();
      }
      else if (event == 1)
      {
        switch (loadStep)
        {
        case 0: 
          // The store is only built when absent. A load exception is printed and execution still
          // goes on to read node 0 and take its mode.
          if (saveStore == null)
          {
            saveStore = new SaveStore();
            try
            {
              saveStore.load(retries);
            }
            catch (Exception err)
            {
              err.printStackTrace();
            }
            currentNode = saveStore.getNode(0);
            setMode(currentNode.mode, currentNode.modeArg);
          }
          break;
        case 1: 
          // Steps 1 to 3 share the F4 pack opened here, which stays open until step 3 closes it,
          // so the order of these steps must be kept.
          BaseCanvas.openPack("/F4.png");
          if (menuImages == null) {
            menuImages = new Sprite[9];
          }
          if (menuImages[0] == null) {
            // The portrait's resource index equals the retry count, and the portrait becomes the
            // sequence used by dialog speaker 0.
            menuImages[0] = loadImage(retries, 1, true, true);
          }
          animation = new SpriteSequence();
          animation.setPosition(160, 0);
          animation.setSprite(menuImages[0]);
          break;
        case 2: 
          // menuImages slots: 1 is the area-select image, 2 to 5 are the backgrounds of areas 0 to
          // 3, 6 and 7 are the two ending screens, and 8 holds the effects and the heart module.
          if (menuImages[1] == null) {
            menuImages[1] = loadImage(4, 1, true, true);
          }
          break;
        case 3: 
          if (menuImages[2] == null) {
            menuImages[2] = loadImage(5, 1, true, true);
          }
          if (menuImages[3] == null) {
            menuImages[3] = loadImage(6, 1, true, true);
          }
          if (menuImages[4] == null) {
            menuImages[4] = loadImage(7, 1, true, true);
          }
          if (menuImages[5] == null) {
            menuImages[5] = loadImage(8, 1, true, true);
          }
          if (menuImages[6] == null) {
            menuImages[6] = loadImage(9, 1, true, true);
          }
          if (menuImages[7] == null) {
            menuImages[7] = loadImage(10, 1, true, true);
          }
          if (menuImages[8] == null) {
            menuImages[8] = loadImage(11, 1, true, true);
          }
          BaseCanvas.closePack();
          break;
        case 4: 
          BaseCanvas.openPack("/F5.png");
          if (selectImages == null) {
            selectImages = new Sprite[8];
          }
          for (int idx = 0; idx < 8; idx++) {
            if (selectImages[idx] == null) {
              selectImages[idx] = loadImage(idx, 1, true, true);
            }
          }
          // Both selection sequences start on select image 4, playing animation 0.
          if (selectSprites == null)
          {
            selectSprites = new SpriteSequence[2];
            selectSprites[0] = new SpriteSequence();
            selectSprites[1] = new SpriteSequence();
            selectSprites[0].setSprite(selectImages[4]);
            selectSprites[0].playAnimation(0, 1);
            selectSprites[1].setSprite(selectImages[4]);
            selectSprites[1].playAnimation(0, 1);
          }
          BaseCanvas.closePack();
          break;
        case 6: 
          // Step 5 does no work; step 6 loads text table 1. The increment then reaches 7, which
          // matches the divisor 7 of the progress bar.
          BaseCanvas.loadTexts("/FMT.png", 1);
        }
        loadStep += 1;
        // Runs garbage collection after every step so the memory released by one load can serve
        // the next.
        System.gc();
        if (loadStep >= 7) {
          setState(6);
        }
      }
      else if (event == 2)
      {
        BaseCanvas.graphics.setColor(0);
        BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
        // Bar layout on 320 by 240: width 256 at x 32, y 201. At loadStep 3 the fill is 3*255/7 =
        // 109 pixels and the colour is 109 shifted into the red byte.
        int barW = screenWidth * 8 / 10;
        int barX = screenWidth / 10;
        int barY = screenHeight * 9 / 10 - 15;
        int fillW = loadStep * (barW - 1) / 7;
        BaseCanvas.graphics.setColor(16777215);
        BaseCanvas.drawRect(barX, barY, barW, 15);
        int shade = (loadStep * 255 / 7) << 16;
        BaseCanvas.graphics.setColor(shade);
        BaseCanvas.fillRect(BaseCanvas.graphics, barX + 1, barY + 1, fillW, 14);
      }
      else if (event == 5)
      {
        // A first run (retries 0) shows intro texts 23 to 26 first; later runs go straight to area
        // select.
        if (retries == 0)
        {
          subState = 0;
          introTextId = 23;
        }
        else
        {
          subState = 1;
        }
      }
      break;
    case 6: 
      if (event == 0)
      {
        startMusic();
      }
      else if (event == 1)
      {
        // During area select or play, key 19 or a skip request from BaseCanvas opens the in-game
        // menu (state 7).
        if (((subState == 1) || (subState == 2)) && ((BaseCanvas.isKeyPressed(19)) || (BaseCanvas.skipRequested)))
        {
          setState(7);
        }
        else
        {
          switch (subState)
          {
          case 0: 
            if ((BaseCanvas.isKeyPressed(5)) || (BaseCanvas.isKeyPressed(11)))
            {
              // Each confirm shows the next intro text up to id 26, and the confirm after that
              // opens area select.
              if (introTextId < 26) {
                introTextId += 1;
              } else {
                subState = 1;
              }
            }
            break;
          case 1: 
          {
            int key;
            // Area select cycles through areas 0 to 3 in both directions.
            if ((((key = BaseCanvas.getKey()) == 3) || (key == 1) || (key == 10) || (key == 8)) && (--areaIndex < 0)) {
              areaIndex = 3;
            }
            if (((key == 4) || (key == 2) || (key == 12) || (key == 14)) && (++areaIndex >= 4)) {
              areaIndex = 0;
            }
            if ((key == 5) || (key == 11))
            {
              // Picking a different area builds a travel node: its mode 0 with argument -2 shows a
              // generated dialog, and its nextNode is the node the current one returns to. Picking
              // the current area just resumes that node's mode.
              if (areaIndex != currentNode.area)
              {
                nodeBuffer.area = (byte)areaIndex;
                nodeBuffer.returnNode = -1;
                nodeBuffer.nextNode = currentNode.returnNode;
                nodeBuffer.mode = 0;
                nodeBuffer.modeArg = -2;
                currentNode = nodeBuffer;
                setMode(0, -2);
              }
              subState = 2;
            }
            break;
          }
          case 2: 
            if (mode == 0)
            {
              if (modeArg == -2)
              {
                // The travel dialog has one line by speaker 2, then mode 3 advances. Its text is
                // text 18 with the first '@' replaced by the area name of the next node; for
                // example, "A@B" with area name "X" gives "AXB". It is rebuilt on every update
                // while shown.
                dialogBuffer.nextMode = 3;
                dialogBuffer.nextArg = -1;
                dialogBuffer.lines = new DialogLine[1];
                dialogBuffer.lines[0] = new DialogLine();
                dialogBuffer.lines[0].speaker = 2;
                dialogBuffer.lines[0].animation = 0;
                String template = BaseCanvas.getText(18);
                String sectName = getSectionName(saveStore.getNode(currentNode.nextNode).area);
                int at = template.indexOf('@');
                dialogBuffer.lines[0].text = template.substring(0, at) + sectName + template.substring(at + 1);
                dialog = dialogBuffer;
              }
              else
              {
                dialog = saveStore.getDialog(modeArg);
              }
              int key;
              // Confirm moves to the next line; after the last line the dialog's nextMode and
              // nextArg take over and the line index resets.
              if (((key = BaseCanvas.getKey()) == 5) || (key == 11)) {
                dialogIndex += 1;
              }
              if (dialogIndex >= dialog.lines.length)
              {
                setMode(dialog.nextMode, dialog.nextArg);
                dialogIndex = 0;
                dialog = null;
              }
              else
              {
                animation.setAnimation(dialog.lines[dialogIndex].animation);
                animation.update();
              }
            }
            else if (mode == 1)
            {
              levelInfo = saveStore.getLevel(modeArg);
              int key = BaseCanvas.getKey();
              // Up and down move the highlight among the choices and wrap at both ends.
              int length = levelInfo.choices.length;
              if (((key == 1) || (key == 8)) && 
                (--levelIndex < 0)) {
                levelIndex = (length - 1);
              }
              if (((key == 2) || (key == 14)) && 
                (++levelIndex >= length)) {
                levelIndex = 0;
              }
              if (stageStartTime >= stageEndTime)
              {
                // When time runs out, the highlighted choice's score is added and its own mode and
                // argument replace the level's defaults unless they are -1. For example, level
                // (3,-1) with choice (-1,7) gives mode 3 with argument 7.
                byte nextMode = levelInfo.nextMode;
                byte nextArg = levelInfo.nextArg;
                saveStore.addScore(levelInfo.choices[levelIndex].score);
                byte choiceMode = levelInfo.choices[levelIndex].nextMode;
                byte choiceArg = levelInfo.choices[levelIndex].nextArg;
                if (choiceMode != -1) {
                  nextMode = choiceMode;
                }
                if (choiceArg != -1) {
                  nextArg = choiceArg;
                }
                setMode(nextMode, nextArg);
                levelInfo = null;
              }
              else
              {
                stageStartTime += BaseCanvas.frameTime;
              }
            }
            else if (mode == 2)
            {
              // The event is looked up again each update. A won minigame is reset, the win score
              // is added, and the win mode follows.
              eventInfo = saveStore.getEvent(modeArg);
              Minigame.update();
              if (Minigame.isWon())
              {
                Minigame.reset();
                setMode(eventInfo.winMode, eventInfo.winArg);
                saveStore.addScore(eventInfo.winScore);
                eventInfo = null;
              }
              else if (Minigame.isLost())
              {
                // On a loss with neither minigamePlayed nor GameFlags.purchased set, it sets
                // feeCode "2", records pendingResult 1 and calls PlatformBridge.launch.
                if ((!minigamePlayed) && (!GameFlags.purchased))
                {
                  GameFlags.feeCode = "2";
                  pendingResult = 1;
                  PlatformBridge.launch(JMIDlet.instance, pendingResult);
                }
                System.out.println("minigame1: " + minigamePlayed);
                // minigamePlayed is set by resumeGame after a launch with pendingResult 1 returns
                // without purchase; it makes the same mode and argument restart and is then
                // cleared. If purchased is set instead, the fail mode follows. The fail score is
                // added on every lost update.
                if (minigamePlayed)
                {
                  Minigame.reset();
                  minigamePlayed = false;
                  System.out.println("minigame2: " + minigamePlayed);
                  setMode(mode, modeArg);
                }
                else if (GameFlags.purchased)
                {
                  Minigame.reset();
                  GameFlags.purchased = false;
                  setMode(eventInfo.failMode, eventInfo.failArg);
                }
                saveStore.addScore(eventInfo.failScore);
                eventInfo = null;
              }
            }
            // A plain if, not else-if, so a dialog or choice whose next mode is 3 advances in the
            // same update.
            if (mode == 3)
            {
              if (currentNode.nextNode == -1)
              {
                // At the last node (nextNode -1), the ending dialog is picked by comparing the
                // score with the pass score; a tie counts as passing.
                if (saveStore.getScore() >= saveStore.getPassScore()) {
                  setMode(0, saveStore.getGoodEnding());
                } else {
                  setMode(0, saveStore.getBadEnding());
                }
              }
              else
              {
                // While GameFlags.registered is false, each advance sets feeCode "4", records
                // pendingResult 0 and calls PlatformBridge.launch before moving on. Every advance
                // returns to area select.
                if (!GameFlags.registered)
                {
                  GameFlags.feeCode = "4";
                  pendingResult = 0;
                  PlatformBridge.launch(JMIDlet.instance, pendingResult);
                }
                subState = 1;
                currentNode = saveStore.getNode(currentNode.nextNode);
                setMode(currentNode.mode, currentNode.modeArg);
              }
            }
            else if (mode == 4)
            {
              subState = 3;
            }
            else if (mode == 5)
            {
              subState = 4;
            }
            break;
          case 3: 
            if ((BaseCanvas.isKeyPressed(5)) || (BaseCanvas.isKeyPressed(11))) {
              // Ending screen 3: the first three confirms raise and persist retries and reload the
              // story; after that it returns to the title. unloadAll drops the store, so state 5
              // loads a new one with the new retry count.
              if (retries < 3)
              {
                retries += 1;
                persistData(true);
                setState(5);
              }
              else
              {
                setState(2);
              }
              unloadAll();
            }
            break;
          case 4: 
            if ((BaseCanvas.isKeyPressed(5)) || (BaseCanvas.isKeyPressed(11)))
            {
              // Ending screen 4 sets GameFlags.fromEnding before the launch, so resumeGame can
              // tell this launch from the one after a lost minigame.
              GameFlags.fromEnding = true;
              GameFlags.feeCode = "2";
              pendingResult = 1;
              PlatformBridge.launch(JMIDlet.instance, pendingResult);
              unloadAll();
              setState(5);
              subState = 1;
            }
            break;
          }
        }
      }
      else if (event == 2)
      {
        switch (subState)
        {
        case 0: 
          BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
          BaseCanvas.graphics.setColor(0);
          BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
          if (retries == 0)
          {
            BaseCanvas.graphics.setColor(16777215);
            String label = BaseCanvas.getText(introTextId);
            short[] lines = textRenderer.wrapText(label, screenWidth - 20);
            textRenderer.setStyle(1);
            textRenderer.drawWrapped(BaseCanvas.graphics, label, lines, screenWidth / 2, screenHeight / 2, 0, -1, 3, -1);
            // The continue prompt blinks: it shows on frames 11 to 19 of every 20.
            if (frameCounter % 20 > 10)
            {
              String label3 = BaseCanvas.getText(1);
              textRenderer.drawString(BaseCanvas.graphics, label3, screenWidth / 2, screenHeight * 9 / 10, 17, true);
            }
          }
          break;
        case 1: 
          BaseCanvas.graphics.setColor(0);
          BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
          if ((menuImages != null) && (menuImages[1] != null))
          {
            // The area-select image has one animation per area, stepped every 4 frames.
            int frames = menuImages[1].getFrameCount(areaIndex);
            int frame = frameCounter / 4 % frames;
            menuImages[1].drawFrame(BaseCanvas.graphics, areaIndex, frame, 0, 0, 0, 0, 0);
            textRenderer.setStyle(1);
            String s2 = BaseCanvas.getText(17);
            String shown = BaseCanvas.getText(16);
            // Before leaving node 0 the ticker shows text 16; after that it shows text 17 with the
            // area and player names inserted.
            if ((saveStore != null) && (currentNode != saveStore.getNode(0)))
            {
              String sec = getSectionName(currentNode.area);
              String name = saveStore.getPlayerName();
              // Text 17 has an '@' for the area name and an '&' for the player name, with '@'
              // before '&'.
              shown = s2.substring(0, s2.indexOf('@')) + sec + s2.substring(s2.indexOf('@') + 1, s2.indexOf('&')) + name + s2.substring(s2.indexOf('&') + 1);
            }
            textRenderer.drawString(BaseCanvas.graphics, shown, scrollX, screenHeight - 2, 36, true);
            // Scrolls 2 pixels per frame and restarts at the right edge once the whole text,
            // measured into Sprite.lastWidth, has left the screen.
            scrollX -= 2;
            textRenderer.measureString(shown, null);
            if (scrollX < -Sprite.lastWidth) {
              scrollX = screenWidth;
            }
          }
          break;
        case 2: 
        {
          int show;
          if (mode == 2) {
            // A minigame with displayType 1 suppresses the area background.
            show = (eventInfo != null) && (eventInfo.displayType == 1) ? 0 : 1;
          } else {
            show = 1;
          }
          if (show == 0)
          {
            if (mode == 1)
            {
              BaseCanvas.graphics.setColor(0);
              BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
            }
          }
          else
          {
            Sprite background = null;
            // Only areas 0 to 3 have a background; any other area leaves background null.
            switch (currentNode.area)
            {
            case 0: 
              background = menuImages[2];
              break;
            case 1: 
              background = menuImages[3];
              break;
            case 2: 
              background = menuImages[4];
              break;
            case 3: 
              background = menuImages[5];
              break;
            }
            int frames = background.getFrameCount(0);
            int frame = frameCounter / 3 % frames;
            background.drawFrame(BaseCanvas.graphics, 0, frame, 0, 0, 0, 0, 0);
          }
          if ((mode == 0) && (dialog != null))
          {
            // Speaker 0 is the player: portrait, heart bar and the stored player name. Speaker 1
            // uses text 9 as the name. Other speakers show no name.
            byte speaker = dialog.lines[dialogIndex].speaker;
            if (speaker == 0)
            {
              if (menuImages[0] != null) {
                animation.draw();
              }
              drawProgress();
            }
            String dlgText = dialog.lines[dialogIndex].text;
            cursorImage.drawFrame(BaseCanvas.graphics, 4, 0, screenWidth / 2, screenHeight, 0, 0, 0);
            if (speaker == 0)
            {
              textRenderer.setStyle(8);
              String name = saveStore.getPlayerName();
              textRenderer.drawString(BaseCanvas.graphics, name, 35, Layout.DIALOG_NAME_Y, 17, true);
            }
            else if (speaker == 1)
            {
              textRenderer.setStyle(3);
              String label5 = BaseCanvas.getText(9);
              textRenderer.drawString(BaseCanvas.graphics, label5, 35, Layout.DIALOG_NAME_Y, 17, true);
            }
            BaseCanvas.graphics.setColor(16777215);
            short[] lines = textRenderer.wrapText(dlgText, Layout.DIALOG_TEXT_WIDTH);
            textRenderer.setStyle(1);
            textRenderer.drawWrapped(BaseCanvas.graphics, dlgText, lines, 10, Layout.DIALOG_TEXT_Y, 0, -1, 20, -1);
          }
          // drawLevelSelect draws only in mode 1; the minigame is drawn last so it sits over the
          // background.
          drawLevelSelect();
          if ((mode == 2) && (eventInfo != null)) {
            Minigame.draw(BaseCanvas.graphics);
          }
          break;
        }
        case 3: 
          BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
          BaseCanvas.graphics.setColor(0);
          BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
          if ((menuImages != null) && (menuImages[6] != null))
          {
            int frames = menuImages[6].getFrameCount(0);
            int frame = frameCounter / 3 % frames;
            menuImages[6].drawFrame(BaseCanvas.graphics, 0, frame, 0, 0, 0, 0, 0);
            textRenderer.setStyle(4);
            textRenderer.drawString(BaseCanvas.graphics, BaseCanvas.getText(13), screenWidth / 2, screenHeight / 2, 17, true);
            if (retries < 3) {
              textRenderer.drawString(BaseCanvas.graphics, BaseCanvas.getText(14), screenWidth / 2, screenHeight / 2 + 20, 17, true);
            }
            textRenderer.setStyle(1);
            textRenderer.drawString(BaseCanvas.graphics, BaseCanvas.getText(1), screenWidth / 2, screenHeight * 8 / 9, 17, true);
          }
          break;
        case 4: 
          BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
          BaseCanvas.graphics.setColor(0);
          BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
          if ((menuImages != null) && (menuImages[7] != null))
          {
            int frames = menuImages[7].getFrameCount(0);
            int frame = frameCounter / 4 % frames;
            menuImages[7].drawFrame(BaseCanvas.graphics, 0, frame, 0, 0, 0, 0, 0);
            textRenderer.setStyle(4);
            textRenderer.drawString(BaseCanvas.graphics, BaseCanvas.getText(15), screenWidth / 2, screenHeight / 2, 17, true);
            textRenderer.setStyle(1);
            textRenderer.drawString(BaseCanvas.graphics, BaseCanvas.getText(1), screenWidth / 2, screenHeight * 8 / 9, 17, true);
          }
          break;
        }
        // At most one effect starts per paint, checked in the order normal, perfect, miss; the
        // types 0, 2 and 1 pick the animation in menuImages[8]. Effects are polled only while
        // painting, in any sub-screen.
        if (SaveStore.pollNormalEffect())
        {
          effectShown = true;
          effectTimer = 0;
          effectType = 0;
        }
        else if (SaveStore.pollPerfectEffect())
        {
          effectShown = true;
          effectTimer = 0;
          effectType = 2;
        }
        else if (SaveStore.pollMissEffect())
        {
          effectShown = true;
          effectTimer = 0;
          effectType = 1;
        }
        if ((effectShown) && (menuImages != null) && (menuImages[8] != null))
        {
          int frames = menuImages[8].getFrameCount(effectType);
          // The effect stays visible for 17 paints. The timer counts 1 to 16 while frames advance
          // every 3 paints, and on the 17th paint it resets and frame 0 is drawn once more before
          // the effect hides.
          if (effectTimer++ > 15)
          {
            effectShown = false;
            effectTimer = 0;
          }
          int frame = effectTimer / 3 % frames;
          menuImages[8].drawFrame(BaseCanvas.graphics, effectType, frame, screenWidth / 2, screenHeight / 2, 0, 0, 0);
        }
        if ((subState == 1) || (subState == 2)) {
          drawIcons(-1, 78);
        }
      }
      break;
    case 7: 
      handleMainMenu(event);
      break;
    case 8: 
      if (event == 0)
      {
        // Loads text table 2 and, once, the play button and the Loader. On arrival from the title
        // menu it starts the text pages; otherwise it starts at sub-screen 3.
        BaseCanvas.loadTexts("/FMT.png", 2);
        BaseCanvas.openPack("/F4.png");
        if (playButton == null)
        {
          playButtonImage = loadImage(11, 1, true, true);
          playButton = new SpriteSequence(playButtonImage, screenWidth / 2, 0);
          playButton.playAnimation(3, -1);
        }
        BaseCanvas.closePack();
        if (loader == null) {
          loader = new Loader(JMIDlet.display);
        }
        if (previousState == 4)
        {
          subState = 0;
          pageIndex = 0;
        }
        else
        {
          subState = 3;
        }
      }
      else if (event == 1)
      {
        switch (subState)
        {
        case 0: 
          // Pages 0 to 2 advance on key 11; the last page waits for key 18 to start the loader.
          if (pageIndex < 3)
          {
            if (BaseCanvas.isKeyPressed(11)) {
              pageIndex += 1;
            }
          }
          else if ((pageIndex == 3) && (BaseCanvas.isKeyPressed(18)))
          {
            loader.start();
            subState = 1;
          }
          break;
        case 1: 
          if (loader.isFinished()) {
            subState = 2;
          }
          break;
        case 2: 
          if (BaseCanvas.isKeyPressed(18))
          {
            setState(5);
            // After the loader finishes, key 18 sets hasKey, saves it with retries, and loads the
            // story.
            hasKey = true;
            persistData(true);
          }
          break;
        // The other path: sub-screen 3, then 5, then 4 (which generates a profile), then 6 (which
        // shows it), then 7, then back to the title with everything unloaded.
        case 3: 
          if (BaseCanvas.isKeyPressed(18)) {
            subState = 5;
          }
          break;
        case 4: 
          if (BaseCanvas.isKeyPressed(18))
          {
            profile = new ProfileInfo();
            createProfile();
            subState = 6;
          }
          break;
        case 5: 
          if (BaseCanvas.isKeyPressed(18)) {
            subState = 4;
          }
          break;
        case 6: 
          if (BaseCanvas.isKeyPressed(18)) {
            subState = 7;
          }
          break;
        case 7: 
          if (BaseCanvas.isKeyPressed(18))
          {
            unloadAll();
            setState(2);
          }
          break;
        }
      }
      else if (event == 2)
      {
        // subStates 1 and 6 draw no background.
        if ((subState == 0) || (subState == 2) || (subState == 3) || (subState == 5) || (subState == 4) || (subState == 7))
        {
          BaseCanvas.graphics.setColor(0);
          BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
          // The play button sequence advances only while a backgrounded sub-screen is painted.
          playButton.tick(15);
          playButton.draw();
        }
        switch (subState)
        {
        case 0: 
          textRenderer.setStyle(1);
          // The page number is also the text id (0 to 3); the hint (text 39) blinks while more
          // pages follow.
          textRenderer.drawLines(BaseCanvas.graphics, textRenderer.splitLines(BaseCanvas.getText(pageIndex), screenWidth - 10), screenWidth / 2, screenHeight / 2, 3);
          if (pageIndex < 3)
          {
            if (frameCounter % 20 > 10) {
              textRenderer.drawString(BaseCanvas.graphics, BaseCanvas.getText(39), screenWidth / 2, screenHeight * 8 / 9, 17, true);
            }
            break;
          }
          drawIcons(76, -1);
          break;
        case 2: 
          textRenderer.setStyle(1);
          textRenderer.drawLines(BaseCanvas.graphics, textRenderer.splitLines(BaseCanvas.getText(52), screenWidth - 10), screenWidth / 2, screenHeight / 2, 3);
          drawIcons(76, -1);
          break;
        case 3: 
          textRenderer.setStyle(1);
          textRenderer.drawLines(BaseCanvas.graphics, textRenderer.splitLines(BaseCanvas.getText(53), screenWidth - 10), screenWidth / 2, screenHeight / 2, 3);
          drawIcons(76, -1);
          break;
        case 4: 
          textRenderer.setStyle(1);
          textRenderer.drawLines(BaseCanvas.graphics, textRenderer.splitLines(BaseCanvas.getText(54), screenWidth - 10), screenWidth / 2, screenHeight / 2, 3);
          drawIcons(76, -1);
          break;
        case 5: 
          textRenderer.setStyle(1);
          textRenderer.drawLines(BaseCanvas.graphics, textRenderer.splitLines(BaseCanvas.getText(56), screenWidth - 10), screenWidth / 2, screenHeight / 2, 3);
          drawIcons(76, -1);
          break;
        case 6: 
        {
          Graphics gfx = BaseCanvas.graphics;
          BaseCanvas.graphics.setColor(0);
          BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
          // Profile rows are 20 pixels apart, starting 20 below one eighth of the screen height,
          // with labels at one fifth of the width and values just past the centre.
          int y = screenHeight / 8;
          textRenderer.setStyle(1);
          y += 20;
          textRenderer.drawString(gfx, BaseCanvas.getText(6), screenWidth / 5, y, 17, true);
          textRenderer.drawString(gfx, profile.name, screenWidth / 2 + 10, y, 17, true);
          y += 20;
          textRenderer.drawString(gfx, BaseCanvas.getText(8), screenWidth / 5, y, 17, true);
          textRenderer.drawString(gfx, profile.age, screenWidth / 2 + 10, y, 17, true);
          y += 20;
          textRenderer.drawString(gfx, BaseCanvas.getText(13), screenWidth / 5, y, 17, true);
          textRenderer.drawString(gfx, profile.animalSign, screenWidth / 2 + 10, y, 17, true);
          y += 20;
          textRenderer.drawString(gfx, BaseCanvas.getText(26), screenWidth / 5, y, 17, true);
          textRenderer.drawString(gfx, profile.starSign, screenWidth / 2 + 10, y, 17, true);
          y += 20;
          textRenderer.drawString(gfx, BaseCanvas.getText(7), screenWidth / 5, y, 17, true);
          textRenderer.drawString(gfx, profile.birthday, screenWidth / 2 + 10, y, 17, true);
          y += 20;
          textRenderer.drawString(gfx, BaseCanvas.getText(9), screenWidth / 5, y, 17, true);
          textRenderer.drawString(gfx, profile.phone, screenWidth / 2 + 10, y, 17, true);
          drawIcons(76, -1);
          break;
        }
        case 7: 
          textRenderer.setStyle(1);
          textRenderer.drawLines(BaseCanvas.graphics, textRenderer.splitLines(BaseCanvas.getText(55), screenWidth - 10), screenWidth / 2, screenHeight / 2, 3);
          drawIcons(76, -1);
          break;
        }
      }
      else if (event == 5)
      {
        // The Loader reference is dropped, so the next entry builds a new one.
        playButtonImage.release();
        playButtonImage = null;
        playButton = null;
        loader = null;
      }
      break;
    }
    if (event == 1)
    {
      // Runs after the state's own update, so a cheat that changes subState takes effect on the
      // next frame.
      checkCheat();
    }
  }
  
  private static void drawTitle()
  {
    // Draws only while the title image is loaded; it is freed when the title menu is left.
    if (introImage != null)
    {
      introImage.drawFrame(BaseCanvas.graphics, 0, 0, 0, 0, 0, 0, 0);
    }
  }
  
  private static void persistData(boolean save)
  {
    // The record holds two bytes: [0] is retries and [1] is 1 when hasKey is set. When loading, a
    // missing record keeps the current values.
    if (save)
    {
      byte[] data = new byte[2];
      data[0] = retries;
      data[1] = ((byte)(hasKey ? 1 : 0));
      BaseCanvas.saveRecord("RMS_SMDYSH", data);
    }
    else
    {
      byte[] data;
      if ((data = BaseCanvas.loadRecord("RMS_SMDYSH")) != null)
      {
        retries = data[0];
        hasKey = data[1] == 1;
      }
    }
  }
  
  private static void resetSave()
  {
    // Only retries is cleared; hasKey is saved with its current value.
    retries = 0;
    persistData(true);
  }
  
  private static void toggleMusic()
  {
    // Flips musicOn in the condition, then starts or stops playback to match the new value.
    if (musicOn = !musicOn) {
      startMusic();
    } else {
      stopMusic();
    }
  }
  
  private static void handleMainMenu(int event)
  {
    // mainMenuSel -1 is the list; any other value is the chosen entry's value and selects that
    // screen.
    if (event == 0)
    {
      mainMenuIndex = 0;
      mainMenuSel = -1;
    }
    else if (event == 1)
    {
      switch (mainMenuSel)
      {
      case -1: 
        switch (BaseCanvas.getKey())
        {
        case 1: 
        case 8: 
          // Wraps with modulo. With 4 entries, moving up from 0 gives (0+4-1)%4 = 3, and moving
          // down from 3 gives 0.
          mainMenuIndex = 
            ((mainMenuIndex + mainMenuStates.length - 1) % mainMenuStates.length);
          break;
        case 2: 
        case 14: 
          mainMenuIndex = ((mainMenuIndex + 1) % mainMenuStates.length);
          break;
        case 5: 
        case 11: 
        case 18: 
          mainMenuSel = mainMenuStates[mainMenuIndex];
          break;
        case 19: 
          // Resuming play flags the minigame for a full redraw.
          setState(6);
          Minigame.needsRepaint = true;
        }
        break;
      case 8: 
        setState(6);
        Minigame.needsRepaint = true;
        break;
      case 10: 
      {
        int key;
        if (((key = BaseCanvas.getKey()) == 11) || (key == 5)) {
          toggleMusic();
        } else if (key == 19) {
          mainMenuSel = -1;
        }
        break;
      }
      case 11: 
        if (BaseCanvas.isKeyPressed(19)) {
          mainMenuSel = -1;
        }
        break;
      case 15: 
        if (BaseCanvas.isKeyPressed(18))
        {
          // Quitting drops the loaded story; continuing later reloads it from SaveStore in state
          // 5.
          unloadAll();
          setState(2);
        }
        else if (BaseCanvas.isKeyPressed(19))
        {
          mainMenuSel = -1;
        }
        break;
      }
    }
    else if (event == 2)
    {
      BaseCanvas.graphics.setColor(0);
      BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
      switch (mainMenuSel)
      {
      case -1: 
      {
        int frames = cursorImage.getFrameCount(0);
        for (int idx = 0; idx < mainMenuStates.length; idx++)
        {
          // Rows are 45 pixels apart from y 40; the cursor beside the chosen row animates every 2
          // frames.
          int cy = 40 + idx * 45;
          cursorImage.drawModule(BaseCanvas.graphics, mainMenuStates[idx], screenWidth / 2, cy, 0, 0, 0);
          if (idx == mainMenuIndex)
          {
            int fr = frameCounter / 2 % frames;
            cursorImage.drawFrame(BaseCanvas.graphics, 0, fr, 45, cy + 5, 0, 0, 0);
          }
        }
        drawIcons(76, 77);
        break;
      }
      case 10: 
        textRenderer.setStyle(4);
        textRenderer.drawString(BaseCanvas.graphics, BaseCanvas.getText(3), screenWidth / 2, 5, 17, true);
        textRenderer.setStyle(1);
        textRenderer.drawString(BaseCanvas.graphics, BaseCanvas.getText(musicOn ? 4 : 5), screenWidth / 2, screenHeight / 2, 17, true);
        drawIcons(-1, 77);
        break;
      case 11: 
      {
        textRenderer.setStyle(4);
        textRenderer.drawString(BaseCanvas.graphics, BaseCanvas.getText(6), screenWidth / 2, 5, 17, true);
        textRenderer.setStyle(3);
        short[] lines = textRenderer.wrapText(BaseCanvas.getText(8), screenWidth - 15);
        textRenderer.drawWrapped(BaseCanvas.graphics, BaseCanvas.getText(8), lines, screenWidth / 2, screenHeight / 2, 0, -1, 3, -1);
        drawIcons(-1, 77);
        break;
      }
      case 15: 
      {
        short[] lines = textRenderer.wrapText(BaseCanvas.getText(7), screenWidth - 15);
        textRenderer.drawWrapped(BaseCanvas.graphics, BaseCanvas.getText(7), lines, screenWidth / 2, screenHeight / 2, 0, -1, 3, -1);
        drawIcons(76, 77);
        break;
      }
      }
    }
    else if (event == 5)
    {
      // Clears BaseCanvas.frameTime on leaving the menu; the mode-1 choice timer adds this value
      // on each update.
      BaseCanvas.frameTime = 0;
    }
  }
  
  private static void unloadAll()
  {
    // Releases the story store and every menu and select image and drops the sequences. Each
    // loading step checks for null, so state 5 rebuilds them all. textRenderer and cursorImage are
    // kept.
    stopMusic();
    if (saveStore != null)
    {
      saveStore.release();
      saveStore = null;
    }
    if (menuImages != null)
    {
      for (int idx = 0; idx < menuImages.length; idx++) {
        if (menuImages[idx] != null)
        {
          menuImages[idx].release();
          menuImages[idx] = null;
        }
      }
      menuImages = null;
    }
    if (selectImages != null)
    {
      for (int idx = 0; idx < selectImages.length; idx++) {
        if (selectImages[idx] != null)
        {
          selectImages[idx].release();
          selectImages[idx] = null;
        }
      }
      selectImages = null;
    }
    if (selectSprites != null)
    {
      selectSprites[0] = null;
      selectSprites[1] = null;
      selectSprites = null;
    }
    animation = null;
  }

  private static String getSectionName(int sectionId)
  {
    // Areas 0 to 3 map to texts 19 to 22; any other id returns null.
    String name = null;
    switch (sectionId)
    {
    case 0: 
      name = BaseCanvas.getText(19);
      break;
    case 1: 
      name = BaseCanvas.getText(20);
      break;
    case 2: 
      name = BaseCanvas.getText(21);
      break;
    case 3: 
      name = BaseCanvas.getText(22);
    }
    return name;
  }
  
  private static void setMode(int newMode, int newArg)
  {
    // Entering mode 1 opens a 5000-long choice window and moves the highlight to the first choice;
    // other modes only record mode and argument.
    if (newMode == 1)
    {
      stageStartTime = System.currentTimeMillis();
      stageEndTime = stageStartTime + 5000L;
      levelIndex = 0;
    }
    mode = newMode;
    modeArg = newArg;
  }
  
  private static void drawLevelSelect() {
    // Draws the choice title in a banner, then one row per choice, 58 pixels apart from y 66.
    if ((mode == 1) && (levelInfo != null))
    {
      String levelName = levelInfo.title;
      cursorImage.drawFrame(BaseCanvas.graphics, 5, 0, screenWidth / 2, 0, 0, 0, 0);
      textRenderer.setStyle(3);
      short[] lines = textRenderer.wrapText(levelName, Layout.CHOICE_TEXT_WIDTH);
      textRenderer.drawWrapped(BaseCanvas.graphics, levelName, lines, screenWidth / 2, 7, 0, -1, 17, -1);
      int length = levelInfo.choices.length;
      textRenderer.setStyle(1);
      for (int idx = 0; idx < length; idx++)
      {
        int cy = 66 + idx * 58;
        cursorImage.drawFrame(BaseCanvas.graphics, 6, 0, screenWidth / 2, cy, 0, 0, 0);
        if (idx == levelIndex)
        {
          // Countdown bar darkens from black to red as the choice timer runs out.
          int barColor = (int)(255L - (stageEndTime - stageStartTime) * 255L / 5000L) << 16;
          BaseCanvas.graphics.setColor(barColor);
          // Time left is end minus start. For example, 2500 left on 320 width gives a bar
          // 2500*318/5000 = 159 wide and red 255 - 127 = 128. The bar shrinks as time runs out and
          // is skipped while it spans the full width.
          long barWidth = (stageEndTime - stageStartTime) * (screenWidth - 2) / 5000L;
          if (barWidth < screenWidth - 2) {
            BaseCanvas.fillRoundRect(6, cy + 5, (int)barWidth, 47, 15, 15);
          }
        }
        String name = levelInfo.choices[idx].text;
        short[] lines2 = textRenderer.wrapText(name, Layout.CHOICE_TEXT_WIDTH);
        textRenderer.drawWrapped(BaseCanvas.graphics, name, lines2, 10, cy + 7, 0, -1, 20, -1);
      }
    }
  }
  
  private static void drawProgress()
  {
    // One full heart per 20 points, then a partial heart clipped to the remainder. For example,
    // score 47 with 20-pixel hearts gives 2 full hearts and a partial 7*20/20 = 7 pixels wide.
    int score = saveStore.getScore();
    menuImages[8].getFrameBounds(heartBounds, 25, 0, 0, 0);
    int x = 0;
    
    for (int idx = 0; idx < score / 20; idx++)
    {
      menuImages[8].drawModule(BaseCanvas.graphics, 25, x, 2, 0, 0, 0);
      x += heartBounds[2] + 1;
    }
    int partW = score % 20 * heartBounds[2] / 20;
    int partH = heartBounds[3];
    BaseCanvas.setClip(BaseCanvas.graphics, x, 2, partW, partH);
    menuImages[8].drawModule(BaseCanvas.graphics, 25, x, 2, 0, 0, 0);
    // Restores the full-screen clip for the dialog drawn next.
    BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
  }
  
  private static void createProfile()
  {
    // Name parts come from texts 67 to 81 (first part) and 82 to 100 (one or two more parts).
    int[] names1 = new int[15];
    int[] names2 = new int[19];
    for (int idx = 67; idx < 82; idx++) {
      names1[(idx - 67)] = idx;
    }
    for (int idx = 82; idx < 101; idx++) {
      names2[(idx - 82)] = idx;
    }
    Random random = new Random();
    int threeParts = random.nextInt(2);
    int firstPart = random.nextInt(names1.length);
    int secondPart = random.nextInt(names2.length);
    int thirdPart = random.nextInt(names2.length);
    if (threeParts == 1) {
      profile.name = (BaseCanvas.getText(names1[firstPart]) + BaseCanvas.getText(names2[secondPart]) + 
        BaseCanvas.getText(names2[thirdPart]));
    } else {
      profile.name = (BaseCanvas.getText(names1[firstPart]) + BaseCanvas.getText(names2[secondPart]));
    }
    // Age is 17 to 25. The sign text id is (12 - age%12 + 2)%12 + 14; for example, age 20 gives
    // (12-8+2)%12 + 14 = 20.
    int age = 25 - random.nextInt(9);
    profile.age = ("" + age);
    int signIdx = (12 - age % 12 + 2) % 12 + 14;
    profile.animalSign = BaseCanvas.getText(signIdx);
    int month = 1 + random.nextInt(12);
    int day = 1 + random.nextInt(28);
    String zodiac = null;
    // The date ranges map to texts 27 to 38. Every match overwrites zodiac, so where two ranges
    // share a day, such as March 20, the later check wins.
    if (((month == 3) && (day >= 20)) || ((month == 4) && (day <= 19))) {
      zodiac = BaseCanvas.getText(27);
    }
    if (((month == 4) && (day >= 20)) || ((month == 5) && (day <= 20))) {
      zodiac = BaseCanvas.getText(28);
    }
    if (((month == 5) && (day >= 21)) || ((month == 6) && (day <= 21))) {
      zodiac = BaseCanvas.getText(29);
    }
    if (((month == 6) && (day >= 22)) || ((month == 7) && (day <= 22))) {
      zodiac = BaseCanvas.getText(30);
    }
    if (((month == 7) && (day >= 23)) || ((month == 8) && (day <= 22))) {
      zodiac = BaseCanvas.getText(31);
    }
    if (((month == 8) && (day >= 23)) || ((month == 9) && (day <= 22))) {
      zodiac = BaseCanvas.getText(32);
    }
    if (((month == 9) && (day >= 23)) || ((month == 10) && (day <= 23))) {
      zodiac = BaseCanvas.getText(33);
    }
    if (((month == 10) && (day >= 24)) || ((month == 11) && (day <= 22))) {
      zodiac = BaseCanvas.getText(34);
    }
    if (((month == 11) && (day >= 23)) || ((month == 12) && (day <= 21))) {
      zodiac = BaseCanvas.getText(35);
    }
    if (((month == 12) && (day >= 22)) || ((month == 1) && (day <= 19))) {
      zodiac = BaseCanvas.getText(36);
    }
    if (((month == 1) && (day >= 20)) || ((month == 2) && (day <= 18))) {
      zodiac = BaseCanvas.getText(37);
    }
    if (((month == 2) && (day >= 19)) || ((month == 3) && (day <= 20))) {
      zodiac = BaseCanvas.getText(38);
    }
    profile.starSign = zodiac;
    profile.birthday = ("" + month + "." + day);
    int[] codes = { 138, 158, 139, 133, 187, 151, 152 };
    // The phone number is one of the listed prefixes followed by an eight-digit number from
    // 10000000 to 29999999.
    profile.phone = ("" + codes[random.nextInt(codes.length)] + "" + (random.nextInt(20000000) + 10000000));
  }
  
  // Returns null when the resource is too short to hold sprite data.
  private static Sprite loadImage(int imageId, int count, boolean flagA, boolean flagB)
  {
    int releaseData = 1;
    int buildImages = 1;
    int paletteMask = 1;
    byte[] data;
    // Reads resource imageId from the currently open pack, so callers open a pack before calling
    // and close it afterwards.
    if ((data = BaseCanvas.readResource(imageId)).length <= 26) {
      return null;
    }
    Sprite sprite = new Sprite();
    sprite.load(data, 0);
    // With paletteMask 1 only palette 0 gets an image, provided the sprite has at least one
    // palette; the raw data is then freed.
    for (int bit = 0; (paletteMask >> bit != 0) && (bit < sprite.paletteCount); bit++) {
      if (((paletteMask >> bit & 1) != 0) && (buildImages != 0)) {
        sprite.createImage(bit, 0, -1, -1);
      }
    }
    if ((buildImages != 0) && (releaseData != 0)) {
      sprite.freeData();
    }
    return sprite;
  }
  
  private static void drawIcons(int leftIcon, int rightIcon)
  {
    // -1 skips a corner. Icons sit at the bottom-left and bottom-right corners, which
    // pointerReleased maps to keys -6 and -7.
    if (leftIcon != -1)
    {
      cursorImage.drawModule(BaseCanvas.graphics, leftIcon, 0, screenHeight, 0, 0, 0);
    }
    if (rightIcon != -1)
    {
      cursorImage.drawModule(BaseCanvas.graphics, rightIcon, screenWidth, screenHeight, 0, 0, 0);
    }
  }
  
  private static void playMidi(String path)
  {
    try
    {
      // Builds a looping player (loop count -1) from the resource; any failure is swallowed, which
      // leaves midiPlayer as it was or partly prepared.
      InputStream stream = path.getClass().getResourceAsStream(path);
      midiPlayer = Manager.createPlayer(stream, "audio/midi");
      midiPlayer.realize();
      midiPlayer.prefetch();
      midiPlayer.setLoopCount(-1);
      stream.close();
    }
    catch (Exception ignored) {}
  }
  
  private static void startMusic()
  {
    // Does nothing while sound is off. Because stopMusic closes and clears the player, a new one
    // is built from the title MIDI before each start.
    if (!musicOn) {
      return;
    }
    stopMusic();
    if (midiPlayer == null)
    {
      playMidi("/title.mid");
    }
    try
    {
      midiPlayer.start();
    }
    catch (Exception err)
    {
      err.printStackTrace();
    }
  }
  
  private static void stopMusic()
  {
    // The player is closed and cleared so the next start rebuilds it; if stop throws, the
    // reference stays set.
    if (midiPlayer != null) {
      try
      {
        midiPlayer.stop();
        midiPlayer.deallocate();
        midiPlayer.close();
        midiPlayer = null;
      }
      catch (MediaException ignored) {}
    }
  }
  
  private static void checkCheat()
  {
    // A key of -1 leaves every sequence's progress unchanged; any other key that does not match
    // the next expected value resets that sequence to -1.
    int key = BaseCanvas.getKey();
    for (int idx = 0; idx < cheatProgress.length; idx++)
    {
      if (key == cheatSequences[idx][(cheatProgress[idx] + 1)]) {
        cheatProgress[idx] += 1;
      } else if (key != -1) {
        cheatProgress[idx] = -1;
      }
      // A full match (progress equal to length minus 1) fires the action and resets. Sequence 0
      // jumps to ending screen 3 and sequence 1 to screen 4, but only during play; sequence 2
      // toggles the frame rate and memory overlay.
      if (cheatProgress[idx] == cheatSequences[idx].length - 1)
      {
        switch (idx)
        {
        case 0: 
          if (state == 6) {
            subState = 3;
          }
          break;
        case 1: 
          if (state == 6) {
            subState = 4;
          }
          break;
        case 2: 
          cheatEnabled = !cheatEnabled;
          break;
        }
        cheatProgress[idx] = -1;
      }
    }
  }
  
  protected final void pointerReleased(int x, int y)
  {
    // Taps in the bottom corners act as keys -6 and -7; a tap anywhere else during a minigame acts
    // as key 48.
    if ((x < 30) && (y > 220))
    {
      keyPressed(-6);
      return;
    }
    if ((x > 290) && (y > 220))
    {
      keyPressed(-7);
      return;
    }
    if ((state == 6) && (subState == 2) && (mode == 2)) {
      keyPressed(48);
    }
  }

  protected final void resumeGame()
  {
    if (GameFlags.purchased)
    {
      // After a purchase, if the last launch came from a node advance (0) or from ending screen 4
      // (1 with fromEnding), the flags clear and the game returns to the title with everything
      // unloaded.
      if (((pendingResult == 1) && (GameFlags.fromEnding)) || (pendingResult == 0))
      {
        GameFlags.purchased = false;
        GameFlags.fromEnding = false;
        unloadAll();
        setState(2);
      }
    }
    else
    {
      // fromEnding is cleared just before the test, so this branch depends only on pendingResult
      // 1. It sets minigamePlayed, which makes the next lost minigame restart.
      if (GameFlags.fromEnding) {
        GameFlags.fromEnding = false;
      }
      if ((pendingResult == 1) && (!GameFlags.fromEnding))
      {
        System.out.println("resume1: " + minigamePlayed);
        minigamePlayed = true;
        System.out.println("resume2: " + minigamePlayed);
      }
    }
    super.resumeGame();
    startMusic();
  }

  protected final void pauseGame()
  {
    // Stops the player before the base pause; resumeGame restarts it only if sound is on.
    stopMusic();
    super.pauseGame();
  }
}
