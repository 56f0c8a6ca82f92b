import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import java.util.function.BooleanSupplier;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts MyMIDlet headless in MicroEmulator, on the file record store, and acts on its screens
// as the user would.
class Phone
{
	// The MIDlet attributes of the build, as they go into the jar's manifest.
	static final String attributes = "target/classes/META-INF/MANIFEST.MF";

	MyMIDlet midlet;

	static Phone start()
	{
		// A MIDlet of an earlier test may still be current; the wait needs a different one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Thread thread = new Thread( () -> Headless.main( new String[]
			{ "--rms", "file", "--usesystemclassloader", "--propertiesjad", attributes, "MyMIDlet" } ) );
		// Daemon, so the emulator's thread never keeps the JVM alive after the tests.
		thread.setDaemon( true );
		thread.start();
		// The MIDlet becomes current before its controller exists; both are awaited before the
		// cast is used.
		waitUntil( "start", () -> MIDletBridge.getCurrentMIDlet() != before &&
			( (MyMIDlet) MIDletBridge.getCurrentMIDlet() ).controller != null );
		Phone phone = new Phone();
		phone.midlet = (MyMIDlet) MIDletBridge.getCurrentMIDlet();
		waitUntil( "menu", () -> phone.screen() == phone.midlet.controller );
		return phone;
	}

	static void waitUntil( String what, BooleanSupplier condition )
	{
		// Polls every 20 ms and fails after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while( !condition.getAsBoolean() )
		{
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			// An interrupt fails the test instead of being swallowed.
			try { Thread.sleep( 20 ); } catch( InterruptedException e ) { throw new AssertionError( e ); }
		}
	}

	Displayable screen()
	{
		return Display.getDisplay( midlet ).getCurrent();
	}

	// Chooses a menu item as the List's select command does.
	Displayable menu( String item )
	{
		DictionaryMenu menu = midlet.controller;
		// A previous command may still be switching screens; the menu must be shown before
		// selecting.
		display( menu );
		for( int i = 0; i < menu.size(); i++ )
			if( menu.getString( i ).equals( item ) )
				menu.setSelectedIndex( i, true );
		menu.commandAction( List.SELECT_COMMAND, menu );
		// Times out if the chosen item does not change the screen.
		waitUntil( item, () -> screen() != menu );
		return screen();
	}

	// A command with this label on the screen shown; the app compares labels with ==, so
	// callers pass literals.
	void command( String label )
	{
		midlet.controller.commandAction( new Command( label, Command.OK, 0 ), screen() );
	}

	void display( Displayable screen )
	{
		waitUntil( "screen " + screen.getTitle(), () -> screen() == screen );
	}

	// Sets the four choices of 'Nastaveni' and goes back to the menu.
	void settings( int webSearch, int dbMatch, int webMatch, int clearMode )
	{
		Form form = (Form) menu( "Nastaveni" );
		int[] choices = { webSearch, dbMatch, webMatch, clearMode };
		for( int i = 0; i < choices.length; i++ )
			( (ChoiceGroup) form.get( i ) ).setSelectedIndex( choices[i], true );
		command( "Zpet" );
		display( midlet.controller );
	}

	// Types the term in the box that 'DE -> CZ' or 'CZ -> DE' opens and starts 'Preklad'.
	TextBox translate( String direction, String term )
	{
		TextBox box = (TextBox) menu( direction );
		box.setString( term );
		command( "Preklad" );
		return box;
	}

	// Waits for the result form's title and returns its text.
	String result( String title )
	{
		// The title tells which outcome is shown, e.g. "Nalezeno: 4", "Dokonceno" or "Chyba!".
		waitUntil( title, () -> screen() instanceof Form && title.equals( screen().getTitle() ) );
		return ( (StringItem) ( (Form) screen() ).get( 0 ) ).getText();
	}

	String statistics()
	{
		menu( "Statistika" );
		String text = result( "Statistika" );
		command( "Zpet" );
		display( midlet.controller );
		return text;
	}

	// The translations DE -> CZ, CZ -> DE and the launches that 'Statistika' shows.
	static int[] counts( String statistics )
	{
		// "...DE -> CZ  5\nCZ -> DE  2\n\nProgram spusten:\n9 krat" becomes "5 2 9", giving {5, 2,
		// 9}; text that does not match is kept and parseInt throws.
		String[] numbers = statistics.replaceAll( "(?s).*DE -> CZ  (\\d+)\nCZ -> DE  (\\d+)\n\nProgram spusten:\n(\\d+) krat", "$1 $2 $3" ).split( " " );
		return new int[] { Integer.parseInt( numbers[0] ), Integer.parseInt( numbers[1] ), Integer.parseInt( numbers[2] ) };
	}

	void exit()
	{
		display( midlet.controller );
		command( "Konec" );
	}
}
