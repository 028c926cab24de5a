package ralneto.timetable;

import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Form;

import ralneto.calendar.CzechText;
import ralneto.io.ResourceReader;

/**
 * Shows a navigation file. Each string of the file, up to its end, becomes one line of the form.
 */
public final class FileScreen extends Form {

	public FileScreen(String title, String fileName) throws IOException {
		super(title);
		ResourceReader reader = ResourceReader.open(fileName);
		try {
			// The strings are read as menu.adv is, until the end of the stream.
			while (true)
				append(CzechText.toAscii(reader.readUTF()));
		}
		catch (EOFException e) {
			// Konec souboru je konec textu.
		}
		finally {
			reader.close();
		}
	}
}
