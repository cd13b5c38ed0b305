package unnamed;

/** Resolves a named value for a SIP message. */
interface HeaderLookup { String var(SipMessage2 message, String header); }
