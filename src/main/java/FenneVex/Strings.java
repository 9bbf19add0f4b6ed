/*
 * Holds every on-screen text of the game as Chinese strings in mutable static fields, plus the
 * item counts and per-item flags of the resource table. All fields stay null until load() fills
 * them. load() sets the single labels first and then builds the menu arrays from them, so the
 * arrays hold whichever label objects were current at that moment. The flag table is shared,
 * writable state: the loading step sets further bits in it, which the tests read back.
 */
package FenneVex;

/**
 * Strings - 游戏文字与资源表
 * 菜单、对话框和提示的文字，以及 GameScreen 读取的资源数量与资源标志
 */
public class Strings {
    public static String loadingText;
    public static String mainMenuLabel, menuLabel, okLabel, backLabel;
    public static String startGameLabel, practiceLabel, bonusPracticeLabel, highScoresLabel;
    public static String helpLabel, soundLabel, infoLabel, quitLabel, resumeLabel;
    public static String helpPageOneLabel, helpPageTwoLabel, helpBackLabel;
    public static String helpPageOneText, helpPageTwoText, infoText;
    public static String gameMenuTitle, returnTitle, savedGameTitle, selectLevelTitle, practiceTitle;
    public static String pauseTitle, pausedText, noticeTitle, enterNameTitle, mainModeLabel;
    public static String errorText, saveErrorText, overwriteText, lastContinueText;
    public static String onLabel, offLabel, headerText, footerText;
    public static String multiplierPrefix, comboText, tierHighText, tierMidText, tierLowText;
    public static String flagTextA, flagTextB, flagTextC;
    public static String stagePrefix, clearText, noLivesText, livesSuffix, lastLifeText;
    public static String levelLabel, bonusLabel, noticeText, levelClearTitle, levelOverTitle;
    public static String stageEndTitle, stageEndText, finalText, continueText, worldMessageTitle;
    public static String scoreLabel, statTwoLabel, statSevenLabel, timeLabel, totalTimeLabel;
    /**
     * The menu arrays are indexed by the menus' selectedIndex, so their order is part of how every
     * menu behaves.
     */
    public static String[] menuItems, mainMenuItems, gameMenuItems, helpItems, pauseItems;
    public static String[] returnItems, continueItems, levelNames, worldNames, worldMessages, stageItems;
    /** Items per type, one entry per GameScreen.fileExtensions: 184 data files (.dat), 13 .plt, 3 .gtf. */
    public static int[] resourceCounts;
    /** One flag per item, type after type: 0x44 (packed, load at start) for every .dat item. */
    public static byte[] resourceFlags;

