/*
 * Shared static game state and helpers: a bit array of progress flags with 13 slots per area,
 * outlined text drawing laid out for a 176-pixel-wide screen, image loading and sprite-sheet
 * drawing, and tone sound loading and playback. Call initFlags before any flag method, loadImages
 * before findImage or the sprite drawers, and loadSounds before playSound. Sprite drawing pairs
 * images[id] with spriteData[id], so both arrays share the same id order. The text drawers compare
 * the font against smallFont by reference to choose between a thin and a thick outline.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Assets {
	/**
	 * The drawing helpers give any font other than smallFont, bigFont included, the extra shadow
	 * and outline passes.
	 */
	public static Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	// progress, kept by SaveData
	public static int easyTotal = 0, midTotal = 0, hardTotal = 0, speedItems = 0, ammo = 0;
	public static int easyCount = 0, midCount = 0, hardCount = 0;

	// loading
	public static SaveData saveData;
	public static LocaleText texts;
	public static Camera camera;
	public static PlayerSprite player;

	public static LoadingScreen loadingScreen;
	public static int lives;
	public static byte animPages, pickupPages;

	// fieldflags
	public static byte[] flags;

	public static int currentArea, highestArea;

	// image/sound resources
	public static String[] imageNames;
	public static Image[] images;
	public static Form errorForm;
	public static boolean errorShown = false;

	/**
	 * One row per sheet in images order, so only ids 0 to 2 are valid here; each sprite is four
	 * shorts (source x, source y, width, height), read at index*4.
	 */
	public static final short[][] spriteData = new short[][] {
			new short[] { 0, 0, 160, 68, 0, 68, 176, 32, 0, 84, 176, 16, 0, 84, 176, 31, 0, 115, 64, 18, 64, 115, 64,
					18, 128, 115, 15, 7, 164, 0, 12, 10, 164, 10, 12, 10, 164, 20, 12, 10, 166, 30, 10, 12, 167, 42, 9,
					12, 0, 133, 24, 20, 24, 133, 24, 20, 48, 133, 24, 20, 72, 133, 24, 20, 96, 133, 24, 20, 120, 133,
					24, 20, 0, 153, 24, 20, 24, 153, 24, 20, 48, 153, 24, 20, 144, 115, 21, 24, 144, 139, 19, 21, 72,
					153, 48, 24, 120, 160, 48, 24, 0, 173, 9, 12, 9, 173, 6, 12, 15, 173, 9, 12, 24, 173, 9, 12, 33,
					173, 10, 12, 43, 173, 9, 12, 52, 173, 9, 12, 61, 173, 9, 12, 167, 115, 9, 12, 167, 127, 9, 12, 0,
					185, 25, 11, 25, 185, 25, 11, 50, 185, 25, 11, 75, 185, 25, 11, 165, 140, 11, 19, 166, 54, 10, 11,
					165, 199, 11, 19, 107, 177, 13, 14, 148, 199, 17, 17, 123, 184, 53, 15, 0, 196, 28, 14, 28, 196, 28,
					14, 56, 196, 28, 14, 84, 196, 28, 14, 112, 191, 11, 19, 0, 210, 74, 16, 74, 210, 19, 21, 93, 210,
					19, 21, 112, 210, 19, 21, 133, 199, 7, 7, 72, 177, 9, 8, 123, 201, 10, 9, 176, 0, 16, 16, 176, 16,
					16, 15, 176, 31, 16, 14, 176, 45, 16, 14, 176, 59, 16, 40, 176, 99, 16, 16, 176, 115, 16, 16, 176,
					131, 16, 16, 176, 147, 16, 16, 176, 163, 16, 16, 176, 179, 16, 16, 0, 230, 48, 42, 48, 230, 48, 42,
					96, 230, 48, 42, 144, 230, 48, 42, 176, 199, 11, 17, 140, 199, 6, 6, 0, 0, 0, 0 },
			new short[] { 0, 0, 24, 48, 24, 0, 24, 48, 48, 0, 24, 48, 72, 0, 24, 48, 96, 0, 24, 48, 120, 0, 24, 48, 144,
					0, 24, 48, 168, 0, 24, 48, 192, 0, 24, 48, 216, 0, 24, 48, 240, 0, 24, 48, 264, 0, 24, 48, 288, 0,
					24, 48, 312, 0, 24, 48, 336, 0, 24, 48, 360, 0, 24, 48, 384, 0, 24, 48, 408, 0, 24, 48, 0, 96, 24,
					48, 24, 96, 24, 48, 24, 96, 24, 48, 72, 96, 24, 48, 96, 96, 24, 48, 120, 96, 24, 48, 144, 96, 24,
					48, 168, 96, 24, 48, 192, 96, 24, 48, 216, 96, 24, 48, 240, 96, 24, 48, 264, 96, 24, 48, 288, 96,
					24, 48, 312, 96, 24, 48, 336, 96, 24, 48, 360, 96, 24, 48, 384, 96, 24, 48, 408, 96, 24, 48, 0, 192,
					32, 48, 32, 192, 32, 48, 64, 192, 32, 48, 96, 192, 32, 48, 128, 192, 32, 48, 0, 0, 0, 0, 360, 192,
					24, 48, 384, 192, 24, 48, 408, 192, 24, 48, 246, 224, 32, 32, 246, 192, 32, 32 },
			new short[] { 0, 0, 24, 23, 24, 0, 24, 23, 48, 0, 24, 23, 72, 0, 24, 23, 96, 0, 24, 23, 120, 0, 24, 23,
					144, 0, 24, 23, 168, 0, 24, 23, 0, 46, 24, 23, 24, 46, 24, 23, 48, 46, 24, 23, 72, 46, 24, 23, 96,
					46, 24, 23, 120, 46, 24, 23, 144, 46, 24, 23, 168, 46, 24, 23, 0, 92, 24, 14, 0, 120, 24, 14, 24,
					92, 24, 28, 48, 92, 24, 22, 72, 92, 24, 31, 96, 92, 24, 32, 120, 92, 20, 20, 140, 92, 20, 20, 160,
					92, 20, 20, 120, 132, 20, 12, 140, 132, 20, 12, 0, 148, 24, 20, 24, 148, 24, 20, 48, 148, 24, 20,
					166, 132, 26, 8, 162, 148, 30, 9, 72, 156, 24, 23, 96, 156, 24, 23, 120, 156, 24, 23, 146, 165, 24,
					23, 192, 0, 37, 67, 192, 67, 37, 67, 192, 134, 37, 67, 229, 0, 37, 67, 266, 0, 37, 67, 229, 67, 37,
					67, 266, 67, 37, 67, 229, 134, 37, 67, 266, 134, 37, 67 } };
	public static int currentSound;
	public static Sound[] sounds;
	private static byte soundCount = 10;

	/**
	 * Exact byte count read for sound i; one entry per sound, soundCount in all.
	 */
	private static int[] soundSizes = new int[] { 211, 311, 28, 58, 37, 34, 65, 121, 309, 156 };
	private static int[] colors = new int[] { 0x000000, 0x000000, 0x0000FF, 0x000000, 0x0000FF, 0x0000FF, 0x000000,
			0x000000, 0x000000, 0x000000 };

	public static void initFlags() {
		// 25 bytes hold 200 flag bits, enough for the area slots and flag 189.
		flags = new byte[25];
	}

	public static void setFlag(final int flag) {
		// The byte is flag/8 and the bit is flag%8; for example flag 189 sets bit 5 of byte 23.
		flags[flag >> 3] |= 1 << (flag % 8);
	}

	public static boolean isFlagSet(final int flag) {
		if ((flags[flag >> 3] & (1 << (flag % 8))) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isCollected(int index) {
		// Each area owns 13 consecutive bits; for example area 2 with index 5 reads flag 31, which
		// is byte 3, bit 7.
		return isFlagSet(currentArea * 13 + index);
	}

	public static void markCollected(int index) {
		setFlag(currentArea * 13 + index);
	}

	public static void countProgress() {
		easyCount = 0;
		midCount = 0;
		hardCount = 0;

		// Only slots 0 to 11 are counted: 0-3 are easy, 4-7 mid and 8-11 hard, while slot 12 of
		// the area is never counted.
		for (int i = 0; i < 12; i++) {
			if (isCollected(i)) {
				if (i < 4) {
					easyCount++;
				} else if (i < 8) {
					midCount++;
				} else {
					hardCount++;
				}
			}
		}
	}

	public static boolean isAreaDone(int area) {
		// check if all stages in area completed
		for (int i = 0; i < 12; i++) {
			// Returns false at the first unset slot, so only all 12 set bits make an area done.
			if (!isFlagSet(area * 13 + i)) {
				return false;
			}
		}
		return true;
	}

	public static void drawRightText(Graphics g, String msg, int outline, int col, int y) {
		// The right margin is 2 pixels before drawOutlinedText adds its 4; a 50-pixel string gives
		// x = 124 and is drawn at 128.
		drawOutlinedText(smallFont, g, msg, outline, col, 176 - (smallFont.stringWidth(msg) + 2), y);
	}

	public static void drawCenteredText(Graphics g, String msg, int outline, int col, int yPixel, Font font) {
		// Subtraction binds tighter than the shift, so this is (176 - width) / 2; a 100-pixel
		// string starts at 38, then is shifted to 42.
		drawOutlinedText(font, g, msg, outline, col, 176 - font.stringWidth(msg) >> 1, yPixel);
	}

	public static void drawOutlinedText(Font font, Graphics g, String msg, int outline, int col, int x, int yPixel) {
		// Every pass is drawn up and left of x, so this shift keeps the outline from reaching past
		// the given position.
		x += 4;

		// medium shadow
		g.setFont(font);
		// The fill colour goes down first, so the later outline passes overwrite any pixels they
		// share with it.
		g.setColor(col);
		g.drawString(msg, x, yPixel, Graphics.TOP | Graphics.LEFT);
		if (font != smallFont) {
			g.drawString(msg, x, yPixel - 1, Graphics.TOP | Graphics.LEFT);
		}
		if (font != smallFont) {
			g.drawString(msg, x - 1, yPixel, Graphics.TOP | Graphics.LEFT);
		}

		// outline
		g.setColor(outline);
		// With smallFont this single offset pass is the whole outline; other fonts get three more
		// passes that widen it to two pixels up and left.
		g.drawString(msg, x - 1, yPixel - 1, Graphics.TOP | Graphics.LEFT);
		if (font != smallFont) {
			g.drawString(msg, x - 2, yPixel - 2, Graphics.TOP | Graphics.LEFT);
		}
		if (font != smallFont) {
			g.drawString(msg, x - 1, yPixel - 2, Graphics.TOP | Graphics.LEFT);
		}
		if (font != smallFont) {
			g.drawString(msg, x - 2, yPixel - 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawOutlinedChar(Font font, Graphics g, char ch, int outline, int col, int x, int yPixel) {
		x += 4;

		// medium shadow
		g.setFont(font);
		g.setColor(col);
		g.drawChar(ch, x, yPixel, Graphics.TOP | Graphics.LEFT);
		if (font != smallFont) {
			g.drawChar(ch, x, yPixel - 1, Graphics.TOP | Graphics.LEFT);
		}
		if (font != smallFont) {
			g.drawChar(ch, x - 1, yPixel, Graphics.TOP | Graphics.LEFT);
		}

		// outline
		g.setColor(outline);
		g.drawChar(ch, x - 1, yPixel - 1, Graphics.TOP | Graphics.LEFT);

		if (font != smallFont) {
			g.drawChar(ch, x - 2, yPixel - 2, Graphics.TOP | Graphics.LEFT);
		}
		if (font != smallFont) {
			g.drawChar(ch, x - 1, yPixel - 2, Graphics.TOP | Graphics.LEFT);
		}
		if (font != smallFont) {
			g.drawChar(ch, x - 2, yPixel - 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawRainbowText(Font font, Graphics g, String msg, int[] cols, int outline, int[] yAdjust) {
		// The start x is centred like drawCenteredText, taking the whole string width including
		// spaces.
		int cx = 176 - font.stringWidth(msg) >> 1, col = 0;
		char currentChar;

		// render
		for (int i = 0; i < msg.length(); i++) {
			currentChar = msg.charAt(i);

			if (currentChar != ' ') {
				// yAdjust is indexed by character position, so it must be at least as long as msg,
				// while the colour index cycles separately.
				drawOutlinedChar(font, g, currentChar, outline, cols[col], cx, yAdjust[i]);
			}

			// advance
			col++;
			// The colour advances on spaces as well, so a space still uses up one colour in the
			// cycle.
			if (col == cols.length) {
				col = 0;
			}

			cx += font.charWidth(currentChar);
		}
	}

	public static void loadImages() {
		// setup filename array
		imageNames = new String[7];
		images = new Image[imageNames.length];

		imageNames[0] = "static.png";
		imageNames[1] = "moorhen.png";
		imageNames[2] = "enemy.png";
		imageNames[3] = "spring.png";
		imageNames[4] = "springpara.png";
		imageNames[5] = "summer.png";
		imageNames[6] = "summerpara.png";

		int i = 0;

		// load images
		try {
			while (i < imageNames.length) {
				images[i] = Image.createImage("/MHJR/res/" + imageNames[i]);
				// Counted once per image, so the loading screen sees seven steps when all images
				// load.
				++LoadingScreen.progress;

				System.gc();
				System.gc();
				System.gc();
				System.gc();
				++i;
			}
		} catch (Exception e) {
			// show error msg
			images[0] = null;
			// Images from the failed one onward stay null, and image 0 is cleared as well.
			System.gc();
			errorForm = new Form(LocaleText.texts[60]);
			errorForm.append(LocaleText.texts[61]);
			final Command exitCmd = new Command(LocaleText.texts[9], Command.EXIT, 0);
			errorForm.addCommand(exitCmd);
			// Exit commands on the error form go to the loading screen.
			errorForm.setCommandListener(loadingScreen);
			Display.getDisplay(MHJR.commonObj).setCurrent(errorForm);
			// Blocks here until errorShown becomes true; this loop does not set it.
			while (!errorShown) {
			}
		}
	}

	public static Image findImage(final String name) {
		for (int i = 0; i < imageNames.length; i++) {
			// Needs an exact, case-sensitive match of the file name, and gives null if there is
			// none.
			if (name.compareTo(imageNames[i]) == 0) {
				return images[i];
			}
		}
		return null;
	}

	public static void drawSprite(Graphics g, int id, int index, int xPixel, int yPixel) {
		// The clip is the sprite's width and height at the destination, and it stays set on g
		// after this call.
		g.setClip(xPixel, yPixel, spriteData[id][(index << 2) + 2], spriteData[id][(index << 2) + 3]);
		// The whole sheet is drawn, shifted so the sprite's source corner falls on xPixel, yPixel;
		// for id 0, index 1 (0, 68, 176, 32) the sheet goes to (xPixel, yPixel - 68) and a 176×32
		// area shows.
		g.drawImage(images[id], xPixel - spriteData[id][index << 2], yPixel - spriteData[id][(index << 2) + 1], Graphics.TOP | Graphics.LEFT);
	}

	public static void drawSpriteClipped(Graphics g, int id, int index, int xPixel, int yPixel, int clipX, int clipW) {
		// Only the horizontal clip comes from the caller, which lets a sprite be cut off part way
		// across; the height still comes from the record.
		g.setClip(clipX, yPixel, clipW, spriteData[id][(index << 2) + 3]);
		g.drawImage(images[id], xPixel - spriteData[id][index << 2], yPixel - spriteData[id][(index << 2) + 1], Graphics.TOP | Graphics.LEFT);
	}

	// loading
	public static byte playerPages, enemyPages;

	public static void loadSounds() {
		// prepare sounds array
		sounds = new Sound[soundCount];

		InputStream is;
		byte[] soundData;
		for (int i = 0; i < soundCount; i++) {
			// get a stream + buffer big enough for that particular sound
			if (MHJR.compatMode && (i == 2 || i == 4 || i == 5)) {
				is = MHJR.commonObj.openResource("as" + i + ".ott");
			} else {
				is = MHJR.commonObj.openResource("s" + i + ".ott");
			}
			soundData = new byte[soundSizes[i]];

			// read in sound
			try {
				for (int j = 0; j < soundSizes[i]; j++) {
					// read() returns -1 at the end of the stream, which is stored here as the byte
					// -1 if a file is shorter than its listed size.
					soundData[j] = (byte) is.read();
				}
				is.close();
			} catch (Exception e) {
			}

			sounds[i] = new Sound(soundData, Sound.FORMAT_TONE);
		}
	}

	public static void playSound(int id) {
		currentSound = id;
		// Sound plays only when SaveData.soundOff is 0. currentSound is still recorded either way.
		if (SaveData.soundOff == 0) {
			try {
				// Plays with a loop count of 1, and any failure from the player is ignored.
				sounds[id].play(1);
			} catch (Exception e) {
			}
		}
	}
}
