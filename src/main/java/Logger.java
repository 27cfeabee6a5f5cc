/*
 * Collects log messages and sends them to the server from its own thread. logMessage fills a ring
 * of slots, and run scans them once a second, posting each filled slot through sendLog and
 * emptying it after a successful send. With a null server name the thread is never started, so
 * queued messages are never sent.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

public class Logger extends Thread
{
	/**
	 * run leaves its loop only after finishing its current pass and pause.
	 */
	public void ended()
	{
		running=false;
	}
	boolean running=true;
	public void run()
	{
		running=true;
		if(serverName==null)
			ended();

		while(running)
		{
			for (int a = 0; a < MAXBUFFER; a++)
			{
				// A failed send stays in its slot and is retried on the next pass, once a second.
				// A message written into the slot while it was sent stays too.
				String msg = buffer[a];
				if (msg != null && sendLog(msg))
					synchronized (this)
					{
						if (buffer[a] == msg)
							buffer[a] = null; //dont send dat one again
					}

			}
			try
			{
				sleep(1000);
			}
			catch (InterruptedException e) {}
		}

	}

	final int BUFFERSIZE = 32;
	final int MAXBUFFER = BUFFERSIZE - 1;
	String buffer[];
	String id;
	String filename;
	String playerName;

	String serverName;
	int bufpos = 0;

	public Logger(String filename, String name,String serverName)
	{
		// The ring has MAXBUFFER slots, 31, not BUFFERSIZE.
		buffer = new String[MAXBUFFER];
		this.serverName=serverName;
		if(serverName==null)return;
		bufpos = 0;
		playerName=name;
		this.filename = filename;
		id = Integer.toString(new Random().nextInt());
		start();
	}

	public synchronized void logMessage(String msg)
	{
		// After 31 unsent messages the write position wraps and overwrites the oldest; with bufpos
		// 30 the message goes to slot 30 and bufpos becomes 0.
		buffer[bufpos] = msg;
		bufpos++;
		bufpos %= MAXBUFFER;
	}

	boolean sendLog(String msg)
	{
		msg = playerName+": "+msg;
		try
		{
			URL url = new URL(serverName+"php-bin/gamelog.php" );
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestMethod("POST");
			OutputStream out = con.getOutputStream();

			OutputStreamWriter wr = new OutputStreamWriter(out);

			// The random id is joined to the text as 'id$name: text' inside the encoded data
			// field.
			wr.write("file=" + filename + "&data=" + URLEncoder.encode(id + "$" + msg, "UTF-8"));
			wr.flush();

			try (DataInputStream in = new DataInputStream (con.getInputStream() ))
			{
				in.readLine();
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
