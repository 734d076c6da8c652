// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource;

import java.util.List;

public class DsTransaction {
	private final String tranID;
	private final List<DsOperation> operations;

	public DsTransaction(String tranID, List<DsOperation> operations) {
		this.tranID = tranID;
		this.operations = operations;
	}

	public String getTranID() {
		return tranID;
	}

	public List<DsOperation> getOperations() {
		return operations;
	}
}
