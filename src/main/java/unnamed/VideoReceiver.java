package unnamed;

/** Receives H.264 data as Annex B byte streams. */
public interface VideoReceiver {

    void accept(byte[] annexB);

}
