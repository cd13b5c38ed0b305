package unnamed;

/** Receives H.264 data as Annex B byte streams. */
public interface NalSink {

    void accept(byte[] annexB);

}
