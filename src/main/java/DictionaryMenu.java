import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

// Hlavni nabidka aplikace.
public class DictionaryMenu extends List implements CommandListener, Runnable
{
	// Konstanty

	// Nejvetsi pocet nalezenych vyrazu.
	private static final int     pageSize = 35;

	private static final String [] dbMatchModes =
	{
		"Stejne zacinajici",
		"Pouze shodne",
	};

	private static final String [] webMatchModes =
	{
		"Stejne zacinajici",
		"Pouze shodne",
		"Obsahujici text",
	};

	private static final String [] webSearchModes =
	{
		"Nikdy",
		"Neni-li vyraz v databazi",
		"Vzdy",
	};

	private static final String [] clearModes =
	{
		"Vzdy",
		"Pri zmene jazyka",
		"Nikdy",
	};

	private static final String [] menuItems =
	{
		"DE -> CZ",
		"CZ -> DE",
		"Nastaveni",
		"Statistika",
		"Kontrola verze",
		"O aplikaci",
		"Konec",
	};

	// Objekty aplikace

	// Hlavni display zarizeni
	private Display               display;

	// Instance aplikace
	private MyMIDlet              midlet;

	// Formular 'O aplikaci'
	private Form                  aboutForm;

	// Formular statistiky a vysledku hledani
	private Form                  statisticsForm;

	// Formular nastaveni
	private Form                  settingsForm;

	// Volba vzdaleneho hledani online
	private ChoiceGroup           webSearchChoice;
	// Volba kontroly vyrazu z databaze
	private ChoiceGroup           dbMatchChoice;
	// Volba kontroly vyrazu z internetu
	private ChoiceGroup           webMatchChoice;
	// Volba mazani predchoziho textu
	private ChoiceGroup           clearModeChoice;

	// Polozka pro zobrazeni textu ve formulari
	private StringItem            statusItem;

	// Cislo verze aplikace (MIDlet-Version)
	private String                versionName;

	// Pole pro zadavani hledaneho vyrazu
	private TextBox               inputBox;

	// Tlacitko 'Zadani' ve formulari statisticsForm
	private Command               searchCommand;

	// Urcuje smer prekladu, true = DE -> CZ
	private boolean               germanToCzech;

	// Urcuje, zda je aktivovan rezim 'Kontrola verze'
	private boolean               versionCheckMode;

	// Pocitadla se pouzivaji pro zobrazeni statistiky.
	private static int            deCzCount; // pocet prekladu DE -> CZ
	private static int            czDeCount; // pocet prekladu CZ -> DE
	private static int            launchCount; // pocet spusteni aplikace

	// Buffer pro zobrazovani textu ve formulari.
	private StringBuffer      resultBuffer = new StringBuffer(77 * 30);

	// Nalezene vyrazy.
	private String[]              headwords = new String [pageSize]; // nalezene vyrazy
	private String[]          translations = new String [pageSize];  // jejich preklady
	private int[]                  entryKeys = new int [pageSize];   // cisla zaznamu
	private int[]                   blockIds = new int [pageSize];   // cislo bloku
	private int[]                blockOffsets = new int [pageSize];  // cislo prvniho zaznamu v bloku
	private int[]                 blockLimits = new int [pageSize];  // max. cislo zaznamu v bloku
	private int                entryCount;             // aktualni pocet nalezenych vyrazu
	private int                blockCount;             // pocet ruznych bloku
	private boolean              overflow;               // true, je-li hledany vyraz predponou
									   // indexovaciho vyrazu

	// Urcuje, zda uzivatel zrusil operaci stlacenim tlacitka 'Zpet'.
	private boolean               aborted;
	// Vlakno hledani nebo kontroly verze
	private Thread                worker;

	/**
	 * Slot 0 of each group is the base letter; upper-case forms are listed because toLowerCase may
	 * leave them unchanged on some platforms.
	 */
	private static final char[][] accentGroups =
	{
		{'a','Á','Â','Ä','á','â','ä','Ă','ă','Ą','ą'},
		{'c','Ć','ć','Č','č'},
		{'d','Ď','ď','Đ','đ'},
		{'e','É','é','Ę','ę','Ě','ě'},
		{'i','Í','Î','í','î'},
		{'l','Ĺ','ĺ','Ľ','ľ','Ł','ł'},
		{'n','Ń','ń','Ň','ň'},
		{'o','Ó','Ô','Ö','ó','ô','ö','Ő','ő'},
		{'r','Ŕ','ŕ','Ř','ř'},
		{'s','Ś','ś','Ş','ş','Š','š','ß'},
		{'t','Ţ','ţ','Ť','ť'},
		{'u','Ú','Ü','ú','ü','Ů','ů','Ű','ű'},
		{'y','Ý','ý'},
		{'z','Ź','ź','Ż','ż','Ž','ž'},
	};

