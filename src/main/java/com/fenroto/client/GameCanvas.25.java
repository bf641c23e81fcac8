package com.fenroto.client;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.fenroto.common.Tool;
import com.fenroto.script.Int;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {

    public static int MILLIS_PRE_UPDATE;

    String[] sRecordName;//存档文件名后缀
    public Role role;
    private boolean[] isAreaOpened; // 各区域是否开启了，使用Int型脚本变量的控制 的标志
    int iMissionStageIndex; // 已完成任务的最后关卡
    private byte bRecordIndex; // 当前存档位标记
    private byte[] bDrawGift; // 各存档位领取特殊装备标志
    boolean isLoadFinish;
    private byte scriptState;
    private Vector scriptFileToRunV;
    Interpreter script;
    Vector loadingStateV;
    private int iLoadingCounter; // 加载画面刷新计数
    private int iLoadOverCounter;
    boolean isOpenAllStage; //是否开放所有关卡
    boolean isDurabilityNonLossForever; //装备打造/淬炼不减耐久度
    private byte bExpCoefficientBySMS; // 短信经验系数
    private int iGoldBySMS; // 短信送的货币数量（金币或宝石）
    private int iTotalSum; // 玩家付款总额
    private int iGoldUnsaved; // 待领取的特殊道具所对应的货币数量
    private Vector unsavedEquipV; // 待领取的特殊道具
    private static final int[] value = {8, 4, 2, 1};

    private String[] recordNames;

    private String mainMissionTitle; // 主线任务名
    private String mainMissionInfo; // 主线任务描述
    private String branchMissionTitle; // 支线任务名
    private String branchMissionInfo; // 支线任务描述
    private int[][] missionHortation; // 任务奖励
    private int[] iSpecialPropPriceCoefficient;

    Vector taskV; // 存储未完成的任务数据的容器
    String taskOverScript;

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
                        // Tasks are appended, so anything already in taskV stays in front of the
                        // loaded tasks.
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

    Bag bag; // 背包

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
