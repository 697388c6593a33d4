/*
 * Starts the MIDlet in the headless emulator with the HTTP proxy at a port where nothing listens,
 * so its download fails. It then checks the preset city the MIDlet falls back to, key navigation,
 * the About and Exit commands and the weather code table. The static helpers start, record,
 * waitFor and assertShows also serve RefreshTest.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet in the headless emulator, its download failing at once.
 */
public class WeatherTest
{
	Weather weather;

	// The emulator shows screens and runs loaders on threads of its own
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 50 times at 100 ms, about five seconds, and returns quietly on timeout; the
		// assertions after each call report what never arrived.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	// Starts the MIDlet in the headless emulator, with a fresh record store
	static Weather start() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "Weather"});
		Weather weather = (Weather) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(weather).getCurrent() == weather.wc);
		assertSame(weather.wc, Display.getDisplay(weather).getCurrent());
		return weather;
	}

	static byte[] record() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(Opening.LOCAL_REC, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	// Waits for the city's ImageLoader, then checks what the canvas holds
	static void assertShows(WeatherCanvas wc, String name, int[] main, int[] sub, boolean slash, boolean arrow)
		throws Exception
	{
		// Waits until every field matches and the main kind's second frame is loaded, then asserts
		// each one, so a timeout names the field that differs.
		waitFor(() -> Arrays.equals(main, wc.mainImageBounds) && Arrays.equals(sub, wc.subImageBounds)
			&& wc.isSlash == slash && wc.isArrow == arrow && wc.pngs[main[1]] != null);
		assertEquals(name, wc.cityName());
		assertArrayEquals(main, wc.mainImageBounds);
		assertArrayEquals(sub, wc.subImageBounds);
		assertEquals(slash, wc.isSlash);
		assertEquals(arrow, wc.isArrow);
		assertNotNull(wc.pngs[main[1]]);
	}

	@Before
	public void setUp() throws Exception
	{
		// Binding port 0 and closing it gives a free port with no listener, so connections are
		// refused at once.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		weather = start();
	}

	@Test
	public void startsOnFirstPresetCityWhenDownloadFails() throws Exception
	{
		// Tokyo's code is 0: fine, with no sub weather, so the test expects null sub bounds.
		assertShows(weather.wc, "Tokyo", new int[] {0, 1}, null, false, false);
		byte[] before = record();
		// After a failed first download the short at 0 is 0, against 1 after a served one.
		assertEquals(0, Opening.bytes2Short(before, 0));
		Opening opening = new Opening();
		// A second download also fails, sets the error fields and leaves the record unchanged.
		opening.getData();
		assertTrue(opening.DATA_ERROR);
		assertTrue(opening.errorMessage.startsWith("Error connecting"));
		assertArrayEquals(before, record());
	}

	@Test
	public void leftAndRightStepThroughCities() throws Exception
	{
		WeatherCanvas wc = weather.wc;
		wc.keyPressed(wc.getKeyCode(Canvas.RIGHT));
		// London, the second city, has code 1 + 4*2 + 16*1 = 25: cloudy, slash, rain.
		assertShows(wc, "London", new int[] {2, 3}, new int[] {4, 5}, true, false);
		wc.keyPressed(wc.getKeyCode(Canvas.LEFT));
		// From London, the first LEFT goes to the first city and the second wraps to the last, New
		// York, with code 2 + 4*3 + 16*2 = 46.
		wc.keyPressed(wc.getKeyCode(Canvas.LEFT));
		assertShows(wc, "New York", new int[] {4, 5}, new int[] {6, 7}, false, true);
	}

	@Test
	public void aboutShowsAlert() throws Exception
	{
		weather.commandAction(weather.aboutCommand, weather.wc);
		waitFor(() -> Display.getDisplay(weather).getCurrent() instanceof Alert);
		assertTrue(Display.getDisplay(weather).getCurrent() instanceof Alert);
	}

	@Test
	public void exitDestroysMidlet()
	{
		weather.commandAction(weather.exitCommand, weather.wc);
		assertNotSame(weather, MIDletBridge.getCurrentMIDlet());
	}

	// A plain, a slash and an arrow code
	@Test
	public void weatherCodes()
	{
		// Code 3 is snow alone, form 0.
		assertArrayEquals(new int[] {6, 7}, WeatherInfo.getMainImageBounds(3));
		assertFalse(WeatherInfo.isSlash(3) || WeatherInfo.isArrow(3));
		// 25 = 1 + 4*2 + 16*1: cloudy main, rain sub, slash.
		assertArrayEquals(new int[] {4, 5}, WeatherInfo.getSubImageBounds(25));
		assertTrue(WeatherInfo.isSlash(25) && !WeatherInfo.isArrow(25));
		// 44 = 0 + 4*3 + 16*2: fine main, snow sub, arrow.
		assertArrayEquals(new int[] {6, 7}, WeatherInfo.getSubImageBounds(44));
		assertTrue(WeatherInfo.isArrow(44) && !WeatherInfo.isSlash(44));
	}
}
