package unnamed;

/** Resolves a named value for a SIP message. */
interface HeaderLookup { String var(CapturedSipMessage message, String header); }
