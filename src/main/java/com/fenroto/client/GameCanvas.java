package com.fenroto.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.AttributeData;
import com.fenroto.client.data.EnemyData;
import com.fenroto.client.data.EquipData;
import com.fenroto.client.data.PropData;
import com.fenroto.client.data.SkillData;
import com.fenroto.client.data.SpriteBaseData;
import com.fenroto.common.Common;
import com.fenroto.common.Font;
import com.fenroto.common.Graphics;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.common.XList;
import com.fenroto.map.GameMap;
import com.fenroto.script.Array;
import com.fenroto.script.Bool;
import com.fenroto.script.DataType;
import com.fenroto.script.Int;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
import com.fenroto.script.Str;
import com.tencent.webnet.PreSMSReturn;
import com.tencent.webnet.WebNetInterface;
import com.ty.jl.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Main view of the game. As a SurfaceView it draws through its SurfaceHolder, and it receives
 * surface lifecycle events through SurfaceHolder.Callback. As a ScriptProcessor it can be handed
 * to the script interpreter. Nearly all game and UI state lives in the fields below.
 */
public class GameCanvas extends SurfaceView
        implements SurfaceHolder.Callback, ScriptProcessor {
    private static final int AUTO_USE_MEDICINE_SET = 1;
    static final int BAG_VISIBLE_LINE = 4;
    private static final int DROP_INFO_NUM = 3;
    private static final int DROP_POS_H = 3;
    private static final int DROP_POS_INTERVAL = 30;
    private static final int DROP_POS_W = 3;
    public static final byte DRUATION_TIME = 5;
    private static final int FIRE_KEY_HEIGHT = 60;
    static final String FREE_MEMORY = "可用内存：";
    /**
     * The icon background is 4 px larger than the icon on each axis. Centred, that leaves a 2 px
     * border: (26 - 22) / 2 = 2.
     */
    static final int ICON_BG_HEIGHT = 26;
    static final int ICON_BG_WIDTH = 26;
    static final int ICON_HEIGHT = 22;
    static final int ICON_WIDTH = 22;
    private static final String MAIN_RECORD_NAME = "TheSoulOfTheSword";
    static final byte MESSAGE_SCREEN = 0;
    static final byte MESSAGE_WINDOW = 1;
    private static final int MUSIC_SET = 0;
    private static final String RECORD_TITLE = "Title";
    static final int SHOP_VISIBLE_LINE = 5;
    private static final String SMS_RECORD = "SMS";
    /**
     * * 状态常量***
     */
    private static final byte STATE_ABOUT = 2;
    /**
     * The state constants are listed by name, not by value. Each must stay distinct and fit in a
     * byte, because bGameState and bPreState hold them as bytes. STATE_CG is -1, so a negative
     * value is a real state here. The numbers 6, 8, 10, 21, 29 and 33 are not used by any
     * constant.
     */
    private static final byte STATE_BLACK_SCREEN_MESSAGE = 24;
    private static final byte STATE_CG = -1;
    private static final byte STATE_CHOICE = 11;
    private static final byte STATE_EQUIP_PREVIEW = 14;
    private static final byte STATE_EXIT_VALIDATE = 25;
    private static final byte STATE_GAMEEND = 23;
    private static final byte STATE_GAMEOVER = 22;
    private static final byte STATE_GAME_MENU = 18;
    private static final byte STATE_HELP = 1;
    private static final byte STATE_LOAD = 9;
    private static final byte STATE_LOGO = 0;
    private static final byte STATE_MAIN_MENU = 5;
    private static final byte STATE_MAP = 28;
    private static final byte STATE_MESSAGE = 17;
    private static final byte STATE_MINI_MAP = 36;
    private static final byte STATE_MORE = 26;
    private static final byte STATE_MOVING_SPRITE = 20;
    private static final byte STATE_NOTIFY = 16;
    private static final byte STATE_READ_RECORD = 7;
    private static final byte STATE_REINFORCE = 27;
    private static final byte STATE_RETURN_VALIDATE = 37;
    private static final byte STATE_SCENE = 12;
    private static final byte STATE_SCREEN_MOVE = 13;
    private static final byte STATE_SCREEN_STAY = 19;
    private static final byte STATE_SETTING = 3;
    private static final byte STATE_SHOP = 15;
    private static final byte STATE_SMS_CONFIRM = 35;
    private static final byte STATE_SMS_INFO = 32;
    private static final byte STATE_SMS_SHOP = 31;
    private static final byte STATE_SMS_WAITING = 34;
    private static final byte STATE_STARTMUSIC = 4;
    private static final byte STATE_WARNING = 30;
    private static final String UNSAVED = "unsaved";
    /**
     * The static bitmaps and action sets are shared by every GameCanvas, and each keeps its pixel
     * memory until it is reassigned.
     */
    public static Bitmap addHPImg;
    public static Bitmap addMPImg;
    public static Bitmap arImg;
    public static ActionSet beatedEffectAS;
    static boolean cdTime;
    public static ActionSet criticalEffectAS;
    static AttributeData[] enemyAttributes;
    static EnemyData[] enemyDatas;
    static EquipData[] equipDatas;
    public static ActionSet faceAS;
    static AttributeData[] famulusDatas;
    public static Font font;
    /**
     * Static reference to the canvas. Through it, all of the game state below stays reachable for
     * as long as the class stays loaded.
     */
    public static GameCanvas instance;
    public static boolean isHited;
    public static Bitmap loseHPImg0;
    public static Bitmap loseHPImg1;
    public static Bitmap missImg;
    private static byte optionData;
    static PropData[] propDatas;
    static AttributeData roleData;
    static Bitmap signImg;
    static SkillData[] skillDatas;
    static SpriteBaseData[] sprBaseData;
    public static int touchState;
    public static int touchX, touchY;
    static boolean turnOn;
    /**
     * These start at -1, not 0, so the initial value cannot be mistaken for the first non-negative
     * id.
     */
    public static byte curPressedButtonId = -1;
    public static byte touchProcess = -1;
    /**
     * Not final, so any code can reassign these. 533 x 320 is only the value they start with.
     */
    public static int SCREEN_WIDTH = 533;
    public static int SCREEN_HEIGHT = 320;
    /**
     * FontWidth and FontHeight are ints, so these copy Font.fontChinaW and Font.fontChinaH once,
     * at class initialisation. A later change to those Font fields is not reflected here.
     */
    public static int FontWidth = Font.fontChinaW, FontHeight = Font.fontChinaH;
    /**
     * Both paths begin and end with a slash, so a file name is appended directly, for example
     * "/pic/" + name.
     */
    public static String IMG_PATH = "/pic/";
    public static String ACTION_PATH = "/action/";
    /**
     * Six-digit RGB hex strings with no '#' and no alpha. Index 0 is white and index 1 is green,
     * so code that picks a colour by index depends on this order.
     */
    public static final String[] COLORS = {"ffffff",
            "00ff00",
            "00ccff",
            "ff00ff",
            "f9a12f",
            "d70369",
    };
    /**
     * Descending powers of two, each a single bit, so entries can be OR-ed into a 4-bit mask with
     * index 0 as the highest bit. For example, indices 0 and 3 together give 8 | 1 = 9.
     */
    private static final int autoDirWeight[] = {8, 4, 2, 1};
    // {dx, dy} offset pairs, four per group
    public static final int[][][][] autoDirSet = {
            {
                    {
                            new int[]{0, -1},
                            new int[]{-1, -1},
                            new int[]{0, -2},
                            new int[]{-1, -2}
                    },
                    {
                            new int[]{0, 1},
                            new int[]{-1, 1},
                            new int[]{0, 2},
                            new int[]{-1, 2}
                    }
            },
            {
                    {
                            new int[]{0, -1},
                            new int[]{1, -1},
                            new int[]{0, -2},
                            new int[]{1, -2}
                    },
                    {
                            new int[]{0, 1},
                            new int[]{1, 1},
                            new int[]{0, 2},
                            new int[]{1, 2}
                    }
            },
            {
                    {
                            new int[]{-1, 0},
                            new int[]{-1, -1},
                            new int[]{-2, 0},
                            new int[]{-2, -1}
                    },
                    {
                            new int[]{1, 0},
                            new int[]{1, -1},
                            new int[]{2, 0},
                            new int[]{2, -1}
                    }

            },
            {
                    {
                            new int[]{-1, 0},
                            new int[]{-1, 1},
                            new int[]{-2, 0},
                            new int[]{-2, 1}
                    },
                    {
                            new int[]{1, 0},
                            new int[]{1, 1},
                            new int[]{2, 0},
                            new int[]{2, 1}
                    }

            },};
    /**
     * Five levels in steps of 25, from 0 at index 0 to 100 at index 4. All of them fit in a byte.
     */
    static final byte[] MUSIC_VOLUME = {0, 25, 50, 75, 100};
    public static String[] debugStr = null;
    static String[] SCRIPT_VARIABLES = {"event", "stageID", ""};
    public static int MILLIS_PRE_UPDATE = 80;
    public static int CYCLE_PRE_SECOND = 200;
    private ActionSet CGAS;
    private Bitmap[] CGBGImg;
    private int OPTION_HEIGHT, OPTION_WIDTH;
    Bitmap SmsImage;
    private StyledText UIST;
    private DataAccess access;
    private Bitmap arrowImg;
    private Bitmap arrowUpImg;
    private Bitmap attributeUpNumImg;
    /**
     * The byte counters and indices hold -128..127. An increment past 127 wraps to -128, so they
     * suit only small ranges.
     */
    private byte bAmount;
    private byte bAreaIndex;
    private byte bCGState;
    private byte bCriticalCounter;
    private byte bCriticalDuration;
    byte bEffectCounter;
    private byte bEntryIndex;
    byte bExitCounter;
    private byte bFamulusFaceState;
    byte bFlashCounter;
    private byte bGameSetState;
    private byte bGameState;
    private byte bItemSum;
    byte bKeyPressTipIndex;
    byte bKeyResponsePoint;
    private byte bMenuIndex;
    byte bMiniMapXCount;
    byte bMiniMapYCount;
    private byte bMiscellaneousType;
    private byte bMode; // 关卡模式
    private byte bNotifyState;
    private byte bOptionIndex;
    /**
     * Declared int despite the b prefix the byte fields use, so these counters are not limited to
     * -128..127.
     */
    private int bOverCount;
    private int bOverDuration;
    private int bOverIndex;
    private byte bPopUpOptionIndex;// 菜单选项
    private byte bPreState;
    private byte bRecordIndex;
    private byte bSMCount;
    private byte bSMSIndex;
    private byte bSMSShopIndex;
    private byte bSMSType;
    private byte bSceneUIOffY;
    byte bShopType;
    private byte bSkillPreviewIndex;
    byte bStayCounter;
    private byte bSystemIndex;
    byte bTurtorialState;
    private byte bVibrateType;
    private Bitmap backKey0;
    private Bitmap backKey1;
    Bitmap backgroundImg;
    Bag bag;
    private Bitmap bengKey0;
    private Bitmap bengKey1;
    private int bengX;
    private int bengY;
    String[] blackScreenMessage;
    boolean bool;
    private Bitmap bossHPImg;
    boolean buyEquip;
    private Vector candidateEquipV;
    private Vector candidateItemV;
    StyledText choiceInfo;
    XList choiceList;
    private Bitmap[] comboImg;
    private Bitmap comboNumImg;
    private Bitmap comboTipImg;
    Bitmap coverImg;
    private int curKey;
    private ActionSet dirSet;
    private int dirX, dirY;
    private Equip equipForReinforce;
    Bitmap equipIconImg;
    public SpriteBaseData famulusBaseData;
    private Bitmap famulusDurabilityImg;
    private Bitmap famulusExpImg;
    String[] feedTipInfo;
    private Bitmap fireKey0, fireKey1;
    private int fireX;
    private int fireY;
    Bitmap goldImg;
    public Bitmap headImg;
    Bitmap[] headImgs;
    private int iArrowX_L, iArrowX_R, iArrowY;
    int iBGImgX1;
    int iBGImgX2;
    public int iBossHP;
    public int iBossMaxHP;
    int iCostOfRepair;
    int iCreateLeavesCounter;
    public int iCurrentStageID;
    public int iEventIndex;
    private int iExpIncrease;// 经验增加
    int iFireCounter;
    int iHPDecrement;
    int iLevelUpExp;
    private int iLineX1, iLineX2;
    private int iLoadOverCounter;
    private int iLoadingCounter;
    private int iLogoCounter;
    private int iMainMenuX, iMainMenuY;
    int iMiniMapHeight;
    int iMiniMapWidth;
    int iMiniMapX;
    int iMiniMapY;
    int iMissionStageIndex;
    int iPointerX;
    int iPointerY;
    private int iRolePreCellX, iRolePreCellY;
    private int iScreenBackX;
    private int iScreenBackY;
    private int iScreenMoveTimes;
    private int iScreenMoveToX;
    private int iScreenMoveToY;
    private int iScreenMoveTotalTime;
    private int iScreenMoveVX;
    private int iScreenMoveVY;
    private int iScreenStayCounter;
    private int iScreenStayDuration;
    public int iScreenVibrateNums;// 震动次数
    private int iScreenVibrateScope;// 震动幅度
    private int iStageNameCounter;
    private int iStageNameOffY;
    private int iStageNameWidth;
    int iStopCounter;
    private int iStoryImgY;
    private int iStoryMessageY;
    int iTotalIncreaseExp;
    private int iTotalSum;
    private int iTransactionValue;
    int iUIInfoHeight;
    int iUIInfoWidth;
    int iUIInfoX;
    int iUIInfoY;
    private int iVibrateX;
    private int iVibrateY;
    public int iViewMapX;
    public int iViewMapY; // 可视区坐标
    int iWhiteScreenCounter;
    Bitmap[] iconBGImg;
    private int infoBarCount;
    Bitmap[] infoSMImg;
    boolean isAllEnemiesKilled;
    public boolean isAttackable;
    private boolean isBranchMission;
    boolean isChoiceClosable;
    boolean isCountByFrame;
    public boolean isDrawBossHpBar;
    private boolean isDrawOnLeft;
    private boolean isDropItem;
    boolean isDropVertical;
    boolean isDurabilityNonLoss;
    boolean isDurabilityNonLossForever;
    boolean isDurabilityToZero;
    boolean isExitGameMenu;
    boolean isExpRoom;
    boolean isFalseKeyResponse;
    private boolean isFeed;
    private boolean isFeedOver;
    boolean isFeedTip;
    boolean isFlashEffect;
    boolean isFree;
    boolean isFromMainMenu;
    private boolean isHideShortCutBar;
    private boolean isHideUI;
    private boolean isIntroduct;
    public boolean isKeyLocked;
    boolean isLoadFinish;
    boolean isLoadingAfterTimeOut;
    private boolean isMaximumPower;
    boolean isOtherState;
    boolean isPause;
    private boolean isPopUpOption;
    private boolean isReinforceOver;
    private boolean isReturn;
    boolean isRunning;
    private boolean isSale;
    private boolean isScreenMoveWithRole;
    boolean isScreenMoving;
    private boolean isScreenStay;// 屏幕停留
    boolean isSend; // 发送短信标志
    private boolean isSendSuccessful;
    private boolean isSetKeyLocked;
    boolean isShowStageInfo;
    private boolean isSkillPreview;
    private boolean isTalking;
    boolean isTimeIn;
    boolean isToLoading;
    public boolean isToURL;
    boolean[] isTurtorialKey;
    boolean isVibrate;
    boolean isWaitforSkillOver;
    private String[] itemOptions;
    ActionSet keyPressTipAS;
    private Bitmap killKey;
    private ActionSet killSet;
    private int killX;
    private int killY;
    long lMessageTimeMills;
    long lPauseDuration;
    long lPauseTime;
    long lSleepTimeMills;
    long lStageStartTime;
    int lastChoiceIndex;
    private ActionSet loadingAS;
    private Bitmap[] loadingImgs;
    private Bitmap[] logoImg;
    private ActionSet mainUIAS;
    public GameMap map;
    ActionSet mapAS;
    Bitmap mapImg;
    private Bitmap mapKey0, mapKey1;
    Prop medicine;// 特殊药
    private ActionSet menuAS;
    private int menuButtonX, menuButtonY;
    private Bitmap menuKey0;
    private Bitmap menuKey1;
    private StyledText message;
    private byte messageType;
    Bitmap[] miniMapSignImg;
    private int miniMapX, miniMapY;
    byte minute;
    private Bitmap moneyImg;// 金钱
    private int[] movingSpriteDir;
    private int[] movingSpriteDistance;
    private int[] movingSpriteStep;
    private int[] movingSpriteTotalDistance;
    private Bitmap musicSetImg;
    private Bitmap npcHeadImg;
    private Bitmap[] numImg;
    Bitmap optionArrowImg;
    Bitmap optionFrameImg;
    Bitmap optionImg;
    Bitmap[] optionSMImg;
    private int optionWidth;
    private ActionSet overAS;
    private Paint paint;
    Equip previewEquip;
    Bitmap propIconImg;
    String[] recordOptions;
    public Role role;
    public SpriteBaseData roleBaseData;
    private Bitmap roleExpImg0;
    private Bitmap roleExpImg1;
    private Bitmap roleHPImg;
    private Bitmap roleHPImg1;
    private Bitmap roleMPImg;
    private Bitmap roleMPImg1;
    /**
     * Short indices hold -32768..32767 and wrap past the top the same way.
     */
    private short sEquipIndex;
    private short sItemIndex;
    short sLevelBeforeFeed;
    private short sReinforceItemIndex;
    private short sShopIndex;
    private Vector saleVector;
    String sayName;
    ActionSet sceneUIAS;
    Interpreter script;
    private byte scriptState;
    private String scrollInfo;
    private int scrollInfoCount;
    private byte scrollInfoState;
    private Bitmap scrollSignImg;
    byte second;
    int sendSmsId;
    private Vector shopItems;
    private Bitmap shortCutImg;
    Bitmap skillIconAndroid;
    Bitmap skillIconImg;
    private Bitmap skillKey0, skillKey1;
    private int skillX;
    private int skillY;
    private int smsId;
    private Bitmap spImg;
    private Sprite[] sprsByScriptControl; // 通过脚本控制的精灵
    private StyledText stHelpAbout;
    private String stageName;
    private int stageNameX;
    private int stageNameY;
    Bitmap storyImg;
    ActionSet talkAS;
    private Bitmap talkImg;
    StyledText talkST;
    private Sprite talkSprite;
    String taskOverScript;
    Vector taskV;
    private MyThread thread;
    String timeOutScript;
    private StyledText tipInfoST;
    Bitmap tipSMImg;
    StyledText tipST;
    public Bitmap uiBGImg;
    int weiting;
    /**
     * Vector(80, 10) starts with room for 80 elements and grows by a fixed 10 when full instead of
     * doubling: adding the 81st element raises the capacity to 90. The layer vectors below start
     * at 5 and grow by 2, so the 6th element makes it 7. Vector methods are synchronized.
     */
    private Vector spriteInStage = new Vector(80, 10);
    private Vector spriteBelowLayer0 = new Vector(5, 2);
    private Vector spriteOnLayer0 = new Vector(5, 2);
    private Vector spriteOnLayer1 = new Vector(5, 2);
    private Vector spriteOnLayer2 = new Vector(5, 2);
    // 开关
    private Vector switchV = new Vector(5);
    public Vector enemyInScreen = new Vector(10, 5);
    public Vector bulletInScreen = new Vector(20, 5);
    public Vector effectV = new Vector(10, 2);
    public Vector fightElement = new Vector(10, 2);
    /**
     * Blank final with no initializer, so every constructor must assign it exactly once or the
     * class does not compile. The same applies to every other final instance field below that has
     * no value here.
     */
    private final boolean isSMS;

    /*按键变量定义*/
    boolean isUpReleased, isDownReleased,
            isLeftReleased, isRightReleased,
            isOKReleased;
    private String currentBGMusic;
    private final int scrollInfoBarW;
    private final int scrollInfoBarH;
    private Vector scrollInfoV;
    final byte EXP_INCREASE_FRAME_NUM;
    Vector keyV;
    /**
     * Key identifiers, assigned once per instance by the constructor.
     */
    final byte UP_KEY;
    final byte DOWN_KEY;
    final byte LEFT_KEY;
    final byte RIGHT_KEY;
    final byte FIRE_KEY;
    /**
     * Boxed Byte, not byte, so these start as null rather than 0. Unboxing one before it is
     * assigned throws NullPointerException, unlike the primitive UP_KEY to FIRE_KEY above.
     */
    private Byte u, d, l, r, f;
    private boolean isDX;
    int keyCode; // 按下键值
    private int[][] CGBGPos;
    private final byte[] bDistanceX;
    private final byte[] bDistanceY;
    private final byte[] bVx;
    private final byte[] bVy;
    private Vector leavesV;
    private String[] loadString;
    private boolean isQQ;
    private String[] recordNames;
    private String[] recordTitles;
    String[] sRecordName;
    private int recordOptionY;
    boolean isOpenSound;
    // 自动恢复
    byte bRecoverPercent;
    private String helpStr, aboutStr;
    private int iBGColor;
    /**
     * Fixed per instance once the constructor has set it, like the other blank finals below.
     */
    final int iBGMoveV;
    /**
     * 大地图区域坐标数据
     */
    private final int[][] AREA_COORDINATE;
    private final String[] AREA_NAME;
    /**
     * 是否打开区域
     */
    private boolean[] isAreaOpened;
    final int interval;
    final int STAGE_WIDTH;
    final int STAGE_HEIGHT;
    int distance_x;
    int distance_y;
    int[][][] stageData;
    byte[][][] bStageExit;
    byte[][] bSaveStage;
    private String mainMissionTitle;
    private String mainMissionInfo;
    private int[][] missionHortation;
    private String branchMissionTitle;
    private String branchMissionInfo;
    private int iTradeNum;
    private int iSpecialPropPriceCoefficient[];
    private Vector scriptFileToRunV;
    Vector loadingStateV;
    int iRemainingTime;
    private Vector messageSet, messageTypeSet, messageDurationSet;
    private Vector mapScripts;
    Vector sprsByScriptControlV;
    Vector keyCodeV;
    int iShowWidth;
    int iLineIndex;
    int iLineNum;
    private int iPageNum;
    Vector fsBaseDataV;
    private StyledText[] dropInfo;
    private int[][] dropInfoCount;
    /**
     * Upper-case like a constant but neither static nor final, so it can change per instance.
     */
    private int DROP_INFO_TIME;
    final byte DWELLTIME;
    SMS sms;
    private String port;
    private final int CPID;
    private final String GAMEID;
    boolean isOpenAllStage;
    private byte bExpCoefficientBySMS;
    private int iGoldBySMS;
    private int iGoldUnsaved;
    private Vector unsavedEquipV;
    private byte[] bDrawGift;
    private final byte SMS_MONEY;
    private final byte SMS_EXP;
    private final byte SMS_RELIVE;
    private final byte SMS_STAGE;
    private final byte SMS_EQUIP;
    private final byte SMS_SKILL;
    private final String[] content;
    private final String number;
    private final int DIR_KEY_WIDHT;
    private final int DIR_KEY_HEIGHT;
    private final int DIR_KEY_POSITION[][];
    private int dirFrame;
    private SurfaceHolder holder;
    final int DISTANCE;
    final int OFF_X;
    private final int menuWidth;
    private final int menuHeight;
    private final int menuX;
    private final int menuY;
    private Graphics g;

    /**
     * Built once by JL01Activity.initGame, after the screen size is known. Sets what no other
     * code sets, then opens on the logo.
     */
    public GameCanvas() {
        super(JL01Activity.activity);
        getHolder().addCallback(this);
        instance = this;
        isSMS = false;
        CPID = 0;
        GAMEID = "";
        number = "";
        content = new String[0];
        SMS_MONEY = 0;
        SMS_EXP = 1;
        SMS_RELIVE = 2;
        SMS_STAGE = 3;
        SMS_EQUIP = 4;
        SMS_SKILL = 5;
        UP_KEY = 0;
        DOWN_KEY = 1;
        LEFT_KEY = 2;
        RIGHT_KEY = 3;
        FIRE_KEY = 4;
        u = UP_KEY;
        d = DOWN_KEY;
        l = LEFT_KEY;
        r = RIGHT_KEY;
        f = FIRE_KEY;
        scrollInfoBarW = SCREEN_WIDTH;
        scrollInfoBarH = 24;
        EXP_INCREASE_FRAME_NUM = 5;
        iBGMoveV = 2;
        interval = 0;
        STAGE_WIDTH = SCREEN_WIDTH;
        STAGE_HEIGHT = SCREEN_HEIGHT;
        DWELLTIME = 5;
        DIR_KEY_WIDHT = 70;
        DIR_KEY_HEIGHT = 40;
        DIR_KEY_POSITION = new int[24][4];
        DISTANCE = SCREEN_WIDTH / 3;
        OFF_X = (SCREEN_WIDTH - 533) >> 1;
        menuWidth = 320;
        menuHeight = 240;
        menuX = (SCREEN_WIDTH - menuWidth) >> 1;
        menuY = (SCREEN_HEIGHT - menuHeight) >> 1;
        // The intro's two layers slide onto the screen from opposite sides.
        CGBGPos = new int[][] { { -40, -20 }, { 40, 20 } };
        bDistanceX = new byte[] { 0, 0 };
        bDistanceY = new byte[] { 0, 0 };
        bVx = new byte[] { 4, -4 };
        bVy = new byte[] { 2, -2 };
        // World-map markers, laid out along the moves of handleKey_map, clear of the touch pad.
        AREA_COORDINATE = new int[][] { { 180, 220 }, { 300, 160 }, { 300, 220 }, { 300, 100 },
                { 420, 160 }, { 420, 100 }, { 420, 40 }, { 180, 40 }, { 300, 40 }, { 180, 160 },
                { 180, 160 }, { 300, 160 }, { 180, 40 } };
        AREA_NAME = new String[] { "青石村", "山道", "古镇", "竹林", "峡谷", "雪岭", "古寺", "湖畔",
                "城郭", "村落", "洞窟", "后山", "湖心" };
        isAreaOpened = new boolean[AREA_NAME.length];
        // Each area's stages: {stageID, column, row}, exits {up, down, left, right}, save points.
        // An area's entry stage has the number of its world-map script (area 12 shares 900.s),
        // and its left edge leads out to the world map.
        int[] areaStage = { 101, 334, 400, 500, 600, 700, 800, 900, 1000, 1100, 200, 300, 900 };
        stageData = new int[areaStage.length][][];
        bStageExit = new byte[areaStage.length][][];
        bSaveStage = new byte[areaStage.length][];
        for (int i = 0; i < areaStage.length; i++) {
            stageData[i] = new int[][] { { areaStage[i], 0, 0 } };
            bStageExit[i] = new byte[][] { { 0, 0, 1, 0 } };
            bSaveStage[i] = new byte[] { 0 };
        }
        // The village: square 101, then stage 1 (save stone) to its east, which also leads out.
        stageData[0] = new int[][] { { 101, 0, 0 }, { 1, 1, 0 } };
        bStageExit[0] = new byte[][] { { 0, 0, 1, 1 }, { 0, 0, 1, 1 } };
        bSaveStage[0] = new byte[] { 0, 1 };
        // The old town: street 400 (save stone), then the shrine 401 to its east.
        stageData[2] = new int[][] { { 400, 0, 1 }, { 401, 1, 1 } };
        bStageExit[2] = new byte[][] { { 0, 0, 1, 1 }, { 0, 0, 1, 0 } };
        bSaveStage[2] = new byte[] { 1, 0 };
        scrollInfoV = new Vector();
        keyV = new Vector();
        leavesV = new Vector();
        scriptFileToRunV = new Vector();
        loadingStateV = new Vector();
        messageSet = new Vector();
        messageTypeSet = new Vector();
        messageDurationSet = new Vector();
        mapScripts = new Vector();
        sprsByScriptControlV = new Vector();
        keyCodeV = new Vector();
        fsBaseDataV = new Vector();
        unsavedEquipV = new Vector();
        dropInfo = new StyledText[DROP_INFO_NUM];
        dropInfoCount = new int[2][DROP_INFO_NUM];
        missionHortation = new int[2][3];
        iSpecialPropPriceCoefficient = new int[7];
        bDrawGift = new byte[2];
        recordNames = new String[] { "", "" };
        recordTitles = new String[] { "空存档", "存档" };
        sRecordName = new String[] { "0", "1" };
        loadString = new String[] { "提示：按住方向键移动。", "提示：靠近人物按攻击键对话。",
                "提示：菜单中可以更换武器。" };
        helpStr = "方向键：移动\n攻击键：攻击、对话、确认\n技能键：施放武器技能\n破招键：破除敌人防御\n"
                + "必杀键：敌人倒地时施放必杀\n菜单键：打开游戏菜单\n地图键：查看小地图";
        aboutStr = "动作角色扮演游戏\n版本 1.0";
        isOpenSound = true;
        isQQ = true;
        isDX = false;
        bExpCoefficientBySMS = 1;
        bRecoverPercent = 30;
        DROP_INFO_TIME = 30;
        iGoldBySMS = 2;
        initAndroid();
        calcMainMenuPos();
        initButtons();
        loadKeyRes();
        loadLogoRes();
    }


	private void initAndroid(){
        if(paint==null){
        	paint=new Paint();
        	paint.setTextSize(18);
        }
        if(font==null){
        	font=Font.getFont(paint);
        }
        if(access==null){
        	access=new DataAccess();
        }		
        // Re-read after the font exists, since the static initialisers took these values at class
        // load.
        FontWidth=Font.fontChinaW;
        FontHeight=Font.fontChinaH;//中文字的高度
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The wrapper is created on the first draw and reused afterwards.
		if(g==null){
			g=new Graphics(canvas,paint,font);
		}
		canvas.save();
		draw(g);
		canvas.restore();
	}
	
	//游戏Canvas调用
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {	
			  // Without focus the view receives no key events.
			  this.setFocusable(true);
	          this.setFocusableInTouchMode(true);
	}
	//游戏Canvas调用
	public void surfaceCreated(SurfaceHolder holder) {
		thread = new MyThread(getHolder()); 
        thread.setFlag(true); 
        thread.start(); 
        // Music is not started in states 4 and 0.
        if(bGameState!=STATE_STARTMUSIC&&bGameState!=STATE_LOGO)
		  playMusic();
        System.out.println("surfaceCreated-------------------------------");
	}
	//游戏Canvas调用
	public void surfaceDestroyed(SurfaceHolder holder) {
		// join is retried until it returns without interruption, so the thread has stopped before
		// the surface is gone.
		boolean retry = true;  
        thread.setFlag(false);  
        while (retry) {  
            try {  
            	thread.join();
                retry = false;  
            } catch (InterruptedException e) {}  
        }  
        System.out.println("surfaceDestroyed-------------------------------");
	}
	
	/**
	 * While keys are locked, presses are dropped but releases are still processed.
	 */
	protected void keyPressed(int keyCode) {
		if(!isKeyLocked)
		   Common.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {	
		
		// Any single release clears every pressed state and marks all five keys released.
		// handleKeyReleased then drops all of them from keyV.
		Common.clearKeyPressedStates();
		Common.keyReleased(keyCode);
		isUpReleased=true;
		isDownReleased=true;
		isLeftReleased=true;
		isRightReleased=true;
		isOKReleased=true;
		dirFrame=-1;
	}

	protected void pointerPressed(int x, int y) {
		if(!isKeyLocked){
		  iPointerX = x;
		  iPointerY = y;
		}
	}

	/**
	 * -1 on both axes means no pointer is down.
	 */
	protected void pointerReleased(int x, int y) {
		iPointerX = -1;
		iPointerY = -1;
	}
        
	public void draw(Graphics g) {
		// The screen is cleared to black every frame. Overlay states draw the main menu behind
		// them when bPreState is 5, and the scene otherwise.
		g.setColor(0);
		g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);	
		switch(bGameState) {	
		case STATE_CG:
			drawCG(g);
			break;
		case STATE_LOGO:
			drawLogo(g);
			break;
        case STATE_HELP:
        case STATE_ABOUT:
        	if(bPreState==STATE_MAIN_MENU)
        		drawMainMenu(g);
        	else
        		drawScene(g);
        	drawHelp(g);
        	break;
        case STATE_SETTING:
        	if(bPreState==STATE_MAIN_MENU)
        		drawMainMenu(g);
        	else
        		drawScene(g);
        	drawGameSet(g);
        	break;
        case STATE_STARTMUSIC:
        	drawStartMusic(g);
        	break;
        case STATE_MAIN_MENU:
        	drawMainMenu(g);
        	break;
        case STATE_READ_RECORD:
        	if(bPreState==STATE_MAIN_MENU)
        		drawMainMenu(g);
        	else
        		drawScene(g);
            drawRecord(g);
            break;
        case STATE_LOAD:
        	drawLoading(g);
        	break;
        case STATE_CHOICE:	
        case STATE_SCENE:
        case STATE_SCREEN_MOVE:
        case STATE_MOVING_SPRITE:
        case STATE_GAMEOVER:	
        case STATE_RETURN_VALIDATE:
        	drawScene(g);
        	if(bGameState==STATE_CHOICE)
        		drawChoice(g);
        	else if(bGameState==STATE_GAMEOVER)
        		drawGameOver(g);
        	else if(bGameState==STATE_RETURN_VALIDATE)
        		drawReturnValidate(g);
        	if(isTalking)
        	   drawTalk(g);
        	break;
        case STATE_EQUIP_PREVIEW:
        	drawScene(g);
        	drawEquipPreviewUI(g);
        	break;
        case STATE_SHOP:
        	drawScene(g);
        	drawShopUI(g);
	 		break;
        case STATE_NOTIFY:
        	drawNotify(g);
        	break;
        case STATE_MESSAGE:
        	if(bPreState==STATE_GAME_MENU)
        	{
        		drawScene(g);
        		drawGameMenu(g);
        	}
        	else if(bPreState==STATE_REINFORCE)
        	{
        		drawScene(g);
        		drawReinforceUI(g);
        	}
        	else if(bPreState==STATE_MAP)
        	{
        		drawGameMap(g);
        	}
        	else if(bPreState==STATE_SHOP)
        	{
        		drawScene(g);
        		drawShopUI(g);
        	}
        	else
        		drawScene(g);
        	drawMessage(g);
            break;
        case STATE_GAME_MENU:
        	drawScene(g);
        	drawGameMenu(g);
            break;
        case STATE_SCREEN_STAY:
        	if(bPreState==STATE_GAME_MENU)
        		drawGameMenu(g);
        	else if(bPreState==STATE_REINFORCE)
            	drawReinforceUI(g);
        	else 
        		drawScene(g);
       		break;
        case STATE_BLACK_SCREEN_MESSAGE:
        	drawMessageOnBlackScreen(g);
        	break;
        case STATE_EXIT_VALIDATE:     //二次确认
        	drawExitValidate(g);
        	break;
        case STATE_MORE:
        	drawMoreInfo(g);
        	break;
        case STATE_REINFORCE:
        	drawScene(g);
        	drawReinforceUI(g);
	 		break;
        case STATE_MAP:
        	drawGameMap(g);
        	break;
        case STATE_WARNING:
        	drawWarning(g);
        	break;
        case STATE_SMS_SHOP:
        	drawScene(g);
        	drawSMSShop(g);
        	break;
        case STATE_SMS_INFO:
        	drawScene(g);
        	drawSMSInfo(g);
        	break;
        case STATE_SMS_WAITING:
        	drawScene(g);
        	drawSMSWaiting(g);
        	break;
        case STATE_SMS_CONFIRM:
        	drawScene(g);
        	drawSMSConfirm(g);
        	break;
        case STATE_MINI_MAP:
        	drawMiniMap(g);
        	break;
		}
		// Virtual keys are drawn on top of every state. The tip is drawn last, and only in
		// tutorial state 2.
		drawKey(g);//画虚拟键盘
		if(bTurtorialState==2)
			drawTip(g);
	}

	//游戏Canvas调用
	public void cycle() {
		// The durability effect advances one frame per cycle up to the frame count of action 2.
		// While it plays in state 12, the rest of the cycle is skipped.
		if(isDurabilityToZero){
			if(bEffectCounter<sceneUIAS.actionDatas[2].frameNum)
				bEffectCounter++;
			else
				isDurabilityToZero=false;
			if(getGameState()==STATE_SCENE)
				return;
		}			
		// The counter runs up to the duration, then both are reset to 0, which ends the critical
		// effect.
		if(bCriticalDuration>0){
			if(bCriticalCounter<bCriticalDuration)
				bCriticalCounter++;
			else
			{
				bCriticalDuration=0;
				bCriticalCounter=0;
			}
		}
		if(iHPDecrement>0){
			// Bar drain speed is twice the HP per pixel of the HP bar image, at least 1. For
			// example, iFinalHP 1000 on a 100 px wide image drains 10<<1 = 20 HP per cycle.
			int velocity=Math.max(1, (role.iFinalHP/roleHPImg.getWidth())<<1);
			if(iHPDecrement>=velocity)
				iHPDecrement-=velocity;
			else
				iHPDecrement=0;
		}
		if(bTurtorialState==2 && tipST!=null){
			tipST.cycle();
		}
		switch(bGameState) {
		case STATE_CG:
			cycleCG();
	    	break;
		case STATE_LOGO:
			cycleLogo();	
	        break;
        case STATE_HELP:
        case STATE_ABOUT:
        	cycleHelp();
	        break;	        
    	case STATE_STARTMUSIC:
		    cycleStartMusic();
			break;
   	    case STATE_MAIN_MENU:
   	    	cycleMainMenu();
	  	    break;
		case STATE_LOAD:
			cycleLoad();
			break;
		case STATE_CHOICE:
			cycleChoice();
			break;
		case STATE_SCENE:
			// While talking, scene logic is paused and only the sprites on screen are refreshed.
			if(!isTalking)
			{
				cycleScene();
			}
			else
				refreshSpriteInScreen();
			break;
		case STATE_SCREEN_MOVE:
			cycleScreenMove();
			break;
		case STATE_EQUIP_PREVIEW:
		case STATE_SHOP:
		case STATE_REINFORCE:
			if(UIST!=null)
				UIST.cycle();
			break;
		case STATE_MESSAGE:
			cycleMessage();
			break;			
		case STATE_GAME_MENU:
			cycleGameMenu();
			break;
		case STATE_SCREEN_STAY:
	        cycleSceneStay();
	        break;
		case STATE_MOVING_SPRITE:
			cycleScriptMovingSprite();
			break;
		case STATE_GAMEOVER:
			cycleGameOver();
			break;
		case STATE_BLACK_SCREEN_MESSAGE:
			cycleBlackScreenMessage();
			break;
		case STATE_SMS_WAITING:
			// A nonzero isSucceed means a reply has arrived. It is reset to 0 so the reply is
			// handled once.
			if(GameCenterEvent.isSucceed!=0)
			{
				smsSendOver();
				GameCenterEvent.isSucceed=0;
			}
			break;
		}
		cycleVibrate();
		cycleScrollInfo();
		cycleDropInfo();
		cycleScreenMoveByScript();
		cycleContorlledSpriteByScript();
		cycleStageInfo();
	}

	public void handleKeyPressed() {
		if(Common.isAnyKeyPressed())
		{    
			// A false response cancels the tutorial state and swallows the key press.
			if(isFalseResponse()){
				bTurtorialState=0;
				Common.clearKeyPressedStates();
				return ;
			}
			switch(bGameState) {//处理按键事件
			case STATE_CG:
				handleKey_CG();
				break;
			case STATE_HELP:
			case STATE_ABOUT:
				handleKey_Help();
				break;
			case STATE_SETTING:
				handleKey_GameSet();
				break;
			case STATE_STARTMUSIC:
				handleKey_StartMusic();
				break;
			case STATE_MAIN_MENU:
				handleKey_MainMenu();
	        	break;
			case STATE_READ_RECORD:
				handleKey_ReadRecord();
				break;
			case STATE_CHOICE:
				handleKey_Choice();
	    	    break;
			case STATE_SCENE:
				handleKey_Scene();
				break;
			case STATE_EQUIP_PREVIEW:
				handleKey_Preview();
				break;
			case STATE_SHOP:
				handleKey_Shop();
				break;
			case STATE_MESSAGE:
				handleKey_Message();
				break;
			case STATE_GAME_MENU:
				handleKey_GameMenu();
				break;
			case STATE_GAMEOVER:
				handleKey_GameOver();
				break;
			case STATE_BLACK_SCREEN_MESSAGE:
				handleKey_BlackScreenMessage();
				break;
			case STATE_EXIT_VALIDATE:
				if(Common.isKeyPressed(9,true))
				{
					bGameState=STATE_MORE;
				}
				// Both keys are checked in turn, so key 10 is still tested after key 9 has moved
				// to state 26.
				if(Common.isKeyPressed(10,true)){
					bOptionIndex=0;
					bGameState=STATE_MAIN_MENU;
				}
				break;
			case STATE_MORE:
				if(Common.isKeyPressed(9,true))
				{		
					// isToURL is set before exit so the exit path can read it.
					isToURL=true;
					exit();
				}
				if(Common.isKeyPressed(10,true))
				{
					exit();	
				}
				break;
			case STATE_REINFORCE:
				handleKey_Reinforce();
				break;
			case STATE_MAP:
				handleKey_map();
				break;
			case STATE_SMS_SHOP:
				handleKey_SMSShop();
				break;
			case STATE_SMS_INFO:
				handlekey_SMSInfo();
				break;
			case STATE_SMS_CONFIRM:
				handlekey_SendConfirm();
				break;
			case STATE_MINI_MAP:
				handleKey_MiniMap();
				break;
			case STATE_RETURN_VALIDATE:
				if(Common.isKeyPressed(9,true))
				{
					bSystemIndex=0;
					// Game resources are freed before the main menu resources are loaded.
					releaseGameRes();
					loadMainMenuRes();
				}
				if(Common.isKeyPressed(10,true))
				{
					returnPreState();
				}
				break;
			}
			// A key press while the tutorial tip is shown dismisses it and clears the pressed keys
			// after dispatch.
			if(bTurtorialState==2)
			{
				bTurtorialState=0;
				Common.clearKeyPressedStates();
			}
		}
	}
	public void handleKeyReleased() {
		if(bGameState==STATE_SCENE)
		{
			if(isUpReleased)
			{
				isUpReleased=false;
				for(int i=0;i<keyV.size();i++){
					byte keyPoint=((Byte)keyV.elementAt(i)).byteValue();	
					if(keyPoint==UP_KEY){
						keyV.removeElementAt(i);
					}	
				}
			}
			if(isDownReleased)
			{
				isDownReleased=false;
				for(int i=0;i<keyV.size();i++){
					byte keyPoint=((Byte)keyV.elementAt(i)).byteValue();	
					if(keyPoint==DOWN_KEY){
						keyV.removeElementAt(i);
					}	
				}
			}
			if(isLeftReleased)
			{
				isLeftReleased=false;
				for(int i=0;i<keyV.size();i++){
					byte keyPoint=((Byte)keyV.elementAt(i)).byteValue();	
					if(keyPoint==LEFT_KEY){
						keyV.removeElementAt(i);
					}	
				}
			}
			if(isRightReleased)
			{
				isRightReleased=false;
				for(int i=0;i<keyV.size();i++){
					byte keyPoint=((Byte)keyV.elementAt(i)).byteValue();	
					if(keyPoint==RIGHT_KEY){
						keyV.removeElementAt(i);
					}	
				}
			}
			if(isOKReleased)
			{
				isOKReleased=false;
				for(int i=0;i<keyV.size();i++){
					byte keyPoint=((Byte)keyV.elementAt(i)).byteValue();	
					if(keyPoint==FIRE_KEY){
						keyV.removeElementAt(i);
					}	
				}
			}
			isRunning=false;
			// isRunning is set only when the last element of keyV is below 4, meaning the most
			// recent held key is a direction. An empty keyV leaves it false.
			for(int i=0;i<keyV.size();i++){
				byte keyPoint=((Byte)keyV.lastElement()).byteValue();
				if(keyPoint<4){
					isRunning=true;
					break;
				}
			}		
			// Once no direction is held, act 1 falls back to act 0.
			if(!isRunning&&role.bActID==Role.ACT_RUN)
			{
				role.act(Role.ACT_STAND);
			}
		}	
	}

	public static void clearUpMemory( Graphics g) {
	}
	public void playMusic(){
		// Sound plays only when it is switched on and optionData is above 0. currentBGMusic must
		// be set before this is called. A name that matches no entry leaves id at 0.
		if(isOpenSound&&optionData>0){
			int id=0;
			if(currentBGMusic.equals("/cover.mid"))
				id=R.raw.cover;
			else if(currentBGMusic.equals("/alone.mid"))
				id=R.raw.alone;
			else if(currentBGMusic.equals("/0.mid"))
				id=R.raw.zero;
			else if(currentBGMusic.equals("/1.mid"))
				id=R.raw.one;
			else if(currentBGMusic.equals("/2.mid"))
				id=R.raw.two;
			else if(currentBGMusic.equals("/3.mid"))
				id=R.raw.two;
			else if(currentBGMusic.equals("/4.mid"))
				id=R.raw.four;
			else if(currentBGMusic.equals("/5.mid"))
				id=R.raw.two;
			JL01Activity.activity.playBgMusic(id);
		}
	}
	void playSound(int soundIndex){
		if(isOpenSound&&optionData>0){
			JL01Activity.activity.palyEffSound(soundIndex,1);
		}
	}
	void playSound(){
		switch(role.bActID)
		{
		case Role.ACT_ATTACK1:
		case Role.ACT_ATTACK2:
		case Role.ACT_ATTACK3:
		case Role.ACT_ATTACK4:
			// Acts 7 to 10 play sound 0 only on frame 0, once per pass of the animation.
			if(role.iCurFrameIndex==0)
				playSound(JL01Activity.SOUND_MISS);
			break;
		}
	}
	private void startLoading(){
		// Map resources are released before leaving state 28. The state is set directly, so
		// bPreState is left unchanged.
		if(bGameState==STATE_MAP){
			releaseGameMapRes();
		}
		bGameState=STATE_LOAD;
		isLoadFinish=false;
		iLoadingCounter=0;
		iLoadOverCounter=2;

        // The last image of the loading action is replaced with a randomly chosen loading picture.
        loadingAS.images[loadingAS.images.length-1]=loadingImgs[Tool.getNextRnd(0, 4)];
        (new LoadingCycle(this.getHolder())).start();
        message=new StyledText(loadString[Tool.getNextRnd(0, loadString.length)],SCREEN_WIDTH-30,100,FontHeight/3,0,font);
        message.setLineCenter();
	}
	
	/**
	 * Loading starts first so the table reads in startGame run behind the loading screen. The bag,
	 * role and starting equipment must exist before start.s runs.
	 */
	private void newGame() {
    	startLoading();	
    	startGame();    	
		bag=new Bag();
		bag.iMoney+=iGoldUnsaved;
		initRole((short) 1);
		bag.addEquip(new Equip(equipDatas[0],0,true));
		role.updateEquipment(((Equip)bag.equipV.elementAt(0)));
		script_call("start.s", false);
	}
	private void startGame(){
	    try
		{
	    	readRoleAttribute("/role.tbd");
	    	readFamulusAttribute("/ego.tbd");
		    readSpriteBaseData("/action/sprite.tbd");
		    readEnemyAttribute("/enemybase.tbd");
		    readEnemyData("/enemy.tbd");
		    readEquipMentData("/equip.tbd");
		    readPropData("/item.tbd");
		    readSkillData("/skill.tbd");
		    initDatas();//初始化游戏数据
		    releaseMainMenuRes();
    	    loadGameRes();			
    	    readRecordNames("TheSoulOfTheSwordTitle");
		} catch(Exception e) {
			e.printStackTrace();
			Tool.reportException(e);
		}
	}
	private void exit() {
		JL01Activity.activity.exitGame();
	}
      
	/**游戏开始前初始化相关数据*/
	private void initDatas() {
		// Rows 0 and 1 hold x positions and countdowns for the three drop lines.
		for(int i=0;i<3;i++){
			dropInfoCount[0][i]=0;
			dropInfoCount[1][i]=0;
		}
		isTimeIn=false;
		scrollInfoV.removeAllElements();
		
		isAttackable=false;
		isDrawBossHpBar=false;
		isDropItem=true;
		taskV=new Vector(5);
		bTurtorialState=0;
		branchMissionTitle="";
		branchMissionInfo="";
		for(int i=0;i<missionHortation.length;i++){
			for(int j=0;j<missionHortation[i].length;j++){
				// -1 marks an empty reward slot.
				missionHortation[i][j]=-1;
			}
		}
	}
	
	public byte getGameState() {
		return bGameState;
	}
    /**
     * Only one level is kept. bPreState stays as it was, so a second call changes nothing.
     */
    public void returnPreState(){
    	bGameState=bPreState;
    }
	/**普通状态下设置游戏当前的状态*/
	public void setGameState(byte state) {
		if(bGameState!=state){
			bPreState = bGameState;
			bGameState = state;
 		}
	}
	
    
	private void initRole(short level) {
		role=new Role(roleData,level);
		role.initData();
		addMapElement(role);
	}
	private void setRoleLevel(int level) {	
		role.sLevel=(short)level;
		role.initData();
		role.updateAttribute(true);
	}
	
	void addScrollInfo(String scrollInfo){
		//若bar未初始化,直接初始化;
		//若已初始化且info与当前不同,加入队列
		if(this.scrollInfo==null)
			initScrollInfoBar(scrollInfo);
		else if(!this.scrollInfo.equals(scrollInfo))
			scrollInfoV.addElement(scrollInfo);
	}

	private void initScrollInfoBar(String scrollInfo) {
		scrollInfoState=1;
		infoBarCount=0;
		scrollInfoCount=0;
		this.scrollInfo=new String(scrollInfo);
	}
	
	void cycleScreenMoveByScript() {
		if(isScreenMoving)
		{
			// The view moves by the velocity once per cycle for iScreenMoveTotalTime cycles. For
			// example, VX 4 over 10 cycles moves 40 px.
			if(iScreenMoveTimes<iScreenMoveTotalTime)
			{
				iScreenMoveTimes++;
				iViewMapX+=iScreenMoveVX;
		 		iViewMapY+=iScreenMoveVY;
		 		map.setViewPosInMap(iViewMapX,iViewMapY);
			}
			else
				isScreenMoving=false;
		}
	}
	void cycleDropInfo(){
		for(int i=0;i<3;i++){
			if(dropInfo[i]!=null)
			{
				// Row 0 of dropInfoCount is the x position and row 1 is a countdown. With a 533 px
				// screen and text 100 px wide, the text slides left 10 px per cycle while x >=
				// 440. It is then pinned at 430, and row 1 counts down to 0.
				if(dropInfoCount[0][i]>=SCREEN_WIDTH-dropInfo[i].getWidth()+7)
					dropInfoCount[0][i]-=10;
				else{
					dropInfoCount[0][i]=SCREEN_WIDTH-dropInfo[i].getWidth()-3;
					if(dropInfoCount[1][i]>0)
						dropInfoCount[1][i]--;
				}
			}
		}
	}
	
	void setCriticalEffect(int duration){
		// The cast to byte keeps only durations up to 127.
		bCriticalDuration=(byte)duration;
		setVibrate(4, Tool.getNextRnd(0, 1));
		playSound(JL01Activity.SOUND_CRITICAL);
	}
	void setReducedHP(int reducedHP){
		iHPDecrement=reducedHP;
	}
    void cycleSpriteInStage() {
        if (!role.isCriticalKill) {
            spriteOnLayer0.removeAllElements();
            spriteOnLayer1.removeAllElements();
            spriteOnLayer2.removeAllElements();
            spriteBelowLayer0.removeAllElements();
            enemyInScreen.removeAllElements();
            bulletInScreen.removeAllElements();
            effectV.removeAllElements();
            switchV.removeAllElements();
            // Reset each frame. Any living Enemy cycled below clears it, on screen or not, so
            // switches show only once the whole stage is empty.
            isAllEnemiesKilled = true;
            for (int i = 0; i < spriteInStage.size();) {
                Sprite spr = (Sprite) spriteInStage.elementAt(i);
                if (spr == null || spr.isDead) {
                    // i is not advanced after a removal, so the next sprite shifts into this slot.
                    spriteInStage.removeElementAt(i);
                    continue;
                }
                // Types 0 and 14 are never cycled here. They are only sorted into layers.
                if (spr.bType != Sprite.TYPE_ROLE
                        && spr.bType != Sprite.TYPE_FAMULUS) {
                    spr.cycle();
                    if (spr instanceof Enemy) {
                        isAllEnemiesKilled = false;
                        // enemyInScreen holds every cycled enemy, including those outside the
                        // view.
                        enemyInScreen.addElement(spr);
                    }
                    if (spr.bType == Sprite.TYPE_SWITCH) {
                        switchV.addElement(spr);
                    }
                }
                if (spr.isInScreen(iViewMapX, iViewMapY, SCREEN_WIDTH,
                        SCREEN_HEIGHT)) {
                    spr.isInScreen = true;
                    if (spr.iLayerIndex == 0) {
                        spriteBelowLayer0.addElement(spr);
                    } else if (spr.iLayerIndex == 1) {
                        spriteOnLayer0.addElement(spr);
                    } else if (spr.iLayerIndex == 2) {
                        spriteOnLayer1.addElement(spr);
                    } else if (spr.iLayerIndex == 3) {
                        spriteOnLayer2.addElement(spr);
                    }
                    switch (spr.bType) {
                        case Sprite.TYPE_ENEMY:
                        case Sprite.TYPE_BOSS:
                        case Sprite.TYPE_ELITE:
                            // Types 9 to 11 must be Enemy instances, or this cast throws.
                            Enemy e = (Enemy) spr;
                            role.processAttack(e);
                            if (spr.bType == Sprite.TYPE_BOSS) {
                                iBossHP = ((FightSprite) spr).iHP;
                                if (iBossHP > 0) {
                                    iBossMaxHP = ((Enemy) spr).iMaxHP;
                                    isDrawBossHpBar = true;
                                }
                                // An invisible boss hides the bar even while it has HP left.
                                if (e.isInvisible) {
                                    isDrawBossHpBar = false;
                                }
                            }
                            break;
                        case Sprite.TYPE_BULLET:
                            bulletInScreen.addElement(spr);
                            break;
                        case Sprite.TYPE_SPELL:
                            effectV.addElement(spr);
                            break;
                    }
                } else {
                    spr.isInScreen = false;
                    switch (spr.bType) {
                        case Sprite.TYPE_FAMULUS:
                            if (role.famulus != null) {
                                role.famulus.transfer();
                            }
                            break;
                        case Sprite.TYPE_BULLET:
                            // Bullets that leave the view are removed on the next pass.
                            spr.isDead = true;
                            break;
                    }
                }
                i++;
            }
            if (isAllEnemiesKilled) {
                for (int i = 0; i < switchV.size(); i++) {
                    Sprite me = (Sprite) switchV.elementAt(i);
                    me.isInvisible = false;
                }
            }
        } else if (role.bActID == Role.ACT_CRITICAL_KILL || role.bActID == Role.ACT_CRITICAL_KILL_HIT
                && role.iCurFrameIndex >= 34) {
            for (int i = 0; i < fightElement.size();) {
                Sprite spr = (Sprite) fightElement.elementAt(i);
                spr.cycle();
                if (spr instanceof Enemy) {
                    role.processAttack((Enemy) spr);
                    if (spr.bType == Sprite.TYPE_BOSS) {
                        iBossHP = ((FightSprite) spr).iHP;
                        if (iBossHP > 0) {
                            iBossMaxHP = ((Enemy) spr).iMaxHP;
                            isDrawBossHpBar = true;
                        }
                    }
                }
                if (spr.isDead) {
                    fightElement.removeElementAt(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Go over all the sprites in the stage, cycle them, sort the visible ones
     * onscreen into their layers, then check if there is a collision between
     * the role and each enemy
     */
    private void refreshSpriteInScreen() {
        // The layer lists are rebuilt from scratch each call. A sprite whose iLayerIndex is
        // outside 0..3 lands in none of them.
        spriteBelowLayer0.removeAllElements();
        spriteOnLayer0.removeAllElements();
        spriteOnLayer1.removeAllElements();
        spriteOnLayer2.removeAllElements();
        for (int i = 0; i < spriteInStage.size();) {
            Sprite me = (Sprite) spriteInStage.elementAt(i);
            if (me == null || me.isDead) {
                spriteInStage.removeElementAt(i);
                continue;
            } else if (me.ID != -2) {
                me.cycle();
            }

            // Invisible sprites stay in the stage but are neither drawn nor tested for attacks.
            if (me.isInvisible) {
                i++;
                continue;
            }

            if (me.isInScreen(iViewMapX, iViewMapY, SCREEN_WIDTH, SCREEN_HEIGHT)) {
                if (me.iLayerIndex == 0) {
                    spriteBelowLayer0.addElement(me);
                } else if (me.iLayerIndex == 1) {
                    spriteOnLayer0.addElement(me);
                } else if (me.iLayerIndex == 2) {
                    spriteOnLayer1.addElement(me);
                } else if (me.iLayerIndex == 3) {
                    spriteOnLayer2.addElement(me);
                }

                if (me instanceof Enemy) {
                    Enemy e = (Enemy) me;
                    role.processAttack(e);
                }

                if (me instanceof Role && me.bActState != Sprite.STATE_NORMAL) {
                    moveSpriteByStep(me, 10, 5);
                }
            }
            i++;
        }
    }

    public int calcEnemyExp(Enemy fs) {
        // For example, level 5 gives 5*5*5+10 = 135, under the cap of 500. Level 40 gives 8010,
        // capped to 4000.
        int exp = fs.sLevel * fs.sLevel * 5 + 10;
        if (exp > fs.sLevel * 100) {
            exp = fs.sLevel * 100;
        }
        exp = fs.enemyData.sExpCoefficient * exp / 100;
        if (isExpRoom) {
            exp <<= 1;
        }
        exp *= bExpCoefficientBySMS;

        // Enemies above the role's level give more exp, those below give less
        int levelCoefficient = (fs.sLevel - role.sLevel) * 10 + 100;
        if (levelCoefficient > 200) {
            levelCoefficient = 200;
        } else if (levelCoefficient < 10) {
            levelCoefficient = 10;
        }
        exp = exp * levelCoefficient / 100;
        // Adds a random offset of about 5% either way. Below an exp of 20 the lower bound
        // truncates to 0.
        return exp + Tool.getNextRnd(exp * -5 / 100, exp * 5 / 100 + 1);
    }

    void processEnemyDie(FightSprite fs) {
        if (fs.bType == Sprite.TYPE_BOSS) {
            isDrawBossHpBar = false;
            if (!role.isCriticalKill) {
                fs.act(FightSprite.ACT_DIE);
            }
        }
        dropItem((Enemy) fs);
        role.addExp(calcEnemyExp((Enemy) fs));
        processTask(fs);
    }

    private void processTask(FightSprite fs) {
        for (int i = 0; i < taskV.size(); i++) {
            Task task = (Task) taskV.elementAt(i);
            int m;
            // Kills count only while the current stage is one of the task's stages.
            for (m = 0; m < task.iStageID.length; m++) {
                if (iCurrentStageID == task.iStageID[m]) {
                    for (int j = 0; j < task.iEnemyID.length; j++) {
                        if (fs.iSortID == task.iEnemyID[j] && task.iEnemyNum[j] > 0) {
                            task.iEnemyNum[j]--;
                        }
                    }
                }
            }
            boolean isAchieve = true;
            for (m = 0; m < task.iEnemyNum.length; m++) {
                // A task with no enemy counts is achieved on the first kill of any enemy.
                if (task.iEnemyNum[m] > 0) {
                    isAchieve = false;
                }
            }
            if (isAchieve) {
                taskV.removeElementAt(i);
                // Steps back so the loop does not skip the task that shifted into slot i.
                i--;
                // While a skill is running, the script is stored and the call is deferred until
                // the skill ends.
                if (role.bActState != Sprite.STATE_NORMAL && role.bActState != Sprite.STATE_ATTACK) {
                    // Run the task script once the current skill is over
                    isWaitforSkillOver = true;
                    taskOverScript = task.taskOverScript;
                    isToLoading = task.isLoading;
                } else {
                    role.initAct();
                    script_call(task.taskOverScript, task.isLoading);
                }
            }
        }
    }

    /**
     * Calls the map script of the cell the role has just moved into.
     */
    private void checkScript() {
        if (scriptState == 0) {
            // The cell is taken at the centre of the feet. For example, iMapX 100 with footWidth
            // 20 and cell width 16 gives (100+10)/16 = 6.
            int rlCellX = (role.iMapX + (role.iFootWidth >> 1)) / map.sCellWidth;
            int rlCellY = (role.iMapY + (role.iFootHeight >> 1)) / map.sCellHeight;
            String scriptFile;
            // Scripts fire only on entering a new cell, so standing still does not retrigger them.
            if (rlCellX != iRolePreCellX || rlCellY != iRolePreCellY) {
                iRolePreCellX = rlCellX;
                iRolePreCellY = rlCellY;
                scriptFile = getMapScript(rlCellX, rlCellY);
                if (scriptFile != null) {
                    script_call(scriptFile, false);
                }
            }
        }

    }

    private void cycleRole() {
        if (!role.isInvisible) {
            role.cycle();

            curKey = -1;
            if (!role.isLocked && !keyV.isEmpty()) {
                // The last key in keyV is the most recently pressed one.
                curKey = ((Byte) keyV.lastElement()).byteValue();
                switch (curKey) {
                    case 0:
                        if (role.bActState == Sprite.STATE_NORMAL) {
                            role.setDir(Sprite.DIR_UP);
                            role.act(Role.ACT_RUN);
                        }
                        break;
                    case 1:
                        if (role.bActState == Sprite.STATE_NORMAL) {
                            role.setDir(Sprite.DIR_DOWN);
                            role.act(Role.ACT_RUN);
                        }
                        break;
                    case 2:
                        if ((role.bActID >= Role.ACT_ATTACK1 && role.bActID <= Role.ACT_ATTACK4)
                                || role.bActID == Role.ACT_HURTED) {
                            if (role.isFaceToTheRight) {
                                role.act(Role.ACT_DODGE);
                                // The key is consumed so act 4 starts once, not every frame the
                                // key is held.
                                keyV.removeElementAt(keyV.size() - 1);
                            }
                        } else {
                            if (role.bActState == Sprite.STATE_NORMAL) {
                                role.setDir(Sprite.DIR_LEFT);
                                role.act(Role.ACT_RUN);
                            }
                        }
                        break;
                    case 3:
                        if ((role.bActID >= Role.ACT_ATTACK1 && role.bActID <= Role.ACT_ATTACK4)
                                || role.bActID == Role.ACT_HURTED) {
                            if (!role.isFaceToTheRight) {
                                role.act(Role.ACT_DODGE);
                                keyV.removeElementAt(keyV.size() - 1);
                            }
                        } else {
                            if (role.bActState == Sprite.STATE_NORMAL) {
                                role.setDir(Sprite.DIR_RIGHT);
                                role.act(Role.ACT_RUN);
                            }
                        }
                        break;
                    case 4:
                        // Firing is ignored while the role is busy with an act numbered 11 or
                        // above.
                        if ((role.bActState != Sprite.STATE_NORMAL && role.bActID >= Role.ACT_BREAK))
                        {
                            break;
                        }
                        role.fire();
                        break;
                }
            }
            moveSpriteByStep(role, 10, 5);
            basicTurtorialKeyResponse();
            moveScreen();

            if (iFireCounter < 6) {
                iFireCounter++;
            }
            // Once the counter reaches 3, the attack index returns to 0. The cap of 6 keeps the
            // counter bounded.
            if (iFireCounter >= 3) {
                role.iAttackIndex = 0;
            }
        }
    }

    void cycleGameMenu() {
        if (isExitGameMenu) {
            // The menu stays up for bExitCounter more frames before switching to state 12.
            if (bExitCounter > 0) {
                bExitCounter--;
            } else {
                isExitGameMenu = false;
                bMenuIndex = 0;
                bGameState = STATE_SCENE;
                UIST = null;
            }
        }

        if (UIST != null) {
            UIST.cycle();
        }

        cycleScrollInfo();

        if (iExpIncrease > 0) {
            // Moves one fifteenth of the level-up exp per frame, so an empty bar fills in about 15
            // frames. For example, iLevelUpExp 300 moves 20 per frame.
            int temp = role.famulus.iLevelUpExp / 15;
            if (iExpIncrease >= temp) {
                if (role.famulus.iCurrentExp <= role.famulus.iLevelUpExp - temp) {
                    iExpIncrease -= temp;
                    role.famulus.iCurrentExp += temp;
                } else {
                    // Fills the bar exactly and keeps the remainder for the next level.
                    iExpIncrease -= role.famulus.iLevelUpExp - role.famulus.iCurrentExp;
                    role.famulus.iCurrentExp = role.famulus.iLevelUpExp;
                    if (role.famulus.isLevelUpContinue()) {
                        isFlashEffect = true;
                        bFlashCounter = 0;
                    } else {
                        // With no further level possible, the leftover is taken off the displayed
                        // total and dropped.
                        iTotalIncreaseExp -= iExpIncrease;
                        iExpIncrease = 0;
                    }
                }
            } else {
                if (role.famulus.iCurrentExp <= role.famulus.iLevelUpExp - iExpIncrease) {
                    role.famulus.iCurrentExp += iExpIncrease;
                    iExpIncrease = 0;
                } else {
                    iExpIncrease -= role.famulus.iLevelUpExp - role.famulus.iCurrentExp;
                    role.famulus.iCurrentExp = role.famulus.iLevelUpExp;
                    if (role.famulus.isLevelUpContinue()) {
                        isFlashEffect = true;
                        bFlashCounter = 0;
                    } else {
                        iTotalIncreaseExp -= iExpIncrease;
                        iExpIncrease = 0;
                    }
                }
            }
            if (iExpIncrease == 0) {
                feedOver();
            }
        }

        // The flash lasts five frames, counter 0 to 4.
        if (isFlashEffect) {
            if (bFlashCounter < 4) {
                bFlashCounter++;
            } else {
                bFlashCounter = 0;
                isFlashEffect = false;
            }
        }

        if (isSkillPreview) {
            int frameNum;
            // Skills below 9 use action 12 + index. Others play a miscellaneous action followed by
            // action 21, so their frame counts add up.
            if (role.bSkillIndex < 9) {
                frameNum = role.actionSet.actionDatas[role.bSkillIndex + 12].frameNum - 1;
            } else {
                frameNum = role.miscellaneousAS.actionDatas[bMiscellaneousType].frameNum
                        + role.actionSet.actionDatas[21].frameNum - 1;
            }
            if (bSkillPreviewIndex < frameNum) {
                bSkillPreviewIndex++;
            } else {
                bSkillPreviewIndex = 0;
                isSkillPreview = false;
            }
        }

    }

    /**
     * Cycle the current message and show the next queued one when its time is up
     */
    void cycleMessage() {
        if (message != null) {
            message.cycle();
        }
        // A zero sleep time means no message is being timed.
        if (lSleepTimeMills > 0) {
            // Time advances by a fixed step per update, not by wall clock.
            lMessageTimeMills += MILLIS_PRE_UPDATE;
            if (lMessageTimeMills >= lSleepTimeMills) {
                message = null;
                lMessageTimeMills = 0;
                // Once the queue is empty, the previous state returns and the script state is set
                // to 3.
                if (messageSet.isEmpty()) {
                    lSleepTimeMills = 0;
                    returnPreState();
                    setScriptState((byte) 3);
                } else {
                    // messageSet, messageTypeSet and messageDurationSet are parallel queues. Each
                    // entry must be added to all three and removed from all three.
                    message = (StyledText) messageSet.firstElement();
                    messageSet.removeElementAt(0);
                    messageType = ((Byte) messageTypeSet.firstElement()).byteValue();
                    messageTypeSet.removeElementAt(0);
                    lSleepTimeMills = ((Integer) messageDurationSet.firstElement()).intValue();
                    messageDurationSet.removeElementAt(0);
                }
            }
        }
    }

    /**
     * Checks the passable cells ahead of the role on both sides and tells
     * which way to turn, or 0 for none
     */
    private int getAutoDir() {
        int i = 0;
        int x = (role.iMapX + role.iFootWidth / 2) / map.sCellWidth;
        int y = (role.iMapY + role.iFootHeight / 2) / map.sCellHeight;
        int first = 0;
        int second = 0;
        int i1;
        for (i1 = 0; i1 < autoDirSet[role.bCurDir][0].length; i1++) {
            int temX = x + autoDirSet[role.bCurDir][0][i1][0];
            int temY = y + autoDirSet[role.bCurDir][0][i1][1];
            if (temX >= 0 && temY >= 0 && temX < map.sCellXCount && temY < map.sCellYCount
                    && map.canBlockPass(temX, temY)) {
                // The weight is indexed by position, so each side of autoDirSet lists at most four
                // offsets, one per entry of autoDirWeight.
                first += autoDirWeight[i1];
            }
        }
        for (i1 = 0; i1 < autoDirSet[role.bCurDir][1].length; i1++) {
            int temX = x + autoDirSet[role.bCurDir][1][i1][0];
            int temY = y + autoDirSet[role.bCurDir][1][i1][1];
            if (temX >= 0 && temY >= 0 && temX < map.sCellXCount && temY < map.sCellYCount
                    && map.canBlockPass(temX, temY)) {
                second += autoDirWeight[i1];
            }
        }
        // Returns 0 unless one side scores at least 11. The weights 4+2+1 only reach 7, so the
        // 8-weighted first cell must be passable. For example, cells 0, 2 and 3 passable gives
        // 8+2+1 = 11. A tie favours the first side (-1).
        return first >= 11 || second >= 11 ? first >= second ? -1 : 1 : i;
    }
    /**
     * 使用物品
     */
    void useProp(Prop prop) {
        StringBuffer sb = new StringBuffer();
        switch (prop.data.bID) {
            case 0:
            case 1:
            case 2:
            case 3: {
                int recoverHP = prop.data.sHPUp;
                // There is no return here. With HP already full, the clamp below drives recoverHP
                // to 0, so the item is kept and no scroll text is added.
                if (role.iHP == role.iFinalHP) {
                    script_showMessage("无须使用该物品", 0);
                }
                role.iHP += recoverHP;
                if (role.iHP > role.iFinalHP) {
                    // Reports only what was actually restored. E.g. iFinalHP 1000, iHP 900, sHPUp
                    // 300 gives iHP 1200, then recoverHP = 300 + 1000 - 1200 = 100.
                    recoverHP = (short) (recoverHP + role.iFinalHP - role.iHP);
                    role.iHP = role.iFinalHP;
                }
                if (recoverHP > 0) {
                    sb.append("使用了" + prop.data.name + ",");
                    sb.append("气血值恢复了" + recoverHP + "点");
                    bag.deleteProp(prop, 1);
                }
                // This runs even when nothing was restored.
                if (iHPDecrement > 0) {
                    iHPDecrement = 0;
                }
            }
            break;
            case 4:
            case 5:
            case 6:
            case 7: {
                int recoverMP = prop.data.sMPUp;
                // When integrated, durability items act on the famulus instead of the equipped
                // weapon.
                if (role.isIntegrate) {
                    if (role.famulus.iCurDurability == 0) {
                        script_showMessage("武器已损坏，无法使用该物品", 0);
                        return;
                    } else {
                        if (role.famulus.iCurDurability == role.famulus.iFinalDurability) {
                            script_showMessage("无须使用该物品", 0);
                            return;
                        }
                        role.famulus.iCurDurability += recoverMP;
                        if (role.famulus.iCurDurability > role.famulus.iFinalDurability) {
                            // This is the same clamp as for HP, reporting only the durability
                            // actually added.
                            recoverMP = (short) (recoverMP - (role.famulus.iCurDurability - role.famulus.iFinalDurability));
                            role.famulus.iCurDurability = role.famulus.iFinalDurability;
                        }
                        if (recoverMP > 0) {
                            sb.append("使用了" + prop.data.name + ",");
                            sb.append("武器耐久度恢复了" + recoverMP + "点");
                            bag.deleteProp(prop, 1);
                        }
                    }
                } else {
                    if (role.equip.iCurDurability == role.equip.iFinalDurability) {
                        script_showMessage("无须使用该物品", 0);
                        return;
                    } else {
                        role.equip.iCurDurability += recoverMP;
                        if (role.equip.iCurDurability > role.equip.iFinalDurability) {
                            recoverMP = (short) (recoverMP - (role.equip.iCurDurability - role.equip.iFinalDurability));
                            role.equip.iCurDurability = role.equip.iFinalDurability;
                        }
                        if (recoverMP > 0) {
                            sb.append("使用了" + prop.data.name + ",");
                            sb.append("武器耐久度恢复了" + recoverMP + "点");
                            bag.deleteProp(prop, 1);
                        }
                    }
                }
            }
            break;
            case 8: {
                if (role.isIntegrate) {
                    if (role.famulus.skill != null) {
                        // Skill level is capped at 9.
                        if (role.famulus.skill.bLevel < 9) {
                            role.famulus.skill.bLevel++;
                            sb.append("使用了" + prop.data.name + ",");
                            sb.append("剑灵的技能等级提升了1级！");
                            bag.deleteProp(prop, 1);
                        } else {
                            script_showMessage("剑灵技能等级已达上限", 0);
                        }
                    } else {
                        script_showMessage("剑灵技能等级已达上限", 0);
                    }
                } else {
                    if (role.equip.skill != null) {
                        if (role.equip.skill.bLevel < 9) {
                            role.equip.skill.bLevel++;
                            sb.append("使用了" + prop.data.name + ",");
                            sb.append("当前装备的武器技能等级提升了1级！");
                            bag.deleteProp(prop, 1);
                        } else {
                            script_showMessage("主角技能等级已达上限", 0);
                        }
                    } else {
                        script_showMessage("剑灵技能等级已达上限", 0);
                    }
                }
            }
            break;
            case 9:
                if (role.bActID == Role.ACT_DIE) {
                    sb.append("使用了" + prop.data.name + ",");
                    role.reLive();
                    sb.append("气血完全恢复！");
                    bag.deleteProp(prop, 1);
                } else {
                    script_showMessage("无须复活!", 0);
                }
                break;
            case 10: {
                if (role.isIntegrate) {
                    role.famulus.iCurDurability = role.famulus.iFinalDurability;
                    sb.append("使用了" + prop.data.name + ",");
                    sb.append("剑灵耐久恢复如初！");
                    bag.deleteProp(prop, 1);
                } else {
                    role.equip.iCurDurability = role.equip.iFinalDurability;
                    sb.append("使用了" + prop.data.name + ",");
                    sb.append("武器耐久恢复如初！");
                    bag.deleteProp(prop, 1);
                }
            }
            break;
            case 11:
            case 12:
            case 13:
                // Experience always goes to role.famulus, whatever isIntegrate is.
                sb.append("剑灵获得");
                // effectStr needs at least two comma fields, and the second must parse as an int
                // or parseInt throws.
                String[] temp = Tool.getStringArray(prop.data.effectStr, ',');
                // The experience is the second comma field × stack count × bExpCoefficientBySMS,
                // and the whole stack is removed. E.g. a field of 50, 3 items and a coefficient of
                // 2 give 300.
                int value = Integer.parseInt(temp[1]) * prop.number * bExpCoefficientBySMS;
                sb.append(value);
                sb.append("点经验");
                role.famulus.addExp(value);
                bag.deleteProp(prop, prop.number);
                break;
            case 14:
            case 15:
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                // temp and value were declared in case 11 and stay in scope for the rest of the
                // switch, so later cases only assign them.
                value = Integer.parseInt(temp[1]) * prop.number;
                sb.append(value);
                script_addMoney(value, true);
                bag.deleteProp(prop, prop.number);
                break;
            case 16: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.levelUp(value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 17: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iHPUpByProp += value;
                // Derived stats are recomputed only after the per-prop bonus is raised.
                role.updateAttribute(false);
                sb.append("气血上限永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 18: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iAPUpByProp += value;
                role.updateAttribute(false);
                sb.append("基础攻击永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 19: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iDPUpByProp += value;
                role.updateAttribute(false);
                sb.append("基础防御永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 20: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iHitPointUpByProp += value;
                role.updateAttribute(false);
                sb.append("基础命中永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 21: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iDodgePointUpByProp += value;
                role.updateAttribute(false);
                sb.append("基础闪避永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 22: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iCriticalPointUpByProp += value;
                role.updateAttribute(false);
                sb.append("基础暴击永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 23: {
                sb.append("使用了" + prop.data.name + ",");
                if (role.isIntegrate) {
                    // skillDatas must hold an entry at every index getNextRnd(5, 22) can return.
                    role.famulus.skill = new Skill(skillDatas[Tool.getNextRnd(5, 22)]);
                    sb.append("剑灵获取了一个新技能！");
                } else {
                    role.equip.skill = new Skill(skillDatas[Tool.getNextRnd(5, 22)]);
                    sb.append("当前装备的武器获取了一个新技能！");
                }
                // This runs after the new skill is assigned so the role picks it up.
                role.updateSkill();
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            default:
                break;
        }
        // Paths that returned early report through script_showMessage instead.
        if (sb.toString().length() > 0)
            addScrollInfo(sb.toString());
    }
    /**
     * 自动使用药品
     */
    protected void autoUseMedicament() {
        // This is cleared on every call so an earlier choice is never carried over.
        medicine = null;
        // A weapon at zero durability is served only by item 10, which restores durability in
        // full.
        if (role.equip.iCurDurability == 0) {
            for (int i = 0; i < bag.propV.size(); i++) {
                Object obj = bag.propV.elementAt(i);
                if (obj instanceof Prop) {
                    Prop prop = (Prop) obj;
                    if (prop.data.bID == 10) {
                        medicine = prop;
                        break;
                    }
                }
            }
        } else if (role.equip.iCurDurability < bRecoverPercent * role.equip.iFinalDurability / 100) {
            // The gap between full and current durability picks the tier. The threshold above uses
            // integer division: 30% of 5000 is 1500.
            int temp = role.equip.iFinalDurability - role.equip.iCurDurability;
            // Slots run from the largest item (7) to the smallest (4). Each slot keeps the first
            // matching item in the bag.
            Prop[] medicines = new Prop[4];
            for (int i = 0; i < bag.propV.size(); i++) {
                Object obj = bag.propV.elementAt(i);
                if (obj instanceof Prop) {
                    Prop prop = (Prop) obj;
                    if (medicines[0] == null && prop.data.bID == 7) {
                        medicines[0] = prop;
                    }
                    if (medicines[1] == null && prop.data.bID == 6) {
                        medicines[1] = prop;
                    }
                    if (medicines[2] == null && prop.data.bID == 5) {
                        medicines[2] = prop;
                    }
                    if (medicines[3] == null && prop.data.bID == 4) {
                        medicines[3] = prop;
                    }
                }
            }

            if (temp >= 2000) {
                if (medicines[0] != null)
                    medicine = medicines[0];
            } else if (temp >= 800) {
                if (medicines[1] != null)
                    medicine = medicines[1];
            } else if (temp >= 300) {
                if (medicines[2] != null)
                    medicine = medicines[2];
            } else {
                if (medicines[3] != null)
                    medicine = medicines[3];
            }
            // If the preferred tier is absent, the first filled slot is taken, which is the
            // largest item available.
            if (medicine == null) {
                for (int i = 0; i < medicines.length; i++) {
                    if (medicines[i] != null) {
                        medicine = medicines[i];
                        break;
                    }
                }
            }
        }
        // This runs after the durability choice and overwrites medicine, so a low-HP item wins
        // when both are low. Both durability branches above read role.equip only, whatever
        // isIntegrate is.
        if (!role.isDead() && role.iHP < bRecoverPercent * role.iFinalHP / 100) {
            int offHP = role.iFinalHP - role.iHP;
            Prop[] medicines = new Prop[4];
            for (int i = 0; i < bag.propV.size(); i++) {
                Object obj = bag.propV.elementAt(i);
                if (obj instanceof Prop) {
                    Prop prop = (Prop) obj;
                    if (medicines[0] == null && prop.data.bID == 3) {
                        medicines[0] = prop;
                    }
                    if (medicines[1] == null && prop.data.bID == 2) {
                        medicines[1] = prop;
                    }
                    if (medicines[2] == null && prop.data.bID == 1) {
                        medicines[2] = prop;
                    }
                    if (medicines[3] == null && prop.data.bID == 0) {
                        medicines[3] = prop;
                    }
                }
            }
            // HP tiers: a gap of 5000 or more prefers item 3, 2000 prefers 2, 1000 prefers 1, and
            // anything lower prefers 0.
            if (offHP >= 5000) {
                if (medicines[0] != null)
                    medicine = medicines[0];
            } else if (offHP >= 2000) {
                if (medicines[1] != null)
                    medicine = medicines[1];
            } else if (offHP >= 1000) {
                if (medicines[2] != null)
                    medicine = medicines[2];
            } else {
                if (medicines[3] != null)
                    medicine = medicines[3];
            }
            if (medicine == null) {
                for (int i = 0; i < medicines.length; i++) {
                    if (medicines[i] != null) {
                        medicine = medicines[i];
                        break;
                    }
                }
            }
        }
        if (medicine != null) {
            // Only the choice is made here. The item is left in medicine and is neither used nor
            // removed by this method.
            role.famulus.act(Famulus.ACT_USING_PROP);
        }
    }

    /**
     * 移动屏幕的显示位置
     */
    private void moveScreen() {
        // While isScreenStay is set, the view is not moved at all.
        if (map != null && role != null && role.actionSet != null && !isScreenStay) {

            // Shift binds looser than minus, so this is (width - SCREEN_WIDTH) >> 1. It is
            // negative for a narrow map, which centres it: a width of 400 gives -67.
            if (map.sMapWidth < SCREEN_WIDTH) {
                //地图宽度小于屏幕宽度
                iViewMapX = map.sMapWidth - SCREEN_WIDTH >> 1;
                iBGImgX1 = 0;
            } else {
                //计算屏幕的显示区间
                if (!role.isFaceToTheRight) {
                    //朝左走
                    if (iViewMapX >= role.iMapX + (role.actionSet.footWidth >> 1) - (SCREEN_WIDTH - DISTANCE) + 12) {
                        // Facing left, the target keeps the foot centre DISTANCE pixels from the
                        // right edge. The view pans 12 px per call and snaps once within 12.
                        iViewMapX -= 12;
                    } else {
                        iViewMapX = role.iMapX + (role.actionSet.footWidth >> 1) - (SCREEN_WIDTH - DISTANCE);
                    }
                } else {
                    if (iViewMapX <= role.iMapX + (role.actionSet.footWidth >> 1) - DISTANCE - 12) {
                        // Facing right, the foot centre is kept DISTANCE pixels from the left
                        // edge.
                        iViewMapX += 12;
                    } else {
                        iViewMapX = role.iMapX + (role.actionSet.footWidth >> 1) - DISTANCE;
                    }
                }

                // Clamping after the pan keeps the view inside the map even when the target lies
                // beyond an edge.
                if (iViewMapX < 0) {
                    iViewMapX = 0;
                } else if (iViewMapX > map.sMapWidth - SCREEN_WIDTH) {
                    iViewMapX = map.sMapWidth - SCREEN_WIDTH;
                }
                // Parallax: the background scrolls at 2/3 of the map speed and wraps every 2 *
                // SCREEN_WIDTH. The two copies always sit SCREEN_WIDTH apart and swap order past
                // the midpoint. E.g. iViewMapX 900 gives 600 % 1066 = 600, so X1 = 466 and X2 =
                // -67.
                int bgOffX = (iViewMapX << 1) / 3 % (SCREEN_WIDTH << 1);
                if (bgOffX <= SCREEN_WIDTH) {
                    iBGImgX1 = -bgOffX;
                } else {
                    iBGImgX1 = (SCREEN_WIDTH << 1) - bgOffX;
                }
                iBGImgX2 = SCREEN_WIDTH - bgOffX;
            }

            // The role is held at 4/5 of the screen height: (320 << 2) / 5 = 256 px below the top.
            if (map.sMapHeight < SCREEN_HEIGHT) {
                //地图高度小于屏幕高度
                iViewMapY = map.sMapHeight - SCREEN_HEIGHT >> 1;
            } else {
                //计算屏幕的显示区间
                iViewMapY = role.iMapY - (SCREEN_HEIGHT << 2) / 5;
                if (iViewMapY < 0) {
                    iViewMapY = 0;
                } else if (iViewMapY > map.sMapHeight - SCREEN_HEIGHT) {
                    iViewMapY = map.sMapHeight - SCREEN_HEIGHT;
                }
            }

            // The map receives the view position only after both axes are clamped.
            map.setViewPosInMap(iViewMapX, iViewMapY);
        }
    }

    /**
     * 判断地图精灵和真实地图块是否发生重叠
     */
    private boolean isUnBlocked(Sprite mapElement, int vx, int vy) {
        // Zero velocity reports blocked before isCheckMapBlock is consulted.
        if (vx == 0 && vy == 0) {
            return false;
        }
//全部使用基准点下一秒的绝对坐标来判断地图元素是否会(与地图阻挡块)发生位置的重叠
        int footX = mapElement.iMapX + vx;
        int footY = mapElement.iMapY + vy;
        // Sprites that skip block checks pass whenever they move.
        if (!mapElement.isCheckMapBlock)
            return true;

        //检测脚底矩形覆盖的所有地图格子
        int msx = footX / map.sCellWidth;
        int msy = footY / map.sCellHeight;
        int mex = (mapElement.iFootWidth + footX) / map.sCellWidth;
        int mey = (mapElement.iFootHeight + footY) / map.sCellHeight;

        for (int i = msx; i <= mex; i++) {
            for (int j = msy; j <= mey; j++) {
                if (!map.canBlockPass(i, j))
                    return false;
            }
        }
        return true;
    }
    /**
     * This tests the foot rectangle at absolute x and the current y, with no zero-velocity
     * shortcut.
     */
    protected boolean isUnBlocked(Sprite mapElement, int x) {
        int footX = x;
        int footY = mapElement.iMapY;
        if (!mapElement.isCheckMapBlock)
            return true;
        //检测脚底矩形覆盖的所有地图格子
        int msx = footX / map.sCellWidth;
        int msy = footY / map.sCellHeight;
        int mex = (mapElement.iFootWidth + footX) / map.sCellWidth;
        int mey = (mapElement.iFootHeight + footY) / map.sCellHeight;
        for (int i = msx; i <= mex; i++) {
            for (int j = msy; j <= mey; j++) {
                if (!map.canBlockPass(i, j))
                    return false;
            }
        }
        return true;
    }
    /**
     * 判断是否越界
     */
    protected boolean isOutOfMap(Sprite mapElement, int vx, int vy) {
        boolean outOfMap = true;
//全部使用基准点下一秒的绝对坐标来判断
        int footX = mapElement.iMapX + vx;
        int footY = mapElement.iMapY + vy;
        // Needs a non-null curFrame, whose edgeRect.y offsets the top from the foot.
        int headY = footY + mapElement.curFrame.edgeRect.y;
        // Touching an edge counts as out. Sprites of bType 15 are also marked dead as a side
        // effect.
        if (footX <= 0 || headY <= 0 || footX + mapElement.iFootWidth >= map.sMapWidth || footY + mapElement.iFootHeight >= map.sMapHeight) {
            if (mapElement.bType == Sprite.TYPE_BULLET) {
                mapElement.isDead = true;
            }
        } else {
            outOfMap = false;
        }
        return outOfMap;
    }

    /**
     * Horizontal only, and it changes nothing on the sprite.
     */
    protected boolean isOutOfMap(Sprite mapElement, int x) {
        int footX = x;
        if (footX <= 0 || footX + mapElement.iFootWidth >= map.sMapWidth) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 判断角色在移动后是否会撞到地图
     */
    boolean isSpriteMoveable(Sprite mapElement) {
        return isSpriteMoveable(mapElement, mapElement.iCurVx, mapElement.iCurVy);
    }
	
	
	public boolean isSpriteMoveable(Sprite mapElement,int vx, int vy) {
		// A zero displacement counts as not movable. Map bounds and the map's collision layer are
		// tested before any sprite.
		if (vx == 0 && vy == 0||isOutOfMap(mapElement,vx,vy)||!isUnBlocked(mapElement,vx,vy)) {
			// 不能穿越地图元素碰撞层
			return false;
		} else {
			int footX = mapElement.iMapX + vx;
			int footY = mapElement.iMapY + vy;
			// 把场景中所有的精灵纳入碰撞检测
			int i;
			for (i = 0; i < this.spriteOnLayer0.size(); i++) {
				Sprite me=(Sprite) this.spriteOnLayer0.elementAt(i);
				if(me==mapElement||me.isInvisible){
					continue;
				}
				// Only sprites of type 1 or 4 block movement; every other type, including items,
				// lets the mover pass through.
				if (me.bType == Sprite.TYPE_SCENE||me.bType==Sprite.TYPE_SPRITE_GROUND) {
					// 移动不能穿越其它地图元素碰撞层
					if (me.curFrame.bodyRect != null) {
						// Each body rectangle of the blocker's current frame is offset by its map
						// position, so blocking follows the animation frame.
						for (int j = 0; j < me.curFrame.bodyRect.length; j++) {
							if (Tool.isRectIntersected(footX, footY,
									mapElement.iFootWidth, mapElement.iFootHeight,
									me.iMapX + me.curFrame.bodyRect[j].x,
									me.iMapY + me.curFrame.bodyRect[j].y,
									me.curFrame.bodyRect[j].width,
									me.curFrame.bodyRect[j].height)) {
								return false;
							}
						}
					}
					if (Tool
							.isRectIntersected(footX, footY, mapElement.iFootWidth,
									mapElement.iFootHeight, me.iMapX, me.iMapY,
									me.iFootWidth, me.iFootHeight)) {
						// 不能与其它精灵相撞
						return false;
					}
				}
			}
			for (i = 0; i < this.spriteOnLayer1.size(); i++) {
				Sprite me=(Sprite) this.spriteOnLayer1.elementAt(i);
				if(me==mapElement||me.isInvisible){
					continue;
				}
				if (me.bType == Sprite.TYPE_SCENE||me.bType==Sprite.TYPE_SPRITE_GROUND) {
					// 移动不能穿越其它地图元素碰撞层
					if (me.curFrame.bodyRect != null) {
						for (int j = 0; j < me.curFrame.bodyRect.length; j++) {
							if (Tool.isRectIntersected(footX, footY,
									mapElement.iFootWidth, mapElement.iFootHeight,
									me.iMapX + me.curFrame.bodyRect[j].x,
									me.iMapY + me.curFrame.bodyRect[j].y,
									me.curFrame.bodyRect[j].width,
									me.curFrame.bodyRect[j].height)) {
								return false;
							}
						}
					}
					if (Tool
							.isRectIntersected(footX, footY, mapElement.iFootWidth,
									mapElement.iFootHeight, me.iMapX, me.iMapY,
									me.iFootWidth, me.iFootHeight)) {
						// 不能与其它精灵相撞
						return false;
					}
				}
				//如果撞到物品则取走
				if(me.bType==Sprite.TYPE_DROP_EQUIP&&!me.isDead&&mapElement.bType==Sprite.TYPE_ROLE){
					// Pickup is tested against the role's current foot rectangle, not the target
					// position, and returning true here skips every sprite after the item in this
					// layer.
					if(Tool.isRectIntersected(this.role.iMapX,this.role.iMapY,this.role.iFootWidth,this.role.iFootHeight,me.iMapX,me.iMapY,me.iFootWidth,me.iFootHeight)){
						me.isDead=true;
						getItem(((NPCSprite) me).item);
						return true;
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * Splits a move larger than the base size into base-sized steps so a fast sprite cannot jump
	 * over a blocker. Each step is checked and processed, and false is returned as soon as one
	 * step is blocked or told to stop.
	 */
	boolean moveSpriteByStep(Sprite spr,int baseWidth,int baseHeight){
		int Vx=spr.iCurVx;
		int Vy=spr.iCurVy;
		if (Math.abs(Vx) > Math.abs(baseWidth) || Math.abs(Vy) > Math.abs(baseHeight)) {
			int tempVx1=0,tempVy1=0,tempVx2=0,tempVy2=0,tempCount=0;
			int dir=spr.bCurDir;
			// Outside action 1 the split axis comes from facing, so only horizontal splitting
			// applies, unless there is no horizontal speed to split.
			if(spr.bActID!=Sprite.ACT_RUN){
				if(Vx==0){
					dir=Sprite.DIR_UP;
				}else if(spr.isFaceToTheRight){
					dir=Sprite.DIR_RIGHT;
				}else{
					dir=Sprite.DIR_LEFT;
				}
			}
			switch(dir){
				case Sprite.DIR_LEFT:
					tempVx1=baseWidth*(Vx/Math.abs(Vx));
					tempVy1=0;
					tempCount=Vx/tempVx1;
					// Java's remainder keeps the sign of Vx: Vx=-25, baseWidth=8 gives three steps
					// of -8 and a final -1, which adds up to -25.
					tempVx2=Vx%baseWidth;
					tempVy2=0;
					break;
				case Sprite.DIR_RIGHT:
					tempVx1=baseWidth*(Vx/Math.abs(Vx));
					tempVy1=0;
					tempCount=Vx/tempVx1;
					tempVx2=Vx%baseWidth;
					tempVy2=0;
					break;
				case Sprite.DIR_UP:
					tempVx1=0;
					tempVy1=baseHeight*(Vy/Math.abs(Vy));
					tempCount=Vy/tempVy1;
					tempVx2=0;
					tempVy2=Vy%baseHeight;
					break;
				case Sprite.DIR_DOWN:
					tempVx1=0;
					tempVy1=baseHeight*(Vy/Math.abs(Vy));
					tempCount=Vy/tempVy1;
					tempVx2=0;
					tempVy2=Vy%baseHeight;
					break;
			}
			for(int i=0;i<tempCount;i++){
				if(isSpriteMoveable(spr,tempVx1,tempVy1)){
					spr.move(tempVx1, tempVy1);
					if(!specialProcessingSpriteMove(spr)){
						return false;
					}
				}else{
					return false;
				}
			}
			if(tempVy2!=0||tempVx2!=0){
				if(isSpriteMoveable(spr,tempVx2,tempVy2)){
					spr.move(tempVx2,tempVy2);
					if(!specialProcessingSpriteMove(spr)){
						return false;
					}
				}else{
					return false;
				}
			}
			return true;
		}else{
			if (isSpriteMoveable(spr)) {
				spr.move(Vx, Vy);
				if(spr.bType==Sprite.TYPE_ROLE){
					checkScript();
				}
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Returns whether stepping should go on. The role re-checks scripts and picks up items after
	 * every single step.
	 */
	private boolean specialProcessingSpriteMove(Sprite spr){
		boolean isContinueMove=true;
		if(spr.bType==Sprite.TYPE_ROLE){
			this.checkScript();
			//如果跟掉落物发生碰撞
			for(int i = 0; i < this.spriteOnLayer1.size(); i++){
				Sprite me=(Sprite) this.spriteOnLayer1.elementAt(i);
				if(me.bType==Sprite.TYPE_DROP_EQUIP&&!me.isDead){
					if(Tool.isRectIntersected(this.role.iMapX,this.role.iMapY,this.role.iFootWidth,this.role.iFootHeight,me.iMapX,me.iMapY,me.iFootWidth,me.iFootHeight)){
						me.isDead=true;
						getItem(((NPCSprite) me).item);
						return isContinueMove;
					}
				}
			}
		}else if(spr instanceof Bullet){
			Bullet b=(Bullet)spr;
			isContinueMove=b.isContinueMoveAfterHitTarget();
		}else if(spr instanceof Enemy){
			// An enemy in action 9 that leaves the screen is switched to action 10 and pinned to
			// the screen edge on the side it faces.
			if(spr.bActID==Enemy.ACT_FLYING_AFTER_BREAK&&!spr.isInScreen(iViewMapX, iViewMapY, SCREEN_WIDTH, SCREEN_HEIGHT)){
				spr.act(Enemy.ACT_REBOUND);
				((Enemy)spr).showHurt();
				if(spr.bCurDir==Sprite.DIR_LEFT){
					spr.iMapX=GameCanvas.instance.iViewMapX+SCREEN_WIDTH-spr.iFootWidth;
				}else{
					spr.iMapX=GameCanvas.instance.iViewMapX;
				}
			}
		}
		return isContinueMove;
	}
	
	/**
	 * State 0 takes the next queued message, state 1 widens the bar, state 2 scrolls the text.
	 */
	private void cycleScrollInfo(){
		switch(this.scrollInfoState){
			case 0:
				if(this.scrollInfoV.size()>0){
					this.initScrollInfoBar((String)this.scrollInfoV.elementAt(0));
					this.scrollInfoV.removeElementAt(0);
				}
				break;
			case 1:
				// The bar opens in steps of 10 and then snaps to 63: 0, 10, ... 50, 60, then 63.
				if(this.infoBarCount<53){
					this.infoBarCount+=10;
				}else{
					this.infoBarCount=63;
					this.scrollInfoState=2;
				}
				break;
			case 2:
				this.scrollInfoCount+=6;
				// Scrolling ends once the text has moved its own width plus 118 pixels.
				if(this.scrollInfoCount>font.stringWidth(scrollInfo) + 126 - 8){
					this.scrollInfoCount=font.stringWidth(scrollInfo) + 126 - 8;
					this.scrollInfoState=0;
					this.scrollInfo=null;
				}
				break;
		}
	}
	
	void cycleScreenMove() {
		boolean bOver = false;
		// A map no wider than the screen finishes at once and moves in neither axis.
		if (this.map.sMapWidth <= SCREEN_WIDTH) {
			bOver = true;
		} else {
			if (this.iViewMapX < this.iScreenMoveToX) {
				this.iViewMapX += this.iScreenMoveVX;
				// Clamping to the target stops the view from overshooting when the speed does not
				// divide the distance.
				if (this.iViewMapX > this.iScreenMoveToX) {
					this.iViewMapX = this.iScreenMoveToX;
				}
			} else if (this.iViewMapX > this.iScreenMoveToX) {
				this.iViewMapX -= this.iScreenMoveVX;
				if (this.iViewMapX < this.iScreenMoveToX) {
					this.iViewMapX = this.iScreenMoveToX;
				}
			}
			if (this.iViewMapY < this.iScreenMoveToY) {
				this.iViewMapY += this.iScreenMoveVY;
				if (this.iViewMapY > this.iScreenMoveToY) {
					this.iViewMapY = this.iScreenMoveToY;
				}
			} else if (this.iViewMapY > this.iScreenMoveToY) {
				this.iViewMapY -= this.iScreenMoveVY;
				if (this.iViewMapY < this.iScreenMoveToY) {
					this.iViewMapY = this.iScreenMoveToY;
				}
			}
			if (this.iViewMapX == this.iScreenMoveToX
					&& this.iViewMapY == this.iScreenMoveToY) {
				bOver = true;
			}
		}
		this.map.setViewPosInMap(this.iViewMapX, this.iViewMapY);
		this.refreshSpriteInScreen();
		if (bOver) {
			// Keys are cleared so a key still held from before the move does not act in the
			// restored state.
			Common.clearKeyStates();
			this.bGameState = STATE_SCENE;
			this.setScriptState((byte)3);
		}
	}
	
	void cycleSceneStay() {
		// The stay is counted in frames or in milliseconds depending on isCountByFrame. It ends
		// only once the counter is strictly greater than the duration.
		if (this.isCountByFrame) {
			this.iScreenStayCounter++;
		} else {
			this.iScreenStayCounter += MILLIS_PRE_UPDATE;
		}
		this.refreshSpriteInScreen();
		if (this.iScreenStayCounter > this.iScreenStayDuration) {
			if(this.bPreState==STATE_LOAD&&this.isLoadFinish){
				this.setGameState(STATE_SCENE);
			}else{
				this.returnPreState();
			}
			this.setScriptState((byte)3);
			Common.clearKeyStates();
		}
		if((this.bPreState==STATE_GAME_MENU||this.bPreState==STATE_REINFORCE)&&this.UIST!=null){
			this.UIST.cycle();
		}
	}
	void cycleContorlledSpriteByScript(){
		// The index only advances when the sprite stays in the list. Removing an element shifts
		// the next sprite into slot i.
		for(int i=0;i<sprsByScriptControlV.size();){
			Sprite spr=(Sprite) sprsByScriptControlV.elementAt(i);
			spr.curAction=spr.actionSet.actionDatas[spr.iCurActionID];
			int frameNum=spr.curAction.frameNum;
			spr.curFrame=spr.actionSet.frameDatas[spr.curAction.frameID[spr.iCurFrameIndex]];
			if(spr.isSpriteAnimate&&spr.isDrawInScreenCenter){
				spr.iMapX = iViewMapX + ((SCREEN_WIDTH - spr.iFootWidth) >> 1);
				spr.iMapY = iViewMapY + ((SCREEN_HEIGHT - spr.iFootHeight) >> 1);
			}
			if(spr instanceof FightSprite){
				((FightSprite)spr).isCurAttack=spr.curAction.isAttack[spr.iCurFrameIndex];
				((FightSprite)spr).isCurBeAttack=spr.curAction.isBeAttack[spr.iCurFrameIndex];
			}
			if(spr.bActID==Sprite.ACT_RUN&&spr.bCurDir>1){
				spr.iCurVx=0;
			}else{
				spr.iCurVx=spr.curAction.iVx[spr.iCurFrameIndex];
				spr.iCurVy=spr.curAction.iVy[spr.iCurFrameIndex];
			}
			if(spr.iDurationFrame>0){
				spr.iDurationFrame--;
				spr.iCurFrameIndex++;
				// At the end of the action the frame wraps to 0, or holds on the last frame when
				// isKeepFrame is set.
				if(spr.iCurFrameIndex==frameNum){
					if(!spr.isKeepFrame){
						spr.iCurFrameIndex=0;
					}else{
						spr.iCurFrameIndex=frameNum-1;
					}
				}
				if(spr instanceof Role){
					playSound();
				}
				i++;
			}else{
				if(!spr.isKeepFrame){
					spr.initAct();
				}
				spr.isSpriteAnimate = false;
				sprsByScriptControlV.removeElementAt(i);
			}
		}
	}
	
	void cycleScriptMovingSprite(){
		this.refreshSpriteInScreen();
		boolean bOver=true;
		for(int i=0;i<sprsByScriptControl.length;i++){
			if(sprsByScriptControl[i]!=null){
				if(movingSpriteStep[i]!=0){
					// A step that reaches the total is taken; one that would pass it is not, and
					// the distance is set past the total so the sprite stops.
					if(movingSpriteDistance[i]<=movingSpriteTotalDistance[i]-movingSpriteStep[i]){
						movingSpriteDistance[i]+=movingSpriteStep[i];
					}else{
						movingSpriteDistance[i]=movingSpriteTotalDistance[i]+1;
					}
					if(movingSpriteDistance[i]>movingSpriteTotalDistance[i]){
						sprsByScriptControl[i].act(Sprite.ACT_STAND);
					}else{
						sprsByScriptControl[i].act(Sprite.ACT_RUN);
						switch(movingSpriteDir[i]){
							case Sprite.DIR_LEFT:
								sprsByScriptControl[i].move(-movingSpriteStep[i],0);
								break;
							case Sprite.DIR_RIGHT:
								sprsByScriptControl[i].move(movingSpriteStep[i],0);
								break;
							case Sprite.DIR_UP:
								sprsByScriptControl[i].move(0,-movingSpriteStep[i]);
								break;
							case Sprite.DIR_DOWN:
								sprsByScriptControl[i].move(0,movingSpriteStep[i]);
								break;
						}
						if(sprsByScriptControl[i]==role){
							if(this.isScreenMoveWithRole){
								this.moveScreen();
							}else{
								// With the screen not following, the centred view for the role's
								// position is kept, clamped to the map, for later use.
								iScreenBackX = this.role.iMapX - SCREEN_WIDTH / 2;
								if (iScreenBackX < 0) {
									iScreenBackX = 0;
								} else if (iScreenBackX > this.map.sMapWidth - SCREEN_WIDTH) {
									this.iScreenBackX = this.map.sMapWidth - SCREEN_WIDTH;
								}
								iScreenBackY = this.role.iMapY - SCREEN_HEIGHT / 2;
								if (iScreenBackY < 0) {
									iScreenBackY = 0;
								} else if (iScreenBackY > this.map.sMapHeight - SCREEN_HEIGHT) {
									this.iScreenBackY = this.map.sMapHeight - SCREEN_HEIGHT;
								}
							}
						}
						bOver=false;
					}
				}else{
					// With step 0 the distance is a frame countdown: the sprite plays its walk
					// action in place until it reaches 0.
					if(movingSpriteDistance[i]>0){
						movingSpriteDistance[i]--;
						sprsByScriptControl[i].act(Sprite.ACT_RUN);
						bOver=false;
					}else{
						sprsByScriptControl[i].act(Sprite.ACT_STAND);
					}
				}
			}
		}
		// The arrays are dropped only when every controlled sprite has finished.
		if(bOver){
			sprsByScriptControl=null;
			movingSpriteDir=null;
			movingSpriteStep=null;
			movingSpriteTotalDistance=null;
			movingSpriteDistance=null;
			this.bGameState=STATE_SCENE;
			this.setScriptState((byte)3);
			Common.clearKeyStates();
		}
	}

	private void handleKey_Scene(){
		if(isTalking){
			handleKey_Talk();
		}else{
			if (role.isLocked||role.isDead()) {
				return;
			}
			isRunning=false;
			// Only one direction is taken per update, in the order up, down, left, right. keyV
			// holds just the latest key.
			if (Common.isUpPressed(true)) {
				isRunning=true;
				keyCode=0;
				keyV.removeAllElements();
				keyV.addElement(u);
			} else if (Common.isDownPressed(true)) {
				isRunning=true;
				keyCode=1;
				keyV.removeAllElements();
				keyV.addElement(d);
			} else if (Common.isLeftPressed(true)) {
				isRunning=true;
				keyCode=2;
				keyV.removeAllElements();
				keyV.addElement(l);
			} else if (Common.isRightPressed(true)) {
				isRunning=true;
				keyCode=3;
				keyV.removeAllElements();
				keyV.addElement(r);
			}
			if (Common.isOKPressed(true)) {
				keyCode=4;
				boolean isCallScript=false;
				if(role.bActState==Sprite.STATE_NORMAL){
					talkSprite=this.getSpriteTalkTo();
					if(talkSprite!=null&&talkSprite.script!=null){
						Common.clearKeyStates();
						// Sprites of type 6, 7 or 8 turn to face the role, but only for left and
						// right.
						if(talkSprite.bType==Sprite.TYPE_NPC_TALK||talkSprite.bType==Sprite.TYPE_NPC_MAIN||talkSprite.bType==Sprite.TYPE_SALER){
							switch(role.bCurDir){
								case Sprite.DIR_LEFT:
									talkSprite.setDir(Sprite.DIR_RIGHT);
									break;
								case Sprite.DIR_RIGHT:
									talkSprite.setDir(Sprite.DIR_LEFT);
									break;
							}
						}
						if (talkSprite.iMoveDistance > 0) {
							talkSprite.act(Sprite.ACT_STAND);
						}
						isCallScript=true;
						this.script_call(talkSprite.script, false);
					}
				}
				// OK queues an attack only when it did not start a script.
				if((!isCallScript)&&this.isAttackable){
					keyV.removeAllElements();
					keyV.addElement(f);
				}
			}
			if(this.isAttackable){
				if(Common.isKeyPressed(18,true)){
					if(role.bActState==Sprite.STATE_NORMAL||role.bActState==Sprite.STATE_ATTACK){
						role.useSkill();
					}
				}else if(Common.isKeyPressed(20,true)){
					if(role.bActState==Sprite.STATE_NORMAL||role.bActState==Sprite.STATE_ATTACK){
						this.breakSkill();
					}
				}else if(Common.isKeyPressed(11,true)){
					// The special attack needs sEP at exactly 2000, and durability unless one of
					// the no-loss flags is set.
					if(!role.isCriticalKill&&role.bActID!=Role.ACT_CRITICAL_KILL_CHECK&&role.sEP==2000&&role.bActID!=Role.ACT_INTEGRATE&&role.bActState!=Sprite.STATE_HURTED){
						if(this.isDurabilityNonLossForever||this.isDurabilityNonLoss||(role.isIntegrate&&role.famulus.iCurDurability>0)||(!role.isIntegrate&&role.equip.iCurDurability>0)){
							role.act(Role.ACT_CRITICAL_KILL_CHECK);
							if(!isMaximumPower)
								role.sEP=0;
						}else if(!role.isIntegrate){
							this.addDropInfo("\u6b66\u5668\u5df2\u635f\u574f\uff01");
						}else{
							this.addDropInfo("\u5251\u7075\u8010\u4e45\u4e0d\u8db3\uff01");
						}
					}
				}else if(Common.isKeyPressed(22,true)||Common.isKeyPressed(21,true)){
				}
			}
			if(Common.isKeyPressed(12,true)){
				if(role.bActState==Sprite.STATE_NORMAL)
					integrate();
			}else if(Common.isKeyPressed(14,true)){
				loadMiniMap();
			}else if(Common.isKeyPressed(9,true)){
				createGameMenu();
			}else if(Common.isKeyPressed(10,true)&&(isOpenAllStage||isDX)){
				createSMSShopMenu();
			}
		}
	}
	
	void integrate(){
		if(!role.isIntegrate){
			if(this.role.famulus!=null){
				// Integrating costs 10% of final durability with integer division, and the current
				// value must be strictly greater: final 250 costs 25 and needs at least 26.
				if(isDurabilityNonLossForever||isDurabilityNonLoss||role.famulus.iCurDurability>role.famulus.iFinalDurability*10/100){
					if(!(isDurabilityNonLossForever||isDurabilityNonLoss))
						role.famulus.iCurDurability-=role.famulus.iFinalDurability*10/100;
					role.act(Role.ACT_INTEGRATE);
					role.famulus.act(Famulus.ACT_INTEGRATE);
				}else{
					this.addDropInfo("\u5251\u7075\u8010\u4e45\u4e0d\u8db3\uff01");
				}
			}
		}else{
			role.act(Role.ACT_INTEGRATE);
			role.sHoldPoint=49;
			role.famulus.act(Famulus.ACT_INTEGRATE_OVER);
			role.famulus.transfer();
		}
	}
	
	void breakSkill(){
		if(!role.isIntegrate){
			// Durability is checked on the weapon when not integrated and on the famulus when
			// integrated.
			if(isDurabilityNonLossForever||isDurabilityNonLoss||role.equip.iCurDurability>0){
				role.act(Role.ACT_BREAK);
			}else{
				addDropInfo("\u6b66\u5668\u5df2\u635f\u574f\uff01");
			}
		}else{
			if(isDurabilityNonLossForever||isDurabilityNonLoss||role.famulus.iCurDurability>0){
				role.act(Role.ACT_BREAK);
			}else{
				addDropInfo("\u5251\u7075\u8010\u4e45\u4e0d\u8db3\uff01");
			}
		}
	}
	
	void script_criticalKill(boolean isCriticalKillEnd){
		role.isUseCriticalKillByScript=true;
		role.isCriticalKillEnd=isCriticalKillEnd;
		role.act(Role.ACT_CRITICAL_KILL_CHECK);
		// The script is paused so it waits for the finishing critical kill.
		if (isCriticalKillEnd) {
			script.pause();
		}
	}
////for describe ui info for equip, prop etc.

    private void handleKey_Talk() {
        if (talkST != null) {
            talkST.handleKey();
            if (talkST.isToClosed) { //close talk
                talkST = null;
                if (npcHeadImg != null) {
                    // The head image is recycled here, so it must not be drawn once the talk has
                    // closed.
                    npcHeadImg.recycle();
                    npcHeadImg = null;
                }
                if (talkSprite != null) {
                    talkSprite = null;
                }

                isTalking = false;
                setScriptState((byte) 3); //return to script
                // Clearing key states stops the key that closed the talk from also being read by
                // the script that resumes.
                Common.clearKeyStates();
            }
        }
    }
    private void handleKey_Message() {
        // A positive lSleepTimeMills marks a timed message, so keys are ignored until it runs out.
        if (message == null || lSleepTimeMills > 0)
            return;
        if (((lSleepTimeMills == -1) && Common.isKeyPressed(10, true)) ||//lSleepTimeMills == -1 means it is closed with key 10
                ((lSleepTimeMills == 0)  && Common.isOKPressed(true))//lSleepTimeMills == 0 means it waits for the OK key.
                ) {
            Common.clearKeyStates();
            isReinforceOver = false;
            message = null;
            if (messageSet.isEmpty()) {
                returnPreState();
                setScriptState((byte) 3); //return to script
            } else { //read messageSet
                // The next message, its type and its duration are taken from the heads of the
                // three parallel queues. The Integer duration widens to long, so -1 and 0 keep
                // their key-close meanings.
                message = (StyledText)messageSet.firstElement();
                messageSet.removeElementAt(0);

                messageType = ((Byte)messageTypeSet.firstElement()).byteValue();
                messageTypeSet.removeElementAt(0);

                lSleepTimeMills = ((Integer)messageDurationSet.firstElement()).intValue();
                messageDurationSet.removeElementAt(0);
            }
        }
    }
    public void handleKey_Choice()  {
        if(choiceList != null){
            choiceList.handleKey();
        }

        boolean bClose = false;
        // OK and key 9 both confirm the focused row.
        if (Common.isOKPressed(true) || Common.isKeyPressed(9, true)) { //确定
            lastChoiceIndex = choiceList.getFocusIndex();
            bClose = true;
        } else if (isChoiceClosable && Common.isKeyPressed(10, true)) {//取消（关闭）
            // -1 records a cancel rather than a chosen row. This is only reachable when
            // isChoiceClosable is set.
            lastChoiceIndex = -1;
            bClose = true;
        }

        if (bClose) {
            choiceInfo = null;
            choiceList = null;

            bGameState = STATE_SCENE;

            setScriptState((byte) 3); //return to script
        }
    }
    private void handleKey_GameOver() {
        if (Common.isAnyKeyPressed()) {
            Common.clearKeyPressedStates();
            // Game resources are released before the main menu ones are loaded, so the two sets
            // are not held together.
            releaseGameRes();
            loadMainMenuRes();
        }
    }
    private void loadLogoRes() {
        logoImg = new Bitmap[2];
        for (int i = 0; i < logoImg.length; i++) {
            // Files are named by index, as "/pic/logo0.p" and "/pic/logo1.p".
            logoImg[i] = Tool.loadPImage(IMG_PATH + "logo" + i + ".p");
        }
        iLogoCounter = 0;
        bGameState = STATE_LOGO;
    }
    private void releaseLogoRes () {
        for (int i = 0; i < logoImg.length; i++) {
            if (logoImg[i] != null) {
                logoImg[i].recycle();
                logoImg[i] = null;
            }
        }
        logoImg = null;
    }
    private void drawLogo (Graphics g) {
        // The logo shows for 30 frames, the same count cycleLogo runs to.
        if (iLogoCounter < 30) {
            g.setColor(0x00263A);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(logoImg[0],
                    SCREEN_WIDTH >> 1,
                    SCREEN_HEIGHT >> 1,
                    Graphics.HV);
        }
    }
    private void cycleLogo() {
        if (iLogoCounter < 30) {
            iLogoCounter++;
        } else {
            // Logo images are freed before the sound prompt image is loaded, and loadMusicSetRes
            // switches bGameState to 4.
            releaseLogoRes();
            loadMusicSetRes();
        }
    }
    private void loadMusicSetRes() {
        // Loaded only when absent, so repeated calls reuse the same image.
        if (musicSetImg == null) {
            musicSetImg = Tool.loadPImage(IMG_PATH  + "soundask" + ".p");
        }
        bGameState = STATE_STARTMUSIC;
    }
    private void releaseMusicSetRes() {

    }
    private void drawStartMusic(Graphics g) {
        Common.fillUIRect(g, 0x000000);

        // Centred horizontally, with its bottom edge 25 px above the screen bottom. A 200-px-wide
        // image on the 533-px screen starts at x 166.
        g.drawImage(musicSetImg,
                (SCREEN_WIDTH - musicSetImg.getWidth()) >> 1,
                (SCREEN_HEIGHT - musicSetImg.getHeight() - 25),
                0);
    }
    private void handleKey_StartMusic() {

        // Key 10 leaves sound off: optionData becomes 0 and no music starts. The cover track is
        // still chosen, so raising the volume in the settings starts it.
        if (Common.isKeyPressed(10, true)) {
            optionData = 0;
            currentBGMusic = "/cover.mid";
            releaseMusicSetRes();
            loadCGRes();
        } else if ((Common.isOKPressed(true) || Common.isKeyPressed(9, true))) {
            // A nonzero optionData is kept; only 0 is replaced with 2.
            if (optionData == 0) {
                optionData = 2;
            }

            releaseMusicSetRes();
            loadCGRes();

            // currentBGMusic is set before playMusic so that the cover track is the one started.
            currentBGMusic = "/cover.mid";
            this.playMusic();
        }
    }
    private void cycleStartMusic() {
        if (iLogoCounter < 20) {
            iLogoCounter++;
        }
    }
    void basicTurtorialKeyResponse()
    {
        if(bTurtorialState == 1)
        {
            // Only the first matching expected key is removed. The break keeps the removal from
            // disturbing the loop index.
            for(int i = 0; i < keyCodeV.size(); i++)
                if(keyCode == ((Int)keyCodeV.elementAt(i)).getVal())
                {
                    keyCodeV.removeElementAt(i);
                    // Under tip 0, a direction key (codes 0-3) also clears its flag in
                    // isTurtorialKey.
                    if(bKeyPressTipIndex == 0)
                        if(keyCode < 4)
                            isTurtorialKey[keyCode] = false;

                    // -1 stops this press from matching again.
                    keyCode = -1;
                    break;
                }

            // Once every expected key has been pressed, the role's action is reset and control
            // returns to the script.
            if(keyCodeV.size() < 1)
            {
                role.initAct();
                bTurtorialState = 0;
                setScriptState((byte) 3);
            }
        }
    }
    private void setKeyCode()
    {
        // -1 means none of the listed keys is down. Checks run in priority order, so with several
        // keys held only the first is reported.
        keyCode = -1;

        if(Common.isUpPressed(false))//up
            keyCode = 0;
        else if(Common.isDownPressed(false))//down
            keyCode = 1;
        else if(Common.isLeftPressed(false))//left
            keyCode = 2;
        else if(Common.isRightPressed(false))//right
            keyCode = 3;
        else if(Common.isOKPressed(false))//ok
            keyCode = 4;
        else if(Common.isKeyPressed(9, false))
            keyCode = 5;
        else if(Common.isKeyPressed(10, false))
            keyCode = 6;
        else if(Common.isKeyPressed(12, false))
            keyCode = 7;
        else if(Common.isKeyPressed(14, false))
            keyCode = 8;
        else if(Common.isKeyPressed(18, false))
            keyCode = 9;
        else if(Common.isKeyPressed(20, false))
            keyCode = 10;
        else if(Common.isKeyPressed(11, false))
            keyCode = 11;
    }
    boolean isFalseResponse()
    {
        setKeyCode();
        // Only state 2 re-evaluates. In any other state the previous isFalseKeyResponse is
        // returned unchanged.
        if(bTurtorialState == 2)
        {
            setScriptState((byte) 3);
            // With no key down, keyCode is -1, which differs from every response point 0-11, so it
            // counts as a false response.
            if(bKeyResponsePoint != keyCode)//0:up 1:down 2:left 3:right 4:ok 5-11:other keys
                isFalseKeyResponse = true;
            else isFalseKeyResponse = false;
        }

        return isFalseKeyResponse;
    }
    private void getEquipInfo() {
        if (saleVector.size() > 0) {			//avoid reading from an empty list.
            iUIInfoX = OFF_X + 340;
            iUIInfoY = 84;
            iUIInfoWidth = 70;
            iUIInfoHeight = 156;
            // sEquipIndex must lie within saleVector.
            Equip equip = (Equip) saleVector.elementAt(sEquipIndex);
            UIST = new StyledText(
                    equip.data.description,
                    iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
        } else {
            UIST = null;
        }
    }
    private void getPropInfo() {
        if (bag.propV.size() > 0) {
            iUIInfoX = OFF_X + 340;
            iUIInfoY = 84;
            iUIInfoWidth = 70;
            iUIInfoHeight = 156;
            // sItemIndex must be a valid index into bag.propV.
            Prop prop = (Prop) bag.propV.elementAt(sItemIndex);
            UIST = new StyledText(
                    prop.data.description,
                    iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
        } else {
            UIST = null;
        }
    }
    private void getPreviewInfo() {
        // Subtraction binds before the shift, so y is ((SCREEN_HEIGHT - 240) >> 1) + 72. At
        // 533x320 this gives x 192 and y 112.
        iUIInfoX = (SCREEN_WIDTH >> 1) - 74;
        iUIInfoY = (SCREEN_HEIGHT - 240 >> 1) + 72;
        iUIInfoWidth = 106;
        iUIInfoHeight = 88;
        UIST = new StyledText(
                previewEquip.data.description,
                iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
    }
    private void getFamulusInfo(final int state) {
        // At width 533 this is (213 >> 1) + 18 = 124.
        iUIInfoX = (SCREEN_WIDTH - 320 >> 1) + 18;
        iUIInfoY = 200 + 4;
        iUIInfoWidth = 140;
        iUIInfoHeight = 38;
        String s = null;

        // Tiers are tested in order, lowest first, against fractions of the equipped item's level.
        // With bLevel 40: below 5 is Less, below 10 Low, below 20 Normal, and anything else High.
        if (role.famulus.sLevel < (role.equip.data.bLevel >> 3)) {/** Level Less */
            // state 0-3 picks the line. Any other value leaves s null and clears UIST, though the
            // Less and Low tiers still set the face state.
            switch (state) {
                case 0:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s = "嗯？对不起，太久没吃东西了，有点没力气……";
                    } else {
                        s = "最近你好像对我不是很照顾了，有些遗憾……";
                    }
                    break;
                case 1:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s = "还以为你把我扔在一边了……还好不是。";
                    } else {
                        s = "还好没有成为被遗弃的武器……";
                    }
                    break;
                case 2:
                    s = "如果不想养我，干脆把我卖掉吧……我果然是被遗弃的武器呢。";
                    break;
                case 3:
                    s = "我的力量大不如前了，如果有点武器吃就好了。";
                    break;
            }
            // bFamulusFaceState is 3 here, 2 in Low, 1 or 2 in Normal, and 0 or 1 in High.
            bFamulusFaceState = 3;
        } else if (role.famulus.sLevel < (role.equip.data.bLevel >> 2)) {/** Level Low */
            switch (state) {
                case 0:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s = "不想和你说话，这样下去我都要生锈了。";
                    } else {
                        s = "终于想起我来了吗？没有责任感的主人。";
                    }
                    break;
                case 1:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s = "终于想起要给我武器吃了么，没有责任感的主人？";
                    } else {
                        s = "还好不是完全没有责任感的主人。";
                    }
                    break;
                case 2:
                    s = "如果不想让我成长，不如把我重新封印如何？不让灵剑得到任何成长，这是对我的侮辱。";
                    break;
                case 3:
                    s = "喂！再不给我武器吃的话，我就不理你了！";
                    break;
            }
            bFamulusFaceState = 2;
        } else if (role.famulus.sLevel < (role.equip.data.bLevel >> 1) && role.famulus.sLevel < 40) {/** Level Normal */
            switch (state) {
                case 0:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s = "你来啦，这次有没有带好吃的武器给我啊？";
                    } else {
                        s ="喂……我肚子饿了，给我点东西吃吧。";
                    }
                    bFamulusFaceState = 1;
                    break;
                case 1:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s ="有武器吃吗？又可以成长了~";
                    } else {
                        s ="会是什么武器呢？好奇……";
                    }
                    bFamulusFaceState = 1;
                    break;
                case 2:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s ="虽然很可惜，不过也没办法，下次吧。";
                    } else {
                        s ="我早就猜到了，你这小气鬼。";
                    }
                    bFamulusFaceState = 2;
                    break;
                case 3:
                    if (Tool.getNextRnd(0, 3) == 0) {
                        s ="嗯，好吧，下次来记得带武器给我吃哦。";
                    } else {
                        s ="好吧，一会儿见";
                    }
                    bFamulusFaceState = 1;
                    break;
            }
        } else {
            switch (state) {/** Level High */
                case 0: {
                    int rnd = Tool.getNextRnd(0, 3);
                    if (rnd == 0) {
                        s ="肚子很饱，心情很舒畅。叫我有什么事呢？";
                    } else if (rnd == 1) {
                        s ="今天天气不错哦，你身体还好吗？";
                    } else {
                        s ="有没有受伤啊？我可以替你使用药品恢复哦。";
                    }
                    bFamulusFaceState = 0;
                    break;
                }
                case 1:
                    if (Tool.getNextRnd(0, 3) == 0) {
                        s ="哇~要给我吃什么呢？有点小小的期待哦~";
                    } else {
                        s ="经常给我武器吃真是谢谢你哦~";
                    }
                    bFamulusFaceState = 0;
                    break;
                case 2:
                    s ="不给了吗？那就下次再说吧。";
                    bFamulusFaceState = 1;
                    break;
                case 3:
                    if (Tool.getNextRnd(0, 3) == 0) {
                        s ="这样就走了？再陪人家聊一下嘛~";
                    } else {
                        s ="这样就走了？再陪人家聊一下嘛~";
                    }
                    bFamulusFaceState = 0;
                    break;
            }
        }

        if (s != null) {
            UIST = new StyledText(s, iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
        } else {
            UIST = null;
        }
    }
    private void getShopInfo(){
        iUIInfoX = OFF_X + 340;
        iUIInfoY = 84;
        iUIInfoWidth = 70;
        iUIInfoHeight = 156;
        // Only shop types 0 and 1 hold Props, and sShopIndex must be valid in shopItems. Other
        // types show no description.
        if(bShopType < 2){
            Prop prop = (Prop) shopItems.elementAt(sShopIndex);
            UIST = new StyledText(
                    prop.data.description,
                    iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
        } else {
            UIST = null;
        }
    }
    private void getMissionInfo() {
        iUIInfoX = OFF_X + 273;
        iUIInfoY = 78;
        iUIInfoWidth = 130;
        iUIInfoHeight = 100;

        String info = null;
        if (!isBranchMission) {
            info = mainMissionInfo;
        } else {
            info = branchMissionInfo;
        }

        // Missing mission text clears UIST instead of building an empty panel.
        if (info != null) {
            UIST = new StyledText(
                    info,
                    iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
        } else {
            UIST = null;
        }
    }
    private void getCandidateEquip()
    {
        // 26 is only the initial capacity; the Vector grows as needed.
        candidateEquipV = new Vector(26);
        Equip candidateEquip;
        for(int i = 0; i < bag.equipV.size(); i++)
        {
            candidateEquip = (Equip)bag.equipV.elementAt(i);
            // This is a reference comparison: only the equipped object itself is left out, even if
            // another entry has equal data.
            if(role.equip != candidateEquip)
                candidateEquipV.addElement(candidateEquip);
        }

        // With nothing to offer, the famulus complains and feeding is not entered.
        if(candidateEquipV.size() <= 0)
        {
            iUIInfoX = (SCREEN_WIDTH - 320 >> 1) + 18;
            iUIInfoY = 200 + 4;
            iUIInfoWidth = 140;
            iUIInfoHeight = 38;
            bFamulusFaceState = 2;
            String msg = "你身上根本没有多余的武器嘛！大骗子！";
            UIST = new StyledText(
                    msg,
                    iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
            isFeed = false;
        } else {
            isFeed = true;
            isFeedOver = false;

            // Selection restarts at the first candidate, and getFamulusInfo(1) sets the offer line
            // and face.
            sEquipIndex = 0;
            getFamulusInfo(1);
        }
    }

	void loadCGRes() {
		String[] imgStrs = new String[] { "t_04", "t_06", "t_05", "s_34" };
		CGAS = Common.getActionSet("t_00", imgStrs, true, false);
		CGBGImg = new Bitmap[2];
		CGBGImg[0] = Tool.loadPImage(IMG_PATH + "t_08.p");
		CGBGImg[1] = Tool.loadPImage(IMG_PATH + "t_07.p");
		coverImg = Tool.loadPImage(IMG_PATH + "t_00.p");
		bGameState = STATE_CG;

	}

	void releaseCGRes() {
		if (CGAS != null) {
			CGAS.releasImg();
			CGAS = null;
		}
		if (CGBGImg != null) {
			for (int i = 0; i < CGBGImg.length; i++) {
				if (CGBGImg[i] != null) {
					CGBGImg[i].recycle();
					CGBGImg[i] = null;
				}
			}
			CGBGImg = null;
		}
	}

	void drawCG(Graphics g) {
		Tool.drawImage(g, CGBGImg[1], CGBGPos[1][0], CGBGPos[1][1], 0);
		Tool.drawImage(g, CGBGImg[0], CGBGPos[0][0] - 18, CGBGPos[0][1] - 8, 0);
		for (int i = 0; i < leavesV.size(); i++) {
			StageSprite leaf = (StageSprite) leavesV.elementAt(i);
			leaf.draw(g, 0, 0, 0, 0);
		}
		if (bCGState == 2) {
			if (leavesV.isEmpty()) {
				CGAS.drawFrameCycle(g, 2, iWhiteScreenCounter, SCREEN_WIDTH >> 1,
						SCREEN_HEIGHT >> 1);
			}
		} else if (bCGState == 3) {
			Tool.drawImage(g, coverImg, 0, 0, 0);
			if (iStopCounter < 3) {
				// State 2 leaves iWhiteScreenCounter at 5, so the hold shows frames 5 to 7. The
				// countdown then shows frameNum-5 up to frameNum-1.
				CGAS.drawFrameCycle(g, 2, iWhiteScreenCounter + iStopCounter,
						SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
			} else if (iWhiteScreenCounter > 0) {
				CGAS.drawFrameCycle(g, 2, CGAS.actionDatas[2].frameNum
						- iWhiteScreenCounter, SCREEN_WIDTH >> 1,
						SCREEN_HEIGHT >> 1);
			}
		}
		// Skip hint, 3 px in from the bottom-right corner. Key 4 in handleKey_CG performs the
		// skip.
		Tool.drawString(g, "跳过", SCREEN_WIDTH - 3 - font.stringWidth("跳过"),
				SCREEN_HEIGHT - 3 - FontHeight, 0, -1);
	}

	/**
	 * Cutscene state machine, one step per tick: 0 slides both backgrounds horizontally and spawns
	 * leaves, 1 slides them vertically, 2 waits for every leaf to die and then counts the white
	 * screen up to 5, and 3 holds for 3 ticks, counts back down to 0 and then hands over to the
	 * main menu.
	 */
	void cycleCG() {
		if (bCGState == 0) {
			// Step by the speed while a full step still fits, otherwise snap onto the target, so
			// the equality test below can succeed. Example: pos 90, target 100, speed 4 gives 94,
			// 98, then snaps to 100. The second layer is tested with >=, the opposite direction.
			if (CGBGPos[0][0] <= bDistanceX[0] - bVx[0]) {
				CGBGPos[0][0] += bVx[0];
			} else {
				CGBGPos[0][0] = bDistanceX[0];
			}

			if (CGBGPos[1][0] >= bDistanceX[1] - bVx[1]) {
				CGBGPos[1][0] += bVx[1];
			} else {
				CGBGPos[1][0] = bDistanceX[1];
			}

			// At most 3 spawns, so 6 leaves, and only on ticks where isCountTimes2Add() is false.
			// Each pair starts above the screen, one off the left edge and one past x 320, facing
			// opposite ways.
			if (iCreateLeavesCounter < 3 && !Tool.isCountTimes2Add()) {
				++iCreateLeavesCounter;
				StageSprite spr1 = new StageSprite(CGAS,
						Tool.getNextRnd(0, 40) - 80, Tool.getNextRnd(0, 40)
								- 120), spr2 = new StageSprite(CGAS,
						Tool.getNextRnd(0, 40) + 320, Tool.getNextRnd(0, 40)
								- 120);
				spr1.setDir((byte) 0);
				spr2.setDir((byte) 2);
				leavesV.addElement(spr1);
				leavesV.addElement(spr2);
			}
			if (CGBGPos[0][0] == bDistanceX[0]
					&& CGBGPos[1][0] == bDistanceX[1]) {
				bCGState++;
			}
		} else if (bCGState == 1) {
			if (CGBGPos[0][1] <= bDistanceY[0] - bVy[0]) {
				CGBGPos[0][1] += bVy[0];
			} else {
				CGBGPos[0][1] = bDistanceY[0];
			}
			if (CGBGPos[1][1] >= bDistanceY[1] - bVy[1]) {
				CGBGPos[1][1] += bVy[1];
			} else {
				CGBGPos[1][1] = bDistanceY[1];
			}
			if (CGBGPos[0][1] == bDistanceY[0]
					&& CGBGPos[1][1] == bDistanceY[1]) {
				bCGState++;
			}
		} else if (bCGState == 2) {
			if (leavesV.isEmpty()) {
				if (iWhiteScreenCounter < 5) {
					iWhiteScreenCounter++;
				} else {
					bCGState++;
				}
			}
		} else if (bCGState == 3) {
			if (iStopCounter < 3) {
				iStopCounter++;
			} else if (iWhiteScreenCounter > 0) {
				iWhiteScreenCounter--;
			} else {
				releaseCGRes();
				loadMainMenuRes();
			}
		}
		// i only advances when nothing is removed, so the element that shifts into slot i is not
		// skipped.
		int i = 0;
		while (i < leavesV.size()) {
			StageSprite leaf = (StageSprite) leavesV.elementAt(i);
			if (leaf.isDead) {
				leavesV.removeElementAt(i);
			} else {
				leaf.cycle();
				i++;
			}
		}
	}

	private void handleKey_CG() {
		if (Common.isKeyPressed(4, true)) {
			// Same exit as the end of state 3. coverImg is not recycled by releaseCGRes, so the
			// menu reuses it.
			releaseCGRes();
			loadMainMenuRes();
		}
	}

	private void releaseMainMenuRes() {
		if (coverImg != null) {
			coverImg.recycle();
			coverImg = null;
		}
	}

	/**
	 * Every resource loads only while its field is null, so calling this again on a return to the
	 * menu reuses what is already loaded.
	 */
	private void loadMainMenuRes() {
		if (coverImg == null) {
			coverImg = Tool.loadPImage(IMG_PATH + "t_00.p");
		}
		if (optionFrameImg == null) {
			optionFrameImg = Tool.loadPImage(IMG_PATH + "t_01.p");
			optionImg = Tool.loadPImage(IMG_PATH + "t_02.p");
			optionArrowImg = Tool.loadPImage(IMG_PATH + "t_03.p");
		}
		if (mainUIAS == null) {
			String[] imgStrs = new String[] { "u_02", "u_00", "u_43", "u_45" };
			mainUIAS = Common.getActionSet("u_02", imgStrs, true, true);
		}
		if (uiBGImg == null) {
			uiBGImg = Tool.loadPImage(IMG_PATH + "u_40.p");
		}
		if (arrowImg == null) {
			arrowImg = Tool.loadPImage(IMG_PATH + "u_44.p");
		}

		if (numImg == null) {
			// Seven slots, but the loop fills only indexes 0-5 from u_17 to u_22. Index 6 stays
			// null.
			numImg = new Bitmap[7];
			for (int i = 0; i < numImg.length - 1; i++) {
				numImg[i] = Tool.loadPImage(IMG_PATH + "u_" + (17 + i) + ".p");
			}
		}

		if (loadingImgs == null) {
			loadingImgs = new Bitmap[4];
			for (int i = 0; i < loadingImgs.length; i++) {
				loadingImgs[i] = Tool.loadPImage(ACTION_PATH + "o_0" + (2 + i)
						+ ".p");
			}
		}
		if (loadingAS == null) {

			String[] imgFileStrs = new String[] { "l_00", "l_01", "l_02",
					"l_03", "o_02" };
			loadingAS = Common.getActionSet("z_loading", imgFileStrs, true,
					true);
		}
		calcMainMenuPos();
		isToURL = false;
		bOptionIndex = 0;
		// 主菜单状态
		bGameState = STATE_MAIN_MENU;
	}

	void calcMainMenuPos() {
		OPTION_WIDTH = 99;
		OPTION_HEIGHT = 26;
		// Centres the option strip: (533 - 99) >> 1 = 217 on the default width. Arrow positions
		// are set only once optionArrowImg is loaded.
		iMainMenuX = (SCREEN_WIDTH - OPTION_WIDTH) >> 1;
		iMainMenuY = 204;
		if (optionArrowImg != null) {
			iArrowX_L = iMainMenuX - optionArrowImg.getWidth() - 12;
			iArrowX_R = iMainMenuX + OPTION_WIDTH + 10;
			iArrowY = iMainMenuY + 8;
		}
	}

	private void drawMainMenu(Graphics g) {
		g.drawImage(coverImg, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HV);
		g.drawImage(optionFrameImg, OFF_X + 180, 194, Graphics.LT);
		int offX = 20;

		// 当前选项的文字图片，按选项索引裁剪
		Tool.drawClipImage(g, optionImg, iMainMenuX + 8, iMainMenuY, 0,
				OPTION_HEIGHT * bOptionIndex, OPTION_WIDTH, OPTION_HEIGHT);

		// countTimes2 % 3 moves each arrow 0-2 px outward so it jitters. The right arrow is drawn
		// mirrored (transform 2).
		Tool.drawRegion(g, optionArrowImg, 0, 0, optionArrowImg.getWidth(),
				optionArrowImg.getHeight(), 0,
				iArrowX_L + offX - Tool.countTimes2 % 3
						- 14, iArrowY);
		Tool.drawRegion(g, optionArrowImg, 0, 0, optionArrowImg.getWidth(),
				optionArrowImg.getHeight(), 2,
				iArrowX_R + offX + Tool.countTimes2 % 3
						+ 3, iArrowY);
	}

	private void cycleMainMenu() {

	}

	private void handleKey_MainMenu() {
		// Six options, 0-5, wrap around. Option 2 opens the web page and is stepped over in both
		// directions unless isQQ is set.
		if (Common.isLeftPressed(true)) {
			bOptionIndex--;
			if (bOptionIndex < 0) {
				bOptionIndex = 5;
			}
			if (!isQQ) {
				if (bOptionIndex == 2)
					bOptionIndex--;
			}
		} else if (Common.isRightPressed(true)) {
			bOptionIndex++;
			if (bOptionIndex > 5) {
				bOptionIndex = 0;
			}
			if (!isQQ) {
				if (bOptionIndex == 2)
					bOptionIndex++;
			}
		}

		if (Common.isOKPressed(true) || Common.isKeyPressed(9, true)) {
			switch (bOptionIndex) {
			case 0:
				readRecordNames("TheSoulOfTheSwordTitle");
				// 读取记录界面
				setGameState(STATE_READ_RECORD);
				isFromMainMenu = true;
				bRecordIndex = 0;
				break;
			case 1:
				bGameSetState = 0;
				// 游戏设置界面
				setGameState(STATE_SETTING);
				break;
			case 2:
				isToURL = true;
				WebNetInterface.StartWeb(JL01Activity.activity);
				break;
			case 3:
				// 280 must match the x offset (SCREEN_WIDTH - 280) >> 1 used in drawHelp.
				stHelpAbout = new StyledText(helpStr, 280, menuHeight - 40,
						Font.fontChinaH / 10, Font.fontChinaH, font);
				setGameState(STATE_HELP);
				break;
			case 4:
				stHelpAbout = new StyledText(aboutStr, 280, menuHeight - 40,
						Font.fontChinaH / 10, Font.fontChinaH, font);
				setGameState(STATE_ABOUT);
				break;
			case 5:
				exit();
				break;
			default:
				break;
			}
		}
	}

	private void drawRecord(Graphics g) {
		mainUIAS.drawFrameCycle(g, bRecordIndex, Tool.countTimes,
				SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		int height = 76, width = 320;

		int tempX = (SCREEN_WIDTH - width) >> 1;
		int tempY = 82;
		int y;
		int offY = ((height >> 1) - FontHeight - 2);
		// Two save slots, 78 px apart from y 82. A name longer than one character marks a used
		// slot; deletion sets it to "".
		for (int i = 0; i < 2; i++) {
			y = tempY + i * 78;
			if (recordNames[i].length() > 1) {
				Tool.drawString(g, recordTitles[1], tempX
						+ ((width - font.stringWidth(recordTitles[1])) >> 1), y
						+ offY, 0x00ff00, 0);
				Tool.drawString(g, recordNames[i], tempX
						+ ((width - font.stringWidth(recordNames[i])) >> 1), y
						+ (height >> 1) + 2, bRecordIndex == i ? 0x00ff00
						: -1, 0);
			} else {
				Tool.drawString(g, recordTitles[0], tempX
						+ ((width - font.stringWidth(recordTitles[0])) >> 1), y
						+ ((height - FontHeight) >> 1),
						bRecordIndex == i ? 0x00ff00 : -1, 0);
			}
		}
		int h = FontHeight + 6;
		// Vertical centre of the selected slot minus one option row. The popup is drawn here and
		// the value is also kept in recordOptionY.
		int optionY = bRecordIndex * 78 + tempY + (height >> 1) - h;
		recordOptionY = optionY;
		if (isPopUpOption) {
			// Subtraction binds tighter than >>, so this is (SCREEN_WIDTH - optionWidth) >> 1.
			drawOption(g, recordOptions, optionWidth, h, (SCREEN_WIDTH
					- optionWidth >> 1), optionY, bPopUpOptionIndex, 0xff6c00,
					-1, 0);
		}
	}

	private void handleKey_ReadRecord() {
		if (Common.isUpPressed(true) || Common.isDownPressed(true)) {
			if (!isPopUpOption) {
				// With exactly two slots and two popup options, up and down both just toggle.
				bRecordIndex = bRecordIndex == 0 ? (byte) 1 : 0;
			} else {
				bPopUpOptionIndex = bPopUpOptionIndex == 0 ? (byte) 1 : 0;
			}
		} else if (Common.isKeyPressed(9, true) || Common.isOKPressed(true)) {
			if (recordNames[bRecordIndex].length() > 1) {// 有记录
				if (!isPopUpOption) {
					isPopUpOption = true;
					recordOptions = new String[2];
					recordOptions[0] = "读取";
					recordOptions[1] = "删除";
					optionWidth = font.stringWidth(recordOptions[0]) + 24;
					bPopUpOptionIndex = 0;
				} else {
					isPopUpOption = false;
					recordOptions = null;
					if (bPopUpOptionIndex == 0) {
						// 读取
						startLoading();
						// startGame runs only when entering from the main menu, and it runs before
						// the record is read, so the record's values are applied after it. The
						// stage comes from script variable 1: stage 0 runs start.s, any other
						// stage runs "<id>.s".
						if (isFromMainMenu) {
							startGame();
						}
						readRecord(bRecordIndex);
						readUnsavedSMSItem();
						readSMSRecord();
						iCurrentStageID = Interpreter.getValue(
								SCRIPT_VARIABLES[1]).getVal();
						if (iCurrentStageID == 0) {
							script_call("start.s", false);
						} else {
							script_call(iCurrentStageID + ".s", false);
						}

					} else {
						// 删除
						recordNames[bRecordIndex] = "";
						// The emptied name list is saved before the record itself is deleted.
						saveRecordNames("TheSoulOfTheSwordTitle");
						delRecord(bRecordIndex);
					}
				}
			} else {// 无记录
				newGame();
			}
		} else if (Common.isKeyPressed(10, true)) {
			// The back key closes an open popup first and leaves this screen only when none is
			// open.
			if (isPopUpOption) {
				isPopUpOption = false;
			} else {
				returnPreState();
			}

		}
	}

	private void drawGameSet(Graphics g) {
		mainUIAS.drawFrame(g, 3, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		mainUIAS
				.drawFrame(g, optionData + 5, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		mainUIAS.drawFrame(g, 4, SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1)
				+ bGameSetState * 40);
		Tool.drawNumReturnWidth(g, numImg[2], bRecoverPercent,
				SCREEN_WIDTH / 2 + 35, 211, 3, 1, -2);
		Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg
				.getHeight(), 0, menuX + 145
				+ Tool.countTimes2 % 3, menuY + 102 + bGameSetState * 40);
		Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg
				.getHeight(), 2, menuX + 18
				- Tool.countTimes2 % 3, menuY + 102 + bGameSetState * 40);
	}

	void handleKey_GameSet() {
		if (Common.isUpPressed(true) || Common.isDownPressed(true)) {
			bGameSetState = bGameSetState == 0 ? (byte) 1 : 0;
		} else if (Common.isLeftPressed(true)) {
			switch (bGameSetState) {
			case 0:
				// optionData stays within 0 to MUSIC_VOLUME.length - 1. Dropping to 0 sets the
				// minimum volume instead of stepping it down.
				if (optionData > 0) {
					optionData--;
					if (optionData > 0) {
						JL01Activity.activity.addVolume(false);
					} else {
						JL01Activity.activity.setMinVolume();
					}
				}

				break;
			case 1:
				// Recovery moves in steps of 10. The guards keep it between 10 and 90.
				if (bRecoverPercent >= 20) {
					bRecoverPercent -= 10;
				}
				break;
			}
		} else if (Common.isRightPressed(true)) {
			switch (bGameSetState) {
			case 0:
				if (optionData < MUSIC_VOLUME.length - 1) {
					optionData++;
					if (optionData > 0) {
						playMusic();
						JL01Activity.activity.addVolume(true);
					} else {
						JL01Activity.activity.stopBgMusic();
					}
				} else {
					JL01Activity.activity.setMaxVolume();
				}
				break;
			case 1:
				if (bRecoverPercent <= 80) {
					bRecoverPercent += 10;
				}
				break;
			}
		} else if (Common.isKeyPressed(9, true)
				|| Common.isKeyPressed(10, true)) {

			returnPreState();
		}
	}

	private void drawHelp(Graphics g) {
		mainUIAS.drawFrame(g, 12, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		stHelpAbout.draw(g, (SCREEN_WIDTH - 280) >> 1, menuY + 20);
	}

	private void cycleHelp() {
		if (stHelpAbout != null) {
			stHelpAbout.cycle();
		}
	}

	private void handleKey_Help() {
		if (Common.isKeyPressed(9, true)
				|| Common.isKeyPressed(10, true)) {
			// 返回主菜单
			stHelpAbout = null;
			returnPreState();
		}
	}

	private void drawWarning(Graphics g) {
		Common.fillUIRect(g, 0);
		int width = font.stringWidth("请使用手机下载正版游戏");
		Tool
				.drawString(g, "请使用手机下载正版游戏", (SCREEN_WIDTH - width) >> 1,
						(SCREEN_HEIGHT - FontHeight) >> 1, 0xff0000, -1);
	}

	private void drawMoreInfo(Graphics g) {
		Common.fillUIRect(g, 0);
		int width = font.stringWidth("更多精彩游戏");
		g.setColor(-1);
		// All three lines use the first line's width for x, so they share one left edge as a
		// block.
		g.drawString("更多精彩游戏", (SCREEN_WIDTH - width) >> 1,
				(SCREEN_HEIGHT - (FontHeight * 3)) >> 1, 0);
		g.drawString("尽在游戏频道", (SCREEN_WIDTH - width) >> 1,
				(SCREEN_HEIGHT - FontHeight) >> 1, 0);
		g.drawString("wap.gamechannel.example", (SCREEN_WIDTH - width) >> 1,
				(SCREEN_HEIGHT + FontHeight) >> 1, 0);

		g.drawString("确认", 2 * 2, SCREEN_HEIGHT - 4, Graphics.LB);
		g.drawString("退出", SCREEN_WIDTH - 2 * 2, SCREEN_HEIGHT - 4, Graphics.RB);
	}

	private void drawExitValidate(Graphics g) {
		Common.fillUIRect(g, 0);
		int width = font.stringWidth("是否确认退出");
		g.setColor(-1);
		g.drawString("是否确认退出", (SCREEN_WIDTH - width) >> 1,
				(SCREEN_HEIGHT - (FontHeight)) >> 1, 0);
		g.drawString("是", 2 * 2, SCREEN_HEIGHT - 4, Graphics.LB);
		g.drawString("否", SCREEN_WIDTH - 2 * 2, SCREEN_HEIGHT - 4, Graphics.RB);
	}


	private void drawReturnValidate(Graphics g) {
		// The box starts at mid-height and is 70 px tall. The labels sit at mid + 66 - FontHeight,
		// near its bottom edge.
		drawRoundRectBGByTile(g, uiBGImg, 10, SCREEN_HEIGHT >> 1, uiBGImg
				.getHeight(), uiBGImg.getHeight(), SCREEN_WIDTH - 20, 70);
        g.setColor(0xFFFFFFFF);
		Tool.drawString(g, "是", 20, (SCREEN_HEIGHT >> 1) + 66 - FontHeight,
				0xFF0000, 0xFFFFFFFF, (byte) 1);
		Tool.drawString(g, "否", SCREEN_WIDTH - 20
				- FontHeight, (SCREEN_HEIGHT >> 1) + 66 - FontHeight, 0xFF0000,
				0xFFFFFFFF, (byte) 1);
	}

	private void drawLoading(Graphics g) {
		Common.fillUIRect(g,0x000000);
		g.setColor(0xFFFFFFFF);
		loadingAS.drawFrameCycle(g, 0, iLoadingCounter, SCREEN_WIDTH >> 1,
				(SCREEN_HEIGHT >> 1) + 40);

		if (message != null) {
			message.draw(g, 10, 25);
		}
	}

	private void cycleLoad() {
		moveScreen();
		if (message != null) {
			message.cycle();
		}

		// While iLoadOverCounter is above zero, only the screen move and message animation run.
		// The state change happens on the first cycle where it is zero. setScriptState(3) runs
		// whether or not isOtherState is set.
		if (iLoadOverCounter > 0) {
			return;
		}

		message = null;
		if (!isOtherState) {
			bGameState = STATE_SCENE;
			if (!isOpenAllStage) {
			}
		}
        setScriptState((byte) 3);
	}

	private void drawNotify(Graphics g) {
		Common.fillUIRect(g, 0);
		String s = "请按键返回";
		// Subtraction binds tighter than shift, so this is (SCREEN_WIDTH - width) >> 1, which
		// centers the text horizontally; the same applies to the y value.
		Tool.drawString(g, s, SCREEN_WIDTH - font.stringWidth(s) >> 1,
				SCREEN_HEIGHT - FontHeight >> 1, 0xFF0000, 0xFFFFFFFF);
	}

	/***
	 * 加载游戏中常用的图像、动作集
	 */
	private void loadGameRes() {
		// Runs only while numImg[6] is still null; it is set first, so later calls skip the whole
		// block. numImg must have at least 7 slots and dropInfo at least 3 before this runs.
		if (numImg[6] == null) {
			numImg[6] = Tool.loadPImage(IMG_PATH + "u_31.p");
			skillIconImg = Tool.loadPImage("/pic/skill.p");
            skillIconAndroid = Tool.loadPImage("/pic/skillandrod.p");
			propIconImg = Tool.loadPImage("/pic/item.p");
			shortCutImg = Tool.loadPImage(IMG_PATH + "sign.p");
			signImg = Tool.loadPImage(IMG_PATH + "u_32.p");
			scrollSignImg = Tool.loadPImage(IMG_PATH + "u_27.p");
			talkImg = Tool.loadPImage(IMG_PATH + "u_28.p");
			goldImg = Tool.loadPImage(IMG_PATH + "coin.p");
			roleHPImg = Tool.loadPImage(IMG_PATH + "u_23.p");
			famulusDurabilityImg = Tool.loadPImage(IMG_PATH + "u_07.p");
			bossHPImg = Tool.loadPImage(IMG_PATH + "u_25.p");
			roleMPImg = Tool.loadPImage(IMG_PATH + "u_16.p");
			spImg = Tool.loadPImage(IMG_PATH + "u_26.p");
			roleExpImg0 = Tool.loadPImage(IMG_PATH + "u_08.p");
			loseHPImg0 = Tool.loadPImage(IMG_PATH + "u_33.p");
			loseHPImg1 = Tool.loadPImage(IMG_PATH + "u_34.p");
			addHPImg = Tool.loadPImage(IMG_PATH + "u_35.p");
			addMPImg = Tool.loadPImage(IMG_PATH + "u_36.p");
			missImg = Tool.loadPImage(IMG_PATH + "miss.p");
			headImgs = new Bitmap[2];
			headImgs[0] = Tool.loadPImage(IMG_PATH + "u_37.p");
			headImgs[1] = Tool.loadPImage(IMG_PATH + "u_38.p");
			comboImg = new Bitmap[3];
			for (int i = 0; i < comboImg.length; i++) {
				// Loads u_12 to u_14.
				comboImg[i] = Tool
						.loadPImage(IMG_PATH + "u_" + (12 + i) + ".p");
			}
			comboTipImg = Tool.loadPImage(IMG_PATH + "u_29.p");
			comboNumImg = Tool.loadPImage(IMG_PATH + "u_30.p");

			int i;
			for (i = 0; i < 3; i++) {
				dropInfo[i] = new StyledText(SCREEN_WIDTH, 1, FontHeight + 2,font);
			}
			String[] imgStr = { "jiantou" };
			keyPressTipAS = Common.getActionSet("jiantou", imgStr, false, false);
			String[] imgs = {"s_26",};
			beatedEffectAS = Common.getActionSet("s_26", imgs, false, false);
			imgs = new String[] { "s_34", };
			criticalEffectAS = Common.getActionSet("s_32", imgs, false, false);
			imgs = new String[] { "u_01", "u_03", "u_05", "u_00", "jiantou","ui", "help" };
			sceneUIAS = Common.getActionSet("u_00", imgs, false, false);
			imgs = new String[] { "s_99" };
			faceAS = Common.getActionSet("e_99", imgs, false, false);
			moneyImg = Tool.loadPImage(IMG_PATH + "money.p");
			iconBGImg = new Bitmap[5];
			// Loads i_01 to i_05.
			for (i = 0; i < iconBGImg.length; i++) {
				iconBGImg[i] = Tool.loadPImage(IMG_PATH + "i_0" + (i + 1)
						+ ".p");
			}
			arrowUpImg = Tool.loadPImage(IMG_PATH + "u_42.p");
			attributeUpNumImg = Tool.loadPImage(IMG_PATH + "u_41.p");

			loadSMSRes();

		}

	}

	private void loadSMSRes() {
		infoSMImg = new Bitmap[6];
		// Only slots 0 to 4 come from sminfo_<i>. Slot 5 is loaded separately below.
		for (int i = 0; i < infoSMImg.length - 1; i++) {
			infoSMImg[i] = Tool.loadPImage(IMG_PATH + "sminfo_" + i + ".p");
		}

		infoSMImg[5] = Tool.loadPImage(IMG_PATH + "sminfo_0_1.p");
		tipSMImg = Tool.loadPImage(IMG_PATH + "smtip.p");
		optionSMImg = new Bitmap[12];
		// Slot layout: 0 to 3 are sm0 to sm3, 4 and 5 are sm4_1 and sm4_2, 6 to 9 are sm0_1 to
		// sm3_1, and 10 and 11 are sm4_1_1 and sm4_2_1. For example, i = 7 loads "sm1_1.p".
		for (int i = 0; i < optionSMImg.length; i++) {
			if (i < 4) {
				optionSMImg[i] = Tool.loadPImage(IMG_PATH + "sm" + i + ".p");
			} else if (i < 6) {
				optionSMImg[4] = Tool.loadPImage(IMG_PATH + "sm4_1.p");
				optionSMImg[5] = Tool.loadPImage(IMG_PATH + "sm4_2.p");
			} else if (i < 10) {
				optionSMImg[i] = Tool.loadPImage(IMG_PATH + "sm" + (i - 6)
						+ "_1.p");
			} else {
				optionSMImg[10] = Tool.loadPImage(IMG_PATH + "sm4_1_1.p");
				optionSMImg[11] = Tool.loadPImage(IMG_PATH + "sm4_2_1.p");
			}

		}

		SmsImage = Tool.loadPImage(IMG_PATH + "issend.p");
	}

	/**
	 * Requires map to be non-null. Each sprite is freed before the lists that hold it are cleared.
	 */
	private void releaseGameRes() {
		map.closeMap();
		map = null;
		Sprite me;
		for (int i = 0; i < spriteInStage.size(); i++) {
			me = (Sprite) spriteInStage.elementAt(i);
			if (me != null) {
				me.freeSprite();
			}
		}
        loadingStateV.removeAllElements();
		scriptFileToRunV.removeAllElements();
		mapScripts.removeAllElements();

		spriteOnLayer0.removeAllElements();
		spriteOnLayer1.removeAllElements();
		spriteOnLayer2.removeAllElements();
		spriteBelowLayer0.removeAllElements();
		enemyInScreen.removeAllElements();
		bulletInScreen.removeAllElements();
		effectV.removeAllElements();

		spriteInStage.removeAllElements();
		sprsByScriptControlV.removeAllElements();
		fightElement.removeAllElements();
		Common.clearResCache.clear();
	}

	/***
	 * 获取当前地图的背景色
	 * 
	 * @return 背景色
	 */
	int getBGColor() {
		return iBGColor;
	}

	void setBGColor(int color) {
		iBGColor = color;
	}

	private void drawScene(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		boolean isNormal = false;
		// 必杀效果
		if (role.isCriticalKill) {
			g.setColor(0);// 必杀过程中黑屏
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			int effectX;
			if (role.isFaceToTheRight) {
				// This puts the effect 56 px ahead of the role's screen x in the facing direction.
				// For example, with iMapX 300 and iViewMapX 100 it gives 256 facing right and 144
				// facing left.
				effectX = role.iMapX - iViewMapX - 64 + 120;
			} else {
				effectX = role.iMapX - iViewMapX + 64 - 120;
			}

			// With SCREEN_HEIGHT 320 this is 160 + (160 - 320 + screenY) = screenY, so the effect
			// sits on the role's screen y. Other heights shift it by 160 - SCREEN_HEIGHT / 2.
			int effectY = (SCREEN_HEIGHT >> 1)
					+ (160 - SCREEN_HEIGHT + role.iMapY - iViewMapY);
			if (role.bActID == Role.ACT_CRITICAL_KILL_HIT) {
				// Frames 0 to 5 play sequence 0 under the role. From frame 6 on, the role is drawn
				// first and frames are offset by 6, so each later sequence starts at its own frame
				// 0.
				if (role.iCurFrameIndex < 6) {
					role.criticalKillAS.drawFrameCycle(g, 0,
							role.iCurFrameIndex, effectX, effectY);
					role.draw(g, iViewMapX, iViewMapY, 0, 0);
					drawSpriteDuringSpecialSkill(g);
				} else {
					role.draw(g, iViewMapX, iViewMapY, 0, 0);
					if (role.isIntegrate) {
						role.criticalKillAS.drawFrameCycle(g, 2,
								role.iCurFrameIndex - 6, effectX, effectY);
					} else {
						role.criticalKillAS.drawFrameCycle(g, 1,
								role.iCurFrameIndex - 6, effectX, effectY);
					}
					drawSpriteDuringSpecialSkill(g);
					if (role.isFaceToTheRight) {
						role.criticalKillAS.drawFrameCycle(g, 3,
								role.iCurFrameIndex - 6, effectX, role.iMapY);
					} else {
						role.criticalKillAS.drawFrameCycle(g, 4,
								role.iCurFrameIndex - 6, effectX, role.iMapY);
					}

					// The combo tip appears only from frame 34 onward in action 24.
					if (role.iCurFrameIndex > 33) {
						drawComboTip(g);
					}
				}
			} else if (role.bActID == Role.ACT_CRITICAL_KILL) {
				role.criticalKillAS.drawFrameCycle(g, 5, role.iCurFrameIndex,
						effectX, role.iMapY);
				role.draw(g, iViewMapX, iViewMapY, role.isFaceToTheRight ? 0
						: -112, 0);
				role.criticalKillAS.drawFrameCycle(g, 6, role.iCurFrameIndex,
						effectX, role.iMapY);
				// Frames 51 to 54 map to frames 0 to 3 of sequence 10, drawn 120 px right of
				// effectX.
				if (role.iCurFrameIndex > 50 && role.iCurFrameIndex < 55) {
					role.criticalKillAS.drawFrameCycle(g, 10,
							role.iCurFrameIndex - 51, effectX + 120, role.iMapY);
				}

				drawSpriteDuringSpecialSkill(g);
				if (!role.isIntegrate) {
					role.criticalKillAS.drawFrameCycle(g, 7,
							role.iCurFrameIndex, effectX, role.iMapY);
				} else {
					role.criticalKillAS.drawFrameCycle(g, 8,
							role.iCurFrameIndex, effectX, role.iMapY);
				}
				drawComboTip(g);
			}
		} else if (role.enemy != null) {
			// BOSS
			if (role.enemy.isBossCriticalKill) {
				// In boss action 22, the first 6 frames reuse the role's critical-kill sequence 0
				// at screen center. Later frames draw enemy sequence 23, centered by its foot
				// size.
				if (role.enemy.bActID == Enemy.BOSS_ACT_CRITICAL_KILL_START) {
					g.setColor(0);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					if (role.enemy.iCurFrameIndex < 6) {
						role.criticalKillAS.drawFrameCycle(g, 0,
								role.enemy.iCurFrameIndex, SCREEN_WIDTH >> 1,
								SCREEN_HEIGHT >> 1);
					} else {
						role.enemy.actionSet.drawFrameCycle(g, 23,
								role.enemy.iCurFrameIndex,
								(SCREEN_WIDTH - role.enemy.iFootWidth) >> 1,
								(SCREEN_HEIGHT - role.enemy.iFootHeight) >> 1);
					}
					role.draw(g, iViewMapX, iViewMapY, 0, 0);
					role.enemy.draw(g, iViewMapX, iViewMapY, 0, 0);
				} else if (role.enemy.iSortID == 241
						|| role.enemy.iSortID == 242) {
					g.setColor(iBGColor);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					role.draw(g, iViewMapX, iViewMapY, 0, 0);
					if (!role.enemy.isInvisible) {
						role.enemy.draw(g, iViewMapX, iViewMapY, 0, 0);
					}
					// This branch needs at least one bullet on screen, because firstElement throws
					// NoSuchElementException on an empty Vector.
					Bullet b = (Bullet) bulletInScreen.firstElement();
					b.draw(g, iViewMapX, iViewMapY, 0, 0);
					role.enemy.actionSet.drawFrameCycle(g, 26, b.iCurFrameIndex,
							b.iMapX - iViewMapX, b.iMapY - iViewMapY);
				} else {
					isNormal = true;
				}
			} else if (role.enemy.bActID == FightSprite.ACT_DIE) {
				g.setColor(iBGColor);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				role.draw(g, iViewMapX, iViewMapY, 0, 0);
				if (!role.enemy.isInvisible) {
					role.enemy.draw(g, iViewMapX, iViewMapY, 0, 0);
				}
			} else {
				isNormal = true;
			}
		} else {
			isNormal = true;
		}

		// Sprite groups 0 to 3 are drawn between the map layers, and that order sets depth. Moving
		// a drawSprite call changes which layer covers it.
		if (isNormal) {
			map.drawMapBackground(g);
			drawMapBackground(g);// 绘制场景背景图片
			drawSprite(g, 0);
			map.drawLayer0(g, iVibrateX, iVibrateY);

			drawSprite(g, 1);
			map.drawLayer1(g, iVibrateX, iVibrateY);

			drawSprite(g, 2);
			map.drawLayer2(g, iVibrateX, iVibrateY);

			drawSprite(g, 3);
		}

		if (!isHideUI) {
			drawComboTip(g);
			drawSceneUI(g);

		}

		if (bTurtorialState > 0) {
			drawKeyPressTip(g);
		}

		// 暴击效果
		if (bCriticalDuration > 0) {
			// The counter is 1-based here, so counter 1 draws frame 0.
			criticalEffectAS.drawFrameCycle(g, 0, bCriticalCounter - 1,
					SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		}

		if (scrollInfoState > 0) {
			drawScrollInfo(g);
		}

		drawRemainingTime(g, 9, 55);
		drawDropInfo(g);
		drawStageInfo(g);
	}

	/***
	 * 加载背景图
	 * 
	 * @param fileName
	 */
	void loadMapBackgroundRes(String fileName) {
		// The old bitmap is recycled before the next one loads, so its pixel memory is freed and
		// no recycled bitmap stays referenced.
		if (backgroundImg != null) {
			backgroundImg.recycle();
			backgroundImg = null;
		}
		backgroundImg = Tool.loadPImage(IMG_PATH + fileName + ".p");
	}

	/***
	 * 绘制背景图
	 * 
	 * @param g
	 *            图形环境
	 */
	private void drawMapBackground(Graphics g) {
		if (backgroundImg != null) {
			Tool.drawImage(g, backgroundImg, 0, 0, 0);
			int w = backgroundImg.getWidth();

			// One copy is drawn at x 0 and a second at x w when the screen is wider, covering up
			// to 2w. For example, w 300 on a 533 screen covers 0 to 599.
			if (SCREEN_WIDTH > w) {
				Tool.drawImage(g, backgroundImg, w, 0, 0);
			}

		}
	}

    /**
     * 绘制游戏画面.
     */
    private void drawSceneUI(Graphics g) {
        int offX = 5;
        // 遮罩.
        if (isIntroduct) {
            g.setColor(0x000000);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        sceneUIAS.drawFrameCycle(g, 0, 0, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);

        // The width is scaled before dividing to keep integer precision, and iFinalHP must be
        // nonzero. For example, a 100 px image with 30 of 120 HP gives 25 px.
        int iWidth = roleHPImg.getWidth() * role.iHP / role.iFinalHP;
        Tool.drawClipImage(g, roleHPImg, 53, 11, 0, 0, iWidth, roleHPImg.getHeight());
        if (iHPDecrement > 0) {
            // The white strip spans from current HP to HP plus the pending decrement. For example,
            // 100 px, 30 HP, 30 decrement and a 120 max gives 50 - 25 = 25 px. Its x of 48 + 5
            // lines up with the bar at 53.
            int iDecrementWidth = roleHPImg.getWidth() * (role.iHP + iHPDecrement) / role.iFinalHP - iWidth;
            g.setColor(0xFFFFFFFF);
            g.fillRect(48 + offX + iWidth, 11, iDecrementWidth, roleHPImg.getHeight());
        }

        int roleMP = role.equip.iCurDurability;
        int roleMaxMP = role.equip.iFinalDurability;
        // roleMaxMP is only divided by when durability is nonzero. At zero, frame 2 animates by
        // bEffectCounter while isDurabilityToZero is set, and frame 4 shows otherwise.
        if (roleMP == 0) {
            if (isDurabilityToZero) {
                sceneUIAS.drawFrameCycle(g, 2, bEffectCounter - 1, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            } else {
                sceneUIAS.drawFrameCycle(g, 4, 0, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            }
        } else {
            sceneUIAS.drawFrameCycle(g, 1, 0, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            Tool.drawClipImage(g, roleMPImg, 55, 25, 0, 0, roleMPImg.getWidth() * roleMP / roleMaxMP, roleMPImg.getHeight());
        }

        sceneUIAS.drawFrameCycle(g, 5, 0, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
        Tool.drawClipImage(g, headImgs[0], 4, -2, 0, 0, headImgs[0].getWidth(), headImgs[0].getHeight());
        // 2000 为SP上限.
        if (role.sEP < 2000) {
            // The destination y and the source y both skip the empty share of the gauge, so the SP
            // gauge fills from the bottom. For example, with a 40 px image and sEP 500, 40 * 1500
            // / 2000 = 30 px are skipped and the bottom 10 px show.
            Tool.drawClipImage(g, spImg, 39, 34 + spImg.getHeight() * (2000 - role.sEP) / 2000, 0, spImg.getHeight()
                    * (2000 - role.sEP) / 2000, spImg.getWidth(), spImg.getHeight());
        } else {
            if (role.isFillEP) {
                sceneUIAS.drawFrameCycle(g, 7, role.bEPCounter - 1, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            } else {
                sceneUIAS.drawFrameCycle(g, 8, Tool.countTimes, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            }
        }

        Tool.drawClipImage(g, roleExpImg0, 60, 38, 0, 0, roleExpImg0.getWidth() * role.iCurrentExp / role.iLevelUpExp, roleExpImg0.getHeight());
        Tool.drawNumReturnWidth(g, numImg[2], role.sLevel, 179, 37, 3, 1, -2);

        if (isDrawBossHpBar) {
            sceneUIAS.drawFrame(g, 8, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            Tool.drawClipImage(g, bossHPImg, 58, 54, 0, 0, bossHPImg.getWidth() * iBossHP / iBossMaxHP, bossHPImg.getHeight());
        }

        // From here offX places the famulus widgets 155 px right of OFF_X.
        offX = OFF_X + 155;
        final int OFF_Y = -3;
        // 快捷栏.
        sceneUIAS.drawFrame(g, 1, (SCREEN_WIDTH >> 1) - OFF_X, (SCREEN_HEIGHT >> 1) + bSceneUIOffY);
        if (role.famulus != null) {
            // 绘制召唤兽头像.
            sceneUIAS.drawFrameCycle(g, 11, 0, (SCREEN_WIDTH >> 1) - OFF_X, (SCREEN_HEIGHT >> 1) + bSceneUIOffY);
            // This is an integer percentage, so 9 of 100 durability gives 9 and frame 13 is
            // hidden.
            if (role.famulus.iCurDurability * 100 / role.famulus.iFinalDurability >= 10) {
                sceneUIAS.drawFrameCycle(g, 13, Tool.countTimes, (SCREEN_WIDTH >> 1) - OFF_X, (SCREEN_HEIGHT >> 1) + bSceneUIOffY);
            }
            // 当前耐久/最大耐久
            Tool.drawClipImage(g, famulusDurabilityImg, offX + 48, (SCREEN_HEIGHT - 14) + bSceneUIOffY + OFF_Y, 0, 0, famulusDurabilityImg.getWidth() * role.famulus.iCurDurability
                    / role.famulus.iFinalDurability, famulusDurabilityImg.getHeight());
            Tool.drawClipImage(g, headImgs[1], offX - 7, (276) + bSceneUIOffY + OFF_Y, 0, 0, headImgs[1].getWidth(), headImgs[1].getHeight());
        }

        Skill skill = null;
        if (role.isIntegrate) {
            if (role.famulus.skill != null) {
                skill = role.famulus.skill;
            }
        } else {
            if (role.equip.skill != null) {
                skill = role.equip.skill;
            }
        }

        final int x = 330;
        if (skill != null) {
            // The icon column is the skill ID minus 5, except that IDs 11 and 12 take columns 7
            // and 6. The source x is the column times 38.
            int iconIndex = skill.data.bID - 5;
            if (iconIndex == 6) {
                iconIndex = 7;
            } else if (iconIndex == 7) {
                iconIndex = 6;
            }
            final int w = 38;
            final int h = w;
            int y = SCREEN_HEIGHT - h - 3;
            // Nothing is drawn while the count is zero. Below cycle - 2, black covers the lower
            // part in proportion; for example, count 5 of 10 covers the lower 19 of 38 px. In the
            // last two counts before the cycle, the icon is covered in white instead.
            if (role.sCDCount[0] > 0) {
                Tool.drawClipImage(g, skillIconAndroid, x, y, iconIndex * w, 0, w, h);
                if (role.sCDCount[0] < role.sCycleTime[0]) {
                    if (role.sCDCount[0] < role.sCycleTime[0] - 2) {
                        g.setColor(0x000000);
                        g.fillRect(x, y + (role.sCDCount[0] * w / role.sCycleTime[0]), w, w - role.sCDCount[0] * w / role.sCycleTime[0]);
                    } else {
                        g.setColor(0xFFFFFFFF);
                        g.fillRect(x, y, w, h);
                    }
                }
            }
        }

        if (isIntroduct) {
            sceneUIAS.drawFrame(g, 23, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
        }
    }

    /**
     * 游戏帧循环.
     */
    private void cycleScene() {
        // 若处于暂停状态.
        if (isPause) {
            // A pause skips exactly one frame, because the flag is cleared here.
            isPause = false;
            return;
        }

        // In state 17 the script state is not polled and the shortcut bar does not slide, but
        // sprites, role and timers still cycle.
        if (bGameState != STATE_MESSAGE) {
            getScriptState();
            if (isHideShortCutBar) {
                // Hiding moves 10 px per frame and clamps to 40 (0, 10, 20, 30, 40). Showing moves
                // 8 px per frame. After a partial slide the offset can reach a negative value for
                // one frame before it is set to 0, for example 20, 12, 4, -4, 0.
                if (bSceneUIOffY < 37) {
                    bSceneUIOffY += 10;
                } else {
                    bSceneUIOffY = 40;
                }
            } else {
                if (bSceneUIOffY > 0) {
                    bSceneUIOffY -= 8;
                } else {
                    bSceneUIOffY = 0;
                }
            }
        }
        // 控制精灵
        cycleSpriteInStage();
        // 与用户操作相关的循环逻辑.
        cycleRole();
        // 检测己方战士状态.
        checkRoleState();
        // 时间计数器.
        cycleTimeCounter();
    }

    /**
     * 检测己方战士状态
     */
    public void checkRoleState() {
        // The medicament is used automatically only when the role is alive, its famulus exists, is
        // not merged, is unlocked and has action state 0.
        if (!role.isDead() && role.famulus != null && !role.isIntegrate && !role.famulus.isLocked && role.famulus.bActState == Sprite.STATE_NORMAL) {
            autoUseMedicament();
        }
    }

    private void script_showStageName() {
        iStageNameWidth = font.stringWidth(stageName);
        stageNameX = (SCREEN_WIDTH - iStageNameWidth) >> 1;
        stageNameY = (SCREEN_HEIGHT >> 1) - 50;
        // Both lines start off screen to the left. For example, with a 100 px name on a 533 px
        // screen, stageNameX is 216, iLineX1 is -326 and iLineX2 is -206.
        iLineX1 = -10 + -((SCREEN_WIDTH + iStageNameWidth) >> 1);
        iLineX2 = iLineX1 + iStageNameWidth + 20;
        iStageNameCounter = 0;
        iStageNameOffY = 0;
        isShowStageInfo = true;
        // Each call replaces the debug strings with ten empty slots.
        debugStr = new String[10];
    }

    /**
     * 区域标题.
     */
    private void drawStageInfo(Graphics g) {
        if (isShowStageInfo) {
            g.setColor(0xFFFFFFFF);
            g.drawLine(iLineX1, stageNameY, iLineX1 + iStageNameWidth + 20, stageNameY);
            // The second line runs from iLineX2 for stageNameX - 10 px.
            g.drawLine(iLineX2, stageNameY, iLineX2 + stageNameX - 10, stageNameY);
            Tool.drawString(g, stageName, (SCREEN_WIDTH - font.stringWidth(stageName)) >> 1, stageNameY - iStageNameOffY, 0,
                    -1);
        }
    }

    /**
     * 区域标题滚动.
     */
    void cycleStageInfo() {
        if (isShowStageInfo) {
            // Both lines advance 30 px per frame. The first stops at stageNameX - 10. Once the
            // second reaches the screen edge, the title rises 1 px per frame up to FontHeight,
            // holds for 24 frames and then hides.
            if (iLineX1 < stageNameX - 10) {
                iLineX1 += 30;
            } else {
                iLineX1 = stageNameX - 10;
            }
            if (iLineX2 < SCREEN_WIDTH) {
                iLineX2 += 30;
            } else {
                iLineX2 = SCREEN_WIDTH;
                if (iStageNameOffY < FontHeight) {
                    iStageNameOffY++;
                } else if (iStageNameCounter < 24) {
                    iStageNameCounter++;
                } else {
                    iStageNameCounter = 0;
                    iStageNameOffY = 0;
                    isShowStageInfo = false;
                }
            }
        }
    }

    /**
     * 连击提示.
     */
    private void drawComboTip(Graphics g) {
        if (role.iComboNum > 1) {
            if (role.isComboNumChange) {
                // bComboChangeEffectCounter selects both the combo frame and the digit image
                // offset by 3, so it must stay within both arrays.
                Tool.drawImage(g, comboImg[role.bComboChangeEffectCounter], SCREEN_WIDTH - comboImg[0].getWidth(), 35, 0);
                Tool.drawNumReturnWidth(g, numImg[role.bComboChangeEffectCounter + 3], role.iComboNum, SCREEN_WIDTH - comboImg[0].getWidth(),
                        comboImg[0].getHeight() + 31 - numImg[3].getHeight(), 3, 1, -1);
            } else {
                Tool.drawImage(g, comboImg[0], SCREEN_WIDTH - comboImg[0].getWidth(), 35, 0);
                Tool.drawNumReturnWidth(g, numImg[3], role.iComboNum, SCREEN_WIDTH - comboImg[0].getWidth(), comboImg[0].getHeight() + 31
                        - numImg[3].getHeight(), 3, 1, -1);
            }

            // With a merged famulus, the famulus AP replaces the equipment AP. The bonus tip shows
            // only when the final AP exceeds that base sum.
            int ap = role.iAP + role.equip.iFinalAP;
            if (role.isIntegrate) {
                ap = role.iAP + role.famulus.iAP;
            }
            if (role.iFinalAP > ap) {
                Tool.drawImage(g, comboTipImg, SCREEN_WIDTH - comboTipImg.getWidth(), comboImg[0].getHeight() + 35 + 2, 0);
                Tool.drawNumReturnWidth(g, comboNumImg, role.sComboUpgradeAPPercent + 100, SCREEN_WIDTH - comboTipImg.getWidth(), comboImg[0]
                        .getHeight() + 35 + 2, 3, 1, -1);
            }
        }
    }

    void setAreaIndex(int areaIndex) {
        // The index must fit isAreaOpened, and selecting an area also marks it opened.
        bAreaIndex = (byte) areaIndex;
        isAreaOpened[bAreaIndex] = true;
    }

    public void loadGameMapRes() {
        // A null mapImg means the resources are not loaded, so repeated calls load only once. The
        // action set uses the images m_81 to m_86.
        if (mapImg == null) {
            mapImg = Tool.loadPImage(IMG_PATH + "m_87.p");
            String[] imgs = new String[6];
            for (int i = 0; i < imgs.length; i++) {
                imgs[i] = "m_8" + (i + 1);
            }
            mapAS = Common.getActionSet("z_worldmap", imgs, false, false);
        } else {
            return;
        }
    }

    public void releaseGameMapRes() {
        // Fields are set to null after release so that loadGameMapRes loads again next time.
        if (mapImg != null) {
            mapImg.recycle();
            mapImg = null;
        }
        if (mapAS != null) {
            mapAS.releasImg();
            mapAS = null;
        }
    }

    public void initGameMap(int areaIndex) {
        // The event index read here drives the area 11 and 12 substitutions in handleKey_map.
        Interpreter.setValue(SCRIPT_VARIABLES[1], new Int(1));
        iEventIndex = Interpreter.getValue(SCRIPT_VARIABLES[0]).getVal();
        bAreaIndex = (byte) areaIndex;
        isAreaOpened[bAreaIndex] = true;
        loadGameMapRes();
        // State 28 is set only after the map resources are loaded.
        bGameState = STATE_MAP;
        isLoadFinish = true;
        message = null;
    }

    private void drawGameMap(Graphics g) {
        g.drawImage(mapImg, 0, 0, 0);
        // Each marker draws its highlighted frame when its area is selected. Areas 1 and 11, 7 and
        // 12, and 9 and 10 share one marker position.
        mapAS.drawFrameCycle(g, (bAreaIndex == 3) ? 5 : 4, Tool.countTimes, AREA_COORDINATE[3][0], AREA_COORDINATE[3][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 6) ? 7 : 6, Tool.countTimes, AREA_COORDINATE[6][0], AREA_COORDINATE[6][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 5) ? 3 : 2, Tool.countTimes, AREA_COORDINATE[5][0], AREA_COORDINATE[5][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 4) ? 1 : 0, Tool.countTimes, AREA_COORDINATE[4][0], AREA_COORDINATE[4][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 7 || bAreaIndex == 12) ? 5 : 4, Tool.countTimes, AREA_COORDINATE[7][0], AREA_COORDINATE[7][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 8) ? 1 : 0, Tool.countTimes, AREA_COORDINATE[8][0], AREA_COORDINATE[8][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 9 || bAreaIndex == 10) ? 3 : 2, Tool.countTimes, AREA_COORDINATE[9][0], AREA_COORDINATE[9][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 0) ? 7 : 6, Tool.countTimes, AREA_COORDINATE[0][0], AREA_COORDINATE[0][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 1 || bAreaIndex == 11) ? 5 : 4, Tool.countTimes, AREA_COORDINATE[1][0], AREA_COORDINATE[1][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 2) ? 1 : 0, Tool.countTimes, AREA_COORDINATE[2][0], AREA_COORDINATE[2][1]);

        drawRoundRectBGByTile(g, uiBGImg, (SCREEN_WIDTH - 240) >> 1, SCREEN_HEIGHT - 35, uiBGImg.getHeight(), uiBGImg.getHeight(), 240, 32);
        String areaName = AREA_NAME[bAreaIndex];
        // Operator precedence makes this (SCREEN_WIDTH - 80 - width) >> 1, centring the name
        // between x 40 and SCREEN_WIDTH - 40. For example, a 60 px name gives 40 + (393 >> 1) =
        // 236. The vertical term is likewise (22 - FontHeight) >> 1.
        Tool.drawString(g, areaName, 40 + (SCREEN_WIDTH - 80 - font.stringWidth(AREA_NAME[bAreaIndex]) >> 1), (SCREEN_HEIGHT - 28) + (22 - FontHeight >> 1), 0,
                -1);
    }

    private void handleKey_map() {
        if (Common.isUpPressed(true)) {
            // Moves not listed leave the selection unchanged. From event 1050, area 11 takes the
            // place of area 1 as a target, and after event 1071 area 12 takes the place of area 7.
            switch (bAreaIndex) {
            case 0:
                bAreaIndex = 9;
                break;
            case 1:
            case 11:
                bAreaIndex = 3;
                break;
            case 2:
                bAreaIndex = 1;
                if (iEventIndex >= 1050) {
                    bAreaIndex = 11;
                }
                break;
            case 3:
                bAreaIndex = 8;
                break;
            case 4:
                bAreaIndex = 5;
                break;
            case 5:
                bAreaIndex = 6;
                break;
            }
        } else if (Common.isDownPressed(true)) {
            switch (bAreaIndex) {
            case 1:
            case 11:
                bAreaIndex = 2;
                break;
            case 3:
                bAreaIndex = 1;
                if (iEventIndex >= 1050) {
                    bAreaIndex = 11;
                }
                break;
            case 5:
                bAreaIndex = 4;
                break;
            case 6:
                bAreaIndex = 5;
                break;
            case 8:
                bAreaIndex = 3;
                break;
            case 9:
                bAreaIndex = 0;
                break;
            }
        } else if (Common.isLeftPressed(true)) {
            switch (bAreaIndex) {
            case 1:
            case 11:
                bAreaIndex = 9;
                break;
            case 2:
                bAreaIndex = 0;
                break;
            case 4:
                bAreaIndex = 1;
                if (iEventIndex >= 1050) {
                    bAreaIndex = 11;
                }
                break;
            case 5:
                bAreaIndex = 3;
                break;
            case 6:
                bAreaIndex = 8;
                break;
            case 8:
                bAreaIndex = 7;
                if (iEventIndex > 1071) {
                    bAreaIndex = 12;
                }
                break;
            case 10:
                bAreaIndex = 2;
                break;
            }
        } else if (Common.isRightPressed(true)) {
            switch (bAreaIndex) {
            case 0:
                bAreaIndex = 2;
                break;
            case 1:
            case 11:
                bAreaIndex = 4;
                break;
            case 3:
                bAreaIndex = 5;
                break;
            case 7:
            case 12:
                bAreaIndex = 8;
                break;
            case 8:
                bAreaIndex = 6;
                break;
            case 9:
                bAreaIndex = 1;
                if (iEventIndex >= 1050) {
                    bAreaIndex = 11;
                }
                break;
            }
        } else if (Common.isOKPressed(true) || Common.isKeyPressed(9, true)) {
            // Key 9 acts like OK. Only areas marked opened start a script, and areas 7 and 12 both
            // start 900.s.
            if (isAreaOpened[bAreaIndex]) {
                switch (bAreaIndex) {
                case 0:
                    script_call("101.s", true);
                    break;
                case 1:
                    script_call("334.s", true);
                    break;
                case 2:
                    script_call("400.s", true);
                    break;
                case 3:
                    script_call("500.s", true);
                    break;
                case 4:
                    script_call("600.s", true);
                    break;
                case 5:
                    script_call("700.s", true);
                    break;
                case 6:
                    script_call("800.s", true);
                    break;
                case 7:
                    script_call("900.s", true);
                    break;
                case 8:
                    script_call("1000.s", true);
                    break;
                case 9:
                    script_call("1100.s", true);
                    break;
                case 10:
                    script_call("200.s", true);
                    break;
                case 11:
                    script_call("300.s", true);
                    break;
                case 12:
                    script_call("900.s", true);
                    break;
                }
            } else {
                script_showMessage("该区域尚未开放!", 0);
                return;
            }
        }
    }

	/**
	 * Area indexes outside 0..12 keep the previous size values.
	 */
	void loadMiniMap() {
		switch (bAreaIndex) {
		case 0:
		case 1:
			bMiniMapXCount = 2;
			bMiniMapYCount = 1;
			iMiniMapWidth = 98;
			iMiniMapHeight = 30;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			bMiniMapXCount = 5;
			bMiniMapYCount = 3;
			iMiniMapWidth = 257;
			iMiniMapHeight = 106;
			break;
		case 6:
			bMiniMapXCount = 4;
			bMiniMapYCount = 6;
			iMiniMapWidth = 220;
			iMiniMapHeight = 204;
			break;
		case 7:
			bMiniMapXCount = 1;
			bMiniMapYCount = 1;
			iMiniMapWidth = 45;
			iMiniMapHeight = 30;
			break;
		case 8:
			bMiniMapXCount = 5;
			bMiniMapYCount = 4;
			iMiniMapWidth = 257;
			iMiniMapHeight = 144;
			break;
		case 9:
			bMiniMapXCount = 7;
			bMiniMapYCount = 7;
			iMiniMapWidth = 363;
			iMiniMapHeight = 258;
			break;
		case 10:
			bMiniMapXCount = 5;
			bMiniMapYCount = 1;
			iMiniMapWidth = 257;
			iMiniMapHeight = 30;
			break;
		case 11:
			bMiniMapXCount = 7;
			bMiniMapYCount = 6;
			iMiniMapWidth = 363;
			iMiniMapHeight = 220;
			break;
		case 12:
			bMiniMapXCount = 5;
			bMiniMapYCount = 5;
			iMiniMapWidth = 257;
			iMiniMapHeight = 182;
			break;
		default:
			break;
		}
		// Centre the map on screen. For area 9 this gives (533 - 363) >> 1 = 85, minus distance_x,
		// because drawing adds distance_x back.
		iMiniMapX = ((SCREEN_WIDTH - iMiniMapWidth) >> 1) - distance_x;
		int temp = 0;
		// Finds the grid column of the current stage. The loop is bounded by bStageExit but reads
		// stageData, so both arrays must hold the same stage count for this area. If no stage
		// matches, column 0 is used.
		for (int i = 0; i < bStageExit[bAreaIndex].length; i++) {
			if (stageData[bAreaIndex][i][0] == iCurrentStageID) {
				temp = stageData[bAreaIndex][i][1];
				break;
			}
		}
		// Each grid column is 53 px apart. At column 6 the current cell sits 318 px right of
		// iMiniMapX, so the map is pulled back until that cell is on screen.
		if (iMiniMapX + temp * 53 < 0) {
			iMiniMapX = -temp * 53;
		}
		// A cell is 45 px wide, so this keeps the right edge of the current stage's cell inside
		// the screen.
		if (iMiniMapX + distance_x + temp * 53 > SCREEN_WIDTH - 45) {
			iMiniMapX = SCREEN_WIDTH - 45 - distance_x - temp * 53;
		}
		iMiniMapY = ((SCREEN_HEIGHT - iMiniMapHeight) >> 1) - distance_y;
		miniMapSignImg = new Bitmap[3];
		for (int i = 0; i < miniMapSignImg.length; i++) {
			miniMapSignImg[i] =Tool.loadPImage(IMG_PATH + "mini_" + i + ".p");

		}
		// releaseMiniMap sets the state back to 12.
		bGameState = STATE_MINI_MAP;
	}

	void releaseMiniMap() {
		// Entries are nulled after recycle, so a second call does not recycle again.
		if (miniMapSignImg != null) {
			for (int i = 0; i < miniMapSignImg.length; i++) {
				if (miniMapSignImg[i] != null) {
					miniMapSignImg[i].recycle();
					miniMapSignImg[i] = null;
				}
			}
		}
		bGameState = STATE_SCENE;
	}

	private void drawMiniMap(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		for (int i = 0; i < bStageExit[bAreaIndex].length; i++) {
			// Cells sit on a grid 53 px wide and 38 px high.
			int x = (iMiniMapX + distance_x + stageData[bAreaIndex][i][1] * 53);
			int y = (iMiniMapY + distance_y + stageData[bAreaIndex][i][2] * 38);
			// A stage with a double top or bottom exit (value above 1) is shifted half a column
			// (26 px) right.
			if (bStageExit[bAreaIndex][i][0] > 1 || bStageExit[bAreaIndex][i][1] > 1) {
				x = (iMiniMapX + distance_x + stageData[bAreaIndex][i][1] * 53 + 26);
			}
			g.setColor(-1);
			g.drawRect(x, y, 45, 30);

			// The current stage always shows sign 0. Sign 1 or sign 2 goes beside it when it is
			// also the mission stage or is saved; otherwise sign 0 is centred.
			if (stageData[bAreaIndex][i][0] == iCurrentStageID) {
				if (iMissionStageIndex == iCurrentStageID) {
					Tool.drawImage(g, miniMapSignImg[0], x + 5, y + 7, 0);
					Tool.drawImage(g, miniMapSignImg[1], x + 45 - 20, y + 7, 0);
				} else {
					if (bSaveStage[bAreaIndex][i] == 1) {
						Tool.drawImage(g, miniMapSignImg[0], x + 5, y + 7, 0);
						Tool.drawImage(g, miniMapSignImg[2], x + 45 - 20, y + 7, 0);
					} else {
						Tool.drawImage(g, miniMapSignImg[0], x + 14, y + 7, 0);
					}
				}
			} else {
				if (iMissionStageIndex == stageData[bAreaIndex][i][0]) {
					Tool.drawImage(g, miniMapSignImg[1], x + 14, y + 7, 0);
				} else if (bSaveStage[bAreaIndex][i] == 1) {
					Tool.drawImage(g, miniMapSignImg[2], x + 14, y + 7, 0);
				}
			}

			// Index 0 is the top edge, 1 the bottom, 2 the left and 3 the right. A value of 1
			// draws one exit mark, above 1 draws two, and -1 draws a black gap.
			if (bStageExit[bAreaIndex][i][0] > 0) {
				if (bStageExit[bAreaIndex][i][0] <= 1) {
					int temp = 0;
					// A single top exit lines up with whichever half of a double-exit cell in the
					// row above it meets. If several cells match, the last one wins; with no match
					// the mark is centred at x + 20.
					for (int j = 0; j < bStageExit[bAreaIndex].length; j++) {
						if (bStageExit[bAreaIndex][j][1] > 1) {
							if (stageData[bAreaIndex][i][2] - 1 == stageData[bAreaIndex][j][2]) {
								if (stageData[bAreaIndex][i][1] == stageData[bAreaIndex][j][1]) {
									temp = 1;
								} else if (stageData[bAreaIndex][i][1] == stageData[bAreaIndex][j][1] + 1) {
									temp = 2;
								}
							}
						}
					}

					if (temp == 1) {
						g.setColor(0xffff00);
						g.fillRect(x + 31, y - 4, 4, 4);
					} else if (temp == 2) {
						g.setColor(0xffff00);
						g.fillRect(x + 8, y - 4, 4, 4);
					} else {
						g.setColor(0xffff00);
						g.fillRect(x + 20, y - 4, 4, 4);
					}
				} else {
					g.setColor(0xffff00);
					g.fillRect(x + 5, y - 4, 4, 4);
					g.fillRect(x + 35, y - 4, 4, 4);
				}
			} else if (bStageExit[bAreaIndex][i][0] == -1) {
				g.setColor(0);
				g.fillRect(x + 19, y - 2, 6, 4);
			}
			if (bStageExit[bAreaIndex][i][1] > 0) {
				if (bStageExit[bAreaIndex][i][1] <= 1) {
					int temp = 0;
					for (int j = 0; j < bStageExit[bAreaIndex].length; j++) {
						if (bStageExit[bAreaIndex][j][0] > 1) {
							if (stageData[bAreaIndex][i][2] + 1 == stageData[bAreaIndex][j][2]) {
								if (stageData[bAreaIndex][i][1] == stageData[bAreaIndex][j][1]) {
									temp = 1;
								} else if (stageData[bAreaIndex][i][1] == stageData[bAreaIndex][j][1] + 1) {
									temp = 2;
								}
							}
						}
					}
					if (temp == 1) {
						g.setColor(0xffff00);
						g.fillRect(x + 31, y + 30, 4, 4);
					} else if (temp == 2) {
						g.setColor(0xffff00);
						g.fillRect(x + 8, y + 30, 4, 4);
					} else {
						g.setColor(0xffff00);
						g.fillRect(x + 20, y + 30, 4, 4);
					}
				} else {
					g.setColor(0xffff00);
					g.fillRect(x + 5, y + 30, 4, 4);
					g.fillRect(x + 35, y + 30, 4, 4);
				}
			} else if (bStageExit[bAreaIndex][i][1] == -1) {
				g.setColor(0);
				g.fillRect(x + 19, y + 30 - 2, 6, 4);
			}

			if (bStageExit[bAreaIndex][i][2] > 0) {
				boolean isLeftStageExist = false;
				for (int j = 0; j < bStageExit[bAreaIndex].length; j++) {
					if (stageData[bAreaIndex][i][2] == stageData[bAreaIndex][j][2]) {
						if (stageData[bAreaIndex][i][1] - 1 == stageData[bAreaIndex][j][1]) {
							isLeftStageExist = true;
						}
					}
				}
				// With no neighbour cell to the left in the same row, a 30 px bar is drawn out
				// into the empty space; otherwise only a short stub is drawn.
				if (!isLeftStageExist) {
					g.setColor(0xffff00);
					g.fillRect(x - 8 - 22, y + 13, 30, 4);
				} else {
					g.setColor(0xffff00);
					g.fillRect(x - 4, y + 13, 4, 4);
				}
			} else if (bStageExit[bAreaIndex][i][2] == -1) {
				g.setColor(0);
				g.fillRect(x - 2, y + 12, 4, 6);
			}
			if (bStageExit[bAreaIndex][i][3] > 0) {
				boolean isRightStageExist = false;
				for (int j = 0; j < bStageExit[bAreaIndex].length; j++) {
					if (stageData[bAreaIndex][i][2] == stageData[bAreaIndex][j][2]) {
						if (stageData[bAreaIndex][i][1] + 1 == stageData[bAreaIndex][j][1]) {
							isRightStageExist = true;
						}
					}
				}
				if (!isRightStageExist) {
					g.setColor(0xffff00);
					g.fillRect(x + 45, y + 13, 31, 4);
				} else {
					g.setColor(0xffff00);
					g.fillRect(x + 45, y + 13, 4, 4);
				}
			} else if (bStageExit[bAreaIndex][i][3] == -1) {
				g.setColor(0);
				g.fillRect(x + 45 - 2, y + 12, 4, 6);
			}

		}
		// The arrows show that more of the map lies beyond the screen in that direction.
		if (iMiniMapWidth > SCREEN_WIDTH) {
			if (iMiniMapX > SCREEN_WIDTH - iMiniMapWidth - distance_x) {
				Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 0, SCREEN_WIDTH - 35 + Tool.countTimes2 % 4, SCREEN_HEIGHT - 45);
			}
			if (iMiniMapX <= -15) {
				Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 2, 15 - Tool.countTimes2 % 4, SCREEN_HEIGHT - 45);
			}

		}
		if (iMiniMapHeight > SCREEN_HEIGHT) {
			if (iMiniMapY > SCREEN_HEIGHT - iMiniMapHeight - distance_y) {
				Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 3, SCREEN_WIDTH - 35 + Tool.countTimes2 % 4, SCREEN_HEIGHT - 45);
			}
			if (iMiniMapY <= -15) {
				Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 1, 15 - Tool.countTimes2 % 4, SCREEN_HEIGHT - 45);
			}
		}

	}

	/**
	 * 地图场景的按键处理
	 */
	void handleKey_MiniMap() {
		if (Common.isUpPressed(false)) {
			// Scrolling moves 15 px per press and only applies when the map is larger than the
			// screen. Each direction is clamped at its limit.
			if (iMiniMapHeight > SCREEN_HEIGHT) {
				if (iMiniMapY <= -15) {
					iMiniMapY += 15;
				} else {
					iMiniMapY = 0;
				}
			}
		} else if (Common.isDownPressed(false)) {
			if (iMiniMapHeight > SCREEN_HEIGHT) {
				if (iMiniMapY + distance_y + iMiniMapHeight >= SCREEN_HEIGHT + 15) {
					iMiniMapY -= 15;
				} else {
					iMiniMapY = SCREEN_HEIGHT - (distance_y<<1) - iMiniMapHeight - 2;
				}
			}
		} else if (Common.isLeftPressed(false)) {
			if (iMiniMapWidth > SCREEN_WIDTH) {
				if (iMiniMapX <= -15) {
					iMiniMapX += 15;
				} else {
					iMiniMapX = 0;
				}
			}
		} else if (Common.isRightPressed(false)) {
			if (iMiniMapWidth > SCREEN_WIDTH) {
				if (iMiniMapX + distance_x + iMiniMapWidth >= SCREEN_WIDTH + 15) {
					iMiniMapX -= 15;
				} else {
					iMiniMapX = SCREEN_WIDTH - (distance_x<<1) - iMiniMapWidth;
				}
			}
		}
		// Key 14 closes the map and frees its images.
		if (Common.isKeyPressed(14, true)) {
			releaseMiniMap();
		}
	}

	/**
	 * 提示文本绘制方法
	 */
	void drawTip(Graphics g) {
		if (tipST != null) {
			// The box is one or two lines tall, always ending just above menuY, with the text
			// inset 10 px.
			if (tipST.getTotalLineNum() < 2) {
				drawRoundRectBGByTile(g, uiBGImg, 0, menuY - (FontHeight + 10), uiBGImg.getHeight(),
						uiBGImg.getHeight(), SCREEN_WIDTH, FontHeight + 10);
				tipST.draw(g, 10, menuY - FontHeight - 5);
			} else {
				drawRoundRectBGByTile(g, uiBGImg, 0, menuY - (FontHeight <<1) - 10, uiBGImg.getHeight(),
						uiBGImg.getHeight(), SCREEN_WIDTH, (FontHeight<<1) + 10);
				tipST.draw(g, 10, menuY - (FontHeight<<1) - 5);
			}

		}
	}

	public void script_tip(String str) {
		// Width leaves the same 10 px margin on each side that drawTip uses. The height fits the
		// two lines drawTip can show.
		tipST = new StyledText(str, SCREEN_WIDTH - 20, (FontHeight<<1) + 2, Font.fontChinaH / 10, Font.fontChinaH, font);
		tipST.setLineCenter();
	}

	public void script_clearTip() {
		tipST = null;
	}

	/**
	 * 绘制按键提示教程
	 */
	void drawKeyPressTip(Graphics g) {
		// Index 0 plays animation i for each flagged key. Index 1 always plays animation 4.
		if (bKeyPressTipIndex == 0) {
			for (int i = 0; i < isTurtorialKey.length; i++) {
				if (isTurtorialKey[i]) {// 不同按键输入导致的提示，不同的提示显示不同的按键教程
					keyPressTipAS.drawFrameCycle(g, i, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
				}
			}
		} else if (bKeyPressTipIndex == 1) {
			keyPressTipAS.drawFrameCycle(g, 4, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		}
	}

	void debug(Graphics g) {
		if (debugStr != null) {
			g.setColor(0xff0000);
			for (int i = 0; i < debugStr.length; i++) {
				if (debugStr[i] != null) {
					// Shift binds looser than minus, so this is (SCREEN_WIDTH - width) >> 1. For
					// example, a 133 px string starts at x = 200.
					g.drawString(debugStr[i], SCREEN_WIDTH - font.stringWidth(debugStr[i]) >> 1, FontHeight * i + 20, 0);
				}
			}
		}
	}

	private void drawScrollInfo(Graphics g) {
		// Text starts 90 px from the right and moves left as scrollInfoCount grows. It is centred
		// vertically in the bar below a 3 px top offset.
		Tool.drawString(g, scrollInfo, SCREEN_WIDTH - 90 - scrollInfoCount, 3
				+ ((scrollInfoBarH - Font.fontChinaH) >> 1),
				-1, 0);
	}

	private void drawDropInfo(Graphics g) {
		// stops at the first slot without remaining display time
		for (int i = 0; i < 3 && dropInfoCount[1][i] > 0; i++) {
			dropInfo[i].draw(g, dropInfoCount[0][i], SCREEN_HEIGHT
					- ((i + 1) * Font.fontChinaH) - uiBGImg.getHeight() - 14);
		}
	}

    // 画精灵
    public void drawSprite(Graphics g, int layer) {
        if (layer == 0) {
            for (int i = 0; i < spriteBelowLayer0.size(); i++) {
                Sprite me = (Sprite) spriteBelowLayer0.elementAt(i);
                if (me != null && !me.isInvisible) {
                    me.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                }
            }
        } else if (layer == 1) {
            //绘制怪物特效背景(在其他精灵下面)
            for (int i = 0; i < spriteOnLayer1.size(); i++) {
                Sprite me = (Sprite) spriteOnLayer1.elementAt(i);
                if (me != null && !me.isInvisible) {
                    if (me.bType == Sprite.TYPE_ELITE) {
                        Enemy enemy = (Enemy) me;
                        enemy.drawSpecialEffectBack(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                    }
                }
            }

            // 排序后显示精灵
            for (int i = 0; i < spriteOnLayer0.size(); i++) {
                Sprite me = (Sprite) spriteOnLayer0.elementAt(i);
                if (me != null && !me.isInvisible) {
                    // Selection-sort step done while drawing: each pass swaps the visible sprite
                    // with the smallest foot Y (iMapY + iFootHeight) into slot i, so sprites
                    // further up the map are drawn first and end up behind. The swaps stay in the
                    // Vector, so order carries over between frames.
                    int tempFoot = me.iMapY + me.iFootHeight;
                    int chosenOne = i;
                    if (i < spriteOnLayer0.size() - 1) {// 挑选最靠前者
                        for (int j = i + 1; j < spriteOnLayer0.size(); j++) {
                            Sprite one = (Sprite) spriteOnLayer0.elementAt(j);
                            if (one != null && !one.isInvisible) {
                                int foot = one.iMapY + one.iFootHeight;
                                if (foot < tempFoot) {
                                    tempFoot = foot;
                                    chosenOne = j;
                                }
                            }
                        }
                        if (chosenOne != i) {
                            Object ob = spriteOnLayer0.elementAt(chosenOne);
                            spriteOnLayer0.setElementAt(ob, i);
                            spriteOnLayer0.setElementAt(me, chosenOne);
                        }
                    }
                    // Re-read slot i because the swap above may have moved a different sprite into
                    // it.
                    me = (Sprite) spriteOnLayer0.elementAt(i);
                    me.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                }
            }
        } else if (layer == 2) {
            // Types 4 and 5 are drawn in their own pass first, under every other layer 1 sprite,
            // and the sorting pass below skips them.
            for (int i = 0; i < spriteOnLayer1.size(); i++) {
                Sprite me = (Sprite) spriteOnLayer1.elementAt(i);
                if (me != null && !me.isInvisible) {
                    if (me.bType == Sprite.TYPE_SPRITE_GROUND || me.bType == Sprite.TYPE_SWITCH) {
                        me.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                    }
                }
            }
            // 排序后显示精灵
            for (int i = 0; i < spriteOnLayer1.size(); i++) {
                Sprite me = (Sprite) spriteOnLayer1.elementAt(i);
                if (me != null && !me.isInvisible) {
                    if (me.bType == Sprite.TYPE_SPRITE_GROUND || me.bType == Sprite.TYPE_SWITCH) {
                        continue;
                    }
                    int tempFoot = me.iMapY + me.iFootHeight;
                    //排序留在脚下一些位置
                    if (me.bType == Sprite.TYPE_ROLE) {
                        // A type 0 sprite sorts 6 pixels lower than its real foot: with foot 100
                        // it counts as 106, so another sprite with foot 103 is drawn before it.
                        tempFoot += 6;
                    }
                    int chosenOne = i;
                    if (i < spriteOnLayer1.size() - 1) {// 挑选最靠前者
                        for (int j = i + 1; j < spriteOnLayer1.size(); j++) {
                            Sprite one = (Sprite) spriteOnLayer1.elementAt(j);
                            if (one != null && !one.isInvisible) {
                                // Types 3, 12, 4 and 5 are never picked as the frontmost
                                // candidate; they are only drawn when the scan reaches their own
                                // slot.
                                if (one.bType == Sprite.TYPE_SPRITE_SKY
                                        || one.bType == Sprite.TYPE_SPRITE_FLY
                                        || one.bType == Sprite.TYPE_SPRITE_GROUND
                                        || one.bType == Sprite.TYPE_SWITCH) {
                                    continue;
                                }
                                int foot = one.iMapY + one.iFootHeight;
                                if (one.bType == Sprite.TYPE_ROLE) {
                                    foot += 6;
                                }
                                if (foot < tempFoot) {
                                    tempFoot = foot;
                                    chosenOne = j;
                                }
                            }
                        }
                        if (chosenOne != i) {
                            Object ob = spriteOnLayer1.elementAt(chosenOne);
                            spriteOnLayer1.setElementAt(ob, i);
                            spriteOnLayer1.setElementAt(me, chosenOne);
                        }
                    }
                    me = (Sprite) spriteOnLayer1.elementAt(i);
                    me.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                }
            }
        } else if (layer == 3) {
            for (int i = 0; i < spriteOnLayer2.size(); i++) {
                Sprite me = (Sprite) spriteOnLayer2.elementAt(i);
                if (me != null && !me.isInvisible) {
                    int tempFoot = me.iMapY + me.iFootHeight;
                    int chosenOne = i;
                    if (i < spriteOnLayer2.size() - 1) {// 挑选最靠前者
                        for (int j = i + 1; j < spriteOnLayer2.size(); j++) {
                            Sprite one = (Sprite) spriteOnLayer2.elementAt(j);
                            if (one != null && !one.isInvisible) {
                                int foot = one.iMapY + one.iFootHeight;
                                if (foot < tempFoot) {
                                    tempFoot = foot;
                                    chosenOne = j;
                                }
                            }
                        }
                        if (chosenOne != i) {
                            Object ob = spriteOnLayer2.elementAt(chosenOne);
                            spriteOnLayer2.setElementAt(ob, i);
                            spriteOnLayer2.setElementAt(me, chosenOne);
                        }
                    }
                    me = (Sprite) spriteOnLayer2.elementAt(i);
                    me.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                }
            }
        }
    }

    private void drawSpriteDuringSpecialSkill(Graphics g) {
        Sprite spr;
        // No null or visibility check here: every element of fightElement must be a drawable
        // Sprite.
        int elementInScreenNum = fightElement.size();
        for (int i = 0; i < elementInScreenNum; i++) {

            spr = (Sprite) fightElement.elementAt(i);
            spr.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
        }
    }

    /**
     * Builds a framed box from a one-row tile strip: tile 0 top-left, 1 top-right, 2 bottom-left,
     * 3 bottom-right, 4 top edge, 5 bottom edge, 6 right edge, 7 left edge. Corners take half of w
     * or h when the box is under two tiles wide or high.
     */
    public void drawRoundRectBGByTile(Graphics g, Bitmap img, int x, int y,
                                      int tileW, int tileH, int w, int h) {
        boolean isVerticalNeedToFill = false;
        boolean isHorizontalNeedToFill = false;
        // Whole edge tiles between the corners. With w = 50 and tileW = 8: inner width 34, m = 4,
        // and the 2 leftover pixels are covered by one partial strip.
        int m = (w - (tileW << 1)) / tileW;
        int n = (h - (tileH << 1)) / tileH;
        if (w < (tileW << 1)) {
            m = 0;
        } else if (m * tileW < w - (tileW << 1)) {
            isVerticalNeedToFill = true;
        }
        if (h < (tileH << 1)) {
            n = 0;
        } else if (n * tileH < h - (tileH << 1)) {
            isHorizontalNeedToFill = true;
        }

        // Background fill is drawn first, inset from the edges, so the border tiles paint over it.
        g.setColor(0xffd68c5a);
        g.fillRect(x + 2, y + 2, w - 8, h - 12);
        if (isVerticalNeedToFill) {
            // u
            Tool.drawRegion(g, img, tileW << 2, 0, w - (tileW << 1) - m
                    * tileW, tileH, 0, x + (m + 1) * tileW, y);
            // d
            Tool
                    .drawRegion(g, img, tileW * 5, tileH
                            - (h >> 1 > tileH ? tileH : h >> 1), w
                            - (tileW << 1) - m * tileW, h >> 1 > tileH ? tileH
                            : h >> 1, 0, x + (m + 1) * tileW,
                            h >> 1 > tileH ? y + h - tileH : y + (h >> 1));
        }
        if (isHorizontalNeedToFill) {
            // l
            Tool.drawRegion(g, img, tileW * 7, 0, tileW, h - (tileH << 1)
                    - n * tileH, 0, x, y + (n + 1) * tileH);
            // r
            Tool.drawRegion(g, img, tileW * 6, 0, tileW, h - (tileH << 1)
                    - n * tileH, 0, x + w - tileW, y + (n + 1) * tileH);
        }
        for (int i = 0; i < m; i++) {
            // u
            Tool.drawRegion(g, img, tileW << 2, 0, tileW, h >> 1 > tileH ? tileH
                    : h >> 1, 0, x + (i + 1) * tileW, y);
            // d
            Tool
                    .drawRegion(g, img, tileW * 5, tileH
                            - (h >> 1 > tileH ? tileH : h >> 1), tileW,
                            h >> 1 > tileH ? tileH : h >> 1, 0, x
                                    + (i + 1) * tileW,
                            h >> 1 > tileH ? y + h - tileH : y + (h >> 1));
        }
        for (int i = 0; i < n; i++) {
            // l
            Tool.drawRegion(g, img, tileW * 7, 0, w >> 1 > tileW ? tileW
                    : w >> 1, tileH, 0, x, y + (i + 1) * tileH);
            // r
            Tool.drawRegion(g, img, tileW * 6, 0, w >> 1 > tileW ? tileW
                    : w >> 1, tileH, 0, w >> 1 > tileW ? x + w - tileW : x
                    + (w >> 1), y + (i + 1) * tileH);
        }
        // lu
        Tool.drawRegion(g, img, 0, 0, w >> 1 > tileW ? tileW : w >> 1,
                h >> 1 > tileH ? tileH : h >> 1, 0, x, y);
        // ru
        Tool.drawRegion(g, img, tileW, 0,
                w >> 1 > tileW ? tileW : w >> 1,
                h >> 1 > tileH ? tileH : h >> 1, 0, w >> 1 > tileW ? x + w
                        - tileW : x + (w >> 1), y);
        // ld
        Tool.drawRegion(g, img, tileW << 1, tileH
                - (h >> 1 > tileH ? tileH : h >> 1), w >> 1 > tileW ? tileW
                : w >> 1, h >> 1 > tileH ? tileH : h >> 1, 0, x,
                h >> 1 > tileH ? y + h - tileH : y + (h >> 1));
        // rd
        Tool.drawRegion(g, img, tileW * 3, tileH
                - (h >> 1 > tileH ? tileH : h >> 1), w >> 1 > tileW ? tileW
                : w >> 1, h >> 1 > tileH ? tileH : h >> 1, 0, w >> 1 > tileW ? x
                + w - tileW
                : x + (w >> 1), h >> 1 > tileH ? y + h - tileH : y + (h >> 1));
    }

    // 创建游戏菜单
    void createGameMenu() {
        loadGameMenuRes();
        // State 18 is the menu; closeGameMenu returns to 12. timePause here must pair with
        // timeContinue there.
        bGameState = STATE_GAME_MENU;
        bMenuIndex = 0;
        isFeedOver = false;
        if (role.famulus != null) {
            role.famulus.initAct();
        }
        timePause();
    }

    // 关闭菜单
    void closeGameMenu() {
        releaseGameMenuRes();
        bGameState = STATE_SCENE;
        bSystemIndex = 0;
        isPopUpOption = false;
        // Dropped so the next menu opening starts without the previous styled text.
        UIST = null;
        timeContinue();
    }

    // 加载游戏菜单资源
    void loadGameMenuRes() {
        // Only equipIconImg is tested, so all six images load together on the first opening and
        // stay loaded afterwards; closing the menu does not release them.
        if (equipIconImg == null) {
            equipIconImg = Tool.loadPImage("/pic/weapon.p");
            roleHPImg1 = Tool.loadPImage(IMG_PATH + "u_24.p");
            roleMPImg1 = Tool.loadPImage(IMG_PATH + "u_15.p");
            roleExpImg1 = Tool.loadPImage(IMG_PATH + "u_10.p");
            famulusExpImg = Tool.loadPImage(IMG_PATH + "u_09.p");
            headImg = Tool.loadPImage(IMG_PATH + "u_39.p");
        }
        loadUIAction();
    }

    // 释放游戏菜单资源
    void releaseGameMenuRes() {
        cleanUpUIAction();
    }

    private void loadUIAction() {
        if (menuAS == null) {
            String[] temp = {"u_04", "u_02", "u_06", "u_11", "s_34", "f_07",
                    "u_00", "u_46"};
            // Built once; later menu openings reuse the same action set.
            menuAS = Common.getActionSet("u_01", temp, true, false);
        }
    }

    void cleanUpUIAction() {
    }


    /**
     * Draws the menu page chosen by bMenuIndex (0 status, 1 equipment, 2 props, 3 famulus, 4
     * missions, 5 system). Coordinates are fixed for the default screen size, shifted by OFF_X.
     * After the switch, the common overlays are added.
     */
    private void drawGameMenu(Graphics g){
        int xx;
        int yy;
        int dis=20;
        int offX=75;
        switch (bMenuIndex){
            case 0: // role status
                // The skill page (frame 1) and its skills are drawn first. When not in preview,
                // the status frame (frame 0) and the stats are drawn over them.
                menuAS.drawFrame(g, bMenuIndex+1, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                showRoleSkill(g);
                if(!isSkillPreview){
                    menuAS.drawFrame(g, bMenuIndex, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                    Tool.drawClipImage(g, headImg, 117+OFF_X, 78, 0, 0, headImg.getWidth(), headImg.getHeight());

                    xx = 226+OFF_X;
                    yy = 86;
                    int legnth;
                    int signWidth;
                    // The filled width is the bar width scaled by HP over max HP. Multiplying
                    // before dividing keeps the precision. For example, a 100 px bar with 37 of
                    // 150 HP gives 3700/150 = 24 px. iFinalHP must be nonzero.
                    Tool.drawClipImage(g, roleHPImg1, xx, yy, 0, 0, roleHPImg1.getWidth()*role.iHP/role.iFinalHP, roleHPImg1.getHeight());
                    // The "cur/max" text is laid out right to left from xx+offX. The max is drawn
                    // first, then the sign to its left, then the current value to the left of
                    // that. Each x depends on the widths returned before it, so the order must
                    // stay.
                    legnth=Tool.drawNumReturnWidth(g, numImg[6], role.iFinalHP, xx+offX, yy+2, 4, 1, -1);
                    signWidth=Tool.drawSignReturnWidth(g, signImg, xx+offX-legnth, yy+2, 1, 0, 1);
                    Tool.drawNumReturnWidth(g, numImg[6], role.iHP, xx+offX-legnth-signWidth, yy+2, 4, 1, -1);

                    yy+=dis;
                    int durability,maxDurability;
                    // When integrated, durability comes from the famulus; otherwise it comes from
                    // the worn equipment.
                    if(role.isIntegrate){
                        durability=role.famulus.iCurDurability;
                    }else {
                        durability=role.equip.iCurDurability;
                    }
                    if(role.isIntegrate){
                        maxDurability=role.famulus.iFinalDurability;
                    }else {
                        maxDurability=role.equip.iFinalDurability;
                    }
                    // maxDurability must be nonzero, because it divides the bar width.
                    Tool.drawClipImage(g, roleMPImg1, xx, yy, 0, 0, roleMPImg1.getWidth()*durability/maxDurability, roleMPImg1.getHeight());
                    legnth=Tool.drawNumReturnWidth(g, numImg[6], maxDurability, xx+offX, yy+2, 4, 1, -1);
                    signWidth=Tool.drawSignReturnWidth(g, signImg, xx+offX-legnth, yy+2, 1, 0, 1);
                    Tool.drawNumReturnWidth(g, numImg[6], durability, xx+offX-legnth-signWidth, yy+2, 4, 1, -1);

                    yy+=22;
                    Tool.drawClipImage(g, roleExpImg1, xx, yy, 0, 0, roleExpImg1.getWidth()*role.iCurrentExp/role.iLevelUpExp, roleExpImg1.getHeight());
                    legnth=Tool.drawNumReturnWidth(g, numImg[6], role.iLevelUpExp, xx+offX, yy+2, 4, 1, -1);
                    signWidth=Tool.drawSignReturnWidth(g, signImg, xx+offX-legnth, yy+2, 1, 0, 1);
                    Tool.drawNumReturnWidth(g, numImg[6], role.iCurrentExp, xx+offX-legnth-signWidth, yy+2, 4, 1, -1);

                    // role.equip is read here even when integrated, so it must be non-null on this
                    // page.
                    int ap=role.iAP + role.equip.iFinalAP + role.iAPUpByProp;
                    if(role.isIntegrate){
                        ap=role.iAP + role.famulus.iFinalAP + role.iAPUpByProp;
                    }
                    xx=377+OFF_X;
                    yy=83;
                    Tool.drawNumReturnWidth(g, numImg[2], ap, xx, yy, 4, 2, -2);
                    Tool.drawNumReturnWidth(g, numImg[2], role.iFinalHitPoint, xx, yy+=24, 4, 2, -2);
                    Tool.drawNumReturnWidth(g, numImg[2], role.iFinalDodgePoint, xx, yy+=24, 4, 2, -2);
                    Tool.drawNumReturnWidth(g, numImg[2], role.iFinalDP, xx, yy+=24, 4, 2, -2);
                    Tool.drawNumReturnWidth(g, numImg[2], role.iFinalCriticalPoint, xx, yy+=24, 4, 2, -2);

                    xx=315+OFF_X;
                    yy=214;
                    int iconIndex;
                    if(role.isIntegrate){
                        if(role.famulus.skill!=null){
                            // Skill icons sit in a strip of 22 px cells starting at skill ID 5, so
                            // bID must be at least 5. Cells 6 and 7 are stored in swapped order.
                            // For example, bID 11 gives index 6, which is drawn from cell 7 at x =
                            // 154.
                            iconIndex = role.famulus.skill.data.bID-5;
                            if(iconIndex==6){
                                iconIndex=7;
                            }else if(iconIndex==7){
                                iconIndex=6;
                            }
                            Tool.drawClipImage(g, skillIconImg, xx, yy, 22*iconIndex, 0, 22, 22);
                            xx+=24;
                            // In Java, "-" binds tighter than ">>", so this is (65 - width) / 2,
                            // which centres the name in a 65 px slot. Only the name is shown for
                            // the famulus skill, with no level.
                            Tool.drawString(g, role.famulus.skill.name, xx+(65-font.stringWidth(role.famulus.skill.name)>>1), yy+(18-FontHeight>>1), 0, -1);
                        }
                    }else {
                        if(role.equip.skill!=null){
                            iconIndex = role.equip.skill.data.bID-5;
                            if(iconIndex==6){
                                iconIndex=7;
                            }else if(iconIndex==7){
                                iconIndex=6;
                            }
                            Tool.drawClipImage(g, skillIconImg, xx, yy, 22*iconIndex, 0, 22, 22);
                            xx+=24;
                            // str is the full "name + level + 级" text. It is used only to find the
                            // centred start x. The three pieces are then drawn separately, so the
                            // level can be red while the name and "级" stay black. Each piece is
                            // shifted by the width of the text before it.
                            String str = role.equip.skill.name+role.equip.skill.bLevel+"级";
                            Tool.drawString(g, role.equip.skill.name, xx+(65-font.stringWidth(str)>>1), yy+(18-FontHeight>>1), 0, -1);
                            Tool.drawString(g, role.equip.skill.bLevel+"", xx+(65-font.stringWidth(str)>>1)+font.stringWidth(role.equip.skill.name), yy+(18-FontHeight>>1), 0xff0000, -1);
                            Tool.drawString(g, "级", xx+(65-font.stringWidth(str)>>1)+font.stringWidth(role.equip.skill.name+role.equip.skill.bLevel), yy+(18-FontHeight>>1), 0, -1);
                        }
                    }
                    // Leaving the switch here lets scroll info and money be drawn. The preview
                    // path returns instead.
                    break;
                }
                // while the skill preview is shown, neither scroll info nor money is drawn
                return;
            case 1: // equipment
                menuAS.drawFrameCycle(g, bMenuIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                int i;

                drawScrollItem(g, scrollSignImg, 302+OFF_X, 87, 108, sEquipIndex, bag.equipV.size());

                g.setColor(0xc6, 0xb5, 0x8e);
                xx=188+OFF_X;
                yy=82;
                // The list shows 4 rows, 31 px apart, starting at y = 82. Past index 3 the
                // highlight stays pinned on the last row: 82 + 3 * 31 = 175.
                if(sEquipIndex<4){
                    g.fillRect(xx, (sEquipIndex)*31+yy, 107, 26);
                }else {
                    g.fillRect(xx, 175, 107, 26);
                }

                xx=220+OFF_X;
                for(i=0;i<bag.equipV.size();i++){
                    if(sEquipIndex<4){
                        if(i<4){
                            Equip equip = (Equip)bag.equipV.elementAt(i);
                            // bGrade selects both the text colour and the icon background, so it
                            // must be within 0..5.
                            Tool.drawString(g, equip.data.name, xx, yy+(26-FontHeight>>1)+i*31, Integer.parseInt(COLORS[equip.data.bGrade],16), 0);
                            // The "+ level" suffix is shown only for IDs below 26 that have been
                            // reinforced at least once.
                            if(equip.data.bID<26 && equip.bReinforcedLevel>0){
                                Tool.drawString(g, " + "+equip.bReinforcedLevel, xx+font.stringWidth(equip.data.name), yy+(26-FontHeight>>1)+i*31, 0, -1, -1);
                            }
                            Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], xx-31, yy+i*31, 0, 0, 26, 26);
                            // iconIDInfo holds the row at index 0 and the column at index 1 of a
                            // 22 px icon grid. Both must parse as integers.
                            Tool.drawClipImage(g, equipIconImg, xx-29, yy+i*31, 22*Integer.parseInt(equip.data.iconIDInfo[1]), 22*Integer.parseInt(equip.data.iconIDInfo[0]), 22, 22);
                        }
                    }else {
                        // Once scrolled, the window shows items sEquipIndex-3 to sEquipIndex, on
                        // rows i - sEquipIndex + 3. For example, index 6 shows items 3 to 6 on
                        // rows 0 to 3.
                        if(i>sEquipIndex-4 && i<=sEquipIndex){
                            Equip equip = (Equip)bag.equipV.elementAt(i);
                            Tool.drawString(g, equip.data.name, xx, yy+(26-FontHeight>>1)+(i-sEquipIndex+4-1)*31, Integer.parseInt(COLORS[equip.data.bGrade],16), 0);
                            if(equip.data.bID<26 && equip.bReinforcedLevel>0){
                                Tool.drawString(g, " + "+equip.bReinforcedLevel, xx+font.stringWidth(equip.data.name), yy+(26-FontHeight>>1)+(i-sEquipIndex+4-1)*31, 0, -1, -1);
                            }
                            Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], xx-31, yy+(i-sEquipIndex+4-1)*31, 0, 0, 26, 26);
                            Tool.drawClipImage(g, equipIconImg, xx-29, yy+(i-sEquipIndex+4-1)*31, 22*Integer.parseInt(equip.data.iconIDInfo[1]), 22*Integer.parseInt(equip.data.iconIDInfo[0]), 22, 22);
                        }
                    }
                }
                role.actionSet.drawFrameCycle(g, 0, Tool.countTimes, 140+OFF_X, 204);

                // This guard keeps elementAt from running on an empty bag. sEquipIndex must also
                // be less than the list size.
                if(bag.equipV.size()>0){
                    xx=380+OFF_X;
                    yy=80;
                    dis=24;
                    Equip choosedEquip;
                    choosedEquip =(Equip)bag.equipV.elementAt(sEquipIndex);
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalHP, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalAP, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalDurability, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalDP, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iHitPoint, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iDodgePoint, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iCriticalPoint, xx, yy, 4, 2, -2);

                    xx=224+OFF_X;
                    yy=212;
                    if(choosedEquip.skill!=null){
                        int iconIndex = choosedEquip.skill.data.bID-5;
                        if(iconIndex==6){
                            iconIndex=7;
                        }else if(iconIndex==7){
                            iconIndex=6;
                        }
                        Tool.drawClipImage(g, skillIconImg, 198+OFF_X, 214, 22*iconIndex, 0, 22, 22);
                        String str = choosedEquip.skill.name+choosedEquip.skill.bLevel+"级";
                        Tool.drawString(g, choosedEquip.skill.name, xx+(64-font.stringWidth(str)>>1), yy+(24-FontHeight>>1), 0, -1);
                        Tool.drawString(g, choosedEquip.skill.bLevel+"", xx+(64-font.stringWidth(str)>>1)+font.stringWidth(choosedEquip.skill.name), yy+(24-FontHeight>>1), 0xff0000, -1);
                        Tool.drawString(g, "级", xx+(64-font.stringWidth(str)>>1)+font.stringWidth(choosedEquip.skill.name+choosedEquip.skill.bLevel), yy+(24-FontHeight>>1), 0, -1);
                    }else {
                        String str = "无技能";
                        Tool.drawString(g, str, xx+(64-font.stringWidth(str)>>1), yy+(24-FontHeight>>1), 0, -1);
                    }

                    // This marker is shown when the selected piece is the one currently worn.
                    if(role.equip.equals(choosedEquip)){
                        menuAS.drawFrame(g, 5, (SCREEN_WIDTH>>1) - 191, (SCREEN_HEIGHT>>1) + 35);
                    }
                    // This marker is shown when the selected piece has no durability left.
                    if(choosedEquip.iCurDurability==0){
                        menuAS.drawFrame(g, 6, (SCREEN_WIDTH>>1) - 200 + 9, (SCREEN_HEIGHT>>1) + 35);
                    }

                }

                break;
            case 2: // props
                menuAS.drawFrameCycle(g, bMenuIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);

                drawScrollItem(g, scrollSignImg, 322+OFF_X, 94, 140, sItemIndex, bag.propV.size());

                g.setColor(0xc6, 0xb5, 0x8e);
                xx=128+OFF_X;
                yy=88;
                dis=31;
                // The prop list shows 5 rows at a 31 px pitch. Past index 4 the highlight stays on
                // row 4, at yy + 124.
                if(sItemIndex<5){
                    g.fillRect(xx, yy+dis*sItemIndex, 187, 26);
                }else {
                    g.fillRect(xx, yy+dis*4, 187, 26);
                }

                xx=150+OFF_X;
                yy=91;
                for(i=0;i<bag.propV.size();i++){
                    Prop prop = (Prop)bag.propV.elementAt(i);
                    if(sItemIndex<5){
                        if(i<5){
                            // The name is centred in a 160 px slot. bType picks both the colour
                            // and the icon background, so it must be within 0..5.
                            Tool.drawString(g, prop.data.name, xx+(160-(font.stringWidth(prop.data.name))>>1), yy+(26-FontHeight>>1)+dis*i, Integer.parseInt(COLORS[prop.data.bType],16), 0);
                            Tool.drawClipImage(g, iconBGImg[prop.data.bType], xx-25, yy-2+dis*i, 0, 0, 26, 26);
                            // Prop icons are indexed by ID, except ID 23, which uses cell 8.
                            Tool.drawClipImage(g, propIconImg, xx-23, yy-2+dis*i, 22*(prop.data.bID==23?8:prop.data.bID), 0, 22, 22);
                            Tool.drawNumReturnWidth(g, numImg[6], prop.number, xx-8, yy+15+(dis*i), 2, 0, -1);
                        }
                    }else {
                        // Once scrolled, item i lands on row i - sItemIndex + 4, so the selected
                        // item is always the bottom row.
                        if(i>sItemIndex-5 && i<=sItemIndex){
                            Tool.drawString(g, prop.data.name, xx+(160-(font.stringWidth(prop.data.name))>>1), yy+(26-FontHeight>>1)+(i-sItemIndex+4)*dis, Integer.parseInt(COLORS[prop.data.bType],16), 0);
                            Tool.drawClipImage(g, iconBGImg[prop.data.bType], xx-25, yy-2+(i-sItemIndex+4)*dis, 0, 0, 26, 26);
                            Tool.drawClipImage(g, propIconImg, xx-23, yy-2+dis*(i-sItemIndex+4), 22*(prop.data.bID==23?8:prop.data.bID), 0, 22, 22);
                            Tool.drawNumReturnWidth(g, numImg[6], prop.number, xx-8, yy+15+(dis*(i-sItemIndex+4)), 2, 0, -1);
                        }
                    }
                }
                if(UIST!=null){
                    UIST.draw(g, iUIInfoX, iUIInfoY);
                }

                if(isPopUpOption){
                    // Pop-up option frames start at 15, one per option index.
                    menuAS.drawFrameCycle(g, 15+bPopUpOptionIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }
                break;
            case 3: // famulus
                menuAS.drawFrameCycle(g, 23, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                // Famulus face frames start at 24, offset by bFamulusFaceState.
                menuAS.drawFrameCycle(g, 24+bFamulusFaceState, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                xx=OFF_X+186;
                yy=35;
                dis=21;
                if(isFeed){
                    menuAS.drawFrameCycle(g, 6, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                    g.setColor(0xc6, 0xb5, 0x8e);
                    dis=31;
                    // The feed list uses 5 rows and pins the highlight at y 209 (35 + 50 + 4 *
                    // 31). sEquipIndex indexes candidateEquipV here, not the bag.
                    if(sEquipIndex<5){
                        g.fillRect(xx+104, yy+50+(sEquipIndex)*dis, 107, 26);
                    }else {
                        g.fillRect(xx+104, 209, 107, 26);
                    }
                    for(i=0;i<candidateEquipV.size();i++){
                        Equip equip = (Equip)candidateEquipV.elementAt(i);
                        if(sEquipIndex<5){
                            if(i<5){
                                Tool.drawString(g, equip.data.name, xx+132, 87+(26-FontHeight>>1)+i*dis, Integer.parseInt(COLORS[equip.data.bGrade],16), 0);
                                if(equip.data.bID<26 && equip.bReinforcedLevel>0){
                                    Tool.drawString(g, " + "+equip.bReinforcedLevel, xx+132+font.stringWidth(equip.data.name), 87+(26-FontHeight>>1)+i*dis, 0, -1, -1);
                                }
                                Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], xx+105, 85+i*dis, 0, 0, 26, 26);
                                Tool.drawClipImage(g, equipIconImg, xx+107, 87+i*dis, 22*Integer.parseInt(equip.data.iconIDInfo[1]), 22*Integer.parseInt(equip.data.iconIDInfo[0]), 22, 22);
                            }
                        }else {
                            // In the scrolled state, item i is drawn on row i - sEquipIndex + 4.
                            if(i>sEquipIndex-5 && i<=sEquipIndex){
                                Tool.drawString(g, equip.data.name, xx+132, 87+(26-FontHeight>>1)+(i-sEquipIndex+5-1)*dis, Integer.parseInt(COLORS[equip.data.bGrade],16), 0);
                                if(equip.data.bID<26 && equip.bReinforcedLevel>0){
                                    Tool.drawString(g, " + "+equip.bReinforcedLevel, xx+132+font.stringWidth(equip.data.name), 87+(26-FontHeight>>1)+(i-sEquipIndex+5-1)*dis, 0, -1, -1);
                                }
                                Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], xx+105, 85+(i-sEquipIndex+5-1)*dis, 0, 0, 26, 26);
                                Tool.drawClipImage(g, equipIconImg, xx+107, 87+(i-sEquipIndex+5-1)*dis, 22*Integer.parseInt(equip.data.iconIDInfo[1]), 22*Integer.parseInt(equip.data.iconIDInfo[0]), 22, 22);
                            }
                        }
                    }
                    drawScrollItem(g, scrollSignImg, 216+xx, 91, 139, sEquipIndex, candidateEquipV.size());
                }else {
                    menuAS.drawFrameCycle(g, bMenuIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                    if(!isFeedOver){
                        yy=92;
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalHP, xx+178, yy, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDurability, xx+178, yy+=dis, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalAP, xx+178, yy+=dis, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDP, xx+178, yy+=dis, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalHitPoint, xx+178, yy+=dis, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDodgePoint, xx+178, yy+=dis, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalCriticalPoint, xx+178, yy+=dis, 4, 2, 0);
                    }else {
                        // Each gain is the current final value minus the value stored before
                        // feeding. Only positive gains get an arrow and a number.
                        int hpUp = role.famulus.iFinalHP-role.famulus.iPreMaxHP;
                        int durabilityUp = role.famulus.iFinalDurability-role.famulus.iPreMaxDurability;
                        int APUp = role.famulus.iFinalAP-role.famulus.iPreAP;
                        int DPUp = role.famulus.iFinalDP-role.famulus.iPreDP;
                        int hitUp = role.famulus.iFinalHitPoint-role.famulus.iPreHitPoint;
                        int dodgeUp = role.famulus.iFinalDodgePoint-role.famulus.iPreDodgePoint;
                        int criticalUp = role.famulus.iFinalCriticalPoint-role.famulus.iPreCriticalPoint;

                        yy=92;
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalHP, xx+155, yy, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDurability, xx+155, yy+=dis, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalAP, xx+155, yy+=dis, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDP, xx+155, yy+=dis, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalHitPoint, xx+155, yy+=dis, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDodgePoint, xx+155, yy+=dis, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalCriticalPoint, xx+155, yy+=dis, 4, 2, -2);

                        yy=92;
                        if(hpUp>0){
                            // countTimes2 % 2 moves the arrow up by 1 px on alternate ticks, which
                            // makes it bob.
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, hpUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(durabilityUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, durabilityUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(APUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, APUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(DPUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, DPUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(hitUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, hitUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(dodgeUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, dodgeUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(criticalUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, criticalUp, xx+206, yy, 4, 2, -2);
                        }
                    }
                }

                //剩余经验值
                xx=(SCREEN_WIDTH-320>>1);
                Tool.drawNumReturnWidth(g, numImg[2], role.famulus.sLevel, xx+14+(famulusExpImg.getWidth()*2/3), 175, 3, 2, -2);
				// The fill is scaled like the other bars, so iLevelUpExp must be nonzero.
				Tool.drawClipImage(g, famulusExpImg, xx+19, 190, 0, 0, famulusExpImg.getWidth()*role.famulus.iCurrentExp/role.famulus.iLevelUpExp, famulusExpImg.getHeight());

                if(iExpIncrease>0){
                    // While experience is rising, frame 21 is drawn at the right end of the filled
                    // part of the bar.
                    menuAS.drawFrameCycle(g, 21, Tool.countTimes, xx+19+(famulusExpImg.getWidth()*role.famulus.iCurrentExp/role.famulus.iLevelUpExp), 200);
                }


                if(UIST!=null){
                    UIST.draw(g, iUIInfoX, iUIInfoY);
                }
                if(isFlashEffect){
                    // bFlashCounter - 1 is passed as the time argument, so the counter itself
                    // steps the flash animation.
                    menuAS.drawFrameCycle(g, 30, bFlashCounter-1, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }

                yy=SCREEN_HEIGHT-69;
                // The skill row starts 111 px right of the panel's left edge.
                xx+=111;
                if(role.famulus.skill!=null){
                    int iconIndex = role.famulus.skill.data.bID-5;
                    if(iconIndex==6){
                        iconIndex=7;
                    }else if(iconIndex==7){
                        iconIndex=6;
                    }
                    Tool.drawClipImage(g, skillIconImg, xx, yy, 22*iconIndex, 0, 22, 22);
                    String str = role.famulus.skill.name+role.famulus.skill.bLevel+"级";
                    Tool.drawString(g, role.famulus.skill.name, xx+24+(64-font.stringWidth(str)>>1), yy+(24-FontHeight>>1), 0, -1);
                    Tool.drawString(g, role.famulus.skill.bLevel+"", xx+24+(64-font.stringWidth(str)>>1)+font.stringWidth(role.famulus.skill.name), yy+(24-FontHeight>>1), 0xff0000, -1);
                    Tool.drawString(g, "级", xx+24+(64-font.stringWidth(str)>>1)+font.stringWidth(role.famulus.skill.name+ role.famulus.skill.bLevel), yy+(24-FontHeight>>1), 0, -1);
                }else {
                    String str = "无技能";
                    Tool.drawString(g, str, xx+24+(64-font.stringWidth(str)>>1), yy+(24-FontHeight>>1), 0, -1);
                }
                if(isFeedTip){
                    // The feed tip box is 300 by 120, centred horizontally, and starts at
                    // mid-screen height.
                    drawRoundRectBGByTile(g, uiBGImg, SCREEN_WIDTH-300>>1, SCREEN_HEIGHT>>1, uiBGImg.getHeight(), uiBGImg.getHeight(), 300, 120);
                    for(int i1 =0;i1<feedTipInfo.length;i1++){
                        Tool.drawString(g, feedTipInfo[i1], (SCREEN_WIDTH-320>>1)+14, (SCREEN_HEIGHT>>1) + 8 + FontHeight*i1, 0, -1);
                    }
                    // "否" sits at the box's left edge. "是" is placed so its one-character width
                    // ends at centre + 150, the box's right edge.
                    Tool.drawString(g, "否", (SCREEN_WIDTH-300>>1)+2, (SCREEN_HEIGHT+240>>1)-FontHeight-2, 0xff0000, -1);
                    Tool.drawString(g, "是", (SCREEN_WIDTH/2)+(150-FontWidth), (SCREEN_HEIGHT+240>>1)-FontHeight-2, 0xff0000, -1);
                }
                break;
            case 4: // missions
                if(!isBranchMission){
                    menuAS.drawFrameCycle(g, bMenuIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }else {
                    menuAS.drawFrameCycle(g, 7, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }
                xx=210+OFF_X;
                yy=212;
                // The row is 0 for the main mission and 1 for the branch mission. Column 0 is
                // experience, 1 is money, and 2 is an equipment data index. Experience is shown
                // multiplied by bExpCoefficientBySMS.
                if(missionHortation[isBranchMission?1:0][0]>0){
                    Tool.drawNumReturnWidth(g, numImg[0], missionHortation[isBranchMission?1:0][0]*bExpCoefficientBySMS, xx, yy, 3, 0, 0);
                }
                xx+=60;
                if(missionHortation[isBranchMission?1:0][1]>0){
                    // Only the right half of moneyImg is drawn.
                    Tool.drawClipImage(g, moneyImg, xx, yy, moneyImg.getWidth()>>1, 0, moneyImg.getWidth()>>1, moneyImg.getHeight());
                    Tool.drawNumReturnWidth(g, numImg[1], missionHortation[isBranchMission?1:0][1], xx+20, yy, 3, 0, 0);
                }
                xx-=80;
                yy+=13;
                // The test is ">= 0" because 0 is a valid equipment index. A negative value means
                // no equipment reward.
                if(missionHortation[isBranchMission?1:0][2]>=0){
                    // A new Equip is built on every draw just to read its data. The index must be
                    // within equipDatas.
                    Equip equip = new Equip(equipDatas[missionHortation[isBranchMission?1:0][2]], 0, true);
                    Tool.drawString(g, equip.data.name, xx+49, yy, Integer.parseInt(COLORS[equip.data.bGrade],16), 0);
                    Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], xx, yy, 0, 0, 26, 26);
                    Tool.drawClipImage(g, equipIconImg, xx+2, yy, 22*Integer.parseInt(equip.data.iconIDInfo[1]), 22*Integer.parseInt(equip.data.iconIDInfo[0]), 22, 22);
                }
                xx=120+OFF_X;
                yy=72;
                if(mainMissionTitle!=null){
                    Tool.drawString(g, mainMissionTitle, xx+(180-font.stringWidth(mainMissionTitle)>>1), yy+(50-FontHeight>>1), 0, -1);
                }
                if(branchMissionTitle!=null){
                    Tool.drawString(g, branchMissionTitle, xx+(180-font.stringWidth(branchMissionTitle)>>1), 128+(50-FontHeight>>1), 0, -1);
                }
                if(UIST!=null){
                    UIST.draw(g, iUIInfoX, iUIInfoY);
                }
                break;
            case 5: // system
                if(bSystemIndex==0){
                    menuAS.drawFrameCycle(g, bMenuIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }else {
                    // System sub-pages use frames starting at 8, because bSystemIndex 1 maps to
                    // frame 8.
                    menuAS.drawFrameCycle(g, bSystemIndex+7, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }
                break;
        }

        // Scroll info is drawn after the page, so it overlays it.
        if(scrollInfoState>0){
            drawScrollInfo(g);
        }
        // Money is drawn on every page except the famulus page.
        if(bMenuIndex!=3){
            drawMoney(g);
        }
    }

	private void drawMoney(Graphics g) {
		int xx = OFF_X + 264;
		int yy = 258;
		// Money is drawn as two groups, iMoney / 10000 and iMoney % 10000. Example: 123456 shows
		// 12 and 3456, each followed by one half of moneyImg.
		Tool.drawNumReturnWidth(g, numImg[0], bag.iMoney / 10000, xx, yy, 6, 1, -1);
		Tool.drawNumReturnWidth(g, numImg[1], bag.iMoney % 10000, xx + 50, yy, 6, 1, -1);
		Tool.drawClipImage(g, moneyImg, xx + 2, yy, 0, 0, moneyImg.getWidth() >> 1, moneyImg.getHeight());
		Tool.drawClipImage(g, moneyImg, xx + 52, yy, moneyImg.getWidth() >> 1, 0, moneyImg.getWidth() >> 1, moneyImg.getHeight());
	}

	private void showRoleSkill(Graphics g) {
		int bActionID = 0;
		int xx = OFF_X + 155;
		bMiscellaneousType = -1;

		// Index below 0 shows idle; 0..8 map to actions 12..20 (39..47 integrated); 9..16 share
		// action 21 (48) with misc type 1 for 9..11, 2 for 12..14, 0 for 15..16. Above 16 stays
		// idle with no misc type.
		if (role.bSkillIndex < 0) {
			if (role.isIntegrate) {
				bActionID = 27;
			} else {
				bActionID = 0;
			}
		} else if (role.bSkillIndex < 9) {
			if (role.isIntegrate) {
				bActionID = role.bSkillIndex + 39;
			} else {
				bActionID = role.bSkillIndex + 12;
			}
		} else if (role.bSkillIndex < 17) {
			if (role.isIntegrate) {
				bActionID = 48;
			} else {
				bActionID = 21;
			}

			if (role.bSkillIndex < 12) {
				bMiscellaneousType = 1;
			} else if (role.bSkillIndex < 15) {
				bMiscellaneousType = 2;
			} else {
				bMiscellaneousType = 0;
			}
		}

		if (!isSkillPreview) {
			if (role.isIntegrate) {
				role.actionSet.drawFrameCycle(g, 27, Tool.countTimes, xx, 233, true);
			} else {
				role.actionSet.drawFrameCycle(g, 0, Tool.countTimes, xx, 233, true);
			}

			menuAS.drawFrame(g, 2, (SCREEN_WIDTH >> 1) - 70, (SCREEN_HEIGHT >> 1) - 60);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Misc skills play the idle frame plus a misc effect once the preview passes the frame
			// count of action 21, with the effect frame counted from that point.
			if ((bMiscellaneousType >= 0) && (bSkillPreviewIndex >= role.actionSet.actionDatas[21].frameNum)) {
				role.actionSet.drawFrameCycle(g, 0, Tool.countTimes, xx, 233, true);
				role.miscellaneousAS.drawFrameCycle(g, bMiscellaneousType, bSkillPreviewIndex - role.actionSet.actionDatas[21].frameNum, xx, 233);
			} else {
				// Integrated actions are the plain ones shifted by 27, so actID uses the plain
				// numbering for both.
				int actID = bActionID;
				if (role.isIntegrate) {
					actID -= 27;
				}
				// Effect layer 1 is drawn before the role so it sits behind it; layer 0 is drawn
				// after, in front.
				switch (actID) {
					case 12:
					case 14:
					case 16:
					case 21:
						if (role.skillAS != null) {
							role.skillAS.drawFrameCycle(g, 1, bSkillPreviewIndex, xx, 233, true);
						}
						break;
					default:
						break;
				}
				role.actionSet.drawFrameCycle(g, bActionID, bSkillPreviewIndex, xx, 233, true);
				switch (actID) {
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 21:
						if (role.skillAS != null) {
							role.skillAS.drawFrameCycle(g, 0, bSkillPreviewIndex, xx, 233, true);
						}
						break;
					default:
						break;
				}
			}

		}
	}

	void handleKey_GameMenu() {
		if (!isExitGameMenu) {
			// While fed exp is pending, only key 10 is handled, and it applies all of it at once.
			if (iExpIncrease > 0) {
				if (Common.isKeyPressed(10, true)) {
					// This local hides the field of the same name; the field keeps the level saved
					// by feed, which feedOver compares against.
					short sLevelBeforeFeed = role.famulus.sLevel;
					role.famulus.addExp(iExpIncrease);
					iExpIncrease = 0;
					if (role.famulus.sLevel > sLevelBeforeFeed) {
						isFlashEffect = true;
						bFlashCounter = 0;
						feedOver();
					}
				}
			} else if (isPopUpOption) {
				if (Common.isLeftPressed(true)) {
					bPopUpOptionIndex = 0;
				} else if (Common.isRightPressed(true)) {
					bPopUpOptionIndex = 1;
				} else if (Common.isOKPressed(true) || Common.isKeyPressed(9, true)) {
					Prop prop = (Prop) bag.propV.elementAt(sItemIndex);
					if (bPopUpOptionIndex == 0) {
						useProp(prop);
						// Removing the prop may shrink the list, so the cursor is pulled back to
						// the new last entry when the list is not empty.
						if ((bag.propV.size() > 0) && (sItemIndex >= bag.propV.size())) {
							sItemIndex = (short) (bag.propV.size() - 1);
							getPropInfo();
						} else {
							getPropInfo();
						}
					} else {
						bag.deleteProp(prop);
						if ((bag.propV.size() > 0) && (sItemIndex >= bag.propV.size())) {
							sItemIndex = (short) (bag.propV.size() - 1);
							getPropInfo();
						} else {
							getPropInfo();
						}
					}

					isPopUpOption = false;
				} else if (Common.isKeyPressed(10, true)) {
					isPopUpOption = false;
				}
			} else if (Common.isLeftPressed(true)) {
				// Tabs 0..5 wrap around. Tab 3 is skipped without a famulus, in the direction of
				// travel, and entering a tab resets its state.
				bMenuIndex--;
				if (bMenuIndex < 0) {
					bMenuIndex = 5;
				}
				if ((role.famulus == null) && (bMenuIndex == 3)) {
					bMenuIndex = 2;
				}
				switch (bMenuIndex) {
					case 1:
						UIST = null;
						sEquipIndex = 0;
						break;
					case 2:
						sItemIndex = 0;
						getPropInfo();

						break;
					case 3:
						isFeed = false;
						isFeedOver = false;
						isFeedTip = false;
						getFamulusInfo(0);
						break;
					case 4:
						getMissionInfo();
						break;
					default:
						UIST = null;
						break;
				}
			} else if (Common.isRightPressed(true)) {
				bMenuIndex++;
				if (bMenuIndex > 5) {
					bMenuIndex = 0;
				}
				if ((role.famulus == null) && (bMenuIndex == 3)) {
					bMenuIndex = 4;
				}
				switch (bMenuIndex) {
					case 1:
						UIST = null;
						sEquipIndex = 0;
						break;
					case 2:
						sItemIndex = 0;
						getPropInfo();
						break;
					case 3:
						isFeedOver = false;
						isFeed = false;
						isFeedTip = false;
						getFamulusInfo(0);
						break;
					case 4:
						getMissionInfo();
						break;
					default:
						UIST = null;
						break;
				}
			} else if (Common.isUpPressed(true)) {
				switch (bMenuIndex) {
					case 1:
						if (sEquipIndex > 0) {
							sEquipIndex--;
						} else {
							// Wraps to the last entry.
							sEquipIndex = (short) (bag.equipV.size() - 1);
						}
						break;
					case 2:
						if (sItemIndex > 0) {
							sItemIndex--;
						} else {
							if (bag.propV.size() > 0) {
								sItemIndex = (short) (bag.propV.size() - 1);
							}
						}
						getPropInfo();
						break;
					case 3:
						if (isFeed) {
							if (sEquipIndex > 0) {
								sEquipIndex--;
							} else {
								sEquipIndex = (short) (candidateEquipV.size() - 1);
							}
						}
						break;
					case 4:
						isBranchMission = false;
						getMissionInfo();
						break;
					case 5:
						bSystemIndex--;
						if (bSystemIndex < 0) {
							bSystemIndex = 5;
						}
						break;
					default:
						break;
				}
			} else if (Common.isDownPressed(true)) {
				switch (bMenuIndex) {
					case 1:
						if (sEquipIndex < (bag.equipV.size() - 1)) {
							sEquipIndex++;
						} else {
							sEquipIndex = 0;
						}
						break;
					case 2:
						if (sItemIndex < (bag.propV.size() - 1)) {
							sItemIndex++;
						} else {
							sItemIndex = 0;
						}
						getPropInfo();
						break;
					case 3:
						if (isFeed) {
							if (sEquipIndex < (candidateEquipV.size() - 1)) {
								sEquipIndex++;
							} else {
								sEquipIndex = 0;
							}
						}
						break;
					case 4:
						isBranchMission = true;
						getMissionInfo();
						break;
					case 5:
						bSystemIndex++;
						if (bSystemIndex > 5) {
							bSystemIndex = 0;
						}
						break;
					default:
						break;
				}
			} else if (Common.isOKPressed(true)) {
				switch (bMenuIndex) {
					case 1:
						if (bag.equipV.size() > 0) {
							role.updateEquipment((Equip) bag.equipV.elementAt(sEquipIndex));
						}
						break;
					case 2:
						if (bag.propV.size() > 0) {
							isPopUpOption = true;
							bPopUpOptionIndex = 0;
						}
						break;
					case 3:
						if (!isFeed) {
							getCandidateEquip();
						} else {
							Equip equip = (Equip) candidateEquipV.elementAt(sEquipIndex);
							if (!isFeedTip) {
								if (equip.skill != null) {
									if (role.famulus.skill != null) {
										// Same skill ID at an equal or lower level feeds directly;
										// any other skill asks first whether to replace the
										// famulus skill.
										if ((equip.skill.data.bID == role.famulus.skill.data.bID) && (equip.skill.bLevel <= role.famulus.skill.bLevel)) {
											feed(equip);
										} else {
											isFeedTip = true;
											feedTipInfo = Tool.getStringArray("是否继承技能" + equip.skill.name + equip.skill.bLevel + "级?\n继承技能将替换灵剑现有的技能");
										}
									} else {
										// A famulus without a skill takes the equipment's skill
										// outright and starts its cooldown in slot 0 from zero.
										role.famulus.skill = equip.skill;
										role.sCycleTime[0] = role.famulus.skill.data.sCD;
										role.sCDCount[0] = 0;
										feed(equip);
									}
								} else {
									feed(equip);
								}
							}
						}
						break;
					case 5:
						switch (bSystemIndex) {
							case 0:
								// Entry 0 opens only when all stages are open or isDX is set.
								if (isOpenAllStage || isDX) {
									createSMSShopMenu();
								} else {
									script_showMessage("尚未开启！", 0);
								}
								break;
							case 1:
								initShop(0);
								break;
							case 2:
								setGameState(STATE_READ_RECORD);
								isFromMainMenu = false;
								break;
							case 3:
								bGameSetState = 0;
								setGameState(STATE_SETTING);
								break;
							case 4:
								stHelpAbout = new StyledText(helpStr, 280, menuHeight - 40, Font.fontChinaH / 10, Font.fontChinaH, GameCanvas.font);
								setGameState(STATE_HELP);
								break;
							case 5:
								releaseGameRes();
								loadMainMenuRes();
								// Only the OK path switches the music back to the cover track; key
								// 9 leaves it unchanged.
								currentBGMusic = "/cover.mid";
								playMusic();
								break;
							default:
								break;
						}

						break;
					default:
						break;
				}
			} else if (Common.isKeyPressed(9, true)) {
				switch (bMenuIndex) {
					case 1:
						if (bag.equipV.size() > 0) {
							role.updateEquipment((Equip) bag.equipV.elementAt(sEquipIndex));
						}
						break;
					case 2:
						if (bag.propV.size() > 0) {
							isPopUpOption = true;
							bPopUpOptionIndex = 0;
						}
						break;
					case 3:
						if (!isFeed) {
							getCandidateEquip();
						} else {
							Equip equip = (Equip) candidateEquipV.elementAt(sEquipIndex);
							if (!isFeedTip) {
								if (equip.skill != null) {
									if (role.famulus.skill != null) {
										if ((equip.skill.data.bID == role.famulus.skill.data.bID) && (equip.skill.bLevel <= role.famulus.skill.bLevel)) {
											feed(equip);
										} else {
											isFeedTip = true;
											feedTipInfo = Tool.getStringArray("是否继承技能" + equip.skill.name + equip.skill.bLevel + "级?\n继承技能将替换灵剑现有的技能");
										}
									} else {
										role.famulus.skill = equip.skill;
										role.sCycleTime[0] = role.famulus.skill.data.sCD;
										role.sCDCount[0] = 0;
										feed(equip);
									}
								} else {
									feed(equip);
								}
							} else {
								isFeedTip = false;
								feed(equip);
							}
						}
						break;
					case 5:
						switch (bSystemIndex) {
							case 0:
								if (isOpenAllStage || isDX) {
									createSMSShopMenu();
								} else {
									script_showMessage("尚未开启！", 0);
								}
								break;
							case 1:
								initShop(0);
								break;
							case 2:
								setGameState(STATE_READ_RECORD);
								isFromMainMenu = false;
								break;
							case 3:
								bGameSetState = 0;
								setGameState(STATE_SETTING);
								break;
							case 4:
								stHelpAbout = new StyledText(helpStr, 280, menuHeight - 40, Font.fontChinaH / 10, Font.fontChinaH, GameCanvas.font);
								setGameState(STATE_HELP);
								break;
							case 5:
								releaseGameRes();
								loadMainMenuRes();
								break;
							default:
								break;
						}

						break;
					default:
						break;
				}
			} else if (Common.isKeyPressed(10, true)) {

				if (!isFeed) {
					// Leaving from the famulus tab starts a 20-tick exit countdown instead of
					// closing at once.
					if (bMenuIndex == 3) {
						getFamulusInfo(3);
						bExitCounter = 20;
						isExitGameMenu = true;
					} else {
						closeGameMenu();
					}
				} else {
					if (bMenuIndex == 3) {
						if (!isFeedTip) {
							isFeed = false;
							getFamulusInfo(2);
						} else {
							Equip equip = (Equip) candidateEquipV.elementAt(sEquipIndex);
							role.famulus.skill = equip.skill;

							role.updateSkill();
							feed(equip);
							isFeedTip = false;
						}

					} else {
						closeGameMenu();
					}
				}

			} else if (Common.isKeyPressed(18, true)) {
				// Skill preview starts only from tab 0, from its first frame.
				if ((bMenuIndex == 0) && !isSkillPreview) {
					isSkillPreview = true;
					bSkillPreviewIndex = 0;
				}
			}
		}

	}

	/**
	 * 喂装备给灵剑
	 */
	private void feed(Equip equip) {
		isFeed = false;
		UIST = null;
		bFamulusFaceState = 4;

		// Snapshot the level, level-up exp and final stats before updateAttributeByEatEquip
		// changes them, so feedOver and the UI can compare before and after.
		sLevelBeforeFeed = role.famulus.sLevel;
		iLevelUpExp = role.famulus.iLevelUpExp;
		role.famulus.iPreMaxHP = role.famulus.iFinalHP;
		role.famulus.iPreMaxDurability = role.famulus.iFinalDurability;
		role.famulus.iPreAP = role.famulus.iFinalAP;
		role.famulus.iPreDP = role.famulus.iFinalDP;
		role.famulus.iPreHitPoint = role.famulus.iFinalHitPoint;
		role.famulus.iPreDodgePoint = role.famulus.iFinalDodgePoint;
		role.famulus.iPreCriticalPoint = role.famulus.iFinalCriticalPoint;
		// 40 is the famulus' maximum level
		if (role.famulus.sLevel < 40) {
			// Base exp is level * ((r + 1) + (r / 9) * 2) * 5 with r the reinforce level; above
			// 10000 it becomes level * 10000, otherwise it is multiplied by level again. Example:
			// level 10, r 9 gives 10 * 12 * 5 = 600, then 6000, then times the SMS coefficient.
			iExpIncrease = equip.data.bLevel * (((equip.bReinforcedLevel + 1) + (equip.bReinforcedLevel / 9) * 2) * 5);
			if (iExpIncrease > 10000) {
				iExpIncrease = equip.data.bLevel * 10000;
			} else {
				iExpIncrease *= equip.data.bLevel;
			}
			iExpIncrease *= bExpCoefficientBySMS;
			iTotalIncreaseExp = iExpIncrease;
		} else {
			iExpIncrease = 0;
			iTotalIncreaseExp = 0;
			feedOver();
		}

		role.famulus.updateAttributeByEatEquip(equip);

		// Deleted last, after the equipment's data has been read.
		bag.deleteEquip(equip);
	}

	private void feedOver() {
		String str;
		isFeedOver = true;
		if (role.famulus.sLevel == 40) {
			str = "虽然我已经恢复到最强状态了，不过享用一下武器也是不错的感觉哦~谢谢你啦。";
		} else if (iTotalIncreaseExp < ((iLevelUpExp * 5) / 100)) {
			bFamulusFaceState = 3;
			int rnd = Tool.getNextRnd(0, 3);
			if (rnd == 0) {
				str = "不行哦~这样的武器对我帮助不大。";
			} else if (rnd == 1) {
				str = "提升很微弱，还是给我别的武器吧。";
			} else {
				str = "几乎没有成长，下次能给我更好的武器么？";
			}
		} else if (iTotalIncreaseExp < ((iLevelUpExp * 10) / 100)) {
			bFamulusFaceState = 1;
			if (Tool.getNextRnd(0, 2) == 0) {
				str = "灵气有点少，不过有些成长。";
			} else {
				str = "成长了一些，下次还会更多吧？";
			}
		} else if (iTotalIncreaseExp < ((iLevelUpExp * 20) / 100)) {
			bFamulusFaceState = 0;
			if (Tool.getNextRnd(0, 2) == 0) {
				str = "成长了很多~多亏你啦~";
			} else {
				str = "提高了不少能力，这样很快就能帮到你了。";
			}
		} else {
			bFamulusFaceState = 5;
			if (role.famulus.sLevel > sLevelBeforeFeed) {
				str = "升级了~能力大幅提高，这下应该可以帮到你了。";
			} else {
				if (Tool.getNextRnd(0, 2) == 0) {
					str = "灵气十分充足~再给我来一份吧~";
				} else {
					str = "吃到好东西了~能力大幅提高！";
				}
			}
		}
		UIST = new StyledText(str, iUIInfoWidth, iUIInfoHeight, Font.fontChinaH / 10, Font.fontChinaH, GameCanvas.font);
	}

	public void drawScrollItem(Graphics g, Bitmap scrollItemImg, int x, int y, int height, int curLineIndex,
			int totalLineNum) {
		int h;
		int offY = 0;
		h = scrollItemImg.getWidth();
		h = scrollItemImg.getHeight();
		if (totalLineNum > 1) {
			offY = (height - h) * curLineIndex / (totalLineNum - 1);
		}
		g.drawImage(scrollItemImg, x, y + offY, 0);
	}

	void drawOption(Graphics g,String strs[],int optionWidth,int optionHeight){
		// Centres the option block. For example, with the default width 533 and optionWidth 200,
		// x=166.
		int x=(GameCanvas.SCREEN_WIDTH-optionWidth)>>1;
		int y=(GameCanvas.SCREEN_HEIGHT-(strs.length*optionHeight))>>1;
		drawOption(g,strs,optionWidth,optionHeight,x,y,bPopUpOptionIndex,0xff6c00,-1,0);
	}
	
	private void drawOption(Graphics g,String strs[],int optionWidth,int optionHeight,int x,int y,int selectIndex,int choosedColor,int fColor,int bgColor){
		for (int i = 0; i < strs.length; i++) {
			drawRoundRectBGByTile(g,uiBGImg,x,y-2+i*optionHeight,uiBGImg.getHeight(),uiBGImg.getHeight(),optionWidth,optionHeight);
			// >> binds looser than + and -, so this is (optionWidth-textWidth)>>1. For example, a
			// box 200 wide with text 80 wide gives an offset of 60.
			Tool.drawString(g,strs[i],x+(optionWidth-font.stringWidth(strs[i])>>1),(optionHeight-Font.fontChinaH>>1)+i*optionHeight+y,selectIndex==i?choosedColor:fColor,bgColor);
		}
	}


    //显示一个equip
	private void initEquipPreview(int equipID,int reinForceLevel,boolean isFree){
		previewEquip=new Equip(equipDatas[equipID],reinForceLevel,false);
		
		
		loadUIAction();
		String temp[]=Tool.getStringArray(previewEquip.data.resStr, ',');
		role.reload(temp, 4);
		getPreviewInfo();
		// The icon sheet is loaded lazily, and the release methods set it to null so it is loaded
		// again next time.
		if(equipIconImg==null){
			equipIconImg=Tool.loadPImage("/pic/weapon.p");
		}
		
		bGameState=STATE_EQUIP_PREVIEW;
		this.isFree=isFree;
     
		// The script stays paused while the preview is shown.
		script.pause();
	}

//强化相关
	void initReinforce() {
		candidateItemV=new Vector(bag.equipV.size());
	    for (int i = 0; i < bag.equipV.size(); i++) {
			Equip equip = (Equip) bag.equipV.elementAt(i);
			// Only equips with bID below 26 and a level under the cap of 9 can be reinforced.
			if(equip.data.bID<26&&equip.bReinforcedLevel<9){
			candidateItemV.addElement(equip);
			}
		}
	    if(candidateItemV.size()>0){
	    	loadUIAction();
	    	if(equipIconImg==null){
				equipIconImg=Tool.loadPImage("/pic/weapon.p");
			}
	    sReinforceItemIndex=0;
		bGameState=STATE_REINFORCE;
	    }else{
            showMessage("无可强化的武器!", 0, MESSAGE_WINDOW);		
	    }
	}
	void releaseReinforceRes(){
		cleanUpUIAction();
		equipIconImg=null;
	}

	void drawReinforceUI(Graphics g) {
		int offx=SCREEN_WIDTH>>1;
		int offY=(SCREEN_HEIGHT-240)>>1;
		int BUILD_Y=31;
		
		menuAS.drawFrameCycle(g, 31,Tool.countTimes,offx,SCREEN_HEIGHT>>1);
		//滚动条
		drawScrollItem(g,scrollSignImg,offx+36,offY+48,108,sReinforceItemIndex,candidateItemV.size());
		
		//选中项背景
		g.setColor(198,181,142);
		// The list column starts 84 pixels into a 320-wide panel centred on the screen, so with
		// width 533 it starts at 190.
		offx=(SCREEN_WIDTH-320>>1)+84;
		offY+=42;
		// Keeps the highlight on the cursor row, which stops at the fourth row (index 3) while the
		// list scrolls under it.
		if(sReinforceItemIndex<4){
			g.fillRect(offx,offY+sReinforceItemIndex*BUILD_Y,107,26);
		}else{
			g.fillRect(offx,offY+3*BUILD_Y,107,26);
		}
		if(candidateItemV.size()>0){
		for (int i = 0; i < candidateItemV.size(); i++) {
			if(sReinforceItemIndex<4){
			if(i<4){
			Equip equip=(Equip) candidateItemV.elementAt(i);
			// bGrade indexes COLORS, so it must be 0 to 5, and the hex string is parsed as an RGB
			// value.
			Tool.drawString(g,equip.data.name,offx+30,(26-FontHeight>>1)+offY+i*BUILD_Y,Integer.parseInt(COLORS[equip.data.bGrade], 16),0);
			if(equip.data.bID<26&&equip.bReinforcedLevel>0){                                                                                                 
			Tool.drawString(g," + "+equip.bReinforcedLevel,offx+32+font.stringWidth(equip.data.name),(26-FontHeight>>1)+offY+i*BUILD_Y,0,-1,-1);
			}
			
			Tool.drawClipImage(g,iconBGImg[equip.data.bGrade],offx,offY+i*BUILD_Y,0,0,26,26);
			// The icon sheet uses 22-pixel cells, with iconIDInfo[1] as column and [0] as row. For
			// example, "2","3" gives source x=66, y=44.
			Tool.drawClipImage(g,equipIconImg,offx+2,offY+i*BUILD_Y,Integer.parseInt(equip.data.iconIDInfo[1]) * 22,Integer.parseInt(equip.data.iconIDInfo[0]) * 22,22,22);
			}
			}else{
				// Once the cursor is past the fourth row, only the four items ending at the cursor
				// are drawn, and item i goes in row i-index+3. For example, with index 6, items 3
				// to 6 are drawn and item 6 sits in the last row.
				if(i>sReinforceItemIndex-4&&i<=sReinforceItemIndex){
			Equip equip=(Equip) candidateItemV.elementAt(i);
		    Tool.drawString(g,equip.data.name,offx+30,(26-FontHeight>>1)+offY+(i-sReinforceItemIndex+4-1)*BUILD_Y,Integer.parseInt(COLORS[equip.data.bGrade], 16),0);
		    if(equip.data.bID<26&&equip.bReinforcedLevel>0){
		    Tool.drawString(g," + "+equip.bReinforcedLevel,offx+32+font.stringWidth(equip.data.name),(26-FontHeight>>1)+offY+(i-sReinforceItemIndex+4-1)*BUILD_Y,0,-1,-1);
		    }
		    Tool.drawClipImage(g,iconBGImg[equip.data.bGrade],offx,offY+(i-sReinforceItemIndex+4-1)*BUILD_Y,0,0,26,26);
		    Tool.drawClipImage(g,equipIconImg,offx+2,offY+(i-sReinforceItemIndex+4-1)*BUILD_Y,Integer.parseInt(equip.data.iconIDInfo[1]) * 22,Integer.parseInt(equip.data.iconIDInfo[0]) * 22,22,22);
				}
		    }
		}
		
		
		offx=SCREEN_WIDTH-320>>1;
		role.actionSet.drawFrameCycle(g, 0,Tool.countTimes,offx+30,210);


		offx=(SCREEN_WIDTH>>1)+110;
		BUILD_Y=24;
		// elementAt would throw on an empty list; initReinforce only sets state 27 when at least
		// one candidate exists.
		Equip choosedEquip=(Equip) candidateItemV.elementAt(sReinforceItemIndex);
		if(!isReinforceOver){
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalHP, offx, offY, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalAP, offx, offY+=BUILD_Y, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalDurability, offx, offY+=BUILD_Y, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalDP, offx, offY+=BUILD_Y, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iHitPoint, offx, offY+=BUILD_Y, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iDodgePoint, offx, offY+=BUILD_Y, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iCriticalPoint, offx, offY+=BUILD_Y, 4, 2, -2);
		}else{
		// Each delta is matched to the row it is drawn on below: HP, AP, durability, then DP, the
		// same order as the plain view above.
		int deltaHp=choosedEquip.iFinalHP-choosedEquip.iPreMaxHP;	
		int deltaDP=choosedEquip.iFinalDurability-choosedEquip.iPreDurability;	
		int deltaAP=choosedEquip.iFinalAP-choosedEquip.iPreAP;	
		int deltaDuraP=choosedEquip.iFinalDP-choosedEquip.iPreDP;	
		if(deltaHp>0){
		// countTimes2%2 lifts the arrow by one pixel on alternate ticks.
		Tool.drawImage(g, arrowUpImg, offx,offY-(Tool.countTimes2%2), 0);	
		Tool.drawNumReturnWidth(g,attributeUpNumImg, deltaHp, offx+18, offY, 4, 0, -2);
		}
		Tool.drawNumReturnWidth(g,numImg[2],choosedEquip.iFinalHP, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		if(deltaAP>0){
		Tool.drawImage(g, arrowUpImg, offx,offY-(Tool.countTimes2%2), 0);	
		Tool.drawNumReturnWidth(g,attributeUpNumImg, deltaAP, offx+18, offY, 4, 0, -2);
		}
		Tool.drawNumReturnWidth(g,numImg[2],choosedEquip.iFinalAP, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		if(deltaDP>0){
		Tool.drawImage(g, arrowUpImg, offx,offY-(Tool.countTimes2%2), 0);	
		Tool.drawNumReturnWidth(g,attributeUpNumImg, deltaDP, offx+18, offY, 4, 0, -2);
		}
		Tool.drawNumReturnWidth(g,numImg[2],choosedEquip.iFinalDurability, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		if(deltaDuraP>0){
		Tool.drawImage(g, arrowUpImg, offx,offY-(Tool.countTimes2%2), 0);	
		Tool.drawNumReturnWidth(g,attributeUpNumImg, deltaDuraP, offx+18, offY, 4, 0, -2);
		}
		Tool.drawNumReturnWidth(g,numImg[2],choosedEquip.iFinalDP, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iHitPoint, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iDodgePoint, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iCriticalPoint, offx-14, offY, 4, 2, -2);
		}
		//招数描述
		offx=SCREEN_WIDTH>>1;
		offY=SCREEN_HEIGHT>>1;
		offx-=68;
        offY+=52;
		
		int offX=offx-127;
        int offYT=offY-256;
        if (choosedEquip.skill != null) {
        	int iconIndex=choosedEquip.skill.data.bID-5;
			// Skill icon column is bID-5, except that columns 6 and 7 are swapped. For example,
			// bID 11 draws column 7.
			if(iconIndex==6){
				iconIndex=7;
			}else if(iconIndex==7){
				iconIndex=6;
			}
			Tool.drawClipImage(g, skillIconImg,
					offX+127, offYT+258	,iconIndex* 22, 0,22, 22);
			
			// str is only measured, so the name, the red level and the "级" suffix are drawn
			// centred as one string.
			String str=choosedEquip.skill.name+choosedEquip.skill.bLevel+"级";
			Tool.drawString(g, choosedEquip.skill.name,
			offX+152 + (64 - font.stringWidth(str) >> 1), offYT + 265 + (24 - FontHeight >> 1)-11,0, -1);
			Tool.drawString(g,""+choosedEquip.skill.bLevel,
					offX+152 + (64 - font.stringWidth(str) >> 1) +font.stringWidth(choosedEquip.skill.name), offYT + 265 + (24 - FontHeight >> 1)-11,0xff0000, -1);		
			Tool.drawString(g, "级",
					offX+152 + (64 - font.stringWidth(str) >> 1) +font.stringWidth(choosedEquip.skill.name+choosedEquip.skill.bLevel), offYT + 265 + (24 - FontHeight >> 1)-11,0, -1);		
				
		}else{
			String str = "无技能";
			Tool.drawString(g, str, offX + 152 + (64 - font.stringWidth(str) >> 1) , offYT + 265 + (24 - FontHeight >> 1)-11, 0,-1);
		}
        offX = SCREEN_WIDTH-320>>1;
		offY = SCREEN_HEIGHT-240>>1;
		//已装备和已耗尽的显示
		if(role.equip==choosedEquip){
			menuAS.drawFrame(g,5,(SCREEN_WIDTH>>1)-191,(SCREEN_HEIGHT>>1)+35);
		}

		// Drawn at the same spot as the equipped mark, so a worn-out equip shows this frame on
		// top.
		if(choosedEquip.iCurDurability==0){
			menuAS.drawFrame(g,6,(SCREEN_WIDTH>>1)-191,(SCREEN_HEIGHT>>1)+35);
		}

		}
		
		if(isPopUpOption){
			int wordOffsetY=30;
			menuAS.drawFrameCycle(g,bPopUpOptionIndex+32,Tool.countTimes,SCREEN_WIDTH>>1,SCREEN_HEIGHT>>1);
			String str="强化费用：";
			// Centres the cost line by adding half the money icon width to the text width before
			// halving.
			int offx2=(SCREEN_WIDTH-font.stringWidth(str+equipForReinforce.iReinforceMoney)-(moneyImg.getWidth()>>1)>>1);
			Tool.drawString(g,str,offx2,110,0,-1);
			drawPrice(g,offx2+font.stringWidth(str),110,equipForReinforce.iReinforceMoney,(byte)0);
			str="成功率：";
			// Odds are indexed by the level before reinforcing. Level 9 is refused before this
			// popup opens, so the index stays below 9.
			str+=+equipForReinforce.bOdds[equipForReinforce.bReinforcedLevel]+"%";
			Tool.drawString(g,str,(SCREEN_WIDTH-font.stringWidth(str)>>1),wordOffsetY+FontHeight+85,0,-1);
		}
		drawMoney(g);
	}
	private void handleKey_Reinforce(){

		if(Common.isUpPressed(true)){
			if(!isPopUpOption){
				if (sReinforceItemIndex >0) {
					
					--sReinforceItemIndex;
				}else{
					// Up on the first item wraps to the last. The size check keeps the index from
					// becoming -1.
					if(candidateItemV.size()>0){
					sReinforceItemIndex=(short)(candidateItemV.size()-1);
					}
				}
			}
		}else if(Common.isDownPressed(true)){
			if(!isPopUpOption){
				// Down on the last item wraps back to the first.
				if (sReinforceItemIndex < candidateItemV.size()-1) {
					++sReinforceItemIndex;
				}else{
					sReinforceItemIndex = 0;
				}
			}		
		}else if(Common.isLeftPressed(true)){
			if(isPopUpOption){
				// The popup has only two options, so left and right both toggle between 0 and 1.
				bPopUpOptionIndex=(byte)(bPopUpOptionIndex==0?1:0);
			}			
		}else if(Common.isRightPressed(true)){
			if(isPopUpOption){
				bPopUpOptionIndex=(byte)(bPopUpOptionIndex==0?1:0);
			}
		}else if(Common.isKeyPressed(9,true) || Common.isOKPressed(true)){
                   if(!isPopUpOption){
                	   equipForReinforce=(Equip)(candidateItemV.elementAt(sReinforceItemIndex));
                	   if(equipForReinforce.bReinforcedLevel==9){
                			script_showMessage("强化等级已达上限！", 0);
                		}else{
				if(bag.iMoney>=equipForReinforce.iReinforceMoney){
					isPopUpOption=true;
					bPopUpOptionIndex=0;
				}else{
					if(isOpenAllStage||isDX){
						script_showMessage("银两不足，可到商城购买。", 0);
					}else{
					script_showMessage("银两不足" ,0);
					}
				}
                		}
                   }else{
                       // Money is taken only when reinforce() reports success. On failure the
                       // message shows the level as reinforce() left it.
                       if(bPopUpOptionIndex==0){
                			equipForReinforce.reinforce();
                    	    if(equipForReinforce.isReinforceSuccess){
                    	    	bag.iMoney-=equipForReinforce.iReinforceMoney;
                    	    	isReinforceOver=true;
                    	    	script_showMessage("强化成功！",0);
                    	    }else{
                    		    script_showMessage("强化失败！强化等级降为“+"+equipForReinforce.bReinforcedLevel+"”", 0);
                    	    }
                       }
                         // The popup closes whichever option was chosen.
                         isPopUpOption=false;
                   }				
		}else if(Common.isKeyPressed(10,true)){
			if(isPopUpOption){
				isPopUpOption=false;
			}else{
					// Back releases the icon sheet and UI actions before returning to state 12.
					releaseReinforceRes();
					bGameState = STATE_SCENE;
			}	
		}
		}

	void initShop(int index){
		shopItems=new Vector(30);
		// Shop types 0 and 1 list props and type 2 lists equips. Any other index leaves shopItems
		// empty.
		if(index<2){
	    for (int i = 0; i < propDatas.length; i++) {
	    	// Props with bID 14 and 15 are never sold.
	    	if(propDatas[i].bID!=14&&propDatas[i].bID!=15){
	    		//随从达到40级后不再出售11、12、13号道具
	    			if(!((role.famulus!=null)
	    					&&(role.famulus.sLevel==40)&&
	    					 (propDatas[i].bID==11||
	    					  propDatas[i].bID==12||
	    					  propDatas[i].bID==13))){
	    		shopItems.addElement(new Prop(propDatas[i],1));
	    			}
	    	}
		}
	    sItemIndex=0;
		}else if(index==2){
			saleVector=new Vector(30);
			for (int i = 0; i < equipDatas.length; i++) {
				// Only equips below grade 3 that the role's level already allows are sold.
				if(equipDatas[i].bGrade<3&&equipDatas[i].bLevel<=role.sLevel){
					Equip equip=new Equip(equipDatas[i],0,false);
				shopItems.addElement(equip);
				}
			}
			for (int i = 0; i < bag.equipV.size(); i++) {
				Equip e=(Equip) bag.equipV.elementAt(i);
				// The equip the role is wearing cannot be put up for sale.
				if(e!=role.equip){
				saleVector.addElement(e);
				}
			}
			sItemIndex=0;
			sEquipIndex=0;
		}
	
		bShopType=(byte)index;
		loadUIAction();
		if(equipIconImg==null){
			equipIconImg=Tool.loadPImage("/pic/weapon.p");
		}
		isPopUpOption=false;
		sShopIndex=0;
		getShopInfo();
		setGameState(STATE_SHOP);
        
	}

	void releaseShopRes(){
		
		cleanUpUIAction();
		equipIconImg=null;
	}

    // 商店界面
    void drawShopUI(Graphics g) {
        if (!isSale) {
            menuAS.drawFrameCycle(g, 13, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
        } else {
            menuAS.drawFrameCycle(g, 14, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
        }
        // These offsets centre a 320 x 240 panel on the screen. Subtraction binds before the
        // shift, so a 533 x 320 screen gives offX 106 and offY 40.
        int offX = SCREEN_WIDTH - 320 >> 1;
        int offY = SCREEN_HEIGHT - 240 >> 1;
        g.setColor(198, 181, 142);
        if (!isSale) {
            // The highlight follows the cursor down the first five rows. After that it stays on
            // the bottom row while the list scrolls under it.
            if (sShopIndex < 5)
                g.fillRect(offX + 22, offY + 48 + sShopIndex * 31, 187, 26);
            else
                g.fillRect(offX + 22, offY + 48 + 4 * 31, 187, 26);
            // Below shop type 2 every element is cast to Prop, otherwise to Equip. An element of
            // the other type throws ClassCastException.
            for (int i = 0; i < shopItems.size(); i++) {
                if (bShopType < 2) { // 道具商店
                    Prop prop = (Prop) shopItems.elementAt(i);
                    // Prop icons sit in one strip of 22-pixel cells, with the column given by bID.
                    // bID 23 reuses the cell of column 8.
                    int price = prop.data.iPurchasePrice;
                    // 特殊道具按系数加价，上限20000
                    if (prop.data.bID > 15 && prop.data.bID < 23) {
                        // Only bID 16 to 22 get a surcharge, indexing the coefficient array 0 to
                        // 6. The coefficient times 1000 is added to the base price, and the sum is
                        // capped at 20000. For example, base 5000 with coefficient 3 gives 8000.
                        price += iSpecialPropPriceCoefficient[prop.data.bID - 16] * 1000;
                        if (price > 20000)
                            price = 20000;
                    }
                    // Doubling comes after the cap, so in shop type 0 a surcharged item can show
                    // up to 40000. The 8000 from the example above shows as 16000.
                    if (bShopType == 0)
                        price <<= 1;
                    // 绘制商品
                    if (sShopIndex < 5) {
                        // Rows scroll as a window of five. While the cursor is in the first five,
                        // only items 0 to 4 are drawn. Past that, the window ends at the cursor,
                        // so an item's row is i - index + 4. With sShopIndex 7, items 3 to 7 fill
                        // rows 0 to 4.
                        if (i < 5) {
                            // 名称
                            Tool.drawString(g, prop.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + i * 31,
                                    Integer.parseInt(COLORS[prop.data.bType], 16), 0);
                            // 价格
                            drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + i * 31, price, (byte) 1);
                            // 品质图标
                            Tool.drawClipImage(g, iconBGImg[prop.data.bType], offX + 23, offY + 48 + i * 31, 0, 0, 26, 26);
                            // 道具图标
                            Tool.drawClipImage(g, propIconImg,
                                    offX + 25, offY + 50 + i * 31,
                                    (prop.data.bID == 23 ? 8 : prop.data.bID) * 22,
                                    0, 22, 22);
                        }
                    } else if (i > sShopIndex - 5 && i <= sShopIndex) {
                        // 名称
                        Tool.drawString(g, prop.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + (i - sShopIndex + 5 - 1) * 31,
                                Integer.parseInt(COLORS[prop.data.bType], 16), 0);
                        // 价格
                        drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + (i - sShopIndex + 5 - 1) * 31, price, (byte) 1);
                        // 品质图标
                        Tool.drawClipImage(g, iconBGImg[prop.data.bType], offX + 23, offY + 48 + (i - sShopIndex + 5 - 1) * 31, 0, 0, 26, 26);
                        // 道具图标
                        Tool.drawClipImage(g, propIconImg,
                                offX + 25, offY + 50 + (i - sShopIndex + 5 - 1) * 31,
                                (prop.data.bID == 23 ? 8 : prop.data.bID) * 22,
                                0, 22, 22);
                    }
                } else { // 兵器铺
                    // The blinking frame is visible for 6 ticks out of every 10.
                    if (Tool.countTimes % 10 < 6)
                        menuAS.drawFrame(g, 2, (SCREEN_WIDTH >> 1) + 40, (SCREEN_HEIGHT >> 1) - 100);
                    // Equip icons come from a grid of 22-pixel cells, with iconIDInfo[1] giving
                    // the column and [0] the row. Both must parse as integers, or
                    // NumberFormatException is thrown.
                    Equip equip = (Equip) shopItems.elementAt(i);
                    // 绘制商品
                    if (sShopIndex < 5) {
                        if (i < 5) {
                            // 名称
                            Tool.drawString(g, equip.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + i * 31,
                                    Integer.parseInt(COLORS[equip.data.bGrade], 16), 0);
                            // 价格
                            drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + i * 31, equip.data.iPurchasePrice, (byte) 1);
                            // 品质图标
                            Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], offX + 23, offY + 48 + i * 31, 0, 0, 26, 26);
                            // 装备图标
                            Tool.drawClipImage(g, equipIconImg,
                                    offX + 25, offY + 50 + i * 31,
                                    Integer.parseInt(equip.data.iconIDInfo[1]) * 22,
                                    Integer.parseInt(equip.data.iconIDInfo[0]) * 22, 22, 22);
                        }
                    } else if (i > sShopIndex - 5 && i <= sShopIndex) {
                        // 名称
                        Tool.drawString(g, equip.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + (i - sShopIndex + 5 - 1) * 31,
                                Integer.parseInt(COLORS[equip.data.bGrade], 16), 0);
                        // 价格
                        drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + (i - sShopIndex + 5 - 1) * 31, equip.data.iPurchasePrice, (byte) 1);
                        // 品质图标
                        Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], offX + 23, offY + 48 + (i - sShopIndex + 5 - 1) * 31, 0, 0, 26, 26);
                        // 装备图标
                        Tool.drawClipImage(g, equipIconImg,
                                offX + 25, offY + 50 + (i - sShopIndex + 5 - 1) * 31,
                                Integer.parseInt(equip.data.iconIDInfo[1]) * 22,
                                Integer.parseInt(equip.data.iconIDInfo[0]) * 22, 22, 22);
                    }
                }
            }
            // 滚动条
            drawScrollItem(g, scrollSignImg,
                    offX + 216,
                    offY + 54,
                    139,
                    sShopIndex,
                    shopItems.size());
        } else { // 商店里卖出物品
            if (bShopType < 2) {// 卖出道具
                // The prop sale list reads straight from bag.propV and uses the same five-row
                // window, driven by sItemIndex. Quantities are drawn over each icon with
                // numImg[6].
                if (sItemIndex < 5)
                    g.fillRect(offX + 22, offY + 48 + sItemIndex * 31, 187, 26);
                else
                    g.fillRect(offX + 22, offY + 48 + 4 * 31, 187, 26);
                for (int i = 0; i < bag.propV.size(); i++) {
                    Prop prop = (Prop) bag.propV.elementAt(i);
                    // 绘制商品
                    if (sItemIndex < 5) {
                        if (i < 5) {
                            // 名称
                            Tool.drawString(g, prop.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + i * 31,
                                    Integer.parseInt(COLORS[prop.data.bType], 16), 0);
                            // 价格
                            drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + i * 31, prop.data.iSellPrice, (byte) 1);
                            // 品质图标
                            Tool.drawClipImage(g, iconBGImg[prop.data.bType], offX + 23, offY + 48 + i * 31, 0, 0, 26, 26);
                            // 道具图标
                            Tool.drawClipImage(g, propIconImg,
                                    offX + 25, offY + 50 + i * 31,
                                    (prop.data.bID == 23 ? 8 : prop.data.bID) * 22,
                                    0, 22, 22);
                            // 数量
                            Tool.drawNumReturnWidth(g, numImg[6], prop.number, offX + 40, offY + 50 + 15 + i * 31, 2, 0, -1);
                        }
                    } else if (i > sItemIndex - 5 && i <= sItemIndex) {
                        // 名称
                        Tool.drawString(g, prop.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + (i - sItemIndex + 5 - 1) * 31,
                                Integer.parseInt(COLORS[prop.data.bType], 16), 0);
                        // 价格
                        drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + (i - sItemIndex + 5 - 1) * 31, prop.data.iSellPrice, (byte) 1);
                        // 品质图标
                        Tool.drawClipImage(g, iconBGImg[prop.data.bType], offX + 23, offY + 48 + (i - sItemIndex + 5 - 1) * 31, 0, 0, 26, 26);
                        // 道具图标
                        Tool.drawClipImage(g, propIconImg,
                                offX + 25, offY + 50 + (i - sItemIndex + 5 - 1) * 31,
                                (prop.data.bID == 23 ? 8 : prop.data.bID) * 22,
                                0, 22, 22);
                        // 数量
                        Tool.drawNumReturnWidth(g, numImg[6], prop.number, offX + 40, offY + 50 + 15 + (i - sItemIndex + 5 - 1) * 31, 2, 0, -1);
                    }
                }
            } else { // 卖出装备
                // The equipment sale list uses the same five-row window, driven by sEquipIndex
                // over saleVector.
                if (sEquipIndex < 5)
                    g.fillRect(offX + 22, offY + 48 + sEquipIndex * 31, 187, 26);
                else
                    g.fillRect(offX + 22, offY + 48 + (5 + 4 - 5) * 31, 187, 26);
                for (int i = 0; i < saleVector.size(); i++) {
                    Equip equip = (Equip) saleVector.elementAt(i);
                    // 绘制商品
                    if (sEquipIndex < 5) {
                        if (i < 5) {
                            // 名称
                            Tool.drawString(g, equip.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + i * 31,
                                    Integer.parseInt(COLORS[equip.data.bGrade], 16), 0);
                            // 价格
                            drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + i * 31, equip.data.iSellPrice, (byte) 1);
                            // 品质图标
                            Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], offX + 23, offY + 48 + i * 31, 0, 0, 26, 26);
                            // 装备图标
                            Tool.drawClipImage(g, equipIconImg,
                                    offX + 25, offY + 50 + i * 31,
                                    Integer.parseInt(equip.data.iconIDInfo[1]) * 22,
                                    Integer.parseInt(equip.data.iconIDInfo[0]) * 22, 22, 22);
                        }
                    } else if (i > sEquipIndex - 5 && i <= sEquipIndex) {
                        // 名称
                        Tool.drawString(g, equip.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + (i - sEquipIndex + 5 - 1) * 31,
                                Integer.parseInt(COLORS[equip.data.bGrade], 16), 0);
                        // 价格
                        drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + (i - sEquipIndex + 5 - 1) * 31, equip.data.iSellPrice, (byte) 1);
                        // 品质图标
                        Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], offX + 23, offY + 48 + (i - sEquipIndex + 5 - 1) * 31, 0, 0, 26, 26);
                        // 装备图标
                        Tool.drawClipImage(g, equipIconImg,
                                offX + 25, offY + 50 + (i - sEquipIndex + 5 - 1) * 31,
                                Integer.parseInt(equip.data.iconIDInfo[1]) * 22,
                                Integer.parseInt(equip.data.iconIDInfo[0]) * 22, 22, 22);
                    }
                }
            }
            // 滚动条
            drawScrollItem(g, scrollSignImg, offX + 216, offY + 54, 139,
                    bShopType < 2 ? sItemIndex : sEquipIndex,
                    bShopType < 2 ? bag.propV.size() : saleVector.size());
        }
        drawMoney(g);
        if (UIST != null)
            UIST.draw(g, iUIInfoX, iUIInfoY);
        // The popup is drawn after the list, money and info text, so it covers them. offY is
        // reused here as a fixed 20-pixel vertical shift for the popup contents.
        if (isPopUpOption) {
            offY = 20;
            // Option frames start at 17 when buying and 19 when selling, offset by
            // bPopUpOptionIndex. An index above 1 on the buy side therefore reaches the sale
            // frames.
            if (!isSale)
                menuAS.drawFrameCycle(g, 17 + bPopUpOptionIndex, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
            else
                menuAS.drawFrameCycle(g, 19 + bPopUpOptionIndex, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
            if (bShopType < 2) {
                Prop prop = (Prop) shopItems.elementAt(sShopIndex);
                String str;
                // Props with bID below 16 let the player pick a quantity between two arrows.
                // Others are limited to one per purchase.
                if (prop.data.bID < 16) {
                    str = "数量：";
                    Tool.drawString(g, str, (SCREEN_WIDTH >> 1) - font.stringWidth(str),
                            75 + arrowUpImg.getHeight() + offY,
                            -1, 0);
                    Tool.drawString(g, "" + iTradeNum, (SCREEN_WIDTH >> 1) + 5,
                            75 + arrowUpImg.getHeight() + offY,
                            0, -1);
                    // Both arrows are centred over the quantity text. They move one pixel apart
                    // and back as countTimes2 alternates, the up arrow rising and the down arrow
                    // dropping.
                    Tool.drawImage(g, arrowUpImg, (SCREEN_WIDTH >> 1) + 5 + (font.stringWidth("" + iTradeNum) - arrowUpImg.getWidth() >> 1),
                            75 - Tool.countTimes2 % 2 + offY, 0);// 上箭头
                    Tool.drawImage(g, arrowUpImg,
                            (SCREEN_WIDTH >> 1) + 5 + (font.stringWidth("" + iTradeNum) - arrowUpImg.getWidth() >> 1),
                            (FontHeight + 75 + arrowUpImg.getHeight()) + Tool.countTimes2 % 2 + offY, 1);// 下箭头
                } else {
                    String msg = "每次限购1个，是否购买？";
                    Tool.drawString(g, msg, SCREEN_WIDTH - font.stringWidth(msg) >> 1,
                            75 + (arrowUpImg.getHeight() << 1) + offY,
                            -1, 0);
                }
                str = "总额：";
                Tool.drawString(g, str, (SCREEN_WIDTH >> 1) - font.stringWidth(str),
                        75 + (arrowUpImg.getHeight() << 1) + FontHeight + 3 + offY,
                        -1, 0);
                drawPrice(g, (SCREEN_WIDTH >> 1) + 5, 75 + (arrowUpImg.getHeight() << 1) + FontHeight + 3 + offY, iTransactionValue, (byte) 0);
            } else {
                String str = "是否购买武器？";
                Tool.drawString(g, str, SCREEN_WIDTH - font.stringWidth(str) >> 1,
                        75 + (arrowUpImg.getHeight() << 1) + offY,
                        -1, 0);
                str = "总额：";
                Tool.drawString(g, str, (SCREEN_WIDTH >> 1) - font.stringWidth(str),
                        75 + (arrowUpImg.getHeight() << 1) + FontHeight + 3 + offY,
                        -1, 0);
                drawPrice(g, (SCREEN_WIDTH >> 1) + 5, 75 + (arrowUpImg.getHeight() << 1) + FontHeight + 3 + offY, iTransactionValue, (byte) 0);
            }
        }
        // The scrolling info box is drawn last, so it stays on top of the shop and the popup.
        if (scrollInfoState > 0)
            drawScrollInfo(g);
    }

    /**
     * 绘制价格
     *
     * @param alignment 0-左对齐，1-右对齐
     */
    private void drawPrice(Graphics g, int x, int y, int iTransactionValue, byte alignment) {
        // Totals are kept in silver units, with 10000 silver to one gold. For example, 25300
        // splits into 2 gold and 5300 silver.
        int gold = iTransactionValue / 10000;
        int silver = iTransactionValue % 10000;
        // moneyImg holds two equal icons side by side, gold in the left half and silver in the
        // right. Each clip takes one half.
        int unitWidth = moneyImg.getWidth() >> 1;
        // Subtraction binds before the shift, so y grows by (FontHeight - digit height) / 2. This
        // centres the digits vertically in a text line.
        y += FontHeight - numImg[0].getHeight() >> 1;
        // Left alignment lays digits and icons out rightward from x. A total with no gold always
        // prints its silver part, so 0 shows as 0 silver. When gold is present, a zero silver part
        // is left out.
        if (alignment == 0) {
            if (gold > 0) {
                int goldNumWidth = Tool.drawNumReturnWidth(g, numImg[0], gold, x, y, 4, 0, -1);
                Tool.drawClipImage(g, moneyImg, x + goldNumWidth + 2, y, 0, 0, unitWidth, moneyImg.getHeight());// 绘制金
                if (silver > 0) {
                    int silverNumWidth = Tool.drawNumReturnWidth(g, numImg[1], silver, x + goldNumWidth + 4 + unitWidth, y, 4, 0, -1);
                    Tool.drawClipImage(g, moneyImg, x + goldNumWidth + silverNumWidth + 6 + unitWidth, y, unitWidth, 0, unitWidth, moneyImg.getHeight());// 绘制银
                }
            } else {
                int silverNumWidth = Tool.drawNumReturnWidth(g, numImg[1], silver, x, y, 4, 0, -1);
                Tool.drawClipImage(g, moneyImg, x + silverNumWidth + 2, y, unitWidth, 0, unitWidth, moneyImg.getHeight());// 绘制银
            }
        } else if (alignment == 1) {
            // Right alignment works leftward from x: silver icon, silver digits, then gold icon
            // and gold digits to their left. Here a total of 0 draws nothing, and a total under
            // 10000 draws no gold part.
            if (silver > 0) {
                Tool.drawClipImage(g, moneyImg, x - 2 - unitWidth, y, unitWidth, 0, unitWidth, moneyImg.getHeight());// 绘制银
                int silverNumWidth = Tool.drawNumReturnWidth(g, numImg[1], silver, x - 4 - unitWidth, y, 4, 1, -1);
                if (gold > 0) {
                    Tool.drawClipImage(g, moneyImg, x - silverNumWidth - 6 - (unitWidth << 1), y, 0, 0, unitWidth, moneyImg.getHeight());// 绘制金
                    Tool.drawNumReturnWidth(g, numImg[0], gold, x - silverNumWidth - 8 - (unitWidth << 1), y, 4, 1, -1);
                }
            } else if (gold > 0) {
                Tool.drawClipImage(g, moneyImg, x - 2 - unitWidth, y, 0, 0, unitWidth, moneyImg.getHeight());// 绘制金
                Tool.drawNumReturnWidth(g, numImg[0], gold, x - 4 - unitWidth, y, 4, 1, -1);
            }
        }
    }

    private void handleKey_Shop() {
        if (!isPopUpOption) {
            if (Common.isLeftPressed(true)) {
                if (isSale) {
                    isSale = false;
                    getShopInfo();
                }
            } else if (Common.isRightPressed(true)) {
                if (!isSale) {
                    // A bShopType below 2 trades props from bag.propV. Higher values trade
                    // equipment, and saleVector lists what can be sold back.
                    if (bShopType < 2) {
                        if (bag.propV.size() > 0) {
                            isSale = true;
                            getPropInfo();
                        } else {
                            script_showMessage("无可出售物品", 0);
                        }
                    } else {
                        if (saleVector.size() > 0) {
                            isSale = true;
                            getEquipInfo();
                        } else {
                            script_showMessage("无可出售物品", 0);
                        }
                    }
                }
            } else if (Common.isUpPressed(true)) {
                if (!isSale) {
                    if (sShopIndex > 0) {
                        sShopIndex--;
                    } else {
                        // Moving up from the first entry wraps to the last one.
                        sShopIndex = (short) (shopItems.size() - 1);
                    }
                    getShopInfo();
                } else {
                    if (bShopType < 2) {
                        sItemIndex--;
                        if (sItemIndex < 0) {
                            sItemIndex = (short) (bag.propV.size() - 1);
                        }
                        getPropInfo();
                    } else {
                        sEquipIndex--;
                        if (sEquipIndex < 0) {
                            sEquipIndex = (short) (saleVector.size() - 1);
                        }
                        getEquipInfo();
                    }
                }
            } else if (Common.isDownPressed(true)) {
                if (!isSale) {
                    if (sShopIndex < shopItems.size() - 1) {
                        sShopIndex++;
                    } else {
                        sShopIndex = 0;
                    }
                    getShopInfo();
                } else {
                    if (bShopType < 2) {
                        if (sItemIndex < bag.propV.size() - 1) {
                            sItemIndex++;
                        } else {
                            sItemIndex = 0;
                        }
                        getPropInfo();
                    } else {
                        sEquipIndex++;
                        // Equipment index wraps to 0 once it reaches the list size.
                        if (sEquipIndex == saleVector.size()) {
                            sEquipIndex = 0;
                        }
                        getEquipInfo();
                    }
                }
            } else if (Common.isKeyPressed(9, true) ||
                       Common.isOKPressed(true)) {
                if (!isSale) {
                    // Confirm opens the popup with option 0 selected and prices a single unit.
                    isPopUpOption = true;
                    bPopUpOptionIndex = 0;

                    if (bShopType < 2) {
                        Prop tradeProp = (Prop) shopItems.elementAt(sShopIndex);
                        iTradeNum = 1;
                        iTransactionValue = tradeProp.data.iPurchasePrice;

                        // Props with bID 16 to 22 carry a surcharge that grows with each purchase.
                        // The coefficient array is indexed bID - 16 (0 to 6), so a coefficient of
                        // 3 adds 3 * 1000 = 3000 to the base price.
                        if (tradeProp.data.bID > 15 && tradeProp.data.bID < 23) {
                            iTransactionValue += iSpecialPropPriceCoefficient[tradeProp.data.bID - 16] * 1000;
                        }

                        // Shop type 0 charges double by shifting left once, so a base price of 500
                        // becomes 1000. The quantity handlers below reapply the same doubling
                        // after multiplying by iTradeNum.
                        if (bShopType == 0) {
                            iTransactionValue <<= 1;
                        }
                    } else {
                        Equip tradeEquip = (Equip) shopItems.elementAt(sShopIndex);
                        iTransactionValue = tradeEquip.data.iPurchasePrice;
                    }
                } else {
                    if (bShopType < 2) {
                        if (bag.propV.size() > 0) {
                            isPopUpOption = true;
                            bPopUpOptionIndex = 0;
                            iTradeNum = 1;

                            Prop tradeProp = (Prop) bag.propV.elementAt(sItemIndex);
                            iTransactionValue = tradeProp.data.iSellPrice;
                        }
                    } else {
                        if (saleVector.size() > 0) {
                            isPopUpOption = true;
                            bPopUpOptionIndex = 0;
                            Equip tradeProp = (Equip) saleVector.elementAt(sEquipIndex);
                            iTransactionValue = tradeProp.data.iSellPrice;
                        }
                    }
                }
            } else if (Common.isKeyPressed(10, true)) {
                // Leaving a type 0 shop goes to state 18 and keeps shop resources loaded. Other
                // types release them and return to state 12.
                isSale = false;
                isPopUpOption = false;
                UIST = null;
                if (bShopType != 0) {
                    releaseShopRes();
                    bGameState = STATE_SCENE;
                } else {
                    bGameState = STATE_GAME_MENU;
                }
            } else if (bShopType == 2 && Common.isKeyPressed(18, true)) {
                // Only the weapon shop previews: its entries are Equips, loaded onto the role's
                // image layer 4. bEntryIndex 1 makes the preview return to shop state 15.
                previewEquip = (Equip) shopItems.elementAt(sShopIndex);

                String[] temp = Tool.getStringArray(previewEquip.data.resStr, ',');
                role.reload(temp, 4);
                getPreviewInfo();
                bGameState = STATE_EQUIP_PREVIEW;
                bEntryIndex = 1;
            }
        } else {
            if (Common.isUpPressed(false)) {
                if (bShopType < 2) {
                    if (isSale) {
                        iTradeNum--;
                        Prop tradeProp = (Prop) bag.propV.elementAt(sItemIndex);
                        // Sell quantity cycles through 1 up to the size of the stack being sold.
                        if (iTradeNum < 1) {
                            iTradeNum = tradeProp.number;
                        }
                        iTransactionValue = (iTradeNum * tradeProp.data.iSellPrice);
                    } else {
                        Prop tradeProp = (Prop) shopItems.elementAt(sShopIndex);
                        // Only bID below 16 can change quantity. Special props stay at the
                        // quantity of 1 set when the popup opened.
                        if (tradeProp.data.bID < 16) {
                            iTradeNum--;
                            // Buy quantity cycles through 1 to 99 in both directions.
                            if (iTradeNum < 1) {
                                iTradeNum = 99;
                            }
                            iTransactionValue = (iTradeNum * tradeProp.data.iPurchasePrice);
                            if (bShopType == 0) {
                                iTransactionValue<<=1;
                            }
                        }
                    }
                }
            } else if (Common.isDownPressed(false)) {
                if (bShopType < 2) {
                    if (isSale) {
                        Prop tradeProp = (Prop) bag.propV.elementAt(sItemIndex);
                        iTradeNum++;
                        if (iTradeNum > tradeProp.number) {
                            iTradeNum = 1;
                        }
                        iTransactionValue = (iTradeNum * tradeProp.data.iSellPrice);
                    } else {
                        Prop tradeProp = (Prop) shopItems.elementAt(sShopIndex);
                        if (tradeProp.data.bID < 16) {
                            iTradeNum++;
                            if (iTradeNum > 99) {
                                iTradeNum = 1;
                            }
                            iTransactionValue = (iTradeNum * tradeProp.data.iPurchasePrice);
                            if (bShopType == 0) {
                                iTransactionValue<<=1;
                            }
                        }
                    }
                }
            } else if (Common.isLeftPressed(true)) {
                // The popup has two options. Left and right both toggle between 0 and 1.
                bPopUpOptionIndex = (byte) ((bPopUpOptionIndex == 0) ? 1 : 0);
            } else if (Common.isRightPressed(true)) {
                bPopUpOptionIndex = (byte) ((bPopUpOptionIndex != 0) ? 0 : 1);
            } else if (Common.isKeyPressed(9, true) ||
                       Common.isOKPressed(true)) {
                // Only option 0 performs the trade. The popup closes afterwards whichever option
                // was chosen.
                if (bPopUpOptionIndex == 0) {
                    if (isSale) {
                        if (bShopType < 2) {
                            Prop tradeProp = (Prop) bag.propV.elementAt(sItemIndex);
                            bag.deleteProp(tradeProp, iTradeNum);
                            getMoney(iTransactionValue);

                            // After a sale the list may have shrunk, so the index is pulled back
                            // to the new last entry. When the list empties it stays at 0, and
                            // confirming is blocked by the size checks when opening the popup.
                            if (sItemIndex > bag.propV.size() - 1 &&
                                sItemIndex > 0) {
                                sItemIndex = (short) (bag.propV.size() - 1);
                                getPropInfo();
                            }
                        } else {
                            // An equipment sale is always a single item. The price comes from the
                            // equip itself, not from iTransactionValue.
                            Equip equip = (Equip) saleVector.elementAt(sEquipIndex);
                            bag.deleteEquip(equip);

                            getMoney(equip.data.iSellPrice);
                            saleVector.removeElement(equip);

                            // Same clamp for the equipment list after the sold equip is removed.
                            if (sEquipIndex > saleVector.size() - 1 &&
                                sEquipIndex > 0) {
                                sEquipIndex =
                                        (short) (saleVector.size() - 1);
                                getEquipInfo();
                            }
                        }
                    } else {
                        if (bShopType < 2) {
                            Prop tradeProp = (Prop) shopItems.elementAt(sShopIndex);

                            // The check is strict, so money exactly equal to the price is not
                            // enough to buy.
                            if (bag.iMoney > iTransactionValue) {
                                // Purchases split three ways. bID 16 to 22 is added to the bag and
                                // used at once. Other bID of 11 or more, except 23, is used
                                // directly and never enters the bag. Everything else is stored in
                                // the bag with the chosen quantity.
                                if ( (tradeProp.data.bID >= 11 &&
                                      tradeProp.data.bID != 23)) {
                                    if (tradeProp.data.bID > 15 && tradeProp.data.bID < 23) {
                                        bag.addProp(tradeProp.data, 1);
                                        useProp(tradeProp);

                                        // Each surcharged purchase raises its coefficient by one,
                                        // up to 19, so the surcharge never exceeds 19 * 1000 =
                                        // 19000.
                                        if (iSpecialPropPriceCoefficient
                                            [tradeProp.data.bID - 16] < 19) {
                                            iSpecialPropPriceCoefficient
                                                    [tradeProp.data.bID -
                                                    16]++;
                                        }
                                        bag.iMoney -= iTransactionValue;
                                    } else {
                                        // Without a famulus, or at level 40 and above, only a
                                        // message is shown and no money is taken.
                                        if (role.famulus == null) {
                                            script_showMessage(
                                                    "获得剑灵后开启!",
                                                    0);
                                        } else {
                                            // famulus level cap
                                            if (role.famulus.
                                                sLevel < 40) {
                                                // A fresh Prop with the chosen quantity is used, so
                                                // the whole stack is consumed at once.
                                                Prop prop = new Prop(
                                                        tradeProp.
                                                        data,
                                                        iTradeNum);
                                                useProp(prop);
                                                bag.iMoney -= iTransactionValue;
                                            }
                                            else
                                            {
                                                script_showMessage("剑灵等级已达上限!", 0);
                                            }
                                        }
                                    }
                                } else {
                                    bag.addProp(tradeProp.data, iTradeNum);
                                    bag.iMoney -= iTransactionValue;
                                }
                            } else {
                            	if(isOpenAllStage || isDX)
                            	{
                            		script_showMessage("银两不足，可到商城购买", 0);
                            	}
                            	else
                            	{
                            		script_showMessage("银两不足！", 0);
                            	}
                            }
                        } else {
                            Equip equip = new Equip( ( (Equip) shopItems.
                                    elementAt(sShopIndex)).data, 0, false);
                            if (bag.iMoney > equip.data.iPurchasePrice) {
                                bag.iMoney -= equip.data.iPurchasePrice;
                                equip.skill = equip.getSkill();
                                bag.addEquip(equip);
                                saleVector.addElement(equip);
                            } else {
                            	if(isOpenAllStage || isDX)
                            	{
                            		script_showMessage("银两不足，可到商城购买", 0);
                            	}
                            	else
                            	{
                            		script_showMessage("银两不足！", 0);
                            	}
                            }
                        }
                    }
                }
                isPopUpOption = false;
            } else if (Common.isKeyPressed(10, true)) {
                isPopUpOption = false;
            }
        }
    }

    void drawEquipPreviewUI(Graphics g) {
        int xx = SCREEN_WIDTH >> 1;
        // Vertical offset that centres a 240-pixel-high panel: (320 - 240) >> 1 = 40.
        int yy = (SCREEN_HEIGHT - 240) >> 1;
       
        menuAS.drawFrameCycle(g, 34, Tool.countTimes,
                             SCREEN_WIDTH >> 1,
                            SCREEN_HEIGHT >> 1);
        
        g.setColor(0x876757);

        int xx1 = xx - 73;
        yy += 43;
        
        g.fillRect(xx1, yy, 107, 26);
        xx1 += 30;

        int yy1 = yy + 2;

        // Name colour comes from COLORS indexed by grade and is parsed as hex. A grade above 5
        // would fall outside the table.
        Tool.drawString(g, previewEquip.data.name, xx1, yy1 + ((26-FontHeight) >>1),
                        Integer.parseInt(COLORS[previewEquip.data.bGrade], 16),
                        0);
        // The "+ level" suffix appears only for bID below 26 with a reinforcement level above 0.
        if (previewEquip.data.bID < 26 && previewEquip.bReinforcedLevel > 0) {
            Tool.drawString(g, " + " +previewEquip.bReinforcedLevel,
                            xx1 + font.stringWidth(previewEquip.data.name),
                            yy1 + ((26-FontHeight)>>1), 0,
                            -1, -1);
        }

        Tool.drawClipImage(g, iconBGImg[previewEquip.data.bGrade],
                           xx1 - 30, yy1-2, 0, 0, 26, 26);


        // The icon sheet uses 22-pixel cells. iconIDInfo[1] gives the column and iconIDInfo[0] the
        // row.
        Tool.drawClipImage(g, equipIconImg,
                           xx1 - 28, yy1,
                           Integer.parseInt(previewEquip.data.iconIDInfo[1]) *
                           22,
                           Integer.parseInt(previewEquip.data.iconIDInfo[0]) *
                           22, 22, 22);

        // Stat values are drawn in a column 110 pixels right of centre. Rows start 42 pixels below
        // the panel top and are 24 pixels apart.
        xx1 = (SCREEN_WIDTH >> 1) + 110;

        int yy2 = (SCREEN_HEIGHT-240)>>1;
        yy2 = yy2 + 42;

        Tool.drawNumReturnWidth(g, numImg[2], previewEquip.iFinalHP,
                                xx1, yy2, 4, 2, -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g, numImg[2], previewEquip.iFinalAP,
                                xx1, yy2, 4, 2, -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g, numImg[2],
                                previewEquip.iFinalDurability, xx1,
                                yy2, 4, 2, -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g, numImg[2], previewEquip.iFinalDP,
                                xx1, yy2, 4, 2, -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g, numImg[2],
                                previewEquip.iHitPoint, xx1, yy2, 4, 2,
                                -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g, numImg[2],
                                previewEquip.iDodgePoint, xx1, yy2, 4,
                                2, -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g, numImg[2],
                                previewEquip.iCriticalPoint, xx1, yy2,
                                4, 2, -2);

        xx1 = SCREEN_WIDTH >> 1;

        yy2 = SCREEN_HEIGHT >> 1;
        
		role.actionSet.drawFrameCycle(g, 0, Tool.countTimes,
                                      xx1 - 120, yy2 + 30); 
        xx1 -= 67;
        yy2 += 53;
        
        if (previewEquip.data.bSkillIndex >= 0) {
            // icons 6 and 7 are stored swapped in the skill icon strip
            int iconIndex = (previewEquip.data.bSkillIndex - 5);
            if(iconIndex == 6)
            {
            	iconIndex = 7;
            }
            else if(iconIndex == 7)
            {
            	iconIndex = 6;
            }
            Tool.drawClipImage(g, skillIconImg, xx1, yy2, iconIndex * 22, 0,22,22);
            Skill skill = new Skill(skillDatas[previewEquip.data.bSkillIndex],
                                    previewEquip.data.bLevel);
            // The full "name + level + 级" string is measured once to centre it in a 64-pixel box
            // placed 25 pixels after the icon. It is then drawn in three pieces so that the level
            // appears in red.
            String s = skill.name + skill.bLevel + "级";  
            Tool.drawString(g, skill.name,
                            xx1 + 25 + ((64 - font.stringWidth(s)) >> 1),
                            yy2 + ((24-FontHeight)>>1), 0, -1);
            Tool.drawString(g, skill.bLevel + "",  
                            xx1 + 25 + ((64 - font.stringWidth(s)) >> 1) +
                            font.stringWidth(skill.name),
                            yy2 + ((24-FontHeight)>>1), 0xff0000, -1);
            Tool.drawString(g, "级",  
                            xx1 + 25 + ((64 - font.stringWidth(s)) >> 1) +
                            font.stringWidth(skill.name + skill.bLevel),
                            yy2 + ((24-FontHeight)>>1), 0, -1);
        } else if (previewEquip.data.bSkillIndex == -1) {
            // A bSkillIndex of -1 means a random skill, shown by cycling through 17 icons with the
            // frame counter. Any other negative value means no skill.
            Tool.drawClipImage(g, skillIconImg, xx1, yy2,
                               Tool.countTimes2 % 17 * 22, 0, 22, 22);
            String s = "随机技能";
            Tool.drawString(g, s,
                            xx1 + 25 + ((64 - font.stringWidth(s)) >> 1),
                            yy2 + ((24-FontHeight)>>1), 0, -1);
        } else {
            String s = "无技能";
            Tool.drawString(g, s,
                            xx1 + 25 + ((64 - font.stringWidth(s)) >> 1),
                            yy2 + ((24-FontHeight)>>1), 0, -1);
        }

        if (UIST != null) {
            UIST.draw(g, iUIInfoX, iUIInfoY);
        }

        drawMoney(g);
    }


    void handleKey_Preview() {
        if (Common.isKeyPressed(9, true) ||
            Common.isOKPressed(true)) {
            // bEntryIndex 1 means the preview was opened from the shop. Both confirm and back
            // return there, restoring the weapon layer and the shop info.
            if (bEntryIndex == 1) {
                bEntryIndex = 0;
                previewEquip = null;

                // Image layer 4 holds the weapon. It is reloaded from weaponStr when the role can
                // attack and cleared otherwise, so the previewed equipment does not stay on the
                // role.
                if (isAttackable) {
                    role.reload(role.weaponStr, 4);
                } else {
                    role.actionSet.images[4] = null;
                }

                getShopInfo();
                bGameState = STATE_SHOP;
            } else {
            	// Outside the shop, confirm goes to initSMS(4) unless isFree is set, in which case
            	// it simply leaves the preview.
            	if( !isFree )
            	{
            		initSMS(4);
            	}
            	else
            	{
                    exitEquipPreview();
            	}
            }
        } else if (Common.isKeyPressed(10, true)) {
            if (bEntryIndex == 1) {
                bEntryIndex = 0;
                previewEquip = null;

                if (isAttackable) {
                    role.reload(role.weaponStr, 4);
                } else {
                    role.actionSet.images[4] = null;
                }

                getShopInfo();
                bGameState = STATE_SHOP;
            } else {
                exitEquipPreview();
            }
        }
    }

    /**
     * Sets script state 3 and restores the weapon layer. The game state returns to 31 when entry
     * index was 2, otherwise to 12. The equipment icon sheet is dropped and reloaded on the next
     * use.
     */
    void exitEquipPreview() {
        setScriptState((byte) 3);
        previewEquip = null;
        if (isAttackable) {
            role.reload(role.weaponStr, 4);
        } else {
            role.actionSet.images[4] = null;
        }
        if (bEntryIndex == 2) {
            bEntryIndex = 0;
            bGameState = STATE_SMS_SHOP;
        } else {
            bGameState = STATE_SCENE;
        }
        cleanUpUIAction();
        equipIconImg = null;
    }


	    void drawTalk(Graphics g) {
	        if (talkST != null) {
	            // The box is the text height plus 8 pixels and sits on the bottom edge of the
	            // screen.
	            int sh = talkST.getHeight()+8;
	            int sy = SCREEN_HEIGHT - sh;
	            int taww = talkImg.getWidth();
	            int tawh = talkImg.getHeight();
	            // The talk background is centred horizontally.
	            int sx = (SCREEN_WIDTH - taww) >> 1;
	            System.out.println("SCREEN_WIDTH = "+SCREEN_WIDTH+"-----------------");
	            g.setColor(0xffffffff);
	            if (npcHeadImg != null) {
	                if (isDrawOnLeft) {
						// Drawn with transform 2 when the speaker is on the left. The name and
						// head positions use mirrored coordinates: SCREEN_WIDTH - sx - 42 here
						// against sx + 42 on the right side.
						g.drawRegion(talkImg,0,0,taww,tawh,2,sx,SCREEN_HEIGHT-tawh,0);
	                    g.drawString(sayName,SCREEN_WIDTH-sx-42,SCREEN_HEIGHT-tawh+6,Graphics.HT);
	                    
	                    g.drawImage(npcHeadImg, sx, sy-8, Graphics.LB);
	                } else {
	                    g.drawImage(talkImg, sx, SCREEN_HEIGHT, Graphics.LB);
	                    g.drawString(sayName,sx+42,SCREEN_HEIGHT-tawh+6,Graphics.HT);
	                    
	                    g.drawImage(npcHeadImg, SCREEN_WIDTH-sx, sy-8, Graphics.RB);
	                }
	            } else {
	                g.drawImage(talkImg, sx, SCREEN_HEIGHT,Graphics.LB);
	                g.drawString(sayName,sx+42,SCREEN_HEIGHT-tawh+6,Graphics.HT);
	            }

	            talkST.draw(g,sx+12,sy);
	        }
	        
	    }


    private Bitmap loadHeadImage(String name, String pathName) {
        String imgPath = null;

        // An explicit pathName takes precedence and gets ".p" appended. Otherwise a few fixed
        // speaker names map to f_00 to f_05.
        if (! (pathName == null || pathName.equals(""))) {
            imgPath = pathName + ".p";
        } else {
            if (name.equals("古小天")) {
                imgPath = "f_00.p";
            } else if (name.equals("灵儿")) {
                imgPath = "f_01.p";
            } else if (name.equals("秦天虎")) {
                imgPath = "f_02.p";
            } else if (name.equals("叶秋心")) {
                imgPath = "f_03.p";
            } else if (name.equals("楚山南")) {
                imgPath = "f_04.p";
            } else if(name.equals("天草")){
                imgPath= "f_05.p";
            }
        }

        Bitmap img = null;
        // An unknown name gives no path, and a load failure is only printed. Either way the result
        // is null, and drawTalk then draws no head.
        if (imgPath != null) {
            try {
                img = Tool.loadPImage(IMG_PATH + imgPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return img;
    }


    public void script_talk(String name, String text, String pathName,
    					                  boolean isLeft) {
        // Key states are cleared before the dialogue opens, so earlier presses do not act on it.
        Common.clearKeyStates();

        sayName = name;
        npcHeadImg = loadHeadImage(name, pathName);
       // Text wraps at half the screen width minus 30, which is 236 pixels at a width of 533.
       talkST = new StyledText(text, SCREEN_WIDTH/2-30, 2, font, Font.fontChinaH,
                        talkAS, 16);
        isDrawOnLeft = isLeft;
        isTalking = true;

        bGameState = STATE_SCENE;
        // The dialogue is shown in state 12 while the script interpreter is paused.
        script.pause();
    }

    public void setScriptState(byte state) {
        scriptState = state;
    }

    public byte getScriptState() {
        return scriptState;
    }

    @Override
    public DataType call(Vector para, int methodID) throws Exception {
        switch (methodID) {
            ///////////////////////////////////////////////////////////////////
            // 基础函数
            ///////////////////////////////////////////////////////////////////
            case 32:
                script_call(Interpreter.vPopStringBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 33:
                script_loadStart(Interpreter.vPopStringBack(para));
                break;
            case 35:
                script_loadMap(Interpreter.vPopStringBack(para));
                break;
            case 34:
                script_loadFinish(Interpreter.vPopBooleanBack(para));
                break;
            case 36:
                script_setMapScript(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        Interpreter.vPopStringBack(para));
                break;
            case 37:
                script_delMapScript(Interpreter.vPopStringBack(para));
                break;
            case 38:
                script_initRole(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        getDir(Interpreter.vPopStringBack(para)));
                break;
            case 39:
                script_talk(Interpreter.vPopStringBack(para), Interpreter.vPopStringBack(para),
                        Interpreter.vPopStringBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 40:
                script_showMessage(Interpreter.vPopStringBack(para), Interpreter.vPopIntBack(para));
                break;
            case 41:
                script_showText(Interpreter.vPopStringBack(para));
                break;
            case 42:
                // The track restarts only when the name changes, so calling this again with the
                // current track leaves it playing.
                String s = Interpreter.vPopStringBack(para);
                if (!s.equals(currentBGMusic)) {
                    currentBGMusic = s;
                    playMusic();
                }
                break;
            case 43:
                script_stopMusic();
                break;
            case 44: {
                int cx = Interpreter.vPopIntBack(para);
                int cy = Interpreter.vPopIntBack(para);
                int layerIndex = Interpreter.vPopIntBack(para);
                boolean isCanPass = Interpreter.vPopBooleanBack(para);
                script_setMapFlag(cx,
                        cy, layerIndex, isCanPass);
                break;
            }
            case 45:
                String str = Interpreter.vPopStringBack(para);
                Array choiceArr = (Array) Interpreter.vPopBack(para);
                boolean isClosable = Interpreter.vPopBooleanBack(para);
                script_showChoice(str, choiceArr, isClosable);
                break;
            case 46:
                return new Int(getLastChoice());
            case 47:
                script_initFamulus(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        getDir(Interpreter.vPopStringBack(para)));
                break;
            case 48:
                script_addSprite(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        getDir(Interpreter.vPopStringBack(para)), Interpreter.vPopIntBack(para),
                        Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para));
                break;
            case 49:
                script_delSprite(Interpreter.vPopIntBack(para));
                break;
            case 50: {
                int id = Interpreter.vPopIntBack(para);
                byte dir = getDir(Interpreter.vPopStringBack(para));
                script_setDir(id, dir);
                break;
            }
            case 51:
                script_moveRole(getDir(Interpreter.vPopStringBack(para)), Interpreter.vPopIntBack(para),
                        Interpreter.vPopIntBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 52:
                script_moveSprite(Interpreter.vPopIntBack(para), getDir(Interpreter.vPopStringBack(para)),
                        Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para));
                break;
            case 53: {
                Array spriteIDs = (Array) Interpreter.vPopBack(para);
                byte moveDir = getDir(Interpreter.vPopStringBack(para));
                int step = Interpreter.vPopIntBack(para);
                int distance = Interpreter.vPopIntBack(para);
                script_moveSprtes(spriteIDs, moveDir, step, distance);
                break;
            }
            case 54: {
                Array spriteIDs = (Array) Interpreter.vPopBack(para);
                Array dirs = (Array) Interpreter.vPopBack(para);
                Array steps = (Array) Interpreter.vPopBack(para);
                Array distances = (Array) Interpreter.vPopBack(para);
                script_moveSpritesEach(spriteIDs, dirs, steps, distances);
                break;
            }
            case 55: {
                int spriteID = Interpreter.vPopIntBack(para);
                String script = Interpreter.vPopStringBack(para);
                int eventType = Interpreter.vPopIntBack(para);
                script_setSpriteScript(spriteID, script, eventType);
                break;
            }
            case 56: {
                int spriteID = Interpreter.vPopIntBack(para);
                int eventType = Interpreter.vPopIntBack(para);
                script_delSpriteScript(spriteID, eventType);
                break;
            }
            case 57: {
                int spriteID = Interpreter.vPopIntBack(para);
                boolean isDisappear = Interpreter.vPopBooleanBack(para);
                script_setSpriteDisappear(spriteID, isDisappear);
                break;
            }
            case 58: {
                int spriteID = Interpreter.vPopIntBack(para);
                int actionID = Interpreter.vPopIntBack(para);
                int duration = Interpreter.vPopIntBack(para);
                boolean isKeepFrame = Interpreter.vPopBooleanBack(para);
                boolean isCenter = Interpreter.vPopBooleanBack(para);
                int attackModeID = Interpreter.vPopIntBack(para);
                script_setSpriteAction(spriteID, actionID, duration, isKeepFrame, isCenter, attackModeID);
                break;
            }
            case 59: {
                int spriteID = Interpreter.vPopIntBack(para);
                script_initSpriteAction(spriteID);
                break;
            }
            case 60: {
                int spriteID = Interpreter.vPopIntBack(para);
                int distance = Interpreter.vPopIntBack(para);
                setSpriteMove(spriteID, distance);
                break;
            }
            case 61: {
                int spriteID = Interpreter.vPopIntBack(para);
                int faceID = Interpreter.vPopIntBack(para);
                int num = Interpreter.vPopIntBack(para);
                script_setSpriteFace(spriteID, faceID, num);
                break;
            }
            case 62: {
                int spriteID = Interpreter.vPopIntBack(para);
                int level = Interpreter.vPopIntBack(para);
                script_setEnemyLevel(spriteID, level);
                break;
            }
            case 63: {
                int spriteID = Interpreter.vPopIntBack(para);
                boolean isLocked = Interpreter.vPopBooleanBack(para);
                script_lockSprite(spriteID, isLocked);
                break;
            }
            case 64: {
                int offsetX = Interpreter.vPopIntBack(para);
                int offsetY = Interpreter.vPopIntBack(para);
                int vel = Interpreter.vPopIntBack(para);
                boolean isMove = Interpreter.vPopBooleanBack(para);
                setScreenMove(offsetX, offsetY, vel, isMove);
                break;
            }
            case 65: {
                int vel = Interpreter.vPopIntBack(para);
                boolean isMove = Interpreter.vPopBooleanBack(para);
                script_screenMoveBack(vel, isMove);
                break;
            }
            case 66: {
                int posX = Interpreter.vPopIntBack(para);
                int posY = Interpreter.vPopIntBack(para);
                int vel = Interpreter.vPopIntBack(para);
                boolean isMove = Interpreter.vPopBooleanBack(para);
                script_screenMoveTo(posX, posY, vel, isMove);
                break;
            }
            case 67: {
                int screenPosX = Interpreter.vPopIntBack(para);
                int screenPosY = Interpreter.vPopIntBack(para);
                setScreenPos(screenPosX, screenPosY);
                break;
            }
            case 68: {
                boolean isStay = Interpreter.vPopBooleanBack(para);
                setScreenStay(isStay);
                break;
            }
            case 69: {
                int vibrateTimes = Interpreter.vPopIntBack(para);
                int vibrateDirection = Interpreter.vPopIntBack(para);
                setVibrate(vibrateTimes, vibrateDirection);
                break;
            }
            case 70:
                stopVibrate();
                break;
            case 72: {
                int areaIndex = Interpreter.vPopIntBack(para);
                initGameMap(areaIndex);
                break;
            }
            case 73: {
                String tip = Interpreter.vPopStringBack(para);
                script_tip(tip);
                break;
            }
            case 74: {
                int propID = Interpreter.vPopIntBack(para);
                return new Int(getPropNum(propID));
            }
            case 75: {
                int propID = Interpreter.vPopIntBack(para);
                int number = Interpreter.vPopIntBack(para);
                script_delProp(propID, number);
                break;
            }
            case 76: {
                script_showStageName();
                break;
            }
            case 77: {
                setRoleLevel(Interpreter.vPopIntBack(para));
                break;
            }
            case 78:
                isExpRoom = true;
                break;
            case 79:
                script_useSkill(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para));
                break;
            case 80:
                script_addMoney(Interpreter.vPopIntBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 81:
                script_addProp(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        Interpreter.vPopBooleanBack(para));
                break;
            case 82:
                isDropItem = Interpreter.vPopBooleanBack(para);
                break;
            case 83:
                script_addEquip(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        Interpreter.vPopBooleanBack(para));
                break;
            case 84:
                script_delEquip(Interpreter.vPopIntBack(para));
                break;
            case 85:
                script_putOnEquip(Interpreter.vPopIntBack(para));
                break;
            case 86:
                script_takeOffEquip();
                break;
            case 87:
                initReinforce();
                break;
            case 89: {
                Array stageIDs = (Array) Interpreter.vPopBack(para);
                Array enemyIDs = (Array) Interpreter.vPopBack(para);
                Array enemyNums = (Array) Interpreter.vPopBack(para);
                String taskScript = Interpreter.vPopStringBack(para);
                boolean goNow = Interpreter.vPopBooleanBack(para);
                script_setTask(stageIDs, enemyIDs, enemyNums, taskScript, goNow);
            }
            break;
            case 90: {
                String title = Interpreter.vPopStringBack(para);
                String info = Interpreter.vPopStringBack(para);
                Array rewards = (Array) Interpreter.vPopBack(para);
                boolean isBranch = Interpreter.vPopBooleanBack(para);
                script_setMissionText(title, info, rewards, isBranch);
            }
            break;
            case 91:
                addDropInfo(Interpreter.vPopStringBack(para));
                break;
            case 92:
                addScrollInfo(Interpreter.vPopStringBack(para));
                break;
            case 93: {
                String message = Interpreter.vPopStringBack(para);
                boolean returnToScene = Interpreter.vPopBooleanBack(para);
                int messageY = Interpreter.vPopIntBack(para);
                int lineNum = Interpreter.vPopIntBack(para);
                String imgPath = Interpreter.vPopStringBack(para);
                int imgY = Interpreter.vPopIntBack(para);
                script_blackScreenMessage(message, returnToScene,
                        messageY, lineNum, imgPath, imgY);
            }
            break;
            case 94:
                setScreenStayDuration(Interpreter.vPopIntBack(para));
                break;
            case 95:
                sleep(Interpreter.vPopIntBack(para));
                break;
            case 96:
                closeGameMenu();
                break;
            case 97:
                script_hideUI(Interpreter.vPopBooleanBack(para));
                break;
            case 99:
                initShop(Interpreter.vPopIntBack(para));
                break;
            case 100:
                script_addFamulus(Interpreter.vPopIntBack(para));
                break;
            case 101:
                // The role's action is reset on every call, whether the flag locks or unlocks the
                // keys.
                isKeyLocked = Interpreter.vPopBooleanBack(para);
                role.initAct();
                break;
            case 102:
                // The injected press is handled at once and then cleared, so it acts exactly once
                // and does not carry into later key polling.
                Common.setKeyPressed(Interpreter.vPopIntBack(para));
                handleKeyPressed();
                Common.clearKeyPressedStates();
                break;
            case 103: {
                int btnid = Interpreter.vPopIntBack(para);
                // Maps a button index to a key code: 0 and 1 both give 9, and 2 gives 10.
                int[] idToKeymap = {9, 9, 10};
                Common.setKeyPressed(idToKeymap[btnid]);
                handleKeyPressed();
                Common.clearKeyPressedStates();
                break;
            }
            case 104:
                // The slot's display name is updated before the name list is saved, and the
                // progress itself goes to the same slot index.
                recordNames[bRecordIndex] = stageName;
                saveRecordNames("TheSoulOfTheSwordTitle");
                saveRecord(bRecordIndex);
                addScrollInfo("已保存当前进度。");
                break;
            case 105:
                script_gameEnd();
                break;
            case 106:
                script_checkKeyCode(Interpreter.vPopIntBack(para));
                break;
            case 107:
                return new Bool(isFalseKeyResponse);
            case 108:
                script_checkKeyResponse((Array) Interpreter.vPopBack(para), Interpreter.vPopIntBack(para));
                break;
            case 109:
                loadMapBackgroundRes(Interpreter.vPopStringBack(para));
                break;
            case 110:
                script_setGuideArrow(Interpreter.vPopIntBack(para));
                break;
            case 111:
                return new Bool(isAllEnemiesKilled);
            case 114:
                script_removeFamulus();
                break;
            case 118:
                script_setMissionSign(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para));
                break;
            case 119:
                return new Int(role.sLevel);
            case 120: {
                int index = Interpreter.vPopIntBack(para);
                if (index == 3) {
                    // With index 3 and the stages still locked, the SMS purchase screen opens and
                    // the script pauses until the purchase flow resumes it.
                    if (!isOpenAllStage) {
                        initSMS(3);
                        script.pause();
                    } else {
                        isOpenAllStage = true;
                        if (script != null) {
                            setScriptState((byte) 3);
                        }
                    }
                }
                if (index == 1) {
                    // Index 1 only shows a hint, and only while the experience multiplier is below
                    // 4.
                    if (bExpCoefficientBySMS < 4) {
                        script_showMessage("升级过慢，可到商城购买多倍经验。", 0);
                    }
                }
                break;
            }
            case 121:
                return new Bool(isSendSMSSuccess());
            case 122:
                script_loadSkillRes(Interpreter.vPopIntBack(para));
                break;
            case 123:
                script_swordDestroyed();
                break;
            case 124:
                script_setDurabilityNonLoss(Interpreter.vPopBooleanBack(para));
                break;
            case 125:
                isMaximumPower = Interpreter.vPopBooleanBack(para);
                // Full power sets EP to 1000, while cases 151 and 152 test for and set 2000.
                role.sEP = 1000;
                break;
            case 126:
                script_bossCriticalKill(Interpreter.vPopIntBack(para));
                break;
            case 127:
                integrate();
                break;
            case 128:
                script_criticalKill(Interpreter.vPopBooleanBack(para));
                break;
            case 129:
                breakSkill();
                break;
            case 130:
                return new Bool(isDurabilityToZero());
            case 131:
                timeIn(Interpreter.vPopIntBack(para),
                        Interpreter.vPopStringBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 132:
                timePause();
                break;
            case 133:
                timeContinue();
                break;
            case 134:
                timeOut();
                break;
            case 135:
                repair();
                break;
            case 136:
                recover();
                break;
            case 137:
                return new Int(getCostOfRepair());
            case 144:
                return new Bool(role.iHP < role.iFinalHP);
            case 145:
                return new Bool(role.isIntegrate);
            case 146:
                script_addExp(Interpreter.vPopIntBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 147:
                script_setFamulusLevel(Interpreter.vPopIntBack(para));
                break;
            case 148:
                initEquipPreview(Interpreter.vPopIntBack(para),
                        Interpreter.vPopIntBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 149:
                iMissionStageIndex = Interpreter.vPopIntBack(para);
                break;
            case 150:
                setAreaIndex(Interpreter.vPopIntBack(para));
                break;
            case 151:
                return new Bool(role.sEP == 2000);
            case 152:
                role.sEP = 2000;
                break;
            case 153:
                return new Int(role.famulus.sLevel);
            case 154:
                isIntroduct = Interpreter.vPopBooleanBack(para);
                break;
            case 155:
                return new Int(bag.iMoney);
            case 156:
                bloodControl(Interpreter.vPopBooleanBack(para));
                break;
            case 157:
                cdTimeControl(Interpreter.vPopBooleanBack(para));
                break;
            default:
                // The ID is printed in hex, so ID 200 shows as "c8".
                throw new Exception("No Such Func In Lib: " + Integer.toHexString(methodID));
        }

        return null;
    }

    /**
     * Only stores the flag in the shared static; other code reads turnOn.
     */
    void bloodControl(boolean isTurnOn){
        turnOn = isTurnOn;
    }

    void cdTimeControl(boolean isCdTime){
        cdTime = isCdTime;
    }

    /**
     * The active weapon's durability is refilled whichever value the flag gets. When integrated
     * that weapon is the famulus, otherwise the equipped item.
     */
    void script_setDurabilityNonLoss(boolean isNonLoss) {
        this.isDurabilityNonLoss = isNonLoss;
        if (role.isIntegrate) {
            role.famulus.iCurDurability = role.famulus.iFinalDurability;
        } else {
            role.equip.iCurDurability = role.equip.iFinalDurability;
        }
    }

    /**
     * Sets HP to the current maximum, so any HP above iFinalHP is lowered to it.
     */
    void recover() {
        role.iHP = role.iFinalHP;
        addScrollInfo("气血恢复为满值。");
    }
    /**
     * Each damaged item costs a flat 500 plus one tenth of its lost durability, summed before
     * dividing. For example, losses of 30, 0 and 120 give 2 damaged items and 150 lost points:
     * 2*500 + 150/10 = 1015. Items at full durability add nothing, and an empty bag costs 0.
     */
    int getCostOfRepair() {

        int durabilityVariance = 0;
        int destroyedNum = 0;
        int temp;
        Equip equip;

        for (int i = 0; i < bag.equipV.size(); i++) {
            equip = (Equip) bag.equipV.elementAt(i);
            temp = equip.iFinalDurability - equip.iCurDurability;
            // Only a positive gap counts, so an item above its final durability neither lowers the
            // cost nor counts as damaged.
            if (temp > 0) {
                durabilityVariance += temp;
                destroyedNum++;
            }
        }

        iCostOfRepair = destroyedNum * 500 + durabilityVariance / 10;
        return iCostOfRepair;
    }

    String getRepairInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("是否花费");
        // Splits the cost at 10000 silver per gold. 25300 reads "2金5300银", 20000 reads "2金" with
        // the silver part dropped, and 800 reads "800银".
        if (iCostOfRepair / 10000 > 0) {
            sb.append(iCostOfRepair / 10000);
            sb.append("金");
            if (iCostOfRepair % 10000 > 0) {
                sb.append(iCostOfRepair % 10000);
                sb.append("银");
            }
        } else {
            sb.append(iCostOfRepair);
            sb.append("银");
        }

        sb.append("修理全部武器？");
        return sb.toString();
    }

    /**
     * Charges the cost cached by the last getCostOfRepair call, so that call must come first or a
     * stale amount is used. When money is short, nothing is charged and no durability changes.
     */
    void repair() {
        if (bag.iMoney >= iCostOfRepair) {
            bag.iMoney -= iCostOfRepair;
            for (int i = 0; i < bag.equipV.size(); i++) {
                Equip equip = (Equip) bag.equipV.elementAt(i);
                equip.iCurDurability = equip.iFinalDurability;
            }

            script_showMessage("修理成功", 0);
        } else {
            script_showMessage("银两不足", 0);
            return;
        }
    }

    public boolean isDurabilityToZero() {
        // Checks the weapon currently in use: the famulus while integrated, otherwise the equipped
        // item.
        return role.isIntegrate ? (role.famulus.iCurDurability == 0) : (role.equip.iCurDurability == 0);
    }

    /**
     * The sprite with this ID is cast to Enemy, so the ID must name an enemy. The role is locked
     * onto it before the enemy plays action 22.
     */
    public void script_bossCriticalKill(int id) {
        Enemy e = (Enemy) getSprite(id);
        role.isLocked = true;
        role.enemy = e;
        e.act(Enemy.BOSS_ACT_CRITICAL_KILL_START);
        e.isBossCriticalKill = true;
    }

    public void script_loadSkillRes(int skillIndex) {
        role.loadSkillRes(skillIndex);
    }

    public void script_useSkill(int skillIndex, int level) {
        // Indices below 14 map to action index+7, so skill 5 plays action 12. Indices 14 to 21 all
        // play action 21. From 22 up no action starts, but the script skill flags below are still
        // set.
        if (skillIndex < 14) {
            role.act((byte) (skillIndex + 12 - 5));
        } else if (skillIndex < 22) {
            role.act(Role.ACT_SKILL10);
        }

        role.isUseSkillByScript = true;
        // The level is narrowed to a byte, so values outside -128..127 wrap.
        role.bSkillLevelByScript = (byte) level;
    }

    private boolean isSendSMSSuccess() {
        return isOpenAllStage;
    }

    /**
     * Case-insensitive. "l", "r" and "u" give 0, 1 and 2. Every other string, "d" included, gives
     * 3.
     */
    private byte getDir(String str) {
        String s = str.toLowerCase();
        if (s.compareTo("l") == 0) {
            return 0;
        } else if (s.compareTo("r") == 0) {
            return 1;
        } else if (s.compareTo("u") == 0) {
            return 2;
        } else {
            return 3;
        }
    }
    /**
     * Remaining seconds = total minus elapsed wall time, with paused time taken out. For example,
     * a total of 300 with 70 s elapsed and 10 s paused leaves 240, shown as 4:00.
     */
    private void cycleTimeCounter() {
        if (isTimeIn) {
            long currentTime = iRemainingTime
                    - ((System.currentTimeMillis() - lPauseDuration - lStageStartTime) / 1000);
            this.second = (byte) (currentTime % 60);
            this.minute = (byte) (currentTime / 60);

            if (currentTime <= 0) {
                // The flag is cleared before the timeout script runs, so the script fires only
                // once even if later ticks still see a non-positive time.
                isTimeIn = false;
                script_call(timeOutScript,
                        isLoadingAfterTimeOut);
            }
        }
    }

    /**
     * Starting a timer discards any earlier pause total and restarts the clock from now.
     */
    private void timeIn(int totalTime, String script, boolean isToLoading) {
        iRemainingTime = totalTime;
        timeOutScript = script;
        isLoadingAfterTimeOut = isToLoading;
        lStageStartTime = System.currentTimeMillis();
        // The reset has to happen before lStageStartTime is used, or pauses from an earlier timer
        // would be counted against this one.
        lPauseDuration = 0;
        isTimeIn = true;

        int currentTime = (int) (System.currentTimeMillis()
                - lPauseDuration - lStageStartTime) / 1000;
        int remainingTime = iRemainingTime - currentTime;
        this.second = (byte) (remainingTime % 60);
        this.minute = (byte) (remainingTime / 60);
    }

    private void timeOut() {
        isTimeIn = false;
    }

    /**
     * Only records when the pause began; time passes uncounted only once timeContinue adds it to
     * lPauseDuration.
     */
    private void timePause() {
        lPauseTime = System.currentTimeMillis();
    }

    private void timeContinue() {
        // Pauses add up, so several pause/continue pairs all shift the deadline.
        lPauseDuration += System.currentTimeMillis() - lPauseTime;
    }

    /**
     * Draws nothing unless a timer is running. Seconds below 10 get a leading zero, so 4 min 5 s
     * shows as "4:05".
     */
    public void drawRemainingTime(Graphics g, int x, int y) {
        if (isTimeIn) {
            int width = font.stringWidth("剩余时间 ");
            Tool.drawString(g,"剩余时间 ", x, y,
                    0xff0000, 0xFFFFFFFF);
            StringBuffer sb = new StringBuffer("");
            sb.append(minute);
            sb.append(":");
            if (second < 10) {
                sb.append("0");
            }
            sb.append(second);
            Tool.drawString(g,sb.toString(), x + width, y,
                    0x000000, 0xFFFFFFFF);
        }
    }
	
	@Override
	public void script_setMissionText(String title, String info,
			com.fenroto.script.Array rewards, boolean isBranch) {
		if (isBranch == false) {
			mainMissionTitle = title;
			mainMissionInfo = info;
		} else {
			branchMissionTitle = title;
			branchMissionInfo = info;
			// an empty branch title clears the pending tasks
			if (title == null || title.trim().length() < 1) {
				taskV.removeAllElements();
		
			}
		}

		// Always fills exactly three reward slots, row 0 for the main mission and row 1 for the
		// branch; missing entries become -1, so two rewards give [a, b, -1]. Every entry must be
		// an Int.
		for (int m = 0; m < 3; m++) {
			if (isBranch == false) {
				if (m < rewards.getLength()) {
					missionHortation[0][m] = ((Int) rewards.getValue(m))
							.getVal();
				} else {
					missionHortation[0][m] = -1;
				}
			
			} else {
				if (m < rewards.getLength()) {
					missionHortation[1][m] = ((Int) rewards.getValue(m))
							.getVal();
				} else {
					missionHortation[1][m] = -1;
				}
			}
		}
		
		addScrollInfo("\u5f53\u524d\u4efb\u52a1\u5df2\u66f4\u65b0\u3002\u8bf7\u5728\u7cfb\u7edf\u83dc\u5355\u67e5\u770b");
	}

	@Override
	public void script_call(String sFile, boolean isWaiting) {
		// scriptFileToRunV and loadingStateV are parallel: each file is paired with a byte, 1 when
		// waiting and 0 otherwise, so both must grow together.
		scriptFileToRunV.addElement(sFile);
		if (isWaiting) {
			loadingStateV.addElement(new Byte((byte) 1));
		} else {
			loadingStateV.addElement(new Byte((byte) 0));
		}
	}

	@Override
	public void script_loadStart(String stageName) {
		Common.clearKeyStates();
		this.stageName = stageName;
		// A failure in initMapElement is printed and swallowed so the load still goes on.
		try {
			initMapElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		iRolePreCellX = -1;
		iRolePreCellY = -1;
		isExpRoom=false;
	}

	@Override
	public void script_loadFinish(boolean isOtherState) {
		Common.clearKeyStates();
		// SCRIPT_VARIABLES must hold at least two names; index 1 names the variable that gives the
		// stage ID.
		iCurrentStageID = Interpreter
				.getValue(SCRIPT_VARIABLES[1]).getVal();
		isLoadFinish = true;
		this.isOtherState = isOtherState;
		if (scriptState == 1) {
			script.pause();
		}
	}
	@Override
	public void script_loadMap(String mFile) {
		map = new GameMap(SCREEN_WIDTH, SCREEN_HEIGHT);
		map.loadData(mFile);
	}

	void script_setTask(com.fenroto.script.Array stageIDs,
			com.fenroto.script.Array enemyIDs, com.fenroto.script.Array enemyNums,
			String script, boolean goNow) {

		int[] stageID = new int[stageIDs.getLength()];
		for (int i = 0; i < stageID.length; i++) {
			stageID[i] = ((Int) stageIDs.getValue(i)).getVal();
		}

		int[] enemyID = new int[enemyIDs.getLength()];
		for (int i = 0; i < enemyID.length; i++) {
			enemyID[i] = ((Int) enemyIDs.getValue(i)).getVal();
		}

		int[] enemyNum = new int[enemyNums.getLength()];
		for (int i = 0; i < enemyNum.length; i++) {
			enemyNum[i] = ((Int) enemyNums.getValue(i)).getVal();
		}

		Task task = new Task(stageID, enemyID, enemyNum, script, goNow);
		taskV.addElement(task);
	}
	@Override
	public int script_getRnd(int min, int max) {
		return Tool.getNextRnd(min, max);
	}
	@Override
	public void script_showText(String str) {
		showMessage(str, 0, MESSAGE_SCREEN);
		script.pause();
	}
	@Override
	public void script_showMessage(String str, int time) {
		showMessage(str, time, MESSAGE_WINDOW);
		script.pause();
	}
	
	@Override
	public int getLastChoice() {
		return lastChoiceIndex;
	}

	@Override
	public void script_showChoice(String info, com.fenroto.script.Array choices, boolean isClosable) {
		String[] choicesStr = new String[choices.getLength()];
		for (int i = 0; i < choicesStr.length; i++) {
			choicesStr[i] = ((Str) choices.getValue(i)).getVal();
		}
		showChoice(info, choicesStr, isClosable);
		script.pause();
	}

	public void showChoice(String info, String[] items, boolean bClose) {
		if (info == null) {
			choiceInfo = null;
		} else if (info.length() == 0) {
			choiceInfo = null;
		} else {
			choiceInfo = new StyledText(info, 180, 80, Font.fontChinaH / 10,
					Font.fontChinaH, font);
		}
		int ih = FontHeight + 5;
		// Each item is the font height plus 5 pixels tall.
		choiceList = new XList(items, 120, ih, 3, font, true);
		isChoiceClosable = bClose;

		// -1 means no choice has been made yet, and getLastChoice returns it until one is.
		lastChoiceIndex = -1;

		bGameState = STATE_CHOICE;

	}

	public void drawChoice(Graphics g) {
		int listY;
		if (choiceInfo != null) {
			int tw = choiceInfo.getWidth();
			int th = choiceInfo.getHeight();
			// Centred horizontally; a text 173 wide gives (533 - 173) >> 1 = 180.
			int tx = (SCREEN_WIDTH - tw) >> 1;
			int ty = 50;
			listY = ty + th + 30;
			drawRoundRectBGByTile(g, uiBGImg, tx - 10, 40, uiBGImg.getHeight(),
					uiBGImg.getHeight(), tw + 20, th + 20);
			choiceInfo.draw(g, tx, ty);
		} else {
			// Without info text the list starts a quarter down the screen, 80 for a height of 320.
			listY = SCREEN_HEIGHT / 4;
		}
		if (choiceList == null) {
			return;
		}
		int listW = choiceList.getWidth();
		int listH = choiceList.getHeight();
		int listX = (SCREEN_WIDTH - listW) >> 1;
		drawRoundRectBGByTile(g, uiBGImg, listX - 30, listY - 15,
				uiBGImg.getHeight(), uiBGImg.getHeight(), listW + 60, listH
						+ 30);
		drawXList(g, choiceList, listX, listY, (byte) 0);
	}

	public void drawXList(Graphics g, XList xList, int dx, int dy, byte bType) {
		// Returning on an empty list also keeps drawListBar from dividing by a zero item count.
		if (xList.getItemNum() <= 0) {
			return;
		}

		int[] fomat = new int[] { 13947468, 0, 2 };
		int[] focusFomat = new int[] { 0x00ffffff, 0, 2 };

		int listW = xList.getWidth();
		int listH = xList.getHeight();
		int listX = dx;
		int listY = dy;

		g.setColor(0x83699f);
		int ih = xList.getItemHeight();

		// highlight frame behind the focused item
		int focusY = listY + xList.getFocusIndexInPage() * ih;
		g.drawRect(listX - 4 - 1, focusY, listW + 8 + 1, ih - 1);
		g.fillRect(listX - 4 + 1, focusY + 2, listW + 8 - 2, ih - 4);

		xList.draw(g, listX, listY, fomat, focusFomat, bType);
		drawListBar(g, xList, listX, listY, listW, listH);
	}

	private void drawListBar(Graphics g, XList xList, int listX, int listY,
			int listW, int listH) {
		int sclX = listX + listW + 7;
		int sclY = listY;
		int sclW = 6;
		int sclH = listH;

		Tool.fillRect(g, sclX, sclY, sclW, sclH, 0xd2d6cd, -1, true);

		int blockW = 4;
		int blockX = 1;
		int blockTotalH = sclH - 2;
		// The thumb gets an equal share of the track but at least 3 pixels: a list 102 high has a
		// 100 track, and 50 items give 2, raised to 3.
		int blockH = blockTotalH / xList.getItemNum();

		if (blockH < 3) {
			blockH = 3;
		}
		int blockY = blockTotalH * xList.getFocusIndex()
				/ xList.getItemNum();

		// Keeps the enlarged thumb inside the track: focus 49 of 50 gives 98, and 98 + 3 > 100
		// moves it to 97.
		if (blockY + blockH > blockTotalH) {
			blockY = blockTotalH - blockH;
		}
		Tool.fillRect(g, sclX + blockX, sclY + blockY + 1, blockW, blockH,
				0x575c65, -1, true);
	}

	private void cycleChoice() {

		if (choiceInfo != null) {
			choiceInfo.cycle();
		}

		choiceList.cycle();

	}
	void showMessage(String str, int time, byte type) {
		Common.clearKeyStates();

		lSleepTimeMills = time;
		lMessageTimeMills = 0;

		StyledText msg = null;
		// Only types 0 and 1 build a text.
		if (type == MESSAGE_SCREEN) {
			msg = new StyledText(str, SCREEN_WIDTH - 20, SCREEN_HEIGHT - 50,
					Font.fontChinaH / 10, Font.fontChinaH, font);
		} else if (type == MESSAGE_WINDOW) {
			msg = new StyledText(str, SCREEN_WIDTH - 20, SCREEN_HEIGHT / 3,
					Font.fontChinaH / 10, Font.fontChinaH, font);
			msg.setLineCenter();
		}

		// a message already on screen queues the new one
		if (message == null) {
			message = msg;
			messageType = type;
		} else {
			messageSet.addElement(msg);
			messageTypeSet.addElement(new Byte(type));
			messageDurationSet.addElement(new Integer(time));
		}

		setGameState(STATE_MESSAGE);

	}

	void drawMessage(Graphics g) {
		if (message != null) {
			if (messageType == MESSAGE_SCREEN) {
				Common.fillUIRect(g, 0);
				int mx = 10;
				int my = 50;
				message.draw(g, mx, my);
			} else if (messageType == MESSAGE_WINDOW) {
				int mx = 10;
				int my = ((SCREEN_HEIGHT - message.getHeight()) >> 1) - 10;
				int iVisibleHeight = 0;
				// The background grows with the revealed part of the text, never past its full
				// height.
				if (message.iVisibleHeight < message.getHeight()) {
					iVisibleHeight = message.iVisibleHeight;
				} else {
					iVisibleHeight = message.getHeight();
				}
				drawRoundRectBGByTile(g, uiBGImg, 0, my - 10,
						uiBGImg.getHeight(), uiBGImg.getHeight(), SCREEN_WIDTH,
						iVisibleHeight + 20);

				message.draw(g, mx, my);
				// The key-press tip is drawn only for a message with no duration.
				if (lSleepTimeMills == 0) {
					keyPressTipAS.drawFrameCycle(g, 4, Tool.countTimes, SCREEN_WIDTH
							- 10, my + iVisibleHeight);
				}
			}
		}
	}

	
	@Override
	public void script_stopMusic() {
	}
	@Override
	public void script_setMapFlag(int cx, int cy, int layerIndex,
			boolean isCanPass) {
		if (map != null) {
			map.setMapFlag(cx, cy, layerIndex, isCanPass);
		}
	}
	
	@Override
	public void script_addMoney(int coins, boolean needPaused) {
		if (coins > 0) {
			bag.iMoney += coins;
			if (needPaused) {
				showMessage("\u83b7\u5f97  <c=" + COLORS[3] + ",0,1>" + coins + "\u94f6\u4e24",
						0, MESSAGE_WINDOW);
			}
		} else {
			// A debit larger than the balance is refused and leaves the money unchanged; one equal
			// to it brings it to 0. A zero amount falls through to here and adds nothing.
			if (Math.abs(coins) > bag.iMoney) {
				if (needPaused) {
					showMessage("\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u94f6\u4e24\uff01", 0, MESSAGE_WINDOW);
				}
			} else {
				bag.iMoney += coins;
				if (needPaused) {
					showMessage("\u5931\u53bb  <c=" + COLORS[3] + ",0,1>"
							+ Math.abs(coins) + "\u94f6\u4e24", 0, MESSAGE_WINDOW);
				}
			}
		}
		if (needPaused) {
			script.pause();
		}
	}

	@Override
	public void script_addEquip(int equipID, int level, boolean needPause) {
		
		// equipID indexes equipDatas directly and must be in range.
		Equip temp = new Equip(equipDatas[equipID], level, true);

		bag.addEquip(temp);
		if (needPause) {
			showMessage("\u5f97\u5230" + temp.nameInfo(), 0, MESSAGE_WINDOW);
			script.pause();
		}
	}

	@Override
	public void script_delEquip(int equipID) {
		bag.deleteEquip(equipDatas[equipID]);
	}

	@Override
	public void script_putOnEquip(int equipID) {
		if (equipID >= 0) {
			Equip temp = null;
			// Searches from the end, so the most recently added matching equip is worn.
			for (int i = bag.equipV.size() - 1; i >= 0; i--) {
				temp = (Equip) bag.equipV.elementAt(i);
				if (temp.data.bID == equipID) {
					break;
				}
				temp = null;
			}
			if (temp != null) {
				role.updateEquipment(temp);
			}
		} else {

			// A negative ID reloads the weapon images into slot 4 and re-enables attacks;
			// script_takeOffEquip clears that slot.
			role.reload(role.weaponStr, 4);
			
			isAttackable = true;
		}
	}

	@Override
	public void script_takeOffEquip() {
		role.actionSet.images[4] = null;
		isAttackable = false;
	}


	public void script_swordDestroyed() {
		// While integrated only the famulus loses durability, without the destroySword effects.
		if (role.isIntegrate) {
			role.famulus.iCurDurability = 0;
		} else {
			// The check stops destroySword from running again on an already broken sword.
			if (role.equip.iCurDurability > 0) {
				destroySword();
			}
		}
	}

	void destroySword() {
		role.equip.iCurDurability = 0;
		isDurabilityToZero = true;
		bEffectCounter = 0;
		role.sCDCount[0] = 0;
		role.sCDCount[1] = 0;
		if (role.famulus != null) {
			if (role.famulus.bActID == 3) {
				role.famulus.initAct();
			}
		}
	}

	@Override
	public void script_addProp(int propID, int num, boolean isPaused) {

		bag.addProp(propDatas[propID], num);
		// This Prop only supplies the name for the message; the bag already holds the count.
		Prop temp = new Prop(propDatas[propID], num);
		if (isPaused) {
			showMessage("\u5f97\u5230 <c=" + COLORS[3] + ">" + num + "</c>\u4e2a"
					+ temp.nameInfo() + "!", 0, MESSAGE_WINDOW);
			script.pause();
		}
	}

	@Override
	public void script_delProp(int propID, int num) {
		bag.deleteProp(propDatas[propID].bID, num);
	}

	@Override
	public int getPropNum(int propID) {
		Prop prop = null;
		for (int i = 0; i < bag.propV.size(); i++) {
			prop = (Prop) bag.propV.elementAt(i);
			if (prop.data.bID == propID) {
				return prop.number;
			}
		}
		return 0;
	}

	@Override
	public void script_addExp(int exp, boolean isShowMessage) {
		// Experience is scaled by bExpCoefficientBySMS, and the message shows the scaled value: a
		// coefficient of 2 and exp 50 give 100.
		role.addExp(bExpCoefficientBySMS * (exp));
		if (isShowMessage) {
			showMessage("\u5f97\u5230 <c=" + COLORS[1] + ">" + bExpCoefficientBySMS
					* (exp) + "</c>\u70b9\u7ecf\u9a8c!", 0, MESSAGE_WINDOW);
		}
	}
	
	@Override
	public void setSpriteMove(int spriteID, int distance) {
		Sprite spr = getSprite(spriteID);
		if (spr != null) {
			spr.iMoveDistance = distance;
		}
	}

	@Override
	public void script_screenMoveTo(int x, int y, int vel, boolean isMove) {
		iScreenMoveVX = vel;
		iScreenMoveVY = vel;
		// target view origin centres the given point, clamped to the map
		int moveToX = x - (SCREEN_WIDTH >> 1);
		int moveToY = y - (SCREEN_HEIGHT >> 1);
		if (moveToX < 0) {
			moveToX = 0;
		}
		// The upper bound is applied after the lower one, so on a map narrower than the screen the
		// origin ends up negative.
		if (moveToX > map.sMapWidth - SCREEN_WIDTH) {
			moveToX = map.sMapWidth - SCREEN_WIDTH;
		}
		if (moveToY < 0) {
			moveToY = 0;
		}
		if (moveToY > map.sMapHeight - SCREEN_HEIGHT) {
			moveToY = map.sMapHeight - SCREEN_HEIGHT;
		}
		iScreenMoveToX = moveToX;
		iScreenMoveToY = moveToY;
		// Saving the current view lets script_screenMoveBack return to it.
		if (isMove) {
			iScreenBackX = iViewMapX;
			iScreenBackY = iViewMapY;
		}
		bGameState = STATE_SCREEN_MOVE;
		script.pause();
	}
	@Override
	public void script_screenMoveBack(int vel, boolean isMove) {
		iScreenMoveToX = iScreenBackX;
		iScreenMoveToY = iScreenBackY;
		iScreenMoveVX = vel;
		iScreenMoveVY = vel;
		// With isMove, the saved point becomes the view before the move, so repeated calls swap
		// between two positions.
		if (isMove) {
			iScreenBackX = iViewMapX;
			iScreenBackY = iViewMapY;
		}
		bGameState = STATE_SCREEN_MOVE;
		script.pause();
	}
	@Override
	public void setScreenMove(int offsetX, int offsetY, int vel, boolean isMove) {
		isScreenMoving = true;
		iScreenMoveVX = offsetX > 0 ? vel : -vel;
		if (offsetX == 0) {
			iScreenMoveVX = 0;
		}
		iScreenMoveVY = offsetY > 0 ? vel : -vel;
		if (offsetY == 0) {
			iScreenMoveVY = 0;
		}
		// The move lasts the longer offset divided by vel in whole steps: offsets 100 and 40 at
		// vel 6 take 16. vel must not be 0.
		iScreenMoveTotalTime = Math.abs(offsetX) > Math.abs(offsetY) ? Math
				.abs(offsetX)
				/ vel : Math.abs(offsetY)
				/ vel;
		iScreenMoveTimes = 0;
		if (isMove) {
			iScreenBackX = iViewMapX;
			iScreenBackY = iViewMapY;
		}
	}
	@Override
	public void setScreenStayDuration(int duration) {
		isCountByFrame = true;
		iScreenStayCounter = 0;
		iScreenStayDuration = duration;
		// The previous state is kept so the stay can return to it.
		bPreState = bGameState;
		bGameState = STATE_SCREEN_STAY;
		script.pause();
	}
	@Override
	public void sleep(int duration) {
		// Unlike setScreenStayDuration, this wait does not count by frame.
		isCountByFrame = false;
		iScreenStayCounter = 0;
		iScreenStayDuration = duration;
		bPreState = bGameState;
		bGameState = STATE_SCREEN_STAY;
		script.pause();
	}
	@Override
	public void setScreenPos(int x, int y) {
		iScreenBackX = iViewMapX;
		iScreenBackY = iViewMapY;
		// The point is centred with no clamping to the map edges.
		iViewMapX = x - (SCREEN_WIDTH >> 1);
		iViewMapY = y - (SCREEN_HEIGHT >> 1);
		map.setViewPosInMap(iViewMapX, iViewMapY);
	}

	@Override
	public void setScreenStay(boolean isScreenStay) {
		this.isScreenStay = isScreenStay;
	}
	@Override
	public void setVibrate(int vibrateTimes, int vibrateDirection) {
		isVibrate = true;
		// -1 keeps the screen shaking practically without end
		if (vibrateTimes == -1) {
			// -1 maps to a billion ticks.
			iScreenVibrateNums = 1000000000;
		} else {
			iScreenVibrateNums = vibrateTimes;
		}
		bVibrateType = (byte) vibrateDirection;
	}

	@Override
	public void stopVibrate() {
		iVibrateX = 0;
		iVibrateY = 0;
		isVibrate = false;
	}
	void cycleVibrate() {
		if (isVibrate && iScreenVibrateNums > 0) {
			// The phase follows the remaining count mod 4. Type 0 steps through (2,2), (4,0),
			// (2,2), (0,0); type 1 moves vertically by 2, -2, 1, -1. Any other type keeps the last
			// offsets.
			if (iScreenVibrateNums % 4 == 0) {
				if (bVibrateType == 0) {
					iVibrateX = 2;
					iVibrateY = 2;
				} else if (bVibrateType == 1) {
					iVibrateX = 0;
					iVibrateY = 2;
				}
			} else if (iScreenVibrateNums % 4 == 1) {
				if (bVibrateType == 0) {
					iVibrateX = 4;
					iVibrateY = 0;
				} else if (bVibrateType == 1) {
					iVibrateX = 0;
					iVibrateY = -2;
				}
			} else if (iScreenVibrateNums % 4 == 2) {
				if (bVibrateType == 0) {
					iVibrateX = 2;
					iVibrateY = 2;
				} else if (bVibrateType == 1) {
					iVibrateX = 0;
					iVibrateY = 1;
				}
			} else {
				if (bVibrateType == 0) {
					iVibrateX = 0;
					iVibrateY = 0;
				} else if (bVibrateType == 1) {
					iVibrateX = 0;
					iVibrateY = -1;
				}
			}
			iScreenVibrateNums--;
			// Reaching zero resets the offsets through stopVibrate.
			if (iScreenVibrateNums == 0) {
				stopVibrate();
			}
		}
	}

	@Override
	public void script_setMapScript(int cellX, int cellY, String scriptFile) {
		boolean isFind = false;
		if (scriptFile == null) {
			scriptFile = "";
		}
		// an empty script file removes the cell's script
		for (int i = 0; i < mapScripts.size(); i++) {
			MapScript mScript = (MapScript) mapScripts.elementAt(i);
			if (mScript.cellX == cellX && mScript.cellY == cellY) {
				isFind = true;
				if (scriptFile.length() == 0) {
					mapScripts.removeElementAt(i);
					
				} else {
					mScript.scriptFile = scriptFile;
				}
				// Each cell holds at most one entry, since one is only added when none is found.
				break;
			}
		}
		
		if (isFind == false && scriptFile.length() > 0) {
			mapScripts.addElement(new MapScript(cellX, cellY, scriptFile));
		}
	}
	@Override
	public void script_delMapScript(String scriptFile) {
		for (int i = 0; i < mapScripts.size(); i++) {
			MapScript mScript = (MapScript) mapScripts.elementAt(i);
			if (mScript.scriptFile.equals(scriptFile)) {
				mapScripts.removeElementAt(i);
				System.out.println("mapScripts=" + scriptFile);
				// Steps back after a removal so the element that shifted into place is checked
				// too.
				i--;
			}
		}
		
	}
	
	public String getMapScript(int cellX, int cellY) {
		for (int i = 0; i < mapScripts.size(); i++) {
			MapScript ms = (MapScript) mapScripts.elementAt(i);
			if (ms.cellX == cellX && ms.cellY == cellY) {
				return ms.scriptFile;
			}
		}
		// null when the cell has no script.
		return null;
	}

    void script_setSpriteAction(int sprID, int actionID, int duration, boolean isKeepFrame, boolean isCenter, int attackModeID)
    {
        Sprite spr = this.getSprite(sprID);
        if (spr != null)
        {
            boolean isSpriteExist = false;
            // A sprite is added to the script-controlled list only once per ID;
            // script_initSpriteAction removes it again.
            for (int i = 0; i < this.sprsByScriptControlV.size(); i++)
            {
                Sprite spr1 = (Sprite) this.sprsByScriptControlV.elementAt(i);
                if (sprID == spr1.ID)
                {
                    isSpriteExist = true;
                    break;
                }
            }
            if (!isSpriteExist)
            {
                this.sprsByScriptControlV.addElement(spr);
            }
            spr.iCurActionID = actionID;
            spr.iCurFrameIndex = 0;
            if (duration > 0)
            {
                spr.iDurationFrame = duration;
            }
            else
            {
                // A non-positive duration falls back to the action's last frame index, so the
                // action plays through once.
                spr.iDurationFrame = spr.actionSet.actionDatas[actionID].frameNum - 1;
            }
            spr.isKeepFrame = isKeepFrame;
            spr.isSpriteAnimate = true;
            spr.isDrawInScreenCenter = isCenter;
            spr.curAction = spr.actionSet.actionDatas[spr.iCurActionID];
            spr.curFrame = spr.actionSet.frameDatas[spr.curAction.frameID[spr.iCurFrameIndex]];
            // Here attackModeID is 1-based and 0 means none, so 3 selects attack point 2. Types 9
            // and 10 are enemy types, which makes the Enemy cast valid.
            if (attackModeID > 0 && (spr.bType == Sprite.TYPE_BOSS || spr.bType == Sprite.TYPE_ENEMY))
            {
                ((Enemy) spr).setAttackPoint(attackModeID - 1);
            }
        }
    }

    void script_setSpritesAction(com.fenroto.script.Array sprID, com.fenroto.script.Array actionID,
            com.fenroto.script.Array startFrame, com.fenroto.script.Array endFrame,
            com.fenroto.script.Array isKeepFrame, com.fenroto.script.Array attackModeID, int pauseDuration)
    {
        int num = sprID.getLength();
        // Replaces the shared array also used by the move commands. IDs that are not on stage
        // leave null entries.
        this.sprsByScriptControl = new Sprite[num];
        for (int i = 0; i < num; i++)
        {
            this.sprsByScriptControl[i] = this.getSprite(((Int) sprID.getValue(i)).getVal());
            if (this.sprsByScriptControl[i] != null)
            {
                this.sprsByScriptControl[i].iCurActionID = ((Int) actionID.getValue(i)).getVal();
                // The action plays from startFrame for the frames up to endFrame.
                this.sprsByScriptControl[i].iCurFrameIndex = ((Int) startFrame.getValue(i)).getVal();
                this.sprsByScriptControl[i].iDurationFrame = ((Int) endFrame.getValue(i)).getVal()
                        - ((Int) startFrame.getValue(i)).getVal();
                this.sprsByScriptControl[i].isKeepFrame = ((Bool) isKeepFrame.getValue(i)).getVal();
                this.sprsByScriptControl[i].isSpriteAnimate = true;
                int atkModeID = ((Int) attackModeID.getValue(i)).getVal();
                // Unlike script_setSpriteAction, attack modes here are 0-based and a negative
                // value means none.
                if (atkModeID >= 0 && (this.sprsByScriptControl[i].bType == Sprite.TYPE_BOSS || this.sprsByScriptControl[i].bType == Sprite.TYPE_ENEMY))
                {
                    ((Enemy) this.sprsByScriptControl[i]).setAttackPoint(atkModeID);
                }
            }
        }
        // The script stays paused until the game loop resumes it after these actions.
        this.script.pause();
    }

    void script_initSpriteAction(int sprID)
    {
        Sprite me = this.getSprite(sprID);
        if (me != null)
        {
            me.isKeepFrame = false;
            me.isSpriteAnimate = false;
            me.initAct();
            this.sprsByScriptControlV.removeElement(me);
        }
    }

    void script_lockSprite(int sprID, boolean isLocked)
    {
        Sprite me = this.getSprite(sprID);
        if (me != null)
        {
            me.isLocked = isLocked;
            if (isLocked)
            {
                // Locking a sprite also resets it to its initial action.
                me.initAct();
            }
        }
    }

    void script_addFamulus(int level)
    {
        this.role.famulus = new Famulus(this.role, (short) level);
        this.role.famulus.initData();
        this.addMapElement(this.role.famulus);
    }

    /**
     * Requires an existing famulus. getLevelUpExp runs before initData for the new level.
     */
    void script_setFamulusLevel(int level)
    {
        this.role.famulus.sLevel = (short) level;
        this.role.famulus.getLevelUpExp();
        this.role.famulus.initData();
    }

    void script_removeFamulus()
    {
        if (this.role.famulus != null)
        {
            this.role.famulus.freeSprite();
            this.role.famulus = null;
        }
    }

    void script_setSpriteFace(int npcID, int faceID, int num)
    {
        Sprite me = this.getSprite(npcID);
        if (me != null)
        {
            me.iFaceIndex = faceID;
            me.iFaceFrameIndex = 0;
            // Plays the face action num times. For example, 4 frames shown twice gives a duration
            // of 4 * 2 - 1 = 7.
            me.iFaceDuration = faceAS.actionDatas[faceID].frameNum * num - 1;
        }
    }

    private void script_setMissionSign(int npcID, int signIndex)
    {
        Sprite me = this.getSprite(npcID);
        if (me != null)
        {
            me.iSignIndex = signIndex;
        }
    }

    public void script_addSprite(int id, int sortID, byte dir, int mx, int my, int layerIndex) throws Exception
    {
        SpriteBaseData data = null;
        int i;
        for (i = 0; i < sprBaseData.length; i++)
        {
            data = sprBaseData[i];
            if (data.sortID == sortID)
            {
                break;
            }
        }
        if (i == sprBaseData.length)
        {
            throw new Exception("No Such SortID: " + sortID);
        }
        Sprite spr;
        switch (data.bType)
        {
            // Types 1 to 5 are stage objects, and 9 to 11 are enemies built from the EnemyData
            // with the same sortID. Any other type becomes an NPC.
            case Sprite.TYPE_SCENE:
            case Sprite.TYPE_SCENE_NON_COLLISION:
            case Sprite.TYPE_SPRITE_SKY:
            case Sprite.TYPE_SPRITE_GROUND:
            case Sprite.TYPE_SWITCH:
                spr = new StageSprite(id, data, mx, my);
                break;
            case Sprite.TYPE_ENEMY:
            case Sprite.TYPE_BOSS:
            case Sprite.TYPE_ELITE:
            {
                EnemyData eData = null;
                for (i = 0; i < enemyDatas.length; i++)
                {
                    eData = enemyDatas[i];
                    if (eData.sortID == sortID)
                    {
                        break;
                    }
                }
                if (i == enemyDatas.length)
                {
                    throw new Exception("No Such SortID: " + sortID);
                }
                spr = new Enemy(id, eData, mx, my);
                break;
            }
            default:
                spr = new NPCSprite(id, data, mx, my);
                ((NPCSprite) spr).setInitDir(dir);
                break;
        }
        spr.setDir(dir);
        spr.iLayerIndex = layerIndex;
        this.addMapElement(spr);
    }

    void script_setEnemyLevel(int sortID, int level)
    {
        for (int i = 0; i < this.spriteInStage.size(); i++)
        {
            Sprite spr = (Sprite) this.spriteInStage.elementAt(i);
            if (spr != null && spr.iSortID == sortID)
            {
                // level is capped at 150
                ((Enemy) spr).sLevel = (short) (level > 150 ? 150 : level);
                ((Enemy) spr).initData();
            }
        }
    }

    public void script_initRole(int mx, int my, byte dir)
    {
        this.role.iMapX = mx;
        this.role.iMapY = my;
        this.role.setDir(dir);
        this.role.initAct();
        if (this.role.famulus != null)
        {
            // The famulus is placed on the role's tile with the same facing.
            this.role.famulus.iMapX = mx;
            this.role.famulus.iMapY = my;
            this.role.famulus.setDir(dir);
        }
        // The screen is moved only after the role and famulus are placed, so it centres on the new
        // position.
        this.moveScreen();
    }

    public void script_initFamulus(int mx, int my, byte dir)
    {
        this.role.famulus.iMapX = mx;
        this.role.famulus.iMapY = my;
        this.role.famulus.setDir(dir);
    }

    public void script_setDir(int id, byte dir)
    {
        Sprite npc = this.getSprite(id);
        if (npc != null)
        {
            npc.setDir(dir);
        }
    }

    private void script_setGuideArrow(int id)
    {
        if (id < 0)
        {
            this.role.target = null;
        }
        else
        {
            this.role.target = this.getSprite(id);
            // The target's stage is recorded with the guide target. A negative ID clears the
            // guide.
            this.role.iTargetStageID = this.iCurrentStageID;
        }
    }

    public void script_checkKeyCode(int keyCode)
    {
        // Tutorial state 2 waits for this single key code; tip index -1 shows no key tip.
        this.bKeyResponsePoint = (byte) keyCode;
        this.bKeyPressTipIndex = -1;
        this.bTurtorialState = 2;
        this.script.pause();
    }

    public void script_checkKeyResponse(com.fenroto.script.Array arg, int index)
    {
        this.bKeyPressTipIndex = (byte) index;
        int i;
        // Index 0 starts a new tutorial sequence, so all four key flags are reset to true.
        if (index == 0)
        {
            this.isTurtorialKey = new boolean[4];
            for (i = 0; i < this.isTurtorialKey.length; i++)
            {
                this.isTurtorialKey[i] = true;
            }
        }
        // The accepted key list is replaced, not appended to.
        this.keyCodeV.removeAllElements();
        int num = arg.getLength();
        for (i = 0; i < num; i++)
        {
            this.keyCodeV.addElement((Int) arg.getValue(i));
        }
        this.bTurtorialState = 1;
        this.script.pause();
    }

    private void script_hideUI(boolean hide)
    {
        this.isHideUI = hide;
    }

    private void initMoveNPCs(int num)
    {
        this.sprsByScriptControl = new Sprite[num];
        this.movingSpriteDir = new int[num];
        this.movingSpriteStep = new int[num];
        this.movingSpriteTotalDistance = new int[num];
        this.movingSpriteDistance = new int[num];
    }

    public void script_moveSprite(int id, int dir, int step, int distance)
    {
        // A single sprite moves through the same arrays as group moves. State 20 runs the move and
        // the script waits.
        this.initMoveNPCs(1);
        this.sprsByScriptControl[0] = this.getSprite(id);
        this.movingSpriteDir[0] = dir;
        this.movingSpriteStep[0] = step;
        this.movingSpriteTotalDistance[0] = distance;
        this.movingSpriteDistance[0] = 0;
        this.bGameState = STATE_MOVING_SPRITE;
        this.script.pause();
    }

    public void script_moveSpritesEach(com.fenroto.script.Array args, com.fenroto.script.Array dirs,
            com.fenroto.script.Array steps, com.fenroto.script.Array distances)
    {
        int num = args.getLength();
        this.initMoveNPCs(num);
        for (int i = 0; i < num; i++)
        {
            this.sprsByScriptControl[i] = this.getSprite(((Int) args.getValue(i)).getVal());
            // Directions arrive here as strings and are converted by getDir; the other move
            // commands take numeric directions.
            this.movingSpriteDir[i] = this.getDir(((Str) dirs.getValue(i)).getVal());
            this.movingSpriteStep[i] = ((Int) steps.getValue(i)).getVal();
            this.movingSpriteTotalDistance[i] = ((Int) distances.getValue(i)).getVal();
            this.movingSpriteDistance[i] = 0;
        }
        this.bGameState = STATE_MOVING_SPRITE;
        this.script.pause();
    }

    public void script_moveSprtes(com.fenroto.script.Array args, int dir, int step, int distance)
    {
        int num = args.getLength();
        this.initMoveNPCs(num);
        for (int i = 0; i < num; i++)
        {
            this.sprsByScriptControl[i] = this.getSprite(((Int) args.getValue(i)).getVal());
            this.movingSpriteDir[i] = dir;
            this.movingSpriteStep[i] = step;
            this.movingSpriteTotalDistance[i] = distance;
            this.movingSpriteDistance[i] = 0;
        }
        this.bGameState = STATE_MOVING_SPRITE;
        this.script.pause();
    }

    /**
     * This does not pause the script; script_moveRole adds the pause for script use.
     */
    private void moveRole(int dir, int step, int distance, boolean isWithScreen)
    {
        this.initMoveNPCs(1);
        this.sprsByScriptControl[0] = this.role;
        this.movingSpriteDir[0] = dir;
        this.movingSpriteStep[0] = step;
        this.movingSpriteTotalDistance[0] = distance;
        this.movingSpriteDistance[0] = 0;
        // When true, the screen scrolls along with the role during the move.
        this.isScreenMoveWithRole = isWithScreen;
        this.bGameState = STATE_MOVING_SPRITE;
    }

    public void script_moveRole(int dir, int step, int distance, boolean isWithScreen)
    {
        this.moveRole(dir, step, distance, isWithScreen);
        this.script.pause();
    }

    private Sprite getSprite(int id)
    {
        Sprite spr;
        // The search runs from the end, so if IDs repeat, the most recently added sprite is found
        // first.
        for (int i = this.spriteInStage.size() - 1; i >= 0; i--)
        {
            spr = (Sprite) this.spriteInStage.elementAt(i);
            if (spr != null && spr.ID == id)
            {
                return spr;
            }
        }
        spr = null;
        return spr;
    }

    private void script_setSpriteDisappear(int id, boolean isDisappear)
    {
        Sprite me = this.getSprite(id);
        if (me != null)
        {
            me.isInvisible = isDisappear;
        }
    }

    private void script_delSprite(int id)
    {
        // Removes only the last sprite with this ID; earlier duplicates stay on stage.
        for (int i = this.spriteInStage.size() - 1; i >= 0; i--)
        {
            Sprite me = (Sprite) this.spriteInStage.elementAt(i);
            if (me != null && me.ID == id)
            {
                this.spriteInStage.removeElementAt(i);
                break;
            }
        }
    }

    public void script_setSpriteScript(int id, String str, int type)
    {
        Sprite spr = this.getSprite(id);
        if (spr != null)
        {
            // An empty string is treated as null, so it clears the script the same way
            // script_delSpriteScript does.
            if (str != null && str.length() == 0)
            {
                str = null;
            }
            // Type 0 is the normal script, 1 is the over script, and any other value is the
            // special script.
            if (type == 0)
            {
                spr.script = str;
            }
            else if (type == 1)
            {
                spr.overScript = str;
            }
            else
            {
                spr.specialScript = str;
            }
        }
    }

    public void script_delSpriteScript(int id, int type)
    {
        Sprite spr = this.getSprite(id);
        if (spr != null)
        {
            if (type == 0)
            {
                spr.script = null;
            }
            else if (type == 1)
            {
                spr.overScript = null;
            }
            else
            {
                spr.specialScript = null;
            }
        }
    }

    void script_dropItem(int spriteID, boolean isDropVertical)
    {
        Enemy fs = (Enemy) this.getSprite(spriteID);
        if (fs != null)
        {
            this.isDropVertical = isDropVertical;
            this.dropItem(fs);
        }
    }

    void script_gameEnd()
    {
        this.releaseGameRes();
        this.loadMainMenuRes();
    }

    void script_blackScreenMessage(String message, boolean isReturn, int messageY, int lineNum, String imgPath, int imgY)
    {
        // Text wraps at SCREEN_WIDTH - 20, which is 513 px at the default width.
        this.blackScreenMessage = Tool.getStringArray(message, SCREEN_WIDTH - 20, font);
        if (messageY == 0)
        {
            // vertically center the text block, but no lower than y = 60
            this.iStoryMessageY = SCREEN_HEIGHT - this.blackScreenMessage.length * FontHeight >> 1;
            if (this.iStoryMessageY > 60)
            {
                this.iStoryMessageY = 60;
            }
        }
        else
        {
            this.iStoryMessageY = messageY;
        }
        this.iLineNum = lineNum;
        if (imgPath != null && imgPath.length() > 0)
        {
            this.storyImg = Tool.loadPImage(new StringBuilder(String.valueOf(IMG_PATH)).append(imgPath).append(".p")
                    .toString());
            this.iStoryImgY = imgY;
        }
        this.isReturn = isReturn;
        // State 24 shows the black-screen message. iShowWidth and iLineIndex restart it from the
        // first line.
        this.bGameState = STATE_BLACK_SCREEN_MESSAGE;
        this.iShowWidth = 0;
        this.iLineIndex = 0;
        this.script.pause();
    }

    public int script_getYear()
    {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Calendar field 1 is YEAR.
        return cal.get(1);
    }

    public int script_getMonth()
    {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Field 2 is MONTH, which is zero-based, hence the + 1.
        return cal.get(2) + 1;
    }

    public int script_getDay()
    {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Field 5 is DAY_OF_MONTH.
        return cal.get(5);
    }

    public int script_getHour()
    {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Field 11 is HOUR_OF_DAY, from 0 to 23.
        return cal.get(11);
    }

    public int script_getMinute()
    {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Field 12 is MINUTE.
        return cal.get(12);
    }

    private void readRecordNames(String name)
    {
        this.access.readRecordNames();
    }

    private void delRecord(int index)
    {
        this.access.delRecord(index);
    }

    private void saveRecordNames(String name)
    {
        this.access.saveRecordNames();
    }

    private void readRecord(int index)
    {
        // The time flag and scroll messages are reset before loading, so state from the current
        // game does not carry into the loaded record.
        this.isTimeIn = false;
        this.scrollInfoV.removeAllElements();
        this.access.readRecord(index);
    }

    private void saveRecord(int index)
    {
        this.access.saveRecord(index);
    }

    private void readSMSRecord()
    {
        this.access.readSMSRecord();
    }

    private void saveSMSRecord()
    {
        this.access.saveSMSRecord();
    }

    private void readUnsavedSMSItem()
    {
        this.access.readUnsavedSMSItem();
    }

    private void saveUnsavedSMSItem()
    {
        this.access.saveUnsavedSMSItem();
    }

    private Sprite getSpriteTalkTo()
    {
        int i = 0;
        Sprite me = null;
        // Layer 0 is searched before layer 1 and the first match wins. Only types 6, 7, 8 and 18
        // can be talked to, and invisible ones are skipped.
        for (i = 0; i < this.spriteOnLayer0.size(); i++)
        {
            me = (Sprite) this.spriteOnLayer0.elementAt(i);
            if ((me.bType == Sprite.TYPE_RECORD || me.bType == Sprite.TYPE_NPC_TALK 
                    || me.bType == Sprite.TYPE_NPC_MAIN || me.bType == Sprite.TYPE_SALER) 
                    && !me.isInvisible && this.role.isInTalkRangeOf(me))
            {
                return me;
            }
        }
        for (i = 0; i < this.spriteOnLayer1.size(); i++)
        {
            me = (Sprite) this.spriteOnLayer1.elementAt(i);
            if ((me.bType == Sprite.TYPE_RECORD || me.bType == Sprite.TYPE_NPC_TALK || me.bType == Sprite.TYPE_NPC_MAIN || 
                    me.bType == Sprite.TYPE_SALER) && !me.isInvisible && this.role.isInTalkRangeOf(me))
            {
                return me;
            }
        }
        return null;
    }

    /**
     * Record layout: an int count, then per sprite a short sortID, UTF name, UTF action file, UTF
     * image list and a byte type. fsBaseDataV must exist before this runs.
     */
    private void readSpriteBaseData(String path) throws Exception
    {
        InputStream in = Tool.getResourceAsStream(path);
        DataInputStream din = new DataInputStream(in);
        int num = din.readInt();
        sprBaseData = new SpriteBaseData[num];
        for (short i = 0; i < num; i = (short) (i + 1))
        {
            sprBaseData[i] = new SpriteBaseData();
            sprBaseData[i].sortID = din.readShort();
            sprBaseData[i].name = din.readUTF();
            sprBaseData[i].actionFile = din.readUTF();
            // The image list has the form "img,pt;img,pt". For example, "a,b;c" gives images [a,
            // c] and point files [b, "0"].
            String[] picFileName = Tool.getStringArray(din.readUTF(), ';');
            sprBaseData[i].imageFiles = new String[picFileName.length];
            sprBaseData[i].imagePtFiles = new String[picFileName.length];
            for (int j = 0; j < picFileName.length; j++)
            {
                String[] picFileName2 = Tool.getStringArray(picFileName[j], ',');
                sprBaseData[i].imageFiles[j] = picFileName2[0];
                if (picFileName2.length > 1)
                {
                    sprBaseData[i].imagePtFiles[j] = picFileName2[1];
                }
                else
                {
                    sprBaseData[i].imagePtFiles[j] = "0";
                }
            }
            sprBaseData[i].bType = din.readByte();
            // Type 0 is the role and type 14 is the famulus. If more than one record has the type,
            // the last one read is kept.
            if (sprBaseData[i].bType == Sprite.TYPE_ROLE)
            {
                this.roleBaseData = sprBaseData[i];
            }
            else if (sprBaseData[i].bType == Sprite.TYPE_FAMULUS)
            {
                this.famulusBaseData = sprBaseData[i];
            }
            // Enemy types 9, 10 and 11 are also collected into fsBaseDataV.
            if (sprBaseData[i].bType == Sprite.TYPE_BOSS || sprBaseData[i].bType == Sprite.TYPE_ENEMY || sprBaseData[i].bType == Sprite.TYPE_ELITE)
            {
                this.fsBaseDataV.addElement(sprBaseData[i]);
            }
        }
        din.close();
        in.close();
    }

    /**
     * Per skill: byte ID, UTF name, UTF description, byte rank, comma lists for damage and amend,
     * the MP field, then short CD and short hold value.
     */
    private void readSkillData(String file) throws Exception
    {
        InputStream in = Tool.getResourceAsStream(file);
        DataInputStream din = new DataInputStream(in);
        int num = din.readInt();
        skillDatas = new SkillData[num];
        for (int i = 0; i < num; i++)
        {
            skillDatas[i] = new SkillData();
            skillDatas[i].bID = din.readByte();
            skillDatas[i].name = din.readUTF();
            skillDatas[i].description = din.readUTF();
            skillDatas[i].bRank = din.readByte();
            skillDatas[i].damageStr = Tool.getStringArray(din.readUTF(), ',');
            skillDatas[i].amendStr = Tool.getStringArray(din.readUTF(), ',');
            String[] tempStr = Tool.getStringArray(din.readUTF(), ',');
            skillDatas[i].sReducedMP = Short.parseShort(tempStr[0]);
            // The MP field is "cost[,upgradeCost]". Without a second value the upgrade cost is not
            // set here.
            if (tempStr.length > 1)
            {
                skillDatas[i].sUpgradeReducedMP = Short.parseShort(tempStr[1]);
            }
            skillDatas[i].sCD = din.readShort();
            skillDatas[i].sDestroyPointForHold = din.readShort();
        }
        din.close();
        in.close();
    }

    private void readRoleAttribute(String path) throws Exception
    {
        InputStream in = Tool.getResourceAsStream(path);
        DataInputStream din = new DataInputStream(in);
        // The leading int is read only to skip it.
        din.readInt();
        roleData = new AttributeData();
        // Each attribute line is a "base,upgrade" pair of comma-separated numbers.
        String[] tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.iHP = Integer.parseInt(tempStr[0]);
        roleData.iUpgradeHP = Integer.parseInt(tempStr[1]);
        tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.sAP = Short.parseShort(tempStr[0]);
        roleData.sUpgradeAP = Short.parseShort(tempStr[1]);
        tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.sDP = Short.parseShort(tempStr[0]);
        roleData.sUpgradeDP = Short.parseShort(tempStr[1]);
        tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.sHitPoint = Short.parseShort(tempStr[0]);
        roleData.sUpgradeHit = Short.parseShort(tempStr[1]);
        tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.sDodgePoint = Short.parseShort(tempStr[0]);
        roleData.sUpgradeDodge = Short.parseShort(tempStr[1]);
        tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.sCriticalPoint = Integer.parseInt(tempStr[0]);
        roleData.sUpgradeCritical = Short.parseShort(tempStr[1]);
        din.close();
        in.close();
    }
    /**
     * Reads companion attribute records. Each record is seven UTF strings in a fixed order. The
     * first holds "low,high" level limits. Each later one holds "base" or "base,upgrade", with a
     * missing upgrade stored as 0.
     */
    private void readFamulusAttribute(String resourcePath) throws Exception {
        InputStream is = Tool.getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        int famulusAttLength = dis.readInt();
        famulusDatas = new AttributeData[famulusAttLength];
        for (int i = 0; i < famulusAttLength; i++) {
            famulusDatas[i] = new AttributeData();
            String[] tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].bLowerLimitLevel = Byte.parseByte(tempStr[0]);
            famulusDatas[i].bUpperLimitLevel = Byte.parseByte(tempStr[1]);
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sDurability = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeDurability = Short
                        .parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeDurability = 0;
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].iHP = Integer.parseInt(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].iUpgradeHP = Integer.parseInt(tempStr[1]);
            } else {
                famulusDatas[i].iUpgradeHP = 0;
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sAP = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeAP = Short.parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeAP = 0;
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sDP = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeDP = Short.parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeDP = 0;
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sHitPoint = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeHit = Short.parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeHit = 0;
            }
           
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sDodgePoint = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeDodge = Short.parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeDodge = 0;
            }
           
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sCriticalPoint = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeCritical = Short.parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeCritical = 0;
            }
        }
        
        dis.close();
        is.close();
    }

    /**
     * Reads enemy records in the stream's field order, so reordering any read shifts every later
     * field. fsBaseDataV must already hold the sprite base data, because names and image files are
     * copied from it here.
     */
    private void readEnemyData(String resourcePath) throws Exception {
        InputStream is = Tool.getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        int enemyLength = dis.readInt();
        enemyDatas = new EnemyData[enemyLength];
        for (int i = 0; i < enemyLength; i++) {
            enemyDatas[i] = new EnemyData();
            
            enemyDatas[i].sortID = dis.readShort();
            
            enemyDatas[i].sHoldPoint = dis.readShort();
            enemyDatas[i].sHPCoefficient = dis.readShort();
            enemyDatas[i].sAPCoefficient = dis.readShort();
            
            // Hit and dodge are stored as single bytes in the record, unlike the short fields
            // around them.
            enemyDatas[i].sHitPoint = dis.readByte();
            enemyDatas[i].sDodgePoint = dis.readByte();
            
            enemyDatas[i].sKen = dis.readShort();
            
            // Attack entries are ';'-separated, each "range0,range1,range2,odds,type". An empty
            // entry keeps its slot but leaves zeros in all three arrays.
            String[] tempStr = Tool.getStringArray(dis.readUTF(), ';');
            enemyDatas[i].sAttackRange = new short[tempStr.length][3];
            enemyDatas[i].bAttackOdds = new byte[tempStr.length];
            enemyDatas[i].bAttackType = new byte[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	if(tempStr[j].length() > 0) {
            		String[] sTem = Tool.getStringArray(tempStr[j], ',');
            		enemyDatas[i].sAttackRange[j][0] = Short.parseShort(sTem[0]);
            		enemyDatas[i].sAttackRange[j][1] = Short.parseShort(sTem[1]);
            		enemyDatas[i].sAttackRange[j][2] = Short.parseShort(sTem[2]);
            		enemyDatas[i].bAttackOdds[j] = Byte.parseByte(sTem[3]);
            		enemyDatas[i].bAttackType[j] = Byte.parseByte(sTem[4]);
            	}
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyDatas[i].sDamageCoefficient = new short[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	enemyDatas[i].sDamageCoefficient[j] = Short.parseShort(tempStr[j]);
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyDatas[i].sDestroyedHoldPoint = new short[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	enemyDatas[i].sDestroyedHoldPoint[j] = Short.parseShort(tempStr[j]);
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyDatas[i].sAttackInterval = new short[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	enemyDatas[i].sAttackInterval[j] = Short.parseShort(tempStr[j]);
            }
            
            enemyDatas[i].sExpCoefficient = dis.readShort();
            enemyDatas[i].sDropMoneyCoefficient = dis.readShort();
            
            // Drop entries are "odds,index". The index is read only when odds is above 0, so an
            // entry with zero or empty odds needs no index and keeps index 0.
            tempStr = Tool.getStringArray(dis.readUTF(), ';');
        	enemyDatas[i].bDropedEquipOdds = new byte[tempStr.length];
        	enemyDatas[i].bDropedEquipIndex = new byte[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	if(tempStr[j].length() > 0) {
            		String sTem[] = Tool.getStringArray(tempStr[j], ',');
            		enemyDatas[i].bDropedEquipOdds[j] = Byte.parseByte(sTem[0]);
            		if(enemyDatas[i].bDropedEquipOdds[j] > 0) {
            			enemyDatas[i].bDropedEquipIndex[j] = Byte.parseByte(sTem[1]);
            		}
            	}
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ';');
        	enemyDatas[i].bDropedItemOdds = new byte[tempStr.length];
        	enemyDatas[i].bDropedItemIndex = new byte[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	if(tempStr[j].length() > 0) {
            		String sTem[] = Tool.getStringArray(tempStr[j], ',');
            		enemyDatas[i].bDropedItemOdds[j] = Byte.parseByte(sTem[0]);
            		if(enemyDatas[i].bDropedItemOdds[j] > 0) {
            			enemyDatas[i].bDropedItemIndex[j] = Byte.parseByte(sTem[1]);
            		}
            	}
            }
           
            // take over the sprite base data with the same sort id and drop it from the pending list
            for(int j = 0; j < fsBaseDataV.size(); j++) {
            	// Each base record is removed once it is claimed, so no two enemies share one. An
            	// enemy with no matching sortID keeps no name or image files.
            	SpriteBaseData sprBD = (SpriteBaseData)fsBaseDataV.elementAt(j);
            	if(sprBD.sortID == enemyDatas[i].sortID) {
            		enemyDatas[i].name = sprBD.name;
                	enemyDatas[i].actionFile = sprBD.actionFile;
                	enemyDatas[i].imageFiles = sprBD.imageFiles;
                	enemyDatas[i].imagePtFiles = sprBD.imagePtFiles;
                	enemyDatas[i].bType = sprBD.bType;
                	fsBaseDataV.removeElementAt(j);
                	break;
            	}
            }
        }
        dis.close();
        is.close();
    }

    /**
     * Unlike the companion reader, a missing upgrade value is not written, so it keeps whatever a
     * new AttributeData holds.
     */
    private void readEnemyAttribute(String resourcePath) throws Exception {
        InputStream is = Tool.getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        int enemyLength = dis.readInt();
        enemyAttributes = new AttributeData[enemyLength];
        for (int i = 0; i < enemyLength; i++) {
            enemyAttributes[i] = new AttributeData();
            String[] tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyAttributes[i].iHP = Integer.parseInt(tempStr[0]);
            if(tempStr.length > 1) {
            	enemyAttributes[i].iUpgradeHP = Integer.parseInt(tempStr[1]);
            }
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyAttributes[i].sAP = Short.parseShort(tempStr[0]);
            if(tempStr.length > 1) {
            	enemyAttributes[i].sUpgradeAP = Short.parseShort(tempStr[1]);
            }
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyAttributes[i].sDP = Short.parseShort(tempStr[0]);
            if(tempStr.length > 1) {
            	enemyAttributes[i].sUpgradeDP = Short.parseShort(tempStr[1]);
            }
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyAttributes[i].sHitPoint = Short.parseShort(tempStr[0]);
            if(tempStr.length > 1) {
            	enemyAttributes[i].sUpgradeHit = Short.parseShort(tempStr[1]);
            }
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyAttributes[i].sDodgePoint = Short.parseShort(tempStr[0]);
            if(tempStr.length > 1) {
            	enemyAttributes[i].sUpgradeDodge = Short.parseShort(tempStr[1]);
            }
            enemyAttributes[i].bBeinjuredCoefficient = dis.readByte();
        }
        dis.close();
        is.close();
    }

    private void readEquipMentData(String resourcePath) throws Exception {
        InputStream is = Tool.getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        int equipmentLength = dis.readInt();
        equipDatas = new EquipData[equipmentLength];
        for (int i = 0; i < equipmentLength; i++) {
        	equipDatas[i] = new EquipData();
            equipDatas[i].bID = dis.readByte();
            equipDatas[i].name = dis.readUTF();
            equipDatas[i].bGrade = dis.readByte();
            equipDatas[i].description = dis.readUTF();
            equipDatas[i].resStr = dis.readUTF();
            equipDatas[i].bLevel = dis.readByte();
            equipDatas[i].bSkillIndex = dis.readByte();
            equipDatas[i].sDurability = dis.readShort();
            equipDatas[i].sAddHP = dis.readShort();
            equipDatas[i].sAddAP = dis.readShort();
            equipDatas[i].sAddDP = dis.readShort();
            equipDatas[i].sAddHitP = dis.readShort();
            equipDatas[i].sAddDodgeP = dis.readShort();
            equipDatas[i].sAddCriticalP = dis.readShort();
            equipDatas[i].iPurchasePrice = dis.readInt();
            equipDatas[i].iSellPrice = dis.readInt();
            
            // Effects are "type" or "type,point" entries separated by ';'. An empty entry or a
            // missing point leaves zeros.
            String[] addtiveEffectStr = Tool.getStringArray(dis.readUTF(), ';');
            equipDatas[i].bAddtiveEffectType = new byte[addtiveEffectStr.length];
            equipDatas[i].sAddtiveEffectPoint = new short[addtiveEffectStr.length];
            for(int j = 0; j < addtiveEffectStr.length; j++) {
            	if(addtiveEffectStr[j].length() > 0) {
            		String[] sTem = Tool.getStringArray(addtiveEffectStr[j], ',');
            		equipDatas[i].bAddtiveEffectType[j] = Byte.parseByte(sTem[0]);
            		if(sTem.length > 1) {
            			equipDatas[i].sAddtiveEffectPoint[j] = Short.parseShort(sTem[1]);
            		}
            	}
            }
            
            equipDatas[i].iconIDInfo = Tool.getStringArray(dis.readUTF(), ',');
        }
        dis.close();
        is.close();
    }

    private void readPropData(String resourcePath) throws Exception {
        InputStream is = Tool.getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        int length = dis.readInt();
        propDatas = new PropData[length];
        
        for (int i = 0; i < length; i++) {
        	propDatas[i] = new PropData();
        	propDatas[i].bID = dis.readByte();
        	propDatas[i].name = dis.readUTF();
        	propDatas[i].description = dis.readUTF();
        	propDatas[i].iPurchasePrice = dis.readInt();
        	propDatas[i].iSellPrice = dis.readInt();
        	propDatas[i].sHPUp = dis.readShort();
        	propDatas[i].sMPUp = dis.readShort();
        	propDatas[i].effectStr = dis.readUTF();
        	propDatas[i].bType = dis.readByte();
        }
        dis.close();
        is.close();
    }
    
    
    /**
     * Resets per-map state. Sprites are freed before spriteInStage is emptied, and the resource
     * cache is cleared before the role and companion reload, so they are not left holding cleared
     * resources. The role is always the first stage sprite. isExpRoom, isDropVertical and
     * isDropItem keep their values.
     */
    private void initMapElement() throws Exception {
    	
    	mapScripts.removeAllElements();
	    spriteBelowLayer0.removeAllElements();
	    spriteOnLayer0.removeAllElements();
	    spriteOnLayer1.removeAllElements();
	    spriteOnLayer2.removeAllElements();
	    enemyInScreen.removeAllElements();
	    bulletInScreen.removeAllElements();
	    effectV.removeAllElements();
	    sprsByScriptControlV.removeAllElements();
	    fightElement.removeAllElements();
	    
        for(int i = 0; i < spriteInStage.size(); i++) {
	    	Sprite me = (Sprite)spriteInStage.elementAt(i);
	    	if(me != null) {
	    		me.freeSprite();
	    	}
        }
        
    	Common.clearResCache.clear();

    	spriteInStage.removeAllElements();

    	role.loadRes();
    	role.clear();
    	this.addMapElement(role);
    	if(role.famulus != null) {
    		role.famulus.loadRes();
    		this.addMapElement(role.famulus);
    	}
    	isAttackable = true;
    	isDrawBossHpBar = false;
    	isDurabilityNonLoss = false;
    	isMaximumPower = false;
    	
    }
    
    public void addFightElement(Sprite me) {
		fightElement.addElement(me);
	}
    
    public void addMapElement(Sprite me) {
   		spriteInStage.addElement(me);
    }

    public void addDropInfo(String str) {
    	if(str == null || str.length() <= 0)
    		return;

    	// Runs from slot 1 down to slot 0, so slot 1 moves to 2 before slot 0 overwrites slot 1.
    	// Only slots with time left move. Swapping instead of copying hands the displaced
    	// StyledText back for reuse, so dropInfo needs at least three entries.
    	for(int i = 1; i >= 0; i--) {
    		if(dropInfoCount[1][i] > 0) {
    			StyledText stTem = dropInfo[i + 1];
    			dropInfo[i + 1] = dropInfo[i];
    			dropInfo[i] = stTem;
    			dropInfoCount[0][i + 1] = dropInfoCount[0][i];
    			dropInfoCount[1][i + 1] = dropInfoCount[1][i];
    		}
    	}
    	dropInfo[0].formatText(str);
    	// Row 0 of dropInfoCount tracks the horizontal position, starting at the screen width. Row
    	// 1 tracks the remaining display time.
    	dropInfoCount[0][0] = SCREEN_WIDTH;
    	dropInfoCount[1][0] = DROP_INFO_TIME;
    }
    
    public int dropMoney(Enemy e) {
    	// "*20/20" cancels out, giving level + 20, capped at 100. For example, level 30 gives 50,
    	// and a coefficient of 120 turns that into 60.
    	int money = (e.sLevel + 20) * 20 / 20;
    	if(money > 100) money = 100;
    	money = (money * e.enemyData.sDropMoneyCoefficient) / 100;
    	// Jitter of about ±5%. Integer division makes it 0 when money is below 20, so small sums
    	// never vary.
    	money += Tool.getNextRnd(-(money * 5) / 100, money * 5 / 100);
    	// Overrides everything above when the role is more than 9 levels above the enemy.
    	if(role.sLevel > e.sLevel + 9) money = 10;
    	
    	return money;
    }
 
    
    void dropItem(Enemy e) {
    	if(isDropItem) {
        	Vector dropItemV = new Vector(9);

    		// The money roll succeeds below 40, or below 80 in an exp room.
    		if(Tool.getNextRnd(0, 100) < (isExpRoom ? 80 : 40)) {
    			dropItemV.addElement(new Integer(dropMoney(e)));
    		}
    		
    		// Gear drops only when the enemy is less than 10 levels below the role. Exp rooms
    		// double each drop odds value.
    		if(e.sLevel > role.sLevel - 10) {
    			for(int i = 0; i < e.enemyData.bDropedEquipOdds.length; i++) {
    				if(Tool.getNextRnd(0, 100) < (isExpRoom ? e.enemyData.bDropedEquipOdds[i] << 1 : e.enemyData.bDropedEquipOdds[i])) {
    					Equip equip = new Equip(equipDatas[e.enemyData.bDropedEquipIndex[i]], 0, true);
    					dropItemV.addElement(equip);
    					// At most one equipment drop, the first entry that succeeds. Props, by
    					// contrast, can all drop.
    					break;
    				}
    			}
    			
    			for(int i = 0; i < e.enemyData.bDropedItemOdds.length; i++) {
    				if(Tool.getNextRnd(0, 100) < (isExpRoom ? e.enemyData.bDropedItemOdds[i] << 1 : e.enemyData.bDropedItemOdds[i])) {
    					Prop prop = new Prop(propDatas[e.enemyData.bDropedItemIndex[i]], 1);
    					dropItemV.addElement(prop);
    				}
    			}	
    		}

    		int num = dropItemV.size();
    		int rNum = 0;
    		
    		if(num > 0) {
    			if(num == 1) {
    				Object obj = dropItemV.elementAt(0);

    				NPCSprite spr2;
    				if(obj instanceof Equip) {
    					SpriteBaseData equipData = new SpriteBaseData();
    					equipData.bType = 17;
    					equipData.actionFile = "z_weapondrop";
    					String[] temp = Tool.getStringArray(((Equip)obj).data.resStr, ',');

    					equipData.imageFiles = new String[2];
    					equipData.imageFiles[0] = temp[0];
    					equipData.imageFiles[1] = "i_00";
    					equipData.imagePtFiles = new String[2];
    					if(temp.length > 1 && temp[1] != null) {
    						equipData.imagePtFiles[0] = temp[1];
    					} else {
    						equipData.imagePtFiles[0] = "0";
    					}
    					equipData.imagePtFiles[1] = "0";

    					// With a single drop, num is 1, so the id is -101.
    					spr2 = new NPCSprite(-100 - num, equipData, e.iMapX, e.iMapY);
						spr2.item = obj;
    				} else {
    					// (iFootWidth - 22) >> 1 centres a 22-wide box on the enemy's footprint.
    					// For example, a width of 40 gives an offset of 9.
    					spr2 = new NPCSprite(-100 - num, (byte)13, e.iMapX + ((e.iFootWidth - 22) >> 1), e.iMapY + ((e.iFootHeight - 22) >> 1), (byte)15, (byte)10, 300, isDropVertical ? (byte)2 : (byte)Tool.getNextRnd(0, 2), obj);
    				}
    				spr2.iLayerIndex = 2;
    				addMapElement(spr2);
    				
    			} else {
    				// Cells 0..8 of a 3x3 grid. Each one is taken once at random, so no two drops
    				// share a cell.
    				Vector v = new Vector(9);
    				for(int i = 0; i < 9; i++) {
    					v.addElement(new Integer(i));
    				}
    				
    				for(int i = 0; i < 9; i++) {
    					// pick a random free cell of the 3x3 grid around the enemy
    					rNum = Tool.getNextRnd(0, v.size());
    					Integer itg = (Integer)v.elementAt(rNum);
    					v.removeElementAt(rNum);
    					
    					// Column is cell % 3 - 1 and row is cell / 3 - 1, spaced 30 apart. Cell 0
    					// is offset by (-30,-30), cell 4 sits on the centre, and cell 8 is offset
    					// by (+30,+30). The clamping below keeps drops at least 15 inside the map
    					// edges.
    					int posX = e.iMapX + ((e.iFootWidth - 22) >> 1) + ((itg.intValue() % 3 - 1) * 30);
    					int posY = e.iMapY + ((e.iFootHeight - 22) >> 1) + ((itg.intValue() / 3 - 1) * 30);
    					if(posX < 15)  posX = 15;
    					if(posX > map.sMapWidth-15)  posX = map.sMapWidth-15;
    					if(posY < 15)  posY = 15;
    					if(posY > map.sMapHeight-15)  posY = map.sMapHeight-15;
    					
    					num--;
    					// Drops are taken from the end of the list, and each id is -100 minus the
    					// element's index.
    					Object obj = dropItemV.elementAt(num);
    					
    					NPCSprite spr2;
    					if(obj instanceof Equip) {
    						SpriteBaseData equipData = new SpriteBaseData();
    						equipData.bType = 17;
    						equipData.actionFile = "z_weapondrop";
    						String[] temp = Tool.getStringArray(((Equip)obj).data.resStr, ',');
    						equipData.imageFiles = new String[2];
    						equipData.imageFiles[0] = temp[0];
    						equipData.imageFiles[1] = "i_00";
    						equipData.imagePtFiles = new String[2];

    						if(temp.length > 1 && temp[1] != null) {
        						equipData.imagePtFiles[0] = temp[1];
        					} else {
        						equipData.imagePtFiles[0] = "0";
        					}
    						equipData.imagePtFiles[1] = "0";
    						spr2 = new NPCSprite(-100 - num, equipData, e.iMapX, e.iMapY);
    						spr2.item = obj;
    					} else {
    						spr2 = new NPCSprite(-100 - num, (byte)13, posX, posY, (byte)15, (byte)10, 300, isDropVertical ? (byte)2 : (byte)Tool.getNextRnd(0, 2), obj);
    					}
    					spr2.iLayerIndex = 2;
    					addMapElement(spr2);
    					if(num <=0) break;
    				}
    			}
    		}
    	}
    }
    
    public void getMoney(int num) {
    	bag.iMoney += num;
    }

	/**
	 * An Integer drop is money and is credited directly. Equip and Prop drops go into the bag, and
	 * the drop message shows the item's name.
	 */
	void getItem(Object dropObj) {
		String itemName = null;
		if (dropObj instanceof Integer) {
			int iDropMoney = (Integer) dropObj;
			getMoney(iDropMoney);
			addDropInfo("银两+" + iDropMoney);
		} else {
			if (dropObj instanceof Equip) {
				bag.addEquip((Equip) dropObj);
				itemName = ((Equip) dropObj).nameInfo();
			} else if (dropObj instanceof Prop) {
				bag.addProp(((Prop) dropObj).data, 1);
				itemName = ((Prop) dropObj).nameInfo();
			}
			addDropInfo("获得 " + itemName);
		}
	}

	void gameOver() {
		// Revive order when no death script is set: consume a revive item, then offer the SMS
		// revive, then revive free if the script flag equals 1, else play the game-over animation.
		if (role.overScript == null) {
			// 在死亡界面并没有触发特殊剧情脚本时，检查背包有没有还阳香
			boolean isHaveMedicine = false;
			// Only the first prop with bID 9 is used, and the search stops there.
			for (int i = 0; i < bag.propV.size(); i++) {
				Prop prop = (Prop) bag.propV.elementAt(i);
				if (prop.data.bID == 9) {
					isHaveMedicine = true;
					useProp(prop);
					break;
				}
			}
			if (!isHaveMedicine) {
				if (isOpenAllStage || isDX) {
					initSMS(2);
					return;
				}
				if (Interpreter.getValue(SCRIPT_VARIABLES[2]).getVal() == 1) {
					role.reLive();
					return;
				}
				Bitmap[] gameoverImg = new Bitmap[1];
				gameoverImg[0] = Tool.loadPImage(ACTION_PATH + "gameover.p");
				overAS = ActionSet.createActionSet(ACTION_PATH + "gameover.n", gameoverImg);
				bOverCount = 0;
				bOverIndex = 0;
				// Action 0 runs for frameNum - 1 counts before cycleGameOver switches to action 1.
				bOverDuration = (byte) (overAS.actionDatas[0].frameNum - 1);
				bGameState = STATE_GAMEOVER;
			}
		} else {
			role.initAct();
			// specialScript takes precedence over overScript.
			if (role.specialScript != null) {
				script_call(role.specialScript, false);
			} else
				script_call(role.overScript, false);
		}
	}
// 图片剧情y坐标

	void drawMessageOnBlackScreen(Graphics g) {// 黑屏剧情

		// 绘制黑
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// 图片剧情
		if (storyImg != null) {
			g.setClip(0, iStoryImgY, storyImg.getWidth(), storyImg.getHeight());
			g.drawImage(storyImg, 0, iStoryImgY, 0);
			g.restore();
		}

		// 绘制剧情信息
		if (blackScreenMessage != null) {
			// Lines up to iLineIndex are walked. The current line is clipped to iShowWidth so it
			// appears gradually, and earlier lines show in full.
			for (int i = 0; i <= iLineIndex; i++) {
				boolean isSave = false;
				if (i == iLineIndex) {
					// 正在逐字显示的行
					if (iLineIndex < iLineNum) {
						isSave = true;
						g.setClip(10, iStoryMessageY + FontHeight * i, iShowWidth, FontHeight);

					} else {
						isSave = true;
						g.setClip(10, iStoryMessageY + FontHeight * (i - iLineNum * iPageNum), iShowWidth, FontHeight);
					}
				}
				// 前面的行
				else if (i < iLineIndex) {
					// 第一页
					if (iLineIndex < iLineNum) {
						isSave = true;
						g.setClip(10, iStoryMessageY + FontHeight * i, SCREEN_WIDTH - 20, FontHeight);

					} else {
						// 只显示当前页的行
						if (i >= iLineNum * iPageNum) {
							isSave = true;
							g.setClip(10, iStoryMessageY + FontHeight * (i - iLineNum * iPageNum), SCREEN_WIDTH - 20,
									FontHeight);
						}
					}

				}
				g.setColor(0xFFFFFFFF);
				// iLineIndex can reach blackScreenMessage.length once the last line finishes, so
				// the index is bounded here. Lines from earlier pages are never drawn.
				if (i >= iLineNum * iPageNum && i < blackScreenMessage.length)
					g.drawString(blackScreenMessage[i], 10, iStoryMessageY + FontHeight * (i - iLineNum * iPageNum), 0);
				if (isSave) {
					g.restore();
				}
			}

		}
	}

	// 黑屏剧情信息循环
	void cycleBlackScreenMessage() {
		if (blackScreenMessage != null) {
			if (iLineIndex < blackScreenMessage.length) {
				// Reveals 2 pixels per cycle. Stopping 2 short of the full width keeps the step
				// from overshooting the string.
				if (iShowWidth < font.stringWidth(blackScreenMessage[iLineIndex]) - 2) {
					iShowWidth += 2;
				} else {
					iLineIndex++;
					iShowWidth = 0;
					if (iLineNum > 0) {
						// Page number is line index divided by lines per page. For example, index
						// 7 at 5 per page gives page 1.
						iPageNum = iLineIndex / iLineNum;
						if (iLineIndex % iLineNum == iLineNum - 1 || iLineIndex == blackScreenMessage.length - 1)
							bStayCounter = 0;
					}
				}
			} else {
				// 全部显示完后停留一段时间
				if (bStayCounter < 20) {
					bStayCounter++;
				} else {
					bStayCounter = 0;
					blackScreenMessage = null;
					iPageNum = 0;

					// 取消图片
					if (storyImg != null) {
						storyImg = null;
					}

					// isReturn returns to state 12. Otherwise the script is resumed.
					if (isReturn) {
						bGameState = STATE_SCENE;
					} else
						setScriptState((byte) 3);
				}
			}
		}
	}

	// 对于黑屏剧情信息的事件处理
	void handleKey_BlackScreenMessage() {
		if (Common.isOKPressed(true)) {// 确认键
			if (blackScreenMessage != null) {
				if (iLineIndex < blackScreenMessage.length) {
					// On the last line of a page or of the message, OK completes the line at once
					// instead of advancing. Elsewhere it jumps to the next line.
					if ((iLineNum > 0 && iLineIndex % iLineNum == iLineNum - 1)
							|| iLineIndex == blackScreenMessage.length - 1) {
						bStayCounter = 0;
						iShowWidth = font.stringWidth(blackScreenMessage[iLineIndex]);
					} else {
						iLineIndex++;
						if (iLineNum > 0)
							iPageNum = iLineIndex / iLineNum;
						iShowWidth = 0;
					}
				}
			}
		}
	}

	private void drawGameOver(Graphics g) {
		overAS.drawFrameCycle(g, bOverIndex, bOverCount, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
	}

	private void cycleGameOver() {
		if (bOverIndex == 0) {
			if (bOverCount < bOverDuration)
				bOverCount++;
			else {
				bOverIndex = 1;
				bOverCount = 0;
			}
		}
	}

	private void sendSms() {

		sms.sendMessage(content[smsId], "10659811002");
		smsSendOver();
	}

	private void smsSendOver() {
		if (GameCenterEvent.isSucceed == 1) {
			isSendSuccessful = true;
			// sendSmsId values start at 1, while getItemBySMS takes a zero-based index.
			getItemBySMS(sendSmsId - 1);
			tipInfoST = new StyledText(280, SCREEN_HEIGHT - 90, FontHeight, font);
			StringBuffer sb = new StringBuffer("\n        购买成功，请注意保存，祝您游戏愉快。\n");
			// Gift tiers 0, 1 and 2 need a total of 6, 12 and 20. With iTotalSum 4 at tier 0, the
			// message shows 2 still needed.
			if (bDrawGift[bRecordIndex] == 0) {
				if (iTotalSum < 6)
					sb.append("        还差<c=ff0000>" + (6 - iTotalSum) + "</c>元就可以领取白银礼包了哦！");
				else
					sb.append("        <c=00ff00>您已可以领取白银礼包了哦</c>！");
			} else if (bDrawGift[bRecordIndex] == 1) {
				if (iTotalSum < 12)
					sb.append("        还差<c=ff0000>" + (12 - iTotalSum) + "</c>元就可以领取黄金礼包了哦！");
				else
					sb.append("        <c=00ff00>您已可以领取黄金礼包了哦</c>！");
			} else if (bDrawGift[bRecordIndex] == 2) {
				if (iTotalSum < 20)
					sb.append("        还差<c=ff0000>" + (20 - iTotalSum) + "</c>元就可以领取钻石大礼包了哦！");
				else
					sb.append("        <c=00ff00>您已可以领取钻石大礼包了哦</c>！");
			}
			tipInfoST.formatText(sb.toString());
		} else {
			isSendSuccessful = false;
			tipInfoST = new StyledText(SCREEN_WIDTH - 40, SCREEN_HEIGHT - 90, FontHeight, font);
			tipInfoST.formatText("\n        发送失败。");
		}

		// Music is restarted only when leaving state 16.
		if (bGameState == STATE_NOTIFY)
			playMusic();
		bGameState = STATE_SMS_CONFIRM;
	}

	private void createSMSShopMenu() {
		isSend = false;

		// Per-option values must match the switch in handleKey_SMSShop.
		switch (bSMSShopIndex) {
		case 0:
			bAmount = 1;
			bSMSIndex = 0;
			bSMSType = 6;
			bItemSum = 2;
			break;
		case 1:
			bSMSType = 3;
			bItemSum = 1;
			bAmount = 1;
			break;
		case 2:
			bSMSIndex = 2;
			bSMSType = 2;
			bItemSum = 1;
			bAmount = 1;
			break;
		case 3:
			if (bExpCoefficientBySMS < 4) {
				bSMSIndex = 1;
				bSMSType = 13;
				bItemSum = 2;
				bAmount = 1;
			}
			break;
		default:
			break;
		}
		bGameState = STATE_SMS_SHOP;
	}

	// 短信购买界面
	private void drawSMSShop(Graphics g) {
		int menuWidth = 320;
		int menuHeight = 240;

		int menuX = (SCREEN_WIDTH - menuWidth) >> 1;
		int menuY = (SCREEN_HEIGHT - menuHeight) >> 1;

		mainUIAS.drawFrame(g, 16, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);

		int frame_top = menuY + 52;
		int frame_left = menuX + 165;

		int optionHeight = 28;
		int optionWidth = 80;

		int option_top = frame_top + 22;
		int option_left = menuX + 50;
		int optionNum = 3;
		// There are 3 fixed options. One more is added while bExpCoefficientBySMS < 4, and another
		// while the gift tier is below 3. The list top moves up as options are added.
		if (bExpCoefficientBySMS < 4 && bDrawGift[bRecordIndex] < 3) {
			optionNum = 5;
			option_top = frame_top - 9;
		} else if (bDrawGift[bRecordIndex] < 3) {
			optionNum = 4;
			option_top = frame_top + 6;
		} else if (bExpCoefficientBySMS < 4) {
			optionNum = 4;
			option_top = frame_top + 6;
		}
		for (int i = 0; i < optionNum; i++) {
			// Rows are optionHeight + 3 = 31 pixels apart, so offsets 93 and 124 below are rows 3
			// and 4.
			drawRoundRectBGByTile(g, uiBGImg, option_left, option_top + i * (optionHeight + 3), uiBGImg.getHeight(),
					uiBGImg.getHeight(), optionWidth, optionHeight);

			// Highlighted images sit 6 entries after their normal ones in optionSMImg.
			if (i < 3) {
				Tool.drawImage(g, bSMSShopIndex == i ? optionSMImg[i + 6] : optionSMImg[i], option_left + 15,
						i * (optionHeight + 3) + option_top + 9, 0);
			} else {
				if (bExpCoefficientBySMS < 4) {
					Tool.drawImage(g, bSMSShopIndex == 3 ? optionSMImg[9] : optionSMImg[3], option_left + 15,
							option_top + 93 + 9, 0);
					if (bDrawGift[bRecordIndex] < 3) {
						Tool.drawClipImage(g, bSMSShopIndex == 4 ? optionSMImg[10] : optionSMImg[4], option_left + 15,
								option_top + 124 + 9, bDrawGift[bRecordIndex] * 25, 0, 25, 13);
						Tool.drawImage(g, bSMSShopIndex == 4 ? optionSMImg[11] : optionSMImg[5], option_left + 40,
								option_top + 124 + 9, 0);
					}
				} else {
					// With the experience option gone, the gift option moves up to row 3 and index
					// 3.
					if (bDrawGift[bRecordIndex] < 3) {
						Tool.drawClipImage(g, bSMSShopIndex == 3 ? optionSMImg[10] : optionSMImg[4], option_left + 15,
								option_top + 93 + 9, bDrawGift[bRecordIndex] * 25, 0, 25, 13);
						Tool.drawImage(g, bSMSShopIndex == 3 ? optionSMImg[11] : optionSMImg[5], option_left + 40,
								option_top + 93 + 9, 0);
					}
				}
			}
		}

		if (bSMSShopIndex < 3) {
			Tool.drawImage(g, infoSMImg[bSMSShopIndex], frame_left + 8, frame_top + 5, 0);
			if (bSMSShopIndex == 0) {
				if (iGoldBySMS < 30)
					Tool.drawImage(g, infoSMImg[5], frame_left + 8, frame_top + 12 + infoSMImg[0].getHeight(), 0);
				// Gold is shown both multiplied by 10000 and as the raw value.
				Tool.drawNumReturnWidth(g, numImg[1], iGoldBySMS * 10000, menuX + 221, menuY + 57, 7, 0, -1);
				Tool.drawNumReturnWidth(g, numImg[0], iGoldBySMS, menuX + 180, menuY + 76, 7, 0, -1);
			}
		} else if (bSMSShopIndex == 3) {
			if (bExpCoefficientBySMS < 4) {
				Tool.drawImage(g, infoSMImg[3], frame_left + 8, frame_top + 12, 0);
				Tool.drawNumReturnWidth(g, numImg[1], (bExpCoefficientBySMS + 1) * 100, menuX + 221, menuY + 64, 3, 0,
						-1);
			} else {
				Tool.drawImage(g, infoSMImg[4], frame_left + 8, frame_top + 25, 0);
				if (bDrawGift[bRecordIndex] == 0)
					Tool.drawNumReturnWidth(g, numImg[0], 6L, menuX + 218, menuY + 77, 3, 2, -1);
				else if (bDrawGift[bRecordIndex] == 1)
					Tool.drawNumReturnWidth(g, numImg[0], 12L, menuX + 218, menuY + 77, 3, 2, -1);
				else
					Tool.drawNumReturnWidth(g, numImg[0], 20L, menuX + 218, menuY + 77, 3, 2, -1);
			}
		} else {
			Tool.drawImage(g, infoSMImg[4], frame_left + 8, frame_top + 25, 0);
			if (bDrawGift[bRecordIndex] == 0)
				Tool.drawNumReturnWidth(g, numImg[0], 6L, menuX + 218, menuY + 77, 3, 2, -1);
			else if (bDrawGift[bRecordIndex] == 1)
				Tool.drawNumReturnWidth(g, numImg[0], 12L, menuX + 218, menuY + 77, 3, 2, -1);
			else
				Tool.drawNumReturnWidth(g, numImg[0], 20L, menuX + 218, menuY + 77, 3, 2, -1);

		}

		if ((bSMSShopIndex < 3) || (bSMSShopIndex == 3 && bExpCoefficientBySMS < 4)) {// 3为经验系数短信
			Tool.drawImage(g, tipSMImg, frame_left + 7, frame_top + 78, 0);
			Tool.drawNumReturnWidth(g, numImg[1], bItemSum, menuX + 262, menuY + 132, 3, 2, -1);
			Tool.drawNumReturnWidth(g, numImg[1], bAmount, menuX + 214, menuY + 149, 3, 2, -1);
			Tool.drawNumReturnWidth(g, numImg[1], bItemSum / bAmount, menuX + 268, menuY + 149, 3, 2, -1);
		}

		// 当前金钱
		Tool.drawNumReturnWidth(g, numImg[0], bag.iMoney / 10000, menuX + 140, menuY + 218, 6, 1, -1);
		Tool.drawNumReturnWidth(g, numImg[1], bag.iMoney % 10000, menuX + 187, menuY + 218, 6, 1, -1);
		Tool.drawClipImage(g, moneyImg, menuX + 142, menuY + 218, 0, 0, moneyImg.getWidth() >> 1, moneyImg.getHeight());
		Tool.drawClipImage(g, moneyImg, menuX + 189, menuY + 218, moneyImg.getWidth() >> 1, 0,
				moneyImg.getWidth() >> 1, moneyImg.getHeight());

		if (isSend) {
			Tool.drawClipImage(g, SmsImage, SCREEN_WIDTH - SmsImage.getWidth() >> 1,
					(SCREEN_HEIGHT - SmsImage.getHeight() >> 1) + 70, 0, 0, SmsImage.getWidth(), SmsImage.getHeight());
		}

	}

	private void handleKey_SMSShop() {
		// Must match the option count computed in drawSMSShop.
		byte optionNum = 3;
		if (bExpCoefficientBySMS < 4 && bDrawGift[bRecordIndex] < 3)
			optionNum = 5;
		else if (bDrawGift[bRecordIndex] < 3)
			optionNum = 4;
		else if (bExpCoefficientBySMS < 4)
			optionNum = 4;

		// Up and down wrap around between the first and last option.
		if (Common.isUpPressed(true))
			bSMSShopIndex = (bSMSShopIndex == 0) ? (byte) (optionNum - 1) : (byte) (bSMSShopIndex - 1);
		if (Common.isDownPressed(true))
			bSMSShopIndex = (bSMSShopIndex == (byte) (optionNum - 1)) ? 0 : (byte) (bSMSShopIndex + 1);

		// Recomputed on every call so the panel follows the highlighted option.
		switch (bSMSShopIndex) {
		case 0:
			bAmount = 1;

			bSMSIndex = 0;
			bSMSType = 6;
			bItemSum = 2;
			break;
		case 1:
			bSMSType = 3;
			bItemSum = 1;
			bAmount = 1;
			break;
		case 2:
			bSMSIndex = 2;
			bSMSType = 2;
			bItemSum = 1;
			bAmount = 1;
			break;
		case 3:
			if (bExpCoefficientBySMS < 4) {
				bSMSIndex = 1;
				bSMSType = 13;
				bItemSum = 2;
				bAmount = 1;
			}
			break;
		default:
			break;
		}

		// Buying takes two presses. The first sets isSend and shows the confirmation image. The
		// second starts billing and moves to state 34.
		if (Common.isKeyPressed(9, true)) {
			bool = false;
			switch (bSMSShopIndex) {
			case 0:
				bool = true;
				sendSmsId = 5;
				break;
			case 1:
				// The equipment preview depends on the level band. For example, level 25 uses 8.
				if (role.sLevel < 21) {
					initEquipPreview(5, 9, false);
				} else if (role.sLevel < 31) {
					initEquipPreview(8, 9, false);
				} else if (role.sLevel < 41) {
					initEquipPreview(11, 9, false);
				} else if (role.sLevel < 51) {
					initEquipPreview(14, 9, false);
				} else if (role.sLevel < 61) {
					initEquipPreview(17, 9, false);
				} else {
					initEquipPreview(20, 9, false);
				}
				bEntryIndex = 2;
				break;
			case 2:
				bool = true;
				sendSmsId = 1;
				break;
			case 3:
				if (bExpCoefficientBySMS < 4) {
					bool = true;
					sendSmsId = 3;
				} else {
					// The gift option starts the SMS for the current tier, and nothing happens at
					// tier 3 or above.
					switch (bDrawGift[bRecordIndex]) {
					case 0:
						initSMS(5);
						break;
					case 1:
						initSMS(6);
						break;
					case 2:
						initSMS(7);
						break;
					default:
						break;
					}
				}
				break;
			default:
				if (bSMSShopIndex == 4) {
					switch (bDrawGift[bRecordIndex]) {
					case 0:
						initSMS(5);
						break;
					case 1:
						initSMS(6);
						break;
					case 2:
						initSMS(7);
						break;
					default:
						break;
					}
				}
				break;
			}
			if (isSend) {
				isSend = false;
				// The order id is "1" followed by the current time in milliseconds.
				WebNetInterface.SMSBillingPoint(sendSmsId, "1" + System.currentTimeMillis());
				tipInfoST = new StyledText(SCREEN_WIDTH - 40, SCREEN_HEIGHT - 90, FontHeight, font);
				tipInfoST.formatText("\n        短信发送中...请稍侯");
				setGameState(STATE_SMS_WAITING);
			} else if (bool) {
				isSend = true;
			}

		} else if (Common.isKeyPressed(10, true)) {
			bGameState = STATE_SCENE;
		}
	}

	/**
	 * Builds the purchase prompt for the given index. Indices 0 to 4 are paid SMS items that query
	 * the billing point first; 5 to 7 are gift packs that only show text. Every path ends in state
	 * 32.
	 */
	private void initSMS(int index) {
		bSMSIndex = (byte) index;

		StringBuffer sb = new StringBuffer();
		boolean hasPreBilling = false;
		switch (bSMSIndex) {
		case 0:// 购买金
			sb.append("\n        钱不够用？立刻获得<c=ffff00>"
					+ iGoldBySMS
					+ "</c>金（"
					+ iGoldBySMS*10000
					+ "银），金山银海等你来挥霍！");
			if (iGoldBySMS < 30) {
				sb.append("<c=00ff00>下次购买额外再送<c=00ff00>" + 2
						+ "</c>金哦，亲！</c>");
			}
			hasPreBilling = true;
			bSMSType = 6;
			bItemSum = 2;
			sendSmsId = 5;
			bAmount = 1;
			break;
		case 1:// 升级速度加成
			sb.append("\n        立刻获得");
			// Only tiers 1 to 3 have a percentage; any other value leaves the number out of the
			// sentence.
			if (bExpCoefficientBySMS == 1) {
				sb.append("<c=00ff00>200</c>");
			} else if (bExpCoefficientBySMS == 2) {
				sb.append("<c=00ff00>300</c>");
			} else if (bExpCoefficientBySMS == 3) {
				sb.append("<c=00ff00>400</c>");
			}
			sb.append("%的升级速度，对主角与剑灵均有效哦！");
			hasPreBilling = true;
			bSMSType = 13;
			bItemSum = 2;
			bAmount = 1;
			sendSmsId = 3;
			break;
		case 2:// 无限超杀
			if (role.bActID == 3) {
				sb
						.append("        倒下不是你的错，但让敌人嚣张就是你的不对啦！立刻满状态原地复活。\n");
				sb.append("\n        <c=00ff00>当前场景内怒气值始终为满值且使用任何技能（<c=ffff00>包括必杀和崩击</c>）均不消耗武器耐久</c>！");
			} else {// 无限超杀
				sb.append("\n        立即开启无限超杀，气血完全恢复！\n");
				sb.append("\n        <c=00ff00>当前场景内怒气值始终为满值且使用任何技能（<c=ffff00>包括必杀和崩击</c>）均不消耗武器耐久</c>！");
			}
			hasPreBilling = true;

			sendSmsId = 1;
			bSMSType = 2;
			bItemSum = 1;
			bAmount = 1;
			break;
		case 3:// 开启后续游戏流程
			// Both variants charge 4 in total; smsType 1 splits it into two messages, so bAmount
			// is 2.
			if (JL01Activity.activity.smsType == 1) {
				bItemSum = 4;
				bAmount = 2;
				sb.append("\n        <c=00ff00>藏剑门最强绝招的奥秘究竟是什么？古小天和剑灵的冒险才刚刚开始！立刻开启后续游戏流程，只需支付信息费4元，需发送2条短信，2元/条（不含通信费）");
			} else {
				bItemSum = 4;
				bAmount = 1;
				sb.append("\n        <c=00ff00>藏剑门最强绝招的奥秘究竟是什么？古小天和剑灵的冒险才刚刚开始！立刻开启后续游戏流程，只需支付信息费4元，需发送1条短信，4元/条（不含通信费）");
			}
			// The script stays paused here until handlekey_SendConfirm calls setScriptState(3)
			// after the stages are opened.
			if (script != null) {
				script.pause();
			}
			hasPreBilling = true;
			bSMSType = 1;
			sendSmsId = 4;
			break;
		case 4:
			sb.append("\n        立刻获得您手中的神兵利器，用它奋勇杀敌吧！");
			hasPreBilling = true;
			bSMSType = 3;
			bItemSum = 1;
			bAmount = 1;
			sendSmsId = 2;
			break;
		case 5:// 6元礼包
			if (iTotalSum >= 6) {
				sb.append("    您可免费领取以下礼品：\n\n    ");
			} else {
				sb.append("    您再消费<c=00ff00>" + (6 - iTotalSum)
						+ "</c>元，即可免费获得以下礼品：\n\n    ");
			}
			// These are fixed table indices, and bGrade and bType must stay within 0 to 5 to index
			// COLORS.
			sb.append("隐藏武器 <c=" + COLORS[equipDatas[27].bGrade] + ">"
					+ equipDatas[27].name + "</c>，");
			sb.append("<c=" + COLORS[propDatas[3].bType] + ">"
					+ propDatas[3].name + "</c>");
			sb.append("<c=ffff00>20</c>个、");
			sb.append(" <c=" + COLORS[propDatas[7].bType] + ">"
					+ propDatas[7].name + "</c>");
			sb.append("<c=ffff00>20</c>个、");

			sb.append(" <c=" + COLORS[propDatas[16].bType] + ">"
					+ propDatas[16].name + "</c>");
			sb.append("<c=ffff00>3</c>个、");
			sb.append(" <c=" + COLORS[propDatas[17].bType] + ">"
					+ propDatas[17].name + "</c>");
			sb.append("<c=ffff00>3</c>个、");
			sb.append(" <c=" + COLORS[propDatas[18].bType] + ">"
					+ propDatas[18].name + "</c>");
			sb.append("<c=ffff00>3</c>个，");
			sb.append("并赠送<c=ffff00>5</c>金（50000银）。\n\n    感谢您的支持！");
			break;
		case 6:// 12元礼包
			if (iTotalSum >= 12) {
				sb.append("    您可免费领取以下礼品：\n\n    ");
			} else {
				sb.append("    您再消费<c=00ff00>" + (12 - iTotalSum)
						+ "</c>元，即可免费获得以下礼品：\n\n    ");
			}
			sb.append("隐藏武器 <c=" + COLORS[equipDatas[29].bGrade] + ">"
					+ equipDatas[29].name + "</c>，");
			sb.append(" <c=" + COLORS[propDatas[9].bType] + ">"
					+ propDatas[9].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");

			sb.append(" <c=" + COLORS[propDatas[10].bType] + ">"
					+ propDatas[10].name + "</c>");
			sb.append("<c=ff0000>5</c>个、");

			sb.append(" <c=" + COLORS[propDatas[17].bType] + ">"
					+ propDatas[17].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");
			sb.append(" <c=" + COLORS[propDatas[18].bType] + ">"
					+ propDatas[18].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");
			sb.append(" <c=" + COLORS[propDatas[19].bType] + ">"
					+ propDatas[19].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");
			sb.append(" <c=" + COLORS[propDatas[20].bType] + ">"
					+ propDatas[20].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");
			sb.append(" <c=" + COLORS[propDatas[21].bType] + ">"
					+ propDatas[21].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");
			sb.append(" <c=" + COLORS[propDatas[22].bType] + ">"
					+ propDatas[22].name + "</c>");
			sb.append("<c=ff0000>2</c>个，");
			sb.append("并赠送<c=ffff00>15</c>金（150000银）。");

			break;
		case 7:// 20元礼包
			if (iTotalSum >= 20) {
				sb.append("    您可免费领取以下礼品：\n\n    ");
			} else {
				sb.append("    您再消费<c=00ff00>" + (20 - iTotalSum)
						+ "</c>元，即可免费获得以下礼品：\n\n    ");
			}
			sb
					.append("<c=00ff00>使用任何技能（<c=ff0000>包括必杀和崩击</c>）均不消耗武器耐久</c>,");
			sb.append("并赠送<c=ffff00>35</c>金（350000银）。\n\n    感谢您的支持！");
			break;
		}
		// This is the number of lines that fit in the 180-pixel window, minus one. For example, a
		// 20-pixel font gives 8 lines.
		int lineNum = (180 / FontHeight) - 1;
		tipInfoST = new StyledText(280, lineNum, FontHeight, font);// 高度180（窗口显示高度）作为固定值，一行以上换行
		if (hasPreBilling) {
			PreSMSReturn ret = WebNetInterface.PreSMSBillingPoint(sendSmsId);
			if (ret.m_bSuccess) {
				// The text for index 3 already states the price, so the billing point's text is
				// appended only for the other items.
				if(bSMSIndex != 3) {
					sb.append(ret.m_contents);
				}
				
				tipInfoST.formatText(sb.toString());
			} else {
				// When the query fails, only the billing point's message is shown, but the state
				// still moves to 32.
				tipInfoST.formatText(ret.m_contents);
			}
			setGameState(STATE_SMS_INFO);

		} else {
			// 先弹窗信息
			tipInfoST.formatText(sb.toString());
			setGameState(STATE_SMS_INFO);
		}
	}

	private void drawSMSInfo(Graphics g) {
		// 画底框
		mainUIAS.drawFrame(g, 13, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		// getPageNum is the last page index, so it is above zero only when there are two or more
		// pages. The scroll bar gets it plus one as the page count.
		if (tipInfoST.getPageNum() > 0)// 不止一页
		{
			mainUIAS.drawFrame(g, 15, (SCREEN_WIDTH >> 1) + 44, SCREEN_HEIGHT >> 1);
			drawScrollItem(
					g,
					scrollSignImg,
					SCREEN_WIDTH / 2 + 160 - 12,
					49,
					224,
					tipInfoST.getPageIndex(), tipInfoST.getPageNum() + 1);
		}

		// 翻页
		if (tipInfoST.getPageIndex() == tipInfoST.getPageNum()) {
			// 确定
			mainUIAS.drawFrame(g, 14, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		} else {
			// 下翻
			Tool.drawImage(g, arrowUpImg, (SCREEN_WIDTH - arrowUpImg.getWidth()) >> 1, (Tool.countTimes2 % 2) + 265, 1);
		}

		// 画文本
		tipInfoST.draw(g, (SCREEN_WIDTH - 280) >> 1, 85);
	}

	private void handlekey_SMSInfo() {
		if (Common.isUpPressed(true)) {
			tipInfoST.prePage();
		} else if (Common.isDownPressed(true)) {
			tipInfoST.nextPage();
		} else if (Common.isKeyPressed(9, true)) {
			// Confirm acts only on the last page, which is where the confirm frame is drawn.
			if (tipInfoST.getPageIndex() == tipInfoST.getPageNum()) {
				// 有支付信息
				if (bSMSIndex < 5) {
					tipInfoST = new StyledText(280, menuHeight - 90, FontHeight, font);
					tipInfoST.formatText("\n        短信发送中...请稍侯");
					bGameState = STATE_SMS_WAITING;
					// The trailing id is "1" followed by the current time in milliseconds.
					WebNetInterface.SMSBillingPoint(sendSmsId, "1" + System.currentTimeMillis());
				} else {
					// This is set even when the gift condition fails, so the confirm screen
					// returns to the previous state instead of cancelling.
					isSendSuccessful = true;
					tipInfoST = new StyledText(280, menuHeight - 90, FontHeight, font);
					if (bSMSIndex == 5)// 6元礼包
					{
						if (iTotalSum >= 6) {
							getItemBySMS(bSMSIndex);
							tipInfoST.formatText("\n        已成功领取礼包，请注意保存，祝您游戏愉快。");
						} else {
							tipInfoST.formatText("\n        不满足领取条件，请再接再厉。");
						}
						
					} else if (bSMSIndex == 6)// 12元礼包
					{
						if (iTotalSum >= 12) {
							getItemBySMS(bSMSIndex);
							tipInfoST.formatText("\n        已成功领取礼包，请注意保存，祝您游戏愉快。");
						} else {
							tipInfoST.formatText("\n        不满足领取条件，请再接再厉。");
						}
					} else if (iTotalSum >= 20) {
						// 20元游戏礼包
						if (bDrawGift[bRecordIndex] < 3){
							// This is reached only while bDrawGift[bRecordIndex] is below 3, which
							// caps how often the 20 gift can be drawn.
							getItemBySMS(bSMSIndex);
							bSMSShopIndex = 0;
							tipInfoST.formatText("\n        已成功领取礼包，请注意保存，祝您游戏愉快。");
						} else {
							tipInfoST.formatText("\n        已成功领取礼包，无法再次领取。");
						}
					} else {
						tipInfoST.formatText("\n        不满足领取条件，请再接再厉!");
					}
					// Gift results go straight to state 35, while paid items wait in state 34 for
					// the send result.
					bGameState = STATE_SMS_CONFIRM;
				}
			}
		} else if (Common.isKeyPressed(10, true)) {
			cancelSend();
		}
	}

	private void drawSMSWaiting(Graphics g) {
		// 画底框
		mainUIAS.drawFrame(g, 12, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		tipInfoST.draw(g, (SCREEN_WIDTH - 280) >> 1, 60);
	}

	private void drawSMSConfirm(Graphics g) {
		// 画底框
		mainUIAS.drawFrame(g, 12, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		tipInfoST.draw(g, (SCREEN_WIDTH - 280) >> 1, 60);
	}

	/**
	 * OK, key 9 and key 10 run the same branch, so any of them closes the result screen.
	 */
	private void handlekey_SendConfirm() {
		if (Common.isUpPressed(true)) {
			tipInfoST.prePage();
		} else if (Common.isDownPressed(true)) {
			tipInfoST.nextPage();
		} else if ((Common.isOKPressed(true) || Common.isKeyPressed(9, true))) {
			// Opening the remaining stages hands control back to the script paused in initSMS
			// instead of returning to the previous state.
			if (bSMSIndex == 3 && isOpenAllStage) {
				if (script != null) {
					setScriptState((byte) 3);
				}
			} else {
				if (!isSendSuccessful) {
					cancelSend();
				} else if (bSMSIndex == 4) {
					exitEquipPreview();
				} else {
					returnPreState();
				}
			}
			// This runs after the state change above, so it sees the state that was returned to.
			if (bGameState == STATE_SMS_SHOP) {// 转向别的购买状态的快捷方式
				createSMSShopMenu();
			}
		} else if (Common.isKeyPressed(10, true)) {
			if (bSMSIndex == 3 && isOpenAllStage) {
				if (script != null) {
					setScriptState((byte) 3);
				}
			} else {
				if (!isSendSuccessful) {
					cancelSend();
				} else if (bSMSIndex == 4) {
					exitEquipPreview();
				} else {
					returnPreState();
				}
			}

			// This mirrors the check in the OK branch so both keys leave the same way.
			if (bGameState == STATE_SMS_SHOP) {// 转向别的购买状态的快捷方式
				createSMSShopMenu();
			}
		}
	}

	/**
	 * 短信购买成功后发放对应的道具或效果
	 */
    public void getItemBySMS(int smsIndex){
		switch(smsIndex){
			case 0:
				// Action 3 is handled by reviving with setInvincible(100); otherwise only HP is refilled.
				if(role.bActID == 3){
					role.reLive();
					role.setInvincible(100);
				}else{
					role.iHP = role.iFinalHP;
				}
				isDurabilityNonLoss = true;
				isMaximumPower = true;
				role.sEP = 2000;
				// Durability is refilled on the famulus when integrated, otherwise on the equip.
				if(role.isIntegrate){
					role.famulus.iCurDurability = role.famulus.iFinalDurability;
				}else{
					role.equip.iCurDurability = role.equip.iFinalDurability;
				}
				break;
			case 1:
				// The skill is set before the equip goes into the bag and the unsaved list, so
				// both hold it.
				previewEquip.skill = previewEquip.getSkill();
				bag.addEquip(previewEquip);
				unsavedEquipV.addElement(previewEquip);
				saveUnsavedSMSItem();
				break;
			case 2:
				bExpCoefficientBySMS++;
				// Once the coefficient passes 3, the shop selection goes back to the first row.
				if(bExpCoefficientBySMS > 3){
					bSMSShopIndex = 0;
				}
				break;
			case 3:
				isOpenAllStage = true;
				break;
			case 4:
				// The grant uses the current value before it is raised: 10 gives 100000 gold, and
				// the next grant uses 12.
				bag.iMoney += iGoldBySMS * 10000;
				// Kept apart from bag.iMoney so saveUnsavedSMSItem can save it.
				iGoldUnsaved += iGoldBySMS * 10000;
				saveUnsavedSMSItem();
				if(iGoldBySMS < 30){
					iGoldBySMS += 2;
				}else{
					iGoldBySMS = 30;
				}
				break;
			case 5:
				bDrawGift[bRecordIndex] = 1;
				bag.iMoney += 50000;
				bag.addProp(propDatas[3], 20);
				bag.addProp(propDatas[7], 20);
				bag.addProp(propDatas[16], 3);
				bag.addProp(propDatas[17], 3);
				bag.addProp(propDatas[18], 3);
				bag.addEquip(new Equip(equipDatas[27], 0, true));
				break;
			case 6:
				bDrawGift[bRecordIndex] = 2;
				bag.iMoney += 150000;
				bag.addEquip(new Equip(equipDatas[29], 0, true));
				bag.addProp(propDatas[9], 2);
				bag.addProp(propDatas[10], 5);
				bag.addProp(propDatas[17], 2);
				bag.addProp(propDatas[18], 2);
				bag.addProp(propDatas[19], 2);
				bag.addProp(propDatas[20], 2);
				bag.addProp(propDatas[21], 2);
				bag.addProp(propDatas[22], 2);
				break;
			case 7:
				bDrawGift[bRecordIndex] = 3;
				bag.iMoney += 350000;
				isDurabilityNonLossForever = true;
				bSMSShopIndex--;
				break;
			default:
				break;
		}
		iTotalSum += bItemSum;
		saveSMSRecord();
    }

	/**
	 * Cancelling index 2 while role.bActID is 3 ends the game instead of returning to the previous
	 * screen.
	 */
	void cancelSend(){
		if(bSMSIndex == 2){
			if(role.bActID == 3){
				script_gameEnd();
			}else{
				returnPreState();
			}
		}else{
			returnPreState();
			// Cancelling index 3 clears the all-stage flag after returning, and moves the script
			// to state 3 only when a script exists.
			if(bSMSIndex == 3){
				isOpenAllStage = false;
				if(script != null){
					setScriptState((byte)3);
				}
			}
		}
	}

	private String[] getSMS(int money) {

		String[] sms = { "", "" };

		return sms;
	}

	public void setQQSMS(int id, int type, int totalPrice){
		
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// Stored first because tranlateKeyCode reads these static fields rather than the event.
		touchX = (int) event.getX();
		touchY = (int) event.getY();
		int keyCode;
		
		// Cleared on every event, so a direction stays marked only when this event hits one.
		dirFrame = -1;
        switch (event.getAction()){
        	case MotionEvent.ACTION_DOWN:
        			keyCode = tranlateKeyCode(true);
        			keyPressed(keyCode);
        		return true;
        	case MotionEvent.ACTION_UP:
        			keyCode = tranlateKeyCode(false);
        			keyReleased(keyCode);
        		return true;
        	case MotionEvent.ACTION_MOVE:
        		// 只有该界面支持按住方向键滑动
        		if(bGameState == STATE_SCENE){
        			keyCode = tranlateKeyCode(true);
        			if(keyCode < 4){
        				keyPressed(keyCode);
        			}
        		}
        		break;
        	default:
        		break;
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * Later matches overwrite earlier ones unless a direction returns first; a miss gives -1.
     */
    private int tranlateKeyCode(boolean isPress){
	    	int keyCode = -1;
			 if(bGameState == STATE_SETTING){

				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[20][0], DIR_KEY_POSITION[20][1], DIR_KEY_POSITION[20][2], DIR_KEY_POSITION[20][3])){

					keyCode = 2;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[21][0], DIR_KEY_POSITION[21][1], DIR_KEY_POSITION[21][2], DIR_KEY_POSITION[21][3])){
					
					keyCode = 3;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[22][0], DIR_KEY_POSITION[22][1], DIR_KEY_POSITION[22][2], DIR_KEY_POSITION[22][3])){
					
					// Rectangles 22 and 23 only change bGameSetState on press and leave the key
					// code as it is.
					if(isPress){
						bGameSetState = 0;
					}
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[23][0], DIR_KEY_POSITION[23][1], DIR_KEY_POSITION[23][2], DIR_KEY_POSITION[23][3])){

					if(isPress){
						bGameSetState = 1;
					}
				}
				// Checked separately from 20 to 23, so a hit here replaces their code.
				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[11][0], DIR_KEY_POSITION[11][1], DIR_KEY_POSITION[11][2], DIR_KEY_POSITION[11][3])){
					
					keyCode = 9;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[12][0], DIR_KEY_POSITION[12][1], DIR_KEY_POSITION[12][2], DIR_KEY_POSITION[12][3])){
					
					keyCode = 10;
				}
				// Directions are only tappable here when the previous state is 18; they return at
				// once and set dirFrame.
				if(bPreState == STATE_GAME_MENU){
					if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[0][0], DIR_KEY_POSITION[0][1], DIR_KEY_POSITION[0][2], DIR_KEY_POSITION[0][3])){
						keyCode = 0;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[1][0], DIR_KEY_POSITION[1][1], DIR_KEY_POSITION[1][2], DIR_KEY_POSITION[1][3])){
						keyCode = 1;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[2][0], DIR_KEY_POSITION[2][1], DIR_KEY_POSITION[2][2], DIR_KEY_POSITION[2][3])){
						keyCode = 2;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[3][0], DIR_KEY_POSITION[3][1], DIR_KEY_POSITION[3][2], DIR_KEY_POSITION[3][3])){
						keyCode = 3;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[4][0], DIR_KEY_POSITION[4][1], DIR_KEY_POSITION[4][2], DIR_KEY_POSITION[4][3])){
						keyCode = 4;
					}
				}
			}else if(bGameState == STATE_STARTMUSIC){
				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[13][0], DIR_KEY_POSITION[13][1], DIR_KEY_POSITION[13][2], DIR_KEY_POSITION[13][3])){
					
					keyCode = 9;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[14][0], DIR_KEY_POSITION[14][1], DIR_KEY_POSITION[14][2], DIR_KEY_POSITION[14][3])){
					
					if(bGameState == STATE_STARTMUSIC){
						keyCode = 10;
					}
				}
			}else if(bGameState == STATE_MAIN_MENU){
				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[15][0], DIR_KEY_POSITION[15][1], DIR_KEY_POSITION[15][2], DIR_KEY_POSITION[15][3])){
					
					keyCode = 4;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[16][0], DIR_KEY_POSITION[16][1], DIR_KEY_POSITION[16][2], DIR_KEY_POSITION[16][3])){
					
					keyCode = 2;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[17][0], DIR_KEY_POSITION[17][1], DIR_KEY_POSITION[17][2], DIR_KEY_POSITION[17][3])){
					
					keyCode = 3;
				}
			}else if(bGameState == STATE_READ_RECORD){
				if(!isPopUpOption){
					if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[18][0], DIR_KEY_POSITION[18][1], DIR_KEY_POSITION[18][2], DIR_KEY_POSITION[18][3])){
	
						// Selecting a record acts only on press, so the release gives -1.
						if(isPress){
							keyCode = 4;
							bRecordIndex = 0;
						}
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[19][0], DIR_KEY_POSITION[19][1], DIR_KEY_POSITION[19][2], DIR_KEY_POSITION[19][3])){

						if(isPress){
							keyCode = 4;
							bRecordIndex = 1;
						}
					}
				}else{
					// 弹出的两行选项
					int h = FontHeight + 6;
					int x = (SCREEN_WIDTH-optionWidth)>>1;
					int y = recordOptionY ;
					if(Tool.isPointInsideRect(touchX, touchY, x, y, optionWidth, h)){
						// Tapping the selected row gives 4 to confirm it; tapping the other row
						// gives 0 or 1 to move the selection onto it.
						if(bPopUpOptionIndex == 0){
							keyCode = 4;
						}else{
							keyCode = 0;
						}
					}else if(Tool.isPointInsideRect(touchX, touchY, x, y+h, optionWidth, h)){
						if(bPopUpOptionIndex == 0){
							keyCode = 1;
						}else{
							keyCode = 4;
						}
					}
				}
				

				// Runs even while the popup is open and replaces any row code when hit.
				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[11][0], DIR_KEY_POSITION[11][1], DIR_KEY_POSITION[11][2], DIR_KEY_POSITION[11][3])){
					
					keyCode = 9;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[12][0], DIR_KEY_POSITION[12][1], DIR_KEY_POSITION[12][2], DIR_KEY_POSITION[12][3])){

					keyCode = 10;
				}
				if(bPreState == STATE_GAME_MENU){
					if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[0][0], DIR_KEY_POSITION[0][1], DIR_KEY_POSITION[0][2], DIR_KEY_POSITION[0][3])){
						keyCode = 0;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[1][0], DIR_KEY_POSITION[1][1], DIR_KEY_POSITION[1][2], DIR_KEY_POSITION[1][3])){
						keyCode = 1;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[2][0], DIR_KEY_POSITION[2][1], DIR_KEY_POSITION[2][2], DIR_KEY_POSITION[2][3])){
						keyCode = 2;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[3][0], DIR_KEY_POSITION[3][1], DIR_KEY_POSITION[3][2], DIR_KEY_POSITION[3][3])){
						keyCode = 3;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[4][0], DIR_KEY_POSITION[4][1], DIR_KEY_POSITION[4][2], DIR_KEY_POSITION[4][3])){
						keyCode = 4;
					}
				}
			}else {
				
				// In every other state the first rectangle hit decides the code.
				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[0][0], DIR_KEY_POSITION[0][1], DIR_KEY_POSITION[0][2], DIR_KEY_POSITION[0][3])){
					keyCode = 0;
					dirFrame = keyCode;
					return keyCode;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[1][0], DIR_KEY_POSITION[1][1], DIR_KEY_POSITION[1][2], DIR_KEY_POSITION[1][3])){
					keyCode = 1;
					dirFrame = keyCode;
					return keyCode;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[2][0], DIR_KEY_POSITION[2][1], DIR_KEY_POSITION[2][2], DIR_KEY_POSITION[2][3])){
					keyCode = 2;
					dirFrame = keyCode;
					return keyCode;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[3][0], DIR_KEY_POSITION[3][1], DIR_KEY_POSITION[3][2], DIR_KEY_POSITION[3][3])){
					keyCode = 3;
					dirFrame = keyCode;
					return keyCode;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[4][0], DIR_KEY_POSITION[4][1], DIR_KEY_POSITION[4][2], DIR_KEY_POSITION[4][3])){
					keyCode = 4;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[5][0], DIR_KEY_POSITION[5][1], DIR_KEY_POSITION[5][2], DIR_KEY_POSITION[5][3])){
					keyCode = 18;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[6][0], DIR_KEY_POSITION[6][1], DIR_KEY_POSITION[6][2], DIR_KEY_POSITION[6][3])){
					keyCode = 20;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[7][0], DIR_KEY_POSITION[7][1], DIR_KEY_POSITION[7][2], DIR_KEY_POSITION[7][3])){
					keyCode = 11;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[8][0], DIR_KEY_POSITION[8][1], DIR_KEY_POSITION[8][2], DIR_KEY_POSITION[8][3])){
					keyCode = 9;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[9][0], DIR_KEY_POSITION[9][1], DIR_KEY_POSITION[9][2], DIR_KEY_POSITION[9][3])){
					
					// The same rectangle gives 14 in states 12 and 36 and 10 elsewhere.
					if(bGameState != STATE_SCENE && bGameState != STATE_MINI_MAP){
						keyCode = 10;
					}else{
						keyCode = 14;
					}
					
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[10][0], DIR_KEY_POSITION[10][1], DIR_KEY_POSITION[10][2], DIR_KEY_POSITION[10][3])){
					
					// Rectangle 10 counts only in state 12, and 11 and 12 are ignored there.
					if(bGameState == STATE_SCENE){
						keyCode = 12;
					}

				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[11][0], DIR_KEY_POSITION[11][1], DIR_KEY_POSITION[11][2], DIR_KEY_POSITION[11][3])){
					
					if(bGameState != STATE_SCENE){
						keyCode = 9;
					}

				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[12][0], DIR_KEY_POSITION[12][1], DIR_KEY_POSITION[12][2], DIR_KEY_POSITION[12][3])){

					if(bGameState != STATE_SCENE){
						keyCode = 10;
					}
				}

			}
		

    	return keyCode;
    }
    /*
     * Lays out the touch rectangles {x, y, width, height} of the on-screen keys
     * and the centre points the key images are drawn at.
     */
    private void initButtons() {
        // Every write uses i modulo the array length, so an array with fewer than 24 rows wraps
        // and later keys overwrite earlier rows instead of throwing.
        int i = 0;
        int w, h;
        
        // W is the width one key button.
        w = 50;
        h = 40;
        
        // Direction pad: up.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = 26;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 3 * h - 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 40;
        i++;
        
        // Direction pad: down.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = 26;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - h-1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 40;
        i++;
        
        // Direction pad: left.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 2 * h-1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 40;
        i++;
        
        // Direction pad: right.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = 71;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 2 * h-1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 40;
        i++;
        
        // The pad is one image drawn at its centre: x = 26 + 70/2 = 61, y = 199 + 40*3/2 = 259,
        // the vertical middle of the left and right rows (239 + 20).
        dirX = DIR_KEY_POSITION[0][0] + DIR_KEY_POSITION[0][2]/2;
        dirY = DIR_KEY_POSITION[0][1] + DIR_KEY_POSITION[0][3]*3/2;
        
        
        // Fire key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - 1 - 70;
        // At 533x320 this gives x 462, y 254, so the image is centred at 497, 284.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 1- 60-5;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 60;
        fireX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2]/2;
        fireY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3]/2;
        i++;
        h = 40;
        // Skill key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - 1-1-70-h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT-1 - h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        // The +20 is half of h = 40, so it gives the centre only while these keys stay 40 square.
        skillX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + 20;
        skillY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + 20;
        i++;
        
        
        // Beng key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - 3 - 70-30;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT-2-60-h -5;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        bengX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + 20;
        bengY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + 20;
        i++;
        
        // Kill key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - h - 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT-3  - 60-h-5;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        killX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + 20;
        killY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + 20;
        i++;
        

        w = 50;
        h = 50;
        // Menu key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - w * 2 - 2;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        // The +25 is half of the 50 px key size set just above.
        menuButtonX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + 25;
        menuButtonY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + 25;
        i++;
        // Mini map key, also used as the back key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - w - 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        miniMapX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + 25;
        miniMapY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + 25;
        i++;
        h = 40;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = 140;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 120;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        i++;
        // (533 - 320) >> 1 = 106 centres a 320-wide band; y = 160 + 120 - 40 + 10 = 250.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 320) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT / 2 + 120 - h + 10;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 60;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 30;
        i++;
        // This row is placed from the previous row's x: 106 + 320 - 40 - 20 = 366.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = DIR_KEY_POSITION[i - 1][0] + 320 - h - 20;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT / 2 + 120 - h + 10;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 60;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 30;
        h = 50;
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 240) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 100;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        i++;
        // 146 + 240 - 50 - 50 = 286, so this 100-wide key ends at 386, the right edge of the 240
        // band that starts at 146.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = ((SCREEN_WIDTH - 240) >> 1) + 240 - h - h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 100;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        // Main menu option area and the arrows on both sides of it.
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = iMainMenuX + 10;
        // The touch area reaches 10 px above and below the option itself.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = iMainMenuY - 10;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = OPTION_WIDTH;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = OPTION_HEIGHT + 20;
        w = 70;
        i++;
        // The 70-wide arrows sit flush against the option area's left and right edges and reach 20
        // px above and below it.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = iMainMenuX + 10 - 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = iMainMenuY - 20;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = OPTION_HEIGHT + 40;
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = iMainMenuX + 10 + OPTION_WIDTH;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = iMainMenuY - 20;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = OPTION_HEIGHT + 40;
        
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 320) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = 82;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 320;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 76;
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 320) >> 1;
        // Two stacked 320x76 rows at y 82 and 162, with 4 px between them.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = 82 + 80;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 320;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 76;
        
        w = 80;
        h = 70;
        i++;
        // (533 - 100) >> 1 - 80 = 136 and (533 + 100) >> 1 = 316: two 80x70 keys with a 100 px gap
        // between them.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = ((SCREEN_WIDTH - 100) >> 1) - 80;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = ((SCREEN_WIDTH + 100) >> 1);
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        
        i++;
        // This row fills exactly that gap, x 216 to 316, and the next row starts where it ends, at
        // y 200.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 100) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 100;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 40;
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 100) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = (SCREEN_HEIGHT + 80) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 100;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 50;
    }
    // draw the virtual key board 
    private void drawKey(Graphics g) {
    	 // In these states, and in states 1, 2 and 3 when coming from 5, the pad and fire key are
    	 // not drawn.
    	 if (bGameState == STATE_LOGO||bGameState == STATE_LOAD||bGameState == STATE_CG||bGameState ==STATE_STARTMUSIC||
        		bGameState ==STATE_MAIN_MENU||(bGameState ==STATE_READ_RECORD&&bPreState==STATE_MAIN_MENU)) {
         }
		else if(bGameState == STATE_HELP||bGameState ==STATE_ABOUT||
				(bGameState ==STATE_SETTING&&bPreState==STATE_MAIN_MENU)) {
        }else {
	        // dirSet and the key images come from loadKeyRes, so that has to run before the first
	        // draw. A negative dirFrame shows frame 0; otherwise the frame is shifted by one,
	        // which keeps frame 0 for the idle pad.
	        dirSet.drawFrame(g, dirFrame < 0 ? 0 : dirFrame+1, dirX, dirY);
	        // The pressed image shows for a touch on row 4 or for the OK key.
	        if (curKey!=4 && !Common.isOKPressed(false)) 
	        	g.drawImage(fireKey0, fireX, fireY, Graphics.HV);
	        else g.drawImage(fireKey1, fireX, fireY, Graphics.HV);
        }
        
        // These keys are drawn only in states 12, 17 and 18, and only while scriptState is 0.
        if ((bGameState == STATE_SCENE ||bGameState==STATE_GAME_MENU||bGameState==STATE_MESSAGE) && scriptState == 0) {
	        if (Common.isKeyPressed(18, false)) 
	            g.drawImage(skillKey1, skillX, skillY, Graphics.HV);
	        else
	        	g.drawImage(skillKey0, skillX, skillY, Graphics.HV);
	        
	        if (Common.isKeyPressed(20, false)) 
	            g.drawImage(bengKey1, bengX, bengY, Graphics.HV);
	        else
	        	g.drawImage(bengKey0, bengX, bengY, Graphics.HV);
	        
	        if (Common.isKeyPressed(14, false)) 
	            g.drawImage(mapKey1, miniMapX, miniMapY, Graphics.HV);
	        else
	          	g.drawImage(mapKey0, miniMapX, miniMapY, Graphics.HV);
	        
	        if (Common.isKeyPressed(9, false)) 
	            g.drawImage(menuKey1, menuButtonX, menuButtonY, Graphics.HV);
	        else
	           	g.drawImage(menuKey0, menuButtonX, menuButtonY, Graphics.HV);
	        
	        g.drawImage(killKey, killX, killY, Graphics.HV);

	        // the kill key is animated once the role's EP is full
	        if(role.sEP == 2000)
	        	killSet.drawFrameCycle(g, 0, Tool.countTimes, killX, killY);
        }
        
        // This is drawn after the map key at the same centre, so in state 18, which both checks
        // accept, the back image covers the map key.
        if(bGameState !=STATE_SCENE && 
        		(bGameState ==STATE_MINI_MAP||bGameState ==STATE_ABOUT||bGameState ==STATE_CHOICE||bGameState ==STATE_HELP||bGameState==STATE_GAME_MENU||
        		bGameState ==STATE_READ_RECORD||bGameState == STATE_REINFORCE||bGameState==STATE_SETTING||bGameState ==STATE_SHOP||bGameState ==STATE_GAMEEND
        		||bGameState ==STATE_GAMEOVER))
        	if (Common.isKeyPressed(10, false)) 
	            g.drawImage(backKey1, miniMapX, miniMapY, Graphics.HV);
	        else
	        	g.drawImage(backKey0, miniMapX, miniMapY, Graphics.HV);
        
    }
    
    /*		Loads the key images on first use		*/
    private void  loadKeyRes()
	{
		// Only fireKey0 is tested, so the whole set is loaded as one group the first time fireKey0
		// is still null.
		if(fireKey0==null){
			fireKey0 = Tool.loadPImage("key/c_02.p");
			fireKey1 = Tool.loadPImage("key/c_12.p");
			menuKey0 = Tool.loadPImage("key/c_06.p");
			menuKey1 = Tool.loadPImage("key/c_16.p");
			mapKey0 = Tool.loadPImage("key/c_07.p");
			mapKey1 = Tool.loadPImage("key/c_17.p");
			backKey0 = Tool.loadPImage("key/c_08.p");
			backKey1 = Tool.loadPImage("key/c_18.p");
			skillKey0 = Tool.loadPImage("key/c_03.p");
			skillKey1 = Tool.loadPImage("key/c_13.p");
			bengKey0 = Tool.loadPImage("key/c_04.p");
			bengKey1 = Tool.loadPImage("key/c_14.p");
			killKey = Tool.loadPImage("key/c_05.p");
			// The pad's frames are taken from two image sheets. killSet cycles with
			// Tool.countTimes in drawKey.
			dirSet = ActionSet.createActionSet("key/c_00.n",
					new Bitmap[]{Tool.loadPImage("key/c_00.p"),Tool.loadPImage("key/c_01.p")});
			killSet = ActionSet.createActionSet("key/c_15.n",
					new Bitmap[]{Tool.loadPImage("key/c_15.p")});
			
		}
	}

    private class DataAccess {
        private final String FILE_PATH = "/data/data/com.ty.jl/"; // 存档IO的文件夹路径名
        private final byte RECORD_COUNTS = 2; // 存档文件数

        private File nameFile;
        private File[] recordFile;
        private File smsFile;
        private File unSaveFile; // 末领取的特殊道具数据

        public DataAccess() {
            nameFile = new File(FILE_PATH, "TheSoulOfTheSwordTitle");

            // 分别生成各存档的IO对象
            recordFile = new File[RECORD_COUNTS];
            // sRecordName must hold at least RECORD_COUNTS suffixes before DataAccess is built.
            for (int i = 0; i < RECORD_COUNTS; i++)
                recordFile[i] = new File(FILE_PATH, "TheSoulOfTheSword" + sRecordName[i]);

            smsFile = new File(FILE_PATH, "TheSoulOfTheSwordSMS");

            unSaveFile = new File(FILE_PATH, "TheSoulOfTheSwordunsaved");
        }

        // 读取游戏存档栏中的名称
        @SuppressWarnings("unused")
        private void readRecordNames() {
            try {
                if (nameFile.exists()) {

                    FileInputStream fis = new FileInputStream(nameFile);
                    DataInputStream dis = new DataInputStream(fis);
                    // 读取存档名称
                    for (int i = 0; i < RECORD_COUNTS; i++)
                        recordNames[i] = dis.readUTF();
                    dis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 用于存储游戏存档栏中的名称
         */
        @SuppressWarnings("unused")
        private void saveRecordNames() {

            try {
                if (!nameFile.exists()) {
                    nameFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(nameFile);
                DataOutputStream dos = new DataOutputStream(fos);
                // 存储存档名称
                for (int i = 0; i < RECORD_COUNTS; i++)
                    dos.writeUTF(recordNames[i]);
                dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 用于读取指定存档中的角色数据、背包数据 参数index的有效值为[0,
         * RECORD_COUNTS-1]
         */
        private void readRecord(int index) {
            // The read order below must match saveRecord field for field. A missing slot file
            // leaves every field untouched. On a read failure the fields already read keep their
            // new values, and the rest keep their old ones.
            try {
                if (recordFile[index].exists()) {
                    System.out.println("-------------readRecord----------------");
                    FileInputStream fis = new FileInputStream(recordFile[index]);

                    DataInputStream dis = new DataInputStream(fis);
                    // 读角色ID，名称，装备，各项属性，修为，等级，技能情况
                    role = Role.readRole(dis);

                    bag = Bag.readBagData(dis);
                    // 包裹内装备的读取标记
                    int temp;
                    // 玩家装备的武器
                    temp = dis.readInt();
                    // The index read here is the position of the worn weapon in bag.equipV that
                    // saveRecord writes. saveRecord writes it only when role.equip is found in
                    // that vector, so both the save and the load assume the worn weapon is always
                    // in the bag. Without it, every later field would be read one int off.
                    Equip equip = (Equip) bag.equipV.elementAt(temp);
                    role.updateEquipment(equip);

                    if (role.isIntegrate) {
                        role.integrate(true);
                        role.sCDCount[1] = 0;
                        role.updateSkill();
                    }

                    // 角色气血
                    role.iHP = dis.readInt();

                    // 读出短信特殊道具系数
                    for (int i = 0; i < iSpecialPropPriceCoefficient.length; i++) {
                        iSpecialPropPriceCoefficient[i] = dis.readInt();
                    }
                    // /*************************脚本变量************************************/
                    int valueNum = dis.readInt();
                    for (int i = 0; i < valueNum; i++) {

                        String key = dis.readUTF();

                        Int value = new Int(dis.readInt());

                        Interpreter.setValue(key, value);
                    }

                    // /**************************任务数据***********/
                    mainMissionTitle = dis.readUTF(); // 存档前的有效主线数据
                    mainMissionInfo = dis.readUTF();
                    branchMissionTitle = dis.readUTF(); // 存档前的有效支线数据
                    branchMissionInfo = dis.readUTF();

                    for (int i = 0; i < missionHortation.length; i++) { // 有效任务激励
                        for (int j = 0; j < missionHortation[i].length; j++)
                            missionHortation[i][j] = dis.readInt();
                    }

                    // 读出任务数据容器，将后面的脚本链的条件设置好
                    taskV.removeAllElements();
                    int size = dis.readInt();
                    for (int i = 0; i < size; i++) {
                        int length = dis.readInt();
                        int[] stageID = new int[length];
                        for (int j = 0; j < stageID.length; j++)
                            stageID[j] = dis.readInt();

                        length = dis.readInt();
                        int[] enemyID = new int[length];
                        int[] enemyNum = new int[length];
                        for (int j = 0; j < enemyID.length; j++) {
                            enemyID[j] = dis.readInt();
                            enemyNum[j] = dis.readInt();
                        }

                        String taskOverScript = dis.readUTF();
                        boolean isLoading = dis.readBoolean();

                        Task task = new Task(stageID, enemyID, enemyNum, taskOverScript, isLoading);
                        // The tasks held before loading were dropped above, so taskV holds the
                        // loaded tasks alone.
                        taskV.addElement(task);
                    }

                    // /********************** 区域开启标志和已完成任务的最后关卡号* /
                    for (int i = 0; i < isAreaOpened.length; i++) {
                        isAreaOpened[i] = dis.readBoolean();
                    }
                    iMissionStageIndex = dis.readInt();

                    // 读出领取特殊装备的标记
                    bDrawGift[bRecordIndex] = dis.readByte();

                    dis.close(); // 关闭输入流
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void saveRecord(int index) {
            try {
                if (!recordFile[index].exists()) {
                    recordFile[index].createNewFile();
                }
                System.out.println("------------saveRecord----------------");
                // Opening the stream empties the old save at once. If any write below throws, the
                // slot holds only the part written so far, and readRecord will fail partway
                // through it.
                FileOutputStream fos = new FileOutputStream(recordFile[index]);
                DataOutputStream dos = new DataOutputStream(fos);
                // 存储角色ID，名称，装备，各项属性，修为，等级，技能情况
                role.saveRoleData(dos);

                bag.saveBagData(dos);
                int i;
                for (i = 0; i < bag.equipV.size(); i++) { // 玩家装上的武器
                    Equip equip = (Equip) bag.equipV.elementAt(i);
                    if (role.equip == equip) {
                        dos.writeInt(i);
                        break;
                    }
                }

                // 角色气血
                dos.writeInt(role.iHP);

                // 存储短信特殊道具系数
                for (int j = 0; j < iSpecialPropPriceCoefficient.length; j++) {
                    dos.writeInt(iSpecialPropPriceCoefficient[j]);
                }

                // /***************************脚本变量***************************/
                Object[] obs = Interpreter.getAllValues();
                int valueNum = obs.length / 2;
                dos.writeInt(valueNum);
                for (i = 0; i < valueNum; i++) {
                    dos.writeUTF((String) obs[2 * i]);
                    dos.writeInt(((Int) obs[2 * i + 1]).getVal());
                }

                // /***************************任务数据******************************/
                dos.writeUTF(mainMissionTitle); // 存档前的有效主线数据
                dos.writeUTF(mainMissionInfo);
                dos.writeUTF(branchMissionTitle); // 存档前的有效支线数据
                dos.writeUTF(branchMissionInfo);

                for (i = 0; i < missionHortation.length; i++) { // 有效任务激励
                    for (int j = 0; j < missionHortation[i].length; j++)
                        dos.writeInt(missionHortation[i][j]);
                }

                // 存储任务数据容器
                dos.writeInt(taskV.size());
                int j;
                for (i = 0; i < taskV.size(); i++) {
                    Task task = (Task) taskV.elementAt(i);
                    dos.writeInt(task.iStageID.length);
                    for (j = 0; j < task.iStageID.length; j++)
                        dos.writeInt(task.iStageID[j]);

                    dos.writeInt(task.iEnemyID.length);
                    for (j = 0; j < task.iEnemyID.length; j++) {
                        dos.writeInt(task.iEnemyID[j]);
                        dos.writeInt(task.iEnemyNum[j]);
                    }

                    dos.writeUTF(task.taskOverScript);
                    dos.writeBoolean(task.isLoading);
                }

                // /*********************** 区域开启标志和已完成任务的最后关卡号***********/
                for (i = 0; i < isAreaOpened.length; i++) {
                    dos.writeBoolean(isAreaOpened[i]);
                }
                dos.writeInt(iMissionStageIndex);

                // 存储领取特殊道具的标记
                dos.writeByte(bDrawGift[bRecordIndex]);

                dos.close(); // 相关数据存储完毕，关闭输出流
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Deleting an absent slot does nothing.
         */
        private void delRecord(int index) {
            if (recordFile[index].exists())
                recordFile[index].delete();
        }

        /**
         * 存储短信相关数据
         */
        void saveSMSRecord() {
            try {
                if (!smsFile.exists()) {
                    smsFile.createNewFile();
                }
                System.out.println("-------------saveSMSRecord-------------");
                FileOutputStream fos = new FileOutputStream(smsFile);
                DataOutputStream dos = new DataOutputStream(fos);
                // 存储短信相关道具
                dos.writeBoolean(isOpenAllStage);
                dos.writeBoolean(isDurabilityNonLossForever);
                dos.writeInt(iGoldBySMS);
                dos.writeByte(bExpCoefficientBySMS);
                dos.writeInt(iTotalSum);
                dos.writeInt(bag.iMoney);
                dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 读入短信相关道具数据
         */
        private void readSMSRecord() {
            try {
                // This file is opened without an exists check. A missing file throws, the
                // exception is caught, and all fields keep their previous values. The fields are
                // read in the same order saveSMSRecord writes them, and bag must already exist.
                FileInputStream fis = new FileInputStream(smsFile);
                DataInputStream dis = new DataInputStream(fis);
                System.out.println("-------------readSMSRecord-------------");
                isOpenAllStage = dis.readBoolean();
                isDurabilityNonLossForever = dis.readBoolean();
                iGoldBySMS = dis.readInt();// .读出短信送的货币数量（金币或宝石）
                bExpCoefficientBySMS = dis.readByte();
                iTotalSum = dis.readInt();
                bag.iMoney = dis.readInt();
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 存储未领取的特殊道具数据
         */
        void saveUnsavedSMSItem() {
            try {
                if (!unSaveFile.exists()) {
                    unSaveFile.createNewFile();
                }
                System.out.println("-----------------saveUnsavedSMSItem------------------");
                FileOutputStream fos = new FileOutputStream(unSaveFile);
                DataOutputStream dos = new DataOutputStream(fos);
                // 存储短信相关道具
                dos.writeInt(iGoldUnsaved);
                dos.writeInt(unsavedEquipV.size());
                for (int i = 0; i < unsavedEquipV.size(); i++) {
                    Equip equip = (Equip) unsavedEquipV.elementAt(i);
                    equip.saveEquipData(dos);
                }
                dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 读入未领取的特殊道具相关数据 特殊道具数据：金币，装备容器，装备数据
         */
        private void readUnsavedSMSItem() {
            try {
                System.out.println("---------------readUnsavedSMSItem-----------------");
                FileInputStream fis = new FileInputStream(unSaveFile);
                DataInputStream dis = new DataInputStream(fis);
                iGoldUnsaved = dis.readInt();
                int size = dis.readInt();
                for (int i = 0; i < size; i++) {
                    Equip equip = Equip.readEquipData(dis);
                    // Equipment is appended, so entries already in unsavedEquipV remain.
                    unsavedEquipV.addElement(equip);
                }
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
 // 背包

    /**
     * 循环处理游戏线程类
     *
     */
    private class MyThread extends Thread {
        private SurfaceHolder surfaceHolder;
        private boolean flag;

        public MyThread(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        public void run() {
            while (flag) {
                // While isBack is set, the loop only polls once a second. No frame is drawn, and
                // flag is still checked each second.
                if (JL01Activity.isBack) { // 因从菜单Home键回到程序，此时线程应挂起
                    // 暂停进程1S
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // 脚本结束后回到空闲状态
                if (scriptState == 4) setScriptState((byte) 0);
                // 空闲时取出下一个待运行的脚本
                if ((scriptState == 0) && (!scriptFileToRunV.isEmpty())) {
                    // loadingStateV runs in parallel with scriptFileToRunV. Element 0 of one
                    // belongs to element 0 of the other, so both are removed together below to
                    // stay aligned.
                    int state = ((Byte) loadingStateV.elementAt(0)).byteValue();
                    if (state == 1) { // 需要加载
                        startLoading();
                    }
                    String runningScript = (String) scriptFileToRunV.elementAt(0);

                    loadingStateV.removeElementAt(0);
                    scriptFileToRunV.removeElementAt(0);

                    System.out.println("Run Script: " + runningScript);
                    if (script == null) script = new Interpreter(GameCanvas.this);
                    script.startScript("/script/" + runningScript);
                    // Starting a script skips this pass's input, update and drawing. The next pass
                    // runs the new script's state first.
                    continue;
                } else if (scriptState == 3) {
                    if (script != null) {
                        script.continueProcess();
                    }
                }

                long currTime = System.currentTimeMillis();
                handleKeyPressed();
                handleKeyReleased();

                Tool.cycle();
                cycle();
                Canvas c = null;
                try {
                    // lockCanvas returns null when the surface is not ready. The unlock below runs
                    // only for a canvas that was really locked.
                    c = surfaceHolder.lockCanvas();
                    synchronized (surfaceHolder) {
                        onDraw(c);
                    }
                } finally {
                    if (c != null) {
                        // 结束锁定画图，并提交改变。
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                    // 使current线程睡眠指定毫秒数
                    currTime = System.currentTimeMillis() - currTime;
                    if (currTime < MILLIS_PRE_UPDATE) {
                        try {
                            Thread.sleep(MILLIS_PRE_UPDATE - currTime);

                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                }
            }
        }
    }

    private class LoadingCycle extends Thread {
        private SurfaceHolder surfaceHolder;
        private boolean flag;

        public LoadingCycle(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        public void run() { // 重写Run方法
            while (true) {
                // This counter grows on every loading frame, whether or not loading has finished.
                iLoadingCounter++;
                Canvas c = null;
                try {
                    // 获取画布
                    c = surfaceHolder.lockCanvas();
                    synchronized (surfaceHolder) {
                        // 发送画图函数
                        onDraw(c);
                    }
                    // 使current线程睡眠指定毫秒数
                    try {
                        // This loop sleeps the full MILLIS_PRE_UPDATE each frame without
                        // subtracting draw time.
                        Thread.sleep(MILLIS_PRE_UPDATE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } finally {
                    if (c != null) {
                        // 结束锁定画图，并提交改变。
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                    // 加载完毕后刷新精灵库，计数用完则结束加载循环
                    if (isLoadFinish) {
                        // After loading ends, this still runs iLoadOverCounter + 1 times. For
                        // example, with a counter of 3 it runs at 3, 2, 1 and 0, then the loop
                        // breaks.
                        cycleSpriteInStage();
                        if (iLoadOverCounter <= 0) break;
                        iLoadOverCounter--;
                    }
                }
            }
        }
    }
}
