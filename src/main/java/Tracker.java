/*
 * Runs a background thread that sends one HTTP GET at a time to the app's URL property and stores
 * the reply's numeric code and text. Callers queue a request through a report method, which sets
 * query. The loop calls process() about every 200 ms, and process() sends the request with
 * sendQuery, or first sends a staged query with sendStage. After each send the line stays locked
 * until the caller takes the reply with clearResult and 3000 ms (15000 for a ping) have passed
 * since the send. The listener's onDone runs on the tracker thread after each normal send.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Tracker implements Runnable
{
    /**
     * Static, so every Tracker shares it; the constructor overwrites it only when the URL property
     * is set.
     */
    private static String baseUrl;

	private volatile Thread thread = null;

	/**
	 * Pending request; null means nothing to send. sendQuery clears it only after reading a reply,
	 * so a request whose exchange or parsing fails is sent again once the line unlocks.
	 */
	String query = null;
	public byte requestType = 0x00;
	public boolean busy = false;
	/**
	 * Goes false at each send and back to true only in the unlock branches of process() or in
	 * reset().
	 */
	public boolean ready = true;
	/**
	 * Set false when a normal query is sent and true by clearResult or reset; while it is false
	 * the line never unlocks.
	 */
	public boolean responded = true;
	public boolean staged = false;
	public boolean stageDone = true;
	public String stageQuery = null;
	private int stageCode = 0;
	private String stageData = null;
	/**
	 * 0 after clearing, -2 when an exchange or its parsing fails, otherwise the code the server
	 * sent.
	 */
	public int result = 0;
	public String message = null;

    private Listener listener = null;

	public Tracker(Listener listener)
	{
		if (main.getInstance().getAppProperty("URL") != null)
			baseUrl = main.getInstance().getAppProperty("URL");

		this.listener = listener;
	}

	/**
	 * Leaves the staged fields as they are, so a pending stage query survives a restart.
	 */
	final void reset()
	{
		ready = true;
		busy = false;
		query = null;
		responded = true;
		requestType = 0x00;
		result = 0;
		message = null;

		lastTime = System.currentTimeMillis();
	}

	public final synchronized void start()
	{
		reset();

		// The new thread replaces any old one in thread, and the old loop ends at its next check
		// because it no longer matches.
		thread = new Thread(this);
		thread.start();
	}

	public final synchronized void stop()
	{
		// The loop exits at its next check, up to about 200 ms later, since nothing notifies the
		// wait.
		thread = null;

		reset();
	}

	public final void run()
	{
		// Obtain the current thread
		Thread thisThread = Thread.currentThread();
		try
		{
			while (thisThread == thread)
			{
				long time = System.currentTimeMillis();
				
				synchronized(this)
				{
					process();
				}
				
				time = System.currentTimeMillis() - time;
				if (time < 200)
				{
					synchronized(this)
					{
						// wait releases the lock, so report methods and clearResult can run
						// between passes.
						wait(200 - time);
					}
				}
			}
		}
		catch (InterruptedException e)
		{

		}
	}

	final boolean hasWork()
	{
		// True while a reply waits for clearResult or a query waits to be sent.
		return !responded | (query != null);
	}
	
	final synchronized void process()
	{
		// While the line is locked nothing is sent. It unlocks here only once responded is true
		// and enough time has passed since lastTime.
		if (busy || !ready)
        {
			if (requestType != 0x37)
			{
				if (System.currentTimeMillis() - lastTime < 3000 ||
						!responded)
					return;

				// Unlock the line
				ready = true;
				return;
			}

			// A ping (type 0x37) holds the line for 15000 ms instead of 3000.
			if (System.currentTimeMillis() - lastTime < 15000 ||
					!responded)
				return;

			// Unlock the line
			ready = true;
			return;
        }
            
		if (query == null)
			return;
		
		ready = false;
		lastTime = System.currentTimeMillis();

		// A staged query goes first. The pending query waits in query until the stage is finished,
		// then goes out after a later unlock.
		if (staged && !stageDone)
		{
			sendStage(stageQuery);

			// Code 1 with data 0 finishes the stage. Code 1 with any other data, or none, leaves it
			// pending, so it is sent again after the next unlock.
			if (stageCode == 1)
			{
				// -1 stays when the data is missing or not a number, so "1,abc" or a bare "1"
				// leave the stage pending.
				int pending = -1;
				try
				{
					pending = Integer.parseInt(stageData);
				}
				catch (NumberFormatException e)
				{

				}

				// Completed
				if (pending == 0)
				{
					// It is done
					stageDone = true;

					// Clear the staged query
					stageQuery = null;
					return;
				}

				return;
			}
			else if (stageCode != 0)
			{
				// Any code other than 0 and 1 is handed over as the result and ends the stage.
				// Code 0, which a failed or empty exchange leaves, ends nothing, so the stage is
				// sent again.
				result = stageCode;
				message = stageData;

				// Clear the staged query; the pending query is sent on a later pass
				stageDone = true;
				stageQuery = null;
				
				return;
			}
		}
		// Otherwise, normal state
		else
		{
			// Initially say we have not responded
			responded = false;

			// Send
			sendQuery(query);

			// Next time
			staged = false;
			// staged is false here, so the stage branch is skipped until reportStage sets it
			// again.
			stageDone = false;

			// Notify the listener while no response has been taken
			try
			{
				// Nothing in this pass sets responded, so onDone runs after every normal send. It
				// runs while this thread holds the lock, so it may call clearResult or a report
				// method directly. A null listener throws NullPointerException, which is caught
				// below.
				if (!responded)
				{
					listener.onDone();
				}
			}
			catch (NullPointerException e)
			{

			}
		}
	}

	final synchronized void sendQuery(String q)
	{
		busy = true;
		
		result = 0;
		message = null;
		
		HttpConnection connection = null;
		InputStream httpStream = null;

        // The query is appended as it stands; values inside it were percent-encoded by encode when
        // it was built.
        String url = baseUrl + "?" + q;

        // Begin a connection
		try
		{
			connection = (HttpConnection)Connector.open(url);
			httpStream = connection.openInputStream();
		}
		catch (Exception e)
		{
			close(httpStream, connection);
			busy = false;
			result = -2;
			return;
		}

		// Read
		int ch;
		// The reply must fit in 512 bytes. A longer one raises an index exception, which the catch
		// below turns into result -2 with query kept.
		byte[] data = new byte[512];
		int len = 0;
		try
		{
			// While reading
			while ((ch = httpStream.read()) != -1)
				data[len++] = (byte)ch;
		}
		catch (Exception e)
		{
			close(httpStream, connection);
			result = -2;
			busy = false;
			return;
		}

		try
		{
			// Close the connection
			httpStream.close();
			connection.close();
		}
		catch (Exception e)
		{
			result = -2;
			busy = false;
		}

		// Parse "code" or "code,data"
		if (len > 0)
		{
			String thisText = null;
			try
			{
				thisText = new String(data, 0, len, "UTF-8");
				
				// The split is at the first comma, so "3,a,b" gives result 3 and message "a,b". A
				// code that is not a number gives -2.
				int idx = thisText.indexOf(",");
				if (idx >= 0)
				{
					result = Integer.parseInt(thisText.substring(0, idx));
					message = thisText.substring(idx + 1);
				}
				else
				{
					result = Integer.parseInt(thisText);
					message = null;
				}
			}
			catch (Exception e)
			{
				result = -2;
				busy = false;
				return;
			}
		}
		
		// No longer busy
		query = null;
		busy = false;
	}

	/**
	 * Same exchange as sendQuery, but it writes stageCode and stageData. It leaves query and
	 * result alone on success and sets result -2 on failure.
	 */
	final synchronized void sendStage(String q)
	{
		busy = true;

		stageCode = 0;
		stageData = null;

		HttpConnection connection = null;
		InputStream httpStream = null;

        String url = baseUrl + "?" + q;

        // Begin a connection
		try
		{
			connection = (HttpConnection)Connector.open(url);
			httpStream = connection.openInputStream();
		}
		catch (Exception e)
		{
			close(httpStream, connection);
			busy = false;
			result = -2;
			return;
		}

		// Read
		int ch;
		byte[] data = new byte[512];
		int len = 0;
		try
		{
			// While reading
			while ((ch = httpStream.read()) != -1)
				data[len++] = (byte)ch;
		}
		catch (Exception e)
		{
			close(httpStream, connection);
			busy = false;
			result = -2;
			return;
		}

		try
		{
			// Close the connection
			httpStream.close();
			connection.close();
		}
		catch (Exception e)
		{
			result = -2;
			busy = false;
		}

		// Parse "code" or "code,data"
		if (len > 0)
		{
			String thisText = null;
			try
			{
				thisText = new String(data, 0, len, "UTF-8");
				
				int idx = thisText.indexOf(",");
				if (idx >= 0)
				{
					stageCode = Integer.parseInt(thisText.substring(0, idx));
					stageData = thisText.substring(idx + 1);
				}
				else
				{
					stageCode = Integer.parseInt(thisText);
					stageData = null;
				}
			}
			catch (Exception e)
			{
				result = -2;
				busy = false;
				return;
			}
		}
		
		// No longer busy
		busy = false;
	}

	/**
	 * Closes what a failed exchange left open; either may be null.
	 */
	private static void close(InputStream stream, HttpConnection connection)
	{
		try
		{
			// A null argument throws NullPointerException here, which the empty catch absorbs.
			stream.close();
		}
		catch (Exception e)
		{

		}

		try
		{
			connection.close();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Percent-encodes the UTF-8 bytes of a query value, all but letters, digits and "-_.~". For
	 * example "a b&c" gives "a%20b%26c".
	 */
	static String encode(String value)
	{
		StringBuffer text = new StringBuffer();
		try
		{
			byte[] bytes = value.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++)
			{
				// Masking with 0xFF turns the signed byte into 0 to 255, so both hex digit lookups
				// stay in range. A character that takes several UTF-8 bytes becomes one escape per
				// byte.
				char ch = (char)(bytes[i] & 0xFF);
				if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "-_.~".indexOf(ch) >= 0)
					text.append(ch);
				else
					text.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
			}
		}
		catch (Exception e)
		{

		}
		// When value is null or getBytes fails, the buffer is still empty, so an empty string is
		// returned.
		return text.toString();
	}

	/**
	 * Splits text at commas outside brackets and returns the trimmed fields, removing one outer
	 * pair of brackets from each. For "a,[b,c],,d" the tokens are "a", "[b,c]", null and "d",
	 * which give "a", "b,c", null, "d". Null or blank text, or a ']' with no open '[', gives null.
	 */
	public final String[] parseList(String text)
    {
        if (text == null)
			return null;
 
        // Trim the text
        text = text.trim();

        // If it has zero length
        if (text.length() <= 0)
            return null;

        // The list of tokens in the array
        Vector list = new Vector();

        int next = 0;
            
        // Bracket nesting depth
        int depth = 0;

        for (int index = 0; index < text.length(); index++)
        {
			switch(text.charAt(index))
			{
				case '[':
					++depth;
					break;
					
				case ']':
					--depth;
					
					if (depth < 0)
						return null;
						
					break;
					
				case ',':
					if (depth > 0)
						break;
					
                    // A leading comma or two commas in a row add a null entry, and a trailing
                    // comma makes the last entry null.
                    if (next < index)
						list.addElement(text.substring(next, index));
                    else
                        list.addElement(null);
                    
                    next = index + 1;
                    break;
			}
        }
    	
        // If there are left overs
        if (next < text.length())
            list.addElement(text.substring(next));
	    else
			list.addElement(null);
        
        if (list.size() <= 0)
			return null;

		String[] array = new String[list.size()];
		
		for (int ii = 0; ii < array.length; ii++)
        {
        	String row = (String)list.elementAt(ii);
        	
        	if (row != null)
        		row = row.trim();
        
        	// Strip the surrounding brackets
        	if (row != null && row.startsWith("[") && row.endsWith("]"))
			{
				// "[]" becomes null. "[ ]" becomes an empty string, which the check below also
				// turns into null.
				if (row.length() <= 2)
					row = null;
				else
					row = row.substring(1, row.length() - 1).trim();
			}
		
	        if (row != null && row.length() > 0)
				array[ii] = row;
			else
				array[ii] = null;
        }
        
        return array;
    }

	/**
	 * Each report method replaces any pending query. They are synchronized, so process() never
	 * sends a query that is half built.
	 */
	public final synchronized void reportTableList()
	{
		requestType = 0x01;

		// URL
		query = "a=1";
	}

	public final synchronized void reportNewTable(String tableName, boolean quick,
									String name, String tag, int icon,
									int played, int won, int lost)
	{
		requestType = 0x02;

		// URL
		query = "a=2";

		query += "&tn=" + encode(tableName);
		// tt is 31 for a quick table, otherwise 51.
		query += "&tt=" + (quick ? "31" : "51");
		
		query += "&uic=" + Integer.toString(icon);

		query += "&un=" + encode(name);
		query += "&uph=" + encode(tag);

		query += "&gt=" + Integer.toString(played);
		query += "&gw=" + Integer.toString(won);
		query += "&gl=" + Integer.toString(lost);
	}

	public final synchronized void reportSeatList(int tableIndex, int seatIndex)
	{
		requestType = 0x03;

		// URL
		query = "a=3";

		query += "&tid=" + Integer.toString(tableIndex);
		query += "&hid=" + Integer.toString(seatIndex);
	}

	public final synchronized void reportSeated(int tableIndex, int seatIndex,
									String name, String tag, int icon,
                                    int played, int won, int lost)
	{
		requestType = 0x04;

		// URL
		query = "a=4";

		query += "&tid=" + Integer.toString(tableIndex);
		query += "&hid=" + Integer.toString(seatIndex);

		query += "&un=" + encode(name);
		query += "&uph=" + encode(tag);
		
		query += "&uic=" + Integer.toString(icon);

		query += "&gt=" + Integer.toString(played);
		query += "&gw=" + Integer.toString(won);
		query += "&gl=" + Integer.toString(lost);
	}

	public final synchronized void reportStart(int tableIndex, int seatIndex)
	{
		requestType = 0x05;

		// URL
		query = "a=5";

		query += "&tid=" + Integer.toString(tableIndex);
		query += "&hid=" + Integer.toString(seatIndex);
	}

	/**
	 * Sets only the staged fields and not query, so the stage query goes out ahead of whatever
	 * query is pending.
	 */
	public final synchronized void reportStage(int tableIndex)
	{
		staged = true;
		stageDone = false;

		// URL
		stageQuery = "a=6";

		stageQuery += "&tid=" + Integer.toString(tableIndex);
	}

	public final synchronized void reportPoll(int tableIndex, int seatIndex)
	{
		requestType = 0x07;

		// URL
		query = "a=7";

		query += "&tid=" + Integer.toString(tableIndex);
		query += "&hid=" + Integer.toString(seatIndex);
	}

	public final synchronized void reportCommand(int tableIndex, int seatIndex, int cmd, String value)
	{
		// Called before query is built, so process() sends the "a=6" stage first and this command
		// only after the stage finishes.
		requestType = 0x08;

		// Always do this first
		reportStage(tableIndex);

		// URL
		query = "a=8";

		query += "&tid=" + Integer.toString(tableIndex);
		query += "&hid=" + Integer.toString(seatIndex);

		query += "&cmd=" + Integer.toString(cmd);
		query += "&val=" + encode(value);
	}

	public final synchronized void reportPing()
	{
		// 0x37 makes process() hold the line for 15000 ms after the ping.
		requestType = 0x37;

		// URL
		query = "a=55";
	}
	
	/**
	 * Time of the last send or reset; the unlock in process() measures from it.
	 */
	private long lastTime;

	/**
	 * Marks the reply as taken, which lets process() unlock the line once its hold time has
	 * passed.
	 */
	public final synchronized void clearResult()
	{
		result = 0;
		message = null;

		// A ping keeps its type, so process() holds the line for its 15000 ms
		if (requestType != 0x37)
			requestType = 0x00;
		responded = true;
	}
}
