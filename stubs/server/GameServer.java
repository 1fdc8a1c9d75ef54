// Stand-in for the game's HTTP server, which is not rebuilt: it keeps the tables in memory and
// answers the requests that Tracker sends (GET ?a=N&...) from that state. It binds to this
// machine's loopback address only, on the port given as its argument, which must match the
// JAD's URL. Start: java -cp target/classes server.GameServer 8765
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler
{
	/**
	 * One table: seat s is null while free, else {name, icon, won, lost, caption}; the caption
	 * under the player's badge is the online record, won of played. A command is
	 * {cmd, seat, value, sender}; the sender is the human seat that sent it (the host for bots).
	 */
	public static final class Table
	{
		public int id;
		public String name;
		public int limit;
		public String[][] seats = new String[4][];
		public boolean started;
		public Vector<String[]> commands = new Vector<String[]>();
		public int[] read = new int[4];

		int unread(int seat)
		{
			int count = 0;
			for (int i = read[seat]; i < commands.size(); i++)
				if (Integer.parseInt(commands.get(i)[3]) != seat)
					count++;
			return count;
		}
	}

	public final Map<Integer, Table> tables = new TreeMap<Integer, Table>();
	private int nextId = 1;
	private final HttpServer http;

	public GameServer(int port) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public void stop()
	{
		http.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		byte[] body;
		synchronized (this)
		{
			body = answer(q).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String seat(String[] player)
	{
		if (player == null)
			return "[]";
		return "[" + player[0] + "," + player[1] + "," + player[2] + "," + player[3] + "," + player[4] + "]";
	}

	static String[] player(Map<String, String> q)
	{
		return new String[] {q.get("un"), q.get("uic"), q.get("gw"), q.get("gl"), q.get("gw") + "/" + q.get("gt")};
	}

	String answer(Map<String, String> q)
	{
		int action = Integer.parseInt(q.get("a"));
		if (action == 1)
		{
			// The open tables, as many as the client's 512-byte reply and 20 rows take.
			String list = "1,";
			int rows = 0;
			for (Table t : tables.values())
			{
				String item = (rows > 0 ? "," : "") + "[" + t.id + "," + t.limit + "," + t.name + "]";
				if (!t.started && rows < 20 && list.length() + item.length() <= 512)
				{
					list += item;
					rows++;
				}
			}
			return list;
		}
		if (action == 2)
		{
			Table t = new Table();
			t.id = nextId++;
			t.name = q.get("tn");
			t.limit = Integer.parseInt(q.get("tt"));
			t.seats[0] = player(q);
			tables.put(new Integer(t.id), t);
			return "1," + t.id;
		}
		if (action == 55)
			return "1," + tables.size() + " tables";

		Table t = tables.get(Integer.valueOf(q.get("tid")));
		if (t == null)
			return "2";
		int hid = q.containsKey("hid") ? Integer.parseInt(q.get("hid")) : -1;
		switch (action)
		{
		case 3:
			return (t.started ? "5," : "1,") + seat(t.seats[0]) + "," + seat(t.seats[1]) + "," + seat(t.seats[2]) + "," + seat(t.seats[3]);
		case 4:
			if (t.started || t.seats[hid] != null)
				return "4";
			t.seats[hid] = player(q);
			t.read[hid] = t.commands.size();
			return "1";
		case 5:
			t.started = true;
			return "1";
		case 6:
		{
			int count = 0;
			for (int s = 0; s < 4; s++)
				if (t.seats[s] != null)
					count += t.unread(s);
			return "1," + count;
		}
		case 7:
			while (t.read[hid] < t.commands.size())
			{
				String[] c = t.commands.get(t.read[hid]++);
				if (Integer.parseInt(c[3]) != hid)
					return "1," + c[0] + "," + c[1] + "," + c[2];
			}
			return "1,[]";
		case 8:
			// Seats that no human took are the host's bots.
			t.commands.add(new String[] {q.get("cmd"), String.valueOf(hid), q.get("val"), String.valueOf(t.seats[hid] != null ? hid : 0)});
			return "1";
		default:
			return "-1";
		}
	}

	public static void main(String[] args) throws IOException
	{
		new GameServer(Integer.parseInt(args[0]));
		System.out.println("game server on localhost:" + args[0]);
	}
}
