/*
 * Holds one entry with a type, sequence number, label, text and optional payload, plus helpers
 * over Vectors of entries. Equality ignores text and payload and compares type, sequence and
 * lowercased label, so Vector lookups find entries by those keys.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public class Record
{
  static
  {
    MultiME.classLoaded("ck");
  }

  public Record( int type, int index, String label, String text, byte[] payload )
  {
    this.type = type;
    this.sequence = index;
    this.label = label;
    this.text = text;
    this.payload = payload;
  }

  /**
   * For each of the first count entries of source, removes one equal entry from target; a count
   * above source's size throws ArrayIndexOutOfBoundsException.
   */
  public static void removeEntries( Vector target, Vector source, int count )
  {
    int i;
    for ( i = 0; i < count; i++ )
    {
      Record rs = (Record)source.elementAt( i );
      if ( target.contains( rs ) )
      {
        target.removeElement( rs );
      }
    }
  }

  /**
   * Compares (index, mark) pairs in order: (2,5) is after (2,3), (1,9) is not after (2,0), and
   * equal pairs return false.
   */
  public static boolean isAfter( int ind1, int mark1, int ind2, int mark2 )
  {
    if ( ind1 > ind2 || ( ind1 == ind2 && mark1 > mark2 ) )
    {
      return true;
    }
    return false;
  }

  public boolean equals( Object o )
  {
    if ( o == null || !( o instanceof Record ) )
    {
      return false;
    }
    Record cp = (Record)o;
    if ( cp.type == this.type && cp.sequence == this.sequence && BaseScreen2.toLowerCaseSafe( cp.label ).equals( BaseScreen2.toLowerCaseSafe( this.label ) ) )
    {
      return true;
    }
    return false;
  }

  /**
   * Returns null rather than an empty Vector when nothing matches; text must be non-null wherever
   * payload is null.
   */
  public static Vector collectEmpty( Vector from )
  {
    Vector empty = null;
    int i;
    for ( i = 0; i < from.size(); i++ )
    {
      Record current = ( Record )from.elementAt( i );
      if ( current.payload == null && current.text.equals( "" ) )
      {
        if ( empty == null )
        {
          empty = new Vector();
        }
        empty.addElement( current );
      }
    }
    return empty;
  }

  public int type;

  public String text;

  public String label;

  public byte[] payload;

  public int sequence;

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ck");
  }

  public static void staticSuperCleaningRoutine()
  {}

}
