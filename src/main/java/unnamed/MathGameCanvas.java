/*
 * Runs a 10 by 10 arithmetic grid game on a fixed 240 by 320 canvas: the player fills each cell
 * with the sum, difference, product or quotient of that cell's top and left header numbers. run()
 * loops forever: it sleeps about 100 ms, calls tick() to update a state machine keyed on screen
 * and subState, then paints through drawFrame(), which switches on the same screen numbers. Key
 * events are kept as single bits, and processInput() turns them into per-tick pressed bits and
 * buffered digits. Options, statistics, top-ten tables and one bookmarked board persist in a
 * single 178-byte record, written by writeSave() and read back by readSave(). Images and MIDI
 * tracks load by name from the application's resources.
 */
package unnamed;

import client.Keisannou;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas, game loop and music listener in one object. tick() updates the shared fields and
 * drawFrame() draws from them, both keyed on screen and subState. Painting also advances a few
 * values of its own: the logo frame, the title delay and the reveal marks.
 */
public final class MathGameCanvas
    extends Canvas
    implements Runnable, PlayerListener
{
    /**
     * Cursor column and row saved when the left soft key pauses play. The pause menu's continue
     * entry copies them back, together with screenBackup and subStateBackup.
     */
    private static int cursorXBackup;
    private static int cursorYBackup;
    /**
     * Help page shown on screen 13. navigateHelp wraps it within 0..3, and it is reset to 0
     * whenever help is left.
     */
    private static int helpPage;
    /**
     * Loaded in loading step 16. It is drawn left of the bottom centre at x = 120 - 1.5 glyph
     * widths and y = 320 - font height - 4.
     */
    private Image okIcon;
    /**
     * Track index of the last playMusic call that got past the mute check. When play resumes, the
     * system pause screen restarts this track.
     */
    private int musicId;
    /**
     * Set by the title prompt (left soft key on, right soft key off) and flipped together with
     * musicOn in settings. Round, certificate and result music start only while it is true.
     */
    private boolean soundOn;
    private int logoTimer = 0;             // 起始动画控制
    /**
     * Images for the four pause-menu rows, loaded in the constructor; pauseMenuIndex picks the
     * highlighted one.
     */
    private Image[] pauseMenuIcons = new Image[4];
    private String[] pauseMenuIconNames = new String[] {
        "jiemian_jixu", "jiemian_bangzhu", "jiemian_shezhi",
        "jiemian_hui"};
    private AnimationData logoAnim;        // LOGO 动画
    private boolean pendingResume = false;
    /**
     * helpDirty makes drawHelpPage rebuild helpBuffer, and settingsDirty does the same for the
     * settings pages. Both are set when those screens are opened and cleared by the pause menu's
     * continue entry.
     */
    private boolean helpDirty = true;
    private boolean settingsDirty = true;
    /**
     * True when help or settings were opened from the pause menu. The right soft key then returns
     * to the pause menu instead of the main menu, and settings show four rows without the
     * wallpaper row.
     */
    private boolean helpFromPause = false;
    private boolean settingsFromPause = false;
    /**
     * Becomes true once the title has been shown for about 20 paints; only then does the title
     * accept soft keys. Screen 0 uses it as a one-shot request to start the logo track, and screen
     * 16 sets it again when sound is on.
     */
    private boolean introDone;
    /**
     * Advanced by fadeStep on each title paint: 2000 / 100 gives 20 paints before the prompt
     * appears.
     */
    private int introTimer;
    private static long fadeStep = 100L;   // 淡入步进
    private Image exitBackground;
    /**
     * Small system font. The constructor measures glyphWidth and fontHeight from it to lay out the
     * OK icon, the pause entries and the credit lines, while paint() draws text with a
     * proportional font of the same size.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int glyphWidth;
    private int fontHeight;
    /**
     * Highlighted pause-menu row: 0 continue, 1 help, 2 settings, 3 return to the main menu. Up
     * and down wrap through 0..3.
     */
    private int pauseMenuIndex = 0;
    private Keisannou midlet;              // 主游戏 MIDlet
    /**
     * Screen that was showing when hideNotify switched to the pause screen 24; confirming on
     * screen 24 returns to it.
     */
    private int pausedScreen;
    /**
     * Image of the single save record; readSave documents its byte layout. After a load whose
     * length matches, it becomes the loaded record, so bytes that writeSave leaves alone keep
     * their saved values.
     */
    private byte[] saveBuffer = new byte[178];
    private int screen;                    // 当前界面
    private int subState;                  // 当前子态
    /**
     * Cache stage for backBuffer. 0 makes drawFrame redraw the static parts of the current screen
     * into the buffer, and 1 means the buffer is current. On the board, 2 and 3 request partial
     * updates (reveal marks, redraw of the cell just left). The record screens park it at 99.
     */
    private int drawPhase;
    /**
     * Screen saved when the left soft key pauses play; the pause menu's continue entry restores it
     * together with subStateBackup.
     */
    private int screenBackup;
    private int subStateBackup;
    /**
     * Guard against drawFrame running inside itself; it stays set for the length of one frame.
     */
    private boolean painting;
    /**
     * Action queued by a key during tick and carried out at the end of the same tick, after the
     * screen logic. 2 pauses or returns to the menu, 3 opens the bookmark prompt, 1 jumps to the
     * reveal screen, and 0 means none.
     */
    private byte pendingAction;
    /**
     * Yes/no cursor shared by the return-to-menu prompt (screen 11) and the bookmark prompt
     * (screen 14): 0 is yes, 1 is no. Up, down, 2 and 8 toggle it with XOR.
     */
    private int menuCursor;
    /**
     * Same yes/no cursor for the exit confirmation on screen 15.
     */
    private int exitCursor;
    /**
     * Set from outside to make the next tick drop all key state and restart the frame clock, so
     * time spent away is not added to frameDelta.
     */
    public boolean resetTiming;
    private PlayState keys;                // 键盘输入状态
    /**
     * Multi-use counter. While answers are revealed, it counts the cells uncovered so far
     * (0..100). In the menu flow, it records how the rules screen was reached: 0 after choosing a
     * range, 1 from the previous-choice row, 2 from the bookmark row. That value decides where the
     * right soft key goes back to.
     */
    private int cellCounter;
    /**
     * Field used as the loop index by several drawing helpers and by setupRound, so none of these
     * loops may be nested inside another.
     */
    private int loopIndex;
    /**
     * Static cursor shared by all screens. On the board it is the cell column and row (0..9); on
     * menus, cursorRow is the highlighted row.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Incremented once per tick, and its bits time the animations. frameCounter & 3 moves the
     * cursor arrows by 0..3 pixels, and bit 2 (value 4) blinks the cursor cell and new records
     * every 4 ticks. Overflow from 127 to -128 keeps these low bits cycling.
     */
    private static byte frameCounter = 0;
    private static long lastTime;          // 上一帧时间戳
    private static int frameDelta;         // 帧间隔
    /**
     * Counts down by frameDelta in timerExpired. For example, timer = 2000 with 100 ms ticks
     * reaches 0 after 20 ticks and expires on the 21st, when it drops below 0.
     */
    private static int timer;              // 计时器
    /**
     * Track requested by the last playMusic call, recorded even when sound is off; -1 until then.
     * onMediaEnd uses it to restart the track.
     */
    private short lastMusic = -1;
    private Random random = new Random();
    /**
     * Music toggle from settings and the save. Drawing the settings page copies soundOn into it.
     */
    private boolean musicOn;
    private Image backBuffer;              // 双缓冲
    private Image helpBuffer;              // 帮助页缓冲
    private Graphics backGraphics;
    private Graphics helpGraphics;
    /**
     * Wallpaper choice 0..5, or 6 for a random wallpaper picked at load and at each startRound.
     * The settings screen only cycles 0..5.
     */
    private int wallIndex;
    /**
     * When true, a rules page (screen 12) is shown before each new game.
     */
    private boolean hintOn;
    /**
     * Round clock in milliseconds. Basic mode counts up from 0 and stops at 5999000 (99:59). The
     * other modes count down from timeLimits[mode] and end the round at 0.
     */
    private int timeLeft;
    /**
     * Current game mode: 0 basic, 1 time limit, 2 mixed over four rounds, 3 survival, -1 none yet.
     * It indexes timeLimits and modeNames and decides grading, timing and results.
     */
    private int mode;
    /**
     * Operation of the current board: 0 add, 1 subtract, 2 multiply, 3 divide. computeAnswer, the
     * popups and the operator icons key off it.
     */
    private int operation;
    /**
     * Number range of the board. For add and subtract, bit 0 selects 1..20 instead of 1..10 and
     * bit 1 adds negative numbers, giving 0..3. Multiply uses 0 or 2. Divide uses 0..2 for
     * dividends up to 20, 50 or 100.
     */
    private int level;
    /**
     * Menu choices. startRound copies them into mode, operation and level, and loading a
     * bookmarked board restores them from the save.
     */
    private int selectedMode;
    private int selectedOperation;
    private int selectedLevel;
    /**
     * Boards completed in survival mode, shown as the stage number and capped at 999. It is the
     * score entered in the survival table.
     */
    private int survivalStage;
    /**
     * Round 0..3 of the mixed mode; opOrder[roundIndex] gives its operation.
     */
    private int roundIndex;
    /**
     * Shuffled permutation of 0..3 that fixes the order of operations across the four mixed-mode
     * rounds.
     */
    private short[] opOrder = new short[4];
    /**
     * Header numbers: operands[0][col] runs along the top and operands[1][row] down the left. -1
     * marks an empty slot.
     */
    private int[][] operands = new int[2][10];
    /**
     * Entry order option: 0 moves along a row then down, 1 moves down a column then right. The
     * reveal follows the same order.
     */
    private int transposed;
    /**
     * Typed magnitude per cell, indexed [col][row]. The sign is kept separately in cellFlags bit
     * 0x8000.
     */
    private int[][] answers = new int[10][10];
    /**
     * Per-cell state, indexed [col][row]. Bits 1, 2 and 4 record the digits typed, and 7 means the
     * entry was committed. 0x8000 marks a minus sign, and grading sets 0x4000 for a correct
     * answer.
     */
    private int[][] cellFlags = new int[10][10];
    /**
     * One bit per column for each row, set when a cell gets its first digit and cleared when it is
     * erased. The board counts as full when every row equals 1023 (all ten bits set).
     */
    private int[] rowMask = new int[10];
    /**
     * Correct cells counted while the reveal draws its circle marks.
     */
    private int markCount;
    /**
     * Correct cells on the graded board. In mixed mode it becomes the sum of all rounds' scores so
     * far.
     */
    private int correctCount;
    /**
     * Mode whose results are on screen 9, or -1 when the records were opened from the main menu.
     * It limits which record pages left and right can reach.
     */
    private int resultMode;
    /**
     * Indexed by operation and level. perfectCounts counts boards with all 100 cells correct, and
     * playCounts counts every graded basic board. Both are saved and feed the records table and
     * the success-rate chart.
     */
    private int[][] perfectCounts = new int[4][4];
    private int[][] playCounts = new int[4][4];
    /**
     * Top-ten tables, highest first: row 0 time-limit scores, row 1 mixed-mode totals, row 2
     * survival stages.
     */
    private int[][] highScores = new int[3][10];
    /**
     * Four-slot scratch array. It holds per-level success percentages for the chart, and
     * per-operation round scores in mixed mode.
     */
    private int[] percents = new int[4];
    /**
     * Pool of candidate header numbers, shuffled in place. Its 100 slots fit the largest pool,
     * 1..100 for division dividends.
     */
    private short[] deck = new short[100];
    /**
     * Set to 1 by the right soft key during play. The next tick erases the cursor cell before
     * handling any other input.
     */
    private int clearPending;
    /**
     * Bit 0 says a saved board exists and adds a fifth row to the operation menu. Bit 15 says the
     * current start resumes that board, so setupRound keeps the loaded operands. Screen 16 clears
     * bit 15.
     */
    private int bookmark;
    /**
     * Cell the cursor just left. It is redrawn with its committed colour when drawPhase is 3.
     */
    private int lastCellX;
    private int lastCellY;
    /**
     * Table position of the last new high score, or -1 if there is none. The results screen blinks
     * that row.
     */
    private int rankIndex;
    /**
     * Input option A (0) or B (1). keyMasks[0] holds the minus key and keyMasks[1] the next-cell
     * key: star and pound under A, swapped under B.
     */
    private int inputOption;
    private int[] keyMasks = new int[2];
    /**
     * Start time per mode in milliseconds. The extra 999 keeps the first whole second on the
     * display: 80999 shows as 1:20 and 240999 as 4:00. Basic mode counts up, so its entry is 0.
     */
    private static int[] timeLimits = {0, 80999, 240999, 420999};
    private boolean loaded = false;
    /**
     * keysDown holds the bit of the key that is down, and 0 once it is released. keysLast keeps
     * the last pressed bit until processInput consumes it, so a press released between ticks is
     * still seen.
     */
    private int keysDown = 0;
    private int keysLast = 0;
    private int stateCarry = 0;
    /**
     * Set by keyPressed and consumed by processInput; it marks a fresh press since the previous
     * tick.
     */
    private boolean keyPending = false;
    private boolean keyNow = false;
    private int keysCur;
    private int keysRaw;
    private int keysEdge;
    private int lastEdge;
    private int repeatKeys;
    private int lastRepeat;
    /**
     * idleCount counts the ticks a key has been held, so a held key is muted for its first ticks
     * before it repeats.
     */
    private int repeatCount = 0;
    private int idleCount = 0;
    /**
     * Digit strips. The medium strip holds 0..9 at 8-px steps, with the minus glyph at x 80 and
     * one colour per 14-px row. The large strip steps 13 px per glyph. The small one steps 8 px
     * with 7-px glyphs.
     */
    private Image largeDigits;
    private Image mediumDigits;
    private Image smallDigits;
    private String[] digitFontNames = new String[] {
        "number_large", "number_midium", "number_small"};
    private Image boardBg;
    private String[] wallNames = new String[] {
        "wall_01", "wall_02", "wall_03", "wall_04", "wall_05", "wall_06"};
    /**
     * UI icons, loaded one per tick during loading except slot 13, which is skipped there.
     * uiIcons[15] is the plain background of most full-screen pages, and uiIcons[14] is a strip of
     * 19-px soft-key tiles.
     */
    private Image[] uiIcons = new Image[16];
    private String[] uiIconNames = new String[] {
        "copy", "csr1", "csr2", "time", "saiten1", "saiten2",
        "tokuten", "saiten_maru", "saiten_batsu", "kaitou1", "kaitou2",
        "tsugi1", "tsugi2", "stage", "softkey", "bg_0"};
    private Image background;              // 标题背景
    private Image titleLogo;
    private Image titleStripe;
    private Image titleTagline;
    private String[] bootNames = new String[] {
        "Kemco", "title", "ui_main_title", "ui_set_music", "logo2"};
    private Image modeIcon;
    private String[] modeNames = new String[] {
        "mode_ganso", "mode_timelimit", "mode_ultimate", "mode_survival"};
    private Image operatorIcon;
    private Image operatorIconAlt;
    private String[] operatorNames = new String[] {
        "mode_tashi", "mode_hiki", "mode_kake", "mode_wari", "i_tashi",
        "i_hiki", "i_kake", "i_wari"};
    private Image resultImage;
    private String[] resultNames = new String[] {"syoujou1", "syoujou2"};
    private Image sealImage;
    private String[] sealNames = new String[] {"hanko1", "hanko4", "hanko3", "hanko2"};
    private Image overlayImage;            // 通用叠加图
    private String[] popupNames = new String[] {
        "pup_tashi", "pup_hiki", "pup_kake", "pup_wari", "pup_youi",
        "pup_don", "pup_timeup", "pup_zannen"};
    /**
     * Label images, indexed by position in textImageNames. Drawing code uses fixed indexes into
     * it, such as 9..12 for the four operations and 17/18 for on and off.
     */
    private Image[] textImages = new Image[41];
    /**
     * Labels for the nine top-menu rows, indexed by cursorRow.
     */
    private Image[] menuTextImages = new Image[9];
    private String[] menuTextNames = new String[] {
        "text_zenkai", "text_mode01", "text_mode02", "text_rank",
        "text_option", "text_asobi", "text_about", "text_moregame",
        "text_exitgame"};
    private String[] textImageNames = new String[] {
        "text_mode01", "text_mode02", "text_zenkai", "text_shiori",
        "text_rank", "text_option", "text_mode03", "text_mode04",
        "text_mode05", "text_tashi", "text_hiki", "text_kake",
        "text_wari", "text_sound", "text_idou", "text_kaisetsu",
        "text_haikei", "text_ON", "text_OFF", "text_ari", "text_nashi",
        "text_10made", "text_20made", "text_point", "text_seitou",
        "text_syoujou", "text_kakutoku", "text_asobi", "text_yoko",
        "text_tate", "text_20", "text_50", "text_100", "text_A",
        "text_B", "text_nopt", "text_nopt_1", "text_nopt_2",
        "text_nopt_3", "text_nopt_4", "text_ganso"};
    private Image wallLabel;
    private String[] wallTextNames = new String[] {
        "text_kabe1", "text_kabe2", "text_kabe3", "text_kabe4", "text_kabe5",
        "text_kabe6", "text_kabe7", "text_kabe8", "text_random"};
    /**
     * Record-screen artwork, as used by drawFrame: 0..3 row labels, 4 and 5 cell frames, 6 the
     * new-record marker, 7..13 column and axis labels.
     */
    private Image[] recordIcons = new Image[14];
    private String[] recordIconNames = new String[] {
        "syou1", "syou2", "syou3", "syou4", "syou5", "syou6",
        "kiroku_koushin", "c_10made", "c_20made", "c_nashi", "c_ari",
        "c_20", "c_50", "c_100"};
    /**
     * Three rank badges, reloaded for each table page: first place, second place, and one shared
     * by ranks 3..10. The survival table uses the second set of names.
     */
    private Image[] rankImages = new Image[3];
    private String[] rankNames = new String[] {
        "rank_a1", "rank_a2", "rank_a3", "rank_b1", "rank_b2",
        "rank_b3"};
    private Image categoryImage;
    private String[] explainNames = new String[] {
        "kaisetsu_wa", "kaisetsu_sa", "kaisetsu_seki", "kaisetsu"};
    /**
     * MIDI file names under /midi; playMusic and createPlayer take an index into this array.
     */
    private String[] midiNames = new String[] {
        "click", "move", "title", "game_ganso", "timelimit", "ultimate", "survival",
        "ganso_hyousyou", "ganso_zannen", "ranking", "lhz"};
    /**
     * Packed RGB values: white, black and the panel fill colour used by drawPanel and the settings
     * boxes.
     */
    private static int[] colors = {16777215, 0, 11662500};
    private String[][] helpText = new String[][] {
        {"　 说 明 1 　", "本游戏属于学校教", "育类", "适合人群年龄5-",
         "12岁", "备注：游戏中不可", "更改壁纸。", "", ""},
        {"　 说 明 2 　", "移动位置：方向键",
         "输入数字：数字键", "输入选项为A时",
         "-号：*键,下一组：#键", "输入选项为B时",
         "-号：#键,下一组：*键", "删除或修改：右软键", ""},
        {"　 说 明 3 　", "输入答案有两种方",
         "法。如下：", "例:希望在方格内",
         "输入数字5，", "有以下两个方法",
         "1:输入“5”“#”", "2:输入“0”“5”", ""},
        {"　 说 明 4 　", "主菜单中【上回",
         "记录】保存的是上回", "的模式或算法。",
         "", "", "", "", ""},
        {"　 说 明 5 　", "主菜单中的【上回",
         "记录】保存的是上回", "的模式或算法。",
         "", "", "", "", ""},
        {"　 说 明 3 　", "输入答案有两种方",
         "法。如下：", "例:希望在方格内",
         "输入数字5，", "有以下两个方法",
         "1:输入“5”“#”", "2:输入“0”“5”", ""}};
    // 各模式的规则说明
    private static String[][] messageText = {
        {"○普通模式:加法", "把上面的红色数字", "和左边的红色数字",
         "相加，填入结果。", "千万不要粗心哦！", "", "", ""},
        {"○普通模式:减法", "把上面的红色数字", "和左边的红色数字",
         "相减，输入答案。", "", "", "", ""},
        {"○普通模式:乘法", "把上面的红色数字", "和左边的红色数字",
         "相乘，输入答案。", "", "", "", ""},
        {"○普通模式:除法", "把上面的红色数字", "和左边的红色数字",
         "相除，输入答案，", "余数可以舍去哦。", "", "", ""},
        {"○时间限定", "在规定的时间内你", "能得多少分呢？如",
         "果能拿100分你就", "是个天才啦！试着", "把画面都填满吧！", "", ""},
        {"○终极混算", "把加减乘除四则运", "算混在一起，要掌",
         "握好运算关系，加", "油得分哦！这就是", "终极混算啦！", "", ""},
        {"○生存挑战", "如果有一个计算错", "误，游戏马上会被",
         "结束。是不是有点", "让人紧张啊！计算", "时间超过7分，游",
         "戏视为超时。", "看你能坚持几关！"}};
    private boolean horizontalNav = false;
    /**
     * When true, left and right in navigateMenu move the row just as up and down do. The top menu
     * sets it, and the settings and help screens clear it.
     */
    private boolean sideKeysMoveRows = false;
    /**
     * True when the current track should restart at END_OF_MEDIA; playMusic sets it from its flag.
     */
    private boolean loopMusic = true;
    /**
     * Current music player, or null when none is playing; releasePlayer tears it down and nulls
     * it.
     */
    private Player player = null;
    private final String[] creditLines = new String[] {
        "", "开发商：示例工作室", "客服电话：", "0000000000", "客服邮箱：",
        "support@studio.example", ""};

    /**
     * Maps one key code to one bit. Digits 0..9 become 1 << digit; star is 0x8000, pound 0x10000,
     * and the soft keys 0x40000 and 0x80000. Game actions left, right, up, down and fire become
     * 0x400, 0x800, 0x1000, 0x2000 and 0x4000. A newer press replaces the earlier bit, so only one
     * key is tracked at a time.
     */
    public final void keyPressed(int keyCode) {
        int keyBit = 0;                 // 位掩码
        if (keyCode == Canvas.KEY_NUM0) keyBit = 1;
        if (keyCode == Canvas.KEY_NUM1) keyBit = 2;
        if (keyCode == Canvas.KEY_NUM2) keyBit = 4;
        if (keyCode == Canvas.KEY_NUM3) keyBit = 8;
        if (keyCode == Canvas.KEY_NUM4) keyBit = 16;
        if (keyCode == Canvas.KEY_NUM5) keyBit = 32;
        if (keyCode == Canvas.KEY_NUM6) keyBit = 64;
        if (keyCode == Canvas.KEY_NUM7) keyBit = 128;
        if (keyCode == Canvas.KEY_NUM8) keyBit = 256;
        if (keyCode == Canvas.KEY_NUM9) keyBit = 512;
        if (keyCode == Canvas.KEY_STAR) keyBit = 32768;
        if (keyCode == Canvas.KEY_POUND) keyBit = 65536;
        if (keyCode == -6) keyBit = 262144;      // 左软键
        if (keyCode == -7) keyBit = 524288;      // 右软键
        // Game actions are looked up only when the code is not a digit, star, pound or soft key.
        // On keypads where 2, 4, 6 and 8 double as arrows, those keys therefore arrive as digit
        // bits, which is why menus test masks such as 0x410 (left or 4).
        if (keyBit == 0) {
            int gameAction;                   // getGameAction 结果
            if ((gameAction = getGameAction(keyCode)) == Canvas.FIRE) keyBit = 16384;
            if (gameAction == Canvas.UP)       keyBit = 4096;
            if (gameAction == Canvas.DOWN)     keyBit = 8192;
            if (gameAction == Canvas.LEFT)     keyBit = 1024;
            if (gameAction == Canvas.RIGHT)    keyBit = 2048;
        }
        // Both fields get the bit. keysDown follows the physical key, while keysLast keeps the bit
        // even if keyReleased runs before the next tick.
        keysDown = keyBit;
        keysLast = keysDown;
        keyPending = true;
    }

    /**
     * Only clears the live key. keysLast still holds the last bit, and processInput drops it one
     * tick later.
     */
    public final void keyReleased(int keyCode) {
        keysDown = 0;
    }

    /**
     * Runs once per tick and turns the raw key state into keys.current/keys.pressed. A new press
     * reports on its first tick. A held key is then muted for up to six ticks, and after that it
     * reports on every tick.
     */
    private void processInput() {
        // Reads keysLast rather than keysDown, so a key pressed and released between two ticks is
        // still reported for one tick.
        keysCur = keysLast;
        keysRaw = keysDown;
        // From here on, keysLast follows the live state, so the copied tap is gone on the
        // following tick.
        if (keysLast != keysDown) {
            keysLast = keysDown;
        }
        keysEdge = keysCur;
        keyNow = keyPending;
        if (keysEdge == lastEdge && !keyNow) {
            keysEdge = 0;
        } else {
            lastEdge = keysEdge;
        }
        keyPending = false;
        repeatKeys = keysCur;
        if (repeatKeys == lastRepeat) {
            repeatKeys = 0;
            repeatCount++;
            if (repeatCount >= 4) {
                repeatKeys = keysCur;
                repeatCount = 0;
            }
        } else {
            lastRepeat = repeatKeys;
            repeatCount = 0;
        }
        // Worked case with ticks of about 100 ms. A fresh press reports on tick 1 and sets
        // idleCount to 1. While the key is held, ticks 2 to 6 report nothing as idleCount climbs
        // to 6, and from tick 7 on it reports every tick, giving auto-repeat. Releasing the key
        // resets idleCount to 0.
        keys.current = keys.pressed = keysCur;
        if (keyNow) {
            idleCount++;
        } else if (keysRaw == 0) {
            idleCount = 0;
            keys.pressed = 0;
            keys.current = 0;
        } else if (idleCount < 6) {
            keys.pressed = 0;
            keys.current = 0;
            idleCount++;
        }
        // 记录数字键（最多两位）
        if ((keys.current & 0x3FF) != 0 && keys.digitCount < 2) {
            // keys.current holds a single bit, so the switch turns bit n back into digit n. Digits
            // are buffered on every screen, up to two at a time. Further digits are dropped until
            // the play screen consumes the buffer or a play start resets keys.digitCount.
            switch (keys.current) {
                case 1:
                    keys.digits[keys.digitCount] = 0;
                    break;
                case 2:
                    keys.digits[keys.digitCount] = 1;
                    break;
                case 4:
                    keys.digits[keys.digitCount] = 2;
                    break;
                case 8:
                    keys.digits[keys.digitCount] = 3;
                    break;
                case 16:
                    keys.digits[keys.digitCount] = 4;
                    break;
                case 32:
                    keys.digits[keys.digitCount] = 5;
                    break;
                case 64:
                    keys.digits[keys.digitCount] = 6;
                    break;
                case 128:
                    keys.digits[keys.digitCount] = 7;
                    break;
                case 256:
                    keys.digits[keys.digitCount] = 8;
                    break;
                case 512:
                    keys.digits[keys.digitCount] = 9;
                    break;
                default:
                    break;
            }
            keys.digitCount++;
        }
    }

    /**
     * Sets up the first state, the title prompt (screen 18, via initTitle), along with back
     * buffers, the logo animation, pause icons and option defaults, then overlays those defaults
     * with the saved record. Nothing here starts the thread that runs run().
     */
    public MathGameCanvas(Keisannou midlet) {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.midlet = midlet;
        setFullScreenMode(true);
        // Holds the current and pressed bits and the digit buffer that processInput fills.
        keys = new PlayState(3);
        initTitle();
        subState = 0;
        cellCounter = 0;
        background = loadImage(bootNames[0]);
        lastTime = System.currentTimeMillis();
        timer = 1000;
        painting = false;
        pendingAction = 0;
        screenBackup = 0;
        resetTiming = false;
        // Key mapping for input option A until the save is read; it is rebuilt below from the
        // loaded inputOption.
        keyMasks[0] = 32768;
        keyMasks[1] = 65536;
        // 双缓冲
        backBuffer = Image.createImage(240, 320);
        backGraphics = backBuffer.getGraphics();
        // A second off-screen page for the help and settings screens, so they leave the board
        // cached in backBuffer untouched.
        helpBuffer = Image.createImage(240, 320);
        helpGraphics = helpBuffer.getGraphics();
        this.logoTimer = 0;
        logoAnim = loadAnimation("logo",
                new String[] {"bg", "logo3", "logo2", "logo5"});
        for (int i = 0; i < 4; i++) {
            pauseMenuIcons[i] = loadImage(pauseMenuIconNames[i]);
        }
        System.gc();
        musicOn = true;
        hintOn = true;
        transposed = 0;
        wallIndex = 0;
        inputOption = 0;
        bookmark = 0;
        mode = -1;
        operation = -1;
        level = -1;
        // Statistics are zeroed and operands marked empty first, so these are the values left in
        // place when no record can be read.
        for (int i = 0; i < 16; ++i) playCounts[i / 4][i % 4] = 0;
        for (int i = 0; i < 16; ++i) perfectCounts[i / 4][i % 4] = 0;
        for (int i = 0; i < 30; ++i) highScores[i / 10][i % 10] = 0;
        for (int i = 0; i < 20; ++i) operands[i / 10][i % 10] = -1;
        // 读取保存数据
        try {
            readSave("SAVE");
        } catch (Exception e) {
        }
        // mode is forced back to -1 after loading. The top menu's previous-choice row therefore
        // stays unavailable until a game has started in this session, while operation, level and
        // the selected choices keep their loaded values.
        mode = -1;
        // Rebuilds the minus and next key masks from the loaded option. Under B (1), minus becomes
        // pound and next becomes star.
        keyMasks[inputOption] = 32768;
        keyMasks[inputOption ^ 1] = 65536;
        // Used to place the OK icon and to stack pause entries and text lines.
        glyphWidth = font.stringWidth("您");
        fontHeight = font.getHeight();
    }

    /**
     * Draws the current screen into paint, caching static layers in backBuffer as drawPhase
     * allows. Most cases leave with break draw and skip the shared soft-key icon at the end. Some
     * cases also change state while painting: the logo frame counter, the reveal's circle marks
     * and markCount.
     */
    private void drawFrame(Graphics paint) {
        if (painting) {
            return;          // 防重入
        }
        painting = true;
        draw: {
            switch (screen) {
                case 0: {              // 开机动画
                    logoTimer++;
                    paint.setColor(0);
                    paint.fillRect(0, 0, 240, 320);
                    // The logo holds its last frame once logoTimer passes the sequence length.
                    // tick moves on to loading when logoTimer exceeds that length.
                    int frameIndex = logoTimer < logoAnim.sequences[0].count
                            ? logoTimer : logoAnim.sequences[0].count - 1;
                    logoAnim.draw(paint, logoAnim.sequences[0].frames[frameIndex], 32, 56);
                    break draw;
                }
                case 1:                // 进度条
                    paint.setColor(128);
                    paint.fillRect(0, 0, 240, 320);
                    paint.setColor(16777215);
                    paint.drawString("数据读取中", 120, 120, 17);
                    paint.drawRect(58, 160, 123, 18);
                    paint.setColor(16776960);
                    // subState runs 0..20 during loading, so the bar grows 6 px per step, up to
                    // 120 px inside the 123-px frame.
                    paint.fillRect(60, 162, subState * 6, 15);
                    break draw;
                case 2:                // 主菜单
                    if (drawPhase == 0) {
                        drawPhase = 1;
                    }
                    paint.drawImage(backBuffer, 0, 0, 20);
                    paint.drawImage(background, 0, 0, 20);
                    paint.drawImage(uiIcons[0], 120, 300, 17);
                    switch (subState) {
                        case 0:
                            // The top menu shows only the current row's label between animated
                            // arrows; the arrow keys step through the nine labels.
                            paint.drawImage(menuTextImages[cursorRow], 120, 272, 17);
                            drawCursorArrows(paint, 120, 274, 60, 1);
                            break;
                        case 10:
                            // bookmark is 0 or 1 here because screen 16 cleared bit 15. The panel
                            // is therefore 78 px high, or 96 px with the extra resume row.
                            drawPanel(paint, 47, 183, 146, 78 + bookmark * 18);
                            // Heading: the basic-mode label, or, for challenge modes 1..3, the
                            // labels at indexes 6..8 (selectedMode + 5).
                            if (selectedMode == 0) {
                                paint.drawImage(textImages[0], 120, 160, 17);
                            } else {
                                paint.drawImage(textImages[selectedMode + 6 - 1], 120, 160, 17);
                            }
                            for (int i = 0; i < 4; i++) {
                                // Operation rows 0..3 sit 18 px apart starting at y 186; the
                                // resume row, when present, follows at y 258.
                                paint.drawImage(textImages[i + 9], 120, i * 18 + 146 + 40, 17);
                            }
                            if (bookmark != 0) {
                                paint.drawImage(textImages[3], 120, 258, 17);
                            }
                            drawCursorArrows(paint, 120, cursorRow * 18 + 146 + 40, 50, 0);
                            drawSoftKey(paint, 220, 301, 1);
                            break;
                        case 11:
                            drawPanel(paint, 47, 183, 146, 78);
                            paint.drawImage(textImages[0], 90, 160, 17);
                            paint.drawImage(textImages[selectedOperation + 9], 160, 160, 17);
                            if (selectedOperation < 2) {
                                for (int i = 0; i < 4; i++) {
                                    // Add and subtract list four rows, which map to levels 0, 2, 1
                                    // and 3 through the {0, 2, 1, 3} table in tick. Odd rows are
                                    // the levels with negative numbers (label 19, even rows 20),
                                    // and rows 2 and 3 are the 1..20 range (label 22, rows 0 and 1
                                    // label 21).
                                    paint.drawImage(textImages[20 - (i & 1)], 94, i * 18 + 146 + 40, 17);
                                    paint.drawImage(textImages[21 + (i >> 1 & 1)], 143, i * 18 + 146 + 40, 17);
                                }
                            } else {
                                // Multiplication offers two rows, levels 0 and 2, drawn one slot
                                // lower (y 204 and 222). The cursor below is shifted down 18 px to
                                // match.
                                paint.drawImage(textImages[20], 94, 204, 17);
                                paint.drawImage(textImages[21], 143, 204, 17);
                                paint.drawImage(textImages[19], 94, 222, 17);
                                paint.drawImage(textImages[21], 143, 222, 17);
                            }
                            if (selectedOperation < 2) {
                                drawCursorArrows(paint, 120, cursorRow * 18 + 146 + 40, 62, 0);
                            } else {
                                drawCursorArrows(paint, 120, cursorRow * 18 + 146 + 18 + 40, 62, 0);
                            }
                            drawSoftKey(paint, 220, 301, 1);
                            break;
                        case 12:
                            paint.drawImage(textImages[0], 90, 160, 17);
                            paint.drawImage(textImages[selectedOperation + 9], 160, 160, 17);
                            drawPanel(paint, 47, 183, 146, 78);
                            // Division rows for dividends up to 20, 50 and 100, which are levels
                            // 0..2.
                            paint.drawImage(textImages[30], 120, 195, 17);
                            paint.drawImage(textImages[31], 120, 213, 17);
                            paint.drawImage(textImages[32], 120, 231, 17);
                            drawCursorArrows(paint, 120, cursorRow * 18 + 146 + 9 + 40, 62, 0);
                            drawSoftKey(paint, 220, 301, 1);
                            break;
                        case 20:
                            drawPanel(paint, 47, 183, 150, 78);
                            paint.drawImage(textImages[1], 120, 160, 17);
                            paint.drawImage(textImages[6], 120, 192, 17);
                            paint.drawImage(textImages[7], 120, 214, 17);
                            paint.drawImage(textImages[8], 120, 236, 17);
                            // Challenge modes are listed 22 px apart; cursorRow r starts mode r +
                            // 1.
                            drawCursorArrows(paint, 120, cursorRow * 22 + 152 + 40, 62, 0);
                            drawSoftKey(paint, 220, 301, 1);
                            break;
                        default:
                            break;
                    }
                    break draw;
                case 3:                // 出题动画
                    // Round intro: the board frame and the mode and operator icons go into
                    // backBuffer once. The popup that tick sets in overlayImage then shows while
                    // subState is below 3.
                    if (drawPhase == 0) {
                        backGraphics.drawImage(boardBg, 0, 0, 0);
                        backGraphics.drawImage(modeIcon, 0, 40, 0);
                        backGraphics.drawImage(operatorIcon, 240, 40, 24);
                        backGraphics.drawImage(operatorIconAlt, 10, 64, 0);
                        backGraphics.drawImage(uiIcons[3], 2, 251, 0);
                        drawPhase = 1;
                    }
                    paint.drawImage(backBuffer, 0, 0, 20);
                    switch (mode) {
                        case 0:
                            paint.drawImage(uiIcons[4], 238, 255, 24);
                            break;
                        case 1:
                            paint.drawImage(uiIcons[6], 238, 251, 24);
                            // Time-limit mode shows markCount in this strip, and survival shows
                            // the stage number.
                            drawDigits(paint, 156, 254, markCount, 3, 0);
                            break;
                        case 2: {
                            // Mixed mode shows icon 4 on the last of its four rounds and icon 11
                            // on earlier ones; the playing screen below blinks the same pair.
                            int icon = roundIndex == 3 ? 4 : 11;
                            paint.drawImage(uiIcons[icon], 238, 251, 24);
                            break;
                        }
                        case 3:
                            drawDigits(paint, 135, 254, survivalStage, 3, 0);
                            break;
                        default:
                            break;
                    }
                    drawTimer(paint);
                    if (subState < 3) {
                        paint.drawImage(overlayImage, 0, 178, 20);
                    }
                    drawSoftKey(paint, 220, 301, 1);
                    break draw;
                case 4: {              // 答题界面
                    switch (drawPhase) {
                        // Full rebuild of the board: frame, icons, OK key, and the twenty header
                        // numbers. Column headers sit at x 38 + 21 * col and row headers at y 79 +
                        // 17 * row.
                        case 0:
                            backGraphics.drawImage(boardBg, 0, 0, 0);
                            backGraphics.drawImage(modeIcon, 0, 40, 0);
                            backGraphics.drawImage(operatorIcon, 240, 40, 24);
                            backGraphics.drawImage(operatorIconAlt, 10, 64, 0);
                            backGraphics.drawImage(uiIcons[3], 2, 251, 0);
                            backGraphics.drawImage(okIcon, 120 - glyphWidth - glyphWidth / 2, 320 - fontHeight - 4, 20);
                            for (int i = 0; i < 10; i++) {
                                drawNumberAt(backGraphics, i * 21 + 27 + 11, 62, operands[0][i], 0, 0);
                                drawNumberAt(backGraphics, 16, i * 17 + 39 + 40, operands[1][i], 0, 0);
                            }
                            drawPhase = 1;
                            break;
                        case 1:
                            if (subState != 99) {
                                // Clears only the cursor cell in the back buffer by redrawing that
                                // patch of the wallpaper.
                                backGraphics.setClip(cursorCol * 21 + 26, cursorRow * 17 + 38 + 40, 20, 16);
                                backGraphics.drawImage(boardBg, 0, 0, 20);
                                backGraphics.setClip(0, 0, 240, 320);
                            }
                            break;
                        // Phase 2 is the reveal's request. On the board it only returns the cache
                        // to phase 1.
                        case 2:
                            drawPhase = 1;
                            break;
                        // Repaints the cell the cursor just left, so it shows its digits in the
                        // committed colour row 1.
                        case 3:
                            backGraphics.setClip(lastCellX * 21 + 26, lastCellY * 17 + 38 + 40, 20, 16);
                            backGraphics.drawImage(boardBg, 0, 0, 20);
                            backGraphics.setClip(0, 0, 240, 320);
                            drawCell(backGraphics, lastCellX, lastCellY, 1);
                            drawPhase = 1;
                            break;
                        default:
                            break;
                    }
                    paint.drawImage(backBuffer, 0, 0, 20);
                    switch (mode) {
                        case 0: {
                            // subState 99 means every cell is filled. The grade button then
                            // switches between icon 5 and icon 4 every 4 ticks to ask for
                            // confirmation.
                            int icon = subState == 99 && (frameCounter & 4) == 0 ? 5 : 4;
                            paint.drawImage(uiIcons[icon], 238, 255, 24);
                            break;
                        }
                        case 1:
                            paint.drawImage(uiIcons[6], 238, 251, 24);
                            drawDigits(paint, 156, 254, markCount, 3, 0);
                            break;
                        case 2: {
                            int icon;
                            if (roundIndex == 3) {
                                icon = subState == 99 && (frameCounter & 4) == 0 ? 5 : 4;
                            } else {
                                icon = subState == 99 && (frameCounter & 4) == 0 ? 12 : 11;
                            }
                            paint.drawImage(uiIcons[icon], 238, 251, 24);
                            break;
                        }
                        case 3:
                            drawDigits(paint, 135, 254, survivalStage, 3, 0);
                            break;
                        default:
                            break;
                    }
                    drawTimer(paint);
                    if (subState != 99) {
                        // Cursor highlight: two nested rectangles around the whole row and the
                        // whole column, plus a fill of the cursor cell for 4 ticks out of every 8.
                        // It is skipped once the board is full.
                        paint.setColor(16744512);
                        paint.drawRect(5, cursorRow * 17 + 38 + 40, 229, 15);
                        paint.drawRect(cursorCol * 21 + 26, 61, 19, 185);
                        paint.setColor(16711680);
                        paint.drawRect(4, cursorRow * 17 + 37 + 40, 231, 17);
                        paint.drawRect(cursorCol * 21 + 25, 60, 21, 187);
                        if ((frameCounter & 4) == 0) {
                            paint.setColor(16744512);
                            paint.fillRect(cursorCol * 21 + 26, cursorRow * 17 + 38 + 40, 20, 16);
                        }
                    }
                    // A committed cell is drawn with colour row 1, and one still being typed with
                    // row 0, on top of the cursor fill.
                    int selected = (cellFlags[cursorCol][cursorRow] & 7) == 7 ? 1 : 0;
                    drawCell(paint, cursorCol, cursorRow, selected);
                    drawOutlinedText(paint, "菜单", 16, 320 - fontHeight, 17, 511, 16711680, 16776960);
                    drawSoftKey(paint, 220, 301, 4);
                    break draw;
                }
                case 5:
                    // Time-up popup. The final cell, score or stage and the clock are written into
                    // backBuffer once, then the popup lies over them until tick's 2000 ms timer
                    // runs out.
                    if (drawPhase == 0) {
                        switch (mode) {
                            case 1:
                            case 2:
                                if ((cellFlags[cursorCol][cursorRow] & 7) == 7) {
                                    drawCell(backGraphics, cursorCol, cursorRow, 1);
                                }
                                backGraphics.drawImage(uiIcons[6], 238, 251, 24);
                                drawDigits(backGraphics, 156, 254, markCount, 3, 0);
                                break;
                            case 3:
                                drawDigits(backGraphics, 135, 254, survivalStage, 3, 0);
                                break;
                            default:
                                break;
                        }
                        drawTimer(backGraphics);
                        drawPhase = 1;
                    }
                    paint.drawImage(backBuffer, 0, 0, 20);
                    paint.drawImage(overlayImage, 0, 178, 20);
                    break draw;
                case 6:
                    // Survival failure popup, built the same way around the stage counter.
                    if (drawPhase == 0) {
                        drawDigits(backGraphics, 135, 254, survivalStage, 3, 0);
                        drawTimer(backGraphics);
                        drawPhase = 1;
                    }
                    paint.drawImage(backBuffer, 0, 0, 20);
                    paint.drawImage(overlayImage, 0, 178, 20);
                    break draw;
                case 7:                // 逐格显示答案
                    switch (drawPhase) {
                        case 0:
                            drawTimer(backGraphics);
                            drawPhase = 1;
                            break;
                        case 2:
                            // Marks each cell from subState up to cellCounter with the correct
                            // icon and adds it to markCount, then sets subState to cellCounter.
                            // Each cell is therefore marked and counted once, even when confirm
                            // jumps cellCounter to 100. Once subState reaches 100, tick stops
                            // revealing and waits for confirm.
                            for (int cell = subState; cell < cellCounter; cell++) {
                                int col;
                                int row;
                                // The reveal follows the entry order. Cell 23 is column 3, row 2
                                // when transposed is 0, and column 2, row 3 otherwise.
                                if (transposed == 0) {
                                    col = cell % 10;
                                    row = cell / 10;
                                } else {
                                    col = cell / 10;
                                    row = cell % 10;
                                }
                                if ((cellFlags[col][row] & 0x4000) != 0) {
                                    backGraphics.drawImage(uiIcons[7], col * 21 + 28, row * 17 + 39 + 40, 0);
                                    markCount++;
                                }
                            }
                            subState = cellCounter;
                            drawPhase = 1;
                            break;
                        default:
                            break;
                    }
                    paint.drawImage(backBuffer, 0, 0, 20);
                    // Wrong cells are drawn on every paint rather than cached, so once all 100 are
                    // revealed they can blink on bit 3 of frameCounter (8 ticks on, 8 off).
                    for (int cell = 0; cell < 100; cell++) {
                        if (cellCounter > cell) {
                            int col;
                            int row;
                            if (transposed == 0) {
                                col = cell % 10;
                                row = cell / 10;
                            } else {
                                col = cell / 10;
                                row = cell % 10;
                            }
                            if ((cellFlags[col][row] & 0x4000) == 0
                                    && (cellCounter < 100 || cellCounter == 100 && (frameCounter & 8) == 0)) {
                                paint.drawImage(uiIcons[8], col * 21 + 28, row * 17 + 39 + 40, 0);
                            }
                        }
                    }
                    paint.drawImage(uiIcons[6], 238, 251, 24);
                    drawDigits(paint, 156, 254, markCount, 3, 0);
                    // subState 200 shows the certificate; 201 adds the seal and the soft-key icon.
                    if (subState >= 200) {
                        paint.drawImage(resultImage, 120, 50, 17);
                    }
                    if (subState >= 201) {
                        paint.drawImage(sealImage, 160, 200, 17);
                        drawSoftKey(paint, 0, 301, 1);
                    }
                    break draw;
                case 9:                // 成绩与排行
                    switch (drawPhase) {
                        case 0:
                            // Record pages: 0 is the perfect-board table, 1..4 the success-rate
                            // chart for operation subState - 1, and 7 the chart of the last mixed
                            // game. 5, 6 and 8 are the top-ten tables.
                            backGraphics.drawImage(uiIcons[15], 0, 0, 0);
                            switch (subState) {
                                case 0: {
                                    // Headings are chained left to right. drawIconAdvance returns
                                    // the x just past each image, and small negative adjustments
                                    // close the gaps.
                                    int x = drawIconAdvance(backGraphics, textImages[40], 46, 43) - 2;
                                    int x1 = drawIconAdvance(backGraphics, textImages[23], x, 43);
                                    drawIconAdvance(backGraphics, textImages[25], x1, 43);
                                    // Row i is operation i. For add, subtract and multiply, column
                                    // j shows level order[j], so the columns run levels 0, 2, 1, 3
                                    // as in the range menu; multiplication shows only levels 0 and
                                    // 2. Division uses its levels 0..2 directly, in a row 35 px
                                    // lower under its own column labels. Counts above 999 are
                                    // shown as 999.
                                    for (int i = 0; i < 4; i++) {
                                        backGraphics.drawImage(recordIcons[4], i * 44 + 55, 65, 0);
                                        if (i < 3) {
                                            backGraphics.drawImage(recordIcons[4], i * 44 + 55, 205, 0);
                                            backGraphics.drawImage(recordIcons[i + 11], i * 44 + 59, 208, 0);
                                        }
                                        int extra = i == 3 ? 35 : 0;
                                        backGraphics.drawImage(recordIcons[i], 12, i * 35 + 60 + extra + 40, 0);
                                        backGraphics.drawImage(recordIcons[(i & 1) + 9], i * 44 + 57, 68, 0);
                                        backGraphics.drawImage(recordIcons[(i >> 1) + 7], i * 44 + 57, 81, 0);
                                        int[] order = {0, 2, 1, 3};
                                        for (int j = 0; j < 4; j++) {
                                            if ((i != 2 || j < 2) && (i != 3 || j < 3)) {
                                                if (i < 3) {
                                                    int value;
                                                    if ((value = perfectCounts[i][order[j]]) > 999) {
                                                        value = 999;
                                                    }
                                                    backGraphics.drawImage(recordIcons[5], j * 44 + 55, i * 35 + 60 + 40, 0);
                                                    drawNumberAt(backGraphics, j * 44 + 55 + 17, i * 35 + 60 + 14 + 40, value, 1, 0);
                                                } else {
                                                    int value;
                                                    if ((value = perfectCounts[i][j]) > 999) {
                                                        value = 999;
                                                    }
                                                    backGraphics.drawImage(recordIcons[5], j * 44 + 55, i * 35 + 60 + 35 + 40, 0);
                                                    drawNumberAt(backGraphics, j * 44 + 55 + 17, i * 35 + 60 + 14 + 35 + 40,
                                                            value, 1, 0);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 1:
                                case 2:
                                case 3:
                                case 4: {      // 正确率统计
                                    // Success rate per level in whole percent: 7 perfect boards
                                    // out of 20 plays gives 7 * 100 / 20 = 35, and zero plays give
                                    // 0. Levels 0, 2, 1 and 3 feed the top, right, bottom and left
                                    // arms. There is no break, so these values fall through into
                                    // the chart drawing of case 7.
                                    int op = subState - 1;
                                    if (playCounts[op][0] == 0) {
                                        percents[0] = 0;
                                    } else {
                                        percents[0] = perfectCounts[op][0] * 100 / playCounts[op][0];
                                    }
                                    if (playCounts[op][1] == 0) {
                                        percents[2] = 0;
                                    } else {
                                        percents[2] = perfectCounts[op][1] * 100 / playCounts[op][1];
                                    }
                                    if (playCounts[op][2] == 0) {
                                        percents[1] = 0;
                                    } else {
                                        percents[1] = perfectCounts[op][2] * 100 / playCounts[op][2];
                                    }
                                    if (playCounts[op][3] == 0) {
                                        percents[3] = 0;
                                    } else {
                                        percents[3] = perfectCounts[op][3] * 100 / playCounts[op][3];
                                    }
                                    // For division, the swap puts level 1 (dividends to 50) on the
                                    // right arm and level 2 (to 100) at the bottom.
                                    if (subState == 4) {
                                        int temp = percents[1];
                                        percents[1] = percents[2];
                                        percents[2] = temp;
                                    }
                                }
                                // Draws a four-armed chart centred at (120, 170), where one
                                // percent equals one pixel, so an arm reaches at most 100 px.
                                // Multiplication hides the bottom and left arms, and division the
                                // left arm. Page 7 reuses percents as finishRound left them,
                                // holding the per-operation scores of the last mixed game.
                                case 7: {
                                    backGraphics.setColor(0);
                                    backGraphics.drawLine(20, 170, 220, 170);
                                    backGraphics.drawLine(120, 70, 120, 270);
                                    backGraphics.drawLine(70, 167, 70, 173);
                                    backGraphics.drawLine(170, 167, 170, 173);
                                    backGraphics.drawLine(20, 166, 20, 174);
                                    backGraphics.drawLine(220, 166, 220, 174);
                                    backGraphics.drawLine(117, 120, 123, 120);
                                    backGraphics.drawLine(117, 220, 123, 220);
                                    backGraphics.drawLine(116, 70, 124, 70);
                                    backGraphics.drawLine(116, 270, 124, 270);
                                    drawWedges(backGraphics, percents[0], percents[3], percents[1], percents[2],
                                            16711680, 16744448);
                                    backGraphics.setColor(16711680);
                                    for (int i = 0; i < 3; i++) {
                                        // Each arm is three pixels thick, drawn as three lines
                                        // offset by 0..2.
                                        backGraphics.drawLine(i + 119, 170, i + 119, 130 - percents[0] + 40);
                                        backGraphics.drawLine(120, i + 129 + 40, 120 + percents[1], i + 129 + 40);
                                        if (subState != 3) {
                                            backGraphics.drawLine(i + 119, 170, i + 119, 130 + percents[2] + 40);
                                        }
                                        if (subState != 3 && subState != 4) {
                                            backGraphics.drawLine(120, i + 129 + 40, 120 - percents[3], i + 129 + 40);
                                        }
                                    }
                                    // Value labels sit at the end of each arm, and the fixed 100
                                    // labels mark the axis ends.
                                    drawSmallNumber(backGraphics, 93, 122 - percents[0] + 40, percents[0], 0);
                                    drawSmallNumber(backGraphics, 116 + percents[1], 158, percents[1], 0);
                                    if (subState != 3) {
                                        drawSmallNumber(backGraphics, 121, 132 + percents[2] + 40, percents[2], 0);
                                    }
                                    if (subState != 3 && subState != 4) {
                                        drawSmallNumber(backGraphics, 98 - percents[3], 176, percents[3], 0);
                                    }
                                    drawSmallNumber(backGraphics, 114, 62, 100, 1);
                                    drawSmallNumber(backGraphics, 212, 175, 100, 1);
                                    if (subState != 3) {
                                        drawSmallNumber(backGraphics, 96, 272, 100, 1);
                                    }
                                    if (subState != 3 && subState != 4) {
                                        drawSmallNumber(backGraphics, 2, 157, 100, 1);
                                    }
                                    if (subState == 7) {
                                        backGraphics.drawImage(textImages[9], 154, 69, 17);
                                        backGraphics.drawImage(textImages[10], 216, 182, 17);
                                        backGraphics.drawImage(textImages[11], 86, 252, 17);
                                        backGraphics.drawImage(textImages[12], 24, 140, 17);
                                    } else if (subState == 4) {
                                        backGraphics.drawImage(recordIcons[11], 154, 67, 17);
                                        backGraphics.drawImage(recordIcons[12], 220, 182, 17);
                                        backGraphics.drawImage(recordIcons[13], 88, 248, 17);
                                    } else {
                                        backGraphics.drawImage(recordIcons[9], 154, 67, 17);
                                        backGraphics.drawImage(recordIcons[7], 154, 78, 17);
                                        backGraphics.drawImage(recordIcons[10], 220, 182, 17);
                                        backGraphics.drawImage(recordIcons[7], 220, 193, 17);
                                        if (subState < 3) {
                                            backGraphics.drawImage(recordIcons[9], 88, 248, 17);
                                            backGraphics.drawImage(recordIcons[8], 88, 259, 17);
                                            backGraphics.drawImage(recordIcons[10], 20, 131, 17);
                                            backGraphics.drawImage(recordIcons[8], 20, 142, 17);
                                        }
                                    }
                                    // Pages 1..4 name their operation with textImages[subState +
                                    // 8], indexes 9..12; page 7 gets the mixed-mode heading.
                                    if (subState <= 4) {
                                        int x = drawIconAdvance(backGraphics, textImages[40], 26, 43) - 3;
                                        int x1 = drawIconAdvance(backGraphics, textImages[23], x, 43);
                                        int textIndex = subState + 8;
                                        int x2 = drawIconAdvance(backGraphics, textImages[textIndex], x1, 43);
                                        int x3 = drawIconAdvance(backGraphics, textImages[23], x2, 43) - 7;
                                        drawIconAdvance(backGraphics, textImages[26], x3, 43);
                                    } else {
                                        int x1 = drawIconAdvance(backGraphics, textImages[7], 44, 43);
                                        int x2 = drawIconAdvance(backGraphics, textImages[23], x1, 43);
                                        drawIconAdvance(backGraphics, textImages[24], x2, 43);
                                    }
                                    break;
                                }
                                case 5:
                                case 6:
                                case 8: {      // 排行榜
                                    int x;
                                    int table;
                                    // Pages 5, 6 and 8 show tables 0, 1 and 2: time limit, mixed
                                    // and survival.
                                    if (subState == 5) {
                                        x = drawIconAdvance(backGraphics, textImages[6], 30, 43);
                                        table = 0;
                                    } else if (subState == 6) {
                                        x = drawIconAdvance(backGraphics, textImages[7], 34, 43);
                                        table = 1;
                                    } else {
                                        x = drawIconAdvance(backGraphics, textImages[8], 45, 43);
                                        table = 2;
                                    }
                                    drawIconAdvance(backGraphics, textImages[4], x, 43);
                                    for (int rank = 0; rank < 10; rank++) {
                                        // Ranks alternate between two columns, even ranks at x 5
                                        // and odd ranks at x 123, dropping 40 px every two ranks.
                                        // Rank 3 sits at y = 15 + 40 + 29 = 84, before the 40-px
                                        // offset.
                                        int rx = (rank & 1) == 0 ? 5 : 123;
                                        int ry = (rank & 1) * 15 + rank / 2 * 40 + 29;
                                        int image;
                                        if (rank == 0) {
                                            image = 0;
                                        } else if (rank == 1) {
                                            image = 1;
                                        } else {
                                            image = 2;
                                        }
                                        backGraphics.drawImage(rankImages[image], rx, ry + 40, 0);
                                        drawNumberAt(backGraphics, rx + 7, ry + 9 + 40, rank + 1, 1, 1);
                                        // Scores of the time-limit and mixed tables are drawn 8 px
                                        // further right than survival stages.
                                        if (subState != 8) {
                                            rx += 8;
                                        }
                                        drawNumberAt(backGraphics, rx + 60, ry + 9 + 40, highScores[table][rank], 1, 0);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            drawPhase = 99;
                            break;
                        default:
                            break;
                    }
                    paint.drawImage(backBuffer, 0, 0, 20);
                    // Parts redrawn on every paint over the cached page: the paging arrows and the
                    // blinking new record.
                    switch (subState) {
                        case 0:
                            drawCursorArrows(paint, 120, 44, 112, 1);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                            drawCursorArrows(paint, 120, 44, 112, 1);
                            break;
                        case 5:
                        case 6:
                        case 8: {
                            int table;
                            if (subState == 5) {
                                table = 0;
                            } else if (subState == 6) {
                                table = 1;
                            } else {
                                table = 2;
                            }
                            // After a game, when resultMode is not -1, the new entry at rankIndex
                            // is redrawn in colour row 0 during alternate 4-tick phases, with a
                            // bobbing marker. In that case the paging arrows appear only for mixed
                            // mode, the one results table that can switch to another page.
                            if (resultMode != -1) {
                                // 闪烁显示新纪录
                                if (rankIndex >= 0) {
                                    int x = (rankIndex & 1) == 0 ? 5 : 123;
                                    int y = (rankIndex & 1) * 15 + rankIndex / 2 * 40 + 29;
                                    paint.drawImage(recordIcons[6], x + 30, y + (frameCounter & 3) - 10 + 40, 0);
                                    if ((frameCounter & 4) == 0) {
                                        drawNumberAt(paint, x + 7, y + 9 + 40, rankIndex + 1, 0, 1);
                                        if (subState != 8) {
                                            x += 8;
                                        }
                                        drawNumberAt(paint, x + 60, y + 9 + 40, highScores[table][rankIndex], 0, 0);
                                    }
                                }
                                if (resultMode != 2) {
                                    break;
                                }
                            }
                            drawCursorArrows(paint, 120, 44, 112, 1);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 10:
                    // Settings opened from the main menu show five rows, including the wallpaper;
                    // opened from the pause menu they show four.
                    if (!settingsFromPause) {
                        drawSettingsFull(paint);
                        break draw;
                    }
                    drawSettingsShort(paint);
                    break draw;
                case 11:
                    // Return-to-menu prompt, reached from the pause menu; row 0 is yes.
                    paint.drawImage(uiIcons[15], 0, 0, 0);
                    paint.setColor(10526975);
                    paint.fillRect(0, 110, 240, 100);
                    drawOutlinedText(paint, "返回主菜单？", 120, 122, 17, 511, 0, 16777215);
                    drawOutlinedText(paint, "是", 120, 167, 17, 511, 0, 16777215);
                    drawOutlinedText(paint, "否", 120, 187, 17, 511, 0, 16777215);
                    paint.drawImage(okIcon, 120 - glyphWidth - glyphWidth / 2, 320 - fontHeight - 4, 20);
                    drawCursorArrows(paint, 120, 125 + menuCursor * 20 + 40, 50, 0);
                    break draw;
                case 12:               // 规则说明
                    if (drawPhase == 0) {
                        int maxWidth = 0;
                        backGraphics.drawImage(uiIcons[15], 0, 0, 0);
                        backGraphics.setColor(0);
                        int textSet = selectedMode == 0 ? selectedOperation : selectedMode + 3;
                        for (int line = 1; line < 8; line++) {
                            int width;
                            if ((width = backGraphics.getFont().stringWidth(messageText[textSet][line])) > maxWidth) {
                                maxWidth = width;
                            }
                        }
                        int left = (240 - maxWidth) / 2;
                        backGraphics.drawString(messageText[textSet][0], 120, 50, 17);
                        for (int line = 1; line < 8; line++) {
                            backGraphics.drawString(messageText[textSet][line], left, line * 25 + 30 + 40, 20);
                        }
                        if (selectedMode == 0) {
                            backGraphics.drawImage(categoryImage, 120, 200, 17);
                        }
                        drawPhase = 1;
                    }
                    // The OK icon goes into backBuffer on every paint, after the cached page.
                    backGraphics.drawImage(okIcon, 120 - glyphWidth - glyphWidth / 2, 320 - fontHeight - 4, 20);
                    paint.drawImage(backBuffer, 0, 0, 20);
                    break;
                case 13:
                    drawHelpPage(paint);
                    break draw;
                case 14:               // 中断保存
                    // Bookmark prompt after a finished basic board; tick preselects row 1, no.
                    paint.drawImage(uiIcons[15], 0, 0, 0);
                    paint.setColor(10551200);
                    paint.fillRect(0, 120, 240, 80);
                    drawOutlinedText(paint, "保存标签吗？", 120, 130, 17, 511, 0, 16777215);
                    drawOutlinedText(paint, "是", 120, 155, 17, 511, 0, 16777215);
                    drawOutlinedText(paint, "否", 120, 175, 17, 511, 0, 16777215);
                    drawCursorArrows(paint, 120, 113 + menuCursor * 20 + 40, 50, 0);
                    break;
                case 15:
                    paint.drawImage(uiIcons[15], 0, 0, 0);
                    paint.setColor(10526975);
                    paint.fillRect(0, 110, 240, 100);
                    drawOutlinedText(paint, "确定退出游戏吗？", 123, 125, 17, 511, 0, 16777215);
                    drawOutlinedText(paint, "是", 120, 164, 17, 511, 0, 16777215);
                    drawOutlinedText(paint, "否", 120, 184, 17, 511, 0, 16777215);
                    drawCursorArrows(paint, 120, 125 + exitCursor * 20 + 40 - 3, 50, 0);
                    break draw;
                case 18:
                    drawTitle(paint);
                    break draw;
                case 19:
                    drawCredits(paint);
                    break draw;
                case 20:
                    drawExitPrompt(paint);
                    break draw;
                case 21:
                    drawExitConfirmPlain(paint);
                    break draw;
                case 22:
                    drawExitMoreGames(paint);
                    break draw;
                case 23:
                    drawRedScreen(paint);
                    drawPauseMenu(paint);
                    break draw;
                case 24:
                    drawPause(paint);
                    break draw;
                default:
                    break draw;
            }
            // Reached only by screens 9, 12 and 14, whose cases leave the switch with a plain
            // break.
            drawSoftKey(paint, 220, 301, 1);
        }
        painting = false;
    }

    /**
     * Loads the single 178-byte record. Layout: 0-4 options; 5-7 bookmark as base-100 digits; 8-10
     * mode/operation/level with 100 standing for -1; 11-42 play counts, 43-74 perfect counts and
     * 75-134 high scores as (value / 100, value % 100) byte pairs; 135-174 the 20 saved operands,
     * where 111 marks an empty slot; 175-177 the selected operation/level/mode. For example, 1234
     * is stored as 12 and 34, and -7 is stored as 0 and -7.
     */
    private void readSave(String name) {
        RecordStore store = null;
        try {
            // First run: the store opens empty, so a record is built from the current in-memory
            // values, with zeroed statistics and 111 in every operand byte. Nothing else is loaded
            // in that case.
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                saveBuffer[0] = (byte) (musicOn ? 1 : 0);
                saveBuffer[1] = (byte) (hintOn ? 1 : 0);
                saveBuffer[2] = (byte) transposed;
                saveBuffer[3] = (byte) wallIndex;
                saveBuffer[4] = (byte) inputOption;
                saveBuffer[5] = (byte) (bookmark / 10000);
                saveBuffer[6] = (byte) (bookmark % 10000 / 100);
                saveBuffer[7] = (byte) (bookmark % 100);
                saveBuffer[8] = (byte) (mode == -1 ? 100 : mode);
                saveBuffer[9] = (byte) (operation == -1 ? 100 : operation);
                saveBuffer[10] = (byte) (level == -1 ? 100 : level);
                for (int i = 0; i < 64; i++) {
                    saveBuffer[i + 11] = 0;
                }
                for (int i = 0; i < 60; i++) {
                    saveBuffer[i + 75] = 0;
                }
                for (int i = 0; i < 40; i++) {
                    saveBuffer[i + 135] = 111;
                }
                store.addRecord(saveBuffer, 0, saveBuffer.length);
                store.closeRecordStore();
                return;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            store = null;
            // The loaded bytes become saveBuffer only when the length matches. Later writeSave
            // calls then keep the saved board bytes (135..177) that they do not rewrite.
            if (saveBuffer.length == record.length) {
                saveBuffer = record;
            }
            // When screen is 2 with subState 50, only the operands are loaded. With subState 10
            // (the resume row of the operation menu), everything except mode is loaded, including
            // the selected mode, operation and level.
            if (screen != 2 || subState != 50) {
                musicOn = record[0] == 1;
                hintOn = record[1] == 1;
                transposed = record[2];
                wallIndex = record[3];
                inputOption = record[4];
                // Three base-100 bytes rebuild the bookmark: 0, 0, 1 gives 1.
                bookmark = record[5] * 10000 + record[6] * 100 + record[7];
                if (screen != 2 || subState != 10) {
                    mode = record[8] == 100 ? -1 : record[8];
                }
                operation = record[9] == 100 ? -1 : record[9];
                level = record[10] == 100 ? -1 : record[10];
                for (int i = 0; i < 16; i++) {
                    // Each count is rebuilt from its pair as high * 100 + low, so bytes 1 and 0
                    // give 100.
                    playCounts[i / 4][i % 4] = record[11 + (i << 1)] * 100 + record[11 + (i << 1) + 1];
                }
                for (int i = 0; i < 16; i++) {
                    perfectCounts[i / 4][i % 4] = record[43 + (i << 1)] * 100 + record[43 + (i << 1) + 1];
                }
                for (int i = 0; i < 30; i++) {
                    highScores[i / 10][i % 10] = record[75 + (i << 1)] * 100 + record[75 + (i << 1) + 1];
                }
                selectedOperation = record[175] == 100 ? -1 : record[175];
                selectedLevel = record[176] == 100 ? -1 : record[176];
                selectedMode = record[176] == 100 ? -1 : record[177];
            }
            // Dealt operands lie in -20..100, so their high byte is 0 or 1; 111 can only be the
            // empty marker, and it maps back to -1.
            for (int i = 0; i < 20; i++) {
                operands[i / 10][i % 10] = record[135 + (i << 1)] == 111 ? -1
                        : record[135 + (i << 1)] * 100 + record[135 + (i << 1) + 1];
            }
        } catch (RecordStoreException e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    /**
     * Encodes the in-memory options, statistics and high scores into saveBuffer and stores it as
     * record 1. Each count is stored as value / 100 and value % 100 so that both parts fit a
     * signed byte: 1234 becomes 12 and 34, and the play-count cap of 10000 becomes 100 and 0. All
     * exceptions are swallowed.
     */
    private void writeSave(String name) {
        try {
            RecordStore store = null;
            saveBuffer[0] = (byte) (musicOn ? 1 : 0);
            saveBuffer[1] = (byte) (hintOn ? 1 : 0);
            saveBuffer[2] = (byte) transposed;
            saveBuffer[3] = (byte) wallIndex;
            saveBuffer[4] = (byte) inputOption;
            // The bookmark is split into three base-100 digits, mirrored by readSave.
            saveBuffer[5] = (byte) (bookmark / 10000);
            saveBuffer[6] = (byte) (bookmark % 10000 / 100);
            saveBuffer[7] = (byte) (bookmark % 100);
            // -1 (no choice) is stored as 100, and readSave turns it back into -1.
            saveBuffer[8] = (byte) (mode == -1 ? 100 : mode);
            saveBuffer[9] = (byte) (operation == -1 ? 100 : operation);
            saveBuffer[10] = (byte) (level == -1 ? 100 : level);
            for (int i = 0; i < 16; i++) {
                saveBuffer[11 + (i << 1)] = (byte) (playCounts[i / 4][i % 4] / 100);
                saveBuffer[11 + (i << 1) + 1] = (byte) (playCounts[i / 4][i % 4] % 100);
            }
            for (int i = 0; i < 16; i++) {
                saveBuffer[43 + (i << 1)] = (byte) (perfectCounts[i / 4][i % 4] / 100);
                saveBuffer[43 + (i << 1) + 1] = (byte) (perfectCounts[i / 4][i % 4] % 100);
            }
            for (int i = 0; i < 30; i++) {
                saveBuffer[75 + (i << 1)] = (byte) (highScores[i / 10][i % 10] / 100);
                saveBuffer[75 + (i << 1) + 1] = (byte) (highScores[i / 10][i % 10] % 100);
            }
            // 中断保存时一并保存当前题目
            if (screen == 14) {
                // Only the bookmark prompt writes the board: the twenty operands plus the selected
                // mode, operation and level. On other screens, bytes 135..177 keep whatever
                // saveBuffer already holds.
                saveBuffer[177] = (byte) (selectedMode == -1 ? 100 : selectedMode);
                for (int i = 0; i < 20; i++) {
                    saveBuffer[135 + (i << 1)] = (byte) (operands[i / 10][i % 10] == -1 ? 111
                            : operands[i / 10][i % 10] / 100);
                    saveBuffer[135 + (i << 1) + 1] = (byte) (operands[i / 10][i % 10] == -1 ? 111
                            : operands[i / 10][i % 10] % 100);
                    saveBuffer[175] = (byte) (selectedOperation == -1 ? 100 : selectedOperation);
                    saveBuffer[176] = (byte) (selectedLevel == -1 ? 100 : selectedLevel);
                }
            }
            try {
                // The store holds one record: the first write adds it as record 1, and later
                // writes overwrite record 1.
                if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                } else {
                    store.setRecord(1, saveBuffer, 0, saveBuffer.length);
                }
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                if (store != null) {
                    store.closeRecordStore();
                }
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws icon with its top-left corner at (baseX, 43) and returns the x one pixel past its
     * right edge, so headings can be chained. The y position is always 43.
     */
    private static int drawIconAdvance(Graphics paint, Image icon, int baseX, int baseY) {
        paint.drawImage(icon, baseX, 43, 0);
        return icon.getWidth() + baseX + 1;
    }

    /**
     * Fills a w - 1 by h - 1 panel with colors[2] and outlines it with colors[0]. It is placed at
     * (47, 183) whatever x and y are passed.
     */
    private static void drawPanel(Graphics paint, int x, int y, int w, int h) {
        paint.setColor(colors[2]);
        paint.fillRect(47, 183, w - 1, h - 1);
        paint.setColor(colors[0]);
        paint.drawRect(47, 183, w - 1, h - 1);
    }

    /**
     * Draws a pair of arrows offset px left and right of (cx, cy), each moving 0..3 px inwards
     * with frameCounter. index 0 puts uiIcons[2] on the left and uiIcons[1] on the right; index 1
     * reverses them.
     */
    private void drawCursorArrows(Graphics paint, int cx, int cy, int offset, int index) {
        // 左
        paint.drawImage(uiIcons[2 - index], cx - offset + (frameCounter & 3), cy, 17);
        // 右
        paint.drawImage(uiIcons[index + 1], cx + offset - (frameCounter & 3), cy, 17);
    }

    /**
     * Draws one cell's entry at its grid position. Digits end at x 38 + 21 * x because
     * drawNumberAt writes right to left, and an empty cell (flags 0) draws nothing.
     */
    private void drawCell(Graphics paint, int x, int y, int selected) {
        if (cellFlags[x][y] != 0) {
            if ((cellFlags[x][y] & 0x8000) == 0) {
                drawNumberAt(paint, x * 21 + 27 + 11, y * 17 + 39 + 40, answers[x][y], selected, 0);
                // When two digits were typed but the value is below 10, as with 0 then 5, the
                // leading 0 stays visible 7 px to the left.
                if ((cellFlags[x][y] & 7) == 3 && answers[x][y] / 10 == 0) {
                    drawNumberAt(paint, x * 21 + 27 + 11 - 7, y * 17 + 39 + 40, 0, selected, 0);
                    return;
                }
            } else {
                // 只输入了负号
                if ((cellFlags[x][y] & 7) == 0) {
                    // A minus with no digits shows only the minus glyph, which sits at x offset 80
                    // in the medium strip.
                    paint.setClip(x * 21 + 27 + 11 + 1, y * 17 + 39 + 40, 8, 14);
                    paint.drawImage(mediumDigits, x * 21 + 27 + 11 + 1 - 80, y * 17 + 39 - selected * 14 + 40, 20);
                    paint.setClip(0, 0, 240, 320);
                    return;
                }
                drawNumberAt(paint, x * 21 + 27 + 11, y * 17 + 39 + 40, -answers[x][y], selected, 0);
                // A negative entry still at 0 and not yet committed shows its minus 4 px left of
                // the 0.
                if (answers[x][y] == 0 && (cellFlags[x][y] & 7) != 7) {
                    paint.setClip(x * 21 + 27 + 11 - 4, y * 17 + 39 + 40, 8, 14);
                    paint.drawImage(mediumDigits, x * 21 + 27 + 11 - 4 - 80, y * 17 + 39 - selected * 14 + 40, 20);
                    paint.setClip(0, 0, 240, 320);
                }
            }
        }
    }

    /**
     * Draws value with the medium digit strip, starting with the units digit at sx and moving 7 px
     * left per digit. colorIndex picks the 14-px colour row. Each glyph is cut out with an 8 by 14
     * clip, with the strip shifted left by digit * 8.
     */
    private void drawNumberAt(Graphics paint, int sx, int sy, int value, int colorIndex, int mode) {
        // mode 1：以中心对齐
        if (mode == 1) {
            // Each digit adds 8 px of width and sx moves right by half the total: 25 is 16 px
            // wide, so sx grows by 8.
            int tmp = value < 0 ? -value : value;
            int width = 8;
            while ((tmp /= 10) != 0) {
                width += 8;
            }
            sx += width / 2;
        }
        int remaining = value < 0 ? -value : value;
        int digit;
        do {
            paint.setClip(sx, sy, 8, 14);
            paint.drawImage(mediumDigits, sx - (remaining % 10 << 3), sy - colorIndex * 14, 20);
            paint.setClip(0, 0, 240, 320);
            digit = remaining % 10;
            remaining /= 10;
            sx -= 7;
        } while (remaining != 0);
        // The minus takes the next slot to the left, pulled back 3 px, and 2 px more when the
        // leading digit was 1.
        if (value < 0) {
            sx += 3;
            if (digit == 1) {
                sx += 2;
            }
            paint.setClip(sx, sy, 8, 14);
            paint.drawImage(mediumDigits, sx - 80, sy - colorIndex * 14, 20);
            paint.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws value right-aligned in three 7-px slots at sx, sx + 7 and sx + 14 using the small
     * strip, stopping after the leading digit; 35 fills the two rightmost slots. Only the lowest
     * three digits are drawn. flag 1 adds tile 10 of the strip at sx + 21.
     */
    private void drawSmallNumber(Graphics paint, int sx, int sy, int value, int flag) {
        if (flag == 1) {
            paint.setClip(sx + 21, sy, 8, 7);
            paint.drawImage(smallDigits, sx + 21 - 80, sy, 20);
            paint.setClip(0, 0, 240, 320);
        }
        loopIndex = 2;
        while (loopIndex >= 0) {
            paint.setClip(sx + loopIndex * 7, sy, 8, 7);
            paint.drawImage(smallDigits, sx + loopIndex * 7 - (value % 10 << 3), sy, 20);
            paint.setClip(0, 0, 240, 320);
            if ((value /= 10) == 0) {
                return;
            }
            loopIndex--;
        }
    }

    /**
     * Draws value with the large strip in slots 14 px apart, the units at sx + 14 * digits and
     * moving left. pad 0 stops after the leading digit, and pad 1 fills every slot with leading
     * zeros, so 5 seconds shows as 05. The y position is fixed at 254.
     */
    private void drawDigits(Graphics paint, int sx, int sy, int value, int digits, int pad) {
        for (int group = digits; group > 0; group--) {
            paint.setClip(sx + group * 14, 254, 13, 20);
            paint.drawImage(largeDigits, sx + group * 14 - value % 10 * 13, 254, 20);
            paint.setClip(0, 0, 240, 320);
            if ((value /= 10) == 0 && pad == 0) {
                return;
            }
        }
    }

    /**
     * Splits timeLeft into minutes and seconds: 80999 ms is 80 s, shown as 1 and 20. Minutes are
     * hidden while they are zero, and seconds always take two digits.
     */
    private void drawTimer(Graphics paint) {
        int minutes = timeLeft / 1000 / 60;
        int seconds = timeLeft / 1000 % 60;
        if (minutes > 0) {
            drawDigits(paint, 31, 254, minutes, 2, 0);
        }
        drawDigits(paint, 76, 254, seconds, 2, 1);
    }

    /**
     * Fills the four triangles between neighbouring arm tips of the chart centred at (120, 170),
     * using fixed red and orange colours.
     */
    private void drawWedges(Graphics paint, int top, int left, int right, int bottom, int color1, int color2) {
        drawWedge(paint, 120, 170, 120, 170 - top, 120 - left, 170, 16711680, 16744448);
        drawWedge(paint, 120, 170, 120, 170 - top, right + 120, 170, 16711680, 16744448);
        drawWedge(paint, 120, 170, 120, bottom + 170, 120 - left, 170, 16711680, 16744448);
        drawWedge(paint, 120, 170, 120, bottom + 170, right + 120, 170, 16711680, 16744448);
    }

    /**
     * Fills one triangle by drawing lines from (x3, 170) to (120, yy) for every yy between 170 and
     * y2, then outlines its three sides. 0 / (y2 - 170) is integer 0, so every fill line ends on
     * the vertical axis. When y2 is 170 the loop does not run and that division is never reached.
     */
    private static void drawWedge(Graphics paint, int x1, int y1, int x2, int y2,
            int x3, int y3, int lineColor, int fillColor) {
        paint.setColor(fillColor);
        int yy = 170;
        while (yy != y2) {
            if (yy < y2) {
                yy++;
            }
            if (yy > y2) {
                yy--;
            }
            paint.drawLine(x3, 170, (yy - 170) * (0 / (y2 - 170)) + 120, yy);
        }
        paint.setColor(lineColor);
        paint.drawLine(120, 170, 120, y2);
        paint.drawLine(120, 170, x3, 170);
        paint.drawLine(120, y2, x3, 170);
    }

    /**
     * Clears the whole device screen, then shifts the origin so the 240 by 320 game area is
     * centred. On a 240 by 400 screen, for example, the translation is (0, 40).
     */
    public final void paint(Graphics paint) {
        paint.setColor(0);
        paint.fillRect(0, 0, getWidth(), getHeight());
        paint.translate((getWidth() - 240) / 2, (getHeight() - 320) / 2);
        paint.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawFrame(paint);
    }

    /**
     * Game loop: sleeps about 100 ms, advances state with tick(), then requests a repaint and
     * waits for it with serviceRepaints. Each tick is therefore painted before the next one
     * starts.
     */
    public final void run() {
        while (true) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
            tick();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Advances the game by one frame. It reads keys, measures frameDelta, runs the current
     * screen's logic, then applies any queued system action.
     */
    private void tick() {
        processInput();
        long nowTime = System.currentTimeMillis();
        // Drops the keys read just above and restarts the clock, so the gap before this tick is
        // not counted.
        if (resetTiming) {
            keys.pressed = 0;
            keys.current = 0;
            keysDown = 0;
            keyPending = false;
            resetTiming = false;
            lastTime = System.currentTimeMillis();
        }
        // Milliseconds since the previous tick, about 100 plus the time spent working. Every game
        // timer subtracts this value.
        frameDelta = (int) (nowTime - lastTime);
        lastTime = nowTime;
        frameCounter++;
        switch (screen) {
            case 0:                    // 起始动画
                // introDone is still true here only when sound was switched on at the title, so
                // the logo track starts once.
                if (introDone) {
                    playMusic(10, 1);
                    introDone = false;
                }
                if (this.logoTimer > logoAnim.sequences[0].count) {
                    screen = 1;
                    subState = 0;
                    cellCounter = 0;
                }
                break;
            case 1:                    // 加载资源
                // Loads resources one group per tick so the progress bar can advance. subStates
                // 0..15 load uiIcons (skipping slot 13), 16 loads the labels and wallpaper, 17 the
                // record icons and 18 the digit strips. 19 does nothing, and 20 hands over to
                // screen 16, which opens the main menu.
                switch (subState) {
                    case 16:
                        if (exitBackground == null) {
                            exitBackground = loadImage("ui_quit_game");
                        }
                        if (okIcon == null) {
                            okIcon = loadImage("queding");
                        }
                        for (int i = 0; i < 41; i++) {
                            textImages[i] = loadImage(textImageNames[i]);
                        }
                        for (int i = 0; i < 9; i++) {
                            menuTextImages[i] = loadImage(menuTextNames[i]);
                        }
                        // Wallpaper 6 loads one of the six at random, while its label uses index 6
                        // as an entry of its own.
                        if (wallIndex == 6) {
                            boardBg = loadImage(wallNames[randomInt(6)]);
                        } else {
                            boardBg = loadImage(wallNames[wallIndex]);
                        }
                        wallLabel = loadImage(wallTextNames[wallIndex]);
                        subState++;
                        break;
                    case 17:
                        for (int i = 0; i < 14; i++) {
                            recordIcons[i] = loadImage(recordIconNames[i]);
                        }
                        subState++;
                        break;
                    case 18:
                        largeDigits = loadImage(digitFontNames[0]);
                        mediumDigits = loadImage(digitFontNames[1]);
                        smallDigits = loadImage(digitFontNames[2]);
                        subState++;
                        break;
                    case 19:
                        subState++;
                        break;
                    case 20:
                        screen = 16;
                        subState = 0;
                        break;
                    default:
                        if (subState != 13) {
                            uiIcons[subState] = loadImage(uiIconNames[subState]);
                        }
                        subState++;
                        break;
                }
                System.gc();
                break;
            case 2:                    // 主菜单
                switch (subState) {
                    case 0:
                        // Left and right step through the top menu like up and down.
                        sideKeysMoveRows = true;
                        navigateMenu(0, 9);
                        switch (cursorRow) {
                            case 0:            // 上回记录
                                // Repeats the previous game's mode, operation and level.
                                // cellCounter 1 sends the rules screen's back key to the top menu.
                                if (isModeReady() && isConfirmPressed()) {
                                    selectedMode = mode;
                                    selectedOperation = operation;
                                    selectedLevel = level;
                                    subState = 50;
                                    cellCounter = 1;
                                }
                                break;
                            case 1:
                                // Basic mode: opens the operation menu.
                                if (isConfirmPressed()) {
                                    selectedMode = 0;
                                    subState = 10;
                                    cursorRow = 0;
                                }
                                break;
                            case 2:
                                // Challenge modes: opens the mode list.
                                if (isConfirmPressed()) {
                                    subState = 20;
                                    cursorRow = 0;
                                }
                                break;
                            case 3:
                                // Record pages browsed from the menu; when resultMode is -1, left
                                // and right reach every page.
                                if (isConfirmPressed()) {
                                    screen = 9;
                                    subState = 0;
                                    drawPhase = 0;
                                }
                                break;
                            case 4:
                                sideKeysMoveRows = false;
                                if (isConfirmPressed()) {
                                    screen = 10;
                                    subState = 0;
                                    cursorRow = 0;
                                    settingsDirty = true;
                                }
                                break;
                            case 5:
                                if (isConfirmPressed()) {
                                    screen = 13;
                                    helpDirty = true;
                                    cursorCol = 0;
                                }
                                break;
                            case 6:
                                if (isConfirmPressed()) {
                                    screen = 19;
                                    subState = 0;
                                }
                                break;
                            case 7:
                                if (isConfirmPressed()) {
                                    screen = 20;
                                    subState = 0;
                                }
                                break;
                            case 8:
                                if (isConfirmPressed()) {
                                    screen = 21;
                                    subState = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:                   // 算法选择
                        // Four operations, plus a fifth resume row while bookmark bit 0 is set.
                        navigateMenu(0, 4 + bookmark);
                        if (isConfirmPressed()) {
                            // Resume: reloads the save to get the board and its mode, operation
                            // and level. Bit 15 makes setupRound keep the loaded operands instead
                            // of dealing new ones, and cellCounter 2 lets the rules screen come
                            // back to this row.
                            if (cursorRow == 4) {
                                try {
                                    readSave("SAVE");
                                } catch (Exception e) {
                                }
                                subState = 50;
                                cellCounter = 2;
                                bookmark |= 0x8000;
                                break;
                            }
                            // Division has its own range menu with three dividend limits.
                            if (cursorRow == 3) {
                                subState = 12;
                                selectedOperation = cursorRow;
                                cursorRow = 0;
                                break;
                            }
                            subState = 11;
                            selectedOperation = cursorRow;
                            cursorRow = 0;
                            break;
                        }
                        // The right soft key goes back one menu. Back paths compare the whole
                        // pressed value, so only that key on its own counts.
                        if (keys.pressed == 524288) {
                            subState = 0;
                            cursorRow = 1;
                            resultMode = -1;
                        }
                        break;
                    case 11:                   // 数值范围选择
                        if (selectedOperation < 2) {
                            navigateMenu(0, 4);
                        } else {
                            navigateMenu(0, 2);
                        }
                        if (isConfirmPressed()) {
                            if (selectedOperation < 2) {
                                // Row to level: add and subtract use {0, 2, 1, 3}, so row 1 is
                                // level 2 (1..10 with negatives). Multiplication uses row * 2,
                                // giving levels 0 and 2.
                                selectedLevel = (new int[] {0, 2, 1, 3})[cursorRow];
                            } else {
                                selectedLevel = cursorRow << 1;
                            }
                            subState = 50;
                            cellCounter = 0;
                            break;
                        }
                        if (keys.pressed == 524288) {
                            subState = 10;
                            cursorRow = selectedOperation;
                        }
                        break;
                    case 12:                   // 除法范围选择
                        navigateMenu(0, 3);
                        if (isConfirmPressed()) {
                            selectedLevel = cursorRow;
                            subState = 50;
                            cellCounter = 0;
                            break;
                        }
                        if (keys.pressed == 524288) {
                            subState = 10;
                            cursorRow = selectedOperation;
                        }
                        break;
                    case 20:                   // 挑战模式选择
                        navigateMenu(0, 3);
                        if (isConfirmPressed()) {
                            // Mode rows 0..2 start modes 1..3; setupRound picks the operation and
                            // level for each round.
                            selectedMode = 1 + cursorRow;
                            subState = 10;
                            cursorRow = 0;
                            subState = 50;
                            cellCounter = 0;
                            break;
                        }
                        if (keys.pressed == 524288) {
                            subState = 0;
                            cursorRow = 2;
                            helpFromPause = false;
                            settingsFromPause = false;
                            resultMode = -1;
                        }
                        break;
                    case 50:
                        // With hints on, the rules page appears first and starts the game on
                        // confirm; basic mode also loads the picture for its operation.
                        if (hintOn) {
                            screen = 12;
                            drawPhase = 0;
                            categoryImage = null;
                            if (selectedMode == 0) {
                                categoryImage = loadImage(explainNames[selectedOperation]);
                            }
                            break;
                        }
                        startRound();
                        break;
                    default:
                        break;
                }
                break;
            case 3:                    // 开局
                // Intro sequence. The operation popup from setupRound shows for 2000 ms, then two
                // more popups for 1000 ms each. Play then begins at the top-left cell with an
                // empty digit buffer, and with sound on the mode's track (3..6) starts looping.
                if (timerExpired()) {
                    subState++;
                    switch (subState) {
                        case 1:
                            overlayImage = loadImage(popupNames[4]);
                            timer = 1000;
                            break;
                        case 2:
                            overlayImage = loadImage(popupNames[5]);
                            timer = 1000;
                            break;
                        case 3:
                            overlayImage = null;
                            drawPhase = 0;
                            screen = 4;
                            subState = 0;
                            cursorRow = 0;
                            cursorCol = 0;
                            clearPending = 0;
                            keys.digitCount = 0;
                            if (soundOn) {
                                playMusic(3 + mode, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    System.gc();
                }
                break;
            case 4:                    // 正式答题
                switch (mode) {
                    case 0:
                        // Basic mode counts up. The cap of 5999000 ms is 99:59, the most that two
                        // minute digits can show.
                        timeLeft += frameDelta;
                        if (timeLeft > 5999000) {
                            timeLeft = 5999000;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        timeLeft -= frameDelta;
                        if (timeLeft <= 0) {
                            timeLeft = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Time-up in timed modes: grades now and shows the time-up popup for 2000 ms.
                // Survival then goes to results, and the others to the reveal.
                if (mode != 0 && timeLeft == 0) {
                    finishRound();
                    screen = 5;
                    subState = 0;
                    timer = 2000;
                    drawPhase = 0;
                    overlayImage = loadImage(popupNames[6]);
                    System.gc();
                    keys.digitCount = 0;
                    clearPending = 0;
                    break;
                }
                // Play subStates: 0, 1 and 2 count the digits typed into the cursor cell, 99 means
                // the board is full and waiting, and 100 means survival found a wrong answer.
                switch (subState) {
                    case 99:
                        clearPending = 0;
                        keys.digitCount = 0;
                        // Up or down leaves the full-board state and puts the cursor back on row
                        // 9.
                        if ((keys.current & 0x1000) != 0) {
                            subState = 0;
                            cursorRow = 9;
                        } else if ((keys.current & 0x2000) != 0) {
                            subState = 0;
                            cursorRow = 9;
                        }
                        // Time limit grades at once, and survival counts a stage and deals the
                        // next board. Basic and mixed modes wait for fire before grading.
                        switch (mode) {
                            case 1:
                                finishRound();
                                screen = 7;
                                cellCounter = 0;
                                subState = 101;
                                drawPhase = 0;
                                overlayImage = null;
                                System.gc();
                                break;
                            case 3:
                                survivalStage++;
                                if (survivalStage > 999) {
                                    survivalStage = 999;
                                }
                                setupRound();
                                break;
                            default:
                                if ((keys.pressed & 0x4000) != 0) {
                                    finishRound();
                                    screen = 7;
                                    cellCounter = 0;
                                    subState = 101;
                                    drawPhase = 0;
                                    // A finished basic board asks whether to save it as the
                                    // bookmark (screen 14) before the answers are revealed.
                                    if (mode == 0) {
                                        pendingAction = 3;
                                    }
                                }
                                break;
                        }
                        break;
                    // Survival wrong answer: grades, shows the failure popup for 2000 ms, then
                    // goes to results.
                    case 100:
                        keys.digitCount = 0;
                        clearPending = 0;
                        screen = 6;
                        subState = 0;
                        timer = 2000;
                        drawPhase = 0;
                        finishRound();
                        overlayImage = loadImage(popupNames[7]);
                        System.gc();
                        break;
                    default:
                        // Erase requested by the right soft key on the previous tick. It clears
                        // the cell's flags, value and row bit and restarts entry at the first
                        // digit.
                        if (clearPending == 1) {
                            cellFlags[cursorCol][cursorRow] = 0;
                            answers[cursorCol][cursorRow] = 0;
                            clearPending = 0;
                            subState = 0;
                            keys.digits[0] = -1;
                            keys.digits[1] = -1;
                            // 0xFFFF ^ (1 << col) clears only that column's bit: col 3 gives
                            // 0xFFF7.
                            rowMask[cursorRow] &= 0xFFFF ^ 1 << cursorCol;
                            break;
                        }
                        // Minus key: on a committed cell it starts a new entry holding only the
                        // sign; otherwise it toggles the sign of the entry in progress. Buffered
                        // digits are dropped.
                        if ((keys.pressed & keyMasks[0]) != 0) { // 负号键
                            if ((cellFlags[cursorCol][cursorRow] & 7) == 7) {
                                cellFlags[cursorCol][cursorRow] = 32768;
                                answers[cursorCol][cursorRow] = 0;
                            } else {
                                cellFlags[cursorCol][cursorRow] ^= 0x8000;
                            }
                            keys.digits[0] = -1;
                            keys.digits[1] = -1;
                            break;
                        }
                        // The next key or fire commits the cell and moves on. A cursor move
                        // commits too, and in either case digits buffered this tick are not
                        // applied.
                        if (isNextPressed()) {
                            advanceCell();
                        } else if (!moveCursor(10, 10)) {
                            // Each buffered digit steps the entry state machine. The first digit
                            // replaces a committed entry or extends a sign-only one. The second
                            // appends and moves on, and a third, accepted only on the way to 100,
                            // appends and moves on.
                            int pressCount = keys.digitCount;
                            for (int i = 0; i < pressCount; i++) {
                                keys.digitCount--;
                                int digit;
                                if ((digit = keys.digits[i]) != -1) {
                                    switch (subState) {
                                        case 0:
                                            if ((cellFlags[cursorCol][cursorRow] & 7) == 7) {
                                                cellFlags[cursorCol][cursorRow] = 1;
                                            } else {
                                                cellFlags[cursorCol][cursorRow] |= 1;
                                            }
                                            // The first digit also sets the row bit that the
                                            // full-board check reads.
                                            answers[cursorCol][cursorRow] = digit;
                                            subState = 1;
                                            rowMask[cursorRow] |= 1 << cursorCol;
                                            break;
                                        case 1:
                                            // Worked case for 50 + 50: typing 1 then 0 gives 10,
                                            // and because the answer is 100 and no minus is set,
                                            // the cell waits for a third digit. Typing 0 then
                                            // makes 100 and advances. A one-digit answer is
                                            // finished with the next key, or typed as 0 and 5.
                                            answers[cursorCol][cursorRow] = answers[cursorCol][cursorRow] * 10 + digit;
                                            cellFlags[cursorCol][cursorRow] |= 2;
                                            subState = 2;
                                            // 答案为 100 时还需要第三位
                                            if (computeAnswer(cursorCol, cursorRow) == 100
                                                    && answers[cursorCol][cursorRow] == 10
                                                    && (cellFlags[cursorCol][cursorRow] & 0x8000) == 0) {
                                                break;
                                            }
                                            advanceCell();
                                            break;
                                        case 2:
                                            // The third digit also drops the minus bit, so -100
                                            // cannot be entered; setupRound keeps that product off
                                            // the board.
                                            cellFlags[cursorCol][cursorRow] &= 0x7FFF;
                                            answers[cursorCol][cursorRow] = answers[cursorCol][cursorRow] * 10 + digit;
                                            advanceCell();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // The buffer is cleared on every play tick, so digits typed during a
                        // cursor move or a commit are discarded.
                        keys.digits[0] = -1;
                        keys.digits[1] = -1;
                        break;
                }
                // Soft keys are checked after the cell logic. Left queues the pause action for the
                // end of this tick, and right erases the cell on the next tick.
                if (keys.pressed == 262144) { // 左软键
                    pendingAction = 2;
                }
                if (keys.pressed == 524288) { // 右软键
                    clearPending = 1;
                }
                break;
            case 5:
                if (timerExpired()) {
                    overlayImage = null;
                    System.gc();
                    // After time-up, survival goes straight to results; the other modes reveal the
                    // graded board.
                    if (mode == 3) {
                        showResults();
                        break;
                    }
                    screen = 7;
                    cellCounter = 0;
                    subState = 101;
                    drawPhase = 0;
                }
                break;
            case 6:
                if (timerExpired()) {
                    overlayImage = null;
                    System.gc();
                    showResults();
                }
                break;
            case 7:                    // 显示答案
                // Once timer has run out, every tick passes this check, so the reveal uncovers one
                // cell per tick.
                if (timerExpired()) {
                    switch (subState) {
                        case 100:
                            // With all cells shown, confirm moves on. Time limit goes to its
                            // table, and mixed mode to its next round or, after four, its table.
                            // Basic mode goes to the certificate, with track 7 for a perfect board
                            // and 8 otherwise when sound is on.
                            if (isConfirmPressed()) {
                                stopMusic();
                                switch (mode) {
                                    case 1:
                                        showResults();
                                        break;
                                    case 2:
                                        roundIndex++;
                                        if (roundIndex < 4) {
                                            setupRound();
                                            break;
                                        }
                                        showResults();
                                        break;
                                    default:
                                        subState = 200;
                                        timer = 2000;
                                        resultImage = loadImage(resultNames[correctCount == 100 ? 0 : 1]);
                                        System.gc();
                                        if (soundOn) {
                                            playMusic(7 + (correctCount == 100 ? 0 : 1), 1);
                                        }
                                        break;
                                }
                            }
                            break;
                        case 101:
                            // Start state: clears the counters so the reveal begins at cell 0.
                            cellCounter = 0;
                            subState = 0;
                            break;
                        case 200: {
                            // Seal by score: 100 correct gives seal 0, 90..99 seal 1, 80..89 seal
                            // 2, and below 80 seal 3. A score of 85 picks seal 2.
                            int idx;
                            if (correctCount == 100) {
                                idx = 0;
                            } else if (correctCount >= 90) {
                                idx = 1;
                            } else if (correctCount >= 80) {
                                idx = 2;
                            } else {
                                idx = 3;
                            }
                            sealImage = loadImage(sealNames[idx]);
                            System.gc();
                            subState = 201;
                            break;
                        }
                        case 201:
                            if (keys.pressed == 262144) {
                                pendingAction = 2;
                            }
                            if (isConfirmPressed()) {
                                resultImage = null;
                                sealImage = null;
                                System.gc();
                                showResults();
                            }
                            break;
                        default:           // 逐格显示答案
                            // subState is the reveal index here, and the cursor follows the reveal
                            // order. Confirm jumps cellCounter to 100, so the next paint marks
                            // every remaining cell at once.
                            if (transposed == 0) {
                                cursorCol = subState % 10;
                                cursorRow = subState / 10;
                            } else {
                                cursorCol = subState / 10;
                                cursorRow = subState % 10;
                            }
                            drawPhase = 2;
                            cellCounter++;
                            if (isConfirmPressed()) {
                                cellCounter = 100;
                            }
                            break;
                    }
                }
                break;
            case 9: {                  // 成绩与排行
                int step = 0;
                // The right soft key leaves results for the menu that started the game. Basic mode
                // returns to the operation menu on its row, or on the resume row when bit 15 is
                // set; challenge modes return to the mode list. On the mixed-mode table it
                // switches to chart page 7 instead.
                if (keys.pressed == 524288) { // 右软键
                    if (resultMode != 2 || subState != 6) {
                        screen = 2;
                        drawPhase = 0;
                        subState = 0;
                        switch (resultMode) {
                            case 0:
                                subState = 10;
                                cursorRow = operation;
                                if ((bookmark & 0x8000) != 0) {
                                    cursorRow = 4;
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                                subState = 20;
                                cursorRow = mode - 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    subState = 7;
                    drawPhase = 0;
                    loadResultImages();
                } else if ((keys.pressed & 0x410) != 0) { // 左
                    step = -1;
                } else if ((keys.pressed & 0x840) != 0) { // 右
                    step = 1;
                }
                // Paging depends on where results came from. Basic results cycle pages 0..4, and
                // time limit and survival stay on their table. Mixed mode toggles between table 6
                // and chart 7. Menu browsing cycles 0..8 but skips chart 7: from 6, right gives 7,
                // bumped to 8; from 8, left gives 7, bumped to 6.
                switch (resultMode) {
                    case 0:
                        subState += step;
                        if (subState < 0) {
                            subState = 4;
                        }
                        if (subState > 4) {
                            subState = 0;
                        }
                        break;
                    case 1:
                    case 3:
                        step = 0;
                        break;
                    case 2:
                        subState += step;
                        if (subState < 6) {
                            subState = 7;
                        }
                        if (subState > 7) {
                            subState = 6;
                        }
                        break;
                    default:
                        subState += step;
                        if (subState < 0) {
                            subState = 8;
                        }
                        if (subState > 8) {
                            subState = 0;
                        }
                        if (subState == 7) {
                            if (step <= 0) {
                                subState = 6;
                                break;
                            }
                            subState = 8;
                        }
                        break;
                }
                // A page change rebuilds the cached page and reloads the rank badges for table
                // pages.
                if (step != 0) {
                    drawPhase = 0;
                    loadResultImages();
                }
                break;
            }
            case 10:                   // 设置
                // Settings rows change their value with left, right, 4 or 6 (mask 0xC50); up and
                // down move between rows.
                sideKeysMoveRows = false;
                if (!settingsFromPause) {
                    navigateMenu(0, 5);
                } else {
                    navigateMenu(0, 4);
                }
                switch (cursorRow) {
                    case 0:                // 声音开关
                        // Sound: flips both flags, stops the music when turning it off, then tries
                        // to start track 2 looping; playMusic returns early when both flags are
                        // off.
                        if ((keys.current & 0xC50) != 0) {
                            musicOn = !musicOn;
                            soundOn = !soundOn;
                            if (!musicOn) {
                                stopMusic();
                            }
                            playMusic(2, 0);
                        }
                        break;
                    case 1:                // 规则说明开关
                        if ((keys.current & 0xC50) != 0) {
                            hintOn = !hintOn;
                        }
                        break;
                    case 2:                // 移动方向
                        if ((keys.current & 0xC50) != 0) {
                            transposed ^= 1;
                        }
                        break;
                    case 3:
                        if (!settingsFromPause) {  // 壁纸切换
                            // Wallpaper cycles 0..5 with wrap-around. A change reloads the image
                            // and its label and resets subState, so the settings page redraws its
                            // heading.
                            int oldWall = this.wallIndex;
                            if ((keys.current & 0x410) != 0) {
                                this.wallIndex--;
                                if (this.wallIndex < 0) {
                                    this.wallIndex = 5;
                                }
                            } else if ((keys.current & 0x840) != 0) {
                                this.wallIndex++;
                                if (this.wallIndex > 5) {
                                    this.wallIndex = 0;
                                }
                            }
                            if (this.wallIndex != oldWall) {
                                if (this.wallIndex != 6) {
                                    boardBg = null;
                                    boardBg = loadImage(wallNames[this.wallIndex]);
                                }
                                wallLabel = loadImage(wallTextNames[this.wallIndex]);
                                System.gc();
                                subState = 0;
                            }
                            break;
                        }
                        // From the pause menu, row 3 is the input option, because the wallpaper
                        // row is hidden.
                        if ((keys.current & 0xC50) != 0) {
                            inputOption ^= 1;
                            keyMasks[inputOption] = 32768;
                            keyMasks[inputOption ^ 1] = 65536;
                        }
                        break;
                    case 4:                // 输入选项 A/B
                        // XOR flips A and B, and the two key masks are reassigned: under B,
                        // keyMasks[1] (next) becomes star and keyMasks[0] (minus) becomes pound.
                        if ((keys.current & 0xC50) != 0) {
                            inputOption ^= 1;
                            keyMasks[inputOption] = 32768;
                            keyMasks[inputOption ^ 1] = 65536;
                        }
                        break;
                    default:
                        break;
                }
                // Back: from the pause menu it returns there; from the main menu it saves the
                // options and lands on the options row.
                if (keys.pressed == 524288) {
                    if (settingsFromPause) {
                        screen = 23;
                        cursorRow = 0;
                        cursorCol = 0;
                        break;
                    }
                    writeSave("SAVE");
                    screen = 2;
                    subState = 0;
                    cursorRow = 4;
                }
                break;
            case 11:                   // 返回主菜单确认
                // 0x3104 is up, down, 2 or 8.
                if ((keys.pressed & 0x3104) != 0) {
                    menuCursor ^= 1;
                }
                if (isConfirmPressed()) {
                    // Yes abandons the round and goes to the menu through screen 16; no returns to
                    // the pause menu.
                    if (menuCursor == 0) {
                        screen = 16;
                        subState = 0;
                        helpFromPause = false;
                        settingsFromPause = false;
                    } else {
                        screen = 23;
                        this.pauseMenuIndex = 0;
                    }
                    clearPending = 0;
                    keys.digits[0] = -1;
                    keys.digits[1] = -1;
                }
                break;
            case 12:                   // 规则说明
                // Confirm starts the game. The back key returns to where the choice was made,
                // using cellCounter and the selected values.
                if (isConfirmPressed()) {
                    startRound();
                    categoryImage = null;
                    break;
                }
                if (keys.pressed == 524288) {
                    screen = 16;
                    drawPhase = 0;
                    if (cellCounter != 0) {
                        if (cellCounter == 2) {
                            subState = 10;
                            cursorRow = 4;
                            break;
                        }
                        subState = 0;
                        break;
                    }
                    if (selectedMode == 0) {
                        // Restores the range-menu row from the level. Multiplication levels 0 and
                        // 2 map back to rows 0 and 1. Add and subtract reuse {0, 2, 1, 3}, which
                        // is its own inverse.
                        switch (selectedOperation) {
                            case 2:
                                subState = 11;
                                cursorRow = selectedLevel / 2;
                                break;
                            case 3:
                                subState = 12;
                                cursorRow = selectedLevel;
                                break;
                            default: {
                                cursorRow = (new int[] {0, 2, 1, 3})[selectedLevel];
                                subState = 11;
                                break;
                            }
                        }
                        break;
                    }
                    subState = 20;
                    cursorRow = selectedMode - 1;
                }
                break;
            case 13: {                 // 帮助页
                int lastPage;
                // Remembers the page before navigation so that a page change can force a redraw.
                if ((lastPage = helpPage) > 3) {
                    lastPage = 0;
                }
                sideKeysMoveRows = false;
                navigateHelp();
                if (lastPage != helpPage) {
                    drawPhase = 0;
                }
                if (keys.pressed == 524288) {
                    if (helpFromPause) {
                        screen = 23;
                        helpPage = 0;
                        break;
                    }
                    screen = 2;
                    subState = 0;
                    helpPage = 0;
                }
                break;
            }
            case 14:                   // 中断保存
                if ((keys.pressed & 0x3104) != 0) {
                    menuCursor ^= 1;
                }
                if (isConfirmPressed()) {
                    if (menuCursor == 0) {
                        // Writes the save with bookmark set to 1, then restores it and sets bit 0,
                        // so the menu offers the resume row (navigateMenu 0..4 + bookmark).
                        int oldBookmark = bookmark;
                        bookmark = 1;
                        writeSave("SAVE");
                        bookmark = oldBookmark;
                        bookmark |= 1;
                    }
                    // Either answer goes on to the reveal screen, and the left soft key skips the
                    // prompt the same way.
                    screen = 7;
                }
                if (keys.pressed == 262144) {
                    screen = 7;
                }
                break;
            case 15:                   // 退出确认
                if ((keys.pressed & 0x3104) != 0) {
                    exitCursor ^= 1;
                }
                if (isConfirmPressed()) {
                    // Yes ends the MIDlet; no goes back to the menu.
                    if (exitCursor == 0) {
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                        break;
                    }
                    screen = 16;
                    subState = 0;
                }
                break;
            case 16:                   // 回到主菜单
                // Returning to the menu drops the last game's images and reloads the menu
                // background. With subState 0, the cursor starts on the previous-choice row when
                // one exists, otherwise row 1. Clearing bit 15 ends any resume.
                overlayImage = null;
                resultImage = null;
                sealImage = null;
                categoryImage = null;
                for (int i = 0; i < 3; i++) {
                    rankImages[i] = null;
                }
                background = loadImage(bootNames[1]);
                System.gc();
                screen = 2;
                resultMode = -1;
                if (subState == 0) {
                    if (isModeReady()) {
                        cursorRow = 0;
                    } else {
                        cursorRow = 1;
                    }
                }
                bookmark &= 0x7FFF;
                drawPhase = 0;
                // With sound on, track 2 starts looping.
                if (soundOn) {
                    introDone = true;
                    playMusic(2, 0);
                }
                break;
            case 17:
                if (timerExpired()) {
                    screen = 18;
                    subState = 0;
                    cellCounter = 0;
                }
                break;
            case 18:                   // 是否开启声音
                // The title accepts soft keys only after its prompt has appeared. Either choice
                // drops the title images and starts the logo (screen 0).
                if (introDone) {
                    if (keys.pressed == 262144) {
                        soundOn = true;
                        introDone = true;
                        releaseTitle();
                        break;
                    }
                    if (keys.pressed == 524288) {
                        stopMusic();
                        introDone = false;
                        soundOn = false;
                        releaseTitle();
                    }
                }
                break;
            case 19:
                if (keys.pressed == 524288) {
                    screen = 2;
                    subState = 0;
                    cursorCol = 0;
                }
                break;
            case 20:
                if (keys.pressed == 524288) {
                    screen = 2;
                    subState = 0;
                }
                if (keys.pressed == 262144) {
                    midlet.exitApp(true);
                }
                break;
            case 21:
                if (keys.pressed == 524288) {
                    screen = 2;
                    subState = 0;
                }
                if (keys.pressed == 262144) {
                    screen = 22;
                    subState = 0;
                    cursorCol = 0;
                }
                break;
            case 22:
                if (keys.pressed == 524288) {
                    midlet.exitApp(false);
                }
                if (keys.pressed == 262144) {
                    midlet.exitApp(true);
                }
                break;
            case 23:                   // 暂停菜单
                // 0x2100 is down or 8 and 0x1004 is up or 2; the four entries wrap.
                if ((keys.current & 0x2100) != 0) {
                    this.pauseMenuIndex++;
                    if (this.pauseMenuIndex >= 4) {
                        this.pauseMenuIndex = 0;
                    }
                } else if ((keys.current & 0x1004) != 0) {
                    this.pauseMenuIndex--;
                    if (this.pauseMenuIndex < 0) {
                        this.pauseMenuIndex = 3;
                    }
                }
                switch (this.pauseMenuIndex) {
                    case 0:
                        if (isConfirmPressed()) {
                            // Continue restores the screen, cursor and subState saved by the pause
                            // action.
                            screen = screenBackup;
                            helpDirty = false;
                            settingsDirty = false;
                            pendingResume = true;
                            cursorCol = cursorXBackup;
                            cursorRow = cursorYBackup;
                            subState = subStateBackup;
                        }
                        break;
                    case 1:
                        if (isConfirmPressed()) {
                            screen = 13;
                            helpFromPause = true;
                            helpDirty = true;
                            cursorCol = 0;
                        }
                        break;
                    case 2:
                        if (isConfirmPressed()) {
                            screen = 10;
                            settingsFromPause = true;
                            settingsDirty = true;
                            cursorRow = 0;
                        }
                        break;
                    case 3:
                        if (isConfirmPressed()) {
                            screen = 11;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 24:                   // 暂停画面
                // Return from the system pause: restores the screen and, when both sound flags are
                // on, restarts the last track looping.
                if (isConfirmPressed()) {
                    screen = pausedScreen;
                    if (soundOn && musicOn) {
                        playMusic(musicId, 0);
                    }
                }
                break;
            default:
                break;
        }
        // System actions run after the screen logic, so they override any screen change made this
        // tick. Action 2 pauses during play (screens 3-4) and keeps the cursor and subState for
        // resuming. On other screens it saves first, except on menus that do not change the save,
        // and then returns to the main menu.
        if (pendingAction != 0) {       // 处理系统键
            switch (pendingAction) {
                case 1:
                    screen = 7;
                    break;
                case 2:
                    if (screen >= 3 && screen <= 4) {
                        screenBackup = screen;
                        screen = 23;
                        cursorXBackup = cursorCol;
                        cursorYBackup = cursorRow;
                        subStateBackup = subState;
                        // menuCursor 1 preselects no on a later return-to-menu prompt.
                        menuCursor = 1;
                        break;
                    }
                    if (screen != 12 && screen != 13 && screen != 9 && screen != 2) {
                        writeSave("SAVE");
                    }
                    screen = 16;
                    cursorCol = 0;
                    subState = 0;
                    clearPending = 0;
                    break;
                case 3:
                    // menuCursor 1 preselects no on the bookmark prompt.
                    screen = 14;
                    menuCursor = 1;
                    break;
                default:
                    break;
            }
            pendingAction = 0;
        }
    }

    /**
     * True when a previous game can be repeated from the top menu: any challenge mode, or basic
     * mode with both operation and level known. mode stays -1 from start-up until the first game.
     */
    private boolean isModeReady() {
        switch (mode) {
            case -1:               // 未选模式
                break;
            case 0:                // 普通模式需已选算法
                if (operation != -1 && level != -1) {
                    return true;
                }
                break;
            default:
                return true;
        }
        return false;
    }

    /**
     * Commits the cursor cell and moves on. A sign-only entry (flags exactly 0x8000) is cleared,
     * any typed digits become committed (7), and drawPhase 3 redraws the cell. Survival ends at
     * the first wrong answer (subState 100), and a full board sets 99. Otherwise the cursor steps
     * along the entry order, wrapping from the last cell to the first.
     */
    private void advanceCell() {
        if (cellFlags[cursorCol][cursorRow] == 32768) {
            cellFlags[cursorCol][cursorRow] = 0;
        }
        if ((cellFlags[cursorCol][cursorRow] & 7) != 0) {
            cellFlags[cursorCol][cursorRow] |= 7;
        }
        lastCellX = cursorCol;
        lastCellY = cursorRow;
        drawPhase = 3;
        if (mode == 3 && !isCellCorrect(cursorCol, cursorRow)) {
            subState = 100;
            return;
        }
        // ANDing the ten row masks leaves 1023 only when every cell has at least a first digit.
        int rowAnd = 1023;
        for (int i = 0; i < 10; i++) {
            rowAnd &= rowMask[i];
        }
        // 所有格子都已填写
        if (rowAnd == 1023) {
            subState = 99;
            return;
        }
        subState = 0;
        // Row order when transposed is 0, so (9, 4) goes to (0, 5); column order otherwise.
        if (transposed == 0) {
            if (++cursorCol >= 10) {
                cursorCol = 0;
                if (++cursorRow >= 10) {
                    cursorRow = 0;
                    return;
                }
            }
        } else if (++cursorRow >= 10) {
            cursorRow = 0;
            if (++cursorCol >= 10) {
                cursorCol = 0;
            }
        }
    }

    /**
     * Grades the board and records the outcome. Survival is skipped here because advanceCell
     * already checks each cell as it is committed. Grading sets 0x4000 on correct cells, which the
     * reveal draws.
     */
    private void finishRound() {
        if (mode != 3) {
            correctCount = 0;
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 10; y++) {
                    if (isCellCorrect(x, y)) {
                        cellFlags[x][y] |= 0x4000;
                        correctCount++;
                    }
                }
            }
        }
        // Time limit ranks its score. Mixed mode stores this round's score under its operation and
        // ranks the four-round total after round 3 (scores 90, 80, 100 and 70 rank as 340).
        // Survival ranks the stage. Basic mode counts plays and perfect boards up to 10000 plays
        // and saves.
        switch (mode) {
            case 1:                // 时间限定
                rankIndex = insertScore(0, correctCount);
                return;
            case 2:                // 终极混算
                percents[opOrder[roundIndex]] = correctCount;
                correctCount = 0;
                for (int i = 0; i < 4; i++) {
                    correctCount += percents[i];
                }
                if (roundIndex == 3) {
                    rankIndex = insertScore(1, correctCount);
                    return;
                }
                break;
            case 3:                // 生存挑战
                rankIndex = insertScore(2, survivalStage);
                return;
            default:               // 普通模式
                if (playCounts[operation][level] < 10000) {
                    playCounts[operation][level]++;
                    if (correctCount == 100) {
                        perfectCounts[operation][level]++;
                    }
                    writeSave("SAVE");
                }
                break;
        }
    }

    /**
     * Opens the record page for the finished mode (5, 6, 8, or 0 for basic). It remembers the mode
     * in resultMode for paging and, with sound on, plays the ranking track once.
     */
    private void showResults() {
        switch (mode) {
            case 1:
                subState = 5;
                break;
            case 2:
                subState = 6;
                break;
            case 3:
                subState = 8;
                break;
            default:
                subState = 0;
                break;
        }
        resultMode = mode;
        screen = 9;
        drawPhase = 0;
        loadResultImages();
        if (soundOn) {
            playMusic(9, 1);
        }
    }

    /**
     * Loads the three rank badges for table pages: the first three names for tables 5 and 6, the
     * last three for the survival table 8. Other pages load nothing.
     */
    private void loadResultImages() {
        if (subState == 5 || subState == 6 || subState == 8) {
            int base = subState == 8 ? 3 : 0;
            for (int i = 0; i < 3; i++) {
                rankImages[i] = null;
                rankImages[i] = loadImage(rankNames[i + base]);
            }
        }
    }

    /**
     * A cell is correct only when committed and when its signed value equals computeAnswer: typed
     * 3 with the minus set matches 4 - 7 = -3.
     */
    private boolean isCellCorrect(int x, int y) {
        if ((cellFlags[x][y] & 7) != 7) {
            return false;
        }
        int expected;
        if ((cellFlags[x][y] & 0x8000) != 0) {
            // 标记为负数时符号反转
            expected = -answers[x][y];
        } else {
            expected = answers[x][y];
        }
        if (computeAnswer(x, y) == expected) {
            return true;
        }
        return false;
    }

    /**
     * Answer for column x and row y: the top number combined with the left number. Division
     * truncates as Java int division does, so 17 / 5 = 3 and the remainder is dropped, as the
     * rules page says. Row numbers for division are 1..10, so the divisor is never 0 on a dealt
     * board.
     */
    private int computeAnswer(int x, int y) {
        int result;
        switch (operation) {
            case 0:
                result = operands[0][x] + operands[1][y];
                break;
            case 1:
                result = operands[0][x] - operands[1][y];
                break;
            case 2:
                result = operands[0][x] * operands[1][y];
                break;
            default:
                result = operands[0][x] / operands[1][y];
                break;
        }
        return result;
    }

    /**
     * Starts a new game from the selected values. It fixes mode, operation and level, loads a
     * random wallpaper when chosen, and resets the survival and mixed-mode counters. It then
     * shuffles the mixed-mode operation order and deals the first board.
     */
    private void startRound() {
        mode = selectedMode;
        operation = selectedOperation;
        level = selectedLevel;
        if (wallIndex == 6) {
            boardBg = null;
            boardBg = loadImage(wallNames[randomInt(6)]);
        }
        survivalStage = 0;
        roundIndex = 0;
        for (int i = 0; i < 4; i++) {
            opOrder[i] = (short) i;
            percents[i] = 0;
        }
        shuffle(opOrder, 4);
        setupRound();
    }

    /**
     * Prepares one board. It sets intro screen 3 with a 2000 ms timer, stops the music and sets
     * the clock. Challenge modes pick an operation and level. It then loads the round's images,
     * clears the grid, and deals the headers unless a saved board is being resumed.
     */
    private void setupRound() {
        screen = 3;
        drawPhase = 0;
        subState = 0;
        timer = 2000;
        markCount = 0;
        correctCount = 0;
        releasePlayer();
        timeLeft = timeLimits[mode];
        if (mode != 0) {
            // Mixed mode takes its operation from opOrder, while time limit and survival draw any
            // of the four. The level is drawn from the values valid for that operation: 0 or 2 for
            // multiply, 0..2 for divide, 0..3 otherwise.
            if (mode == 2) {
                operation = opOrder[roundIndex];
            } else {
                operation = randomInt(4);
            }
            switch (operation) {
                case 2:
                    level = randomInt(2) << 1;
                    break;
                case 3:
                    level = randomInt(3);
                    break;
                default:
                    level = randomInt(4);
                    break;
            }
        }
        overlayImage = loadImage(popupNames[operation]);
        modeIcon = loadImage(modeNames[mode]);
        operatorIcon = loadImage(operatorNames[operation]);
        operatorIconAlt = loadImage(operatorNames[operation + 4]);
        System.gc();
        for (int i = 0; i < 10; i++) {
            rowMask[i] = 0;
            for (int j = 0; j < 10; j++) {
                answers[i][j] = 0;
                cellFlags[i][j] = 0;
            }
        }
        // 继续上回题目时保留原题
        if ((bookmark & 0x8000) != 0) {
            return;
        }
        // Each header set takes 10 distinct numbers from a shuffled pool. Division rows come from
        // 1..10, and columns from 1..20, 1..50 or 1..100. Other operations use 1..10 or 1..20 for
        // both sets, adding the negatives when level bit 1 is set, so level 3 deals from 40
        // values.
        for (int set = 0; set < 2; set++) {
            int[] baseRange = {10, 20, 10, 20};
            int[] divisorRange = {20, 50, 100};
            int count;
            if (operation == 3) {
                if (set == 1) {
                    count = 10;
                } else {
                    count = divisorRange[level];
                }
            } else {
                count = baseRange[level];
            }
            // 生成正数序列
            int idx = 0;
            loopIndex = 0;
            while (loopIndex < count) {
                deck[idx++] = (short) (loopIndex + 1);
                loopIndex++;
            }
            // 生成负数序列
            if (operation != 3 && (level & 2) != 0) {
                loopIndex = 0;
                while (loopIndex < count) {
                    deck[idx++] = (short) -(loopIndex + 1);
                    loopIndex++;
                }
            }
            shuffle(deck, idx);
            for (int i = 0; i < 10; i++) {
                operands[set][i] = deck[i];
            }
        }
        // 乘法避免出现 -100 的答案
        if (operation == 2) {
            // -100 only arises as 10 times -10, in the 1..10 range with negatives. The row number
            // is replaced by the next unused entry of the row pool, skipping 10 and -10. deck
            // still holds that pool here, and entries 10..19 were not dealt.
            int next = 10;
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 10; j++) {
                    if (computeAnswer(i, j) == -100) {
                        for (int k = next; k < 20; k++) {
                            if (deck[k] != 10 && deck[k] != -10) {
                                operands[1][j] = deck[k];
                                next = k + 1;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps each of the first limit entries with a random position below limit, mixing them in
     * place.
     */
    private void shuffle(short[] arr, int limit) {
        for (int i = 0; i < limit; i++) {
            int r = randomInt(limit);
            short temp = arr[i];
            arr[i] = arr[r];
            arr[r] = temp;
        }
    }

    /**
     * Moves the menu cursor with wrap-around. On the top-level menu, row 0 is skipped while no
     * previous choice exists. Left/right change rows only while sideKeysMoveRows is true.
     */
    private void navigateMenu(int unused, int count) {
        // On the top menu with no previous game, row 0 is skipped, so wrapping goes between the
        // last row and row 1.
        int minIndex = 0;
        if (screen == 2 && subState == 0 && !isModeReady()) {
            minIndex = 1;
        }
        if ((keys.current & 0x840) != 0) {        // 右
            if (sideKeysMoveRows) {
                if (++cursorRow >= count) {
                    cursorRow = minIndex;
                    return;
                }
            } else if (++cursorCol >= 0) {
                cursorCol = 0;
            }
            return;
        }
        if ((keys.current & 0x410) != 0) {        // 左
            if (sideKeysMoveRows) {
                if (--cursorRow < minIndex) {
                    cursorRow = count - 1;
                    return;
                }
            } else if (--cursorCol < 0) {
                cursorCol = -1;
            }
            return;
        }
        if (count != 0) {
            // 0x1004 is up or 2 and 0x2100 is down or 8; both wrap within minIndex..count - 1.
            if ((keys.current & 0x1004) != 0) {   // 上
                if (--cursorRow < minIndex) {
                    cursorRow = count - 1;
                }
                return;
            }
            if ((keys.current & 0x2100) != 0 && ++cursorRow >= count) { // 下
                cursorRow = minIndex;
            }
        }
    }

    /**
     * Right or 6 goes to the next of the four help pages and left or 4 to the previous one, with
     * wrap-around.
     */
    private void navigateHelp() {
        if ((keys.current & 0x840) != 0) {
            if (++helpPage >= 4) {
                helpPage = 0;
            }
            return;
        }
        if ((keys.current & 0x410) != 0 && --helpPage < 0) {
            helpPage = 3;
        }
    }

    /**
     * Moves the board cursor on arrow keys and commits the cell it leaves, returning true when it
     * moved so the caller skips digit entry. Survival has no free movement and returns false at
     * once.
     */
    private boolean moveCursor(int cols, int rows) {
        int moved = 0;
        int oldCol = cursorCol;
        int oldRow = cursorRow;
        if (mode == 3) {
            return false;
        }
        // Right and left walk row by row, wrapping into the next or previous row; up and down walk
        // column by column.
        if ((keys.current & 0x800) != 0) {        // 右
            subState = 0;
            if (++cursorCol >= 10) {
                cursorCol = 0;
                if (++cursorRow >= 10) {
                    cursorRow = 0;
                }
            }
            moved = 1;
        } else if ((keys.current & 0x400) != 0) { // 左
            subState = 0;
            if (--cursorCol < 0) {
                cursorCol = 9;
                if (--cursorRow < 0) {
                    cursorRow = 9;
                }
            }
            moved = 1;
        } else if ((keys.current & 0x1000) != 0) { // 上
            subState = 0;
            if (--cursorRow < 0) {
                cursorRow = 9;
                if (--cursorCol < 0) {
                    cursorCol = 9;
                }
            }
            moved = 1;
        } else if ((keys.current & 0x2000) != 0) { // 下
            subState = 0;
            if (++cursorRow >= 10) {
                cursorRow = 0;
                // In every mode except time limit, down from the last cell of column 9 enters the
                // full-board state 99 and leaves the cursor at row 0 of column 9.
                if (cursorCol == 9 && mode != 1) {
                    subState = 99;
                } else if (++cursorCol >= 10) {
                    cursorCol = 0;
                }
            }
            moved = 1;
        }
        // The cell left behind is committed the same way advanceCell commits, then redrawn through
        // drawPhase 3.
        if (moved == 1) {
            if (cellFlags[oldCol][oldRow] == 32768) {
                cellFlags[oldCol][oldRow] = 0;
            }
            if ((cellFlags[oldCol][oldRow] & 7) != 0) {
                cellFlags[oldCol][oldRow] |= 7;
            }
            lastCellX = oldCol;
            lastCellY = oldRow;
            drawPhase = 3;
            return true;
        }
        return false;
    }

    private boolean isConfirmPressed() {
        return (keys.pressed & 0x4020) != 0; // 确认键或 5 键
    }

    /**
     * True on fire, or on the next-cell key of the current input option: pound under A, star under
     * B.
     */
    private boolean isNextPressed() {
        if ((keys.pressed & 0x4000) == 0 && (keys.pressed & keyMasks[1]) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Draws text eight times in outlineColor at each one-pixel offset around (baseX, baseY), then
     * once in color on top. The anchor used is always 17, horizontally centred at the top.
     */
    private static void drawOutlinedText(Graphics paint, String text, int baseX, int baseY,
            int anchor, int mask, int color, int outlineColor) {
        paint.setColor(outlineColor);
        for (int i = 0; i < 9; i++) {
            if (i != 4) {
                paint.drawString(text, baseX + i % 3 - 1, baseY + i / 3 - 1, 17);
            }
        }
        paint.setColor(color);
        paint.drawString(text, baseX, baseY, 17);
    }

    /**
     * Subtracts this tick's frameDelta from the shared timer and returns true once it drops below
     * 0, clamping it to 0. After expiry, later calls return true whenever frameDelta is positive,
     * so screens set timer again before each new wait.
     */
    private static boolean timerExpired() {
        if ((timer -= frameDelta) < 0) {
            timer = 0;
            return true;
        }
        return false;
    }

    /**
     * Loads /img/<name>.png, retrying until createImage succeeds, so callers always get an image
     * back.
     */
    private static Image loadImage(String name) {
        while (true) {
            try {
                return Image.createImage("/img/" + name + ".png");
            } catch (Exception ignored) {
                // 重试直到成功
            }
        }
    }

    /**
     * Creates a MIDI player for /midi/<name>.mid, or returns null when creation fails. Every later
     * call on the player sits in its own try block.
     */
    private Player createPlayer(int index) {
        Player p;
        try {
            p = Manager.createPlayer(
                    getClass().getResourceAsStream("/midi/" + midiNames[index] + ".mid"),
                    "audio/midi");
        } catch (Exception ex) {
            p = null;
        }
        return p;
    }

    /**
     * Stops and frees the current player. Each step has its own try, so a null player or a failing
     * step does not stop the later steps, and player ends as null.
     */
    private void releasePlayer() {
        try {
            player.stop();
        } catch (Exception ignored) {
        }
        try {
            player.removePlayerListener(this);
        } catch (Exception ignored) {
        }
        try {
            player.deallocate();
        } catch (Exception ignored) {
        }
        try {
            player.close();
        } catch (Exception ignored) {
        }
        player = null;
    }

    /**
     * Restarts music at end of media, but only for the player that is still current and only when
     * its track was started looping.
     */
    public final void playerUpdate(Player pl, String event, Object value) {
        if (event.equals(PlayerListener.END_OF_MEDIA) && loopMusic && pl.equals(player)) {
            onMediaEnd();
        }
    }

    /**
     * Starts a track from the beginning, replacing any playing one. flag 0 loops it by restarting
     * at END_OF_MEDIA, since the player itself plays once (loop count 1); flag 1 plays it once.
     * Nothing starts when both soundOn and musicOn are false, though lastMusic is still updated.
     */
    private void playMusic(int musicIndex, int flag) {
        lastMusic = (short) musicIndex;
        if (musicIndex < 0) {
            return;
        }
        if (!soundOn && !musicOn) {
            return;
        }
        musicId = musicIndex;
        if (flag == 0) {
            loopMusic = true;
        } else {
            loopMusic = false;
        }
        if (player != null) {
            releasePlayer();
            System.gc();
        }
        player = createPlayer(musicIndex);
        try {
            player.addPlayerListener(this);
        } catch (Exception ignored) {
        }
        try {
            player.realize();
            player.prefetch();
            player.setMediaTime(0L);
            player.setLoopCount(1);
        } catch (Exception ignored) {
        }
        try {
            player.start();
        } catch (Exception ignored) {
        }
    }

    private void stopMusic() {
        releasePlayer();
    }

    /**
     * Tracks 2..6 restart with looping kept. Any other track is replayed once with looping off, so
     * it stops after that play.
     */
    public final void onMediaEnd() {
        switch (lastMusic) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                playMusic(lastMusic, 0);
                return;
            default:
                playMusic(lastMusic, 1);
                return;
        }
    }

    /**
     * Draws a 19 by 19 tile from the soft-key strip uiIcons[14], chosen by group (tile x = group *
     * 19), at x sx and the fixed y 301.
     */
    private void drawSoftKey(Graphics paint, int sx, int sy, int group) {
        paint.drawRegion(uiIcons[14], group * 19, 0, 19, 19, Sprite.TRANS_NONE, sx, 301, 20);
    }

    /**
     * Inserts score into top-ten table row before the first strictly lower entry and shifts the
     * rest down, dropping the last. Equal scores go after existing ones, so a 0 never enters a
     * table of zeros; into [90, 70, 70, 50, ...], a score of 70 lands at position 3. Saves on
     * change and returns the position, or -1.
     */
    private int insertScore(int row, int score) {
        int position = -1;
        for (int i = 0; i < 10; i++) {
            if (highScores[row][i] < score) {
                position = i;
                break;
            }
        }
        if (position >= 0) {
            for (int i = 9; i > position; i--) {
                highScores[row][i] = highScores[row][i - 1];
            }
            highScores[row][position] = score;
            writeSave("SAVE");
        }
        return position;
    }

    /**
     * Returns 0..max - 1: the low 15 bits of nextInt are non-negative, then reduced modulo max.
     */
    private int randomInt(int max) {
        return (random.nextInt() & 0x7FFF) % max;
    }

    /**
     * Loads the title images once and makes the title prompt (screen 18) the current screen.
     */
    private void initTitle() {
        if (titleLogo == null) {
            titleLogo = loadImage(bootNames[2]);
        }
        if (titleTagline == null) {
            titleTagline = loadImage(bootNames[4]);
        }
        if (titleStripe == null) {
            titleStripe = loadImage(bootNames[3]);
        }
        screen = 18;
    }

    /**
     * Draws the title. Until introDone is set, it adds fadeStep to introTimer on each paint, so
     * after 20 paints (2000 / 100) the prompt appears with its soft-key corners and bar. Anchors
     * 36, 40 and 33 are bottom-left, bottom-right and bottom-centre.
     */
    private void drawTitle(Graphics paint) {
        paint.drawImage(titleLogo, 120, 0, 17);
        int startY = titleLogo.getHeight() + 16;
        paint.drawImage(titleTagline, 120, startY, 17);
        if (introDone) {
            paint.drawRegion(titleStripe, 0, 0, 21, 22, Sprite.TRANS_NONE, 1, 319, 36);
            paint.drawRegion(titleStripe, 21, 0, 21, 22, Sprite.TRANS_NONE, 239, 319, 40);
            // Thirty 8-px tiles fill the 240-px width.
            for (int i = 0; i < 30; i++) {
                paint.drawRegion(titleStripe, 42, 0, 8, 6, Sprite.TRANS_NONE, i << 3, 294, 36);
            }
            paint.drawRegion(titleStripe, 0, 22, 71, 11, Sprite.TRANS_NONE, 120, 284, 33);
            return;
        }
        if (introTimer < 2000) {
            introTimer = (int) (introTimer + fadeStep);
            return;
        }
        introDone = true;
        introTimer = 0;
    }

    /**
     * Drops the title images and starts the logo animation (screen 0).
     */
    private void releaseTitle() {
        if (titleLogo != null) {
            titleLogo = null;
        }
        if (titleTagline != null) {
            titleTagline = null;
        }
        if (titleStripe != null) {
            titleStripe = null;
        }
        screen = 0;
    }

    /**
     * Credit lines centred at x 120, one font height apart, starting two font heights above y 90.
     */
    private void drawCredits(Graphics paint) {
        paint.drawImage(uiIcons[15], 0, 0, 0);
        paint.setColor(255);
        for (int i = 0; i < creditLines.length; i++) {
            paint.drawString(creditLines[i], 120, 90 + fontHeight * (i - 2), 17);
        }
        drawSoftKey(paint, 220, 301, 1);
    }

    /**
     * Exit prompt over the exit background, with the two soft-key labels in the bottom corners
     * (anchors 36 and 40).
     */
    private void drawExitPrompt(Graphics paint) {
        paint.setColor(0);
        paint.fillRect(0, 0, 240, 320);
        paint.drawImage(exitBackground, 0, 0, 0);
        paint.setColor(16777215);
        paint.drawString("是否退出游戏", 120, 160, 17);
        paint.drawString("并激活联网", 120, 160 + fontHeight, 17);
        paint.drawString("确定", 0, 320, 36);
        paint.drawString("返回", 240, 320, 40);
    }

    /**
     * The same prompt on plain black, spacing its lines by the current font's height.
     */
    private static void drawExitConfirmPlain(Graphics paint) {
        paint.setColor(0);
        paint.fillRect(0, 0, 240, 320);
        paint.setColor(16777215);
        paint.drawString("是否退出游戏", 120, 160, 17);
        paint.drawString("并激活联网", 120, 160 + paint.getFont().getHeight(), 17);
        paint.drawString("是", 0, 320, 36);
        paint.drawString("否", 240, 320, 40);
    }

    /**
     * Exit page with three centred lines starting two font heights above y 120, over the exit
     * background.
     */
    private void drawExitMoreGames(Graphics paint) {
        String[] lines = {"更多精彩游戏", "尽在游戏频道", "wap.games.example"};
        paint.setColor(0);
        paint.fillRect(0, 0, 240, 320);
        paint.drawImage(exitBackground, 0, 0, 0);
        paint.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
            paint.drawString(lines[i], 120, 120 + fontHeight * (i - 2), 17);
        }
        paint.drawString("确定", 0, 320, 36);
        paint.drawString("退出", 240, 320, 40);
    }

    /**
     * Stacks the four pause entries two font heights apart so that entry 2 sits at y 120, and
     * points the arrows at pauseMenuIndex using the same formula.
     */
    private void drawPauseMenu(Graphics paint) {
        paint.drawImage(uiIcons[15], 0, 0, 0);  // 背景
        paint.setColor(255);
        for (int i = 0; i < pauseMenuIconNames.length; i++) {
            paint.drawImage(pauseMenuIcons[i], 120, 120 + (fontHeight << 1) * (i - 2), 17);
        }
        paint.drawImage(okIcon, 120 - glyphWidth - glyphWidth / 2, 320 - fontHeight - 4, 20);
        drawCursorArrows(paint, 120, 120 + (fontHeight << 1) * (this.pauseMenuIndex - 2), 55, 0);
    }

    private static void drawRedScreen(Graphics paint) {
        paint.setColor(255, 0, 0);
        paint.fillRect(0, 0, 240, 320);
    }

    private void drawHelpPage(Graphics paint) {
        if (helpDirty) {
            helpGraphics.drawImage(uiIcons[15], 0, 0, 0);
            int page = helpPage;
            paint.setColor(0);
            helpGraphics.drawString(helpText[page][0], 120, 30, 17);
            // 计算最大行宽以便居中
            int maxWidth = 0;
            loopIndex = 1;
            while (loopIndex < 9) {
                int width;
                if ((width = helpGraphics.getFont().stringWidth(helpText[page][loopIndex])) > maxWidth) {
                    maxWidth = width;
                }
                loopIndex++;
            }
            int left = (240 - maxWidth) / 2;
            loopIndex = 1;
            while (loopIndex < 9) {
                helpGraphics.drawString(helpText[page][loopIndex], left, loopIndex * 25 + 10 + 40, 0);
                loopIndex++;
            }
            drawPhase = 1;
        }
        paint.drawImage(helpBuffer, 0, 0, 20);
        drawCursorArrows(paint, 120, 31, 90, 1);
        drawSoftKey(paint, 220, 301, 1);
    }

    /**
     * Loads /action/<base>.a together with the named frame images.
     */
    private static AnimationData loadAnimation(String base, String[] files) {
        return AnimationData.load("/action/" + base + ".a", files);
    }

    /**
     * Called when the canvas is hidden. It switches to pause screen 24, remembering the screen to
     * return to unless it is already paused, and releases the music player. While screen 24 shows,
     * no game clock advances, because only its own confirm check runs.
     */
    public final void hideNotify() {
        if (screen != 24) {
            pausedScreen = screen;
            screen = 24;
        }
        releasePlayer();
    }

    /**
     * Black pause page with outlined text; confirm on screen 24 resumes.
     */
    private void drawPause(Graphics paint) {
        paint.setColor(0);
        paint.fillRect(0, 0, 240, 320);
        paint.setColor(16777215);
        drawOutlinedText(paint, "暂停", 120, 160, 17, 511, 16776960, 16777215);
        drawOutlinedText(paint, "确定键", 120, 320 - fontHeight - 4, 17, 511, 16776960, 16777215);
    }

    /**
     * While settingsDirty is set, draws the five-row settings page. The wallpaper background and
     * heading go into helpBuffer (the heading only at subState 0, which then becomes 1). Five
     * framed rows sit 35 px apart, the last 20 px taller for the A/B key description, with labels
     * on the left and current values at x 180.
     */
    private void drawSettingsFull(Graphics paint) {
        if (settingsDirty) {
            helpGraphics.setColor(0);
            helpGraphics.fillRect(0, 0, 240, 320);
            helpGraphics.drawImage(boardBg, 0, 0, 0);
            paint.drawImage(helpBuffer, 0, 0, 0);
            if (subState == 0) {
                helpGraphics.drawImage(boardBg, 0, 0, 0);
                helpGraphics.drawImage(textImages[5], 120, 43, 17);
                subState++;
            }
            paint.drawImage(helpBuffer, 0, 0, 20);
            loopIndex = 0;
            while (loopIndex < 5) {
                int extra = loopIndex == 4 ? 20 : 0;
                paint.setColor(colors[2]);
                paint.fillRect(15, loopIndex * 35 + 38 + 40, 210, extra + 22);
                paint.setColor(16777215);
                paint.drawRect(15, loopIndex * 35 + 38 + 40, 209, extra + 21);
                loopIndex++;
            }
            paint.drawImage(textImages[13], 20, 80, 20);
            paint.drawImage(textImages[15], 20, 115, 20);
            paint.drawImage(textImages[14], 20, 150, 20);
            paint.drawImage(textImages[16], 20, 185, 20);
            paint.drawImage(textImages[35], 20, 220, 20);
            paint.drawImage(textImages[36], 17, 241, 20);
            paint.drawImage(textImages[37], 120, 241, 20);
            // musicOn is forced to match soundOn before drawing, so the sound row shows soundOn.
            if (soundOn) {
                musicOn = true;
            } else {
                musicOn = false;
            }
            paint.drawImage(textImages[(musicOn ? 0 : 1) + 17], 180, 80, 17);
            paint.drawImage(textImages[(hintOn ? 0 : 1) + 17], 180, 115, 17);
            paint.drawImage(textImages[(transposed == 0 ? 0 : 1) + 28], 180, 150, 17);
            paint.drawImage(wallLabel, 180, 185, 17);
            // Value images: 17/18 on and off, 28/29 the two entry orders, 33/34 options A and B,
            // and 38/39 the two key-description lines, swapped by inputOption.
            paint.drawImage(textImages[(inputOption == 0 ? 0 : 1) + 33], 180, 220, 17);
            paint.drawImage(textImages[38 + inputOption], 83, 240, 20);
            // + binds tighter than ^, so this is 38 + (inputOption ^ 1) only because 38 is even.
            paint.drawImage(textImages[38 + inputOption ^ 1], 186, 240, 20);
            drawCursorArrows(paint, 180, cursorRow * 35 + 41 + 40, 30, 1);
            drawSoftKey(paint, 220, 301, 1);
        }
    }

    /**
     * Four-row variant used from the pause menu: the same layout without the wallpaper row.
     */
    private void drawSettingsShort(Graphics paint) {
        if (settingsDirty) {
            helpGraphics.setColor(0);
            helpGraphics.fillRect(0, 0, 240, 320);
            helpGraphics.drawImage(boardBg, 0, 0, 0);
            paint.drawImage(helpBuffer, 0, 0, 0);
            if (subState == 0) {
                helpGraphics.drawImage(boardBg, 0, 0, 0);
                helpGraphics.drawImage(textImages[5], 120, 43, 17);
                subState++;
            }
            paint.drawImage(helpBuffer, 0, 0, 20);
            loopIndex = 0;
            while (loopIndex < 4) {
                int extra = loopIndex == 3 ? 20 : 0;
                paint.setColor(colors[2]);
                paint.fillRect(15, loopIndex * 35 + 38 + 40, 210, extra + 22);
                paint.setColor(16777215);
                paint.drawRect(15, loopIndex * 35 + 38 + 40, 209, extra + 21);
                loopIndex++;
            }
            paint.drawImage(textImages[13], 20, 80, 20);
            paint.drawImage(textImages[15], 20, 115, 20);
            paint.drawImage(textImages[14], 20, 150, 20);
            paint.drawImage(textImages[35], 20, 185, 20);
            paint.drawImage(textImages[36], 17, 206, 20);
            paint.drawImage(textImages[37], 120, 206, 20);
            if (soundOn) {
                musicOn = true;
            } else {
                musicOn = false;
            }
            paint.drawImage(textImages[(musicOn ? 0 : 1) + 17], 180, 80, 17);
            paint.drawImage(textImages[(hintOn ? 0 : 1) + 17], 180, 115, 17);
            paint.drawImage(textImages[(transposed == 0 ? 0 : 1) + 28], 180, 150, 17);
            paint.drawImage(textImages[(inputOption == 0 ? 0 : 1) + 33], 180, 185, 17);
            paint.drawImage(textImages[38 + inputOption], 83, 205, 20);
            paint.drawImage(textImages[38 + inputOption ^ 1], 186, 205, 20);
            drawCursorArrows(paint, 180, cursorRow * 35 + 41 + 40, 30, 1);
            drawSoftKey(paint, 220, 301, 1);
        }
    }
}
