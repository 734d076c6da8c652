/*
 * Buffers formatted Avro records by Kafka topic and by table, then turns them into REST proxy
 * request bodies of the form {"value_schema":..., "records":[...]}. createPayloadData keeps each
 * table's schema text the first time that table is seen under a topic, and populateRecords appends
 * every non-null record. Later, getTopicRecords drains the buffer. It builds one body per table,
 * or several through reconstructPayLoadData when one body would exceed the configured size. The
 * topic-keyed ConcurrentHashMap is the only state the two calls share, and draining removes what
 * it emits.
 */
package oracle.goldengate.handler.kafka.restproxy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.format.NgFormattedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroPayLoadDataImpl {

	private static final Logger logger = LoggerFactory.getLogger(AvroPayLoadDataImpl.class);
	/**
	 * Compared against StringBuilder.length(), so the limit counts chars, not encoded bytes.
	 */
	private double maxPayLoadSize;
	private Charset charset = null;

	public AvroPayLoadDataImpl(Charset charset, double maxLoadSize) {
		maxPayLoadSize = maxLoadSize;
		this.charset = charset;
	}

	/**
	 * Maps a topic name to its RestPayload, which holds per-table schemas and record lists.
	 * Entries are created lazily by createPayloadData and removed by getTopicRecords.
	 */
	private Map<String, RestPayload> restPayLoad = new ConcurrentHashMap<String, RestPayload>();

	public GGDataSource.Status createPayloadData(String topicName, String tableName, NgFormattedData data) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		try {
			RestPayload payload = restPayLoad.computeIfAbsent(topicName, topic -> new RestPayload()); // each topic gathers its own tables' records
			// Only the first schema seen for a table is kept. Later schema text for that table is
			// ignored until the topic is drained and its RestPayload removed.
			if (!payload.getSchema().containsKey(tableName)) {
				Record rec = new Record();
				rec.setValue(data.getSchemaAsString());
				payload.getSchema().put(tableName, rec);

			}
			populateRecords(data, tableName, payload);
		} catch (Exception e) {
			logger.error("Error occuried while preparing the record .", e);
			status = GGDataSource.Status.ABEND;
		}
		return status;
	}

	public Map<String, List<byte[]>> getTopicRecords() {

		Map<String, List<byte[]>> topicRecords = new HashMap<String, List<byte[]>>();
		for (Map.Entry<String, RestPayload> entry : restPayLoad.entrySet()) {
			String topicName = entry.getKey();
			RestPayload payloadData = entry.getValue();
			List<byte[]> payLoadList = new ArrayList<byte[]>();
			for (Map.Entry<String, List<Record>> records : payloadData.getRecords().entrySet()) {
				String tableName = records.getKey();
				// Relies on createPayloadData having stored this table's schema before any of its
				// records.
				String schema = payloadData.getSchema().get(tableName).getValue();
				StringBuilder sb = new StringBuilder("{\"value_schema\":\"");
				// The schema travels as a JSON string, so quotes are escaped and platform line
				// separators dropped; {"type":"record"} becomes {\"type\":\"record\"}.
				sb.append(schema.replace("\"", "\\\"").replace(System.getProperty("line.separator"), ""));
				sb.append("\",\"records\": [");

				for (Record record : records.getValue()) {
					// The record value is inserted as is, so it must already be JSON text.
					sb.append("{\"value\":").append(record.getValue()).append("},");

				}
				// Removes the comma after the last record. A table's list holds at least one
				// record, because lists are created only when a record is added.
				sb.deleteCharAt(sb.length() - 1);
				sb.append("]}");

				// For example, with a limit of 1000 a 1200-char body is discarded and the records
				// are re-split into smaller bodies.
				if (sb.length() > maxPayLoadSize) {
					logger.info("Content- length exists the size of payload configured .");
					reconstructPayLoadData(schema, records.getValue(), payLoadList);
				} else {
					if (!sb.toString().isEmpty()) {
						payLoadList.add(sb.toString().getBytes(charset));
					}
					if (logger.isTraceEnabled()) {
						logger.trace(new StringBuilder("PayLoad data in getTopicRecords : ").append(sb.toString())
								.toString());
					}
				}
				// Every table of this topic adds to the same payLoadList, so the topic's entry
				// ends up holding the bodies of all its tables.
				topicRecords.put(topicName, payLoadList);
				payloadData.getRecords().remove(records.getKey());
			}
			// Iterating a ConcurrentHashMap while removing from it does not throw. Dropping the
			// topic also discards its stored schemas, so the next record for it captures the
			// schema afresh.
			restPayLoad.remove(entry.getKey());
		}
		return topicRecords;
	}

	// Splits the records into several payloads, each closed once it reaches the configured size
	private void reconstructPayLoadData(String schema, List<Record> data, List<byte[]> payLoadData) {
		// True when the next record must open a new body with the schema prefix.
		boolean newPayload = true;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.size(); i++) {

			if (newPayload) {
				sb.append("{\"value_schema\":\"");
				sb.append(schema.replace("\"", "\\\"").replace(System.getProperty("line.separator"), ""));
				sb.append("\",\"records\": [");
			}
			sb.append("{\"value\":").append(data.get(i).getValue()).append("},");
			// The size is checked after appending, so a body can pass the limit by one record.
			// With a limit of 100, a 90-char body plus a 30-char record closes at 120 chars. A
			// record larger than the limit goes out alone.
			if (sb.length() < maxPayLoadSize) {
				newPayload = false;
			} else {
				sb.deleteCharAt(sb.length() - 1);
				sb.append("]}");
				payLoadData.add(sb.toString().getBytes(charset));
				sb.setLength(0);
				newPayload = true;
			}
		}

		// Flushes the last open body; the buffer is empty only if the final record closed one.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]}");
			payLoadData.add(sb.toString().getBytes(charset));
		}
	}

	/**
	 * Each record's text comes from ByteArrayOutputStream.toString(), which decodes with the
	 * platform default charset, not the configured one.
	 */
	private void populateRecords(NgFormattedData data, String tableName, RestPayload payload) {
		NgBAOSFormattedData objData = (NgBAOSFormattedData) data;
		for (int i = 0; i < objData.size(); i++) {
			ByteArrayOutputStream recordData = objData.getByteArrayOutputStream(i);
			if (recordData != null) {
				if (payload.getRecords().get(tableName) != null) {
					Record rec = new Record();
					rec.setValue(recordData.toString());
					payload.getRecords().get(tableName).add(rec);
				} else {
					List<Record> list = new ArrayList<Record>();
					Record rec = new Record();
					rec.setValue(recordData.toString());
					list.add(rec);
					payload.getRecords().put(tableName, list);
				}
			}
		}
	}
}
