/*
 * Serves a sorted list of names from a resource file while keeping only four blocks of eight
 * entries in memory. The file starts with the entry count, one or two bytes depending on
 * wideCount, and is read only forward, with each readString call given the previous entry.
 * loadBlock therefore skips ahead, or reopens the stream to go back. getEntry maps an index to a
 * cache slot and reloads that slot on a miss, and findIndex scans entries by keypad digits.
 */
package ralneto.timetable;

import java.io.IOException;

import ralneto.calendar.CzechText;
import ralneto.io.TextReader;
import ralneto.support.ProgramException;

public final class StreamedStringIndex implements Index {

   private TextReader stream;
   private String path;
   private int count;
   private boolean wideCount, flagged;
   private String name;
   /**
    * Four slots of eight entries. Block b lives in slot b & 3, so four consecutive blocks never
    * evict each other.
    */
   private String[][] cache;
   /**
    * For each slot, b >> 2 of the block it holds. For example, slot 1 with tag 1 holds block 5,
    * which is entries 40 to 47.
    */
   private int[] blockIndex;
   /**
    * Number of the next block the stream will deliver.
    */
   private int currentBlock;
   private int lastIndex = 0;
   /**
    * Last string read, passed to the next readString; reset whenever the stream is reopened.
    */
   private String currentEntry = null;
   
   public StreamedStringIndex(String name, String file, boolean flagged, boolean wideCount) {
      path = file;
      this.wideCount = wideCount;
      this.name = name;
      this.flagged = flagged;
      cache = new String[4][8];
      blockIndex = new int[4];
      
      try {
         openStream();
         loadBlock(0);
         loadBlock(1);
         loadBlock(2);
         loadBlock(3);
      }
      catch (IOException e) {
         close();
         throw new ProgramException(e);
      }
   }
   
   private void openStream() throws IOException {
      if (stream != null)
         stream.close();
      
      stream = TextReader.open(path);
      
      if (wideCount)
         count = stream.readUnsignedShort();
      else
         count = stream.readUnsignedByte();
      
      currentBlock = 0;
      currentEntry = null;
   }
   
   private void loadBlock(int index) throws IOException {
      int i;
      
      // The stream cannot move back, so an earlier block or a closed stream means starting again
      // from block 0.
      if (index < currentBlock || stream == null) {
         openStream();
      }
      
      while (currentBlock < index) {
         for (i = 0; i < 8; i++) {
            currentEntry = stream.readString(currentEntry);
         }
         currentBlock++;
      }
      
      int dest = index & 0x03;
      
      // The last block may be short: with count 20, block 2 reads only entries 16 to 19.
      for (i = 0; i < 8 && count > (index << 3) + i; i++) {
         currentEntry = stream.readString(currentEntry);
         cache[dest][i] = currentEntry;
      }
      
      blockIndex[dest] = index >> 2;
      
      currentBlock++;
   }
   
   public final String getName() { return name; }
   
   public final boolean isFlagged(int index) { return flagged; }
   
   public final int getCount() { return count; }
   
   public final String getEntry(int index) {
      // The slot is (index >> 3) & 3 and the tag is index >> 5. For index 45 that is slot 1, tag
      // 1, so after the start-up load of blocks 0 to 3 this skips block 4 and reads block 5.
      int dest = (index & 0x18) >> 3;
      
      if (blockIndex[dest] != index >> 5) {
         try {
            loadBlock(index >> 3);
         }
         catch (IOException e) {
         	e.printStackTrace();
            throw new ProgramException(e);
         }
      }
      
      return CzechText.toAscii(cache[dest][index & 0x07]);
   }
   
   public final int findIndex(byte[] keys) {
      // Zkusi se, jestli by nahodou posledni vysledek odpovidal.
      int i = 0;
      
      // If the entry before the previous result still sorts before the keys, the scan resumes at
      // the previous result.
      if (lastIndex > 0 && keys.length > 1 && isBeforeKey(getEntry(lastIndex - 1), keys)) {
         // Vysledek uz nemuze lezet pred timto indexem.
         i = lastIndex;
      }
      
      // Stops at the first entry not before the keys, or at the last entry.
      for (; isBeforeKey(getEntry(i), keys) && i < count - 1; i++);
      
      return lastIndex = i;
   }
   
   private static boolean isBeforeKey(String name, byte[] keys) {
      int i;
      
      // A name whose digits begin with all the keys counts as not before, so it is a match.
      for (i = 0; i < keys.length; i++) {
         if (name.length() <= i)
            // Slovo je kratsi, takze je mensi.
            return true;
         else if (CzechText.keypadDigit(name.charAt(i)) < keys[i])
            // Slovo je mensi.
            return true;
         else if (CzechText.keypadDigit(name.charAt(i)) > keys[i])
            // Slovo je vetsi, tak uz to zde nehledej.
            return false;
      }
      
      return false;
   }
   
   public final void close() {
      if (stream != null) {
         try {
            stream.close();
         }
         catch (IOException e) {
            throw new RuntimeException(e.toString());
         }
         // Cleared so that a later getEntry reopens the file through loadBlock.
         stream = null;
      }
   }
   
}
