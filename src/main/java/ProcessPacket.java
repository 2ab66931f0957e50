import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Klasse ProcessPacket
 * Verarbeitet ein einzelnes Datenpaket eines Clients in einem eigenen Thread
 */

public class ProcessPacket extends Thread {

    //Initialisierung:
    SocketManager connection;           //die Verbindung, von der das Paket kam
    String packet;                      //der Inhalt des Pakets nach dem Header
    int header;                         //der dekodierte Header


    /**
     * Konstruktor
     * @param connection die Verbindung, ueber die geantwortet wird
     * @param packet der Inhalt des Pakets nach dem Header
     * @param header der dekodierte Header des Pakets
     */
    public ProcessPacket(SocketManager connection, String packet, int header) {
        this.connection = connection;
        this.packet = packet;
        this.header = header;
    }


    public void run() {
        switch(header) {
            case 4:                     //Login (@D)
                login();
                break;
            default:
                System.out.println("["+connection.nr+"] Unbekannter Header "+header+": "+packet);
        }
    }

    /**
     * Login: der Inhalt haelt Benutzername und Passwort, jeweils mit einer 2 Zeichen langen Laenge davor
     */
    void login() {
        boolean valid = false;
        String name = null;
        try {
            // The length is two characters, each 64 plus a 6-bit digit, so "@H" gives 0*64+8 = 8.
            int nameLength = MultiUserServer.encoding.b64_encode(packet.substring(0,2));
            // If the prefix claims more characters than remain, or the packet is under 2
            // characters, substring throws and is caught below.
            name = packet.substring(2, 2+nameLength);
            String rest = packet.substring(2+nameLength);
            // The password uses the same prefix format, and anything after it is ignored.
            String password = rest.substring(2, 2+MultiUserServer.encoding.b64_encode(rest.substring(0,2)));

            // Name and password are bound as parameters, never spliced into the SQL text.
            PreparedStatement query = MultiUserServer.database.con.prepareStatement("SELECT id FROM users WHERE name = ? AND password = ?");
            query.setString(1, name);
            query.setString(2, password);
            ResultSet rs = query.executeQuery();
            // Any matching row counts as a valid login.
            valid = rs.next();
            query.close();
        }catch(IndexOutOfBoundsException e){
            System.out.println("["+connection.nr+"] Ungueltiges Login-Paket: "+packet);
        }catch(SQLException sqle){
            System.out.println("Datenbankfehler beim Login!");
            System.err.println(sqle);
        }

        // Every caught error leaves valid false, so a malformed packet and a database error get
        // the same rejection.
        if(valid){
            // The user slot is indexed by the connection number.
            MultiUserServer.users[connection.nr].username = name;
            connection.sendData(connection.sending, "@C");
        }else{
            connection.sendData(connection.sending, "@aFalscher Benutzername oder falsches Passwort!");
        }
    }
}
