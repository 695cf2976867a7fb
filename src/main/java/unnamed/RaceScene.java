/*
 * Runs one race round on a tile-based track. setupRound reads the level record, walks the road
 * tiles of the TileMap into a closed chain of legs with inner and outer edge points, and places
 * the cars on the starting grid. loadSprites then loads assets in numbered stages. After that,
 * tick advances the start gauge, the clocks, car-to-car contact, per-car driving through
 * updateUnit, ranking and the camera, and reports the outcome through game.endRound; render draws
 * the map, particle ring buffers, depth-sorted cars, the gauge and the HUD. Every per-car array is
 * indexed by car slot 0..carCount-1, so setupRound must run before the loadSprites stages that
 * read carCount, carColorIndex or carModels, and before any tick or render.
 */
package unnamed;

/**
 * Units used throughout: car positions are fixed point with 8 fractional bits, so shifting right
 * by 8 gives pixels and by 11 gives 8-pixel map cells. Headings run 0..1023 for a full turn
 * (heading * 360 >> 10 gives degrees, so 768 is 270). Speeds and pushes share the position scale.
 * Products with GameContext.sinDegrees are shifted right by 8 wherever they become a displacement.
 */
class RaceScene {
    // one level: track id 7 (its level record and tile map), palette 0
    private static final char[] levelCodes = {7};
    /**
     * Read in step with levelCodes at the same levelIndex. The value names the tile sheet to load.
     * A value of 2 also selects the grey particle palette instead of the brown one.
     */
    private static final char[] levelPalettes = {0};
    public static final char[] levelData = {};
    /**
     * Indexed by carSprite, so its 37 entries cover sprite frames 0..36. updateUnit scales the
     * entry by 400 to move the dust emitter sideways in fixed point, and adds it unscaled to spark
     * x coordinates in pixels.
     */
    private static final short[] spriteOffsets = new short[37];
    /**
     * Colour runs for the checkerboard that render draws, read from index rowBase (levelIdx * 3)
     * upward. A -1 entry ends a run early: here the third entry is -1, so level 0 alternates
     * between the first two colours only.
     */
    private static final int[] groundTiles = {0xffffff, 0x202020, -1};
    /**
     * Same layout as groundTiles. render switches to this table only when gameMode is 3.
     */
    private static final int[] groundTilesAlt = {0xffffff, 0xd02020, -1};
    // start machine x, y and marker x, y, beside the start line at x 960
    private static final int[] hudPositions = {1000, 190, 1000, 490};
    /**
     * Ten buttons stored as triples of x, y and icon index 0..4 into iconImages, in map pixels, 28
     * pixels apart. render adds 49 to x on track 2 and 32 on track 3, so the row follows the
     * shifted start machine.
     */
    private static final int[] buttonLayout = {
            640, 450, 0, 668, 450, 1, 696, 450, 2, 724, 450, 3, 752, 450, 4,
            780, 450, 0, 808, 450, 1, 836, 450, 2, 864, 450, 3, 892, 450, 4};

    // options
    private int rowBase;
    /**
     * Slot of the human car. setupRound forces it to 0 in the solo modes 0, 1, 7, 8 and 9. The
     * round-end rank lists rotate from it: for index 2 they are 2, 3, 0, 1.
     */
    private int playerIndex;
    /**
     * Selects the rules. Modes 0, 1, 7, 8 and 9 run without cpu cars. Modes 7 and 8 end on a timer
     * in tick. Mode 3 uses the alternate ground colours. drawHud only shows the rank in modes
     * other than 1, 7, 8 and 9.
     */
    private int gameMode;
    private int levelIndex;
    private int mapWidth;
    /**
     * Set by setupRound and cleared the first time the gauge passes progressGoal after the
     * countdown. This makes the random early endRound roll in tick happen at most once per round.
     */
    private boolean roundRunning;
    private int trackId;
    private int levelPalette;
    /**
     * Laps start at 1 and a completed lap adds one. A car finishes when its count would pass this
     * limit, and the count is clamped back to it, so 4 means four completed laps.
     */
    private int lapLimit;

    // stat scaling ranges
    private int fadeLevel;
    /**
     * Ranges that setupRound maps a 0..100 skill into before scaling it to acceleration and top
     * speed. resetStatRanges sets them to 0..256. Min and max must differ, because setupRound
     * divides by their difference.
     */
    private int accelMin;
    private int speedMin;
    private int accelMax;
    private int speedMax;
    private boolean effectActive;

    // clock of the lap in progress
    private int lapClockFrames;
    /**
     * Clock of the lap in progress, at 23 frames per second like the race clock. It is zeroed each
     * time the player completes a lap, after being compared with the best lap.
     */
    private int lapClockSeconds;
    private int lapClockMinutes;

    // best lap so far, -1 when there is none
    private int bestLapMinutes;
    /**
     * All three best-lap fields start at -1 in setupRound. The lap check treats -1 in
     * bestLapFrames as "no best lap yet", so the first completed lap always becomes the best.
     */
    private int bestLapSeconds;
    private int bestLapFrames;

    private BitmapHolder tileSheet;
    private int introTimer;

    // start gauge
    private int countdownStep;
    /**
     * Number of up and down swings the gauge needle makes before the steady climb. setupRound
     * computes it as (random + 5) masked to an even value plus one, so it is odd; a roll of 2
     * gives 7 & 0xfe = 6, then 7.
     */
    private int countdownTotal;
    /**
     * Gauge fill in percent of screen height, rising from 0 during the countdown. render turns it
     * into a bar height of screenHeight * progressBar / 100. Much of tick's flow is gated on it
     * reaching progressGoal.
     */
    private int progressBar;
    /**
     * Gauge gain per tick after the swings. It is 2 by default; for the player it is set to 3
     * minus statsB[2], clamped to 1..3.
     */
    private int progressRate;
    /**
     * Level the gauge must reach (70 by default). Starting while still at or below it loses the
     * round in tick. render draws a white bar and arrow heads at it and at progressMark.
     */
    private int progressGoal;
    /**
     * Upper mark (90 by default). Each tick the bar sits above it adds to countdownStep, which
     * brings the hold limit at raceTimer -36 closer.
     */
    private int progressMark;
    /**
     * Turning point for the current needle swing during the countdown. tick moves it down by
     * 10..19 after an upward swing, and resets it a little below progressGoal after a downward
     * one.
     */
    private int progressThreshold;

    /**
     * Number of legs found by the tile walk in setupRound. Node and edge arrays hold segmentCount
     * + 1 points, and the last point repeats the first to close the loop. The arrays have room for
     * 128 entries.
     */
    private int segmentCount;
    /**
     * Sum of segmentLen in pixels. tick compares a leader's progress against it minus 160 to
     * detect the last stretch of the final lap.
     */
    private int totalTrackLength;
    private int streakTick;

    /**
     * One animation per car slot, allocated in loadSprites stage 6. render draws carFrames at the
     * car position, and ghostFrames plus ghostColorFrames at the ghost position while the car is
     * crashed; otherwise all three draw at the same spot.
     */
    private SpriteAnimation[] carFrames;
    private SpriteAnimation[] ghostColorFrames;
    private SpriteAnimation[] ghostFrames;
    private BitmapHolder startMachineImage;       // SMACHINE
    private BitmapHolder redFlagImage;      // GUI_RED
    private BitmapHolder[] iconImages;
    /**
     * Race direction 0..3 read from the level record. It fixes the road shape that the start tile
     * 13 stands for (58, 54, 60 or 56), the cpu heading on tile 13 (768, 256, 0 or 512), and
     * whether the grid spreads along y (0 and 1) or along x (2 and 3).
     */
    private int startDirection;
    private int pauseTimer;
    /**
     * raceOver, playerWon and finishFlag are handed to game.endRound by tick. raceOver is set by a
     * finished player, by a wrecked unfinished car, by the player turning back too far on a guard
     * tile, or by one car lapping another.
     */
    private boolean raceOver;
    private boolean playerWon;
    private boolean finishFlag;
    /**
     * Ticks counted after raceOver. While below 50, cars keep being updated so they coast; above
     * 125, that branch of tick returns true.
     */
    private int endTimer;
    /**
     * Number of cpu cars, 3 or 0. carCount is this plus one.
     */
    private int aiCount;
    /**
     * Built by setupRound. Every tile lookup, scroll and camera offset goes through it;
     * releaseSprites drops it, so setupRound must run again before the next tick or render.
     */
    private TileMap trackMap;

    // race clock
    private int minutes;
    /**
     * The race clock advances only while raceOver is false and the gauge has reached its goal.
     * drawHud shows it as total seconds plus a fraction, and tick reports minutes * 60 + seconds
     * to endRound.
     */
    private int seconds;
    private int frames;
    private int lapTimeMin;
    private int lapTimeSec;
    private int lapTimeFrames;

    /**
     * Next slot to write in the spark ring. It wraps at sparkMax, so older sparks are overwritten
     * once 200 are live.
     */
    public int sparkHead;
    private int lapFlashTimer;          // brief flash of the new lap number when a lap completes
    /**
     * Allocated in setupRound with carCount rows and segmentCount columns. Both the leg left and
     * the leg entered are marked on each change, and the whole row is cleared at every pass from
     * the last leg to leg 0.
     */
    private boolean[][] passedSegments;   // [car][leg]
    private int[] carColors;
    private int[] carModels;
    private BitmapHolder playerLabel;
    /**
     * Sprite strips hold frames stacked vertically. Drawing clips to one frame height (the
     * matching Step field) and shifts the image up by frame * step. lapImage has four frames,
     * indexed by the player's lap minus 1 in render and by the rank in drawHud.
     */
    private BitmapHolder lapImage;
    /**
     * Height of one lapImage frame, set in loadSprites stage 5 as the image height divided by 4.
     */
    private int lapImageStep;
    private BitmapHolder digitImage;
    private int digitImageStep;
    /**
     * Twelve-frame digit strip for the race clock, stepped by timeDigitStep. drawHud uses frames
     * 0..9 as digits and frame 10 as the separator.
     */
    private BitmapHolder timeDigitImage;
    private int timeDigitStep;
    /**
     * Four-frame strip shown beside the lap counter after a lap: frame 0 when the player won,
     * otherwise a frame chosen by lap 2, 3 or 4.
     */
    private BitmapHolder flagsImage;
    private int flagsStep;
    /**
     * Used only in mode 8. It stays 0 until the player reaches the middle leg (segmentCount / 2),
     * then counts up each tick; above 50 the round ends.
     */
    private int bonusCounter;
    /**
     * carCount is the number of car slots updated and drawn. activeCars is how many of them
     * setupRound marked active; the HUD shows activeCars - 1, and the early-end roll needs more
     * than one.
     */
    private int carCount;
    private int activeCars;
    /**
     * Car sprite size in pixels (65 by 45), used to anchor drawing, to bound the on-screen test
     * for collisions, and as the largest contact reach.
     */
    private int carWidth;
    private int carHeight;
    private int playerCar;
    private int spawnCounter;
    /**
     * Five smoke frames from loadSprites stage 4. A puff picks its frame from its remaining life.
     */
    private BitmapHolder[] smokeImages;

    // snow
    private int snowCounter;
    /**
     * Flake count, set to 35 in loadSprites stage 3 together with the arrays. updateSnow and
     * drawSnow depend on that stage having run when snowEnabled is set.
     */
    private int snowCount;
    /**
     * Sway angle in degrees, recomputed each tick from a slow sine in updateSnow. drawSnow rotates
     * every flake around the screen centre by it.
     */
    private int snowAngle;
    /**
     * updateSnow moves flakes by decreasing snowY and reseeds snowX at random. drawSnow uses snowY
     * as the offset across the screen and snowX as the offset along it.
     */
    private int[] snowX;
    private int[] snowY;
    private int[] snowSpeed;
    private int tickCounter;

    /**
     * Chooses which icon set loadSprites stage 0 loads for the button row.
     */
    private boolean altLayout;
    /**
     * setupRound assigns the same array as carColors, so both names see the same values. It picks
     * the label and driver sprites in stage 7 and the ghost colour animation in stage 6.
     */
    private int[] carColorIndex;

    // particle palette
    public int colorA;
    /**
     * The four particle colours colorA..colorD come from the level palette. Each dust pixel or
     * spark takes one of them from a random 0..255 roll split into quarters.
     */
    public int colorB;
    public int colorC;
    public int colorD;

    /**
     * Next slot to write in the dust ring, wrapping at dustMax.
     */
    public int dustHead;
    /**
     * Ticks since the start. setupRound sets it to -37, and tick rewinds it from -36 to -37 until
     * the start key or the hold limit, so negative means the grid is still held. It then jumps to
     * 0 and counts up; several rules wait on it (collision reach, HUD after 40, cpu speed cap
     * below 200).
     */
    public int raceTimer;
    /**
     * Next slot to write in the smoke ring, wrapping at flashCount.
     */
    public int flashHead;

    private GameContext game;
    /**
     * When set, tick calls updateSnow and render calls drawSnow. Both need the arrays from
     * loadSprites stage 3.
     */
    private boolean snowEnabled;
    private int screenWidth;
    private int screenHeight;
    private boolean firstFrame;

    // line sparks (ring buffer)
    public int sparkMax;
    /**
     * Spark segments are stored in pixels. An x1 of -1 marks an empty slot, which clearSparks sets
     * and render skips.
     */
    public int[] sparkColor;
    public int[] sparkX1;
    public int[] sparkY1;
    public int[] sparkX2;
    public int[] sparkY2;

    // dust pixels (ring buffer)
    public final int dustMax;
    /**
     * Dust positions and velocities are fixed point (render shifts right by 8). A slot is live
     * while dustLife is above 0.
     */
    public int[] dustColor;
    public int[] dustX;
    public int[] dustY;
    public int[] dustVx;
    public int[] dustVy;
    /**
     * Ticks left for each dust pixel. updateDust moves live pixels and counts this down to 0,
     * which hides them.
     */
    public int[] dustLife;

    // smoke puffs (ring buffer)
    public final int flashCount;
    /**
     * Smoke positions and velocities are fixed point. A slot is live while flashLife is above 0.
     */
    public int[] flashX;
    public int[] flashY;
    public int[] flashVx;
    public int[] flashVy;
    public int[] flashLife;
    /**
     * 0 for a full puff and 1 for a small one. spawnTrails sets it, and render uses it to choose
     * how life maps to the frame.
     */
    public int[] flashKind;

    // track legs
    private int[] segmentType;
    /**
     * Pixel length of each leg: the exact x or y distance on axis-aligned legs, the integer square
     * root of the squared distance otherwise. Leg lengths before the current one add up to a car's
     * progress.
     */
    private int[] segmentLen;
    /**
     * Node points sit at cell centres (cell * 8 + 4) in pixels. Leg i runs from node i to node i +
     * 1.
     */
    private int[] nodeX;
    private int[] nodeY;
    /**
     * Set in setupRound from segmentsCross on the leg's quad. updateUnit uses it to choose which
     * inner point starts the quad's edge loop.
     */
    private boolean[] segmentSide;
    /**
     * Edge points on each side of a node: node plus or minus the offset built from the directions
     * of the legs meeting there. Leg i's quad is bounded by inner and outer points i and i + 1.
     */
    private int[] outerX;
    private int[] outerY;
    private int[] innerX;
    private int[] innerY;

    // speed streaks while boosting
    private final int streakCount;
    /**
     * Each streak has a lane across, a position along and a length, in screen pixels. render
     * rotates them to the player's heading around the player car. A length of -1 would disable a
     * streak.
     */
    private int[] streakLane;
    private int[] streakPos;
    private int[] streakLen;

    /**
     * Four driver faces, one per slot, from loadSprites stage 7. render draws them beside the cars
     * while the gauge is below its goal.
     */
    private BitmapHolder[] driverSprites;

