/*
 * Drives and draws one enemy of a numbered kind on a tile map. The constructor sets size and stats
 * for that kind and loads its animation tables through the world. update() then runs one state
 * machine per tick, chosen by kind, and re-derives the tile row and column from the pixel
 * position. The state machines read the hero's tile and state, hurt the hero through
 * hero.takeDamage, remove the enemy from world.tileSprites when it dies or leaves, and some add
 * drop objects to world.sprites. state and frameIndex together pick the current frame, so state
 * changes reset frameIndex to 0 to keep it inside the new state's frame list.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy {
	protected GameCanvas world;
	protected CharacterSprite hero;
	protected Image image;
	/**
	 * Centre position in map pixels; row and column are derived from it after each update.
	 */
	protected int pixelX;
	protected int pixelY;
	/**
	 * Margin kept from the map's left and right edges by walkLeft and walkRight.
	 */
	protected int edgeOffset;
	protected int frameIndex;
	/**
	 * Half extents used to cull drawing and to place the health bar above the sprite.
	 */
	protected int halfWidth;
	protected int halfHeight;
	protected int column;
	protected int row;
	/**
	 * Starting tile, kept so that a kind 4 enemy can measure how far it has run from where it was
	 * placed.
	 */
	protected int homeRow;
	protected int homeColumn;
	protected int kind;
	protected int hitPoints;
	protected int maxHitPoints;
	protected int attackPower;
	protected int moveSpeed;
	protected int range;
	/**
	 * 0 faces and moves right (pixelX grows) and is drawn unflipped; 1 faces left and is drawn
	 * mirrored.
	 */
	protected int facing;
	/**
	 * Index into frameTable; most kinds use 0 idle, 1 walk, 2 attack, 3 hurt, 4 dying, while kinds
	 * 4, 18 and 21 give 1 their own meaning and kind 4 also uses -1.
	 */
	protected int state;
	protected int engageRangeX;
	protected int sightRangeY;
	protected int sightRangeX;
	/**
	 * Half-width in tiles of the band on the hero's row that counts as engage range.
	 */
	protected int extraCount;
	protected int extraLimit;
	/**
	 * Kind of the object spawned on death; only values above 0 spawn anything.
	 */
	protected int dropKind = -1;
	protected boolean showHealthBar;
	/**
	 * Time of the last finished attack cycle for kind 18; it starts at 0, so the first wait ends
	 * at once.
	 */
	long lastTickTime;
	/**
	 * Per state, the list of frame ids played in order.
	 */
	protected int[][] frameTable;
	/**
	 * Per frame id, the parts drawn, each as module index, x offset and y offset from the centre.
	 */
	protected int[][][] frameParts;
	/**
	 * Per module, its source rectangle in image as x, y, width and height.
	 */
	protected int[][] partRects;
	/**
	 * Per frame id, boxes as left, top, right and bottom offsets from the centre, the second table
	 * holding the attack box.
	 */
	protected int[][] boxTable;
	protected int[][] hitBoxTable;

	/**
	 * Tile coordinates are converted to the pixel centre of that tile. Kind picks the stats and
	 * sprite set; a new enemy faces left and starts in state 0, except kind 4, which starts in
	 * state -1.
	 */
	public Enemy(GameCanvas world, CharacterSprite hero, int row, int column, int kind, int dropKind) {
		this.world = world;
		this.hero = hero;
		// Tiles are 16 pixels; the enemy starts at the centre of its tile.
		this.pixelY = row * 16 + 8;
		this.pixelX = column * 16 + 8;
		this.row = row;
		this.column = column;
		this.homeRow = this.row;
		this.homeColumn = this.column;
		this.facing = 1;
		this.kind = kind;
		this.dropKind = dropKind;
		switch (this.kind) {
		case 0:
			this.halfWidth = 26;
			this.halfHeight = 44;
			this.maxHitPoints = this.hitPoints = 6;
			this.loadSprites("men");
			// Kind 0 ignores the passed dropKind and always keeps 0, so it never spawns a drop.
			this.dropKind = 0;
			break;
		case 1:
			this.halfWidth = 30;
			this.halfHeight = 21;
			this.engageRangeX = 4;
			this.sightRangeX = 2;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 6;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("yezhu");
			break;
		case 2:
			this.halfWidth = 49;
			this.halfHeight = 56;
			this.engageRangeX = 4;
			this.sightRangeX = 4;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 16;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("shou");
			break;
		case 3:
			this.halfWidth = 35;
			this.halfHeight = 38;
			this.engageRangeX = 4;
			this.sightRangeX = 5;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 10;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("yi");
			break;
		case 4:
			this.halfWidth = 65;
			this.halfHeight = 32;
			this.engageRangeX = 4;
			this.sightRangeX = 2;
			this.sightRangeY = 2;
			this.attackPower = 1;
			this.maxHitPoints = this.hitPoints = 5;
			this.moveSpeed = 3;
			this.range = 3;
			// Kind 4 starts in state -1, where paint skips it and updateWalk waits for the hero to
			// come near.
			this.state = -1;
			this.loadSprites("dan");
			break;
		case 5:
			this.halfWidth = 30;
			this.halfHeight = 34;
			this.engageRangeX = 4;
			this.sightRangeX = 4;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 5;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 8;
			this.loadSprites("xunluo");
			break;
		case 6:
			this.halfWidth = 61;
			this.halfHeight = 83;
			this.engageRangeX = 4;
			this.sightRangeX = 4;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 20;
			this.attackPower = 2;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("xuenv");
			break;
		case 7:
			this.halfWidth = 33;
			this.halfHeight = 34;
			this.engageRangeX = 5;
			this.sightRangeX = 4;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 10;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("tank");
			break;
		case 8:
			this.halfWidth = 34;
			this.halfHeight = 69;
			this.engageRangeX = 4;
			this.sightRangeX = 4;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 15;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("jiqi");
			break;
		case 9:
			this.halfWidth = 29;
			this.halfHeight = 48;
			this.engageRangeX = 4;
			this.sightRangeX = 3;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 14;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("xiong");
			break;
		case 10:
			this.halfWidth = 33;
			this.halfHeight = 58;
			this.engageRangeX = 4;
			this.sightRangeX = 5;
			this.sightRangeY = 3;
			this.maxHitPoints = this.hitPoints = 22;
			this.attackPower = 2;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("sishen");
			break;
		case 11:
			this.halfWidth = 32;
			this.halfHeight = 30;
			this.engageRangeX = 6;
			this.sightRangeX = 4;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 12;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("e");
			break;
		case 12:
			this.halfWidth = 53;
			this.halfHeight = 51;
			this.engageRangeX = 8;
			this.sightRangeX = 4;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 20;
			this.attackPower = 2;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("xiannv");
			break;
		case 13:
			this.halfWidth = 26;
			this.halfHeight = 29;
			this.engageRangeX = 4;
			this.sightRangeX = 3;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 6;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("mogu");
			break;
		case 14:
			this.halfWidth = 62;
			this.halfHeight = 44;
			this.engageRangeX = 4;
			this.sightRangeX = 4;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 6;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("dog");
			break;
		case 15:
			this.halfWidth = 24;
			this.halfHeight = 41;
			this.engageRangeX = 4;
			this.sightRangeX = 3;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 8;
			this.attackPower = 1;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("tongzi");
			break;
		case 16:
			this.halfWidth = 22;
			this.halfHeight = 29;
			this.engageRangeX = 4;
			this.sightRangeX = 4;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 5;
			this.attackPower = 1;
			// Kinds 16, 17, 18 and 21 get speed 0, and update sends kinds 18 and 21 to state
			// machines that never move them.
			this.moveSpeed = 0;
			this.range = 0;
			this.loadSprites("hua");
			break;
		case 17:
			this.halfWidth = 30;
			this.halfHeight = 35;
			this.engageRangeX = 4;
			this.sightRangeX = 4;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 8;
			this.attackPower = 1;
			this.moveSpeed = 0;
			this.range = 0;
			this.loadSprites("zhizhu");
			break;
		case 18:
			this.halfWidth = 16;
			this.halfHeight = 30;
			this.engageRangeX = 4;
			this.sightRangeX = 3;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 50;
			this.attackPower = 1;
			this.moveSpeed = 0;
			this.range = 0;
			this.loadSprites("hand");
			break;
		case 19:
			this.halfWidth = 57;
			this.halfHeight = 77;
			this.engageRangeX = 5;
			this.sightRangeX = 5;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 30;
			this.attackPower = 3;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("falao");
			break;
		case 20:
			this.halfWidth = 56;
			this.halfHeight = 83;
			this.engageRangeX = 5;
			this.sightRangeX = 5;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 50;
			this.attackPower = 3;
			this.moveSpeed = 6;
			this.range = 6;
			this.loadSprites("boss");
			break;
		case 21:
			this.halfWidth = 21;
			this.halfHeight = 27;
			this.engageRangeX = 4;
			this.sightRangeX = 3;
			this.sightRangeY = 2;
			this.maxHitPoints = this.hitPoints = 1;
			this.attackPower = 0;
			this.moveSpeed = 0;
			this.range = 0;
			this.dropKind = dropKind;
			this.loadSprites("v17");
		}

	}

	/**
	 * offsetX and offsetY are the camera's top-left in map pixels. The sprite is drawn only when
	 * its centre lies within the screen widened by the half extents, so partly visible enemies
	 * still appear.
	 */
	protected void paint(Graphics graphics, int offsetX, int offsetY) {
		if (this.kind != 4 || this.state != -1) {
			if (this.pixelX > offsetX - this.halfWidth && this.pixelX < offsetX + GameCanvas.SCREEN_WIDTH + this.halfWidth && this.pixelY > offsetY - this.halfHeight && this.pixelY < offsetY + GameCanvas.SCREEN_HEIGHT + this.halfHeight) {
				int screenX = this.pixelX - offsetX;
				int screenY = this.pixelY - offsetY;
				if (this.showHealthBar) {
					int barX = screenX - 15;
					int barY = screenY - this.halfHeight - 5;
					graphics.setClip(barX, barY, 30, 2);
					graphics.setColor(16777215);
					graphics.fillRect(barX, barY, 30, 2);
					graphics.setColor(16711680);
					// The red fill is scaled through a percentage: with 3 of 6 hit points, 3*100/6
					// = 50 and 30*50/100 = 15 of the 30 white pixels turn red.
					graphics.fillRect(barX, barY, 30 * (this.hitPoints * 100 / this.maxHitPoints) / 100, 2);
				}

				if (this.facing == 0) {
					this.paintFrame(graphics, screenX, screenY);
				} else {
					this.paintFrameMirrored(graphics, screenX, screenY);
				}

			}
		}
	}

	/**
	 * Each part is drawn by clipping to the part's screen rectangle and drawing the whole sheet
	 * shifted so that the module's source corner lands on the part position; only that module
	 * shows through the clip.
	 */
	protected void paintFrame(Graphics graphics, int x, int y) {
		int frame = this.frameTable[this.state][this.frameIndex];
		int[][] parts = this.frameParts[frame];
		int originX = x;
		int originY = y;

		for (int i = 0; i < parts.length; ++i) {
			int moduleIndex = parts[i][0];
			int[] module = this.partRects[moduleIndex];
			int partX = originX + parts[i][1];
			int partY = originY + parts[i][2];
			graphics.setClip(partX, partY, module[2], module[3]);
			graphics.drawImage(this.image, partX - module[0], partY - module[1], 0);
		}

	}

	/**
	 * Mirrors the frame around the centre: part x offsets are negated, and each part now ends at
	 * partX instead of starting there. The sheet is drawn with the Nokia horizontal flip flag,
	 * 8192, so a module at source x in an image of width W sits at W - (x + width) in the flipped
	 * sheet. For W = 100, x = 10 and width 20 that is 70, and drawing at partX - 20 - 70 puts it
	 * at partX - 20, inside the clip.
	 */
	protected void paintFrameMirrored(Graphics graphics, int x, int y) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		int frame = this.frameTable[this.state][this.frameIndex];
		int[][] parts = this.frameParts[frame];
		int originX = x;
		int originY = y;

		for (int i = 0; i < parts.length; ++i) {
			int moduleIndex = parts[i][0];
			int[] module = this.partRects[moduleIndex];
			int partX = originX - parts[i][1];
			int partY = originY + parts[i][2];
			graphics.setClip(partX - module[2], partY, module[2], module[3]);
			directGraphics.drawImage(this.image, partX - module[2] - (this.image.getWidth() - (module[0] + module[2])), partY - module[1], 0, 8192);
		}

	}

	/**
	 * Dispatches one tick by kind. Kinds not named in the switch, including unknown ones, run
	 * updateBasic.
	 */
	protected void update() {
		switch (this.kind) {
		case 0:
			this.handleInput();
			break;
		case 4:
			this.updateWalk();
			break;
		case 6:
		case 19:
		case 20:
			this.updateBoss();
			break;
		case 18:
			this.updateIdle();
			break;
		case 21:
			this.updateExit();
			break;
		default:
			this.updateBasic();
		}

		// Shifting by 4 divides by the 16-pixel tile size; the range and sight tests compare these
		// values with the hero's tile each tick.
		this.row = this.pixelY >> 4;
		this.column = this.pixelX >> 4;
	}

	/**
	 * For kind 0, each chapter listed in the switch is tied to one world.unlocked flag; any other
	 * chapter does nothing. Until that flag is set the sprite stays on its first frame. Once it is
	 * set, the animation loops and the level completes when the idle hero stands on this enemy's
	 * tile.
	 */
	public void handleInput() {
		switch (this.world.chapter) {
		case 1:
			if (this.world.unlocked[0]) {
				++this.frameIndex;
				if (this.frameIndex >= this.frameTable[this.state].length) {
					this.frameIndex = 0;
				}

				if (this.hero.tileRow == this.row && this.hero.tileCol == this.column && this.hero.currentState == this.hero.idleState) {
					this.hero.levelComplete = true;
				}
			}
			break;
		case 2:
			if (this.world.unlocked[1]) {
				++this.frameIndex;
				if (this.frameIndex >= this.frameTable[this.state].length) {
					this.frameIndex = 0;
				}

				if (this.hero.tileRow == this.row && this.hero.tileCol == this.column && this.hero.currentState == this.hero.idleState) {
					this.hero.levelComplete = true;
				}
			}
			break;
		case 3:
			if (this.world.unlocked[2]) {
				++this.frameIndex;
				if (this.frameIndex >= this.frameTable[this.state].length) {
					this.frameIndex = 0;
				}

				if (this.hero.tileRow == this.row && this.hero.tileCol == this.column && this.hero.currentState == this.hero.idleState) {
					this.hero.levelComplete = true;
				}
			}
			break;
		case 4:
			if (this.world.unlocked[3]) {
				++this.frameIndex;
				if (this.frameIndex >= this.frameTable[this.state].length) {
					this.frameIndex = 0;
				}

				if (this.hero.tileRow == this.row && this.hero.tileCol == this.column && this.hero.currentState == this.hero.idleState) {
					this.hero.levelComplete = true;
				}
			}
			break;
		case 7:
			if (this.world.unlocked[4]) {
				++this.frameIndex;
				if (this.frameIndex >= this.frameTable[this.state].length) {
					this.frameIndex = 0;
				}

				if (this.hero.tileRow == this.row && this.hero.tileCol == this.column && this.hero.currentState == this.hero.idleState) {
					this.hero.levelComplete = true;
				}
			}
			break;
		case 9:
			if (this.world.unlocked[5]) {
				++this.frameIndex;
				if (this.frameIndex >= this.frameTable[this.state].length) {
					this.frameIndex = 0;
				}

				if (this.hero.tileRow == this.row && this.hero.tileCol == this.column && this.hero.currentState == this.hero.idleState) {
					this.hero.levelComplete = true;
				}
			}
			break;
		case 10:
			if (this.world.unlocked[6]) {
				++this.frameIndex;
				if (this.frameIndex >= this.frameTable[this.state].length) {
					this.frameIndex = 0;
				}

				if (this.hero.tileRow == this.row && this.hero.tileCol == this.column && this.hero.currentState == this.hero.idleState) {
					this.hero.levelComplete = true;
				}
			}
		}

	}

	/**
	 * For kind 18, which never moves. In state 0 it holds frame 0 until more than 1000 ms have
	 * passed since the last cycle ended, then plays one frame per tick, hurting the hero on any
	 * frame of the cycle where its attack box overlaps. State 1 plays once and then removes the
	 * enemy.
	 */
	public void updateIdle() {
		switch (this.state) {
		case 0:
			if (this.frameIndex == 0) {
				if (System.currentTimeMillis() - this.lastTickTime > 1000L) {
					++this.frameIndex;
				}
			} else {
				++this.frameIndex;
			}

			// When the cycle ends, the time is recorded so the next cycle starts after another
			// 1000 ms.
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.lastTickTime = System.currentTimeMillis();
				this.frameIndex = 0;
			} else if (this.canHitPlayer()) {
				this.hero.takeDamage(this.attackPower, 0);
			}
		default:
			break;
		case 1:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.showHealthBar = false;
				this.world.tileSprites.removeElement(this);
			}
		}

	}

	/**
	 * For kind 21: state 0 does nothing. takeDamage moves it to state 1, which plays through,
	 * places any drop one row above and removes the enemy. A later hit during state 1 restarts the
	 * animation from frame 0.
	 */
	public void updateExit() {
		switch (this.state) {
		case 1:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				if (this.dropKind > 0) {
					this.world.sprites.addElement(new GameObject(this.world, this.hero, this.row - 1, this.column, this.dropKind, 0, 0));
				}

				this.world.tileSprites.removeElement(this);
			}
		case 0:
		default:
		}
	}

	/**
	 * For kind 4. In state -1 it waits until the hero is on the same row within 2 columns. It then
	 * faces opposite to the hero, is moved just off the screen edge behind it and raised by its
	 * half height, and starts running.
	 */
	public void updateWalk() {
		switch (this.state) {
		case -1:
			if (this.hero.tileRow == this.row && Math.abs(this.hero.tileCol - this.column) <= 2) {
				this.facing = this.hero.facing == 0 ? 1 : 0;
				if (this.facing == 0) {
					// Moving right means it enters from the left edge, starting one half-width
					// outside the screen.
					this.pixelX = this.world.cameraX - this.halfWidth;
				} else {
					this.pixelX = this.world.cameraX + GameCanvas.SCREEN_WIDTH;
				}

				this.pixelY -= this.halfHeight;
				this.setState(0);
			}
			break;
		case 0:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.frameIndex = 0;
			}

			if (this.facing == 0) {
				this.pixelX += this.moveSpeed;
				// It is removed once it passes the far screen edge, or once it is more than one
				// screen width from its home tile centre.
				if (this.pixelX > this.world.cameraX + GameCanvas.SCREEN_WIDTH + this.halfWidth) {
					this.world.tileSprites.removeElement(this);
					break;
				}

				if (this.pixelX > this.homeColumn * 16 + 8 + GameCanvas.SCREEN_WIDTH) {
					this.world.tileSprites.removeElement(this);
					break;
				}
			} else {
				this.pixelX -= this.moveSpeed;
				if (this.pixelX < this.world.cameraX - this.halfWidth) {
					this.world.tileSprites.removeElement(this);
					break;
				}

				if (this.pixelX < this.homeColumn * 16 + 8 - GameCanvas.SCREEN_WIDTH) {
					this.world.tileSprites.removeElement(this);
					break;
				}
			}

			if (this.canHitPlayer()) {
				this.hero.takeDamage(this.attackPower, 0);
				// A hit hurts the hero once and switches to state 1, which plays through and then
				// removes the enemy, so each kind 4 enemy hits at most once.
				this.setState(1);
			}
			break;
		case 1:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				// The index is clamped to the last frame because the enemy may still be drawn
				// after its removal in this tick.
				this.frameIndex = this.frameTable[this.state].length - 1;
				this.world.tileSprites.removeElement(this);
			}
		}

	}

	/**
	 * True when the hero is on the same tile row and within engageRangeX columns either side. As a
	 * side effect, each true result calls world.setStage(50) while world.unlocked[7] is false.
	 */
	public boolean isPlayerInEngageRange() {
		if (this.hero.tileRow == this.row && this.hero.tileCol <= this.column + this.engageRangeX && this.hero.tileCol >= this.column - this.engageRangeX) {
			if (!this.world.unlocked[7]) {
				this.world.setStage(50);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * The hero must be in another column within sightRangeX of this one, on this row or up to
	 * sightRangeY - 1 rows above (rows grow downward), and on the side the enemy faces. With
	 * sightRangeY 2, only this row and the row above count.
	 */
	public boolean isPlayerInSight() {
		return this.hero.tileCol != this.column && this.hero.tileCol >= this.column - this.sightRangeX && this.hero.tileCol <= this.column + this.sightRangeX && this.hero.tileRow <= this.row && this.hero.tileRow > this.row - this.sightRangeY && (this.hero.tileCol > this.column && this.facing == 0 || this.hero.tileCol < this.column && this.facing == 1);
	}

	/**
	 * Places the attack box for the current frame in map pixels and asks the hero whether it
	 * overlaps. While the enemy faces left, the box is mirrored: it spans from pixelX - right to
	 * pixelX - left, so its width is unchanged.
	 */
	public boolean canHitPlayer() {
		// No hit is possible while the hero is dying or hurt.
		if (this.hero.currentState != this.hero.deathState && this.hero.currentState != this.hero.hurtState) {
			int[] box = this.getHitBox();
			int boxX;
			if (this.facing == 0) {
				boxX = this.pixelX + box[0];
			} else {
				boxX = this.pixelX - box[2];
			}

			int boxY = this.pixelY + box[1];
			int boxWidth = box[2] - box[0];
			int boxHeight = box[3] - box[1];
			return this.hero.collidesWith(boxX, boxY, boxWidth, boxHeight);
		} else {
			return false;
		}
	}

	/**
	 * Every new state starts from its first frame, so frameIndex never carries over past the end
	 * of a shorter frame list.
	 */
	public void setState(int newState) {
		this.frameIndex = 0;
		this.state = newState;
	}

	/**
	 * Checks the tile on the enemy's own row, one column ahead in its facing direction, against
	 * the hero's list of floor tile ids; true only on a match.
	 */
	public boolean isGroundAhead() {
		boolean found = false;
		int tile;
		if (this.facing == 0) {
			tile = this.world.map.getTile(this.row, this.column + 1);
		} else {
			tile = this.world.map.getTile(this.row, this.column - 1);
		}

		for (int i = 0; i < this.hero.floorTiles.length; ++i) {
			if (tile == this.hero.floorTiles[i]) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * At the right bound it is clamped there, turned around and sent to state 0 on frame 0 instead
	 * of moving.
	 */
	public void walkRight(int step) {
		if (this.pixelX >= this.world.map.mapWidth * 16 - this.edgeOffset) {
			this.pixelX = this.world.map.mapWidth * 16 - this.edgeOffset;
			this.facing = this.facing == 0 ? 1 : 0;
			this.state = 0;
			this.frameIndex = 0;
		} else {
			this.pixelX += step;
		}

	}

	/**
	 * Mirror of walkRight for the left bound at edgeOffset.
	 */
	public void walkLeft(int step) {
		if (this.pixelX <= this.edgeOffset) {
			this.pixelX = this.edgeOffset;
			this.facing = this.facing == 0 ? 1 : 0;
			this.state = 0;
			this.frameIndex = 0;
		} else {
			this.pixelX -= step;
		}

	}

	/**
	 * Both boxes are looked up by the current frame id, so they follow the animation frame by
	 * frame.
	 */
	public int[] getHitBox() {
		return this.hitBoxTable[this.frameTable[this.state][this.frameIndex]];
	}

	public int[] getCollisionBox() {
		return this.boxTable[this.frameTable[this.state][this.frameIndex]];
	}

	/**
	 * When the hero is in sight, kinds 6, 19 and 20 each call world.setStage once with their own
	 * value while their own unlocked flag is false; other kinds do nothing.
	 */
	public void playAttackSound() {
		if (this.isPlayerInSight()) {
			switch (this.kind) {
			case 6:
				if (!this.world.unlocked[8]) {
					this.world.setStage(35);
				}
				break;
			case 19:
				if (!this.world.unlocked[9]) {
					this.world.setStage(28);
				}
				break;
			case 20:
				if (!this.world.unlocked[10]) {
					this.world.setStage(46);
				}
			}
		}

	}

	/**
	 * Shared by kinds 6, 19 and 20. It matches updateBasic, except that state 0 also calls
	 * playAttackSound when the hero is in range and that state 4 ends with an outcome for each
	 * kind.
	 */
	public void updateBoss() {
		switch (this.state) {
		case 0:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.frameIndex = 0;
			}

			if (this.isPlayerInEngageRange()) {
				this.playAttackSound();
				// The hero's map x is its screen x plus the camera x. A tick that only turns the
				// enemy skips the random roll below, so it acts on the next tick at the earliest.
				if (this.hero.screenX + this.world.cameraX <= this.pixelX && this.facing != 1) {
					this.facing = 1;
				} else if (this.hero.screenX + this.world.cameraX > this.pixelX && this.facing != 0) {
					this.facing = 0;
				} else {
					// Only results 1 and 3 act: 1 starts an attack if the hero is in sight, and 3
					// starts walking one step if ground is ahead. Any other result keeps the enemy
					// idle.
					switch (this.world.randomInt(9)) {
					case 1:
						if (this.isPlayerInSight()) {
							this.setState(2);
						}
						break;
					case 3:
						if (this.isGroundAhead()) {
							this.setState(1);
							if (this.facing == 0) {
								this.walkRight(this.moveSpeed);
							} else {
								this.walkLeft(this.moveSpeed);
							}
						}
					}
				}
			}
			break;
		case 1:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.frameIndex = 0;
			}

			if (this.facing == 0) {
				// While walking, result 1 may attack, 2 stops, and any other result steps on, or
				// turns around when no ground is ahead.
				switch (this.world.randomInt(9)) {
				case 1:
					if (this.isPlayerInSight()) {
						this.setState(2);
					}
					break;
				case 2:
					this.setState(0);
					break;
				default:
					if (this.isGroundAhead()) {
						this.walkRight(this.moveSpeed);
					} else {
						this.facing = 1;
					}
				}
			} else {
				switch (this.world.randomInt(9)) {
				case 1:
					if (this.isPlayerInSight()) {
						this.setState(2);
					}
					break;
				case 2:
					this.setState(0);
					break;
				default:
					if (this.isGroundAhead()) {
						this.walkLeft(this.moveSpeed);
					} else {
						this.facing = 0;
					}
				}
			}
			break;
		case 2:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				// An attack always ends in walking, not idle.
				this.setState(1);
			} else if (this.canHitPlayer()) {
				this.hero.takeDamage(this.attackPower, 0);
			}
			break;
		case 3:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.setState(0);
			}
			break;
		case 4:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.showHealthBar = false;
				// Held on the last frame so the dying pose stays valid until removal takes effect.
				this.frameIndex = this.frameTable[this.state].length - 1;
				if (this.dropKind > 0) {
					// The drop is placed three rows above the enemy's tile.
					this.world.sprites.addElement(new GameObject(this.world, this.hero, this.row - 3, this.column, this.dropKind, 0, 0));
				}

				this.world.tileSprites.removeElement(this);
				switch (this.kind) {
				case 6:
					this.world.unlocked[12] = true;
					break;
				case 19:
					// Kind 19 also spawns a kind 12 object two columns right of the hero's current
					// tile.
					this.world.sprites.addElement(new GameObject(this.world, this.hero, this.hero.tileRow, this.hero.tileCol + 2, 12, 0, 0));
					break;
				case 20:
					this.hero.levelComplete = true;
				}
			}
		}

	}

	/**
	 * Default state machine for most kinds, with states 0 idle, 1 walk, 2 attack, 3 hurt and 4
	 * dying. Idle enemies only act while the hero is within engage range.
	 */
	public void updateBasic() {
		switch (this.state) {
		case 0:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.frameIndex = 0;
			}

			// Unlike updateBoss, no stage change is triggered here, apart from the one inside
			// isPlayerInEngageRange.
			if (this.isPlayerInEngageRange()) {
				if (this.hero.screenX + this.world.cameraX <= this.pixelX && this.facing != 1) {
					this.facing = 1;
				} else if (this.hero.screenX + this.world.cameraX > this.pixelX && this.facing != 0) {
					this.facing = 0;
				} else {
					switch (this.world.randomInt(9)) {
					case 1:
						if (this.isPlayerInSight()) {
							this.setState(2);
						}
						break;
					case 3:
						if (this.isGroundAhead()) {
							this.setState(1);
							if (this.facing == 0) {
								this.walkRight(this.moveSpeed);
							} else {
								this.walkLeft(this.moveSpeed);
							}
						}
					}
				}
			}
			break;
		case 1:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.frameIndex = 0;
			}

			if (this.facing == 0) {
				switch (this.world.randomInt(9)) {
				case 1:
					if (this.isPlayerInSight()) {
						this.setState(2);
					}
					break;
				case 2:
					this.setState(0);
					break;
				default:
					if (this.isGroundAhead()) {
						this.walkRight(this.moveSpeed);
					} else {
						this.facing = 1;
					}
				}
			} else {
				switch (this.world.randomInt(9)) {
				case 1:
					if (this.isPlayerInSight()) {
						this.setState(2);
					}
					break;
				case 2:
					this.setState(0);
					break;
				default:
					if (this.isGroundAhead()) {
						this.walkLeft(this.moveSpeed);
					} else {
						this.facing = 0;
					}
				}
			}
			break;
		case 2:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.setState(1);
			} else if (this.canHitPlayer()) {
				this.hero.takeDamage(this.attackPower, 0);
			}
			break;
		case 3:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.setState(0);
			}
			break;
		case 4:
			++this.frameIndex;
			if (this.frameIndex >= this.frameTable[this.state].length) {
				this.showHealthBar = false;
				this.frameIndex = this.frameTable[this.state].length - 1;
				this.world.tileSprites.removeElement(this);
				if (this.dropKind > 0) {
					this.world.sprites.addElement(new GameObject(this.world, this.hero, this.row - 3, this.column, this.dropKind, 0, 0));
				}
			}
		}

	}

	/**
	 * Applies a hit according to kind. Kind 0 ignores hits. Kind 4 has no hit points, and its
	 * first hit sends it to state 1, where it plays out and is removed. Kind 18 loses hit points
	 * and dies at 0 or below. Kind 21 goes to state 1 on every hit.
	 */
	protected void takeDamage(int damage, int hitType) {
		switch (this.kind) {
		case 0:
			return;
		case 4:
			if (this.state == 1) {
				return;
			}

			this.setState(1);
			return;
		case 18:
			if (this.state == 1) {
				return;
			}

			this.showHealthBar = true;
			this.hitPoints -= damage;
			if (this.hitPoints <= 0) {
				this.setState(1);
			}

			return;
		case 21:
			this.setState(1);
			return;
		default:
			this.showHealthBar = true;
			// Hits are ignored during the hurt and dying animations. Example: a kind 1 enemy with
			// 6 hit points hit for 2 drops to 4 and enters state 3; it can be hit again only after
			// state 3 returns it to state 0.
			if (this.state != 3 && this.state != 4) {
				this.hitPoints -= damage;
				if (this.hitPoints <= 0) {
					this.setState(4);
				} else {
					this.setState(3);
				}
			}
		}

	}

	/**
	 * After this, any update or paint that reaches world or hero throws NullPointerException.
	 */
	protected void release() {
		this.world = null;
		this.hero = null;
	}

	/**
	 * All six tables come from the world under the same name and must agree with each other: frame
	 * ids index frameParts and both box tables, and module indices index partRects. world must
	 * already be set.
	 */
	public void loadSprites(String name) {
		this.frameTable = this.world.loadActions(name);
		this.frameParts = this.world.loadFrames(name);
		this.partRects = this.world.loadModules(name);
		this.boxTable = this.world.loadCollide(name);
		this.hitBoxTable = this.world.loadAttacks(name);
		this.image = this.world.loadResource(name);
	}
}
