// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.format.json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonValue;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.format.NgFormatter;

/** Formats each operation as one JSON object: table, op_type, before and after column values. */
public class JsonFormatter implements NgFormatter {
	public NgFormattedData createNgFormattedData() {
		return new NgBAOSFormattedData();
	}

	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tableMeta, NgFormattedData data)
			throws IOException {
		String json = Json.createObjectBuilder().add("table", tableMeta.getTableName().getOriginalName())
				.add("op_type", op.getOpType())
				.add("before", op.getBefore() == null ? JsonValue.NULL : op.getBefore())
				.add("after", op.getAfter() == null ? JsonValue.NULL : op.getAfter()).build().toString();
		((NgBAOSFormattedData) data).newByteArrayOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
	}
}