    // per-car state
    private int[] carX;
    /**
     * Current car position in fixed point. Collisions, depth sorting and the camera read it;
     * updateUnit moves it in chunks.
     */
    private int[] carY;
    /**
     * Ghost position and heading (prevCarX, prevCarY, carHeadingTarget). While a car drives
     * normally they follow it each tick; after a crash they drift apart from it so render can
     * split the wreck.
     */
    private int[] prevCarX;
    private int[] prevCarY;
    /**
     * Contact push for this tick, a unit normal at 256 scale from each overlapping car. tick
     * zeroes it before the contact pass and updateUnit adds it to the move.
     */
    private int[] pushX;
    private int[] pushY;
    /**
     * Sprite frame 0..36, chosen by nextCarSprite from the road under the car and set directly
     * during a wreck (2, 6, 10, 14). Frames 24 and 25 get special speed and dust handling in
     * updateUnit.
     */
    private int[] carSprite;
    /**
     * Crash state: -1 while driving, 0..19 during the wreck animation, then -32 counting back up
     * to -1. During that recovery render blinks the car and only the driving branch runs.
     */
    private int[] carStage;
    /**
     * Leg that last contained the car. It is the starting point of the next quad search and the
     * reference for counting laps.
     */
    private int[] carSegment;
    /**
     * Fixed-point speed. Each tick's move is the heading's sine and cosine times this value,
     * shifted right by 8.
     */
    private int[] carSpeed;
    private int[] carAccel;
    private int[] carMaxSpeed;
    /**
     * Base look-ahead distance for cpu steering, from skill: skills[h] * 4096 / 100 + 2048, for
     * example 4096 at skill 50.
     */
    private int[] carSteerBase;
    /**
     * Masked to 10 bits after every turn, so it stays in 0..1023.
     */
    private int[] carHeading;
    /**
     * Heading of the ghost while crashed. Contact crashes scatter it by up to 100 units either
     * way, separately from carHeading.
     */
    private int[] carHeadingTarget;
    private int[] carTurnRate;
    /**
     * sortOrder and sortKey are scratch arrays for render's depth sort by y.
     */
    private int[] sortOrder;
    private int[] sortKey;
    /**
     * Distance along the track from the start of leg 0 in pixels: earlier leg lengths plus the
     * offset into the current leg. Ranking, contact nudges and lapping all compare it within one
     * lap.
     */
    private int[] carProgress;
    /**
     * Starts at 1 and counts laps completed with every leg passed.
     */
    private int[] carLap;
    /**
     * 0 while racing. It becomes 1 when a car finishes and then grows each tick in updateUnit: for
     * 50 ticks the car keeps throttle but stops steering, after that it brakes.
     */
    public int[] carFinished;
    /**
     * Point on the centre line matching the car's position, from the quad mapping in updateUnit.
     * When a finished player's wreck ends, the camera recentres there; setupRound starts it at
     * node 0.
     */
    private int[] targetX;
    private int[] targetY;
    /**
     * Position across the road as 256 minus the fraction found in the quad mapping. On sprites 24
     * and 25 it sets the percentage of top speed the car is held to.
     */
    private int[] carSteer;
    /**
     * Flags handed to endRound. Contact sets them only for the first crash while none is flagged,
     * tile crashes set them directly, and lapping clears all of them but the lapped car's.
     */
    private boolean[] carCrashed;
    /**
     * Boost ticks left, counted down in tick. While positive, acceleration is four times normal,
     * the cap is 5/4 of top speed, and the player can't brake or be crashed by contact. When it
     * runs out, speed drops to half the top speed.
     */
    private int[] boostTimer;
    private boolean[] carActive;
    /**
     * Place from 0 (leading) to carCount - 1, recomputed each tick while the race runs.
     */
    private int[] carRank;
    private int[] carSkill;
    /**
     * Power-up ticks left, counted down only on ticks where the car accelerates. While positive,
     * frames 0 and 4 draw as frame 18. A leader on the last stretch is set to 100.
     */
    private int[] powerUpType;
    /**
     * Pose frame set to 7 or 3 at random during the countdown and cleared as soon as the car
     * accelerates. While nonzero it replaces frames 0 and 4 in render.
     */
    private int[] poseFrame;

    /**
     * Allocates fixed capacities once: 4 car slots, 128 leg slots, and rings of 200 sparks, 400
     * dust pixels, 100 puffs and 15 streaks. The track map, images, snow arrays and passedSegments
     * stay null until setupRound and loadSprites fill them.
     */
    public RaceScene(GameContext game) {
        this.game = game;
        snowEnabled = false;
        screenWidth = this.game.screenWidth;
        screenHeight = this.game.screenHeight;
        firstFrame = true;
        sparkMax = 200;
        sparkColor = new int[sparkMax];
        sparkX1 = new int[sparkMax];
        sparkY1 = new int[sparkMax];
        sparkX2 = new int[sparkMax];
        sparkY2 = new int[sparkMax];
        dustMax = 400;
        dustColor = new int[dustMax];
        dustX = new int[dustMax];
        dustY = new int[dustMax];
        dustVx = new int[dustMax];
        dustVy = new int[dustMax];
        dustLife = new int[dustMax];
        flashCount = 100;
        flashX = new int[flashCount];
        flashY = new int[flashCount];
        flashVx = new int[flashCount];
        flashVy = new int[flashCount];
        flashLife = new int[flashCount];
        flashKind = new int[flashCount];
        segmentType = new int[128];
        segmentLen = new int[128];
        nodeX = new int[128];
        nodeY = new int[128];
        segmentSide = new boolean[128];
        outerX = new int[128];
        outerY = new int[128];
        innerX = new int[128];
        innerY = new int[128];
        streakCount = 15;
        streakLane = new int[streakCount];
        streakPos = new int[streakCount];
        streakLen = new int[streakCount];
        driverSprites = new BitmapHolder[4];
        carX = new int[4];
        carY = new int[4];
        prevCarX = new int[4];
        prevCarY = new int[4];
        pushX = new int[4];
        pushY = new int[4];
        carSprite = new int[4];
        carStage = new int[4];
        carSegment = new int[4];
        carSpeed = new int[4];
        carAccel = new int[4];
        carMaxSpeed = new int[4];
        carSteerBase = new int[4];
        carHeading = new int[4];
        carHeadingTarget = new int[4];
        carTurnRate = new int[4];
        sortOrder = new int[4];
        sortKey = new int[4];
        carProgress = new int[4];
        carLap = new int[4];
        carFinished = new int[4];
        targetX = new int[4];
        targetY = new int[4];
        carSteer = new int[4];
        carCrashed = new boolean[4];
        boostTimer = new int[4];
        carActive = new boolean[4];
        carRank = new int[4];
        carSkill = new int[4];
        powerUpType = new int[4];
        poseFrame = new int[4];
    }

    /**
     * Picks the next sprite frame from the tile at the given cell and the current frame. The tile
     * range chooses a family (tiles 30 and up, 22..29, 14..21, 1..13, 0), and heading bands around
     * 256 or 768 pick the frame within it. Cpu cars are always treated as forcing a turn. The
     * stepping rules below move frames in steps of 4 instead of jumping: heading for 24 from frame
     * 0 gives 4, then 8 and so on up to 24.
     */
    private int nextCarSprite(int car, int tileX, int tileY, boolean forceTurn, boolean turningRight, int heading) {
        int tile = trackMap.getTileAt(tileX, tileY);
        int current = carSprite[car];
        if (car != playerCar) {
            forceTurn = true;
        }
        int next;
        if (tile >= 30) {
            if (current != 1 && current != 4 && current != 23 || forceTurn) {
                next = 25;
            } else if (heading < 236) {
                next = 5;
            } else if (heading > 276) {
                next = 30;
            } else {
                next = 1;
            }
        } else if (tile >= 22) {
            if (tile == 22) {
                if (heading < 236) {
                    next = 5;
                } else if (heading > 276) {
                    next = 30;
                } else {
                    next = 1;
                }
            } else {
                next = 1;
            }
        } else if (tile >= 14) {
            if (current != 0 && current != 3 && current != 17 || forceTurn) {
                next = 24;
            } else if (heading < 748) {
                next = 4;
            } else if (heading > 788) {
                next = 22;
            } else {
                next = 0;
            }
        } else if (tile >= 1) {
            if (tile == 5) {
                if (heading < 748) {
                    next = 4;
                } else if (heading > 788) {
                    next = 22;
                } else {
                    next = 0;
                }
            } else {
                next = 0;
            }
        } else {
            next = 0;
        }
        // When the target is in the 0 family and the current frame is 24 or higher with (current -
        // 1) & 3 == 0, the frame steps by 4 and wraps to 0 past 32 (25, 29, then 0). The 1 family
        // does the same for current & 3 == 0, wrapping to 1 past 36 (28, 32, 36, then 1).
        if (next != 0 && next != 4 && next != 22 || (current - 1 & 3) != 0 || current < 24) {
            if (next != 1 && next != 5 && next != 30 || (current & 3) != 0 || current < 24) {
                // Entering frame 24 from a frame that is a multiple of 4 advances by 4 per call,
                // and from 22 jumps to 8. Entering 25 works the same on frames one above a
                // multiple of 4, with 30 jumping to 13.
                if (next == 24 && current != 24 && ((current & 3) == 0 || current == 22)) {
                    if (current != 22) {
                        next = current + 4;
                    } else {
                        next = 8;
                    }
                } else if (next == 25 && current != 25 && ((current - 1 & 3) == 0 || current == 30)) {
                    if (current != 30) {
                        next = current + 4;
                    } else {
                        next = 13;
                    }
                }
            } else {
                next = current + 4;
                if (next > 36) {
                    next = 1;
                }
            }
        } else {
            next = current + 4;
            if (next > 32) {
                next = 0;
            }
        }
        return next;
    }

    /**
     * Draws the race HUD: rank and car count, the centred clock, and a blinking red flag while any
     * unfinished car is off its normal driving stage. Rank digits wait until 40 ticks after the
     * start, the clock until the start itself.
     */
    private void drawHud(Renderer renderer) {
        if (gameMode != 1 && raceTimer > 40 && gameMode != 8 && gameMode != 7 && gameMode != 9) {
            int x = screenWidth - 58;
            renderer.clipRect(x, 2, lapImage.getWidth(), lapImageStep);
            // The rank strip is shifted by carRank of the player, so rank 0 shows the top frame.
            renderer.drawBitmapAt(lapImage, x, 2 - carRank[playerCar] * lapImageStep, 0);
            x += lapImage.getWidth() + 2;
            int y = 2 + 2;
            renderer.clipRect(x, y, digitImage.getWidth(), digitImageStep);
            renderer.drawBitmapAt(digitImage, x, y - digitImageStep * 4, 0);
            x += digitImage.getWidth();
            renderer.clipRect(x, y, digitImage.getWidth(), digitImageStep);
            renderer.drawBitmapAt(digitImage, x, y - (activeCars - 1) * digitImageStep, 0);
        }
        if (raceTimer > 0) {
            int rightEdge = screenWidth - 67;
            int minuteTens = (minutes - minutes % 10) / 10;
            // Centres seven digit widths plus the 4-pixel gap under the separator. The clip is
            // eight digits wide so the fraction fits.
            int timeX = screenWidth - timeDigitImage.getWidth() * 7 - 4 >> 1;
            renderer.clipRect(timeX, 2, timeDigitImage.getWidth() * 8, timeDigitStep);
            // The clock shows total seconds, not minutes. For example 2:05 gives 125 seconds:
            // units 5, tens 2, hundreds 1. The hundreds digit is drawn only when nonzero.
            int totalSeconds = seconds + minutes * 60;
            int secondUnits = totalSeconds % 10;
            int secondTens = (totalSeconds - secondUnits) / 10;
            int hundreds = secondTens / 10;
            int tens = secondTens % 10;
            if (hundreds != 0) {
                renderer.drawBitmapAt(timeDigitImage, timeX, 2 - hundreds * timeDigitStep, 0);
            }
            int digitX = timeX + timeDigitImage.getWidth();
            renderer.drawBitmapAt(timeDigitImage, digitX, 2 - tens * timeDigitStep, 0);
            digitX += timeDigitImage.getWidth();
            renderer.drawBitmapAt(timeDigitImage, digitX, 2 - secondUnits * timeDigitStep, 0);
            digitX += timeDigitImage.getWidth();
            // separator glyph
            renderer.drawBitmapAt(timeDigitImage, digitX, 2 - timeDigitStep * 10, 0);
            digitX += 4;
            // frames runs 0..22 and is scaled by 5 toward hundredths of a second; the units digit
            // is the last digit of that product.
            int fractionUnits = frames * 5 % 10;
            int fractionTens = (frames * 5 - fractionUnits) / 12;
            renderer.drawBitmapAt(timeDigitImage, digitX, 2 - fractionTens * timeDigitStep, 0);
            digitX += timeDigitImage.getWidth();
            renderer.drawBitmapAt(timeDigitImage, digitX, 2 - fractionUnits * timeDigitStep, 0);
        }
        if (redFlagImage != null) {
            // One flag is enough, so the loop returns at the first car found. The frame flips
            // every 8 ticks through bit 3 of raceTimer.
            for (int i = 0; i < carCount; i++) {
                if (carStage[i] != -1 && carFinished[i] == 0) {
                    renderer.clipRect(screenWidth - 5 - redFlagImage.getWidth(), 40, redFlagImage.getWidth(), redFlagImage.getHeight() >> 1);
                    int flagX = screenWidth - 5 - redFlagImage.getWidth();
                    int flagY = 40 - (redFlagImage.getHeight() >> 1) * (raceTimer >> 3 & 1);
                    renderer.drawBitmapAt(redFlagImage, flagX, flagY, 0);
                    return;
                }
            }
        }
    }

    /**
     * Draws snow as short lines. Each flake's offset from the screen centre is rotated by
     * snowAngle, the line follows the rotated direction with length speed >> 9, and the camera's
     * horizontal scroll, wrapped into 0..width, shifts the field so the snow tracks the view.
     */
    private void drawSnow(Renderer renderer, int camX, int camY) {
        int angle = snowAngle;
        int sin = GameContext.sinDegrees(angle);
        int cos = GameContext.sinDegrees(angle - 90);
        int width = game.screenWidth;
        int halfWidth = width >> 1;
        int halfHeight = game.screenHeight >> 1;
        int offset = camX % width;
        if (offset < 0) {
            offset += width;
        }
        renderer.setColor(0xdfefef);
        renderer.clipRect(0, 0, width, game.screenHeight);
        for (int i = 0; i < snowCount; i++) {
            int lineX = snowSpeed[i] * sin >> 9;
            int lineY = snowSpeed[i] * cos >> 9;
            int relX = snowY[i] - halfWidth;
            int relY = snowX[i] - halfHeight;
            int y = (relX * cos + relY * sin >> 8) + halfHeight;
            int x = ((sin * relX - cos * relY >> 8) + halfWidth - offset) % width;
            renderer.drawLine(x, y, lineX + x, lineY + y);
        }
    }

    /**
     * Cross-product test on triangle a, b, c. The comparison is strict, so collinear points read
     * as false.
     */
    public static boolean isCounterClockwise(int ax, int ay, int bx, int by, int cx, int cy) {
        return (by - ay) * (cx - bx) < (bx - ax) * (cy - by);
    }

