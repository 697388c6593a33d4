/*
 * Runs WeatherServer as a separate java process and reads its port from the first output line; a
 * daemon thread feeds every later line into requests. Each test points the HTTP proxy at that
 * port, starts the MIDlet afresh and compares request lines with stored record bytes: a short at
 * 0, the id and random at 2 and 6, and from 8 the served payload, with its time at 12.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opening.getData() against the weather server stand-in in stubs/, reached as the HTTP proxy.
 */
public class RefreshTest
{
	static Process server;
	static String port;
	// The "id=... q=..." line the stand-in prints for each request
	static LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	Weather weather;
	String firstRequest;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Using java.home runs the server on the tests' own JVM, which launches the .java source
		// directly; port 0 takes a free port.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/WeatherServer.java", "0", "stubs/forecast.txt")
			.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// readLine blocks until the server prints its port after starting, so no test runs before
		// it listens.
		port = out.readLine().substring("port ".length());
		Thread reader = new Thread(() ->
		{
			try
			{
				for (String line; (line = out.readLine()) != null; )
					requests.add(line);
			}
			catch (Exception e) {}
		});
		// As a daemon it doesn't hold the JVM open; the loop ends at end of stream once the
		// process is destroyed.
		reader.setDaemon(true);
		reader.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	// Each test begins with a first run, with no record yet
	@Before
	public void firstRun() throws Exception
	{
		// These are set before every test because WeatherTest's setUp points the same properties
		// at a closed port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		// Otherwise, lines left over from earlier tests would be taken as this run's first
		// request.
		requests.clear();
		weather = WeatherTest.start();
		firstRequest = requests.poll(5, TimeUnit.SECONDS);
	}

	// The request line for the id, random and counter stored in data
	static String request(byte[] data, int q)
	{
		// Id 7, random 3 and q 0 give "id=7.3 q=0", the same form the server prints.
		return "id=" + Opening.bytes2Int(data, 2) + "." + Opening.bytes2Short(data, 6) + " q=" + q;
	}

	@Test
	public void firstRunStoresServedCities() throws Exception
	{
		byte[] data = WeatherTest.record();
		assertEquals(1, Opening.bytes2Short(data, 0));
		assertEquals(request(data, 0), firstRequest);
		assertEquals(4, Opening.bytes2Int(data, 8));
		// Paris, the first city served, has code 1 + 4*0 + 16*1 = 17: cloudy, slash, fine.
		WeatherTest.assertShows(weather.wc, "Paris", new int[] {2, 3}, new int[] {0, 1}, true, false);
	}

	@Test
	public void youngRecordIsReused() throws Exception
	{
		byte[] before = WeatherTest.record();
		weather.startApp();
		byte[] after = WeatherTest.record();
		// Within MIN_TIME_CHANGE the stored payload is reused, so no request reaches the server
		// within a second.
		assertNull(requests.poll(1, TimeUnit.SECONDS));
		assertEquals(2, Opening.bytes2Short(after, 0));
		assertArrayEquals(Arrays.copyOfRange(before, 2, 320), Arrays.copyOfRange(after, 2, 320));
	}

	@Test
	public void oldRecordIsRefreshed() throws Exception
	{
		byte[] data = WeatherTest.record();
		// Back-dates the stored time by more than MIN_TIME_CHANGE, with a second to spare.
		long old = Opening.bytes2Long(data, 12) - Opening.MIN_TIME_CHANGE - 1000;
		Opening.long2Bytes(old, data, 12);
		RecordStore rs = RecordStore.openRecordStore(Opening.LOCAL_REC, false);
		rs.setRecord(1, data, 0, data.length);
		rs.closeRecordStore();
		weather.startApp();
		// The refresh keeps the stored id and random and sends q=1.
		assertEquals(request(data, 1), requests.poll(5, TimeUnit.SECONDS));
		byte[] after = WeatherTest.record();
		assertEquals(2, Opening.bytes2Short(after, 0));
		assertArrayEquals(Arrays.copyOfRange(data, 2, 8), Arrays.copyOfRange(after, 2, 8));
		assertTrue(Opening.bytes2Long(after, 12) > old + Opening.MIN_TIME_CHANGE);
		assertEquals(4, Opening.bytes2Int(after, 8));
	}

	@Test
	public void byteHelpersRoundTrip()
	{
		byte[] b = new byte[8];
		// 258 spans two bytes, -1 and the extremes exercise the sign bits, and the last value has
		// the high bit set in every other byte. The casts test the int and short helpers on the
		// low bytes.
		for (long v : new long[] {0, 258, -1, Long.MIN_VALUE, Long.MAX_VALUE, 0x80FF80FF80FF80FFL})
		{
			Opening.long2Bytes(v, b, 0);
			assertEquals(v, Opening.bytes2Long(b, 0));
			Opening.int2Bytes((int) v, b, 0);
			assertEquals((int) v, Opening.bytes2Int(b, 0));
			Opening.short2Bytes((short) v, b, 0);
			assertEquals((short) v, Opening.bytes2Short(b, 0));
		}
	}
}
