import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level of one area: its tiles, the view onto them and the sprites of its map objects.
 *
 * Data files are plain text of whole numbers. A map ("m0".."m11", the bonus stage "mb") starts
 * with "width height startX startY returnX returnY objects", then one line of width characters
 * per tile row ('1'-'4' solid, '5'-'6' water, '7'-'9' scenery, anything else empty; tile n is the
 * n-th 24x24 cell of the tile image), then one line "id cellX cellY spawnFlag" per object. The
 * object table "objects" has one line per id: "id script page flags cellOffsetX cellOffsetY
 * offsetX offsetY anchorX anchorY boundsW boundsH image variant", where script 0 is pickups.scr
 * (EventSprite) and 1 is enemy24.scr (FlyingEnemy), and page is relative to that script.
 */
public class Camera
{
	public static int cameraX, cameraY;
	public static int shakeTime;
	public short[] vars = new short[256];
	public int levelWidth, levelBottomY, spawnX, spawnY;

	private Image tiles;
	private byte[] map;
	private int mapW, mapH;
	private int[] objId, objX, objY, objFlag;
	private boolean[] objGone;
	private Sprite[] objSprite;
	private int[][] table;
	private Vector sprites = new Vector();

	private byte[] data;
	private int at;

	public Camera(String tiles, int area, boolean timed, int startPoint) throws Exception
	{
		this.tiles = Assets.findImage(tiles + ".png");
		read(timed ? "mb" : "m" + area);
		mapW = num();
		mapH = num();
		spawnX = num();
		spawnY = num();
		int returnX = num(), returnY = num();
		if (startPoint == 1)
		{
			spawnX = returnX;
			spawnY = returnY;
		}
		int count = num();
		// Skips the rest of the header line, so map rows start at a line start; the header must
		// end in '\n'.
		while (data[at++] != '\n') { }
		map = new byte[mapW * mapH];
		for (int r = 0; r < mapH; r++)
		{
			for (int c = 0; c < mapW; c++)
			{
				byte ch = data[at + c];
				// Only '1'..'9' become tiles 1-9; any other character, space included, is empty.
				// Each row needs at least mapW characters.
				map[r * mapW + c] = (byte) (ch >= '1' && ch <= '9' ? ch - '0' : 0);
			}
			at += mapW;
			// Skips past the '\n', so a '\r' or extra characters at a row's end are ignored.
			while (data[at++] != '\n') { }
		}
		objId = new int[count];
		objX = new int[count];
		objY = new int[count];
		objFlag = new int[count];
		objGone = new boolean[count];
		objSprite = new Sprite[count];
		for (int i = 0; i < count; i++)
		{
			objId[i] = num();
			objX[i] = num();
			objY[i] = num();
			objFlag[i] = num();
		}
		levelWidth = mapW * 24;
		levelBottomY = mapH * 24;
	}

	/**
	 * Reads the object table, whose pages are made relative to the script bases loaded by now.
	 */
	public void prepare() throws Exception
	{
		read("objects");
		// Ids must lie in 0..63; an id the file lacks leaves its row null.
		table = new int[64][];
		while (at < data.length)
		{
			int[] row = new int[13];
			int id = num();
			for (int i = 0; i < 13; i++)
				row[i] = num();
			table[id] = row;
			// Skipping trailing whitespace lets the loop end at the data's end; num() has no end
			// check of its own and would run past it.
			while (at < data.length && data[at] <= ' ')
				at++;
		}
		data = null;
	}

