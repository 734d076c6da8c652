// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.format;

public interface NgFormattedData {
	/** The schema the data was formatted with; null where the format has none. */
	String getSchemaAsString();
}
