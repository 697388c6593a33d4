/**
 * Weather code table: code = main + 4*sub + 16*form, where main and sub are 0 fine, 1 cloudy,
 * 2 rain, 3 snow, and form is 0 main alone, 1 slash, 2 arrow.
 */
class WeatherInfo
{
	// Two animation frames a kind of weather: images 2*kind and 2*kind+1
	static final String[] weatherPngs =
	{
		"fine_1.png", "fine_2.png", "cloudy_1.png", "cloudy_2.png",
		"rain_1.png", "rain_2.png", "snow_1.png", "snow_2.png"
	};

	// Inclusive {first, last} image numbers of one kind
	static int[] frames(int kind)
	{
		// Kind 3 gives {6, 7}.
		return new int[] {2*kind, 2*kind + 1};
	}

	static int[] getMainImageBounds(int code)
	{
		// code % 4 picks the main kind: 25 gives 1, so frames {2, 3}.
		return frames(code % 4);
	}

	static int[] getSubImageBounds(int code)
	{
		// Dividing by 4 drops the main kind and % 4 drops the form: 25 gives 2, so frames {4, 5}.
		return frames((code / 4) % 4);
	}

	// Main weather, at times sub weather
	static boolean isSlash(int code)
	{
		// The form is code / 16: 25 / 16 is 1.
		return code / 16 == 1;
	}

	// Main weather, later sub weather
	static boolean isArrow(int code)
	{
		return code / 16 == 2;
	}
}
