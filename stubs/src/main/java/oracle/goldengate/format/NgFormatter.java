// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.format;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.TableMetaData;

public interface NgFormatter {
	NgFormattedData createNgFormattedData();

	void formatOp(DsTransaction tx, DsOperation op, TableMetaData tableMeta, NgFormattedData data) throws Exception;
}
