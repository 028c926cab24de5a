package ralneto.timetable;

import ralneto.calendar.CzechDate;
import ralneto.calendar.CzechText;
import ralneto.support.Line;
import ralneto.support.ProgramException;
import ralneto.support.StopTime;
import ralneto.support.Trip;

/**
 * Grid of 24 hour rows. Each cell packs a departure as the minute in the low byte and the trip
 * index in the high byte. Rows are sorted by minute and padded with 255.
 */
public final class DepartureTable {

   private Trip[] departures;
   private String heading, caption, footer;
   // Po hodinach: dolni bajt je minuta (255 = prazdne), horni bajt index spoje.
   private short[][] minutes;
   
   public DepartureTable(String heading, String caption, String footer, 
         Trip[] departures) {
      this.heading = CzechText.toAscii(heading);
      this.caption = (new StringBuffer()).append(CzechDate.currentTimeStamp())
         .append(CzechText.toAscii(caption)).toString();
      this.footer = CzechText.toAscii(footer);
      this.departures = departures;
      
      // The trip index must fit the high byte of a cell, so at most 255 trips (indices 0 to 254)
      // are accepted.
      if (departures.length > 0xFF)
         throw new ProgramException("Prilis mnoho odjezdu.");
      
      int i;
      int j;
      // Zjistime, kolik odjezdu pripada na jednotlive hodiny.
      int[] slotCount = new int[24];
      for (i = 0; i < slotCount.length; i++) slotCount[i] = 0;
      for (i = 0; i < departures.length; i++) {
         if (departures[i] == null) continue;
         // Hours above 23 are ignored here and in the filling pass, so both passes count the same
         // cells.
         for (j = 0; j < departures[i].getCount(); j++)
            if (departures[i].getHour(j) <= 23)
               slotCount[departures[i].getHour(j)]++;
      }
      int maxSlotCount = 0;
      for (i = 0; i < slotCount.length; i++)
         if (maxSlotCount < slotCount[i]) maxSlotCount = slotCount[i];
      // The width is the busiest hour's count, so every row has room for its own departures. With
      // no departures all rows are empty.
      minutes = new short[24][maxSlotCount];
      // Vyplnime tabulku nezadanymi hodnotami (255), cimz se na konci
      // radku ukryji vsechny "prebytecne" sloupce, ktere byly pridany kvuli
      // zarovnani tabulky.
      for (i = 0; i < minutes.length; i++)
         for (j = 0; j < minutes[0].length; j++)
            minutes[i][j] = 0xFF;
      for (i = 0; i < departures.length; i++) {
         if (departures[i] == null) continue;
         for (j = 0; j < departures[i].getCount(); j++) {
            short hour;
            if ((hour = departures[i].getHour(j)) > 23) continue;
            short[] minuteRow = minutes[hour];
            short minute = departures[i].getMinute(j);
            // Jdeme zprava, hodnoty se budou presouvat doprava.
            int k;
            // Insertion sort from the right. While a row is not yet full its last cell is still
            // the 255 pad, so the shift drops only padding. Equal minutes keep the earlier trip
            // first.
            for (k = minuteRow.length - 2; k >= 0; k--) {
               if (minute >= (minuteRow[k] & 0xFF)) {
                  // Neni mensi nez prvek vlevo, takze se uz nic presouvat
                  // nemusi.  Na pozici [k+1] umistime tuto minutu.
                  minuteRow[k + 1] = (short)(minute | (i << 8));
                  break;
               }
               else {
                  // Prvek vlevo se posune doprava.
                  minuteRow[k + 1] = minuteRow[k];
               }
            }
            // Jednoprvkovy radek: hodnota patri na index 0.
            if (minuteRow.length == 1) {
               minuteRow[0] = (short)(minute | (i << 8));
            }
            // Cyklus dobehl az na zacatek (na indexech 0 a 1 je tataz
            // hodnota), takze hodnota patri na index 0.
            else if (minuteRow[0] == minuteRow[1]) {
               minuteRow[0] = (short)(minute | (i << 8));
            }
         }
      }
   }
   
   /**
    * This is zero when there are no departures, and then no column may be indexed.
    */
   public final int getSlotCount() { return minutes[0].length; }
   
   /**
    * The number of cells that hold a departure, 0 when no trip departs.
    */
   public final int getCount() {
      int count = 0;
      for (int h = 0; h < minutes.length; h++)
         for (int col = 0; col < minutes[h].length; col++)
            if (hasDeparture(h, col)) count++;
      return count;
   }
   
   public final String formatMinute(int h, int col) {
      int minute;
      
      // The 255 pad, like any value above 59, shows as an empty cell.
      if ((minute = minutes[h][col] & 0xFF) > 59)
         return "";
      
      String mString;
      
      // Pads to two digits, so 7 becomes "07".
      if ((mString = (new StringBuffer()).append("").append(minute).toString()).length() < 2)
         mString = (new StringBuffer()).append("0").append(mString).toString();
      
      return mString;
   }
   
   public final StopTime getDeparture(int h, int col) {
      if (! hasDeparture(h, col)) return null;
      
      // Trip indexes from 128 up make the short negative. Here >> binds before &, and the mask
      // removes the sign bits. The minute of the day is h * 60 + minute, so 14:05 gives 845.
      return departures[minutes[h][col] >> 8 & 0xFF]
         .departureAt(h * 60 + (minutes[h][col] & 0xFF));
   }
   
   public final boolean hasDeparture(int h, int col) {
      if ((minutes[h][col] & 0xFF) < 60)
         return true;
      else
         return false;
   }
   
   public final String getHeading() { return heading; }
   public final String getCaption() { return caption; }
   public final String getFooter() { return footer; }
   
   public final String describeDeparture(int hour, int index) {
      if (hasDeparture(hour, index)) {
         // Heading "z" shows the line name and trip duration. Any other heading shows the last
         // stop.
         if (heading.equals("z")) {
            Trip trip;
            String tripCode, tripTime;
            
            tripCode = (trip = departures[minutes[hour][index] >> 8 & 0xFF]).getLineName();
            tripTime = Line.formatTime(trip.getDuration());
            
            return (new StringBuffer()).append(tripCode).append(" (+")
               .append(tripTime).append(")").toString();
         }
         else {
            Trip trip;
            
            trip = departures[minutes[hour][index] >> 8 & 0xFF];
            
            return CzechText.toAscii((new StringBuffer()).append("kone\u010Dn\u00e1 ")
               .append(trip.getLastStopName()).toString());
         }
      }
      else return "";
   }

}
