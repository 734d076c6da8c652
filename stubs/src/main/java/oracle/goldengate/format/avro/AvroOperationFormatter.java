// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.format.avro;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;

/** avro_op: one Avro record per operation of table, op_type, and the before and after columns. */
public class AvroOperationFormatter extends AvroRowFormatter {
	@Override
	protected Schema createSchema(TableMetaData tableMeta) {
		Schema columns = super.createSchema(tableMeta);
		return SchemaBuilder.record(columns.getName() + "_op").namespace(columns.getNamespace()).fields()
				.requiredString("table").requiredString("op_type")
				.name("before").type().optional().type(columns)
				.name("after").type().optional().type(columns).endRecord();
	}

	@Override
	protected GenericRecord createRecord(Schema schema, DsOperation op) {
		Schema columns = schema.getField("after").schema().getTypes().get(1);
		GenericRecord record = new GenericData.Record(schema);
		record.put("table", op.getTableMetaData().getTableName().getOriginalName());
		record.put("op_type", op.getOpType());
		record.put("before", op.getBefore() == null ? null : columns(columns, op.getBefore()));
		record.put("after", op.getAfter() == null ? null : columns(columns, op.getAfter()));
		return record;
	}
}
