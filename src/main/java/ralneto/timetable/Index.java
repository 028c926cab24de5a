package ralneto.timetable;

/**
 * A named list for a menu that can be searched by keypad digits.
 */
public interface Index {
   /**
    * Jmeno tohoto seznamu (nazev v menu).
    * 
    * @return jmeno tohoto seznamu
    */
   public String getName();
   /**
    * Zda je k indexu mapovan nejaky odjezd.
    * @param index index v seznamu
    * @return ano/ne
    */
   public boolean isFlagged(int index);
   /**
    * Pocet prvku v tomto seznamu.
    * @return pocet prvku v tomto seznamu
    */
   public int getCount();
   /**
    * Vrati zaznam uvedeny pod cislem.
    * @param index cislo zaznamu
    * @return vraci zaznam uvedeny pod cislem
    */
   public String getEntry(int index);

   /**
    * Najde v seznamu nejblizsi zaznam k cislici na klavesnici.
    * @param keys cislice stisknutych klaves.
    */
   public int findIndex(byte[] keys);

   /**
    * Releases any open resources. Lists held in memory do nothing here.
    */
   public void close();
}