	public DictionaryMenu( Display display, MyMIDlet midlet )
	{
		super( "Nemecky slovnik", List.IMPLICIT, menuItems, null );
		this.display = display;
		this.midlet = midlet;
		
		versionName = this.midlet.getAppProperty( "MIDlet-Version" );

		settingsForm = createSettingsForm( loadState() );
		aboutForm = createAboutForm();

		// Input is limited to 32 characters.
		inputBox = new TextBox( "", "", 32, 0 );
		statisticsForm = new Form( "" );

		statusItem = new StringItem( null, " " );
		statisticsForm.append( statusItem );

		searchCommand = new Command( "Zadani", Command.OK, 0 );

		inputBox.addCommand( new Command( "Preklad", Command.OK, 0 ) );
		inputBox.addCommand( new Command( "Zpet", Command.BACK, 1 ) );

		statisticsForm.addCommand( new Command( "Zpet", Command.BACK, 1 ) );

		addCommand( new Command( "Konec", Command.BACK, 1 ) );

		inputBox.setCommandListener( this );
		statisticsForm.setCommandListener( this );
		this.setCommandListener( this );
		this.display.setCurrent( this );
	}
	
	private Form createSettingsForm( int state )
	{
		// Settings form - select the searching behavior
		Form form = new Form( "Nastaveni" );
		
		webSearchChoice = new ChoiceGroup
		(
			"Hledani pres WWW",
			Choice.EXCLUSIVE,
			webSearchModes,
			null
		);
		dbMatchChoice = new ChoiceGroup
		(
			"Vyrazy z databaze",
			Choice.EXCLUSIVE,
			dbMatchModes,
			null
		);
		webMatchChoice = new ChoiceGroup
		(
			"Vyrazy z internetu",
			Choice.EXCLUSIVE,
			webMatchModes,
			null
		);
		clearModeChoice = new ChoiceGroup
		(
			"Mazat stary text",
			Choice.EXCLUSIVE,
			clearModes,
			null
		);
		
		try
		{
			// Unpacks the 2-bit fields written by saveSettings; an index outside a group's range
			// throws and leaves the remaining choices on their defaults.
			webSearchChoice.setSelectedIndex( ( state & 3 ), true );
			dbMatchChoice.setSelectedIndex( ( state >> 2 ) & 3, true );
			webMatchChoice.setSelectedIndex( ( state >> 4 ) & 3, true );
			clearModeChoice.setSelectedIndex( ( state >> 6 ) & 3, true );
		}
		catch (Exception ignore) { }

		form.append( webSearchChoice );
		form.append( dbMatchChoice );
		form.append( webMatchChoice );
		form.append( clearModeChoice );

		form.addCommand( new Command( "Zpet", Command.BACK, 0 ) );
		form.setCommandListener( this );
		
		return form;
	}
	
	private Form createAboutForm()
	{
		Form form = new Form( "O aplikaci" );

		form.append( "Nemecko-Cesky slovnik " + versionName + ' ' + " \n" );
		form.append( "\nAplikaci vyvinula spolecnost Demo Soft. \n" );
		form.append( "\nZalozeno na projektu GNU/FDL Nemecko-Cesky slovnik, http://slovnik.zcu.cz \n" );
		form.append( "\nPodrobnosti o teto aplikaci naleznete na adrese http://www.dictionary.example/slovnik/ \n" );
		form.append( " \n Team leader Pavel" );
		form.addCommand( new Command( "Zpet", Command.BACK, 0 ) );
		form.setCommandListener( this );
		
		return form;
	}

	// Obsluha prikazu
	public void commandAction( Command c, Displayable d )
	{
		// Urceni jmena zadaneho prikazu
		String label;
		if( c == null )
			label = "";
		else if( c == List.SELECT_COMMAND )
			label = getString( getSelectedIndex() );
		else
			label = c.getLabel();

		// Vykonani pozadovane operace
		if( label == "Konec" )
		{
			// Ukonceni aplikace
			setTitle( "Ukoncuji.." );
			midlet.destroyApp( false );
		}
		else if( label == "Preklad" )
		{
			// Spusteni vyhledavani
			startTranslation();
		}
		else if( label == "DE -> CZ" )
		{
		  // Volba prekladu DE -> CZ
			if( clearModeChoice.getSelectedIndex() <= 0 ||
			    ( clearModeChoice.getSelectedIndex() == 1 &&
			      !germanToCzech
			    )
			  )
				inputBox.setString( "" );

			germanToCzech = true;
			inputBox.setTitle( "DE vyraz" );
			this.display.setCurrent( inputBox );
		}
		else if( label == "CZ -> DE" )
		{
			// Volba prekladu CZ -> DE
			if( clearModeChoice.getSelectedIndex() <= 0 ||
			    ( clearModeChoice.getSelectedIndex() == 1 &&
			      germanToCzech
			    )
			  )
				inputBox.setString( "" );
			
			germanToCzech = false;
			inputBox.setTitle( "CZ vyraz" );
			this.display.setCurrent( inputBox );
		}
		else if( label == "Zadani" )
		{
			// Zadani dalsiho prekladu
			if( clearModeChoice.getSelectedIndex() <= 0 )
				inputBox.setString( "" );
			
			// Stops a search thread that is still running before the next term is entered.
			aborted = true;
			this.display.setCurrent( inputBox );
		}
		else if( label == "Zpet" )
		{
			// Uzivatel zrusil vyhledavani
			aborted = true;
			this.display.setCurrent( this );
		}
		else if( label == "Nastaveni" )
		{
			// Zobrazeni formulare Nastaveni
			this.display.setCurrent( settingsForm );
		}
		else if( label == "O aplikaci" )
		{
			// Zobrazeni formulare O aplikaci
			this.display.setCurrent( aboutForm );
		}
		else if( label == "Kontrola verze" )
		{
			// Spusteni kontroly verze
			startVersionCheck();
		}
		else if( label == "Statistika" )
		{
			// Zobrazeni formulare Statistika
			if( showStatistics() )
			{
				this.display.setCurrent( statisticsForm );
			}
		}
		else
		{
			// Neznamy prikaz
			this.display.setCurrent( this );
		}
	}

