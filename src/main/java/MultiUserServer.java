import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Klasse MultiUserServer - Server
 * Nimmt Verbindungen entgegen und erzeugt fuer diese jeweils eine Instanz der Klasse SocketManager
 */

public class MultiUserServer {

    //Initialisierung der Verbindungslisten:
    public static Habbo[] users = new Habbo[100];
    /**
     * One shared instance used by every connection thread.
     */
    public static Encoder encoding = new Encoder();
    public static MySQL database;

    /**
     * Hauptmethode des Servers, sie nimmt Verbindungen entgegen und erzeugt fuer diese eine Instanz der Klasse SocketManager
     */

    public static void main(String args[]) {
        // Used when no argument is given; a non-numeric first argument makes parseInt throw before
        // the server starts.
        int serverPort = 30000; 	//Standardport des Servers
        if (args.length > 0) serverPort = Integer.parseInt(args[0]);
        //Erstellen einer Instanz der Datenbankklasse (Zugangsdaten aus DB_USER und DB_PASSWORD, sonst root ohne Passwort):
        database = new MySQL("localhost:3306", System.getenv().getOrDefault("DB_USER", "root"), System.getenv().getOrDefault("DB_PASSWORD", ""), "habbo");
        try {
            //Erstellen des Sockets
            ServerSocket listenSocket = new ServerSocket(serverPort);
            System.out.println("Server gestartet an Port "+serverPort);
            while(true) {
            	//Warte auf Verbindung...
                Socket clientSocket = listenSocket.accept();
                // Five-minute read timeout; a silent client then gets an IOException in its read
                // loop and its slot is freed.
                clientSocket.setSoTimeout(300000);
                // Each accepted client gets its own thread, so accept() is never blocked by a slow
                // client.
                SocketManager connect = new SocketManager(clientSocket);
                if(connect.nr != 0) connect.start();    //abgewiesene Verbindungen ohne Nummer bekommen keinen Thread
            }
        }catch(IOException e)
        {e.printStackTrace();}
    }
}
