/*
 * Adapts text for display and keypad entry. A static flag, set from a locale string or directly,
 * decides whether toAscii returns text unchanged or swaps accented Latin letters for plain ASCII
 * ones. keypadDigit maps a character to the phone keypad digit whose key carries it. The flag is
 * shared by every caller, so it must be set before toAscii is used for output.
 */
package ralneto.calendar;

// =============================================================================
// Methods for transforming some foreign characters so they can be displayed on
// target device properly
// =============================================================================
public final class CzechText {

	/**
	 * Starts false, so toAscii strips accents until setLocale or setCzech turns Czech mode on.
	 */
	private static boolean czech;



	private CzechText() {
	}



	public static void setLocale(String s) {
		// The check is true only when the string starts with lowercase "cs": "cs-CZ" gives true,
		// while "en-US" and "CS" give false. An empty string, or the single character "c", throws
		// StringIndexOutOfBoundsException from charAt.
		if (s == null)
			czech = false;
		else if (s.charAt(0) == 'c'  &&
		         s.charAt(1) == 's')
			czech = true;
		else
			czech = false;
	}



	public static void setCzech(boolean b) {
		czech = b;
	}



	public static boolean isCzech() {
		return czech;
	}

	public static String toAscii(String s) {
		// A null argument yields the literal text "(null)" rather than throwing.
		if (s == null)
			return "(null)";

		// In Czech mode the same string object is returned, with no copy made.
		if (czech)
			return s;

		// Each case swaps one character for one character, so the buffer keeps the length of s.
		// That lets the loop index s and b alike: "Žluť" becomes "Zlut". Characters with no case,
		// such as 'ä' or 'ö', pass through unchanged.
		StringBuffer b = new StringBuffer(s);

		for (int i = 0; i < b.length(); i++) {

			switch (s.charAt(i)) {

			case 'Á':
				b.setCharAt(i, 'A');
				break;

			case 'É':
				b.setCharAt(i, 'E');
				break;

			case 'Ě':
				b.setCharAt(i, 'E');
				break;

			case 'Í':
				b.setCharAt(i, 'I');
				break;

			case 'Ó':
				b.setCharAt(i, 'O');
				break;

			case 'Ú':
				b.setCharAt(i, 'U');
				break;

			case 'Ý':
				b.setCharAt(i, 'Y');
				break;

			case 'á':
				b.setCharAt(i, 'a');
				break;

			case 'é':
				b.setCharAt(i, 'e');
				break;

			case 'ě':
				b.setCharAt(i, 'e');
				break;

			case 'í':
				b.setCharAt(i, 'i');
				break;

			case 'ó':
				b.setCharAt(i, 'o');
				break;

			case 'ú':
				b.setCharAt(i, 'u');
				break;

			case 'ý':
				b.setCharAt(i, 'y');
				break;

			case 'Č':
				b.setCharAt(i, 'C');
				break;

			case 'č':
				b.setCharAt(i, 'c');
				break;

			case 'Ď':
				b.setCharAt(i, 'D');
				break;

			case 'ď':
				b.setCharAt(i, 'd');
				break;

			case 'Ľ':
				b.setCharAt(i, 'L');
				break;

			case 'ľ':
				b.setCharAt(i, 'l');
				break;

			case 'Ň':
				b.setCharAt(i, 'N');
				break;

			case 'ň':
				b.setCharAt(i, 'n');
				break;

			case 'Ŕ':
				b.setCharAt(i, 'R');
				break;

			case 'ŕ':
				b.setCharAt(i, 'r');
				break;

			case 'Ř':
				b.setCharAt(i, 'R');
				break;

			case 'ř':
				b.setCharAt(i, 'r');
				break;

			case 'Š':
				b.setCharAt(i, 'S');
				break;

			case 'š':
				b.setCharAt(i, 's');
				break;

			case 'Ť':
				b.setCharAt(i, 'T');
				break;

			case 'ť':
				b.setCharAt(i, 't');
				break;

			case 'Ů':
				b.setCharAt(i, 'U');
				break;

			case 'ů':
				b.setCharAt(i, 'u');
				break;

			case 'Ž':
				b.setCharAt(i, 'Z');
				break;

			case 'ž':
				b.setCharAt(i, 'z');
				break;

			default:
				;
			}
		}

		return b.toString();
	}



	/**
	 * Follows the usual phone keypad letter groups (abc on 2 up to wxyz on 9), in both cases.
	 * Accented letters go to the key of their base letter, so 'ř' gives 7 and 'Ů' gives 8. The
	 * listed punctuation goes to 1 and space goes to 0.
	 */
	public static int keypadDigit(char c) {

		switch (c) {

		case '1':
		case '.':
		case ',':
		case ':':
		case '-':
		case '+':
		case '\\':
		case '/':
		case '(':
		case ')':
		case '&':
			return 1;

		case '2':
		case 'a':
		case 'b':
		case 'c':
		case 'A':
		case 'B':
		case 'C':
		case 'Č':
		case 'č':
		case 'Á':
		case 'ä':
		case 'Ä':
		case 'á':
			return 2;

		case '3':
		case 'd':
		case 'e':
		case 'f':
		case 'D':
		case 'E':
		case 'F':
		case 'Ď':
		case 'ď':
		case 'É':
		case 'ë':
		case 'Ë':
		case 'é':
		case 'Ě':
		case 'ě':
			return 3;

		case '4':
		case 'g':
		case 'h':
		case 'i':
		case 'G':
		case 'H':
		case 'I':
		case 'Í':
		case 'í':
			return 4;

		case '5':
		case 'j':
		case 'k':
		case 'l':
		case 'J':
		case 'K':
		case 'L':
		case 'Ľ':
		case 'ľ':
			return 5;

		case '6':
		case 'm':
		case 'n':
		case 'o':
		case 'M':
		case 'N':
		case 'O':
		case 'Ň':
		case 'ň':
		case 'Ó':
		case 'ó':
		case 'ö':
		case 'Ö':
			return 6;

		case '7':
		case 'p':
		case 'q':
		case 'r':
		case 's':
		case 'P':
		case 'Q':
		case 'R':
		case 'S':
		case 'Ř':
		case 'ř':
		case 'Ŕ':
		case 'ŕ':
		case 'Š':
		case 'š':

			return 7;

		case '8':
		case 't':
		case 'u':
		case 'v':
		case 'T':
		case 'U':
		case 'V':
		case 'Ť':
		case 'ť':
		case 'ü':
		case 'Ü':
		case 'Ú':
		case 'ú':
		case 'Ů':
		case 'ů':
			return 8;

		case '9':
		case 'w':
		case 'x':
		case 'y':
		case 'z':
		case 'W':
		case 'X':
		case 'Y':
		case 'Z':
		case 'Ý':
		case 'ý':
		case 'Ž':
		case 'ž':
			return 9;

		case '0':
		case ' ':
			return 0;
		}

		// Any character with no case returns -1, for example '?' or '*'.
		return -1;
	}

}
