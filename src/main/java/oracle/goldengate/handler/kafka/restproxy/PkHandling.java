/*
 * Defines one constant, PK_ABEND, the only value this enum holds.
 */
package oracle.goldengate.handler.kafka.restproxy;

public enum PkHandling {
	PK_ABEND
}
