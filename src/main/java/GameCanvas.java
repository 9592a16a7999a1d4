/*
 * Runs the whole game on one canvas. The constructor starts a thread whose run loop, at most ten
 * times a second, calls the update method chosen by screenState and then repaints, while paint
 * draws the screen chosen by the same field. Key events from the system thread only set and clear
 * bits in keyState, and the update methods test those bits and clear the ones they act on, so one
 * press triggers one action. During gameplay, stage picks play, pause, game over, ending or a
 * dialog overlay, and stageIndex picks the dialog, whose end may chain to the next dialog, set an
 * unlock flag or spawn an object. startLevel frees the previous level, buildLevel places objects
 * from hard-coded tables, sprite data files are parsed once per name into a Hashtable cache, and
 * progress lives in one 21-byte record store entry.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Extends Canvas to get full-screen drawing and key callbacks, and implements Runnable so the same
 * object is the body of the game-loop thread that the constructor starts.
 */
public class GameCanvas extends Canvas implements Runnable {

	  // key bit flags
    public final int FLAG_1 = 1;
    /**
     * Single-bit values from 2^0 to 2^18, so any of them can be OR-ed into a mask and tested with
     * AND without overlapping another.
     */
    public final int FLAG_2 = 2;
    public final int FLAG_4 = 4;
    public final int FLAG_8 = 8;
    public final int FLAG_16 = 16;
    public final int FLAG_32 = 32;
    public final int FLAG_64 = 64;
    public final int FLAG_128 = 128;
    public final int FLAG_256 = 256;
    public final int FLAG_512 = 512;
    public final int FLAG_1024 = 1024;
    public final int FLAG_2048 = 2048;
    public final int FLAG_4096 = 4096;
    public final int FLAG_8192 = 8192;
    public final int FLAG_16384 = 16384;
    public final int FLAG_32768 = 32768;
    public final int FLAG_65536 = 65536;
    public final int FLAG_131072 = 131072;
    public final int FLAG_262144 = 262144;
	/**
	 * Bit mask of keys currently held, using the KEY_*_PRESSED bits defined further down.
	 * keyPressed sets a bit and keyReleased clears it, and update code also clears a bit as soon
	 * as it acts on it, so holding a key down produces a single menu or dialog step instead of one
	 * per tick.
	 */
	public int keyState;
	/**
	 * Copied from hero.ammo[1] when a chapter is completed and reset to 0 by restartGame, so the
	 * value survives the level teardown that unloadLevel performs.
	 */
	public int heroAmmo;
	/**
	 * True once a record with real progress exists: loadRecord sets it when the store already had
	 * a record, and saveRecord sets it after writing. The main menu only offers Continue when it
	 * is true.
	 */
	public boolean hasSave;
	/**
	 * Condition of the run loop; once stopRunning clears it, the loop finishes its current tick,
	 * saves the record and destroys the MIDlet.
	 */
	public boolean running = true;
	/**
	 * Phase of the chapter-transition effect: false while updateFadeIn counts fadeStep up to 40,
	 * true while it counts back down to 0.
	 */
	public boolean fadeDone;
	/**
	 * When true, paintBuffered renders the world into an off-screen image and copies that image to
	 * the screen; when false it draws straight to the screen.
	 */
	public boolean useBuffer;
	/**
	 * Fixed-point sine per whole degree, 360 entries with 1024 standing for 1.0, filled by
	 * initSinTable and read by paintSpin.
	 */
	private short[] sinTable;
	/**
	 * Progress of the chapter transition from 0 to 40; paintSpin uses it as the step out of 40
	 * steps.
	 */
	public static int fadeStep;

	// menu states
	public int menuMode = 12;
	public final int menuGap = 100;
	/**
	 * Index of the first help or about line on the current page; each page shows up to 8 lines, so
	 * it moves in steps of 8 and is reset to 0 when the page view closes.
	 */
	public int textScroll;
	
	public final int smallStep = 8;
	/**
	 * Which logo runIntro and paintStart show, 0 to 2; runIntro ends once it passes 2.
	 */
	public int introPhase;
	/**
	 * Edge length of one map tile in pixels. Tile rows and columns are turned into world pixels
	 * with it, for example column 5 gives 5 * 16 = 80.
	 */
	public static final int tileSize = 16;
	/**
	 * Half of tileSize; adding it to a tile origin gives the tile centre, which is where
	 * setupLevel puts the hero's start position.
	 */
	public final int halfTile = 8;

	// screen dimensions
	public static final int SCREEN_WIDTH = 240;
	/**
	 * The fixed canvas size that every layout computation assumes, independent of the real
	 * display.
	 */
	public static final int SCREEN_HEIGHT = 320;

	// screen center
	public int centerX = 120;
	/**
	 * Half of the screen size; several panels and the loading indicator are laid out around this
	 * point.
	 */
	public int centerY = 160;
    
    // camera and map bounds
    public int cameraMaxX;
    /**
     * Camera limits in world pixels, set by setupLevel. The scroll and move methods never move
     * cameraX or cameraY past them.
     */
    public int cameraMinX;
    public int cameraMaxY;
    public int cameraMinY;
    /**
     * World pixel shown at the screen's top-left corner; paintWorld passes it to each sprite to
     * turn world positions into screen positions.
     */
    public int cameraX;
    public int cameraY;
	/**
	 * Frames left to draw for the current intro logo; runIntro sets it to 16 for each phase and
	 * counts it down.
	 */
	public int repaintCount;
	/**
	 * Set back to 0 whenever the game leaves the menu or story for a level start.
	 */
	public int subState = 0;
	/**
	 * Left edge of the black box on the sound prompt. It starts at six glyph widths and grows by 3
	 * pixels per menu tick until it reaches the screen width. font is static, so it already exists
	 * when this instance field is initialised.
	 */
	public int barWidth = font.charWidth('是') * 6;
	public Random random = new Random();

	public String[] menuItems = {"开始游戏", "继续游戏", "帮助", "关于", "设置", "退出"};
	/**
	 * Help text shown 8 lines per page by paintHelp; a blank entry produces an empty line on the
	 * page.
	 */
	public String[] helpLines = {"本游戏是一款轻松", "的冒险游戏！玩家", "操作狐仙翩翩进行", "冒险。游戏中要和", "不同角色对话来了", "解故事情节，捡到", "武器和道具提升技", "能，可以使用卷轴", "攻击敌人，吃三个", "蛋糕、水果，鱼就", "可以增加一个生命", "。", "", "操作说明", "4/6键：行走/跑动", "2键：向上跳", "1/3键：斜上方跳", "8键：趴下", "5键：攻击", "长按住左右键：加速", "*键：切换武器"};
    /**
     * About text shown 8 lines per page by paintAbout, with the same paging as the help text.
     */
    public String[] aboutLines = {"游戏版本  V1.0.0", "服务提供商", "示例科技公司", "客服电话", "000-00000000", "E-MAIL", "service@", "provider.example"};
    /**
     * Top-level mode read by both run and paint: -2 title, -1 story, 0 intro, 1 menu, 2 and 4
     * level start, 5 save then level start, 3 gameplay, 6 chapter transition. paint shows the
     * loading indicator for 2, 4, 5 and any unlisted value.
     */
    public int screenState;
    /**
     * Sub-mode while screenState is 3: 0 play, 1 pause, 2 game over, 3 ending, 4 dialog.
     * updateGame and paintStage both switch on it.
     */
    public int stage;
	/**
	 * Level number from 1 to 11 that is passed to map.loadMap. It is stored as the first byte of
	 * the save record, and advanceChapter wraps it back to 1 after 11.
	 */
	public int chapter = 1;
    public CharacterSprite hero;
	public TileScroller map;
	public GameMidlet midlet;
	
    // Misc. variables
	public Vector tileSprites;
	/**
	 * Non-enemy objects, which are ticked and drawn every frame; tileSprites holds the Enemy
	 * instances. buildLevel creates both vectors and unloadLevel releases and nulls them.
	 */
	public Vector sprites;
	/**
	 * Slot table for images. Paint methods load a slot the first time it is null, and unloadLevel
	 * nulls every slot, so any screen drawn after an unload reloads what it needs.
	 */
	public Image[] images = new Image[80];
	/**
	 * Cycling grey used for the lines on the sound prompt. updateFade adds 0x101010 per tick and,
	 * once the value is above 0xe0e0e0 (that is, after it reaches 0xf0f0f0), resets it to
	 * 0x707070.
	 */
	public int fadeColorA = 0x707070;
	/**
	 * Brightening grey. updateFade adds 0x202020 per tick and clamps at 0xf0f0f0, so from 0xa0a0a0
	 * it takes three ticks (c0, e0, then clamped); setMenuState restarts it at 0xa0a0a0.
	 */
	public int fadeColorB = 0xa0a0a0;
	/**
	 * Menu transition counter. It starts at 23 and falls by 3, 6, 9, 12, giving 20, 14, 5 and then
	 * -7 clamped to 0. Until it reaches 0 the menu ignores input, and paintMainMenu uses it to
	 * widen the highlight and slide the side pieces outward.
	 */
	public int menuCountdown = 23;
	/**
	 * Current decrement for menuCountdown; it grows by 3 each tick so the animation speeds up, and
	 * updateMenu puts it back to 3 once the countdown has finished.
	 */
	public int pressStep = 3;
	
	// loading indicator positions
	public int[][] arrowPoints = {
		// x   y
        {centerX - 6, centerY - 11},
        {centerX + 6, centerY - 11},
        {centerX + 13, centerY}, 
        {centerX + 6, centerY + 11},
        {centerX - 6, centerY + 11},
        {centerX - 13, centerY}};
    /**
     * Position, 0 to 5 in arrowPoints, that the loading indicator draws brightest; paintLoading
     * advances it by one on every paint, so the bright spot travels around the ring.
     */
    int arrowIndex;
    /**
     * Twenty progress flags persisted as bytes 1 to 20 of the save record; dialog endings set some
     * of them and buildLevel omits some objects when a flag is set.
     */
    public boolean[] unlocked = new boolean[20];
    public boolean hasBonus = true;
    /**
     * Image slot of the portrait in the dialog box, 54 to 61. updateFaceFrame picks the slot and
     * paintDialog loads it from "/v" + faceFrame + ".png" on first use.
     */
    int faceFrame = 54;
    /**
     * True while the dialog text is moving up by one line; key input is ignored until the line has
     * finished moving.
     */
    boolean scrolling;
    /**
     * Pixels the dialog text moves per tick. It grows by one each tick up to 10 and is only reset
     * by startDialog and resetStage, so later lines of the same dialog start at the speed already
     * reached.
     */
    int scrollSpeed;
    /**
     * All dialog texts, indexed by stageIndex; startDialog wraps the chosen entry into lines that
     * fit the dialog box.
     */
    String[] dialogLines = {
		"翩翩，我等你多时了。",
        "小倩姐姐，有什莫事阿？",
        "唉，翩翩你闭关修炼多年，却不知天下已大乱。现今众神仙共同对敌，正与入侵人间界的魔头--机械脑虚空战得如火如荼。",
        "此事，我也有些耳闻，不知这虚空这等厉害！",
        "是阿，虚空这厮派机器人在人间界大开杀戒，众神仙的法力对这些金属物体来说毫不管用，王母娘娘派我来找你，让你去乾元山金光洞找你的师傅太乙真人，听说他有对敌方法！",
        "不过，在去之前先帮我在这瑶池中把卷轴找到，这卷轴乃我修炼法宝。如翩翩找到我就送与你。",
        "好，翩翩在此就谢过小倩姐姐了！",
        "这卷轴就送与你了，就从此门去乾元山金光洞找你的师傅太乙真人吧。",
        "小狐仙翩翩，此处为冰雪结界，师傅已知道你的来意，但要你在此界中找一株千年灵芝。",
        "好的。",
        "师兄，你从此门进入，就可以到乾元山金光洞了。",
        "翩翩，你来了，啊，雪域灵芝，太好了，看来你的功力进步不少。",
        "师傅，您老人家，还是那么年轻英俊！",
        "呵呵，你也还是那么嘴甜。你的来意我已清楚，但我们的敌人很强大，他们不怕法术，我想我们只有以彼之道还施彼身，我设计了一些机器人来对付虚空的机器人，但需要一个人去深入敌后捣毁虚空的总部，我就想到了你。",
        "啊，师傅，也只好这样了，我不入地狱谁入地狱！",
        "不过，在此之前为师还要考验你一下，要知道此去路途艰险，凶吉难测。你就在我的金光洞实验室里历练历练吧！",
        "师兄慢走，师傅让你在此洞中找一个宝贝：人参果。吃了能增强800年的功力。",
        "竟然有如此神奇的宝贝！",
        "翩翩，为师很欣慰啊，看来你已经变得很强了。为师正好有一个任务交与你来完成。你去埃及胡夫金字塔找你师兄哪吒，他有东西给你。从我身后的传送门去吧",
        "师兄偶像，让我好找！",
        "阿，翩翩你可算来了。师傅让我在此打探敌情。",
        "偶像，你有什莫尽管吩咐！",
        "我发现此处危机重重，我打算再向深处打探打探。前些天我偶然找到了一块补天神石，你拿好上天庭交与小倩，她会呈给玉帝。",
        "好的，可我怎莫上天宫啊？",
        "这个好办，我送与你一个七彩祥云。",
        "阿，神石，多谢翩翩。待我去见玉帝一定替你奏报功绩！",
        "翩翩，哪吒师兄有难，快去埃及救他！",
        "师兄被再生法老给抓走了。打败再生法老救出师兄！",
        "妖怪，快放了我偶像。",
        "就凭你也想命令我，我只听命于伟大的虚空是他给了我第二次生命！",
        "俺的神阿，真是不见棺材不掉泪，我就让你看看我的厉害！",
        "多亏翩翩搭救，我被这老怪困了多时。",
        "偶像，这是应该的我会为偶像你赴汤蹈火在所不辞！",
        "翩翩，我还要去虚空这厮的总部玛雅古城探探敌情，稍后你我在玛雅会合吧！",
        "翩翩，可算找到你了，还记得你找到的补天神石吗，你拿着这块神石去喜马拉雅雪山融石洞提炼，但此洞由雪女把守，她可是个修炼千年的雪妖，很是厉害，千万要小心啊！从传送门去吧。",
        "我喜欢白茫茫一片，寒冷，圣洁，啊，什末时候跑来个小妖精，破坏了整个美丽雪景。",
        "真是冻死人了，他就是雪女了。雪女我可不是来耍嘴皮子的，我是来融石洞提炼神石的。",
        "不行，不借。",
        "你还真冷冰冰阿，只好开打了！",
        "太好了，翩翩，有了此神石，时空裂缝可以补上了！",
        "翩翩师兄，和我一起去见师傅吧，师傅正在瑶池赴宴。",
        "小狐仙翩翩，你师兄哪吒送来消息魔头虚空研制了一种无敌机器人，厉害非常，为了进一步探听有利消息哪吒他已经去了玛雅古城的核心，为师希望你速去与你师兄会合，最好直捣黄龙，摧毁虚空。",
        "是，师父，弟子这就去。",
        "你就从我新研制的传送门去吧。",
        "我已探到虚空的主控室，玛雅人已经把它当成了神供在了神殿中，就在玛雅核心部分，翩翩，找到虚空摧毁它的任务就靠你了！",
        "师兄放心，翩翩一定不负众望！",
        "我将是宇宙的主宰者，世间的神，崇拜我吧。",
        "我呸，就凭你个大头怪婴，也配！",
        "口气好猖狂，就让你件事我的厉害。",
        "大脑袋，本上仙今天就替天行道，受死吧！",
        "现在，我们来学习宝剑的用法。它是小狐仙翩翩的贴身武器，按*键可以在武器栏里选择使用。",
        "得到了一个卷轴，属消耗品，按*键可以在左上角的武器栏里看到它，然后再按OK（或者数字5）键将它抛出杀敌。需要注意的是：最多同时只能携带3个。",
        "得到一个神石。"
   };
   
