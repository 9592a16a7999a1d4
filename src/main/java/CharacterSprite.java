/*
 * Runs a player character on a 16-pixel tile map: it loads frame, module and box tables from the
 * owning GameCanvas, advances a per-tick state machine driven by level.keyState and tile lookups,
 * and draws the current frame. tick calls updateState, which dispatches on currentState to one
 * update method; those call tile probes such as tryMove, detectGround or tryGrab, which may snap
 * screenX/screenY and call setState, and then the move methods, which split each step between the
 * sprite's screen position and level scrolling. screenX/screenY are the working coordinates;
 * syncPosition derives worldX/worldY and the tile cell from the canvas camera, so probes read
 * whatever world position the last sync left. The constructor loads the tables before configure
 * puts the character into the idle state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏角色类 - 处理玩家角色的移动、跳跃、攻击、生命值与动画控制
public class CharacterSprite {
    // 角色状态常量
    final int idleState = 0;
    /**
     * Each state value is used directly as a row index into animSequences, so every value must be
     * a valid row of the action table loaded in loadFrames; getMoveRange and getJumpRange switch
     * on the raw numbers 0 to 6 rather than on these names.
     */
    final int walkState = 1;
    final int runState = 2;
    final int stopState = 3;
    final int crouchState = 4;
    final int jumpStartState = 5;
    final int jumpState = 6;
    final int fallState = 7;
    final int landState = 8;
    final int ledgeClimbState = 9;
    final int restState = 10;
    final int victoryState = 11;
    final int attackState = 12;
    final int throwState = 13;
    final int hurtState = 14;
    final int deathState = 15;
    final int ropeMoveState = 16;
    final int ropeHangState = 17;
    final int portalState = 18;
    final int slideState = 19;
    final int pushState = 20;
    final int climbState = 21;
    final int ladderState = 22;
    final int bumpState = 23;
    final int slopeUpState = 24;
    final int slopeDownState = 25;
    final int slideJumpState = 26;
    
    // 核心组件
    GameCanvas level; // 所属游戏场景引用
    
    // 动画资源
    int[][][] spriteParts; // 帧定义：每帧由若干部件(模块索引, x偏移, y偏移)组成
    /**
     * Each row is read as x, y, width, height of one module inside spriteSheet: the draw methods
     * clip to width and height and shift the sheet by x and y so only that module shows.
     */
    int[][] partBounds; // 模块在精灵图中的区域
    /**
     * Indexed by frame id (a value taken from animSequences), each row holds left, top, right,
     * bottom offsets from worldX/worldY for a right-facing frame; for facing 1 the code mirrors
     * them to worldX - right .. worldX - left.
     */
    int[][] collisionBoxes; // 碰撞框定义
    /**
     * Same layout and mirroring as collisionBoxes; read by attackNearby and by the grab, ladder,
     * rope and slope probes.
     */
    int[][] hitBoxes; // 攻击判定框定义
    Image spriteSheet; // 精灵图片资源
    /**
     * animSequences[state] lists frame ids in play order and frameIndex indexes into that row, so
     * frameIndex must stay below the row length for the current state; setState keeps this by
     * resetting it to 0 on every change.
     */
    int[][] animSequences; // 动画序列定义
    
    // 位置和状态
    int screenX; // 屏幕X坐标
    int screenY; // 屏幕Y坐标
    /**
     * Derived value: syncPosition sets worldX = screenX + level.cameraX, so it lags behind any
     * screenX snap until the next syncPosition.
     */
    int worldX; // 世界X坐标
    int worldY; // 世界Y坐标
    /**
     * worldX >> 4, the 16-pixel column; updateIdleInput compares it and tileRow against one fixed
     * cell.
     */
    int tileCol; // 当前所在瓦片列
    int tileRow; // 当前所在瓦片行
    /**
     * 0 draws normally and uses the right-facing box offsets; 1 selects mirrored drawing and
     * mirrored boxes in every probe.
     */
    int facing = 0; // 朝向 (0=右,1=左)
    /**
     * Per-weapon counts indexed by weaponIndex; configure loads slot 1 from level.heroAmmo and
     * updateThrow spends from slot 1, while slot 0 starts at 1 and no method here lowers it.
     */
    int[] ammo = new int[]{1, 0}; // 弹药数组
    int currentState = 0; // 当前状态
    int frameIndex; // 当前帧索引
    /**
     * raiseStamina keeps it at or below 10 and reduceStamina at or above 0; takeDamage clamps at 0
     * and enters deathState there; configure starts it at 5.
     */
    int stamina; // 体力值
    
    // 运动参数
    int edgeMargin = 20; // 左右边缘边距
    /**
     * clampUp pins screenY to this value when an upward step starts at or above it.
     */
    int minY = 40; // 最小Y坐标限制
    /**
     * moveDown and moveUp move the sprite on screen until screenY reaches this row and scroll the
     * level for the rest; snapPosition eases screenY back toward it.
     */
    int maxY = 160; // 镜头跟随时角色的垂直位置
    int yThreshold = 155;
    /**
     * Screen column the camera keeps a right-facing character at; for facing 1 the mirrored column
     * GameCanvas.SCREEN_WIDTH - leftLimit is used instead.
     */
    int leftLimit = 64; // 镜头跟随时角色距屏幕边缘的水平位置
    int speed = 6; // 基础移动速度
    /**
     * Used as the per-tick distance of updateRun and as getMoveRange's result for state 2.
     */
    int jumpSpeed = 10; // 跳跃速度
    int fallSpeed = 6; // 下落速度
    /**
     * detectGround extends its search this many pixels below the probe box, and updateFall drops
     * by the same amount when nothing is found, so each fall step covers the distance just
     * searched.
     */
    int scanLength = 13; // 扫描长度
    int stepSpeed = 10; // 步进速度
    int dashSpeed = 10; // 冲刺速度
    /**
     * First rising step of a jump arc; updateJump subtracts 3 per frame from it.
     */
    int jumpRange = 15; // 跳跃范围
    /**
     * Starts at 0; added to dashSpeed for horizontal jump steps and in getMoveRange for state 6.
     */
    int extraSpeed; // 额外速度
    int extraFallSpeed; // 额外下落速度
    
    // 攻击和防御
    int hitboxWidth = 8; // 判定框宽度
    /**
     * With hitboxWidth, defines a small probe box centred on worldX/worldY used by isOnTile,
     * overlapsBox, touchesGround, detectGround, isOverGap, findTargetTile and the second pass of
     * tryMove and slideMove.
     */
    int hitboxHeight = 4; // 判定框高度
    /**
     * attackNearby picks damage by weaponIndex: 0 uses swordDamage, 1 uses scrollDamage, any other
     * index uses 6.
     */
    int swordDamage = 2; // 武器0的伤害
    int scrollDamage = 4; // 武器1的伤害
    int weaponIndex; // 当前武器索引
    /**
     * decreaseCooldown floors it at 0.
     */
    int cooldown; // 冷却时间
    int spareStep = 6;
    
    // 动画状态
    int foodCount; // 体力恢复计数器
    /**
     * Set by setState; updateIdleInput moves from idle to rest once more than 4000 ms have passed
     * since it.
     */
    long stateStartMillis; // 状态开始时间
    long lastFrameMillis; // 上一帧时间
    /**
     * Also set by setState; tryGrab ignores ladder and rope tiles until more than 400 ms have
     * passed, so neither can be grabbed during the first 400 ms of any state.
     */
    long lastActionMillis; // 上一个动作时间

    // 动画状态控制
    boolean levelComplete; // 是否已走进出口（门）
    /**
     * When true, tryMove only checks for solid tiles, slideMove skips its checks and returns true,
     * and isOverGap always reports no gap.
     */
    boolean onPlatform; // 是否站在平台物体上
    boolean isInvincible; // 是否无敌

    // 其他状态
    private int ropeRow; // 所抓绳索的行
    /**
     * Filled per role in configure; isSolidTile and isFloorTile scan these arrays linearly, so
     * they must be set before any probe runs.
     */
    int[] solidTiles; // 实心瓦片数组
    int[] floorTiles; // 地面瓦片数组
    /**
     * Stored as -1 for every role; detectGround returns 2 when a probed cell equals it, and
     * updateFall treats 2 as death. Other tile fields set to -1 likewise match only map cells
     * holding -1.
     */
    private int emptyTile; // 空白瓦片
    private int platformTile; // 平台瓦片
    private int bridgeTile; // 桥梁瓦片
    private int trapTile; // 陷阱瓦片
    private int treasureTile; // 宝藏瓦片
    private int switchTile; // 开关瓦片
    private int exitTile; // 出口瓦片
    private int ladderTile; // 梯子瓦片
    private int ladderTopTile; // 梯子顶端瓦片
    private int ropeTile; // 绳索瓦片
    /**
     * Set by tryGrab when a ladder is latched; canClimbUp and touchesLadder examine only this
     * column.
     */
    private int ladderColumn; // 所爬梯子的列

    // 攻击相关
    int jumpDirection; // 跳跃方向 (0=上,1=左,2=右)
    /**
     * Cap on each catch-up step snapPosition asks of the level horizontally; it returns to 16
     * whenever the sprite sits exactly on its target column.
     */
    int maxStep = 16; // 最大步长
    /**
     * Cell the ledge climb ends on: when the ledgeClimbState animation finishes, updateState
     * centres the sprite on targetCol/targetRow. setState clears both for idle and walk.
     */
    int targetCol; // 目标列
    int targetRow; // 目标行

    // 构造函数
    public CharacterSprite(GameCanvas levelIn,int role) {
        level = levelIn; // 保存场景引用
        loadFrames("role"); // 加载精灵资源
        configure(role); // 配置角色属性
    }

    // 释放资源
    public void release() {
        level = null;
        spriteSheet = null;
    }

    // 加载动画帧资源
    public void loadFrames(String animName) {
        animSequences = level.loadActions(animName);
        spriteParts = level.loadFrames(animName);
        partBounds = level.loadModules(animName);
        collisionBoxes = level.loadCollide(animName);
        hitBoxes = level.loadAttacks(animName);
        spriteSheet = level.loadResource(animName);
    }

    // 配置角色属性 - 根据角色类型设置不同参数
    public void configure(int roleType) {
        // 初始化位置和状态
        screenX = leftLimit; // 设置屏幕X坐标
        // Starts on the camera-follow row and column, so snapPosition has nothing to correct on
        // the first tick.
        screenY = maxY; // 设置屏幕Y坐标
        stamina = 5; // 初始体力值
        cooldown = 0; // 初始化冷却时间
        foodCount = 0; // 初始化计数器
        weaponIndex = 0; // 初始化武器索引
        // heroAmmo fills slot 1; if it is 0, selectNextAmmo later skips that slot.
        ammo[1] = level.heroAmmo; // 设置初始弹药
        levelComplete = false; // 尚未走进出口
        
        // 设置初始状态为待机
        setState(idleState);
        
        // 根据角色类型配置相关参数
        switch (roleType) {
            // roleType must be 1 to 11; any other value leaves solidTiles and floorTiles null, and
            // isSolidTile and isFloorTile read their length on first use. Every listed role uses
            // solidTiles {81}; they differ in floor, platform, bridge, special, ladder and rope
            // ids.
            case 1:
            case 6:
            case 9:
                solidTiles = new int[]{81};
                floorTiles = new int[]{79};
                emptyTile = -1;
                platformTile = 75;
                bridgeTile = 87;
                trapTile = 90;
                switchTile = 91;
                treasureTile = 94;
                exitTile = 95;
                ladderTile = 50;
                ladderTopTile = 51;
                ropeTile = 135;
                break;
            case 2:
            case 8:
                solidTiles = new int[]{81};
                floorTiles = new int[]{59};
                emptyTile = -1;
                platformTile = 86;
                bridgeTile = 64;
                trapTile = 74;
                switchTile = 75;
                treasureTile = 78;
                exitTile = 79;
                ladderTile = 84;
                ladderTopTile = 51;
                ropeTile = 72;
                break;
            case 3:
            case 4:
                solidTiles = new int[]{81};
                floorTiles = new int[]{35};
                emptyTile = -1;
                platformTile = 33;
                bridgeTile = 37;
                trapTile = -1;
                treasureTile = -1;
                switchTile = -1;
                exitTile = -1;
                ladderTile = 140;
                ladderTopTile = 51;
                ropeTile = -1;
                break;
            case 5:
            case 7:
                solidTiles = new int[]{81};
                floorTiles = new int[]{36};
                emptyTile = -1;
                platformTile = 35;
                bridgeTile = 38;
                trapTile = 5;
                treasureTile = 106;
                switchTile = 107;
                exitTile = 108;
                ladderTile = 91;
                ladderTopTile = 51;
                ropeTile = 103;
                break;
            case 10:
            case 11:
                solidTiles = new int[]{81};
                floorTiles = new int[]{67};
                emptyTile = -1;
                platformTile = 59;
                bridgeTile = 73;
                trapTile = -1;
                treasureTile = -1;
                switchTile = -1;
                exitTile = -1;
                ladderTile = -1;
                ladderTopTile = -1;
                ropeTile = 97;
                break;
        }
    }

    // 绘制角色 - 根据朝向选择镜像或正常绘制
    public void paint(Graphics g) {
        if (facing == 0) { // 向右
            drawNormal(g, screenX, screenY, currentState, frameIndex);
        } else { // 向左
            drawMirrored(g, screenX, screenY, currentState, frameIndex);
        }
    }

    // 在指定位置绘制 - 用于自定义位置绘制
    public void paintAt(Graphics g, int x, int y, int flip, int stateIndex, int frame) {
        if (flip == 0) { // 正常
            drawNormal(g, x, y, stateIndex, frame);
        } else { // 镜像
            drawMirrored(g, x, y, stateIndex, frame);
        }
    }

    // 镜像绘制 - 水平翻转绘制精灵
    public void drawMirrored(Graphics g, int x, int y, int stateIndex, int frame) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // stateIndex and frame must be in range for animSequences, and the frame id for
        // spriteParts, or this throws.
        int[][] currentFrame = spriteParts[animSequences[stateIndex][frame]];
        int baseX = x;
        int baseY = y;
        
        for (int i = 0; i < currentFrame.length; ++i) {
            int index = currentFrame[i][0];
            int[] bounds = partBounds[index];
            
            int drawX = baseX - currentFrame[i][1];
            int drawY = baseY + currentFrame[i][2];
            
            g.setClip(drawX - bounds[2], drawY, bounds[2], bounds[3]);
            dg.drawImage(spriteSheet,
                    drawX - bounds[2] - (spriteSheet.getWidth() - (bounds[0] + bounds[2])),
                    drawY - bounds[1], 0, 8192);
        }
    }

    // 正常绘制 - 正常方向绘制精灵
    public void drawNormal(Graphics g, int x, int y, int stateIndex, int frame) {
        int[][] currentFrame = spriteParts[animSequences[stateIndex][frame]];
        int baseX = x;
        int baseY = y;
        
        for (int i = 0; i < currentFrame.length; ++i) {
            int index = currentFrame[i][0];
            int[] bounds = partBounds[index];
            
            int drawX = baseX + currentFrame[i][1];
            int drawY = baseY + currentFrame[i][2];
            
            g.setClip(drawX, drawY, bounds[2], bounds[3]);
            g.drawImage(spriteSheet, drawX - bounds[0], drawY - bounds[1], 0);
        }
    }

    // 恢复体力 - 增加体力值
    public void raiseStamina(int value) {
        stamina += value;
        if (stamina > 10) { // 最大体力限制
            stamina = 10;
        }
    }

    // 消耗体力 - 减少体力值
    public void reduceStamina(int value) {
        stamina -= value;
        if (stamina < 0) { // 最小体力限制
            stamina = 0;
        }
    }

    // 每调用3次恢复1点体力
    public void eatFood() {
        foodCount++;
        if (foodCount >= 3) {
            foodCount = 0;
            raiseStamina(1);
        }
    }

    // 减少冷却时间
    public void decreaseCooldown(int value) {
        cooldown -= value;
        if (cooldown <= 0) { // 最小冷却时间
            cooldown = 0;
        }
    }

    // 更新动画帧 - 循环播放动画
    public void advanceFrame() {
        frameIndex++;
        if (frameIndex >= animSequences[currentState].length) { // 动画循环
            frameIndex = 0;
        }
    }

    // 向右移动 - 角色到达镜头位置后剩余距离由场景滚动处理
    public void moveRight(int distance) {
        int newX;
        if (screenX < leftLimit) {
            newX = screenX + distance;
            if (newX >= leftLimit) {
                distance = leftLimit - screenX;
                level.scrollRight(newX - leftLimit);
            }
            clampRight(distance);
        } else {
            level.scrollRight(distance);
        }
        syncPosition(); // 同步位置信息
    }

    // 向下移动 - 角色到达镜头位置后剩余距离由场景滚动处理
    public void moveDown(int distance) {
        int newY;
        if (screenY < maxY) {
            newY = screenY + distance;
            if (newY >= maxY) {
                distance = maxY - screenY;
                level.scrollDown(newY - maxY);
            }
            clampDown(distance);
        } else {
            level.scrollDown(distance);
        }
        syncPosition(); // 同步位置信息
    }

    // 向左移动 - 角色到达镜头位置后剩余距离由场景滚动处理
    public void moveLeft(int distance) {
        int newX;
        if (screenX > GameCanvas.SCREEN_WIDTH - leftLimit) {
            newX = screenX - distance;
            if (newX <= GameCanvas.SCREEN_WIDTH - leftLimit) {
                distance = screenX - (GameCanvas.SCREEN_WIDTH - leftLimit);
                level.scrollLeft(GameCanvas.SCREEN_WIDTH - leftLimit - newX);
            }
            clampLeft(distance);
        } else {
            level.scrollLeft(distance);
        }
        syncPosition(); // 同步位置信息
    }

    // 向上移动 - 角色到达镜头位置后剩余距离由场景滚动处理
    public void moveUp(int distance) {
        int newY;
        if (screenY > maxY) {
            newY = screenY - distance;
            if (newY <= maxY) {
                distance = screenY - maxY;
                level.scrollUp(maxY - newY);
            }
            clampUp(distance);
        } else {
            level.scrollUp(distance);
        }
        syncPosition(); // 同步位置信息
    }

    /**
     * The parameter is a distance, not a coordinate. The edge test uses the position before
     * moving, so one step can end up to newX past SCREEN_WIDTH - edgeMargin; the next call then
     * pins it there. In slideState, reaching the edge steps back 8 px through clampLeft and
     * switches to bumpState.
     */
    public void clampRight(int newX) {
        // 检查是否达到右移限制
        if (screenX >= GameCanvas.SCREEN_WIDTH - edgeMargin) {
            screenX = GameCanvas.SCREEN_WIDTH - edgeMargin;
            // 滑行状态下撞到边缘则后退并切换状态
            if (currentState == slideState) {
                clampLeft(8);
                setState(bumpState);
            }
        } else {
            screenX += newX; // 正常移动
        }
        syncPosition();
    }

    /**
     * Mirror of clampRight against edgeMargin; in slideState the step back goes through
     * clampRight, which only moves screenX because the sprite is not at the right edge.
     */
    public void clampLeft(int newX) {
        // 检查是否达到左移限制
        if (screenX <= edgeMargin) {
            screenX = edgeMargin;
            // 滑行状态下撞到边缘则后退并切换状态
            if (currentState == slideState) {
                clampRight(8);
                setState(bumpState);
            }
        } else {
            screenX -= newX; // 正常移动
        }
        syncPosition();
    }

    /**
     * Pins screenY at minY once an upward step starts at or above it; otherwise moves by the given
     * distance.
     */
    public void clampUp(int newY) {
        // 检查是否达到上移限制
        if (screenY <= minY) {
            screenY = minY;
        } else {
            screenY -= newY; // 正常移动
        }
        syncPosition();
    }

    /**
     * Pins screenY at GameCanvas.SCREEN_HEIGHT once a step starts at or below it.
     */
    public void clampDown(int newY) {
        // 检查是否达到下移限制
        if (screenY >= GameCanvas.SCREEN_HEIGHT) {
            screenY = GameCanvas.SCREEN_HEIGHT;
        } else {
            screenY += newY; // 正常移动
        }
        syncPosition();
    }

    /**
     * Returns true unconditionally.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Damage equal to or above the remaining stamina kills. Example: stamina 3, damage 3 gives 0,
     * deathState, and through setState the fail sound; damage 2 leaves 1 and enters hurtState.
     */
    public void takeDamage(int damage, int dir) {
        // 计算受伤后的体力值
        stamina -= damage;
        
        // 检查是否死亡
        if (stamina <= 0) {
            stamina = 0;
            setState(deathState);
        } else {
            setState(hurtState);
        }
    }

    /**
     * Runs one snapPosition step; called each tick by the rope-move, climb, ladder and idle
     * handlers and once by setState on entering ropeHangState.
     */
    public void updateView() {
        snapPosition();
    }

    // 让镜头逐步跟随角色
    public void snapPosition() {
        // 水平方向，根据朝向决定角色在屏幕上的目标位置
        if (facing == 0) { // 向右
            // Facing right, a sprite right of its target column is corrected by up to maxStep per
            // call and one left of it by a small stepped amount; the calls go through
            // level.moveRight/moveLeft.
            if (screenX > leftLimit) {
                int l = screenX - leftLimit;
                if (l >= maxStep) {
                    level.moveRight(maxStep); // 使用最大步长
                } else {
                    level.moveRight(l); // 使用剩余距离
                }
            } else if (screenX < leftLimit) {
                int l = leftLimit - screenX;
                int offset;
                // Step size is l % 4, or 4 when l is a multiple of 4, so the first call removes
                // any odd remainder and later calls use 4. Example: a gap of 10 gives 2; a gap of
                // 8 gives 4. l is at least 1 here, so the step is never 0.
                if (l % 4 == 0) {
                    offset = 4;
                } else {
                    offset = l % 4;
                }
                level.moveLeft(offset);
            } else { // screenX == leftLimit
                maxStep = 16; // 重置最大步长
            }
        } else { // 向左
            // Facing left, the target column is SCREEN_WIDTH - leftLimit, with the same maxStep
            // cap and remainder stepping on the opposite sides.
            if (screenX < GameCanvas.SCREEN_WIDTH - leftLimit) {
                int l = GameCanvas.SCREEN_WIDTH - leftLimit - screenX;
                if (l >= maxStep) {
                    level.moveLeft(maxStep); // 使用最大步长
                } else {
                    level.moveLeft(l); // 使用剩余距离
                }
            } else if (screenX > GameCanvas.SCREEN_WIDTH - leftLimit) {
                int l = screenX - (GameCanvas.SCREEN_WIDTH - leftLimit);
                int offset;
                if (l % 4 == 0) {
                    offset = 4;
                } else {
                    offset = l % 4;
                }
                level.moveRight(offset);
            } else { // screenX == GameCanvas.SCREEN_WIDTH - leftLimit
                maxStep = 16; // 重置最大步长
            }
        }

        // 处理垂直方向视图位置
        if (screenY < maxY) {
            // Vertically both directions use the same remainder-then-4 step with no maxStep cap.
            int l = maxY - screenY;
            int offset;
            if (l % 4 == 0) {
                offset = 4;
            } else {
                offset = l % 4;
            }
            level.moveUp(offset);
        } else if (screenY > maxY) {
            int l = screenY - maxY;
            int offset;
            if (l % 4 == 0) {
                offset = 4;
            } else {
                offset = l % 4;
            }
            level.moveDown(offset);
        }
    }

    /**
     * Cases use raw state numbers: 0 idle, 1 walk and 4 crouch give speed; 2 run gives jumpSpeed;
     * 3 stop gives fallSpeed; 6 jump gives dashSpeed + extraSpeed; every other state, such as
     * slide 19, keeps speed. Example: in jumpState with extraSpeed 0 it returns 10.
     */
    public int getMoveRange() {
        int dist = speed; // 默认移动距离
        
        // 根据当前状态确定移动距离
        switch (currentState) {
            case 0:
            case 1:
                dist = speed;
                break;
            case 2:
                dist = jumpSpeed;
                break;
            case 3:
                dist = fallSpeed;
                break;
            case 4:
                dist = speed;
                break;
            case 6:
                dist = dashSpeed + extraSpeed;
                break;
        }
        return dist;
    }

    /**
     * Same table as getMoveRange except state 6 gives jumpRange + extraFallSpeed (15 by default);
     * canRise and the step checks use it as the height to scan above the head.
     */
    public int getJumpRange() {
        int dist = speed; // 默认移动距离
        
        // 根据当前状态确定移动距离
        switch (currentState) {
            case 0:
            case 1:
                dist = speed;
                break;
            case 2:
                dist = jumpSpeed;
                break;
            case 3:
                dist = fallSpeed;
                break;
            case 4:
                dist = speed;
                break;
            case 6:
                dist = this.jumpRange + extraFallSpeed;
                break;
        }
        return dist;
    }

    /**
     * Centre-distance overlap of the current frame's collision box with the given rectangle;
     * touching edges count as overlap. Example: box (2,-30,10,0), facing 0, worldX 100, worldY 200
     * gives left 102, top 170, size 8x30 and centre (106,185); a 16x16 box at (104,180) has centre
     * (112,188), so distX 6 <= 12 and distY 3 <= 23 and the result is true.
     */
    public boolean collidesWith(int x, int y, int w, int h) {
        // 获取碰撞框信息
        int[] hitbox = collisionBoxes[animSequences[currentState][frameIndex]];
        
        // 根据面向方向计算碰撞框位置
        int left = facing == 0 ? worldX + hitbox[0] : worldX - hitbox[2];
        // Despite its name, down holds the box height, as width holds its width.
        int up = worldY + hitbox[1];
        int width = hitbox[2] - hitbox[0];
        int down = hitbox[3] - hitbox[1];
        
        // 计算中心点
        int centerX1 = left + width / 2;
        int centerX2 = x + w / 2;
        int distX = Math.abs(centerX1 - centerX2);

        int centerY1 = up + down / 2;
        int centerY2 = y + h / 2;
        int distY = Math.abs(centerY1 - centerY2);

        // 碰撞检测
        return distX <= (width + w) / 2 && distY <= (down + h) / 2;
    }

    /**
     * Looks for a floor tile under the current attack box; facing right, the box is shifted
     * stepSpeed to the right and down, facing left it is mirrored with no shift. The first floor
     * tile found snaps screenY and returns false; used by the slope handlers to end a slope walk.
     */
    public boolean isRightClear() {
        // 获取当前状态的攻击判定框
        int frame = animSequences[currentState][frameIndex];
        int[] hitbox = hitBoxes[frame];
        
        // 计算判定框的瓦片范围
        int startX, endX, startY, endY;
        
        if (facing == 0) { // 向右
            int actualX = worldX + stepSpeed;
            int actualY = worldY + stepSpeed;
            startX = (actualX + hitbox[0]) >> 4; // 除以16得到瓦片坐标
            endX = (actualX + hitbox[2]) >> 4;
            startY = (actualY + hitbox[1]) >> 4;
            endY = (actualY + hitbox[3]) >> 4;
        } else { // 向左
            int actualX = worldX;
            int actualY = worldY;
            startX = (actualX - hitbox[2]) >> 4; // 除以16得到瓦片坐标
            endX = (actualX - hitbox[0]) >> 4;
            startY = (actualY + hitbox[1]) >> 4;
            endY = (actualY + hitbox[3]) >> 4;
        }
        
        // 检查判定框范围内的所有瓦片
        int tileType = 0;
        // Scans column by column, top row first within a column, so the leftmost column holding
        // floor wins.
        for (int j = 0; j <= endX - startX; j++) {
            int currentX = startX + j;
            for (int i = 0; i <= endY - startY; i++) {
                int currentY = startY + i;
                // On a floor hit, screenY becomes that row's centre in screen space. Example: row
                // 12, cameraY 40 gives 12 * 16 + 8 - 40 = 160.
                tileType = level.map.getTile(currentY, currentX);
                
                // 检查是否为地面瓦片
                if (isFloorTile(tileType)) {
                    // 将屏幕Y坐标对齐到瓦片中心
                    screenY = currentY * 16 + 8 - level.cameraY;
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Checks one horizontal step of getMoveRange pixels. The first pass scans the leading edge of
     * the collision box plus the step for solid tiles; a hit snaps screenX so that edge meets the
     * tile and returns false. Off a platform, a second pass scans the probe box shifted by the
     * step: solid tiles snap, special tiles snap to the cell centre and start a slope state, and
     * if every cell is 0, platform or bridge it enters fallState but still returns true, so the
     * caller's move happens this tick.
     */
    public boolean tryMove() {
        // 获取当前碰撞框信息
        int[] hitbox = collisionBoxes[animSequences[currentState][frameIndex]];
        int currentX = worldX;
        int currentY = worldY;
        
        // 计算需要检查的瓦片范围
        int startRow = (currentY + hitbox[1]) >> 4;
        // Rows come from the collision box top and bottom; >> 4 floors negative values, unlike /
        // 16.
        int endRow = (currentY + hitbox[3]) >> 4;
        int startCol, endCol;
        int direction = facing;
        
        // 站在平台物体上时只检查实心瓦片
        if (onPlatform) {
            // On a platform object only walls matter, so no fall or slope checks run.
            if (direction == 0) { // 向右
                startCol = (currentX + hitbox[2]) >> 4;
                endCol = (currentX + hitbox[2] + getMoveRange()) >> 4;
                
                for (int col = startCol; col <= endCol; col++) {
                    for (int row = startRow; row <= endRow; row++) {
                        int tileType = level.map.getTile(row, col);
                        // Columns run from the nearest outward, so the closest wall wins. Snap
                        // example: col 10, hitbox[2] 12, cameraX 32 gives screenX 160 - 12 - 32 =
                        // 116, so worldX + 12 = 160, the tile's left edge.
                        if (isSolidTile(tileType)) {
                            // 调整水平位置到瓦片边缘
                            screenX = col * 16 - hitbox[2] - level.cameraX;
                            return false;
                        }
                    }
                }
            } else { // 向左
                startCol = (currentX - hitbox[2] - getMoveRange()) >> 4;
                endCol = (currentX - hitbox[2]) >> 4;
                
                for (int col = endCol; col >= startCol; --col) {
                    for (int row = startRow; row <= endRow; row++) {
                        int tileType = level.map.getTile(row, col);
                        // col * 16 + 16 is the tile's right edge; adding hitbox[2] puts the
                        // mirrored left edge worldX - hitbox[2] on it.
                        if (isSolidTile(tileType)) {
                            // 调整水平位置到瓦片边缘
                            screenX = col * 16 + hitbox[2] - level.cameraX + 16;
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        
        // Returned unchanged, so the method yields true whenever it does not return early.
        boolean gap = true;
        int groundContact = 1; // 检测范围内是否只有空白、平台或桥梁瓦片

        // 向右移动检测
        if (direction == 0) {
            startCol = (currentX + hitbox[2]) >> 4;
            endCol = (currentX + hitbox[2] + getMoveRange()) >> 4;
            
            // 检查右侧瓦片
            for (int col = startCol; col <= endCol; col++) {
                for (int row = startRow; row <= endRow; row++) {
                    int tileType = level.map.getTile(row, col);
                    if (isSolidTile(tileType)) {
                        // 调整水平位置到瓦片边缘
                        screenX = col * 16 - hitbox[2] - level.cameraX;
                        return false;
                    }
                }
            }
            
            // 检查移动后角色中心附近的瓦片
            int centerX = currentX - hitboxWidth / 2;
            // left and top of the probe box centred on worldX/worldY, shifted below by the step so
            // the scan looks where the character will stand.
            int centerY = currentY - hitboxHeight / 2;
            startCol = (centerX + getMoveRange()) >> 4;
            // These rows use / 16, which rounds toward zero, while the first pass used >> 4; they
            // agree for non-negative coordinates.
            startRow = centerY / 16;
            endCol = (centerX + hitboxWidth + getMoveRange()) >> 4;
            endRow = (centerY + hitboxHeight) / 16;
            
            for (int col = startCol; col <= endCol; col++) {
                for (int row = startRow; row <= endRow; row++) {
                    int tileType = level.map.getTile(row, col);
                    // Probe solids snap using half the probe width instead of hitbox[2].
                    if (isSolidTile(tileType)) {
                        // 调整水平位置到瓦片边缘
                        screenX = col * 16 - hitboxWidth / 2 - level.cameraX;
                        return false;
                    }
                    // Facing right, treasure leads to slopeDownState and trap or switch to
                    // slopeUpState; the left-facing branch maps treasure or exit to slope down and
                    // only trap to slope up.
                    if (tileType == treasureTile) {
                        screenX = col * 16 + 8 - level.cameraX;
                        screenY = row * 16 + 8 - level.cameraY;
                        setState(slopeDownState);
                        return false;
                    }
                    if (tileType == trapTile || tileType == switchTile) {
                        screenX = col * 16 + 8 - level.cameraX;
                        screenY = row * 16 + 8 - level.cameraY;
                        setState(slopeUpState);
                        return false;
                    }
                    // Any cell other than 0, platform or bridge clears groundContact; special and
                    // solid cells have already returned, so only ordinary tiles such as floor
                    // reach here.
                    if (tileType != 0 && tileType != platformTile && tileType != bridgeTile) {
                        groundContact = 0;
                    }
                }
            }
            
            // Every probe cell was 0, platform or bridge: start falling, while still returning
            // true.
            if (groundContact != 0) {
                setState(fallState);
            }
        }
        
        // 向左移动检测
        else {
            // Mirror of the right-facing pass: columns from worldX - hitbox[2] - step to worldX -
            // hitbox[2], scanned from the nearest outward.
            startCol = (currentX - hitbox[2] - getMoveRange()) >> 4;
            endCol = (currentX - hitbox[2]) >> 4;
            
            // 检查左侧瓦片
            for (int col = endCol; col >= startCol; --col) {
                for (int row = startRow; row <= endRow; row++) {
                    int tileType = level.map.getTile(row, col);
                    if (isSolidTile(tileType)) {
                        // 调整水平位置到瓦片边缘
                        screenX = col * 16 + hitbox[2] - level.cameraX + 16;
                        return false;
                    }
                }
            }
            
            // 检查移动后角色中心附近的瓦片
            int centerX = currentX - hitboxWidth / 2;
            int centerY = currentY - hitboxHeight / 2;
            startCol = (centerX - getMoveRange()) >> 4;
            startRow = centerY / 16;
            endCol = (centerX - getMoveRange() + hitboxWidth) >> 4;
            endRow = (centerY + hitboxHeight) / 16;
            
            for (int col = endCol; col >= startCol; --col) {
                for (int row = startRow; row <= endRow; row++) {
                    int tileType = level.map.getTile(row, col);
                    if (isSolidTile(tileType)) {
                        // 调整水平位置到瓦片边缘
                        screenX = col * 16 + hitboxWidth / 2 - level.cameraX + 16;
                        return false;
                    }
                    // Left-facing special cells: treasure or exit start slope down, trap starts
                    // slope up; switch is not checked here.
                    if (tileType == treasureTile || tileType == exitTile) {
                        screenX = col * 16 + 8 - level.cameraX;
                        screenY = row * 16 + 8 - level.cameraY;
                        setState(slopeDownState);
                        return false;
                    }
                    if (tileType == trapTile) {
                        screenX = col * 16 + 8 - level.cameraX;
                        screenY = row * 16 + 8 - level.cameraY;
                        setState(slopeUpState);
                        return false;
                    }
                    if (tileType != 0 && tileType != platformTile && tileType != bridgeTile) {
                        groundContact = 0;
                    }
                }
            }
            
            if (groundContact != 0) {
                setState(fallState);
            }
        }
        
        return gap;
    }

    /**
     * True when (row, col) lies in the tile range covered by the probe box. Example: worldX 100,
     * worldY 200 gives left 96, top 198, so columns 6..6 and rows 12..12, and only cell (12,6)
     * matches.
     */
    public boolean isOnTile(int row, int col) {
        // 计算判定框范围
        int centerX = worldX - hitboxWidth / 2;
        int centerY = worldY - hitboxHeight / 2;
        int startCol = centerX / 16;
        int startRow = centerY / 16;
        int endCol = (centerX + hitboxWidth) >> 4;
        int endRow = (centerY + hitboxHeight) >> 4;
        
        // 检查是否在指定瓦片上
        for (int x = startCol; x <= endCol; x++) {
            for (int y = startRow; y <= endRow; y++) {
                if (y == row && x == col) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both boxes are centred on their points, so this reduces to |worldX - x| <= (hitboxWidth +
     * width) / 2 and |worldY - y| <= (hitboxHeight + height) / 2. Example: an 8x8 object 6 px away
     * horizontally at the same height overlaps, since 6 <= 8.
     */
    public boolean overlapsBox(int x, int y, int width, int height) {
        // 计算角色判定框
        int left1 = worldX - hitboxWidth / 2;
        int top1 = worldY - hitboxHeight / 2;
        int width1 = hitboxWidth;
        int height1 = hitboxHeight;
        
        // 计算目标物体判定框
        int left2 = x - width / 2;
        int top2 = y - height / 2;
        int width2 = width;
        int height2 = height;
        
        // 计算中心点距离
        int centerX1 = left1 + width1 / 2;
        int centerX2 = left2 + width2 / 2;
        int centerY1 = top1 + height1 / 2;
        int centerY2 = top2 + height2 / 2;
        
        int distanceX = Math.abs(centerX1 - centerX2);
        int distanceY = Math.abs(centerY1 - centerY2);
        
        // 检查碰撞
        return distanceX <= (width1 + width2) / 2 && distanceY <= (height1 + height2) / 2;
    }

    /**
     * Ends jumps in updateJump and updateSlideJump: scans the probe box and, on the first trap,
     * treasure, switch, exit or floor tile, snaps screenY to that row's centre and returns true.
     * The branches differ only in column order: left to right when facing 0, right to left when
     * facing 1.
     */
    public boolean touchesGround() {
        // 计算判定框范围
        int centerX = worldX - hitboxWidth / 2;
        int centerY = worldY - hitboxHeight / 2;
        int startCol = centerX / 16;
        int startRow = centerY / 16;
        int endCol = (centerX + hitboxWidth) >> 4;
        int endRow = (centerY + hitboxHeight) >> 4;
        int tileType = 0;
        
        // 根据面向方向检查不同范围
        if (facing == 0) { // 向右
            // Special tiles are tested before floor in each cell, but in both cases screenY gets
            // the same row centre.
            for (int col = startCol; col <= endCol; col++) {
                for (int row = startRow; row <= endRow; row++) {
                    tileType = level.map.getTile(row, col);
                    
                    // 检查特殊对象
                    if (tileType == trapTile || tileType == treasureTile || 
                        tileType == switchTile || tileType == exitTile) {
                        screenY = row * 16 + 8 - level.cameraY;
                        return true;
                    }
                    
                    // 检查地面瓦片
                    if (isFloorTile(tileType)) {
                        screenY = row * 16 + 8 - level.cameraY;
                        return true;
                    }
                }
            }
        } else { // 向左
            for (int col = endCol; col >= startCol; --col) {
                for (int row = startRow; row <= endRow; row++) {
                    tileType = level.map.getTile(row, col);
                    
                    // 检查特殊对象
                    if (tileType == trapTile || tileType == treasureTile || 
                        tileType == switchTile || tileType == exitTile) {
                        screenY = row * 16 + 8 - level.cameraY;
                        return true;
                    }
                    
                    // 检查地面瓦片
                    if (isFloorTile(tileType)) {
                        screenY = row * 16 + 8 - level.cameraY;
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Returns false when ladderTopTile lies in ladderColumn within the attack box rows, and places
     * the sprite so the box bottom worldY + hitbox[3] meets that tile's bottom edge row * 16 + 16.
     * Example: row 5, cameraY 0, hitbox[3] 0 gives screenY 96. Otherwise true, and updateClimb
     * moves up.
     */
    public boolean canClimbUp() {
        // 获取当前状态的攻击判定框
        int frame = animSequences[currentState][frameIndex];
        int[] hitbox = hitBoxes[frame];
        
        // 计算判定框的瓦片范围
        int startY = (worldY + hitbox[1]) >> 4;
        int endY = (worldY + hitbox[3]) >> 4;
        int tileType = 0;
        
        // 检查判定框范围内的所有瓦片
        for (int row = startY; row <= endY; row++) {
            tileType = level.map.getTile(row, ladderColumn);
            // Rows go top down, so the highest top tile in range sets the snap.
            if (tileType == ladderTopTile) {
                // 调整屏幕Y坐标，使判定框底部与该瓦片底部对齐
                screenY = row * 16 + 16 - level.cameraY - hitbox[3];
                return false;
            }
        }
        
        return true;
    }

    /**
     * Only ladderTile counts, not ladderTopTile, so updateClimb and updateLadder switch to falling
     * once no attack-box row in ladderColumn holds a ladder cell.
     */
    public boolean touchesLadder() {
        // 获取当前状态的攻击判定框
        int frame = animSequences[currentState][frameIndex];
        int[] hitbox = hitBoxes[frame];
        
        // 计算判定框的瓦片范围
        int startY = (worldY + hitbox[1]) >> 4;
        int endY = (worldY + hitbox[3]) >> 4;
        
        // 检查所在列是否有梯子瓦片
        for (int row = startY; row <= endY; row++) {
            int tileType = level.map.getTile(row, ladderColumn);
            if (tileType == ladderTile) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Tests the single cell in ropeRow at the attack box's right-edge column worldX + hitbox[2],
     * for either facing; ropeRow is set when tryGrab latches onto a rope.
     */
    public boolean touchesRope() {
        // 获取当前状态的攻击判定框
        int frame = animSequences[currentState][frameIndex];
        int[] hitbox = hitBoxes[frame];
        
        // 计算判定框的瓦片范围
        int startX = (worldX + hitbox[2]) >> 4;
        // endX equals startX, so the loop runs once.
        int endX = (worldX + hitbox[2]) >> 4;
        int startY = ropeRow;
        
        // 检查所在行是否有绳索瓦片
        int tileType = 0;
        for (int col = startX; col <= endX; col++) {
            tileType = level.map.getTile(startY, col);
            if (tileType == ropeTile) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Sliding counterpart of tryMove. A wall at the leading edge snaps screenX, steps back 8 px
     * and enters bumpState. The probe pass then chooses: facing right, bridge starts
     * slideJumpState, treasure slope down, trap or switch slope up; facing left, platform starts
     * slideJumpState, treasure or exit slope down, trap slope up. A probe solid snaps and returns
     * false; an all-empty probe enters fallState and still returns true.
     */
    public boolean slideMove() {
        // 站在平台物体上时不做检测
        if (onPlatform) {
            return true;
        }
        
        boolean state = true;
        int[] hitbox = collisionBoxes[animSequences[currentState][frameIndex]];
        int moveRange = getMoveRange();
        int startX, endX, startY, endY, tileType;
        
        // 计算需要检查的瓦片范围
        int centerX = worldX;
        int centerY = worldY;
        startY = (centerY + hitbox[1]) >> 4;  // 垂直起始位置
        endY = (centerY + hitbox[3]) >> 4;    // 垂直结束位置
        
        int direction = facing;
        int groundContact = 1;  // 检测范围内是否只有空白、平台或桥梁瓦片
        
        // 向右移动检测
        if (direction == 0) {
            // Same leading-edge range as tryMove, using the moveRange cached before the loop.
            startX = (centerX + hitbox[2]) >> 4;            // 水平起始位置
            endX = (centerX + hitbox[2] + moveRange) >> 4;  // 水平结束位置
            
            // 检查右侧实心瓦片，撞上则后退
            for (int x = startX; x <= endX; x++) {
                for (int y = startY; y <= endY; y++) {
                    if (isSolidTile(level.map.getTile(y, x))) {
                        screenX = x * 16 - hitbox[2] - level.cameraX;
                        // clampLeft runs while still in slideState, so if screenX is already at
                        // the left margin, its own bounce logic also applies before bumpState is
                        // set.
                        clampLeft(8);
                        setState(bumpState);
                        return false;
                    }
                }
            }
            
            // 检查移动后角色中心附近的瓦片
            int left = worldX - hitboxWidth / 2;
            int top = worldY - hitboxHeight / 2;
            startX = (left + moveRange) >> 4;
            startY = top / 16;
            endX = (left + hitboxWidth + moveRange) >> 4;
            endY = (top + hitboxHeight) / 16;
            
            for (int x = startX; x <= endX; x++) {
                for (int y = startY; y <= endY; y++) {
                    tileType = level.map.getTile(y, x);
                    
                    // 检查桥梁瓦片
                    if (tileType == bridgeTile) {
                        // Right-facing slides jump on bridgeTile; the left-facing branch jumps on
                        // platformTile instead.
                        setState(slideJumpState);
                        return false;
                    }
                    
                    // 检查宝藏瓦片
                    if (tileType == treasureTile) {
                        screenX = x * 16 + 8 - level.cameraX;  // 水平位置调整
                        screenY = y * 16 + 8 - level.cameraY;  // 垂直位置调整
                        setState(slopeDownState);
                        return false;
                    }
                    
                    // 检查陷阱或开关
                    if (tileType == trapTile || tileType == switchTile) {
                        screenX = x * 16 + 8 - level.cameraX;  // 水平位置调整
                        screenY = y * 16 + 8 - level.cameraY;  // 垂直位置调整
                        setState(slopeUpState);
                        return false;
                    }
                    
                    // 检查实心瓦片
                    if (isSolidTile(tileType)) {
                        screenX = x * 16 - hitboxWidth / 2 - level.cameraX;  // 水平位置调整
                        return false;
                    }
                    
                    // Same groundContact rule as tryMove: only 0, platform or bridge cells keep it
                    // at 1.
                    if (tileType != 0 && tileType != platformTile && tileType != bridgeTile) {
                        groundContact = 0;
                    }
                }
            }
            
            // Falling does not stop the slide step; the method still returns true and updateSlide
            // moves this tick.
            if (groundContact != 0) {
                setState(fallState);
            }
        }
        
        // 向左移动检测
        else {
            startX = (centerX - hitbox[2] - moveRange) >> 4;  // 水平起始位置
            endX = (centerX - hitbox[2]) >> 4;                // 水平结束位置
            
            // 检查左侧实心瓦片，撞上则后退
            for (int x = endX; x >= startX; --x) {
                for (int y = startY; y <= endY; y++) {
                    if (isSolidTile(level.map.getTile(y, x))) {
                        screenX = x * 16 + hitbox[2] - level.cameraX + 16;
                        clampRight(8);
                        setState(bumpState);
                        return false;
                    }
                }
            }
            
            // 检查移动后角色中心附近的瓦片
            int left = worldX - hitboxWidth / 2;
            int top = worldY - hitboxHeight / 2;
            startX = (left - moveRange) >> 4;
            startY = top / 16;
            endX = (left - moveRange + hitboxWidth) >> 4;
            endY = (top + hitboxHeight) >> 4;
            
            for (int x = endX; x >= startX; --x) {
                for (int y = startY; y <= endY; y++) {
                    tileType = level.map.getTile(y, x);
                    
                    // 检查平台瓦片
                    if (tileType == platformTile) {
                        // Left-facing slides jump on platformTile.
                        setState(slideJumpState);
                        return false;
                    }
                    
                    // 检查宝藏或出口瓦片
                    if (tileType == treasureTile || tileType == exitTile) {
                        screenX = x * 16 + 8 - level.cameraX;  // 水平位置调整
                        screenY = y * 16 + 8 - level.cameraY;  // 垂直位置调整
                        setState(slopeDownState);
                        return false;
                    }
                    
                    // 检查陷阱
                    if (tileType == trapTile) {
                        screenX = x * 16 + 8 - level.cameraX;  // 水平位置调整
                        screenY = y * 16 + 8 - level.cameraY;  // 垂直位置调整
                        setState(slopeUpState);
                        return false;
                    }
                    
                    // 检查实心瓦片
                    if (isSolidTile(tileType)) {
                        screenX = x * 16 + hitboxWidth / 2 - level.cameraX + 16;  // 水平位置调整
                        return false;
                    }
                    
                    if (tileType != 0 && tileType != platformTile && tileType != bridgeTile) {
                        groundContact = 0;
                    }
                }
            }
            
            if (groundContact != 0) {
                setState(fallState);
            }
        }
        
        return state;
    }

    /**
     * Codes for updateFall: 0 nothing below (keep falling), 1 floor (land), 2 emptyTile (death), 3
     * special tile, where this method itself centres the sprite on the cell and enters landState.
     * The scan extends scanLength px below the probe box. Example: worldX 100, worldY 200 gives
     * column 6 and rows 12 to (198 + 4 + 13) >> 4 = 13.
     */
    public int detectGround() {
        // 计算检测范围
        int left = worldX - hitboxWidth / 2;
        int top = worldY - hitboxHeight / 2;
        
        // 计算需要检查的瓦片范围
        int startCol = left >> 4;
        int startRow = top >> 4;
        int endCol = (left + hitboxWidth) >> 4;
        int endRow = (top + hitboxHeight + scanLength) >> 4;
        
        // 检查所有相关瓦片
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                int tileType = level.map.getTile(row, col);
                
                // 检查空白瓦片
                if (tileType == emptyTile) {
                    // emptyTile is tested first in each cell, so it outranks special and floor
                    // tiles in that cell.
                    screenY = row * 16 + 8 - level.cameraY;
                    return 2;
                }
                
                // 检查特殊对象
                if (tileType == treasureTile || tileType == exitTile || 
                    tileType == trapTile || tileType == switchTile) {
                    screenX = col * 16 + 8 - level.cameraX;
                    screenY = row * 16 + 8 - level.cameraY;
                    setState(landState);
                    return 3;
                }
                
                // 检查地面瓦片
                if (isFloorTile(tileType)) {
                    // Floor only aligns screenY to the row centre; x is left alone.
                    screenY = row * 16 + 8 - level.cameraY;
                    return 1;
                }
            }
        }
        
        // Nothing found: updateFall drops by scanLength.
        return 0;
    }

    /**
     * Tests the current frame's attack box against every enemy in level.tileSprites with the same
     * centre-distance rule as collidesWith and damages every overlapping enemy, not only the
     * first. attackState calls it on each frame from 1 to the last and updateThrow on each frame
     * after 3, so an enemy that stays in range is damaged once per such frame.
     */
    public boolean attackNearby() {
        boolean hit = false;
        
        // 获取当前攻击判定框
        int attackIdx = animSequences[currentState][frameIndex];
        int[] atkBox = hitBoxes[attackIdx];
        
        // 计算攻击范围
        int left, up, width, down;
        
        if (facing == 0) { // 向右
            left = worldX + atkBox[0];
        } else { // 向左
            left = worldX - atkBox[2];
        }
        
        up = worldY + atkBox[1];
        width = atkBox[2] - atkBox[0];
        down = atkBox[3] - atkBox[1];
        
        // 遍历所有敌人
        Vector enemies = level.tileSprites;
        Enemy enemy = null;
        
        // enemies.size() is read on every pass, so the loop follows the list's current length.
        for (int i = 0; i < enemies.size(); i++) {
            // 获取敌人对象
            enemy = (Enemy) enemies.elementAt(i);
            
            // 跳过类型4且状态为负的敌人
            if (enemy.kind == 4 && enemy.state < 0) {
                continue;
            }
            
            // 获取敌人碰撞框
            int[] defBox = enemy.getCollisionBox();
            int enemyLeft, enemyRight, enemyTop, enemyBottom;
            
            // 计算敌人碰撞框范围
            if (enemy.facing == 1) {
                // Enemy boxes mirror the opposite way: facing 1 uses pixelX + box[0], any other
                // facing pixelX - box[2].
                enemyLeft = enemy.pixelX + defBox[0];
            } else {
                enemyLeft = enemy.pixelX - defBox[2];
            }
            
            enemyTop = enemy.pixelY + defBox[1];
            // enemyRight and enemyBottom hold the enemy box width and height, not edge positions.
            enemyRight = defBox[2] - defBox[0];
            enemyBottom = defBox[3] - defBox[1];
            
            // 检测攻击范围与敌人碰撞框是否重叠
            int offsetX = Math.abs((left  + width / 2) - (enemyLeft + enemyRight / 2));
            int offsetY = Math.abs((up + down / 2) - (enemyTop + enemyBottom / 2));
            
            // Damage depends only on weaponIndex; the direction argument is always 0.
            if (offsetX <= (width + enemyRight) / 2 && offsetY <= (down + enemyBottom) / 2) {
                switch (weaponIndex) {
                    case 0:
                        enemy.takeDamage(swordDamage, 0);
                        break;
                    case 1:
                        enemy.takeDamage(scrollDamage, 0);
                        break;
                    default:
                        enemy.takeDamage(6, 0);
                }
            }
        }
        
        return hit;
    }

    /**
     * Returns false when the probe box rests on a special or floor tile; only floor snaps screenY.
     * Unlike most probes it rebuilds the world position from screenX/screenY and the current
     * camera rather than worldX/worldY, so it sees moves not yet synced. updateIdleInput enters
     * fallState when it returns true.
     */
    public boolean isOverGap() {
        // 站在平台物体上时直接返回
        if (onPlatform) {
            return false;
        }
        
        int startCol, endCol, startRow, endRow;
        
        // 计算角色判定范围（世界坐标）
        int centerX = screenX - hitboxWidth / 2 + level.cameraX;
        // left and top of the probe box in world space, despite the centre names.
        int centerY = screenY - hitboxHeight / 2 + level.cameraY;
        
        // 计算水平范围
        startCol = centerX >> 4;  // 除以16得到列坐标
        endCol = (centerX + hitboxWidth) >> 4;
        
        // 计算垂直范围
        startRow = centerY >> 4;  // 除以16得到行坐标
        endRow = (centerY + hitboxHeight) >> 4;
        
        // 检查范围内所有瓦片
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                int tileType = level.map.getTile(row, col);
                
                // 检查特殊对象（陷阱、宝藏、开关、出口）
                if (tileType == trapTile || tileType == treasureTile || 
                    tileType == switchTile || tileType == exitTile) {
                    return false;
                }
                
                // 检查地面瓦片
                if (isFloorTile(tileType)) {
                    screenY = row * 16 + 8 - level.cameraY;
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Checked before motion on every jump, fall and slide-jump tick. Ladder and rope tiles latch
     * only after 400 ms in the current state; a platform tile when facing right, or a bridge tile
     * when facing left, starts a ledge climb whose target is the cell one column beyond. On
     * success the sprite is centred on the cell and true is returned, so the caller skips its
     * movement for the tick.
     */
    public boolean tryGrab() {
        // 获取当前状态的攻击判定框
        int[] hitbox = hitBoxes[animSequences[currentState][frameIndex]];
        
        // 计算判定框的瓦片范围
        int currentX = worldX;
        int currentY = worldY;
        int startY = (currentY + hitbox[1]) >> 4;
        int endY = (currentY + hitbox[3]) >> 4;
        int direction = facing;
        
        // 向右
        if (direction == 0) {
            int startX = (currentX + hitbox[0]) >> 4;
            int endX = (currentX + hitbox[2]) >> 4;
            
            // 检查范围内的所有瓦片
            int tileType = 0;
            for (int x = startX; x <= endX; x++) {
                for (int y = startY; y <= endY; y++) {
                    tileType = level.map.getTile(y, x);
                    
                    // 检查梯子瓦片
                    if (tileType == ladderTile && System.currentTimeMillis() - lastActionMillis > 400L) {
                        // Remembered so canClimbUp and touchesLadder examine only this column.
                        ladderColumn = x;
                        setState(ladderState);
                        // The box is re-read after setState because the new state's frame 0 may
                        // have a different box, and the centring below must use it.
                        hitbox = hitBoxes[animSequences[currentState][frameIndex]];
                        // 调整位置到瓦片中心
                        screenX = x * 16 + 8 - level.cameraX - (hitbox[2] + hitbox[0]) / 2;
                        // Places the box centre on the cell centre. Example: cell x 10, cameraX 0,
                        // box 4..12: screenX 168 - 8 = 160, so the box spans 164..172, centred on
                        // 168.
                        screenY = y * 16 + 8 - level.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }
                    
                    // 检查绳索瓦片
                    if (tileType == ropeTile && System.currentTimeMillis() - lastActionMillis > 400L) {
                        ropeRow = y;
                        setState(ropeHangState);
                        hitbox = hitBoxes[animSequences[currentState][frameIndex]];
                        // 调整位置到瓦片中心
                        screenX = x * 16 + 8 - level.cameraX - (hitbox[2] + hitbox[0]) / 2;
                        screenY = y * 16 + 8 - level.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }
                    
                    // 检查平台瓦片，目标为其右侧一格
                    if (tileType == platformTile) {
                        // targetCol/targetRow are consumed when the ledgeClimbState animation ends
                        // in updateState.
                        setState(ledgeClimbState);
                        targetCol = x + 1;
                        targetRow = y;
                        hitbox = hitBoxes[animSequences[currentState][frameIndex]];
                        screenX = x * 16 + 8 - level.cameraX - (hitbox[2] + hitbox[0]) / 2;
                        screenY = y * 16 + 8 - level.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }
                }
            }
        }
        
        // 向左
        else {
            int startX = (currentX - hitbox[2]) >> 4;
            int endX = (currentX - hitbox[0]) >> 4;
            
            // 检查范围内的所有瓦片
            int tileType = 0;
            for (int x = startX; x <= endX; x++) {
                for (int y = startY; y <= endY; y++) {
                    tileType = level.map.getTile(y, x);
                    
                    // 检查梯子瓦片
                    if (tileType == ladderTile && System.currentTimeMillis() - lastActionMillis > 400L) {
                        ladderColumn = x;
                        setState(ladderState);
                        hitbox = hitBoxes[animSequences[currentState][frameIndex]];
                        // 调整位置到瓦片中心
                        screenX = x * 16 + 8 - level.cameraX + (hitbox[2] + hitbox[0]) / 2;
                        screenY = y * 16 + 8 - level.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }
                    
                    // 检查绳索瓦片
                    if (tileType == ropeTile && System.currentTimeMillis() - lastActionMillis > 400L) {
                        ropeRow = y;
                        setState(ropeHangState);
                        hitbox = hitBoxes[animSequences[currentState][frameIndex]];
                        // 调整位置到瓦片中心
                        screenX = x * 16 + 8 - level.cameraX + (hitbox[2] + hitbox[0]) / 2;
                        screenY = y * 16 + 8 - level.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }
                    
                    // 检查桥梁瓦片，目标为其左侧一格
                    if (tileType == bridgeTile) {
                        // Mirror of the platform case: the target is one column to the left, and
                        // centring adds the box offset because the box is mirrored.
                        setState(ledgeClimbState);
                        targetCol = x - 1;
                        targetRow = y;
                        hitbox = hitBoxes[animSequences[currentState][frameIndex]];
                        screenX = x * 16 + 8 - level.cameraX + (hitbox[2] + hitbox[0]) / 2;
                        screenY = y * 16 + 8 - level.cameraY - (hitbox[3] + hitbox[1]) / 2;
                        return true;
                    }
                }
            }
        }
        
        return false; // 没有找到可抓取的物体
    }

    /**
     * Scans the columns under the collision box from the head row up to the row reached after
     * rising getJumpRange px. A solid tile puts the head just below that tile, enters fallState
     * and returns false. Example: head at world y 170, range 15: rows 10 down to 155 >> 4 = 9.
     */
    public boolean canRise() {
        // 获取当前状态的碰撞框
        int frame = animSequences[currentState][frameIndex];
        int[] hitbox = collisionBoxes[frame];
        int currentX = worldX;
        int currentY = worldY;
        
        // 计算上升目标位置
        int targetY = (currentY + hitbox[1] - getJumpRange()) >> 4;  // 目标行
        // The head row is taken from the box top, hitbox[1].
        int currentRow = (currentY + hitbox[1]) >> 4;  // 当前行
        int startCol, endCol, col, row;
        
        // 根据方向计算需要检查的列
        if (facing == 0) {  // 向右
            startCol = (currentX + hitbox[0]) >> 4;
            endCol = (currentX + hitbox[2]) >> 4;
        } else {  // 向左
            startCol = (currentX - hitbox[2]) >> 4;
            endCol = (currentX - hitbox[0]) >> 4;
        }
        
        // 检查上升路径上的瓦片
        for (col = startCol; col <= endCol; col++) {
            for (row = currentRow; row >= targetY; row--) {
                int tileType = level.map.getTile(row, col);
                
                // 检查实心瓦片，头顶撞到则停在其下方
                if (isSolidTile(tileType)) {
                    // This newY puts the head worldY + hitbox[1] on the tile's bottom edge row *
                    // 16 + 16.
                    int newY = row * 16 - hitbox[1] - level.cameraY + 16;
                    // The snap is applied only when it keeps the sprite level or raises it, never
                    // pushing it down.
                    if (newY <= screenY) {
                        screenY = newY;
                    }
                    setState(fallState);
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * canRise's ceiling check for a right-facing box, then a wall check from the box's right edge
     * across getMoveRange px; in jumpState that is dashSpeed + extraSpeed, the same distance
     * updateJump moves. A wall snaps screenX against it and enters fallState.
     */
    public boolean canStepRight() {
        boolean canStep = true;
        
        // 获取当前状态的碰撞框
        int frame = animSequences[currentState][frameIndex];
        int[] hitbox = collisionBoxes[frame];
        int currentX = worldX;
        int currentY = worldY;
        
        // 计算上升目标位置
        int startCol = (currentX + hitbox[0]) >> 4;  // 起始列
        int targetY = (currentY + hitbox[1] - getJumpRange()) >> 4;  // 目标行
        int endCol = (currentX + hitbox[2]) >> 4;  // 结束列
        int currentRow = (currentY + hitbox[1]) >> 4;  // 当前行
        int col, row;
        
        // 检查上升路径上的瓦片
        for (col = startCol; col <= endCol; col++) {
            for (row = currentRow; row >= targetY; row--) {
                int tileType = level.map.getTile(row, col);
                
                // 检查实心瓦片，头顶撞到则停在其下方
                if (isSolidTile(tileType)) {
                    int newY = row * 16 - hitbox[1] - level.cameraY + 16;
                    if (newY <= screenY) {
                        screenY = newY;
                    }
                    setState(fallState);
                    return false;
                }
            }
        }
        
        // 计算水平移动路径
        startCol = (currentX + hitbox[2]) >> 4;
        // The wall scan covers rows from the box top to its bottom.
        currentRow = (currentY + hitbox[1]) >> 4;
        endCol = (currentX + hitbox[2] + getMoveRange()) >> 4;
        targetY = (currentY + hitbox[3]) >> 4;
        
        // 检查水平移动路径上的瓦片
        for (col = startCol; col <= endCol; col++) {
            for (row = currentRow; row <= targetY; row++) {
                int tileType = level.map.getTile(row, col);
                
                // 检查实心瓦片
                if (isSolidTile(tileType)) {
                    screenX = col * 16 - hitbox[2] - level.cameraX;
                    setState(fallState);
                    return false;
                }
            }
        }
        
        return canStep;
    }

    /**
     * Mirror of canStepRight: ceiling check over the mirrored columns, then a wall scan from
     * worldX - hitbox[2] outward, nearest column first, snapping the left edge to the tile's right
     * side.
     */
    public boolean canStepLeft() {
        boolean canStep = true;
        
        // 获取当前状态的碰撞框
        int frame = animSequences[currentState][frameIndex];
        int[] hitbox = collisionBoxes[frame];
        int currentX = worldX;
        int currentY = worldY;
        
        // 计算上升目标位置
        int startCol = (currentX - hitbox[2]) >> 4;  // 起始列
        int targetY = (currentY + hitbox[1] - getJumpRange()) >> 4;  // 目标行
        int endCol = (currentX - hitbox[0]) >> 4;  // 结束列
        int currentRow = (currentY + hitbox[1]) >> 4;  // 当前行
        int col, row;
        
        // 检查上升路径上的瓦片
        for (col = startCol; col <= endCol; col++) {
            for (row = currentRow; row >= targetY; row--) {
                int tileType = level.map.getTile(row, col);
                
                // 检查实心瓦片，头顶撞到则停在其下方
                if (isSolidTile(tileType)) {
                    int newY = row * 16 - hitbox[1] - level.cameraY + 16;
                    if (newY <= screenY) {
                        screenY = newY;
                    }
                    setState(fallState);
                    return false;
                }
            }
        }
        
        // 计算水平移动路径
        startCol = (currentX - hitbox[2] - getMoveRange()) >> 4;
        // Same rows as canStepRight: box top to bottom.
        currentRow = (currentY + hitbox[1]) >> 4;
        endCol = (currentX - hitbox[2]) >> 4;
        targetY = (currentY + hitbox[3]) >> 4;
        
        // 检查水平移动路径上的瓦片
        for (col = endCol; col >= startCol; --col) {
            for (row = currentRow; row <= targetY; row++) {
                int tileType = level.map.getTile(row, col);
                
                // 检查实心瓦片
                if (isSolidTile(tileType)) {
                    screenX = col * 16 + hitbox[2] - level.cameraX + 16;
                    setState(fallState);
                    return false;
                }
            }
        }
        
        return canStep;
    }
    /**
     * Centres the sprite on the first treasure, exit, trap or switch tile under the probe box and
     * enters landState, returning true; otherwise returns false without moving.
     */
    public boolean findTargetTile() {
        boolean found = false;  // 是否找到目标
        
        // 计算判定框范围
        int centerX = worldX - hitboxWidth / 2;
        int centerY = worldY - hitboxHeight / 2;
        int startCol = centerX >> 4;
        int startRow = centerY >> 4;
        int endCol = (centerX + hitboxWidth) >> 4;
        int endRow = (centerY + hitboxHeight) >> 4;
        
        // 遍历范围内的瓦片
        int tileType = 0;
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                tileType = level.map.getTile(row, col);
                
                // 检查特殊对象
                if (tileType == treasureTile || tileType == exitTile || 
                    tileType == trapTile || tileType == switchTile) {
                    screenX = col * 16 + 8 - level.cameraX;  // 水平对齐到瓦片中心
                    screenY = row * 16 + 8 - level.cameraY;  // 垂直对齐到瓦片中心
                    setState(landState);
                    return true;  // 找到目标
                }
            }
        }
        
        return found;
    }

    /**
     * Every call restarts at frame 0 and resets both timers, even when newState equals
     * currentState, so re-entering idle restarts the 4000 ms rest countdown. Callers that want a
     * later frame, such as updateLadder, assign frameIndex after calling.
     */
    public void setState(int newState) {
        // 设置新状态
        currentState = newState;
        frameIndex = 0;  // 重置帧索引
        
        // 记录状态开始时间
        stateStartMillis = System.currentTimeMillis();
        // tryGrab measures its 400 ms ladder and rope delay from here.
        lastActionMillis = System.currentTimeMillis();
        
        // 处理特定状态
        switch (newState) {
            // Idle and walk clear the ledge target.
            case idleState:
            case walkState:
                targetCol = 0;
                targetRow = 0;
                break;
                
            case victoryState:
                level.playVictorySound();
                break;
                
            case deathState:
                level.playFailSound();
                break;
                
            // Entering a rope hang runs one camera catch-up step at once.
            case ropeHangState:
                updateView();  // 更新视图
                break;
        }
    }

    /**
     * State logic runs first, then syncPosition, so worldX/worldY reflect any screen snap a probe
     * made this tick even when no move method ran afterwards.
     */
    public void tick() {
        // 更新状态和位置
        updateState();
        syncPosition();
    }

    /**
     * Must follow any screenX/screenY or camera change before probes read worldX/worldY; the move
     * and clamp methods call it. The tile cell uses >> 4, which floors negative coordinates.
     */
    public void syncPosition() {
        // 同步世界坐标
        worldX = screenX + level.cameraX;
        // Example: worldX 100 gives column 6.
        tileCol = worldX >> 4;  // 除以16得到列坐标
        
        // 同步世界坐标
        worldY = screenY + level.cameraY;
        tileRow = worldY >> 4;  // 除以16得到行坐标
    }

    /**
     * Steps weaponIndex forward by one with wrap-around, then searches at most ammo.length slots
     * from there for a non-empty one. Example: ammo {1,0} and index 0: step to 1, empty, wrap to
     * 0, which holds 1, so index 0. If every slot is empty, weaponIndex stays on the stepped slot.
     */
    public void selectNextAmmo() {
        // 切换到下一个弹药
        weaponIndex++;
        
        // 循环弹药索引
        if (weaponIndex >= ammo.length) {
            weaponIndex = 0;
        }
        
        // 寻找有弹药的索引
        int startIndex = weaponIndex;
        int searchCount = 0;
        
        // searchCount bounds the loop to one pass over the slots.
        while (searchCount++ < ammo.length) {
            if (ammo[startIndex] > 0) {
                // 找到有弹药的索引
                weaponIndex = startIndex;
                return;
            }
            
            startIndex++;
            if (startIndex >= ammo.length) {
                startIndex = 0;
            }
        }
    }

    /**
     * Runs before the state dispatch every tick, so switching works in any state.
     */
    public void handleWeaponSwitch() {
        if ((level.keyState & 16384) != 0) {
            // -16385 is the complement of 16384, so this clears that bit and one press switches
            // only once.
            level.keyState &= -16385;
            level.playEquipSound();
            selectNextAmmo();
        }
    }

    /**
     * Also handles restState. Order: a completed level wins; then a one-off stage change at a
     * fixed cell; then camera catch-up, frame advance and the gap check; only when standing are
     * keys tested in priority order: the attack mask, the 1032 mask, the 260 mask, three jump
     * masks and the crouch mask. With no key, idle turns into rest after 4000 ms and rest returns
     * to idle when its animation wraps.
     */
    public void updateIdleInput() {
        // levelComplete is cleared in configure; once set, the next idle tick enters victoryState.
        if (levelComplete) {
            setState(victoryState);
            return;
        }

        // tileRow and tileCol come from the last syncPosition.
        if (level.unlocked[12]) {
            if (level.chapter == 8 && tileRow == 11 && this.tileCol == 20) {
                level.setStage(52);
            }
        }

        // advanceFrame loops the idle or rest animation; the frameIndex == 0 test at the end
        // relies on it.
        updateView();
        advanceFrame();
        if (this.isOverGap()) {
            setState(fallState);
            return;
        }

        // Weapon 0 starts an attack and weapon 1 a throw; the mask bits are cleared only in those
        // two cases.
        if ((level.keyState & 262656) != 0) {
            switch (this.weaponIndex) {
                case 0:
                    level.keyState &= -262657;
                    this.setState(attackState);
                    break;
                case 1:
                    level.keyState &= -262657;
                    this.setState(throwState);
                    break;
                default:
                    break;
            }
        } else if ((level.keyState & 1032) != 0) {
            // Pressing toward the current facing walks and tries a step this tick; pressing the
            // other way only turns and restarts idle, so a reversal costs one tick.
            if (facing == 0) {
                setState(walkState);
                // tryMove may snap screenX or switch to a fall or slope state; the move still runs
                // whenever it returns true.
                if (tryMove()) {
                    this.moveRight(speed);
                }
            } else {
                facing = 0;
                this.setState(idleState);
            }
        } else if ((level.keyState & 260) != 0) {
            if (facing == 1) {
                this.setState(walkState);
                if (this.tryMove()) {
                    this.moveLeft(speed);
                }
            } else {
                facing = 1;
                this.setState(idleState);
            }
        } else if ((level.keyState & 65) != 0) {
            jumpDirection = 0;
            this.setState(jumpStartState);
        } else if ((level.keyState & 32) != 0) {
            jumpDirection = 1;
            facing = 1;
            this.setState(jumpStartState);
        } else if ((level.keyState & 128) != 0) {
            jumpDirection = 2;
            facing = 0;
            this.setState(jumpStartState);
        } else if ((level.keyState & 4098) != 0) {
            this.setState(crouchState);
        } else if (currentState == idleState && System.currentTimeMillis() - this.stateStartMillis > 4000L) {
            // More than 4000 ms without input while idle.
            this.setState(restState);
        } else if (currentState == restState && frameIndex == 0) {
            // Rest ends once its animation has looped back to frame 0.
            this.setState(idleState);
        }
    }

    /**
     * While the key for the current facing is held, the frame advances and the character steps by
     * speed; when the walk animation wraps to 0 it becomes a run. Releasing that key returns to
     * idle.
     */
    public void updateWalk() {
        if (facing == 0) {
            if ((level.keyState & 1032) != 0) {
                this.advanceFrame();
                if (this.tryMove()) {
                    this.moveRight(this.speed);
                }

                // frameIndex is 0 here after advanceFrame wraps, and also after any setState made
                // inside tryMove.
                if (frameIndex == 0) {
                    this.setState(runState);
                }
            } else {
                this.setState(idleState);
            }
        } else if ((level.keyState & 260) != 0) {
            this.advanceFrame();
            if (this.tryMove()) {
                this.moveLeft(this.speed);
            }

            if (frameIndex == 0) {
                this.setState(runState);
            }
        } else {
            this.setState(idleState);
        }

    }

    /**
     * Steps jumpSpeed px per tick while the facing key is held; releasing it enters stopState,
     * which plays through and then returns to idle in updateState.
     */
    public void updateRun() {
        if (facing == 0) {
            if ((level.keyState & 1032) != 0) {
                this.advanceFrame();
                if (tryMove()) {
                    this.moveRight(this.jumpSpeed);
                }
            } else {
                this.setState(stopState);
            }
        } else if ((level.keyState & 260) != 0) {
            this.advanceFrame();
            if (tryMove()) {
                this.moveLeft(this.jumpSpeed);
            }
        } else {
            this.setState(stopState);
        }

    }

    /**
     * Any of the 1032, 260 or 65 masks ends the crouch in idle and clears those bits, so the idle
     * tick that follows does not act on the same press; the first two also set facing.
     */
    public void updateCrouch() {
        this.advanceFrame();
        if ((level.keyState & 1032) != 0) {
            level.keyState &= -1033;
            facing = 0;
            this.setState(idleState);
        } else if ((level.keyState & 260) != 0) {
            level.keyState &= -261;
            facing = 1;
            this.setState(idleState);
        } else if ((level.keyState & 65) != 0) {
            level.keyState &= -66;
            this.setState(idleState);
        }

    }

    /**
     * Each tick a direction key steers the jump and is consumed, then tryGrab and the path check
     * run and the arc step is applied. Frames 0 to 2 rise by jumpRange + extraFallSpeed - 3 *
     * frame (15, 12, 9 by default); later frames fall by jumpRange + extraFallSpeed - 3 * (5 -
     * frame) (9, 12, 15, 18...), so the descent mirrors the 36 px rise. Ground contact after any
     * step lands the jump.
     */
    public void updateJump() {
        if ((level.keyState & 1032) != 0) {
            level.keyState &= -1033;
            jumpDirection = 2;
            facing = 0;
        } else if ((level.keyState & 260) != 0) {
            level.keyState &= -261;
            jumpDirection = 1;
            facing = 1;
        }

        // 0 is straight up, 1 left and 2 right; leaving a ladder sets 1 or 2 and starts at frame
        // 1.
        switch (jumpDirection) {
            case 0:
                if (!this.tryGrab() && this.canRise()) {
                    // frameIndex doubles as the arc position, so the step size depends on it, not
                    // on time.
                    if (frameIndex < 3) {
                        moveUp(this.jumpRange + this.extraFallSpeed - frameIndex * 3);
                    } else {
                        moveDown(this.jumpRange + this.extraFallSpeed - (5 - frameIndex) * 3);
                    }

                    ++frameIndex;
                    // frameIndex is stepped by hand rather than through advanceFrame, so reaching
                    // the end of the sequence ends the jump instead of looping.
                    if (frameIndex >= animSequences[currentState].length) {
                        if (this.touchesGround()) {
                            this.setState(landState);
                        } else {
                            this.setState(fallState);
                        }
                    } else if (this.touchesGround()) {
                        this.setState(landState);
                    }
                }
                break;
            case 1:
                if (!this.tryGrab() && this.canStepLeft()) {
                    if (frameIndex < 3) {
                        moveUp(this.jumpRange + this.extraFallSpeed - frameIndex * 3);
                    } else {
                        moveDown(this.jumpRange + this.extraFallSpeed - (5 - frameIndex) * 3);
                    }

                    // Horizontal speed dashSpeed + extraSpeed, the same distance canStepLeft
                    // checked through getMoveRange in jumpState.
                    this.moveLeft(this.dashSpeed + this.extraSpeed);
                    ++frameIndex;
                    if (frameIndex >= animSequences[currentState].length) {
                        if (this.touchesGround()) {
                            this.setState(landState);
                        } else {
                            this.setState(fallState);
                        }
                    } else if (this.touchesGround()) {
                        this.setState(landState);
                    }
                }
                break;
            case 2:
                if (!this.tryGrab() && this.canStepRight()) {
                    if (frameIndex < 3) {
                        moveUp(this.jumpRange + this.extraFallSpeed - frameIndex * 3);
                    } else {
                        moveDown(this.jumpRange + this.extraFallSpeed - (5 - frameIndex) * 3);
                    }

                    this.moveRight(this.dashSpeed + this.extraSpeed);
                    ++frameIndex;
                    if (frameIndex >= animSequences[currentState].length) {
                        if (this.touchesGround()) {
                            this.setState(landState);
                        } else {
                            this.setState(fallState);
                        }
                    } else if (this.touchesGround()) {
                        this.setState(landState);
                    }
                }
        }

    }

    /**
     * Direction keys only turn the character and are consumed; no horizontal movement happens
     * while falling. A grab takes priority, then detectGround decides.
     */
    public void updateFall() {
        this.advanceFrame();
        if ((level.keyState & 1032) != 0) {
            level.keyState &= -1033;
            facing = 0;
        } else if ((level.keyState & 260) != 0) {
            level.keyState &= -261;
            facing = 1;
        }

        if (!this.tryGrab()) {
            // Code 3 needs no case because detectGround has already centred the sprite and entered
            // landState.
            switch (this.detectGround()) {
                case 0:
                    moveDown(this.scanLength);
                    break;
                case 1:
                    this.setState(landState);
                    break;
                case 2:
                    this.setState(deathState);
            }

        }
    }

    /**
     * On the last frame level.useBuffer is set; after it the flag is cleared and chapter 11 sets
     * level.stage to 3 while other chapters advance the chapter. frameIndex returns to 0 so the
     * sequence stays indexable if this runs again.
     */
    public void updateVictory() {
        ++frameIndex;
        // Example: with 6 frames, useBuffer turns on at frame 5 and the chapter change happens on
        // the following tick.
        if (frameIndex == animSequences[currentState].length - 1) {
            level.useBuffer = true;
        }

        if (frameIndex >= animSequences[currentState].length) {
            frameIndex = 0;
            level.useBuffer = false;
            if (level.chapter == 11) {
                level.stage = 3;
            } else {
                level.advanceChapter();
            }
        }

    }

    /**
     * Frames after 3 run attackNearby; when the animation ends one unit is taken from slot 1, and
     * an empty slot makes selectNextAmmo choose another weapon before returning to idle.
     */
    public void updateThrow() {
        ++frameIndex;
        if (frameIndex >= animSequences[currentState].length) {
            --ammo[1];
            if (ammo[1] <= 0) {
                ammo[1] = 0;
                this.selectNextAmmo();
            }

            this.setState(idleState);
        } else if (frameIndex > 3) {
            this.attackNearby();
        }

    }

    /**
     * Moves 4 px per tick along the rope while touchesRope finds the rope cell, and falls when it
     * doesn't; the other direction key only turns, and no key returns to hanging. updateState runs
     * a camera step after this.
     */
    public void updateRopeMove() {
        this.advanceFrame();
        if ((level.keyState & 1032) != 0) {
            if (facing == 0) {
                if (this.touchesRope()) {
                    this.moveRight(4);
                } else {
                    this.setState(fallState);
                }
            } else {
                facing = 0;
            }
        } else if ((level.keyState & 260) != 0) {
            if (facing == 1) {
                if (this.touchesRope()) {
                    this.moveLeft(4);
                } else {
                    this.setState(fallState);
                }
            } else {
                facing = 1;
            }
        } else {
            this.setState(ropeHangState);
        }

    }

    /**
     * Holding the facing key starts rope movement; the other key turns; the 4098 mask lets go, and
     * its bits are cleared (-4099 is the complement of 4098) before falling.
     */
    public void updateRopeHang() {
        this.advanceFrame();
        if ((level.keyState & 1032) != 0) {
            if (facing == 0) {
                this.setState(ropeMoveState);
            } else {
                facing = 0;
            }
        } else if ((level.keyState & 260) != 0) {
            if (facing == 1) {
                this.setState(ropeMoveState);
            } else {
                facing = 1;
            }
        } else if ((level.keyState & 4098) != 0) {
            level.keyState &= -4099;
            this.setState(fallState);
        }

    }

    /**
     * Like victory, useBuffer turns on at the last frame; after that frameIndex is held on the
     * last frame and level.advanceChapter is called on every tick that stays in this state.
     */
    public void updatePortal() {
        ++frameIndex;
        if (frameIndex == animSequences[currentState].length - 1) {
            level.useBuffer = true;
        }

        // The decrement keeps frameIndex in range for painting while the chapter change happens.
        if (frameIndex >= animSequences[currentState].length) {
            --frameIndex;
            level.advanceChapter();
        }

    }

    /**
     * Slides while the facing key is held or while no key at all is pressed (keyState == 0); any
     * other input returns to idle. Each step moves stepSpeed px once slideMove returns true,
     * including the tick on which it starts a fall.
     */
    public void updateSlide() {
        if (facing == 0) {
            // keyState == 0 keeps a slide going after the key is released.
            if ((level.keyState & 1032) != 0 || level.keyState == 0) {
                this.advanceFrame();
                if (this.slideMove()) {
                    this.moveRight(stepSpeed);
                }
                return;
            }

            this.setState(idleState);
        } else {
            if ((level.keyState & 260) != 0 || level.keyState == 0) {
                this.advanceFrame();
                if (this.slideMove()) {
                    this.moveLeft(stepSpeed);
                }
                return;
            }

            this.setState(idleState);
        }

    }

    /**
     * Only animates; push ends in idle when the key for the current facing is released.
     */
    public void updatePush() {
        this.advanceFrame();
        if (facing == 0) {
            if ((level.keyState & 1032) == 0) {
                this.setState(idleState);
            }
        } else if ((level.keyState & 260) == 0) {
            this.setState(idleState);
        }

    }

    /**
     * The 65 mask climbs 4 px per tick unless canClimbUp has snapped to the ladder top; the 4098
     * mask descends 4 px while a ladder cell is under the box, otherwise it clears the 65 bits and
     * falls straight down. No key returns to ladderState.
     */
    public void updateClimb() {
        this.advanceFrame();
        if ((level.keyState & 65) != 0) {
            if (this.canClimbUp()) {
                this.moveUp(4);
            }
        } else if ((level.keyState & 4098) != 0) {
            if (this.touchesLadder()) {
                this.moveDown(4);
            } else {
                // -66 is the complement of 65, so these bits are cleared before falling.
                level.keyState &= -66;
                this.setState(fallState);
                jumpDirection = 0;
            }
        } else {
            this.setState(ladderState);
        }

    }

    /**
     * Leaving the ladder column ends in a straight fall. A key toward the facing jumps off that
     * way; the opposite key turns and shifts screenX by the collision box width, left when turning
     * right and right when turning left. The 65 and 4098 masks start climbing, and the 32 and 128
     * masks jump left or right.
     */
    public void updateLadder() {
        this.advanceFrame();
        if (!this.touchesLadder()) {
            this.setState(fallState);
            jumpDirection = 0;
        } else {
            int[] hitbox;
            int width;
            if ((level.keyState & 1032) != 0) {
                level.keyState &= -1033;
                if (facing == 0) {
                    jumpDirection = 2;
                    this.setState(jumpState);
                    // Set after setState, which resets to 0, so the jump begins on its second arc
                    // step with a 12 px rise by default.
                    frameIndex = 1;
                } else {
                    facing = 0;
                    // Width is taken from the current ladder frame's box before facing affects any
                    // probe.
                    hitbox = collisionBoxes[animSequences[currentState][frameIndex]];
                    width = hitbox[2] - hitbox[0];
                    screenX -= width;
                }
            } else if ((level.keyState & 260) != 0) {
                level.keyState &= -261;
                if (facing == 1) {
                    jumpDirection = 1;
                    this.setState(jumpState);
                    frameIndex = 1;
                } else {
                    facing = 1;
                    hitbox = collisionBoxes[animSequences[currentState][frameIndex]];
                    width = hitbox[2] - hitbox[0];
                    screenX += width;
                }
            } else if ((level.keyState & 65) != 0) {
                this.setState(climbState);
            } else if ((level.keyState & 4098) != 0) {
                this.setState(climbState);
            } else if ((level.keyState & 32) != 0) {
                jumpDirection = 1;
                facing = 1;
                this.setState(jumpState);
                frameIndex = 1;
            } else if ((level.keyState & 128) != 0) {
                jumpDirection = 2;
                facing = 0;
                this.setState(jumpState);
                frameIndex = 1;
            }

        }
    }

    /**
     * Facing left, it walks diagonally left and down by stepSpeed each tick with no key needed;
     * facing right, it needs the 1032 mask and moves right and up. When isRightClear finds floor,
     * which snaps screenY, one last horizontal step is taken and the slide begins.
     */
    public void updateSlopeUp() {
        this.advanceFrame();
        if (facing == 1) {
            if (this.isRightClear()) {
                this.moveLeft(stepSpeed);
                this.moveDown(stepSpeed);
            } else {
                this.moveLeft(stepSpeed);
                this.setState(slideState);
            }
        } else if ((level.keyState & 1032) != 0) {
            if (this.isRightClear()) {
                this.moveRight(stepSpeed);
                this.moveUp(stepSpeed);
            } else {
                this.moveRight(stepSpeed);
                this.setState(slideState);
            }
        } else {
            this.setState(idleState);
        }

    }

    /**
     * Mirror of updateSlopeUp: facing right moves right and down with no key, facing left needs
     * the 260 mask and moves left and up; floor found by isRightClear ends in a slide.
     */
    public void updateSlopeDown() {
        this.advanceFrame();
        if (facing == 0) {
            if (this.isRightClear()) {
                this.moveRight(stepSpeed);
                this.moveDown(stepSpeed);
            } else {
                this.moveRight(stepSpeed);
                this.setState(slideState);
            }
        } else if ((level.keyState & 260) != 0) {
            if (this.isRightClear()) {
                this.moveLeft(stepSpeed);
                this.moveUp(stepSpeed);
            } else {
                this.moveLeft(stepSpeed);
                this.setState(slideState);
            }
        } else {
            this.setState(idleState);
        }

    }

    /**
     * Rises stepSpeed on frames 0 to 3 and falls stepSpeed afterwards, while the horizontal step
     * stepSpeed + (length - frameIndex) shrinks by 1 each frame. Example: a 6-frame sequence moves
     * 16, 15, 14, 13, 12, 11 px with stepSpeed 10. Landing on ground returns to slideState,
     * otherwise the end of the sequence falls.
     */
    public void updateSlideJump() {
        if (facing == 0) {
            if (!this.tryGrab() && this.canStepRight()) {
                if (frameIndex < 4) {
                    moveUp(stepSpeed);
                } else {
                    moveDown(stepSpeed);
                }

                // The horizontal step uses the frame count before the increment below.
                this.moveRight(stepSpeed + (animSequences[currentState].length - frameIndex));
                ++frameIndex;
                if (frameIndex >= animSequences[currentState].length) {
                    if (this.touchesGround()) {
                        this.setState(slideState);
                    } else {
                        this.setState(fallState);
                    }
                } else if (frameIndex > 1 && this.touchesGround()) {
                    // frameIndex > 1 means ground contact cannot end the jump on its first step.
                    this.setState(slideState);
                }
            }
        } else if (!this.tryGrab() && this.canStepLeft()) {
            if (frameIndex < 4) {
                moveUp(stepSpeed);
            } else {
                moveDown(stepSpeed);
            }

            this.moveLeft(stepSpeed + (animSequences[currentState].length - frameIndex));
            ++frameIndex;
            if (frameIndex >= animSequences[currentState].length) {
                if (this.touchesGround()) {
                    this.setState(slideState);
                } else {
                    this.setState(fallState);
                }
            } else if (frameIndex > 1 && this.touchesGround()) {
                this.setState(slideState);
            }
        }

    }

    public void updateState() {
        // Runs before the dispatch, so a weapon switch is handled in every state.
        this.handleWeaponSwitch();
        switch (currentState) {
            case idleState:
            case restState:
                this.updateIdleInput();
                break;
            case walkState:
                this.updateWalk();
                break;
            case runState:
                this.updateRun();
                break;
            case stopState:
                // Stop, jump start, land, hurt and bump simply play their frames once and then
                // move on.
                ++frameIndex;
                if (frameIndex >= animSequences[currentState].length) {
                    this.setState(idleState);
                }
                break;
            case crouchState:
                this.updateCrouch();
                break;
            case jumpStartState:
                // The jump's arc begins only after the take-off animation has played through.
                ++frameIndex;
                if (frameIndex >= animSequences[currentState].length) {
                    this.setState(jumpState);
                }
                break;
            case jumpState:
                this.updateJump();
                break;
            case fallState:
                this.updateFall();
                break;
            case landState:
                ++frameIndex;
                if (frameIndex >= animSequences[currentState].length) {
                    this.setState(idleState);
                }
                break;
            case ledgeClimbState:
                ++frameIndex;
                if (frameIndex >= animSequences[currentState].length) {
                    // The character stays where tryGrab placed it until the climb animation ends,
                    // then is centred on the target cell.
                    this.screenX = targetCol * 16 + 8 - level.cameraX;
                    this.screenY = targetRow * 16 + 8 - level.cameraY;
                    this.setState(idleState);
                }
                break;
            case victoryState:
                this.updateVictory();
                break;
            case attackState:
                // attackNearby runs on frames 1 to the last, not on frame 0 and not on the tick
                // that returns to idle.
                ++frameIndex;
                if (frameIndex >= animSequences[currentState].length) {
                    this.setState(idleState);
                } else {
                    this.attackNearby();
                }
                break;
            case throwState:
                this.updateThrow();
                break;
            case hurtState:
                ++frameIndex;
                if (frameIndex >= animSequences[currentState].length) {
                    this.setState(idleState);
                }
                break;
            case deathState:
                ++frameIndex;
                if (frameIndex >= animSequences[currentState].length) {
                    // Holds on the last frame and sets level.stage to 2 on every later tick.
                    frameIndex = animSequences[currentState].length - 1;
                    level.stage = 2;
                }
                break;
            case ropeMoveState:
                this.updateRopeMove();
                // Rope movement, climbing and ladder states each run one camera catch-up step
                // after their handler.
                this.updateView();
                break;
            case ropeHangState:
                this.updateRopeHang();
                break;
            case portalState:
                this.updatePortal();
                break;
            case slideState:
                this.updateSlide();
                break;
            case pushState:
                this.updatePush();
                break;
            case climbState:
                this.updateClimb();
                this.updateView();
                break;
            case ladderState:
                this.updateLadder();
                this.updateView();
                break;
            case bumpState:
                ++frameIndex;
                if (frameIndex >= animSequences[currentState].length) {
                    this.setState(idleState);
                }
                break;
            case slopeUpState:
                this.updateSlopeUp();
                break;
            case slopeDownState:
                this.updateSlopeDown();
                break;
            case slideJumpState:
                this.updateSlideJump();
                break;
            default:
                break;
        }

    }

    /**
     * Linear scan of floorTiles; every configured role stores a single floor id.
     */
    public boolean isFloorTile(int tileId) {
        for (int i = 0; i < this.floorTiles.length; i++) {
            if (tileId == this.floorTiles[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan of solidTiles; every configured role uses the same single id.
     */
    public boolean isSolidTile(int tileId) {
        for (int i = 0; i < this.solidTiles.length; i++) {
            if (tileId == this.solidTiles[i]) {
                return true;
            }
        }
        return false;
    }

    
}
