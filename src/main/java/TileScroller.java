import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps a wrapped tile buffer: map cell (row, col) is always drawn at buffer cell (row %
 * viewTilesY, col % viewTilesX), so scrolling one tile redraws only the row or column coming into
 * view.
 */
public class TileScroller {
	GameCanvas canvas;
	Image buffer; // this stores all the layer tiles as images
	Graphics bufferGraphics;

	Image tileset; // the raw tiles

	short layer1[][]; // the bottom layer
	short layer2[][]; // middle layer
	short objects[][]; // the top-most layer, drawn by paintObjects
	short tiles[][]; // the layer read and written by getTile and setTile

	int viewWidth; // the screen width
	int viewHeight; // the screen height

	int bufferWidth; // the width of our tile buffer
	int bufferHeight; // the height of our tile buffer

	int viewTilesX;
	int viewTilesY;
	int tilesetRows;
	int tilesetCols;

	int mapWidth;
	int mapHeight;

	int pixelOffsetX;
	int pixelOffsetY;

	int tileX;
	int tileY;
	int tileSize;
	int cellX;
	int cellY;

	public TileScroller(GameCanvas c, // The GameCanvas that we should draw
										// ourselves on
			int w, // The width of the view area
			int h, // The height of the view area
			int ts // The size of each side of a square tile
	) {
		canvas = c;
		viewWidth = w;
		viewHeight = h;
		tileSize = ts;

		// We won't allow any partial tiles in our buffer.
		// The buffer is rounded up to whole tiles, plus an extra set
		// of tiles at our edges to account for partial tiles.

		bufferWidth = (w - 1) / tileSize + 2;
		// Whole tiles covering the view plus one spare. For example, w=176 and ts=16 give 175/16+2
		// = 12 tiles, or 192 px, so a part-shown tile at each edge still fits.
		bufferWidth = bufferWidth * tileSize;
		bufferHeight = (h - 1) / tileSize + 2;
		bufferHeight = bufferHeight * tileSize;
		viewTilesX = bufferWidth / tileSize;
		viewTilesY = bufferHeight / tileSize;

		try {
			buffer = Image.createImage(bufferWidth, bufferHeight);
		} catch (Exception e) {
			GameCanvas.logError("Scroller Constructor Exception: " + e);
		}

		bufferGraphics = buffer.getGraphics();

	}

	public void release() {
		bufferGraphics = null;
		buffer = null;
		tileset = null;
		canvas = null;
	}

	// Positions the view at the given pixel location and rebuilds the buffer
	void scrollTo(int destx, // the position we want to scroll to
			int desty) {
		// horizontal pixel offset within the current tile
		pixelOffsetX = destx % tileSize;

		// vertical pixel offset within the current tile
		pixelOffsetY = desty % tileSize;

		// the tile-position we have "dragged" our view to.
		tileX = destx / tileSize;
		tileY = desty / tileSize;

		// Now build the buffer starting from the top-left.
		// all we are doing here is adding the tiles into our
		// "buffer"
		cellX = destx / tileSize;
		cellY = desty / tileSize;

		// Starts at the ring position of the top-left tile, the same mapping the scroll methods
		// use. Needs destx, desty >= 0, tileX+viewTilesX <= mapWidth and tileY+viewTilesY <=
		// mapHeight.
		int yd = cellY % viewTilesY;
		for (int y = 0; y < viewTilesY; y++) {
			int xd = cellX % viewTilesX;
			for (int x = 0; x < viewTilesX; x++) {
				drawTile(xd, yd, layer1[y + tileY][x + tileX]);
				// layer2 is drawn after layer1, so it covers layer1 wherever both are set.
				drawTile(xd, yd, layer2[y + tileY][x + tileX]);
				xd++;
				xd = xd % viewTilesX;
			}
			yd++;
			yd = yd % viewTilesY;
		}

	}

	private void drawTile(int x, int y, int c) {
		// Map values are 1-based; 0 draws nothing.
		if (c == 0) // the "no tile" tile
			return;
		else
			c--;
		x *= tileSize;
		y *= tileSize;
		bufferGraphics.setClip(x, y, tileSize, tileSize);
		// The whole tileset is drawn shifted so that only tile c falls inside the clip. For
		// example, tilesetCols=8, c=10 and ts=16 draw it at (x-32, y-16).
		int ty = y - (c / tilesetCols) * tileSize;
		int tx = x - (c % tilesetCols) * tileSize;
		bufferGraphics.drawImage(tileset, tx, ty, 0);

	}

