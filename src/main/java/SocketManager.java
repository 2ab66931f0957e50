import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Klasse SocketManager
 * Verwaltet Verbindungen innerhalb eines Threads
 */

public class SocketManager extends Thread {

    //Initialisierung:
    static int count = 0;
    Socket s;
    BufferedReader incoming;
    PrintWriter sending;
    /**
     * Slot 0 is never handed out by the counter, so nr == 0 means no free slot was found yet.
     */
    int nr = 0;


    /**
     * Konstruktor
     * Teilt der Verbindung eine Nummer zu
     */
    public SocketManager(Socket clientSocket) {
        try {
            s = clientSocket;
            incoming = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            sending = new PrintWriter(clientSocket.getOutputStream(), true);

            //schaut ob eine Nummer frei ist:
            for(int i=0;i<MultiUserServer.users.length;i++)
                if((MultiUserServer.users[i] != null) && (MultiUserServer.users[i].inactive)){
                    nr = i;
                    MultiUserServer.users[nr].inactive = false;
                    break;
                }

            //wenn keine frei sind wird eine neue Nummer erzeugt:
            if(nr == 0){
                // count grows up to 99 and never shrinks, so fresh slots are 1..99 and the array's
                // 100 entries suffice.
                if(count<99)
                    nr = ++count;
                else{
                    // Gives the client a second to receive the message before the socket is
                    // closed.
                    sendData(sending,"BKZu viele verbindungen!");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        System.out.println(ie);
                    }
                    clientSocket.close();
                    return;
                }
                MultiUserServer.users[nr] = new Habbo();
            }

            //scahut ab ip gebannt ist:
            String hostAdress = clientSocket.getInetAddress().getHostAddress();
            // Banned clients are rejected after a slot was taken; that slot is not marked inactive
            // again here.
            if (ipBanned(hostAdress)) {
                String banReason = MultiUserServer.database.dbFirstResult("banReason", "SELECT banReason FROM ipbans WHERE banIP = '"+hostAdress+"'");
                String message = "@c"+banReason;
                sendData(sending, message);
                System.out.println("Eine Verbindung wurde abgewiesen, IP-Bann liegt vor.");
                clientSocket.close();
                return;
            }

            System.out.println("Neue Verbindung akzeptiert!");
            System.out.println("Der neuen Verbindung wurde die Nummer #"+nr+" zugewiesen.");
            sendData(sending, "@@");
        }catch(IOException e) {e.printStackTrace();}
    }


    public void run() {
        try {
            while(s.isConnected()){              //der run-Befehl wird ausgefuehrt, solange der Verbindungsstatus
                String encodedPacket;				     //besteht
                char[] buffer = new char[1024];		 //der charArray-Puffer wird mit seiner Laenge von 1024 erstellt
                // Returns -1 at end of stream, leaving the string empty and ending the loop.
                int len = incoming.read(buffer);
                encodedPacket = "";

                for(int i=0;i<len;i++)               //die Daten im buffer-Puffer werden
                  encodedPacket+=buffer[i];	     //fuer die Weiterverarbeitung in den String kopiert
                System.out.println("["+nr+"] << "+encodedPacket);

                //wenn das Paket leer oder kuerzer als Laenge und Header ist wird die Schleife abgebrochen
                if((encodedPacket == null)||(encodedPacket.length() < 5)||("23".equals(encodedPacket))) break;

                 //das Datenpaket wird dekodiert und in Header und Inhalt aufgeteilt:
                int packetLength = MultiUserServer.encoding.b64_encode(encodedPacket.substring(1,3));
                if((packetLength<0)||(packetLength>1024)) break;
                // Characters 3 and 4 hold the two-character header; the payload starts at index 5.
                int header = MultiUserServer.encoding.b64_encode(encodedPacket.substring(3,5));
                encodedPacket = encodedPacket.substring(5);

                //der neue Thread zum weiterverarbeiten wird erzeugt:
                ProcessPacket process = new ProcessPacket(this, encodedPacket, header);
                // Each packet is handled on its own thread, so packets from one client may be
                // processed concurrently.
                process.start();
            }
        }catch(IOException e){System.out.println("IO-Error bei Client #"+nr);}
        finally{try{s.close();}catch(IOException e){}}   //die Verbindung wird in jedem Fall geschlossen

        //Anweisungen zum Beenden des Threads:
        System.out.println("Protokoll beendet fuer Client #"+nr);
        // Frees the slot for reuse by the next connection.
        MultiUserServer.users[nr].inactive = true;
    }


    /**
     * Sendet Daten an Client und zeigt dies auf der Console an
     * @param output der Ausgabestrom zum Client
     * @param data die zu sendenden Daten
     */

    public void sendData(PrintWriter output, String data){
        // Character 1 terminates every message sent to the client.
        output.print(data+(char)1);	//dem data Parameter wird _(char)1_ angehaengt und dann wird
        output.flush();    			// er abgeschickt
         System.out.println("["+nr+"] >> "+data);
     }

    /**
     * Same as sendData above, but console logging can be turned off.
     */
    public void sendData(PrintWriter output, String data, boolean console){
        output.print(data+(char)1);	//dem data Parameter wird _(char)1_ angehaengt und dann wird
        output.flush();    			// er abgeschickt
        if(console) System.out.println("["+nr+"] >> "+data);
    }

    /**
     * gibts raus ob ip gebannt ist
     */
    public boolean ipBanned(String ip){
        // The IP is pasted into the SQL text; LIMIT 1 is enough since only existence matters.
        String sql_query = "SELECT id FROM ipbans WHERE banIP = '"+ip+"' ";
        sql_query += "LIMIT 1";
        if(MultiUserServer.database.dbExists(sql_query)){
           return true;
        }else{
           return false;
        }
    }
}
