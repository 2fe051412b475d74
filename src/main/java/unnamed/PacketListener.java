package unnamed;

/**
 * A single callback that receives a ChatUtil template (or null) on each call.
 */
public interface PacketListener {
   public void onPacket(ChatUtil m);
}
