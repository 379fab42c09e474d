/*
 * Runs one golf round on a 3D course. loadScene builds the layout, course, golfer images, minimap
 * and playable-area mask for the hole in holeIndex; update, render, paint, updateInput, tick and
 * onAction then drive each frame and each button press. A shot starts in updateInput, where the
 * fire keys charge powerGauge; update drains the gauge and turns club, stroke and lie into
 * shotSpeed and shotAngle; onFrameChanged launches the ball at the swing's club-contact frame.
 * Dialogs store a context string in txtContext, and updateInput and onAction branch on it to
 * continue, retry, finish the hole or quit. startNextHole advances holeIndex and reruns loadScene,
 * which on later holes reuses the 3D scene and plants instead of rebuilding them.
 */
package com.dorrenix.nineholegolfjava;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.CommandHandler;
import com.dorrenix.minifc.miniawt.DeviceInfo;
import com.dorrenix.minifc.miniawt.DisplayScale;
import com.dorrenix.minifc.miniawt.PadButton;
import com.dorrenix.minifc.miniawt.PadListener;
import com.dorrenix.minifc.miniawt.ScreenInfo;
import com.dorrenix.minifc.miniawt.VirtualPad;

import javax.microedition.lcdui.Graphics;

import unnamed.Matrix4;
import unnamed.RenderStage;
import unnamed.CameraController;
import unnamed.PropertyFile;
import unnamed.ColorUtil;
import unnamed.CourseAnalyzer;
import unnamed.DialogHost;
import unnamed.DirectionalPad;
import unnamed.KeyButton;
import unnamed.ScoreStore;
import unnamed.Material3;
import unnamed.FastMath;
import unnamed.GraphicsUtil;
import unnamed.IntDataArray;
import unnamed.ObjectBlock;
import unnamed.IntVector3;
import unnamed.Quaternion;
import unnamed.Obj3D;
import unnamed.Group3D;
import unnamed.PixelImage;
import unnamed.TextureHelper;
import unnamed.Scene3D;
import com.dorrenix.minifc.miniawt.Scene;
import unnamed.Callbacks;
import unnamed.ChipGroup3D;
import unnamed.PooledCharBuffer;
import unnamed.StringSplitter;
import unnamed.Material2;
import unnamed.Vector3;

/**
 * Handles gameplay.
 */
