/*
 * Stand-in for the weather service that Opening.getData() downloads from. For GET /s/w it answers
 * the 312-byte payload that Opening stores at record bytes 8-319, made anew from a forecast file
 * (one city a line: name code high low): number of cities (int), current time in ms (long), then a
 * 15-byte entry a city (12-byte space-padded name, code, high, low), zero-filled, big-endian.
 * Sends it in two parts. Prints the id and q of each request. Listens on 127.0.0.1; port 0 takes a free one.
 * Run: java stubs/WeatherServer.java <port> <forecast file>
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class WeatherServer
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/s/w", exchange ->
		{
			String id = "", q = "";
			for (String param : exchange.getRequestURI().getQuery().split("&"))
			{
				if (param.startsWith("id="))
					id = param;
				if (param.startsWith("q="))
					q = param;
			}
			System.out.println(id + " " + q);
			byte[] payload = payload(Files.readAllLines(Paths.get(args[1])));
			exchange.sendResponseHeaders(200, payload.length);
			// Sent in two parts, as a slow network would deliver it
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(payload, 0, 100);
				out.flush();
				Thread.sleep(200);
				out.write(payload, 100, payload.length - 100);
			}
			catch (InterruptedException e) {}
		});
		server.start();
		System.out.println("port " + server.getAddress().getPort());
	}

	static byte[] payload(List<String> cities)
	{
		ByteBuffer out = ByteBuffer.allocate(312);
		out.putInt(cities.size());
		out.putLong(System.currentTimeMillis());
		for (String city : cities)
		{
			// The name may hold spaces; code, high and low are the last three fields
			String[] f = city.trim().split(" +");
			String name = String.join(" ", Arrays.copyOf(f, f.length - 3)) + "            ";
			out.put(name.substring(0, 12).getBytes(StandardCharsets.US_ASCII));
			for (int i = f.length - 3; i < f.length; i++)
				out.put(Byte.parseByte(f[i]));
		}
		return out.array();
	}
}
