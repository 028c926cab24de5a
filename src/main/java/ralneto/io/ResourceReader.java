package ralneto.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Čtecí proud pro prohlížeč úložiště zdrojů.
 * 
 */
public final class ResourceReader extends DataInputStream {

    private ResourceReader (InputStream in) {
        super(in);
    }

    /**
     * Otevře nový čtecí proud pro úložiště zdrojů.
     * @param name (relativní) název souboru s daty
     * @return nový čtecí proud pro úložiště zdrojů
     * @throws IOException chyba při otevírání proudu
     */
    public static ResourceReader open (String name)
    throws IOException {

        // Otevřít proud
        InputStream in = new Object().getClass().getResourceAsStream(name);
        // getResourceAsStream returns null for a missing resource; this reports that as an
        // IOException.
        if (in == null) {
            throw new IOException("Nelze otevřít soubor " + name);
        }
        return new ResourceReader(in);
    }
}
