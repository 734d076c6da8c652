// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.util;

public class ConfigException extends RuntimeException {
	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
