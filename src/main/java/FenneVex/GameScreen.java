/*
 * Runs the game's main canvas. A thread paces frames to at least 50 ms, and the static gameState
 * moves it from splash and resource preload (0) to the menu canvas (1) and the game scene (2); -1
 * ends the app. Resources come from .rpk packs indexed by /1.rpk and land in per-type arrays, each
 * governed by one flag byte. Menu screens form a state machine: navigateMenu turns keys into
 * commands, commandAction picks the next state number and changeState builds that screen, keeping
 * previousState as the back target. High score tables, sound flags and game progress are kept in
 * records of the "sdat" store, written and read in matching order.
 */
package FenneVex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the Canvas for both menus and play, and as the CommandListener for itself and for the
 * name entry TextBox, so every soft key and menu choice ends in commandAction.
 */
public final class GameScreen extends Canvas implements Runnable, CommandListener
{
	private static final String[] fileExtensions =
	{
		null, ".png", ".mid", ".str", null, ".dat", ".plt", ".gtf", ".mmf", ".mp3", ".wav", ".qcp"
	};
	/**
	 * Loaded resources by [type][index]. Only types whose count is above zero get an array, and
	 * slot 0 is never allocated. Type 1 entries may hold an Image; the others hold raw byte
	 * arrays.
	 */
	private Object[][] resources;
	/**
	 * Has one slot per type, all set to null by the constructor. closeStreams closes slots from 1
	 * up and then drops the whole array.
	 */
	private RecordStore[] recordStores;
	private final int[] resourceCounts;
	/**
	 * Holds one flag byte per resource of every type, laid out flat so that resource (type, index)
	 * sits at typeBase[type] + index. It is the same array object as Strings.resourceFlags, so the
	 * bit changes made here are visible there too.
	 */
	private final byte[] resourceFlags;
	/**
	 * Filled lazily by loadResourceIndex on the first loadResource call. For resource i of a type,
	 * entry i is the start and entry i + 1 is the end; entry 0 is never read from the index and
	 * stays 0.
	 */
	private int[][] resourceOffsets;
	private byte[][] resourceFileIds;
	/**
	 * Gives where each type's block starts in resourceFlags, with slot 0 holding the total. Counts
	 * {x, 3, 2} give typeBase[1] = 0, typeBase[2] = 3 and typeBase[0] = 5.
	 */
	private int[] typeBase;
	private int loadPass;
	private FenneVex_2 midlet;
	/**
	 * One-byte record written over a resource record whose load failed, in loadRecordResource.
	 */
	private static final byte[] zeroByte = new byte[]
	{
		0
	};
	private byte[] pendingData;
	/**
	 * Static, yet set only by the constructor. The static readFileInto depends on a GameScreen
	 * having been built first.
	 */
	private static Class resourceClass;
	/**
	 * The pack stream stays open between loadResource calls, so successive resources from the same
	 * pack are read one after another without reopening it.
	 */
	private InputStream resourceStream;
	private DataInputStream resourceData;
	/**
	 * Pack number that resourceStream belongs to. A request for a different pack closes the stream
	 * and opens "/<id>.rpk".
	 */
	private int currentFileId;
	private Image splashImage;
	/**
	 * Phase 0 shows the splash while advanceAnimation counts; phase 1 drops the splash, preloads
	 * resources and builds the menu.
	 */
	private int phase;
	private Command startCommand;
	public Command nextCommand;
	public Command okCommand;
	public Command backCommand;
	public Command prevCommand;
	public Command incrementCommand;
	/**
	 * Holds one element. The sound screen builds one row per element, and each element is stored
	 * as one boolean in record 3.
	 */
	public boolean musicEnabled[] =
		{
			true
		};	
	/**
	 * Target of the back command. changeState records the old state here unless leaving 98, and
	 * several of its cases overwrite it to fix the back target.
	 */
	public int previousState;
	private boolean saveExists;
	private boolean isContinue;
	private String menuMessage;
	private String menuMessageTitle;
	public GameScreen2 gameEngine;
	public SplashScreen scene;
	private String lastPlayerName;
	private String highScoreNames[][];
	// This two dimensional array holds all the high score names for 13 tables
	// Each table has 5 entries, one for each of the 5 top high scores

	private int highScoreScores[][];
	// This two dimensional array holds all the high scores for 13 tables
	// Each table has 5 entries, one for each of the 5 top high scores

	private TextBox nameInput;
	// The TextBox for retrieving the player's name, to store it as a high score

	public MenuCanvas menu;
	// Alias for the MenuCanvas instance

	private boolean savedMusicFlags[];
	/**
	 * Menu state number. It stays -4 until the first changeState, and the screen for each number
	 * is built in changeState.
	 */
	public int state;
	public int currentItem = 0;
	/**
	 * Running total of bytes that loadResource has read from pack files.
	 */
	int bytesRead = 0;
	private byte animTimer = 0;
	private byte animReady = 0;
	public boolean firstRun = true;
	/**
	 * 0 runs the splash and preload, 1 the menu canvas, 2 the game scene. -1 stops the run loop,
	 * which then exits the app.
	 */
	public static byte gameState = 0;
	public final byte modeZero = 0;
	public final byte modeOne = 1;
	public final byte modeTwo = 2;
	InputStream midiStream;
	public Player midiPlayer;
	/**
	 * Set together with demo mode on the first move into play; handleKeyPress clears it when key
	 * -6 arrives.
	 */
	public static boolean levelPending;
	/**
	 * Starts true and is cleared the first time commandAction switches into demo mode, so that
	 * switch happens at most once per run.
	 */
	public boolean allowTransition;
	/**
	 * Set when help is opened from the main menu (99), so helpBackLabel in stateForLabel leads
	 * back to 99 rather than to the pause menu 25.
	 */
	public boolean returnToTitle;
	public boolean gameRunning;
	private static int levelScores[] =
	{ 5800, 8976, 430, 442, 407, 288, 114, 310 };

	/**
	 * Returns true only if record 1 of "sdat" holds the four-byte marker {1,1,1,1}, or the store
	 * could be rebuilt, and at least 5120 bytes remain free.
	 */
	private boolean validateSaveData()
	{
		boolean valid = false;

		byte[] data;

		if ((data = GameScreen2.readRecord("sdat", 1)) == null
				|| data.length != 4 || data[0] != 1 || data[1] != 1
				|| data[2] != 1 || data[3] != 1)
		{
			// A missing or different marker wipes the whole store before it is rebuilt from
			// defaults.
			GameScreen2.deleteStore("sdat");

			for (int row = 0; row < 13; row++)
			{
				for (int col = 0; col < 5; col++)
				{
					highScoreNames[row][col] = new String("XXX");
					highScoreScores[row][col] = 0;
				}
			}
			lastPlayerName = "";

			// The && chain writes the tables (record 2) first, then a zeroed 80-byte progress
			// record (4), then the marker (1) last. If any earlier write fails the marker is not
			// written, so the next start rebuilds again.
			if (saveHighScores()
					&& GameScreen2.writeRecord("sdat", 4, new byte[80])
					&& GameScreen2.writeRecord("sdat", 1,
							new byte[]
							{ 1, 1, 1, 1 }))
			{
				valid = true;
			}
		}
		else
		{
			valid = true;
		}

		if (valid)
		{
			// Checked even when the marker was valid, so a nearly full store makes the method
			// return false.
			int available = GameScreen2.getSizeAvailable("sdat");

			if (available < 5120)
			{
				valid = false;
			}
		}

		return valid;
	}

	public final void toggleMusic(boolean off)
	{
		if (off)
		{
			musicEnabled[0] = !musicEnabled[0];
		}
	}

	/**
	 * Writes all 65 entries row by row as UTF name then int score, then lastPlayerName, into
	 * record 2. loadHighScores must read them in exactly this order. With defaults each entry
	 * takes 2 + 3 + 4 = 9 bytes, so 65 entries plus an empty name make 587 bytes.
	 */
	private boolean saveHighScores()
	{
		boolean saved = false;

		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		DataOutputStream dout = new DataOutputStream(buf);

		try
		{
			// This is the order the high scores are saved in...
			for (int row = 0; row < 13; row++)
			{
				for (int col = 0; col < 5; col++)
				{
					dout.writeUTF(highScoreNames[row][col]);
					dout.writeInt(highScoreScores[row][col]);
				}
			}

			dout.writeUTF(lastPlayerName);

			byte[] data = buf.toByteArray();
			dout.close();
			// Any exception while writing leaves saved false, and insertHighScore returns that
			// result.
			saved = GameScreen2.writeRecord("sdat", 2, data);
		}
		catch (Exception ex)
		{
		}

		return saved;
	}

