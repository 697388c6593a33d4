/*
 * Draws one city's forecast from the stored record. Choosing a city starts an ImageLoader thread
 * for its weather code, key presses change the city, and run advances the main and sub frames and
 * repaints. The key, loader and animation threads and paint all share data, city and the image
 * fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Weather of one city at a time, read from the stored record; LEFT and RIGHT step through the
 * cities and its own thread animates the frames.
 */
public class WeatherCanvas extends Canvas implements Runnable
{
	// Filled by ImageLoader
	Image[] pngs = new Image[WeatherInfo.weatherPngs.length];
	int[] mainImageBounds, subImageBounds;
	int currentMainImg, currentSubImg;
	boolean isSlash, isArrow;

	/**
	 * Record bytes 8-11 number of cities, from 20 one 15-byte entry a city: 12 bytes name, then
	 * code, high and low temperature.
	 */
	byte[] data;
	int cities;
	int city;
	// The last city's ImageLoader
	Thread loader;


	public WeatherCanvas()
	{
		try
		{
			// With createIfNecessary false a missing store throws, so the empty catch leaves data
			// null and cities 0: paint then draws a blank screen and keys do nothing.
			RecordStore rs = RecordStore.openRecordStore(Opening.LOCAL_REC, false);
			data = rs.getRecord(1);
			rs.closeRecordStore();
			cities = Opening.bytes2Int(data, 8);
			showCity(0);
		}
		catch(Exception e) {}
	}


	// Shows city i and loads its images, once the last city's loader is done
	void showCity(int i)
	{
		// city changes before the join, so a repaint in between shows the new name and
		// temperatures with the previous city's frames.
		city = i;
		try
		{
			// Only one loader runs at a time; the calling key thread blocks until the previous one
			// ends.
			if (loader != null)
				loader.join();
		}
		catch(InterruptedException e) {}
		// Entry byte 12 is the weather code; for city 1 that is record byte 47.
		loader = new Thread(new ImageLoader(this, data[entry(i) + 12]));
		loader.start();
		repaint();
	}


	// Offset of city i's entry in the record
	static int entry(int i)
	{
		return 20 + 15*i;
	}


	String cityName()
	{
		return new String(data, entry(city), 12).trim();
	}


	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		if (cities > 0 && (action == LEFT || action == RIGHT))
		{
			// Adding cities - 1 steps back without going negative: with 4 cities, LEFT takes 0 to
			// 3 and RIGHT takes 3 to 0. The cities > 0 test avoids a modulo by zero.
			showCity((city + (action == LEFT ? cities - 1 : 1)) % cities);
		}
	}


	// Next frame within the inclusive bounds, back to the first after the last
	static int nextFrame(int current, int[] bounds)
	{
		if (bounds == null)
			return current;
		// Frames outside the bounds restart: {2, 3} takes 0 to 2, 2 to 3 and 3 back to 2. Null
		// bounds keep the frame as it is.
		return (current < bounds[0] || current >= bounds[1]) ? bounds[0] : current + 1;
	}


	public void run()
	{
		while (true)
		{
			currentMainImg = nextFrame(currentMainImg, mainImageBounds);
			currentSubImg = nextFrame(currentSubImg, subImageBounds);
			repaint();
			try
			{
				Thread.sleep(Opening.SLEEP);
			}
			catch(Exception e){}
		}
	}


	public void paint(Graphics g)
	{
		g.setGrayScale(255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setGrayScale(0);
		if (cities == 0)
			return;
		int p = entry(city);
		g.drawString(cityName(), 1, 1, Graphics.TOP | Graphics.LEFT);
		// Bytes are signed, so temperatures below zero print with a minus sign.
		g.drawString("Hi " + data[p+13] + "  Lo " + data[p+14] + " C", 1, 50, Graphics.TOP | Graphics.LEFT);
		drawPng(g, currentMainImg, 10);
		if (isSlash || isArrow)
		{
			g.drawString(isSlash ? "/" : "->", 45, 26, Graphics.TOP | Graphics.HCENTER);
			drawPng(g, currentSubImg, 56);
		}
	}


	// An image not loaded yet is skipped
	void drawPng(Graphics g, int i, int x)
	{
		if (pngs[i] != null)
			g.drawImage(pngs[i], x, 20, Graphics.TOP | Graphics.LEFT);
	}
}
