/*
 * Loads one game's settings from a text file on the server. getFromServer keeps calling
 * getFromServerRetry until a download parses. getData reads the file line by line in a fixed
 * order: an optional version line with its extra settings, the arity and category count, the
 * category names, the verbs, the answer grid, the boat types, and three closing texts.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Game
{
	int arity;

	public String []categories;
	String []verbs;
	public String [][]answers;
	int boatTypes[];
	String accentsl;

	public String wonText,lostText;
	int maxRounds,roundSize;
	double maxTime;
	int gameMode=0;

	/**
	 * A missing line or a non-number throws here, which getFromServerRetry counts as a failed try.
	 */
	int getInt(BufferedReader in)throws IOException
	{
		String line = in.readLine();
		return Integer.parseInt(line);
	}

	int numCategories=6;

	void getVersionSpecific(String version,BufferedReader in)throws IOException
	{
		gameMode=0;
		if(version.equals("1.2"))
			gameMode = getInt(in);
		if(version.contains("1."))
		{
			maxRounds = getInt(in);
			// The stored value is one more than the file's, so a file value of 3 gives rounds of
			// 4, unless game mode 1 then sets it to 2.
			roundSize = getInt(in)+1;
			maxTime  = getInt(in);
		}
		if(gameMode==1)
			roundSize=2;
	}

	void getData(BufferedReader in)throws IOException
	{
		String line = in.readLine();
		// Only a line containing a dot is taken as a version; otherwise it is already the arity.
		if(line.contains("."))
		{
			getVersionSpecific(line,in);
			line = in.readLine();
		}
		arity = Integer.parseInt(line);
		numCategories = getInt(in);
		verbs = new String[arity];
		categories = new String[numCategories];

		for(int i=0; i<numCategories; i++)
			categories[i] = in.readLine();
		for(int i=0; i<arity; i++)
			verbs[i] = in.readLine();

		// Answers are listed verb by verb: with arity 2 and six categories, the first six answer
		// lines belong to verb 0.
		answers = new String[arity][];
		for(int i=0; i<arity; i++)
		{
			answers[i] = new String[numCategories];
			for(int j=0; j<numCategories; j++)
			{
				answers[i] [j] = in.readLine();
			}
		}

		int ntypes = getInt(in);
		boatTypes = new int[ntypes];
		for(int i=0; i<ntypes; i++)
			boatTypes[i] = getInt(in);

		accentsl = in.readLine();
		wonText = in.readLine();
		lostText = in.readLine();
	}
	/**
	 * Blocks until a download succeeds, pausing about two seconds between tries; it never returns
	 * false.
	 */
	boolean getFromServer(String prefix,String serverName)
	{
		while(!getFromServerRetry(prefix,serverName))
		{
			try
			{
				Thread.sleep(2010);
			}
			catch(InterruptedException e){}
		}
		return true;
	}
	
	boolean getFromServerRetry(String prefix,String serverName)
	{
		try
		{
			URL url = new URL(serverName+"gamedata/"+prefix+"data.txt");
			URLConnection con = url.openConnection();
			con.setDoInput(true);
			con.setUseCaches(false);

			try (InputStreamReader sin = new InputStreamReader(con.getInputStream(),"ISO-8859-1"))
			{
				BufferedReader in = new BufferedReader (sin);
				// skip the header line
				in.readLine();

				getData(in);
			}
		}
		catch (Exception e)
		{
			// A failed try may leave fields partly updated; the next try parses again from the
			// first line.
			return false;
		}
		return true;
	}

}
