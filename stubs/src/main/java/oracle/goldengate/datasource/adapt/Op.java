// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

public class Op {
	private final DsOperation operation;
	private final TableMetaData tableMeta;

	public Op(DsOperation operation, TableMetaData tableMeta, DsConfiguration config) {
		this.operation = operation;
		this.tableMeta = tableMeta;
	}

	public DsOperation getOperation() {
		return operation;
	}

	public TableMetaData getTableMeta() {
		return tableMeta;
	}

	public TableName getTableName() {
		return tableMeta.getTableName();
	}
}