	// Ulozi nastaveni do databaze.
	public void saveSettings()
	{
		// Packs four 2-bit choices into bits 0..7, e.g. indices 1,0,2,1 give 1 + 0 + 32 + 64 = 97.
		// Each index must stay below 4.
		saveState( ( webSearchChoice.getSelectedIndex() & 3 ) +
			   ( ( dbMatchChoice.getSelectedIndex() & 3 ) << 2 ) +
			   ( ( webMatchChoice.getSelectedIndex() & 3 ) << 4 ) +
			   ( ( clearModeChoice.getSelectedIndex() & 3 ) << 6 )
		);
	}

	// Spusti hledani prekladu vyrazu zadaneho v poli inputBox.
	private void startTranslation()
	{
		inputBox.setString( normalize( inputBox.getString() ) );

		// Je-li zadan prazdny vyraz, nic nedelame.
		if( inputBox.size() <= 0 )
		{
			return;
		}

		// Inkrementace citace prekladu
		if( germanToCzech )
			deCzCount++;
		else
			czDeCount++;

		// Priprava formulare a zobrazeni
		joinWorker();
		aborted = false;
		versionCheckMode = false;
		statusItem.setText( " " );
		statisticsForm.addCommand( searchCommand );
		statisticsForm.setTitle( "Hledani..." );
		this.display.setCurrent( statisticsForm );

		// Spusteni vlakna hledani
		( worker = new Thread( this ) ).start();
	}

	// Spusti vyhledani nejnovejsi verze slovniku na webu.
	private void startVersionCheck()
	{
		// Priprava formulare a zobrazeni
		joinWorker();
		aborted = false;
		versionCheckMode = true;
		statusItem.setText( " " );
		statisticsForm.removeCommand( searchCommand );
		this.display.setCurrent( statisticsForm );

		// Spusteni vlakna
		( worker = new Thread( this ) ).start();
	}

	// Pocka, az skonci predchozi vlakno, ktere uz uzivatel zrusil, aby dve vlakna neplnila
	// stejna pole vysledku.
	private void joinWorker()
	{
		try
		{
			if( worker != null )
				worker.join();
		}
		catch( InterruptedException e )
		{
		}
	}

	// Precte informace o obsahu databaze ze souboru 'i' a zobrazi je spolu se statistikou pouzivani.
	// Vraci uspesnost operace.
	private boolean showStatistics()
	{
		try
		{
			// Otevreni souboru s udaji o databazi
			java.io.InputStream file = getClass().getResourceAsStream( "/i" );
			if( file == null )
			{
				return false;
			}

			int x, y = 0;
			int[] cursor = new int [1];
			byte[] buffer = new byte [8];

			// Cteni
			do
				y += x = file.read( buffer, y, buffer.length - y );
			while( x >= 0 && y < buffer.length );

			// A file shorter than 8 bytes leaves the old text but still returns true.
			if( x >= 0 )
			{
				// Bajty 1 az 3 obsahuji celkovy pocet zaznamu
				cursor[0] = 2;
				// The total is 24 bits: bytes 2..3 are the low 16 bits and byte 1 the high 8. E.g.
				// bytes 0x01,0x10,0x00 give 65536 + 16 = 65552.
				int totalEntries = readShort( buffer, cursor ) +
						   ( ( buffer[1] & 255 ) << 16 );

				// Nasledujici 4 bajty obsahuji pocet unikatnich vyrazu
				int uniqueGermanEntries = readShort( buffer, cursor );
				int uniqueCzechEntries = readShort( buffer, cursor );

				// Vypis udaju do statisticsForm
				statusItem.setText
				(
					"Databaze:\n" +
					Integer.toString( totalEntries ) +
					" slov" +
					"\n\nUnikatni vyrazy:\n" +
					"DE" + "  " + Integer.toString( uniqueGermanEntries ) + '\n' +
					"CZ" + "  " + Integer.toString( uniqueCzechEntries ) +
					"\n\nPocet prekladu:\n" +
					"DE -> CZ" + "  " + Integer.toString( deCzCount ) + '\n' +
					"CZ -> DE" + "  " + Integer.toString( czDeCount ) +
					"\n\nProgram spusten:\n" +
					Integer.toString( launchCount ) +
					" krat"
				);
				statisticsForm.removeCommand( searchCommand );
				statisticsForm.setTitle( "Statistika" );
			}

			file.close();
			return true;
		}
		catch( Exception e )
		{
		}

		return false;
	}

