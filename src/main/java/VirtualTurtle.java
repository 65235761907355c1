import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class VirtualTurtle extends MIDlet implements CommandListener {

	private final TurtleCanvas canvas;
	Display display;
	static Random random = new Random();

	// RMS records for state
	String stateStoreName = "VirtualTurtle";
	static RecordStore recordStore;
	static int score = 0;
	static int energy = 0;
	static int health = 0;
	static int age = 0;
	static int food = 0;
	static int water = 0;
	static int happiness = 0;
	static int sleepiness = 0;
	static String turtleName;

	// RMS records for settings
	String paramStoreName = stateStoreName + "Par";
	static int strength = 20;
	static int agility = 20;
	static int wisdom = 20;
	static int endurance = 20;
	static int charisma = 20;
	static long birthTime = 0;
	static long timeOffset = 8 * TurtleCanvas.HOUR;
	static long lastFedTime = 0;
	static long lastWateredTime = 0;
	static long lastCleanedTime = 0;
	static long lastPlayedTime = 0;
	static long lastSleptTime = 0;
	static long lastVisitTime = 0;
	static int mode = 1;
	static int lastResult = 0;
	static int tutorialDone = 1;

	// Record ID's for settings and state RMS
	int recordIdFirst = 1;
	int recordIdSecond = 2;
	int recordIdThird = 3;
	int recordIdFourth = 4;
	int recordIdFifth = 5;
	int recordIdSixth = 6;
	int recordIdSeventh = 7;
	int recordIdEighth = 8;
	int recordIdNinth = 9;
	int recordIdTenth = 10;
	int recordIdEleventh = 11;
	int recordIdTwelfth = 12;
	int recordIdThirteenth = 13;
	int recordIdFourteenth = 14;
	int recordIdFifteenth = 15;

	static StringBuffer resourceText;

	String errorTitle = "Error";

	String exitLabel = "Exit";
	private Command exitCommand;

	private Form errorForm;


	/**
	 * Default constructor
	 */
	public VirtualTurtle() {
		recordStore = null;
		// Each stat starts between 18 and 23: the remainder of nextInt() % 6 is -5..5, and abs()
		// makes it 0..5. These values only survive if the settings store is empty; loadParams
		// replaces them otherwise.
		strength = 18 + Math.abs(random.nextInt() % 6);
		agility = 18 + Math.abs(random.nextInt() % 6);
		wisdom = 18 + Math.abs(random.nextInt() % 6);
		endurance = 18 + Math.abs(random.nextInt() % 6);
		charisma = 18 + Math.abs(random.nextInt() % 6);
		// loadParams must run before the canvas is built, so the canvas sees the stored settings
		// rather than defaults.
		loadParams();
		display = Display.getDisplay(this);
		canvas = new TurtleCanvas(display, this);
	}

	/**
	 * startApp - called when MIDlet is started or when MIDlet resumes
	 */
	public final void startApp() {
		// getCurrent() is null only on the first start; after a pause it holds the screen to
		// restore.
		Displayable nextDisplay = Display.getDisplay(this).getCurrent();

		// Check if MIDlet invoked for the first time
		if(null == nextDisplay) {
			// MIDP-1.0 phones only get an error form
			if(System.getProperty("microedition.profiles").equals("MIDP-1.0")){
				exitCommand = new Command(exitLabel, Command.EXIT, 0);
				errorForm=new Form(errorTitle);
				errorForm.append("Your phone is not compatible!");
				errorForm.addCommand(exitCommand);
				errorForm.setCommandListener(this);
				Display.getDisplay(this).setCurrent(errorForm);
				return;
			}

			// Read resource file
			try {
				// The whole of /r.txt is read into resourceText before the canvas is shown and
				// started.
				InputStream in = this.getClass().getResourceAsStream("/r.txt");
				resourceText = new StringBuffer();
				byte[] b = new byte[1];
				while (in.read(b) != -1) {
					resourceText.append(new String(b));
				}
				in.close();
			}
			catch (IOException ex) { ex.printStackTrace(); }

			// Set canvas as current display
			Display.getDisplay(this).setCurrent(canvas);

			canvas.startGame();
			canvas.setFullScreenMode(true);
			return;
		}

		// Check if current display is canvas
		// and start it again if it is.
		if (nextDisplay == canvas)
			canvas.startGame();

		// Otherwise set current display to nextdisplay
		Display.getDisplay(this).setCurrent(nextDisplay);
	}

	/**
	 * commandAction - called when command action is generated
	 */
	// @see javax.microedition.lcdui.CommandListener
	// @see javax.microedition.lcdui.Command;
	public final void commandAction(Command c, Displayable d) {
		// exitCommand is only created for the error form, so this is the only command handled.
		if (c == exitCommand)	exitApp();
	}

	/**
	 * pauseApp - called when system wants to pause this MIDlet
	 */
	public final void pauseApp() {
		canvas.pauseGame();
	}

	/**
	 * destroyApp - called when system wants to quit MIDlet
	 */
	public final void destroyApp(boolean unconditional) {
		canvas.stopGame();
	}

	/**
	 * exitApp - called when we want to exit MIDlet
	 * - stops the canvas and calls notifyDestroyed method of MIDlet
	 */
	final void exitApp() {
		canvas.stopGame();
		notifyDestroyed();
	}

	/**
	 * loadParams - called to open settings RMS and load its values into object
	 * fields
	 */
	final void loadParams() {
		byte[] b1 = new byte[1];
		byte[] b2 = new byte[1];
		byte[] b3 = new byte[1];
		byte[] b4 = new byte[1];
		byte[] b5 = new byte[1];
		byte[] b6 = new byte[8];
		byte[] b7 = new byte[8];
		byte[] b8 = new byte[8];
		byte[] b9 = new byte[8];
		byte[] b10 = new byte[8];
		byte[] b11 = new byte[8];
		byte[] b12 = new byte[8];
		byte[] b13 = new byte[1];
		byte[] b14 = new byte[1];
		byte[] b15 = new byte[1];

		try {
			// First check if file exists, open or create if it doesn't
			recordStore = RecordStore.openRecordStore(paramStoreName, true);

			// On a fresh store nothing is written here. The defaults go through the same byte
			// buffers and are decoded below, so they get the same byte limits as stored values.
			// saveParams has to run to persist them.
			if (recordStore.getNumRecords() > 0) {
				// Record IDs 1..15 match the order saveParams adds them. Changing the order in one
				// method without the other mixes up fields.
				b1 = recordStore.getRecord(recordIdFirst);
				b2 = recordStore.getRecord(recordIdSecond);
				b3 = recordStore.getRecord(recordIdThird);
				b4 = recordStore.getRecord(recordIdFourth);
				b5 = recordStore.getRecord(recordIdFifth);
				b6 = recordStore.getRecord(recordIdSixth);
				b7 = recordStore.getRecord(recordIdSeventh);
				b8 = recordStore.getRecord(recordIdEighth);
				b9 = recordStore.getRecord(recordIdNinth);
				b10 = recordStore.getRecord(recordIdTenth);
				b11 = recordStore.getRecord(recordIdEleventh);
				b12 = recordStore.getRecord(recordIdTwelfth);
				b13 = recordStore.getRecord(recordIdThirteenth);
				b14 = recordStore.getRecord(recordIdFourteenth);
				b15 = recordStore.getRecord(recordIdFifteenth);
			}
			else {
				// Stats are kept as one signed byte, so only -128..127 round-trip. For example,
				// 200 reads back as -56.
				b1[0] = (byte) strength;
				b2[0] = (byte) agility;
				b3[0] = (byte) wisdom;
				b4[0] = (byte) endurance;
				b5[0] = (byte) charisma;
				birthTime = System.currentTimeMillis();
				// All "last" times start timeOffset before now, which is 8 hours with the default.
				// lastVisitTime is not set and stays 0.
				lastPlayedTime = lastSleptTime = lastCleanedTime
						= lastWateredTime = lastFedTime
						= System.currentTimeMillis() - timeOffset;
				encodeLong(b6,birthTime);
				encodeLong(b7,lastFedTime);
				encodeLong(b8,lastWateredTime);
				encodeLong(b9,lastCleanedTime);
				encodeLong(b10,lastPlayedTime);
				encodeLong(b11,lastSleptTime);
				encodeLong(b12,lastVisitTime);
				b13[0] = (byte) mode;
				b14[0] = (byte) lastResult;
				b15[0] = (byte) tutorialDone;
			}

			recordStore.closeRecordStore();
		}
		catch (RecordStoreException ex) { }

		// If the store cannot be opened, the buffers keep their zero fill and every field below
		// becomes 0.
		strength = b1[0];
		agility = b2[0];
		wisdom = b3[0];
		endurance = b4[0];
		charisma = b5[0];
		birthTime = decodeLong(b6);
		lastFedTime = decodeLong(b7);
		lastWateredTime = decodeLong(b8);
		lastCleanedTime = decodeLong(b9);
		lastPlayedTime = decodeLong(b10);
		lastSleptTime = decodeLong(b11);
		lastVisitTime = decodeLong(b12);
		mode = b13[0];
		lastResult = b14[0];
		tutorialDone = b15[0];
	}

	/*
	 * encodeLong - used to write a long to a byte array
	 */
	final void encodeLong(final byte[] buf, final long value) {
		// Little-endian, lowest byte first
		int i = 0;
		// This writes 8 bytes, so buf needs at least 8. For example, 0x0102 gives buf[0]=0x02 and
		// buf[1]=0x01, and the rest are 0.
		buf[i++] = (byte) (value & 0xff);
		buf[i++] = (byte) ((value >> 8) & 0xff);
		buf[i++] = (byte) ((value >> 16) & 0xff);
		buf[i++] = (byte) ((value >> 24) & 0xff);

		buf[i++] = (byte) ((value >> 32) & 0xff);
		buf[i++] = (byte) ((value >> 40) & 0xff);
		buf[i++] = (byte) ((value >> 48) & 0xff);
		// No mask is needed because the byte cast keeps only the low 8 bits.
		buf[i++] = (byte) (value >> 56);
	}

	/*
	 * decodeLong - used to read a long from a byte array
	 */
	final long decodeLong(final byte[] buf) {
		// Each byte is taken as unsigned, lowest byte first
		long value = 0;
		// The byte is signed, so negative values are moved to 0..255 before shifting. For example,
		// -1 becomes 255. Without this, the sign would spread into the upper bits.
		long workLong = buf[0];
		if (workLong < 0)
			workLong = 256 + workLong;
		value = value + workLong;

		workLong = buf[1];
		if (workLong < 0)
			workLong = 256 + workLong;
		value = value + (workLong << 8);

		workLong = buf[2];
		if (workLong < 0)
			workLong = 256 + workLong;
		value = value + (workLong << 16);

		workLong = buf[3];
		if (workLong < 0)
			workLong = 256 + workLong;
		value = value + (workLong << 24);

		workLong = buf[4];
		if (workLong < 0)
			workLong = 256 + workLong;
		value = value + (workLong << 32);

		workLong = buf[5];
		if (workLong < 0)
			workLong = 256 + workLong;
		value = value + (workLong << 40);

		workLong = buf[6];
		if (workLong < 0)
			workLong = 256 + workLong;
		value = value + (workLong << 48);

		workLong = buf[7];
		if (workLong < 0)
			workLong = 256 + workLong;
		// Shifting the top byte by 56 restores the sign, so negative longs round-trip.
		value = value + (workLong << 56);

		return value;
	}

	/**
	 * saveParams - called to fill an empty settings RMS or to replace the
	 * existing one with the values from object fields
	 */
	final void saveParams() {
		byte[] b1 = new byte[1];
		byte[] b2 = new byte[1];
		byte[] b3 = new byte[1];
		byte[] b4 = new byte[1];
		byte[] b5 = new byte[1];
		byte[] b6 = new byte[8];
		byte[] b7 = new byte[8];
		byte[] b8 = new byte[8];
		byte[] b9 = new byte[8];
		byte[] b10 = new byte[8];
		byte[] b11 = new byte[8];
		byte[] b12 = new byte[8];
		byte[] b13 = new byte[1];
		byte[] b14 = new byte[1];
		byte[] b15 = new byte[1];

		b1[0] = (byte) strength;
		b2[0] = (byte) agility;
		b3[0] = (byte) wisdom;
		b4[0] = (byte) endurance;
		b5[0] = (byte) charisma;
		encodeLong(b6,birthTime);
		encodeLong(b7,lastFedTime);
		encodeLong(b8,lastWateredTime);
		encodeLong(b9,lastCleanedTime);
		encodeLong(b10,lastPlayedTime);
		encodeLong(b11,lastSleptTime);
		encodeLong(b12,lastVisitTime);
		b13[0] = (byte) mode;
		b14[0] = (byte) lastResult;
		b15[0] = (byte) tutorialDone;

		try {
			// This opens without create, so the store must already exist (loadParams creates it).
			// Otherwise the exception is swallowed and nothing is saved.
			recordStore = RecordStore.openRecordStore(paramStoreName, false);

			// If the record store is empty, add the records directly.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(b1, 0, b1.length);
				recordStore.addRecord(b2, 0, b2.length);
				recordStore.addRecord(b3, 0, b3.length);
				recordStore.addRecord(b4, 0, b4.length);
				recordStore.addRecord(b5, 0, b5.length);
				recordStore.addRecord(b6, 0, b6.length);
				recordStore.addRecord(b7, 0, b7.length);
				recordStore.addRecord(b8, 0, b8.length);
				recordStore.addRecord(b9, 0, b9.length);
				recordStore.addRecord(b10, 0, b10.length);
				recordStore.addRecord(b11, 0, b11.length);
				recordStore.addRecord(b12, 0, b12.length);
				recordStore.addRecord(b13, 0, b13.length);
				recordStore.addRecord(b14, 0, b14.length);
				recordStore.addRecord(b15, 0, b15.length);
			}
			else {  // Otherwise, we'll delete it and write one with the same name.
				// The store is deleted and created again instead of updating records, so a new
				// store numbers its records from 1 again. That keeps IDs 1..15 lined up with
				// loadParams.
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(paramStoreName);

				recordStore = RecordStore.openRecordStore(paramStoreName, true);

				recordStore.addRecord(b1, 0, b1.length);
				recordStore.addRecord(b2, 0, b2.length);
				recordStore.addRecord(b3, 0, b3.length);
				recordStore.addRecord(b4, 0, b4.length);
				recordStore.addRecord(b5, 0, b5.length);
				recordStore.addRecord(b6, 0, b6.length);
				recordStore.addRecord(b7, 0, b7.length);
				recordStore.addRecord(b8, 0, b8.length);
				recordStore.addRecord(b9, 0, b9.length);
				recordStore.addRecord(b10, 0, b10.length);
				recordStore.addRecord(b11, 0, b11.length);
				recordStore.addRecord(b12, 0, b12.length);
				recordStore.addRecord(b13, 0, b13.length);
				recordStore.addRecord(b14, 0, b14.length);
				recordStore.addRecord(b15, 0, b15.length);
			}

			recordStore.closeRecordStore();
		}
		catch (RecordStoreException ex) {  }
	}

	/**
	 * loadState - called to open state RMS and load its values into object
	 * fields
	 */
	final void loadState() {
		byte[] b1 = new byte[1];
		byte[] b2 = new byte[1];
		byte[] b3 = new byte[1];
		byte[] b4 = new byte[1];
		byte[] b5 = new byte[1];
		byte[] b6 = new byte[1];
		byte[] b7 = new byte[1];
		byte[] b8 = new byte[1];
		// turtleName must be non-null before loadState is called, even when a stored name will
		// replace it.
		byte[] b9 = turtleName.getBytes();

		try {
			// First check if file exists, open or create if it doesn't
			recordStore = RecordStore.openRecordStore(stateStoreName, true);

			if (recordStore.getNumRecords() > 0) {
				// In the state store, the name is record 1 and the eight counters are records
				// 2..9, matching the add order in saveState.
				b9 = recordStore.getRecord(recordIdFirst);
				b1 = recordStore.getRecord(recordIdSecond);
				b2 = recordStore.getRecord(recordIdThird);
				b3 = recordStore.getRecord(recordIdFourth);
				b4 = recordStore.getRecord(recordIdFifth);
				b5 = recordStore.getRecord(recordIdSixth);
				b6 = recordStore.getRecord(recordIdSeventh);
				b7 = recordStore.getRecord(recordIdEighth);
				b8 = recordStore.getRecord(recordIdNinth);
			}
			else {
				b9 = turtleName.getBytes();
				// Counters are stored as one signed byte each. Values outside -128..127 wrap when
				// saved and loaded.
				b1[0] = (byte) score;
				b2[0] = (byte) energy;
				b3[0] = (byte) health;
				b4[0] = (byte) age;
				b5[0] = (byte) food;
				b6[0] = (byte) water;
				b7[0] = (byte) happiness;
				b8[0] = (byte) sleepiness;
			}
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException ex) { }

		// The name is built from the stored bytes with the platform default encoding, the same one
		// getBytes() used to write it.
		turtleName = new String(b9,0,b9.length);
		score = b1[0];
		energy = b2[0];
		health = b3[0];
		age = b4[0];
		food = b5[0];
		water = b6[0];
		happiness = b7[0];
		sleepiness = b8[0];
	}

	/**
	 * saveState - called to fill an empty state RMS or to replace the
	 * existing one with the values from object fields
	 */
	final void saveState() {
		byte[] b1 = new byte[1];
		byte[] b2 = new byte[1];
		byte[] b3 = new byte[1];
		byte[] b4 = new byte[1];
		byte[] b5 = new byte[1];
		byte[] b6 = new byte[1];
		byte[] b7 = new byte[1];
		byte[] b8 = new byte[1];
		// turtleName must be non-null here. Its byte length sets the size of record 1.
		byte[] b9 = turtleName.getBytes();

		b1[0] = (byte) score;
		b2[0] = (byte) energy;
		b3[0] = (byte) health;
		b4[0] = (byte) age;
		b5[0] = (byte) food;
		b6[0] = (byte) water;
		b7[0] = (byte) happiness;
		b8[0] = (byte) sleepiness;

		try {
			// This opens without create, so loadState must have made the store first. Otherwise
			// the save is silently skipped.
			recordStore = RecordStore.openRecordStore(stateStoreName, false);

			// If the record store is empty, add the records directly.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(b9, 0, b9.length);
				recordStore.addRecord(b1, 0, b1.length);
				recordStore.addRecord(b2, 0, b2.length);
				recordStore.addRecord(b3, 0, b3.length);
				recordStore.addRecord(b4, 0, b4.length);
				recordStore.addRecord(b5, 0, b5.length);
				recordStore.addRecord(b6, 0, b6.length);
				recordStore.addRecord(b7, 0, b7.length);
				recordStore.addRecord(b8, 0, b8.length);
			}
			else {  // Otherwise, we'll delete it and write one with the same name.
				recordStore.closeRecordStore();
				// The store is recreated instead of updated so that record IDs start at 1 again
				// and line up with loadState.
				RecordStore.deleteRecordStore(stateStoreName);

				recordStore = RecordStore.openRecordStore(stateStoreName, true);

				recordStore.addRecord(b9, 0, b9.length);
				recordStore.addRecord(b1, 0, b1.length);
				recordStore.addRecord(b2, 0, b2.length);
				recordStore.addRecord(b3, 0, b3.length);
				recordStore.addRecord(b4, 0, b4.length);
				recordStore.addRecord(b5, 0, b5.length);
				recordStore.addRecord(b6, 0, b6.length);
				recordStore.addRecord(b7, 0, b7.length);
				recordStore.addRecord(b8, 0, b8.length);
			}

			recordStore.closeRecordStore();
		}
		catch (RecordStoreException ex) {  }
	}
}
