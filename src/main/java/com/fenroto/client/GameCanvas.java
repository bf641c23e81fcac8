package com.fenroto.client;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.AttributeData;
import com.fenroto.client.data.EnemyData;
import com.fenroto.client.data.EquipData;
import com.fenroto.client.data.PropData;
import com.fenroto.client.data.SkillData;
import com.fenroto.client.data.SpriteBaseData;
import com.fenroto.common.Font;
import com.fenroto.common.Graphics;
import com.fenroto.common.StyledText;
import com.fenroto.common.XList;
import com.fenroto.map.GameMap;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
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
    private static final int value[] = {8, 4, 2, 1};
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
    private int YYY;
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
}