	// Draws the wrapped tile buffer as four quadrants, offset by (x, y),
	// clipped to the view area.
	void paintBuffer(Graphics g, int x, int y) {

		g.setClip(0, 0, viewWidth, viewHeight);

		// Shifts the ring so the buffer cell of tile (tileX, tileY) lands at the screen origin,
		// minus the pixel offset; before x is added, x1 is in (-bufferWidth, 0].
		int x1 = -(tileX % viewTilesX) * tileSize - pixelOffsetX;
		int y1 = -(tileY % viewTilesY) * tileSize - pixelOffsetY;
		x1 += x;
		y1 += y;
		int x2 = x1 + bufferWidth;
		int y2 = y1 + bufferHeight;

		// Draw the tiles in a good order - ((x2,y2) used as
		// temporary for quadrant coordinates)

		g.drawImage(buffer, x1, y1, 0);
		x2 = x1 + bufferWidth;
		g.drawImage(buffer, x2, y1, 0);
		y2 = y1 + bufferHeight;
		g.drawImage(buffer, x2, y2, 0);
		x2 = x1 + bufferWidth - bufferWidth;
		g.drawImage(buffer, x2, y2, 0);

	}

	void scrollUp(int amt) {
        pixelOffsetY -= amt;
        // Loops so that an amount of more than one tile redraws every row it crosses.
        while(pixelOffsetY < 0)
        {
                // need to scroll onto the next tile
                pixelOffsetY += tileSize;

                if (tileY > 0) // check that it's not the last
                                // one.
                {
                        // add the new row.
                        int xd = tileX % viewTilesX;
                        // The new row overwrites the buffer row of the old bottom row, which has
                        // scrolled out.
                        int yd = (tileY-1) % viewTilesY;
                        for(int x=0; x<viewTilesX; x++)
                        {
                                drawTile(xd, yd, layer1[tileY-1][tileX+x]);
                                drawTile(xd, yd, layer2[tileY-1][tileX+x]);
                                xd++;
                                xd = xd % viewTilesX;
                        }
                        tileY--;
                }
                else
                {
                        // At the top edge of the map the view stops at offset 0.
                        pixelOffsetY = 0;
                }
        }

}

void scrollDown(int amt)
{
        pixelOffsetY += amt;
        while(pixelOffsetY >= tileSize)
        {
                // need to scroll onto the next tile
                pixelOffsetY -= tileSize;

                if (tileY < (mapHeight - viewTilesY)) // check that it's
                                                         // not the last
                                                         // one.
                {
                        // add the new row.
                        int xd = tileX % viewTilesX;
                        // Row tileY+viewTilesY enters the buffer row just left by row tileY.
                        int yd = tileY % viewTilesY;
                        for(int x=0; x<viewTilesX; x++)
                        {
                                drawTile(xd, yd, layer1[tileY+viewTilesY][tileX+x]);
                                drawTile(xd, yd, layer2[tileY+viewTilesY][tileX+x]);
                                xd++;
                                xd = xd % viewTilesX;
                        }
                        tileY++;
                }
                else
                {
                        // At the bottom edge the offset stops at the tile's last pixel, which ends
                        // the loop.
                        pixelOffsetY = tileSize-1;
                }
        }

}

void scrollLeft(int amt)
{
        pixelOffsetX -= amt;
        while(pixelOffsetX < 0)
        {
                // need to scroll onto the next tile
                pixelOffsetX += tileSize;

                if (tileX > 0) // check that it's not the last
                                // one.
                {
                        // add the new column
                        int yd = tileY % viewTilesY;
                        // Columns wrap the same way as rows in scrollUp and scrollDown.
                        int xd = (tileX-1) % viewTilesX;
                        for(int y=0; y<viewTilesY; y++)
                        {
                                drawTile(xd, yd, layer1[tileY+y][tileX-1]);
                                drawTile(xd, yd, layer2[tileY+y][tileX-1]);
                                yd++;
                                yd = yd % viewTilesY;
                        }
                        tileX--;
                }
                else
                {
                        pixelOffsetX = 0;
                }
        }

}

void scrollRight(int amt)
{
        pixelOffsetX += amt;
        while(pixelOffsetX >= tileSize)
        {
                // need to scroll onto the next tile
                pixelOffsetX -= tileSize;

                if (tileX < (mapWidth - viewTilesX)) // check
                                                          // that it's
                                                          // not the
                                                          // last one.
                {
                        // add the new column
                        int yd = tileY % viewTilesY;
                        int xd = tileX % viewTilesX;
                        for(int y=0; y<viewTilesY; y++)
                        {
                                drawTile(xd, yd, layer1[tileY+y][tileX+viewTilesX]);
                                drawTile(xd, yd, layer2[tileY+y][tileX+viewTilesX]);
                                yd++;
                                yd = yd % viewTilesY;
                        }
                        tileX++;
                }
                else
                {
                        pixelOffsetX = tileSize-1;
                }
        }


}

public void drawTileAt(Graphics g, int clipx, int clipy, int destx,
		int desty, int cellY, int cellX, int tile) {
	// Object values are 1-based like layer tiles; the caller skips 0.
	tile--;
	destx = destx + cellX * tileSize;
	desty = desty + cellY * tileSize;
	g.setClip(destx, desty, tileSize, tileSize);
	g.drawImage(tileset, destx - (tile % tilesetCols) * tileSize, desty
			- (tile / tilesetCols) * tileSize, Graphics.TOP | Graphics.LEFT);

}

public void paintObjects(Graphics g, int destx, int desty) {
	int leftCellX = destx / tileSize;
	int topCellY = desty / tileSize;
	// The right and bottom cells are inclusive so that a part-shown last tile is drawn. For
	// example, destx=20, ts=16 and viewWidth=176 give columns 1 to 12 and xd=-4. These cells must
	// exist in objects.
	int rightCellX = (destx + viewWidth) / tileSize;
	int bottomCellY = (desty + viewHeight) / tileSize;
	int x;
	int y;
	int xd;
	int yd;
	int clipx;
	int clipy;
	xd = leftCellX * tileSize - destx;
	yd = topCellY * tileSize - desty;
	x = 0;
	y = 0;
	clipx = 0;
	clipy = 0;
	for (int row = topCellY; row <= bottomCellY; row++) {
		int col = leftCellX;
		x = 0;
		while (col <= rightCellX) {
			int cell = objects[row][col];
			if (cell != 0)
				drawTileAt(g, clipx, clipy, xd, yd, y, x, cell);
			col++;
			x++;
		}
		y++;
	}

}

public int getTile(int row, int col) {
	// Cells outside the map read as 0, the "no tile" value.
	if (row >= mapHeight || row < 0)
		return 0;
	if (col >= mapWidth || col < 0)
		return 0;
	return tiles[row][col];

}

public void setTile(int row, int col, int tilenum) {
	// There is no range check; an index outside the map throws ArrayIndexOutOfBoundsException.
	tiles[row][col] = (short) tilenum;

}

public void loadMap(int c) {
	

	canvas.repaint();
	canvas.sleep(50);

	// Four big-endian shorts (start column, start row, width, height), then layer1, layer2 and
	// tiles, each height*width shorts, row by row.
	InputStream is = getClass().getResourceAsStream("map" + c);
	DataInputStream dis = new DataInputStream(is);

	try {

		// two header values, passed on to buildLevel
		short startCol = dis.readShort();
		short startRow = dis.readShort();
		mapWidth = dis.readShort();
		mapHeight = dis.readShort();
		canvas.repaint();
		canvas.sleep(50);
		layer1 = new short[mapHeight][mapWidth];

		for (int row = 0; row < mapHeight; row++)
			for (int col = 0; col < mapWidth; col++)
				layer1[row][col] = dis.readShort();
		// subState 25, 50, 75 and 100 mark load progress; each repaint plus sleep gives the screen
		// time to redraw.
		canvas.subState = 25;
		canvas.repaint();
		canvas.sleep(50);

		layer2 = new short[mapHeight][mapWidth];
		for (int row = 0; row < mapHeight; row++)
			for (int col = 0; col < mapWidth; col++)
				layer2[row][col] = dis.readShort();

		canvas.subState = 50;
		canvas.repaint();
		canvas.sleep(50);

		tiles = new short[mapHeight][mapWidth];
		for (int row = 0; row < mapHeight; row++)
			for (int col = 0; col < mapWidth; col++)
				tiles[row][col] = dis.readShort();

		canvas.subState = 75;
		canvas.repaint();
		canvas.sleep(50);

		// A chapter not listed here leaves tileset unchanged.
		switch (canvas.chapter) {
		case 1:
		case 6:
		case 9:
			tileset = GameCanvas.loadImage("/map1.png");
			break;
		case 2:
		case 8:
			tileset = GameCanvas.loadImage("/map2.png");
			break;
		case 3:
		case 4:
			tileset = GameCanvas.loadImage("/map4.png");
			break;
		case 5:
		case 7:
			tileset = GameCanvas.loadImage("/map3.png");
			break;
		case 10:
		case 11:
			tileset = GameCanvas.loadImage("/map5.png");
			break;
		}

		// Must be set before any tile is drawn, since drawTile divides by it.
		tilesetCols = tileset.getWidth() / tileSize;
		tilesetRows = tileset.getHeight() / tileSize;

		// The file gives the column before the row; buildLevel takes the row first.
		canvas.buildLevel(c, startRow, startCol);

		canvas.subState = 100;
		canvas.repaint();
		canvas.sleep(50);

	} catch (Exception e) {
		
		GameCanvas.logError("loadMap error! " + e.toString());
	}

	finally {
		if (dis != null) {
			try {
				dis.close();
				dis = null;
			} catch (IOException io) {
			}
		}
		if (is != null) {
			try {
				is.close();
				is = null;
			} catch (IOException io) {
			}
		}
	}

}

}
