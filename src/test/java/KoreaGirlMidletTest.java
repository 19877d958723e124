/*
 * Drives the MIDlet in a headless emulator whose HTTP proxy is a local picture server process
 * started once per class. Before each test every record store file is deleted and the MIDlet is
 * launched, and after each test the run waits until no thread is inside AdLoader. Helpers read the
 * screen by painting the canvas, fire commands found by reflection, and press the emulated
 * device's buttons.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator without a display, against the stand-in server of stubs/,
 * and reads the screen by painting the canvas into an offscreen image.
 */
public class KoreaGirlMidletTest {
	/**
	 * Plain 24-bit RGB values, compared against pixels whose alpha screen() has masked off.
	 */
	private static final int WHITE = 0xFFFFFF, RED = 0xD03030, GREEN = 0x30A040, GOLD = 0xFFD700, ORANGE = 0xFFA500;
	private static Process server;
	/**
	 * Filled by the emulator's message listener on other threads while tests read it, hence a
	 * copy-on-write list.
	 */
	private static final List<String> messages = new CopyOnWriteArrayList<String>();
	/**
	 * Canvas of the latest launch; static so the next launch can cancel its timers.
	 */
	private static AdCanvas canvas;

	@BeforeClass
	public static void startServer() throws Exception {
		// Gives the emulator a new, empty home directory, so nothing from earlier runs is found
		// there.
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		int port;
		// Binding port 0 yields a free port, which is released again so the server process can
		// bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs the server as a single-file source program on this JDK; inheritIO puts its request
		// log in the test output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PictureServer.java", "" + port)
				.inheritIO().start();
		// Every HTTP URL the MIDlet opens goes through this proxy, whatever its host, so the local
		// server answers it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		// Polls until the server accepts a connection.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		// Collects the emulator's message texts; the AdLink test looks there for the URL request.
		Message.addListener((level, title, text, e) -> messages.add(text));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/** Each test starts on a phone whose record stores are empty. */
	@Before
	public void firstLaunch() throws Exception {
		File[] suites = Config.getConfigPath().listFiles();
		// listFiles returns null when the config directory doesn't exist yet, which is then
		// skipped.
		for (int i = 0; suites != null && i < suites.length; i++) {
			for (File store : suites[i].listFiles()) {
				store.delete();
			}
		}
		launch();
	}

	/** Lets the ads on their way arrive, so that no launch moves the ad index during the next test. */
	@After
	public void settle() throws Exception {
		// Any stack frame of class AdLoader means a fetch or store write is still running.
		waitFor(() -> {
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement call : stack) {
					if (call.getClassName().equals("AdLoader")) {
						return false;
					}
				}
			}
			return true;
		});
	}

	/**
	 * Starts the MIDlet as the emulator does. On a phone every launch begins with a fresh VM: here the last
	 * launch's timers stop and its display is let go.
	 */
	private void launch() throws Exception {
		if (canvas != null) {
			canvas.getRefreshTimer().cancel();
			canvas.getScrollTimer().cancel();
		}
		// Cleared so the wait below sees the new launch's display, not the previous one.
		KoreaGirlMidlet.display = null;
		Headless.main(new String[] {"--device", "org/microemu/device/default/keys.xml", "--rms", "file",
				"--appclassloader", "system", "KoreaGirlMidlet"});
		waitFor(() -> KoreaGirlMidlet.display != null && KoreaGirlMidlet.display.getCurrent() instanceof AdCanvas);
		canvas = (AdCanvas) KoreaGirlMidlet.display.getCurrent();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 polls of 50 ms, about 10 s; the condition is checked once more so a timeout
		// fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** What the screen shows: RGB of each pixel, row by row. */
	private int[] screen() {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			// Drops alpha so pixels equal the 24-bit colour constants.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	private int at(int[] screen, int x, int y) {
		// Row-major index; on a 176-pixel-wide canvas, (2, 10) is 10 * 176 + 2 = 1762.
		return screen[y * canvas.getWidth() + x];
	}

	/**
	 * Whether the picture of the given colour fills the screen's width, centred, and turned so that its up
	 * arrow points left and the square in its top left corner is at the bottom left.
	 */
	private boolean showsPicture(int colour) {
		int[] s = screen();
		int middle = canvas.getHeight() / 2;
		// Both edges at mid-height show the colour, a fifth of the way across at mid-height is
		// white, and points near the top left and bottom left are white.
		return at(s, 2, middle) == colour && at(s, canvas.getWidth() - 3, middle) == colour
				&& at(s, canvas.getWidth() / 5, middle) == WHITE && at(s, 2, 20) == WHITE
				&& at(s, 4, canvas.getHeight() * 4 / 5) == WHITE;
	}

	@SuppressWarnings("unchecked")
	private Vector<Command> commands(Displayable on) throws Exception {
		// getCommands isn't public, so it is called through reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector<Command>) commands.invoke(on);
	}

	private void command(Displayable on, String label) throws Exception {
		for (Command c : commands(on)) {
			if (c.getLabel().equals(label)) {
				// Dispatches the command the way the emulator does for a soft key.
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, on);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	private void press(String key) {
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) b).getName().equals(key)) {
				((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed((J2SEButton) b, '\0');
				return;
			}
		}
		throw new AssertionError("no key " + key);
	}

	private String storedRecord(String store) throws Exception {
		// Opened without create, so a store that was never written throws instead of reading as
		// empty.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		String record = new String(rs.getRecord(1));
		rs.closeRecordStore();
		return record;
	}

	private static void signalServer(String signal) throws Exception {
		// Uses the kill command: -STOP freezes the server process and -CONT resumes it.
		new ProcessBuilder("kill", signal, "" + server.pid()).start().waitFor();
	}

	private boolean ended() {
		// The MIDlet counts as ended once the emulator's current MIDlet is no longer the launched
		// instance.
		return MIDletBridge.getCurrentMIDlet() != KoreaGirlMidlet.midlet;
	}

	@Test
	public void startShowsLoadingThenFirstPictureWithItsCommands() throws Exception {
		// Freezing the server before launch keeps the picture request waiting, so the loading
		// screen stays up to be read.
		signalServer("-STOP"); // the picture is on its way until the server goes on
		launch();
		int[] loading = screen();
		signalServer("-CONT");
		boolean grey = false;
		for (int i = 0; i < loading.length; i++) {
			// The loading screen counts as shown if any pixel is 0x808080.
			grey |= loading[i] == 0x808080;
		}
		assertTrue("Loading, Please wait...", grey);
		waitFor(() -> showsPicture(RED));
		Vector<Command> commands = commands(canvas);
		assertEquals("AdLink", commands.get(0).getLabel());
		assertEquals("Next", commands.get(1).getLabel());
	}

	@Test
	public void nextShowsAndKeepsTheNextPicture() throws Exception {
		waitFor(() -> showsPicture(RED));
		command(canvas, "Next");
		waitFor(() -> showsPicture(GREEN));
		// One Next leaves picture index "1" in the settings store.
		assertEquals("1", storedRecord("KoreaGirl_Setting"));

		// A fresh launch must reopen on the stored picture.
		launch();
		waitFor(() -> showsPicture(GREEN));
	}

	@Test
	public void missingPictureShowsTheErrorUntilOk() throws Exception {
		// Three Nexts reach a picture index the server is expected to answer with 404.
		for (int i = 0; i < 3; i++) {
			command(canvas, "Next");
		}
		waitFor(() -> KoreaGirlMidlet.display.getCurrent() instanceof Form);
		Form info = (Form) KoreaGirlMidlet.display.getCurrent();
		assertEquals("INFO", info.getTitle());
		String text = ((StringItem) info.get(0)).getText();
		assertTrue(text, text.startsWith("Error - IOException:\n") && text.endsWith("404"));

		command(info, "OK");
		waitFor(() -> KoreaGirlMidlet.display.getCurrent() == canvas);
	}

	@Test
	public void endAndClearKeysEndTheMidlet() throws Exception {
		// Each of CLEAR and END must end the MIDlet, so the MIDlet is relaunched between them.
		press("CLEAR");
		waitFor(this::ended);
		launch();
		press("END");
		waitFor(this::ended);
	}

	@Test
	public void adBannerTakesTurnsSlidesInAndIsRenewed() throws Exception {
		waitFor(() -> canvas.getCurrentAd() != null);
		Ad ad = canvas.getCurrentAd();
		assertEquals(2, ad.frames.length);
		int x = canvas.getWidth() / 2;
		// two paints in a row show two frames (the emulator may repaint in between: then try again)
		waitFor(() -> {
			int first = at(screen(), x, 0), second = at(screen(), x, 0);
			return first != WHITE && second != WHITE && first != second;
		});
		// within 5 s it slides down from above the top edge: its top rows show, the rows below not yet
		waitFor(() -> {
			int[] s = screen();
			return at(s, x, 0) != WHITE && at(s, x, ad.frames[0].getHeight() - 4) == WHITE;
		});

		// Runs one refresh on the test thread instead of waiting for its timer; the next index
		// serves another of the two ads.
		new AdRefreshTask(canvas).run();
		assertNotEquals(ad.url, canvas.getCurrentAd().url);
	}

	@Test
	public void adLinkKeepsTheAdIndexOpensTheLinkAndEnds() throws Exception {
		waitFor(() -> canvas.getCurrentAd() != null);
		String url = canvas.getCurrentAd().url;
		command(canvas, "AdLink");
		waitFor(this::ended);
		waitFor(() -> messages.contains("MIDlet requests that the device handle the following URL: " + url));
		// The stored index is one past the last ad fetched, and the server picks ads modulo 2; a
		// stored 3 means ad 1 was shown.
		int next = Integer.parseInt(storedRecord("KoreaGirl_Ad"));
		assertEquals("http://www.pictures.example/ad" + (next - 1) % 2 + ".html", url);

		launch();
		waitFor(() -> canvas.getCurrentAd() != null);
		command(canvas, "AdLink");
		waitFor(this::ended);
		// The second launch fetched one more ad, and AdLink must have persisted that advanced
		// index.
		assertEquals("" + (next + 1), storedRecord("KoreaGirl_Ad"));
	}

	@Test
	public void keyWithoutAdDoesNothing() throws Exception {
		waitFor(() -> canvas.getCurrentAd() != null);
		// With no current ad, a key press must neither change the screen nor end the MIDlet.
		canvas.setCurrentAd(null);
		press("5");
		// A fixed pause, since there is no event to wait for when nothing should happen.
		Thread.sleep(500);
		assertSame(canvas, KoreaGirlMidlet.display.getCurrent());
		assertFalse(ended());
	}

	@Test
	public void gifDecoderGivesEachFrameOrAnErrorStatus() throws Exception {
		GifDecoder decoder = new GifDecoder();
		// Status 0 means success; the first pixels of the two frames are gold and orange.
		assertEquals(0, decoder.decode(new DataInputStream(new FileInputStream("stubs/ads/0.gif"))));
		assertEquals(2, decoder.getFrameCount());
		int[] pixel = new int[1];
		decoder.getFrame(0).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(GOLD, pixel[0] & 0xFFFFFF);
		decoder.getFrame(1).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(ORANGE, pixel[0] & 0xFFFFFF);

		// Non-GIF data gives status 1 and a null stream gives status 2.
		assertEquals(1, decoder.decode(new DataInputStream(new FileInputStream("stubs/pictures/0.png"))));
		assertEquals(2, decoder.decode(null));

		// a transparent frame with neither a global nor a local color table
		byte[] noTable = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0,
			0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B };
		// This stream gives status 1, the same as the non-GIF data above.
		assertEquals(1, decoder.decode(new DataInputStream(new ByteArrayInputStream(noTable))));
	}
}
