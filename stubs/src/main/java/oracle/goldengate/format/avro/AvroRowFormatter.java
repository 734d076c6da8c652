// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.format.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.json.JsonObject;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.format.NgFormatter;

/** avro_row: one Avro record of the table's columns per operation, as Avro JSON for the REST proxy, else binary. */
public class AvroRowFormatter implements NgFormatter {
	private final Map<String, Schema> schemas = new HashMap<String, Schema>();
	private boolean kafkaRestInstance = false;

	public void setKafkaRestInstance(boolean kafkaRestInstance) {
		this.kafkaRestInstance = kafkaRestInstance;
	}

	public NgFormattedData createNgFormattedData() {
		return new NgBAOSFormattedData();
	}

	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tableMeta, NgFormattedData data)
			throws IOException {
		Schema schema = schemas.computeIfAbsent(tableMeta.getTableName().getOriginalName(), name -> createSchema(tableMeta));
		NgBAOSFormattedData out = (NgBAOSFormattedData) data;
		out.setSchema(schema.toString());
		ByteArrayOutputStream stream = out.newByteArrayOutputStream();
		Encoder encoder = kafkaRestInstance ? EncoderFactory.get().jsonEncoder(schema, stream)
				: EncoderFactory.get().binaryEncoder(stream, null);
		new GenericDatumWriter<GenericRecord>(schema).write(createRecord(schema, op), encoder);
		encoder.flush();
	}

	/** A record of the table's columns, each an optional string. */
	protected Schema createSchema(TableMetaData tableMeta) {
		SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record(tableMeta.getTableName().getShortName())
				.namespace(tableMeta.getTableName().getSchemaName()).fields();
		for (String column : tableMeta.getColumnNames()) {
			fields = fields.optionalString(column);
		}
		return fields.endRecord();
	}

	protected GenericRecord createRecord(Schema schema, DsOperation op) {
		return columns(schema, op.getRow());
	}

	protected static GenericRecord columns(Schema schema, JsonObject image) {
		GenericRecord record = new GenericData.Record(schema);
		for (Schema.Field field : schema.getFields()) {
			record.put(field.name(), DsOperation.getValue(image, field.name()));
		}
		return record;
	}
}
