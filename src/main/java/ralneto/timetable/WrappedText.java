package ralneto.timetable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splits text into lines no wider than the allowed width and keeps the bounding box.
 */
public final class WrappedText {

	private String text;
	private Font font;
	private int x, y, width, height;
	private String[] lines;
	
	public WrappedText(String text, Font font, int x, int y, int allowedWidth) {
		this.text = text;
		this.font = font;
		this.x = x;
		this.y = y;
		
		// The first pass only counts lines and uses up this.text. It must be restored before the
		// second pass cuts for real.
		int lineCount = 0;
		do {
			lineCount++;
		} while (cutLine(allowedWidth) != null);
		
		this.text = text;
		lines = new String[lineCount];
		
		int i;
		// Every line but the last comes from cutLine. The remainder already fits and becomes the
		// last line.
		for (i = 0; i < lineCount - 1; i++) {
			lines[i] = cutLine(allowedWidth);
			if (width < font.stringWidth(lines[i]))
				width = font.stringWidth(lines[i]);
		}

		lines[lineCount - 1] = this.text;
		
		if (width < font.stringWidth(lines[lines.length - 1]))
			width = font.stringWidth(lines[lines.length - 1]);
		
		height = lines.length * font.getHeight();
		
		this.text = null;
	}
	
	public final int getWidth() { return width; }
	public final int getHeight() { return height; }
	
	public final void drawText(Graphics gc) {
		
		try {
			gc.setFont(font);
			
			int i;
			for (i = 0; i < lines.length; i++)
				gc.drawString(lines[i], x, y + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		catch (RuntimeException e) {} // Nase chyba, nebudeme umirat.
	}
	
	public final void fillBox(Graphics gc) {
		gc.fillRect(x, y, width, height);
	}
	
	private String cutLine(int allowedWidth) {
		// Text exactly as wide as the limit fits. A single character that does not fit stays as it is.
		if (font.stringWidth(text) <= allowedWidth || text.length() < 2)
			return null;
		
		int spacePos = -1, i;
		for (i = 0; i < text.length() - 1; i++) {
			if (font.stringWidth(text.substring(0, i + 1)) > allowedWidth) break;
			
			if (text.charAt(i) == ' ') {
				if (spacePos >= 0 && i - spacePos == 2) {
					// Mezi touto a predchozi mezerou je jednopismenne slovo.
					// Je-li to predlozka (k, o, s, u, v), nezalomime za ni.
					char prevChar;
					if ((prevChar = text.charAt(i - 1)) != 'k' && prevChar != 'K' &&
						prevChar != 'o' && prevChar != 'O' &&
						prevChar != 's' && prevChar != 'S' &&
						prevChar != 'u' && prevChar != 'U' &&
						prevChar != 'v' && prevChar != 'V') {
						
						spacePos = i;
					}
				}
				else {
					spacePos = i;
				}
			}
			// A comma or hyphen stays at the end of the current line. Only a space is dropped.
			if (text.charAt(i) == ',' || text.charAt(i) == '-') spacePos = i;
		}
		
		String result;
		
		if (spacePos < 0) {
			// Nenasel se zadny vhodny rez, vzala se jenom tato (nepotrebne
			// dlouha) radka, i se zalomenym slovem. Alespon jeden znak.
			if (i == 0)
				i = 1;
			result = text.substring(0, i);
			text = text.substring(i);
		}
		else {
			// Nasel se nejaky rezovy bod; je-li to mezera, ta se vymaze.
			if (text.charAt(spacePos) == ' ') {
				result = text.substring(0, spacePos);
				text = text.substring(spacePos + 1);
			}
			else {
				result = text.substring(0, spacePos + 1);
				text = text.substring(spacePos + 1);
			}
		}
		
		return result;
	}
}
