// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.DsMetaData;

public class Tx {
	private final DsTransaction transaction;

	public Tx(DsTransaction transaction, DsMetaData metaData, DsConfiguration config) {
		this.transaction = transaction;
	}

	public DsTransaction getTransaction() {
		return transaction;
	}
}
