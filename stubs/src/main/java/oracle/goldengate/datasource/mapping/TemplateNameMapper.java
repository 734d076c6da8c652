// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableName;

/** Resolves literal text and ${fullyQualifiedTableName}, ${tableName}, ${schemaName}, ${opType}, ${primaryKeys}. */
public class TemplateNameMapper {
	private static final List<String> KEYWORDS = Arrays.asList("${fullyQualifiedTableName}", "${tableName}",
			"${schemaName}", "${opType}", "${primaryKeys}");
	private List<String> parts; // literal text, or a keyword as ${keyword}; null for no template

	public void parseTemplate(String template) {
		parts = template == null ? null : Arrays.asList(template.split("(?=\\$\\{)|(?<=\\})"));
	}

	public void logState(StringBuilder sb) {
		if (parts == null) {
			sb.append("no template");
			return;
		}
		for (int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			sb.append(i > 0 ? ", " : "").append(KEYWORDS.contains(part) ? "keyword " + part : "literal \"" + part + "\"");
		}
	}

	public String performMapping(DsTransaction tx, Op op, TableName tableName, boolean ignored, OperationCountInfo info) {
		if (parts == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			switch (part) {
			case "${fullyQualifiedTableName}":
				sb.append(tableName.getOriginalName());
				break;
			case "${tableName}":
				sb.append(tableName.getShortName());
				break;
			case "${schemaName}":
				sb.append(tableName.getSchemaName());
				break;
			case "${opType}":
				sb.append(op.getOperation().getOpType());
				break;
			case "${primaryKeys}":
				List<String> values = new ArrayList<String>();
				for (String column : op.getTableMeta().getKeyColumnNames()) {
					String value = DsOperation.getValue(op.getOperation().getRow(), column);
					if (value != null) { // a truncate has no row
						values.add(value);
					}
				}
				sb.append(String.join("_", values));
				break;
			default:
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
