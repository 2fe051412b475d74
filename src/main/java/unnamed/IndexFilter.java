/*
 * Predicate deciding whether a given integer index is accepted.
 */
package unnamed;

public interface IndexFilter
{
  public boolean accepts(int index);
}