	private void read(String name) throws Exception
	{
		InputStream in = MHJR.commonObj.openResource(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
			out.write(b);
		in.close();
		data = out.toByteArray();
		at = 0;
	}

	private int num()
	{
		// Any byte but a digit or '-' separates numbers. A number must remain, or this walks past
		// the end of data.
		while (data[at] != '-' && (data[at] < '0' || data[at] > '9'))
			at++;
		boolean negative = data[at] == '-';
		if (negative)
			at++;
		int value = 0;
		while (at < data.length && data[at] >= '0' && data[at] <= '9')
			value = value * 10 + data[at++] - '0';
		return negative ? -value : value;
	}

	private int tile(int x, int y)
	{
		// Outside the level is empty. Negative values need this test because division truncates
		// toward zero: x = -10 would map to column 0.
		if (x < 0 || y < 0 || x >= levelWidth || y >= levelBottomY)
			return 0;
		return map[y / 24 * mapW + x / 24];
	}

	private boolean solid(int x, int y)
	{
		int t = tile(x, y);
		return t >= 1 && t <= 4;
	}

	private boolean water(int x, int y)
	{
		int t = tile(x, y);
		return t == 5 || t == 6;
	}

	/**
	 * Centres the view on a sprite, kept inside the level; snap jumps there, else it eases.
	 */
	public void follow(Sprite s, boolean snap)
	{
		// The view is 176x208; the sprite's x lands mid-view (88) and its feet 120 px below the
		// top.
		int x = s.pixelX - 88, y = s.pixelY - 120;
		// Right and bottom are clamped before left and top, so a level smaller than the view pins
		// to 0.
		if (x > levelWidth - 176)
			x = levelWidth - 176;
		if (x < 0)
			x = 0;
		if (y > levelBottomY - 208)
			y = levelBottomY - 208;
		if (y < 0)
			y = 0;
		if (snap)
		{
			cameraX = x;
			cameraY = y;
		}
		else
		{
			// Eases a quarter of the gap per call. The shift rounds down, so a gap of -3 still
			// closes but one of +3 gives 0: the view may stop up to 3 px short to the right or
			// below.
			cameraX += (x - cameraX) >> 2;
			cameraY += (y - cameraY) >> 2;
		}
		if (shakeTime > 0)
			cameraY += (--shakeTime & 1) == 0 ? 3 : -3;
	}

	public static void track()
	{
		Assets.camera.follow(GameCanvas.animPlayer, false);
	}

	public void respawn(PlayerSprite p, boolean snap)
	{
		follow(p, snap);
	}

	/**
	 * Makes a sprite for each map object near the view that has none and is not gone; full first
	 * drops the map's sprites so that all of them start afresh.
	 */
	public void refresh(boolean full)
	{
		for (int i = 0; i < objId.length; i++)
		{
			if (full && objSprite[i] != null)
			{
				sprites.removeElement(objSprite[i]);
				objSprite[i] = null;
			}
			int x = objX[i] * 24, y = objY[i] * 24;
			// The window reaches 120 px past each side of the view, taken at the object's cell
			// corner. Gone objects and ones with a live sprite are skipped, so none is made twice.
			if (!objGone[i] && objSprite[i] == null && x > cameraX - 120 && x < cameraX + 296
					&& y > cameraY - 120 && y < cameraY + 328)
				objSprite[i] = make(objId[i], objX[i], objY[i], objFlag[i], false);
		}
	}

	private Sprite make(int id, int cellX, int cellY, int spawnFlag, boolean mirrored)
	{
		// prepare() must have run and the id be in the table, or t is null.
		int[] t = table[id];
		Sprite s = t[0] == 0 ? (Sprite) new EventSprite(Assets.pickupPages) : new FlyingEnemy(Assets.enemyPages);
		// mirrored adds flag bit 0 to the table's flags; every value is cut to a byte.
		s.init((byte) t[1], (byte) 0, (byte) (t[2] | (mirrored ? 1 : 0)), cellX, cellY, (byte) t[3],
				(byte) t[4], (byte) t[5], (byte) t[6], (byte) t[7], (byte) t[8], (byte) t[9], (byte) t[10],
				(byte) t[11], (byte) spawnFlag, (byte) 0, (byte) 0, (byte) t[12]);
		if (!s.initialized)
			return null;
		sprites.addElement(s);
		return s;
	}

	public void spawnObject(int id, int cellX, int cellY, boolean mirrored)
	{
		// Not linked to a map object: refresh never remakes it and its end marks nothing gone.
		make(id, cellX, cellY, 0, mirrored);
	}

	public void spawn(byte state, byte subState, byte flags, int x, int y, byte offsetX, byte offsetY,
			byte anchorX, byte anchorY, byte boundsW, byte boundsH, byte imageIndex, byte variant)
	{
		EventSprite s = new EventSprite(Assets.pickupPages);
		// Pixels become cell plus offset: x 53 is cell 2, offset 5.
		s.init(state, subState, flags, x / 24, y / 24, (byte) (x % 24), (byte) (y % 24), offsetX, offsetY,
				anchorX, anchorY, boundsW, boundsH, imageIndex, (byte) 0, (byte) 0, (byte) 0, variant);
		if (s.initialized)
			sprites.addElement(s);
	}

	/** A splash where the player walks in water (pickups.scr page 22). */
	public void placeAt(int x, int y)
	{
		spawn((byte) 22, (byte) 0, (byte) 4, x, y, (byte) 8, (byte) 16, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0);
	}

	/** Dust behind a running enemy (pickups.scr page 23). */
	public void spawnDust(int x, int y)
	{
		spawn((byte) 23, (byte) 0, (byte) 4, x, y, (byte) 8, (byte) 14, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0);
	}

	/** Drops a sprite for good: its map object does not come back. */
	public static void removeSprite(Sprite s)
	{
		// step() then drops it from the list and marks its map object gone.
		s.initialized = false;
	}

	/** Drops a sprite that left the range; its map object comes back near the view. */
	public static void onOutOfRange(Sprite s)
	{
		if (s == Assets.player)
			return;
		Camera c = Assets.camera;
		// Unlinking before step()'s sweep keeps the object from being marked gone, so refresh can
		// make it anew.
		for (int i = 0; i < c.objSprite.length; i++)
			if (c.objSprite[i] == s)
				c.objSprite[i] = null;
		s.initialized = false;
	}

	/**
	 * Runs every sprite's logic and move, then marks contacts with the player and with the
	 * player's attacks, then drops the sprites that ended.
	 */
	public void step()
	{
		// Sprites added in this pass join at the end and first act next step; removal waits for
		// the sweep so indexes hold.
		int n = sprites.size();
		for (int i = 0; i < n; i++)
		{
			Sprite s = (Sprite) sprites.elementAt(i);
			if (s instanceof EventSprite)
				((EventSprite) s).act();
			else
				((FlyingEnemy) s).act();
			if (s.initialized)
				s.update();
		}
		PlayerSprite p = Assets.player;
		n = sprites.size();
		for (int i = 0; i < n; i++)
		{
			Sprite s = (Sprite) sprites.elementAt(i);
			if (meets(s, p))
			{
				// Contact sets 0x10 and parent; nothing here clears them.
				s.flags |= 0x10;
				s.parent = p;
			}
			if (s instanceof FlyingEnemy)
				for (int j = 0; j < n; j++)
				{
					Sprite a = (Sprite) sprites.elementAt(j);
					if ((a.flags & 0x20) != 0 && meets(s, a))
					{
						s.flags |= 0x10;
						s.parent = a;
					}
				}
		}
		// Backwards, so a removal never shifts sprites still to visit.
		for (int i = n - 1; i >= 0; i--)
		{
			Sprite s = (Sprite) sprites.elementAt(i);
			if (!s.initialized)
			{
				sprites.removeElementAt(i);
				for (int j = 0; j < objSprite.length; j++)
					if (objSprite[j] == s)
					{
						objSprite[j] = null;
						// Still linked means it ended itself rather than leaving the range; the
						// object never returns.
						objGone[j] = true;
					}
			}
		}
	}

	private static boolean meets(Sprite a, Sprite b)
	{
		// anchorX..anchorY is each box's horizontal span and boundsW..boundsH its vertical one,
		// relative to pixelX and pixelY; boxes that only touch don't meet.
		return a.pixelX + a.anchorX < b.pixelX + b.anchorY && b.pixelX + b.anchorX < a.pixelX + a.anchorY
				&& a.pixelY + a.boundsW < b.pixelY + b.boundsH && b.pixelY + b.boundsW < a.pixelY + a.boundsH;
	}

	/**
	 * The sprite against the tiles; pixelY is its feet. Sets flag 2 (grounded), stepHeight,
	 * collision, groundGap (the gap below) and groundY (the water's top row, or 0).
	 */
	public void collide(Sprite s)
	{
		s.collision = 0;
		s.stepHeight = 0;
		int x = s.pixelX, y = s.pixelY;
		// the feet: the first solid row passed since the last update, lifted to the top of it
		int r = s.velocityY > 0 ? ((s.posYFixed - s.velocityY) >> 4) + 1 : y;
		if (r > y)
			r = y;
		while (r <= y && !solid(x, r))
			r++;
		if (r <= y)
		{
			// Climbs to the top of the solid column; tile() is 0 above the level, so this ends.
			// Feet at 105 in a floor topped at 96 are lifted 10 to 95.
			while (solid(x, r - 1))
				r--;
			s.stepHeight = y - r + 1;
			s.pixelY = y = r - 1;
			s.posYFixed = y << 4;
			// Only a landing from a fall reports collision 3.
			if (s.velocityY > 0)
			{
				s.velocityY = 0;
				s.collision = 3;
			}
			s.flags |= 2;
			s.groundGap = 0;
		}
		else
		{
			s.flags &= ~2;
			int gap = 0;
			// Capped at 99, which is also what no ground below gives.
			while (gap < 99 && !solid(x, y + 1 + gap))
				gap++;
			s.groundGap = (short) gap;
		}
		// the sides, from the top of the box down to just above the feet
		int top = y + s.boundsW, low = y - 6;
		if (top > low)
			top = low;
		int side = x + s.anchorX;
		if (s.velocityX < 0 && solidSpan(side, top, low))
		{
			// Moves the left edge to the next cell: side 50 moves 22 px to 72.
			s.pixelX += side / 24 * 24 + 24 - side;
			s.collision = 1;
		}
		side = x + s.anchorY;
		if (s.velocityX > 0 && solidSpan(side, top, low))
		{
			// Moves the right edge to the previous cell's last pixel: side 50 moves 3 px to 47.
			s.pixelX -= side - side / 24 * 24 + 1;
			s.collision = 2;
		}
		if (s.collision == 1 || s.collision == 2)
		{
			// Resyncs the fixed-point position, else the next update undoes the push.
			s.posXFixed = s.pixelX << 4;
			s.velocityX = 0;
			x = s.pixelX;
		}
		// the head
		if (s.velocityY < 0 && solid(x, top))
		{
			s.pixelY += top / 24 * 24 + 24 - top;
			s.posYFixed = s.pixelY << 4;
			s.velocityY = 0;
			s.collision = 3;
		}
		// water: the top row of the water the feet stand in
		r = s.pixelY;
		if (water(x, r))
		{
			while (water(x, r - 1))
				r--;
			s.groundY = r;
		}
		else
			s.groundY = 0;
	}

	private boolean solidSpan(int x, int top, int low)
	{
		// Sampled every 12 px, under a tile's 24, so no solid cell in the span is missed.
		for (int y = top; y < low; y += 12)
			if (solid(x, y))
				return true;
		return solid(x, low);
	}

	public void drawBackground(Graphics g)
	{
		int c0 = cameraX / 24, r0 = cameraY / 24;
		// 9 columns and 10 rows cover a 176x208 view starting part way into a cell.
		for (int r = r0; r <= r0 + 9; r++)
			for (int c = c0; c <= c0 + 8; c++)
			{
				int t = tile(c * 24, r * 24);
				if (t != 0)
				{
					int x = c * 24 - cameraX, y = r * 24 - cameraY;
					g.setClip(x, y, 24, 24);
					g.clipRect(0, 0, 176, 208);
					// The image is shifted so its t-th 24 px cell sits under the clip: tile 3
					// draws from 48 px to the left.
					g.drawImage(tiles, x - (t - 1) * 24, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		g.setClip(0, 0, 176, 208);
	}

	public void drawForeground(Graphics g)
	{
		for (int i = 0; i < sprites.size(); i++)
			((Sprite) sprites.elementAt(i)).draw(g);
		g.setClip(0, 0, 176, 208);
	}

	public void release()
	{
		sprites.removeAllElements();
		map = null;
		tiles = null;
		table = null;
		// refresh() and onOutOfRange() use objSprite and must not run after this.
		objSprite = null;
	}
}
