/*
 * Transports the protocol panel offers; its switch treats TLS as the fallback.
 */
package unnamed;

public enum TransportType {
   TCP,
   TLS,
   UDP,
   WS,
   WSS;
}
