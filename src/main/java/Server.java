import java.applet.Applet;
import java.net.InetAddress;

public class Server
{

	public static String getName(Applet applet)
	{
		// Later matches override earlier ones, and a failed lookup keeps the default, which the
		// colours.server setting can change. Every name ends in "/" because callers append paths.
		String serverName = System.getProperty("colours.server", "http://www.games-host.example/");
		try
		{
			String host = InetAddress.getByName(applet.getCodeBase().getHost()).getHostName();
			if(host.indexOf("duckface")>0)
				serverName="http://www.mirror-host.example/";
			if(host.indexOf("schoolmouse")>0)
				serverName="http://www.games-host.example/";
		
			if(host.indexOf("localhost")>=0)
				serverName="http://localhost/";
			if(host.indexOf("csc.")>0)
				serverName="http://www.university-host.example/~staff/";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return serverName;
	}
}