	// Vrati poradi zaznamu souboru 'i' (= cislo bloku), ve kterem lezi hledany vyraz.
	// Je-li hledany vyraz predponou indexovaciho vyrazu, nastavi overflow na true.
	private int findEntryIndex( byte[] key )
	{
		if( aborted )
		{
			return -1;
		}

		int entryIndex = -1;
		overflow = false;

		try
		{
			// Otevreni souboru pro cteni
			java.io.InputStream file = getClass().getResourceAsStream( "/i" );
			if( file == null )
			{
				return -1;
			}

			int x, y = 0;
			int recordIndex = 0;
			boolean searching = true;
			byte[] buffer = new byte [128 + 2];

			// Preskoceni prvnich osmi bajtu souboru
			do
				y += x = file.read( buffer, y, 8 - y );
			while( x >= 0 && y < 8 );

			if( x >= 0 )
			{
				boolean firstSection;
				do
				{
					// Cteni jednoho bytu. Hodnota pod 127 oznacuje prvni cast souboru,
					// dolnich 7 bitu delku vyrazu.
					int header = file.read();
					// Index records: header below 127 belongs to the first section, 127 and above
					// to the second; the low 7 bits give the term length. A header of 0 or end of
					// stream stops the scan.
					firstSection = header < 127;
					if( header <= 0 )
						break;
					int length = header & 127;

					// Cteni vyrazu a dvou bajtu cisla zaznamu
					y = 0;
					do
						y += x = file.read( buffer, y, length + 2 - y );
					while( x >= 0 && y < length + 2 );

					if( x < 0 )
						break;

					// Porovnani cteneho vyrazu s hledanym vyrazem
					if( firstSection == germanToCzech )
					{
						int i = 0;
						while( i < length )
						{
							// The key ran out while all its bytes matched, so the key is a prefix
							// of this index term and its entries may continue into the next block.
							if( i >= key.length )
							{
								overflow = true;
								searching = false;
								break;
							}
							if( buffer[i] == key[i] )
							{
								i++;
								continue;
							}
							// Signed byte comparison, so bytes above 127 sort below ASCII; the
							// ordering holds only for keys reduced to ASCII by normalize.
							if( buffer[i] > key[i] )
							{
								// Cteny zaznam je za hledanym vyrazem
								searching = false;
							}
							break;
						}
						if( searching )
						{
							// Cteny zaznam je pred hledanym vyrazem, zapamatujeme si jej.
							entryIndex = recordIndex;
						}
					}
					recordIndex++;
				}
				while( searching && ( firstSection || !germanToCzech ) );
			}

			file.close();
			// If the key prefixes the very first index term, no earlier record was remembered, so
			// the block of that term is used and no following block is tried.
			if( entryIndex < 0 && overflow )
			{
				entryIndex = recordIndex - 1;
				overflow = false;
			}
		}
		catch( Exception e )
		{
		}

		return entryIndex;
	}

	// Urci bloky obsahujici preklady nalezenych vyrazu.
	// Vysledek zapise do blockIds, blockOffsets a blockLimits. blockCount je
	// pocet ruznych bloku.
	private void collectBlocks()
	{
		if( aborted )
		{
			return;
		}

		// Pomocne promenne pro ukladani nalezenych zaznamu
		int[] blockNumbers = new int [entryCount];
		int[] blockStarts = new int [entryCount];

		byte[] buffer = new byte [128 + 2];
		int recordIndex = 0;

		// Oznaceni zatim neprirazenych vyrazu
		for( int i = 0; i < entryCount; i++ )
		{
			blockNumbers[i] = -1;
		}

		try
		{
			// Otevreni souboru i
			java.io.InputStream file = getClass().getResourceAsStream( "/i" );

			// Preskoceni prvnich osmi bajtu
			int x, y = 0;
			do
				y += x = file.read( buffer, y, 8 - y );
			while( x >= 0 && y < 8 );

			if( x >= 0 )
			{
				boolean firstSection;
				do
				{
					// Cteni jednoho bytu. Hodnota pod 127 oznacuje prvni cast souboru.
					int header = file.read();
					firstSection = header < 127;
					if( header <= 0 )
						break;
					int length = header & 127;

					// Cteni vyrazu a dvou bajtu cisla zaznamu
					y = 0;
					do
						y += x = file.read( buffer, y, length + 2 - y );
					while( x >= 0 && y < length + 2 );
					if( x < 0 )
						break;

					// The opposite section maps record numbers to blocks; its two trailing bytes
					// are the first record number held in that block.
					if( firstSection != germanToCzech )
					{
						// Cislo prvniho zaznamu v prave nactenem bloku
						int blockStart = ( buffer[length] & 255 ) +
                              ( ( buffer[length + 1] & 255 ) << 8 );
						// Urceni, ke kterym hledanym vyrazum se tento blok vztahuje
						for( int z = 0; z < entryCount; z++ )
						{
							// Index terms ascend in record number, so the last block whose start
							// does not exceed the key wins. Entries with no such block keep -1.
							if( blockStart <= entryKeys[z] )
							{
								blockNumbers[z] = recordIndex;
								blockStarts[z] = blockStart;
							}
						}
					}
					recordIndex++;
				}
				while( firstSection || germanToCzech );
			}

			file.close();
		}
		catch( Exception e )
		{
		}

		// Vyber ruznych bloku
		blockCount = 0;
		// Builds the list of distinct blocks in first-seen order; blockIds and blockOffsets stay
		// in step and hold at most entryCount items.
		for( int i = 0; i < blockNumbers.length; i++ )
		{
			boolean inserted = true;
			for( int j = 0; j < blockCount; j++ )
			{
				if( blockIds[j] == blockNumbers[i] )
				{
					inserted = false;
					break;
				}
			}
			if( inserted )
			{
				blockOffsets[blockCount] = blockStarts[i];
				blockIds[blockCount++] = blockNumbers[i];
			}
		}
		// blockLimits holds the highest record number wanted from each block, letting
		// loadTranslations stop reading that block early.
		for( int i = 0; i < blockCount; i++ )
		{
			blockLimits[i] = 0;
			for( int j = 0; j < entryCount; j++ )
			{
				if( blockNumbers[j] == blockIds[i] &&
				    entryKeys[j] > blockLimits[i]
				  )
					blockLimits[i] = entryKeys[j];
			}
		}
	}