    /**
     * Each call builds new arrays and a fresh resourceFlags table, so calling it again drops any
     * bits that loading has set since.
     */
    static void load() {
        loadingText = "载入中...";
        mainMenuLabel = "主菜单";
        menuLabel = "菜单";
        okLabel = "确定";
        backLabel = "返回";
        startGameLabel = "开始游戏";
        practiceLabel = "练习模式";
        bonusPracticeLabel = "奖励练习";
        highScoresLabel = "高分榜";
        helpLabel = "帮助";
        soundLabel = "声音";
        infoLabel = "关于";
        quitLabel = "退出";
        resumeLabel = "继续";
        helpPageOneLabel = "游戏规则";
        helpPageTwoLabel = "按键说明";
        helpBackLabel = "返回上级";
        helpPageOneText = "彩球沿轨道滚向终点。\n射出彩球，凑齐三个或以上同色球即可消除。\n在彩球到达终点前达到目标分数即可过关。";
        helpPageTwoText = "左/右键：转动发射器\n上键：交换彩球\n确定/5键：发射\n左软键：暂停";
        infoText = "彩球射手\n版本 2";
        gameMenuTitle = "游戏菜单";
        returnTitle = "返回主菜单？";
        savedGameTitle = "存档";
        selectLevelTitle = "选择关卡";
        practiceTitle = "练习";
        pauseTitle = "暂停";
        pausedText = "游戏已暂停";
        noticeTitle = "提示";
        enterNameTitle = "请输入名字";
        mainModeLabel = "主模式";
        errorText = "出现错误";
        saveErrorText = "无法保存";
        overwriteText = "开始新游戏将覆盖已保存的进度。";
        lastContinueText = "这是最后一次继续机会。";
        onLabel = "开";
        offLabel = "关";
        headerText = "恭喜过关";
        footerText = "按任意键继续";
        multiplierPrefix = "连击 x";
        comboText = "连续 ";
        tierHighText = "完美！";
        tierMidText = "很好！";
        tierLowText = "不错！";
        flagTextA = "倒退！";
        flagTextB = "减速！";
        flagTextC = "瞄准！";
        stagePrefix = "第 ";
        clearText = "过关！";
        noLivesText = "生命已用完";
        livesSuffix = "机会";
        lastLifeText = "最后一次机会";
        levelLabel = "关卡";
        bonusLabel = "时间奖励 +";
        noticeText = "请注意彩球的颜色。";
        levelClearTitle = "过关";
        levelOverTitle = "游戏结束";
        stageEndTitle = "全部通关";
        stageEndText = "本阶段完成！";
        finalText = "恭喜你完成了全部关卡！";
        continueText = "继续下一阶段。";
        worldMessageTitle = "新世界";
        scoreLabel = "得分：";
        statTwoLabel = "最大连击：";
        statSevenLabel = "消除彩球：";
        timeLabel = "用时：";
        totalTimeLabel = "总用时：";
        // Built from the labels just assigned above, so each label must be set before the array
        // that holds it; the main menu order is start, sound, help, info, quit.
        menuItems = new String[] { startGameLabel, soundLabel, helpLabel, infoLabel, quitLabel };
        // The same array object as menuItems, not a copy: a change to an element of one shows in
        // the other.
        mainMenuItems = menuItems;
        // The indexes the tests choose follow this order: 0 start, 1 practice, 2 bonus practice, 3
        // high scores, 4 sound, 5 info, 6 quit.
        gameMenuItems = new String[] { startGameLabel, practiceLabel, bonusPracticeLabel, highScoresLabel, soundLabel, infoLabel, quitLabel };
        helpItems = new String[] { helpPageOneLabel, helpPageTwoLabel, helpBackLabel };
        pauseItems = new String[] { resumeLabel, soundLabel, helpLabel, quitLabel };
        // The answers are literals rather than fields; index 1 (是) is the confirming choice and
        // index 0 goes back.
        returnItems = new String[] { "否", "是" };
        continueItems = new String[] { "继续进度", "新游戏" };
        // Twelve names; the high-score tables show levelNames[n - 1] on table n, so table 5 shows
        // levelNames[4] and table 12 shows levelNames[11].
        levelNames = new String[] { "草原", "河谷", "丛林", "沙漠", "绿洲", "峡谷", "雪原", "冰湖", "极光", "火山", "熔岩", "星空" };
        worldNames = new String[] { "春", "夏", "秋", "冬" };
        worldMessages = new String[] { "春天的旅程结束了。", "夏天的旅程结束了。", "秋天的旅程结束了。", "冬天的旅程结束了。", "旅程结束了。" };
        stageItems = new String[] { "春", "夏", "秋", "冬" };
        // Twelve slots, and only indexes 5 to 7 are non-zero; their sum, 184 + 13 + 3 = 200, gives
        // the length of resourceFlags.
        resourceCounts = new int[] { 0, 0, 0, 0, 0, 184, 13, 3, 0, 0, 0, 0 };
        // Java zero-fills the array, so the 16 entries after the .dat items, at 184 to 199, start
        // with no flag bits set.
        resourceFlags = new byte[184 + 13 + 3];
        // Covers indexes 0 to 183, the .dat block, because items are laid out type after type.
        for (int i = 0; i < 184; i++) {
            resourceFlags[i] = 0x44;
        }
    }
}
