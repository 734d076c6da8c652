// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource.meta;

import java.util.ArrayList;
import java.util.List;

public class TableMetaData {
	private final TableName tableName;
	private final List<String> columnNames = new ArrayList<String>();
	private final List<String> keyColumnNames = new ArrayList<String>();

	public TableMetaData(TableName tableName) {
		this.tableName = tableName;
	}

	public TableName getTableName() {
		return tableName;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<String> getKeyColumnNames() {
		return keyColumnNames;
	}
}