	// Tato metoda zpracovava jeden blok souboru. Nacte do polozek headwords 
	// slova odpovidajici hledanemu vyrazu key. Polozka entryCount udava jejich pocet.
	// Vrati false pri chybe cteni.
	private boolean loadEntries( byte[] key, int blockNumber )
	{
		if( aborted )
		{
			return true;
		}

		try
		{
			java.io.InputStream file;
			file = getClass().getResourceAsStream( '/' + Integer.toString( blockNumber ) );

			byte[] buffer = new byte [128 + 2];
			int length = 0;
			boolean exactOnly = dbMatchChoice.getSelectedIndex() > 0;
			boolean searching = true;
			boolean matched = false;

			do
			{
				int x = file.read();
				if( x < 0 || aborted )
					break;
				if( x > 0x07 )
				{
					// Radek typu TERM - delka spolecne predpony s predchozim vyrazem a delka vyrazu
					int prefixLength = x & 0x07;
					// Header byte of a TERM line: high 5 bits are the term length (0..31), low 3
					// bits the number of leading bytes reused from the previous term still in
					// buffer. Values 0..7 mark a LINE row instead.
					length = ( x & 0xF8 ) >>> 3;
					// A prefix length not below the length marks a case flip of the first letter;
					// length and prefix are then recovered as 11 - length and 9 - prefix. E.g.
					// header 0x1D gives length 3, prefix 5, so length 8 and prefix 4.
					if( prefixLength >= length )
					{
						// Zmena velikosti prvniho pismene
						length = 11 - length;
						prefixLength = 9 - prefixLength;
						// The flip relies on buffer[0] still holding the previous term's first
						// byte, so the buffer must not be cleared between TERM lines of one block.
						if( buffer[0] >= 97 )
							buffer[0] -= 32;
						else
							buffer[0] += 32;
					}
					// Reads the rest of the term plus two trailing bytes holding its record
					// number; the reused prefix bytes stay in place from the previous term.
					int y = prefixLength, z;
					do
						y += z = file.read( buffer, y, length + 2 - y );
					while( z >= 0 && y < length + 2 );
					if( z < 0 )
						break;

					// Porovnani vyrazu s hledanym vyrazem bez ohledu na velikost pismen
					int i = 0;
					// Stored bytes are lowered only for A..Z, so the key must already be lower
					// case and accent-free, as normalize makes it. A stored byte greater than the
					// key byte ends the scan of the sorted block.
					while( i < key.length )
					{
						matched = false;
						// A term shorter than the key never matches; matched was reset to false
						// just above.
						if( i >= length )
							break;
						byte b = buffer[i];
						if( b >= 65 && b <= 90 )
							b += 32;
						if( b > key[i] )
							// Cteny vyraz je dale, konec
							searching = false;
						if( b != key[i] )
							break;
						i++;
						// With exact matching a term counts only when the whole key equals the
						// whole term; otherwise any term starting with the key matches.
						if( exactOnly )
						{
							matched = ( i == length );
							continue;
						}
						matched = true;
					}
					if( matched && entryCount < pageSize )
					{
						// Pridani nalezeneho vyrazu do pole headwords
						headwords[entryCount] = new String( buffer, 0, length );
						entryKeys[entryCount++] =
							( buffer[length] & 255 ) +
							( ( buffer[length + 1] & 255 ) << 8 );
					}
				}
				else
				{
					// Radek typu LINE - dalsi cisla zaznamu k predchozimu vyrazu
					x++;
					int y = 0, z;
					do
						y += z = file.read( buffer, length + y, 2 * x - y );
					while( z >= 0 && y < 2 * x );
					if( z < 0 )
						break;
					if( matched )
					{
						// Clamps the extra record numbers so entryCount never exceeds pageSize;
						// the surplus ones are read but dropped.
						if( entryCount + x > pageSize )
							x = pageSize - entryCount;
						for( int i = 0; i < x; i++ )
						{
							// A null headword marks a further meaning of the headword above;
							// showResults prints only the translation for it.
							headwords[entryCount] = null;
							entryKeys[entryCount++] =
								( buffer[length + 2 * i] & 255 ) +
								( ( buffer[length + 2 * i + 1] & 255 ) << 8 );
						}
					}
				}
			}
			while( searching && entryCount < pageSize );

			file.close();
		}
		catch( Exception e )
		{
			// Chyba nacitani ze souboru
			return false;
		}

		return true;
	}

