/*
 * Loads, on its own thread, the PNG frames for one weather code into the canvas's shared pngs
 * cache, then sets the canvas's slash or arrow flags, sub-image range and current frame indices.
 * The main range is always loaded; the sub range is loaded only for slash or arrow codes.
 */
import javax.microedition.lcdui.Image;

class ImageLoader implements Runnable
{
  int weatherCode;
  private final WeatherCanvas canvas;

  public ImageLoader(WeatherCanvas canvas, int weatherCode)
  {
    this.canvas      = canvas;
    this.weatherCode = weatherCode;
  }

  public void run()
  {
    canvas.mainImageBounds = WeatherInfo.getMainImageBounds(weatherCode);
    try
    {
      for(int i=canvas.mainImageBounds[0]; i<=canvas.mainImageBounds[1]; i++)
      {
        // Only empty slots are filled, so frames cached by an earlier run are reused; a load
        // failure ends the loop through the outer catch and leaves later slots null.
        if(canvas.pngs[i] == null)
        canvas.pngs[i] = Image.createImage("/png/"+WeatherInfo.weatherPngs[i]);
      }
    }
    catch(Exception e){}

    // check for isSlash / isArrow
    if(WeatherInfo.isSlash(weatherCode))
    {
      canvas.isSlash = true;
      canvas.isArrow = false;
    }
    else
    if(WeatherInfo.isArrow(weatherCode))
    {
      canvas.isSlash = false;
      canvas.isArrow = true;
    }
    else
    {
      // Cleared for plain codes so that bounds left from an earlier code are not kept.
      canvas.subImageBounds = null;
      canvas.isSlash = false;
      canvas.isArrow = false;
    }

    if(canvas.isSlash || canvas.isArrow)
    {
      canvas.subImageBounds = WeatherInfo.getSubImageBounds(weatherCode);
      try
      {
        for(int i=canvas.subImageBounds[0]; i<=canvas.subImageBounds[1]; i++)
        {
          if(canvas.pngs[i] == null)
          canvas.pngs[i] = Image.createImage("/png/"+WeatherInfo.weatherPngs[i]);
        }
        canvas.currentSubImg = canvas.subImageBounds[0];
      }
      catch(Exception e){}
    }
    // Set after loading, so the main frame index starts at the first entry of the range.
    canvas.currentMainImg = canvas.mainImageBounds[0];
  }
}
