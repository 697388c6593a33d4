import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Splash canvas shown while getData() loads weather data; its own thread drives the globe
 * animation and any error screen.
 */
public class Opening extends Canvas implements Runnable
{
	// Images and state of the loading screen
	Image title1, title2, title3;
	Image[] globes;
	Image copyright;
	int globePointer;
	static final String DIR = "/png/";
	boolean LOADING;
	boolean DATA_ERROR = false;
	boolean ERROR_DISPLAY = false;
	static final long    SLEEP = 100;
	String errorMessage;

	// Access to Record Store
	static final String LOCAL_REC       = "tenki";
	/**
	 * Record layout: bytes 0-1 use counter, 2-5 id, 6-7 four-digit random, 8-319 server payload,
	 * whose bytes 12-19 hold the last update time in milliseconds.
	 */
	static final int    DATA_LENGTH     = 320;
	        /**
	         * Replaced by the stored record when one exists, so its length then follows the
	         * record.
	         */
	        byte[] data = new byte[DATA_LENGTH];

	// Intervals before new download
	static final int    MIN_TIME_CHANGE = 1000*60*60*12;

	// For communication
	String url = "http://w.service.example/s/w?t=1&v=1&c=0&" ;

	
	
	public Opening()
	{
		globePointer = 0;
		LOADING = true;
		
		try
		{
			title1 = Image.createImage(DIR + "world.png");
			title2 = Image.createImage(DIR + "wide.png");
			title3 = Image.createImage(DIR + "weather.png");
			globes = new Image[4];
			globes[0] = Image.createImage(DIR + "kyu_1.png");
			globes[1] = Image.createImage(DIR + "kyu_2.png");
			globes[2] = Image.createImage(DIR + "kyu_3.png");
			globes[3] = Image.createImage(DIR + "kyu_4.png");
			copyright = Image.createImage(DIR + "copyright.png");
		}
		catch(Exception e) {}
	}
	
	
	
 	// Return current date from RTC
    long getDate()
    {
  		return System.currentTimeMillis();
  	}
	
  	// Return a random number of up to 4 digits
    short getFourDigitRandom()
  	{
  		// returns non-negative random number of up to 4 digits.
  		short retval = (short)(new Random().nextInt() % 10000);
  		// nextInt() % 10000 lies in -9999..9999, so negating gives 0..9999, which fits a short.
  		if (retval < 0)
  			retval *= -1;
  		return retval;
  	}
  	

	// Load weather data from the record store, refreshing it from the server when outdated
	public void getData()
    {
		String[] s;
		int id;
		int ptr = 0;
		short random, counter;
		long oldTime;
		HttpConnection httpCon = null;
		InputStream str = null;

		oldTime = id = 0;

		try
		{
			// Load data from RMS
			
			// Check if any data in record store
			s = RecordStore.listRecordStores();
			boolean found = false;
			if (s != null)
			{
				for (int i=0; i < s.length; i++)
				{
					if (s[i].equals(LOCAL_REC))
					{
						found = true;
						break;
					}
				}
			}
			if (found)
			{
				// If any data, load data to memory.
				RecordStore rs = RecordStore.openRecordStore(LOCAL_REC, false);
				// Only record 1 is ever read or written.
				data = rs.getRecord(1);
				rs.closeRecordStore();
				
				// Try to read up the data stream.
				counter = bytes2Short(data, ptr);
				ptr += 2;
			}
			else
			{
				// If no data, load initial data from preset file.
				str = Class.forName("Opening").getResourceAsStream("/dat/w.dat");
				// The preset's own header is ignored; the counter is forced to 0 below so a fresh
				// id is made.
				str.read(data, 0, DATA_LENGTH);
				str.close();
				// The record is created before any download so that setRecord(1, ...) below has a
				// record to overwrite.
				RecordStore rs = RecordStore.openRecordStore(LOCAL_REC, true);
				rs.addRecord(data, 0, DATA_LENGTH);
				rs.closeRecordStore();
				counter = 0;
			}

			// A zero counter means no download has succeeded yet, so the stored header is not
			// trusted.
			if (counter > 0) // Record has been used before, proceed with the rest of the header
			{
				// Read up rest of data.
				id = bytes2Int(data, ptr);
				ptr += 4;
				random = bytes2Short(data, ptr);
				ptr += 2;
				// Bytes 8-11 are skipped; the timestamp follows at 12.
				ptr += 4;
				oldTime = bytes2Long(data, ptr);
				ptr += 8;
			
				// See if old record is still good. If yes, increment return counter and exit
				if (getDate() - oldTime < MIN_TIME_CHANGE)
				{
					// Data younger than MIN_TIME_CHANGE (12 hours) is reused, and the visit still
					// counts in the counter.
					short2Bytes(++counter, data, 0);
					RecordStore rs = RecordStore.openRecordStore(LOCAL_REC, false);
					rs.setRecord(1, data, 0, DATA_LENGTH);
					rs.closeRecordStore();
					LOADING = false;
					return;
				}
			}
			else // No header yet.
			{
				// Set up Initial Data
				id = (int)getDate();
				// The id is the low 32 bits of the clock, made non-negative.
				if (id < 0)
					id *= -1;
				random = getFourDigitRandom();
			}

			// Opening Communications
			
			// Open connection
			url += "id=" + id + "." + random + "&q=" + counter ;
			httpCon = (HttpConnection)Connector.open(url, Connector.READ);

			// Get stream
			str = httpCon.openInputStream();

			// Read Server Transmission, which may come in several parts; finally closes it
			int received = 0, n;
			while (received < DATA_LENGTH - 8 && (n = str.read(data, 8 + received, DATA_LENGTH - 8 - received)) > 0)
				received += n;
			// A payload that ends short is reported as a format error.

			// See if data is ok
			if (received == DATA_LENGTH - 8)
			{
				// If yes, set current data and plate them into the record.
				short2Bytes(++counter, data, 0);
				// The header is written only after the payload checks out, so a failed download
				// never stores a new id or counter.
				int2Bytes(id, data, 2);
				short2Bytes(random, data, 6);
				RecordStore rs = RecordStore.openRecordStore(LOCAL_REC, false);
				rs.setRecord(1, data, 0, DATA_LENGTH);
				rs.closeRecordStore();
			}
			else
				throw new IOException("Incorrect Data Format");
		}
		catch (RecordStoreException ex)
		{
			// On any failure the record store is left unchanged and DATA_ERROR makes run() show
			// the message.
			errorMessage = "Error reading\nfrom MMC\ncard.\n\nUsing old data....";
			DATA_ERROR = true;
		}
		catch (IOException e)
		{
			errorMessage = "Error connecting\nto weather\nnews.\n\nUsing old data....";			
			DATA_ERROR = true;
		}
		catch (Exception e1)
		{
			errorMessage = "Error reading\nnew weather\ninfo.\n\nUsing old data....";
			DATA_ERROR = true;
		}
		finally
		{
			// Releases the stream and the connection, also when reading failed
			try
			{
				if (str != null)
					str.close();
				if (httpCon != null)
					httpCon.close();
			}
			catch (IOException e) {}
		}
		// Ends run()'s animation loop, and Weather.loadAndShow() waits for that loop to end.
		LOADING = false;
	}
	
	
	// Implementation of Runnable
	public void run()
	{
		int frames = 0;
		// Repaints every SLEEP ms until LOADING is false, but at least once.
		while (true)
		{
			// Animate at least once and for as long as data is loading
			if ((frames < 1) || LOADING)
			{
				if (DATA_ERROR)
				{
					ERROR_DISPLAY = true;
				}
				repaint();
				frames++;
				// Cycles 0..3 to pick the globe frame and the number of dots.
				globePointer = (globePointer == 3) ? 0 : globePointer+1;
				try
				{
					Thread.sleep(SLEEP);
				}
				catch(Exception i){}
			}
			else
			{
				break;
			}
		}
		
		// Paints once more after loading so the error text replaces the last animation frame.
		if (DATA_ERROR)
		{
			ERROR_DISPLAY = true;
			
			int errorFrames = 0;
			while (true)
			{
				if (errorFrames < 1)
				{
					repaint();
					errorFrames++;
					try
					{
						Thread.sleep(SLEEP);
					}
					catch(Exception i){}
				}
				else
				{
					break;
				}
			}
		}
	}


