/*
 * Names four RTP modes; nothing here gives them any behaviour.
 */
package unnamed;

public enum RtpMode {
    RTP_echo,
    RTP_pcap,
    RTP_speech,
    RTP_DIGIT
}
