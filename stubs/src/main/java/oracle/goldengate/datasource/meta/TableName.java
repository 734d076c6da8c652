// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource.meta;

public class TableName {
	private final String originalName;

	public TableName(String originalName) {
		this.originalName = originalName;
	}

	/** The name as the trail gives it, fully qualified: QASOURCE.TCUSTMER. */
	public String getOriginalName() {
		return originalName;
	}

	public String getSchemaName() {
		int dot = originalName.lastIndexOf('.');
		return dot < 0 ? null : originalName.substring(0, dot);
	}

	public String getShortName() {
		return originalName.substring(originalName.lastIndexOf('.') + 1);
	}
}
