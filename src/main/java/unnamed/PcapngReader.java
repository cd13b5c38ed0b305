/*
 * Turns a pcap capture stream into CapturedPacket objects handed to a consumer, reading the file header
 * once and then record header and payload pairs until the stream ends or a length is rejected.
 * Every read goes through readFully and every field through readInt with the caller's byte order,
 * and no state is kept between calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.function.Consumer;

public final class PcapngReader {

    /// Reads pcap records that follow a 20-byte file header whose last field
    /// holds the link type. The fraction of each timestamp is taken as
    /// nanoseconds when nanosecondResolution is set, else as microseconds.
    static void read(
        DataInputStream input, boolean littleEndian, boolean nanosecondResolution, Consumer<CapturedPacket> consumer
    ) throws IOException {
        var header = new byte[20];
        if (!readFully(
            input, header, 20
        )) {
            return;
        }
        // Only the low 16 bits of the last header field are kept as the link type, which every
        // packet from this stream shares.
        var linkType = readInt(
            header, 16, littleEndian
        ) & 0xffff;
        var recordHeader = new byte[16];
        // record header: seconds(4) fraction(4) captured length(4) original length(4)
        while (readFully(
            input, recordHeader, 16
        )) {
            // Masking reads the field as unsigned, so values above 2147483647 stay positive.
            var seconds = readInt(
                recordHeader, 0, littleEndian
            ) & 4294967295L;
            var fraction = readInt(
                recordHeader, 4, littleEndian
            ) & 4294967295L;
            var captured = readInt(
                recordHeader, 8, littleEndian
            );
            // Lengths below zero or above 64 << 20 (67108864 bytes) end reading quietly rather
            // than allocate.
            if (captured < 0 || captured > 64 << 20) {
                return;
            }
            var data = new byte[captured];
            if (!readFully(
                input, data, captured
            )) {
                return;
            }
            // Example: seconds 2 and fraction 500000 at microsecond resolution give 2 * 1000000000
            // + 500000 * 1000 = 2500000000 nanoseconds.
            consumer.accept(
                new CapturedPacket(
                    seconds * 1_000_000_000L + (nanosecondResolution ? fraction : fraction * 1000L),
                    linkType, data
                )
            );
        }
    }

    static void skipSectionHeader(
        DataInputStream input, int sectionLength
    ) throws IOException {
        // Twelve bytes of the block count as already read, so sectionLength 28 skips 16 more; a
        // stream that ends early returns without error.
        var blockRemaining = sectionLength - 12L;
        if (sectionLength < 12 || blockRemaining > 64 << 20) { throw new IOException(
            "pcapng: bad section header"
        ); }
        while (blockRemaining > 0) {
            var skipped = input.skip(blockRemaining);
            // skip may return 0 before the stream ends, so one byte is read to make progress or
            // detect the end.
            if (skipped <= 0) {
                if (input.read() < 0) { return; }
                skipped = 1;
            }
            blockRemaining -= skipped;
        }
    }

    static int readInt(byte[] array, int offset, boolean littleEndian) {
        if (littleEndian) {
            // Masking each byte with 255 stops sign extension; bytes 01 02 03 04 give 0x04030201
            // little-endian and 0x01020304 big-endian.
            return array[offset + 0] & 255 | (array[offset + 1] & 255) << 8
                | (array[offset + 2] & 255) << 16 | (array[offset + 3] & 255) << 24;
        }
        return (array[offset + 0] & 255) << 24 | (array[offset + 1] & 255) << 16
            | (array[offset + 2] & 255) << 8 | array[offset + 3] & 255;
    }

    static int readUnsignedShort(byte[] array, int offset, boolean littleEndian) {
        if (littleEndian) {
            return array[offset] & 255 | (array[offset + 1] & 255) << 8;
        }
        return (array[offset] & 255) << 8 | array[offset + 1] & 255;
    }

    static boolean readFully(DataInputStream input, byte[] buffer, int length) throws IOException {
        var total = 0;
        // read may return fewer bytes than asked, so it loops; it gives false at end of stream
        // even after a partial fill, and true at once for length 0.
        while (total < length) {
            var read = input.read(buffer, total, length - total);
            if (read < 0) { return false; }
            total += read;
        }
        return true;
    }
}
