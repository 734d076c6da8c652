package oracle.goldengate.handler.kafka.restproxy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RestPayload {
	// table name -> its records; getTopicRecords removes from these maps while it iterates them
	private Map<String, List<Record>> records = new ConcurrentHashMap<String, List<Record>>();
	// table name -> the record holding the table's Avro schema
	private Map<String, Record> schema = new ConcurrentHashMap<String, Record>();

	public Map<String, List<Record>> getRecords() {
		return records;
	}

	public Map<String, Record> getSchema() {
		return schema;
	}
}
