/*
 * Runs a J2ME game client on one full-screen canvas, switching between intro, resource loading,
 * title menu, world loading, play, opening cutscene, sub-game and exit screens according to the
 * static `state`. A background thread (`run`) polls the game socket, sends keep-alives and
 * repaints about every 120 ms. Each `render` call draws the current state and then advances
 * whichever HTTP or SMS request `requestType` names. Form items pass colon-separated command
 * strings to `handleServerCommand`, which replies to the socket, switches servers or runs one of
 * many game commands. Most state is static and reached through the singleton `instance`, so
 * `setState` must run after the constructor has assigned it.
 */
package unnamed;

import main.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends BaseCanvas implements Runnable {
   /**
    * Target frame period in milliseconds. `run` waits for whatever is left of it after each
    * repaint.
    */
   private static int frameDelay = 120;
   public static int charWidth;
   public static int fontHeight;
   public static GameScreen instance;
   public Font font;
   /**
    * `run` keeps looping only while this field still refers to the thread running it. Setting it
    * to null in `stopLoop` makes the loop end after its current pass.
    */
   private volatile Thread loopThread;
   /**
    * Top-level screen that `render` switches on: 0 intro, 1 resource loading, 2 title carousel, 3
    * world loading, 4 play, 7 sub-game, 8 opening scene, 9 exit prompt, 10 promo and exit screen.
    */
   public static byte state;
   /**
    * Within state 4, 0 is normal play. In 1, `renderGame` shows a message box over the map and
    * returns to 0 once `frameCounter` reaches 600.
    */
   public static byte subState;
   /**
    * Start times in milliseconds, written by `startTimer` and checked by `timerElapsed`. Only slot
    * 0 is used, by the intro.
    */
   private long[] timers = new long[1];
   /**
    * Selected entry of the title carousel. Keys and taps wrap it in both directions over
    * `TextRenderer.carouselIds`.
    */
   private byte menuIndex = 0;
   private WorldMap worldView;
   /**
    * Hero that receives pointer input and whose tile position the HUD and minimap show. It starts
    * as the `Commander` singleton.
    */
   public Hero player = Commander.getInstance();
   /**
    * Position that `setPlayer` copies back into the `Commander` hero when control returns to it.
    */
   public Avatar savedPlayer;
   /**
    * Game socket. It stays null until a server switch or guest login opens one. `renderOverlay`
    * ends the session as soon as it reports closed.
    */
   public static GameSocket connection;
   /**
    * Shared progress counter. In state 1 it counts frames from 0 to 33. In state 3 it is a
    * percentage that rises by 5 per frame up to 100.
    */
   public static int loadProgress;
   public static String sendText;
   public static String userName;
   public static String password;
   public static String newPassword;
   public static TextRenderer assets = new TextRenderer();
   /**
    * The single outstanding HTTP request. The poll methods treat its `state` as 0 still running, 1
    * finished with `data`, and 2 failed.
    */
   public HttpRequest httpRequest = null;
   /**
    * Filled from the `userId=` and `key=` lines of a login response. Both fall back to these
    * defaults when the response reports `hRet=1`.
    */
   public String userId = "DEFAULT_USER_ID";
   public String userKey = "";
   /**
    * Network mode, 0 or 1, saved under `cmKey`. Mode 1 skips the phone lookup and the gateway
    * login, and it picks the label put into the logon page.
    */
   public byte netType = 0;
   public static String roleName;
   public String[][] serverList;
   /**
    * Saved name and password pair, stored under the record key "user" and written back after a
    * successful passport login.
    */
   public static String[] loginInfo = new String[2];
   public static String guestId;
   /**
    * Channel, text and partner id of the last outgoing chat line. The `say` and `barChat` commands
    * set them just before sending a chat packet.
    */
   public byte sayChannel;
   public String chatText;
   public int chatPartnerId;
   /**
    * True when the `isLocal` application property is missing or "0". It decides whether the login
    * reply's server list is built into a page or a fixed selection page is shown.
    */
   public boolean isLocal;
   public static String channelId;
   public static String gameId;
   public static String roleKey = "";
   public static String settingsKey = "set";
   public static String cmKey = "http";
   public static String subgameKey = "subgame";
   /**
    * Flat queue of message pairs: a type number as a string, then the text. `addMessage` appends
    * and caps it; `renderOverlay` shows and removes the front pair.
    */
   public static Vector messages = new Vector();
   /**
    * For boxed messages, the number of frames the front message has been shown. For marquee
    * messages, how many pixels it has scrolled from the right edge.
    */
   private static short msgScroll = 0;
   private byte marqueePasses = 0;
   /**
    * Text colour per message type, indexed 0 to 4 by the type stored in `messages`.
    */
   public int[] messageColors = {16776960, 16777215, 65280, 16711680, 16155629};
   /**
    * When set, finishing world loading enters the opening scene (state 8) instead of play; the
    * flag is cleared once used.
    */
   public boolean openingScenePending;
   /**
    * Records whether the map-loaded packet already went out during this world load, so the final
    * step does not send it twice.
    */
   private boolean mapLoadedSent;
   /**
    * Incremented on every `render`. It paces the clock refresh (every 50 frames), the login hint
    * (every 1000) and the subState 1 timeout (600).
    */
   public static int frameCounter;
   /**
    * Guest sessions apply settings and UI colours but never write them to the record store.
    */
   public boolean isGuest;
   public String[] registerFields = new String[3];
   /**
    * Twenty-one option bytes. As used here: 0 palette, 1 view mode, 2 health potion mode, 3 chat
    * display mode, 4 to 9 channel closed flags, 10 music off, 11 chat lines, 12 mana potion mode,
    * 13 to 19 the ban panel, 20 name display.
    */
   public byte[] settings;
   /**
    * When positive, `renderGame` draws it with icon 63 above the chat area. `endGame` resets it to
    * 0.
    */
   public byte serverIndex;
   public static FormPanel mainForm;
   public int introStep;
   /**
    * Holds the 14 intro logo images. At the end of the intro it is replaced by a 3-slot array of
    * logon images, which the loading bar and title use.
    */
   public static Image[] images = new Image[14];
   public static Image promoImage;
   public static Image dialogBackground;
   public static Image hbImage;
   /**
    * Selects the poller that `render` calls every frame: 0 gateway login, 2 phone lookup, 3
    * passport, 4 and 5 SMS, 6 and 7 charge result, 8 server list, 9 page; -1 means none.
    */
   private static byte requestType;
   /**
    * Passport request kind (0 balance, 1 charge, 2 login, 3 register, 4 password change). It is
    * passed on to the gateway and passport pollers.
    */
   private byte requestSubtype;
   /**
    * Points drawn on the minimap as [column, row, kind]. Kinds 2 and 4 are drawn yellow, all
    * others white.
    */
   public byte[][] mapPoints;
   public String mobile;
   public static boolean music_on;
   public static boolean isPause;
   /**
    * Set while a full-screen form covers a paused game. When the form goes away, the world map is
    * marked dirty so it is redrawn in full.
    */
   public static boolean mapRedrawPending;
   /**
    * Set on screens at most 180 pixels wide, where the location text in the HUD scrolls instead of
    * standing still.
    */
   public boolean scrollMarquee;
   public static String serverId = "0";
   public static boolean isExternalGame;
   public static String name;
   public static byte messageType;
   /**
    * Loop passes since the last keep-alive packet. `heartbeat` sends one at 250.
    */
   private int heartbeatCounter = 0;
   public static boolean hudShown;
   /**
    * Raw offset of the default time zone in milliseconds. `renderClock` adds it to the system time
    * to show local time.
    */
   private long offsetTime;
   public static String platform;
   private Image freeIcon;
   public int spinnerFrame = 0;
   public long frameTime;
   public static String[] newTip;
   /**
    * Darkness of the title logo overlay. `renderTitle` moves it by 20 each frame between about 80
    * and 240.
    */
   public int alphaVal = 100;
   public boolean alphaRising = true;
   /**
    * Reused twice: as the spread of the carousel arrows on the title, and as how far the two
    * loading images slide apart when loading ends.
    */
   public int slideOffset;
   public int carouselY;
   /**
    * Start time of the phone lookup or gateway login. The pollers give up on a request once 40
    * seconds have passed since it.
    */
   public long lastRequestTime = 0L;
   public boolean hideMinimap;
   /**
    * The minimap area starts near the top right. `initMinimap` recomputes it above the chat lines
    * once a map is loaded.
    */
   private int minimapZoneX = BaseCanvas.screenWidth - 29;
   private int minimapZoneY = 0;
   public int minimapLeft = minimapZoneX;
   public int minimapTop = minimapZoneY;
   /**
    * Pixels per thousand map units on each axis, computed by `initMinimap`. The Y scale is half
    * the X scale, which gives the isometric diamond its shape.
    */
   public int minimapScaleX = 0;
   public int minimapScaleY = 0;
   public int minimapWidth = 0;
   public int minimapHeight = 0;
   public int mapMaxX = 0;
   public int mapMaxY = 0;
   /**
    * Frames the walk-target marker has been shown; -1 hides it.
    */
   public byte markerTimer = -1;
   public int markerX = 0;
   public int markerY = 0;
   public int scrollX;
   /**
    * Weather overlay: 0 off, 1 falling streaks, 2 slow drifting dots.
    */
   public byte rainState;
   private byte rainCols = 17;
   private byte rainRows = 11;
   private int[][][] rainDrops;
   /**
    * Camera position and target for the opening scene. They are passed to
    * `WorldMap.setScrollPosition` every frame of state 8.
    */
   public int cameraX;
   public int cameraY;
   public int cameraTargetX;
   public int cameraTargetY;
   public int colorStep;
   public int textIndex;
   /**
    * Letterbox layout of the opening scene: the top bar height, the clear gap, and the bottom bar
    * that carries the story text.
    */
   public int topBarHeight;
   public int barGap;
   public int bottomBarHeight;
   public int bottomBarY;
   public int textOffsetY;
   public byte scenePhase;
   /**
    * The first row holds resource paths and the second their MIME types. `music.play` takes an
    * index into these columns: 0 is the first track, 1 the second.
    */
   public static final String[][] midiFiles = {{"/hill.mid", "/open.mid"}, {"audio/midi", "audio/midi"}};
   public static final int[] soundPriorities = {1, 1};
   public static SoundPlayer music = new SoundPlayer(midiFiles[0], midiFiles[1], soundPriorities);
   public int clockHour = 0;
   public int clockMinute = 0;

   /**
    * Reads the application properties and saved records, loads the intro logos and enters the
    * intro state.
    */
   public GameScreen(GameMidlet midlet) {
      super(midlet);
      super.midlet = midlet;
      this.initFont();
      super.assets = assets;
      // `isLocal` is true unless the property is present with a value other than "0".
      this.isLocal = super.midlet.getAppProperty("isLocal") == null || super.midlet.getAppProperty("isLocal").equals("0");
      String game;
      // The `game` property is split at its first '-': "rhas-at" gives `gameId` "rhas" and
      // `channelId` "at". Any id other than "rhas" marks the build as external, which changes
      // logon pages, charging and promo links.
      if ((game = super.midlet.getAppProperty("game")) == null) {
         gameId = "rhas";
         channelId = "at";
         isExternalGame = false;
      } else {
         gameId = game.substring(0, game.indexOf("-"));
         channelId = game.substring(game.indexOf("-") + 1, game.length());
         if (gameId.equals("rhas")) {
            isExternalGame = false;
         } else {
            isExternalGame = true;
         }
      }

      name = super.midlet.getAppProperty("gn");
      if (name == null) {
         name = "all_b";
      }

      // `instance` must be set before `setState` below, because that method reaches the canvas
      // through it.
      instance = this;
      loginInfo = TextRenderer.loadSavedStrings("user", 2);
      if (loginInfo != null) {
         userName = loginInfo[0];
         password = loginInfo[1];
      }

      String[] savedServer;
      if ((savedServer = TextRenderer.loadSavedStrings(subgameKey, 1)) != null) {
         serverId = savedServer[0];
      }

      byte[] savedNet;
      if ((savedNet = TextRenderer.loadBytes(cmKey)) != null) {
         this.netType = savedNet[0];
      }

      String property;
      // Falls back to "N/A" when the platform property is missing, so `isNokia` never sees null.
      platform = (property = System.getProperty("microedition.platform")) == null ? "N/A" : property;
      loadImages("/logo/logo");
      this.freeIcon = TextRenderer.loadImage("/free.png");
      setState((byte)0);
   }

   /**
    * Fills the hero's action bar from the record stored under the role id, or from the two 9-entry
    * default rows if no record exists.
    */
   public static void loadActionSlots(long roleId) {
      roleKey = null;
      roleKey = Long.toString(roleId);
      byte[] saved;
      if ((saved = TextRenderer.loadBytes(roleKey)) == null) {
         saved = new byte[18];
         System.arraycopy(TextRenderer.defaultSlots[0], 0, saved, 0, 9);
         System.arraycopy(TextRenderer.defaultSlots[1], 0, saved, 9, 9);
      }

      int rows = Commander.getInstance().actionSlots.length;

      // Copies row by row, so with 9 columns, row 1 column 2 comes from byte 11. The saved record
      // must hold at least rows × columns bytes.
      for(int row = 0; row < rows; ++row) {
         int cols = Commander.getInstance().actionSlots[row].length;

         for(int col = 0; col < cols; ++col) {
            Commander.getInstance().actionSlots[row][col] = saved[col + row * cols];
         }
      }
   }

   /**
    * Besides changing `state`, resets whatever the new screen relies on; states without a branch
    * only change the value.
    */
   public static void setState(byte newState) {
      state = newState;
      // Entering play resets the loading counter and tips and restarts track 0 when music is on.
      if (newState == 4) {
         loadProgress = 0;
         newTip = null;
         subState = 0;
         if (music_on) {
            music.play(0, 1, true);
         }
      } else if (newState == 3) {
         if (newTip == null) {
            newTip = pickRandomTips();
         }

         instance.setSubForm(null);
         LoadState.loaded = false;
      } else if (newState == 0) {
         instance.startTimer((byte)0);
      } else if (newState == 2) {
         messages.removeAllElements();
         msgScroll = 0;
         requestType = -1;
         connection = null;
         roleName = null;
         instance.setReady(true);
         instance.setSubForm(null);
         if (music_on) {
            music.play(0, 1, true);
         }
      }
   }

   /**
    * Also resets `frameCounter`, which restarts the 600-frame timeout of subState 1.
    */
   public static void setSubState(byte newSubState) {
      subState = newSubState;
      frameCounter = 0;
      instance.setSubForm(null);
      LoadState.loaded = false;
   }

   /**
    * Switching back to the `Commander` hero while a saved position exists restores that position
    * and marks the hero spawned. The saved copy is then cleared, so the restore happens only once.
    */
   public final void setPlayer(Hero hero) {
      if (this.savedPlayer != null && hero == Commander.getInstance()) {
         Commander.getInstance().posX = this.savedPlayer.posX;
         Commander.getInstance().posY = this.savedPlayer.posY;
         this.savedPlayer = null;
         Commander.getInstance().spawned = true;
      }

      this.player = hero;
   }

   /**
    * Pointer release and drag reach the hero only during play.
    */
   public final void onPointerReleased(int x, int y) {
      if (state == 4) {
         super.pressed = false;
         this.player.pointerReleased();
      }
   }

   public final void onPointerDragged(int x, int y) {
      if (state == 4) {
         this.player.pointerDragged(y);
      }
   }

   /**
    * Turns taps into the same actions as keys, using screen zones that differ per state.
    */
   public final void onPointerPressed(int x, int y) {
      if (state == 0) {
         if (this.introStep == 1) {
            // Here `>>` binds more loosely than `-`, so on a 240-pixel screen the music-on zone is
            // x < 60 and the music-off zone is x > 180, both within the bottom 50 pixels.
            if (y > screenHeight - 50 && x < screenWidth - 120 >> 1) {
               music_on = true;
               ++this.introStep;
               return;
            }

            if (y > screenHeight - 50 && x > screenWidth + 120 >> 1) {
               music_on = false;
               ++this.introStep;
               return;
            }
         }
      } else if (state == 7) {
         SubGame.onPointerPressed(x, y);
      } else if (state == 4) {
         // A tap on the menu icon opens the root menu fresh. Otherwise the tap goes to the hero.
         if (isMenuButtonHit(x, y)) {
            mainForm.setSubForm(null);
            this.setSubForm(mainForm);
            this.setReady(true);
            this.clearKeys();
            return;
         }

         this.player.pointerPressed(x, y);
      } else if (state == 2) {
         // The carousel shows the previous entry at `carouselY`, the current one 20 pixels lower
         // and the next one 40 pixels lower. A tap above the middle row steps back, a tap on it
         // selects, and a tap below steps forward.
         if (y < this.carouselY + 20) {
            this.slideOffset = 0;
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = (byte)(TextRenderer.carouselIds.length - 1);
            }
         } else {
            if (y <= this.carouselY + 40) {
               this.select();
               return;
            }

            this.slideOffset = 0;
            ++this.menuIndex;
            if (this.menuIndex == TextRenderer.carouselIds.length) {
               this.menuIndex = 0;
            }
         }
      } else if (state == 10) {
         // The bottom-left 50-pixel corner opens the more-games page and the bottom-right corner
         // quits. State 9 uses the same corners to go back to the title or move on to the promo
         // screen.
         if (y > screenHeight - 50 && x < 50) {
            this.openUrl(getMoreGamesUrl());
            return;
         }

         if (y > screenHeight - 50 && x > screenWidth - 50) {
            this.stopLoop();
            super.midlet.notifyDestroyed();
         }
      } else if (state == 9) {
         if (y > screenHeight - 50 && x < 50) {
            setState((byte)2);
            this.clearKeys();
            return;
         }

         if (y > screenHeight - 50 && x > screenWidth - 50) {
            setState((byte)10);
            this.clearKeys();
         }
      } else if (state == 8) {
         // Any tap skips the opening scene, with the same steps `renderOpeningScene` takes when
         // the scene ends by itself.
         UnitManager.setActive(true);
         MapRenderer.reset();
         setState((byte)4);
         this.scenePhase = 0;
      }
   }

   public final void showMainMenu() {
      mainForm.setSubForm(null);
      this.setSubForm(mainForm);
      this.setReady(true);
      this.clearKeys();
   }

   /**
    * Hit box matching the menu icon that `renderGame` draws at (screenWidth - 20, screenHeight -
    * 41); it is 17 pixels on each side.
    */
   private static boolean isMenuButtonHit(int x, int y) {
      return x > screenWidth - 20 && y > screenHeight - 41 && x < screenWidth - 3 && y < screenHeight - 24;
   }

   /**
    * Called for every repaint: clears to black, draws the current state, then lets the pending
    * request advance once.
    */
   public final void render(Graphics g) {
      // The check comes before the increment, so the counter is reset only after it has reached
      // the largest int.
      if (frameCounter++ >= Integer.MAX_VALUE) {
         frameCounter = 0;
      }

      // Asks again for full-screen mode whenever the canvas is shorter than the screen size this
      // class lays out against.
      if (this.getHeight() < screenHeight) {
         this.setFullScreenMode(true);
      }

      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setFont(this.font);
      switch(state) {
      case 0:
         this.renderIntro(g);
         break;
      case 1:
         this.renderLoading(g);
         break;
      case 2:
         this.renderTitle(g);
         break;
      case 3:
         this.renderEnterLoading(g);
         break;
      case 4:
         this.renderGame(g);
         break;
      case 7:
         SubGame.render(g);
         break;
      case 8:
         this.renderOpeningScene(g);
         break;
      case 9:
         if (dialogBackground == null) {
            dialogBackground = TextRenderer.loadImage("/logo/logo13.png");
         }

         g.drawImage(dialogBackground, screenWidth >> 1, screenHeight - fontHeight * 2, Graphics.HCENTER | Graphics.TOP);
         g.setColor(16777215);
         g.drawString("\u041d\u0435\u0442", charWidth, screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
         g.drawString("\u0414\u0430", screenWidth - charWidth * 2, screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
         // The question sits at (screenHeight - 3 × fontHeight) / 2, because the shift applies to
         // the whole difference.
         g.drawString("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", screenWidth >> 1, screenHeight - fontHeight * 2 - fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
         if ("hb".equals(channelId)) {
            if (hbImage == null) {
               hbImage = TextRenderer.loadImage("/logo/hb.png");
            }

            g.drawImage(hbImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawString("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043e\u0442", screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
         }

         // Key 18 moves from the exit prompt to the promo screen; key 17 or 14 returns to the
         // title.
         if (this.isKeyDown((byte)18)) {
            setState((byte)10);
            this.clearKeys();
         } else if (this.isKeyDown((byte)17) || this.isKeyDown((byte)14)) {
            setState((byte)2);
            this.clearKeys();
         }
         break;
      case 10:
         if (promoImage == null) {
            promoImage = TextRenderer.loadImage("/logo/logo12.png");
         }

         String[] lines = new String[3];
         if (isExternalGame) {
            if (channelId.equals("sy")) {
               lines[0] = "\u0411\u043e\u043b\u044c\u0448\u0435 \u043f\u043e\u043f\u0443\u043b\u044f\u0440\u043d\u044b\u0445 \u0438\u0433\u0440";
               lines[1] = "\u0420\u0443\u043a\u0438 \u0432\u043c\u0435\u0441\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u043f\u043e\u0435\u0437\u0434\u043a\u0438";
               lines[2] = "portal-a.example/?p=slcy000";
            } else {
               lines[0] = "\u041f\u043e\u0434\u0440\u043e\u0431\u043d\u0435\u0435 \u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0438\u0433\u0440\u044b";
               lines[1] = "\u0420\u0430\u0437\u0432\u043b\u0435\u0447\u0435\u043d\u0438\u044f \u043d\u0430 \u0433\u043b\u0443\u0431\u0438\u043d\u0435 \u0432";
               lines[2] = "portal-b.example";
            }
         } else {
            lines[0] = "\u041f\u043e\u0434\u0440\u043e\u0431\u043d\u0435\u0435 \u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0438\u0433\u0440\u044b";
            lines[1] = "\u041a\u0430\u043a \u0432 \u0438\u0433\u0440\u0435 \u043a\u0430\u043d\u0430\u043b";
            lines[2] = "portal-c.example";
         }

         g.drawImage(promoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         // `dialogBackground` is loaded only by state 9, which is the only path into state 10
         // shown here.
         g.drawImage(dialogBackground, screenWidth >> 1, screenHeight - fontHeight * 2, Graphics.HCENTER | Graphics.TOP);
         g.setColor(16777215);
         g.drawString("\u0411\u043e\u043b\u044c\u0448\u0435", charWidth, screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
         g.drawString("\u0412\u044b\u0445\u043e\u0434", screenWidth - charWidth * 4, screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
         // This is (screenHeight - 5 × fontHeight) / 2, which centres the three lines in the space
         // above the two-line button bar.
         int top = screenHeight - fontHeight * 2 - fontHeight * 3 >> 1;

         for(int i = 0; i < 3; ++i) {
            g.drawString(lines[i], screenWidth >> 1, top + i * fontHeight, Graphics.HCENTER | Graphics.TOP);
         }

         // Key 17 or 14 opens the more-games page, and `openUrl` quits afterwards; key 18 quits at
         // once.
         if (!this.isKeyDown((byte)17) && !this.isKeyDown((byte)14)) {
            if (this.isKeyDown((byte)18)) {
               this.stopLoop();
               super.midlet.notifyDestroyed();
            }
         } else {
            this.openUrl(getMoreGamesUrl());
         }
      }

      // Polling runs every frame, whatever the screen. Each poller sets `requestType` back to -1
      // when its request ends.
      switch(requestType) {
      case -1:
         return;
      case 0:
         this.pollGatewayLogin(this.requestSubtype);
         return;
      case 2:
         this.pollPhone();
         return;
      case 3:
         this.pollPassport(this.requestSubtype);
         return;
      case 4:
         this.pollSmsPurchase();
         return;
      case 5:
         this.pollSms();
         return;
      case 6:
      case 7:
         this.pollChargeResult();
         return;
      case 8:
         this.pollServerList();
         return;
      case 9:
         this.pollPage();
      }
   }

   /**
    * Drawn above the main frame: the busy spinner, the front queued message, popups, and the check
    * for a lost connection.
    */
   public final void renderOverlay(Graphics g) {
      if (!this.isReady()) {
         // `spinnerFrame` cycles 0 to 5, and `spinnerFrame / 2 + 11` picks icons 11, 12 and 13,
         // two frames each, with a small x shift per frame.
         ++this.spinnerFrame;
         if (this.spinnerFrame > 5) {
            this.spinnerFrame = 0;
         }

         assets.drawIcon(g, 6, screenWidth - 20, 20, Sprite.TRANS_NONE);
         assets.drawIcon(g, 14, screenWidth - 30, 20, Sprite.TRANS_NONE);
         assets.drawIcon(g, this.spinnerFrame / 2 + 11, this.spinnerFrame == 0 ? screenWidth - 13 : (this.spinnerFrame == 1 ? screenWidth - 14 : screenWidth - 21), 15, Sprite.TRANS_NONE);
      }

      if (messages.size() > 0) {
         // The front pair holds the type, which picks colour and layout, and the text.
         messageType = (byte)Integer.parseInt(messages.elementAt(0).toString());
         String text;
         if ((text = messages.elementAt(1).toString()) != null) {
            // Types other than 0 and 1 appear as a wrapped box above the bottom edge. `msgScroll`
            // counts frames, so each box stays for 11 frames before its pair is removed.
            if (messageType != 0 && messageType != 1) {
               int bottom = screenHeight - 30;
               int width = screenWidth - 20;
               String[] lines = Item.wrapLines(text, width, this.font);
               int height = lines.length * this.font.getHeight() + 4;
               int top = bottom - height;
               g.setColor(0);
               g.fillRect(10, top, width, height + 5);
               g.setColor(this.messageColors[messageType]);

               for(int i = 0; i < lines.length; ++i) {
                  g.drawString(lines[i], screenWidth >> 1, top + 2 + i * this.font.getHeight(), Graphics.HCENTER | Graphics.TOP);
               }

               assets.drawFrame(g, 8, top - 2, width + 4, height + 6, 3);
               ++msgScroll;
               if (msgScroll > 10) {
                  messages.removeElementAt(0);
                  messages.removeElementAt(0);
                  msgScroll = 0;
               }
            } else {
               // Types 0 and 1 scroll across a bar at the top, 5 pixels per frame. A 100-pixel
               // text on a 176-pixel screen has left the bar once `msgScroll` reaches 276, that is
               // after 56 frames.
               int textWidth = this.font.stringWidth(text);
               int barHeight = this.font.getHeight() + 4;
               msgScroll = (short)(msgScroll + 5);
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, barHeight);
               g.setColor(this.messageColors[messageType]);
               g.drawString(text, screenWidth - msgScroll, barHeight - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
               assets.drawFrame(g, 0, 0, screenWidth, barHeight, 3);
               if (screenWidth - msgScroll + textWidth <= 0) {
                  ++this.marqueePasses;
                  msgScroll = 0;
               }

               // Type 0 scrolls past twice and type 1 once before the pair is dropped and the
               // counters are reset for the next message.
               if (messageType == 0 && this.marqueePasses >= 2 || messageType == 1 && this.marqueePasses >= 1) {
                  messages.removeElementAt(0);
                  messages.removeElementAt(0);
                  msgScroll = 0;
                  this.marqueePasses = 0;
               }
            }
         }
      }

      PopupManager.update();
      // A closed socket ends the session the same way as a normal exit, then shows a message.
      if (connection != null && connection.isClosed()) {
         this.endGame((byte)0);
         this.showMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435!");
      }
   }

   /**
    * Game loop: while connected it polls the socket and counts toward a keep-alive, then paints
    * synchronously and sleeps for the rest of the frame.
    */
   public final void run() {
      Thread current = Thread.currentThread();

      while(current == this.loopThread) {
         try {
            if (connection != null && !connection.isClosed()) {
               connection.poll();
               this.heartbeat();
            }

            long start = System.currentTimeMillis();
            if (this.isShown()) {
               this.repaint();
               this.serviceRepaints();
            } else if (state == 4) {
               ChatManager.update();
               // Keeps the counters below the int limit. Resetting to 250 or 30 leaves them at the
               // threshold the `say` command checks, so one more tick allows chat again.
               if (ChatManager.worldChatTimer++ > 2147483642) {
                  ChatManager.worldChatTimer = 250;
               }

               if (ChatManager.publicChatTimer++ > 2147483642) {
                  ChatManager.publicChatTimer = 30;
               }
            }

            this.frameTime = System.currentTimeMillis() - start;
            // If painting took 40 ms, the thread waits the remaining 80 ms. `continue` skips the
            // yield, which only runs when a frame overran the period.
            if (this.frameTime < (long)frameDelay) {
               synchronized(this) {
                  this.wait((long)frameDelay - this.frameTime);
                  continue;
               }
            }

            Thread.yield();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Creates the loop thread if none exists and starts it.
    */
   public final synchronized void startLoop() {
      if (this.loopThread == null) {
         this.loopThread = new Thread(this);
      }

      this.loopThread.start();
   }

   /**
    * Makes `run` leave its loop; it does not interrupt a wait in progress.
    */
   public final void stopLoop() {
      this.loopThread = null;
   }

   /**
    * `charWidth` is measured on a wide CJK glyph and is used as the unit for wide characters in
    * layout. Both metrics are narrowed to byte.
    */
   private void initFont() {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      charWidth = (byte)this.font.charWidth('\u4e2d');
      fontHeight = (byte)this.font.getHeight();
      Style.setFont(this.font);
   }

   /**
    * Intro: a logo for 2 s, then a music prompt for up to 3 s, then 30 one-frame animation steps,
    * then the logon images are loaded and state 1 begins.
    */
   private void renderIntro(Graphics g) {
      // Centres a 176-pixel-wide layout. The three animated figures sit at offsets 34, 86 and 138
      // from this edge.
      int left = screenWidth - 176 >> 1;
      if (this.introStep == 0) {
         g.drawImage(images[6], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         if (this.timerElapsed(2000, (byte)0)) {
            ++this.introStep;
            this.startTimer((byte)0);
         }
      } else if (this.introStep == 1) {
         g.drawImage(images[6], screenWidth >> 1, screenHeight / 6, Graphics.HCENTER | Graphics.TOP);
         g.drawImage(images[10], screenWidth >> 1, screenHeight - 60, Graphics.HCENTER | Graphics.TOP);
         // Key 17 or 14 turns music on and starts track 1. Key 18, or letting 3 seconds pass,
         // moves on with music off.
         if (!this.isKeyDown((byte)17) && !this.isKeyDown((byte)14)) {
            if (this.isKeyDown((byte)18)) {
               ++this.introStep;
               music_on = false;
            }
         } else {
            ++this.introStep;
            music_on = true;
            music.play(1, 1, true);
         }

         if (this.timerElapsed(3000, (byte)0)) {
            ++this.introStep;
            music_on = false;
         }
      } else if (this.introStep >= 2 && this.introStep < 10) {
         g.drawImage(images[7], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(images[2], left + 34, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(images[0], left + 86, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(images[1], left + 138, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         ++this.introStep;
      } else if (this.introStep >= 10 && this.introStep <= 20) {
         g.drawImage(images[7], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         // Steps 10 to 20 cycle through three poses by step mod 3, which makes the figures
         // flicker.
         if (this.introStep % 3 == 0) {
            g.drawImage(images[5], left + 34, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(images[5], left + 86, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(images[5], left + 138, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         } else if (this.introStep % 3 == 1) {
            g.drawImage(images[8], left + 34 + 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(images[9], left + 86 + 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(images[8], left + 138 + 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         } else if (this.introStep % 3 == 2) {
            g.drawImage(images[9], left + 34 + 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(images[8], left + 86 + 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(images[9], left + 138 + 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         }

         ++this.introStep;
      } else if (this.introStep >= 21 && this.introStep <= 31) {
         g.drawImage(images[7], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(images[3], left + 34, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(images[2], left + 86, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(images[4], left + 139, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         ++this.introStep;
      }

      // The 14 intro images are dropped before the 3 logon images are loaded, so both sets are
      // never held at once.
      if (this.introStep >= 32) {
         this.introStep = 0;
         images = null;
         images = new Image[3];
         loadImages("/logon");
         setState((byte)1);
         System.gc();
      }
   }

   /**
    * Loads one image per slot of the current `images` array, named prefix + index + ".png". The
    * array must be sized before the call, since its length sets how many files are read.
    */
   private static void loadImages(String prefix) {
      int count = images.length;

      for(int i = 0; i < count; ++i) {
         images[i] = TextRenderer.loadImage(prefix + i + ".png");
      }
   }

   /**
    * Spreads start-up work over frames: `loadProgress` rises by one per frame to 32, and each
    * listed value runs one step.
    */
   private void renderLoading(Graphics g) {
      if (loadProgress < 32) {
         ++loadProgress;
      }

      switch(loadProgress) {
      case 5:
         this.initRain();
         break;
      case 10:
         mainForm = new FormPanel(this, this);

         try {
            mainForm.loadForm(this.readEncryptedResource("/xml/mainMenu.xml"), "form");
         } catch (Exception e) {
            System.out.println("load mainForm error");
         }

         ChatManager.init();
         if (screenWidth <= 180) {
            this.scrollMarquee = true;
         }
         break;
      case 15:
         this.worldView = new WorldMap();
         WorldMap.viewWidth = screenWidth;
         this.loadSettings();
         loadUiColors();
         break;
      case 17:
         ImageLoader.loadSet("xfui");
         TextRenderer.setTheme("sui");
         break;
      case 20:
         Hero.loadSprites();
         Hero.loadPalettes();
         Hero.loadAnimations();
         break;
      case 25:
         Scenery.init();
         break;
      case 28:
         this.offsetTime = (long)TimeZone.getDefault().getRawOffset();
         ImageLoader.initUi();
         break;
      case 31:
         // The last step starts the phone lookup. Only `pollPhone` or `requestPhone` (in network
         // mode 1) moves the counter past 32, so loading waits for that request to end, fail or
         // time out.
         this.requestPhone();
      }

      // 33 means done. `renderLoadingBar` then slides the images apart and switches to the title.
      if (loadProgress >= 33) {
         loadProgress = 33;
      }

      this.renderLoadingBar(g, loadProgress);
   }

   /**
    * World loading: draws a tip and a walking figure, raises the percentage by 5 per frame and
    * runs one setup step at certain values.
    */
   private void renderEnterLoading(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(65535);
      g.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430..." + loadProgress + "%", screenWidth >> 1, screenHeight - fontHeight - 10, Graphics.HCENTER | Graphics.TOP);
      int tipCount = newTip.length;

      for(int i = 0; i < tipCount; ++i) {
         g.drawString(newTip[i], screenWidth >> 1, 20 + fontHeight * i, Graphics.HCENTER | Graphics.TOP);
      }

      // The animation frame is the progress value modulo the length of that animation, so the
      // figure steps as loading advances.
      int frameIndex = loadProgress % Hero.frames[Hero.frameIndex[6][2]].length;
      short frame = Hero.frames[Hero.frameIndex[6][2]][frameIndex];
      short[] palette;
      if (Commander.getInstance().avatarPalette != null) {
         palette = Commander.getInstance().avatarPalette;
      } else {
         palette = Hero.palettes[0];
      }

      Hero.drawCharacter(g, Hero.spriteSheet, Hero.sprites[frame], Hero.paletteMap, palette, screenWidth >> 1, screenHeight - 2 * fontHeight - 10, true);
      loadProgress += 5;
      // The counter is held at 20 until the map data has arrived, so every step from 25 on runs
      // only after loading.
      if (!LoadState.isLoaded() && loadProgress >= 20) {
         loadProgress = 20;
      }

      switch(loadProgress) {
      case 5:
         this.mapLoadedSent = false;
         Scenery.reset();
         instance.mapPoints = null;
         WorldMap.viewHeight = screenHeight - 20 - (fontHeight + 2) * ChatManager.lineLimit;
         break;
      case 25:
         if (WorldMap.selectedIndex >= 0) {
            // bring the selected map to the front of the map lists
            WorldMap.mapData.insertElementAt(WorldMap.mapData.elementAt(WorldMap.selectedIndex), 0);
            WorldMap.mapInfo.insertElementAt(WorldMap.mapInfo.elementAt(WorldMap.selectedIndex), 0);
            WorldMap.mapObjects.insertElementAt(WorldMap.mapObjects.elementAt(WorldMap.selectedIndex), 0);
            WorldMap.mapLabels.insertElementAt(WorldMap.mapLabels.elementAt(WorldMap.selectedIndex), 0);
            // Inserting at 0 shifts the original entry to `selectedIndex + 1`, so that index is
            // removed next. For index 2, the copy goes to 0 and the old entry, now at 3, is
            // dropped.
            WorldMap.mapData.removeElementAt(WorldMap.selectedIndex + 1);
            WorldMap.mapInfo.removeElementAt(WorldMap.selectedIndex + 1);
            WorldMap.mapObjects.removeElementAt(WorldMap.selectedIndex + 1);
            WorldMap.mapLabels.removeElementAt(WorldMap.selectedIndex + 1);
            WorldMap.objectCoords = (int[][])WorldMap.mapObjects.elementAt(0);
            WorldMap.objectNames = (String[])WorldMap.mapLabels.elementAt(0);
            WorldMap.loadMap((byte[])WorldMap.mapData.elementAt(0));
         }
         break;
      case 30:
         mainForm.setSelected(mainForm.findItem("man"));
         break;
      case 40:
         this.initMinimap();
         break;
      case 50:
         System.gc();
         break;
      case 80:
         // Tells the server the map is loaded. `mapLoadedSent` keeps the final step from sending
         // it a second time.
         connection.send(33554434, null);
         this.mapLoadedSent = true;
      }

      // At 100%: any duel is stopped, the map-loaded packet is sent if it was missed, and the next
      // screen is play or, once, the opening scene.
      if (loadProgress >= 100) {
         if (Commander.getInstance().activeDuel != null) {
            Commander.getInstance().activeDuel.stop();
         }

         if (!this.mapLoadedSent) {
            connection.send(33554434, null);
         }

         if (!this.openingScenePending) {
            setState((byte)4);
            this.setReady(true);
            Commander.getInstance().counter = 0;
            // A hero in `Commander` state 2 gets the death page as soon as play begins.
            if (Commander.getInstance().state == 2) {
               instance.showXmlPage("/xml/deathatn.xml");
            }
         } else {
            setState((byte)8);
            this.initOpeningScene();
            this.openingScenePending = false;
         }

         Commander.getInstance().reset((byte)1);
      }
   }

   /**
    * Picks one tip string at random and wraps it to the screen width minus 10 pixels.
    */
   private static String[] pickRandomTips() {
      String tip = TextRenderer.getString(TextRenderer.tipIds[TextRenderer.randomInt(TextRenderer.tipIds.length)]);
      return Item.wrapLines(tip, screenWidth - 10, instance.font);
   }

   /**
    * Loading screen: two images beside the logo area, the percentage and a bar, plus a network
    * hint in mode 0.
    */
   private void renderLoadingBar(Graphics g, int progress) {
      int top = (screenHeight - images[0].getHeight() >> 1) - 15;
      int left = (screenWidth - images[0].getWidth() >> 1) + 10;
      g.drawImage(images[1], left + 21 - this.slideOffset, top + 65, 0);
      g.drawImage(images[2], left + 61 + this.slideOffset, top + 65, 0);
      g.setColor(16234851);
      // Once loading is done, the images slide 2 pixels apart per frame. After 10 frames the
      // offset reaches 20 and the title starts.
      if (loadProgress == 33) {
         if (this.slideOffset < 20) {
            this.slideOffset += 2;
         } else {
            setState((byte)2);
         }
      } else {
         // The shown percentage is progress × 3 + 1, so 32 steps read 97%. The 68-pixel bar fills
         // to 68 × percent / 100; at 49% that is 33 pixels.
         g.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430..." + (progress * 3 + 1) + "%", screenWidth >> 1, screenHeight - 50, Graphics.HCENTER | Graphics.TOP);
         g.drawRect(screenWidth - 72 >> 1, screenHeight - 30, 71, 5);
         g.fillRect((screenWidth - 72 >> 1) + 2, screenHeight - 28, 68 * (progress * 3 + 1) / 100, 2);
         // In network mode 1 no phone lookup runs, so the counter is pushed to 33 here.
         if (loadProgress == 32 && this.netType == 1) {
            ++loadProgress;
         }
      }

      g.drawImage(this.freeIcon, 2, 5, Graphics.TOP | Graphics.LEFT);
      if (this.netType == 0) {
         g.drawString("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u0441\u0435\u0442\u0438 \u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435", screenWidth >> 1, 7, Graphics.HCENTER | Graphics.TOP);
         g.drawString("Monternet / cmwap", screenWidth >> 1, 27, Graphics.HCENTER | Graphics.TOP);
         if (loadProgress == 33) {
            g.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", screenWidth >> 1, screenHeight - 50, Graphics.HCENTER | Graphics.TOP);
         }
      }
   }

   /**
    * Title: pulsing logo and carousel behind any form that is not full screen; keys are read only
    * when no form is open.
    */
   private void renderTitle(Graphics g) {
      if (super.activeForm == null || super.activeForm != null && !super.activeForm.isFullScreen()) {
         int top = (screenHeight - images[0].getHeight() >> 1) - 15;
         int left = (screenWidth - images[0].getWidth() >> 1) + 10;
         this.carouselY = screenHeight > 230 ? screenHeight - 80 : screenHeight - 65;
         // Starting at 100 and moving by 20, the value rises to 240, turns round, falls to 80, and
         // so on.
         if (this.alphaRising) {
            this.alphaVal += 20;
         } else {
            this.alphaVal -= 20;
         }

         if (this.alphaVal > 235) {
            this.alphaRising = false;
         } else if (this.alphaVal < 100) {
            this.alphaRising = true;
         }

         g.setColor(590852);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.drawFadedImage(g, images[0], left, top);
         g.drawImage(images[1], left + 1, top + 65, 0);
         g.drawImage(images[2], left + 81, top + 65, 0);
         this.renderCarousel(g, this.carouselY);
      }

      g.setColor(16740368);
      g.drawString("\u0412\u0435\u0440\u0441\u0438\u044f:" + GameData.versionMajor + GameData.versionMinor, screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
      if (super.activeForm == null) {
         this.handleTitleKeys();
      }

      g.drawImage(this.freeIcon, 2, 5, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the image, then a same-sized buffer of near-black pixels whose alpha is `alphaVal`,
    * which darkens the image by alphaVal / 255. The buffer is allocated again on every call.
    */
   private void drawFadedImage(Graphics g, Image image, int x, int y) {
      int[] overlay = new int[image.getWidth() * image.getHeight()];
      int color = this.alphaVal << 24 | 1;

      for(int i = 0; i < overlay.length; ++i) {
         overlay[i] = color;
      }

      g.drawImage(image, x, y, 0);
      g.drawRGB(overlay, 0, image.getWidth(), x, y, image.getWidth(), image.getHeight(), true);
   }

   /**
    * Draws the previous and next labels above and below `y`. Between two arrows it draws the
    * current label, clipped to the gap between them, so it appears to open as the arrows spread.
    */
   private void renderCarousel(Graphics g, int y) {
      String[] labels = TextRenderer.getStringArray(TextRenderer.carouselIds);
      // The arrows move 5 pixels apart per frame until the gap reaches about two wide characters
      // plus 5 pixels. Changing the selection resets the offset, which replays the opening.
      if (this.slideOffset < Style.charWidth * 2 + 5) {
         this.slideOffset += 5;
      }

      assets.drawIcon(g, 69, (screenWidth >> 1) - this.slideOffset - assets.iconWidth(69), y + 20, Sprite.TRANS_NONE);
      assets.drawIcon(g, 69, (screenWidth >> 1) + this.slideOffset, y + 20, Sprite.TRANS_MIRROR);
      TextRenderer.drawOutlinedText(g, labels[this.menuIndex - 1 < 0 ? labels.length - 1 : this.menuIndex - 1], screenWidth >> 1, y, 0, 16740368, Graphics.HCENTER | Graphics.TOP);
      TextRenderer.drawOutlinedText(g, labels[this.menuIndex + 1 > labels.length - 1 ? 0 : this.menuIndex + 1], screenWidth >> 1, y + 40, 0, 16740368, Graphics.HCENTER | Graphics.TOP);
      // The clip must be restored afterwards, because the rest of the frame assumes a full-screen
      // clip.
      g.setClip((screenWidth >> 1) - this.slideOffset, y + 20, this.slideOffset * 2, Style.lineHeight);
      TextRenderer.drawOutlinedText(g, labels[this.menuIndex], screenWidth >> 1, y + 20, 0, 16580352, Graphics.HCENTER | Graphics.TOP);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Only while ready: key 14 or 17 stops music and runs the selected entry, key 10 steps back and
    * key 11 forward. Keys are cleared after every handled frame.
    */
   private void handleTitleKeys() {
      if (this.isReady()) {
         if (!this.isKeyDown((byte)14) && !this.isKeyDown((byte)17)) {
            if (this.isKeyDown((byte)10)) {
               this.slideOffset = 0;
               --this.menuIndex;
               if (this.menuIndex < 0) {
                  this.menuIndex = (byte)(TextRenderer.carouselIds.length - 1);
               }
            } else if (this.isKeyDown((byte)11)) {
               this.slideOffset = 0;
               ++this.menuIndex;
               if (this.menuIndex == TextRenderer.carouselIds.length) {
                  this.menuIndex = 0;
               }
            }
         } else {
            music.stopAll();
            this.select();
            this.alphaVal = 0;
         }

         this.clearKeys();
      }
   }

   /**
    * Runs the carousel entry under `menuIndex`. Entries 5 and 8 both open the exit prompt.
    */
   private void select() {
      switch(this.menuIndex) {
      case 0:
         if (!isExternalGame) {
            this.openLogonForm("logon");
            return;
         }

         this.openLogonForm("logon1");
         return;
      case 1:
         this.openVisitorLogin();
         return;
      case 2:
         this.openCharge();
         return;
      case 3:
         this.bindPlayer();
         return;
      case 4:
         // The network page preselects the item named after the current `netType`, such as "0" or
         // "1".
         this.showXmlPage("/xml/setCm.xml");
         FormPanel form;
         if ((form = this.findForm("cm")) != null) {
            Item item;
            if ((item = form.findItem(this.netType + "")) != null) {
               form.setSelected(item);
            }

            return;
         }
         break;
      case 5:
         setState((byte)9);
         return;
      case 6:
         this.showXmlPage("/xml/gamehelp.xml");
         return;
      case 7:
         this.showXmlPage("/xml/about.xml");
         return;
      case 8:
         setState((byte)9);
      }
   }

   /**
    * Internal builds show a help page. External builds fetch a charge page as an XML form (request
    * type 9), with the user name encoded.
    */
   private void openCharge() {
      if (!isExternalGame) {
         this.showXmlPage("/xml/banHelp.xml");
         return;
      }

      this.requestUrl((byte)9, "http://203.0.113.10/passport/ui?ui=charge.xml&passport=" + encodeParam(userName) + "&game=" + gameId + "&subgame=" + serverId + "&chanId=" + channelId);
   }

   /**
    * Copies the saved user name into the name field of the bind form and into the fields of its
    * two child panels.
    */
   private void bindPlayer() {
      this.showXmlPage("/xml/bind.xml");
      FormPanel form;
      if ((form = this.findForm("bd")) != null && userName != null) {
         ((TextInputItem)form.findItem("n")).setText(userName);
         ((TextInputItem)form.findChild("rb").findItem("n1")).setText(userName);
         ((TextInputItem)form.findChild("bp").findItem("n2")).setText(userName);
      }
   }

   /**
    * Play. In subState 0 it updates input, units and chat and draws the world and HUD. In subState
    * 1 it draws the world under a timed message box.
    */
   private void renderGame(Graphics g) {
      switch(subState) {
      case 0:
         this.updateGame();
         UnitManager.update();
         ChatManager.update();
         // With a full-screen form open, only the scenery layer is drawn under it. A paused game
         // is marked so the whole map is redrawn when the form closes.
         if (super.activeForm != null && super.activeForm.hasFullScreen()) {
            if (isPause && !mapRedrawPending) {
               mapRedrawPending = true;
            }

            Scenery.render(g);
         } else {
            if (mapRedrawPending) {
               WorldMap.dirty = true;
               mapRedrawPending = false;
            }

            this.worldView.render(g);
            Scenery.render(g);
            this.renderHud(g);
            if (super.activeForm == null) {
               // For players of kind 4, a login hint page opens every 1000 frames, about every two
               // minutes at 120 ms per frame.
               if (Commander.getInstance().kind == 4 && frameCounter % 1000 == 0) {
                  this.showXmlPage("/xml/LoginClew.xml");
               }

               // The menu icon sits where `isMenuButtonHit` looks for taps. With a form open, it
               // moves to just above the bottom line.
               assets.drawIcon(g, 62, screenWidth - 20, screenHeight - 41, Sprite.TRANS_MIRROR_ROT180);
               TouchState.pressed = super.pressed;
            } else {
               assets.drawIcon(g, 62, screenWidth - 20, screenHeight - Style.lineHeight - 2, Sprite.TRANS_NONE);
            }

            if (this.serverIndex > 0) {
               int y;
               // Chat display mode 1 keeps the icon just above the bottom bar. Otherwise it is
               // lifted above the visible chat lines.
               if (ChatManager.displayMode == 1) {
                  y = screenHeight - 20 - 26;
               } else {
                  y = screenHeight - 20 - 26 - ChatManager.lineLimit * (fontHeight + 2);
               }

               assets.drawIcon(g, 63, 12, y, Sprite.TRANS_NONE);
               assets.drawNumber(g, this.serverIndex, 2, y);
            }

            this.renderClock(g, false);
         }

         if (super.activeForm == null) {
            hudShown = true;
         }
         break;
      case 1:
         if (frameCounter >= 600) {
            setSubState((byte)0);
         }

         this.worldView.render(g);
         Scenery.render(g);
         this.renderHud(g);
         g.setColor(Item.palettes[Item.paletteIndex][4]);
         g.fillRect(screenWidth - 100 >> 1, (screenHeight - 30 >> 1) - 15, 100, 30);
         assets.drawFrame(g, screenWidth - 100 >> 1, (screenHeight - 30 >> 1) - 15, 100, 30, 3);
         g.setColor(16777215);
         g.drawString(TextRenderer.getString(4), screenWidth >> 1, (screenHeight - 30 >> 1) - 15 + (30 - fontHeight >> 1), Graphics.HCENTER | Graphics.TOP);
      }

      // The chat timers also advance here, so they count once per painted frame while the canvas
      // is shown.
      if (ChatManager.worldChatTimer++ > 2147483642) {
         ChatManager.worldChatTimer = 250;
      }

      if (ChatManager.publicChatTimer++ > 2147483642) {
         ChatManager.publicChatTimer = 30;
      }
   }

   /**
    * While ready, with no form open and not in the sub-game, key 18 or a menu request opens the
    * root menu and key 15 opens chat.
    */
   private void updateGame() {
      if (this.isReady()) {
         if (super.activeForm == null) {
            if (state == 7) {
               return;
            }

            if (this.isKeyDown((byte)18) || super.menuRequested) {
               mainForm.setSubForm(null);
               this.setSubForm(mainForm);
               this.setReady(true);
               this.clearKeys();
               return;
            }

            if (this.isKeyDown((byte)15)) {
               this.openChat();
            }
         }
      }
   }

   /**
    * Ignores a null stream, which is what `readEncryptedResource` returns after an I/O failure.
    */
   public final void showForm(InputStream stream) {
      if (stream != null) {
         this.openForm(stream);
      }
   }

   public final void showXmlPage(String path) {
      this.openForm(this.readEncryptedResource(path));
   }

   /**
    * Reads a packed resource completely into memory. An `IOException` gives null instead of a
    * stream.
    */
   public final InputStream readEncryptedResource(String path) {
      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         // 4-byte big-endian length, then the payload with every byte inverted
         int length = (in.read() & 255) << 24 | (in.read() & 255) << 16 | (in.read() & 255) << 8 | in.read() & 255;
         byte[] data = new byte[length];

         // A read at end of stream returns -1, which becomes 0 after the XOR and narrowing, so a
         // short file yields trailing zero bytes.
         for(int i = 0; i < length; ++i) {
            data[i] = (byte)(in.read() ^ 255);
         }

         in.close();
         return new ByteArrayInputStream(data);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Parses a form. A parse error leaves the current forms as they are. Otherwise the new form
    * nests inside the open one, or becomes the root form if none is open.
    */
   private void openForm(InputStream stream) {
      FormPanel form = new FormPanel(this, this);

      try {
         form.loadForm(stream, "form");
      } catch (Exception e) {
         return;
      }

      if (form.hasUp) {
         form.menu = this;
      }

      if (this.getForm() != null) {
         this.getForm().setSubForm(form);
      } else {
         this.setSubForm(form);
      }

      this.setReady(true);
   }

   /**
    * The first token routes the command: "r…" replies on the socket, "n…" switches server, "g…"
    * runs a game command. A visitor server row is turned into a guest command.
    */
   public final void handleServerCommand(Item item, String command) {
      StringBuffer buffer = new StringBuffer(command);
      String kind = KeyItem.nextToken(buffer, ':');
      if (kind.startsWith("r")) {
         this.reply(buffer);
      } else if (kind.startsWith("n")) {
         this.changeServer(buffer);
      } else if (kind.startsWith("g")) {
         this.handleGameCommand(item, buffer);
      } else if (command.startsWith("m:vsc:")) { // a visitor row: its nm is the server id, val host:port
         // For val "host:port" and name "7" the buffer becomes "guest:7:vsc:host:port". The guest
         // branch then takes "7" as `guestId`, skips "vsc" and reads host and port.
         this.handleGameCommand(item, new StringBuffer("guest:" + item.name + ":" + buffer));
      }
   }

   /**
    * "sm:code:payload" sends without waiting and leaves the canvas ready. "code:payload" sends and
    * clears ready until an answer comes. Codes are hexadecimal and the rest of the buffer is the
    * payload.
    */
   private void reply(StringBuffer buffer) {
      String token = KeyItem.nextToken(buffer, ':');
      int code;
      if (token.equals("sm")) {
         code = Integer.parseInt(KeyItem.nextToken(buffer, ':'), 16);
         this.setReady(true);
      } else {
         code = Integer.parseInt(token, 16);
         this.setReady(false);
      }

      connection.send(code, buffer.toString());
   }

   /**
    * Takes "tag:host:port:id", as in the server rows "n:01000000:host:port:id". It saves the
    * server id, opens a new socket and sends two opening packets, then resets guest mode, progress
    * and heartbeat.
    */
   private void changeServer(StringBuffer buffer) {
      this.setReady(false);
      KeyItem.nextToken(buffer, ':');
      String host = KeyItem.nextToken(buffer, ':');
      String port = KeyItem.nextToken(buffer, ':');
      serverId = KeyItem.nextToken(buffer, ':');
      TextRenderer.saveStrings(new String[]{serverId}, subgameKey);
      connection = new GameSocket("socket://" + host + ":" + port);
      connection.send(16777233, serverId);
      connection.send(16777216, null);
      this.isGuest = false;
      loadProgress = 0;
      this.heartbeatCounter = 0;
   }

   /**
    * Game command dispatcher. Each branch reads its own arguments as further ':' tokens, in the
    * order the form wrote them.
    */
   private void handleGameCommand(Item item, StringBuffer buffer) {
      String command = KeyItem.nextToken(buffer, ':');
      if (command.equals("exit")) {
         // Mode 0 logs out and returns to the title, 1 and 2 close forms and show the timed
         // message box (1 also notifies the server), and 3 sends a mode choice.
         byte mode = Byte.parseByte(KeyItem.nextToken(buffer, ':'));
         if (mode == 0) {
            connection.send(16777217, null);
            this.endGame((byte)0);
         } else if (mode == 1) {
            this.setSubForm(null);
            setSubState((byte)1);
            connection.send(16777225, null);
         } else if (mode == 2) {
            this.setSubForm(null);
            setSubState((byte)1);
         } else if (mode == 3) {
            Commander.modeChoice = 3;
            this.setReady(false);
            connection.send(100663321, null);
         }
      } else if (command.equals("exit1")) {
         this.endGame((byte)0);
      } else if (command.equals("state")) {
         setState(Byte.parseByte(KeyItem.nextToken(buffer, ':')));
      } else if (command.equals("subs")) {
         setSubState(Byte.parseByte(KeyItem.nextToken(buffer, ':')));
      } else if (command.equals("skill")) {
         Commander.getInstance().updateSkillMenu();
      } else if (command.equals("skill2")) {
         // Fills the skill detail page template from the selected skill; a zero cast time,
         // cooldown or mana cost is shown as a word instead of a number.
         KeyItem selected = (KeyItem)this.findForm("sk").selected;
         int index = Integer.parseInt(selected.name);
         Commander.Skill skill = Commander.getSkills()[index];
         String page = TextRenderer.readText("/xml/skillDetail.xml");
         page = ImageLoader.replaceParam(page, "$name", skill.name);
         page = ImageLoader.replaceParam(page, "$lev", skill.level + "/" + skill.maxLevel);
         page = ImageLoader.replaceParam(page, "$rl", skill.requiredLevel + "");
         String[] types = TextRenderer.getStringArray(TextRenderer.skillTypes);
         page = ImageLoader.replaceParam(page, "$ty", types[skill.typeIndex]);
         byte delay = skill.castSeconds;
         page = ImageLoader.replaceParam(page, "$sg", delay == 0 ? "\u0411\u0435\u0437" : Integer.toString(delay) + "\u0421\u0435\u043a\u0443\u043d\u0434\u044b");
         short cooldown = skill.cooldownSeconds;
         page = ImageLoader.replaceParam(page, "$cd", cooldown == 0 ? "\u0411\u0435\u0437" : Integer.toString(cooldown) + "\u0421\u0435\u043a\u0443\u043d\u0434\u044b");
         short manaCost = skill.manaCost;
         page = ImageLoader.replaceParam(page, "$mp", manaCost == 0 ? "\u0411\u0435\u0437" : Integer.toString(manaCost));
         page = ImageLoader.replaceParam(page, "$pic", skill.iconId + "");
         page = ImageLoader.replaceParam(page, "$de", skill.description);
         // A negative parent index means the skill has no prerequisite.
         byte parent = skill.parentIndex;
         String parentText;
         if (parent < 0) {
            parentText = "\u0411\u0435\u0437";
         } else {
            parentText = Commander.getSkills()[parent].name + skill.parentLevel + "\u041a\u043b\u0430\u0441\u0441";
         }

         this.showForm(ImageLoader.openStream(ImageLoader.replaceParam(page, "$ps", parentText)));
      } else if (command.equals("team")) {
         this.teamMenu();
      } else if (command.equals("team1")) {
         String companion = KeyItem.nextToken(buffer, ':');
         this.showForm(ImageLoader.openStream(Commander.getInstance().buildMemberMenu(companion)));
      } else if (command.equals("ups")) {
         int code = Integer.parseInt(KeyItem.nextToken(buffer, ':'), 16);
         connection.send(code, null);
      } else if (command.equals("import")) {
         this.buildSkillKeyPage();
      } else if (command.equals("export")) {
         saveActionSlots(buffer);
      } else if (command.equals("say")) {
         // Channel 6 checks flag 9 and the world timer (more than 250 ticks since the last line).
         // Other channels except 5 check flag channel + 4, for channel 2 that is `settings[6]`,
         // and the public timer (more than 30).
         this.sayChannel = Byte.parseByte(KeyItem.nextToken(buffer, ':'));
         if (this.sayChannel == 6) {
            if (this.settings[9] == 1) {
               this.showMessage("\u041a\u0430\u043d\u0430\u043b \u0431\u044b\u043b \u0437\u0430\u043a\u0440\u044b\u0442");
               return;
            }

            if (ChatManager.worldChatTimer <= 250) {
               this.showMessage("\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0447\u0430\u0441\u0442\u043e \u0431\u043e\u043b\u0442\u0430\u0435\u0448,\u0433\u043e\u0432\u043e\u0440\u0438 \u043f\u043e\u043c\u0435\u0434\u043b\u0435\u043d\u043d\u0435\u0435)");
               return;
            }
         } else if (this.sayChannel != 5) {
            if (this.settings[this.sayChannel + 4] == 1) {
               this.showMessage("\u041a\u0430\u043d\u0430\u043b \u0431\u044b\u043b \u0437\u0430\u043a\u0440\u044b\u0442");
               return;
            }

            if (ChatManager.publicChatTimer <= 30) {
               this.showMessage("\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0447\u0430\u0441\u0442\u043e \u0431\u043e\u043b\u0442\u0430\u0435\u0448,\u0433\u043e\u0432\u043e\u0440\u0438 \u043f\u043e\u043c\u0435\u0434\u043b\u0435\u043d\u043d\u0435\u0435)");
               return;
            }
         }

         String text = KeyItem.nextToken(buffer, ':');
         String number = KeyItem.nextToken(buffer, ':');
         String sender = KeyItem.nextToken(buffer, ':');
         if (text != null && text.length() > 0) {
            this.chatText = text;
            if (number != null) {
               this.chatPartnerId = Integer.parseInt(number);
            }

            // Channel 0 lines are private: they are added to the local chat at once, prefixed with
            // the sender when the partner id is 0, and sent with a different packet than channel
            // lines.
            if (this.sayChannel != 0) {
               connection.send(301989888, null);
            } else {
               ChatManager.addMessage(this.sayChannel, this.chatPartnerId, sender, text, true);
               if (this.chatPartnerId == 0) {
                  this.chatText = sender + ":" + this.chatText;
               }

               connection.send(301989889, null);
            }

            // Restarts the timer of the channel group used, which starts the rate limit again.
            if (this.sayChannel == 6) {
               ChatManager.worldChatTimer = 0;
               return;
            }

            ChatManager.publicChatTimer = 0;
         }
      } else if (command.equals("pop")) {
         String path = KeyItem.nextToken(buffer, ':');
         this.showXmlPage(path);
         if (!"/xml/reg.xml".equals(path)) {
            FormPanel login;
            // The guest registration form gets a generated name (the known phone number, or 7
            // random digits) as name and both passwords, and its last 6 characters as nickname.
            if ("/xml/guestReg.xml".equals(path) && (login = this.findForm("login")) != null) {
               String generated = this.randomPhone(7);
               Item nameItem;
               if ((nameItem = login.findItem("name")) != null) {
                  ((TextInputItem)nameItem).setText(generated);
                  ((TextInputItem)login.findItem("password")).setText(generated);
                  ((TextInputItem)login.findItem("password1")).setText(generated);
                  ((TextInputItem)login.findItem("ni")).setText(generated.substring(generated.length() - 6, generated.length()));
                  login.setSelected(login.findItem("sub"));
               }
            }

            return;
         }

         FormPanel login;
         if ((login = this.findForm("login")) != null) {
            String generated = this.randomPhone(7);
            Item nameItem;
            if ((nameItem = login.findItem("name")) != null) {
               ((TextInputItem)nameItem).setText(generated);
               ((TextInputItem)login.findItem("password")).setText(generated);
               ((TextInputItem)login.findItem("password1")).setText(generated);
               login.setSelected(login.findItem("sub"));
            }
         }
      } else if (command.equals("register")) {
         // Register, password change and logon store the typed credentials in the statics first,
         // because the passport URLs are built from them.
         userName = KeyItem.nextToken(buffer, ':');
         password = KeyItem.nextToken(buffer, ':');
         this.startPassportRequest((byte)3);
      } else if (command.equals("modifypd")) {
         userName = KeyItem.nextToken(buffer, ':');
         password = KeyItem.nextToken(buffer, ':');
         newPassword = KeyItem.nextToken(buffer, ':');
         this.startPassportRequest((byte)4);
      } else if (command.equals("logon")) {
         userName = KeyItem.nextToken(buffer, ':');
         password = KeyItem.nextToken(buffer, ':');
         this.startPassportRequest((byte)2);
      } else if (command.equals("guest")) {
         // Guest login connects to the chosen server straight away. `guestId` is the row name, the
         // next token is skipped, then host and port follow.
         this.isGuest = true;
         guestId = KeyItem.nextToken(buffer, ':');
         KeyItem.nextToken(buffer, ':');
         String host = KeyItem.nextToken(buffer, ':');
         String port = KeyItem.nextToken(buffer, ':');
         connection = new GameSocket("socket://" + host + ":" + port);
         connection.send(16777221, null);
         loadProgress = 0;
         this.heartbeatCounter = 0;
      } else if (command.equals("visitor")) {
         this.openVisitorLogin();
      } else if (command.equals("creatRole")) {
         this.showXmlPage("/xml/creatRole.xml");
      } else if (command.equals("enter")) {
         KeyItem.nextToken(buffer, ':');
         String role = KeyItem.nextToken(buffer, ':');
         // The role index picks the avatar palette from column 6 of `createTable` and the
         // profession. The four packets are sent before world loading begins in state 3.
         Commander.getInstance().avatarPalette = TextRenderer.loadPalette(GameData.createTable[Integer.parseInt(role)][6]);
         Commander.getInstance().profession = GameData.roles[Integer.parseInt(role)];
         Commander.getInstance().reset((byte)0);
         Commander.getInstance().restoreCooldowns();
         connection.send(16777219, null);
         connection.send(301989890, null);
         connection.send(50331652, null);
         connection.send(50331655, null);
         setState((byte)3);
      } else if (command.equals("family")) {
         this.showXmlPage(KeyItem.nextToken(buffer, ':'));
      } else if (command.equals("priChat")) {
         // Prepares the chat form for a private line to the current target, with the form title
         // and the send item's target set to "id:name".
         if (UnitManager.target != null) {
            Item who = (KeyItem)ChatManager.chatForm.findItem("who");
            if (item != null) {
               StringBuffer title = new StringBuffer();
               title.append(ChatManager.channelLabels[0]);
               title.append("\u0412\u044b");
               title.append(UnitManager.target.name);
               title.append("\u0421\u043a\u0430\u0437\u0430\u043b:");
               who.text = title.toString();
            }

            KeyItem send;
            if ((send = (KeyItem)ChatManager.chatForm.findItem("send")) != null) {
               send.valueText = "0";
               send.target = UnitManager.target.id + ":" + UnitManager.target.name;
            }
         }

         if (this.getForm() != null) {
            this.getForm().setSubForm(ChatManager.chatForm);
            ChatManager.chatForm.setSelected(ChatManager.chatForm.findItem("talk"));
            ChatManager.setChannel(0);
            ChatManager.activeChannel = 0;
            ChatManager.chatForm.title = "\u041a\u0430\u043d\u0430\u043b??";
            if (this.findForm("chat") == null && this.getForm() != null) {
               this.getForm().setSubForm(ChatManager.chatForm);
            }

            Item talk;
            if ((talk = ChatManager.chatForm.findItem("talk")) != null) {
               ChatManager.chatForm.setSelected(talk);
               ((TextInputItem)talk).activate(ChatManager.chatForm, true);
            }
         }
      } else if (command.equals("addbarChat")) {
         if (ChatManager.lastFromOthers) {
            this.refreshBarChat();
            ChatManager.lastFromOthers = false;
         }
      } else if (command.equals("barChat")) {
         String sender = KeyItem.nextToken(buffer, ':');
         String number = KeyItem.nextToken(buffer, ':');
         String text;
         if ((text = KeyItem.nextToken(buffer, ':')) != null && text.length() > 0) {
            this.chatText = text;
            if (number != null) {
               this.chatPartnerId = Integer.parseInt(number);
            }

            ChatManager.addMessage((byte)0, this.chatPartnerId, sender, text, true);
            connection.send(301989889, null);
            this.refreshBarChat();
         }
      } else if (command.equals("trade")) {
         this.showMessage("\u0417\u0430\u043f\u0440\u043e\u0441 \u0431\u044b\u043b \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d");
      } else if (command.equals("chat")) {
         this.openChat();
      } else if (command.equals("lookNpc")) {
         // Expects "x,y". A coordinate of 0 is raised to 1. The marker takes the second value
         // first, which matches how the minimap maps `tileY` to the column and `tileX` to the row.
         String coords = KeyItem.nextToken(buffer, ':');
         int comma = coords.indexOf(",");
         short x = Short.parseShort(coords.substring(0, comma));
         short y = Short.parseShort(coords.substring(comma + 1, coords.length()));
         if (x == 0) {
            ++x;
         }

         if (y == 0) {
            ++y;
         }

         this.setMarker(y, x);
         this.player.walkTo(x, y);
      } else if (command.equals("setting")) {
         // Reads all 21 option bytes in order, then applies and saves them and re-sends the
         // options to the server.
         for(int i = 0; i < 21; ++i) {
            this.settings[i] = (byte)Integer.parseInt(KeyItem.nextToken(buffer, ':'));
         }

         this.applyAndSaveSettings(this.settings);
         connection.send(301989890, null);
         connection.send(50331652, null);
         connection.send(50331655, null);
      } else if (command.equals("worldmap")) {
         this.enterWorldMap();
      } else if (command.equals("cm")) {
         this.netType = (byte)Integer.parseInt(KeyItem.nextToken(buffer, ':'));
         TextRenderer.saveBytes(new byte[]{this.netType}, cmKey);
      } else if (command.equals("back")) {
         // Closes the socket if one exists and returns to the title; `setState(2)` also drops the
         // reference.
         if (connection != null) {
            connection.close();
         }

         setState((byte)2);
      } else if (command.equals("chaUI")) {
         Item.paletteIndex = (byte)Integer.parseInt(KeyItem.nextToken(buffer, ':'));
      } else if (command.equals("help")) {
         String page = TextRenderer.readText("/xml/helpc.xml");
         page = ImageLoader.replaceParam(page, "$tl", KeyItem.nextToken(buffer, ':'));
         page = ImageLoader.replaceParam(page, "$con", KeyItem.nextToken(buffer, ':'));
         this.showForm(ImageLoader.openStream(page));
      } else if (command.equals("popSet")) {
         // Builds a fresh settings form and copies each option into its item. Indexes 4 to 9 live
         // on the chat panel and 13 to 19 on the ban panel; 10 and 11 show the live music flag and
         // chat line count instead of the stored bytes.
         FormPanel form = new FormPanel(this, this);

         try {
            form.loadForm(this.readEncryptedResource("/xml/setform.xml"), "form");
         } catch (Exception e) {
            System.out.println("loadsetForm error");
         }

         FormBase chatPanel = form.findPanel("cc");
         FormBase banPanel = form.findPanel("tban");

         for(int i = 0; i < 21; ++i) {
            Item option;
            if (i < 4) {
               if ((option = form.findItem(i + "")) instanceof KeyItem) {
                  ((KeyItem)option).text = TextRenderer.labels[i][this.settings[i]];
                  ((KeyItem)option).valueText = this.settings[i] + "";
               }
            } else if (i < 10) {
               if ((option = chatPanel.findItem(i + "")) instanceof KeyItem) {
                  ((KeyItem)option).text = TextRenderer.labels[4][this.settings[i]];
                  ((KeyItem)option).valueText = this.settings[i] + "";
               }
            } else if (i < 12) {
               if ((option = form.findItem(i + "")) instanceof KeyItem) {
                  ((KeyItem)option).text = i == 10 ? TextRenderer.labels[4][(byte)(music_on ? 0 : 1)] : TextRenderer.labels[5][ChatManager.lineLimit];
                  ((KeyItem)option).valueText = i == 10 ? (byte)(music_on ? 0 : 1) + "" : ChatManager.lineLimit + "";
               }
            } else if (i < 13) {
               if ((option = form.findItem(i + "")) instanceof KeyItem) {
                  ((KeyItem)option).text = TextRenderer.labels[2][this.settings[i]];
                  ((KeyItem)option).valueText = this.settings[i] + "";
               }
            } else if (i < 20) {
               if ((option = banPanel.findItem(i + "")) instanceof KeyItem) {
                  ((KeyItem)option).text = TextRenderer.labels[4][this.settings[i]];
                  ((KeyItem)option).valueText = this.settings[i] + "";
               }
            } else if ((option = form.findItem(i + "")) instanceof KeyItem) {
               ((KeyItem)option).text = TextRenderer.labels[6][this.settings[i]];
               ((KeyItem)option).valueText = this.settings[i] + "";
            }
         }

         form.setSubForm(null);
         this.setSubForm(form);
         this.setReady(true);
      } else if (command.equals("gtreg")) {
         // Kind 5 players are refused. Otherwise the three registration fields are kept for the
         // packet that follows.
         if (Commander.getInstance().kind == 5) {
            this.showMessage("\u0412\u044b \u0443\u0436\u0435 \u044f\u0432\u043b\u044f\u0435\u0442\u0435\u0441\u044c \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u043c \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u043c!");
            return;
         }

         this.registerFields[0] = KeyItem.nextToken(buffer, ':');
         this.registerFields[1] = KeyItem.nextToken(buffer, ':');
         this.registerFields[2] = KeyItem.nextToken(buffer, ':');
         connection.send(16777223, null);
      } else if (command.equals("chatset")) {
         for(int i = 4; i < 10; ++i) {
            this.settings[i] = Byte.parseByte(KeyItem.nextToken(buffer, ':'));
         }

         this.applyAndSaveSettings(this.settings);
         connection.send(301989890, null);
      } else if (command.equals("pri")) {
         String targetId = KeyItem.nextToken(buffer, ':');
         String targetName = KeyItem.nextToken(buffer, ':');
         ((KeyItem)ChatManager.chatForm.findItem("send")).valueText = "0";
         ((KeyItem)ChatManager.chatForm.findItem("who")).text = ChatManager.channelLabels[0] + "\u0412\u044b" + targetName + "\u0421\u043a\u0430\u0437\u0430\u043b:";
         ((KeyItem)ChatManager.chatForm.findItem("send")).target = targetId + ":" + targetName;
         ChatManager.setChannel(0);
         ChatManager.activeChannel = 0;
         ChatManager.chatForm.title = "\u041a\u0430\u043d\u0430\u043b??";
         if (this.findForm("chat") == null && this.getForm() != null) {
            this.getForm().setSubForm(ChatManager.chatForm);
         }

         Item talk;
         if ((talk = ChatManager.chatForm.findItem("talk")) != null) {
            ChatManager.chatForm.setSelected(talk);
            ((TextInputItem)talk).activate(ChatManager.chatForm, true);
         }
      } else if (command.equals("chach")) {
         byte channel = (byte)Integer.parseInt(KeyItem.nextToken(buffer, ':'));
         ChatManager.setChannel(channel);
         if (channel < 0) {
            channel = 0;
         }

         ChatManager.activeChannel = channel;
      } else if (command.equals("adduic")) {
         // Reads nine hexadecimal colours for palette 4; entry 5 is forced to black and takes no
         // token. On a bad token it stops, and the palette is not selected or saved.
         boolean valid = true;

         for(int i = 0; i < 10; ++i) {
            if (i == 5) {
               Item.palettes[4][i] = 0;
            } else {
               try {
                  Item.palettes[4][i] = Integer.parseInt(KeyItem.nextToken(buffer, ':'), 16) & 16777215;
               } catch (Exception e) {
                  System.out.println("iserroe");
                  valid = false;
                  break;
               }
            }
         }

         if (valid) {
            Item.paletteIndex = 4;
            this.saveUiColors();
         }
      } else if (command.equals("send")) {
         // The SMS branches start a send and set a request type. `pollSmsPurchase` or `pollSms`
         // then report how many messages went out.
         String amount = KeyItem.nextToken(buffer, ':');
         sendText = KeyItem.nextToken(buffer, ':');
         SmsSender.send(Integer.parseInt(amount), SmsSender.getNumber(), SmsSender.serviceCode);
         requestType = 4;
      } else if (command.equals("send1")) {
         SmsSender.amount = Integer.parseInt(KeyItem.nextToken(buffer, ':'));
         this.startPassportRequest((byte)1);
      } else if (command.equals("send2")) {
         if (isExternalGame) {
            this.setReady(false);
            connection.send(16777231, null);
            return;
         }

         this.showXmlPage("/xml/banHelp.xml");
      } else if (command.equals("sktr")) {
         // The skill tree page is chosen by profession index, 0 to 4.
         this.showXmlPage((new String[]{"/xml/skillTreeL.xml", "/xml/skillTreeZ.xml", "/xml/skillTreeC.xml", "/xml/skillTreeM.xml", "/xml/skillTreeF.xml"})[Commander.getInstance().profession]);
         Commander.getInstance().updateSkillMenu();
      } else if (command.equals("sklpt")) {
         FormPanel form;
         if ((form = this.findForm("sk")) == null) {
            return;
         }

         KeyItem selected;
         if ((selected = (KeyItem)form.selected) == null) {
            return;
         }

         this.learnSkill(form, Commander.skillTree.skills[Integer.parseInt(selected.name)], selected);
      } else if (command.equals("sendC")) {
         Commander.modeChoice = Byte.parseByte(KeyItem.nextToken(buffer, ':'));
         connection.send(100663321, null);
      } else if (command.equals("rbk")) {
         FormPanel panel;
         if ((panel = this.findForm("ssk")) != null) {
            // Resets every slot that has a default to the quick item it names. Ids from 50 up
            // index `quickItems` at id - 50, whose columns are value, icon and label.
            for(int row = 0; row < 2; ++row) {
               for(int col = 0; col < 9; ++col) {
                  if (TextRenderer.defaultSlots[row][col] != -1) {
                     KeyItem slot = (KeyItem)panel.findItem(9 * row + col + "a");
                     slot.setImage(Integer.parseInt(TextRenderer.quickItems[TextRenderer.defaultSlots[row][col] - 50][1]));
                     slot.text = TextRenderer.quickItems[TextRenderer.defaultSlots[row][col] - 50][2];
                     slot.valueText = TextRenderer.quickItems[TextRenderer.defaultSlots[row][col] - 50][0];
                  }
               }
            }
         }
      } else if (command.equals("clsnet")) {
         connection.close();
      } else if (command.equals("upd")) {
         this.openUrl("http://" + KeyItem.nextToken(buffer, ':'));
      } else if (command.equals("del")) {
         KeyItem.nextToken(buffer, ':');
         // Removes the record named in column 7 of the role's `createTable` row before asking the
         // server to delete the role.
         TextRenderer.removeItem(GameData.createTable[Integer.parseInt(KeyItem.nextToken(buffer, ':'))][7]);
         connection.send(16777220, null);
      } else if (command.equals("chr")) {
         this.openCharge();
      } else if (command.equals("chr1")) {
         // In play a charge request goes over the socket. Otherwise it goes through the passport
         // balance query.
         if (state == 4) {
            this.setReady(false);
            connection.send(16777231, null);
            return;
         }

         this.startPassportRequest((byte)0);
      } else if (command.equals("sms")) {
         String amount = KeyItem.nextToken(buffer, ':');
         sendText = KeyItem.nextToken(buffer, ':');
         SmsSender.send(Integer.parseInt(amount), sendText, SmsSender.smsCode);
         requestType = 5;
      } else if (command.equals("lchr")) {
         this.requestYeePay(buffer);
      } else if (command.equals("lo2")) {
         this.bindPlayer();
      } else if (command.equals("lo3")) {
         FormPanel login;
         if ((login = this.findForm("login")) != null) {
            login.runActions();
         }
      } else if (command.equals("vsm")) {
         try {
            super.midlet.platformRequest("http://" + KeyItem.nextToken(buffer, ':'));
         } catch (ConnectionNotFoundException e) {
            this.setReady(true);
            System.out.println("\u041f\u043e\u0441\u0435\u0442\u0438\u0442\u0435 \u0432\u0435\u0431-\u0441\u0430\u0439\u0442 \u043e\u0431 \u043e\u0448\u0438\u0431\u043a\u0435!");
            e.printStackTrace();
         }

         this.setReady(true);
      } else if (command.equals("htp")) {
         // Fetches the URL in the rest of the buffer, including any ':' it holds; the answer is
         // shown by `pollChargeResult`.
         this.setReady(false);
         this.httpRequest = null;
         this.httpRequest = new HttpRequest("http://" + buffer.toString(), null, this.netType);
         this.httpRequest.start();
         requestType = 7;
      } else if (command.equals("compa")) {
         // The URL is used as given, and the request type (for example 9 for a page) comes from
         // the next token.
         String url = KeyItem.nextToken(buffer, ':');
         this.requestUrl(Byte.parseByte(KeyItem.nextToken(buffer, ':')), url);
      } else if ("htp1".equals(command)) {
         // Unlike the other requests, this one is not started here; it goes to a popup that is
         // handed the request.
         String url = "http://" + KeyItem.nextToken(buffer, ':');
         String title = KeyItem.nextToken(buffer, ':');
         this.httpRequest = null;
         this.httpRequest = new HttpRequest(url, null, this.netType);
         System.out.println(this.getForm().name);
         PopupManager.show(new HttpPopup(title, this.getForm(), this.httpRequest));
      } else if ("idk".equals(command)) {
         this.parseLoginResponse(KeyItem.nextToken(buffer, ':'));
      } else if ("ldc".equals(command)) {
         this.requestUrl((byte)9, "http://203.0.113.10/passport/ui?ui=charge.xml&passport=" + encodeParam(userName) + "&game=" + gameId + "&subgame=" + serverId + "&chanId=" + channelId + "&userId=" + this.userId + "&key=" + this.userKey);
      }
   }

   /**
    * Opens the settings form through the same path as the `popSet` command.
    */
   public final void showSettings() {
      this.handleGameCommand(null, new StringBuffer("popSet"));
   }

   /**
    * If sub-game data is present, it starts at once: `state` is set directly, so none of the
    * `setState` resets run. Otherwise the server is asked for the world map and the canvas waits.
    */
   public final void enterWorldMap() {
      if (SubGame.data != null) {
         state = 7;
         SubGame.start();
         this.setReady(true);
         this.show();
         return;
      }

      connection.send(33554435, null);
      this.setReady(false);
   }

   /**
    * Fetches the visitor server list for this game and server id; `pollServerList` turns it into a
    * page.
    */
   private void openVisitorLogin() {
      this.httpRequest = null;
      StringBuffer url;
      (url = new StringBuffer("http://203.0.113.10:80/passport/listServer")).append("?&game=").append(gameId);
      url.append("&subgame=").append(serverId);
      this.httpRequest = new HttpRequest(url.toString(), null, this.netType);
      this.httpRequest.start();
      requestType = 8;
   }

   /**
    * Puts the newest chat line at the top of the bar's list, first cutting the list to 9 entries
    * when it holds more.
    */
   private void refreshBarChat() {
      FormBase bar;
      Item list;
      if (this.getForm() != null && (bar = this.getForm().findChild("bar")) != null && (list = bar.findItem("prichart")) != null && list instanceof ListWidget) {
         Item entry = Item.create(ImageLoader.openStream(ChatManager.lastMessage), instance, instance);
         if (((ListWidget)list).itemCount > 9) {
            ((ListWidget)list).setMaxItems(9);
         }

         ((ListWidget)list).insertItem(entry, 0);
      }
   }

   /**
    * Sends the charge request with credentials, ids and `SmsSender.amount`; `pollPassport` handles
    * the answer as subtype 1.
    */
   private void requestChargeBalance() {
      this.httpRequest = null;
      StringBuffer url;
      (url = new StringBuffer("http://203.0.113.10:80/passport/clientCharge")).append("?user=").append(encodeParam(userName));
      url.append("&password=").append(encodeParam(password));
      url.append("&userId=").append(this.userId);
      url.append("&key=").append(this.userKey);
      url.append("&point=").append(SmsSender.amount);
      url.append("&game=").append(gameId);
      url.append("&subgame=").append(serverId);
      url.append("&chanId=").append(channelId);
      url.append("&balance=1&detail=1");
      this.httpRequest = new HttpRequest(url.toString(), null, this.netType);
      this.httpRequest.start();
      requestType = 3;
   }

   private void requestYeePay(StringBuffer buffer) {
      this.httpRequest = null;
      StringBuffer url;
      (url = new StringBuffer("http://203.0.113.10/yeePay/request")).append("?user=").append(encodeParam(KeyItem.nextToken(buffer, ':')));
      url.append("&game=").append(gameId);
      url.append("&subgame=").append(serverId);
      url.append("&chanId=").append(channelId);
      url.append("&pa7_cardNo=").append(encodeParam(KeyItem.nextToken(buffer, ':')));
      url.append("&pa8_cardPwd=").append(encodeParam(KeyItem.nextToken(buffer, ':')));
      url.append("&p3_Amt=").append(encodeParam(KeyItem.nextToken(buffer, ':')));
      this.httpRequest = new HttpRequest(url.toString(), null, this.netType);
      this.httpRequest.start();
      requestType = 6;
   }

   /**
    * Network mode 1 moves loading on at once. Otherwise it starts the statistics request that
    * `pollPhone` reads, and stamps the time for its 40-second timeout.
    */
   private void requestPhone() {
      if (this.netType == 1) {
         ++loadProgress;
         return;
      }

      this.httpRequest = null;
      this.httpRequest = new HttpRequest("http://stats.example/log/sl.php");
      this.httpRequest.setHeader("Authorization", "Basic YOUR_CREDENTIALS");
      this.httpRequest.start();
      requestType = 2;
      this.lastRequestTime = System.currentTimeMillis();
   }

   /**
    * Builds the promo link: a fixed page for channel "sy", a portal link with game, server, user
    * and channel for other external builds, and a fixed channel link for internal builds.
    */
   private static String getMoreGamesUrl() {
      StringBuffer url = new StringBuffer();
      if (isExternalGame) {
         if ("sy".equals(channelId)) {
            url.append("http://portal-a.example/?p=slcy000");
         } else {
            url.append("http://portal-b.example/more?");
            url.append("game=").append(gameId);
            url.append("&subgame=").append(serverId);
            if (userName != null) {
               url.append("&passport=").append(encodeParam(userName));
            }

            url.append("&chanId=").append(channelId);
         }
      } else {
         url.append("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
      }

      return url.toString();
   }

   /** A query value as UTF-8 with every byte but letters, digits and "-_.*" written as %XX. */
   private static String encodeParam(String value) {
      StringBuffer out = new StringBuffer();

      try {
         byte[] bytes = String.valueOf(value).getBytes("UTF-8");

         // For example, "a b" becomes "a%20b". A null value is encoded as the text "null" by
         // `String.valueOf`.
         for(int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 255;
            if (b >= 97 && b <= 122 || b >= 65 && b <= 90 || b >= 48 && b <= 57 || "-_.*".indexOf(b) >= 0) {
               out.append((char)b);
            } else {
               out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
         }
      } catch (IOException e) {
      }

      return out.toString();
   }

   /**
    * Always uses subtype 2, so `pollPassport` treats the answer as a login. An unknown mobile
    * number is sent as an empty value.
    */
   private void requestLogin() {
      this.httpRequest = null;
      String url = "http://203.0.113.10:80/passport/login?user=" + encodeParam(userName) + "&password=" + encodeParam(password) + "&game=" + gameId + "&subgame=" + serverId + "&chanId=" + channelId + "&userId=" + this.userId + "&key=" + this.userKey + "&mobile=" + (this.mobile != null ? this.mobile : "") + "&detail=1";
      this.httpRequest = new HttpRequest(url, null, this.netType);
      this.httpRequest.start();
      requestType = 3;
      this.requestSubtype = 2;
   }

   private void requestRegister() {
      this.httpRequest = null;
      StringBuffer url;
      (url = new StringBuffer("http://203.0.113.10:80/passport/register")).append("?user=").append(encodeParam(userName));
      url.append("&password=").append(encodeParam(password));
      url.append("&game=").append(gameId);
      url.append("&subgame=").append(serverId);
      url.append("&chanId=").append(channelId);
      url.append("&mobile=").append(this.mobile != null ? this.mobile : "");
      url.append("&detail=1");
      this.httpRequest = new HttpRequest(url.toString(), null, this.netType);
      this.httpRequest.start();
      requestType = 3;
   }

   private void requestPasswordChange() {
      this.httpRequest = null;
      StringBuffer url;
      (url = new StringBuffer("http://203.0.113.10:80/passport/password")).append("?user=").append(encodeParam(userName));
      url.append("&password=").append(encodeParam(newPassword));
      url.append("&oldpassword=").append(encodeParam(password));
      url.append("&detail=1");
      this.httpRequest = new HttpRequest(url.toString(), null, this.netType);
      this.httpRequest.start();
      requestType = 3;
   }

   /**
    * Starts a GET whose answer goes to the poller for `type`, for example 9 to show it as a form,
    * and shows the busy spinner meanwhile.
    */
   private void requestUrl(byte type, String url) {
      this.httpRequest = null;
      this.httpRequest = new HttpRequest(url, null, this.netType);
      this.httpRequest.start();
      requestType = type;
      this.setReady(false);
   }

   /**
    * No companions gives a message. Otherwise the captain and the other members get different team
    * pages.
    */
   public final void teamMenu() {
      if (!Commander.getInstance().hasAnyCompanion()) {
         this.showMessage("\u0412\u044b \u043d\u0435 \u0432 \u043a\u043e\u043c\u0430\u043d\u0434\u0435");
         return;
      }

      if (Commander.getInstance().captain) {
         this.showXmlPage("/xml/team1.xml");
         return;
      }

      this.showXmlPage("/xml/team2.xml");
   }

   private void applyAndSaveSettings(byte[] values) {
      this.applySettings(values);
      if (!this.isGuest) {
         TextRenderer.saveBytes(values, settingsKey);
      }
   }

   /**
    * Pushes option bytes into the classes that use them. Music is switched only during play, and
    * the chat line count also resizes the world view.
    */
   private void applySettings(byte[] values) {
      Item.paletteIndex = values[0];
      Unit.viewMode = values[1];
      Commander.getInstance().healthPotionMode = values[2];
      Commander.getInstance().manaPotionMode = values[12];

      for(int i = 0; i < 6; ++i) {
         ChatManager.channelMuted[i] = values[i + 4];
      }

      if (state == 4) {
         music_on = values[10] == 0;
         if (!music_on) {
            music.stopAll();
         } else {
            music.play(0, 1, true);
         }
      }

      setChatLines(values[11]);
      ChatManager.setDisplayMode(values[3]);
      Hero.showNames = values[20] == 0;
   }

   /**
    * A stored record shorter than 21 bytes is copied in and padded with zeros, while a longer one
    * replaces the array. Without a record only the view height is set.
    */
   private void loadSettings() {
      this.settings = new byte[21];
      byte[] saved;
      if ((saved = TextRenderer.loadBytes(settingsKey)) != null) {
         if (saved.length < this.settings.length) {
            System.arraycopy(saved, 0, this.settings, 0, saved.length);
         } else {
            this.settings = saved;
         }

         this.applySettings(this.settings);
         return;
      }

      WorldMap.viewHeight = screenHeight - 20 - (fontHeight + 2) * ChatManager.lineLimit;
   }

   /**
    * Stores palette 4 as 10 RGB triples, so 0x12AB34 becomes the bytes 0x12, 0xAB, 0x34.
    */
   private void saveUiColors() {
      if (!this.isGuest) {
         byte[] data = new byte[30];

         for(int i = 0; i < 10; ++i) {
            data[i * 3 + 0] = (byte)(Item.palettes[4][i] >> 16 & 255);
            data[i * 3 + 1] = (byte)(Item.palettes[4][i] >> 8 & 255);
            data[i * 3 + 2] = (byte)(Item.palettes[4][i] & 255);
         }

         TextRenderer.saveBytes(data, "SetUi");
      }
   }

   /**
    * Rebuilds palette 4 from the 30 stored bytes, the reverse of `saveUiColors`; returns whether a
    * record existed.
    */
   private static boolean loadUiColors() {
      byte[] data;
      if ((data = TextRenderer.loadBytes("SetUi")) != null) {
         for(int i = 0; i < 10; ++i) {
            Item.palettes[4][i] = 0;
            Item.palettes[4][i] |= (data[i * 3 + 0] & 255) << 16;
            Item.palettes[4][i] |= (data[i * 3 + 1] & 255) << 8;
            Item.palettes[4][i] |= data[i * 3 + 2] & 255;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Shows a message page built from a template, with the text put in place of its placeholder.
    */
   public final void showMessage(String text) {
      this.showForm(ImageLoader.openStream(ImageLoader.replaceParam(TextRenderer.readText("/xml/message.xml"), "$text", text)));
      this.setReady(true);
   }

   /**
    * Copies channel flags 4 to 9 into the chat settings panel as a label and a "1"/"0" value, then
    * opens the chat form on the active channel's tab.
    */
   private void openChat() {
      FormBase panel = ChatManager.chatForm.findPanel("set");

      for(int i = 4; i < 10; ++i) {
         ((TextInputItem)panel.findItem(Integer.toString(i))).setText(this.settings[i] == 1 ? "\u0417\u0430\u043a\u0440\u044b\u0442" : "\u041e\u0442\u043a\u0440\u044b\u0442");
         ((TextInputItem)panel.findItem(Integer.toString(i))).setValue(this.settings[i] == 1 ? "1" : "0");
      }

      this.setSubForm(ChatManager.chatForm);
      Item tab;
      if ((tab = ChatManager.chatForm.findItem("c" + ChatManager.activeChannel)) != null) {
         ChatManager.chatForm.setSelected(tab);
      }

      ChatManager.setChannel(ChatManager.activeChannel);
      this.setReady(true);
      this.clearKeys();
   }

   /**
    * Builds a page of 9-column rows, one cell per learned skill with a non-zero type and one per
    * quick item, then marks the slots already on the action bar.
    */
   private void buildSkillKeyPage() {
      Vector ids = new Vector();
      int skillCount = Commander.getSkills().length;

      for(int i = 0; i < skillCount; ++i) {
         Commander.Skill skill;
         if ((skill = Commander.getSkills()[i]).level > 0 && skill.typeIndex != 0) {
            ids.addElement(Integer.toString(skill.id));
         }
      }

      int itemCount = TextRenderer.quickItems.length;

      for(int i = 0; i < itemCount; ++i) {
         ids.addElement(TextRenderer.quickItems[i][0]);
      }

      StringBuffer rows = new StringBuffer();
      String cell = "<td><a nm='$nm'pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>";
      int rowCount;
      // Rounds up: 20 ids make 3 rows, and the last 7 cells get the empty icon 10000.
      if (ids.size() % 9 == 0) {
         rowCount = ids.size() / 9;
      } else {
         rowCount = ids.size() / 9 + 1;
      }

      for(int row = 0; row < rowCount; ++row) {
         rows.append("<tr>");

         for(int col = 0; col < 9; ++col) {
            int index = row * 9 + col;
            String html;
            if (index < ids.size()) {
               byte id = Byte.parseByte((String)ids.elementAt(index));
               // Ids below 50 are skills; 50 and above are quick items at index id - 50.
               if (id < 50) {
                  Commander.Skill skill = Commander.getSkills()[id];
                  html = ImageLoader.replaceParam(cell, "$nm", Integer.toString(id));
                  html = ImageLoader.replaceParam(html, "$pic", Integer.toString(skill.iconId));
                  html = ImageLoader.replaceParam(html, "$v1", skill.name);
                  html = ImageLoader.replaceParam(html, "$v2", skill.description);
               } else {
                  html = ImageLoader.replaceParam(cell, "$nm", Integer.toString(id));
                  html = ImageLoader.replaceParam(html, "$pic", TextRenderer.quickItems[id - 50][1]);
                  html = ImageLoader.replaceParam(html, "$v1", TextRenderer.quickItems[id - 50][2]);
                  html = ImageLoader.replaceParam(html, "$v2", TextRenderer.quickItems[id - 50][3]);
               }
            } else {
               html = ImageLoader.replaceParam(cell, "$pic", Integer.toString(10000));
               html = ImageLoader.replaceParam(html, "$v1", "");
               html = ImageLoader.replaceParam(html, "$v2", "");
            }

            rows.append(html);
         }

         rows.append("</tr>");
      }

      this.showForm(ImageLoader.openStream(ImageLoader.replaceParam(TextRenderer.readText("/xml/skillKey.xml"), "$fun", rows.toString())));
      FormPanel panel;
      if ((panel = this.findForm("ssk")) != null) {
         int slotRows = Commander.getInstance().actionSlots.length;

         for(int row = 0; row < slotRows; ++row) {
            int slotCols = Commander.getInstance().actionSlots[row].length;

            for(int col = 0; col < slotCols; ++col) {
               KeyItem slot;
               // Slot items are named by flat index plus "a", for example "10a" for row 1 column 1
               // with 9 columns; -1 means an empty slot.
               if ((slot = (KeyItem)panel.findItem(col + row * slotCols + "a")) != null && Commander.getInstance().actionSlots[row][col] != -1) {
                  slot.valueText = Integer.toString(Commander.getInstance().actionSlots[row][col]);
                  if (Commander.getInstance().actionSlots[row][col] < 50) {
                     Commander.Skill skill = Commander.getSkills()[Commander.getInstance().actionSlots[row][col]];
                     slot.text = skill.name;
                     slot.setImage(skill.iconId);
                  } else {
                     slot.text = TextRenderer.quickItems[Commander.getInstance().actionSlots[row][col] - 50][2];
                     slot.setImage(Integer.parseInt(TextRenderer.quickItems[Commander.getInstance().actionSlots[row][col] - 50][1]));
                  }
               }
            }
         }
      }
   }

   /**
    * Reads rows × columns slot ids from the command, updates the hero and saves them under the
    * role id. The record is sized for 9 columns per row.
    */
   private static void saveActionSlots(StringBuffer buffer) {
      roleKey = null;
      roleKey = Long.toString(Commander.getInstance().id);
      byte[] data = new byte[Commander.getInstance().actionSlots.length * 9];
      int rows = Commander.getInstance().actionSlots.length;

      for(int row = 0; row < rows; ++row) {
         int cols = Commander.getInstance().actionSlots[row].length;

         for(int col = 0; col < cols; ++col) {
            Commander.getInstance().actionSlots[row][col] = Byte.parseByte(KeyItem.nextToken(buffer, ':'));
            data[col + row * cols] = Commander.getInstance().actionSlots[row][col];
         }
      }

      TextRenderer.saveBytes(data, roleKey);
      Commander.getInstance().restoreCooldowns();
   }

   /**
    * Status line for two forms. On the skill form it shows the selected skill's level, maximum and
    * free points, and key 15 learns it. On the role form it fills stats from `createTable`.
    */
   public final void renderSkillSlot(FormPanel form, Graphics g, int x, int y) {
      if ("sk".equals(form.name)) {
         KeyItem selected;
         if ((selected = (KeyItem)form.selected) == null) {
            return;
         }

         if (!selected.name.equals("newsa")) {
            Commander.Skill skill = Commander.skillTree.skills[Integer.parseInt(selected.name)];
            g.setColor(Item.palettes[Item.paletteIndex][2]);
            g.drawString(skill.name + skill.level + "/" + skill.maxLevel + TextRenderer.getString(21) + Commander.getInstance().skillPoints, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
            if (this.isKeyDown((byte)15)) {
               this.learnSkill(form, skill, selected);
               this.clearKeys();
            }
         }

         return;
      }

      if ("sr".equals(form.name)) {
         if (GameData.createTable == null || GameData.createTable.length == 0) {
            return;
         }

         String id;
         if (form.selected != null && (id = form.selected.name) != null && id.startsWith("p")) {
            // Drops the leading "p" of the selected item name to get the role index.
            byte role = Byte.parseByte(dropLeading(id, 1));

            for(int i = 0; i < 3; ++i) {
               ((KeyItem)form.findItem("s" + i)).text = TextRenderer.getStringArray(TextRenderer.statLabels)[i] + GameData.createTable[role][i];
            }

            ((KeyItem)form.findItem("s3")).text = "" + GameData.createTable[role][3] + GameData.createTable[role][5] + GameData.createTable[role][4];
         }
      }
   }

   /**
    * Spends one point on a skill. The pending level goes to the `slotStates` entry already holding
    * the skill or to the first free (-1) entry. Learning past the maximum refunds the point.
    */
   private void learnSkill(FormPanel form, Commander.Skill skill, KeyItem slot) {
      if (Commander.getInstance().skillPoints > 0 && skill.available) {
         int slotIndex = 0;
         Commander.getInstance().skillPoints--;
         int i = 0;
         int length = Commander.slotStates.length;

         while(i < length) {
            if (skill.id == Commander.slotStates[i][0]) {
               Commander.slotStates[i][1]++;
               // With level 2, maximum 3 and nothing pending, the first point makes it 3 and is
               // kept; a second one would make 4 and is refunded.
               if (Commander.slotStates[i][1] + skill.level > skill.maxLevel) {
                  Commander.slotStates[i][1]--;
                  Commander.getInstance().skillPoints++;
                  return;
               }

               slotIndex = i;
               break;
            }

            if (Commander.slotStates[i][0] != -1) {
               ++i;
               continue;
            }

            Commander.slotStates[i][1]++;
            if (Commander.slotStates[i][1] + skill.level > skill.maxLevel) {
               Commander.slotStates[i][1]--;
               Commander.getInstance().skillPoints++;
               return;
            }

            Commander.slotStates[i][0] = skill.id;
            slotIndex = i;
            break;
         }

         slot.setCount(skill.level + Commander.slotStates[slotIndex][1]);
         // Once a point is pending, follow-up skills whose required hero level and parent level
         // are now met become available, and their items are updated.
         if (Commander.slotStates[slotIndex][1] > 0 && skill.canLearn()) {
            int unlockCount = skill.unlocks.length;

            for(int j = 0; j < unlockCount; ++j) {
               if (skill.unlocks[j] != -1) {
                  Commander.Skill next;
                  if ((next = Commander.getSkills()[skill.unlocks[j]]).requiredLevel <= Commander.getInstance().level && next.parentLevel <= skill.level + Commander.slotStates[slotIndex][1]) {
                     next.available = true;
                     ((KeyItem)form.findItem(Integer.toString(next.id))).setState(-1);
                  }
               }
            }
         }

         return;
      }

      String message = null;
      if (Commander.getInstance().skillPoints <= 0) {
         message = "\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u0435 \u043d\u0430\u0432\u044b\u043a\u043e\u0432 \u0431\u0430\u043b\u043b\u043e\u0432!";
      } else if (!skill.available) {
         message = "\u041f\u043b\u043e\u0445\u0438\u0435 \u0443\u0441\u043b\u043e\u0432\u0438\u044f \u0434\u043b\u044f \u043e\u0431\u0443\u0447\u0435\u043d\u0438\u044f!";
      }

      // Explains why nothing was learned, through the message queue with type 3, which uses the
      // boxed style.
      addMessage(message, 3);
   }

   private static String dropLeading(String text, int count) {
      return ImageLoader.dropLeading(text, count);
   }

   /**
    * Once the delay has passed, the slot is set to 0, so further checks return true at once until
    * `startTimer` runs again.
    */
   private final boolean timerElapsed(int delay, byte index) {
      if (this.timers[index] + (long)delay > System.currentTimeMillis()) {
         return false;
      }

      this.timers[index] = 0L;
      return true;
   }

   private final void startTimer(byte index) {
      this.timers[index] = System.currentTimeMillis();
   }

   /**
    * Fits the map into 50 pixels across or 25 pixels down and centres it in a zone above the chat
    * lines. A zero-sized map leaves the previous values.
    */
   private void initMinimap() {
      this.minimapZoneX = screenWidth - 35;
      this.minimapZoneY = screenHeight - 20 - 35 - ChatManager.lineLimit * (fontHeight + 2);
      this.mapMaxX = WorldMap.mapWidth;
      this.mapMaxY = WorldMap.mapHeight;
      if (this.mapMaxX == 0) {
         return;
      }

      if (this.mapMaxY == 0) {
         return;
      }

      // Scales are in thousandths of a pixel per map unit. For a 100×60 map: width 50, X scale
      // 50000 / 100 = 500, Y scale 250, height 250 × 60 / 1000 = 15.
      if (this.mapMaxX > this.mapMaxY) {
         this.minimapWidth = 50;
         this.minimapScaleX = this.minimapWidth * 1000;
         this.minimapScaleX /= this.mapMaxX;
         this.minimapScaleY = this.minimapScaleX >> 1;
         this.minimapHeight = this.minimapScaleY * this.mapMaxY;
         this.minimapHeight /= 1000;
      } else {
         this.minimapHeight = 25;
         this.minimapScaleY = this.minimapHeight * 1000;
         this.minimapScaleY /= this.mapMaxY;
         this.minimapScaleX = this.minimapScaleY << 1;
         this.minimapWidth = this.minimapScaleX * this.mapMaxX;
         this.minimapWidth /= 1000;
      }

      this.minimapLeft = this.minimapZoneX - (this.minimapWidth >> 1);
      this.minimapTop = this.minimapZoneY - (this.minimapHeight >> 1);
   }

   /**
    * Isometric projection: column minus row, times the X scale, over 2000. With X scale 500,
    * column 100 at row 0 lands 25 + 25 pixels right of `minimapLeft`.
    */
   private int minimapX(int col, int row) {
      return (col - row) * this.minimapScaleX / 2000 + (this.minimapWidth >> 1) + this.minimapLeft;
   }

   private int minimapY(int col, int row) {
      // `minimapTop` is recomputed from the current chat line count on every call, so the minimap
      // moves when the number of chat lines changes.
      this.minimapTop = screenHeight - 20 - 35 - ChatManager.lineLimit * (fontHeight + 2) - (this.minimapHeight >> 1);
      return (col + row) * this.minimapScaleY / 2000 + this.minimapTop;
   }

   /**
    * Outlines the map as the diamond through its four projected corners, then draws points,
    * objects, party members and the walk marker.
    */
   private void renderMinimap(Graphics g) {
      if (!this.hideMinimap) {
         int[][] corners = new int[][]{{0, 0}, {this.mapMaxX, 0}, {this.mapMaxX, this.mapMaxY}, {0, this.mapMaxY}};
         int[] xs = new int[4];
         int[] ys = new int[4];

         for(int i = 0; i < 4; ++i) {
            xs[i] = this.minimapX(corners[i][0], corners[i][1]);
            ys[i] = this.minimapY(corners[i][0], corners[i][1]);
         }

         g.setColor(16777173);
         g.drawLine(xs[0], ys[0] + 1, xs[1] - 1, ys[1]);
         g.drawLine(xs[1] - 1, ys[1], xs[2], ys[2] - 1);
         g.drawLine(xs[2], ys[2] - 1, xs[3] + 1, ys[3]);
         g.drawLine(xs[0], ys[0] + 1, xs[3] + 1, ys[3]);
         this.renderMinimapPoints(g);
         this.renderMinimapObjects(g);
         this.renderMinimapUnits(g);
         this.renderMinimapMarker(g);
      }
   }

   private void renderMinimapObjects(Graphics g) {
      g.setColor(16524288);
      int count = WorldMap.objectCoords.length;

      for(int i = 0; i < count; ++i) {
         int col = WorldMap.objectCoords[i][0];
         int row = WorldMap.objectCoords[i][1];
         // An object at (-1, -1) is skipped; any other object gets a 3×3 dot.
         if (col != -1 || row != -1) {
            g.fillRect(this.minimapX(col, row) - 1, this.minimapY(col, row) - 1, 3, 3);
         }
      }
   }

   private void renderMinimapUnits(Graphics g) {
      g.setColor(130823);
      // The hero's `tileY` is used as the column and `tileX` as the row, the same order as the
      // other minimap drawing.
      short col = this.player.tileY;
      short row = this.player.tileX;
      g.fillRect(this.minimapX(col, row), this.minimapY(col, row), 3, 3);
      g.setColor(87551);

      for(int i = 0; i < 4; ++i) {
         this.renderMinimapUnit(g, Commander.getInstance().companions[i]);
      }
   }

   /**
    * Companions show only when on the hero's map and with non-negative tile coordinates.
    */
   private void renderMinimapUnit(Graphics g, Hero unit) {
      if (unit != null) {
         if (unit.mapId == this.player.mapId) {
            short col = unit.tileY;
            short row = unit.tileX;
            if (col >= 0 && row >= 0) {
               g.fillRect(this.minimapX(col, row), this.minimapY(col, row), 2, 2);
            }
         }
      }
   }

   private final void renderMinimapMarker(Graphics g) {
      if (this.markerTimer >= 0) {
         // The marker lasts about 100 frames, then hides itself.
         if (this.markerTimer++ > 100) {
            this.markerTimer = -1;
         }

         // blink the marker
         if (this.markerTimer % 5 > 2) {
            g.setColor(9782028);
            g.fillRect(this.markerX, this.markerY, 3, 3);
         }
      }
   }

   /**
    * Stores the screen position once, so the marker stays put even if the minimap moves
    * afterwards.
    */
   private void setMarker(short col, short row) {
      this.markerTimer = 0;
      this.markerX = this.minimapX(col, row);
      this.markerY = this.minimapY(col, row);
   }

   private final void renderMinimapPoints(Graphics g) {
      if (this.mapPoints != null) {
         int count = this.mapPoints.length;

         for(int i = 0; i < count; ++i) {
            if (this.mapPoints[i][2] != 4 && this.mapPoints[i][2] != 2) {
               g.setColor(16777215);
            } else {
               g.setColor(16776960);
            }

            g.fillRect(this.minimapX(this.mapPoints[i][0], this.mapPoints[i][1]), this.minimapY(this.mapPoints[i][0], this.mapPoints[i][1]), 3, 3);
         }
      }
   }

   /**
    * HUD layers, bottom to top: units, rain, minimap, chat, the hero's box, then the target's box
    * or the location text, then the action bar and party.
    */
   private void renderHud(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      UnitManager.render(g);
      this.renderRain(g);
      this.renderMinimap(g);
      ChatManager.paint(g, ChatManager.displayMode);
      this.renderUnitBox(g, this.player, 12, 0, 18);
      if (UnitManager.target != null && UnitManager.target != this.player) {
         this.renderUnitBox(g, UnitManager.target, 95, 0, 18);
      } else {
         String location = WorldMap.mapName + "(" + this.player.tileY + "," + this.player.tileX + ")";
         g.setColor(7668);
         if (this.scrollMarquee) {
            g.setClip(84, 2, screenWidth - 84, 20);
            // The text starts at x = 84 and moves left 4 pixels per frame. When its end passes x =
            // 84, `scrollX` is set so that it starts again from the right edge.
            TextRenderer.drawOutlinedText(g, location, 84 - this.scrollX, 2, 10066329, 7668, Graphics.TOP | Graphics.LEFT);
            this.scrollX += 4;
            if (84 - this.scrollX + this.font.stringWidth(location) < 84) {
               this.scrollX = 84 - screenWidth;
            }
         } else {
            TextRenderer.drawOutlinedText(g, location, 84, 2, 10066329, 7668, Graphics.TOP | Graphics.LEFT);
         }
      }

      Commander.getInstance().drawActionBar(g);
      Commander.getInstance().drawCompanions(g);
   }

   /**
    * Draws a unit's box at (x, y): portrait, level, combo count, health and energy bars and status
    * icons. The box moves down under a top marquee message.
    */
   public final void renderUnitBox(Graphics g, Hero unit, int x, int y, int width) {
      if (unit != null) {
         if (messages.size() > 0 && messageType < 2) {
            y += Style.lineHeight + 4;
         }

         unit.updateStatusIcons();
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(x + 37, y + 9, width, 11);
         g.setColor(10262150);
         g.drawLine(x + 37, y + 10, x + 37 + width, y + 10);
         g.drawLine(x + 37, y + 18, x + 37 + width, y + 18);
         if (unit.kind == 0) {
            // The leader and companion badges appear only in the standard 18-pixel-wide box.
            if (Commander.getInstance().leaderId == unit.id && width == 18) {
               assets.drawSmallIcon(g, 13, x + 43, y + 1, Sprite.TRANS_NONE);
            } else if (Commander.getInstance().hasCompanion(unit) && width == 18) {
               assets.drawSmallIcon(g, unit.gender == 0 ? 17 : 20, x + 43, y + 1, Sprite.TRANS_NONE);
            }
         }

         assets.drawIcon(g, 9, x, y, Sprite.TRANS_NONE);
         assets.drawIcon(g, 26, x + 37 + width, y + 9, Sprite.TRANS_NONE);
         if (unit.kind != 5 && unit.kind != 0 && unit.kind != 4) {
            if (unit.kind == 2) {
               if (unit.modelId >= 1000) {
                  Hero.drawPortrait(g, unit.avatarPalette, x + 11, y + 11);
               } else {
                  assets.drawIcon(g, 185, x + 3, y + 5, Sprite.TRANS_NONE);
               }
            } else if (unit.kind == 3) {
               assets.drawIcon(g, 237, x + 3, y + 5, Sprite.TRANS_NONE);
            }
         } else {
            Hero.drawPortrait(g, unit.avatarPalette, x + 11, y + 11);
         }

         assets.drawNumber(g, unit.level, x + 25, y + 2);
         if (this.player == unit && Hero.comboCount > 0) {
            assets.drawIcon(g, 27, x + 37, y, Sprite.TRANS_NONE);
            assets.drawNumber(g, Hero.comboCount, x + 40, y + 2);
         }

         // The health bar spans width + 17 pixels at full health: with width 18, 50 of 100 health
         // draws 17 pixels.
         int hpWidth = unit.health * (width + 17) / unit.maxHealth;
         g.setColor(16711680);
         g.drawLine(x + 27, y + 12, x + 27 + hpWidth, y + 12);
         g.setColor(16731648);
         g.drawLine(x + 27, y + 13, x + 27 + hpWidth, y + 13);
         if (unit.captain) {
            assets.drawIcon(g, 238, x, y, Sprite.TRANS_NONE);
         }

         if (unit.kind != 3) {
            int mpWidth = unit.energy * (width + 8) / unit.maxEnergy;
            g.setColor(44799);
            g.drawLine(x + 27, y + 15, x + 27 + mpWidth, y + 15);
            g.setColor(26367);
            g.drawLine(x + 27, y + 16, x + 27 + mpWidth, y + 16);
         }

         int iconCount = unit.statusIcons.length;

         for(int i = 0; i < iconCount; ++i) {
            if (unit.statusIcons[i] != 0) {
               // Status icons sit in a row below boxes near the top (y < 22); lower boxes start
               // each new group of five 11 pixels further down.
               assets.drawIcon(g, unit.statusIcons[i], x + i * 14, y < 22 ? y + 20 : y + 4 + 4 + i / 5 * 11, Sprite.TRANS_NONE);
            }
         }
      }
   }

   /**
    * Lays out a grid of drops: one column per 16 pixels plus one and one row per 30 pixels plus
    * one. Columns are spread evenly and the last one is pinned to the right edge.
    */
   private void initRain() {
      this.rainState = 0;
      this.rainCols = (byte)(screenWidth / 16 + 1);
      this.rainRows = (byte)(screenHeight / 30 + 1);
      this.rainDrops = new int[this.rainCols][this.rainRows][2];

      for(int col = 0; col < this.rainCols; ++col) {
         for(int row = 0; row < this.rainRows; ++row) {
            if (col == this.rainCols - 1) {
               this.rainDrops[col][row][0] = screenWidth - 2;
            } else {
               // On a 176-pixel screen there are 12 columns, and column 5 sits at 2 + 5 × 176 / 11
               // = 82.
               this.rainDrops[col][row][0] = 2 + col * screenWidth / (this.rainCols - 1);
            }

            this.rainDrops[col][row][1] = row * (30 + TextRenderer.randomInt(15));
         }
      }
   }

   /**
    * State 1 drops fall 10 pixels per frame and restart from a random height, except every fourth
    * column, whose drops reach the bottom. State 2 drops fall 1 pixel per frame and drift by ±1
    * pixel.
    */
   private void renderRain(Graphics g) {
      if (this.rainState != 0) {
         g.setColor(16777215);

         for(int col = 0; col < this.rainCols; ++col) {
            for(int row = 0; row < this.rainRows; ++row) {
               this.rainDrops[col][row][1] += (byte)(this.rainState == 2 ? 1 : 10);
               if (this.rainState == 1 && this.rainDrops[col][row][1] > screenHeight - (col % 4 == 0 ? 0 : TextRenderer.randomInt((screenHeight >> 1) - 20)) || this.rainState == 2 && this.rainDrops[col][row][1] > screenHeight) {
                  if (col == this.rainCols - 1) {
                     this.rainDrops[col][row][0] = screenWidth - 2;
                  } else {
                     this.rainDrops[col][row][0] = 2 + col * screenWidth / (this.rainCols - 1);
                  }

                  this.rainDrops[col][row][1] = -10 + TextRenderer.randomInt(10);
               }

               if (this.rainState == 2) {
                  if (TextRenderer.randomInt(10) > 4) {
                     ++this.rainDrops[col][row][0];
                  } else {
                     --this.rainDrops[col][row][0];
                  }

                  g.drawRect(this.rainDrops[col][row][0], this.rainDrops[col][row][1], 1, 1);
               } else if (this.rainState == 1) {
                  g.drawLine(this.rainDrops[col][row][0], this.rainDrops[col][row][1], this.rainDrops[col][row][0], this.rainDrops[col][row][1] + 2);
               }
            }
         }
      }
   }

   /**
    * Clears session data in every case. Reason 0 closes the socket and returns to the title with
    * the logon form open; reason 1 switches to state 100, for which `render` draws no screen.
    */
   public final void endGame(byte reason) {
      requestType = -1;
      this.serverIndex = 0;
      ChatManager.clear();
      Commander.getInstance().reset((byte)0);
      music.stopAll();
      Hero.comboCount = 0;
      clearMessages();
      WorldMap.resetState();
      Commander.getInstance().activeDuel = null;
      switch(reason) {
      case 0:
         System.out.println("\u0412 \u043a\u043e\u043d\u0446\u0435 \u0438\u0433\u0440\u044b \u043e\u0448\u0438\u0431\u043a\u0430");
         connection.close();
         UnitManager.clearUnits();
         this.setSubForm(null);
         loadProgress = 0;
         setState((byte)2);
         if (!isExternalGame) {
            this.openLogonForm("logon");
            return;
         }

         this.openLogonForm("logon1");
         return;
      case 1:
         UnitManager.clearUnits();
         setState((byte)100);
      }
   }

   /**
    * Shows the given logon page with the network label filled in. Saved credentials go into the
    * form named "logon", with the password shown masked while the real value is kept.
    */
   private void openLogonForm(String formName) {
      this.showForm(ImageLoader.openStream(ImageLoader.replaceParam(TextRenderer.readText("/xml/" + formName + ".xml"), "$net", this.netType == 0 ? "CMWAP" : "CMNET")));
      if (loginInfo != null) {
         ((TextInputItem)this.findForm("logon").findItem("name")).setText(loginInfo[0]);
         ((TextInputItem)this.findForm("logon").findItem("password")).setText(TextInputItem.maskString(loginInfo[1]));
         ((TextInputItem)this.findForm("logon").findItem("password")).setValue(loginInfo[1]);
      }

      this.setReady(true);
   }

   /**
    * Places the camera for the cutscene and lays out the letterbox. On a 208-pixel screen: gap 94,
    * top bar 22, bottom bar 92 starting at y = 116.
    */
   private void initOpeningScene() {
      this.cameraX = 504;
      this.cameraY = 122;
      this.cameraTargetX = 900;
      this.cameraTargetY = 300;
      this.textIndex = 1;
      this.barGap = (screenHeight >> 1) - 10;
      this.topBarHeight = (screenHeight - this.barGap) / 5;
      this.bottomBarHeight = screenHeight - this.topBarHeight - this.barGap;
      this.bottomBarY = this.topBarHeight + this.barGap;
      this.textOffsetY = this.bottomBarHeight - fontHeight * 5 >> 1;
      UnitManager.setActive(false);
      MapRenderer.reset();
      WorldMap.setScrollPosition(this.cameraX, this.cameraY);
   }

   /**
    * Cutscene in four phases: pan toward a fixed point, pan to centre the hero, a 20-frame colour
    * countdown, then the bars slide away. The story lines appear one by one meanwhile.
    */
   private void renderOpeningScene(Graphics g) {
      int[] colors = new int[]{3156250, 3811610, 4204826, 4860186, 5253402, 5908762, 6301978, 6957338, 7361588, 8016948, 8419146, 9074506, 9467722, 10123082, 657769, 11184489, 11564874, 12220234, 12626281, 13281641};
      switch(this.scenePhase) {
      case 0:
         // Phase 0 moves until either coordinate reaches its target. It then aims at the hero,
         // raised by the elevation of the hero's tile.
         if (this.cameraX < this.cameraTargetX && this.cameraY < this.cameraTargetY) {
            this.cameraX += Commander.getInstance().scrollDelta[0];
            this.cameraY += Commander.getInstance().scrollDelta[1];
            break;
         }

         this.cameraTargetX = Commander.getInstance().posX - (WorldMap.viewWidth >> 1);
         this.cameraTargetY = Commander.getInstance().posY - (WorldMap.viewHeight >> 1) - WorldMap.elevationStep * WorldMap.getTileHeight(Commander.getInstance().tileY, Commander.getInstance().tileX);
         this.scenePhase = 1;
         break;
      case 1:
         // Each axis moves until it reaches its target and then snaps onto it. An axis that starts
         // beyond its target snaps at once.
         if (this.cameraX < this.cameraTargetX) {
            this.cameraX += Commander.getInstance().scrollDelta[0];
         } else {
            this.cameraX = this.cameraTargetX;
         }

         if (this.cameraY < this.cameraTargetY) {
            this.cameraY += Commander.getInstance().scrollDelta[1];
         } else {
            this.cameraY = this.cameraTargetY;
         }

         if (this.cameraX == this.cameraTargetX && this.cameraY == this.cameraTargetY) {
            this.scenePhase = 2;
            this.colorStep = colors.length;
         }
         break;
      case 2:
         --this.colorStep;
         if (this.colorStep == 0) {
            this.scenePhase = 3;
         }
         break;
      case 3:
         // The bottom bar moves down 4 pixels and the top bar loses 1 pixel each frame, until the
         // bottom bar has left the screen.
         this.bottomBarY += 4;
         --this.topBarHeight;
      }

      this.worldView.render(g);
      g.setClip(0, 0, screenWidth, screenHeight);
      ChatManager.paintChat(g, ChatManager.lineLimit);
      Commander.getInstance().drawActionBar(g);
      g.setClip(0, 0, screenWidth, screenHeight);
      fillGradient(g, 0, this.topBarHeight);
      fillGradient(g, this.bottomBarY, this.bottomBarHeight);
      WorldMap.setScrollPosition(this.cameraX, this.cameraY);
      String[] lines = new String[]{"??\u0434\u0438\u043d\u0430\u043c\u0438\u0447\u043d\u044b\u043c \u043e\u0431\u0440\u0430\u0437\u043e\u043c, \u0432??\u043a\u043e\u0440\u043e\u043b\u044f.", "\u041c\u0438\u0440 \u0434\u043e\u043b\u0436\u0435\u043d \u0443\u0437\u043a\u0430\u044f \u0448\u0438\u0440\u0438\u043d\u0430 \u0430.", "\u0411\u0435\u043b\u044b\u0439 \u0414\u043e\u043c \u043f\u043b\u0430\u0442\u044b \u0424\u0443\u043d, \u0414\u044d\u043d \u043f\u043e\u0442\u043e\u043a \u043a\u0440\u043e\u0432\u0438.", "\u0411\u0435\u0441\u043f\u043e\u0449\u0430\u0434\u043d\u043e\u043c\u0443 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u041b\u0443\u043d\u044b, \u043f\u043e-\u043f\u0440\u0435\u0436\u043d\u0435\u043c\u0443 \u043e\u043f\u0438\u0440\u0430\u0442\u044c\u0441\u044f \u043d\u0430 \u043f\u0435\u0440\u0438\u043b\u0430 \u0441\u0443\u0445\u043e\u0439."};
      // `colorStep` runs through the 20 colours and then shows one more line, so a new line
      // appears every 20 frames. The newest line shimmers while the earlier ones are plain.
      if (this.scenePhase != 2) {
         ++this.colorStep;
         if (this.colorStep >= colors.length) {
            this.colorStep = 0;
            ++this.textIndex;
         }
      }

      if (this.scenePhase != 3) {
         int lineCount = lines.length;

         for(int i = 0; i < (this.textIndex > lineCount ? lineCount : this.textIndex); ++i) {
            if (this.scenePhase != 2) {
               if (this.textIndex <= lineCount) {
                  if (i + 1 == this.textIndex) {
                     g.setColor(colors[this.colorStep]);
                  } else {
                     g.setColor(13085033);
                  }
               } else {
                  g.setColor(13085033);
               }
            } else {
               g.setColor(colors[this.colorStep % lineCount]);
            }

            g.drawString(lines[i], screenWidth >> 1, this.bottomBarY + this.textOffsetY + i * fontHeight, Graphics.HCENTER | Graphics.TOP);
         }
      }

      assets.drawFrame(g, 0, 0, screenWidth, screenHeight, 1);
      if (this.scenePhase != 3) {
         g.setColor(16777215);
         g.drawString("RedHero", screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
         g.drawString("\u041a * \u043a\u043b\u044e\u0447\u0435\u0432\u044b\u043c \u043f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", screenWidth >> 1, screenHeight - fontHeight, Graphics.HCENTER | Graphics.TOP);
      }

      // The scene ends when the bottom bar has left the screen or key 15 is pressed. Play starts
      // the same way as the tap in `onPointerPressed`, and the death page opens if needed.
      if (this.bottomBarY >= screenHeight || this.isKeyDown((byte)15)) {
         UnitManager.setActive(true);
         MapRenderer.reset();
         setState((byte)4);
         this.scenePhase = 0;
         this.clearKeys();
         if (Commander.getInstance().state == 2) {
            instance.showXmlPage("/xml/deathatn.xml");
         }
      }
   }

   /**
    * Draws one row per pixel, blending palette entries 0 and 1 by i / height.
    */
   private static void fillGradient(Graphics g, int y, int height) {
      for(int i = 0; i < height; ++i) {
         g.setColor(Item.gradientColor(Item.palettes[Item.paletteIndex][0], Item.palettes[Item.paletteIndex][1], i, height));
         g.fillRect(0, y + i, screenWidth, 1);
      }
   }

   /**
    * Stores the type, then the text. Past 30 entries (15 messages) the oldest pair is dropped.
    */
   public static void addMessage(String text, int type) {
      messages.addElement(Integer.toString(type));
      messages.addElement(text);
      if (messages.size() > 30) {
         messages.removeElementAt(0);
         messages.removeElementAt(0);
      }
   }

   private static void clearMessages() {
      messages.removeAllElements();
   }

   /**
    * Stops music and forgets held keys while the canvas is hidden, so no key counts as still
    * pressed on return.
    */
   public final void hideNotify() {
      music.stopAll();
      this.clearKeys();
   }

   public final void showNotify() {
      if (music_on && music.currentIndex != -1) { // the music hideNotify stopped goes on
         music.play(music.currentIndex, 1, false);
      }
      this.clearKeys();
   }

   /**
    * Starts a passport request. In network mode 0 it goes through a gateway login first, which
    * collects `userId` and `userKey`; `pollGatewayLogin` then sends the request for this subtype.
    */
   private void startPassportRequest(byte type) {
      this.requestSubtype = type;
      switch(type) {
      case 0:
      case 1:
         // Charge and balance requests are refused in network mode 1 with a message.
         if (this.netType == 1) {
            this.showMessage("\u041f\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435: \u043d\u0443\u0436\u0435\u043d CMWAP");
            return;
         }
         break;
      case 2:
         // A login in network mode 1 skips the gateway and uses the default id and key.
         if (this.netType == 1) {
            this.userId = "DEFAULT_USER_ID";
            this.userKey = "";
            this.requestLogin();
            return;
         }
         break;
      case 3:
         this.requestRegister();
         return;
      case 4:
         this.requestPasswordChange();
         return;
      }

      if (this.netType == 0) {
         this.setReady(false);
         requestType = 0;
         this.httpRequest = null;
         this.httpRequest = new HttpRequest("http://gmp.i139.cn/bizcontrol/LoginOnlineGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_SERVICE_ID&channelId=1000", null, this.netType);
         this.httpRequest.start();
         this.lastRequestTime = System.currentTimeMillis();
      }
   }

   /**
    * Returns line `index` of the text, or null past the last line. Each '\r' becomes its own
    * break: "a\r\nb" gives "a", "", "b", then null.
    */
   private static String getLine(String text, int index) {
      String line;
      if (!(line = text.replace('\r', '\n')).endsWith("\n")) {
         line = line + "\n";
      }

      if (line != null) {
         for(int i = 0; i < index; ++i) {
            if (line.indexOf(10) + 1 <= line.length()) {
               line = line.substring(line.indexOf(10) + 1);
            }
         }

         if (line.indexOf(10) != -1) {
            line = line.substring(0, line.indexOf(10));
         } else {
            line = null;
         }
      }

      return line;
   }

   /**
    * Sends the passport request for a subtype: 0 balance query, 1 charge, 2 login. All three
    * answer to `pollPassport`.
    */
   private void sendPassportRequest(byte type) {
      switch(type) {
      case 0:
         this.httpRequest = null;
         StringBuffer url;
         (url = new StringBuffer("http://203.0.113.10:80/passport/clientQueryBalance")).append("?user=").append(encodeParam(userName));
         url.append("&password=").append(encodeParam(password));
         url.append("&userId=").append(this.userId);
         url.append("&game=").append(gameId);
         url.append("&subgame=").append(serverId);
         url.append("&chanId=").append(channelId);
         url.append("&detail=1");
         this.httpRequest = new HttpRequest(url.toString(), null, this.netType);
         this.httpRequest.start();
         requestType = 3;
         return;
      case 1:
         this.requestChargeBalance();
         return;
      case 2:
         this.requestLogin();
      }
   }

   /**
    * Moves on to the passport request whether the gateway replies, fails or takes longer than 40
    * seconds. A reply is parsed first. Once moved on, `requestType` is 3, so this poller stops.
    */
   private void pollGatewayLogin(byte type) {
      if (this.httpRequest != null) {
         if (this.httpRequest.state == 1) {
            this.parseLoginResponse(new String(this.httpRequest.data));
            this.sendPassportRequest(type);
         } else if (this.httpRequest.state == 2) {
            this.sendPassportRequest(type);
         } else if (this.httpRequest.state == 0) {
            this.setReady(false);
         }

         if (BaseCanvas.currentTime - this.lastRequestTime > 40000L) {
            this.httpRequest.cancel();
            this.httpRequest = null;
            this.sendPassportRequest(type);
         }
      }
   }

   /**
    * Reads `key=value` lines. A result of "1" or a missing id resets the id and key to the
    * defaults.
    */
   private void parseLoginResponse(String response) {
      String result = "";

      String line;
      for(int i = 0; (line = getLine(response, i)) != null; ++i) {
         if (line.startsWith("userId=")) {
            this.userId = line.substring(line.indexOf("userId=") + 7);
         } else if (line.startsWith("key=")) {
            this.userKey = line.substring(line.indexOf("key=") + 4);
         } else if (line.startsWith("hRet=")) {
            result = line.substring(line.indexOf("hRet=") + 5);
         }
      }

      if (this.userId == null || result.equals("1")) {
         this.userId = "DEFAULT_USER_ID";
         this.userKey = "";
      }
   }

   /**
    * The reply starts with a status byte, 0 for success, followed by data for the subtype. Any
    * other status is followed by an error text to show.
    */
   private void pollPassport(byte type) {
      if (this.httpRequest != null) {
         if (this.httpRequest.state == 1) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(this.httpRequest.data);
            DataInputStream in = new DataInputStream(bytes);

            try {
               if (in.readByte() == 0) {
                  switch(type) {
                  case 0:
                     // Subtype 0 reads the balance and fetches a page for it through `requestUrl`.
                     // That changes `requestType` to 9, which is why the cleanup below skips
                     // subtype 0.
                     this.requestUrl((byte)9, "http://203.0.113.10/passport/ui?ui=chargeZW.xml&ban=" + Integer.toString(in.readInt()));
                     break;
                  case 1:
                     int balance = in.readInt();
                     FormPanel chargeForm;
                     Item balanceItem;
                     if ((chargeForm = this.findForm("chg1")) != null && (balanceItem = (KeyItem)chargeForm.findItem("ban")) != null) {
                        balanceItem.text = Integer.toString(balance);
                     }

                     this.showMessage(in.readUTF());
                     break;
                  case 2:
                     // A successful login saves the credentials and reads the role name and a
                     // comma list of servers, four fields each: name, host, port, id.
                     loginInfo = new String[2];
                     loginInfo[0] = userName;
                     loginInfo[1] = password;
                     TextRenderer.saveStrings(loginInfo, "user");
                     roleName = in.readUTF();
                     String servers = in.readUTF();
                     if (this.isLocal) {
                        String[] parts = TextRenderer.split(servers, ',');
                        int count = parts.length / 4;
                        this.serverList = new String[count][4];
                        StringBuffer rows = new StringBuffer();
                        String row = "<tr><td></td><td w='80%'><a pic='0' type='menu' cmd='$c'>$t</a></td><td></td></tr>";

                        for(int i = 0; i < count; ++i) {
                           this.serverList[i][0] = parts[i * 4];
                           this.serverList[i][1] = parts[i * 4 + 1];
                           this.serverList[i][2] = parts[i * 4 + 2];
                           this.serverList[i][3] = parts[i * 4 + 3];
                           // Each server row sends "n:01000000:host:port:id", which `changeServer`
                           // reads when picked.
                           rows.append(ImageLoader.replaceParam(ImageLoader.replaceParam(row, "$c", "n:01000000:" + this.serverList[i][1] + ":" + this.serverList[i][2] + ":" + this.serverList[i][3]), "$t", this.serverList[i][0]));
                        }

                        this.showForm(ImageLoader.openStream(ImageLoader.replaceParam(TextRenderer.readText("/xml/selectServer.xml"), "$list", rows.toString())));
                     } else {
                        this.showXmlPage("/xml/selectServer1.xml");
                     }
                     break;
                  case 3:
                     FormPanel login;
                     if ((login = this.findForm("login")) != null) {
                        login.showPanel(login.findPanel("lo1"));
                     }

                     FormPanel logon;
                     if ((logon = this.findForm("logon")) != null) {
                        ((TextInputItem)logon.findItem("name")).setText(userName);
                        ((TextInputItem)logon.findItem("password")).setText(TextInputItem.maskString(password));
                        ((TextInputItem)logon.findItem("password")).setValue(password);
                     }
                     break;
                  case 4:
                     // After a password change the new password becomes current, the form's
                     // actions run, and the logon form gets the new value.
                     password = newPassword;
                     this.findForm("mps").runActions();
                     this.showMessage(TextRenderer.getString(22));
                     FormPanel logonForm;
                     if ((logonForm = this.findForm("logon")) != null) {
                        ((TextInputItem)logonForm.findItem("name")).setText(userName);
                        ((TextInputItem)logonForm.findItem("password")).setText(TextInputItem.maskString(password));
                        ((TextInputItem)logonForm.findItem("password")).setValue(password);
                     }
                  }
               } else {
                  this.showMessage(in.readUTF());
                  this.setReady(true);
                  this.httpRequest = null;
                  requestType = -1;
               }

               in.close();
               bytes.close();
            } catch (IOException e) {
               this.setReady(true);
               this.httpRequest = null;
               requestType = -1;
               e.printStackTrace();
            }

            if (type != 0) {
               this.setReady(true);
               this.httpRequest = null;
               requestType = -1;
            }
         } else if (this.httpRequest.state == 2) {
            this.httpRequest = null;
            this.showMessage(TextRenderer.getString(23));
            requestType = -1;
         } else if (this.httpRequest.state == 0) {
            this.setReady(false);
         }
      }
   }

   /**
    * Keeps the reply as `mobile` only if it has at most 11 characters and all are digits, such as
    * "12345"; anything else leaves it empty. Loading moves on by one step whatever the outcome.
    */
   private void pollPhone() {
      if (this.httpRequest != null) {
         if (this.httpRequest.state == 1) {
            if (this.httpRequest.data != null) {
               try {
                  String response = new String(this.httpRequest.data);
                  boolean isNumber = true;
                  if (response.length() > 11) {
                     isNumber = false;
                  }

                  if (isNumber) {
                     int length = response.length();

                     for(int i = 0; i < length; ++i) {
                        if (!Character.isDigit(response.charAt(i))) {
                           isNumber = false;
                           break;
                        }
                     }
                  }

                  if (isNumber) {
                     this.mobile = response;
                  } else {
                     this.mobile = "";
                  }
               } catch (Exception e) {
                  this.mobile = "";
                  e.printStackTrace();
               }
            } else {
               this.mobile = "";
            }

            ++loadProgress;
            this.httpRequest = null;
            requestType = -1;
         } else if (this.httpRequest.state == 2) {
            ++loadProgress;
            this.httpRequest = null;
            requestType = -1;
         } else if (this.httpRequest.state == 0) {
            this.setReady(false);
         }

         // After 40 seconds the request is cancelled and loading moves on anyway, so start-up
         // cannot hang here.
         if (this.httpRequest != null && BaseCanvas.currentTime - this.lastRequestTime > 40000L) {
            ++loadProgress;
            this.httpRequest.cancel();
            this.httpRequest = null;
            requestType = -1;
         }
      }
   }

   /**
    * The answer is one UTF string, shown as a message.
    */
   private void pollChargeResult() {
      if (this.httpRequest != null) {
         if (this.httpRequest.state == 1) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(this.httpRequest.data);
            DataInputStream in = new DataInputStream(bytes);

            try {
               String result = in.readUTF();
               in.close();
               this.showMessage(result);
               requestType = -1;
            } catch (IOException e) {
               System.out.println("\u0427\u0442\u0435\u043d\u0438\u0435 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u043e\u0432 \u0430\u043d\u043e\u043c\u0430\u043b\u044c\u043d\u044b\u0445 \u043f\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435!");
               e.printStackTrace();
            }
         } else if (this.httpRequest.state == 2) {
            this.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437!");
            requestType = -1;
         } else if (this.httpRequest.state == 0) {
            this.setReady(false);
         }
      }
   }

   /**
    * Reports the SMS purchase when the sender is done. The message includes 100 × sentCount, so 2
    * messages give 200.
    */
   private void pollSmsPurchase() {
      if (SmsSender.isDone()) {
         SmsSender.reset();
         requestType = -1;
         String message;
         if (SmsSender.sentCount == 0) {
            message = "\u0412\u0430\u0443\u0447\u0435\u0440 \u043f\u0440\u043e\u0432\u0430\u043b";
         } else {
            message = "\u0412\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u043b\u0438" + SmsSender.sentCount + "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0431\u0443\u0434\u0443\u0442 Yuanbao" + 100 * SmsSender.sentCount + "\u041c\u0435\u0441\u044f\u0446\u0435\u0432, \u0432 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u0435 \u043f\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0432 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u0442\u043e\u0433\u043e, \u0447\u0442\u043e \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u043a\u043e\u043d\u0435\u0447\u043d\u043e\u0439!";
         }

         this.showMessage(message);
      }
   }

   private void pollSms() {
      if (SmsSender.isDone()) {
         SmsSender.reset();
         requestType = -1;
         String message;
         if (SmsSender.sentCount == 0) {
            message = "\u041d\u0435\u0443\u0434\u0430\u0447\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438";
         } else {
            message = "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 \u0432\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u0435 \u043e\u0442\u0432\u0435\u0442\u043d\u043e\u0435 SMS.";
         }

         this.showMessage(message);
      }
   }

   /**
    * Builds the visitor server page from a comma list of four fields per server: name, host, port,
    * id. Each row carries the id as name and "host:port" as value.
    */
   private void pollServerList() {
      if (this.httpRequest != null) {
         if (this.httpRequest.state == 1) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(this.httpRequest.data);
            DataInputStream in = new DataInputStream(bytes);

            try {
               if (in.readByte() == 0) {
                  String[] parts = TextRenderer.split(in.readUTF(), ',');
                  int count = parts.length / 4;
                  this.serverList = new String[count][4];
                  StringBuffer rows = new StringBuffer();
                  String row = "<tr><td></td><td w='80%'><a nm='$id' pic='0' type='menu' cmd='m:vsc' val='$c'>$t</a></td><td></td></tr>";

                  for(int i = 0; i < count; ++i) {
                     this.serverList[i][0] = parts[i * 4];
                     this.serverList[i][1] = parts[i * 4 + 1];
                     this.serverList[i][2] = parts[i * 4 + 2];
                     this.serverList[i][3] = parts[i * 4 + 3];
                     String html = ImageLoader.replaceParam(row, "$c", this.serverList[i][1] + ":" + this.serverList[i][2]);
                     html = ImageLoader.replaceParam(html, "$t", this.serverList[i][0]);
                     html = ImageLoader.replaceParam(html, "$id", this.serverList[i][3]);
                     rows.append(html);
                  }

                  this.showForm(ImageLoader.openStream(ImageLoader.replaceParam(TextRenderer.readText("/xml/visitorSelectC.xml"), "$list", rows.toString())));
               } else {
                  this.httpRequest = null;
                  this.showMessage(TextRenderer.getString(23));
                  requestType = -1;
               }

               in.close();
               bytes.close();
               // Every outcome, including a non-zero status, ends the request here.
               this.httpRequest = null;
               requestType = -1;
            } catch (Exception e) {
               e.printStackTrace();
               this.httpRequest = null;
               this.showMessage(TextRenderer.getString(23));
               requestType = -1;
            }
         } else if (this.httpRequest.state == 2) {
            this.httpRequest = null;
            this.showMessage(TextRenderer.getString(23));
            requestType = -1;
         } else if (this.httpRequest.state == 0) {
            this.setReady(false);
         }
      }
   }

   /**
    * Shows the response body itself as a form.
    */
   private void pollPage() {
      if (this.httpRequest != null) {
         if (this.httpRequest.state == 1) {
            this.showForm(new DataInputStream(new ByteArrayInputStream(this.httpRequest.data)));
            requestType = -1;
         } else if (this.httpRequest.state == 0) {
            this.setReady(false);
         } else if (this.httpRequest.state == 2) {
            this.httpRequest = null;
            this.showMessage(TextRenderer.getString(23));
            requestType = -1;
         }
      }
   }

   /**
    * A null URL is ignored. If the request throws, the error is printed and the midlet keeps
    * running.
    */
   private void openUrl(String url) {
      final String target = url;
      if (url != null) {
         // opens the page and then quits the midlet
         (new Thread() {
            public final void run() {
               try {
                  midlet.platformRequest(target);
                  stopLoop();
                  midlet.notifyDestroyed();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }).start();
      }
   }

   /**
    * When the chat line count changes, or the view height is still 0, drops the oldest chat lines
    * above the new limit and resizes the world view. With a 208-pixel screen, 14-pixel font and 3
    * lines: 208 - 20 - 48 = 140.
    */
   private static void setChatLines(byte count) {
      if (count != ChatManager.lineLimit || WorldMap.viewHeight == 0) {
         if (ChatManager.messageTexts.size() > count) {
            byte excess = (byte)(ChatManager.messageTexts.size() - count);

            for(int i = 0; i < excess; ++i) {
               ChatManager.messageTexts.removeElementAt(0);
               ChatManager.messageColors.removeElementAt(0);
            }
         }

         ChatManager.lineLimit = count;
         WorldMap.viewHeight = screenHeight - 20 - (fontHeight + 2) * ChatManager.lineLimit;
         WorldMap.dirty = true;
      }
   }

   /**
    * Called once per loop pass while connected, so a keep-alive goes out every 250 passes, about
    * every 30 s when frames take up to 120 ms.
    */
   private final void heartbeat() {
      ++this.heartbeatCounter;
      if (this.heartbeatCounter >= 250) {
         connection.send(16777224, null);
         System.out.println("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0432 \u0441\u0435\u0442\u0438:" + this.heartbeatCounter);
         this.heartbeatCounter = 0;
      }
   }

   /**
    * Clock and unread indicators, placed above the chat lines or centred near the bottom. Time of
    * day is refreshed every 50 frames.
    */
   public final void renderClock(Graphics g, boolean centered) {
      if (state == 4) {
         int x = screenWidth - 44;
         int y;
         if (!centered) {
            if (ChatManager.displayMode == 1) {
               y = screenHeight - 20 - 20;
            } else {
               y = screenHeight - 20 - 20 - ChatManager.lineLimit * (fontHeight + 2);
            }
         } else {
            y = screenHeight - 15;
            x = (screenWidth >> 1) - 25;
         }

         long now = BaseCanvas.currentTime + this.offsetTime;
         if (frameCounter % 50 == 0) {
            // Hours and minutes are taken from milliseconds since the epoch plus the zone offset:
            // 45,000,000 ms gives 12 h and 750 minutes, which mod 60 is 30.
            this.clockHour = (int)(now / 3600000L % 24L);
            this.clockMinute = (int)(now / 60000L % 60L);
         }

         assets.drawNumber(g, this.clockHour, x - 4, y);
         assets.drawIcon(g, 184, x + 6, y, Sprite.TRANS_NONE);
         // Minutes below 10 get a leading 0.
         if (this.clockMinute > 9) {
            assets.drawNumber(g, this.clockMinute, x + 12, y);
         } else {
            assets.drawNumber(g, 0, x + 7, y);
            assets.drawNumber(g, this.clockMinute, x + 12, y);
         }

         // Six indicators: index 5 is skipped, 2 and 3 show each other's channel, and index 6 is
         // drawn left of the rest. An unread channel blinks green every fourth frame.
         for(int i = 0; i < 7; ++i) {
            if (i != 5) {
               int channel = i;
               if (i == 2) {
                  channel = 3;
               } else if (i == 3) {
                  channel = 2;
               }

               if (ChatManager.channelUnread[channel] && frameCounter % 4 == 0) {
                  g.setColor(0, 255, 0);
               } else {
                  g.setColor(0, 0, 255);
               }

               if (i != 6) {
                  g.fillRect(i * 5 + x, y + 8, 4, 2);
                  g.setColor(9736079);
                  g.drawRect(i * 5 + x - 1, y + 7, 5, 3);
               } else {
                  g.fillRect(x - 5, y + 8, 4, 2);
                  g.setColor(9736079);
                  g.drawRect(x - 6, y + 7, 5, 3);
               }
            }
         }
      }
   }

   /**
    * Case-insensitive match on the platform string.
    */
   public static boolean isNokia() {
      return platform.toLowerCase().indexOf("nokia") != -1;
   }

   /**
    * Returns the known mobile number unless it is empty or the fixed number in the check.
    * Otherwise it builds `digits` random decimal digits.
    */
   private String randomPhone(int digits) {
      if (this.mobile != null && !"".equals(this.mobile) && !"13800000000".equals(this.mobile)) {
         return this.mobile;
      } else {
         StringBuffer number = new StringBuffer();

         for(int i = 0; i < digits; ++i) {
            number.append(TextRenderer.randomInt(10));
         }

         return number.toString();
      }
   }

   /**
    * Does nothing.
    */
   public final void noop() {
   }
}
