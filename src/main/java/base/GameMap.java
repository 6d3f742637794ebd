/*
 * Loads one tile map from a "/map/<id>.map" resource and draws it through a scrolling off-screen
 * buffer, along with a minimap, halo and drifting fog overlays. The constructor calls release()
 * first, which clears the static sprite lists shared with GameCanvas2. It can then restore the map
 * id, camera and global levels from a saved record. After that it reads the stream in a fixed
 * order: name, sizes, reverse flag, block sheets, tiles, entities, tile sprites and collision
 * grid. It finishes by filling the buffer and building the minimap. Each frame, render() clamps
 * the camera, draws only newly exposed tile strips into the buffer, and copies the visible part to
 * the screen.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.GameResources;
import unnamed.GameUtil;
import unnamed.Screen;

public final class GameMap
{
	public int mapId;
	public String name = "NoName";
	
	/**
	 * Tile sheets loaded from "/mapblock/<n>", indexed by element 0 of each tile entry.
	 */
	private Image[] blockImages;

	private int cols;
	private int rows;
	/**
	 * tileSize is the pixel side of a drawn tile; cellSize is the pixel side of one collision
	 * cell.
	 */
	protected int tileSize;
	protected int cellSize;
	private int pixelWidth;
	private int pixelHeight;
	
	/**
	 * Top-left of the view in map pixels, kept inside the map by clampCamera while the map is at
	 * least screen-sized.
	 */
	protected int cameraX;
	protected int cameraY;
	/**
	 * Each margin is half the screen size; followCamera uses them as dead-zone edges.
	 */
	private int marginTop;
	private int marginBottom;
	private int marginLeft;
	
	/**
	 * Tile range currently drawn into mapImage; render compares a new range against these so that
	 * only new strips are drawn.
	 */
	private int firstCol;
	private int firstRow;
	private int lastCol;
	private int lastRow;
	/**
	 * Ring buffer of tiles: tile (row, col) lives at slot (row % bufferRows, col % bufferCols), so
	 * scrolling never copies pixels.
	 */
	private Image mapImage;
	private Graphics g;
	/**
	 * View size rounded up to whole tiles, e.g. a 250-pixel screen with 16-pixel tiles gives
	 * 15*16+16 = 256.
	 */
	private  int viewWidth;
	private  int viewHeight;
	
	private int gridCols;
	private int gridRows;
	/**
	 * Indexed [row][col]: 0 block index (negative for empty), 1 tile number, 2 transform, 3 and 4
	 * the tile's column and row inside its sheet.
	 */
	private byte tiles[][][];
	/**
	 * Indexed [gridRow][gridCol]; positive cells are plotted on the minimap.
	 */
	protected byte collision[][];
	
	/**
	 * Static, so it outlives any one GameMap; it holds Tile sprites whose layer is not 0.
	 */
	protected static Vector sprites = new Vector();
	
	/**
	 * Set from type 0 entities; if several scripts have a positive id, the last one read wins.
	 */
	protected ScriptRunner trigger;

	// While true the minimap is hidden: drawMinimap draws it only while this is false.
	protected boolean minimapHidden = true;
	private Image minimapImage;
	/**
	 * Minimap pixels per map tile, in thousandths.
	 */
	private int minimapScale;
	private int minimapOffsetX;
	private int minimapOffsetY;
	
	public boolean fogEnabled;
	private int fogType;
	/**
	 * One int[5] per fog patch, filled in readEntity and animated in drawFog.
	 */
	private Vector<int[]> fogPoints;
	private Image fogImage;
	
	protected boolean haloEnabled;
	private Image haloImage;

	/** Set by map scripts (ScriptRunner.setFlag kinds 5 and 7); nothing reads them. */
	public boolean locked, lockMove, showHud;

	/**
	 * Exceptions are only printed, so a bad resource leaves a partly built map. When loadState is
	 * true, the mapId argument is not used; the id comes from the saved record.
	 */
	public GameMap(final int mapId, boolean loadState)
	{
		// init
		release();
		marginTop = Screen.height >> 1;
		marginLeft = Screen.width >> 1;
		marginBottom = marginTop;
		
		try
		{
			int c;
			int b;
			
			// create map
			if (loadState)
				loadState(GameLoop.slot);
			else
			{
				this.mapId = mapId;
				cameraX = 0;
				cameraY = 0;
			}
			// loadProgress is incremented eight times over the load, one step per stage.
			++GameLoop.scene.loadProgress;
			
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer().append("/map/").append(this.mapId).append(".map").toString()));
			// The name is a short length followed by that many bytes, decoded as UTF-8.
			byte[] buffer = new byte[input.readShort()];
			for (c = 0; c < buffer.length; ++c)
				buffer[c] = input.readByte();
			name = new String(buffer, "UTF-8");		
			
			cols = input.readShort();
			rows = input.readShort();
			// Each of tileSize and cellSize takes two bytes in the stream; only the second byte is
			// kept.
			tileSize = input.readByte();
			tileSize = input.readByte();
			cellSize = input.readByte();
			cellSize = input.readByte();
			
			// Flag values 2 and 4 set the global reversed mode and any other value clears it;
			// initEntities and buildMinimap branch on it.
			switch (input.readByte())
			{
				case 2:
					GameResources.reversed = true;
					break;
				case 4:
					GameResources.reversed = true;
					break;
				default:
					GameResources.reversed = false;
					break;
			}
			
			// The count and each sheet id are signed bytes, and each sheet path is "/mapblock/"
			// plus the id.
			final int size = input.readByte();
			StringBuffer path = new StringBuffer();
			blockImages = new Image[size];
			for (c = 0; c < blockImages.length; ++c)
			{
				path.delete(0, path.length());
				blockImages[c] = GameUtil.loadImage(path.append("/mapblock/").append(input.readByte()).toString(), false);
			}
			++GameLoop.scene.loadProgress;
			
			// The stream lists tiles column by column (outer loop over columns), four bytes per
			// tile.
			tiles = new byte[rows][cols][5];
			for (c = 0; c < cols; ++c)
			{
				for (b = 0; b < rows; ++b)
				{
					tiles[b][c][0] = input.readByte(); // block image index
					tiles[b][c][1] = input.readByte(); // tile number, 1-based
					tiles[b][c][2] = input.readByte(); // transform
					input.readByte(); // unused
					// An empty cell keeps offsets of zero, and drawTiles skips it because element
					// 0 is negative.
					if (tiles[b][c][0] < 0)
					{
						tiles[b][c][3] = 0;
						tiles[b][c][4] = 0;
					}
					else
					{
						// Worked example: a 128-pixel-wide sheet with 16-pixel tiles holds 8 tiles
						// per row, so tile number 11 (index 10) gives tx 2, ty 1.
						final int blocksPerRow = blockImages[tiles[b][c][0]].getWidth() / tileSize;
						tiles[b][c][3] = (byte)((tiles[b][c][1] - 1) % blocksPerRow); // tx
						tiles[b][c][4] = (byte)((tiles[b][c][1] - 1) / blocksPerRow); // ty
					}
				}
			}
			++GameLoop.scene.loadProgress;
			
			// The entity count comes first, then each entity starts with its own type byte.
			typeTwoCount = 0;
			final int entYpes = input.readShort();
			for (c = 0; c < entYpes; ++c)
				readEntity(input);
			++GameLoop.scene.loadProgress;
			
			// Tile sprites on layer 0 join the y-sorted spriteBuffer; all others go to the static
			// sprites list.
			final int npCs = input.readShort();
			for (c = 0; c < npCs; ++c) {
				Tile tile = new Tile(input);
				if (tile.layer == 0)
					insertSorted(tile, tile.mapY);
				else
					sprites.addElement(tile);
			}
			++GameLoop.scene.loadProgress;
			
			// Example: 20 columns of 16-pixel tiles give 320 pixels, and 8-pixel cells give 40
			// grid columns; the grid is also read column by column.
			pixelWidth = cols * tileSize;
			pixelHeight = rows * tileSize;
			gridCols = pixelWidth / cellSize;
			gridRows = pixelHeight / cellSize;
			collision = new byte[gridRows][gridCols];
			for (c = 0; c < gridCols; ++c)
				for (b = 0; b < gridRows; ++b)
					collision[b][c] = input.readByte();

			input.close();
			++GameLoop.scene.loadProgress;
			
			
			// When the screen is a whole number of tiles wide, the view is exactly the screen;
			// otherwise it is rounded up to the next tile.
			if (Screen.width % tileSize == 0)
				viewWidth = Screen.width;
			else
				viewWidth = Screen.width / tileSize * tileSize
						+ tileSize; 
			
			if (Screen.height % tileSize == 0)
				viewHeight = Screen.height;
			else
				viewHeight = Screen.height / tileSize * tileSize
						+ tileSize;
			
			// off-screen buffer holding the visible tiles plus one extra tile each way
			if (mapImage == null) {
				// release() at the start of the constructor has just nulled mapImage, so a new
				// buffer is made here. It is one tile larger than the view so that a partly
				// scrolled view still fits.
				mapImage = Image.createImage(viewWidth + tileSize, viewHeight + tileSize);
				g = mapImage.getGraphics();
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
						
			// render map image
			
			clampCamera();
			firstCol = cameraX / tileSize;
			firstRow = cameraY / tileSize;
			lastCol = (cameraX + viewWidth) / tileSize;
			lastRow = (cameraY + viewHeight) / tileSize;
			drawTiles(firstCol, firstRow, lastCol, lastRow);
			++GameLoop.scene.loadProgress;
			
			// Must run after the collision grid and spriteBuffer are filled, since it plots both.
			buildMinimap();
			
			++GameLoop.scene.loadProgress;
			// Runs last because it branches on the reversed flag read above.
			initEntities();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Effects are keyed one to one with Screen.animationIds; the guard against null effects during
	 * release avoids touching an array that was never built.
	 */
	private static void initEntities()
	{
		int c;
		
		// Effects are created only when the map is reversed and the game is not paused. They are
		// released only when it is not reversed and is paused. A load keeps a stale paused, so
		// missing effects are created as well.
		if (GameResources.reversed)
		{
			if (GameResources.paused == false || GameResources.effects == null)
			{
				GameResources.effects = new Animation[Screen.animationIds.length];
				for (c = 0; c < GameResources.effects.length; ++c)
					GameResources.effects[c] = new Animation((short) Screen.animationIds[c]);
			}
		}
		else
		{
			if (GameResources.paused)
			{
				for (c = 0; c < Screen.animationIds.length; ++c)
				{
					if (GameResources.effects != null)
					{
						GameResources.effects[c].release();
						GameResources.effects[c] = null;
					}
				}
				GameResources.effects = null;
			}
		}
	}
	
	/**
	 * Loads UI layouts 1 and 5, plus 2 and 3 only in reversed mode. Example: an 84-pixel-wide
	 * background on a 40x20 map gives size 40, scale 1000*80/40 = 2000, an 80x40 map area, and an
	 * x offset of (84-80)/2 = 2.
	 */
	public final void buildMinimap() {
		GameResources.getUiLayout(1);
		GameResources.getUiLayout(5);
		if (GameResources.reversed) {
			GameResources.getUiLayout(2);
			GameResources.getUiLayout(3);
		}  else {
			GameResources.releaseUiLayout(2);
			GameResources.releaseUiLayout(3);
		}
		int size = (rows > cols) ? rows : cols;
		Image miniBG = GameUtil.loadImage("/other/map");
		final int WITDH = miniBG.getWidth();
		final int HEIGHT = miniBG.getHeight();
		minimapScale = 1000 * (WITDH - 4) / size;
		final int ACTUAL_MAP_WITDH = minimapScale * (cols) / 1000;
		final int ACTUAL_MAP_HEIGHT = minimapScale * (rows) / 1000;
		minimapOffsetX = (WITDH - ACTUAL_MAP_WITDH) / 2;
		minimapOffsetY = (HEIGHT - ACTUAL_MAP_HEIGHT) / 2;
		
		minimapImage = Image.createImage(WITDH, HEIGHT);
		Graphics g = minimapImage.getGraphics();

		g.setClip(0, 0, WITDH, HEIGHT);
		
		g.drawImage(miniBG, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x000000);
		// drawRect with width and height 1 outlines a 2x2-pixel square for each positive cell,
		// placed by its cell index times the scale.
		for (int h = 0; h < gridCols; h++) {
			for (int k = 0; k < gridRows; k++) {
				if (collision[k][h] > 0)
					g.drawRect((h * minimapScale / 1000) + minimapOffsetX, (k * minimapScale / 1000) + minimapOffsetY, 1, 1);
			}
		}
		
		// Only Npcs of kind 6 are marked: mode 0 in green, mode 2 in pink, each as a 4x4 square at
		// its tile position.
		int count = GameCanvas2.spriteBuffer.size();

		for (int i = 0; i < count; i++) 
		{
			if (GameCanvas2.spriteBuffer.elementAt(i) instanceof Npc)
			{
				Npc npc = (Npc) GameCanvas2.spriteBuffer.elementAt(i);
				if (npc.kind == 6)
				{
					switch (npc.mode)
					{
					case 0:
					{
						g.setColor(0x00FF00);
						int r, c;

						c =  (npc.mapX / tileSize);
						r = (npc.mapY / tileSize);
						g.fillRect((c * minimapScale / 1000) + minimapOffsetX, (r * minimapScale / 1000) + minimapOffsetY, 4, 4);
					}
						break;

					case 2:
					{
						g.setColor(0xFF0083);
						int r, c;

						c = (npc.mapX / tileSize);
						r = (npc.mapY / tileSize);
	
						g.fillRect((c * minimapScale / 1000) + minimapOffsetX, (r * minimapScale / 1000) + minimapOffsetY, 4, 4);
					}
						break;
					}
				}
			}
		}
		
		// Loaded here because readEntity sets haloEnabled, fogEnabled and fogType before this
		// runs. Fog type 2 uses "/other/fog"; any other type uses "fog1".
		if (haloEnabled)
			haloImage = GameUtil.loadImage("/other/halo");
		else haloImage = null;
		if (fogEnabled)
			switch (fogType)
			{
				case 2:
					fogImage = GameUtil.loadImage("/other/fog");
					break;
				default:
					fogImage = GameUtil.loadImage("/other/fog1");
					break;
			}
		else
		{
			fogImage = null;
			if (fogPoints != null)
			{
				fogPoints.removeAllElements();
				fogPoints = null;
			}
		}
	}
	
	/**
	 * The minimap sits 40 pixels below the top of the screen, and the hero marker is offset by the
	 * same 40.
	 */
	protected final void drawMinimap(Graphics g, int targetX, int targetY) {
		if (minimapHidden)
			return;
		g.drawImage(minimapImage, 0, 40, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xF47983);
		int r, c;
		c =  (GameCanvas2.hero.mapX / tileSize);
		r = (GameCanvas2.hero.mapY / tileSize);
		g.fillRect((c * minimapScale / 1000) + minimapOffsetX, 40 + (r * minimapScale / 1000) + minimapOffsetY, 4, 4);
	}
		
	protected final void toggleMinimap()
	{
		minimapHidden = !minimapHidden;
	}
	
	/**
	 * The clip is reset to the full screen because drawRegion leaves it narrowed to its last
	 * rectangle.
	 */
	protected final void drawHalo(final Graphics g) {
		if (haloEnabled) {
			g.setClip(0, 0, Screen.width, Screen.height);
			g.drawImage(haloImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Every fourth frame, a patch moves one pixel. Direction 2 moves left until it is 20 pixels
	 * left of its origin, then flips to 3, which moves right until it is 20 pixels right. Example:
	 * origin 100, current 80 gives w = -20, so it turns. Patches are drawn in screen space with
	 * the same gameState shift as the map.
	 */
	protected final void drawFog(final Graphics g) {
		if (!fogEnabled || fogPoints == null)
			return;
		
		final int COUNT = fogPoints.size();
		int[] point;
		int w;
		for (int c = 0; c < COUNT; c++) {
			point = fogPoints.elementAt(c);
			if (point[4] % 4 == 0) {
				w = point[1] - point[0];
				
				switch (point[3]) {
				case 2:
					if (w <= -20)
						point[3] = 3;
					else point[1] = point[1] - 1;
					break;
				case 3:
					if (w >= 20)
						point[3] = 2;
					else point[1] = point[1] + 1;
					break;
				}	
			}
			
			int worldX, worldY;
			worldX = point[1] - cameraX;
			worldY = point[2] - cameraY + GameCanvas.gameState;
			
			g.setClip(0, 0, Screen.width, Screen.height);
			g.drawImage(fogImage, worldX, worldY, Graphics.TOP | Graphics.LEFT);
			
			point[4]++;
		}
	}
	
	/**
	 * The record layout is mapId, cameraX, cameraY as ints, then a short id and byte state per map
	 * node, then the skill levels and field levels as ints. loadState reads the same order, so
	 * both must change together.
	 */
	protected final void saveState(final int index)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			int c;
	
			dos.writeInt(mapId);
			dos.writeInt(cameraX);
			dos.writeInt(cameraY);
			
			for (c = 0; c < GameResources.mapNodes.length; ++c) {
				dos.writeShort(GameResources.mapNodes[c].id);
				dos.writeByte(GameResources.mapNodes[c].state);
			}
			
			for (c = 0; c < GameCanvas2.skillLevels.length; ++c)
				dos.writeInt(GameCanvas2.skillLevels[c]);
			
			for (c = 0; c < GameCanvas2.fieldLevels.length; ++c)
				dos.writeInt(GameCanvas2.fieldLevels[c]);
					
			GameUtil.saveRecord(baos.toByteArray(), "map", index);
	
			dos.close();
			baos.close();
		}
		catch (final Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * A missing record throws into the catch, so the fields keep whatever values they already had.
	 */
	private void loadState(final int index)
	{
		try
		{
			final byte[] data = GameUtil.loadRecord("map", index);
			if (data == null)
				throw new Exception();
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
						
			int c;

			mapId = dis.readInt();
			cameraX = dis.readInt();
			cameraY = dis.readInt();

			for (c = 0; c < GameResources.mapNodes.length; ++c)
				GameResources.setMapState(dis.readShort(), dis.readByte());
			
			for (c = 0; c < GameCanvas2.skillLevels.length; ++c)
				GameCanvas2.skillLevels[c] = dis.readInt();
			
			for (c = 0; c < GameCanvas2.fieldLevels.length; ++c)
				GameCanvas2.fieldLevels[c] = dis.readInt();
			
			dis.close();
			bais.close();
		}
		catch (final Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Besides dropping images, this empties every shared sprite list and stops sound. A running
	 * trigger is kept, and only an ended one is released.
	 */
	protected final void release()
	{
		mapImage = null;
		g = null;
		tiles = null;
		collision = null;
		blockImages = null;
		minimapImage = null;
		haloImage = null;
		fogImage = null;
		Tile.imageCache.clear();
		GameCanvas2.inventoryList.removeAllElements();
		
		// sprites
		clearList(sprites);
		clearList(GameCanvas2.spriteBuffer);
		clearList(GameCanvas2.monsters);
		clearList(GameCanvas2.npcs);
		clearList(GameCanvas2.lootPickups);
		clearList(GameCanvas2.projectiles);

		if (GameCanvas.sound != null)
		{
			GameCanvas.sound.stop();
			GameCanvas.sound = null;
		}
		
		if (trigger != null)
		{
			if (trigger.ended)
			{
				trigger.release();
				trigger = null;
			}
		}
	}
	
	/**
	 * Every element must be a MapEntity, or the cast throws.
	 */
	private static void clearList(final Vector<?> list)
	{
		final int count = list.size();
		for (int c = 0; c < count; ++c)
			((MapEntity) list.elementAt(c)).releaseFrames();
		list.removeAllElements();

	}
	

	/**
	 * typeTwoCount counts type 2 monsters; entityCount gives Npcs spawn indexes from 1 in read
	 * order.
	 */
	private int typeTwoCount;
	protected int entityCount;
	/**
	 * After the type byte, each type reads its own fields. Any type not listed reads nothing
	 * further.
	 */
	private void readEntity(final DataInputStream input) throws IOException
	{
		final byte type = input.readByte();
		switch (type)
		{
			case 0:
			{
				int c;
				short id;
				final byte scriptCount = input.readByte();
				// Each script entry is a short id and a byte; five more bytes follow the list.
				if (scriptCount > 0) {
					for (c = 0; c < scriptCount; ++c) {
						id = input.readShort();
						if (id > 0)
							trigger = new ScriptRunner(id);
						input.readByte();
					}
				}
				input.readShort();
				input.readShort();
				input.readByte();
			}
				break;
			case 1:
			// Types 1 and 9 go to the Npc list, while 4 to 7 are placed in depth order in
			// spriteBuffer.
			case 9:
			{
				++entityCount;
				final Npc gameObject = new Npc(type, input);
				gameObject.spawnIndex = entityCount;
				GameCanvas2.npcs.addElement(gameObject);
			}
				break;
			case 2:
			{
				++typeTwoCount;
				final Monster2 monster = new Monster2(input);
				GameCanvas2.monsters.addElement(monster);
			}
				break;
			case 3:
			{
				final Monster monster = new Monster(input);
				GameCanvas2.monsters.addElement(monster);
			}
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			{
				++entityCount;
				final Npc gameObject = new Npc(type, input);
				gameObject.spawnIndex = entityCount;
				insertSorted(gameObject, gameObject.mapY);
			}
			break;
			
			case 8:
			{
				// Layout is kind byte, byte, short x, short y, byte. Kind 1 enables the halo, and
				// kinds 2 and 3 add a fog patch.
				final byte arg1 = input.readByte();
				input.readByte();
				final short fogX = input.readShort();
				final short fogY = input.readShort();
				input.readByte();
				
				switch (arg1)
				{
					case 1:
						haloEnabled = true;
						break;
					case 2:
					case 3:
						fogType = arg1;
						fogEnabled = true;
						// origin x, current x, y, drift direction, frame counter
						final int[] point = new int[5];
						point[0] = fogX;
						point[1] = fogX;
						point[2] = fogY;
						// randomInt(0, 10) is even or odd, giving a starting drift of left (2) or
						// right (3).
						point[3] = ((GameUtil.randomInt(0, 10) % 2) == 0) ? 2 : 3;
						point[4] = 0;
						if (fogPoints == null)
							fogPoints = new Vector<int[]>();
						fogPoints.addElement(point);
						break;
					default:
						break;
				}
				
			}
			break;
		}
	}
	
	/**
	 * This keeps GameCanvas2.spriteBuffer ordered by ascending y. An equal y goes after the existing
	 * ones, so insertion order is kept among ties.
	 */
	private static void insertSorted(final MapEntity sprite, final int top) {
		// A linear scan: with y values 10, 20, 20, 30, a new 20 is inserted at index 3, before the
		// 30.
		final int count = GameCanvas2.spriteBuffer.size();
		boolean added = false;
		for (int i = 0; i < count; i++) {
			if (top < ((MapEntity) GameCanvas2.spriteBuffer.elementAt(i)).mapY)
			{
				GameCanvas2.spriteBuffer.insertElementAt(sprite, i);
				added = true;
				break;
			}
		}
		if (!added)
			GameCanvas2.spriteBuffer.addElement(sprite);
	}

	/**
	 * Upper bounds are applied after lower ones, so a map narrower than the screen ends with a
	 * negative camera, e.g. 200 pixels wide on a 240-pixel screen gives -40. A positive gameState
	 * lets the camera go 2*gameState further down.
	 */
	private void clampCamera()
	{
		if (cameraX < 0)
			cameraX = 0;
		if (cameraY < 0)
			cameraY = 0;
		if (cameraX > pixelWidth - Screen.width)
			cameraX = pixelWidth - Screen.width;
		if (GameCanvas.gameState > 0)
		{
			if (cameraY > pixelHeight - (Screen.height - (GameCanvas.gameState * 2)))
				cameraY = pixelHeight - (Screen.height - (GameCanvas.gameState * 2));
		}
		else
		{	
			if (cameraY > pixelHeight - Screen.height)
				cameraY = pixelHeight - Screen.height;
		}
	}
	
	/**
	 * Columns are updated first, over the new row range, and rows second, over the new column
	 * range. Example: a 256-pixel buffer and cameraX 200 give srcX 200 and endX 440 % 256 = 184,
	 * so 56 pixels are copied from x 200 and 184 from x 0.
	 */
	protected final void render(final Graphics g)
	{
		clampCamera();
		int c, b;
		c = cameraX / tileSize;
		b = cameraY / tileSize;
		final int nextLastCol = (cameraX + viewWidth) / tileSize;
		final int nextLastRow = (cameraY + viewHeight) / tileSize;
		
		if (c != firstCol || nextLastCol != lastCol)
		{
			// Only the strip that entered on the right, or on the left, is drawn; slots that
			// scrolled out are simply overwritten later.
			if (nextLastCol > lastCol)
				drawTiles(lastCol + 1, b, nextLastCol, nextLastRow);
			else if (c < firstCol)
				drawTiles(c, b, Math.min(firstCol - 1, nextLastCol), nextLastRow);
			firstCol = c;
			lastCol = nextLastCol;
		}
		if (b != firstRow || nextLastRow != lastRow)
		{
			if (nextLastRow > lastRow)
				drawTiles(c, lastRow + 1, nextLastCol, nextLastRow);
			else if (b < firstRow)
				drawTiles(c, b, nextLastCol, Math.min(firstRow - 1, nextLastRow));
			firstRow = b;
			lastRow = nextLastRow;
		}
		
		c = mapImage.getWidth();
		b = mapImage.getHeight();
		// The view's start and end are taken modulo the buffer size; an end below the start means
		// the view wraps past the buffer edge on that axis.
		int srcX = cameraX % c;
		int srcY = cameraY % b;
		int endX = (cameraX + viewWidth) % c;
		int endY = (cameraY + viewHeight) % b;
		
		final boolean same1 = srcX <= endX;
		final boolean same2 = srcY <= endY;
		
		if (same1 && same2) // all in
			drawRegion(g, srcX, srcY, viewWidth, viewHeight, 0, 0);
		else if (same2) // left & right split
		{
			int split = c - srcX;
			drawRegion(g, srcX, srcY, split, viewHeight, 0, 0);
			drawRegion(g, 0, srcY, endX, viewHeight, split, 0);
		}
		else if (same1) // top & bottom split
		{
			int split = b - srcY;
			drawRegion(g, srcX, srcY, viewWidth, split, 0, 0);
			drawRegion(g, srcX, 0, viewWidth, endY, 0, split);
		}
		else
		{
			int splitx = c - srcX;
			int splity = b - srcY;
			
			drawRegion(g, srcX, srcY, splitx, splity, 0, 0);
			drawRegion(g, 0, srcY, endX, splity, splitx, 0);
			drawRegion(g, srcX, 0, splitx, endY, 0, splity);
			drawRegion(g, 0, 0, endX, endY, splitx, splity);
		}
	}

	/**
	 * Clips to the destination rectangle, then draws the whole buffer shifted so the source point
	 * lands there; both are moved down by gameState.
	 */
	private final void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY)
	{
		g.setClip(destX, destY + GameCanvas.gameState, width, height);
		g.drawImage(mapImage, destX - srcX, destY - srcY + GameCanvas.gameState, 0);
	}
	
	/**
	 * Each call closes a quarter of the gap, using an arithmetic shift. For direction 0, with
	 * marginTop 160, cameraY 100 and targetY 200, the gap is 100 - 40 = 60, so the camera moves up
	 * 15 to 85. Directions 0 and 1 follow y only past a margin and recenter x; 2 and 3 do the
	 * reverse.
	 */
	protected final void followCamera(int targetX, int targetY, int dirc) {
		switch (dirc) {
		case 0:
			if (targetY - cameraY < marginTop) {
				cameraY = cameraY - (cameraY - (targetY - marginTop) >> 2);
			}
			if (targetX - cameraX < Screen.width / 2) {
				cameraX = cameraX - (cameraX - (targetX - Screen.width / 2) >> 2);
			} else if (targetX - cameraX > Screen.width / 2) {
				cameraX = cameraX + (targetX - Screen.width / 2 - cameraX >> 2);
			}
			break;
		case 1:
			if (targetY - cameraY > Screen.height - marginBottom) {
				cameraY = cameraY + (targetY - Screen.height + marginBottom - cameraY >> 2);
			}
			if (targetX - cameraX < Screen.width / 2) {
				cameraX = cameraX - (cameraX - (targetX - Screen.width / 2) >> 2);
			} else if (targetX - cameraX > Screen.width / 2) {
				cameraX = cameraX + (targetX - Screen.width / 2 - cameraX >> 2);
			}
			break;
		case 2:
			if (targetX - cameraX < marginLeft) {
				cameraX = cameraX - (cameraX - (targetX - marginLeft) >> 2);
			}
			if (targetY - cameraY < Screen.height / 2) {
				cameraY = cameraY - (cameraY - (targetY - Screen.height / 2) >> 2);
			} else if (targetY - cameraY > Screen.height / 2) {
				cameraY = cameraY + (targetY - Screen.height / 2 - cameraY >> 2);
			}
			break;
		case 3:
			if (targetX - cameraX > Screen.width - marginLeft) {
				cameraX = cameraX + (targetX - Screen.width + marginLeft - cameraX >> 2);
			}
			if (targetY - cameraY < Screen.height / 2) {
				cameraY = cameraY - (cameraY - (targetY - Screen.height / 2) >> 2);
			} else if (targetY - cameraY > Screen.height / 2) {
				cameraY = cameraY + (targetY - Screen.height / 2 - cameraY >> 2);
			}
			break;
		}

		clampCamera();
	}
	/**
	 * Does not clamp; the next render or followCamera call does.
	 */
	protected final void centerCamera(final int x, final int y)
	{
		cameraX = x - (Screen.width >> 1);
		cameraY = y - (Screen.height >> 1);
	}

	private final void drawTiles(final int startCol, final int startRow, final int endCol, final int endRow)
	{
		// Buffer size in tiles, used as the wrap modulus for slot positions.
		final int numCols = mapImage.getWidth() / tileSize;
		final int numRows = mapImage.getHeight() / tileSize;
		int px,py;
		int c, b;
		
		// Negative starts are raised to 0, and the loops also stop at the map's last row and
		// column.
		int mapStartCol = (startCol < 0) ? 0 : startCol;
		int mapStartRow = (startRow < 0) ? 0 : startRow;
		
		for (b = mapStartRow; b <= endRow && b < rows; ++b) {
			for (c = mapStartCol; c <= endCol && c < cols; ++c)
			{
				// Tiles are placed modulo the buffer size in tiles, to match the modulo in render.
				// A tile in column c always lands in the same buffer slot, which is cleared to the
				// buffer's black first, so an empty cell shows nothing of the column there before.
				px = (c % numCols) * tileSize;
				py = (b % numRows) * tileSize;
				g.setColor(0x000000);
				g.fillRect(px, py, tileSize, tileSize);
				if (tiles[b][c][0] >= 0 && tiles[b][c][1] > 0)
					GameUtil.drawRegion(g, blockImages[tiles[b][c][0]], px, py,
							tiles[b][c][3] * tileSize, tiles[b][c][4] * tileSize, tileSize, tileSize,
							tiles[b][c][2]);
			}
		}
	}
}
