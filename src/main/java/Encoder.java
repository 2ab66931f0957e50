/**
 * Klasse Encoder
 * Umwandlungen ins b64-Format
 */

public class Encoder {

    /**
     * Wandelt einen String (2 Byte lang!) vom ISO-Format in das b64-Format um.
     * Durch diese Umwandlung werden Parameter im Datenpacket beispielsweise in einen int-Wert umgewandelt.
     * @param st ein 2Byte-langer String, der ins b64-Format umgewandelt werden soll
     */
    public int b64_encode(String st) {
        // Any input that is not exactly two characters yields 0, so 0 is also the result for
        // malformed input.
        if (st.length() != 2) return 0;
        // Each character carries six bits offset by 64; for "AB" this gives (65-64)*64 + (66-64) =
        // 66.
        return (st.charAt(0) - 64) * 64 + (st.charAt(1) - 64);
    }
}