   // title animation variables
    int titleState;
    /**
     * Signed shake offset for the title; after the slide-in it alternates in sign while shrinking
     * toward 0.
     */
    int titleOffset;
    /**
     * Vertical position of the title drop; updateTitle raises it by 13 per tick from -60 and stops
     * at 0.
     */
    int titleY = -60;
    /**
     * Horizontal slide position of the title; it starts at the screen width and moves 15 pixels
     * per tick to 0.
     */
    int titleX;
    /**
     * Index into dialogLines of the dialog being shown, or -1 after resetStage; updateStage
     * switches on it to decide what happens when the text ends.
     */
    int stageIndex;
    
    // Resources
    Hashtable cache;
    /**
     * Arrays from the most recent resource lookup. loadAllResources fills all of them, and each
     * load* getter returns one of them, so every call overwrites what the previous call left here.
     */
    int[][] actionData;
    int[][][] frameData;
    int[][] moduleData;
    int[][] collideData;
    int[][] attackData;
    /**
     * Image from the most recent resource lookup; it is also stored in the cache under the bare
     * resource name, and that key marks the name as loaded.
     */
    Image resourceImage;

	public GameCanvas(GameMidlet midlet) {
		// Takes over the whole display, so the SCREEN_WIDTH by SCREEN_HEIGHT layout is not shrunk
		// by a title or soft-key bar.
		setFullScreenMode(true);
		this.midlet = midlet;
		// The sine table and the first logo are prepared before the thread starts, because
		// runIntro, which runs first as screenState starts at 0, reloads images[0] at once and
		// paintSpin needs the table.
		initSinTable();
		images[0] = loadImage("/mw.png");
		// Starts the game loop in run; every update after this point happens on that thread, and
		// keys and paints arrive on the system's event thread.
		new Thread(this).start();
	}

	/**
	 * Chooses what to draw from screenState, mirroring run. The font is set first because every
	 * text drawn below is measured with that same font.
	 */
	protected void paint(Graphics g) {
		g.setFont(font);
		switch (screenState) {
		    case -2:
		        paintSplash( g );
		        break;
		    case -1:
		        paintStory(g);
		        break;
		    case 0:
		    	paintStart(g);
		        break;
		    case 1:
		        paintMainMenu(g);
		        break;
		    case 2:
		        paintLoading(g);
		        break;
		    case 3:
		        paintStage(g);
		        break;
		    case 4:
		        paintLoading(g);
		        break;
		    case 5:
		        paintLoading(g);
		        break;
		    case 6:
		        paintFade(g);
		        break;
		    default:
		        paintLoading(g);
		        break;
		}
	}

	/**
	 * Every gameplay sub-mode first draws the world and the HUD, then the overlay for the current
	 * stage value on top, so pause and dialog screens keep the level visible behind them.
	 */
	public void paintStage(Graphics g) {
		switch ( stage ) {
    	    case 0:
    	        paintBuffered( g );
    	        paintHud( g );
    	        break;
    	    case 1:
    	        paintBuffered( g );
    	        paintHud( g );
    	        paintPauseMenu( g, 0, 0 );
    	        break;
    	    case 2:
    	        paintBuffered( g );
    	        paintHud( g );
    	        paintGameOver( g, 0, 0 );
    	        break;
    	    case 3:
    	        paintBuffered( g );
    	        paintHud( g );
    	        paintEnding( g );
    	        break;
    	    case 4:
    	        paintBuffered( g );
    	        paintHud( g );
    	        paintDialog( g );
    	        break;
		}
	}
	
	/**
	 * Draws the dialog box over the bottom three text lines of the screen, with a portrait at the
	 * left and two lines of text that darken as they approach the top or bottom edge of the box.
	 * Slots 50 to 53 and the portrait are loaded the first time they are needed.
	 */
	public void paintDialog(Graphics g) {
	    if ( images[50] == null ) images[50] = loadImage("/v50.png");
        if ( images[51] == null ) images[51] = loadImage( "/v51.png");
        if ( images[52] == null ) images[52] = loadImage( "/v52.png");
        if( images[53] == null ) images[53] = loadImage("/v53.png");
        if ( images[faceFrame] == null ) images[faceFrame] = loadImage("/v" + faceFrame + ".png");
        // Width and height of the frame strip image; the strips are tiled limit + 1 times so that
        // the last copy covers any remainder of the 240-pixel width.
        int imageWidth = images[51].getWidth();
        int imageHeight = images[51].getHeight();
		int limit = (SCREEN_WIDTH / imageWidth);
        // Resets the clip first because paintHud left it narrowed; the next clip then confines the
        // fill and the text to the box.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor( 0x242a45 );
        g.setClip( 0, SCREEN_HEIGHT - ( 3 * lineHeight ), SCREEN_WIDTH, ( 3 * lineHeight ) );
        g.fillRect(0, SCREEN_HEIGHT - ( 3 * lineHeight ), SCREEN_WIDTH, ( 3 * lineHeight ) );
        // Portrait bottom-aligned at x = 2; the text starts at x = 52, which keeps it clear of the
        // portrait.
        g.drawImage( images[faceFrame], 2, SCREEN_HEIGHT - images[faceFrame].getHeight(), 0 );
        int y = textY, end = firstLine + visibleLines;
        // Stops at the visible-line limit, at the end of the text, or once a line would start
        // within half a line of the screen bottom. With the start position from startDialog this
        // allows two lines at a time.
        for (int i = firstLine; i < end && i < textLines.length && y < SCREEN_HEIGHT - ( lineHeight / 2 ); y += lineHeight, ++i) {
			// targetY is how many pixels of a line count as visible; a full lineHeight means full
			// brightness.
			int targetY = lineHeight;
			// Near the top edge, the distance from half a line above scrollBottom scales the
			// colour. At y = scrollBottom a line is drawn at half brightness, and at half a line
			// above it the colour reaches black.
			if ( y < scrollBottom + ( lineHeight / 2 ) ) {
			    targetY = y - ( scrollBottom - ( lineHeight / 2 ) );
			} else if ( y + lineHeight > SCREEN_HEIGHT - ( lineHeight / 2 ) ) {
			    // Near the bottom edge, the distance left to the bottom margin scales the colour
			    // in the same way.
			    targetY = ( SCREEN_HEIGHT - ( lineHeight / 2 ) ) - y;
			}
			int c;
			if ( targetY < lineHeight ) {
			    // Scales each channel of 0xdfe0ca by targetY / lineHeight separately, masking each
			    // product back into its own byte; at half height the red channel becomes 0x6f.
			    c = ( 0xdf0000 * targetY / lineHeight ) & 0xFF0000;
			    c |= ( 0x00e000 * targetY / lineHeight ) & 0x00FF00;
			    c |= ( 0x0000ca * targetY / lineHeight );
			} else {
			    c = 0xdfe0ca;
			}
			g.setColor( c );
			g.drawString(textLines[i], 52, y, Graphics.TOP | Graphics.LEFT);
		}
		// Frame strips are drawn after the text so that they cover its top and bottom edges.
		for ( int i = 0; i <= limit; i++ ) {
            g.drawImage(images[51], i * imageWidth, SCREEN_HEIGHT - ( 3 * lineHeight ), 0);
            g.drawImage(images[50], i * imageWidth, SCREEN_HEIGHT - imageHeight, 0);
		}
        g.drawImage(images[53], 224, 312, 0);
	}
	
	/**
	 * Picks the portrait slot for the current stageIndex and then opens that dialog. Indexes not
	 * listed keep the previous portrait.
	 */
	public void updateFaceFrame() {
		switch (stageIndex) {
		default:
			break;
		case 7:
		case 25:
		case 2:
		case 34:
		case 0:
		case 5:
		case 39: case 4:
		    faceFrame = 55;
		    break;
		case 12:
		case 51: case 6:
		case 3: case 50:
		case 17: case 30:
		case 14: case 1:
		case 36:
		case 38:
		case 42:
		case 49:
		case 45:
		case 21:
		case 19:
		case 23:
		case 9:
		case 28:
		case 52:
		case 32:
		case 47:
		    faceFrame = 54;
		    break;
		case 8:
		case 10:
		case 16:
		case 26:
		case 27:
		case 40:
		    faceFrame = 56;
		    break;
		case 11:
		case 43:
		case 41:
		case 15:
		case 13:
		case 18:
		    faceFrame = 57;
		    break;
		case 20:
		case 24:
		case 33:
		case 31:
		case 22:
		case 44:
		    faceFrame = 58;
		    break;
		case 37:
		case 35:
		    faceFrame = 59;
			break;
		case 29:
			faceFrame = 60;
		    break;
		case 46:
		case 48:
		    faceFrame = 61;
		    break;
		}
		// The portrait is chosen before the dialog starts, so the first paint of the dialog
		// already shows the right face.
		startDialog( stageIndex );
	}
	
	/**
	 * Switches gameplay to the dialog overlay and lays out the text in dialogLines[number] for
	 * paintDialog and updateScroll.
	 */
	public void startDialog( int number) {
	    stage = 4;
	    textEnd = false;
        scrolling = false;
        scrollSpeed = 1;
		firstLine = 0;
		// The top of the box is three lines above the screen bottom; text above this line fades
		// out and is clipped away.
		scrollBottom = SCREEN_HEIGHT - ( 3 * lineHeight );
		visibleLines = 4;
		// The first line starts two and a half lines above the bottom, which is half a line below
		// scrollBottom, the start position that updateScroll returns to after each line.
		textY = ( SCREEN_HEIGHT - ( 2 * lineHeight ) ) - ( lineHeight / 2 );
		// Wrapping width 188 equals 240 minus the 52-pixel text start, so wrapped lines end at the
		// right screen edge.
		textLines = wrapText(dialogLines[number], 188, font);
	}
	
