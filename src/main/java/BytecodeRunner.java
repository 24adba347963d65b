import java.io.InputStream;

/**
 * This class handles processing the bytecode of the script files (*.scr).
 */
public class BytecodeRunner
{
	/**
	 * The bytecode stored, one byte array per block.
	 */
	private static byte[][] pages;
	
	/**
	 * Number of pages loaded so far.
	 */
	private static byte pageCount;
	
	/**
	 * Temporary value read from an opcode argument.
	 */
	private static short lastValue;
	
	/**
	 * The current index of the page in the bytecode pages currently being
	 * processed. Used by execute.
	 */
	private static byte pageIndex;
	
	/**
	 * Current position in the page[pageIndex] of the bytecode being processed.
	 */
	private static byte pos;
	
	/**
	 * Current opcode being processed. Used by execute.
	 */
	private static short opcode;
	
	/**
	 * Whether or not processing on the current bytecode should continue.
	 */
	private static boolean running;

	/**
	 * Initializes the pages variable to 255 elements.
	 */
	public static void reset()
	{
		pages = null;
		System.gc();
		// Page indices are stored in signed bytes, so only indices 0 to 127 can be reached from
		// execute.
		pages = new byte[255][];
		pageCount = 0;
	}

	/**
	 * Loads the bytecode from the given file.
	 * @param fileName Name of the resource file to load into the pages array.
	 * @return Index of the first page of bytecode loaded.
	 */
	public static byte loadPages(String fileName)
	{
		byte numPages = 0;
		try
		{
			InputStream in = MHJR.commonObj.openResource(fileName);
			// The file format is a page count, then for each page its length byte followed by that
			// many opcode bytes. Pages are appended after the ones already loaded.
			numPages = (byte) in.read();
			for (int i = 0; i < numPages; i++)
			{
				byte amount = (byte) in.read();
				pages[pageCount + i] = new byte[amount];
				for (int j = 0; j < amount; j++)
					pages[pageCount + i][j] = (byte) in.read();
			}
			// pageCount only advances after the whole file has been read. If a read throws, the
			// slots written so far will be overwritten by the next load.
			pageCount += numPages;
			in.close();
		}
		catch (Exception e)
		{
		}
		// Returns the index of the first page from this file. Sprite kinds add this base to
		// page-relative state numbers.
		return (byte) (pageCount - numPages);
	}

