package unnamed;

/**
 * An interface for listening to incoming XmlElements
 */
public interface ElementListener
{
   /**
    * 
    * @param e the arrived element
    */
   public void accept(XmlElement e, int type);
}