	public void paint(Graphics g)
	{
		String dots;
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));

		if (!ERROR_DISPLAY)
		{
			dots = "Loading";
			// 0 to 3 dots, following the globe frame.
			for (int i=0; i < globePointer; i++)
			{
				dots = dots + ".";
			}
			g.drawString(dots+"    ", 1, 1, Graphics.TOP | Graphics.LEFT);
			g.drawImage(globes[globePointer], 50, 25, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(title1, 50, 15, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(title2, 50, 35, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(title3, 50, 55, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(copyright, 50, 70, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			g.setGrayScale(255);
			g.fillRect(1, 1, 100, 79);
			g.setGrayScale(0);
			g.drawString(errorMessage, 1, 1, Graphics.TOP | Graphics.LEFT);
		}
	}
	

	// Handy functions for converting primitive types to bytes (big-endian)
	static long bytes2Long(byte[] in, int start)
	{
		// Big-endian: bytes 00 00 00 00 00 00 01 02 give 258.
		long cnt, mag, total;
		total = 0;

		for (int i = 0; i <= 7; i++)
		{
			cnt = 7 - i;
			mag = 1;
			while (cnt > 0)
			{
				mag *= 256;
				cnt--;
			}
			// Masking stops sign extension, so a byte 0xFF counts as 255, not -1.
			total += (in[start+i] & 0x000000FF) * mag;
		}
		return total;
	}

	static void long2Bytes(long in, byte[] out, int start)
	{
		long tmp;
		for (int i = 0; i <= 7; i++)
		{
			tmp = in >> 8*(7-i);
			tmp &= 0x00000000000000FF;
			out[start+i] = (byte)(tmp);
		}
	}

	static int bytes2Int(byte[] in, int start)
	{
		int cnt, mag, total;
		total = 0;

		for (int i = 0; i <= 3; i++)
		{
			cnt = 3 - i;
			mag = 1;
			while (cnt > 0)
			{
				mag *= 256;
				cnt--;
			}
			total += (in[start+i] & 0x000000FF) * mag;
		}
		return total;
	}

	static void int2Bytes(int in, byte[] out, int start)
	{
		int tmp;
		for (int i = 0; i <= 3; i++)
		{
			tmp = in >> 8*(3-i);
			tmp &= 0x000000FF;
			out[start+i] = (byte)(tmp);
		}
	}

	/**
	 * The result is signed: bytes FF FF give -1.
	 */
	static short bytes2Short(byte[] in, int start)
	{
		short cnt, mag, total;
		total = 0;

		for (int i = 0; i <= 1; i++)
		{
			cnt = (short)(1 - i);
			mag = 1;
			while (cnt > 0)
			{
				mag *= 256;
				cnt--;
			}
			total += (in[start+i] & 0x000000FF) * mag;
		}
		return total;
	}

	static void short2Bytes(short in, byte[] out, int start)
	{
		short tmp;
		for (int i = 0; i <= 1; i++)
		{
			tmp = (short)(in >> 8*(1-i));
			// Keeps only the low byte of the shifted value.
			tmp &= 0x000000FF;
			out[start+i] = (byte)(tmp);
		}
	}
}
