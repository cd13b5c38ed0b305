/*
 * Reads a pcap or pcapng file into a CaptureResult of SIP messages, RTP flows, endpoints and
 * notes. read checks the four-byte magic, then either hands plain pcap to PcapngReader or walks
 * the pcapng blocks itself. Each packet becomes a CapturedPacket and goes to onPacket, then
 * PacketDecoder, then processPacket, which shares the per-call maps of TCP streams and RTP flows
 * and the counters in frameCount. Only after the whole file is read are leftover datagrams
 * flushed, notes written, messages sorted, marked as retransmissions, indexed and grouped into
 * calls, and endpoints and flows counted.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse a capture file (pcap or pcapng).
 * 
 * Opens the file, detects the container format from the magic number [byte order and time unit for pcap],
 * then streams the packets through the decoder and turns the TCP/UDP payloads into SIP messages and RTP flows.
 */
public final class CaptureParser {
	/** Find the Content-Length header of a SIP message (long form or compact form 'l') */
	private static final Pattern CONTENT_LENGTH_PATTERN = Pattern.compile(
			"(?im)^(?:content-length|l)[ \\t]*:[ \\t]*(\\d+)");

	/**
	 * Parse a whole capture into a {@link CaptureResult}: the SIP messages, the RTP flows, the endpoints and notes
	 *
	 * @throws IOException if the file cannot be read or is not a known capture format
	 */
	public static CaptureResult read(File captureFile) throws IOException {
		CaptureResult result = new CaptureResult();
		Map<String, TcpStream> tcpStreams = new HashMap<>();
		// A LinkedHashMap keeps the flows in the order of their first packet, but they are sorted
		// by first timestamp at the end anyway.
		Map<String, MediaFlow> mediaFlows = new LinkedHashMap<>();
		// frames, TLS packets, RTP bytes kept, RTP packets dropped
		long[] frameCount = new long[4];
		// These are one-element arrays so the lambdas below can change them, since a captured
		// local must be effectively final.
		boolean[] macFound = new boolean[1];
		PacketDecoder decoder = new PacketDecoder();

		// Process one decoded IP packet: UDP carries a SIP message or RTP, TCP is rebuilt into a stream and the SIP messages are read out of it.
		Consumer<PacketInfo> processPacket = pkt -> {
					if (pkt == null || pkt.payload == null)
						return;
					
					// Endpoints are named by their MAC address where the capture has one, else by their IP address
					boolean fromMac = pkt.srcAddress != null;
					boolean toMac = pkt.dstAddress != null;
					macFound[0] |= fromMac;
					String source = fromMac ? pkt.srcAddress : pkt.srcHost;
					String dest = toMac ? pkt.dstAddress : pkt.dstHost;
					
					if (pkt.protocol == 17) { // UDP is SIP, or RTP
						if (CapturedSipMessage.looksLikeSip(pkt.payload, 0, pkt.payload.length)) {
							addMessage(result, pkt, source, dest, "UDP", pkt.payload, pkt.truncated);
							result.endpoint(source, fromMac).count(pkt.srcHost);
							result.endpoint(dest, toMac).count(pkt.dstHost);
							return;
						}
						
						byte[] payload = pkt.payload;
						// An RTP header has version 2 in its first byte. The second bytes 192-223 are excluded; RTCP sits there.
						if (payload.length >= 12 &&
							(payload[0] & 0xC0) == 0x80 &&
							((payload[1] & 0xFF) < 192 || (payload[1] & 0xFF) > 223)) 
						{
							// The SSRC is bytes 8 to 11, read in network order and masked to an
							// unsigned value so the key never shows a negative number.
							long ssrc = PcapngReader.readInt(pkt.payload, 8, false) & 0xFFFFFFFFL;
							// One flow per direction and SSRC: srcIp:srcPort>dstIp:dstPort#SSRC
							String key = pkt.srcHost + ":" + pkt.srcPort + ">"	+
										pkt.dstHost + ":" + pkt.dstPort + "#" + ssrc;
							MediaFlow flow = mediaFlows.get(key);
							if (flow == null) {
								flow = new MediaFlow(source, dest, pkt.srcHost, pkt.srcPort, pkt.dstHost, pkt.dstPort, ssrc);
								// The payload type comes from the first packet of the flow only,
								// with the marker bit masked off.
								flow.payloadType = pkt.payload[1] & 0x7F;
								mediaFlows.put(key, flow);
							}
							
							// The kept RTP is limited to 384 MB, the packets beyond are only counted
							if (frameCount[2] + pkt.payload.length > 384L * 1024 * 1024) { 
								// The limit is counted over all flows together. A flow is still
								// created when all its packets are dropped, and the five-packet
								// rule at the end removes it.
								frameCount[3]++; 
								return;
							}
							
							frameCount[2] += pkt.payload.length;
							flow.packets.add(new PayloadChunk(pkt.timestamp, pkt.payload));
						}
						
					} else if (pkt.protocol == 6) { // Rebuild the TCP stream and look for SIP in it
						
						// The key includes the direction, so each direction of a connection is
						// rebuilt as its own stream with its own buffer.
						String streamKey = pkt.srcHost + ":" + pkt.srcPort + ">" +
								pkt.dstHost + ":" + pkt.dstPort;
						TcpStream stream = tcpStreams.get(streamKey);
						boolean isSyn = (pkt.flags & 0x02) != 0;
						
						// A new stream is made only for a SYN, or for a data segment that itself
						// looks like the start of a SIP message. Any other first segment is
						// ignored and creates no endpoint.
						if (stream == null) {
							if (pkt.payload.length > 0 && !isSyn) {									
								// Did the capture start in the middle of a connection? then only tcp streams that start with a 
								// SIP message
								
								// Skip TLS
								if (pkt.payload.length > 2 &&
									pkt.payload[0] == 0x16 && pkt.payload[1] == 0x03) { // 0x16 is handshake in TLS, 03 is version
									// TLS is only detected on a stream that has no SYN, so these
									// are counted as TLS packets and no stream is created for
									// them.
									frameCount[1]++;
									return;
								}
								if (!CapturedSipMessage.looksLikeSip(pkt.payload, 0, pkt.payload.length))
									return;
								
							} else if (!isSyn) {								
								// A segment with no payload and no SYN, such as a bare ACK, on an
								// unknown stream is ignored.
								return;
							}
							
							stream = new TcpStream();
							tcpStreams.put(streamKey, stream);
						}

						if (isSyn) { // The segment with the SYN flag is at the start of a TCP stream
							// The SYN takes up one sequence number, so the first data byte is
							// sequence + 1. The mask keeps the value in 32 bits, and a repeated
							// SYN resets nextSeq.
							stream.nextSeq = (pkt.sequence + 1) & 0xFFFFFFFFL;
							stream.started = true;
						}
						

						long sequence = pkt.sequence;
						byte[] payload = pkt.payload;
						segment:
						if (payload.length != 0) {
							// When the connection is missing the SYN the first segment of the stream is the starting point
							if (!stream.started) {
								stream.started = true;
								stream.nextSeq = pkt.sequence;
							}
							
							// The distance is taken modulo 2^32, so values above 0x7FFFFFFF are
							// negative distances. Example: nextSeq 1000, a segment at 990 with 30
							// bytes gives offset 0xFFFFFFF6, already is 10, and only the last 20
							// bytes are kept.
							long offset = (sequence - stream.nextSeq) & 0xFFFFFFFFL; 
							if (offset > 0x7FFFFFFFL) { // the segment reaches into bytes that are already appended, we add only the new bytes (discard the retransmitted part)
								long already = (stream.nextSeq - sequence) & 0xFFFFFFFFL;
								// The whole segment is bytes that were already appended, a pure
								// retransmission.
								if (already >= payload.length)
									break segment; 
								
								byte[] tail = new byte[(int) (payload.length - already)]; 
								System.arraycopy(payload, (int) already, tail, 0, tail.length);
								payload = tail;
								sequence = stream.nextSeq;
								offset = 0;
							}
							// If the stream has no hole we append the segment and read the SIP messages out of the buffer
							if (offset <= 0) {
								stream.buffer.append(payload); 
								stream.nextSeq = (stream.nextSeq + payload.length) & 0xFFFFFFFFL;
								// A hole in the stream is when a TCP segment is missing, we have to wait for that segment to extract more SIP messages.
								// The segments that arrived early are queued.
								while (!stream.pending.isEmpty()) {
									// Segments that follow the hole are kept in the stream; when the segment
									// that fills the hole is there the stream goes on and the next SIP message is extracted
									Long seq = stream.pending.firstKey();
									// The gap uses the same modulo 2^32 arithmetic: a value above
									// 0x7FFFFFFF means the queued segment starts behind nextSeq.
									long gap = (seq - stream.nextSeq) & 0xFFFFFFFFL;
									if (gap > 0x7FFFFFFFL) {								
										// Only the part of a queued segment that lies past nextSeq
										// is appended. A segment that is fully covered is simply
										// removed.
										byte[] old = stream.pending.remove(seq);
										long alreadyDone = (stream.nextSeq - seq) & 0xFFFFFFFFL;
										if (alreadyDone < old.length) {
											byte[] newPart = new byte[(int) (old.length - alreadyDone)];
											System.arraycopy(old, (int) alreadyDone, newPart, 0, newPart.length);
											stream.buffer.append(newPart);								
											stream.nextSeq = (stream.nextSeq + newPart.length) & 0xFFFFFFFFL;
										}									
										continue;							
									} else if (gap != 0) {
										// The gap is still open, so later segments stay queued
										// until it is filled.
										break;
									}						
									byte[] next = stream.pending.remove(seq);
									stream.buffer.append(next);
									stream.nextSeq = (stream.nextSeq + next.length) & 0xFFFFFFFFL;							
								}
								
								ByteQueue buffer = stream.buffer;			
								for (;;) {
									// Skip the separator lines between SIP messages
									int lead = 0;
									while (lead < buffer.len && (buffer.data[lead] == 13 || buffer.data[lead] == 10))
										lead++;
									if (lead > 0)
										buffer.discard(lead);
									
									// With fewer than 12 bytes the data is left in the buffer
									// until more arrives.
									if (buffer.len == 0 || buffer.len < 12)
										break;
									
									// Not at the start of a SIP message: resynchronize at the next line that starts one
									if (!CapturedSipMessage.looksLikeSip(buffer.data, 0, buffer.len)) {	
										int resync = -1;
										// Only line starts are tried, that is positions right
										// after a newline.
										for (int i = 1; i + 1 < buffer.len; i++) {
											if (buffer.data[i - 1] != '\n')
												continue;										
											if (CapturedSipMessage.looksLikeSip(buffer.data, i, buffer.len - i)) {
												resync = i;
												break;
											}
										}
											
										if (resync < 0) { // No message start in the buffer: drop it once it grows past 64 KB
											// Without a message start the bytes are kept, so a
											// start line split over two segments can still be
											// found. Once the buffer passes 64 KB it is emptied.
											if (buffer.len > 64 * 1024) 
												buffer.discard(buffer.len);											
											break;
										}
										
										buffer.discard(resync);
										continue;
									}
									
									// Find where the headers end of a sip message and how long is the body (content-length)
									int headerEnd = -1;
									// Headers end at the first empty line, CR LF CR LF, and
									// headerEnd points just past it.
									for (int i = 0; i + 3 < buffer.len; i++)
										if (buffer.data[i] == 13 && buffer.data[i + 1] == 10 && buffer.data[i + 2] == 13 && buffer.data[i + 3] == 10) {
											headerEnd = i + 4;
											break;
										}
									
									if (headerEnd < 0) { // Header is still not there yet, wait for the next segment							
										break;									
									}

									// ISO-8859-1 maps every byte to one character, so any byte
									// sequence decodes without error.
									String headerText = new String(buffer.data, 0, headerEnd, StandardCharsets.ISO_8859_1);
									Matcher clen = CONTENT_LENGTH_PATTERN.matcher(headerText);
									
									int bodyLen = 0;
									// Only the first match in the headers counts. Without a
									// Content-Length the body length is 0.
									if (clen.find()) { // content-length was found we trust it
										try {											
											bodyLen = Integer.parseInt(clen.group(1)); 
										} catch (NumberFormatException ignored) {	
											// A number too large for an int also ends here, and
											// the message is then taken as having no body.
											bodyLen = 0;
										}
									}
									
									// The sum is done in long so a very large Content-Length
									// cannot overflow. Example: headerEnd 300 and Content-Length
									// 150 need 450 bytes, so with 400 buffered the loop waits.
									if ((long) buffer.len < (long) headerEnd + bodyLen) {
										// The body has not arrived yet, wait for the next segment to complete the message
										break;									
									}
									
									byte[] message = new byte[headerEnd + bodyLen];
									System.arraycopy(buffer.data, 0, message, 0, message.length);
									buffer.discard(message.length);									
									// A TCP message gets the time and addresses of the segment
									// that completed it.
									addMessage(result, pkt, source, dest, "TCP", message, false);
								}
							} else if (stream.pending.size() < 2000) { // The segment start further up the stream we queue it and wait for the hole to be filled
								stream.pending.put(sequence, payload);
							}
						}
						// Endpoints are counted only for started streams, so ignored segments and
						// TLS create no endpoints.
						if (stream.started) {
							result.endpoint(source, fromMac).count(pkt.srcHost);
							result.endpoint(dest, toMac).count(pkt.dstHost);
						}
					}
		};
		
		// Count each captured frame and pass on what the decoder makes of it
		Consumer<CapturedPacket> onPacket = pkt -> {
			// Every frame is counted here, including frames the decoder does not turn into an IP
			// packet.
			frameCount[0]++;
			processPacket.accept(decoder.decode(pkt));
		};

		// Open the file and send the packets to the decoder
		try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(new FileInputStream(captureFile), 64 * 1024))) {
			byte[] magicBuf = new byte[4];
			try {
				// readFully throws EOFException when the file has fewer than 4 bytes.
				in.readFully(magicBuf);
			} catch (EOFException shortFile) {                    
				throw new IOException("The file is too short to be a capture file");
			}
			
			// The magic is assembled big-endian, so a file written in the other byte order shows
			// the bytes reversed, as in the swapped cases below.
			int magic = ((magicBuf[0] & 0xFF) << 24) | ((magicBuf[1] & 0xFF) << 16)
			          | ((magicBuf[2] & 0xFF) << 8) | (magicBuf[3] & 0xFF);

			switch (magic) {
			case 0xA1B2C3D4: // pcap, microseconds
				PcapngReader.read(in, false, false, onPacket);
				break;
			case 0xA1B23C4D: // pcap, nanoseconds
				PcapngReader.read(in, false, true, onPacket);
				break;
			case 0xD4C3B2A1: // pcap, swapped byte order, microseconds
				PcapngReader.read(in, true, false, onPacket);
				break;
			case 0x4D3CB2A1: // pcap, swapped byte order, nanoseconds
				PcapngReader.read(in, true, true, onPacket);
				break;
			case 0x0A0D0D0A: { // pcapng container, starts with a section header block
				// Little-endian is only a default until the byte order magic of the first section
				// is read.
				boolean littleEndian = true;
				List<TimestampResolution> interfaces = new ArrayList<>();
				byte[] blockHeader = new byte[8];
				boolean firstSection = true;
				while (true) {
					if (firstSection) {
						firstSection = false;
						// The rest of the first section header: its length and the byte order magic
						byte[] sectionStart = new byte[8];
						// The block type was already read as the magic, so the next 8 bytes are
						// the block length and the byte order magic. skipBlock is then given the
						// block length.
						if (PcapngReader.readFully(in, sectionStart, 8)) {
							// The byte order magic is tried in both orders. When neither matches,
							// the file is rejected.
							if (!(littleEndian = PcapngReader.readInt(sectionStart, 4, true) == 0x1A2B3C4D)
									&& PcapngReader.readInt(sectionStart, 4, false) != 0x1A2B3C4D)
								throw new IOException("pcapng: bad byte order magic");
							PcapngReader.skipSectionHeader(in, PcapngReader.readInt(sectionStart, 0, littleEndian));
							continue;
						}
						// The file ended inside the first section header, so there are no packets
						// to read.
						break;
					}
					
					if (!PcapngReader.readFully(in, blockHeader, 8))
						break;
					int blockType = PcapngReader.readInt(blockHeader, 0, littleEndian);
					int blockLength = PcapngReader.readInt(blockHeader, 4, littleEndian);
					
					// This length was read in the old byte order. It is read again once the new
					// order is known.
					if (blockType == 0x0A0D0D0A) { // A new section may change the byte order
						byte[] byteOrder = new byte[4];
						if (PcapngReader.readFully(in, byteOrder, 4)) {
							boolean sectionLittleEndian;
							if (!(sectionLittleEndian = PcapngReader.readInt(byteOrder, 0, true) == 0x1A2B3C4D)
									&& PcapngReader.readInt(byteOrder, 0, false) != 0x1A2B3C4D)
								throw new IOException("pcapng: bad byte order magic");
							littleEndian = sectionLittleEndian;
							int sectionLength = PcapngReader.readInt(blockHeader, 4, littleEndian);
							// Interface numbers are counted within a section, so the list starts
							// again.
							interfaces.clear();
							PcapngReader.skipSectionHeader(in, sectionLength);
							continue;
						}
						break;
					}
					
					// A length outside 12 bytes to 64 MB, or one that is not a multiple of 4, ends
					// the reading of the file.
					if (blockLength < 12 || blockLength % 4 != 0 || blockLength > 64 * 1024 * 1024)
						break;
					
					// The body leaves out the 8-byte block header and the 4-byte trailing length.
					// That trailing length is read and ignored.
					byte[] body = new byte[blockLength - 12];
					if (!PcapngReader.readFully(in, body, body.length) || !PcapngReader.readFully(in, new byte[4], 4))
						break;
					
					switch (blockType) {
					case 1: { // Interface description block
						TimestampResolution info = new TimestampResolution();
						if (body.length >= 8)
							info.linkType = PcapngReader.readUnsignedShort(body, 0, littleEndian);
						int optionLength;
						// Each option value is padded to 4 bytes. Example: a 1-byte value moves
						// pos on by 4 + 4 = 8.
						for (int pos = 8; pos + 4 <= body.length; pos += 4 + (optionLength + 3 & ~3)) {
							int optionCode = PcapngReader.readUnsignedShort(body, pos, littleEndian);
							optionLength = PcapngReader.readUnsignedShort(body, pos + 2, littleEndian);
							if (optionCode == 0)
								break;
							// Option 9 is the time stamp resolution: a power of 10, or of 2 when the high bit is set
							if (optionCode == 9 && optionLength > 0 && pos + 4 < body.length) {
								int resolution = body[pos + 4] & 0xFF;
								if ((resolution & 0x80) == 0) {
									if (resolution <= 9) {
										// A power of 10 up to 9 gives whole nanoseconds per tick.
										// Example: 6, microseconds, gives 1000, and 9 gives 1.
										long nanos = 1L;
										for (; resolution < 9; resolution++)
											nanos *= 10L;
										info.nanosPerTick = nanos;
									} else {
										// Finer than a nanosecond: 12 gives 1000 ticks per
										// nanosecond.
										info.ticksPerNano = Math.pow(10.0, resolution - 9);
									}
								} else {
									// 2^n ticks per second, turned into ticks per nanosecond.
									info.ticksPerNano = Math.pow(2.0, resolution & 0x7F) / 1E09;
								}
							}
						}
						interfaces.add(info);
						break;
					}
					case 3: // Simple packet block, always on the first interface
						if (body.length >= 4 && !interfaces.isEmpty()) {
							// The packet length is clamped to the bytes actually present. The
							// block has no timestamp, so 0 is used.
							int length = Math.max(0, Math.min(PcapngReader.readInt(body, 0, littleEndian), body.length - 4));
							byte[] data = new byte[length];
							System.arraycopy(body, 4, data, 0, length);
							onPacket.accept(new CapturedPacket(0L, interfaces.get(0).linkType, data));
						}
						break;
					case 6: // Enhanced packet block
						if (body.length >= 20) {
							int interfaceId = PcapngReader.readInt(body, 0, littleEndian);
							long high = PcapngReader.readInt(body, 4, littleEndian) & 0xFFFFFFFFL;
							long low = PcapngReader.readInt(body, 8, littleEndian) & 0xFFFFFFFFL;
							int capturedLength = PcapngReader.readInt(body, 12, littleEndian);
							// Blocks with a negative length, a length past the body, or an unknown
							// interface are skipped.
							if (capturedLength >= 0 && capturedLength + 20 <= body.length && interfaceId >= 0
									&& interfaceId < interfaces.size()) {
								TimestampResolution info = interfaces.get(interfaceId);
								// The two halves make a 64-bit tick count. Example: resolution 6
								// and 1,500,000 ticks give 1,500,000,000 ns.
								long ticks = high << 32 | low;
								long nanos = info.ticksPerNano > 0.0 ? (long) (ticks / info.ticksPerNano) : ticks * info.nanosPerTick;
								byte[] data = new byte[capturedLength];
								System.arraycopy(body, 20, data, 0, capturedLength);
								onPacket.accept(new CapturedPacket(nanos, info.linkType, data));
							}
						}
						break;
					default:
						break;
					}
				}
				break;
			}
			default:
				throw new IOException("Not a pcap or pcapng file (unknown magic number)");
			}
		}

		/*All the packets have been read; pass on the datagrams the decoder still holds:
		 * the finished ones and the fragments that can be put together */
		List<PacketInfo> leftover = new ArrayList<>(decoder.completed);
		decoder.completed.clear();
		for (Iterator<? extends Map.Entry<?, FragmentBuffer>> it = decoder.fragments.entrySet().iterator(); it.hasNext();) {
			// When assemble gives a packet, it is counted in flushed and removed from the map.
			// Entries where it returns null stay in the map.
			PacketInfo assembled = PacketDecoder.assemble(it.next().getValue());
			if (assembled != null) {
				leftover.add(assembled);
				decoder.flushed++;
				it.remove();
			}
		}
		for (PacketInfo pkt : leftover)
			processPacket.accept(pkt);
		
		result.totalFrames = frameCount[0];
		result.tlsPackets = frameCount[1];
		result.unparsedFrames = decoder.reassembled;
		
		/*Now to the final part;
		 * Here we collect all the interesting information from decoding earlier and create the notes to the
		 * troubleshoot interface based on that.
		 */
		for (Map.Entry<Integer, Long> et : decoder.etherTypeCounts.entrySet()) {
			// Ether types seen fewer than 5 times produce no note.
			if (et.getValue() >= 5)
				result.notes.add(et.getValue() + " frames of the type 0x"
						+ Integer.toHexString(et.getKey()) + " were not looked at (only IPv4 and IPv6, also inside VLAN, PPPoE and MPLS, are read).");
		}
		
		if (decoder.flushed > 0) // datagrams of which only the first fragment was there
			result.notes.add(decoder.flushed + " SIP datagrams are cut off: only the first IP fragment is in the capture. "
					+ "That happens when the capture was made with a filter such as \"port 5060\", which drops the later fragments "
					+ "(they have no port number), or when the snap length is too small. The headers are there, the end of the "
					+ "body (the SDP) is not.");
		
		if (decoder.lostCount() > 0) // datagram lost fragments
			result.notes.add(decoder.lostCount() + " IP datagrams could not be read: their first fragment is not in the capture "
					+ "(packet loss, or a capture filter).");
		
		if (result.tlsPackets > 0)
			result.notes.add(result.tlsPackets + " TLS packets were skipped: encrypted SIP cannot be read.");
		
		if (frameCount[3] > 0)
			result.notes.add(frameCount[3] + " RTP packets were not kept because the capture has more than 384 MB of RTP. "
					+ "The RTP pcap files will be incomplete.");
		
		if (frameCount[0] > 0 && !macFound[0])
			result.notes.add("The capture has no MAC addresses (raw IP or Linux cooked capture), so the endpoints are "
					+ "identified by IP address.");

		// Sort the messages by time
		Collections.sort(result.messages, (a, b) -> Long.compare(a.receivedTime, b.receivedTime));
		
		/*A message that repeats an earlier one with the same source, destination, transport and text
		 * within 64 seconds is a retransmission; both are marked.*/
		Map<String, CapturedSipMessage> firstSeen = new HashMap<>();
		// Collections.sort is stable, so messages with equal times stay in arrival order before
		// they are compared here.
		for (CapturedSipMessage message : result.messages) {
			StringBuilder text = new StringBuilder(256 + message.body.length());
			text.append(message.startLine).append("\r\n");
			for (SipHeader header : message.headers)
				text.append(header.rawLine).append("\r\n");
			text.append("\r\n").append(message.body);
			// requestUri and contact hold the source and destination names set by addMessage.
			String key = message.requestUri + ">" + message.contact + "|" + message.transportProtocol + "|"
					+ text.toString();
			CapturedSipMessage earlier = firstSeen.get(key);
			// 64,000,000,000 ns is 64 seconds, measured from the copy kept in firstSeen. A copy
			// arriving later than that becomes the new first copy.
			if (earlier != null && message.receivedTime - earlier.receivedTime <= 64_000_000_000L) {
				message.isAck = true;
				earlier.isResponseComplete = true;
			} else {
				firstSeen.put(key, message);
			}
		}

		// Indexes are set after sorting, so each equals the message's position in time order.
		for (int i = 0; i < result.messages.size(); i++)
			result.messages.get(i).index = i;

		// Group the messages into calls
		result.callGroups = CapturedCallFlow.buildCallFlows(result.messages);
		
		// Count how often each endpoint sends and receives a message, retransmissions left out
		for (CapturedSipMessage message : result.messages) {
			if (message.isAck)
				continue; 
			
			// The lookup uses the same names that were used to create the endpoints.
			Endpoint source = result.endpoints.get(message.requestUri);
			Endpoint destination = result.endpoints.get(message.contact);
			if (source != null)
				source.asSourceCount++;
			if (destination != null)
				destination.asDestCount++;
		}

		// Keep the RTP flows with at least five packets and count them on their source endpoint
		for (MediaFlow flow : mediaFlows.values()) {
			// Five packets are needed. This also keeps firstTimestamp from being called on an
			// empty list.
			if (flow.packets.size() < 5)
				continue;
			
			result.flows.add(flow);
			Endpoint endpoint = result.endpoints.get(flow.srcKey);
			if (endpoint == null) {
				// This runs only when no SIP message or TCP segment created the endpoint. A
				// 17-character key with a colon is taken to be a MAC address in the
				// xx:xx:xx:xx:xx:xx form.
				endpoint = result.endpoint(flow.srcKey, flow.srcKey.indexOf(':') > 0 && flow.srcKey.length() == 17);
				endpoint.count(flow.srcIp);
			}
			
			endpoint.flowCount++;
		}
		
		Collections.sort(result.flows, (a, b) -> Long.compare(a.firstTimestamp(), b.firstTimestamp()));
		
		return result;
	}

	/** Add a SIP message. If the data is not a SIP message it is ignored*/
	private static void addMessage(CaptureResult result, PacketInfo pkt, String source, String dest,
			String transport, byte[] data, boolean fragmented) {
		// When parse returns null the data is dropped, and nothing is counted.
		CapturedSipMessage message = CapturedSipMessage.parse(CapturedSipMessage.decode2(data));
		if (message == null)
			return;
		
		message.receivedTime = pkt.timestamp;
		message.requestUri = source;
		message.contact = dest;
		message.remoteHost = pkt.srcHost;
		message.localHost = pkt.dstHost;
		message.remotePort = pkt.srcPort;
		message.localPort = pkt.dstPort;
		message.transportProtocol = transport;
		// The message is cut off when the packet was truncated or the body is shorter than its Content-Length
		message.isReliable = fragmented || message.contentLength > message.body.getBytes(StandardCharsets.UTF_8).length;
		result.messages.add(message);
	}
}