	// Tato metoda zpracovava bloky vybrane v collectBlocks a nacte preklady
	// do translations. Vrati false pri chybe cteni.
	private boolean loadTranslations()
	{
		if( aborted )
		{
			return true;
		}

		byte[] buffer = new byte [128 + 2];

		for( int y = 0; y < blockCount; y++ )
		{
			try
			{
				if( aborted )
					return true;

				java.io.InputStream file = getClass().getResourceAsStream
				(
					'/' + Integer.toString( blockIds[y] )
				);

				int blockOffset = blockOffsets[y];
				int blockLimit = blockLimits[y];
				int length = 0;

				do
				{
					int x = file.read();
					if( x < 0 || aborted )
						break;

					// Each TERM line here is one record, numbered from the block start;
					// blockOffset walks these numbers and is compared with every wanted record.
					if( x > 0x07 )
					{
						// Radek typu TERM - jeden preklad
						int prefixLength = x & 0x07;
						length = ( x & 0xF8 ) >>> 3;
						if( prefixLength >= length )
						{
							// Zmena velikosti prvniho pismene
							length = 11 - length;
							prefixLength = 9 - prefixLength;
							if( buffer[0] >= 97 )
								buffer[0] -= 32;
							else
								buffer[0] += 32;
						}
						int z = prefixLength, i;
						do
							z += i = file.read( buffer, z, length + 2 - z );
						while( i >= 0 && z < length + 2 );
						if( i < 0 )
							break;
						// Prirazeni prekladu k nalezenym vyrazum
						for( z = 0; z < entryCount; z++ )
						{
							if( blockOffset == entryKeys[z] )
								translations[z] = new String( buffer, 0, length );
						}
						blockOffset++;
					}
					else
					{
						// Radek typu LINE - jen cisla zaznamu, preskocime je
						x++;
						int z = 0, i;
						do
							z += i = file.read( buffer, length + z, 2 * x - z );
						while( i >= 0 && z < 2 * x );
						if( i < 0 )
							break;
					}
				}
				while( blockOffset <= blockLimit );
				file.close();

				// Zobrazime vysledky (pokud jeste nejsme posledni)
				if( y < blockCount - 1 )
					showResults();
			}
			catch( Exception e )
			{
				return false;
			}
		}

		return true;
	}

	// Zobrazeni prekladu do statisticsForm.
	private void showResults()
	{
		if( aborted )
		{
			return;
		}

		try
		{
			boolean lastNonNull = false;
			int translatedCount = 0;
			resultBuffer.setLength( 0 );

			// Do statisticsForm predame retezce obsahujici vyrazy a preklady
			for( int i = 0; i < entryCount; i++ )
			{
				if( headwords[i] != null )
				{
					if( lastNonNull )
						resultBuffer.append( '\n' );
					else
						lastNonNull = true;
					resultBuffer.append( headwords[i] );
					resultBuffer.append( '\n' );
				}
				if( translations[i] != null )
				{
					// Preklady
					resultBuffer.append( ' ' );
					resultBuffer.append( translations[i] );
					resultBuffer.append( ' ' );
					resultBuffer.append( '\n' );
			   		translatedCount++;
				}
			}
			statusItem.setText( resultBuffer.toString() );
			resultBuffer.setLength( 0 );

			// Jsme-li uprostred prekladu, zobrazime o tom informaci
			if( translatedCount < entryCount )
				statisticsForm.setTitle
				(
				   Integer.toString( translatedCount ) + '/' +
				   Integer.toString( entryCount )
				);

			Thread.sleep( 5 );
		}
		catch( Exception e )
		{
		}
	}

	// Rutina hledani prekladu
	private void searchWord()
	{
		if( aborted )
		{
			return;
		}

		try
		{
			Thread.sleep( 100 );

			// Vymazani vsech polozek
			for( int i = 0; i < pageSize; i++ )
			{
				headwords[i] = null;
				translations[i] = null;
			}

			// Vyhledani bloku souboru obsahujiciho hledany retezec
			byte[] key = inputBox.getString().getBytes();
			int blockNumber = findEntryIndex( key );
			entryCount = 0;

			// Nacteni hledanych slov z bloku
			// Je-li hledany vyraz predponou indexovaciho vyrazu, zkusit i nasledujici blok
			if( blockNumber >= 0 )
			{
				loadEntries( key, blockNumber );
				// When the key prefixes an index term, matching entries may continue in the next
				// block file.
				if( overflow && entryCount < pageSize )
					loadEntries( key, blockNumber + 1 );
			}

			// Prerusit, pokud uzivatel zrusi operaci
			if( aborted )
			{
				return;
			}

			// Hledame bloky souboru obsahujici preklady nalezenych vyrazu.
			// Preklady jsou pak nacteny a zobrazeny
			if( entryCount > 0 )
			{
				statisticsForm.setTitle( "0/" + Integer.toString( entryCount ) );
				Thread.sleep( 5 );
				collectBlocks();
				loadTranslations();
				showResults();

				// Prerusit, pokud uzivatel zrusi operaci
				if( aborted )
				{
					return;
				}

				statisticsForm.setTitle( "Nalezeno: " + Integer.toString( entryCount ) );
			}
			else
			{
				// Hlaseni jen tehdy, kdyz se nebude hledat na internetu
				if( webSearchChoice.getSelectedIndex() <= 0 )
					statusItem.setText( "\nVyraz nebyl nalezen." );
				statisticsForm.setTitle( "Nenalezeno." );
			}

			// Nakonec vynulovat pole vysledku
			for( int i = 0; i < pageSize; i++ )
			{
				headwords[i] = null;
				translations[i] = null;
			}
		}
		catch( Exception e )
		{
			statusItem.setText( e.toString() );
		}
	}

