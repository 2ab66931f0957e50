/**
 * Klasse Habbo
 * Steht fuer die Benutzerverbindung eines Clients
 */

public class Habbo {

    /**
     * Index into MultiUserServer.users, set from SocketManager's slot number.
     */
    int nr;                             //die Verbindungsnummer des Benutzers
    /**
     * Set true when the connection's thread ends, marking the slot reusable.
     */
    boolean inactive = false;           //alle Verbindungen sind aktiv, bis Time-Out
    String username = null;             //Benutzername
}