	/**
	 * Processes the bytecode associated with a given sprite in pages.
	 * @param sprite The sprite whose associated bytecode is to be processed.
	 */
	public static void execute(Sprite sprite)
	{
		if (pageIndex == -1)
			return;

		running = true;
		sprite.visible = true;
		// The page is found from state plus kind. When the run ends, state is stored back relative
		// to kind.
		pageIndex = (byte) (sprite.state + sprite.kind);
		pos = sprite.subState;
		do
		{
			opcode = pages[pageIndex][pos++];
			opcode &= 0xFF;
			// Opcodes 0-127 set an animation frame and end this update. Every sprite update
			// therefore stops on a frame opcode or on one of the explicit stop opcodes.
			if ((opcode & 128) == 0)//0-127 opcode
			{
				sprite.setFrame(opcode & 127);
				running = false;
			}
			else if (opcode >= 128 && opcode <= 159)
			{
				sprite.behavior = (byte) (opcode & 31);//128-159 opcode
			}
			else if (opcode >= 160 && opcode <= 175)
			{
				sprite.animTimer = (byte) (opcode & 15);//160-175 opcode
			}
			else if (opcode >= 176 && opcode <= 191)
			{
				sprite.frameTick = (byte) (opcode & 15);//176-191 opcode
			}
			else
			switch (opcode)
			{
			case 192://flip direction
				sprite.flags ^= 1;
				break;
			case 193:
				sprite.setTargetVelocityX(readShort());
				break;
			case 194:
				sprite.targetVelocityY = readShort();
				break;
			case 195:
				sprite.setVelocityX(readShort());
				break;
			case 196:
				sprite.velocityY = readShort();
				break;
			case 197://jump forward
				// Jumps are relative to the offset byte itself. For example, an offset of 3 read
				// at pos 10 continues at pos 13.
				pos += pages[pageIndex][pos];
				break;
			case 198:
				sprite.stateTick = pages[pageIndex][pos++];
				break;
			case 199://CONTINUE if stateTick==0, else count down and jump
				if (sprite.stateTick == 0)
				{
					pos++;
				}
				else
				{
					sprite.stateTick--;
					pos += pages[pageIndex][pos];
				}
				break;
			case 200://CALL
				pageIndex = (byte) (pages[pageIndex][pos] + sprite.kind);
				pos = 0;
				break;
			case 201://CALL at position
				// Both operands, page then position, are read from the calling page.
				lastValue = pages[pageIndex][pos++];
				pos = pages[pageIndex][pos];
				pageIndex = (byte) (lastValue + sprite.kind);
				break;
			case 202:
				if ((sprite.flags & 8) != 0)
				{
					// Moving pos back onto this opcode makes the next update test the flag again.
					// The sprite waits here until bit 8 clears.
					pos--;
					running = false;
				}
				break;
			case 203:
				if ((sprite.flags & 8) == 0)
				{
					pos--;
					running = false;
					sprite.flags &= ~8;
				}
				break;
			case 204:
				sprite.flags &= ~8;
				break;
			case 205:
				sprite.flags |= 8;
				break;
			case 207://stop until next update
				running = false;
				break;
			// Falling through into 208 is intended. The variable change happens and this update
			// also stops, so the next opcode starts the next update.
			case 211://subState starts on next opcode
				running = false;
			case 208://add 1 to a script variable
				Assets.camera.vars[pages[pageIndex][pos++] & 0xFF]++;
				break;
			case 212://subState starts on next opcode
				running = false;
			case 209://subtract 1 from a script variable
				Assets.camera.vars[pages[pageIndex][pos++] & 0xFF]--;
				break;
			case 213://subState starts on next opcode
				running = false;
			case 210:
				lastValue = (short) (pages[pageIndex][pos++] & 0xFF);
				Assets.camera.vars[lastValue] = (short) pages[pageIndex][pos++];
				break;
			case 214:	// call sub-routine, saving the return position
				// Only one return address is kept, in returnState, returnPos and returnTick, so
				// sub-routine calls cannot be nested. A second 214 before 215 overwrites the
				// first.
				sprite.returnState = (byte) (pageIndex - sprite.kind);
				pageIndex = (byte) (pages[pageIndex][pos++]+ sprite.kind);
				sprite.returnPos = pos;
				pos = 0;
				sprite.returnTick = sprite.stateTick;
				break;
			case 215://return from sub-routine
				pageIndex = (byte) (sprite.returnState + sprite.kind);
				pos = sprite.returnPos;
				sprite.stateTick = sprite.returnTick;
				break;
			case 216:
				if ((sprite.flags & 8) == 0)
					pos++;
				else
					pos += pages[pageIndex][pos];
				break;
			case 217:
				if ((sprite.flags & 8) != 0)
					pos++;
				else
					pos += pages[pageIndex][pos];
				break;
			case 218:// increase/decrease health & stuff
				lastValue = readShort();
				Assets.player.adjustHealth(lastValue);
				if(lastValue<0) //player is hurt
					Assets.playSound(4);
				break;
			case 219:
				sprite.savedAnimTimer = sprite.animTimer;
				break;
			case 220:
				sprite.animTimer = sprite.savedAnimTimer;
				break;
			case 221:
				sprite.savedTargetVelocityX = sprite.targetVelocityX;
				sprite.savedTargetVelocityY = sprite.targetVelocityY;
				sprite.savedVelocityX = sprite.velocityX;
				sprite.savedVelocityY = sprite.velocityY;
				sprite.targetVelocityX = 0;
				sprite.targetVelocityY = 0;
				sprite.velocityX = 0;
				sprite.velocityY = 0;
				break;
			case 222:
				sprite.targetVelocityX = sprite.savedTargetVelocityX;
				sprite.targetVelocityY = sprite.savedTargetVelocityY;
				sprite.velocityX = sprite.savedVelocityX;
				sprite.velocityY = sprite.savedVelocityY;
				break;
			case 223:
				sprite.behavior = pages[pageIndex][pos++];
				break;
			case 224://kill this sprite
				sprite.initialized = false;
				sprite.animTimer = 99;
				running = false;
				break;
			case 225:
				sprite.blinkTimer = 255;
				break;
			case 226:
				sprite.offsetY = pages[pageIndex][pos++];
				break;
			case 227:
				sprite.active = false;
				break;
			case 228:
				sprite.offsetX = pages[pageIndex][pos++];
				break;
			case 229:
				sprite.velocityX = -sprite.velocityX;
				sprite.targetVelocityX = -sprite.targetVelocityX;
				sprite.flags ^= 1;
				break;
			case 230://wait until the masked tick matches
				// The operand reads are ordered so that the mask is at pos and the expected value
				// is at pos+1. On a mismatch pos goes back two, to the opcode, and the same wait
				// runs again on the next tick.
				if((GameCanvas.tick&pages[pageIndex][pos++])==pages[pageIndex][pos])
				{
					pos++;
				}
				else
				{
					pos-=2;
					running = false;
				}
				break;
			case 231:
				sprite.boundsW = pages[pageIndex][pos++];
				break;
			}
		}
		while (running);
		sprite.state = (byte) (pageIndex - sprite.kind);
		sprite.subState = pos;
	}

	static short argHigh;
	static short argLow;

	/**
	 * Utility function for the execute method. Reads a 16 bit value from the current
	 * page at the current pos.
	 * @return The short read from the bytecode array.
	 */
	private static short readShort()
	{
		argHigh = (short) pages[pageIndex][pos++];
		argLow = (short) pages[pageIndex][pos++];
		// Arguments are big-endian and signed. For example, bytes 0x01 0x2C give 300, and 0xFF
		// 0x9C give -100.
		return (short) (((argHigh& 0xFF) << 8) | (argLow & 0xFF));
	}

	/**
	 * Calls a page as sub-routine for the sprite, saving its return position.
	 * @param sprite The sprite to have its state set.
	 * @param state The new state for the sprite.
	 */
	public static void callPage(Sprite sprite, byte state)
	{
		// This mirrors opcode 214 for calls made from Java code. Opcode 215 returns to the page
		// and position saved here.
		sprite.returnState = sprite.state;
		sprite.state = state;
		sprite.returnPos = sprite.subState;
		sprite.subState = 0;
		sprite.returnTick = sprite.stateTick;
	}
}
