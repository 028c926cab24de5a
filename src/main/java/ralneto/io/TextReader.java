package ralneto.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import ralneto.support.ProgramException;

/**
 * Čtecí proud pro úložiště řetězců.
 * 
 */
public final class TextReader extends DataInputStream {

    private TextReader (InputStream in) {
        super(in);
    }

    /**
     * Otevře novou čtecí proud pro úložiště řetězců.
     * @param name (relativní) název souboru s textovými údaji
     * @return čtecí proud pro textová data
     * @throws IOException chyba při otevírání proudu
     */
    public static TextReader open (String name)
    throws IOException {

        // Otevřít proud
        InputStream in = new Object().getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Nelze otevřít soubor " + name);
        }
        return new TextReader(in);
    }

    /**
     * Načte další řetězec z datoveho proudu.
     * @param context kontextový řetězec
     * @return načtený řetězec
     * @throws IOException chyba vstupu
     */
    public final String readString (String context)
    throws IOException {

        // Načíst délku řetězce
        int n = readUnsignedByte();
        int ctx = 0;
        // A set high bit in the length byte means the next byte gives how many leading characters
        // to take from the context. The length itself is then 0 to 127 bytes.
        if ((n&0x80) != 0) {
            ctx = readUnsignedByte();
            n &= 0x7F;
        }

        // Načíst bajty řetězce
        byte[] bytes = new byte[n];
        readFully(bytes);

        // Převod na řetězec
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; ) {
            char ch;
            // The bytes are decoded as UTF-8. Lead nibbles C and D both start two-byte sequences.
            if ((bytes[i]&0x80) == 0) {
                ch = (char)bytes[i++];
            }
            else switch (bytes[i]&0xF0) {

              case 0xC0: {
                ch = (char)((bytes[i++]&0x1F)<<6);
                ch |= bytes[i++]&0x3F;
                break;
                }

              case 0xD0: {
                ch = (char)((bytes[i++]&0x1F)<<6);
                ch |= bytes[i++]&0x3F;
                break;
                }

              case 0xE0: {
                ch = (char)((bytes[i++]&0x0F)<<12);
                ch |= ((char)(bytes[i++]&0x3F))<<6;
                ch |= bytes[i++]&0x3F;
                break;
                }

              case 0xF0: {
                // Znak mimo základní rovinu se zapíše jako náhradní pár
                int code = (bytes[i++]&0x07)<<18;
                code |= (bytes[i++]&0x3F)<<12;
                code |= (bytes[i++]&0x3F)<<6;
                code |= bytes[i++]&0x3F;
                // Code points above U+FFFF are split into two UTF-16 halves. For example, U+1F600
                // becomes 0xD83D followed by 0xDE00.
                code -= 0x10000;
                buffer.append((char)(code/1024 + 0xD800));
                ch = (char)(code%1024 + 0xDC00);
                break;
                }

              // Continuation bytes 0x80 to 0xBF cannot start a character.
              default: {
                throw new ProgramException("Chyba pri nacitani retezce.");
                }
            }
            buffer.append(ch);
        }
        String result = buffer.toString();
        if (ctx > 0) {
            // The prefix length is clamped to the context so substring does not throw.
            if (ctx > context.length()) {
                ctx = context.length();
            }
            result = context.substring(0, ctx) + result;
        }
        return result;
    }
}
