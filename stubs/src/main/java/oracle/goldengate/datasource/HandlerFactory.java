// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource;

public abstract class HandlerFactory {
	public abstract DataSourceListener instantiateHandler();
}
