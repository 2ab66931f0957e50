import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Klasse MySQL - Datenbankklasse
 * Verwaltet den Zugriff auf MySQL-Datenbanken
 */

public class MySQL {

	//Initialisierung:
	String url;
	/**
	 * Never null: if the driver is missing or the connect fails, the constructor throws.
	 */
	Connection con;
	/**
	 * A single Statement shared by every query; executing a new query on it closes the previous
	 * ResultSet.
	 */
	Statement stmt;
	
	
	/**
	 * Standardkonstruktor, er baut eine JDBC-Verbindung zu den Standartdatenbankdaten auf
	 */
	public MySQL() {
		this("localhost:3306","root","","habbo");
	}

	/**
	 * Dieser Konstruktor baut eine JDBC-Verbindung zur uebergebenen MySQL-Datenbank auf
	 * @param dbhost Der Hostname der Datenbank
	 * @param dbuser Der Benutzername der Datenbank
	 * @param dbpass Das Passwort der Datenbank
	 * @param dbname Der Name der Datenbank
	 */
	public MySQL(String dbhost, String dbuser, String dbpass, String dbname) {
		try {
			// Loads the MySQL driver class so DriverManager can resolve the jdbc:mysql URL.
			Class.forName("com.mysql.jdbc.Driver");
			url = "jdbc:mysql://"+dbhost+"/"+dbname;
			con = DriverManager.getConnection(url, dbuser, dbpass);
			stmt = con.createStatement();
		}catch(ClassNotFoundException cnfe){
			System.out.println("Der JDBC-Treiber konnte nicht gefunden werden.");
			throw new IllegalStateException(cnfe);
		}catch(SQLException sqle){
			System.out.println("Fehler beim Verbinden mit der Datenbank!");
			throw new IllegalStateException(sqle);
		}
	}
	
	/**
	 * Gibt den ersten Treffer der Datenbankabfrage zurueck.
	 * @param st der Name des Feldes, dessen Wert zurueckgegeben wird
	 * @param sql_query die Datenbankabfrage
	 */
	public String dbFirstResult(String st, String sql_query) {
		try {
		   ResultSet rs = stmt.executeQuery(sql_query);
		   // On an empty result first() returns false and getString then throws, which lands in
		   // the catch and yields "".
		   rs.first();
		   return rs.getString(st);
		}catch(SQLException sqle){
			System.out.println("Datenbankfehler!");
			System.out.println("Feld: "+st+"\n"+"Query: "+sql_query);
			System.out.println("Fehler:");
			System.err.println(sqle);
			// Callers receive an empty string on any error, indistinguishable from an empty field
			// value.
			return "";
		}
	}
	
	/**
	 * Fuehrt die Datenbankabfrage aus.
	 * @param sql_query die Datenbankabfrage
	 */
	public void dbRunQuery(String sql_query) {
		try {
		   stmt.execute(sql_query);
		}catch(SQLException sqle){
			System.out.println("Datenbankfehler!");
			System.out.println("Query: "+sql_query);
			System.out.println("Fehler:");
			System.err.println(sqle);
		}
	}
	
	/**
	 * Es wird geschaut ob das Ergebnis Treffer hat.
	 * @param sql_query die Datenbankabfrage
	 */
	public boolean dbExists(String sql_query) {
		try {
		   ResultSet rs = stmt.executeQuery(sql_query);
		   // True only if at least one row is returned; a query error also yields false.
		   return rs.next();
		}catch(SQLException sqle){
			System.out.println("Datenbankfehler!");
			System.out.println("Query: "+sql_query);
			System.out.println("Fehler:");
			System.err.println(sqle);
			return false;
		}
	}
}
