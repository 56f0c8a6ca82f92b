import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Searches in the bundled database (src/main/resources), with 'Hledani pres WWW' on 'Nikdy'.
public class DatabaseTest
{
	Phone phone;

	@Before
	public void start()
	{
		phone = Phone.start();
		// Web search 'Nikdy' and the other choices at 0; settings outlive a restart, so each test
		// sets them before it relies on them.
		phone.settings( 0, 0, 0, 0 );
	}

	@After
	public void exit()
	{
		// Leaves the result screen, because exit() waits for the menu.
		phone.command( "Zpet" );
		phone.exit();
	}

	// "haus" is a prefix of the index term of the block after its own, so both blocks are read;
	// capitals and accents are typed.
	@Test
	public void prefixKeyAcrossTwoBlocks()
	{
		TextBox box = phone.translate( "DE -> CZ", "HÄUS " );
		assertEquals( "Haus\n dum \n\nHausaufgabe\n domaci ukol \n\nHausfrau\n hospodyne \n\nHaustier\n domaci zvire \n",
			phone.result( "Nalezeno: 4" ) );
		// The box is rewritten in lower case, without the accent and the trailing space.
		assertEquals( "haus", box.getString() );
	}

	// Bank has two meanings (a LINE row); bankrott is stored in the case-flip form after it.
	@Test
	public void severalMeaningsAndCaseFlip()
	{
		phone.translate( "DE -> CZ", "bank" );
		assertEquals( "Bank\n banka \n lavice \n\nbankrott\n zkrachovaly \n", phone.result( "Nalezeno: 3" ) );
	}

	@Test
	public void exactMatchKeepsOnlyTheTerm()
	{
		// The second choice 1 keeps only exact matches, so bankrott drops out.
		phone.settings( 0, 1, 0, 0 );
		phone.translate( "DE -> CZ", "bank" );
		assertEquals( "Bank\n banka \n lavice \n", phone.result( "Nalezeno: 2" ) );
	}

	// Czech "auto" has two German terms, in the first and the last German block.
	@Test
	public void czechToGerman()
	{
		phone.translate( "CZ -> DE", "auto" );
		assertEquals( "auto\n Auto \n Wagen \n", phone.result( "Nalezeno: 2" ) );
	}

	@Test
	public void statisticsCountTranslationsButNotEmptyInput()
	{
		String before = phone.statistics();
		TextBox box = phone.translate( "DE -> CZ", "  " );
		// Blank input stays on the text box and adds to neither count.
		assertSame( box, phone.screen() );
		phone.command( "Zpet" );
		phone.translate( "DE -> CZ", "zug" );
		phone.result( "Nalezeno: 1" );
		phone.command( "Zpet" );
		phone.translate( "CZ -> DE", "vlak" );
		phone.result( "Nalezeno: 1" );
		phone.command( "Zpet" );
		// The totals persist between runs, so only the increase is checked: DE -> CZ 7 before must
		// read 8 after.
		int[] counts = Phone.counts( before );
		assertEquals( "Databaze:\n41 slov\n\nUnikatni vyrazy:\nDE  35\nCZ  40\n\nPocet prekladu:\nDE -> CZ  " + ( counts[0] + 1 ) +
			"\nCZ -> DE  " + ( counts[1] + 1 ) + "\n\nProgram spusten:\n" + counts[2] + " krat", phone.statistics() );
	}
}
