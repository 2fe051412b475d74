package unnamed;

/**
 * A single callback that receives a ContactMenu on each call.
 */
public interface PacketListener {
   public void onPacket(ContactMenu m);
}
