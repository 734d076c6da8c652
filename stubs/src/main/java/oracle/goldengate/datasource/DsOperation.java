// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource;

import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import oracle.goldengate.datasource.meta.TableMetaData;

public class DsOperation {
	private final TableMetaData tableMetaData;
	private final String opType; // I, U, D or T, as the trail gives it
	private final JsonObject before;
	private final JsonObject after;

	public DsOperation(TableMetaData tableMetaData, String opType, JsonObject before, JsonObject after) {
		this.tableMetaData = tableMetaData;
		this.opType = opType;
		this.before = before;
		this.after = after;
	}

	public TableMetaData getTableMetaData() {
		return tableMetaData;
	}

	public String getOpType() {
		return opType;
	}

	public JsonObject getBefore() {
		return before;
	}

	public JsonObject getAfter() {
		return after;
	}

	/** The row the operation leaves, or for a delete the row it removes; null for a truncate. */
	public JsonObject getRow() {
		return after != null ? after : before;
	}

	/** A column's value in a row image, as text; null where the image or the value is missing. */
	public static String getValue(JsonObject image, String column) {
		JsonValue value = image == null ? null : image.get(column);
		if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
			return null;
		}
		return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
	}
}
