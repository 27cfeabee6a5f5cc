/*
 * Talks to a leaderboard service from a background thread. setTable queues a score post and
 * getTable queues a table request, and each interrupts the worker so its 550 ms pause ends early.
 * Within a pass the worker posts the pending score to addLeader.php, then fetches the table from
 * getLeader.php into data. The caller polls data with getText and clears it with gotText; getTable
 * itself always returns null.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class TableReader extends Thread
{
	/**
	 * An interrupt ends the pause by throwing, which the outer catch absorbs so a new pass starts
	 * at once; the loop never exits.
	 */
	public void run()
	{
		while (true)
		{
			try
			{
				while (true)
				{
					// Within a pass the score is posted before the table is fetched. Requests
					// clear only on success, so a failed one is retried on the next pass, and
					// only when no newer one came in while they were sent.
					String line = sendline;
					if (line != null)
					{
						if (setTableNow(line))
							synchronized (this)
							{
								if (sendline == line)
									sendline = null;
							}
					}
					// The count is read before the fetch. Example: asked is 3 here, a getTable
					// call during the fetch makes it 4, and since 3 differs from 4 the newer
					// request stays set for the next pass.
					int ask = asked;
					if (unumber != null)
					{
						if (getTableNow(unumber, ulevel, utype) )
							synchronized (this)
							{
								if (ask == asked)
									unumber = null;
							}
					}
					sleep(550);
				}
			}
			catch (InterruptedException e) {
			}
		}
	}

	public String getText()
	{
		return data;
	}

	public void gotText()
	{
		data = null;
	}

	String serverName;

	String data = null;
	public TableReader(String serverName)
	{
		this.serverName = serverName;
		start();
	}

	String unumber;
	int ulevel, utype;
	// counts table requests, so the worker can tell one made during its fetch
	int asked;

	/**
	 * Only the latest request is kept; each call overwrites the previous parameters.
	 */
	synchronized String getTable(String unumber, int ulevel, int utype)
	{
		asked++;
		this.ulevel = ulevel;
		this.utype = utype;
		this.unumber = unumber;
		interrupt();
		return null;
	}

	boolean getTableNow(String unumber, int ulevel, int utype)
	{
		// getText returns null while a fetch runs and after a failed one.
		data = null;
		try
		{

			URL url = new URL(serverName + "php-bin/getLeader.php");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestMethod("POST");

			OutputStream out = con.getOutputStream();

			OutputStreamWriter wr = new OutputStreamWriter(out);

			wr.write("number=" + unumber + "&level=" + ulevel + "&type=" + utype);
			wr.flush();
			try (InputStreamReader sin = new InputStreamReader(con.getInputStream() ))
			{
				BufferedReader in = new BufferedReader (sin);
				String line = in.readLine();
				String sformed = "";
				while (line != null)
				{
					// Lines are trimmed and blank ones dropped, each kept line ending in a
					// newline, so a reply of ' a ', '', 'b' becomes 'a\nb\n'.
					String s = line.trim();
					if (s.length() > 0)
						sformed += s + "\n";
					line = in.readLine();
				}
				data = sformed;
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		}
		return true;

	}

	String sendline = null;

	/**
	 * Only the latest score is kept: a call made before the worker posts the previous score
	 * replaces it.
	 */
	synchronized void setTable(String unumber, int ulevel, int utype, String name, int score)
	{
		if (name.length() == 0)
			name = "Player";
		// keep '&' and '=' in the player name from adding form fields
		try
		{
			name = URLEncoder.encode(name, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {}
		// Example body: number=42&level=2&type=1&name=Ann+Lee&score=120, where the space in the
		// name was encoded as '+'.
		sendline = "number=" + unumber + "&level=" + ulevel + "&type=" + utype + "&name=" + name + "&score=" + score;
		interrupt();

	}
	/**
	 * The body is posted as built by setTable; the reply is read to its end and ignored, so
	 * success means only that no I/O error occurred.
	 */
	boolean setTableNow(String sendline)
	{
		try
		{
			URL url = new URL(serverName + "php-bin/addLeader.php");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestMethod("POST");

			OutputStream out = con.getOutputStream();

			OutputStreamWriter wr = new OutputStreamWriter(out);

			wr.write(sendline);
			wr.flush();
			try (InputStreamReader sin = new InputStreamReader(con.getInputStream()))
			{
				BufferedReader in = new BufferedReader (sin);
				String line = in.readLine();
				while (line != null)
				{
					line = in.readLine();
				}
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		}
		return true;

	}
}
