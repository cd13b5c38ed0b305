/*
 * Kind tag carried by each ScenarioEntry. The checker uses NEW_DIALOG, REQUEST and RESPONSE to
 * follow dialogs.
 */
package unnamed;

public enum ScenarioEntryKind {
    COMMAND_PAUSE,
    COMMAND_PLAYPCAP,
    COMMAND_RTP_DIALDIGITS,
    COMMAND_RTP_ECHO,
    COMMAND_RTP_SPEECH,
    CONDITION,
    GOTO,
    LABEL,
    NEW_DIALOG,
    NONE,
    RANDOMVARIABLE,
    REQUEST,
    RESPONSE,
    SDPVARIABLE,
    SET_REMOTE_TARGET,
    VARIABLE,
    RTP_PACKET,
    SPECIAL_COMMAND,
    SET_LOCAL_MEDIA_PORT,
    WAIT_VIDEO
}