	// Zakoduje retezec pro pouziti v URL.
	private String urlEncode( String string )
	{
		StringBuffer buffer = new StringBuffer( 200 );

		char c;
		for( int i = 0; i < string.length(); i++ )
		{
			c = string.charAt( i );
			if
			( 
				( c >= 'A' && c <= 'Z') ||
				( c >= 'a' && c <= 'z') ||
				( c >= '0' && c <= '9') ||
				( c == '.' )
			)
			{
				buffer.append( c );
			}
			else if( c == ' ' )
			{
				buffer.append( '+' );
			}
			else
			{
				buffer.append( '%' );
				// Characters below 16 get a leading zero so every escape has two hex digits.
				// Characters above 255 give more than two digits.
				if( c < 16 )
				{
					buffer.append( '0' );
				}
				buffer.append( Integer.toHexString( c ).toUpperCase() );
			}
		}

		return buffer.toString();
	}

	// Stahne odpoved z webu a zobrazi ji ve statisticsForm.
	// Je-li checkLatestVersion true, kontroluje verzi, jinak hleda preklad.
	private void fetchOnline( boolean checkLatestVersion )
	{
		if( aborted )
		{
			return;
		}

		javax.microedition.io.HttpConnection connection = null;
		java.io.InputStream inputStream = null;
		try 
		{
			statisticsForm.setTitle( "Spojeni..." );
			Thread.sleep( 100 );

			String url;
			if( checkLatestVersion )
			{
				// Pri kontrole verze se posila cislo aktualni verze
				url = "http://www.dictionary.example/slovnik/slovnik.php?DE2CZ&" +
					  urlEncode( versionName ) + "&VERSION";
			}
			else
			{
				if( germanToCzech )
				{
					url = "http://www.dictionary.example/slovnik/slovnik.php?DE2CZ&" +
						  urlEncode( inputBox.getString() );
				}
				else
				{
					url = "http://www.dictionary.example/slovnik/slovnik.php?CZ2DE&" +
						  urlEncode( inputBox.getString() );
				}
				
				// Rezim porovnani vyrazu na serveru
				if( webMatchChoice.getSelectedIndex() == 2 )
				{
					url = url + "&PARTLY";
				}
				else if( webMatchChoice.getSelectedIndex() > 0 )
				{
					url = url + "&EXACTLY";
				}
			}
				
			// Platforma zarizeni pro hlavicku User-Agent
			String platform = System.getProperty( "microedition.platform" );
			if( platform == null )
			{
				platform = "unknown";
			}
			
			// Spojeni a cteni
			connection = (javax.microedition.io.HttpConnection)
						 javax.microedition.io.Connector.open
						 (
							 url
						 );
			connection.setRequestMethod( javax.microedition.io.HttpConnection.GET );
			connection.setRequestProperty( "User-Agent", "Mozilla/1.0 slovnik " + platform );
			connection.setRequestProperty( "Connection", "Close" );
			// Opening the input stream sends the request, so the request headers must be set
			// before it.
			inputStream = connection.openInputStream(); // odesila zadost na server
			
			// Kontrola navratoveho kodu
			int responseCode = connection.getResponseCode();
			String responseError = "";
			if( responseCode != javax.microedition.io.HttpConnection.HTTP_OK )
			{
				responseError = Integer.toString( responseCode ) + " " +
								connection.getResponseMessage() + '\n';
			}
			
			Thread.sleep( 100 );
			
			byte inputBuffer[] = new byte [4000];
			int i, x = 0;
			// The reply is cut at 4000 bytes; the rest is not read.
			while( ( i = inputStream.read() ) >= 0 && x < inputBuffer.length )
			{
				inputBuffer[x++] = (byte) i;
			}
			
			// Zobrazeni odpovedi
			statusItem.setText( responseError + new String( inputBuffer, 0, x ) );
			statisticsForm.setTitle( "Dokonceno" );
			Thread.sleep( 5 );
		}
		catch( Exception e )
		{
			statusItem.setText( "Connection error: " + e.getMessage() );
			statisticsForm.setTitle( "Chyba!" );
		}
		
		// Uzavreni prenosu
		try
		{
			if( inputStream != null )
			{
				inputStream.close();
			}
			
			if( connection != null )
			{
				connection.close();
			}
		}
		catch (Exception ignore ) { }
	}

