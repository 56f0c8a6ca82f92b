/*
 * Starts SlovnikServer once per class as a separate JVM on a free port, then sets the JVM-wide
 * HTTP proxy properties so the app's HTTP requests reach that process. Each test then starts the
 * emulated phone, picks the 'Nastaveni' choices and reads the result form. The server must be up
 * before any phone request, which is why startup waits for its first output line. The properties
 * are cleared when the class ends so later classes connect directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Online search and version check through the stand-in stubs/SlovnikServer.java, which the
// emulator's HTTP reaches as its proxy.
public class OnlineTest
{
	static Process server;
	static String port;
	Phone phone;

	@BeforeClass
	public static void startServer() throws Exception
	{
		port = Integer.toString( freePort() );
		// The server is told 1.1 is the newest version, which versionCheck expects to see.
		server = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-Dslovnik.latest=1.1",
			"stubs/SlovnikServer.java", port ).redirectErrorStream( true ).start();
		// Blocks until the server prints its listening line, so no test connects before the port
		// is bound.
		new BufferedReader( new InputStreamReader( server.getInputStream() ) ).readLine();
		System.setProperty( "http.proxyHost", "127.0.0.1" );
		System.setProperty( "http.proxyPort", port );
	}

	/**
	 * Binding port 0 lets the OS choose an unused port, which is read and released when the socket
	 * closes.
	 */
	static int freePort() throws Exception
	{
		try( ServerSocket socket = new ServerSocket( 0 ) )
		{
			return socket.getLocalPort();
		}
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
		System.clearProperty( "http.proxyHost" );
		System.clearProperty( "http.proxyPort" );
	}

	@Before
	public void start()
	{
		phone = Phone.start();
	}

	@After
	public void exit()
	{
		phone.command( "Zpet" );
		phone.exit();
	}

	// 'Vzdy' asks the server alone, in the match mode of 'Vyrazy z internetu'.
	@Test
	public void alwaysAsksServerInEachMatchMode()
	{
		// The replies for indexes 0, 1 and 2 show prefix, exact and substring matching; only the
		// last adds Krankenhaus.
		String[] replies =
		{
			"Haus - dum\nHausboot - hausbot\nHausfrau - hospodyne\n",
			"Haus - dum\n",
			"Haus - dum\nHausboot - hausbot\nHausfrau - hospodyne\nKrankenhaus - nemocnice\n",
		};
		for( int webMatch = 0; webMatch < replies.length; webMatch++ )
		{
			phone.settings( 2, 0, webMatch, 0 );
			phone.translate( "DE -> CZ", "haus" );
			assertEquals( replies[webMatch], phone.result( "Dokonceno" ) );
			phone.command( "Zpet" );
		}
	}

	@Test
	public void ifNotInDatabaseAsksServerOnlyForMissingTerm() throws Exception
	{
		phone.settings( 1, 0, 0, 0 );
		phone.translate( "DE -> CZ", "schiff" );
		assertEquals( "Schiff - lod\n", phone.result( "Dokonceno" ) );
		phone.command( "Zpet" );
		phone.translate( "DE -> CZ", "hund" );
		assertEquals( "Hund\n pes \n", phone.result( "Nalezeno: 1" ) );
		// The pause leaves time for an online reply to replace the screen; the unchanged title
		// shows the database hit was not sent to the server.
		Thread.sleep( 500 );
		assertEquals( "Nalezeno: 1", phone.screen().getTitle() );
	}

	@Test
	public void neverAsksServer()
	{
		phone.settings( 0, 0, 0, 0 );
		phone.translate( "DE -> CZ", "schiff" );
		assertEquals( "\nVyraz nebyl nalezen.", phone.result( "Nenalezeno." ) );
	}

	@Test
	public void versionCheck()
	{
		phone.menu( "Kontrola verze" );
		assertEquals( "Je k dispozici nova verze 1.1 (mate 1.0).\n", phone.result( "Dokonceno" ) );
	}

	@Test
	public void noServerShowsError() throws Exception
	{
		// Points the proxy at a port just released, where nothing listens, so the request fails;
		// the finally block restores the real port for the other tests.
		System.setProperty( "http.proxyPort", Integer.toString( freePort() ) );
		try
		{
			phone.menu( "Kontrola verze" );
			assertTrue( phone.result( "Chyba!" ).startsWith( "Connection error" ) );
		}
		finally
		{
			System.setProperty( "http.proxyPort", port );
		}
	}
}
