/*
 * Drives the app through start, menu, About, settings and restart in MicroEmulator, one fresh
 * phone per test. The restart test depends on the file record store, which keeps the settings and
 * the launch counter between phone starts. The clear-mode test checks, through a helper, whether
 * typed text survives leaving and reopening a translation box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest
{
	Phone phone;

	@Before
	public void start()
	{
		phone = Phone.start();
	}

	@After
	public void exit()
	{
		phone.exit();
	}

	@Test
	public void startShowsMenu()
	{
		DictionaryMenu menu = phone.midlet.controller;
		assertEquals( "Nemecky slovnik", menu.getTitle() );
		String[] items = { "DE -> CZ", "CZ -> DE", "Nastaveni", "Statistika", "Kontrola verze", "O aplikaci", "Konec" };
		assertEquals( items.length, menu.size() );
		for( int i = 0; i < items.length; i++ )
			assertEquals( items[i], menu.getString( i ) );
	}

	@Test
	public void aboutShowsBuildVersion() throws Exception
	{
		String version = null;
		// The expected version is read from the manifest the build produced, so the test follows
		// version changes without edits.
		for( String line : Files.readAllLines( Paths.get( Phone.attributes ) ) )
			if( line.startsWith( "MIDlet-Version:" ) )
				version = line.substring( 15 ).trim();
		assertNotNull( version );
		Form about = (Form) phone.menu( "O aplikaci" );
		assertEquals( "Nemecko-Cesky slovnik " + version + "  \n", ( (StringItem) about.get( 0 ) ).getText() );
		phone.command( "Zpet" );
	}

	@Test
	public void settingsAndLaunchCountComeBackAfterRestart()
	{
		phone.settings( 1, 1, 2, 1 );
		int launches = Phone.counts( phone.statistics() )[2];
		// The first phone is closed here, and @After closes the second one started below.
		phone.exit();
		phone = Phone.start();
		Form form = (Form) phone.menu( "Nastaveni" );
		int[] expected = { 1, 1, 2, 1 };
		for( int i = 0; i < expected.length; i++ )
			assertEquals( expected[i], ( (ChoiceGroup) form.get( i ) ).getSelectedIndex() );
		phone.command( "Zpet" );
		// Each start adds one launch, so the count read after the restart is one higher.
		assertEquals( launches + 1, Phone.counts( phone.statistics() )[2] );
	}

	// 'Mazat stary text': Vzdy clears, 'Pri zmene jazyka' clears only when the direction changes,
	// Nikdy keeps the term.
	@Test
	public void clearModeRule()
	{
		// Clear mode 0 is Vzdy, 1 is 'Pri zmene jazyka' and 2 is Nikdy.
		assertEquals( "", reopen( 0, "DE -> CZ", "DE -> CZ" ) );
		assertEquals( "abc", reopen( 1, "DE -> CZ", "DE -> CZ" ) );
		assertEquals( "", reopen( 1, "DE -> CZ", "CZ -> DE" ) );
		assertEquals( "", reopen( 1, "CZ -> DE", "DE -> CZ" ) );
		assertEquals( "abc", reopen( 2, "CZ -> DE", "DE -> CZ" ) );
	}

	/**
	 * Types "abc" in the box of the first direction, goes back, opens the second direction and
	 * goes back again, then returns what that first box holds.
	 */
	String reopen( int clearMode, String first, String second )
	{
		phone.settings( 0, 0, 0, clearMode );
		TextBox box = (TextBox) phone.menu( first );
		box.setString( "abc" );
		phone.command( "Zpet" );
		phone.menu( second );
		phone.command( "Zpet" );
		return box.getString();
	}
}