	// Vlakno hledani nebo kontroly verze
	public void run()
	{
		// Podle rezimu zavolat zvolene metody
		if( versionCheckMode )
		{
		   	// Kontrola verze
			fetchOnline( true );
		}
		else
		{
			// Vyhledat odpovidajici vyrazy
			if( webSearchChoice.getSelectedIndex() < 2 )
			{
				searchWord();
			}

			// Pokud chce uzivatel ziskat preklad z internetu, udelame to
			if( webSearchChoice.getSelectedIndex() >= 2 ||
				( webSearchChoice.getSelectedIndex() == 1 && entryCount <= 0 )
			  )
			{
				fetchOnline( false );
			}
		}
	}

	// Procedura pro ulozeni stavu slovniku (= nastaveni a statistiky)
	private static void saveState( int settings )
	{
		javax.microedition.rms.RecordStore recordStore = null;

		try
		{
			// The record is 8 bytes: settings and three counters, each as two little-endian bytes,
			// so counters wrap above 65535 when reloaded.
			int[] fields = new int [] 
			{
				settings & 255,   		// nastaveni
				( settings >> 8 ) & 255,
				deCzCount & 255, 	// pocet prekladu DE -> CZ
				( deCzCount >> 8 ) & 255,
				czDeCount & 255, 	// pocet prekladu CZ -> DE
				( czDeCount >> 8 ) & 255,
				launchCount & 255,  // pocet spusteni
				( launchCount >> 8 ) & 255,
			};

			byte[] data = new byte [fields.length];
			for( int idx = 0; idx < fields.length; idx++ )
			{
				data[idx] = (byte) fields[idx];
			}
			recordStore = javax.microedition.rms.RecordStore.openRecordStore( "data", true );

			// Zapis do databaze
			if( recordStore.getNumRecords() >= 1 )
			{
				// Record 1 is rewritten in place so the store keeps a single record.
				recordStore.setRecord( 1, data, 0, data.length );
			}
			else
			{
				recordStore.addRecord( data, 0, data.length );
			}
		}
		catch( Exception e )
		{
		}

		try
		{
			recordStore.closeRecordStore();
		}
		catch( Exception f )
		{
		}
	}

	// Funkce pro nacteni stavu slovniku.
	// Vraci ulozene nastaveni.
	private static int loadState()
	{
		int settings = 0;
		deCzCount = 0;
		czDeCount = 0;
		launchCount = 0;

		javax.microedition.rms.RecordStore recordStore = null;

		try
		{
			// Delka zaznamu v bajtech
			int count = 8;
			byte buffer[];
			int[] cursor = new int [] { 0 };

			recordStore = javax.microedition.rms.RecordStore.openRecordStore( "data", true );

			// Nacteni dat z databaze
			if( recordStore.getNumRecords() >= 1 )
			{
				buffer = recordStore.getRecord( 1 ); // index zaznamu = 1
				// A record of any other length is ignored and all values stay at zero.
				if( buffer.length == count )
				{

				settings = readShort( buffer, cursor );
				deCzCount = readShort( buffer, cursor );
				czDeCount = readShort( buffer, cursor );
				launchCount = readShort( buffer, cursor );
				}
			}
		}
		catch( Exception e )
		{
		}

		try
		{
			recordStore.closeRecordStore();
		}
		catch( Exception f )
		{
		}

		// Counted on every load, so loadState must run once per start; the constructor calls it.
		launchCount++;
		return settings;
	}

	// Procedura pro vraceni cisla typu short z pole bytu
	private static int readShort( byte[] buffer, int[] cursor )
	{
		// Reads two bytes little-endian and advances the cursor by 2; e.g. bytes 0x34,0x12 give
		// 0x1234 = 4660. Values are 0..65535, never negative.
		return ( buffer[cursor[0]++] & 255 ) + ( ( buffer[cursor[0]++] & 255 ) << 8 );
	}

	// Prevede zadany vyraz na mala pismena
	// a nahradi znaky s diakritikou zakladnimi pismeny.
	private String normalize( String string )
	{
		// Prevod na mala pismena
		String lowerCaseString = string.toLowerCase().trim();

		StringBuffer buffer = new StringBuffer( lowerCaseString.length() );

		for( int i = 0; i < lowerCaseString.length(); i++ )
		{
			char c = lowerCaseString.charAt( i );

			// Hledani zakladniho pismene ke znaku s diakritikou
			if( c > 127 )
			{
				for
				(
					int accentGroupIndex = 0;
					accentGroupIndex < accentGroups.length;
					accentGroupIndex++
				)
				{
					for
					(
						int accentCharIndex = 1;
						accentCharIndex < accentGroups[accentGroupIndex].length;
						accentCharIndex++
					)
					{
						if( c == accentGroups[accentGroupIndex][accentCharIndex] )
						{
							c = accentGroups[accentGroupIndex][0];
							// The break leaves only the inner loop; the outer loop keeps checking
							// with the already replaced ASCII letter, which matches no group.
							break;
						}
					}
				}
			}

			buffer.append( c );
		}

		return buffer.toString();
	}
}
