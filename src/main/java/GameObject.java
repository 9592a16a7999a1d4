/*
 * Implements the non-hero map objects of a level as one class whose integer type selects the
 * sprite, the per-tick behaviour and the drawing. The constructor loads or reuses the image and
 * places the object at the pixel centre of its tile. tick runs the handler for the type, and draw
 * renders the object relative to the camera. Handlers read and move the shared hero, rewrite map
 * tiles, start story stages, and may remove this object from scene.sprites or add new ones. Fields
 * such as step, state, frame and timestamp hold per-type state-machine phases and timers, so their
 * meaning depends on type.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameObject {
	/**
	 * Shared hero whose position, state and flags the handlers both read and change; cleared by
	 * release.
	 */
	protected CharacterSprite hero;
	protected GameCanvas scene;
	protected int row,col;
	protected int pixelX,pixelY;
	/**
	 * Reused per type: step is a phase or trigger counter (a draw counter for type 15), and frame
	 * selects a sprite frame or counts tile-clearing ticks for type 3.
	 */
	protected int step,frame;
	protected int width, height;
	protected int direction;
	protected Image image;
	protected int type;
	/**
	 * Allocated only for type 2, one entry per piece; an entry is 1 while the hero stands on that
	 * piece's tile.
	 */
	protected int[]flags;
	/**
	 * Milliseconds from System.currentTimeMillis, recorded when a wait or cooldown begins and
	 * compared against the 400, 800 or 6000 ms limits.
	 */
	protected long timestamp;
	/**
	 * Patrol axis for type 9 (0 is horizontal, anything else vertical) and arrow style for type
	 * 15.
	 */
	protected int variant;
	protected int state;   //!< 用于状态切换
	protected int spare;   //!< 备用
	
	//! @param scene 所属游戏实例
	//! @param hero 游戏角色实例指针
	//! @param row 生成位置所在行
	//! @param col 生成位置所在列
	//! @param type 生成物体类型
	//! @param arg 生成物体所需附加信息，具体视type而定
	//! @param arg2 生成物体所需附加信息，具体视type而定
	public GameObject(GameCanvas scene, CharacterSprite hero, 
			int row, int col, int type, int arg,int arg2) {
    	this.scene=scene;
    	this.hero=hero;
    	this.row=row;
    	this.col=col;
    	//根据地图定位真实坐标
    	this.pixelY=this.row*GameCanvas.tileSize+GameCanvas.tileSize/2;
    	this.pixelX=this.col*GameCanvas.tileSize +GameCanvas.tileSize /2;
    	
    	this.type=type;
    	switch(this.type){
    	case 1:{
    		//type=1,加载总纲
    		this.image=GameCanvas.loadImage("/juanzhou.png");
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();
    		break;
    	}
    	case 2:{
    		//type=2,加载残片实例
    		if(this.scene.images[16]==null){this.scene.images[16]=GameCanvas.loadImage("/v16.png");}
    		this.image=this.scene.images[16];
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();
    		//arg指定生成残片的个数
    		this.flags=new int[arg];
    		break;
    	}
    	case 3:{
    		//type=3,加载稿纸实例
    		if(this.scene.images[15]==null){this.scene.images[15]=GameCanvas.loadImage("/v15.png");}
    		this.image=this.scene.images[15];
    		// Fixed frame size because the sheet stacks several frames vertically; draw selects
    		// one with y - frame*height.
    		this.width =32;
    		this.height=16;
    		//稿纸实例封堵所在的两格
    		this.step=1;
    		this.pixelX=this.col*GameCanvas.tileSize+GameCanvas.tileSize;
    		// Both cells are set to the hero's first floor tile so they hold the hero up until
    		// updateBlock clears them.
    		this.scene.map.setTile(this.row ,col  ,this.hero.floorTiles[0]);
    		this.scene.map.setTile(this.row ,col+1,this.hero.floorTiles[0]);
    		break;
    	}
    	case 4:{
    		//type=4,动子状态：加载新型含羞草实例
    		if(this.scene.images[14]==null){this.scene.images[14]=GameCanvas.loadImage("/v14.png");}
    		this.image=this.scene.images[14];
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();
    		this.step=0;
    		this.variant=0;
    		break;
    	}
    	case 5:{
    		//type=5,动子状态：加载线条分开的电锯雷达实例
    		if(this.scene.images[10]==null){this.scene.images[10]=GameCanvas.loadImage("/v10.png");}
    		this.image=this.scene.images[10];
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();
    		break;
    	}
    	case 6:{
    		//type=6,加载电锯AI_1的实例
    		if(this.scene.images[6]==null){this.scene.images[6]=GameCanvas.loadImage("/v6.png");}
    		this.image=this.scene.images[6];
    		// Fixed frame size because the sheet holds two frames side by side; draw picks one
    		// with x - frame*width while updateHazard toggles frame.
    		this.width=23;this.height=19;
    		break;
    	}
    	case 7:{
    		//type=7,加载电锯AI_2的实例
    		if(this.scene.images[7]==null){this.scene.images[7]=GameCanvas.loadImage("/v7.png");}
    		this.image=this.scene.images[7];
    		this.width=23;this.height=19;
    		break;
    	}
    	case 8:{
    		//type=8,加载电锯AI_1_5的实例
    		if(this.scene.images[8]==null){this.scene.images[8]=GameCanvas.loadImage("/v8.png");}
    		this.image=this.scene.images[8];
    		this.width=23;this.height=21;break;
    	}
    	case 9:{
    		//type=9,加载雷达线条实例
    		if(this.scene.images[9]==null){this.scene.images[9]=GameCanvas.loadImage("/v9.png");}
    		this.image=this.scene.images[9];
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();
    		//arg指定移动轴(0为水平)，arg2指定初始走向
    		this.variant=arg;this.direction=arg2;
    		break;
    	}
    	case 10:{
    		//type=10,加载玻璃剧情提示区域
    		this.image=GameCanvas.loadImage("/b1.png");
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();break;
    	}
    	case 11:{
    		//type=11,加载玻璃设置开关区域
    		this.image=GameCanvas.loadImage("/b3.png");
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();
    		// Starts mirrored; updateTrigger recomputes direction from the hero's facing on every
    		// tick.
    		this.direction=1;
    		break;
    	}
    	case 12:{
    		//type=12,加载玻璃中间瞄准区域
    		this.image=GameCanvas.loadImage("/b4.png");
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();
    		break;
    	}
    	case 13:{
    		//type=13,加载左快右慢过关标志
    		this.image=GameCanvas.loadImage("/b2.png");
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();
    		break;
    	}
    	case 15:{
    		//type=15,加载求生宝典实例
    		this.image=GameCanvas.loadImage("/num.png");
    		// Fixed size used only for culling; drawEffect clips its own sub-regions of the sheet.
    		this.width =50;this.height=12;
    		//arg指定绘制样式
    		this.variant=arg;
    		break;
    	}
    	case 16:{
    		//type=16,加载人参果实例
    		this.image=GameCanvas.loadImage("/renshenguo.png");
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();
    		break;
    	}
    	case 17:{
    		//type=17,加载黎幻病灶实例
    		this.image=GameCanvas.loadImage("/v18.png");
    		this.width =this.image.getWidth();
    		this.height=this.image.getHeight();
    		break;
    	}
    	}
	}

	public void draw(Graphics g, int cameraX, int cameraY) {
		int x,y;
		switch(this.type){
		case 1:
			//渲染捡起立绘
		case 4:
			//渲染新型含羞草
		case 5:
			//渲染电锯雷达实例
		case 9:
			//渲染电锯走线
		case 16:
			//渲染人参果实例
		case 17:
			//渲染黎幻实例
			//cond1限制像素X，cond2限制像素Y
			if(this.pixelX> cameraX-this.width &&this.pixelX< cameraX+GameCanvas.SCREEN_WIDTH+this.width
			&& this.pixelY> cameraY-this.height&&this.pixelY< cameraY+GameCanvas.SCREEN_HEIGHT+this.height){
				// Converts the world-pixel centre into the top-left corner on screen.
				x=this.pixelX-cameraX-this.width/2;
				y=this.pixelY-cameraY-this.height/2;
				// The clip limits drawing to one frame-sized box, so only the part of the sheet
				// shifted into that box appears.
				g.setClip(x, y, this.width, this.height);
				g.drawImage(this.image, x,y, 0);
			}
			break;
		case 2:
			//渲染残片实例
			for(int index=0;index<this.flags.length;++index){
				//根据flag选择帧
				int frame=this.flags[index]*3;
				// Piece i sits i tiles right of the first piece, matching the column col+i that
				// refreshFlags tests.
				x=this.pixelX+index*GameCanvas.tileSize;
				//cond1限制像素X，cond2限制像素Y
				if(x> cameraX-this.width &&x< cameraX+GameCanvas.SCREEN_WIDTH+this.width
				&& this.pixelY> cameraY-this.height&&this.pixelY< cameraY+GameCanvas.SCREEN_HEIGHT+this.height){
					// Subtracting half a tile plus the camera turns the piece's centre into its
					// top-left screen corner.
					x-=GameCanvas.tileSize/2+cameraX;
					y=this.pixelY-GameCanvas.tileSize/2-cameraY;
					g.setClip(x, y+frame, GameCanvas.tileSize, GameCanvas.tileSize);
					g.drawImage(this.image, x, y+frame, 0);
				}
			}
			break;
		case 3:{
			//渲染交互稿纸实例
			if(this.pixelX> cameraX-this.width &&this.pixelX< cameraX+GameCanvas.SCREEN_WIDTH+this.width
			&& this.pixelY> cameraY-this.height&&this.pixelY< cameraY+GameCanvas.SCREEN_HEIGHT+this.height){
				x=this.pixelX-cameraX-this.width/2;
				y=this.pixelY-cameraY-this.height/2;
				g.setClip(x, y, this.width, this.height);
				//根据frame选择帧动画
				g.drawImage(this.image, x, y-this.frame*this.height, 0);
			}
			break;
		}
		case 6:
		case 7:
		case 8:{
			//渲染电锯雷达
			//cond1限制像素X，cond2限制像素Y
			if(this.pixelX> cameraX-this.width &&this.pixelX< cameraX+GameCanvas.SCREEN_WIDTH+this.width
			&& this.pixelY> cameraY-this.height&&this.pixelY< cameraY+GameCanvas.SCREEN_HEIGHT+this.height){
				x=this.pixelX-cameraX-this.width/2;
				y=this.pixelY-cameraY-this.height/2;
				g.setClip(x, y, this.width, this.height);
				//根据frame选择帧
				g.drawImage(this.image, x-this.frame*this.width, y, 0);
			}break;
		}
		case 10:
		case 11:
		case 12:
		case 13:{
			//渲染实验
			//cond1限制像素X，cond2限制像素Y
			if(this.pixelX> cameraX-this.width &&this.pixelX< cameraX+GameCanvas.SCREEN_WIDTH+this.width
			&& this.pixelY> cameraY-this.height&&this.pixelY< cameraY+GameCanvas.SCREEN_HEIGHT+this.height){
				x=this.pixelX-cameraX-this.width/2;
				// These signs are anchored by their bottom edge at pixelY instead of being
				// centred.
				y=this.pixelY-cameraY-this.height;
				if(this.direction==0){
					g.setClip(x, y, this.width, this.height);
					g.drawImage(this.image, x, y, 0);
				}else{
					// The mirrored draw goes through the Nokia DirectGraphics extension because
					// plain Graphics cannot flip an image.
					DirectGraphics dg=DirectUtils.getDirectGraphics(g);
					g.setClip(x, y, this.width, this.height);
					dg.drawImage(this.image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
				}
			}
			break;
		}
		case 15:{
			//渲染求生宝典
			final int DELTA=8;
			// step stays 0 until updateProximity sees the hero's box overlap the object.
			if(this.step==0){
				//未被触发则不渲染
				break;
			}
			//this.step为该对象存在的渲染次数计数器
			if(this.step++>25){
				this.scene.sprites.removeElement(this);
			}
			//cond1限制像素X，cond2限制像素Y
			if(this.pixelX> cameraX-DELTA&&this.pixelX< cameraX+GameCanvas.SCREEN_WIDTH+DELTA
			&& this.pixelY> cameraY-DELTA&&this.pixelY< cameraY+GameCanvas.SCREEN_HEIGHT+this.height){
				this.drawEffect(g, cameraX, cameraY);break;
			}
		}
		}
	}
	
	//! 渲染特效
	public void drawEffect(Graphics g, int cameraX, int cameraY) {
		final int DELTA=8;
		DirectGraphics dg;
		// x is the left edge of an 8-pixel middle strip centred on pixelX, and clipY is the top of
		// the object's box; every arrow part is placed relative to these two values.
		int x=this.pixelX-cameraX-DELTA/2;
		int clipY=this.pixelY-cameraY-this.height/2;
		dg=DirectUtils.getDirectGraphics(g);
		// frame alternates between 0 and 1 on each tick in updateProximity, so the two branches
		// alternate and the arrows blink; variants 2 and 3 draw only while frame is 0.
		if(this.frame==0){
			switch(this.variant){	
			case 0:{
				//左右箭头
				g.setClip(x-4, clipY-2, 16, 16);
				// Each pair sets a clip box and then draws the whole sheet shifted up by a fixed
				// amount, so only the region at that offset in the sheet lands inside the box.
				g.drawImage(this.image, x-4, clipY-2-37, 0);
				g.setClip(x, clipY, DELTA, this.height);
				g.drawImage(this.image, x, clipY, 0);
				g.setClip(x-16, clipY-3,16,18);
				//水平翻转
				dg.drawImage(this.image, x-16, clipY-3-53, 0, DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
			case 1:{
				//同方向
				g.setClip(x-4, clipY-2, 16, 16);
				g.drawImage(this.image, x-4, clipY-2-37, 0);
				g.setClip(x, clipY, DELTA, this.height);
				// Drawing the sheet DELTA pixels further left shows the strip next to the one
				// variant 0 uses.
				g.drawImage(this.image, x-DELTA, clipY, 0);
				g.setClip(x+DELTA, clipY-3, 16, 22);
				g.drawImage(this.image, x+DELTA, clipY-3-53, 0);
				break;
			}
			case 2:{
				//上下箭头
				g.setClip(x, clipY, 16, 13);
				// Shifting by two object heights selects the third band of the sheet.
				g.drawImage(this.image, x, clipY-this.height*2, 0);
				break;
			}
			case 3:{
				//反方向对箭头
				g.setClip(x, clipY, 16, 13);
				dg.drawImage(this.image, x, clipY-this.height*2, 0, DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
			}
		}else{
			//各种向右的地图方向
			switch(this.variant){
			case 0:{
				g.setClip(x-4, clipY-2, 16, 16);
				g.drawImage(this.image, x-4, clipY-2-37, 0);
				g.setClip(x, clipY, DELTA, this.height);
				// On the other frame the middle strip comes from one object height lower in the
				// sheet, and the third part is left out.
				g.drawImage(this.image, x, clipY-this.height, 0);

				break;
			}
			case 1:{
				g.setClip(x-4, clipY-2, 16, 16);
				g.drawImage(this.image, x-4, clipY-2-37, 0);
				g.setClip(x, clipY, DELTA, this.height);
				g.drawImage(this.image, x-DELTA, clipY-this.height, 0);

				break;
			}
		    }
		}
	}

	//! 处理物体动态
	public void tick(){
		// Dispatches to one handler per type; a type missing from this switch, such as 14, does
		// nothing on tick.
		switch(this.type){
		case 2:
			//更新残片状态
			this.refreshFlags();break;
		case 3:
			//更新稿纸状态
			this.updateBlock();break;
		case 4:
			//更新含羞草活动
			this.updateFollow();break;
		case 5:
			//更新雷达活动
			this.updateState();break;
		case 6:
		case 7:
		case 8:
			//更新电锯追踪
			this.updateHazard();break;
		case 9:
			//更新电锯槽活动
			if(this.variant==0){
				this.updatePatrolX();
			}else{
				this.updatePatrolY();
			}
			break;
		case 10:
		case 11:
		case 12:
		case 13:
			//更新实验剧情
			this.updateTrigger();break;
		case 15:
			//更新切换求生选择框
			this.updateProximity();break;
		case 1:
		case 16:
		case 17:
			//更新总纲视情况捡起
			this.collectItem();break;
		}
	}
	//! 根据角色所在格更新各残片的flag
	private void refreshFlags(){
		// Rewrites every flag on each tick, so a flag drops back to 0 as soon as the hero leaves
		// that tile.
		for(int index=0;index<this.flags.length;++index){
			if(this.hero.isOnTile(this.row,index+this.col)){
				this.flags[index]=1;
			}else{
				this.flags[index]=0;
			}
		}
	}
	//! 更新剧情实验
	private void updateTrigger(){
		// Mirror flag read by draw: 1 when hero.facing is 0, otherwise 0.
		this.direction=(this.hero.facing==0)?1:0;
		switch(this.step){
		case 0:
			// Fires when the hero is on the same tile row and within four columns either way; for
			// col 10 that means columns 6 to 14.
			if(this.hero.tileRow==this.row&&Math.abs(this.hero.tileCol-this.col)<=4){
				// Forces the hero idle before the stage starts. If no chapter branch in the
				// trigger method matches, step stays 0 and this check repeats on the next tick.
				this.hero.setState(this.hero.idleState);
				
				switch(this.type){
				case 10:
				{
					this.triggerStage10();break;
				}
				case 11:
				{
					this.triggerStage11();break;
				}
				case 12:
				{
					this.triggerStage12();break;
				}
				case 13:
				{
					this.triggerStage13();break;
				}
				}
			    
			}
			break;
		case 1:
			// After it has triggered, the sign removes itself once the scene's stage is no longer
			// 4.
			if(this.scene.stage!=0x04){
				this.scene.sprites.removeElement(this);
			}break;
		}
	}
	
	
	//! type=10的剧情触发
	private void triggerStage10(){
		// Chooses the stage from the chapter and the unlock flags; setting step to 1 stops the
		// sign from triggering again.
		if(this.scene.chapter==0x01){
			if(!this.scene.unlocked[0]){
				this.scene.setStage(0);
			}else{
				this.scene.setStage(7);
			}
			this.step=1;
		}else if(this.scene.chapter==0x06){
			this.scene.setStage(25);
			//替换为type=13的标志
			this.scene.sprites.removeElement(this);
			this.scene.sprites.addElement(new GameObject(this.scene,this.hero,this.row,this.col,13,0,0));
		}else if(this.scene.chapter==0x07){
			this.scene.setStage(34);
			this.step=1;
		}else if(this.scene.chapter==0x08){
			this.scene.setStage(39);
			this.step=1;
		}
	}
	//! type=11的剧情触发
	private void triggerStage11(){
		if(this.scene.chapter==0x03&&!this.scene.unlocked[2]){
			this.scene.setStage(11);
			this.step=1;
		}else if(this.scene.chapter==0x04){
			this.scene.setStage(18);
			this.step=1;
		}else if(this.scene.chapter==0x09&&!this.scene.unlocked[5]){
			this.scene.setStage(41);
			this.step=1;
		}
	}
	//! type=12的剧情触发
	private void triggerStage12(){
		if(this.scene.chapter==0x05){
			this.scene.setStage(19);
			this.step=1;
		}else if(this.scene.chapter==0x07&&!this.scene.unlocked[4]){
			this.scene.setStage(31);
			this.step=1;
		}else if(this.scene.chapter==0x0A&&!this.scene.unlocked[6]){
			this.scene.setStage(44);
			this.step=1;
		}
	}
	
	
	//! type=13的剧情触发
	private void triggerStage13(){
		if(this.scene.chapter==0x02){
			if(this.scene.unlocked[1]){
				this.scene.setStage(10);	
			}else{
				this.scene.setStage(8);
			}
			this.step=1;
		}else if(this.scene.chapter==0x04){
			this.scene.setStage(16);
			this.step=1;
		}else if(this.scene.chapter==0x06){
			this.scene.setStage(26);
			this.step=1;
		}else if(this.scene.chapter==0x07){
			this.scene.setStage(27);
			this.step=1;
		}else if(this.scene.chapter==0x08){
			this.scene.setStage(40);
			this.step=1;
		}
	}
	
	//! 转场重置数据
	protected void release(){
		// Drops the references to the scene, hero and image so the object no longer holds them
		// after a scene change.
		this.hero=null;
		this.scene=null;
		this.image=null;
	}
	//! 处理分散形态的电锯总称总雷达
	public void updateState() {
		// State 0 waits for the hero to land or push, 1 carries the hero, 2 is a 400 ms cooldown
		// and 3 is pushing; each handler sets the next state.
		switch(this.state){
		case 0:
			//初始电锯总称总雷达->OnEntry
			this.updateIdle();break;
		case 1:
			//电锯总称总雷达活跃->OnExit
			this.updateAlert();break;
		case 2:
			//电锯总称总雷达冷却
			this.updateCooldown();break;
		case 3:
			//角色推动物体
			this.updateWalk();break;
		}
	}
	//! 处理电锯总称总雷达Entry
	public void updateIdle() {
		//人偶||含羞草
		if(this.hero.currentState==this.hero.jumpState||
		 (this.hero.currentState==this.hero.fallState)){
			// A jumping or falling hero that overlaps the box lands on it: screenY is set 6 pixels
			// above pixelY in screen space, and onPlatform marks it as standing.
			if(this.hero.overlapsBox(this.pixelX,this.pixelY,this.width,this.height)){
				//人偶接觸到電鋸_进入做梦
				this.hero.screenY= this.pixelY-this.scene.cameraY-6;
				this.hero.onPlatform=true;
				this.hero.setState(this.hero.landState);
				this.state=1;
			}
		}
		// Pushing is checked only when the hero is not standing on an object.
		if(!this.hero.onPlatform){
			if(this.hero.currentState==this.hero.walkState||
				this.hero.currentState==this.hero.runState||
				this.hero.currentState==this.hero.attackState){

				// The hero must collide and be on the side it faces from: facing 0 needs the hero
				// at or left of the centre, facing 1 at or right of it.
				if(this.hero.collidesWith(this.pixelX, this.pixelY, this.width,this.height)&&
					(((this.hero.facing==0)&&(this.hero.screenX+this.scene.cameraX<=this.pixelX))||
					 ((this.hero.facing==1)&&(this.hero.screenX+this.scene.cameraX>=this.pixelX)))){
					this.hero.setState(this.hero.pushState);
					this.state=3;
					// Looks up the hero's hitbox for the current animation frame; half the sum of
					// offsets 0 and 2 sets the gap between the hero's position and the object's
					// edge.
					int[]offsets=this.hero.hitBoxes[this.hero.animSequences[this.hero.currentState][this.hero.frameIndex]];
					if(this.hero.facing==0){
						// Snaps the hero against the object's left edge (facing 0) or right edge,
						// so it stays in contact while pushing.
						this.hero.screenX=this.pixelX-this.scene.cameraX-this.width/2-(offsets[2]+offsets[0])/2;
					}else{
						this.hero.screenX=this.pixelX-this.scene.cameraX+this.width/2+(offsets[2]+offsets[0])/2;
					}
				}
			}
		}
	}
	//! 处理人偶Exit
	public void updateAlert() {
		// Leaving by a jump or a fall, or no longer overlapping, releases the hero and starts the
		// cooldown that keeps updateIdle from catching it again at once.
		if(this.hero.currentState==this.hero.jumpState||
		   this.hero.currentState==this.hero.fallState){
			this.state=2;
			this.hero.onPlatform=false;
			this.timestamp=System.currentTimeMillis();
		}else if(!this.hero.overlapsBox(this.pixelX, this.pixelY, this.width, this.height)){
			this.hero.onPlatform=false;
			this.state=2;
			this.timestamp=System.currentTimeMillis();
		}
	}
	//! 处理电锯总称总雷达Cooldown
	public void updateCooldown() {
		long curr=System.currentTimeMillis();
		// Returns to state 0 once more than 400 ms have passed since the hero left.
		if(curr-this.timestamp>400L){
			this.state=0;
		}
	}
	//! 处理角色推动物体,结束后回到Entry
	public void updateWalk() {
		// Any hero state other than idle or push ends the push; idle keeps state 3 without moving,
		// so a pause does not drop contact.
		if(this.hero.currentState!=this.hero.idleState&&
		   this.hero.currentState!=this.hero.pushState){
			this.state=0;return;
		}
		if(this.hero.currentState==this.hero.pushState){
			boolean moveable=true;//检查物体周围地形
			//按照物体包围盒检测墙壁
			if(this.hero.facing==0){
				// Tests the box moved 6 pixels right, and >>4 turns pixels into 16-pixel tile
				// indices. For pixelX 100 and width 20, x is 90 and the columns run from 96>>4=6
				// to 116>>4=7.
				int x=this.pixelX-this.width/2;
				int y=this.pixelY-this.height/2;
				int tx=(x+6)>>4;
				int ty=(y)>>4;
				int tx2=(x+this.width+6)>>4;
				int ty2=(y+this.height)>>4;
				
				// Any solid tile in the covered rows and columns blocks the push; the labelled
				// break stops at the first one found.
				tileScan:for(int i=tx;i<=tx2;++i){
					for(int j=ty;j<=ty2;++j){
						int tileIdx=this.scene.map.getTile(j,i);
						for(int k=0;k<this.hero.solidTiles.length;++k){
							if(tileIdx==this.hero.solidTiles[k]){
								moveable=false;
								break tileScan;
							}
						}
					}
				}
				//向右推动
				if(moveable&&this.pixelX<(this.scene.cameraMaxX+GameCanvas.SCREEN_WIDTH-GameCanvas.tileSize)){
					// Object and hero move by the same 6 pixels, which keeps the contact that
					// updateIdle set up.
					this.pixelX+=6;
					this.hero.moveRight(6);
				}
			}else{
				int x=this.pixelX-this.width/2;
				int y=this.pixelY-this.height/2;
				// The same test mirrored: the box shifted 6 pixels left, scanned from right to
				// left.
				int tx=(x-6)>>4;
				int ty=(y)>>4;
				int tx2=((x+this.width-6))>>4;
				int ty2=(y+this.height)>>4;
				tileScan:for(int i=tx2;i>=tx;--i){
					for(int j=ty;j<=ty2;++j){
						int tileIdx=this.scene.map.getTile(j,i);
						for(int k=0;k<this.hero.solidTiles.length;++k){
							if(tileIdx==this.hero.solidTiles[k]){
								moveable=false;break tileScan;
							}
						}
					}
				}
				//向左推动
				if(moveable&&this.pixelX>(this.scene.cameraMinX)){
					this.pixelX-=6;
					this.hero.moveLeft(6);
				}
			}
		}
	}
	//! 处理稿纸的游戏节拍
	public void updateBlock(){
		// Step 1 waits for overlap and then starts an 800 ms timer, step 2 clears the two cells,
		// and step 3 keeps them open for 6000 ms before returning to step 1. The constructor
		// starts the object at step 1.
		switch(this.step){
		case 0:
			//未被触发->OnEntry
			break;
		case 1:
			//待机->OnExit
			switch(this.state){
			case 0:
				// Only the first overlap starts the timer; state 1 then waits out the 800 ms even
				// if the hero steps off.
				if(this.hero.overlapsBox(this.pixelX,this.pixelY,this.width,this.height)){
					this.state=1;
					this.timestamp=System.currentTimeMillis();
				}
				break;
			case 1:
				long curr=System.currentTimeMillis();
				if(curr-this.timestamp>800L){
					this.step=2;
					this.frame=0;
					this.state=0;
				}
				break;
			}break;
		case 2:
			//重绘->Exit
			if(this.frame==0){
				this.scene.map.setTile(this.row , this.col,0);
			}else if(this.frame==1){
				this.scene.map.setTile(this.row , this.col+1,0);
			}
			this.frame++;
			if(this.frame>=3){
				this.step=3;
				this.timestamp=System.currentTimeMillis();
			}
			break;
		case 3:
			long curr=System.currentTimeMillis();
			// After 6000 ms the floor tiles are restored and the paper arms itself again.
			if(curr-this.timestamp>6000L){
				this.step=1;
				this.frame=0;
				this.state=0;
				this.scene.map.setTile(this.row,this.col,this.hero.floorTiles[0]);
				this.scene.map.setTile(this.row,this.col+1,this.hero.floorTiles[0]);
			}
		}
	}
	public void updateFollow(){
		switch(this.step){
		case 0:
			// Step 0 catches a jumping or falling hero, step 1 carries it, and step 2 is a 400 ms
			// cooldown before it can catch again.
			if(this.hero.currentState==this.hero.jumpState||
			   this.hero.currentState==this.hero.fallState){
				//人偶/新型含羞草
				int rangeX=this.hero.hitboxWidth+this.width;
				// Catching uses twice the hero's hitbox height, so the vertical window is looser
				// than the one step 1 uses to keep the hero on.
				int rangeY=(this.hero.hitboxHeight<<1)+this.height;
				int deltaX=Math.abs(this.hero.screenX+this.scene.cameraX-this.pixelX);
				int deltaY=Math.abs(this.hero.screenY+this.scene.cameraY-this.pixelY);
				// Shift binds tighter than >, so this compares against half the combined sizes.
				// With hitboxWidth 10 and width 20, rangeX is 30 and the hero must be within 15
				// pixels of pixelX.
				if(deltaX>rangeX>>1||deltaY>rangeY>>1){
					break;
				}
				//人偶接觸到含羞草_进入活动
				this.hero.screenY= this.pixelY-this.scene.cameraY;
				this.hero.onPlatform=true;
				this.hero.setState(this.hero.landState);
				this.step=1;
			}	
			break;
		case 1:
			if(this.hero.currentState==this.hero.jumpState||
			 (this.hero.currentState==this.hero.fallState)){
				this.hero.onPlatform=false;
				this.timestamp=System.currentTimeMillis();
				this.step=2;
			}else{
				int rangeX=this.hero.hitboxWidth+this.width;
				int rangeY=this.hero.hitboxHeight+this.height;
				int deltaX=Math.abs(this.hero.screenX+this.scene.cameraX-this.pixelX);
				int deltaY=Math.abs(this.hero.screenY+this.scene.cameraY-this.pixelY);
				if(deltaX>rangeX>>1||deltaY>rangeY>>1){
					this.hero.onPlatform=false;
					this.timestamp=System.currentTimeMillis();
					this.step=2;
				}
			}
			break;
		case 2:
			long curr=System.currentTimeMillis();
			if(curr-this.timestamp>400L){
				this.step=0;
			}
			break;
		}
	}
	public void updatePatrolX(){
		int rangeX,rangeY;
		switch(this.step){
		case 0:
			switch(this.direction){
			case 0:
				// Moves 2 pixels per tick and turns around two tiles either side of the starting
				// centre; every step moves, so the slot keeps going whether or not it carries the
				// hero.
				this.pixelX += 2;
				//到达巡逻范围边界后掉头
				if(this.pixelX>=this.col*GameCanvas.tileSize+GameCanvas.tileSize/2+(GameCanvas.tileSize<<1))
					this.direction=1;
				break;
			case 1:
				this.pixelX -= 2;
				if(this.pixelX<=this.col*GameCanvas.tileSize+GameCanvas.tileSize/2-(GameCanvas.tileSize<<1))
					this.direction=0;
                break;
			}
			if(this.hero.currentState!=this.hero.jumpState&&
			   this.hero.currentState!=this.hero.fallState){
				break;
			}
			rangeX=this.hero.hitboxWidth+this.width;
			rangeY=(this.hero.hitboxHeight<<1)+this.height;
			int deltaX=Math.abs(this.hero.screenX+this.scene.cameraX-this.pixelX);
			int deltaY=Math.abs(this.hero.screenY+this.scene.cameraY-this.pixelY);
			if(deltaX>rangeX>>1||deltaY>rangeY>>1){
				break;
			}
			this.hero.screenY= this.pixelY-this.scene.cameraY;
			this.hero.onPlatform=true;
			this.hero.setState(this.hero.landState);
			this.step=1;
			break;
		case 1:
			switch(this.direction){
			case 0:
				this.pixelX += 2;
				// While the hero is carried, it moves by the same 2 pixels as the object.
				this.hero.moveRight(2);
				if(this.pixelX>=this.col*GameCanvas.tileSize+GameCanvas.tileSize/2+(GameCanvas.tileSize<<1))
					this.direction=1;
				break;
			case 1:
				this.pixelX -= 2;
				this.hero.moveLeft(2);
				if(this.pixelX<=this.col*GameCanvas.tileSize+GameCanvas.tileSize/2-(GameCanvas.tileSize<<1))
					this.direction=0;
                break;
			}
			if(this.hero.currentState==this.hero.jumpState||
			(this.hero.currentState==this.hero.fallState)){
				this.step=2;
				this.hero.onPlatform=false;
				this.timestamp=System.currentTimeMillis();
			}else{
				rangeX=this.hero.hitboxWidth+this.width;
				rangeY=this.hero.hitboxHeight+this.height;
				deltaX=Math.abs(this.hero.screenX+this.scene.cameraX-this.pixelX);
				deltaY=Math.abs(this.hero.screenY+this.scene.cameraY-this.pixelY);
				if(deltaX>rangeX>>1||deltaY>rangeY>>1){
					this.step=2;
					this.hero.onPlatform=false;
					this.timestamp=System.currentTimeMillis();
				}
			}
			break;
		case 2:
			switch(this.direction){
			case 0:
				this.pixelX += 2;
				if(this.pixelX>=this.col*GameCanvas.tileSize+GameCanvas.tileSize/2+(GameCanvas.tileSize<<1))
					this.direction=1;
				break;
			case 1:
				this.pixelX -= 2;
				if(this.pixelX<=this.col*GameCanvas.tileSize+GameCanvas.tileSize/2-(GameCanvas.tileSize<<1))
					this.direction=0;
                break;
			}
			long curr=System.currentTimeMillis();
			if(curr-this.timestamp>400L){
				this.step=0;
			}
			break;
		}
	}
	public void updatePatrolY(){
		int rangeX,rangeY;
		switch(this.step){
		case 0:
			switch(this.direction){
			case 0:
				this.pixelY += 2;
				// The vertical patrol spans four tiles above and below the starting centre
				// (tileSize<<2), twice the horizontal range.
				if(this.pixelY>=this.row*GameCanvas.tileSize+GameCanvas.tileSize/2+(GameCanvas.tileSize<<2))
					this.direction=1;
				break;
			case 1:
				this.pixelY -= 2;
				if(this.pixelY<=this.row*GameCanvas.tileSize+GameCanvas.tileSize/2-(GameCanvas.tileSize<<2))
					this.direction=0;
                break;
			}
			if(this.hero.currentState!=this.hero.jumpState&&
			   this.hero.currentState!=this.hero.fallState){
				break;
			}
			rangeX=this.hero.hitboxWidth+this.width;
			rangeY=(this.hero.hitboxHeight<<1)+this.height;
			int deltaX=Math.abs(this.hero.screenX+this.scene.cameraX-this.pixelX);
			int deltaY=Math.abs(this.hero.screenY+this.scene.cameraY-this.pixelY);
			if(deltaX>rangeX>>1||deltaY>rangeY>>1){
				break;
			}
			this.hero.screenY= this.pixelY-this.scene.cameraY;
			this.hero.onPlatform=true;
			this.hero.setState(this.hero.landState);
			this.step=1;
			break;
		case 1:
			switch(this.direction){
			case 0:
				this.pixelY += 2;
				// The carried hero moves down or up along with the object.
				this.hero.moveDown(2);
				if(this.pixelY>=this.row*GameCanvas.tileSize+GameCanvas.tileSize/2+(GameCanvas.tileSize<<2))
					this.direction=1;
				break;
			case 1:
				this.pixelY -= 2;
				this.hero.moveUp(2);
				if(this.pixelY<=this.row*GameCanvas.tileSize+GameCanvas.tileSize/2-(GameCanvas.tileSize<<2))
					this.direction=0;
                break;
			}
			if(this.hero.currentState==this.hero.jumpState||
			(this.hero.currentState==this.hero.fallState)){
				this.step=2;
				this.hero.onPlatform=false;
				this.timestamp=System.currentTimeMillis();
			}else{
				rangeX=this.hero.hitboxWidth+this.width;
				rangeY=this.hero.hitboxHeight+this.height;
				deltaX=Math.abs(this.hero.screenX+this.scene.cameraX-this.pixelX);
				deltaY=Math.abs(this.hero.screenY+this.scene.cameraY-this.pixelY);
				if(deltaX>rangeX>>1||deltaY>rangeY>>1){
					this.step=2;
					this.hero.onPlatform=false;
					this.timestamp=System.currentTimeMillis();
				}
			}
			break;
		case 2:
			switch(this.direction){
			case 0:
				this.pixelY += 2;
				if(this.pixelY>=this.row*GameCanvas.tileSize+GameCanvas.tileSize/2+(GameCanvas.tileSize<<2))
					this.direction=1;
				break;
			case 1:
				this.pixelY -= 2;
				if(this.pixelY<=this.row*GameCanvas.tileSize+GameCanvas.tileSize/2-(GameCanvas.tileSize<<2))
					this.direction=0;
                break;
			}
			long curr=System.currentTimeMillis();
			if(curr-this.timestamp>400L){
				this.step=0;
			}
			break;
		}
	}
	public void updateHazard(){
		// frame toggles between 0 and 1 on each tick to pick one of the two side-by-side frames in
		// draw.
		this.frame++;
		if(this.frame>1){
			this.frame=0;
		}
		// Touching any of types 6, 7 or 8 plays the sound, calls eatFood on the hero and removes
		// the object.
		if(this.hero.collidesWith(this.pixelX,this.pixelY,this.width, this.height)){
			switch(this.type){
			case 6:{
				this.scene.playGetSound();
				this.hero.eatFood();
				this.scene.sprites.removeElement(this);
				break;
			}
			case 7:{
				this.scene.playGetSound();
				this.hero.eatFood();
				this.scene.sprites.removeElement(this);
				break;
			}
			case 8:{
				this.scene.playGetSound();
				this.hero.eatFood();
				this.scene.sprites.removeElement(this);
				break;
			}
			}
		}
	}
	public void collectItem(){
		if(this.hero.collidesWith(this.pixelX,this.pixelY,this.width,this.height)){
			//拾取后移除自身
			this.scene.playGetSound();
			// The object is taken out of the sprite list first, but the type-specific effects
			// below still run in this call.
			this.scene.sprites.removeElement(this);
			switch(this.type){
			case 16:{
				// Type 16 falls through into type 17's chapter check after its optional stage
				// change.
				if(!this.scene.unlocked[3]){
					this.scene.setStage(18);
				}
			}
			//fallthrough
			case 17:{
				if(this.scene.chapter==2){
					this.scene.unlocked[1]=true;
					// In chapter 2 a type 13 sign is added two columns left of the hero's current
					// tile.
					this.scene.sprites.addElement(new GameObject(this.scene,this.hero,this.hero.tileRow,this.hero.tileCol-2,13,0,0));
				}
				break;
			}
			case 1:{
				// Raises ammo[1] by one and caps it at 3.
				this.hero.ammo[1]++;
				if(this.hero.ammo[1]>3){
					this.hero.ammo[1]=3;
				}
				if(!this.scene.unlocked[0]){
					this.scene.setStage(0x33);
				}
				break;
			}
			}
		}
	}
	
	public void updateProximity(){
		// frame keeps alternating for drawEffect even after the object has triggered.
		++this.frame;
        if(this.frame>1){this.frame=0;}
		if(this.step!=0){return;}//确保只判定1次
		int seq=this.hero.animSequences[this.hero.currentState][this.hero.frameIndex];
		int[]boxes=this.hero.collisionBoxes[seq];
		int x,y,rangeX,rangeY;
		// For facing 1 the hero's box is mirrored, so its left edge is screenX minus the box's
		// right offset.
		if(this.hero.facing==0){x=this.hero.screenX+boxes[0];}else{x=this.hero.screenX-boxes[2];}
		y=this.hero.screenY+boxes[1];rangeX=boxes[2]-boxes[0];rangeY=boxes[3]-boxes[1];
		// Compares the box centres in world pixels against half the combined sizes.
		int deltaX=Math.abs(x+(rangeX>>1)+this.scene.cameraX-this.pixelX);
		int deltaY=Math.abs(y+(rangeY>>1)+this.scene.cameraY-this.pixelY);
		if(deltaX>(rangeX+this.width)>>1||deltaY>(rangeY+this.height)>>1){return;}
		// step becomes 1, which makes draw start showing the object and counting its draws.
		++this.step;
	}
}
