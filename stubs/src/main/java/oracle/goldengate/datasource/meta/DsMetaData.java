// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource.meta;

import java.util.LinkedHashSet;
import java.util.Set;

public class DsMetaData {
	private final Set<String> tableNames = new LinkedHashSet<String>();

	public Set<String> getTableNames() {
		return tableNames;
	}
}