	/**
	 * Writes one boolean per sound flag to record 3, the record that loadSoundFlags reads at
	 * startup. commandAction calls it when leaving the sound screen by back.
	 */
	private final boolean saveMusicFlags()
	{
		boolean result = false;

		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(buf);

			for (int i = 0; i < musicEnabled.length; i++)
			{
				dout.writeBoolean(musicEnabled[i]);
			}
			byte[] data = buf.toByteArray();
			dout.close();

			result = GameScreen2.writeRecord("sdat", 3, data);
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * Command labels come from Strings, so Strings.load must run first. commandAction tells these
	 * commands apart by identity, not by label.
	 */
	private final void createCommands()
	{
		startCommand = new Command(Strings.mainMenuLabel, Command.CANCEL, 2);

		nextCommand = new Command(Strings.menuLabel, Command.EXIT, 1);
		okCommand = new Command(Strings.okLabel, Command.OK, 1);
		backCommand = new Command(Strings.backLabel, Command.BACK, 2);
		// prevCommand and incrementCommand have empty labels. navigateMenu fires them for left and
		// right keys.
		prevCommand = new Command("", Command.SCREEN, 1);
		incrementCommand = new Command("", Command.SCREEN, 2);
	}

	/**
	 * Reads record 2 in the order saveHighScores wrote it. Any exception stops the read, so
	 * entries not yet reached keep their earlier values.
	 */
	private void loadHighScores()
	{
		try
		{
			DataInputStream din = GameScreen2.openRecordStream("sdat", 2);

			for (int row = 0; row < 13; row++)
			{
				for (int col = 0; col < 5; col++)
				{
					highScoreNames[row][col] = new String(din.readUTF());
					highScoreScores[row][col] = din.readInt();
				}
			}

			// The last name typed is stored after the tables and fills the name box the next time
			// a score is entered.
			lastPlayerName = din.readUTF();
			din.close();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The order here matters. Strings and commands come first, then the score arrays, which
	 * validateSaveData may fill with defaults before loadHighScores overwrites them. The resource
	 * tables are built next, and the frame thread starts last, once every field it uses is set.
	 */
	GameScreen(FenneVex_2 midlet)
	{
		allowTransition = true;
		state = -4;
		saveExists = false;

		Strings.load();
		createCommands();

		// Sized like musicEnabled, so changeState can copy the flags one for one when the sound
		// screen opens.
		savedMusicFlags = new boolean[musicEnabled.length];

		highScoreNames = new String[13][5];
		highScoreScores = new int[13][5];
		validateSaveData();
		loadHighScores();
		loadSoundFlags();

		// Both references share the Strings arrays, so the flag bits set by loading are seen
		// through Strings as well.
		resourceCounts = Strings.resourceCounts;
		resourceFlags = Strings.resourceFlags;
		resourceOffsets = null;
		resourceFileIds = null;
		loadPass = 0;
		pendingData = null;
		// Starts at 2; the first loadResource still opens a stream, because resourceStream is
		// null.
		currentFileId = 2;
		splashImage = null;
		phase = 0;
		setFullScreenMode(true);
		this.midlet = midlet;
		resourceClass = getClass();
		int numTypes = resourceCounts.length;
		int cumulativeIndex = 0;
		resources = new Object[numTypes][];
		recordStores = new RecordStore[numTypes];
		typeBase = new int[numTypes];

		// Type 0 is skipped, so resources[0] stays null and typeBase[0] ends up as the total
		// resource count.
		for (int type = 1; type < numTypes; type++)
		{
			int count = resourceCounts[type];

			if (count > 0)
			{
				resources[type] = new Object[count];
			}
			typeBase[type] = cumulativeIndex;
			recordStores[type] = null;
			cumulativeIndex += count;
		}
		typeBase[0] = cumulativeIndex;

		try
		{
			// If loading fails, splashImage stays null and the failure is only printed.
			splashImage = Image.createImage("/3win");
		}
		catch (Exception ex)
		{
			System.out.println("Load image imglogo  Error in run"
					+ ex);
		}
		// The thread runs run(), which repeats updateState, repaint and serviceRepaints until
		// gameState becomes -1.
		startThread();
	}

	public final void startThread()
	{
		Thread loader = new Thread(this);
		loader.start();
	}

	/**
	 * For each type with resources, loads every entry flagged as packed (0x40) and for startup
	 * (0x04) that is not yet loaded (0x08), then closes every stream. Because loadedCount and
	 * previousCount both stay 0, the loop breaks after one sweep of each type.
	 */
	private void preloadResources() throws IOException, RecordStoreException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(64);
		int baseOffset = 0;
		loadPass = 0;
		int numTypes = resourceCounts.length;

		for (int type = 1; type < numTypes; type++)
		{
			int count = resourceCounts[type];

			if (count < 1)
			{
				continue;
			}

			while (loadPass < 3)
			{
				int previousCount = 0;
				int loadedCount = 0;

				for (int index = 0; index < count; index++)
				{
					// Holds the index currently being swept and is exposed publicly while loading
					// runs.
					currentItem = index;
					byte flags;

					// 0x40: packed in the .rpk files, 0x04: load at startup, 0x08: already loaded
					if (((flags = resourceFlags[baseOffset + index]) & 0x40) != 0)
					{
						if ((flags & 4) != 0 && (flags & 8) == 0)
						{
							loadResource(type, index);
							Thread.yield();
						}
					}
					else
					{
						Thread.yield();
					}
				}

				if (buffer.size() > 0)
				{
					loadedCount = 0;
				}

				buffer.reset();

				if (loadedCount >= previousCount)
				{
					break;
				}
			}
			// baseOffset moves by each type's count, so it tracks typeBase[type] for the flag
			// lookups above.
			baseOffset += count;
		}
		closeStreams(buffer);
	}

	/**
	 * Closes the given stream, then the open pack stream, then the record stores from slot 1 up.
	 * Failures are ignored at each step so the later closes still run.
	 */
	private void closeStreams(OutputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (Exception ex)
		{
		}
		try
		{
			if (resourceStream != null)
			{
				resourceStream.close();
			}
		}
		catch (Exception ex)
		{
		}
		// With resourceStream null, the next loadResource reopens a pack instead of reading from a
		// closed stream.
		resourceStream = null;
		resourceData = null;

		if (recordStores != null)
		{
			int count = recordStores.length;

			for (int idx = 1; idx < count; idx++)
			{
				closeRecordStore(recordStores[idx]);
			}
		}
		recordStores = null;
	}

	/**
	 * The cast holds only for entries stored as raw bytes, not for an Image from
	 * loadRecordResource.
	 */
	private final byte[] getResourceBytes(int type, int index)
	{
		return (byte[]) resources[type][index];
	}

	/**
	 * Wraps the stored bytes in a new stream on each call, so every caller reads from the start.
	 */
	public final DataInput getResourceInput(int type, int index)
	{
		return new DataInputStream(new ByteArrayInputStream(
				getResourceBytes(type, index)));
	}

	/**
	 * Layout of /1.rpk for each type from 1 up: an int count, then count pairs of int offset and
	 * byte pack id. Arrays get count + 1 slots, with the file's entries at 1 to count.
	 */
	private final void loadResourceIndex() throws IOException
	{
		InputStream indexStream = resourceClass
				.getResourceAsStream("/1.rpk");
		DataInputStream indexData = new DataInputStream(indexStream);

		resourceOffsets = new int[resourceCounts.length][];
		resourceFileIds = new byte[resourceCounts.length][];

		for (int type = 1; type < resourceCounts.length; type++)
		{
			int readInt = indexData.readInt();
			resourceOffsets[type] = new int[readInt + 1];
			resourceFileIds[type] = new byte[readInt + 1];

			for (int index = 1; index <= readInt; index++)
			{
				resourceOffsets[type][index] = indexData.readInt();
				resourceFileIds[type][index] = indexData.readByte();
			}
		}
		indexData.close();
	}

	/**
	 * Reads one packed resource and sets bit 8. Any failure, including a resource without 0x40, is
	 * swallowed and leaves bit 8 clear, so a later call tries again.
	 */
	private final void loadResource(int type, int index)
	{
		try
		{
			int base = typeBase[type];
			byte flags;

			// Already loaded
			if (((flags = resourceFlags[base + index]) & 8) != 0)
			{
				return;
			}

			// Not stored in the .rpk packs
			if ((flags & 0x40) == 0)
			{
				throw new IOException();
			}

			if (resourceOffsets == null)
			{
				loadResourceIndex();
			}
			// The offsets only give the size. Bytes are read from the stream's current position,
			// so resources in one pack must be loaded in pack order.
			int start = resourceOffsets[type][index];
			int end = resourceOffsets[type][index + 1];

			// The pack is reopened only when there is no stream or the id differs from the pack
			// last read.
			if (resourceStream == null
					|| currentFileId != resourceFileIds[type][index])
			{
				if (resourceStream != null)
				{
					resourceStream.close();
					resourceStream = null;
				}
				resourceStream = resourceClass
						.getResourceAsStream("/"
								+ resourceFileIds[type][index] + ".rpk");
				resourceData = new DataInputStream(resourceStream);
			}
			currentFileId = resourceFileIds[type][index];
			byte[] data;
			int size;

			// A negative end means the size is -end; a negative start means the size is end;
			// otherwise the size is the difference. Offsets 100 and 160 give 60 bytes, and an end
			// of -40 gives 40 bytes.
			if (end < 0)
			{
				size = -end;
			}
			else if (start < 0)
			{
				size = end;
			}
			else
			{
				size = end - start;
			}
			data = new byte[size];
			resourceData.readFully(data, 0, data.length);
			bytesRead += data.length;
			// savedType keeps the real type for storing, because type may be set to 0 just below.
			int savedType = type;

			// 0x20: keep the raw bytes whatever the type
			if ((flags & 0x20) != 0)
			{
				type = 0;
			}

			// Without 0x20, types 1 and 3 are read only to move the stream past them and nothing
			// is stored. Their bit 8 is still set below.
			switch (type)
			{
				case 1:
				case 3:
					break;
				default:
					resources[savedType][index] = data;
					break;
			}
			resourceFlags[base + index] |= 8;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Fills buffer from the named resource until it is full or the stream ends, and returns the
	 * number of bytes read. A 10-byte buffer and a 4-byte file return 4. read returns 0 only once
	 * the buffer is full, and that ends the loop.
	 */
	private static final int readFileInto(String filename, byte[] buffer)
			throws IOException
	{
		InputStream pipeStream = resourceClass
				.getResourceAsStream(filename);
		DataInputStream dataStream = new DataInputStream(pipeStream);
		int total = 0;
		int length = buffer.length;
		int bytesRead;

		while ((bytesRead = dataStream
				.read(buffer, total, length - total)) >= 1)
		{
			total += bytesRead;
		}
		pipeStream.close();
		return total;
	}

	/**
	 * 0xf7 clears only bit 8, so the entry counts as unloaded again and loadResource will read it
	 * anew.
	 */
	public final void releaseResource(int type, int index)
	{
		int base = typeBase[type];
		resources[type][index] = null;
		resourceFlags[base + index] &= 0xf7;
	}

	/**
	 * Reads resource (type, index) from record store "res<type>". Record ids in a RecordStore
	 * start at 1, hence index + 1.
	 */
	private final void loadRecordResource(int type, int index)
			throws IOException, Exception, RecordStoreException
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(recordStoreName(type),
					false);
			byte[] data = store.getRecord(index + 1);
			int savedType = type;

			if ((resourceFlags[typeBase[type] + index] & 0x20) != 0)
			{
				type = 0;
			}

			// Type 1 is turned into an Image and type 3 is dropped. Other types, and any entry
			// with 0x20, are kept as bytes.
			switch (type)
			{
				case 1:
					resources[type][index] = Image.createImage(data, 0,
							data.length);
					break;
				case 3:
					break;
				default:
					resources[savedType][index] = data;
					break;
			}
		}
		catch (Exception ex)
		{
			// A failed load overwrites the record with one zero byte, then rethrows to the caller.
			// If opening the store failed, store is null and nothing is written.
			if (store != null)
			{
				store.setRecord(index + 1, zeroByte, 0, 1);
			}
			throw ex;
		}
		finally
		{
			closeRecordStore(store);
		}
		closeRecordStore(store);
	}

	/**
	 * Type 6 gives "res6".
	 */
	private final String recordStoreName(int id)
	{
		return "res" + id;
	}

	/**
	 * A null store is ignored, and a close failure is printed rather than thrown.
	 */
	private final void closeRecordStore(RecordStore store)
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception ex)
			{
				System.out.println("Error in close doCloseRecordStore : "
						+ ex);
			}
		}
	}

	/**
	 * Counts animTimer up to 40. The call after that resets it to 0 and sets phase 1, so the
	 * splash lasts 41 frames, about 2050 ms at the 50 ms minimum frame. animReady turns to 1 once
	 * the timer reaches 20 and is never reset here.
	 */
	public void advanceAnimation()
	{
		if (animTimer < 40)
		{
			animTimer++;
		}
		else
		{
			animTimer = 0;
			phase = 1;
		}

		if (animTimer >= 20)
		{
			animReady = 1;
		}
	}

	/**
	 * Runs one frame of logic for the current gameState. run calls it before each repaint, so
	 * paint sees the state this method leaves.
	 */
	public void updateState()
	{
		switch (gameState)
		{
			case 0:
			{
				switch (phase)
				{
					case 0:
					{
						advanceAnimation();
						break;
					}
					case 1:
					{
						// The frame that set phase 1 has already painted the loading text, which
						// stays on screen while this frame blocks on the preload.
						splashImage = null;

						try
						{
							preloadResources();
						}
						catch (RecordStoreException ex)
						{
						}
						catch (IOException ex)
						{
						}
						int stage = 0;

						try
						{
							// gameState is set to 1 before building the engine and menu, so the
							// next frame goes to the menu branch and the preload never runs twice.
							gameState = 1;
							gameEngine = new GameScreen2(this);
							midlet.game = gameEngine;
							menu = new MenuCanvas(this);
							scene = new SplashScreen(gameEngine, this,
									midlet, menu);
							gameEngine.setScreen(scene);
							stage = 1;
							scene.state = 1;
							stage = 2;

							// Only the first run calls startNewGame, which ends in
							// changeState(99), the animated main menu.
							if (firstRun)
							{
								startNewGame();
								stage = 3;
								firstRun = false;
							}
						}
						catch (Exception ex)
						{
							// stage shows how far construction got: 0 before the scene was set, 1
							// and 2 after it, 3 after startNewGame.
							System.out.println("33333-----" + ex
									+ "   debug=" + stage);
						}
						break;
					}
				}
				break;
			}
			// The menu only needs updates while its main menu animation runs.
			case 1:
			{
				if (menu.animating)
				{
					menu.update();
				}
				break;
			}
			case 2:
			{
				if (!SplashScreen.loaded)
				{
					// elapsedTime is milliseconds since the last frame. No frames run while
					// SplashScreen.loaded is set, and resuming through changeState(24) resets
					// timestamp so the pause is not counted.
					long currentTime = System.currentTimeMillis();
					gameEngine.elapsedTime = currentTime
							- gameEngine.timestamp;
					gameEngine.timestamp = currentTime;
					gameEngine.evStartRun();
				}
				break;
			}
		}
	}

	/**
	 * Keeps each frame to at least 50 ms. A frame that took 30 ms sleeps 20 ms, and a frame of 50
	 * ms or more runs the next one at once.
	 */
	public final void run()
	{
		while (gameState != -1)
		{
			long now = System.currentTimeMillis();
			updateState();
			repaint();
			serviceRepaints();
			long elapsed = System.currentTimeMillis() - now;

			if (elapsed < 50L)
			{
				try
				{
					Thread.sleep(50L - elapsed);
				}
				catch (InterruptedException ex)
				{
					System.out.println("run err--------");
				}
			}
		}
		// Reached once commandAction sets gameState to -1 through the quit entry of the main menu.
		midlet.exitApp();
	}

	public void drawSplash(Graphics g)
	{
		if (animTimer < 10)
		{
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top left corner sits at
			// the screen origin.
			g.drawImage(splashImage, 0, 0, 20);
		}
		else
		{
			g.drawImage(splashImage, 0, 0, 20);
		}
	}

	/**
	 * Clears the screen to black and draws the loading text in white, centred across and with its
	 * top at half the height.
	 */
	public void drawLoadingText(Graphics scene)
	{
		scene.setColor(0);
		scene.fillRect(0, 0, getWidth(), getHeight());
		scene.setColor(0xFFFFFF);
		scene.setFont(SplashScreen.font);
		scene.drawString(Strings.loadingText, getWidth() >> 1, getHeight() >> 1,
				Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Chooses what to draw from the same gameState and phase values that updateState advances.
	 */
	public final void paint(Graphics g)
	{
		switch (gameState)
		{
			case 0:
			{
				switch (phase)
				{
					case 0:
					{
						drawSplash(g);
						break;
					}
					case 1:
					{
						drawLoadingText(g);
						break;
					}
				}
				break;
			}
			case 1:
			{
				menu.paint2(g);
				break;
			}
			case 2:
			{
				scene.paint(g);
				break;
			}
		}
	}

	/**
	 * In demo mode only key -6 acts, and only outside engine state 12. With a pending level it
	 * restores the saved score and starts play (24); otherwise it returns to the main menu (99).
	 */
	public final void handleKeyPress(int key)
	{
		if (GameLevel.demoMode)
		{
			int action;

			if (gameEngine.state != 12)
			{
				if ((action = key) == -6)
				{
					if (!levelPending)
					{
						GameLevel.demoMode = false;
						changeState(99);
						scene.reset();
					}
					else
					{
						gameEngine.evGameLevel.score = gameEngine.savedScore;
						GameLevel.demoMode = false;
						gameEngine.evGameLevel.board.wipeActive = false;
						levelPending = false;
						scene.reset();
						changeState(24);
					}
				}
			}
			return;
		}

		// The scene gets the key first. A true result, or any Throwable, ends handling there.
		try
		{
			if (scene.dispatchKey(key, this))
			{
				return;
			}
		}
		catch (Throwable exc)
		{
			return;
		}

		// While the game is paused no presses are recorded.
		if (SplashScreen.loaded)
		{
			return;
		}

		// Scene states 0 and 1 take no key bits. Otherwise the masks are updated under evLock, the
		// lock the engine shares, so it never sees a half-updated mask.
		if (scene.state != 1 && scene.state != 0)
		{
			synchronized (gameEngine.evLock)
			{
				// savedTouchX latches each press and savedTouchY holds the keys currently down.
				// handleKeyRelease clears the savedTouchY bit and latches the release in
				// savedTouchAction.
				// Bits: UP 0x1, DOWN 0x2, LEFT 0x4, RIGHT 0x8, FIRE 0x10, '1' to '9' from 0x20 to
				// 0x2000, '0' 0x4000, '#' 0x8000, '*' 0x10000. A key matching both switches sets
				// two bits.
				switch (getGameAction(key))
				{
					case Canvas.UP:
					case -1:
					{
						gameEngine.savedTouchX |= 0x1;
						gameEngine.savedTouchY |= 0x1;
						break;
					}
					case Canvas.DOWN:
					case -2:
					{
						gameEngine.savedTouchX |= 0x2;
						gameEngine.savedTouchY |= 0x2;
						break;
					}
					case Canvas.LEFT:
					case -3:
					{
						gameEngine.savedTouchX |= 0x4;
						gameEngine.savedTouchY |= 0x4;
						break;
					}
					case Canvas.RIGHT:
					case -4:
					{
						gameEngine.savedTouchX |= 0x8;
						gameEngine.savedTouchY |= 0x8;
						break;
					}
					case Canvas.FIRE:
					{
						gameEngine.savedTouchX |= 0x10;
						gameEngine.savedTouchY |= 0x10;
						break;
					}
				}

				switch (key)
				{
					case '1':
					{
						gameEngine.savedTouchX |= 0x20;
						gameEngine.savedTouchY |= 0x20;
						break;
					}
					case '2':
					{
						gameEngine.savedTouchX |= 0x40;
						gameEngine.savedTouchY |= 0x40;
						break;
					}
					case '3':
					{
						gameEngine.savedTouchX |= 0x80;
						gameEngine.savedTouchY |= 0x80;
						break;
					}
					case '4':
					{
						gameEngine.savedTouchX |= 0x100;
						gameEngine.savedTouchY |= 0x100;
						break;
					}
					case '5':
					{
						gameEngine.savedTouchX |= 0x200;
						gameEngine.savedTouchY |= 0x200;
						break;
					}
					case '6':
					{
						gameEngine.savedTouchX |= 0x400;
						gameEngine.savedTouchY |= 0x400;
						break;
					}
					case '7':
					{
						gameEngine.savedTouchX |= 0x800;
						gameEngine.savedTouchY |= 0x800;
						break;
					}
					case '8':
					{
						gameEngine.savedTouchX |= 0x1000;
						gameEngine.savedTouchY |= 0x1000;
						break;
					}
					case '9':
					{
						gameEngine.savedTouchX |= 0x2000;
						gameEngine.savedTouchY |= 0x2000;
						break;
					}
					case '0':
					{
						gameEngine.savedTouchX |= 0x4000;
						gameEngine.savedTouchY |= 0x4000;
						break;
					}
					case '#':
					{
						gameEngine.savedTouchX |= 0x8000;
						gameEngine.savedTouchY |= 0x8000;
						break;
					}
					case '*':
					{
						gameEngine.savedTouchX |= 0x10000;
						gameEngine.savedTouchY |= 0x10000;
						break;
					}
				}
			}
		}
	}

	/**
	 * Records releases for the engine. Unlike handleKeyPress, it has no demo, pause or scene
	 * dispatch checks, so releases are recorded even while paused.
	 */
	public final void handleKeyRelease(int key)
	{
		try
		{
			if (scene.state == 1 || scene.state == 0)
			{
				return;
			}

			synchronized (gameEngine.evLock)
			{
				switch (getGameAction(key))
				{
					case Canvas.UP:
					case -1:
					{
						gameEngine.savedTouchAction |= 0x1;
						gameEngine.savedTouchY &= ~0x1;
						break;
					}
					case Canvas.DOWN:
					case -2:
					{
						gameEngine.savedTouchAction |= 0x2;
						gameEngine.savedTouchY &= ~0x2;
						break;
					}
					case Canvas.LEFT:
					case -3:
					{
						gameEngine.savedTouchAction |= 0x4;
						gameEngine.savedTouchY &= ~0x4;
						break;
					}
					case Canvas.RIGHT:
					case -4:
					{
						gameEngine.savedTouchAction |= 0x8;
						gameEngine.savedTouchY &= ~0x8;
						break;
					}
					case Canvas.FIRE:
					{
						gameEngine.savedTouchAction |= 0x10;
						gameEngine.savedTouchY &= ~0x10;
						break;
					}
				}

				switch (key)
				{
					case '1':
					{
						gameEngine.savedTouchAction |= 0x20;
						gameEngine.savedTouchY &= ~0x20;
						break;
					}
					case '2':
					{
						gameEngine.savedTouchAction |= 0x40;
						gameEngine.savedTouchY &= ~0x40;
						break;
					}
					case '3':
					{
						gameEngine.savedTouchAction |= 0x80;
						gameEngine.savedTouchY &= ~0x80;
						break;
					}
					case '4':
					{
						gameEngine.savedTouchAction |= 0x100;
						gameEngine.savedTouchY &= ~0x100;
						break;
					}
					case '5':
					{
						gameEngine.savedTouchAction |= 0x200;
						gameEngine.savedTouchY &= ~0x200;
						break;
					}
					case '6':
					{
						gameEngine.savedTouchAction |= 0x400;
						gameEngine.savedTouchY &= ~0x400;
						break;
					}
					case '7':
					{
						gameEngine.savedTouchAction |= 0x800;
						gameEngine.savedTouchY &= ~0x800;
						break;
					}
					case '8':
					{
						gameEngine.savedTouchAction |= 0x1000;
						gameEngine.savedTouchY &= ~0x1000;
						break;
					}
					case '9':
					{
						gameEngine.savedTouchAction |= 0x2000;
						gameEngine.savedTouchY &= ~0x2000;
						break;
					}
					case '0':
					{
						gameEngine.savedTouchAction |= 0x4000;
						gameEngine.savedTouchY &= ~0x4000;
						break;
					}
					case '#':
					{
						gameEngine.savedTouchAction |= 0x8000;
						gameEngine.savedTouchY &= ~0x8000;
						break;
					}
					case '*':
					{
						gameEngine.savedTouchAction |= 0x10000;
						gameEngine.savedTouchY &= ~0x10000;
						break;
					}
				}
			}
		}
		catch (Throwable ex)
		{
			System.out.println("keyPressed error : " + ex);
		}
	}

	/**
	 * Keys go to menu navigation in gameState 1 and to the game in 2. During splash and preload
	 * (0) they are ignored.
	 */
	public final void keyPressed(int key)
	{
		switch (gameState)
		{
			case 1:
			{
				handleMenuKey(key);
				break;
			}
			case 2:
			{
				handleKeyPress(key);
				break;
			}
		}
	}

	/**
	 * Only the game scene (gameState 2) reacts to releases.
	 */
	public void keyReleased(int key)
	{
		switch (gameState)
		{
			case 2:
			{
				handleKeyRelease(key);
				break;
			}
		}
	}

	/**
	 * Removes the menu's own select and back commands, then hands the left and right commands, in
	 * that order and when not null, to menu.onCommand.
	 */
	public final void setSoftKeys(Command left, Command right)
	{
		removeCommand(menu.selectCommand);
		removeCommand(menu.backCommand);

		if (left != null)
			menu.onCommand(left);

		if (right != null)
			menu.onCommand(right);

		repaint();
	}

	public final void handleMenuKey(int key)
	{
		// Any real key restarts the menu's countdown from defaultDelay.
		if (key != 0)
		{
			menu.countdown = menu.defaultDelay;
		}

		// The scene gets the key first; navigateMenu runs only when it declines.
		if (scene.dispatchKey(key, this))
		{
			repaint();
		}
		else if (navigateMenu(key))
		{
			repaint();
		}
	}

	/**
	 * Maps a key to a menu move or a command and returns whether to repaint. OK keys return false
	 * even though their command runs, because commandAction then rebuilds the screen through
	 * changeState, and setSoftKeys repaints.
	 */
	private boolean navigateMenu(int key)
	{
		boolean handled = true;
		Command action = null;
		// Rows available for items: one fewer when a title takes a row.
		int skipCount = menu.visibleRows;

		if (menu.title != null)
			--skipCount;

		switch (key)
		{
			case -22:
			case -7:
			{
				action = backCommand;
				break;
			}
			case '5':
			case -21:
			case -6:
			{
				action = okCommand;
				handled = false;

				// Pressing OK on the main menu starts the blink, which stops up and down from
				// moving the highlight.
				if (state == 99)
				{
					menu.blinking = true;
				}
				break;
			}
			case '6':
			case -4:
			case Canvas.RIGHT:
			{
				action = incrementCommand;
				break;
			}
			case '4':
			case -3:
			case Canvas.LEFT:
			{
				action = prevCommand;
				break;
			}
			case '8':
			case -2:
			case Canvas.DOWN:
			{
				// The animated main menu has five entries, 0 to 4, and the highlight wraps both
				// ways.
				if (menu.animating && !menu.blinking)
				{
					if (menu.highlightIndex < 4)
					{
						menu.highlightIndex++;
					}
					else
					{
						menu.highlightIndex = 0;
					}
				}
				else
				{
					// Last index that can be selected. With 8 items and splitCount 0 it is 7; a
					// wrapped menu with skipCount 4 lowers it by 3 to 4.
					int maxIndex = menu.items.length - 1
							- menu.splitCount;

					if (menu.isWrapped)
					{
						maxIndex -= skipCount - 1;
					}

					if (menu.selectedIndex < maxIndex)
					{
						menu.selectedIndex++;

						if (!menu.isWrapped
								&& menu.firstVisible < skipCount - 1
										- menu.splitCount)
						{
							menu.firstVisible++;
						}
					}
					else if (!menu.isWrapped && menu.selectedIndex >= maxIndex)
					{
						// Down on the last item of an unwrapped list returns to the first item and
						// scrolls to the top. A wrapped list stays put.
						MenuCanvas selectedMenu = menu;
						menu.selectedIndex = 0;
						selectedMenu.firstVisible = menu.selectedIndex;
					}
				}
				break;
			}
			case '2':
			case -1:
			case Canvas.UP:
			{
				if (menu.animating && !menu.blinking)
				{
					if (menu.highlightIndex > 0)
					{
						menu.highlightIndex--;
					}
					else
					{
						menu.highlightIndex = 4;
					}
				}
				else if (menu.selectedIndex > 0)
				{
					menu.selectedIndex--;

					if (!menu.isWrapped && menu.firstVisible > 0)
					{
						menu.firstVisible--;
					}
				}
				else if (!menu.isWrapped && menu.selectedIndex <= 0)
				{
					// Up on the first item of an unwrapped list jumps to the last item that can be
					// selected and scrolls so it is visible.
					menu.selectedIndex = menu.items.length - 1
							- menu.splitCount;
					menu.firstVisible = menu.selectedIndex;
				}
				break;
			}
			default:
			{
				handled = false;
			}
		}

		// commandAction runs the chosen command immediately, with this canvas as the source.
		if (action != null)
		{
			commandAction(action, this);
		}
		return handled;
	}

	/**
	 * Builds a MIDI player from /sound/1.mid without starting it.
	 */
	public void startMusic()
	{
		try
		{
			midiStream = getClass().getResourceAsStream("/sound/1.mid");
			midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
			midiStream.close();
		}
		catch (Exception error)
		{
			System.out.println("musicoff:   " + error);
		}
	}

	/**
	 * Passing true closes any old player and starts a new one that loops without end (loop count
	 * -1), from the beginning. Passing false stops the current player, and a missing player only
	 * causes a printed error.
	 */
	public void setMusicPlaying(boolean on)
	{
		try
		{
			if (on)
			{
				if (midiPlayer != null)
				{
					midiPlayer.close();
				}
				midiStream = getClass().getResourceAsStream(
						"/sound/1.mid");
				midiPlayer = Manager.createPlayer(midiStream,
						"audio/midi");
				midiPlayer.setLoopCount(-1);
				midiPlayer.start();
				midiStream.close();
			}
			else
			{
				midiPlayer.stop();
				System.out.println("music stop");
			}
		}
		catch (Exception error)
		{
			System.out.println("musicoff:   " + error + " off = "
					+ on);
		}
	}

	public void hideNotify()
	{
		// State 29 is the name entry TextBox, which hides this canvas as a matter of course, so it
		// must not trigger the pause.
		if (state == 29)
		{
			return;
		}

		midlet.pauseApp();

		// Before the splash has built the menu there is no game to pause.
		if (menu == null)
		{
			return;
		}

		// During play (engine state 2, menu state 24) the key masks are cleared, so keys held when
		// the canvas was hidden do not stay down, and SplashScreen.loaded marks the game paused.
		if (gameEngine != null && gameEngine.state == 2 && state == 24)
		{
			gameEngine.savedTouchX = 0;
			gameEngine.savedTouchY = 0;
			gameEngine.savedTouchAction = 0;
			SplashScreen.loaded = true;
		}
		// The full redraw flag, music stop and pause screen 98 apply whatever was showing before.
		gameEngine.evGameLevel.dirtyFlags = 0xFF;
		setMusicPlaying(false);
		menu.animating = false;
		changeState(98);
	}

	/**
	 * Ignored in demo mode except on the pause screen, and in states -3 and -4; -4 is the state
	 * before the first changeState. When preserveLevels is set, the state is left unchanged.
	 */
	public final synchronized void commandAction(Command action,
			Displayable display)
	{
		if (GameLevel.demoMode && state != 98)
		{
			return;
		}

		if (state == -3)
		{
			return;
		}

		if (state == -4)
		{
			return;
		}

		try
		{
			// The name entry box's confirm command acts as the OK command
			if (action.getLabel() == "确定"
					&& action.getCommandType() == Command.OK)
			{
				action = okCommand;
			}

			// Commands from the canvas read the selection from menu, and commands from a List read
			// it from that List. Any other source gives -1 and null.
			boolean preserveLevels = false;
			int newState = state;
			int selectedIndex = display instanceof List ? ((List) display)
					.getSelectedIndex()
					: display instanceof GameScreen ? menu
							.getSelectedIndex() : -1;

			String selectedItem = display instanceof List ? ((List) display)
					.getString(selectedIndex)
					: display instanceof GameScreen ? menu
							.getSelectedItem()
							: null;

			// Any command other than OK or List select is either prev/increment, handled here, or
			// back/next/start, handled after the OK switch.
			if (action != okCommand && action != List.SELECT_COMMAND)
			{
				if (action == prevCommand)
				{
					switch (state)
					{
						case 4:
						{
							toggleSoundOption(selectedIndex);
							setMusicPlaying(musicEnabled[0]);
							break;
						}
						case 14:
						{
							// Level select moves from 0 up to the lower of unlockedLevels and 11.
							if (gameEngine.selectedLevel > 0)
							{
								gameEngine.selectedLevel--;
							}
							break;
						}
						case 30:
						{
							if (gameEngine.lastGameMode > 0)
							{
								gameEngine.lastGameMode--;
							}
							break;
						}
						default:
						{
							preserveLevels = true;
						}
					}
				}
				else if (action == incrementCommand)
				{
					switch (state)
					{
						case 4:
						{
							toggleSoundOption(selectedIndex);
							setMusicPlaying(musicEnabled[0]);
							break;
						}
						case 14:
						{
							if (gameEngine.selectedLevel < Math.min(
									gameEngine.unlockedLevels, 11))
							{
								gameEngine.selectedLevel++;
							}
							break;
						}
						case 30:
						{
							// lastGameMode picks one of the 13 high score tables, 0 to 12.
							if (gameEngine.lastGameMode < 12)
							{
								gameEngine.lastGameMode++;
							}
							break;
						}
						default:
						{
							preserveLevels = true;
						}
					}
				}
			}
			else
			{
				switch (state)
				{
					case 0:
					{
						// Item 0 of the return menu acts as back. Because changeState(0) set
						// previousState to 25, back leads to the pause menu.
						if (selectedIndex == 0)
						{
							action = backCommand;
						}
						else
						{
							scene.reset();
							newState = 1;
						}
						break;
					}
					case 1:
					{
						// Main menu choices wait until its animation and blink have stopped.
						if (!menu.animating && !menu.blinking)
						{
							newState = stateForLabel(selectedItem);
						}
						break;
					}
					case 4:
					{
						preserveLevels = true;
						break;
					}
					case 6:
					{
						newState = stateForLabel(selectedItem);
						break;
					}
					case 9:
					case 22:
					{
						break;
					}
					case 11:
					{
						// Item 0 continues the saved game; any other item starts a new one, asking
						// before overwriting a save.
						if (selectedIndex == 0)
						{
							isContinue = true;
							loadGameProgress(true);

							// A tries count of 1 or less shows the last-continue notice first.
							if (gameEngine.tries <= 1)
							{
								newState = 13;
							}
							else if (previousState != 25)
							{
								newState = 24;
							}
						}
						else
						{
							isContinue = false;

							if (saveExists)
							{
								newState = 12;
							}
							else
							{
								gameEngine.selectedLevel = Math
										.min(gameEngine.unlockedLevels,
												11);
								newState = 14;
							}
						}
						break;
					}
					case 12:
					{
						// Confirming the overwrite resets tries to 3 and saves before level
						// select.
						gameEngine.tries = 3;
						saveGameProgress(false);
						gameEngine.evSaveProgress();
						gameEngine.selectedLevel = Math.min(
								gameEngine.unlockedLevels, 11);
						newState = 14;
						break;
					}
					case 13:
					case 14:
					{
						if (previousState != 25)
						{
							newState = 24;
						}
						break;
					}
					case 15:
					{
						// For practice, practiceLevel is the chosen level and gameMode is one more.
						// stateForLabel copies gameMode into lastGameMode when High Scores opens, so
						// after practising level 2 the table shown is 3.
						gameEngine.practiceLevel = selectedIndex;
						newState = 16;
						break;
					}
					case 16:
					{
						gameEngine.practiceStage = selectedIndex;
						gameEngine.gameMode = 1 + gameEngine.practiceLevel;

						if (previousState != 25)
						{
							newState = 24;
						}
						break;
					}
					case 25:
					{
						if (selectedItem.equals(Strings.resumeLabel))
						{
							action = backCommand;
						}
						else if (selectedItem.equals(Strings.soundLabel))
						{
							newState = 4;
						}
						else if (selectedItem.equals(Strings.quitLabel))
						{
							newState = 0;
						}
						else if (selectedItem.equals(Strings.helpLabel))
						{
							newState = 6;
						}
						break;
					}
					case 29:
					{
						// The name goes into the table picked by lastGameMode. A failed save shows
						// notice 34 with the save error instead of the table.
						if (insertHighScore(nameInput.getString(),
								gameEngine.savedScore, gameEngine.lastGameMode))
						{
							newState = 30;
							// The midlet shows this canvas again in place of the name TextBox.
							midlet.showDisplayable(this, 30);
							setMusicPlaying(musicEnabled[0]);
							scene.reset();
						}
						else
						{
							openMenu(34, Strings.saveErrorText);
						}
						break;
					}
					case 44:
					{
						// The engine turns the OK press into the next state. Only 24 or 25 lead to
						// a change; any other result keeps the message.
						newState = gameEngine.handleKey(-1);

						if (newState == 24 || newState == 25)
						{
							break;
						}
						preserveLevels = true;
						break;
					}
					case 98:
					{
						// Resuming to the main menu restarts its animation, which hideNotify
						// stopped.
						if (previousState == 99)
						{
							System.out.println("1111111111111111");
							menu.animating = true;
						}
						newState = previousState;
						setMusicPlaying(musicEnabled[0]);
						break;
					}
					case 99:
					{
						// Highlight 0 to 3 open the game menu, sound, help and info.
						switch (menu.highlightIndex)
						{
							case 0:
							{
								newState = 1;
								break;
							}
							case 1:
							{
								newState = 4;
								break;
							}
							case 2:
							{
								newState = 6;
								break;
							}
							case 3:
							{
								newState = 9;
								break;
							}
							case 4:
							{
								if (midiPlayer != null)
								{
									midiPlayer.close();
								}
								// Ends the run loop after the current frame; run then calls
								// midlet.exitApp.
								gameState = -1;
								scene.state = 0;
								menu.running = false;
								menu.animating = false;

								if (scene != null)
								{
									scene.reset();
									scene = null;
								}
								preserveLevels = true;
								break;
							}
						}
						break;
					}
					default:
					{
						preserveLevels = true;
					}
				}
			}

			if (action == backCommand)
			{
				// Back does nothing on the main menu, pause, help and game menu screens.
				if (state == 99 || state == 98 || state == 6
						|| state == 1)
				{
					return;
				}

				newState = previousState;

				switch (state)
				{
					// Leaving the sound screen saves the flags and returns to the pause menu if it
					// was opened from there, otherwise to the main menu.
					case 4:
					{
						saveMusicFlags();

						if (previousState == 25)
						{
							newState = previousState;
						}
						else
						{
							newState = 99;
						}
						break;
					}
					case 9:
					{
						newState = 99;
						break;
					}
					case 30:
					{
						newState = 1;
						break;
					}
					case 44:
					{
						preserveLevels = true;
						break;
					}
				}
			}
			else if (action == nextCommand)
			{
				// The pause menu opens only when the engine is not in state 12, not loading a
				// level and has no pending event.
				if (gameEngine.state != 12
						&& !gameEngine.levelLoading
						&& gameEngine.evGameLevel.pendingEvent == 0)
				{
					scene.markLoaded();
					gameEngine.evGameLevel.dirtyFlags = 0xFF;
					newState = 25;
				}
				else
				{
					preserveLevels = true;
				}
			}
			else if (action == startCommand)
			{
				// The start command returns to screen 0 from anywhere except notice 35.
				if (state == 35)
				{
					preserveLevels = true;
				}
				else
				{
					newState = 0;
				}
			}

			// The first move into play from the menus, without a save, switches to demo mode and
			// marks the level pending. allowTransition is cleared, so this happens only once;
			// handleKeyPress then waits for key -6.
			if (newState == 24 && previousState != 25
					&& allowTransition && !saveExists)
			{
				GameLevel.demoMode = true;
				levelPending = true;
				allowTransition = false;
			}

			if (!preserveLevels)
			{
				changeState(newState);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Builds the screen for newState: items or a message for the menu canvas, the game scene for
	 * 24, or another Displayable for 29. It also sets the soft keys and gameState.
	 */
	public final void changeState(int newState)
	{
		GameScreen displayScreen = null;
		SplashScreen sceneObject = null;
		String menuItems[] = null;
		String message = null;
		String footer = null;
		System.gc();
		boolean skipDisplay = false;
		boolean mainMenuLayout = true;
		boolean menuActive = true;
		boolean useStart = false;
		boolean useNext = false;
		boolean showLeftButton = false;
		boolean useBack = true;

		// Leaving 98 keeps previousState, so a pause returns to what was under it. From 24,
		// hideNotify enters 98 with previousState 24, and OK in 98 calls changeState(24).
		if (newState != state && state != 98)
		{
			previousState = state;
		}

		// Old commands are cleared first; setSoftKeys adds the new ones at the end.
		menu.clearCommands();

		switch (newState)
		{
			case -3:
			{
				message = Strings.errorText;
				break;
			}
			case 0:
			{
				footer = Strings.returnTitle;
				menuItems = Strings.returnItems;
				// Forcing 25 makes back, and item 0 of this menu, return to the pause menu.
				previousState = 25;
				showLeftButton = true;
				mainMenuLayout = state != 25;
				break;
			}
			case 1:
			{
				footer = Strings.gameMenuTitle;
				menuItems = Strings.gameMenuItems;
				showLeftButton = true;
				useBack = false;
				break;
			}
			case 4:
			{
				footer = Strings.soundLabel;

				// The flags are snapshotted only when the sound screen opens from the game menu or
				// the pause menu, not when it is rebuilt by a toggle.
				if (state == 1 || state == 25)
				{
					for (int i = 0; i < savedMusicFlags.length; ++i)
					{
						savedMusicFlags[i] = musicEnabled[i];
					}
				}

				if (scene.isLoaded())
				{
					mainMenuLayout = false;
				}
				int itemCount = 0;
				menuItems = new String[musicEnabled.length];

				// One row per flag, each showing the current on or off label between arrows.
				for (int i = 0; i < musicEnabled.length; ++i)
				{
					menuItems[i] = "<< "
							+ (musicEnabled[i] ? Strings.onLabel
									: Strings.offLabel) + " >>";
				}
				itemCount = menuItems.length;
				showLeftButton = true;
				useBack = true;

				break;
			}
			case 6:
			{
				footer = Strings.helpLabel;
				menuItems = Strings.helpItems;

				// Help opened from the main menu returns there. Opened from pause, it uses the
				// in-game layout and returns to pause.
				if (previousState == 99)
				{
					returnToTitle = true;
					showLeftButton = false;
					useBack = true;
				}
				else if (previousState == 25)
				{
					returnToTitle = false;
					mainMenuLayout = false;
					int itemCount = 0;
					showLeftButton = false;
					useBack = true;
				}
				break;
			}
			case 7:
			{
				message = Strings.helpPageOneText;
				footer = Strings.helpLabel;
				// Fixing previousState to 6 makes back from a help page return to the help list.
				previousState = 6;
				showLeftButton = true;
				useBack = false;

				break;
			}
			case 8:
			{
				message = Strings.helpPageTwoText;
				footer = Strings.helpLabel;
				previousState = 6;
				showLeftButton = true;
				useBack = false;
				break;
			}
			case 9:
			{
				message = Strings.infoText;
				footer = Strings.infoLabel;
				previousState = 1;
				showLeftButton = false;
				useBack = true;
				break;
			}
			case 11:
			{
				footer = Strings.startGameLabel;
				menuItems = Strings.continueItems;
				previousState = 1;
				showLeftButton = true;
				break;
			}
			case 12:
			{
				message = Strings.overwriteText;
				footer = Strings.savedGameTitle;
				previousState = 11;
				showLeftButton = true;
				break;
			}
			case 13:
			{
				message = Strings.lastContinueText;
				footer = Strings.savedGameTitle;
				previousState = 11;
				showLeftButton = true;
				break;
			}
			case 14:
			{
				if (gameEngine.unlockedLevels > 1)
				{
					footer = Strings.selectLevelTitle;
				}
				else
				{
					footer = Strings.startGameLabel;
				}
				message = gameEngine.getLevelSelectText();
				// The level select screen is a message, not a list. The menu is marked inactive
				// and the level is changed with left and right.
				menuActive = false;
				previousState = 1;
				showLeftButton = true;
				break;
			}
			case 15:
			{
				footer = Strings.practiceTitle;
				menuItems = Strings.levelNames;
				previousState = 1;
				showLeftButton = true;
				break;
			}
			case 16:
			{
				footer = Strings.selectLevelTitle;
				menuItems = Strings.stageItems;
				previousState = 15;
				showLeftButton = true;
				break;
			}
			case 22:
			{
				footer = Strings.helpLabel;

				if (previousState != 25)
				{
					showLeftButton = true;
					useBack = true;
				}
				else
				{
					mainMenuLayout = false;
					int itemCount = 0;
					showLeftButton = false;
					useBack = true;
				}
				break;
			}
			case 24:
			{
				gameRunning = true;

				// On first entry the engine is asked for state 12 and play starts. If already
				// loaded, a paused game resumes with timestamp reset so the pause is not counted
				// as frame time.
				if (!scene.isLoaded())
				{
					gameEngine.requestState(12);
					int itemCount = 0;
					scene.state = 2;
					SplashScreen.loaded = false;
					gameState = 2;
				}
				else
				{
					// The next soft key, which opens the pause menu, is offered only when the
					// engine is in state 2 and not loading.
					if (gameEngine.state == 2 && !gameEngine.levelLoading)
					{
						useNext = true;
					}

					if (SplashScreen.loaded)
					{
						gameEngine.timestamp = System
								.currentTimeMillis();
						SplashScreen.loaded = false;
						gameState = 2;
					}
				}
				// A non-null sceneObject with no items or message makes the display code below
				// show the game itself.
				sceneObject = scene;
				gameEngine.evGameLevel.dirtyFlags = 0xFF;
				useBack = false;
				break;
			}
			case 25:
			{
				footer = Strings.pauseTitle;
				menuItems = Strings.pauseItems;
				previousState = 24;
				showLeftButton = true;

				if (state != 24)
				{
					int itemCount = 0;
				}
				mainMenuLayout = false;
				break;
			}
			case 29:
			{
				setMusicPlaying(false);
				// The box takes up to 10 characters of any text and starts with the last name
				// entered. Its commands come back to commandAction.
				nameInput = new TextBox(Strings.enterNameTitle,
						lastPlayerName, 10, TextField.ANY);
				nameInput
						.addCommand(new Command("清除", Command.OK, 2));
				nameInput
						.addCommand(new Command("确定", Command.OK, 1));
				nameInput.setCommandListener(this);
				midlet.showDisplayable(nameInput, newState);
				// The midlet shows the TextBox, so the canvas display code is skipped.
				skipDisplay = true;
				break;
			}
			case 30:
			{
				// showHighScores sets the message and soft keys itself.
				showHighScores(true);
				skipDisplay = true;
				break;
			}
			case 34:
			{
				footer = Strings.noticeTitle;
				previousState = 1;
				message = menuMessage;
				break;
			}
			case 35:
			{
				message = menuMessage;
				footer = Strings.noticeTitle;
				useBack = false;
				useStart = true;
				break;
			}
			case 44:
			{
				message = menuMessage;
				footer = menuMessageTitle;
				showLeftButton = true;

				if (gameEngine.state != 11)
				{
					useBack = false;
				}
				mainMenuLayout = false;

				break;
			}
			case 98:
			{
				message = Strings.pausedText;
				footer = Strings.pausedText;
				showLeftButton = true;

				if (state != 24)
				{
					int itemCount = 0;
				}

				break;
			}
			case 99:
			{
				// The main menu restarts its animation with the first entry highlighted.
				menu.animating = true;
				menu.blinking = false;
				menu.highlightIndex = 0;
				menuItems = Strings.mainMenuItems;
				break;
			}
		}

		if (!skipDisplay)
		{
			// Only state 24 has neither items nor message, which leads to the game scene with next
			// as the right key.
			if (menuItems == null && message == null)
			{
				if (sceneObject != null)
				{
					displayScreen = this;
					gameState = 2;
					setSoftKeys(null, nextCommand);
				}
			}
			else
			{
				menu.active = menuActive;

				if (menuItems != null)
				{
					menu.setItems(footer, menuItems, false);
				}
				else
				{
					menu.setMessage(footer, message);
				}

				// The layout is reset only on a real change of state, or while the engine is in
				// state 11.
				if (newState != state
						|| gameEngine.state == 11)
				{
					menu.setMainMenu(mainMenuLayout);
				}

				Command cmd = null;

				// Right soft key priority: back, then next, then start.
				if (useBack)
				{
					cmd = backCommand;
				}
				else if (useNext)
				{
					cmd = nextCommand;
				}
				else if (useStart)
				{
					cmd = startCommand;
				}

				setSoftKeys(showLeftButton ? okCommand : null, cmd);
				displayScreen = this;
				// Any screen built from items or a message runs on the menu canvas.
				gameState = 1;
			}

			displayScreen.setCommandListener(this);
		}
		// state is updated last because the cases above compare against the old state. For
		// example, 4 copies the music flags only when coming from 1 or 25, and 0 picks its menu
		// layout from whether it came from 25.
		state = newState;
		System.out.println("state=" + newState + "  h=" + state);
	}

	/**
	 * Shows table gameEngine.lastGameMode: 0 is the main mode, and the others use
	 * levelNames[lastGameMode-1]. ">>"
	 * is added below 12 because more tables follow to the right.
	 */
	private void showHighScores(boolean displayHeader)
	{
		String headerText = null;
		String[] nameList = null;
		int[] scoreList = null;

		if (displayHeader)
		{
			headerText = Strings.highScoresLabel;

			// The header flag also selects the table. Both lists are set only when it is true.
			nameList = highScoreNames[gameEngine.lastGameMode];
			scoreList = highScoreScores[gameEngine.lastGameMode];
		}

		String scoreText = "";

		if (displayHeader)
		{
			String fullName = "";

			if (gameEngine.lastGameMode == 0)
			{
				fullName = scoreText + "     " + Strings.mainModeLabel;
			}
			else
			{
				fullName = scoreText + " <<"
						+ Strings.levelNames[gameEngine.lastGameMode - 1];
			}

			if (gameEngine.lastGameMode < 12)
			{
				fullName += ">>";
			}
			scoreText = fullName + "\n";
		}
		scoreText += "\n";

		// Lists five rows, such as "1. XXX: 0" for a default table.
		for (int rank = 0; rank < 5; ++rank)
		{
			scoreText += (rank + 1) + ". " + nameList[rank] + ": ";
			scoreText += scoreList[rank] + "\n";
		}

		menu.setMessage(headerText, scoreText);
		menu.setMainMenu(true);

		setSoftKeys(backCommand, null);

		if (previousState != 24
				&& previousState == 29)
		{
		}
	}

	/**
	 * Indexes beyond the flags are ignored. With one flag, only row 0 toggles.
	 */
	private void toggleSoundOption(int index)
	{
		if (index < musicEnabled.length)
		{
			musicEnabled[index] = !musicEnabled[index];
		}
	}

	/**
	 * A score must beat the fifth entry strictly. If the fifth score is 1200, a score of 1200 does
	 * not qualify.
	 */
	public final boolean qualifiesForHighScore(int score, int levelIndex)
	{
		return score > highScoreScores[levelIndex][4];
	}

	/**
	 * Expects a score that qualifiesForHighScore accepts. It finds the first lower score, shifts
	 * the rest down, dropping the fifth, and saves at once. Scores [900,700,500,300,100] with 600
	 * give position 2 and [900,700,600,500,300]. A tie goes below the existing entry.
	 */
	private boolean insertHighScore(String playerName, int score, int levelIndex)
	{
		int position = 0;
		String[] updatedNames = null;
		int[] updatedScores = null;
		String[] currentNames = highScoreNames[levelIndex];
		int[] currentScores = highScoreScores[levelIndex];

		while (position < 5)
		{
			if (score > currentScores[position])
			{
				break;
			}
			position++;
		}

		for (int i = 4; i > position; --i)
		{
			currentNames[i] = currentNames[i - 1];
			currentScores[i] = currentScores[i - 1];
		}
		lastPlayerName = playerName;
		currentNames[position] = playerName;
		currentScores[position] = score;
		// The new entry stays in memory even if the save fails; the result only picks the next
		// screen.
		return saveHighScores();
	}

	/**
	 * Stores the text that the message screens (34, 35, 44) show, then opens the screen.
	 */
	private final void openMenu(int menuId, String message)
	{
		menuMessage = message;
		changeState(menuId);
	}

	public final void openSubMenu(int menuId, String message,
			boolean canClose, String title)
	{
		menuMessage = message;
		menuMessageTitle = title;
		changeState(menuId);
	}

	/**
	 * Record 4 holds the player's progress and is parsed by the engine. The result tells
	 * stateForLabel whether a save exists.
	 */
	private boolean loadGameProgress(boolean includeFlags)
	{
		return gameEngine.fetchPlayerData(GameScreen2.openRecordStream(
				"sdat", 4), includeFlags);
	}

	/**
	 * In demo mode nothing is written and true is returned.
	 */
	public final boolean saveGameProgress(boolean includeFlags)
	{
		return GameLevel.demoMode || GameScreen2.writeRecord("sdat", 4,
				gameEngine.evSavePlayerData(false, includeFlags));
	}

	/**
	 * Maps a menu label to a state number, and -1 for an unknown label. Some labels also reset
	 * engine mode fields first.
	 */
	private int stateForLabel(String label)
	{
		int targetState = -1;

		if (label.equals(Strings.startGameLabel))
		{
			isContinue = false;
			gameEngine.practiceMode = false;
			gameEngine.bonusPractice = false;
			gameEngine.evGameLevel.clearLoadRequest();
			gameEngine.gameMode = 0;
			gameEngine.savedScore = 0;
			// A save opens the continue or new game menu (11). Without one, play goes straight to
			// level select (14), starting at the highest unlocked level up to 11.
			saveExists = loadGameProgress(false);

			if (saveExists)
			{
				targetState = 11;
			}
			else
			{
				gameEngine.selectedLevel = Math.min(
						gameEngine.unlockedLevels, 11);
				targetState = 14;
			}
		}
		else if (label.equals(Strings.bonusPracticeLabel))
		{
			// Both practice labels set practiceMode and differ only in bonusPractice, which
			// enterGame copies into bonusLevel.
			isContinue = false;
			gameEngine.practiceMode = true;
			gameEngine.evGameLevel.clearLoadRequest();
			gameEngine.bonusPractice = true;
			targetState = 15;
		}
		else if (label.equals(Strings.practiceLabel))
		{
			isContinue = false;
			gameEngine.practiceMode = true;
			gameEngine.evGameLevel.clearLoadRequest();
			gameEngine.bonusPractice = false;
			targetState = 15;
		}
		else if (label.equals(Strings.infoLabel))
		{
			targetState = 9;
		}
		else if (label.equals(Strings.highScoresLabel))
		{
			// The high score screen opens on the table of the mode last played.
			gameEngine.lastGameMode = gameEngine.gameMode;
			targetState = 30;
		}
		else if (label.equals(Strings.helpLabel))
		{
			targetState = 6;
		}
		else if (label.equals(Strings.soundLabel))
		{
			targetState = 4;
		}
		else if (label.equals(Strings.mainMenuLabel))
		{
			targetState = 0;
		}
		else if (label.equals(Strings.quitLabel))
		{
			targetState = 99;
		}
		else if (label.equals(Strings.helpPageOneLabel))
		{
			targetState = 7;
		}
		else if (label.equals(Strings.helpPageTwoLabel))
		{
			targetState = 8;
		}
		else if (label.equals(Strings.helpBackLabel))
		{
			if (returnToTitle)
			{
				targetState = 99;
			}
			else
			{
				targetState = 25;
			}
		}
		return targetState;
	}

	/**
	 * Loads the menu images, frees resource (6, 12) so it can be read again later, starts the
	 * music if enabled and opens the animated main menu.
	 */
	public final void startNewGame()
	{
		gameEngine.loadImages(0, (byte) menu.images.length);
		releaseResource(6, 12);
		setMusicPlaying(musicEnabled[0]);
		changeState(99);
	}

	/**
	 * In practice, level practiceLevel loads at offset practiceStage*7, so stage 2 starts at 14. A
	 * continue reloads progress, uses up one of the tries and saves. A new game sets tries to 3.
	 */
	public final void enterGame()
	{
		try
		{
			// The board and overlay are cleared before beginLevel so nothing from the previous
			// game remains.
			gameEngine.evGameLevel.overlay.clear();
			gameEngine.evGameLevel.board.clear();
			gameEngine.evGameLevel.bonusLevel = gameEngine.bonusPractice;

			if (gameEngine.practiceMode)
			{
				gameEngine.evGameLevel.requestLoad(gameEngine.practiceLevel);
				gameEngine.evGameLevel.startStage = gameEngine.practiceStage * 7;
			}
			else if (!isContinue)
			{
				gameEngine.evGameLevel.startLevel = gameEngine.selectedLevel;
				gameEngine.evGameLevel.startStage = 0;
			}
			// A continue begins the level once with defaults, then begins it again after the saved
			// progress is loaded.
			gameEngine.evGameLevel.beginLevel(true, false);

			if (!gameEngine.practiceMode)
			{
				if (isContinue)
				{
					loadGameProgress(true);
					gameEngine.evGameLevel
							.beginLevel(false, !gameEngine.savedCompleted);
					// A continue with 3 tries saves 2. At 0 the engine's progress is saved as
					// well.
					--gameEngine.tries;
					saveGameProgress(false);

					if (gameEngine.tries <= 0)
					{
						gameEngine.evSaveProgress();
					}
				}
				else
				{
					gameEngine.tries = 3;
					saveGameProgress(false);
					gameEngine.evSaveProgress();
				}
			}
			// Any exception skips these steps, so the scene does not start loading and the next
			// command is not set.
			gameEngine.evGameLevel.dirtyFlags = 0xFF;
			scene.startLoading();
			scene.setCommand(nextCommand);
		}
		catch (Exception exc)
		{
		}
	}

	/**
	 * Reads one boolean per flag from record 3. On failure the flags keep their current values,
	 * which start true.
	 */
	private void loadSoundFlags()
	{
		try
		{
			DataInputStream dataStream;

			if ((dataStream = GameScreen2.openRecordStream("sdat", 3)) != null)
			{
				for (int i = 0; i < musicEnabled.length; ++i)
				{
					musicEnabled[i] = dataStream.readBoolean();
				}
				dataStream.close();
			}
		}
		catch (Exception ex)
		{
		}
	}
}
