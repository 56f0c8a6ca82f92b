// Stand-in for the server www.dictionary.example/slovnik/slovnik.php that DictionaryMenu.fetchOnline
// asks, which can't be had here. Runs as it is: java stubs/SlovnikServer.java <port>
// It looks terms up in stubs/slovnik.tsv (German <tab> Czech) and answers version checks against
// the newest version it knows: -Dslovnik.latest=<version>, 1.0 by default.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class SlovnikServer
{
	public static void main( String[] args ) throws Exception
	{
		List<String> words = Files.readAllLines( Paths.get( "stubs", "slovnik.tsv" ), StandardCharsets.UTF_8 );
		String latest = System.getProperty( "slovnik.latest", "1.0" );
		HttpServer server = HttpServer.create(
			new InetSocketAddress( InetAddress.getLoopbackAddress(), Integer.parseInt( args[0] ) ), 0 );
		server.createContext( "/slovnik/slovnik.php", exchange -> reply( exchange, answer( words, latest, exchange ) ) );
		server.start();
		System.out.println( "slovnik.php stand-in listening on 127.0.0.1:" + args[0] );
	}

	// Query: DE2CZ or CZ2DE, the term (or the app's version), then EXACTLY, PARTLY or VERSION.
	static String answer( List<String> words, String latest, HttpExchange exchange )
	{
		String[] parts = exchange.getRequestURI().getRawQuery().split( "&" );
		String term = URLDecoder.decode( parts[1], StandardCharsets.UTF_8 );
		String mode = parts.length > 2 ? parts[2] : "";
		if( mode.equals( "VERSION" ) )
		{
			return compareVersions( term, latest ) < 0
				? "Je k dispozici nova verze " + latest + " (mate " + term + ").\n"
				: "Mate nejnovejsi verzi " + term + ".\n";
		}
		boolean germanToCzech = parts[0].equals( "DE2CZ" );
		StringBuilder found = new StringBuilder();
		for( String line : words )
		{
			String[] pair = line.split( "\t" );
			if( pair.length < 2 )
				continue;
			String word = ( germanToCzech ? pair[0] : pair[1] ).toLowerCase();
			boolean match = mode.equals( "EXACTLY" ) ? word.equals( term )
				: mode.equals( "PARTLY" ) ? word.contains( term ) : word.startsWith( term );
			if( match )
				found.append( germanToCzech ? pair[0] + " - " + pair[1] : pair[1] + " - " + pair[0] ).append( '\n' );
		}
		return found.length() > 0 ? found.toString() : "Vyraz " + term + " nebyl nalezen.\n";
	}

	// Compares dotted version numbers part by part; a missing part counts as 0.
	static int compareVersions( String a, String b )
	{
		String[] x = a.split( "\\." ), y = b.split( "\\." );
		for( int i = 0; i < Math.max( x.length, y.length ); i++ )
		{
			int difference = ( i < x.length ? Integer.parseInt( x[i] ) : 0 ) - ( i < y.length ? Integer.parseInt( y[i] ) : 0 );
			if( difference != 0 )
				return difference;
		}
		return 0;
	}

	static void reply( HttpExchange exchange, String text ) throws java.io.IOException
	{
		byte[] body = text.getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", "text/plain; charset=UTF-8" );
		exchange.sendResponseHeaders( 200, body.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}
}