public final class GolfGameScreen extends Scene
    implements DialogHost,
      Callbacks.ResultListener,
      CommandHandler,
      PadListener
{
  /**
   * The App that created this screen, read for device flags, graphicsEngineType and
   * cactusValleyMissing, and told to exitGame by quitGame.
   */
  private App app;
  public ShotController shotManager;
  private float elapsedTime;
  /**
   * Sum of strokes minus par over the played holes, set only in quitGame and passed to ScoreStore.
   */
  private int totalScore;
  public BallPhysics ball;
  public Vector3 teePosition = new Vector3();
  public Vector3 cupPosition = new Vector3();
  private CameraController camera;
  /**
   * Base wind strength set in startGame; 0 keeps the vane and wind text hidden and makes tick
   * report a windSpeed of 0.
   */
  private int windStrength;
  /**
   * Wind value shown on screen, redrawn by tick as windStrength plus a random -1..1, clamped to
   * 0..6.
   */
  public int windSpeed;
  /**
   * Rotation of the wind vane, chosen at random on each loadScene and applied in update while the
   * ball is at rest.
   */
  public float aimAngle;
  /**
   * Pause after club contact (0.6 s) during which update holds a mode-5 camera still; cheerElapsed
   * counts up toward it.
   */
  private float cheerDelay;
  private float cheerElapsed;
  /**
   * Gates update, render, paint, updateInput and onAction; false while a hole is loading, true at
   * the end of loadScene.
   */
  public boolean ready;
  public DirectionalPad consoleScene;
  public DirectionalPad infoScene;
  private DirectionalPad gaugeScene;
  private DirectionalPad sysMenuScene;
  private DirectionalPad strokeMenuScene;
  private DirectionalPad clubMenuScene;
  private DirectionalPad scorecardScene;
  private DirectionalPad msgScene;
  public Scene3D scene3D;
  public CourseAnalyzer courseAnalyzer;
  private Material2 lieIcons[];
  public Material2 clubIcons[];
  public Material2 golferPoses[] = new Material2[5];
  public Material2 golferExpressions[] = new Material2[3];
  private int skyColor;
  private int roughColor;
  private int fairwayColor;
  private int greenColor;
  private Group3D courseModel;
  public Group3D golferModel;
  private Group3D sandSplashModel;
  private Group3D flagModel;
  public Group3D cupModel;
  public Group3D teeModel;
  private Group3D ballModel;
  private Group3D vaneModel;
  public Obj3D roughGroup;
  public Obj3D fairwayGroup;
  public Obj3D greenGroup;
  public Obj3D bunkerGroup;
  public Obj3D waterGroup;
  private Obj3D woodsGroup;
  public Obj3D waterBankGroup;
  public Obj3D tgroundGroup;
  private Material3 waterAnim;
  private PixelImage skyTexture;
  private int skyWidth;
  private int skyHeight;
  private PixelImage backBuffer;
  private int powerMax;
  private KeyButton windInfoText;
  public KeyButton rulerGauge;
  public KeyButton powerGauge;
  private int powerPercent;
  private int powerDirection;
  /**
   * Horizontal extent of the course bounds from loadHole; scales the minimap and the playable-area
   * mask.
   */
  private float courseWidth;
  private float courseDepth;
  public int holeIndex;
  public int sceneIndex;
  public int golferIndex;
  public String playerName;
  /**
   * Par per hole, parsed from the "pars <scene>" preference; entries not present in the list stay
   * 0.
   */
  public int[] parScores = new int[App.HOLE_NUM];
  /**
   * 1 for most shots and 5 for club 2 with stroke 2; reset at every launch in update and public
   * for the shot code to read.
   */
  public float hazardMultiplier;
  public boolean shotPending;
  private Material2 boxImage;
  private Material2 ballIndicatorImage;
  /**
   * Number of bottom/top vertex pairs in the woods strip, set by loadWoods; the border loops use
   * sampleCount - 1 points because the last point repeats the first.
   */
  private int sampleCount;
  /**
   * Border points pushed 16 units sideways from the woods strip and snapped to the ground; plants
   * and the course mask are placed along them.
   */
  private Vector3[] pathPoints;
  private Vector3[] pathPointsWrapped;
  /**
   * Launch values worked out when the gauge has drained in update and consumed later by
   * ball.launch at the club-contact frame.
   */
  private float shotAngle;
  private float shotSpeed;
  private int skyOffsetY;
  private float skyScale;
  private PixelImage mapImage;
  private int mapWidth;
  private int mapHeight;
  private PixelImage minimapImage;
  /**
   * Pixels per world unit of the top-down minimap, from the projection in setupCamera; also used
   * by paint to place the ball marker.
   */
  private float minimapScale;
  private int minimapX;
  private int minimapY;
  private int minimapWidth;
  private int minimapHeight;
  /**
   * True while the gauge drains toward a launch; set by a second fire press in updateInput,
   * cleared by update after the launch.
   */
  private boolean powerCharging;
  /**
   * Set on frames where fire is held so update skips its slow gauge decay for that frame; update
   * clears it every frame.
   */
  private boolean powerSkipFrame;
  private boolean ballAtRest;
  private boolean ballOutOfBounds;
  /**
   * Per-frame drain while powerCharging, clamped to 1..20 when the drain starts.
   */
  private int powerDecrement;
  /**
   * Aim turn speed; grows by 0.5 per second while a turn key is held, up to 2, and drops back to
   * 0.25 on release.
   */
  private float turnRate = 0.25F;
  private float waterAnimTime;
  /**
   * keyState from the previous input frame; comparing its fire bits tells a held fire key from a
   * new press.
   */
  private int lastKeys;
  /**
   * timeDelta of the previous updateInput call, read when the drain rate is fixed.
   */
  private float frameTime;
  /**
   * True during the first loadScene on this screen, when scene3D has not yet been looked up; steps
   * guarded by it run once per screen.
   */
  private boolean firstLoad;
  /**
   * Countdown of the fly-over check view; 0 means the check view is off, a negative value means it
   * has expired.
   */
  private float checkTimer;
  private float lastCamDist;
  /**
   * Cycles 0..5 in tick, so the wind readout is refreshed on one tick in six.
   */
  private int frameCounter;
  private boolean tintScenes = true;
  private Matrix4 tempTransform = new Matrix4();
  private Vector3 tempVector = new Vector3();
  private Vector3 tempVector2 = new Vector3();
  private Quaternion tempRotation = new Quaternion();
  /**
   * Scratch pixel coordinates for isOutsideCourse, reused to avoid allocation per call.
   */
  private IntPair pickPoint = new IntPair();
  private Vector3 viewDirection = new Vector3();
  /**
   * Indexed by shotManager.clubIndex. Wood and iron share the full swing sound.
   */
  private static String strokeSounds[] = { "fullswing", "fullswing", "chip", "putt" };
  /**
   * Indexed by playCheerSound; tick uses 0, 1 and 3.
   */
  private static String cheerSounds[];
  private IntVector3 pickResult = new IntVector3();

  static
  {
    cheerSounds = new String[] { "applause", "boo", "bounce", "cheering", "cup", "watersplash" };
  }

  /**
   * Only stores references; layouts, models and images are built later by loadScene.
   */
  public GolfGameScreen(App parent)
  {
    app = parent;
    owner = this;
  }

  public final void unload()
  {
    // Everything is dropped only when the current layout file is the game canvas. mapImage and
    // minimapImage are released directly, so both must exist, which holds once buildCourseMask and
    // setupCamera have run.
    if (currentFile().indexOf("gamecanvas") != -1)
    {
      msgScene = null;
      scorecardScene = null;
      clubMenuScene = null;
      strokeMenuScene = null;
      sysMenuScene = null;
      gaugeScene = null;
      infoScene = null;
      consoleScene = null;
      scene3D = null;
      if (courseAnalyzer != null)
      {
        courseAnalyzer.dispose();
        courseAnalyzer = null;
      }
      camera = null;
      vaneModel = null;
      ballModel = null;
      teeModel = null;
      cupModel = null;
      flagModel = null;
      sandSplashModel = null;
      golferModel = null;
      courseModel = null;
      tgroundGroup = null;
      waterBankGroup = null;
      woodsGroup = null;
      waterGroup = null;
      bunkerGroup = null;
      greenGroup = null;
      fairwayGroup = null;
      roughGroup = null;
      waterAnim = null;
      backBuffer = null;
      skyTexture = null;
      powerGauge = null;
      rulerGauge = null;
      windInfoText = null;
      mapImage.release();
      mapImage = null;
      minimapImage.release();
      minimapImage = null;
    }
    super.unload();
  }

  public final void onPause()
  {
  }

  /**
   * With true, the vane and wind text show only when windStrength is nonzero; with false both are
   * hidden regardless.
   */
  private void setWindVisible(boolean state)
  {
    if (state)
    {
      vaneModel.visible = windStrength != 0;
      windInfoText.visible = windStrength != 0;
      return;
    }
    vaneModel.visible = false;
    windInfoText.visible = false;
  }

  public final void startGame()
  {
    // Sets continuous repainting, a one-second frame report interval and a base wind of 3, so tick
    // shows values from 2 to 4.
    repaintContinuously = true;
    frameTimer.reportIntervalMs = 1000L;
    windStrength = 3;
    windSpeed = windStrength;
  }

  public final void loadScene()
  {
    // Points the vane left or right at random plus up to 0.4 rad: a roll of 70 and an offset of
    // 0.1 give 1.5708 + 0.1 = 1.6708.
    aimAngle = (FastMath.randomInt(0, 100) > 50 ? 1 : -1) * 3.1415927F * 0.5F + FastMath.randomFloat(-0.4F, 0.4F);
    // scene3D is null only before the first load; later holes keep every control, model and image
    // built inside the firstLoad branches.
    firstLoad = scene3D == null;
    cheerDelay = 0.0F;
    cheerElapsed = 0.0F;
    // Folder of this course's assets, for example "/scenes/" + sceneName + "/"; loadHole,
    // loadWoods and loadTrees build paths from it.
    String scn = "/scenes/" + App.sceneName[sceneIndex] + "/";

    if (firstLoad)
    {
      load("/gui/", "gamecanvas.txt");
      load("/gui/", "gamecanvas2.txt", false);
      // The overlay controls must be looked up after both layout files are loaded, since
      // findControl searches what load added.
      consoleScene = (DirectionalPad) findControl("sceneConsole");
      infoScene = (DirectionalPad) findControl("sceneInfo");
      gaugeScene = (DirectionalPad) findControl("sceneGauge");
      sysMenuScene = (DirectionalPad) findControl("sceneSysMenu");
      strokeMenuScene = (DirectionalPad) findControl("sceneStrokeMenu");
      clubMenuScene = (DirectionalPad) findControl("sceneClubMenu");
      scorecardScene = (DirectionalPad) findControl("sceneScorecard");
      msgScene = (DirectionalPad) findControl("sceneMsg");
      scene3D = (Scene3D) findControl("scene3D");

      // The 3D view reports to this screen and stays hidden until the end of loadScene, so no
      // half-built hole is drawn.
      scene3D.handler = this;
      scene3D.visible = false;

      // render paints the sky band into this image for the non-software renderers.
      backBuffer = scene3D.getImage();

      consoleScene.tinted = true;
      consoleScene.tintColor = 0xFFFFFFFF;
      consoleScene.applyTint();

      // Tint the overlays
      if (tintScenes)
      {
        infoScene.tinted = true;
        infoScene.tintColor = 0x00000000;
        infoScene.applyTint();
        gaugeScene.tinted = true;
        gaugeScene.tintColor = 0x00FF00FF;
        gaugeScene.applyTint();
        sysMenuScene.tinted = true;
        sysMenuScene.tintColor = 0x00FFFFFF;
        sysMenuScene.applyTint();
        strokeMenuScene.tinted = true;
        strokeMenuScene.tintColor = 0x00FFFFFF;
        strokeMenuScene.applyTint();
        clubMenuScene.tinted = true;
        clubMenuScene.tintColor = 0x00FFFFFF;
        clubMenuScene.applyTint();
        scorecardScene.tinted = true;
        scorecardScene.tintColor = 0xFFFFFFFF;
        scorecardScene.applyTint();
        msgScene.tinted = true;
        msgScene.tintColor = 0xFFFFFFFF;
        msgScene.applyTint();
      }

      if (DeviceInfo.touchScreen)
      {
        Application.desktop.setPadStyle(0x808080, 0xFF0000, 0x000000, DisplayScale.scale(-20), 65536 - 25);

        VirtualPad tPad = Application.desktop.getVirtualPad();
        tPad.setEnabled(false);
        if (app.isNokiaS605th) tPad.setMode(0);

        // Only these three pad buttons are moved; the rest keep the layout from setPadStyle.
        PadButton buttonUp = tPad.findButton(2);
        PadButton buttonDown = tPad.findButton(4);
        PadButton buttonEnter = tPad.findButton(32);

        // Horizontal row: up shifts left by 15, enter takes down's old place plus 20, then down
        // goes 20 past up's right edge. Enter must read buttonDown.offsetX before down is moved.
        if (ScreenInfo.orientation == 0)
        {
          buttonUp.offsetX -= DisplayScale.scale(15);
          buttonEnter.offsetX = buttonDown.offsetX + DisplayScale.scale(20);
          buttonDown.offsetX = buttonUp.offsetX + buttonUp.width + DisplayScale.scale(20);
        } else {
          // Stack the buttons vertically
          tPad.originY -= DisplayScale.scale(15);
          // All three share column x; with an offset of the button height plus 20, up sits offset
          // above down and enter offset below.
          int x = buttonDown.offsetX - DisplayScale.scale(25);
          int y = buttonDown.offsetY + DisplayScale.scale(70);
          int offset = buttonDown.height + DisplayScale.scale(20);
          buttonUp.offsetX = x;
          buttonUp.offsetY = y - offset;
          buttonDown.offsetX = x;
          buttonDown.offsetY = y;
          buttonEnter.offsetX = x;
          buttonEnter.offsetY = y + offset;
        }

        // The pad listener and button images are set only without software rendering, so refresh
        // and PadRenderer images are used on that path only.
        if (!DisplayScale.softwareRendering)
        {
          tPad.listener = this;

          PadRenderer.setImages(resources.loadImage("/TPad/" + "iconFolded.png", true),
                resources.loadImage("/TPad/" + "iconExpanded.png", true),
                resources.loadImage("/TPad/" + "hintBox.png", true),
                resources.loadImage("/TPad/" + "buttonLeft.png", true),
                resources.loadImage("/TPad/" + "buttonRight.png", true),
                resources.loadImage("/TPad/" + "buttonUp.png", true),
                resources.loadImage("/TPad/" + "buttonDown.png", true),
                resources.loadImage("/TPad/" + "buttonEnter.png", true));
        }
      }

      // The 3D view fills the screen above the console strip.
      scene3D.width = width;
      scene3D.height = height - consoleScene.height;

      windInfoText = infoScene.findChild("sptWindInfo");

      rulerGauge = gaugeScene.findChild("gaugeRuler");
      powerGauge = gaugeScene.findChild("gaugePower");
      // powerMax is the gauge maximum taken from the layout, so it must be read before the gauge
      // is zeroed; powerPercent divides by it.
      powerMax = powerGauge.value;
      powerGauge.value = 0;

      // On screens wider than 240 pixels the gauge, console and menus move down by 160 scaled
      // pixels for size class 1, otherwise by 80.
      int yPos = DisplayScale.scale(ScreenInfo.sizeClass == 1 ? 160 : 80);
      if (Application.width > 240)
      {
        gaugeScene.y += yPos;
        consoleScene.y += yPos;
        sysMenuScene.y += yPos;
        strokeMenuScene.y += yPos;
        clubMenuScene.y += yPos;
      }

      showProgress("Loading skydome ...", 0);

      // The sky texture is scaled to the display except for engine type 2, which draws it at
      // skyWidth by skyHeight itself.
      Material2 skyTex = resources.loadImage(scn + "skydome.jpg", false);
      skyWidth = DisplayScale.scale(skyTex.originalWidth);
      skyHeight = DisplayScale.scale(skyTex.originalHeight);
      if (app.graphicsEngineType != 2)
          skyTex.resize(skyWidth, skyHeight);
      skyTexture = skyTex.image;

      // skyOffsetY and skyScale place the sky band: skyScale converts view pitch into a fraction
      // of skyHeight in render.
      if (ScreenInfo.orientation == 0)
      {
        if (ScreenInfo.sizeClass == 1)
        {
          skyOffsetY = DisplayScale.scale(60);
          skyScale = 0.02f * skyTex.textureHeight;
        } else {
          skyOffsetY = DisplayScale.scale(20);
          skyScale = 0.02f * skyTex.textureHeight;
        }
      } else {
        skyOffsetY = DisplayScale.scale(-20);
        skyScale = 0.015f * skyTex.textureHeight;
      }

      showProgress("Loading GUI ...", 0);
      // Icon order matters: updateLieIcon picks by index, 0 tee through 6 rough.
      lieIcons = new Material2[7];
      String iconNames[] = { "tee", "cup", "green", "fairway", "bunker", "water", "rough" };
      for (int i = 0; i <= 6; i++)
      {
        lieIcons[i] = resources.loadImage("/gui/icons/" + "icon_" + iconNames[i] + ".gif", false);
        lieIcons[i].resize(DisplayScale.scale(lieIcons[i].originalWidth), DisplayScale.scale(lieIcons[i].originalHeight));
      }
      clubIcons = new Material2[4];
      iconNames = new String[] { "wood", "iron", "wedge", "putter" };
      for (int i = 0; i <= 3; i++)
      {
        clubIcons[i] = resources.loadImage("/gui/icons/" + "icon_" + iconNames[i] + ".gif", false);
        clubIcons[i].resize(DisplayScale.scale(clubIcons[i].originalWidth), DisplayScale.scale(clubIcons[i].originalHeight));
      }
      // The cup box and ball indicator images exist only without software rendering; paint uses
      // them only on that path.
      if (!DisplayScale.softwareRendering)
      {
        boxImage = resources.loadImage("/scenes/golfball/" + "box.png", true);
        ballIndicatorImage = resources.loadImage("/scenes/golfball/" + "ballIndicator.png", true);
      }

      System.gc();

      // Read colors
      PropertyFile table = preferences();
      // Each colour is stored as "(r,g,b)" under "<name> <scene>"; the parentheses are trimmed
      // before the triple is parsed.
      PooledCharBuffer skyColorBuf = table.getBuffer("skyColor " + App.sceneName[sceneIndex]);
      skyColorBuf.trim("()");
      skyColor = skyColorBuf.parseIntTriple();

      PooledCharBuffer roughColorBuf = table.getBuffer("roughColor " + App.sceneName[sceneIndex]);
      roughColorBuf.trim("()");
      roughColor = roughColorBuf.parseIntTriple();

      PooledCharBuffer fairwayColorBuf = table.getBuffer("fairwayColor " + App.sceneName[sceneIndex]);
      fairwayColorBuf.trim("()");
      fairwayColor = fairwayColorBuf.parseIntTriple();

      PooledCharBuffer greenColorBuf = table.getBuffer("greenColor " + App.sceneName[sceneIndex]);
      greenColorBuf.trim("()");
      greenColor = greenColorBuf.parseIntTriple();

      PooledCharBuffer bunkerColorBuf = table.getBuffer("bunkerColor " + App.sceneName[sceneIndex]);
      bunkerColorBuf.trim("()");
      bunkerColorBuf.parseIntTriple();

      ballModel = scene3D.getNode("grpBall");
      flagModel = scene3D.getNode("grpFlag");
      cupModel = scene3D.getNode("grpCup");
      teeModel = scene3D.getNode("grpTee");
      vaneModel = scene3D.getNode("grpVane");
      golferModel = scene3D.getNode("grpGolfer");
      sandSplashModel = scene3D.getNode("grpSandSplash");

      // The sand splash plays once; onFrameChanged hides it at its last frame.
      Material2 splashTex = ((ChipGroup3D) sandSplashModel).getMaterial().frame;
      splashTex.looping = false;

      // Load par numbers
      PooledCharBuffer parsBuf = table.getBuffer("pars " + App.sceneName[sceneIndex]);
      // Only the first HOLE_NUM values are stored, but every piece is released back to its pool.
      PooledCharBuffer[] parsList = StringSplitter.split(parsBuf, ',');
      int lc = parsList.length;
      for (int i = 0; i < lc; i++)
      {
        if (i < App.HOLE_NUM)
        {
          parScores[i] = Integer.parseInt(parsList[i].toString());
        }
        parsList[i].release();
      }

      // fillScoreCard reads parScores, so the pars must be parsed first.
      fillScoreCard();
      setWindVisible(true);

      // The ball must exist before loadHole, which copies the tee position into ball.position.
      ball = new BallPhysics(this, ballModel);
      shotManager = new ShotController(this, golferIndex + 1);

      // The golfer's first object keeps this screen as userData and its material is set animating;
      // the group's geometry is then lifted by half of bounds.y.
      golferModel.setZOffset(65536.0f);
      Obj3D golferShape = (Obj3D) golferModel.objects.get(0);
      golferShape.userData = this;
      Material3 tMat = golferShape.bounds;
      tMat.beginTransition();
      tMat.animating = true;
      golferModel.invalidate();

      tempTransform.setTranslation(0.0F, golferModel.bounds.y * 0.5f, 0.0F);
      golferModel.transform(tempTransform);
      golferModel.userData = golferModel;
    } else {
      // Later holes reuse the scene: the score card shows while loading, menus close and the ball
      // is reset.
      scorecardScene.visible = true;
      sysMenuScene.visible = false;
      updateScoreCard(false);
      scene3D.visible = false;
      clearInput();
      ball.reset();
      ball.shadow.visible = true;
    }

    loadHole(scn);

    // Golfer images are reloaded on each hole. golferIndex 0 on engine type 1 gives
    // "/characters/character1_small/drive1.gif"; progress runs 0..40 for poses and 50..70 for
    // expressions.
    String currentPhase = "Loading golfer ...";
    int golferPlusOne = golferIndex + 1;
    String poseNames[] = { "drive", "drive", "chip", "putt", "aim" };
    String folderSizeExt = app.graphicsEngineType == 1 ? "_small" : "";

    for (int i = 0; i <= 4; i++)
    {
      showProgress(currentPhase, i * 10);
      String fileName = "character" + golferPlusOne + folderSizeExt + "/" + poseNames[i] + "" + golferPlusOne + ".gif";
      golferPoses[i] = resources.loadImage("/characters/" + fileName, true);
    }
    String expressionNames[] = { "angry", "cheerful", "indifferent" };
    for (int i = 0; i <= 2; i++)
    {
      showProgress(currentPhase, 50 + i * 10);
      String fileName = "character" + golferPlusOne + folderSizeExt + "/exp_" + expressionNames[i] + "" + golferPlusOne + ".gif";
      golferExpressions[i] = resources.loadImage("/characters/" + fileName, true);
    }

    showProgress("Initialize graphics ...", 0);

    if (firstLoad)
    {
      // The render mode is set once. Non-software renderers draw each model and preload the golfer
      // images, so their textures are created before the first frame.
      scene3D.setRenderMode(app.graphicsEngineType);
      RenderStage renderer = (RenderStage) scene3D.renderStage;
      if (renderer.type > 0)
      {
        showProgress("Preload texture ...", 0);
        renderer.render(courseModel);
        renderer.render(cupModel);
        renderer.render(ballModel);
        renderer.render(sandSplashModel);
        for (int i = 0; i <= 4; i++)
        {
          preloadTexture(renderer, golferPoses[i]);
        }
        for (int i = 0; i <= 2; i++)
        {
          preloadTexture(renderer, golferExpressions[i]);
        }
      }
    } else {
      // On later holes only the new course model needs lighting and a first render.
      RenderStage renderer = (RenderStage) scene3D.renderStage;
      if (renderer.type > 0)
      {
        courseModel.setLit(renderer.type != 0);
        renderer.render(courseModel);
      } else {
        courseModel.setLit(renderer.type != 0);
      }
    }

    scorecardScene.visible = false;
    scene3D.visible = true;

    showProgress("Create course map ...", 0);
    // buildCourseMask reads pathPoints, which loadHole filled through loadWoods.
    buildCourseMask();

    showProgress("Set up camera ...", 0);
    // setupCamera needs courseWidth, courseDepth, sampleCount and the woods vertices, all set by
    // loadHole.
    setupCamera();

    powerCharging = false;
    powerSkipFrame = false;
    resetSwing();

    // Renderer types 0 and below get a TotalScoreCheck blend mode, no woods or water-bank material
    // and shading 0; other types clear the blend mode.
    RenderStage renderer = (RenderStage) scene3D.renderStage;
    if (renderer.type <= 0)
    {
      courseModel.setBlendMode(new TotalScoreCheck(this));
      woodsGroup.material = null;
      if (waterBankGroup != null)
      {
        waterBankGroup.material = null;
      }
      courseModel.setShading(0);
    } else {
      courseModel.setBlendMode(null);
    }

    // The shot controller is reset before prepareShot so club selection and golfer placement use
    // the new hole's ball position.
    shotManager.reset();
    shotManager.updateBallPosition();
    prepareShot();
    shotManager.showHoleInfo(true);
    updateLieIcon();

    if (renderer.type == 2)
    {
      GlUtils.init(0);
    }

    checkTimer = 0.0F;
    infoScene.visible = true;
    frameCounter = 0;
    showProgress("", 100);

    // The pad was disabled at the start of the first load and is enabled again only here, once the
    // hole is ready.
    VirtualPad tPad = Application.desktop.getVirtualPad();
    if (tPad != null) tPad.setEnabled(true);

    ready = true;
    System.gc();
  }

  /**
   * Type 1 builds textures through TextureHelper, type 2 through GlUtils; other types do nothing.
   */
  private static void preloadTexture(RenderStage renderer, Material2 texture)
  {
    if (renderer.type == 1)
    {
      TextureHelper.createTextures(texture, false);
      return;
    }
    if (renderer.type == 2)
    {
      GlUtils.preload(texture, false);
    }
  }

  /**
   * PadListener callback that draws a pad button over the 3D view.
   */
  public final void refresh(PadButton button)
  {
    PadRenderer.drawButton(scene3D, button);
  }

  private void loadHole(String scn)
  {
    // On later holes the old course, mask and minimap are released first, since each hole gets new
    // ones.
    if (!firstLoad)
    {
      scene3D.children.remove(courseModel);
      courseModel.release();
      mapImage.release();
      mapImage = null;
      minimapImage.release();
      minimapImage = null;
    }

    System.gc();

    showProgress("Loading hole " + holeIndex + " ...", 0);

    // Course geometry comes from "hole<holeIndex>.3ds"; holeIndex starts at 1 here.
    courseModel = modelLoader.get(scn + "hole" + holeIndex + ".3ds", 400.0F, resources);
    scene3D.addChild("grpCourse", courseModel);
    courseModel.farClip = 20000.0F;
    courseModel.setCulling(true);

    // waterGroup and waterBankGroup may be missing; the code checks them for null where it uses
    // them.
    roughGroup = courseModel.getObject("rough");
    tgroundGroup = courseModel.getObject("tground");
    fairwayGroup = courseModel.getObject("fairway");
    greenGroup = courseModel.getObject("green");
    bunkerGroup = courseModel.getObject("bunker");
    waterGroup = courseModel.getObject("water");
    waterBankGroup = courseModel.getObject("waterbank");
    woodsGroup = courseModel.getObject("woods");

    waterAnim = waterGroup != null ? waterGroup.bounds : null;

    // Get boundaries
    Vector3 vMin = new Vector3();
    Vector3 vMax = new Vector3();
    // Width and depth come from the bounds of the course model computed with "woods" passed in.
    courseModel.computeBounds(vMin, vMax, null, "woods");
    courseWidth = vMax.x - vMin.x;
    courseDepth = vMax.z - vMin.z;

    // Put the lowest point at zero height
    tempTransform.setTranslation(0.0F, -vMin.y, 0.0F);
    courseModel.transform(tempTransform);
    courseModel.invalidate();

    // The cup goes on the green vertex closest to the green's origin
    IntDataArray mesh = greenGroup.vertices;
    int pos = mesh.offset;
    int vBuffer[] = mesh.values;
    int vertexCount = mesh.length / 3;

    greenGroup.transform.getTranslation(tempVector2);

    // minDist starts at 1E15 so the first vertex always wins; a later vertex at equal distance
    // does not replace an earlier one.
    float minDist = 1E15F;
    int vertexpos = 0;
    for (int i = 0; i < vertexCount; i++)
    {
      tempVector.setFixed(vBuffer[pos], vBuffer[pos + 1], vBuffer[pos + 2]);
      tempVector.subtract(tempVector2);

      float d = tempVector.lengthSquared();
      if (minDist > d)
      {
        minDist = d;
        vertexpos = pos;
      }
      pos += 3;
    }

    pos = vertexpos;
    // The tee sits at the tground object's origin, read after the course shift.
    tgroundGroup.transform.getTranslation(teePosition);
    cupPosition.setFixed(vBuffer[pos], vBuffer[pos + 1], vBuffer[pos + 2]);
    // The cup is moved 0.01 in x and z off the exact green vertex.
    cupPosition.x += 0.01F;
    cupPosition.z += 0.01F;

    showProgress("Analyzing golf course ...", 0);

    courseAnalyzer = new CourseAnalyzer(courseModel, false, 12, 1, 12, null, "woods");
    courseAnalyzer.verbose = true;
    System.out.println("Analyzer:\n" + courseAnalyzer.toString());

    // Moves teePosition onto the terrain; the second argument receives the ground normal, as the
    // cup alignment below relies on.
    courseAnalyzer.snapToGround(teePosition, tempVector);

    showProgress("Init environment ...", 0);
    // loadWoods fills pathPoints, which loadTrees needs, so the order is fixed.
    loadWoods(scn);

    showProgress("Init environment ...", 50);
    loadTrees(scn);

    if (firstLoad)
    {
      // On the first hole the flag geometry is shifted so the pole stands at the group's x/z
      // origin; the flag is then stood on the cup, lifted by its extent.
      flagModel.invalidate();
      flagModel.getObject("flagpole").transform.getTranslation(tempVector);
      tempTransform.setTranslation(-tempVector.x, 0.0F, -tempVector.z);
      flagModel.transform(tempTransform);
    }

    flagModel.transform.setPosition(cupPosition.x, cupPosition.y + flagModel.extent, cupPosition.z);

    if (firstLoad)
    {
      cupModel.setZOffset(65536.0f);
      cupModel.setCulling(true);
    }

    // The cup model sits 0.1 above the cup point.
    cupModel.transform.setPosition(cupPosition.x, cupPosition.y + 0.1f, cupPosition.z);

    // Align the cup with the ground normal
    Vector3 tNormal = new Vector3();
    courseAnalyzer.snapToGround(cupPosition, tNormal);
    tempVector.set(0.0F, 1.0F, 0.0F);
    Quaternion.setRotationBetween(tempRotation, tempVector, tNormal);
    tempTransform.setRotation(tempRotation);
    cupModel.transform.concat(tempTransform);

    // Once only: the splash sprite is lowered by its half height. This screen listens for its
    // frames so onFrameChanged can hide it after the last one.
    if (firstLoad)
    {
      Obj3D splash = (Obj3D) sandSplashModel.objects.get(0);
      tempTransform.setIdentity();
      tempTransform.setPosition(0.0F, -splash.extent.y, 0.0F);
      splash.transform(tempTransform, true);
      splash.bounds.frame.setListener(this);
      splash.bounds.animating = true;
    }

    // Tee and ball both start at the snapped tee position.
    teeModel.transform.setPosition(teePosition);
    ball.position.copy(teePosition);
  }

  private void setupCamera()
  {
    // A dialog left from the previous hole is closed before the camera is rebuilt.
    hideDialog();

    RenderStage renderer = (RenderStage) scene3D.renderStage;
    scene3D.pendingFlags = 0;
    camera = scene3D.renderer;

    // Orientation 2 uses a narrower view angle; engine type 0 uses 53 or 60 instead of 41 or 48.
    float zoom = ScreenInfo.orientation == 2 ? 41.0F : 48.0F;
    if (app.graphicsEngineType == 0)
    {
      zoom = ScreenInfo.orientation == 2 ? 53.0F : 60.0F;
    }

    // Look straight down on the course to draw the minimap
    camera.setProjection(zoom, 1.0F, 10000.0F);
    camera.setPosition(0.0F, 2000.0F, 0.0F);
    camera.setTarget(0.0F, 1.0F, -0.01F);

    IntVector3 pick = new IntVector3();
    tempVector.set(courseWidth, 0.0F, courseDepth);
    // Projecting the far corner (courseWidth, 0, courseDepth) from 2000 units up gives the
    // pixels-per-unit scale; a 300-unit width at scale 1.2 gives resX 360.
    minimapScale = renderer.projectPoint(pick, tempVector);

    int resX = (int) (courseWidth * minimapScale);
    int resY = (int) (courseDepth * minimapScale);

    // Without software rendering the minimap size is rounded up to powers of two, so 360 becomes
    // 512.
    if (!DisplayScale.softwareRendering)
    {
      resX = FastMath.nextPowerOfTwo(resX);
      resY = FastMath.nextPowerOfTwo(resY);
      minimapImage = new PixelImage(resX, resY, false);
    } else {
      minimapImage = new PixelImage(resX, resY, false);

      // Engine type 1 renders one frame of the top-down view and copies the centre resX by resY
      // block into the minimap; other software engines fill it with a plain green.
      if (app.graphicsEngineType == 1)
      {
        Graphics mapGraphics = minimapImage.graphics;
        Scene3D s = scene3D;
        PixelImage frame = new PixelImage(s.width, s.height, false);
        frame.graphics.setColor(0x000000);
        frame.graphics.fillRect(0, 0, frame.width, frame.height);
        s.target = frame;
        s.update(0.0F);
        s.target = null;

        mapGraphics.drawRegion(frame.image, scene3D.x + (camera.viewWidth >> 1) - (resX >> 1),
            scene3D.y + (camera.viewHeight >> 1) - (resY >> 1),
            resX, resY, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        frame.release();
        System.gc();
      } else {
        minimapImage.fill(ColorUtil.rgb(80, 100, 0));
      }
    }

    // The minimap sits in the top-right corner with a 5-pixel scaled margin.
    minimapX = width - minimapImage.width - DisplayScale.scale(5);
    minimapY = DisplayScale.scale(5);
    minimapWidth = minimapImage.width;
    minimapHeight = minimapImage.height;

    // Outline of the course, taken from the woods border
    int lastX[] = new int[sampleCount - 1];
    int lastY[] = new int[sampleCount - 1];
    int woodsVertices[] = woodsGroup.vertices.values;
    int dataIndex = woodsGroup.vertices.offset;

    for (int p = 0; p < sampleCount - 1; p++)
    {
      // Vertex values are 16.16 fixed point; multiplying by 1/65536 gives world units.
      tempVector.set(woodsVertices[dataIndex] * 1.5258789e-05F, 0.0F, woodsVertices[dataIndex + 2] * 1.5258789e-05F);
      // Minimap x is mirrored around the centre and z maps straight to y; paint places the ball
      // with the same mapping.
      lastX[p] = (resX >> 1) - (int) (minimapScale * tempVector.x);
      lastY[p] = (resY >> 1) + (int) (minimapScale * tempVector.z);
      dataIndex += 3;
    }

    Graphics m = minimapImage.graphics;
    m.setColor(0xFFFFFF);

    int count = lastX.length - 1;
    for (int i = 0; i < count; i++)
    {
      m.drawLine(lastX[i], lastY[i], lastX[i + 1], lastY[i + 1]);
    }
    // The last segment joins the final point back to the first to close the outline.
    m.drawLine(lastX[count], lastY[count], lastX[0], lastY[0]);

    // The cup is marked with a 7 by 7 yellow square centred on its minimap point.
    int cupX = (resX >> 1) - (int) (minimapScale * cupPosition.x);
    int cupY = (resY >> 1) + (int) (minimapScale * cupPosition.z);

    m.setColor(0xFFFF00);
    m.drawRect(cupX - 3, cupY - 3, 7, 7);

    m.setColor(0xFFFFFF);
    m.drawRect(0, 0, resX - 1, resY - 1);

    // Reset camera
    camera.setProjection(50.0F, 2.5F, 350.0F);
    tempVector.set(0.0F, 10.0F, 150.0F);
    ball.transform.transformPoint(tempVector);
    camera.setPositionVec(tempVector);

    roughGroup.smooth = true;
    fairwayGroup.smooth = true;
    greenGroup.smooth = true;
    bunkerGroup.smooth = true;
    tgroundGroup.smooth = true;
    if (waterGroup != null)
    {
      waterGroup.smooth = true;
    }

    setCameraView(0);
    camera.update(1.0F);
    scene3D.pendingFlags = -1;
  }

  /**
   * Turns the woods object into a textured border strip and derives pathPoints from it. The strip
   * stores all bottom vertices first, then all top vertices in the same order.
   */
  private void loadWoods(String scn)
  {
    Material3 woodsMat = woodsGroup.bounds;
    // Both current and previous frame get the same image so the transition starts on it.
    woodsMat.frame = woodsMat.prevFrame = resources.loadImage(scn + (app.graphicsEngineType == 1 ? "woods_small.gif" : "woods.gif"), true);
    woodsMat.beginTransition();

    pathPoints = null;
    pathPointsWrapped = null;
    System.gc();

    int[] vBuffer = woodsGroup.vertices.values;
    short[] tBuffer = woodsGroup.texCoords.values;

    // Bottom and top vertices come in pairs
    sampleCount = woodsGroup.vertices.length / 3 >> 1;
    // For example 400 vertices give 200 pairs, so both point arrays hold 200 entries.
    pathPoints = new Vector3[sampleCount];
    pathPointsWrapped = new Vector3[sampleCount];

    // Controls how often the woods texture repeats along the border: an extent.z of 100 gives 21,
    // and sample 42 gets u = (42 << 8) / 21 = 512.
    int trailBorderTexMult = 2100 / (int) woodsGroup.extent.z;
    int vertPos = woodsGroup.vertices.offset;
    int texPos = woodsGroup.texCoords.offset;

    for (int i = 0; i < sampleCount; i++)
    {
      short u = (short) ((i << 8) / trailBorderTexMult);

      tBuffer[texPos] = u;
      // Bottom vertices take v 255 and their top partners v 8.
      tBuffer[texPos + 1] = 255;

      tempVector.set(vBuffer[vertPos] * 1.5258789e-05F,
          vBuffer[vertPos + 1] * 1.5258789e-05F,
          vBuffer[vertPos + 2] * 1.5258789e-05F);

      // Put the bottom vertex on the ground
      courseAnalyzer.snapToGround(tempVector, tempVector2);
      // The bottom vertex is written back 0.1 below the ground in fixed point, so the strip meets
      // the terrain without a gap.
      vBuffer[vertPos + 1] = (int) ((tempVector.y - 0.1F) * 65536.0F);

      // Top texture coordinates start sampleCount vertices (two shorts each) after the bottom
      // ones, and top vertex data starts sampleCount * 3 ints later.
      tBuffer[(sampleCount << 1) + texPos] = u;
      tBuffer[(sampleCount << 1) + texPos + 1] = 8;

      // Top vertex 16 units above the bottom
      vBuffer[sampleCount * 3 + vertPos + 1] = 0x100000 + vBuffer[vertPos + 1];

      // pathPointsWrapped keeps the snapped ground points; the last one is copied onto the first
      // to close the loop.
      pathPointsWrapped[i] = new Vector3(tempVector.x, tempVector.y, tempVector.z);
      if (i == sampleCount - 1)
      {
        pathPointsWrapped[0].copy(pathPointsWrapped[i]);
      }

      pathPoints[i] = new Vector3(tempVector.x, tempVector.y, tempVector.z);
      // Each later point is pushed 16 units along the cross product of straight up and the segment
      // direction, then snapped to the ground. The first point is not pushed and is replaced by
      // the last one at the end.
      if (i > 0)
      {
        tempVector.difference(pathPoints[i], pathPoints[i - 1]);
        tempVector.normalize();
        tempVector2.set(0.0F, 16.0F, 0.0F);
        tempVector.setCross(tempVector2, tempVector);
        pathPoints[i].add(tempVector);
        courseAnalyzer.snapToGround(pathPoints[i], tempVector2);
      }
      if (i == sampleCount - 1)
      {
        pathPoints[0].copy(pathPoints[i]);
      }
      vertPos += 3;
      texPos += 2;
    }

    // A large radius keeps the strip from being rejected by its bounding sphere.
    woodsGroup.radius = 10000.0F;
  }

  /**
   * Plants are created on the first hole only; later holes move the same plants to the same border
   * indices on the new course.
   */
  private void loadTrees(String scn)
  {
    if (firstLoad)
    {
      String treeFiles[] = { "plant_bush1", "plant_bush2", "plant_tree1", "plant_tree2", "plant_tree3" };
      int length = treeFiles.length;
      Group3D treeModels[] = new Group3D[length];
      Material2 treeTextures[] = new Material2[length];

      for (int i = 0; i < length; i++)
      {
        treeTextures[i] = resources.loadImage(scn + treeFiles[i] + ".gif", true);
      }

      for (int p = 0; p < sampleCount - 1; p++)
      {
        // One plant at most per border point; roll selects both the plant type and the flag passed
        // to the first sprite of that type.
        int roll = FastMath.randomInt(0, 100);
        // About 91 of 101 values place a plant. treeIndex = roll % 5, and odd values set the
        // flag passed to the first sprite of each type; clones copy that first instance.
        if (roll <= 90)
        {
          int treeIndex = roll % length;
          Group3D plant;
          if (treeModels[treeIndex] == null)
          {
            Material2 tex = treeTextures[treeIndex];
            // Wide images get base size 5 and tall ones 9, divided by the larger texture
            // dimension; a 64 by 32 texture gives 5 / 64.
            float baseSize = (tex.originalWidth > tex.originalHeight ? 5.0F : 9.0F) / Math.max(tex.textureWidth, tex.textureHeight);
            plant = new ChipGroup3D(baseSize, tex.originalWidth, tex.originalHeight, 2, tex, tex, (roll & 1) != 0);
            plant.lodLevelCount = 2;
            ((ChipGroup3D) plant).getMaterial().animating = true;
            plant.invalidate();
            treeModels[treeIndex] = plant;
          } else {
            plant = treeModels[treeIndex].copy();
          }
          // The border index is kept so later holes can move this plant to the matching point of
          // the new border.
          plant.userData = new Integer(p);

          // Placement jitters up to 2 units in x and z from the border point before snapping to
          // the ground.
          tempVector.set(pathPoints[p].x + FastMath.randomFloat(-2.0f, 2.0f), pathPoints[p].y, pathPoints[p].z + FastMath.randomFloat(-2.0f, 2.0f));
          courseAnalyzer.snapToGround(tempVector, tempVector2);

          // The plant is raised by just under half its height so its base rests on the ground.
          plant.transform.setPosition(tempVector.x, tempVector.y + plant.bounds.y * 0.49f, tempVector.z);
          scene3D.addChild("plant", plant);
        }
      }
      return;
    }

    // Reuse the existing plants and move them along the new border
    ObjectBlock sc = scene3D.children;
    int objCount = sc.size;
    for (int i = 0; i < objCount; i++)
    {
      Group3D plant = (Group3D) sc.get(i);
      // Scene children are matched by the "plant" name given in addChild; jitter here is up to 3
      // units.
      if (plant.nameTable.indexOf("plant") != -1)
      {
        int p = ((Integer) plant.userData).intValue();
        plant.transform.getTranslation(tempVector);
        tempVector.set(pathPoints[p].x + FastMath.randomFloat(-3.0f, 3.0f), pathPoints[p].y, pathPoints[p].z + FastMath.randomFloat(-3.0f, 3.0f));
        courseAnalyzer.snapToGround(tempVector, tempVector2);
        plant.transform.setPosition(tempVector.x, tempVector.y + plant.bounds.y * 0.49f, tempVector.z);
      }
    }
  }

  private void buildCourseMask()
  {
    // Small black and white mask of the playable area, used by isOutsideCourse
    PixelImage mask = new PixelImage(40, (int) (40.0F * courseDepth / courseWidth), false);
    float scale = mask.height / courseDepth;
    mapWidth = mask.width;
    mapHeight = mask.height;

    Graphics g = mask.graphics;
    g.setColor(0x000000);
    g.fillRect(0, 0, mapWidth, mapHeight);

    int xs[] = new int[sampleCount - 1];
    int ys[] = new int[sampleCount - 1];
    for (int i = 0; i < sampleCount - 1; i++)
    {
      // x maps rightward from the centre and z upward; isOutsideCourse must use the same mapping
      // to read this mask.
      xs[i] = (mapWidth >> 1) + (int) (pathPoints[i].x * scale);
      ys[i] = (mapHeight >> 1) - (int) (pathPoints[i].z * scale);
    }
    g.setColor(0xFFFFFF);
    GraphicsUtil.fillPolygon(g, xs, ys);

    // Pixels are copied into an image with a pixel array so isOutsideCourse can read them
    // directly; the drawn mask is released.
    mapImage = new PixelImage(mapWidth, mapHeight, true);
    mask.image.getRGB(mapImage.pixels, mapImage.offset, mapWidth, 0, 0, mapWidth, mapHeight);
    mask.release();
  }

  public final void setCameraView(int view)
  {
    // Does nothing before setupCamera has set camera.
    if (camera == null)
    {
      return;
    }
    Matrix4 ballTransform = ballModel.transform;
    Vector3 up = new Vector3();
    // Orientations other than 0 use a taller up vector of 2.5.
    if (ScreenInfo.orientation != 0)
    {
      up.set(0.0F, 2.5F, 0.0F);
    } else {
      up.set(0.0F, 1.0F, 0.0F);
    }
    // View 0 follows the ball, 1 starts a camera on the ball with mode -1, 2 follows the cup from
    // high above, 3 follows the golfer; views 0, 2 and 3 use mode 5, which update checks for the
    // cheer pause.
    switch (view)
    {
      case 0:
        camera.startSwing(5, ballTransform, 8.0F, 65.0F, new Vector3(0.0F, 0.2F, -1.0F), up);
        return;
      case 1:
        camera.start(-1, ballTransform, 150.0F, 0.0F, new Vector3(0.0F, 0.0F, 0.0F));
        return;
      case 2:
        camera.start(5, cupModel.transform, -280.0F, 95.0F, new Vector3(0.0F, 1.0F, -0.02F));
        return;
      case 3:
        camera.startSwing(5, golferModel.transform, 8.0F, 0.0F, new Vector3(0.0F, 0.0F, -1.0F), up);
        break;
      default:
        break;
    }
  }

  /**
   * Frame callback for the animated textures. The texture name decides what the frame means:
   * expressions ("exp_"), the sand splash, or the golfer swing.
   */
  public final void onFrameChanged(Material2 texture, int frame)
  {
    if (texture == null)
    {
      return;
    }
    PooledCharBuffer name = texture.name;
    if (name.indexOf("exp_") != -1)
    {
      // Frame -1 marks the end of the expression; the golfer then goes back to the pose drawn with
      // index 4 unless the hole is finished, in which case the info overlay hides.
      if (frame == -1)
      {
        shotPending = false;
        texture.animated = false;
        if (shotManager.finished)
        {
          infoScene.visible = false;
          return;
        }
        shotManager.showClubModel(true, 4, false, false, this);
      }
    } else {
      if (name.indexOf("SandSplash") != -1)
      {
        // The splash hides when it reaches its last frame.
        if (frame == ((ChipGroup3D) sandSplashModel).getMaterial().frame.frameCount - 1)
        {
          sandSplashModel.visible = false;
        }
        return;
      }
      // Frame where the club hits the ball
      if (frame == (texture.frameCount > 8 ? 13 : 6))
      {
        // shotSpeed and shotAngle were set when the gauge drained. The swing is started only
        // after that.
        ball.launch(shotSpeed, shotAngle);
        // The sound is picked by club index from strokeSounds.
        Application.speaker.play(loadSound(strokeSounds[shotManager.clubIndex].toString()));
        // Starts the pause in which update holds the camera after contact.
        cheerDelay = 0.6F;
        cheerElapsed = 0.0F;
        // From a sand trap the splash is placed at the golfer and restarted from frame 0.
        if (ball.inSandTrap)
        {
          sandSplashModel.visible = true;
          golferModel.transform.getTranslation(tempVector);
          sandSplashModel.transform.setPosition(tempVector.x, tempVector.y, tempVector.z);
          ((ChipGroup3D) sandSplashModel).getMaterial().frame.setFrame(0);
        }
        return;
      }
      // Frame -1 ends the swing: the stroke info is shown and the swing stops animating.
      if (frame == -1)
      {
        shotManager.showStrokeInfo();
        texture.animated = false;
      }
    }
  }

  /**
   * Empties the gauge and sets its fill direction upward for the next charge.
   */
  private void resetSwing()
  {
    powerPercent = 0;
    powerDirection = 1;
    powerGauge.value = 0;
    powerGauge.state = 0;
    gaugeScene.invalidate();
  }

  /**
   * Moves the camera onto the golfer and plays the given expression; shotPending stays true until
   * the expression's last frame.
   */
  public final void swing(int expression)
  {
    setCameraView(3);
    shotManager.showClubModel(false, expression, true, false, this);
    shotPending = true;
  }

  /**
   * Hides or shows the score card, auto-aim and check buttons, wind info and stroke text together,
   * so they stay hidden during a shot.
   */
  public final void setHudVisible(boolean s)
  {
    sysMenuScene.findChild("btnSysOpenScoreCard").visible = s;
    sysMenuScene.findChild("btnSysAutoAim").visible = s;
    sysMenuScene.findChild("btnSysCheck").visible = s;
    setWindVisible(s);
    infoScene.findChild("txtStrokeInfo").visible = s;
  }

  /**
   * Maps a world point onto the mask with the same scale as buildCourseMask. With a 40 by 100 mask
   * and scale 0.1, x 50 and z -200 give pixel (25, 70); a black pixel or any point off the mask
   * counts as outside.
   */
  public final boolean isOutsideCourse(Vector3 pos)
  {
    IntPair pp = pickPoint;
    float m = mapImage.height / courseDepth;
    pp.xCoord = (mapWidth >> 1) + (int) (pos.x * m);
    pp.yCoord = (mapHeight >> 1) - (int) (pos.z * m);

    int px = pickPoint.xCoord;
    int py = pickPoint.yCoord;
    if (px >= 0 && px < mapWidth && py >= 0 && py < mapHeight)
    {
      if ((mapImage.pixels[mapImage.offset + px + py * mapWidth] & 0xFFFFFF) == 0)
      {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Stops the current sound first so the crowd reaction is not mixed with the stroke sound.
   */
  public final void playCheerSound(int soundIndex)
  {
    Application.speaker.stop();
    Application.speaker.play(loadSound(cheerSounds[soundIndex]));
  }

  /**
   * Swing type 4 animates the golfer only while the aim is turning; this stops it.
   */
  private void resetSwingCharge()
  {
    if (shotManager.swingType == 4)
    {
      Material3 golferMat = ((ChipGroup3D) golferModel).getMaterial();
      golferMat.frame.animated = false;
    }
  }

  /**
   * Tee is checked first by exact x/z equality with teePosition, then a finished hole, green or
   * in-range, fairway, bunker, water, and rough last. Nothing changes while the ball is outside
   * the course.
   */
  public final void updateLieIcon()
  {
    if (ball.outsideCourse)
    {
      return;
    }
    KeyButton lieBox = consoleScene.findChild("iconLie");
    tempVector.copy(ball.position);
    Material2 icon;
    if (tempVector.x == teePosition.x && tempVector.z == teePosition.z)
    {
      icon = lieIcons[0];
    } else if (shotManager.finished) {
      icon = lieIcons[1];
    } else if (ball.onGreen) {
      icon = lieIcons[2];
    } else if (ball.inRange) {
      icon = lieIcons[2];
    } else if (ball.onFairway) {
      icon = lieIcons[3];
    } else if (ball.inSandTrap) {
      icon = lieIcons[4];
    } else if (ball.inWater) {
      icon = lieIcons[5];
    } else {
      icon = lieIcons[6];
    }
    lieBox.setImages(icon, icon, null);
    consoleScene.invalidate();
  }

  /**
   * Lays out every child whose name starts with "txt" in rows of nine in child order: col 10 goes
   * to x 35 + 19 and y 20 + 15 (scaled) below the card top.
   */
  private void fillScoreCard()
  {
    int cardTop = scorecardScene.findChild("sptScoreCard").y;
    ObjectBlock widgets = scorecardScene.children;
    int lc = scorecardScene.children.size;

    int col = 0;
    for (int i = 0; i < lc; i++)
    {
      KeyButton txt = (KeyButton) widgets.get(i);
      if (txt.nameTable.indexOf("txt") == 0)
      {
        // Stroke and status texts are black, the others a light violet.
        txt.normalTextColor = txt.nameTable.indexOf("Strokes") == -1 && txt.nameTable.indexOf("Status") == -1
            ? ColorUtil.rgb(200, 180, 220)
            : ColorUtil.rgb(0, 0, 0);
        txt.posX = DisplayScale.scale(35 + col % 9 * 19);
        txt.posY = cardTop + DisplayScale.scale(20 + col / 9 * 15);
        if (txt.nameTable.indexOf("txtHole") == 0)
        {
          // Hole headers are numbered from 1 and par texts repeat parScores every nine entries.
          txt.setText(String.valueOf(col + 1));
        } else if (txt.nameTable.indexOf("txtPar") == 0) {
          txt.setText(String.valueOf(parScores[col % 9]));
        }
        col++;
      }
    }
  }

  /**
   * holeIndex counts from 1 and strokesPerHole is zero-based. With finalStroke false the current
   * hole shows strokes but no status or total; a status is strokes minus par, so 5 on a par 4
   * shows "1" and a match shows "E".
   */
  private void updateScoreCard(boolean finalStroke)
  {
    PooledCharBuffer buf = PooledCharBuffer.obtain();
    for (int i = 0; i < holeIndex; i++)
    {
      scorecardScene.findChild("txtStrokes" + i).setText("" + shotManager.strokesPerHole[i]);
      if (finalStroke || i < holeIndex - 1)
      {
        int diff = shotManager.strokesPerHole[i] - parScores[i];
        if (diff == 0)
        {
          buf.setText("E");
        } else {
          buf.setText(String.valueOf(diff));
        }
        scorecardScene.findChild("txtStatus" + i).setText(buf);
      }
    }
    buf.release();

    // Totals appear only from the second hole on; on the final card they include the current hole.
    if (holeIndex > 1)
    {
      int parTotal = 0;
      int scoreCount = 0;
      PooledCharBuffer totalBuf = PooledCharBuffer.obtain();
      int roundsCount = finalStroke ? holeIndex : holeIndex - 1;
      for (int i = 0; i < roundsCount; i++)
      {
        scoreCount += shotManager.strokesPerHole[i];
        parTotal += parScores[i];
      }
      scorecardScene.findChild("sptTotalStrokes").setText("" + scoreCount);
      scorecardScene.findChild("sptTotalPar").setText("" + parTotal);
      int diff = scoreCount - parTotal;
      if (diff == 0)
      {
        totalBuf.setText("E");
      } else {
        totalBuf.setText(String.valueOf(diff));
      }
      scorecardScene.findChild("sptTotalStatus").setText(totalBuf);
      totalBuf.release();
    }

    scorecardScene.invalidate();
  }

  /**
   * Re-places the ball where it lies, unless the hole is finished or the ball is in water.
   */
  private void autoAim()
  {
    if (!shotManager.finished && !ball.inWater)
    {
      ball.placeAt(ball.position);
    }
  }

  /**
   * Continues after a shot that ended normally: the controller records the stop, then the next
   * shot is prepared.
   */
  private void nextShot()
  {
    shotManager.onBallStopped();
    prepareShot();
    shotManager.showHoleInfo(true);
  }

  /**
   * Out-of-bounds retry: the ball reappears at aimPos, where the last shot was played from.
   */
  private void dropBallAndRetry()
  {
    ball.ball.visible = true;
    ball.shadow.visible = true;
    ball.recoverBall();
    ball.placeAt(shotManager.aimPos);
    ballOutOfBounds = false;
    prepareShot();
    shotManager.showHoleInfo(true);
  }

  /**
   * Next-hole handling runs later through Application.callSerially with a CanvasRunner instead of
   * inside the current input call.
   */
  private void finishHole()
  {
    Application.callSerially(new CanvasRunner(this), null);
  }

  private void quitGame(boolean saveScore)
  {
    if (saveScore)
    {
      // Score is the sum of strokes minus par over holes 1 to holeIndex, so 38 strokes on a par-36
      // round give 2; it is saved only if ScoreStore says it qualifies.
      int total = 0;
      for (int i = 0; i < holeIndex; i++)
      {
        total += shotManager.strokesPerHole[i] - parScores[i];
      }
      totalScore = total;
      if (ScoreStore.qualifiesForScore(App.sceneName[sceneIndex], totalScore))
      {
        ScoreStore.saveScore(App.sceneName[sceneIndex], playerName, totalScore, null, null);
      }
    }
    app.exitGame();
  }

  /**
   * The golfer takes the ball's full transform so it stands at the ball facing the aim; skipped
   * once the hole is finished.
   */
  private void prepareShot()
  {
    autoAim();
    if (!shotManager.finished)
    {
      shotManager.autoSelectClub();
    }
    resetSwing();
    if (!shotManager.finished)
    {
      golferModel.transform.setMatrix(ballModel.transform);
    }
  }

  /**
   * Shows a message dialog.
   *
   * @param infoText
   *          text
   * @param nextCommand
   *          the context reported back when a button is pressed
   * @param softButtons
   *          1 for an OK button, 2 for Yes/No, 0 for none
   */
  public final void showDialog(String infoText, String nextCommand, int softButtons)
  {
    // txtContext holds the context string that getDialogContext returns to updateInput and
    // onAction.
    msgScene.findChild("txtMessage").setText(infoText);
    msgScene.findChild("txtContext").setText(nextCommand);

    KeyButton btnOk = msgScene.findChild("btnOk");
    KeyButton btnYes = msgScene.findChild("btnYes");
    KeyButton btnNo = msgScene.findChild("btnNo");
    btnOk.visible = false;
    btnYes.visible = false;
    btnNo.visible = false;

    // A softButtons value other than 0, 1 or 2 shows no buttons and leaves the focused widget
    // unchanged.
    if (softButtons == 1)
    {
      btnOk.state = 0;
      btnOk.visible = true;
      msgScene.focusedWidget = btnOk;
    } else if (softButtons == 2) {
      btnYes.state = 0;
      btnNo.state = 0;
      btnYes.visible = true;
      btnNo.visible = true;
      msgScene.focusedWidget = btnYes;
    } else if (softButtons == 0) {
      msgScene.focusedWidget = null;
    }

    msgScene.visible = true;
    msgScene.invalidate();
  }

  private void hideDialog()
  {
    // Safe to call before the layout exists; setupCamera calls it on every hole.
    if (msgScene != null)
    {
      msgScene.visible = false;
    }
  }

  private String getDialogContext()
  {
    // Returns null when no dialog is showing, so callers check isDialogShown first.
    if (msgScene.visible)
    {
      return msgScene.findChild("txtContext").text.toString();
    }
    return null;
  }

  private boolean isDialogShown()
  {
    if (msgScene != null && msgScene.visible)
    {
      return true;
    }
    return false;
  }

  public final void update(float tDelta)
  {
    if (!ready)
    {
      return;
    }
    // The flag shows until the ball reaches the green or the hole ends; the cup shows only while
    // the ball is on the green.
    flagModel.visible = !ball.onGreen && !shotManager.finished;
    cupModel.visible = ball.onGreen;
    // The 3D view is hidden whenever the gauge holds any power.
    scene3D.visible = powerGauge.value == 0;

    if (powerCharging)
    {
      // While charging, the gauge falls by powerDecrement each frame and the launch happens on the
      // first frame it is found at 0.
      if (powerGauge.value > 0)
      {
        powerGauge.value -= powerDecrement;
        if (powerGauge.value < 0)
        {
          powerGauge.value = 0;
        }
        gaugeScene.invalidate();
      } else {
        // Gauge has drained: launch the shot
        powerGauge.visible = false;
        rulerGauge.visible = false;

        // Each club (in clubIcons order) and stroke type picks a launch elevation and a
        // share of powerPercent. Combinations not listed keep whatever power and elevation a new
        // Coord starts with.
        Coord swingProfile = new Coord();
        int club = shotManager.clubIndex;
        int stroke = shotManager.strokeType;

        // A bunker halves powerPercent for every stroke type except 2 (80 becomes 40); otherwise
        // rough costs clubs 0 and 1 a tenth (80 becomes 72).
        hazardMultiplier = 1.0F;
        if (ball.inSandTrap && stroke != 2)
        {
          powerPercent = powerPercent * 50 / 100;
        } else if (ball.onRough && (club == 1 || club == 0)) {
          powerPercent = powerPercent * 90 / 100;
        }

        if (club == 0)
        {
          swingProfile.y = 0.0001F;
          swingProfile.x = powerPercent;
          if (stroke == 0)
          {
            swingProfile.x = powerPercent * 107 / 100;
          } else if (stroke == 1) {
            swingProfile.y = 1e-05F;
            swingProfile.x = powerPercent * 120 / 100;
          }
        } else if (club == 1) {
          swingProfile.y = 0.0001F;
          if (stroke == 0)
          {
            swingProfile.x = powerPercent * 95 / 100;
          } else if (stroke == 3) {
            swingProfile.x = powerPercent * 50 / 100;
          } else if (stroke == 1) {
            swingProfile.y = 1e-05F;
            swingProfile.x = powerPercent * 114 / 100;
          }
        } else if (club == 2) {
          swingProfile.y = 0.0002F;
          if (stroke == 0)
          {
            swingProfile.x = powerPercent * 65 / 100;
          } else if (stroke == 3) {
            swingProfile.y = 0.0002F;
            swingProfile.x = powerPercent * 35 / 100;
          } else if (stroke == 2) {
            swingProfile.y = 0.002F;
            swingProfile.x = powerPercent * 25 / 100;
            hazardMultiplier = 5.0F;
          } else if (stroke == 1) {
            swingProfile.y = 2e-05F;
            swingProfile.x = powerPercent * 75 / 100;
          }
        } else if (club == 3) {
          swingProfile.x = powerPercent * 25 / 100;
          swingProfile.y = 0.0F;
        }

        // Example: 80 percent with club 0 and stroke 0 gives 80*107/100 = 85, then 85*110/100
        // = 93.
        swingProfile.x = swingProfile.x * 110 / 100;

        // Random variation
        int jitter = FastMath.randomInt(-5, 5) * swingProfile.x >> 7;
        swingProfile.x = FastMath.clampInt(swingProfile.x + jitter, 3, 110);

        int force = swingProfile.x;
        float elevation = swingProfile.y;

        // The shot is recorded and aimPos keeps the spot it is played from, where an O.B. retry or
        // a No to the water hazard puts the ball back.
        shotManager.strokeCount = 0;
        shotManager.addStroke();
        shotManager.strokeCount++;
        shotManager.aimPos.copy(ball.position);

        // Example: force 93 and elevation 0.0001 give an impact of about 0.272 and a speed of
        // 83.7. ball.launch reads both values later, at the club-contact frame in onFrameChanged.
        shotAngle = 0.31415927F * (force * force * elevation);
        shotSpeed = force * 0.9F;

        // Stroke type 4 moves the camera back along the ball's z by 1.3 times the distance to the
        // cup, at least 12 (20 units away gives 26), and switches to view 1.
        if (shotManager.strokeType == 4)
        {
          tempVector.difference(ball.position, cupPosition);
          float distToCup = tempVector.length();
          tempVector.set(0.0F, 0.0F, Math.max(distToCup * 1.3F, 12.0F));
          ball.ball.transform.transformPoint(tempVector);
          camera.setPositionVec(tempVector);
          setCameraView(1);
        }

        // The swing animation starts here; onFrameChanged reports the contact frame that launches
        // the ball.
        shotManager.showClubModel(true, shotManager.clubIndex, true, false, this);
        setHudVisible(false);

        powerCharging = false;
        resetSwing();
      }
    } else if (!powerSkipFrame && powerGauge.value > 0) {
      // With fire released the gauge sinks by (powerMax - value) * 5 * tDelta, clamped to 1..5:
      // powerMax 100, value 60 and tDelta 0.05 give 10, clamped to 5; powerPercent follows it.
      int decay = FastMath.clampInt((int) (tDelta * (powerMax - powerGauge.value) * 5.0F), 1, 5);
      powerGauge.value -= decay;
      if (powerGauge.value < 0)
      {
        powerGauge.value = 0;
      }
      powerPercent = powerGauge.value * 100 / powerMax;
      gaugeScene.invalidate();
    }

    powerSkipFrame = false;

    // Ball physics always advance by the fixed step 0.0625 per frame, not by tDelta.
    ball.update(0.0625F);
    ballAtRest = ball.atRest;
    ballOutOfBounds = ball.outsideCourse;

    // Scroll the water texture
    if (waterAnim != null)
    {
      // The water texture offset grows by 0.01 per second and wraps past 100000, stored as 16.16
      // fixed point.
      waterAnimTime += tDelta * 0.01F;
      if (waterAnimTime > 100000.0F)
      {
        waterAnimTime = 0.0F;
      }
      waterAnim.fixedX = (int) (waterAnimTime * 65536.0F);
      waterAnim.fixedY = 0;
    }

    // Camera work runs unless the ball is out of bounds, except while an expression is still
    // playing.
    if (!ballOutOfBounds || shotPending)
    {
      // Hold the camera until the swing pause has passed
      if (camera.mode == 5 && cheerDelay != 0.0F && cheerElapsed < cheerDelay)
      {
        cheerElapsed += tDelta;
      } else {
        cheerDelay = 0.0F;
        // The camera is only updated while it is below 40 units.
        if (camera.position.y < 40.0F)
        {
          camera.update(tDelta);
        }
      }

      if (checkTimer != 0.0F)
      {
        checkTimer -= tDelta;
        // 0 means the check view is off, so a timer landing exactly on 0 is nudged below 0 to
        // still count as expired.
        if (checkTimer == 0.0F)
        {
          checkTimer = -0.0001F;
        }
        // lastCamDist holds the previous frame's squared camera-to-target distance. The view
        // counts as settled once that distance changes by less than 5 between frames and the timer
        // has run out.
        tempVector.difference(camera.target, camera.position);
        float camDist = tempVector.lengthSquared();
        float camDiff = Math.abs(lastCamDist - camDist);
        lastCamDist = camDist;

        // Camera has settled after the check view: return to the ball
        if (camDiff < 5.0F && checkTimer < 0.0F)
        {
          gaugeScene.visible = true;
          infoScene.visible = true;
          golferModel.visible = true;
          ballModel.visible = true;
          if (ball.shadow != null)
          {
            ball.shadow.visible = true;
          }
          vaneModel.visible = true;
          setCameraView(0);
          checkTimer = 0.0F;
        }
      }

      // Keep the camera above the ground and not far above the ball
      tempVector.copy(camera.position);
      courseAnalyzer.snapToGround(tempVector, tempVector2);
      // During the check view the camera stays 12 units above the ground instead of 2.5, and it is
      // never more than 5 above the ball: ground 10 and ball 11 allow heights 12.5 to 16.
      float minY = tempVector.y + (checkTimer == 0.0F ? 2.5F : 12.0F);
      float maxY = ball.position.y + 5.0F;
      if (camera.position.y < minY)
      {
        camera.position.y = minY;
      } else if (camera.position.y > maxY) {
        camera.position.y = maxY;
      }
    }

    if (ballAtRest)
    {
      // The vane sits at (0, 2.8, 6.5) mapped through the camera's view matrix, turned by
      // aimAngle.
      vaneModel.transform.setRotationY(aimAngle);
      tempTransform.setMatrix(camera.computeViewMatrix());
      tempVector.set(0.0F, 2.8F, 6.5F);
      tempTransform.transformPoint(tempVector);
      vaneModel.transform.setPosition(tempVector);
    }
  }

  /**
   * Draws the sky band and flat sky and ground colours behind the 3D scene. The band scrolls with
   * the view heading and shifts up or down with pitch and camera height.
   */
  public final void render()
  {
    if (ready)
    {
      viewDirection.difference(camera.target, camera.position);
      viewDirection.normalize();
      float viewPitch = viewDirection.y;
      viewDirection.y = 0.0F;
      viewDirection.normalize();

      // Heading of the view on the sky dome, in half turns
      float dirX = viewDirection.x;
      float angle = FastMath.asin(dirX);
      float heading;
      if (dirX > 0.0F)
      {
        heading = viewDirection.z > 0.0F ? angle : 3.1415927F - angle;
      } else {
        heading = 6.2831855F + (viewDirection.z > 0.0F ? angle : -3.1415927F - angle);
      }
      float topDown = heading * 0.31830987F;
      // Headings past a half turn wrap back, so the texture repeats twice per full turn.
      if (topDown > 1.0F)
      {
        topDown -= 1.0F;
      }
      float topDownElevation = viewPitch * skyScale;

      int x = (int) (topDown * skyWidth);
      // Higher pitch and a higher camera move the band down; skyY is in screen coordinates.
      int y = (int) (topDownElevation * skyHeight + skyOffsetY) + (int) (camera.position.y * 0.5F);
      int skyY = y + scene3D.y;

      RenderStage renderer = (RenderStage) scene3D.renderStage;
      // Types 0 and below paint straight into the renderer's page, with a ground colour chosen
      // from the ball's lie.
      if (renderer.type <= 0)
      {
        PixelImage buffer = renderer.currentPage;
        int w = buffer.width;
        buffer.fillRect(skyColor, 0, 0, w, skyY);

        int groundColor = roughColor;
        // Within 12 units of the ground, green, in range, tee and bunker use greenColor and
        // fairway uses fairwayColor; everything else, and any ball higher up, uses roughColor.
        if (ball.distanceToGround < 12.0F)
        {
          if (!ball.onGreen && !ball.inRange && !ball.onTee && !ball.inSandTrap)
          {
            if (ball.onFairway)
            {
              groundColor = fairwayColor;
            }
          } else {
            groundColor = greenColor;
          }
        }
        buffer.fillRect(groundColor, 0, skyY + skyHeight, w, buffer.height - (skyY + skyHeight));
        skyTexture.draw(buffer.graphics, -x, skyY);
        // When the band's visible window runs past the texture's right edge, a second copy is
        // drawn right after it to fill the gap.
        if (x + backBuffer.width > skyWidth)
        {
          skyTexture.draw(buffer.graphics, skyWidth - x, skyY);
        }
        return;
      }

      int w = backBuffer.width;
      if (renderer.type != 2)
      {
        Graphics m = backBuffer.graphics;
        m.setColor(skyColor);
        m.fillRect(0, 0, w, skyY);
        m.setColor(roughColor);
        m.fillRect(0, skyY + skyHeight, w, backBuffer.height - (skyY + skyHeight));
        skyTexture.draw(m, -x, skyY);
        if (x + backBuffer.width > skyWidth)
        {
          skyTexture.draw(m, skyWidth - x, skyY);
        }
        return;
      }

      // Type 2 draws the same band through GlUtils.
      GlUtils.fillRect(scene3D, 0, 0, w, skyY, skyColor, 0);
      GlUtils.fillRect(scene3D, 0, skyY + skyHeight, w, backBuffer.height - (skyY + skyHeight), roughColor, 0);
      GlUtils.drawImage(scene3D, skyTexture, -x, skyY, skyWidth, skyHeight, 1.0f, 0.99f);
      if (x + backBuffer.width > skyWidth)
      {
        GlUtils.drawImage(scene3D, skyTexture, skyWidth - x, skyY, skyWidth, skyHeight, 1.0f, 0.99f);
      }
    }
  }

  public final void paint(boolean firstPaint)
  {
    super.paint(firstPaint);

    // The overlays are drawn only when no dialog, score card or check view is showing.
    if (ready && !isDialogShown() && !scorecardScene.visible && checkTimer == 0.0F)
    {
      // Marker around the cup
      scene3D.draw(pickResult, cupModel);
      int px = pickResult.x;
      int py = pickResult.y;
      int pz = pickResult.z;
      // The cup marker is drawn only when the projected cup is on screen and its depth is above
      // 10.
      if (pz > 10 && px > 0 && px < width && py > 0 && py < height)
      {
        int screenY = py + scene3D.y;
        if (DisplayScale.softwareRendering)
        {
          Graphics display = Application.desktop.getGraphics();
          display.setColor(0xFFFF00);
          display.drawRect(px - 6, screenY - 6, 7, 7);
        } else {
          GlUtils.drawImage(scene3D, boxImage.image, px - 6, screenY - 6, boxImage.originalWidth, boxImage.originalHeight, 1.0f, 1.0f);
        }
      }

      // Minimap with the ball position
      int centerX = minimapX + (minimapWidth >> 1);
      int centerY = minimapY + (minimapHeight >> 1);
      // Ball marker mapping matches the minimap outline in setupCamera.
      int ballUnitX = centerX - (int) (minimapScale * ball.position.x);
      int ballUnitY = centerY + (int) (minimapScale * ball.position.z);

      if (DisplayScale.softwareRendering)
      {
        Graphics display = Application.desktop.getGraphics();
        minimapImage.draw(display, minimapX, minimapY);
        display.setColor(0xFFFFFF);
        // The aim line runs to a point 120 units ahead in the ball's frame and is drawn only on
        // the software path, with the ball at rest and inside the course.
        if (ballAtRest && !ballOutOfBounds)
        {
          tempVector.set(0.0F, 0.0F, 120.0F);
          ball.transform.transformPoint(tempVector);
          display.drawLine(ballUnitX, ballUnitY,
              centerX - (int) (minimapScale * tempVector.x),
              centerY + (int) (minimapScale * tempVector.z));
        }
        // The ball marker is hidden on the green and when it falls outside the minimap.
        if (!ball.onGreen
            && ballUnitX > minimapX && ballUnitX < minimapX + minimapWidth
            && ballUnitY > minimapY && ballUnitY < minimapY + minimapHeight)
        {
          display.drawRect(ballUnitX - 1, ballUnitY - 1, 3, 3);
        }
        return;
      }

      GlUtils.drawImage(scene3D, minimapImage, minimapX, minimapY, minimapImage.width, minimapImage.height);
      if (!ball.onGreen
          && ballUnitX > minimapX && ballUnitX < minimapX + minimapWidth
          && ballUnitY > minimapY && ballUnitY < minimapY + minimapHeight)
      {
        GlUtils.drawImage(scene3D, ballIndicatorImage.image, ballUnitX - 1, ballUnitY - 1, ballIndicatorImage.originalWidth, ballIndicatorImage.originalHeight, 1.0f, 1.0f);
      }
    }
  }

  public final void updateInput(float timeDelta)
  {
    if (!ready)
    {
      return;
    }
    elapsedTime += timeDelta;

    // A ball at rest outside the course costs a stroke and opens the "O.B." dialog; the open
    // dialog keeps this from repeating on the next frames.
    if (!isDialogShown() && ballOutOfBounds && ballAtRest)
    {
      shotManager.addStroke();
      shotManager.strokeCount++;
      shotManager.showStrokeInfo();
      swing(0);
      showDialog("Out of Bounds", "O.B.", 1);
    }

    if (ready)
    {
      // keyCode is consumed here so each press is handled once; held keys are read from keyState.
      int keys = keyCode;
      keyCode = 0;

      // Input is handled only while the gauge is not draining and the ball is at rest; otherwise
      // keyState is cleared.
      if (!powerCharging && ball.atRest)
      {
        // With no key held, no new key or a digit key (character codes 48 to 57), and an empty
        // gauge, the aim speed and the aiming animation are reset.
        if (keyState == 0 && (keys == 0 || keys >= 48 && keys <= 57) && powerPercent == 0)
        {
          turnRate = 0.25F;
          resetSwingCharge();
        } else if (!sysMenuScene.visible && !strokeMenuScene.visible && !clubMenuScene.visible) {
          if (isDialogShown())
          {
            String context = getDialogContext();
            // The water hazard needs a Yes/No answer through onAction, so a key press does
            // not dismiss it.
            if (context.compareTo("WATER_HAZARD") != 0)
            {
              if (context.compareTo("BALL_TRAVELLED") == 0)
              {
                hideDialog();
                nextShot();
              } else if (context.compareTo("O.B.") == 0) {
                hideDialog();
                dropBallAndRetry();
              } else if (context.compareTo("FINISHED_HOLE") == 0) {
                hideDialog();
                finishHole();
              }
            }
          } else {
            // Aim and power work only while the ruler gauge shows and the score card is closed.
            if (!scorecardScene.visible && rulerGauge.visible)
            {
              // Bit 8 is passed to rotateAim as the turn direction; turning happens only while the
              // 3D view is visible, i.e. the gauge is empty.
              int leftKey = keyState & 4;
              int rightKey = keyState & 8;
              if ((leftKey | rightKey) != 0)
              {
                if (scene3D.visible)
                {
                  ball.rotateAim(rightKey, timeDelta * turnRate);
                  turnRate += timeDelta * 0.5F;
                  if (turnRate > 2.0F)
                  {
                    turnRate = 2.0F;
                  }
                  if (shotManager.swingType == 4)
                  {
                    Material3 golferMat = ((ChipGroup3D) golferModel).getMaterial();
                    golferMat.frame.animated = true;
                  }
                }
              } else {
                turnRate = 0.25F;
                resetSwingCharge();
              }

              // A first fire press on an empty gauge resets it; holding fire then moves the gauge
              // up and down; after release update lets it sink, and a new press while it holds
              // power starts the drain that fires the shot.
              int fireKeys = keyState & 0x13;
              int lastFireKeys = lastKeys & 0x13;
              if (fireKeys != 0)
              {
                if (lastFireKeys != 0)
                {
                  // Fire held: move the power gauge up and down
                  powerSkipFrame = true;
                  scene3D.visible = false;
                  // Filling slows as the gauge fills: timeDelta 0.05 at 40 percent gives
                  // (int)(0.05 * 90) = 4, and never less than 1.
                  int i = (int) (timeDelta * (100 - (powerPercent >> 2)));
                  if (i == 0)
                  {
                    i = 1;
                  }
                  powerPercent += i * powerDirection;
                  // Direction flips at 100 or 0, and the clamp removes any overshoot.
                  if (powerPercent >= 100 && powerDirection == 1 || powerPercent <= 0 && powerDirection == -1)
                  {
                    powerDirection = -powerDirection;
                  }
                  powerPercent = FastMath.clampInt(powerPercent, 0, 100);
                  powerGauge.value = powerPercent * powerMax / 100;
                  gaugeScene.invalidate();
                } else if (powerPercent > 0) {
                  // Fire pressed again: start draining the gauge
                  powerCharging = true;
                  // frameTime is the previous call's timeDelta: 0.04 at 50 percent gives 10,
                  // clamped to 1..20.
                  powerDecrement = (int) (frameTime * powerPercent * 5.0F);
                  powerDecrement = FastMath.clampInt(powerDecrement, 1, 20);
                  powerGauge.state = 1;
                } else {
                  resetSwing();
                }
              }
            }

            // Key codes 2 and 5 turn the aim at the fixed rate timeDelta * 0.5, twice the starting
            // turnRate.
            if (keys == 2)
            {
              ball.rotateAim(0, timeDelta * 0.25F * 2.0F);
            } else if (keys == 5) {
              ball.rotateAim(1, timeDelta * 0.25F * 2.0F);
            }
            lastKeys = keyState;
          }
        } else {
          // A key pressed while any menu is open closes all three menus.
          sysMenuScene.visible = false;
          strokeMenuScene.visible = false;
          clubMenuScene.visible = false;
          turnRate = 0.0F;
        }
      } else {
        keyState = 0;
      }
    }

    frameTime = timeDelta;
  }

  public final void tick()
  {
    if (ready && scene3D.visible)
    {
      VirtualPad tPad = Application.desktop.getVirtualPad();
      if (tPad != null)
      {
        // The touch pad is disabled while the score card, a menu or a dialog covers the view.
        tPad.setEnabled(!scorecardScene.visible && !sysMenuScene.visible
            && !strokeMenuScene.visible && !clubMenuScene.visible && !msgScene.visible);
      }

      if (frameCounter == 1)
      {
        // The wind readout changes only while the ball is at rest.
        if (windStrength != 0)
        {
          if (ballAtRest)
          {
            windSpeed = windStrength + FastMath.randomInt(-1, 1);
            windSpeed = FastMath.clampInt(windSpeed, 0, 6);
            PooledCharBuffer text = windInfoText.text;
            text.setText("Wind:");
            text.appendInt(windSpeed);
            text.appendString("mph");
            infoScene.invalidate();
          }
        } else {
          windSpeed = 0;
        }
      }

      if (shotManager.finished)
      {
        // The hole result picks the reaction: rating 0 or less, or a hole in one, gives
        // cheerSounds[3] and swing(1); 1 or 2 give cheerSounds[0] and swing(2); 3 or 4 give
        // swing(2) with no sound; above 4 gives cheerSounds[1] and swing(0).
        if (!shotManager.holeFinished)
        {
          // Crowd reaction and golfer expression for the hole result
          int rating = shotManager.finishHole();
          if (rating > 0 && shotManager.strokesPerHole[holeIndex - 1] != 1)
          {
            if (rating != 1 && rating != 2)
            {
              if (rating > 4)
              {
                playCheerSound(1);
                swing(0);
              } else {
                swing(2);
              }
            } else {
              playCheerSound(0);
              swing(2);
            }
          } else {
            playCheerSound(3);
            swing(1);
          }
        }
        if (!isDialogShown())
        {
          prepareShot();
          shotManager.showHoleInfo(true);
        }
      }

      frameCounter++;
      if (frameCounter == 6)
      {
        frameCounter = 0;
      }
    }
  }

  public final void onAction(int tCode)
  {
    if (!ready)
    {
      return;
    }
    // Only action code 0 is handled, and only for the active widget.
    if (tCode != 0)
    {
      return;
    }
    KeyButton currentSoftButton = activeWidget();
    if (currentSoftButton == null)
    {
      return;
    }
    PooledCharBuffer cButtonId = currentSoftButton.nameTable;

    // With a dialog up, the pressed button and the dialog context choose the step; the dialog is
    // hidden afterwards in every case.
    if (isDialogShown())
    {
      String context = getDialogContext();
      String testValue = cButtonId.toString();

      if (testValue.compareTo("btnYes") == 0)
      {
        if (context.compareTo("QUIT") == 0)
        {
          active = false;
          hideDialog();
          clearInput();
          quitGame(false);
          return;
        }
        if (context.compareTo("WATER_HAZARD") != 0)
        {
          hideDialog();
          return;
        }
        // Yes to the water hazard puts the ball at shotManager.restPos and plays on from there.
        ball.ball.visible = true;
        ball.shadow.visible = true;
        ball.position.copy(shotManager.restPos);
        ball.placeAt(ball.position);
        prepareShot();
        shotManager.showHoleInfo(true);
      } else if (testValue.compareTo("btnNo") == 0) {
        if (context.compareTo("WATER_HAZARD") != 0)
        {
          hideDialog();
          return;
        }
        // No to the water hazard settles the ball and puts it back at aimPos, where the shot was
        // played from, updating the controller's ball position too.
        ball.settle();
        ball.ball.visible = true;
        ball.shadow.visible = true;
        ball.position.copy(shotManager.aimPos);
        shotManager.ballPos.copy(shotManager.aimPos);
        ball.placeAt(ball.position);
        shotManager.updateBallPosition();
        prepareShot();
        shotManager.showHoleInfo(true);
      } else {
        if (testValue.compareTo("btnOk") != 0)
        {
          return;
        }
        if (context.compareTo("BALL_TRAVELLED") == 0)
        {
          nextShot();
        } else {
          if (context.compareTo("FINISHED_HOLE") == 0)
          {
            hideDialog();
            finishHole();
            return;
          }
          if (context.compareTo("O.B.") == 0)
          {
            dropBallAndRetry();
          } else if (context.compareTo("TRIAL") == 0) {
            active = false;
            hideDialog();
            clearInput();
            quitGame(false);
          } else if (context.compareTo("COURSE_FINISHED") == 0) {
            quitGame(true);
          }
        }
      }
      hideDialog();
      return;
    }

    // Each menu icon toggles its own menu and closes the other two.
    if (cButtonId.compareTo("iconSysMenu") == 0)
    {
      sysMenuScene.visible = !sysMenuScene.visible;
      strokeMenuScene.visible = false;
      clubMenuScene.visible = false;
      return;
    }
    if (cButtonId.compareTo("iconClub") == 0)
    {
      clubMenuScene.visible = !clubMenuScene.visible;
      strokeMenuScene.visible = false;
      sysMenuScene.visible = false;
      return;
    }
    if (cButtonId.compareTo("iconStroke") == 0)
    {
      strokeMenuScene.visible = !strokeMenuScene.visible;
      clubMenuScene.visible = false;
      sysMenuScene.visible = false;
      return;
    }
    if (cButtonId.indexOf("btnSys") != -1)
    {
      sysMenuScene.visible = false;
      if (cButtonId.indexOf("btnSysAutoAim") != -1)
      {
        autoAim();
        return;
      }
      if (cButtonId.indexOf("btnSysCheck") != -1)
      {
        // Fly the camera over the cup for a while
        gaugeScene.visible = false;
        infoScene.visible = false;
        golferModel.visible = false;
        ballModel.visible = false;
        if (ball.shadow != null)
        {
          ball.shadow.visible = false;
        }
        vaneModel.visible = false;
        setCameraView(2);
        checkTimer = 2.8F;
        lastCamDist = 0.0F;
        return;
      }
      if (cButtonId.indexOf("btnSysOpenScoreCard") != -1)
      {
        scorecardScene.visible = true;
        sysMenuScene.visible = false;
        updateScoreCard(false);
        return;
      }
      if (cButtonId.indexOf("btnSysExitGame") != -1)
      {
        showDialog("Quit the Game?", "QUIT", 2);
        return;
      }
    } else if (cButtonId.indexOf("btnClub") != -1) {
      clubMenuScene.visible = false;
      if (cButtonId.indexOf("CloseThis") == -1)
      {
        currentSoftButton.state = 0;
        // The club index is the label's first digit minus one: a label starting with "2" selects
        // club 1.
        int club = currentSoftButton.label.charAt(0) - 48 - 1;
        shotManager.selectClub(club);
        return;
      }
    } else if (cButtonId.indexOf("btnStroke") != -1) {
      strokeMenuScene.visible = false;
      if (cButtonId.indexOf("CloseThis") == -1)
      {
        currentSoftButton.state = 0;
        int stroke = currentSoftButton.label.charAt(0) - 48 - 1;
        shotManager.selectStroke(stroke);
        return;
      }
    } else if (cButtonId.indexOf("btnCloseScoreCard") != -1) {
      scorecardScene.visible = false;
    }
  }

  /**
   * Moves on after a finished hole. The trial case stops with a "TRIAL" dialog; past the last hole
   * the final card and a "COURSE_FINISHED" dialog appear; otherwise the next hole loads.
   */
  static void startNextHole(GolfGameScreen s)
  {
    Application.speaker.stop();
    if (s.app.cactusValleyMissing)
    {
      s.showDialog("Thank you for trying Nine Hole Golf!", "TRIAL", 1);
      return;
    }
    // holeIndex starts at 1, so with HOLE_NUM 9 the round ends after hole 9.
    if (s.holeIndex + 1 > App.HOLE_NUM)
    {
      // Course finished: show the final score card
      s.active = false;
      s.scorecardScene.findChild("btnCloseScoreCard").visible = false;
      s.scorecardScene.visible = true;
      s.gaugeScene.visible = false;
      s.infoScene.visible = false;
      s.golferModel.visible = false;
      s.vaneModel.visible = false;
      s.updateScoreCard(true);
      s.showDialog("Congratulations, this course is finished!", "COURSE_FINISHED", 1);
      // The final card moves near the top with the dialog 20 scaled pixels below it, so both stay
      // visible.
      s.scorecardScene.y = DisplayScale.scale(10);
      s.msgScene.y = s.scorecardScene.y + s.scorecardScene.height + DisplayScale.scale(20);
      clearInput();
      return;
    }
    // ready stays false during the reload so the frame methods skip the half-loaded hole;
    // loadScene sets it back to true.
    s.active = false;
    clearInput();
    s.ready = false;
    s.holeIndex++;
    s.loadScene();
    s.frameTimer.reset();
  }
}