	/**
	 * Ending overlay: a centred panel plus a label image in the bottom-right corner, where
	 * updateGame's stage 3 expects the right soft key to return to the menu.
	 */
	public void paintEnding(Graphics g) {
	    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if ( images[38] == null ) images[38] = loadImage( "/v38.png");
        g.drawImage(images[38], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        if ( images[33] == null ) images[33] = loadImage( "/v33.png");
        g.drawImage(images[33], SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	/**
	 * Draws the level in back-to-front order (map, objects, enemies, hero), so whatever is drawn
	 * later covers what was drawn earlier. Objects and enemies get the camera position to place
	 * themselves on screen.
	 */
	private void paintWorld(Graphics g) {
        int counter = 0, x = cameraX, y = cameraY;

        // draw background tiles
        map.paintBuffer(g, 0, 0);

        // draw objects
        for (counter = 0; counter < sprites.size(); ++counter) {
            ((GameObject) sprites.elementAt(counter)).draw( g, x, y );
        }

        // draw enemies
        for (counter = 0; counter < tileSprites.size(); ++counter) {
            ((Enemy) tileSprites.elementAt(counter)).paint(g, x, y);
        }

        // draw hero
        hero.paint(g);
	}
	
	/**
	 * Renders through an off-screen image when useBuffer is set. The buffer is the static
	 * backImage, which story and fade drawing also use.
	 */
	public void paintBuffered(Graphics graphics) {
		if ( useBuffer) {
			// Drops the old buffer before allocating a new one, so the previous image is no longer
			// referenced while the new screen-sized one is created.
			backImage = null;
			backImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
			Graphics g = backImage.getGraphics();
			paintWorld(g);
			graphics.drawImage(backImage, 0, 0, 0);
		} else {
			paintWorld( graphics );
		}
	}
	
	/**
	 * True for the Unicode blocks from CJK radicals up to Hangul syllables, CJK compatibility
	 * ideographs, and halfwidth/fullwidth forms. wrapText may break a line after any such
	 * character.
	 */
	private static boolean isCjk(int ch) {
		return (ch >= 0x2e80 && ch < 0xac00) || (ch >= 0xf900 && ch < 0xfb00)
				|| (ch >= 0xff00 && ch < 0xffe0);
	}

	/**
	 * Returns the end index of the next unbreakable unit starting at fromIndex. A CJK character is
	 * a unit on its own; other text runs through the next space, or ends early at the first CJK
	 * character inside it. For example, "ab cd" from 0 gives 3, and "ab中" from 0 gives 2.
	 */
	private static int nextBreak(String text, int fromIndex) {
		if (isCjk(text.charAt(fromIndex))) {
			return fromIndex + 1;
		}
		int space;
		// indexOf returns an absolute index, so it returns 0 only when searching from the start of
		// a text that begins with a space; the loop then steps past that space.
		while ((space = text.indexOf(' ', fromIndex)) == 0) {
			++fromIndex;
		}
		// A space is kept with the word before it; without a space the unit runs to the end of the
		// text.
		int end = (space == -1) ? text.length() : space + 1;
		for (int i = fromIndex + 1; i < end; ++i) {
			if (isCjk(text.charAt(i))) {
				return i;
			}
		}
		return end;
	}

	/**
	 * Greedy line wrapper. Each outer pass builds one line by adding units from nextBreak until
	 * the trimmed line would exceed maxWidth, a newline is reached, or the text ends. The text
	 * must not be empty, because nextBreak reads its first character unconditionally. Example: if
	 * each glyph were 12 pixels wide and maxWidth 188, the 16th character makes 192 > 188, so the
	 * line is cut back to 15 characters.
	 */
	public static String[] wrapText(String text, int maxWidth, Font font) {
		Vector lines = new Vector();
		int start = 0;
		int textLength = text.length();
		String lastLine = null;
		String prevLine;
		int end, i, lineBreak, lastEnd;
		do {
			end = start;
			// Newlines are searched again for every line, because start moves forward after each
			// line.
			lineBreak = text.indexOf('\n', end);
			do {
				lastEnd = end;
				prevLine = lastLine;
				end = nextBreak(text, end);
				// A newline inside the unit shortens the unit so the line ends exactly at the
				// newline.
				if (lineBreak > -1 && lineBreak < end) {
					end = lineBreak;
				}
				lastLine = text.substring(start, end).trim();
				if (font.stringWidth(lastLine) > maxWidth) {
					// If even the first unit is too wide, it is cut character by character to the
					// longest prefix that is narrower than maxWidth. If no prefix fits, the
					// too-wide text is kept as the line.
					if (lastEnd == start) {
						for (i = lastLine.length() - 1; i > 0; --i) {
							String trimmed = lastLine.substring(0, i);
							if (font.stringWidth(trimmed) < maxWidth) {
								end = lastEnd + i;
								lastLine = trimmed;
								break;
							}
						}
						break;
					} else {
						// Otherwise the last unit is dropped and the line falls back to what
						// fitted before it; that unit will start the next line.
						end = lastEnd;
						lastLine = prevLine;
						break;
					}
				}
				// Steps past the newline so it starts neither this line nor the next.
				if (end == lineBreak) {
					++end;
					break;
				}
			} while (end < textLength);
			lines.addElement(lastLine);
			start = end;
		} while (end < textLength);
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	/**
	 * Story screen: the picture at the top, then the wrapped story text centred below it, rising
	 * from the bottom. Lines are black at the bottom edge and at scrollBottom and reach full
	 * colour within one line of either edge.
	 */
	private void paintStory(Graphics g) {
		g.setFont(font);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(backImage, 0, 0, 0);
        int y = textY, end = firstLine + visibleLines;
        for (int i = firstLine; i < end && i < textLines.length && y < SCREEN_HEIGHT - lineHeight; y += lineHeight, ++i) {
			int targetY = lineHeight;
			// Unlike the dialog box, the fade here uses whole-line margins. A line exactly at
			// scrollBottom gets targetY 0 and is drawn black, and a line starting at SCREEN_HEIGHT
			// - lineHeight is black too.
			if ( y < scrollBottom + lineHeight ) {
			    targetY = y - scrollBottom;
			} else if ( y + lineHeight > SCREEN_HEIGHT - lineHeight ) {
			    targetY = ( SCREEN_HEIGHT - lineHeight ) - y;
			}
			int c;
			if ( targetY < lineHeight ) {
			    c = ( 0xdf0000 * targetY / lineHeight ) & 0xFF0000;
			    c |= ( 0x00e000 * targetY / lineHeight ) & 0x00FF00;
			    c |= ( 0x0000ca * targetY / lineHeight );
			} else {
			    c = 0xdfe0ca;
			}
			g.setColor( c );
			g.drawString(textLines[i], SCREEN_WIDTH / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
        // images[0] holds the image that restartGame loads before the story starts; only its 16 by
        // 12 top-left part is shown in the bottom-left corner.
        if ( null != images[0] ) {
        	g.setClip( 0, SCREEN_HEIGHT - 12, 16, 12 );
        	g.drawImage( images[0], 0, SCREEN_HEIGHT - 12, 0 );
        }
	}

	/**
	 * HUD: the weapon icon, then a health bar built from clipped pieces of one image. The bar is
	 * drawn after the world and before any overlay.
	 */
	public void paintHud( Graphics g ) {
		g.setClip(5, 5, 30, 30);
		if ( images[11] == null ) images[11] = loadImage( "/v11.png");
		// images[11] is a strip of 30-pixel icons, and shifting it left by weaponIndex * 30 inside
		// the 30 by 30 clip shows one icon; weaponIndex 2 draws the strip at x = -55 and shows
		// source columns 60 to 89.
		g.drawImage(images[11], 5 - ( hero.weaponIndex * 30 ), 5, 0);
		if ( images[12] == null ) images[12] = loadImage( "/v12.png");
		int s = 40, pos = s, frameWidth = 19, partWidth = 6, frameHeight = 15;
		// Left cap: source columns 0 to 18 at screen x 40.
		g.setClip( pos, 5, frameWidth, frameHeight);
		g.drawImage(images[12], pos, 5, 0);
		// Nine empty slots, each showing source columns 13 to 18 at screen x 53 + 6 * counter.
		for (int counter = 1; counter < 10; counter++) {
			g.setClip( pos + frameWidth - 6 + ( counter * partWidth ), 5, partWidth, 15);
			g.drawImage(images[12], pos + ( counter * partWidth ), 5, 0);
		}
		// Right cap: source columns 25 to 37 placed at screen x 113.
		g.setClip(pos + frameWidth + 54, 5, 13, 15);
		g.drawImage(images[12], pos + 48, 5, 0);
		// One filled slot per stamina point, showing source columns 19 to 24 at x 53 + 6 *
		// counter. Ten points fill x 53 to 112 up to the right cap, and stamina 0 draws no filled
		// slots.
		for (int counter = 0; counter < hero.stamina; counter++) {
			g.setClip( pos + frameWidth - 6 + ( counter * partWidth ), 5, partWidth, 15);
			g.drawImage(images[12], pos + ( counter * partWidth ) - partWidth, 5, 0);
		}
        if ( images[40] == null ) {
            images[40] = loadImage( "/return.png");
        }
		// The return icon is shown only during free play, when the right soft key opens the pause
		// overlay.
		if (stage == 0) {
			g.setClip(224, SCREEN_HEIGHT - 14, 15, 14);
			g.drawImage(images[40], 224, SCREEN_HEIGHT - 14, 0);
		}
	}

	/**
	 * Resets the clip before filling, so the whole screen is cleared whatever clip the previous
	 * drawing left.
	 */
	public void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Loading indicator: six 10 by 10 tiles in a ring around the centre, cut from the vertical
	 * strip images[13]. Walking backwards from arrowIndex, the first three positions use frames 0,
	 * 1 and 2 and the rest use frame 3, which produces a trail. For example, arrowIndex 2 gives
	 * positions 2, 1, 0 frames 0, 1, 2.
	 */
	public void paintLoading(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if ( images[13] == null ) {
			images[13] = loadImage( "/v13.png");
		}
        int arrowIdx = arrowIndex;
        for( int counter = 0; counter < 6; counter++ ) {
        	int targetY;
        	if ( counter > 2 ) {
        		targetY = 3;
        	} else {
        		targetY = counter;
        	}
            g.setClip(arrowPoints[arrowIdx][0], arrowPoints[arrowIdx][1], 10, 10);
            // Moving the strip up by frame * 10 pixels brings that frame into the 10-pixel clip.
            g.drawImage(images[13], arrowPoints[arrowIdx][0], arrowPoints[arrowIdx][1] - (targetY * 10), 0);
            arrowIdx--;
            if ( arrowIdx < 0 ) arrowIdx = 5;
        }
        // Advancing the start position on every paint makes the trail rotate one step per frame,
        // wrapping from 5 back to 0.
        arrowIndex++;
        if ( arrowIndex > 5 ) arrowIndex = 0;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if ( images[35] == null ) images[35] = loadImage( "/v35.png");
        g.drawImage(images[35], centerX, centerY + 30, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Phases 0 and 1 show a centred logo on white; phase 2 shows images[0] bottom-centred on
	 * black.
	 */
	public void paintStart(Graphics g) {
		switch (introPhase) {
    		default:
    			break;
    		case 0:
    			fillBackground(g, 0xffffff);
    			g.drawImage(images[0], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    			break;
    		case 1:
    			fillBackground(g, 0xffffff);
    			g.drawImage(images[0], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    			break;
    		case 2:
    			fillBackground(g, 0);
    			g.drawImage(images[0], centerX, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
    			break;
		}
	}
	
	/**
	 * Main menu for modes 0 to 5, and dispatch to the help, about and sound pages for modes 10 to
	 * 12. The menu images come from loadCommonImages.
	 */
	private void paintMainMenu(Graphics g) {
		switch (menuMode) {
		case MENU_START_GAME:
		case MENU_CONTINUE:
		case MENU_HELP:
		case MENU_ABOUT:
		case MENU_OPTIONS:
		case MENU_EXIT:
			fillBackground(g, 0);
			g.drawImage(images[0], 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
			int y = 25;
			// The highlight's clip widens as menuCountdown falls: at 23 it is x 118 and 14 pixels
			// wide, at 0 it is x 95 and 60 pixels wide.
			g.setClip(95 + menuCountdown, SCREEN_HEIGHT - y - 19, 60 - ( 2 * menuCountdown ), 38);
			g.drawImage(images[3], centerX, SCREEN_HEIGHT - y, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip( 98, SCREEN_HEIGHT - y - 5, 44, 14 );
            // images[4] is a strip of 14-pixel rows, one per item, so menuMode selects the row;
            // for example, mode 3 shows source rows 42 to 55.
            g.drawImage(images[4], 98, (SCREEN_HEIGHT - y) - 5 - (menuMode * 14), Graphics.TOP | Graphics.LEFT);
            // Both side pieces come from images[5], 21 pixels each: the left one shows source
            // columns 0 to 20, and the right one, drawn 21 pixels left of its clip, shows columns
            // 21 to 41. They slide outward from x 97 and 122 to x 74 and 145.
            g.setClip( 74 + menuCountdown, SCREEN_HEIGHT - y - 18, 21, 37 );
            g.drawImage(images[5], 74 + menuCountdown, SCREEN_HEIGHT - y - 18, Graphics.TOP | Graphics.LEFT);
            g.setClip( 145 - menuCountdown, SCREEN_HEIGHT - y - 18, 21, 37 );
            g.drawImage(images[5], 124 - menuCountdown, SCREEN_HEIGHT - y - 18, Graphics.TOP | Graphics.LEFT);
			break;
		case MENU_HELP_PAGE:
			paintHelp( g );
			break;
		case MENU_ABOUT_PAGE:
			paintAbout( g );
			break;
		case MENU_SOUND:
			paintSoundOption( g );
			break;
		}
	}
	
	/**
	 * Title screen for each titleState; state 0 draws without clearing first.
	 */
	private void paintSplash( Graphics g ) {
		switch ( titleState ) {
		case 0:
			g.drawImage(images[0], centerX, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 1:
			fillBackground(g, 0);
			g.drawImage(images[0], centerX, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 2:
			fillBackground(g, 0);
			g.drawImage(images[0], centerX, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		}
	}
	
	/**
	 * Pause overlay: a centred panel and two corner labels, for the keys updateGame checks in
	 * stage 1 (right soft key resumes, left soft key quits to the menu).
	 */
	public void paintPauseMenu(Graphics g, int x, int y) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if ( images[32] == null ) images[32] = loadImage( "/v32.png");
		g.drawImage(images[32], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		if ( images[39] == null ) images[39] = loadImage( "/v39.png");
		g.drawImage(images[39], 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
		if ( images[37] == null ) images[37] = loadImage( "/v37.png");
		g.drawImage(images[37], SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	/**
	 * Game-over overlay: a centred panel with corner labels for stage 2 (left soft key retries the
	 * chapter, right soft key returns to the menu).
	 */
	public void paintGameOver(Graphics g, int x, int y) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if ( images[36] == null ) images[36] = loadImage( "/v36.png");
		g.drawImage(images[36], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		if ( images[34] == null ) images[34] = loadImage( "/v34.png");
		g.drawImage(images[34], 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
		if ( images[33] == null ) images[33] = loadImage( "/v33.png");
		g.drawImage(images[33], SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	/**
	 * Sound prompt shown when the menu starts, as menuMode begins at 12: a coloured band with the
	 * question in two tones and yes/no labels at the bottom corners.
	 */
	public void paintSoundOption(Graphics g) {
		g.setColor( 0 );
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor( 0xee9828 );
		g.fillRect(0, centerY - 40, SCREEN_WIDTH, 20 );
		g.setColor( fadeColorA );
		g.drawLine(0, centerY - 40, SCREEN_WIDTH, centerY - 40 );
		g.drawLine(0, centerY - 20, SCREEN_WIDTH, centerY - 20 );
		g.setColor( 0x004400 );
		// Anchor 17 is Graphics.HCENTER | Graphics.TOP. The prompt is drawn twice, and the second,
		// brighter pass is clipped to the top half of the font height, so the text has a two-tone
		// look.
		g.drawString("是否开启声音", centerX, centerY - 38, 17);
		g.setClip(0, centerY - 38, SCREEN_WIDTH, font.getHeight() / 2 );
		g.setColor( 0x00aa00 );
		g.drawString("是否开启声音", centerX, centerY - 38, 17);
		// Later drawing is confined to the bottom 20 rows, where the labels sit over the soft
		// keys: updateMenu treats the left soft key as yes (sound on) and the right as no.
		g.setClip(0, SCREEN_HEIGHT - 20, SCREEN_WIDTH, 20 );
		g.setColor( 0 );
		g.fillRect(barWidth, centerY - 38, SCREEN_WIDTH, font.getHeight() + 1 );
		g.setColor( 0xffffff );
		g.drawString("是", 0, SCREEN_HEIGHT - font.getHeight(), 0);
		// The right label starts one glyph width from the right edge so that it ends at the edge.
		g.drawString("否", SCREEN_WIDTH - font.charWidth('关'), SCREEN_HEIGHT - font.getHeight(), 0);
    }
	
	/**
	 * Draws one about page: up to 8 lines from textScroll, starting 80 pixels down with a step of
	 * the font height plus 1. After the last line of the page it adds a hint to page on or to
	 * return. With 8 about lines, page 0 shows all of them and the return hint, because 0 + 8 < 8
	 * is false.
	 */
	public void paintAbout(Graphics g) {
		// Nothing is drawn once textScroll is past the end; updateMenu closes the page on its next
		// tick.
		if ( textScroll >= aboutLines.length ) return;
		g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		if ( null == images[55]) {
			images[55] = loadImage( "/border.png");
		}
		g.drawImage( images[55], 0, 0, 0 );
		g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		int color = 0x6e3103;
		g.setColor( color );
		int y = 80, count = 0, lineHeight = font.getHeight() + 1;
		int startIdx = textScroll;
		// The loop stops at whichever comes first, the eighth line on the page or the last line of
		// the text, and then draws the hint.
		for ( int i = startIdx; i < aboutLines.length; i++, count++ ) {
			g.drawString( aboutLines[i], centerX, y + ( count * lineHeight ), 17 );
			if ( count + 1 == 8 || i == aboutLines.length - 1 ) {
				g.setColor( 0x444444 );
				if ( textScroll + 8 < aboutLines.length ) {
					g.drawString("按5键或ok键翻页", centerX, SCREEN_HEIGHT - lineHeight, 17 );
				} else {
					g.drawString("按5键或ok键返回", centerX, SCREEN_HEIGHT - lineHeight, 17 );
				}
				break;
			}
		}
	} 
	
	/**
	 * Same paging as paintAbout over the 21 help lines: pages start at 0, 8 and 16. Page 8 shows
	 * the next-page hint because 16 < 21, and page 16 shows 5 lines and the return hint.
	 */
	public void paintHelp(Graphics g) {
		if ( textScroll >= helpLines.length ) return;
		g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		if ( null == images[55]) {
			images[55] = loadImage( "/border.png");
		}
		g.drawImage( images[55], 0, 0, 0 );
		int color = 0x6e3103;
		g.setColor( color );
		int y = 80, count = 0, lineHeight = font.getHeight() + 1;
		int startIdx = textScroll;
		for ( int i = startIdx; i < helpLines.length; i++, count++ ) {
			g.drawString( helpLines[i], centerX, y + ( count * lineHeight ), 17 );
			if ( count + 1 == 8 || i == helpLines.length - 1 ) {
				g.setColor( 0x444444 );
				if ( textScroll + 8 < helpLines.length ) {
					g.drawString("按5键或ok键翻页", centerX, SCREEN_HEIGHT - lineHeight, 17 );
				} else {
					g.drawString("按5键或ok键返回", centerX, SCREEN_HEIGHT - lineHeight, 17 );
				}
				break;
			}
		}
	}

	/**
	 * Returns null after logging when the resource cannot be read. Paint code that checks its slot
	 * for null will then try the load again on the next frame.
	 */
	public static Image loadImage(String fileName) {
		Image image = null;
		try {
			image = Image.createImage(fileName);
		} catch (IOException ioe) {
			logError("load " + fileName + " error!");
		}
		return image;
	}

	/**
	 * Pausing applies only during free play. Keys are cleared so a key held while the canvas was
	 * hidden does not act on return. Music is stopped in every state.
	 */
	public void pauseGame() {
		if (screenState == 3 && stage == 0) {
			keyState = KEY_NONE;
			stage = 1;
		}
		GameMidlet.stopMusic();
	}

	/**
	 * Resumes menu music when the canvas returns while the menu is up, provided sound is enabled.
	 */
	public void showNotify() {
		if ( screenState == 1 && GameMidlet.soundEnabled ) {
			playMenuMusic();
		}
	}

	/**
	 * Called by the platform when the canvas is hidden; it pauses through pauseGame.
	 */
	public void hideNotify() {
		pauseGame();
	}

	/**
	 * Maps each known key code to its bit in keyState; codes without a case leave keyState
	 * unchanged.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case KEY_NUM0:
			keyState |= KEY_NUM0_PRESSED;
			break;
		case KEY_NUM1:
			keyState |= KEY_NUM1_PRESSED;
			break;
		case KEY_NUM2:
			keyState |= KEY_NUM2_PRESSED;
			break;
		case KEY_NUM3:
			keyState |= KEY_NUM3_PRESSED;
			break;
		case KEY_NUM4:
			keyState |= KEY_NUM4_PRESSED;
			break;
		case KEY_NUM5:
			keyState |= KEY_NUM5_PRESSED;
			break;
		case KEY_NUM6:
			keyState |= KEY_NUM6_PRESSED;
			break;
		case KEY_NUM7:
			keyState |= KEY_NUM7_PRESSED;
			break;
		case KEY_NUM8:
			keyState |= KEY_NUM8_PRESSED;
			break;
		case KEY_NUM9:
			keyState |= KEY_NUM9_PRESSED;
			break;
		case KEY_STAR:
			keyState |= KEY_STAR_PRESSED;
			break;
		case KEY_POUND:
			keyState |= KEY_POUND_PRESSED;
			break;
		case KEY_UP:
			keyState |= KEY_UP_PRESSED;
			break;
		case KEY_DOWN:
			keyState |= KEY_DOWN_PRESSED;
			break;
		case KEY_LEFT:
			keyState |= KEY_LEFT_PRESSED;
			break;
		case KEY_RIGHT:
			keyState |= KEY_RIGHT_PRESSED;
			break;
		case KEY_LEFTSFT:
			keyState |= KEY_LEFTSFT_PRESSED;
			break;
		case KEY_RIGHTSFT:
			keyState |= KEY_RIGHTSFT_PRESSED;
			break;
		case KEY_OK:
			keyState |= KEY_OK_PRESSED;
			break;
		}
	}

	/**
	 * Clears the key's bit. If update code has already consumed the press, the bit is already
	 * clear and this changes nothing.
	 */
	public void keyReleased(int keyCode) {
		switch (keyCode) {
        case KEY_NUM0:
            keyState &= (~KEY_NUM0_PRESSED);
            break;
        case KEY_NUM1:
            keyState &= (~KEY_NUM1_PRESSED);
            break;
        case KEY_NUM2:
            keyState &= (~KEY_NUM2_PRESSED);
            break;
        case KEY_NUM3:
            keyState &= (~KEY_NUM3_PRESSED);
            break;
        case KEY_NUM4:
            keyState &= (~KEY_NUM4_PRESSED);
            break;
        case KEY_NUM5:
            keyState &= (~KEY_NUM5_PRESSED);
            break;
        case KEY_NUM6:
            keyState &= (~KEY_NUM6_PRESSED);
            break;
        case KEY_NUM7:
            keyState &= (~KEY_NUM7_PRESSED);
            break;
        case KEY_NUM8:
            keyState &= (~KEY_NUM8_PRESSED);
            break;
        case KEY_NUM9:
            keyState &= (~KEY_NUM9_PRESSED);
            break;
        case KEY_STAR:
            keyState &= (~KEY_STAR_PRESSED);
            break;
        case KEY_POUND:
            keyState &= (~KEY_POUND_PRESSED);
            break;
        case KEY_UP:
            keyState &= (~KEY_UP_PRESSED);
            break;
        case KEY_DOWN:
            keyState &= (~KEY_DOWN_PRESSED);
            break;
        case KEY_LEFT:
            keyState &= (~KEY_LEFT_PRESSED);
            break;
        case KEY_RIGHT:
            keyState &= (~KEY_RIGHT_PRESSED);
            break;
        case KEY_LEFTSFT:
            keyState &= (~KEY_LEFTSFT_PRESSED);
            break;
        case KEY_RIGHTSFT:
            keyState &= (~KEY_RIGHTSFT_PRESSED);
            break;
        case KEY_OK:
            keyState &= (~KEY_OK_PRESSED);
            break;
		}
	}

	private void stopRunning() {
		running = false;
	}

	/**
	 * Returns a value from 0 to param - 1. The unsigned shift drops the sign, so the remainder is
	 * never negative, and param must be positive. Example: nextInt() = -6 shifts to 2147483645,
	 * and % 10 gives 5.
	 */
	public int randomInt(int param) {
		return ((random.nextInt()) >>> 1) % param;
	}

	/**
	 * Advances the two menu greys once per menu or gameplay tick; see fadeColorA and fadeColorB
	 * for their ranges.
	 */
	public void updateFade() {
		if (fadeColorA > 0xe0e0e0) {
			fadeColorA = 0x707070;
		} else {
		    fadeColorA += 0x101010;
		}
		fadeColorB += 0x202020;
		// 15790320 is 0xf0f0f0, the ceiling for fadeColorB.
		if ( fadeColorB >= 15790320 ) {
		    fadeColorB = 15790320;
		}
	}
	
	/**
	 * y of the top text boundary shared by the story and dialog views: lines fade toward it, and
	 * updateScroll and updateStoryScroll drop the top line when the text passes it.
	 */
	private static int scrollBottom;
	/**
	 * Index of the first wrapped line drawn; it grows by one each time a line scrolls off the top.
	 */
	private static int firstLine;
	/**
	 * Maximum number of lines the paint loops draw from firstLine.
	 */
	private static int visibleLines;
	/**
	 * Wrapped text of the current story or dialog, produced by wrapText.
	 */
	private static String textLines[];
	/**
	 * Small system font; the layout constants below and all text measuring depend on it.
	 */
	private static final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    /**
     * Line pitch: the font's baseline position plus 8 pixels of spacing.
     */
    private static final int lineHeight = ( font.getBaselinePosition() ) + 8;
    /**
     * Shared image: the story picture while the story runs, the off-screen buffer when useBuffer
     * is set, and the source image paintFade draws, which skips drawing while it is null.
     */
    private static Image backImage;
    
	/**
	 * Set when the current story or dialog is finished, by reaching the last lines or by a skip
	 * key; the next update then leaves the text view.
	 */
	private static boolean textEnd;
    
	
	/**
	 * y of the first drawn line (firstLine); the lines after it follow at lineHeight steps.
	 */
	private static int textY;
	
	/**
	 * Prepares the story screen. The text area starts 8 pixels below the picture, holds as many
	 * whole lines as fit below that, and the first line begins one line above the bottom. For
	 * example, a 100-pixel picture with 20-pixel lines gives scrollBottom 108 and (320 - 108) / 20
	 * = 10 lines.
	 */
	private static void initStory() {
	    textEnd = false;
        backImage = loadImage( "/v1.png" );
        firstLine = 0;
        scrollBottom = backImage.getHeight() + 8;
        visibleLines = ( SCREEN_HEIGHT - scrollBottom ) / ( lineHeight );
        textY = ( SCREEN_HEIGHT - ( lineHeight ) );
        // The story is wrapped to the full screen width, because paintStory centres each line.
        textLines = wrapText(
"小狐仙翩翩千年修炼结束，正要云游四方时，人间界发生了一件大事。话说武王伐纣，封神台封神，众神仙斗法导致乾坤逆转天地间元气混乱，产生了一个空间裂缝。此空间裂缝连接着一个与人间界平行存在的时空---机械星球。此星球是有着高度的智慧和先进科技的星球，由机械人脑虚空控制。机械人脑虚空通过此空间裂缝入侵人间界，在玛雅古都建立了总部，并派了众多机械兵侵入到人间界大开杀戒。面对虚空的疯狂入侵，众神仙束手无策，因为法术对金属的机器毫无作用，因此神仙中的科学狂人太乙真人想出了以彼之道还施彼身：利用机器人打败机器人从而减少伤亡。",
        SCREEN_WIDTH, font);
    }
	
	/**
	 * One gameplay tick, chosen by stage. Play ticks the hero, then the enemies, then the objects.
	 * The overlays only wait for soft keys, and the dialog stage hands off to updateStage.
	 */
	public void updateGame() {
		updateFade();
		int i;
		switch (stage) {
    		case 0:
    			hero.tick();
                for (i = 0; i < tileSprites.size(); ++i) {
                    Enemy enemy = ((Enemy) tileSprites.elementAt(i));
                    enemy.update();
                    
                }
                for (i = 0; i < sprites.size(); ++i) {
                    ((GameObject) sprites.elementAt(i)).tick();
                }
    
                // The right soft key pauses; the key is consumed so that the same press does not
                // also resume the game on the next tick.
                if ((keyState & KEY_RIGHTSFT_PRESSED) != 0) {
                    keyState &= ~KEY_RIGHTSFT_PRESSED;
                    stage = 1;
                }
                break;
    		case 1:
    		    if ((keyState & KEY_RIGHTSFT_PRESSED) != 0) {
    		        keyState &= ~KEY_RIGHTSFT_PRESSED;
                    stage = 0;
                    break;
                }
    		    if ((keyState & KEY_LEFTSFT_PRESSED) != 0) {
                    keyState &= ~KEY_LEFTSFT_PRESSED;
                    stage = 0;
                    // screenState is set to the loading value before the unload, so a repaint
                    // arriving while the level is freed draws the loading indicator instead of the
                    // freed level; the menu state is set once the menu images are back.
                    screenState = 2;
                    unloadLevel();
                    loadCommonImages();
                    screenState = 1;
                    playMenuMusic();
                }
    		    break;
    		// Game over: the right soft key returns to the menu the same way as quitting from
    		// pause.
    		case 2:
    		    if ((keyState & KEY_RIGHTSFT_PRESSED) != 0) {
                    keyState &= ~KEY_RIGHTSFT_PRESSED;
                    stage = 0;
                    screenState = 2;
                    unloadLevel();
                    loadCommonImages();
                    screenState = 1;
                    playMenuMusic();
                    break;
                }
    		    if ((keyState & KEY_LEFTSFT_PRESSED) != 0) {
                    keyState &= ~KEY_LEFTSFT_PRESSED;
                    stage = 0;
                    // The left soft key retries the level: run answers screenState 4 with
                    // startLevel, which reloads the current chapter without saving.
                    screenState = 4;
                }
    		    break;
    		// Ending overlay: only the right soft key does anything, and it returns to the menu.
    		case 3:
    		    if ((keyState & KEY_RIGHTSFT_PRESSED) != 0) {
                    keyState &= ~KEY_RIGHTSFT_PRESSED;
                    stage = 0;
                    screenState = 2;
                    unloadLevel();
                    loadCommonImages();
                    screenState = 1;
                    playMenuMusic();
                }
    		    break;
    		case 4:
    			updateStage();
    			break;
		}
	}
	
    /**
     * Key codes: digits, star and pound use their character codes ('0' is 48, '*' is 42, '#' is
     * 35), as MIDP defines them. The negative values are device key codes for the arrows, OK and
     * the soft keys.
     */
    private static final int KEY_NUM0 = 48;
    private static final int KEY_NUM1 = 49;
    private static final int KEY_NUM2 = 50;
    private static final int KEY_NUM3 = 51;
    private static final int KEY_NUM4 = 52;
    private static final int KEY_NUM5 = 53;
    private static final int KEY_NUM6 = 54;
    private static final int KEY_NUM7 = 55;
    private static final int KEY_NUM8 = 56;
    private static final int KEY_NUM9 = 57;
    private static final int KEY_STAR = 42;
    private static final int KEY_POUND = 35;
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_LEFTSFT = -6;
    private static final int KEY_RIGHTSFT = -7;
    private static final int KEY_OK = -5;
    // keys
    private static final int KEY_NONE = 0;

    /**
     * Bits for keyState: arrows in the low four bits, digits from 0x10 to 0x2000, then star and
     * pound, the soft keys at 0x10000 and 0x20000, and OK at 0x40000. Menu and dialog code also
     * tests literal masks: 0x5 is up or left, 0xa is down or right, 0x40200 is OK or 5, 0x10000 is
     * the left soft key and 0x20000 the right soft key.
     */
    private static final int KEY_NUM0_PRESSED = 0x10;
    private static final int KEY_NUM1_PRESSED = 0x20;
    private static final int KEY_NUM2_PRESSED = 0x40;
    private static final int KEY_NUM3_PRESSED = 0x80;
    private static final int KEY_NUM4_PRESSED = 0x100;
    private static final int KEY_NUM5_PRESSED = 0x200;
    private static final int KEY_NUM6_PRESSED = 0x400;
    private static final int KEY_NUM7_PRESSED = 0x800;
    private static final int KEY_NUM8_PRESSED = 0x1000;
    private static final int KEY_NUM9_PRESSED = 0x2000;
    private static final int KEY_STAR_PRESSED = 0x4000;
    private static final int KEY_POUND_PRESSED = 0x8000;
    private static final int KEY_UP_PRESSED = 0x1;
    private static final int KEY_DOWN_PRESSED = 0x2;
    private static final int KEY_LEFT_PRESSED = 0x4;
    private static final int KEY_RIGHT_PRESSED = 0x8;
    private static final int KEY_OK_PRESSED = 0x40000;
    private static final int KEY_LEFTSFT_PRESSED = 0x10000;
    private static final int KEY_RIGHTSFT_PRESSED = 0x20000;
	
	/**
	 * Changes the menu item or page and restarts the fadeColorB brightening for the new selection.
	 */
	public void setMenuState(int mode) {
		menuMode = mode;
		fadeColorB = 0xa0a0a0;
	}
	
	// loads the menu images
	public void loadCommonImages() {
		// Menu images: slot 0 background, 3 highlight, 4 label strip, 5 side pieces, in the slots
		// paintMainMenu reads.
		images[0] = loadImage("/v0.png");
		images[3] = loadImage("/v3.png");
		images[4] = loadImage("/v4.png");
		images[5] = loadImage("/v5.png");
	}
	
	/**
	 * Blocking intro run on the game thread. Each of the three logos is painted 16 times about 62
	 * ms apart, roughly one second, and the first two are held a further second. It then loads the
	 * menu images and the save record and switches to the menu, so run calls it only once.
	 */
	public void runIntro() {
		while (introPhase <= 2) {
			repaintCount = 16;
			switch ( introPhase ) {
			case 0:
			    images[0] = loadImage("/mw.png");
                break;
			case 1:
			    images[0] = loadImage("/company.png");
                break;
			case 2:
			    images[0] = loadImage("/v0.png");
                break;
			}
			while (repaintCount > 0) {
				--repaintCount;
				repaint();
				// serviceRepaints waits until the paint has finished, so the next frame is not
				// requested while the previous one is still being drawn.
				serviceRepaints();
				sleep(62);
			}
			if (introPhase < 2)
				sleep(1000);
			introPhase++;
			// The logo is dropped after its phase; the next phase, or loadCommonImages at the end,
			// refills slot 0.
			images[0] = null;
		}
		loadCommonImages();
		loadRecord();
		screenState = 1;
		System.gc();
	}
	
    /**
     * Items 0 to 5 match the rows of the label strip in images[4]; values 10 to 12 are the
     * full-screen help, about and sound pages.
     */
    private static final int MENU_START_GAME = 0;
    private static final int MENU_CONTINUE = 1;
    private static final int MENU_HELP = 2;
    private static final int MENU_ABOUT = 3;
    private static final int MENU_OPTIONS = 4;
    private static final int MENU_EXIT = 5;
    private static final int MENU_HELP_PAGE = 10;
    private static final int MENU_ABOUT_PAGE = 11;
    private static final int MENU_SOUND = 12;

	/**
	 * One menu tick. The greys advance first, input is ignored while the transition animation
	 * runs, and then the current item or page reacts to at most one key group. On items, up/left
	 * and down/right move the selection, wrapping between Exit and Start, and OK or 5 selects; the
	 * left soft key also selects on most items.
	 */
	public void updateMenu() {
		updateFade();
		
		// During the transition only the countdown moves. It returns early, so keys pressed now
		// stay in keyState and are handled once the animation ends.
		if (menuCountdown > 0) {
			menuCountdown -= pressStep;
			pressStep += 3;
			if (menuCountdown < 0) {
				menuCountdown = 0;
			}
			return;
		}
		
		// The animation is over: pressStep goes back to 3 so the next transition starts slowly
		// again.
		menuCountdown = 0;
		pressStep = 3;
		switch ( menuMode ) {
		case MENU_START_GAME:
		    if ((keyState & 0x0005) != 0) {
                keyState &= ~0x0005;
                setMenuState( MENU_EXIT );
                menuCountdown = 23;
                break;
            }
		    if ((keyState & 0x000a) != 0) {
                keyState &= ~0x000a;
                // Continue is offered only with a save; without one, the selection goes from Start
                // straight to Help, and Help moves up straight to Start.
                if (hasSave) {
                    setMenuState( MENU_CONTINUE );
                } else {
                    setMenuState( MENU_HELP );
                }
                menuCountdown = 23;
                break;
            }
		    // Selecting Start resets progress and begins with the story screen through
		    // restartGame.
		    if ((keyState & 0x00040200) != 0) {
                keyState &= ~0x00040200;
                restartGame();
                break;
		    }
			if ( (keyState & KEY_LEFTSFT_PRESSED ) != 0 ) {
				keyState &= ~KEY_LEFTSFT_PRESSED;
				restartGame();
			}
			break;
		case MENU_CONTINUE:
			if ( (keyState & 0x0005) != 0) {
				keyState &= ~0x0005;
				setMenuState( MENU_START_GAME );
				menuCountdown = 23;
                break;
			}
			if ( (keyState & 0x000a) != 0) {
                keyState &= ~0x000a;
                setMenuState( MENU_HELP );
                menuCountdown = 23;
                break;
			}
			// Selecting Continue goes to level start, which loads the chapter that loadRecord
			// restored.
			if ((keyState & 0x00040200) != 0) {
                keyState &= ~0x00040200;
                screenState = 2;
                subState = 0;
                menuCountdown = 23;
                break;
            }
			if ( (keyState & KEY_LEFTSFT_PRESSED ) != 0 ) {
				keyState &= ~KEY_LEFTSFT_PRESSED;
				screenState = 2;
				subState = 0;
                menuCountdown = 23;
			}
			break;
		case MENU_HELP:
			if ( (keyState & 0x0005) != 0) {
				keyState &= ~0x0005;
				if (hasSave) {
					setMenuState( MENU_CONTINUE );
				} else {
					setMenuState( MENU_START_GAME );
				}
				menuCountdown = 23;
                break;
			}
			if ( (keyState & 0x000a) != 0) {
                keyState &= ~0x000a;
                setMenuState( MENU_ABOUT );
                menuCountdown = 23;
                break;
			}
			if ((keyState & 0x00040200) != 0) {
				keyState &= ~0x00040200;
				setMenuState( MENU_HELP_PAGE );
                break;
			}
			if ( (keyState & KEY_LEFTSFT_PRESSED ) != 0 ) {
				keyState &= ~KEY_LEFTSFT_PRESSED;
				setMenuState( MENU_HELP_PAGE );
			}
			break;
		case MENU_ABOUT:
			if ( (keyState & 0x0005) != 0) {
				keyState &= ~0x0005;
				setMenuState( MENU_HELP );
				menuCountdown = 23;
				break;
			}
			if ( (keyState & 0x000a) != 0) {
		        keyState &= ~0x000a;
		        setMenuState( MENU_OPTIONS );
		        menuCountdown = 23;
				break;
			}
			if ((keyState & 0x00040200) != 0) {
				keyState &= ~0x00040200;
				setMenuState( MENU_ABOUT_PAGE );
				break;
			}
			if ( (keyState & KEY_LEFTSFT_PRESSED ) != 0 ) {
				keyState &= ~KEY_LEFTSFT_PRESSED;
				setMenuState( MENU_ABOUT_PAGE );
			}
			break;
		// On Options, only OK or 5 opens the sound page; the left soft key is not checked here.
		case MENU_OPTIONS:
			if ( (keyState & 0x0005) != 0) {
				keyState &= ~0x0005;
				setMenuState( MENU_ABOUT );
				menuCountdown = 23;
				break;
			}
			if ( (keyState & 0x000a) != 0) {
		        keyState &= ~0x000a;
		        setMenuState( MENU_EXIT );
		        menuCountdown = 23;
				break;
			}
			if ((keyState & 0x00040200) != 0) {
				keyState &= ~0x00040200;
				setMenuState( MENU_SOUND );
				break;
			}
			break;
		case MENU_EXIT:
            if ((keyState & 0x0005) != 0) {
                keyState &= ~0x0005;
                setMenuState(MENU_OPTIONS);
                menuCountdown = 23;
                break;
            }
            if ((keyState & 0x000a) != 0) {
                keyState &= ~0x000a;
                setMenuState(MENU_START_GAME);
                menuCountdown = 23;
                break;
            }
            // Exit ends the run loop, which then saves the record and closes the MIDlet.
            if ((keyState & 0x00040200) != 0) {
                keyState &= ~0x00040200;
                stopRunning();
                break;
            }
            if ((keyState & KEY_LEFTSFT_PRESSED ) != 0 ) {
                keyState &= ~KEY_LEFTSFT_PRESSED;
                stopRunning();
            }
            break;
		case MENU_SOUND:
		    // Grows the black box's left edge for the sound prompt's animation.
		    if ( barWidth < SCREEN_WIDTH ) {
		        barWidth += 3;
		    }
			// The right soft key means no: sound is switched off and music stops, then the menu
			// returns to Start.
			if ( ( keyState & 0x20000 ) != 0 ) {
				keyState &= ~( 0x20000 );
				GameMidlet.soundEnabled = false;
	    		GameMidlet.stopMusic();
	    		setMenuState( MENU_START_GAME );
	    		menuCountdown = 23;
			}
			// The left soft key means yes: sound is switched on and the menu music starts.
			if ( ( keyState & 0x10000 ) != 0 ) {
				keyState &= ~( 0x10000 );
				GameMidlet.soundEnabled = true;
				playMenuMusic();
				setMenuState( MENU_START_GAME );
				menuCountdown = 23;
			}
			break;
		case MENU_HELP_PAGE:
			// textScroll past the end means the last page has just been dismissed, so the page
			// view closes and returns to its item.
			if ( textScroll >= helpLines.length ) {
				setMenuState( MENU_HELP );
				textScroll = 0;
                menuCountdown = 23;
				return;
			}
			// OK or 5 turns the page by 8 lines; after the last page this puts textScroll past the
			// end, which the check above handles on the next tick.
			if ((keyState & 0x00040200) != 0) {
                keyState &= ~0x00040200;
				textScroll += 8;
                break;
            }
			// The right soft key leaves the page at once, from any page.
			if ( (keyState & 0x20000) != 0 ) {
				keyState &= ~ (0x20000);
				setMenuState( MENU_HELP );
                textScroll = 0;
                menuCountdown = 23;
				break;
			}
			break;
		case MENU_ABOUT_PAGE:
            if ( textScroll >= aboutLines.length ) {
                setMenuState( MENU_ABOUT );
                textScroll = 0;
                menuCountdown = 23;
                return;
            }
            if ((keyState & 0x00040200) != 0) {
                keyState &= ~0x00040200;
                textScroll += 8;
                break;
            }
			if ( (keyState & 0x20000) != 0 ) {
				keyState &= ~(0x20000);
                setMenuState( MENU_ABOUT );
                textScroll = 0;
                menuCountdown = 23;
			}
			break;
		}
	}
	
	/**
	 * Dialog scrolling. When idle, OK, 5, down, right or the right soft key either scrolls one
	 * line or, if the last two lines are already showing, marks the text as ended. For example,
	 * with 3 lines the first press scrolls (0 + 1 < 2) and the second ends the dialog (1 + 1 >=
	 * 2); a single-line text ends on the first press.
	 */
	public void updateScroll() {
		if (scrolling) {
			// Moves the text up by the current speed until it has moved just over one line from
			// half a line below scrollBottom.
			textY -= scrollSpeed;
			if (textY < scrollBottom - ( lineHeight / 2 ) ) {
				// Puts textY back to its start position with the next line now on top, so the text
				// looks continuous. With 20-pixel lines and speeds of 1, 2, 3 and so on, this
				// takes six ticks.
				textY = scrollBottom + ( lineHeight / 2 );
				++firstLine;
				scrolling = false;
			}
			// Accelerates by one pixel per tick, capped at 10.
			++scrollSpeed;
			if (scrollSpeed > 10) --scrollSpeed;
		} else {
			// Each branch consumes its key group and returns, so one tick handles at most one
			// press.
			if ((keyState & 0x00040200) != 0) {
				keyState &= ~0x00040200;
				if (firstLine + 1 >= textLines.length - 1) textEnd = true;
				else scrolling = true;
				return;
			}
			if ((keyState & 0x000a) != 0) {
		        keyState &= ~0x000a;
		        if (firstLine + 1 >= textLines.length - 1) textEnd = true;
		        else scrolling = true;
				return;
			}
			if ((keyState & KEY_RIGHTSFT_PRESSED) != 0) {
				keyState &= ~KEY_RIGHTSFT_PRESSED;
				if (firstLine + 1 >= textLines.length - 1) textEnd = true;
				else scrolling = true;
			}
		}
	}
	
	/**
	 * Runs the dialog for stageIndex and, once its text has ended, applies that dialog's outcome.
	 * advanceStage continues the conversation with the next index. resetStage returns to play,
	 * sometimes after setting an unlocked flag, sending the hero to portalState or spawning an
	 * object two tiles to the hero's right. For example, dialogs 0 to 5 chain into 6, whose end
	 * returns to play and sets unlocked[11].
	 */
	public void updateStage() {
		switch ( stageIndex ) {
		case 24:
			if ( textEnd ) {
				resetStage();
				hero.setState( hero.portalState );
				return;
			}
			updateScroll();
			break;
		case 26:
			if ( textEnd ) {
				resetStage();
				hero.setState( hero.portalState );
				return;
			}
			updateScroll();
			break;
		case 40:
			if ( textEnd ) {
				resetStage();
				hero.setState( hero.portalState );
				return;
			}
			updateScroll();
			break;
        case 35:
        case 36:
        case 37:
        	if ( textEnd ) {
        		advanceStage();
        		return;
        	}
            updateScroll();
            break;
		case 11:
		case 12:
		case 13:
		case 14:
			if ( textEnd ) {
				advanceStage();
				return;
			}
			updateScroll();
			break;
		case 4:
		case 1:
		case 2:
		case 3:
		case 0:
		case 5:
			if (textEnd) {
				advanceStage();
				return;
			}
			updateScroll();
			break;
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			if ( textEnd ) {
			    advanceStage();
			    return;
			}
			updateScroll();
			break;
		case 6:
			if (textEnd) {
				resetStage();
				// unlocked[11] is the flag buildLevel checks before placing an object in chapter
				// 1, so once it is set that object no longer appears.
				unlocked[11] = true;
				return;
			}
			updateScroll();
			break;
		case 8:
			if (textEnd) {
				advanceStage();
				return;
			}
			updateScroll();
			break;
		case 15:
			if (textEnd) {
				resetStage();
				unlocked[2] = true;
				return;
			}
			updateScroll();
			break;
		case 16:
			if (textEnd) {
			    advanceStage();
			    return;
			}
			updateScroll();
			break;
		case 18:
			if (textEnd) {
				resetStage();
				unlocked[3] = true;
				return;
			}
			updateScroll();
			break;
		case 39:
			if (textEnd) {
				resetStage();
				sprites.addElement( new GameObject(
		                this, hero, hero.tileRow, hero.tileCol + 2, 13, 0, 0));
				return;
			}
			updateScroll();
			break;
		case 33:
			if (textEnd) {
				resetStage();
				unlocked[4] = true;
				return;
			}
			updateScroll();
			break;
		case 38:
			if (textEnd) {
				resetStage();
				unlocked[8] = true;
				return;
			}
			updateScroll();
			break;
		case 30:
			if (textEnd) {
				resetStage();
				unlocked[9] = true;
				return;
			}
			updateScroll();
			break;
		case 41:
		case 42:
			if (textEnd) {
				advanceStage();
				return;
			}
			updateScroll();
			break;
		case 43:
			if (textEnd) {
				resetStage();
				unlocked[5] = true;
				return;
			}
			updateScroll();
			break;
		case 44:
			if (textEnd) {
				advanceStage();
				return;
			}
			updateScroll();
			break;
		case 45:
			if (textEnd) {
				resetStage();
				unlocked[6] = true;
				return;
			}
			updateScroll();
			break;
		case 46:
		case 47:
		case 48:
			if (textEnd) {
				advanceStage();
				return;
			}
			updateScroll();
			break;
		case 49:
			if (textEnd) {
				resetStage();
				unlocked[10] = true;
				return;
			}
			updateScroll();
			break;
		case 50:
			if (textEnd) {
				resetStage();
				unlocked[7] = true;
				return;
			}
			updateScroll();
			break;
		case 51:
			if (textEnd) {
				resetStage();
				unlocked[0] = true;
				// Spawns an object two columns right of the hero and sets the hero's facing to 0
				// before play resumes.
				sprites.addElement( new GameObject(
                        this, hero, hero.tileRow, hero.tileCol + 2, 10, 0, 0));
                hero.facing = 0;
				return;
			}
			updateScroll();
			break;
        case 52:
            if (textEnd) {
                resetStage();
                sprites.addElement( new GameObject(
                        this, hero, hero.tileRow, hero.tileCol + 2, 10, 0, 0));
                hero.facing = 0;
                return;
            }
            updateScroll();
            break;
		case 9:
			if (textEnd) {
				resetStage();
				return;
			}
			updateScroll();
			break;
		case 25:
			if (textEnd) {
				resetStage();
				return;
			}
			updateScroll();
			break;
		case 34:
			if (textEnd) {
				resetStage();
				return;
			}
			updateScroll();
			break;
		case 27:
			if (textEnd) {
				resetStage();
				return;
			}
			updateScroll();
			break;
		case 7:
			if (textEnd) {
				resetStage();
				return;
			}
			updateScroll();
			break;
		case 10:
			if (textEnd) {
				resetStage();
				return;
			}
			updateScroll();
			break;
		case 17:
			if (textEnd) {
				resetStage();
				return;
			}
			updateScroll();
			break;
		case 32:
		case 31:
		case 29:
		case 28:
			if ( textEnd ) {
			    advanceStage();
			    return;
			}
			updateScroll();
			break;
		}
	}
	
	/**
	 * Called when a chapter is finished. After chapter 11 it wraps to 1 and goes back to the menu;
	 * otherwise it keeps the ammo count and starts the transition (screenState 6). The transition
	 * ends in screenState 5, which saves the new chapter and loads it.
	 */
	public void advanceChapter() {
		++chapter;
		if (chapter > 11) {
			chapter = 1;
			screenState = 2;
			unloadLevel();
			loadCommonImages();
			screenState = 1;
		} else {
			heroAmmo = hero.ammo[1];
			// The transition starts at full step, 40. updateFadeIn's first tick only sets
			// fadeDone, and the next 41 ticks count down to 0, about four seconds at 100 ms per
			// tick.
			fadeStep = 40;
			fadeDone = false;
			screenState = 6;
		}
	}
	
	/**
	 * Story tick. The text rises one pixel per tick, and each time it passes scrollBottom the top
	 * line is dropped and textY moves back down one line. When all lines have gone, or OK, 5 or
	 * the left soft key skips, the story resources are freed and the first level starts.
	 */
	private void updateStoryScroll() {
		if (textEnd) {
			// Frees the picture and the wrapped text before the level loads, so they do not occupy
			// memory during the load.
			backImage = null;
			textLines = null;
			firstLine = 0;
	        System.gc();
	        screenState = 2;
	        subState = 0;
			return;
		}
	    --textY;
        if (textY < scrollBottom) {
            textY = scrollBottom + lineHeight;
            ++firstLine;
        }
        if (firstLine >= textLines.length) {
        	textEnd = true;
        }
	    if ( ( ( keyState & 0x00040200 ) != 0 ) || ( ( keyState & KEY_LEFTSFT_PRESSED ) != 0 ) ) {
	    	keyState &= ~0x00040200;
	    	keyState &= ~KEY_LEFTSFT_PRESSED;
	    	textEnd = true;
	    }
    }
	
    /**
     * Title animation. State 0 moves straight to 1. State 1 drops the title 13 pixels per tick
     * from -60, giving -47, -34, -21, -8 and then 0. State 2 slides it in from the right 15 pixels
     * per tick, then shakes it with offsets -5, 4, -3, 2, -1, 0 before switching to the menu.
     */
    private void updateTitle() {
        switch ( titleState) {
            case 0:
                titleState = 1;
                break;
            case 1:
                titleY += 13;
                if ( titleY >= 0 ) {
                    titleY = 0;
                }
                if ( titleY == 0 ) {
                    titleState = 2;
                    titleX = SCREEN_WIDTH;
                    titleOffset = 0;
                }
                break;
            case 2:
                if ( titleX != 0) {
                    titleX -= 15;
                    if ( titleX <= 0 ) {
                        titleOffset = 6;
                        titleX = 0;
                    }
                    return;
                }
                // Flips the sign and then moves one step toward zero; when the offset is 0 on
                // entry, neither branch returns and the title is done.
                titleOffset = -titleOffset;
                if (titleOffset > 0) {
                    --titleOffset;
                    return;
                }
                if (titleOffset < 0) {
                    ++titleOffset;
                    return;
                }
                screenState = 1;
                break;
        }
    }
    
	/**
	 * Game loop. Each tick runs the update for screenState, repaints and waits for the paint to
	 * finish, then yields until 100 ms have passed since the tick began. A slow tick is not made
	 * up for later.
	 */
	public void run() {
		long startTime = 0;
		while (running) {
			startTime = System.currentTimeMillis();
			switch (screenState) {
    			case -2:
    				updateTitle();
    				break;
    			case -1:
    				updateStoryScroll();
    				break;
    			case 0:
    				runIntro();
    				break;
    			case 1:
    				updateMenu();
    				break;
    			case 2:
    				startLevel();
    				break;
    			case 3:
    				updateGame();
    				break;
    			case 4:
    				startLevel();
    				break;
    			// Saves before loading, so a chapter reached through advanceChapter's transition
    			// is already stored when its level starts.
    			case 5:
    				saveRecord();
    				startLevel();
    				break;
    			case 6:
    				updateFadeIn();
    		        break; 
			}
			repaint();
			serviceRepaints();
			while (System.currentTimeMillis() - startTime < 100) {
				Thread.yield();
			}
		}
		// Reached only after stopRunning. Progress is saved before the MIDlet is told it is
		// destroyed.
		saveRecord();
		midlet.notifyDestroyed();
	}
	
	// Record Stuff
	private static final String RECORD_NAME = "lz3";
	
	/**
	 * Sets all 20 progress flags to false; restartGame calls this for a new game.
	 */
	public void clearUnlocks() {
		for (int i = 0; i < unlocked.length; ++i) {
			unlocked[ i ] = false;
		}
	}
	
	/**
	 * Has only a default branch, so it leaves chapter unchanged for every value.
	 */
	public void validateChapter() {
		switch (chapter) {
		default:
			break;
		}
	}
	
	/**
	 * Reads the save record. Byte 0 is the chapter and bytes 1 to 20 are the unlock flags. On
	 * first run it creates a record for chapter 1 with no flags and reports no save, so saveRecord
	 * can later overwrite record 1. Any exception is printed and the fields keep their current
	 * values.
	 */
	public void loadRecord() {
        try {
            RecordStore record = RecordStore.openRecordStore(RECORD_NAME , true);
            byte saveInfo[];
            if (record.getNumRecords() <= 0) {
            	saveInfo = new byte[21];
            	saveInfo[0] = 1;
            	record.addRecord(saveInfo, 0, saveInfo.length);
            	hasSave = false;
            } else {
            	// A new record store gives its first record id 1, which is the id created above
            	// and the one saveRecord overwrites.
            	saveInfo = record.getRecord(1);
            	chapter = saveInfo[0];
            	for ( int i = 0; i < unlocked.length; i++ )  {
            		// Flags are only ever set here, never cleared, so flags already true in memory
            		// stay true.
            		if ( saveInfo[ i + 1] > 0 ) unlocked[ i ] = true;
            	}
            	// A stored chapter of 0 or less is read as chapter 1.
            	if (chapter <= 0) chapter = 1;
            	hasSave = true;
            }
            record.closeRecordStore();
            saveInfo = null;
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
	
	/**
	 * Overwrites record 1 with the current chapter and flags in the same 21-byte layout loadRecord
	 * reads. Record 1 must already exist, which loadRecord ensures during the intro. Failures are
	 * printed and the game carries on.
	 */
	public void saveRecord() {
        validateChapter();
        try {
            RecordStore record = RecordStore.openRecordStore( RECORD_NAME, true);
            byte unlockData[] = new byte[ unlocked.length ];
            for (int i = 0; i < unlocked.length; i++) {
                if ( unlocked[ i ] ) {
                	unlockData[i] = 1;
                } else {
                	unlockData[i] = 0;
                }
            }
            // Chapters 1 to 11 fit in a byte without change.
            byte[] saveInfo = new byte[]{ (byte) chapter, unlockData[0], unlockData[1], unlockData[2],
                    unlockData[3], unlockData[4], unlockData[5], unlockData[6], unlockData[7],
                    unlockData[8], unlockData[9], unlockData[10], unlockData[11], unlockData[12],
                    unlockData[13], unlockData[14], unlockData[15], unlockData[16], unlockData[17],
                    unlockData[18], unlockData[19]};
            record.setRecord(1, saveInfo, 0, saveInfo.length);
            record.closeRecordStore();
            saveInfo = null;
            hasSave = true;
            System.gc();
        } catch (RecordStoreFullException recordstorefullexception) {
            recordstorefullexception.printStackTrace();
        } catch (RecordStoreNotFoundException recordstorenotfoundexception) {
            recordstorenotfoundexception.printStackTrace();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }
	
	/**
	 * Frees the current level: it releases every object and enemy, drops the resource cache, hero
	 * and map, and nulls every image slot and backImage. Menu images have to be reloaded
	 * afterward, which is why callers follow it with loadCommonImages.
	 */
	public void unloadLevel() {
        int index = 0;
        if (sprites != null) {
        	for (index = 0; index < sprites.size(); ++index) {
        		GameObject gameObject = ((GameObject) sprites.elementAt(index));
        		if ( gameObject != null ) {
        			gameObject.release();
        		}
        	}
        	sprites.removeAllElements();
        	sprites = null;
        }
        
        if (tileSprites != null) {
            for (index = 0; index < tileSprites.size(); ++index) {
                Enemy enemy = ((Enemy) tileSprites.elementAt(index));
                if ( enemy != null ) {
                	enemy.release();
                }
            }
            tileSprites.removeAllElements();
            tileSprites = null;
        }
        
        // After this, the load* methods need a new cache from setupLevel before they can be used
        // again.
        if ( cache != null ) {
        	cache.clear();
        	cache = null;
        	actionData = null;
        	frameData = null;
        	moduleData = null;
        	attackData = null;
        	collideData = null;
        }
        System.gc();
        
        if ( null != hero ) {
        	hero.release();
        }
        hero = null;
        if ( null != map ) {
        	map.release();
        }
        map = null;
        
        // release any assets loaded
        for (index = 0; index < images.length; index++) {
        	// Every slot is cleared, including images[0], so the next screen's lazy loads start
        	// from an empty table.
        	if ( images[index] != null ) {
        		images[index] = null;
        	}
        }
        if ( backImage != null  ) {
        	backImage = null;
        }
        
        System.gc();
	}
	
	// Game control
    
	public void sleep(long timeMillis) {
		// An interruption ends the sleep early; the exception is printed and the caller continues
		// as if the full time had passed.
		try {
			Thread.sleep(timeMillis);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Follows the hero to the right. The camera moves until cameraMaxX, and any distance it cannot
	 * move is given to hero.clampRight. Example: cameraX 190, max 200, step 16 moves the camera by
	 * 10 and passes 6 to the hero; once the camera sits at the maximum, the whole step goes to the
	 * hero.
	 */
	public void scrollRight(int step) {
		if (cameraX < cameraMaxX) {
            int destPos = cameraX + step;
            if (destPos >= cameraMaxX) {
                step = cameraMaxX - cameraX;
                hero.clampRight(destPos - cameraMaxX);
            }
            cameraX += step;
            map.scrollRight(step);
        } else {
            hero.clampRight(step);
        }
    }

    /**
     * Mirror of scrollRight toward cameraMinX: the camera takes what it can and the remainder goes
     * to hero.clampLeft.
     */
    public void scrollLeft(int step) {
        if (cameraX > cameraMinX) {
            int leftPos = cameraX - step;
            if (leftPos <= cameraMinX) {
                step = cameraX - cameraMinX;
                hero.clampLeft(cameraMinX - leftPos);
            }
            cameraX -= step;
            map.scrollLeft(step);
        } else {
            hero.clampLeft(step);
        }
    }

    /**
     * Vertical version toward cameraMinY, passing any remainder to hero.clampUp.
     */
    public void scrollUp(int step) {
        if (cameraY > cameraMinY) {
            int upPos = cameraY - step;
            if (upPos <= cameraMinY) {
                step = cameraY - cameraMinY;
                hero.clampUp(cameraMinY - upPos);
            }
            cameraY -= step;
            map.scrollUp(step);
        } else {
            hero.clampUp(step);
        }
    }

    /**
     * Vertical version toward cameraMaxY, passing any remainder to hero.clampDown.
     */
    public void scrollDown(int step) {
        if (cameraY < cameraMaxY) {
            int downPos = cameraY + step;
            if (downPos >= cameraMaxY) {
                step = cameraMaxY - cameraY;
                hero.clampDown(downPos - cameraMaxY);
            }
            cameraY += step;
            map.scrollDown(step);
        } else {
            hero.clampDown(step);
        }
    }

    /**
     * Moves the camera right without overshooting cameraMaxX and passes the distance actually
     * moved to hero.clampLeft. It does nothing at the bound, unlike scrollRight, which then moves
     * the hero instead.
     */
    public void moveRight(int step) {
        if (cameraX < cameraMaxX) {
            if (cameraX + step > cameraMaxX) {
                step = cameraMaxX - cameraX;
            }
            cameraX += step;
            map.scrollRight(step);
            hero.clampLeft(step);
        }
    }

    /**
     * Moves the camera left without going below cameraMinX and passes the distance actually moved
     * to hero.clampRight.
     */
    public void moveLeft(int x) {
        if (cameraX > cameraMinX) {
            if (cameraX - x < cameraMinX) {
                x = cameraX - cameraMinX;
            }
            cameraX -= x;
            map.scrollLeft(x);
            hero.clampRight(x);
        }
    }

    /**
     * Moves the camera down without passing cameraMaxY and passes the distance actually moved to
     * hero.clampUp.
     */
    public void moveDown(int step) {
        if (cameraY < cameraMaxY) {
            if (cameraY + step > cameraMaxY) {
                step = cameraMaxY - cameraY;
            }
            cameraY += step;
            map.scrollDown(step);
            hero.clampUp(step);
        }
    }

    /**
     * Moves the camera up without going below cameraMinY and passes the distance actually moved to
     * hero.clampDown.
     */
    public void moveUp(int step) {
        if (cameraY > cameraMinY) {
            if (cameraY - step < cameraMinY) {
                step = cameraY - cameraMinY;
            }
            cameraY -= step;
            map.scrollUp(step);
            hero.clampDown( step );
        }
    }
    
    /**
     * Prepares a level's camera. It creates a fresh resource cache, creates or reconfigures the
     * hero, centres the camera so the start tile sits at the hero's screen position, then clamps
     * the camera to the map and moves the hero on screen by whatever the clamp removed. map must
     * already hold the level's size.
     */
    private void setupLevel(int id, int startRow, int startCol) {
    	cache = new Hashtable(30);
        if (hero == null) {
            hero = new CharacterSprite(this, id);
        } else {
            hero.configure(id);
        }
        // Start tile centre minus the hero's screen offset. For example, column 5 with screenX 120
        // gives 5 * 16 + 8 - 120 = -32.
        cameraX = (startCol * tileSize + halfTile) - hero.screenX;
        cameraY = (startRow * tileSize + halfTile) - hero.screenY;

        // determine camera bounds
        cameraMaxX = map.mapWidth - 1;
        // Rightmost camera position: the last column's left edge minus one screen width. A
        // 110-column map gives 109 * 16 - 240 = 1504. The minimum is one tile, so column 0 never
        // scrolls into view.
        cameraMaxX *= tileSize;
        cameraMaxX -= SCREEN_WIDTH;
        cameraMinX = tileSize;
        cameraMaxY = map.mapHeight - 1;
        cameraMaxY *= tileSize;
        cameraMaxY -= SCREEN_HEIGHT;
        cameraMinY = tileSize;

        // Clamping moves the camera, and the hero's screen x is recomputed so the hero stays on
        // its start tile. In the -32 example the camera becomes 16 and screenX becomes 88 - 16 =
        // 72. On a map smaller than the screen the maximum check runs last and wins.
        if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
            hero.screenX = (startCol * tileSize + halfTile) - cameraX;
        }

        if (cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
            hero.screenX = (startCol * tileSize + halfTile) - cameraX;
        }

        if (cameraY < cameraMinY) {
            cameraY = cameraMinY;
            hero.screenY = (startRow * tileSize + halfTile) - cameraY;
        }

        if (cameraY > cameraMaxY) {
            cameraY = cameraMaxY;
            hero.screenY = (startRow * tileSize + halfTile) - cameraY;
        }
        // Tells the map the final camera position so the tile buffer matches it.
        map.scrollTo(cameraX, cameraY);
    }
	
	/**
	 * Places the enemies and objects for a chapter from fixed tables after setupLevel has placed
	 * the camera. For GameObject, the two values after hero are tile row and column, as the spawn
	 * helpers show when they pass hero.tileRow and hero.tileCol; the remaining values are passed
	 * through unchanged.
	 */
	public void buildLevel(int chapterId, int startRow, int startCol) {
		setupLevel( chapterId, startRow, startCol );
        tileSprites = new Vector();
        sprites = new Vector();
        switch (chapterId) {
        case 1:
        		tileSprites.addElement( new Enemy( this, hero, 19, 91, 21, 8));
        		tileSprites.addElement( new Enemy( this, hero, 22, 6, 21, 8));
        		tileSprites.addElement( new Enemy( this, hero, 22, 27, 16, 0));
        		tileSprites.addElement( new Enemy( this, hero, 9, 60, 16, 0));
        		tileSprites.addElement( new Enemy( this, hero, 19, 86, 1, 0));
        		tileSprites.addElement( new Enemy( this, hero, 22, 47, 15, 0));
        		tileSprites.addElement( new Enemy( this, hero, 5, 93, 15, 0));
        		tileSprites.addElement( new Enemy( this, hero, 10, 25, 15, 0));
        		tileSprites.addElement( new Enemy( this, hero, 8, 5, 14, 1));
        		
        		sprites.addElement( new GameObject( this, hero, 9, 26, 5, 0, 0));
                sprites.addElement( new GameObject( this, hero, 21, 29, 5, 0, 0));
                sprites.addElement( new GameObject( this, hero, 21, 73, 5, 0, 0));
                sprites.addElement( new GameObject( this, hero, 17, 44, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 3, 71, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 14, 28, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 6, 57, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 3, 25, 8, 0, 0));
        		tileSprites.addElement( new Enemy( this, hero, 8, 2, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 17, 39, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 19, 41, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 20, 44, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 17, 63, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 17, 107, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 7, 102, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 9, 104, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 11, 106, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 14, 77, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 13, 81, 3, 0, 0));
                sprites.addElement( new GameObject( this, hero, 4, 63, 3, 0, 0));

                sprites.addElement( new GameObject( this, hero, 5, 78, 2, 10, 0));
                
                // The object at row 19, column 14 is placed only until unlocked[11] is set by the
                // end of dialog 6.
                if ( !unlocked[ 11 ] ) {
                    sprites.addElement( new GameObject( this, hero, 19, 14, 10, 0, 0));
                }
                // Three extra objects appear while hasBonus is true; the field starts true and
                // restartGame sets it true again.
                if ( hasBonus ) {
                    sprites.addElement( new GameObject( this, hero, 14, 22, 15, 1, 0));
                    sprites.addElement( new GameObject( this, hero, 20, 8, 15, 1, 0));
                    sprites.addElement( new GameObject( this, hero, 14, 26, 15, 3, 0));
                }
        		break;
        	case 2:
        		tileSprites.addElement( new Enemy( this, hero, 27, 3, 0, 0));
        		tileSprites.addElement( new Enemy( this, hero, 27, 6, 21, 17));
        		tileSprites.addElement( new Enemy( this, hero, 9, 44, 9, 0));
        		tileSprites.addElement( new Enemy( this, hero, 13, 36, 11, 0));
        		tileSprites.addElement( new Enemy( this, hero, 18, 56, 11, 1));
        		tileSprites.addElement( new Enemy( this, hero, 28, 24, 7, 0));
        		tileSprites.addElement( new Enemy( this, hero, 6, 64, 9, 0));
                sprites.addElement( new GameObject( this, hero, 4, 21, 9, 0, 0));
                sprites.addElement( new GameObject( this, hero, 3, 28, 9, 0, 1));
                sprites.addElement( new GameObject( this, hero, 12, 76, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 7, 19, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 10, 28, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 8, 22, 3, 0, 0));
                sprites.addElement( new GameObject( this, hero, 9, 25, 3, 0, 0));
                sprites.addElement( new GameObject( this, hero, 25, 48, 5, 0, 0));
                sprites.addElement( new GameObject( this, hero, 6, 53, 2, 10, 0));
                sprites.addElement( new GameObject( this, hero, 4, 57, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 7, 4, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 6, 24, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 23, 23, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 11, 11, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 18, 63, 8, 0, 0));
                // This chapter-2 object is placed only while unlocked[1] is false.
                if ( !unlocked[ 1 ] ) {
                    sprites.addElement( new GameObject( this, hero, 13, 16, 13, 0, 0));
                }
        		break;
        	case 3:
        		tileSprites.addElement( new Enemy( this, hero, 8, 73, 0, 0));
        		tileSprites.addElement( new Enemy( this, hero, 18, 22, 15, 1));
        		tileSprites.addElement( new Enemy( this, hero, 18, 68, 3, 0));
        		tileSprites.addElement( new Enemy( this, hero, 16, 55, 16, 0));
        		tileSprites.addElement( new Enemy( this, hero, 11, 16, 13, 0));
        		tileSprites.addElement( new Enemy( this, hero, 8, 92, 13, 0));
        		sprites.addElement( new GameObject( this, hero, 8, 77, 11, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 11, 9, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 8, 31, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 11, 97, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 16, 31, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 14, 33, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 13, 37, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 14, 53, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 8, 82, 2, 9, 0));

                sprites.addElement( new GameObject( this, hero, 15, 90, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 14, 62, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 10, 4, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 11, 82, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 6, 20, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 6, 60, 8, 0, 0));
        		break;
        	case 4:
        		tileSprites.addElement( new Enemy( this, hero, 17, 41, 0, 0));
        		tileSprites.addElement( new Enemy( this, hero, 5, 44, 15, 0));
        		tileSprites.addElement( new Enemy( this, hero, 14, 61, 15, 0));
        		tileSprites.addElement( new Enemy( this, hero, 9, 18, 17, 0));
        		tileSprites.addElement( new Enemy( this, hero, 7, 71, 17, 0));
        		tileSprites.addElement( new Enemy( this, hero, 4, 61, 13, 0));
        		sprites.addElement( new GameObject( this, hero, 5, 31, 6, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 5, 72, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 3, 53, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 12, 93, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 4, 10, 1, 0, 0));
                sprites.addElement( new GameObject( this, hero, 17, 45, 16, 0, 0));
                sprites.addElement( new GameObject( this, hero, 10, 89, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 13, 26, 3, 0, 0));
                sprites.addElement( new GameObject( this, hero, 11, 29, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 15, 6, 13, 0, 0));
        		break;
        	case 5:
        		tileSprites.addElement( new Enemy( this, hero, 16, 36, 10, 0));
        		tileSprites.addElement( new Enemy( this, hero, 12, 66, 10, 0));
        		tileSprites.addElement( new Enemy( this, hero, 17, 74, 10, 0));
        		tileSprites.addElement( new Enemy( this, hero, 5, 29, 10, 0));
        		tileSprites.addElement( new Enemy( this, hero, 16, 42, 13, 0));
        		tileSprites.addElement( new Enemy( this, hero, 15, 105, 13, 0));
        		tileSprites.addElement( new Enemy( this, hero, 9, 89, 13, 0));
        		sprites.addElement( new GameObject( this, hero, 11, 5, 12, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 8, 84, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 7, 81, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 6, 72, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 7, 56, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 9, 15, 9, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 9, 103, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 16, 46, 2, 8, 0));
        		sprites.addElement( new GameObject( this, hero, 14, 84, 6, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 5, 108, 6, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 3, 25, 6, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 14, 42, 7, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 11, 72, 7, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 16, 15, 7, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 17, 13, 8, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 15, 19, 8, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 17, 30, 8, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 9, 95, 8, 0, 0));
        		break;
        	case 6:
        		tileSprites.addElement( new Enemy( this, hero, 10, 38, 21, 1));
        		tileSprites.addElement( new Enemy( this, hero, 28, 36, 21, 1));
        		tileSprites.addElement( new Enemy( this, hero, 28, 42, 15, 0));
        		tileSprites.addElement( new Enemy( this, hero, 28, 33, 12, 0));
        		tileSprites.addElement( new Enemy( this, hero, 11, 18, 13, 0));
        		tileSprites.addElement( new Enemy( this, hero, 7, 45, 13, 0));
        		tileSprites.addElement( new Enemy( this, hero, 10, 35, 16, 0));
        		tileSprites.addElement( new Enemy( this, hero, 12, 54, 16, 0));
        		sprites.addElement( new GameObject( this, hero, 17, 28, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 5, 30, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 10, 53, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 13, 65, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 5, 54, 9, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 20, 43, 9, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 25, 57, 5, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 27, 11, 5, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 2, 32, 6, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 9, 60, 6, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 16, 35, 7, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 22, 25, 8, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 17, 55, 8, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 23, 2, 10, 0, 0));
        		break;
        	case 7:
        		tileSprites.addElement( new Enemy( this, hero, 7, 19, 0, 0));
        		tileSprites.addElement( new Enemy( this, hero, 7, 10, 19, 0));
        		tileSprites.addElement( new Enemy( this, hero, 54, 12, 10, 0));
        		tileSprites.addElement( new Enemy( this, hero, 36, 11, 10, 0));
        		tileSprites.addElement( new Enemy( this, hero, 17, 6, 10, 0));
        		tileSprites.addElement( new Enemy( this, hero, 25, 16, 10, 0));
        		tileSprites.addElement( new Enemy( this, hero, 106, 21, 13, 0));
        		tileSprites.addElement( new Enemy( this, hero, 28, 10, 13, 0));
        		tileSprites.addElement( new Enemy( this, hero, 17, 18, 13, 0));
        		tileSprites.addElement( new Enemy( this, hero, 78, 3, 13, 0));
        		sprites.addElement( new GameObject( this, hero, 105, 4, 13, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 58, 3, 6, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 45, 15, 6, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 21, 8, 6, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 87, 16, 7, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 78, 11, 7, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 74, 6, 7, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 14, 16, 7, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 106, 8, 8, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 93, 13, 8, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 11, 5, 8, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 11, 4, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 19, 13, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 23, 6, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 24, 3, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 30, 5, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 39, 21, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 48, 8, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 69, 16, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 76, 14, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 81, 9, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 83, 6, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 87, 8, 9, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 92, 19, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 93, 16, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 100, 17, 9, 1, 0));
        		break;
        	case 8:
        		tileSprites.addElement( new Enemy( this, hero, 49, 19, 9, 0));
        		tileSprites.addElement( new Enemy( this, hero, 95, 2, 11, 1));
        		tileSprites.addElement( new Enemy( this, hero, 18, 22, 13, 0));
        		tileSprites.addElement( new Enemy( this, hero, 66, 3, 16, 1));
        		tileSprites.addElement( new Enemy( this, hero, 69, 20, 17, 0));
        		tileSprites.addElement( new Enemy( this, hero, 11, 14, 6, 0));
        		sprites.addElement( new GameObject( this, hero, 11, 3, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 37, 18, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 43, 16, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 42, 13, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 41, 9, 9, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 61, 16, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 67, 13, 9, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 82, 13, 9, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 89, 6, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 87, 2, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 59, 7, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 66, 19, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 73, 5, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 15, 8, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 101, 10, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 29, 13, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 81, 18, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 46, 10, 8, 0, 0));
        		break;
        	case 9:
        		tileSprites.addElement( new Enemy( this, hero, 5, 57, 0, 0));
        		tileSprites.addElement( new Enemy( this, hero, 35, 15, 15, 6));
        		tileSprites.addElement( new Enemy( this, hero, 13, 10, 15, 7));
        		tileSprites.addElement( new Enemy( this, hero, 31, 55, 15, 0));
        		tileSprites.addElement( new Enemy( this, hero, 24, 17, 12, 6));
        		tileSprites.addElement( new Enemy( this, hero, 6, 16, 12, 7));
        		tileSprites.addElement( new Enemy( this, hero, 12, 58, 12, 7));
        		tileSprites.addElement( new Enemy( this, hero, 24, 18, 17, 8));
        		tileSprites.addElement( new Enemy( this, hero, 32, 23, 16, 6));
        		tileSprites.addElement( new Enemy( this, hero, 35, 36, 16, 8));
        		sprites.addElement( new GameObject( this, hero, 5, 53, 11, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 7, 45, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 16, 39, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 9, 5, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 17, 5, 3, 0, 0));
                sprites.addElement( new GameObject( this, hero, 19, 3, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 27, 26, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 12, 47, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 22, 51, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 13, 13, 2, 7, 0));
        		break;
        	case 10:
        		tileSprites.addElement( new Enemy( this, hero, 10, 3, 0, 0));
        		tileSprites.addElement( new Enemy( this, hero, 19, 15, 16, 0));
        		tileSprites.addElement( new Enemy( this, hero, 15, 33, 8, 0));
        		tileSprites.addElement( new Enemy( this, hero, 19, 55, 8, 0));
        		tileSprites.addElement( new Enemy( this, hero, 11, 75, 8, 0));
        		tileSprites.addElement( new Enemy( this, hero, 15, 50, 4, 0));
        		tileSprites.addElement( new Enemy( this, hero, 16, 81, 4, 0));
        		tileSprites.addElement( new Enemy( this, hero, 19, 89, 5, 0));
        		tileSprites.addElement( new Enemy( this, hero, 6, 84, 18, 0));
        		tileSprites.addElement( new Enemy( this, hero, 10, 21, 18, 0));
        		sprites.addElement( new GameObject( this, hero, 18, 23, 5, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 18, 91, 5, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 5, 55, 9, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 8, 22, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 6, 24, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 7, 27, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 6, 30, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 6, 38, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 7, 41, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 17, 57, 3, 0, 1));
        		sprites.addElement( new GameObject( this, hero, 5, 68, 9, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 6, 72, 3, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 5, 75, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 6, 78, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 8, 94, 9, 1, 0));
        		sprites.addElement( new GameObject( this, hero, 10, 10, 2, 7, 0));
        		sprites.addElement( new GameObject( this, hero, 2, 92, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 4, 78, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 2, 69, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 16, 22, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 13, 87, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 15, 13, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 12, 33, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 13, 56, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 4, 23, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 10, 8, 12, 0, 0));
        		break;
        	case 11:
        		tileSprites.addElement( new Enemy( this, hero, 27, 18, 16, 0));
        		tileSprites.addElement( new Enemy( this, hero, 21, 35, 16, 0));
        		tileSprites.addElement( new Enemy( this, hero, 26, 39, 16, 0));
        		tileSprites.addElement( new Enemy( this, hero, 6, 30, 8, 0));
        		tileSprites.addElement( new Enemy( this, hero, 15, 7, 4, 0));
        		tileSprites.addElement( new Enemy( this, hero, 6, 17, 4, 0));
        		tileSprites.addElement( new Enemy( this, hero, 24, 63, 5, 0));
        		tileSprites.addElement( new Enemy( this, hero, 17, 17, 8, 0));
        		tileSprites.addElement( new Enemy( this, hero, 28, 53, 18, 0));
        		tileSprites.addElement( new Enemy( this, hero, 12, 63, 20, 0));
        		sprites.addElement( new GameObject( this, hero, 9, 35, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 13, 4, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 11, 2, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 7, 6, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 9, 5, 3, 0, 0));
                sprites.addElement( new GameObject( this, hero, 15, 34, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 16, 25, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 20, 38, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 11, 43, 9, 1, 0));
                sprites.addElement( new GameObject( this, hero, 19, 48, 4, 0, 0));
                sprites.addElement( new GameObject( this, hero, 21, 50, 3, 0, 0));
                sprites.addElement( new GameObject( this, hero, 23, 56, 3, 0, 0));
                sprites.addElement( new GameObject( this, hero, 6, 18, 2, 9, 0));

                sprites.addElement( new GameObject( this, hero, 14, 27, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 9, 2, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 21, 48, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 24, 20, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 4, 16, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 12, 26, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 10, 47, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 15, 15, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 22, 24, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 13, 14, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 26, 50, 8, 0, 0));
        		break;
        	case 12:
        		tileSprites.addElement( new Enemy( this, hero, 10, 2, 13, 25));
        		tileSprites.addElement( new Enemy( this, hero, 20, 31, 7, 0));
        		tileSprites.addElement( new Enemy( this, hero, 12, 50, 7, 3));
        		tileSprites.addElement( new Enemy( this, hero, 20, 16, 11, 0));
        		tileSprites.addElement( new Enemy( this, hero, 8, 19, 11, 1));
        		tileSprites.addElement( new Enemy( this, hero, 17, 66, 1, 1));
        		tileSprites.addElement( new Enemy( this, hero, 8, 38, 1, 0));
        		tileSprites.addElement( new Enemy( this, hero, 22, 49, 12, 1));
        		sprites.addElement( new GameObject( this, hero, 17, 20, 2, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 17, 58, 4, 0, 0));
        		sprites.addElement( new GameObject( this, hero, 19, 5, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 20, 39, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 4, 64, 6, 0, 0));
                sprites.addElement( new GameObject( this, hero, 16, 24, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 4, 26, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 9, 46, 7, 0, 0));
                sprites.addElement( new GameObject( this, hero, 17, 36, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 7, 12, 8, 0, 0));
                sprites.addElement( new GameObject( this, hero, 14, 69, 8, 0, 0));
        		break;	
        }
        // Placement allocates many objects, so a collection is requested before play starts.
        System.gc();
    }
	
	// Resource Loading
	
    public static void logError(String error) {
        System.out.println(error);
    }
    
    /**
     * load frames
     */
    public int[][][] loadFrames(String s) {
        // Returns the frame table for resource s. The bare name in the cache marks a fully loaded
        // resource; otherwise the whole resource is loaded and frameData holds the fresh result.
        // The other load* getters follow the same pattern for their own array.
        if (cache.get(s) != null) {
            frameData = (int[][][]) cache.get(s + "frame");
            return frameData;
        } else {
            loadAllResources(s);
            return frameData;
        }
    }

    public int[][] loadActions(String string) {
        if (cache.get(string) != null) {
            actionData = (int[][]) cache.get(string + "action");
            return actionData;
        } else {
            loadAllResources(string);
            return actionData;
        }
    }

    public int[][] loadModules(String string) {
        if (cache.get(string) != null) {
            moduleData = (int[][]) cache.get(string + "module");
            return moduleData;
        } else {
            loadAllResources(string);
            return moduleData;
        }
    }

    public int[][] loadCollide(String string) {
        if (cache.get(string) != null) {
            collideData = (int[][]) cache.get(string + "collide");
            return collideData;
        } else {
            loadAllResources(string);
            return collideData;
        }
    }
    
    public int[][] loadAttacks(String string) {
        if (cache.get(string) != null) {
            attackData = (int[][]) cache.get(string + "attack");
            return attackData;
        } else {
            loadAllResources(string);
            return attackData;
        }
    }

    public Image loadResource(String s) {
        if (cache.get(s) != null) {
            resourceImage = (Image) cache.get(s);
            return resourceImage;
        } else {
            loadAllResources(s);
            return resourceImage;
        }
    }

    /**
     * Loads the image "/name.png" and parses the binary file name into five tables, caching each
     * under the name plus a suffix. Each table is a big-endian short count followed by its
     * entries. Frames hold a part count and then three shorts per part; the other four tables hold
     * a length and then that many shorts. A cache hit only copies the cached tables into the
     * fields.
     */
    public void loadAllResources(String string) {
        if (cache.get( string ) != null) {
        	actionData = (int[][]) cache.get(string + "action");
        	frameData = (int[][][]) cache.get(string + "frame");
            moduleData = (int[][]) cache.get(string + "module");
            collideData = (int[][]) cache.get(string + "collide");
            attackData = (int[][]) cache.get(string + "attack");
            resourceImage = (Image) cache.get(string);
            return;
        }
        resourceImage = loadImage("/" + string + ".png");
        // The image is cached first under the bare name, which is the key every later lookup
        // tests.
        cache.put(string, resourceImage);
        InputStream inputstream = getClass().getResourceAsStream(string);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try {
            
            // Frame table: for example, a leading short of 2 means two frames, and each frame's
            // short count says how many 3-value parts follow.
            short word = datainputstream.readShort();
            frameData = new int[word][][];
            for (int index = 0; index < word; ++index) {
                short partCount = datainputstream.readShort();
                frameData[index] = new int[partCount][];
                for (int index2 = 0; index2 < partCount; ++index2) {
                    frameData[index][index2] = new int[3];
                    for (int index3 = 0; index3 < 3; ++index3) {
                        frameData[index][index2][index3] = datainputstream.readShort();
                    }
                }
            }
            cache.put(string + "frame", frameData);
            // Action table, read with the same count-then-values layout as the tables after it.
            short word2 = datainputstream.readShort();
            
            actionData = new int[word2][];
            for (int index = 0; index < word2; ++index) {
                word = datainputstream.readShort();
                actionData[index] = new int[word];
                for (int index2 = 0; index2 < word; ++index2) {
                    actionData[index][index2] = datainputstream.readShort();
                }
            }
            cache.put(string + "action", actionData);

            // Module table; word and word2 are reused as counters for each section.
            word = datainputstream.readShort();
            moduleData = new int[word][];
            for (int index = 0; index < word; ++index) {
                word2 = datainputstream.readShort();
                moduleData[index] = new int[word2];
                for (int index2 = 0; index2 < word2; ++index2) {
                    moduleData[index][index2] = datainputstream.readShort();
                }
            }
            cache.put(string + "module", moduleData);

            // Collision table.
            word2 = datainputstream.readShort();
            collideData = new int[word2][];
            for (int index = 0; index < word2; ++index) {
                word = datainputstream.readShort();
                collideData[index] = new int[word];
                for (int index2 = 0; index2 < word; ++index2) {
                    collideData[index][index2] = datainputstream.readShort();
                }
            }
            cache.put(string + "collide", collideData);
            
            // Attack table, the last section of the file.
            word = datainputstream.readShort();            
            attackData = new int[word][];
            for (int index = 0; index < word; ++index) {
                word2 = datainputstream.readShort();
                attackData[index] = new int[word2];
                for (int index2 = 0; index2 < word2; ++index2) {
                    attackData[index][index2] = datainputstream.readShort();
                }
            }
            cache.put(string + "attack", attackData);
        } catch (Exception exception) {
            // A read error is printed; tables already parsed stay cached, and fields for sections
            // not yet reached keep whatever they held before.
            exception.printStackTrace();
        } finally {
            try {
                datainputstream.close();
            } catch (IOException io) {
            }
        }
    }
    
    // builds a fixed-point sine table per degree, 1024 = 1.0
    public void initSinTable() {
        sinTable = new short[360];
        int degreesPerRadian = 57;
        // The cosine starts at 1.0, which is 1024 in table units times 57 in the recurrence's
        // scale.
        int scaledCos = 1024 * degreesPerRadian;
        int scaledSin = 0;
        int sinVal = 0;
        for (int index = 0; index < 360; index++) {
            sinVal = scaledSin / degreesPerRadian;
            sinTable[index] = (short) sinVal;
            scaledCos -= sinVal;
            scaledSin += scaledCos / degreesPerRadian;
        }

        // Sets entries 180 and 270 to exactly 0 and -1024, whatever the recurrence produced there.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }
    
    /**
     * Transition tick. First fadeStep ramps up to 40, which is already its value when
     * advanceChapter starts the transition, and fadeDone is set; then fadeStep counts down to 0
     * and the game moves to screenState 5 to save and load the next chapter.
     */
    private void updateFadeIn() {
        if (fadeDone) {
            --fadeStep;
            if (fadeStep < 0) {
                fadeStep = 0;
                screenState = 5;
                return;
            }
            return;
        }
        if (fadeStep < 40) {
            ++fadeStep;
        } else {
            fadeDone = true;
        }
        
    }
	
    /**
     * Fills the screen with dark grey (0x222222), then draws backImage as a wavy slice while the
     * transition runs, or plainly when exactly at step 40 before the countdown starts.
     */
    private void paintFade(Graphics graphics) {
        if (backImage == null) {
            return;
        }
        graphics.setColor(2236962);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (fadeDone || fadeStep < 40) {
            paintSpin(graphics, fadeStep, 40, 0, backImage, 0, 0, 2);
            return;
        } else {
            graphics.drawImage(backImage, 0, 0, 0);
            return;
        }
    }
    
    /**
     * Draws image row by row. Each row shows a centred slice whose width is step / steps of the
     * image, shifted sideways by a sine offset whose amplitude shrinks as step nears steps. The
     * phase advances each row so the wave completes waves cycles over the image height, and the
     * image height must not be zero.
     */
    private void paintSpin(Graphics graphics, int step, int steps, int mode, Image image, int startX, int startY, int waves) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int halfWidth = imageWidth / 2;
        // Example: width 240 with step 20 of 40 shows a 120-pixel slice; at step 0 the slice is
        // empty and nothing is drawn.
        int sliceWidth = (imageWidth * step) / steps;
        // Amplitude falls from a quarter of the width at step 0 to 0 at the last step; in the
        // example it is 240 * 20 / 160 = 30 pixels.
        int amplitude = (imageWidth * (steps - step)) / (4 * steps);
        int sinVal = 0;
        // The starting phase moves with step, so the wave shifts between frames; step 20 of 40
        // starts at 180 degrees.
        int angle = (360 * step) / steps;
        // Integer degrees per row; images taller than 360 * waves rows get 0 and so an unchanging
        // phase.
        int angleStep = (360 * waves) / imageHeight;
        for (int i = 0; i < imageHeight; i++) {
            int degree = angle % 360;
            // Shifting right by 10 divides by 1024 and turns the fixed-point sine into pixels.
            sinVal = (amplitude * sinTable[degree]) >> 10;
            if (mode == 0) {
                // Mode 0 clips to a one-pixel-high row and redraws the whole image, shifted,
                // behind that clip; other modes do the same with one-pixel columns.
                graphics.setClip(startX + (halfWidth - (sliceWidth >> 1)) + sinVal, startY + i, sliceWidth, 1);
                graphics.drawImage(image, startX + sinVal, startY, 0);
            } else {
                graphics.setClip(startX + i, startY + (halfWidth - sliceWidth / 2) + sinVal, 1, sliceWidth);
                graphics.drawImage(image, startX, startY + sinVal, 0);
            }
            // Keeps the phase as a table index below 360 plus one step.
            angle = degree + angleStep;
        }
        
    }
            
	// Story control
	
	public void resetStage() {
		// Ends the dialog: no current index, back to free play, and scroll state cleared, so the
		// next startDialog begins at rest.
		stageIndex = -1;
		stage = 0;
		textEnd = false;
		scrolling = false;
		scrollSpeed = 1;
	}

	/**
	 * Opens dialog id with its portrait; used to start a conversation at a chosen index.
	 */
	public void setStage(int id) {
		stageIndex = id;
		updateFaceFrame();
	}
	
	/**
	 * Opens the dialog after the current one; updateStage uses this to chain the parts of a
	 * conversation.
	 */
	public void advanceStage() {
		++stageIndex;
		updateFaceFrame();
	}
	
	/**
	 * Adds a type-15 object at the given tile row and column, with 2 as the next value;
	 * spawnNearHero uses the same values two rows and two columns up-left of the hero.
	 */
	public void spawnProjectile( int x, int y ) {
		sprites.addElement( new GameObject(
                this, hero, x, y, 15, 2, 0));
	}
	
	/**
	 * Same object as spawnProjectile, placed at hero row minus 2 and column minus 2.
	 */
	public void spawnNearHero() {
		sprites.addElement( new GameObject(
                this, hero, hero.tileRow - 2, hero.tileCol - 2, 15, 2, 0));
	}
	
	/**
	 * Type-15 object with 3 as the next value at the given tile row and column.
	 */
	public void spawnAt( int x, int y ) {
		sprites.addElement( new GameObject(
                this, hero, x, y, 15, 3, 0));
	}
	
	/**
	 * Same object as spawnAt, placed at hero row minus 2 and column plus 1.
	 */
	public void spawnBelowHero() {
		sprites.addElement( new GameObject(
                this, hero, hero.tileRow - 2, hero.tileCol + 1, 15, 3, 0));
	}
	    
	/**
	 * Starts a new game. It prepares the story, switches run and paint to the story screen, resets
	 * chapter, ammo, bonus and flags, and loads the corner image paintStory shows. Nothing is
	 * written here, so the stored record keeps the old progress until the next save at a chapter
	 * transition or on exit.
	 */
	public void restartGame() {
		initStory();
		screenState = -1;
		chapter = 1;
		heroAmmo = 0;
		menuCountdown = 23;
		hasBonus = true;
		images[ 0 ] = null;
	    images[0] = loadImage( "/skip.png" );
        clearUnlocks();
}
	
	/**
	 * Frees the previous level and loads the current chapter's map, then switches to gameplay and
	 * stops music. Because unloadLevel nulls map, the null check always builds a new TileScroller.
	 */
	public void startLevel() {
		unloadLevel();
		// validateChapter is skipped when arriving from screenState 5, the save-then-start path.
		if ( screenState != 5 ) validateChapter();
		if ( map == null ) {
			map = new TileScroller(this,
			        SCREEN_WIDTH, SCREEN_HEIGHT, tileSize);
		}
		map.loadMap(chapter);
		subState = 0;
		screenState = 3;
		GameMidlet.stopMusic();
    }
	
    public void playMenuMusic() {
    	// Each play method starts a MusicThread with its own index; this one uses 5, and the
    	// others below use 3, 2, 0 and 1.
    	new MusicThread(midlet, 5);
    }
    
	public void playVictorySound() {
    	new MusicThread(midlet, 3);
    }
    
	public void playFailSound() {
    	new MusicThread(midlet, 2);
    }
    
	public void playGetSound() {
    	new MusicThread(midlet, 0);
    }
    
	public void playEquipSound() {
    	new MusicThread(midlet, 1);
    }

    public void doNothing() {
    	
    }
}
