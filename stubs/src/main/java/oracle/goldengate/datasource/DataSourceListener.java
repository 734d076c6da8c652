// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

public interface DataSourceListener {
	void init(DsConfiguration conf, DsMetaData metaData);

	GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx);

	GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation operation);

	GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx);

	GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta);

	String reportStatus();

	void destroy();
}