    /**
     * Two segments cross when each one's endpoints fall on opposite sides of the other's line.
     * setupRound uses it to decide the orientation of each leg's quad.
     */
    public static boolean segmentsCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        return isCounterClockwise(ax, ay, bx, by, cx, cy) != isCounterClockwise(ax, ay, bx, by, dx, dy)
                && isCounterClockwise(cx, cy, dx, dy, ax, ay) != isCounterClockwise(cx, cy, dx, dy, bx, by);
    }

    /**
     * Advances one car by one tick and returns false only while it is in its wreck animation;
     * inactive cars return true untouched. The wreck branch drifts car and ghost apart; the
     * driving branch reads player keys or cpu steering, applies throttle, boost and caps, moves in
     * tile-safe chunks with tile effects, then finds the leg quad holding the car to update
     * progress, laps and the centre-line target.
     */
    private boolean updateUnit(int car) {
        boolean alive;
        if (!carActive[car]) {
            alive = true;
        } else if (carStage[car] > -1) {
            // crashed: the car and its ghost drift apart while the wreck animation plays
            if (carStage[car] < 20) {
                // For example heading 768 gives 768 * 360 >> 10 = 270 degrees.
                int angle = carHeading[car] * 360 >> 10;
                int sin = GameContext.sinDegrees(angle);
                int cos = GameContext.sinDegrees(angle - 90);
                int speed = carSpeed[car];
                int moveX = (sin * speed >> 8) + pushX[car];
                int moveY = (cos * speed >> 8) + pushY[car];
                int tile = trackMap.getTileAt(carX[car] >> 11, carY[car] >> 11);
                // On tiles 46..53 the wreck bounces. The tile offset from 46 picks a 45-degree
                // sector, converted to 128 heading units, plus 462 minus a random amount. For tile
                // 48 with a roll of 0 that is 256 + 462 = 718, masked to 10 bits.
                if (tile >= 46 && tile < 54) {
                    int heading = (tile - 46) * 45 * 1024 / 360 + (462 - game.randomInt(80));
                    carHeading[car] = heading & 0x3ff;
                }
                carX[car] += moveX;
                carY[car] += moveY;
                int ghostAngle = carHeadingTarget[car] * 360 >> 10;
                int ghostSin = GameContext.sinDegrees(ghostAngle);
                int ghostCos = GameContext.sinDegrees(ghostAngle - 90);
                int ghostX = (ghostSin * speed >> 8) + pushX[car];
                int ghostY = (ghostCos * speed >> 8) + pushY[car];
                int ghostTile = trackMap.getTileAt(prevCarX[car] >> 11, prevCarY[car] >> 11);
                if (ghostTile >= 46 && ghostTile < 54) {
                    int heading = (ghostTile - 46) * 45 * 1024 / 360 + (507 - game.randomInt(20));
                    carHeadingTarget[car] = heading & 0x3ff;
                }
                prevCarX[car] += ghostX;
                prevCarY[car] += ghostY;
                // Speed decays by 1/32 each tick. Once it is below 32 the shift gives 0 and speed
                // is set to 0, so the decay can't stall just above zero.
                if (carSpeed[car] > 0) {
                    int drag = carSpeed[car] >> 5;
                    carSpeed[car] -= drag;
                    if (drag == 0) {
                        carSpeed[car] = 0;
                    }
                }
            }
            // The wreck advances every second tick: stages 0..3 show frames 2, 6, 10 and 14, later
            // stages hold 14. At stage 20 an unfinished car ends the race as a loss whichever slot
            // it is. Recovery then starts at -32, and the camera recentres on the target only if
            // the race is still running.
            if ((raceTimer & 1) == 0) {
                if (carStage[car] >= 4) {
                    carSprite[car] = 14;
                } else {
                    carSprite[car] = carStage[car] * 4 + 2;
                }
                carStage[car]++;
                if (carStage[car] >= 20) {
                    if (carFinished[car] == 0) {
                        raceOver = true;
                        playerWon = false;
                    }
                    carStage[car] = -32;
                    carSprite[car] = 14;
                    if (car == playerCar && !raceOver) {
                        trackMap.setScroll(targetX[car] - (screenWidth >> 1), targetY[car] - (screenHeight >> 1));
                    }
                }
            }
            // Smoke keeps coming from a random point within 4096 units (16 pixels) of the wreck on
            // every tick of the animation.
            spawnTrails(carX[car] + game.randomInt(8192) - 4096, carY[car] + game.randomInt(8192) - 4096, game.randomInt(8192) - 4096, game.randomInt(8192) - 4096, false);
            alive = false;
        } else {
            // Recovery counts carStage up toward -1, one step per tick.
            if (carStage[car] < -1) {
                carStage[car]++;
            }
            int startHeading = carHeading[car];
            int wrongWay = 0;
            int turnStep = 0;
            int accelerate = 1;
            int startSpeed = carSpeed[car];
            boolean brake;
            boolean right;
            boolean left;
            // Player throttle is automatic once raceTimer reaches 0. keyDown21 or keyDown11 steers
            // left, keyDown22 or keyDown13 right, keyDown23 or keyDown12 brakes. During a boost
            // the brake key is cleared and marked consumed, so it isn't acted on later.
            if (car == playerCar) {
                if (raceTimer < 0) {
                    accelerate = 0;
                }
                left = game.keyDown21;
                right = game.keyDown22;
                if (!left && game.keyDown11) {
                    left = true;
                }
                if (!right && game.keyDown13) {
                    right = true;
                }
                if (boostTimer[car] <= 0) {
                    brake = game.keyDown23;
                    if (!brake && game.keyDown12) {
                        brake = true;
                    }
                } else {
                    game.fireConsumed = true;
                    game.keyDown23 = false;
                    brake = false;
                }
            } else {
                // steer the cpu car towards the heading of the tile it is looking at
                int aiHeading = carHeading[car];
                int playerLap = carLap[playerCar];
                int playerProgress = carProgress[playerCar];
                int ownLap = carLap[car];
                int ownProgress = carProgress[car];
                int aimAngle = aiHeading * 360 >> 10;
                // The aim swings 20 degrees one way while the player is not ahead and the other
                // way when the player is ahead by lap or progress. Skill adds up to 20 more
                // degrees and up to 20 pixels of extra look-ahead; for skill 50 that is 10 degrees
                // and 10 << 8 added to carSteerBase.
                if (playerLap <= ownLap && (playerLap != ownLap || playerProgress <= ownProgress)) {
                    aimAngle -= 20;
                } else {
                    aimAngle += 20;
                }
                int probeAngle = aimAngle + carSkill[car] * 20 / 100;
                int sin = GameContext.sinDegrees(probeAngle);
                int cos = GameContext.sinDegrees(probeAngle - 90);
                int probeDistance = carSteerBase[car] + (carSkill[car] * 20 / 100 << 8);
                int probeTile = trackMap.getTileAt((sin * probeDistance >> 8) + carX[car] >> 11, (cos * probeDistance >> 8) + carY[car] >> 11);
                int currentHeading = carHeading[car];
                int desiredHeading;
                // Each road tile column maps to one of eight headings 128 apart: tiles 1, 14, 22,
                // 30, 38, 46 and 54 give 256, the next tile of each run gives 384, and so on,
                // wrapping to 0 and 128. The start tile 13 follows startDirection. Any other tile
                // keeps the current heading, so the car goes straight.
                switch (probeTile) {
                    case 1:
                    case 14:
                    case 22:
                    case 30:
                    case 38:
                    case 46:
                    case 54:
                        desiredHeading = 256;
                        break;
                    case 2:
                    case 15:
                    case 23:
                    case 31:
                    case 39:
                    case 47:
                    case 55:
                        desiredHeading = 384;
                        break;
                    case 3:
                    case 16:
                    case 24:
                    case 32:
                    case 40:
                    case 48:
                    case 56:
                        desiredHeading = 512;
                        break;
                    case 4:
                    case 17:
                    case 25:
                    case 33:
                    case 41:
                    case 49:
                    case 57:
                        desiredHeading = 640;
                        break;
                    case 5:
                    case 18:
                    case 26:
                    case 34:
                    case 42:
                    case 50:
                    case 58:
                        desiredHeading = 768;
                        break;
                    case 6:
                    case 19:
                    case 27:
                    case 35:
                    case 43:
                    case 51:
                    case 59:
                        desiredHeading = 896;
                        break;
                    case 7:
                    case 20:
                    case 28:
                    case 36:
                    case 44:
                    case 52:
                    case 60:
                        desiredHeading = 0;
                        break;
                    case 8:
                    case 21:
                    case 29:
                    case 37:
                    case 45:
                    case 53:
                    case 61:
                        desiredHeading = 128;
                        break;
                    case 13:
                        desiredHeading = startDirection == 0 ? 768 : startDirection == 1 ? 256 : startDirection == 2 ? 0 : 512;
                        break;
                    default:
                        desiredHeading = currentHeading;
                        break;
                }
                left = false;
                // Headings closer than 16 units count as on course. When the gap is 512 or more
                // the shorter turn wraps through 0, so the direction flips: current 1000 and
                // desired 40 give a gap of 960 and a right turn, passing 1023 to 40.
                int headingDiff = currentHeading - desiredHeading;
                int absDiff;
                if (headingDiff < 0) {
                    absDiff = -headingDiff;
                } else {
                    absDiff = headingDiff;
                }
                if (absDiff > 15) {
                    if (absDiff < 512) {
                        if (headingDiff > 0) {
                            left = true;
                            right = false;
                        } else {
                            right = true;
                        }
                    } else if (headingDiff < 0) {
                        left = true;
                        right = false;
                    } else {
                        right = true;
                    }
                    // Throttle follows the gap: under 128 accelerate, 128..256 coast, over 256
                    // brake. Below speed 256 the car accelerates anyway, so it can't stall while
                    // turning.
                    if (absDiff < 128) {
                        accelerate = 1;
                        brake = false;
                    } else if (absDiff < 192) {
                        brake = false;
                        accelerate = 0;
                    } else if (absDiff > 256) {
                        brake = true;
                        accelerate = 0;
                    } else {
                        brake = false;
                        accelerate = 0;
                    }
                    if (carSpeed[car] < 256) {
                        accelerate = 1;
                    }
                } else {
                    accelerate = 1;
                    brake = false;
                    left = false;
                    right = false;
                }
            }
            // Steering at more than 80 percent of top speed replaces throttle with braking, for
            // the player and cpu alike.
            if ((left || right) && carSpeed[car] > carMaxSpeed[car] * 80 / 100) {
                accelerate = 0;
                brake = true;
            }
            if (carFinished[car] > 0) {
                carFinished[car]++;
                if (carFinished[car] > 50) {
                    accelerate = 0;
                    right = false;
                    left = false;
                    brake = true;
                } else {
                    right = false;
                    left = false;
                }
            }
            // The turn step scales with speed over top speed, with a floor of half the turn rate
            // (at least 1). For example turn rate 9 at half speed gives 4, and the floor is also
            // 4.
            if ((left || right) && carSpeed[car] > 0) {
                turnStep = carTurnRate[car] * carSpeed[car] / carMaxSpeed[car];
                int minTurn = carTurnRate[car] / 2;
                if (minTurn < 1) {
                    minTurn = 1;
                }
                if (turnStep < minTurn) {
                    turnStep = minTurn;
                }
                if (left) {
                    carHeading[car] -= turnStep;
                }
                if (right) {
                    carHeading[car] += turnStep;
                }
                carHeading[car] &= 0x3ff;
            }
            if (accelerate == 1 && powerUpType[car] > 0) {
                powerUpType[car]--;
            }
            // During a boost a cpu car that isn't accelerating only brakes; the player and
            // accelerating cars gain four times their acceleration. Speed is then capped at 5/4 of
            // top speed instead of the normal cap.
            if (boostTimer[car] > 0) {
                if (accelerate != 1 && car != playerCar) {
                    if (brake) {
                        carSpeed[car] -= carAccel[car] << 1;
                    }
                } else {
                    carSpeed[car] += carAccel[car] << 2;
                }
                if (carSpeed[car] > carMaxSpeed[car] * 5 / 4) {
                    carSpeed[car] = carMaxSpeed[car] * 5 / 4;
                }
            } else {
                if (carSprite[car] != 24 && carSprite[car] != 25) {
                    if (accelerate == 1) {
                        carSpeed[car] += carAccel[car];
                    } else if (brake) {
                        carSpeed[car] -= carAccel[car] << 1;
                    }
                } else {
                    // On sprites 24 and 25 speed is held near a share of top speed set by
                    // carSteer: 50 plus carSteer * 60 / 256 percent, at most 90. carSteer 128
                    // gives 80 percent; faster cars lose one acceleration step per tick, slower
                    // ones are set to it.
                    int slopePercent = carSteer[car] * 60 / 256 + 50;
                    if (slopePercent > 90) {
                        slopePercent = 90;
                    }
                    if (carSpeed[car] > carMaxSpeed[car] * slopePercent / 100) {
                        carSpeed[car] -= carAccel[car];
                    } else {
                        carSpeed[car] = slopePercent * carMaxSpeed[car] / 100;
                    }
                }
                int speedCap = carMaxSpeed[car];
                // Cpu cars are held to 6/8 of top speed for their first 200 ticks, which spreads
                // the field at the start.
                if (car != playerCar && raceTimer < 200) {
                    speedCap = speedCap * 6 >> 3;
                }
                if (carSpeed[car] > speedCap) {
                    carSpeed[car] = speedCap;
                }
            }
            if (carSpeed[car] < 0) {
                carSpeed[car] = 0;
            }
            // Movement uses the speed from before this tick's throttle change. A car standing at
            // the start of the tick only moves if a contact push points in a positive direction.
            if (startSpeed > 0 || pushX[car] > 0 || pushY[car] > 0) {
                int moveHeading = carHeading[car];
                int moveAngle = moveHeading * 360 >> 10;
                int sin = GameContext.sinDegrees(moveAngle);
                int cos = GameContext.sinDegrees(moveAngle - 90);
                int posX = carX[car];
                int posY = carY[car];
                int trailX = sin * startSpeed >> 8;
                int trailY = cos * startSpeed >> 8;
                // Sprites 24 and 25 throw dust sideways at a fixed 12288 instead of behind the
                // car.
                if (carSprite[car] == 24) {
                    trailY = 0;
                    trailX = 12288;
                } else if (carSprite[car] == 25) {
                    trailY = 0;
                    trailX = -12288;
                }
                // Four dust bursts behind the car, two at the trail speed and two faster. Smoke
                // puffs are small when the frame is 8 or above and not in the 2 family after the
                // first 120 ticks; otherwise they are full.
                int emitX = spriteOffsets[carSprite[car]] * 400 + posX;
                posY += 10;
                spawnDust(emitX, posY, -trailX, -trailY);
                spawnDust(emitX, posY, -trailX, -trailY);
                spawnDust(emitX, posY, -trailX * 2, -trailY * 2);
                spawnDust(emitX, posY, -trailX * 3, -trailY * 3);
                if ((carSprite[car] & 3) != 2 && carSprite[car] >= 8 || raceTimer < 120) {
                    spawnTrails(emitX, posY, -trailX, -trailY, false);
                } else {
                    spawnTrails(emitX, posY, -trailX, -trailY, true);
                }
                int moveX = (sin * startSpeed >> 8) + pushX[car];
                int moveY = (cos * startSpeed >> 8) + pushY[car];
                // driving against the direction of the road
                switch (trackMap.getTileAt(emitX >> 11, posY >> 11)) {
                    case 1:
                    case 14:
                    case 22:
                    case 30:
                    case 54:
                        if (moveHeading > 512) {
                            wrongWay = 1;
                        }
                        break;
                    case 2:
                    case 15:
                    case 23:
                    case 31:
                    case 55:
                        if (moveHeading < 128 || moveHeading > 640) {
                            wrongWay = 1;
                        }
                        break;
                    case 3:
                    case 16:
                    case 24:
                    case 32:
                    case 56:
                        if (moveHeading < 256 || moveHeading > 768) {
                            wrongWay = 1;
                        }
                        break;
                    case 4:
                    case 17:
                    case 25:
                    case 33:
                    case 57:
                        if (moveHeading < 384 || moveHeading > 896) {
                            wrongWay = 1;
                        }
                        break;
                    case 5:
                    case 18:
                    case 26:
                    case 34:
                    case 58:
                        if (moveHeading < 512) {
                            wrongWay = 1;
                        }
                        break;
                    case 6:
                    case 19:
                    case 27:
                    case 35:
                    case 59:
                        if (moveHeading < 640 && moveHeading > 128) {
                            wrongWay = 1;
                        }
                        break;
                    case 7:
                    case 20:
                    case 28:
                    case 36:
                    case 60:
                        if (moveHeading < 768 && moveHeading > 256) {
                            wrongWay = 1;
                        }
                        break;
                    case 8:
                    case 21:
                    case 29:
                    case 37:
                    case 61:
                        if (moveHeading < 896 && moveHeading > 384) {
                            wrongWay = 1;
                        }
                        break;
                    case 13: {
                        int wrongWayDir0 = startDirection == 0 && moveHeading < 512 ? 1 : 0;
                        int wrongWayDir1 = startDirection == 1 && moveHeading > 512 ? 1 : wrongWayDir0;
                        int wrongWayDir2 = startDirection == 2 && moveHeading > 256 && moveHeading < 768 ? 1 : wrongWayDir1;
                        wrongWay = startDirection == 3 && (moveHeading < 256 || moveHeading > 768) ? 1 : wrongWayDir2;
                        break;
                    }
                    default:
                        break;
                }
                // The length is taken at 1/16 scale so the squared sum stays within int, then
                // scaled back. For example a move of 3000, 4000 gives steps 187, 250, square root
                // 312, and 4992. A zero move skips the loop and avoids dividing by zero.
                int stepX = moveX >> 4;
                int stepY = moveY >> 4;
                int lengthSq = stepX * stepX + stepY * stepY;
                int distance = GameContext.isqrt(lengthSq) << 4;
                int remaining = distance;
                // move in chunks of at most 1792 so no tile is skipped
                while (remaining > 0) {
                    int chunk;
                    // A map cell is 2048 units, so chunks of at most 1792 can't step over a cell.
                    // Each chunk checks the tile it starts on.
                    if (remaining > 1792) {
                        chunk = 1792;
                    } else {
                        chunk = remaining;
                    }
                    int chunkX = moveX * chunk / distance;
                    int chunkY = chunk * moveY / distance;
                    remaining -= 1792;
                    int curX = carX[car];
                    int curY = carY[car];
                    int tile = trackMap.getTileAt(curX >> 11, curY >> 11);
                    // Tiles 38..45 only allow headings at or past their sector's start plus 5. A
                    // car turned below that is clamped to it. If the player was more than 100
                    // units short, the race ends as a loss with finishFlag set.
                    if (tile >= 38 && tile < 46) {
                        int headingDegrees = carHeading[car] * 360 / 1024;
                        int minHeading = (tile - 38) * 45 * 1024 / 360 + 5;
                        if (carFinished[car] == 0 && carHeading[car] < minHeading) {
                            if (car == playerCar && minHeading - carHeading[car] > 100) {
                                raceOver = true;
                                playerWon = false;
                                finishFlag = true;
                            }
                            carHeading[car] = minHeading;
                        }
                    } else if (tile >= 46 && tile < 54) {
                        if (tile >= 46 && tile <= 53) {
                            if (carFinished[car] == 0 && !raceOver) {
                                carStage[car] = 0;
                                carCrashed[car] = true;
                            }
                            carSpeed[car] = carSpeed[car] >> 1;
                            for (int k = 0; k < 2; k++) {
                                spawnTrails(carX[car] + game.randomInt(8192) - 4096, carY[car] + game.randomInt(8192) - 4096, game.randomInt(8192) - 4096,
                                        game.randomInt(8192) - 4096, false);
                            }
                        }
                        int minSpeed = carMaxSpeed[car] / 2;
                        if (minSpeed < 1) {
                            minSpeed = 1;
                        }
                        if (carSpeed[car] > minSpeed) {
                            int slowDown = carMaxSpeed[car] >> 4;
                            if (slowDown < 1) {
                                slowDown = 1;
                            }
                            carSpeed[car] -= slowDown;
                        }
                    }
                    // Sparks need both speed above half of top speed and a turn step above a
                    // quarter of the turn rate. They are drawn in pixels along this chunk's move.
                    if (carSpeed[car] > carMaxSpeed[car] >> 1 && turnStep > carTurnRate[car] >> 2) {
                        short offset = spriteOffsets[carSprite[car]];
                        spawnSparks((curX >> 8) + offset, curY >> 8, offset + (curX + chunkX >> 8), curY + chunkY >> 8);
                    }
                    int checkTile = tile >= 54 && tile <= 61 ? trackMap.getTileAt(curX >> 11, (curY >> 11) + 1) : tile;
                    if (trackMap.getTileAt(curX + chunkX >> 11, curY + chunkY >> 11) >= 54 && checkTile <= 61) {
                        trackMap.getTileAt(curX + chunkX >> 11, (curY + chunkY >> 11) + 1);
                    }
                    // After the loop emitX and posY hold the car's final position for the quad
                    // search. If the loop didn't run they still hold the dust emitter point.
                    emitX = curX + chunkX;
                    posY = curY + chunkY;
                    carX[car] = emitX;
                    carY[car] = posY;
                }
                int centerX = emitX >> 8;
                int centerY = posY >> 8;
                int startSegment = carSegment[car];
                if (wrongWay == 1) {
                    startSegment--;
                }
                // A wrong-way step back from leg 0 gives -1 and is clamped to leg 0.
                int seg = startSegment < 0 ? 0 : startSegment;
                // find the leg whose quad contains the car
                for (int n = 0; n < segmentCount; n++) {
                    int innerAX;
                    int innerBY;
                    int innerBX;
                    int innerAY;
                    if (!segmentSide[seg]) {
                        innerAX = innerX[seg + 1];
                        innerAY = innerY[seg + 1];
                        innerBX = innerX[seg];
                        innerBY = innerY[seg];
                    } else {
                        innerAX = innerX[seg];
                        innerAY = innerY[seg];
                        innerBX = innerX[seg + 1];
                        innerBY = innerY[seg + 1];
                    }
                    int outerAX = outerX[seg];
                    int outerAY = outerY[seg];
                    int outerBX = outerX[seg + 1];
                    int outerBY = outerY[seg + 1];
                    int edge1 = (innerBX - innerAX) * (centerY - innerAY) - (innerBY - innerAY) * (centerX - innerAX);
                    int edge2 = (centerY - innerBY) * (outerAX - innerBX) - (centerX - innerBX) * (outerAY - innerBY);
                    if (edge2 >= 0 && edge1 > 0 || edge2 < 0 && edge1 < 0) {
                        int edge3 = (outerBX - outerAX) * (centerY - outerAY) - (outerBY - outerAY) * (centerX - outerAX);
                        if (edge3 >= 0 && edge1 > 0 || edge3 < 0 && edge1 < 0) {
                            int edge4 = (innerAX - outerBX) * (centerY - outerBY) - (innerAY - outerBY) * (centerX - outerBX);
                            if (edge4 >= 0 && edge1 > 0 || edge4 < 0 && edge1 < 0) {
                                int nextInX = innerX[seg + 1];
                                int nextInY = innerY[seg + 1];
                                int curInX = innerX[seg];
                                int curInY = innerY[seg];
                                // Progress starts as the summed length of all earlier legs; the
                                // branch for the leg's direction adds the distance into it.
                                int progress = 0;
                                for (int k = 0; k < seg; k++) {
                                    progress += segmentLen[k];
                                }
                                int type = segmentType[seg];
                                // Legs 54 and 58 are measured across by y and 56 and 60 by x. The
                                // diagonal kinds work in rotated coordinates. In each case
                                // fraction locates the car between the inner point and the outer
                                // edge in 1/256, across locates it between the quad's side edges,
                                // and that share of the node-to-node span gives the target and the
                                // progress.
                                if (type != 58 && type != 54) {
                                    if (type != 60 && type != 56) {
                                        if (type != 57 && type != 61) {
                                            if (type == 59 || type == 55) {
                                                // diagonal leg: work in coordinates rotated by 45 degrees (181/256 ~ 1/sqrt 2)
                                                int curU = (curInX - nextInX) * 181 >> 8;
                                                int curV = (curInY - nextInY) * 181 >> 8;
                                                int innerU = curU + curV;
                                                int innerV = -curU + curV;
                                                int outerU = (outerAX - nextInX) * 181 >> 8;
                                                int outerV = (outerAY - nextInY) * 181 >> 8;
                                                int outerStart = outerU + outerV;
                                                int outerEnd = ((outerBX - nextInX) * 181 >> 8) + ((outerBY - nextInY) * 181 >> 8);
                                                int posU = (centerX - nextInX) * 181 >> 8;
                                                int posV = (centerY - nextInY) * 181 >> 8;
                                                int posSum = posU + posV;
                                                int fraction = (posV + -posU << 8) / (-outerU + outerV);
                                                if (fraction == 55) {
                                                    carSteer[car] = fraction;
                                                } else {
                                                    carSteer[car] = 256 - fraction;
                                                }
                                                int edgeStart = (fraction * (outerStart - innerU) >> 8) + innerU;
                                                int edgeSpan = (outerEnd * fraction >> 8) - edgeStart;
                                                int across = edgeSpan != 0 ? (posSum - edgeStart << 8) / edgeSpan : edgeSpan;
                                                int nodeDX = nodeX[seg] - nextInX;
                                                int nodeDY = nodeY[seg] - nextInY;
                                                int nodeU = nodeDX * 181 >> 8;
                                                int nodeV = nodeDY * 181 >> 8;
                                                int nodeSum = nodeU + nodeV;
                                                int along = across * (((nodeX[seg + 1] - nextInX) * 181 >> 8)
                                                        + ((nodeY[seg + 1] - nextInY) * 181 >> 8) - nodeSum) >> 8;
                                                int rotA = (along + nodeSum) * 181 >> 8;
                                                int rotB = (-nodeU + nodeV) * 181 >> 8;
                                                targetX[car] = nextInX + (rotA - rotB);
                                                targetY[car] = rotB + rotA + nextInY;
                                                progress = along > 0 ? along + progress : progress - along;
                                            }
                                        } else {
                                            // Same mapping as the other diagonal branch with the
                                            // rotation turned the other way: u - v measures along
                                            // and u + v across.
                                            int curU = (curInX - nextInX) * 181 >> 8;
                                            int curV = (curInY - nextInY) * 181 >> 8;
                                            int innerU = curU - curV;
                                            int innerV = curU + curV;
                                            int outerU = (outerAX - nextInX) * 181 >> 8;
                                            int outerV = (outerAY - nextInY) * 181 >> 8;
                                            int outerStart = outerU - outerV;
                                            int outerEnd = ((outerBX - nextInX) * 181 >> 8) - ((outerBY - nextInY) * 181 >> 8);
                                            int posU = (centerX - nextInX) * 181 >> 8;
                                            int posV = (centerY - nextInY) * 181 >> 8;
                                            int posDiff = posU - posV;
                                            int fraction = (posV + posU << 8) / (outerU + outerV);
                                            if (fraction == 61) {
                                                carSteer[car] = fraction;
                                            } else {
                                                carSteer[car] = 256 - fraction;
                                            }
                                            int edgeStart = (fraction * (outerStart - innerU) >> 8) + innerU;
                                            int edgeSpan = (outerEnd * fraction >> 8) - edgeStart;
                                            int across = edgeSpan != 0 ? (posDiff - edgeStart << 8) / edgeSpan : edgeSpan;
                                            int nodeDX = nodeX[seg] - nextInX;
                                            int nodeDY = nodeY[seg] - nextInY;
                                            int nodeU = nodeDX * 181 >> 8;
                                            int nodeV = nodeDY * 181 >> 8;
                                            int nodeDiff = nodeU - nodeV;
                                            int along = across * (((nodeX[seg + 1] - nextInX) * 181 >> 8)
                                                    - ((nodeY[seg + 1] - nextInY) * 181 >> 8) - nodeDiff) >> 8;
                                            int rotA = (along + nodeDiff) * 181 >> 8;
                                            int rotB = (nodeU + nodeV) * 181 >> 8;
                                            targetX[car] = nextInX + (rotA + rotB);
                                            targetY[car] = rotB + -rotA + nextInY;
                                            progress = along > 0 ? along + progress : progress - along;
                                        }
                                    } else {
                                        // Here the fraction comes from x; across is found between
                                        // the y values of the quad edges at that fraction. The
                                        // target keeps the node's x and interpolates y between the
                                        // two nodes.
                                        int fraction = (centerX - nextInX << 8) / (outerBX - nextInX);
                                        if (fraction == 60) {
                                            carSteer[car] = fraction;
                                        } else {
                                            carSteer[car] = 256 - fraction;
                                        }
                                        int edgeStart = (fraction * (outerAY - curInY) >> 8) + curInY;
                                        int edgeSpan = ((outerBY - nextInY) * fraction >> 8) + nextInY - edgeStart;
                                        int across = edgeSpan != 0 ? (centerY - edgeStart << 8) / edgeSpan : edgeSpan;
                                        int nodeStartY = nodeY[seg];
                                        int crossY = (across * (nodeY[seg + 1] - nodeY[seg]) >> 8) + nodeStartY;
                                        targetX[car] = nodeX[seg];
                                        targetY[car] = crossY;
                                        int offset = crossY - nodeY[seg];
                                        progress = offset > 0 ? offset + progress : progress - offset;
                                    }
                                } else {
                                    // Here the fraction comes from y; across is found between the
                                    // x values of the quad edges at that fraction. The target
                                    // keeps the node's y and interpolates x. A zero edge span
                                    // gives across 0, which puts the target at node seg.
                                    int fraction = (centerY - nextInY << 8) / (outerBY - nextInY);
                                    if (fraction == 54) {
                                        carSteer[car] = fraction;
                                    } else {
                                        carSteer[car] = 256 - fraction;
                                    }
                                    int edgeStart = (fraction * (outerAX - curInX) >> 8) + curInX;
                                    int edgeSpan = nextInX + ((outerBX - nextInX) * fraction >> 8) - edgeStart;
                                    int across = edgeSpan != 0 ? (centerX - edgeStart << 8) / edgeSpan : edgeSpan;
                                    int nodeStartX = nodeX[seg];
                                    int crossX = (across * (nodeX[seg + 1] - nodeX[seg]) >> 8) + nodeStartX;
                                    targetX[car] = crossX;
                                    targetY[car] = nodeY[seg];
                                    int offset = nodeX[seg] - crossX;
                                    progress = offset > 0 ? offset + progress : progress - offset;
                                }
                                carProgress[car] = progress;
                                // A change of leg marks both the leg left and the leg entered. The
                                // lap check below needs every leg of the row marked.
                                if (carSegment[car] != seg) {
                                    passedSegments[car][seg] = true;
                                    passedSegments[car][carSegment[car]] = true;
                                    // Leaving the last leg for leg 0 is the only lap crossing. The
                                    // row is cleared whether or not the lap counted, so a skipped
                                    // leg costs the whole lap; with 5 legs, all of legs 0..4 must
                                    // be marked.
                                    if (seg == 0 && carSegment[car] == segmentCount - 1) {
                                        // a lap only counts when every leg was passed
                                        int allPassed = 1;
                                        for (int k = 0; k < segmentCount; k++) {
                                            if (!passedSegments[car][k]) {
                                                allPassed = 0;
                                            }
                                            passedSegments[car][k] = false;
                                        }
                                        if (allPassed == 1) {
                                            carLap[car]++;
                                            // When the player completes a lap, the lap number
                                            // flashes for 40 ticks, the lap time is compared with
                                            // the best and the lap clock restarts. Passing
                                            // lapLimit finishes the player, clamps the lap and
                                            // ends the race as a win.
                                            if (car == playerCar) {
                                                lapFlashTimer = 40;
                                                int newBest = 0;
                                                if (bestLapFrames != -1) {
                                                    if (bestLapFrames >= lapClockMinutes) {
                                                        if (bestLapMinutes == lapClockMinutes) {
                                                            if (bestLapSeconds >= lapClockSeconds) {
                                                                if (bestLapSeconds == lapClockSeconds) {
                                                                    if (bestLapFrames > lapClockFrames) {
                                                                        newBest = 1;
                                                                    }
                                                                } else {
                                                                    newBest = 1;
                                                                }
                                                            }
                                                        } else {
                                                            newBest = 1;
                                                        }
                                                    }
                                                } else {
                                                    newBest = 1;
                                                }
                                                if (newBest == 1) {
                                                    bestLapFrames = lapClockFrames;
                                                    bestLapSeconds = lapClockSeconds;
                                                    bestLapMinutes = lapClockMinutes;
                                                }
                                                lapClockFrames = 0;
                                                lapClockSeconds = 0;
                                                lapClockMinutes = 0;
                                                if (carLap[car] > lapLimit) {
                                                    carLap[car] = lapLimit;
                                                    carFinished[car] = 1;
                                                    raceOver = true;
                                                    playerWon = true;
                                                }
                                            } else if (carLap[car] > lapLimit) {
                                                carFinished[car] = 1;
                                            }
                                        }
                                    }
                                }
                                // The break ends the search at the first leg whose quad holds the
                                // car.
                                carSegment[car] = seg;
                                break;
                            }
                        }
                    }
                    seg++;
                    if (seg >= segmentCount) {
                        seg = 0;
                    }
                }
            }
            int directionFrame = carHeading[car] + 32 >> 6;
            if (directionFrame < 0) {
                directionFrame = 0;
            }
            if (directionFrame > 15) {
                directionFrame = 15;
            }
            if (directionFrame < 9) {
                if (directionFrame == 4 && -1 != -1) {
                    directionFrame = -1;
                } else {
                    if (left) {
                        directionFrame += 18;
                    }
                    if (right) {
                        directionFrame += 9;
                    }
                }
            } else {
                int mirroredFrame;
                if (directionFrame == 12 && -1 != -1) {
                    mirroredFrame = -1;
                } else {
                    mirroredFrame = 16 - directionFrame;
                    if (left) {
                        mirroredFrame += 9;
                    }
                    if (right) {
                        mirroredFrame += 18;
                    }
                }
            }
            // targetX and targetY are pixels, so >> 3 gives the cell under the target. The cell
            // handed to nextCarSprite is shifted to a neighbour for some road kinds: down for 54
            // and 58, right for 55..57, left for 59..61. On the start tile it is right, or
            // diagonally if the tile there is a road. The player's left and right keys go in as
            // forceTurn and turningRight.
            int tileX = targetX[car] >> 3;
            int tileY = targetY[car] >> 3;
            switch (trackMap.getTileAt(tileX, tileY)) {
                case 13: {
                    if (trackMap.getTileAt(tileX + 1, tileY) >= 54) {
                        tileX++;
                        tileY++;
                        carSprite[car] = nextCarSprite(car, tileX, tileY, false, false, carHeading[car]);
                        break;
                    }
                    tileX++;
                    carSprite[car] = nextCarSprite(car, tileX, tileY, false, false, carHeading[car]);
                    break;
                }
                case 54:
                case 58: {
                    tileY++;
                    carSprite[car] = nextCarSprite(car, tileX, tileY, left, right, carHeading[car]);
                    break;
                }
                case 55:
                case 56:
                case 57: {
                    tileX++;
                    carSprite[car] = nextCarSprite(car, tileX, tileY, left, right, carHeading[car]);
                    break;
                }
                case 59:
                case 60:
                case 61:
                    carSprite[car] = nextCarSprite(car, tileX - 1, tileY, left, right, carHeading[car]);
                    break;
                default:
                    break;
            }
            if (accelerate == 1) {
                poseFrame[car] = 0;
            }
            // Only while driving normally do ghost position and heading follow the car, so a crash
            // starts with both together before they drift apart.
            if (carStage[car] == -1) {
                prevCarX[car] = carX[car];
                prevCarY[car] = carY[car];
                carHeadingTarget[car] = carHeading[car];
            }
            alive = true;
        }
        return alive;
    }

    /**
     * Sets both stat ranges to 0..256 for setupRound's mapping. With these values acceleration
     * becomes skill * 256 / 100 scaled to 6..16 (skill 0 gives 6, skill 100 gives 10 + 6), before
     * the later multipliers.
     */
    private void resetStatRanges() {
        this.effectActive = false;
        this.fadeLevel = 0;
        this.accelMin = 0;
        this.speedMin = 0;
        this.accelMax = 256;
        this.speedMax = 256;
    }

    /**
     * Draws the map window, then in order the ground checkerboard, start machine and buttons,
     * sparks, dust, smoke, cars in depth order, the player label, boost streaks, the start marker,
     * the countdown gauge if showOverlay is set, snow, and the lap counter with HUD in game state
     * 11. Everything is placed in map pixels minus the map's current offset.
     */
    public void render(Renderer renderer, boolean showOverlay) {
        trackMap.drawWindow(renderer, 0, 0);

        int camX = trackMap.offsetX;
        int camY = trackMap.offsetY;

        // background checkerboard
        int top = 47 - camY;
        int rowStart = rowBase;

        renderer.clipRect(0, 0, screenWidth, screenHeight);
        int tx = 336 - camX;
        for (int band = 0; band < 7; band++) {
            int[] pal = groundTiles;
            if (gameMode == 3) {
                pal = groundTilesAlt;
            }
            if ((band & 1) == 0) {
                int idx = rowStart;
                for (int k = 0; k < 12; k++) {
                    renderer.setColor(pal[idx]);
                    renderer.fillRect(tx, top, 8, 18);
                    tx += 8;
                    idx++;
                    // The index wraps to rowBase after three entries or at a -1, so a run ending
                    // early repeats only its real colours.
                    if (idx > rowStart + 2 || pal[idx] == -1) idx = rowStart;
                }
            } else {
                int idx = rowStart;
                for (int k = 0; k < 6; k++) {
                    if (pal[rowStart + 2] == -1) {
                        renderer.setColor(pal[idx]);
                    } else {
                        renderer.setColor(pal[rowStart]);
                    }
                    renderer.fillRect(tx, top, 16, 18);

                    if (pal[rowStart + 2] == -1) {
                        idx++;
                        if (idx > rowStart + 2 || pal[idx] == -1) idx = rowStart;
                    } else {
                        idx = rowStart + 1 + (k & 1);
                    }

                    renderer.setColor(pal[idx]);
                    renderer.fillRect(tx, top, 8, 9);
                    renderer.fillRect(tx + 8, top + 9, 8, 9);

                    tx += 16;
                    if (pal[rowStart + 2] == -1) {
                        idx++;
                        if (idx > rowStart + 2 || pal[idx] == -1) idx = rowStart;
                    }
                }
            }
            tx += 24;
        }

        // start machine
        int hudX = hudPositions[0];
        int hudY = hudPositions[1];
        if (trackId == 2) {
            hudX = hudX + 56;
        }
        int machineX = trackId == 3 ? hudX + 56 : hudX;
        renderer.clipRect(0, 0, screenWidth, screenHeight);
        renderer.drawBitmapAt(startMachineImage, machineX - camX, hudY - camY - startMachineImage.getHeight(), 0);
        for (int button = 0; button < 10; button++) {
            int buttonX = buttonLayout[button * 3];
            int buttonY = buttonLayout[button * 3 + 1];
            if (trackId == 2) buttonX = buttonX + 49;
            if (trackId == 3) buttonX = buttonX + 32;
            BitmapHolder img = iconImages[buttonLayout[button * 3 + 2]];
            renderer.drawBitmapAt(img, buttonX - camX, buttonY - camY, 0);
        }
        renderer.clipRect(0, 0, screenWidth, screenHeight);
        // line sparks
        for (int i = 0; i < sparkMax; i++) {
            if (sparkX1[i] != -1) {
                renderer.setColor(sparkColor[i]);
                renderer.drawLine(sparkX1[i] - camX, sparkY1[i] - camY, sparkX2[i] - camX, sparkY2[i] - camY);
            }
        }

        // dust pixels
        for (int i = 0; i < dustMax; i++) {
            if (dustLife[i] > 0) {
                renderer.setColor(dustColor[i]);
                renderer.fillRect((dustX[i] >> 8) - camX, (dustY[i] >> 8) - camY, 1, 1);
            }
        }

        // smoke puffs
        for (int i = 0; i < flashCount; i++) {
            if (flashLife[i] > 0) {
                int fx = (flashX[i] >> 8) - camX;
                int fy = (flashY[i] >> 8) - camY;
                int life = flashLife[i];
                int frame;
                // A full puff shows frame life / 2 - 1 and a small one life - 1, clamped to 0..4.
                // Starting at life 10, a full puff moves from frame 4 to 0 over its life, while a
                // small one stays on frame 4 until life drops to 5.
                if (flashKind[i] == 1) {
                    frame = life - 1;
                } else {
                    frame = (life >> 1) - 1;
                }
                if (frame < 0) frame = 0;
                if (frame > 4) frame = 4;
                renderer.drawBitmapAt(smokeImages[frame], fx, fy, 0);
            }
        }

        // sort the cars by y for drawing
        for (int a = 0; a < carCount; a++) {
            sortOrder[a] = a;
            sortKey[a] = carY[a];
        }
        int count = carCount;
        for (int i = count - 2; i >= 0; i--) {
            int key = sortKey[i];
            int value = sortOrder[i];
            int row;
            for (row = i; row < count - 1 && key > sortKey[row + 1]; row++) {
                sortKey[row] = sortKey[row + 1];
                sortOrder[row] = sortOrder[row + 1];
            }
            sortKey[row] = key;
            sortOrder[row] = value;
        }

        for (int i = 0; i < carCount; i++) {
            int car = sortOrder[i];
            // Active cars draw while driving or wrecked. During recovery they draw only when
            // carStage & 7 < 4, a blink of four ticks on and four off: -32 shows, -28 hides.
            if (carActive[car] && (carStage[car] >= -1 || (carStage[car] & 7) < 4)) {
                int mapX = carX[car] >> 8;
                int mapY = carY[car] >> 8;
                int drawX = mapX - camX;
                int drawY = mapY - camY;
                int frame = carSprite[car];
                if (powerUpType[car] > 0 && (frame == 0 || frame == 4)) {
                    frame = 18;
                }
                if (poseFrame[car] != 0 && (frame == 0 || frame == 4)) {
                    frame = poseFrame[car];
                }

                // In game state 11 a moving car is raised by one pixel on about a fifth of frames
                // after the start.
                if (game.gameState == 11 && carSpeed[car] > 0 && carSprite[car] != 14 && raceTimer > 0 && game.randomInt(100) < 20) {
                    --drawY;
                }

                // Sprites are centred on x and drawn with their bottom 6 pixels below the car's
                // position.
                carFrames[car].drawFrame(renderer, drawX - (carWidth >> 1), drawY - carHeight + 6, frame);
                if (carStage[car] > -1) {
                    int ghostX = prevCarX[car] >> 8;
                    int ghostY = prevCarY[car] >> 8;
                    drawX = ghostX - camX;
                    drawY = ghostY - camY;
                }

                ghostFrames[car].drawFrame(renderer, drawX - (carWidth >> 1), drawY - carHeight + 6, frame);
                ghostColorFrames[car].drawFrame(renderer, drawX - (carWidth >> 1), drawY - carHeight + 6, frame);
                // Faces show beside every drawn car until the gauge reaches its goal, and only in
                // modes below 7.
                if (progressBar < progressGoal && gameMode < 7) {
                    renderer.clipRect(0, 0, screenWidth, screenHeight);
                    int faceX = screenWidth - 30 >> 2;
                    renderer.drawBitmapAt(driverSprites[car], faceX, drawY - driverSprites[car].getHeight() + 15, 0);
                }
            }
        }

        for (int i = 0; i < carCount; i++) {
            int car = sortOrder[i];
            if (car == playerCar) {
                int x = carX[car] >> 8;
                int y = carY[car] >> 8;
                renderer.clipRect(0, 0, screenWidth, screenHeight);
                renderer.drawBitmapAt(playerLabel, x - camX + 13, y - camY - carHeight - 6, 0);
            }
        }

        // speed streaks while boosting
        if (boostTimer[playerCar] > 0) {
            int angle = carHeading[playerCar] * 360 >> 10;
            int sin = GameContext.sinDegrees(angle);
            int cos = GameContext.sinDegrees(angle - 90);
            int px = (carX[playerCar] >> 8) - camX;
            int py = (carY[playerCar] >> 8) - camY;
            renderer.setColor(0xffff80);
            renderer.clipRect(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < streakCount; i++) {
                if (streakLen[i] != -1) {
                    int lineX = streakLen[i] * sin >> 8;
                    int lineY = streakLen[i] * cos >> 8;
                    int relX = streakPos[i] - px;
                    int relY = streakLane[i] - py;
                    int x = (sin * relX - cos * relY >> 8) + px;
                    int y = (relX * cos + relY * sin >> 8) + py;
                    renderer.drawLine(x, y, lineX + x, lineY + y);
                }
            }
        }

        int dx = hudPositions[2];
        int dy = hudPositions[3];
        if (trackId == 2) {
            dx = dx + 56;
        }
        if (trackId == 3) {
            dx = dx + 56;
        }
        renderer.clipRect(0, 0, screenWidth, screenHeight);

        int markerHeight = 13;
        // The start marker line lengthens by 4 pixels per gauge percent above progressGoal and is
        // capped at 4 pixels short of the machine's height; a bar at 75 gives 13 + 20 = 33.
        if (progressBar - progressGoal > 0) {
            markerHeight = 13 + (progressBar - progressGoal << 2);
        }

        if (markerHeight > startMachineImage.getHeight() - 4) {
            markerHeight = startMachineImage.getHeight() - 4;
        }

        dx = dx - camX;
        dy = dy - camY;
        renderer.setColor(0xffffff);
        renderer.drawLine(dx + 2, dy - markerHeight, dx + 2, hudPositions[1] - camY - markerHeight);
        renderer.drawBitmapAt(startMachineImage, dx, dy - startMachineImage.getHeight(), 0);
        // The gauge is a 30-pixel column at a quarter of the spare width, drawn only before the
        // start and below 100 percent. Bars sit at screenHeight minus the percentage; with height
        // 320 the goal of 70 lies at y 96. The orange fill is clipped to the bar height measured
        // from the bottom.
        if (raceTimer < 0 && progressBar < 100 && showOverlay) {
            renderer.clipRect(0, 0, screenWidth, screenHeight);

            int gaugeX = screenWidth - 30 >> 2;
            renderer.clipRect(gaugeX, 0, 30, screenHeight);

            renderer.setColor(0);
            int half = screenHeight >> 1;
            renderer.fillRect(gaugeX, half, 30, screenHeight - half);

            int quarter = half >> 1;
            SpriteAnimation.drawGradientSpan(renderer, 0, quarter, screenWidth, half - quarter, 0x629a00, 0, true);
            SpriteAnimation.drawGradientSpan(renderer, 0, 0, screenWidth, quarter, 0xffff00, 0x629a00, true);

            renderer.clipRect(0, 0, screenWidth, screenHeight);
            int markBarY = screenHeight - screenHeight * progressMark / 100;
            int goalBarY = screenHeight - screenHeight * progressGoal / 100;

            renderer.clipRect(0, 0, screenWidth, screenHeight);
            renderer.setColor(0xffffff);
            renderer.fillRect(gaugeX, 0, 1, screenHeight);
            renderer.fillRect(gaugeX + 30 - 1, 1, 1, screenHeight);
            renderer.setColor(0);
            renderer.fillRect(gaugeX + 1, 0, 1, screenHeight);
            renderer.fillRect(gaugeX + 30, 1, 1, screenHeight);
            renderer.setColor(0xffffff);
            renderer.fillRect(gaugeX, markBarY, 30, 1);
            renderer.fillRect(gaugeX, goalBarY, 30, 1);

            SpriteAnimation.drawGouraudTriangle(renderer, gaugeX, markBarY, gaugeX - 5, markBarY - 5, gaugeX - 5, markBarY + 5, 0xffffff, -1);
            SpriteAnimation.drawGouraudTriangle(renderer, gaugeX, goalBarY, gaugeX - 5, goalBarY - 5, gaugeX - 5, goalBarY + 5, 0xffffff, -1);
            SpriteAnimation.drawGouraudTriangle(renderer, gaugeX + 30, markBarY, gaugeX + 30 + 5, markBarY - 5, gaugeX + 30 + 5, markBarY + 5, 0xffffff, -1);
            SpriteAnimation.drawGouraudTriangle(renderer, gaugeX + 30, goalBarY, gaugeX + 30 + 5, goalBarY - 5, gaugeX + 30 + 5, goalBarY + 5, 0xffffff, -1);

            int fillBarY = screenHeight * progressBar / 100;
            if (fillBarY > 0) {
                renderer.clipRect(gaugeX + 3, screenHeight - fillBarY, 30 - 6, fillBarY);

                SpriteAnimation.drawGradientSpan(renderer, 0, 0, screenWidth, screenHeight, 0xff8000, 0x54514c, true);

                renderer.clipRect(0, 0, screenWidth, screenHeight);
                renderer.setColor(0xffffff);
                renderer.fillRect(gaugeX + 3, screenHeight - fillBarY, 30 - 6, 1);
                renderer.fillRect(gaugeX + 3, screenHeight - fillBarY, 1, fillBarY);
                renderer.setColor(0);
                renderer.fillRect(gaugeX + 3 + 30 - 6, screenHeight - fillBarY, 1, fillBarY);
            }

            renderer.setColor(0xffffff);
            renderer.fillRect(gaugeX, markBarY, 30, 1);
            renderer.fillRect(gaugeX, goalBarY, 30, 1);
        }

        if (snowEnabled) {
            drawSnow(renderer, camX, camY);
        }

        if (game.gameState == 11) {
            // lap counter and flag flash
            int lap = carLap[playerCar];

            renderer.clipRect(2, 2, lapImage.getWidth(), lapImageStep);

            renderer.drawBitmapAt(lapImage, 2, 2 - (lap - 1) * lapImageStep, 0);

            if (lapFlashTimer > 0 && ((lapFlashTimer & 7) <= 3 || lapFlashTimer > 16)) {
                int flagFrame = -1;
                if (lap == 2) flagFrame = 2;
                if (lap == 3) flagFrame = 3;
                if (lap == 4) flagFrame = 1;
                if (playerWon) flagFrame = 0;
                if (flagFrame >= 0) {
                    int x = 2 + lapImage.getWidth();
                    int y = 2 + (lapImageStep - flagsStep >> 1);
                    renderer.clipRect(x, y, flagsImage.getWidth(), flagsStep);

                    renderer.drawBitmapAt(flagsImage, x, y - flagFrame * flagsStep, 0);
                }
            }
            // In mode 0 only the lap counter shows; other modes add drawHud.
            if (gameMode != 0) {
                drawHud(renderer);
            }
        }
    }

    /**
     * Advances the round by one tick and returns true when it should end. That covers an endRound
     * from the start gauge, the 125-tick run-out after the race ends, and every tick where
     * raceOver is set at the bottom. Mode 7's timeout at the start returns false after its
     * endRound. Car updates, clocks and collisions run only once the gauge has reached
     * progressGoal.
     */
    public boolean tick() {
        raceTimer++;

        if (snowEnabled) {
            updateSnow();
        }

        // countdown
        if (raceTimer < 0) {
            // Countdown swings: even steps lift the bar by 2 until it passes the threshold, then
            // lower the threshold by 10..19 (not below 0). Odd steps lower the bar by 2 until it
            // falls under the threshold, then snap to it and set a new threshold just under the
            // goal. The first upward swing also gives each car a random pose.
            if (countdownStep < countdownTotal) {
                if ((countdownStep & 1) == 0) {
                    progressBar = progressBar + 2;
                    if (progressBar > progressThreshold) {
                        if (countdownStep == 0) {
                            for (int i = 0; i < carCount; i++) {
                                if (game.randomInt(100) < 50) {
                                    poseFrame[i] = 7;
                                } else {
                                    poseFrame[i] = 3;
                                }
                            }
                        }

                        countdownStep++;
                        progressThreshold -= game.randomInt(10) + 10;
                        if (progressThreshold < 0) {
                            progressThreshold = 0;
                        }
                    }
                } else {
                    progressBar = progressBar - 2;
                    if (progressBar < progressThreshold) {
                        progressBar = progressThreshold;
                        progressThreshold = progressGoal - 4 - game.randomInt(10);
                        countdownStep++;
                    }
                }
            } else {
                // After the swings the bar climbs by progressRate. The first time it passes the
                // goal there is a 5 percent chance, outside modes 7 and up and with another active
                // car, that the round ends at once for a cpu car. That car is found by walking the
                // slots, counting down only on active non-player slots, and stopping on one when
                // the count falls below 2.
                progressBar = progressBar + progressRate;
                if (progressBar > progressGoal && roundRunning) {
                    roundRunning = false;
                    if (game.randomInt(100) < 5 && gameMode < 7 && activeCars > 1) {
                        int skip = game.randomInt(40) + 10;
                        int j = 0;
                        while (skip > 0 && (j == playerCar || !carActive[j] || --skip >= 2)) {
                            j++;
                            if (j >= carCount) {
                                j = 0;
                            }
                        }

                        game.endRound(j, false, false, false, 0, 0, carRank, carCrashed);
                        return true;
                    }
                }

                // Each tick with the bar above the mark adds a step, which moves the hold limit
                // checked at -36 closer.
                if (progressBar > progressMark) {
                    countdownStep++;
                }
            }

            // raceTimer reaches -36 on the first countdown tick and is rewound to -37 until a
            // start key is down or the steps pass countdownTotal plus the hold limit (120, or 20
            // in mode 7). Starting with the bar at or below the goal ends the round for the
            // player. A mode 7 timeout ends with the rotated ranks. Otherwise the race starts with
            // the player at half top speed, and one random slot in ten gets a power-up.
            if (raceTimer == -36) {
                int holdLimit = 120;
                if (gameMode == 7) {
                    holdLimit = 20;
                }

                if (!game.keyDown19 && !game.keyDown9 && countdownStep <= countdownTotal + holdLimit) {
                    raceTimer = -37;
                } else {
                    if (progressBar - 1 < progressGoal) {
                        game.endRound(playerCar, false, false, false, 0, 0, carRank, carCrashed);
                        return true;
                    }

                    if (countdownStep > holdLimit + countdownTotal && gameMode == 7) {
                        int[] ranks = new int[4];
                        for (int i = 0; i < 4; i++) {
                            ranks[i] = (playerIndex + i) % 4;
                        }

                        game.endRound(-1, false, false, false, 0, 0, ranks, carCrashed);
                        return false;
                    }

                    raceTimer = 0;
                    carSpeed[playerCar] = carMaxSpeed[playerCar] >> 1;
                    if (game.randomInt(100) < 10) {
                        powerUpType[game.randomInt(4)] = 35;
                    }
                }
            }
        }

        if (progressBar >= progressGoal) {
            if (lapFlashTimer > 0) {
                --lapFlashTimer;
            }

            // Mode 7 ends 60 ticks after the start and mode 8 50 ticks after the player reaches
            // the middle leg. Both report the rank order rotated from playerIndex.
            switch (gameMode) {
                case 7: {
                    if (raceTimer > 60) {
                        int[] rankOrder = new int[4];
                        for (int j = 0; j < 4; j++) {
                            rankOrder[j] = (playerIndex + j) % 4;
                        }
                        game.endRound(-1, false, false, true, 0, 0, rankOrder, carCrashed);
                    }
                    break;
                }
                case 8: {
                    if (bonusCounter == 0) {
                        if (carSegment[playerCar] == segmentCount / 2) {
                            bonusCounter = 1;
                        }
                        break;
                    }
                    bonusCounter = bonusCounter + 1;
                    if (bonusCounter > 50) {
                        int[] rankOrder = new int[4];
                        for (int j = 0; j < 4; j++) {
                            rankOrder[j] = (playerIndex + j) % 4;
                        }
                        game.endRound(-1, false, false, true, 0, 0, rankOrder, carCrashed);
                    }
                    break;
                }
                default:
                    break;
            }

            if (pauseTimer > 0) {
                pauseTimer--;
            }

            // After the race ends, boosts are cleared and cars coast for 50 ticks. The rest of
            // this tick's branch is skipped, so nothing new is ranked or scored.
            if (raceOver) {
                endTimer++;
                for (int i = 0; i < carCount; i++) {
                    boostTimer[i] = 0;
                }
                if (endTimer < 50) {
                    for (int i = 0; i < carCount; i++) {
                        updateUnit(i);
                    }
                }
                if (endTimer > 125) {
                    return true;
                }
            } else {
                // Streaks scroll toward 0 by the player speed in pixels plus 4 and respawn at the
                // far edge with a fresh lane and length. range is the larger screen side plus a
                // quarter, so rotated streaks still cover the corners.
                if (boostTimer[playerCar] > 0) {
                    int size = screenWidth;
                    if (size < screenHeight) {
                        size = screenHeight;
                    }

                    int range = size + (size >> 2);
                    for (int i = 0; i < streakCount; i++) {
                        if (streakLen[i] != -1) {
                            streakPos[i] -= (carSpeed[playerCar] >> 8) + 4;
                            if (streakPos[i] < 0) {
                                int len = range >> 4;
                                streakLen[i] = len + game.randomInt(len);
                                streakPos[i] = range;
                                streakLane[i] = game.randomInt(range);
                            }
                        }
                    }
                }

                // When a boost runs out, a car above half top speed is set back to half.
                for (int i = 0; i < carCount; i++) {
                    if (boostTimer[i] > 0) {
                        boostTimer[i]--;
                        if (boostTimer[i] <= 0 && carSpeed[i] > carMaxSpeed[i] >> 1) {
                            carSpeed[i] = carMaxSpeed[i] >> 1;
                        }
                    }
                }

                // race clock: 23 frames per second
                frames++;
                if (frames >= 23) {
                    frames = 0;
                    seconds++;
                    if (seconds > 59) {
                        seconds = 0;
                        minutes++;
                    }
                }
                lapClockFrames++;
                if (lapClockFrames >= 23) {
                    lapClockFrames = 0;
                    lapClockSeconds++;
                    if (lapClockSeconds > 59) {
                        lapClockSeconds = 0;
                        lapClockMinutes++;
                    }
                }

                // Particles move before cars, so those spawned this tick start moving on the next
                // one.
                updateDust();
                updateFlashes();
                for (int a = 0; a < carCount; a++) {
                    pushX[a] = 0;
                    pushY[a] = 0;
                }

                // Contact is tested only between active, unfinished cars both near the screen,
                // each pair once. Reach grows with raceTimer from 2 pixels up to carWidth, so cars
                // can't collide on the grid. The vertical gap must be under half the car height.
                // Each car is pushed away along the unit normal (256 scale), the second only while
                // it is driving.
                for (int a = 0; a < carCount; a++) {
                    if (carActive[a] && carFinished[a] == 0) {
                        int ax = carX[a] >> 8;
                        int ay = carY[a] >> 8;
                        int headingA = carHeading[a];
                        int speedA = carSpeed[a];
                        int dxA = ax - trackMap.offsetX;
                        int dyA = ay - trackMap.offsetY;
                        if (dxA > -carWidth && dyA > -carHeight && dxA < screenWidth + carWidth && dyA < screenHeight + carHeight) {
                            for (int b = a + 1; b < carCount; b++) {
                                if (a != b && carActive[b] && carFinished[b] == 0) {
                                    int bx = carX[b] >> 8;
                                    int by = carY[b] >> 8;
                                    int dxB = bx - trackMap.offsetX;
                                    int dyB = by - trackMap.offsetY;
                                    if (dxB > -carWidth && dyB > -carHeight && dxB < screenWidth + carWidth && dyB < screenHeight + carHeight) {
                                        int rdx = bx - ax;
                                        int rdy = by - ay;
                                        int dist = GameContext.isqrt(rdx * rdx + rdy * rdy);
                                        int reach = raceTimer;
                                        if (reach < 2) reach = 2;
                                        if (reach > carWidth) reach = carWidth;
                                        if (dist > 0 && dist < reach && (rdy < 0 ? -rdy : rdy) < carHeight >> 1) {
                                            int normalX = (rdx << 8) / dist;
                                            int normalY = (rdy << 8) / dist;
                                            pushX[a] -= normalX;
                                            pushY[a] -= normalY;
                                            if (carStage[b] == -1) {
                                                pushX[b] += normalX;
                                                pushY[b] += normalY;
                                            }
                                            // The heading gap is folded into 0..512: 900 against
                                            // 100 gives 800, folded to 224. Close headings and
                                            // speeds only nudge speeds, 1 percent toward the car
                                            // with more progress. Larger gaps after 30 ticks crash
                                            // both cars, except a boosting player.
                                            int headingDiff = headingA - carHeading[b];
                                            if (headingDiff < 0) headingDiff = -headingDiff;
                                            if (headingDiff > 512) headingDiff = 1024 - headingDiff;
                                            int speedDiff = speedA - carSpeed[b];
                                            if (speedDiff < 0) speedDiff = -speedDiff;
                                            if (headingDiff <= 200 && speedDiff <= 1792) {
                                                if (headingDiff > 60 || speedDiff > 768) {
                                                    if (carProgress[a] > carProgress[b]) {
                                                        if (carStage[b] == -1) {
                                                            carSpeed[b] = carSpeed[b] * 99 / 100;
                                                        }
                                                        carSpeed[a] = carSpeed[a] * 101 / 100;
                                                    } else {
                                                        carSpeed[a] = carSpeed[a] * 99 / 100;
                                                        if (carStage[b] == -1) {
                                                            carSpeed[b] = carSpeed[b] * 101 / 100;
                                                        }
                                                    }
                                                }
                                            } else if (raceTimer > 30) {
                                                // Only the first crash while no car is flagged sets
                                                // carCrashed, so the flags name whichever car
                                                // crashed first.
                                                int crashSeen = 0;
                                                for (int k = 0; k < carCount; k++) {
                                                    if (carCrashed[k]) crashSeen = 1;
                                                }
                                                if (boostTimer[a] <= 0 || a != playerCar) {
                                                    if (carStage[a] == -1) {
                                                        boostTimer[a] = 0;
                                                        carStage[a] = 0;
                                                        carHeading[a] += 64 - game.randomInt(128);
                                                        carHeadingTarget[a] += 100 - game.randomInt(200);
                                                        carSpeed[a] = carSpeed[a] >> 1;
                                                    }
                                                    if (crashSeen == 0) {
                                                        carCrashed[a] = true;
                                                    }
                                                }
                                                if (carStage[b] == -1 && (boostTimer[b] <= 0 || b != playerCar)) {
                                                    if (carStage[b] == -1) {
                                                        boostTimer[b] = 0;
                                                        carStage[b] = 0;
                                                        carHeading[b] += 64 - game.randomInt(128);
                                                        carHeadingTarget[b] += 100 - game.randomInt(200);
                                                        carSpeed[b] = carSpeed[b] >> 1;
                                                    }
                                                    if (crashSeen == 0) {
                                                        carCrashed[b] = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Player position before updateUnit, kept to measure this tick's displacement for
                // the camera lead.
                int pX = carX[playerCar];
                int pY = carY[playerCar];

                // run drops to 0 while the player is wrecked, which freezes the camera for that
                // tick.
                int run = 1;
                for (int k = 0; k < carCount; k++) {
                    if (!updateUnit(k) && k == playerCar) {
                        run = 0;
                    }
                }

                if (!raceOver) {
                    // Rank is carCount minus the unfinished cars behind, counting inactive cars as
                    // behind active ones. With four cars and one behind, rank is 3 and carRank 2.
                    // Finished cars keep their last rank.
                    for (int car = 0; car < carCount; car++) {
                        if (carFinished[car] == 0) {
                            int rank = carCount;
                            int lapI = carLap[car];
                            int progI = carProgress[car];
                            for (int other = 0; other < carCount; other++) {
                                if (other != car && carFinished[other] == 0) {
                                    if (carLap[other] < lapI) {
                                        rank--;
                                    } else if (carLap[other] == lapI && carProgress[other] < progI) {
                                        rank--;
                                    } else if (!carActive[other] && carActive[car]) {
                                        rank--;
                                    }
                                }
                            }
                            carRank[car] = rank - 1;
                            // A leader within 160 pixels of the end of its final lap, or past it,
                            // gets a power-up of 100 ticks.
                            if (rank == 1 && (lapI >= lapLimit && progI > totalTrackLength - 160 || lapI > lapLimit)) {
                                powerUpType[car] = 100;
                            }
                            // A car more than one lap ahead, or one lap ahead plus 50 pixels, ends
                            // the race as a loss for any pair of active cars. The crash flags then
                            // name only the lapped car.
                            for (int other = 0; other < carCount; other++) {
                                if (car != other && carLap[car] > carLap[other] && carActive[other] && carActive[car]) {
                                    int lapped = 0;
                                    if (carLap[car] - 1 == carLap[other]) {
                                        if (carProgress[car] - 50 > carProgress[other]) {
                                            lapped = 1;
                                        }
                                    } else {
                                        lapped = 1;
                                    }
                                    if (lapped == 1) {
                                        raceOver = true;
                                        playerWon = false;
                                        for (int k = 0; k < carCount; k++) {
                                            carCrashed[k] = false;
                                        }
                                        carCrashed[other] = true;
                                    }
                                }
                            }
                        }
                    }
                }

                if (run == 1) {
                    // camera leads the player in its direction of travel
                    int ox = pX + (carX[playerCar] - pX << 3);
                    int oy = pY + (carY[playerCar] - pY << 3);
                    int deltaX = (ox >> 8) - (trackMap.offsetX + (screenWidth >> 1) - (carWidth >> 1));
                    int deltaY = (oy >> 8) - (trackMap.offsetY + (screenHeight >> 1) - (carHeight >> 1));
                    int stepX = deltaX >> 2;
                    int stepY = deltaY >> 2;
                    if (stepX != 0) {
                        trackMap.scrollHorizontal(stepX);
                    }
                    if (stepY != 0) {
                        trackMap.scrollVertical(stepY);
                    }
                }
            }
        }

        boolean finished;
        // endRound is called on every tick that ends with raceOver set. When the player's rank is
        // below 3, the reported time gets 1 to 5 random seconds added and a random hundredths
        // part; otherwise the clock is reported as is, with frames times 5 as hundredths.
        if (raceOver) {
            if (carRank[playerIndex] < 3) {
                game.endRound(-1, !playerWon, finishFlag, playerWon, minutes * 60 + seconds + 1 + game.randomInt(5), (frames * 5 + game.randomInt(5) * 5) % 100, carRank, carCrashed);
            } else {
                game.endRound(-1, !playerWon, finishFlag, playerWon, minutes * 60 + seconds, frames * 5, carRank, carCrashed);
            }
            finished = true;
        } else {
            finished = false;
        }

        return finished;
    }

    /**
     * Empties the spark ring: each slot gets x1 = -1, which render skips, and writing restarts at
     * slot 0.
     */
    public void clearSparks() {
        sparkHead = 0;
        for (int i = 0; i < this.sparkMax; i++) {
            this.sparkColor[i] = this.colorA;
            this.sparkX1[i] = -1;
            this.sparkY1[i] = -1;
            this.sparkX2[i] = -1;
            this.sparkY2[i] = -1;
        }
    }

    /**
     * Moves each live puff by its velocity and counts its life down. A puff at 0 stops moving and
     * is no longer drawn.
     */
    public void updateFlashes() {
        for (int i = 0; i < this.flashCount; i++) {
            if (this.flashLife[i] > 0) {
                this.flashX[i] += this.flashVx[i];
                this.flashY[i] += this.flashVy[i];
                this.flashLife[i]--;
            }
        }
    }

    /**
     * Empties the smoke ring by zeroing every life and restarts writing at slot 0.
     */
    public void clearFlashes() {
        flashHead = 0;
        for (int i = 0; i < this.flashCount; i++) {
            this.flashLife[i] = 0;
            this.flashKind[i] = 0;
            this.flashX[i] = -1;
            this.flashY[i] = -1;
            this.flashVx[i] = -1;
            this.flashVy[i] = -1;
        }
    }

    /**
     * Moves each live dust pixel by its velocity and counts its life down to 0.
     */
    public void updateDust() {
        for (int i = 0; i < this.dustMax; i++) {
            if (this.dustLife[i] > 0) {
                this.dustX[i] += this.dustVx[i];
                this.dustY[i] += this.dustVy[i];
                this.dustLife[i]--;
            }
        }
    }

    /**
     * Empties the dust ring by zeroing every life and restarts writing at slot 0.
     */
    public void clearDust() {
        this.dustHead = 0;
        for (int i = 0; i < this.dustMax; i++) {
            this.dustColor[i] = this.colorA;
            this.dustLife[i] = 0;
            this.dustX[i] = -1;
            this.dustY[i] = -1;
            this.dustVx[i] = -1;
            this.dustVy[i] = -1;
        }
    }

    /**
     * Writes three dust pixels into the ring, overwriting the oldest when full. They start 1536
     * units (6 pixels) above the given point with 8 pixels of random scatter. Each takes a colour
     * from the palette quarters and a speed of one to two times the given velocity with its sign
     * kept, over 4 for x and over 3 for y. The y base also gets a random 0..255 added. They live 5
     * to 14 ticks.
     */
    public void spawnDust(int rearX, int rearY, int velX, int velY) {
        int startY = rearY - 1536;
        int total = game.randomInt(256) + velY;

        for (int n = 3; n > 0; n--) {
            int roll = game.randomInt(256);
            if (roll < 64) {
                this.dustColor[dustHead] = colorA;
            } else if (roll < 128) {
                this.dustColor[dustHead] = colorB;
            } else if (roll < 192) {
                this.dustColor[dustHead] = colorC;
            } else {
                this.dustColor[dustHead] = colorD;
            }

            this.dustX[dustHead] = game.randomInt(4096) + rearX - 2048;
            this.dustY[dustHead] = game.randomInt(4096) + startY - 2048;

            int spreadX = game.randomInt(velX);
            int resultX = velX > 0 ? spreadX + velX : velX - spreadX;
            this.dustVx[dustHead] = resultX / 4;

            int spreadY = game.randomInt(total);
            int resultY = total > 0 ? spreadY + total : total - spreadY;
            this.dustVy[dustHead] = resultY / 3;

            this.dustLife[dustHead] = game.randomInt(10) + 5;

            dustHead++;
            if (dustHead >= this.dustMax) {
                dustHead = 0;
            }
        }
    }

    /**
     * Writes three spark lines into the ring, each end jittered by up to 2 pixels. Coordinates are
     * already pixels here, unlike dust and smoke.
     */
    public void spawnSparks(int x1, int y1, int x2, int y2) {
        for (int n = 0; n < 3; n++) {
            int index = game.randomInt(256);
            if (index < 64) {
                this.sparkColor[sparkHead] = this.colorA;
            } else if (index < 128) {
                this.sparkColor[sparkHead] = this.colorB;
            } else if (index < 192) {
                this.sparkColor[sparkHead] = this.colorC;
            } else {
                this.sparkColor[sparkHead] = this.colorD;
            }

            this.sparkX1[sparkHead] = game.randomInt(4) + x1 - 2;
            this.sparkY1[sparkHead] = game.randomInt(4) + y1 - 2;
            this.sparkX2[sparkHead] = game.randomInt(4) + x2 - 2;
            this.sparkY2[sparkHead] = game.randomInt(4) + y2 - 2;

            sparkHead++;
            if (sparkHead >= this.sparkMax) {
                sparkHead = 0;
            }
        }
    }

    /**
     * Writes one small or two full puffs, 4 pixels below the point with 2 pixels of scatter. Each
     * rises by the given y velocity minus 1280 to 2047 before the 1x to 2x spread and the divide
     * by 3. Every puff lives 10 ticks and records its kind for render's frame choice.
     */
    public void spawnTrails(int x, int y, int velX, int velY, boolean small) {
        int startY = y + 1024;
        int riseVy = velY - (game.randomInt(768) + 1280);
        int count = 2;
        if (small) {
            count = 1;
        }
        for (; count > 0; count--) {
            flashX[flashHead] = game.randomInt(1024) + x - 512;
            flashY[flashHead] = game.randomInt(1024) + startY - 512;
            int spreadX = game.randomInt(velX);
            int resultX = velX > 0 ? spreadX + velX : velX - spreadX;
            flashVx[flashHead] = resultX / 4;
            int spreadY = game.randomInt(riseVy);
            int resultY = riseVy > 0 ? spreadY + riseVy : riseVy - spreadY;
            flashVy[flashHead] = resultY / 3;
            flashLife[flashHead] = 10;
            if (!small) {
                flashKind[flashHead] = 0;
            } else {
                flashKind[flashHead] = 1;
            }
            flashHead++;
            if (flashHead >= flashCount) {
                flashHead = 0;
            }
        }
    }

    /**
     * The sway angle is the sine of tickCounter / 16 over 8, a slow swing of a few degrees. Flakes
     * move by their speed and respawn at range, which is the larger screen side plus a quarter,
     * once they pass 16 speeds below -range / 4. New speeds run from range / 72 upward, about
     * range / 36 wide.
     */
    private void updateSnow() {
        tickCounter++;
        this.snowAngle = GameContext.sinDegrees(tickCounter >> 4) >> 3;

        int spawnScale = game.screenWidth;
        if (spawnScale < game.screenHeight) {
            spawnScale = game.screenHeight;
        }
        int range = spawnScale + (spawnScale >> 2);

        int j = range / 36;

        for (int i = 0; i < this.snowCount; i++) {
            this.snowY[i] -= this.snowSpeed[i];

            if (this.snowY[i] < (this.snowSpeed[i] << 4) - (range >> 2)) {
                this.snowX[i] = game.randomInt(range);
                this.snowY[i] = range;
                this.snowSpeed[i] = (j >> 1) + game.randomInt(j);
            }
        }
    }

    /**
     * Prepares a round and must run before loadSprites and the first tick. It scales cpu skills in
     * the caller's skills array for difficulty, loads the tile sheet, map and level record, walks
     * the road into legs, builds edge points, resets clocks and flags, then places and tunes each
     * car. For difficulty 5 a skill of 50 becomes 50 + 10 - 2 = 58; difficulty 3 leaves skills
     * unchanged.
     */
    public void setupRound(int mode, int levelIdx, int playerIdx, int[] statsA, int[] statsB, int[] carColors, int[] carModels, int[] skills, int[] extraStats, boolean altLayout, boolean[] activeFlags, boolean[] staggered, boolean snowEnabled) {
        this.carColors = carColors;
        this.carModels = carModels;
        this.snowEnabled = snowEnabled;
        this.roundRunning = true;
        this.levelIndex = levelIdx;
        this.rowBase = levelIdx * 3;

        for (int i = 0; i < skills.length; i++) {
            if (i != playerIdx) {
                skills[i] += (game.difficultyLevel - 3) * skills[i] / 10 - (game.difficultyLevel == 5 ? skills[i] * 5 / 100 : 0);
            }
        }

        resetStatRanges();
        this.altLayout = altLayout;
        this.aiCount = 3;
        this.lapLimit = 4;
        this.gameMode = mode;
        this.playerIndex = playerIdx;

        switch (this.gameMode) {
            case 0:
            case 1:
            case 7:
            case 8:
            case 9:
                this.playerIndex = 0;
                this.aiCount = 0;
                break;
            default:
                break;
        }

        this.bonusCounter = 0;
        this.levelPalette = levelPalettes[this.levelIndex];
        this.trackId = levelCodes[this.levelIndex];
        clearDust();
        // Particle colours and the checkerboard run must be set here before sparks are cleared and
        // anything draws; clearDust already ran with the old colorA.
        this.tileSheet = game.loadSprite("", "" + this.levelPalette);
        this.trackMap = new TileMap(game, "" + this.trackId, this.screenWidth, this.screenHeight, this.tileSheet);

        if (this.levelPalette != 2) {
            this.colorA = 0x2b1605;
            this.colorB = 0x3c291a;
            this.colorC = 0x564130;
            this.colorD = 0x271305;
        } else {
            this.colorA = 0x161616;
            this.colorB = 0x292929;
            this.colorC = 0x414141;
            this.colorD = 0x050505;
        }

        this.introTimer = 0;
        this.raceTimer = -37;
        this.countdownStep = 0;
        this.countdownTotal = (game.randomInt(5) + 5 & 0xfe) + 1;
        this.progressBar = 0;
        this.progressGoal = 70;
        this.progressMark = 90;
        this.progressRate = 2;
        this.progressThreshold = this.progressGoal - 10 - game.randomInt(10);
        this.carCount = this.aiCount + 1;
        this.carColorIndex = carColors;

        AssetReader reader = game.loadLevelData("" + this.trackId + "");
        // The level record starts with the start position in pixels as two shorts, then the race
        // direction and the lane gap as bytes. The position is also used as the first road cell
        // (shifted right by 3) and as the grid anchor.
        this.mapWidth = reader.readShort();
        short mapHeight = reader.readShort();
        this.startDirection = reader.readByte();
        byte laneGap = reader.readByte();

        // the start tile takes the shape of a straight in the race direction
        int startTile = 0;
        if (this.startDirection == 0) startTile = 58;
        if (this.startDirection == 1) startTile = 54;
        if (this.startDirection == 2) startTile = 60;
        if (this.startDirection == 3) startTile = 56;

        this.segmentCount = 0;
        int startCellX = this.mapWidth >> 3;
        int startCellY = mapHeight >> 3;
        this.nodeX[this.segmentCount] = (startCellX << 3) + 4;
        this.nodeY[this.segmentCount] = (startCellY << 3) + 4;

        // follow the road tiles around the track, recording a node wherever the tile kind changes
        int step = 0;
        int cellY = startCellY;
        int cellX = startCellX;
        while (step < 4096) {
            int t00 = this.trackMap.getTileAt(cellX - 1, cellY - 1);
            int t01 = this.trackMap.getTileAt(cellX - 1, cellY);
            int t02 = this.trackMap.getTileAt(cellX - 1, cellY + 1);
            int t10 = this.trackMap.getTileAt(cellX, cellY - 1);
            int t11 = this.trackMap.getTileAt(cellX, cellY);
            int t12 = this.trackMap.getTileAt(cellX, cellY + 1);
            int t20 = this.trackMap.getTileAt(cellX + 1, cellY - 1);
            int t21 = this.trackMap.getTileAt(cellX + 1, cellY);
            int t22 = this.trackMap.getTileAt(cellX + 1, cellY + 1);

            if (t11 == 13) t11 = startTile;
            if (step > 2) {
                if (t01 == 13) t01 = startTile;
                if (t10 == 13) t10 = startTile;
                if (t12 == 13) t12 = startTile;
                if (t21 == 13) t21 = startTile;
            }

            int nextX;
            int nextY;
            if (t21 >= 54 && t11 != 57 && t11 != 58 && t11 != 59) {
                nextX = cellX + 1;
                nextY = cellY;
            } else if (t22 >= 54 && t11 != 58 && t11 != 59 && t11 != 60) {
                nextX = cellX + 1;
                nextY = cellY + 1;
            } else if (t12 >= 54 && t11 != 59 && t11 != 60 && t11 != 61) {
                nextY = cellY + 1;
                nextX = cellX;
            } else if (t02 >= 54 && t11 != 60 && t11 != 61 && t11 != 54) {
                nextX = cellX - 1;
                nextY = cellY + 1;
            } else if (t01 >= 54 && t11 != 61 && t11 != 54 && t11 != 55) {
                nextX = cellX - 1;
                nextY = cellY;
            } else if (t00 >= 54 && t11 != 54 && t11 != 55 && t11 != 56) {
                nextX = cellX - 1;
                nextY = cellY - 1;
            } else if (t10 >= 54 && t11 != 57 && t11 != 56 && t11 != 55) {
                nextY = cellY - 1;
                nextX = cellX;
            } else if (t20 >= 54 && t11 != 58 && t11 != 57 && t11 != 56) {
                nextX = cellX + 1;
                nextY = cellY - 1;
            } else {
                nextY = cellY;
                nextX = cellX;
            }

            int nextTile = this.trackMap.getTileAt(nextX, nextY);
            // A new node is recorded where the tile kind changes. It goes at the current cell, or
            // at the next cell when that cell is one of the four axis-aligned kinds. The walk ends
            // on returning to the start cell, closing the chain with a copy of node 0, or after
            // 4096 steps.
            if (nextTile != t11) {
                this.segmentType[this.segmentCount] = t11;
                this.segmentCount++;

                if (nextTile != 54 && nextTile != 58 && nextTile != 60 && nextTile != 56) {
                    this.nodeX[this.segmentCount] = (cellX << 3) + 4;
                    this.nodeY[this.segmentCount] = (cellY << 3) + 4;
                } else {
                    this.nodeX[this.segmentCount] = (nextX << 3) + 4;
                    this.nodeY[this.segmentCount] = (nextY << 3) + 4;
                }
            }

            if (nextX == startCellX && nextY == startCellY) {
                // loop back to the first node
                this.nodeX[this.segmentCount] = this.nodeX[0];
                this.nodeY[this.segmentCount] = this.nodeY[0];
                break;
            }

            step++;
            cellY = nextY;
            cellX = nextX;
        }

        // Half-width of the road in pixels, 90, or 100 on track 2. diagOffset is its component on
        // each axis for diagonal legs: 90 * 181 / 256 = 63.
        int trackWidth = 90;
        if (this.trackId == 2) trackWidth = 100;

        this.totalTrackLength = 0;
        int diagOffset = trackWidth * 181 / 256;	// ~= trackWidth / sqrt(2)
        // Each node's edge offset adds the perpendicular of the leg arriving and of the leg
        // leaving, so corners get both. A node between legs of kinds 54 and 56 is offset by (90,
        // -90). The first and last nodes have one leg only and get an extra diagonal push along
        // that axis, so leg 54 at node 0 gives (0, -153).
        for (int i = 0; i <= this.segmentCount; i++) {
            int nextXOffset;
            int prevYOffset;
            if (i != 0) {
                switch (this.segmentType[i - 1]) {
                    case 54:
                        nextXOffset = 0;
                        prevYOffset = -trackWidth;
                        break;
                    case 55:
                        prevYOffset = -diagOffset;
                        nextXOffset = diagOffset;
                        break;
                    case 56:
                        prevYOffset = 0;
                        nextXOffset = trackWidth;
                        break;
                    case 57:
                        prevYOffset = diagOffset;
                        nextXOffset = diagOffset;
                        break;
                    case 58:
                        nextXOffset = 0;
                        prevYOffset = trackWidth;
                        break;
                    case 59:
                        nextXOffset = -diagOffset;
                        prevYOffset = diagOffset;
                        break;
                    case 60:
                        nextXOffset = -trackWidth;
                        prevYOffset = 0;
                        break;
                    case 61:
                        nextXOffset = -diagOffset;
                        prevYOffset = -diagOffset;
                        break;
                    default:
                        nextXOffset = 0;
                        prevYOffset = 0;
                        break;
                }
            } else {
                nextXOffset = 0;
                prevYOffset = 0;
            }

            if (i != this.segmentCount) {
                // length of the leg to the next node
                int dx = this.nodeX[i + 1] - this.nodeX[i];
                int dy = this.nodeY[i + 1] - this.nodeY[i];
                int distance = dx * dx + dy * dy;
                if (distance != 0) {
                    distance = GameContext.isqrt(distance);
                }

                // Axis-aligned legs take their exact length. Only legs changing in both x and y
                // use the rounded square root.
                if (dx == 0) {
                    if (dy > 0) {
                        distance = dy;
                    } else {
                        distance = -dy;
                    }
                }

                if (dy == 0) {
                    if (dx <= 0) {
                        dx = -dx;
                    }
                } else {
                    dx = distance;
                }

                this.segmentLen[i] = dx;
                this.totalTrackLength = dx + this.totalTrackLength;
                switch (this.segmentType[i]) {
                    case 54:
                        prevYOffset += -trackWidth;
                        break;
                    case 55:
                        nextXOffset += diagOffset;
                        prevYOffset += -diagOffset;
                        break;
                    case 56:
                        nextXOffset += trackWidth;
                        break;
                    case 57:
                        nextXOffset += diagOffset;
                        prevYOffset += diagOffset;
                        break;
                    case 58:
                        prevYOffset += trackWidth;
                        break;
                    case 59:
                        nextXOffset += -diagOffset;
                        prevYOffset += diagOffset;
                        break;
                    case 60:
                        nextXOffset += -trackWidth;
                        break;
                    case 61:
                        nextXOffset += -diagOffset;
                        prevYOffset += -diagOffset;
                        break;
                    default:
                        break;
                }
            }

            if (i == 0 || i == this.segmentCount) {
                if (nextXOffset == 0) {
                    if (prevYOffset < 0) {
                        prevYOffset -= diagOffset;
                    } else {
                        prevYOffset += diagOffset;
                    }
                } else if (prevYOffset == 0) {
                    if (nextXOffset < 0) {
                        nextXOffset -= diagOffset;
                    } else {
                        nextXOffset += diagOffset;
                    }
                }
            }

            this.outerX[i] = this.nodeX[i] + nextXOffset;
            this.outerY[i] = this.nodeY[i] + prevYOffset;
            this.innerX[i] = this.nodeX[i] - nextXOffset;
            this.innerY[i] = this.nodeY[i] - prevYOffset;
        }

        // If the segment from the next inner point to this outer point crosses the one from this
        // inner point to the next outer point, the side flag is false and updateUnit swaps the
        // inner points.
        for (int i = 0; i < this.segmentCount; i++) {
            int innerNextX = this.innerX[i + 1];
            int innerNextY = this.innerY[i + 1];
            int innerCurX = this.innerX[i];
            int innerCurY = this.innerY[i];
            if (segmentsCross(innerNextX, innerNextY, this.outerX[i], this.outerY[i], innerCurX, innerCurY, this.outerX[i + 1], this.outerY[i + 1])) {
                this.segmentSide[i] = false;
            } else {
                this.segmentSide[i] = true;
            }
        }

        this.carWidth = 65;
        this.carHeight = 45;
        this.pauseTimer = 0;
        this.minutes = 0;
        this.seconds = 0;
        this.frames = 0;
        this.lapTimeMin = 0;
        this.lapTimeSec = 0;
        this.lapTimeFrames = 0;
        this.lapClockMinutes = 0;
        this.lapClockSeconds = 0;
        this.lapClockFrames = 0;
        this.bestLapMinutes = -1;
        this.bestLapSeconds = -1;
        this.bestLapFrames = -1;
        this.raceOver = false;
        this.playerWon = false;
        this.finishFlag = false;
        this.endTimer = 0;
        this.spawnCounter = 0;
        this.playerCar = this.playerIndex;

        // starting grid
        int laneOff = laneGap * 3 >> 1;
        int spawnX = this.mapWidth + 10;
        int spawnStep;
        int spawnY;
        if (this.startDirection <= 1) {
            if (this.startDirection == 0) {
                spawnY = laneOff + mapHeight;
                spawnStep = laneGap;
            } else {
                spawnY = mapHeight - laneOff;
                spawnStep = -laneGap;
            }
        } else if (this.startDirection == 2) {
            spawnX = laneOff + spawnX;
            spawnStep = laneGap;
            spawnY = mapHeight;
        } else {
            spawnStep = -laneGap;
            spawnX -= laneOff;
            spawnY = mapHeight;
        }

        if (this.carCount == 1) {
            for (; playerIdx > 0; playerIdx--) {
                if (this.startDirection <= 1) {
                    spawnY -= spawnStep;
                } else {
                    spawnX -= spawnStep;
                }
            }
        }

        this.passedSegments = new boolean[this.carCount][this.segmentCount];
        this.activeCars = this.carCount;
        spawnY -= 15;

        for (int h = 0; h < this.carCount; h++) {
            this.boostTimer[h] = 0;
            this.carSkill[h] = skills[h];
            for (int w = 0; w < this.segmentCount; w++) {
                this.passedSegments[h][w] = false;
            }

            this.carSpeed[h] = 0;
            this.powerUpType[h] = 0;
            this.poseFrame[h] = 0;
            // Player skills get the stat bonuses and penalties, clamped to 0..100, and the
            // player's gauge speed comes from statsB[2]. Top speed maps the skill to 1344..1888
            // before the multipliers; skill 100 gives 544 + 1344. The player's turn rate is 7 or
            // 8.
            int accelSkill = skills[h];
            int speedSkill = skills[h];
            int turnSkill = skills[h];
            if (h == this.playerCar) {
                turnSkill = turnSkill - statsA[3] / 10 + statsB[3] * 3 - statsA[4] / 20 + statsB[4] * 7 - statsA[1] / 10 + statsB[1] * 7;
                if (turnSkill < 0) turnSkill = 0;
                if (turnSkill > 100) turnSkill = 100;
                speedSkill += statsB[0] * 11;
                if (speedSkill < 0) speedSkill = 0;
                if (speedSkill > 100) speedSkill = 100;
                accelSkill = accelSkill + statsB[4] * 13 - statsA[4] / 10;
                if (accelSkill < 0) accelSkill = 0;
                if (accelSkill > 100) accelSkill = 100;
                this.progressRate = 3 - statsB[2];
                if (this.progressRate < 1) this.progressRate = 1;
                if (this.progressRate > 3) this.progressRate = 3;
            }

            int accelValue = accelSkill * (this.accelMax - this.accelMin) / 100 + this.accelMin;
            int speedValue = speedSkill * (this.speedMax - this.speedMin) / 100 + this.speedMin;
            this.carAccel[h] = accelValue * 10 / (this.accelMax - this.accelMin) + 6;
            this.carMaxSpeed[h] = speedValue * 544 / (this.speedMax - this.speedMin) + 1344;
            this.carSteerBase[h] = skills[h] * 4096 / 100 + 2048;
            this.carTurnRate[h] = turnSkill * 2 / 120 + 7;
            // Cpu cars get a random turn rate of 9..13, a rolling start speed, and acceleration
            // and turn rate both multiplied by 90 / 60.
            if (h != this.playerCar) {
                this.carTurnRate[h] = game.randomInt(5) + 9;
                int q = (this.carMaxSpeed[h] >> 2) + (this.carMaxSpeed[h] >> 2) * skills[h] / 100;
                this.carSpeed[h] = game.randomInt(q * 3 >> 2) + (q >> 1);
                this.carAccel[h] = this.carAccel[h] * 90 / 60;
                this.carTurnRate[h] = this.carTurnRate[h] * 90 / 60;
            }

            // Every car gets 140 percent acceleration and top speed. The player then loses a share
            // for statsA[1] and statsA[0], never below 20 percent: statsA[0] of 60 leaves 70
            // percent of top speed.
            this.carAccel[h] = this.carAccel[h] * 140 / 100;
            this.carMaxSpeed[h] = this.carMaxSpeed[h] * 140 / 100;
            if (h == this.playerCar) {
                int accelPercent = 100 - statsA[1] / 4;
                if (accelPercent < 20) accelPercent = 20;
                this.carAccel[h] = accelPercent * this.carAccel[h] / 100;
                int speedPercent = 100 - statsA[0] / 2;
                if (speedPercent < 20) speedPercent = 20;
                this.carMaxSpeed[h] = speedPercent * this.carMaxSpeed[h] / 100;
            }

            this.carSprite[h] = 0;
            this.carHeading[h] = 768;
            this.carActive[h] = true;
            if (!activeFlags[h]) {
                this.carActive[h] = false;
                this.activeCars--;
            }

            // Staggered slots start 100 pixels further along x. Each car also gets up to 10 pixels
            // of random y jitter.
            if (staggered[h]) {
                this.carX[h] = spawnX + 100 << 8;
            } else {
                this.carX[h] = spawnX << 8;
            }
            this.carY[h] = spawnY - 4 + game.randomInt(10) << 8;
            this.targetX[h] = this.nodeX[0];
            this.targetY[h] = this.nodeY[0];
            this.carCrashed[h] = false;
            this.carStage[h] = -1;
            this.pushX[h] = 0;
            this.pushY[h] = 0;
            this.carSegment[h] = 0;
            this.carLap[h] = 1;
            this.carFinished[h] = 0;
            this.carProgress[h] = 0;
            if (this.startDirection <= 1) {
                spawnY -= spawnStep;
            } else {
                spawnX -= spawnStep;
            }
        }

        // Every car starts ranked last among the active cars until the first ranking pass in tick.
        for (int h = 0; h < this.carCount; h++) {
            this.carRank[h] = this.activeCars - 1;
        }

        this.lapFlashTimer = 0;
        clearSparks();
        int sw = this.screenWidth;
        if (sw < this.screenHeight) sw = this.screenHeight;
        this.streakTick = 0;
        for (int j = 0; j < this.streakCount; j++) {
            int len = sw >> 4;
            this.streakLen[j] = len + game.randomInt(len);
            this.streakPos[j] = game.randomInt(sw);
            this.streakLane[j] = game.randomInt(sw);
        }

        // Centres the view on the grid, with x taken from the level's start position and y from
        // the player car.
        this.trackMap.setScroll(this.mapWidth - (this.screenWidth >> 1), (this.carY[this.playerCar] >> 8) - (this.screenHeight >> 1) + (this.carHeight >> 1));
    }

    /**
     * Drops this scene's references to its images, animations, tile sheet and track map.
     * Afterwards the loadSprites stages and setupRound must run again before render or tick.
     */
    public void releaseSprites() {
        if (redFlagImage != null) {
            redFlagImage = null;
        }

        if (iconImages != null) {
            iconImages = null;
        }

        if (smokeImages != null) {
            smokeImages = null;
        }

        if (startMachineImage != null) {
            startMachineImage = null;
        }

        if (lapImage != null) {
            lapImage = null;
        }

        if (digitImage != null) {
            digitImage = null;
        }

        if (timeDigitImage != null) {
            timeDigitImage = null;
        }

        if (flagsImage != null) {
            flagsImage = null;
        }

        if (carFrames != null) {
            carFrames = null;
        }

        if (ghostColorFrames != null) {
            ghostColorFrames = null;
        }

        if (ghostFrames != null) {
            ghostFrames = null;
        }

        if (playerLabel != null) {
            playerLabel = null;
        }

        if (tileSheet != null) {
            tileSheet = null;
        }

        if (trackMap != null) {
            trackMap = null;
        }
    }

    /**
     * Loads one group of assets per stage number; the caller picks the stages. Stage 7 reads
     * carCount and carColorIndex and stage 6 reads carModels, so both need setupRound first. Stage
     * 0 reads altLayout, and stage 4 reads snowEnabled and levelPalette from setupRound.
     */
    public void loadSprites(int stage) {
        switch (stage) {
            case 7: {
                for (int i = 0; i < carCount; i++) {
                    if (i == playerIndex) {
                        playerLabel = game.loadSpriteByName("" + (carColorIndex[i] + 1));
                    }
                    driverSprites[i] = game.loadSprite("GIRL1", "GIRL" + (carColorIndex[i] + 1));
                }
                break;
            }

            case 4: {
                // With snow the first three smoke frames load first and the loop continues from 4.
                // Either way frames 1..5 are requested, and a frame that comes back null reuses
                // the one before it.
                clearFlashes();
                smokeImages = new BitmapHolder[5];

                int i;
                if (snowEnabled) {
                    if (levelPalette != 2) {
                        for (i = 1; i <= 3; i++) {
                            smokeImages[i - 1] = game.loadBitmap("" + i);
                        }
                    } else {
                        for (i = 1; i <= 3; i++) {
                            smokeImages[i - 1] = game.loadBitmap("" + i);
                        }
                    }
                } else {
                    i = 1;
                }

                if (levelPalette != 2) {
                    for (; i <= 5; i++) {
                        smokeImages[i - 1] = game.loadBitmap("" + i);
                    }
                } else {
                    for (; i <= 5; i++) {
                        smokeImages[i - 1] = game.loadBitmap("" + i);
                    }
                }

                for (int k = 1; k < 5; k++) {
                    if (smokeImages[k] == null) {
                        smokeImages[k] = smokeImages[k - 1];
                    }
                }
                break;
            }

            case 5:
                lapImage = game.loadSpriteByName("GUI_FB");
                // Step sizes split each strip into its frame count: 4 laps, 5 digits, 12 time
                // glyphs and 4 flags. drawHud and render clip to these heights.
                lapImageStep = lapImage.getHeight() / 4;
                digitImage = game.loadSpriteByName("");
                digitImageStep = digitImage.getHeight() / 5;
                timeDigitImage = game.loadSpriteByName("");
                timeDigitStep = timeDigitImage.getHeight() / 12;
                flagsImage = game.loadSpriteByName("GUI_FLAGS");
                flagsStep = flagsImage.getHeight() / 4;
                break;

            case 3: {
                // Snow arrays are sized here, so updateSnow and drawSnow need this stage whenever
                // snowEnabled is set. Flakes start spread over twice the larger screen side, with
                // speeds from a base of that side / 36.
                this.snowCount = 35;
                this.snowX = new int[this.snowCount];
                this.snowY = new int[this.snowCount];
                this.snowSpeed = new int[this.snowCount];

                int screenDimension = game.screenWidth;
                if (screenDimension < game.screenHeight) {
                    screenDimension = game.screenHeight;
                }
                this.snowCounter = 0;
                int speedBase = screenDimension / 36;

                for (int i = 0; i < this.snowCount; i++) {
                    this.snowX[i] = game.randomInt(screenDimension) * 2;
                    this.snowY[i] = game.randomInt(screenDimension) * 2;
                    this.snowSpeed[i] = (speedBase >> 1) + game.randomInt(speedBase);
                }
                break;
            }

            case 6: {
                carFrames = new SpriteAnimation[carCount];
                ghostColorFrames = new SpriteAnimation[carCount];
                ghostFrames = new SpriteAnimation[carCount];

                for (int i = 0; i < carCount; i++) {
                    carFrames[i] = new SpriteAnimation(game);
                    // Body and ghost animations use the car model's low three bits plus one; the
                    // ghost colour layer uses the colour index plus one.
                    carFrames[i].load("", game.loadSprite("", "" + ((carModels[i] & 7) + 1)));
                    ghostColorFrames[i] = new SpriteAnimation(game);
                    ghostColorFrames[i].load("", game.loadSprite("", "" + (carColorIndex[i] + 1)));
                    ghostFrames[i] = new SpriteAnimation(game);
                    ghostFrames[i].load("", game.loadSprite("", "" + ((carModels[i] & 7) + 1)));
                }
                break;
            }

            case 1:
                redFlagImage = game.loadSpriteByName("GUI_RED");
                startMachineImage = game.loadSpriteByName("SMACHINE");
                break;

            case 0:
                iconImages = new BitmapHolder[5];

                if (!altLayout) {
                    iconImages[0] = game.loadSpriteByName("");
                    iconImages[1] = iconImages[0];
                    iconImages[2] = game.loadSpriteByName("");
                    iconImages[3] = game.loadSpriteByName("");
                    iconImages[4] = game.loadSpriteByName("");
                } else {
                    iconImages[0] = game.loadSpriteByName("");
                    iconImages[1] = game.loadSpriteByName("");
                    iconImages[2] = game.loadSpriteByName("");
                    iconImages[3] = game.loadSpriteByName("");
                    iconImages[4] = game.loadSpriteByName("");
                }

                // Icons the loader returns as null fall back to icon 0, so render can index all
                // five.
                if (iconImages[1] == null) {
                    iconImages[1] = iconImages[0];
                }

                if (iconImages[2] == null) {
                    iconImages[2] = iconImages[0];
                }

                if (iconImages[3] == null) {
                    iconImages[3] = iconImages[0];
                }

                if (iconImages[4] == null) {
                    iconImages[4] = iconImages[0];
                }
                break;

            default:
                break;
        }
    }

}
