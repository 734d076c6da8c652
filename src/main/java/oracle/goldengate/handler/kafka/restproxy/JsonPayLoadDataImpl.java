/*
 * Buffers formatted JSON records by Kafka topic and by table, then turns them into REST proxy
 * request bodies of the form {"records":[...]}. Each record carries the message key given to
 * createPayloadData, if any. getTopicRecords drains the buffer, building one body per table, or
 * several through reconstructPayLoadData when a body would exceed the configured size. The
 * topic-keyed ConcurrentHashMap is the only state the two calls share, and entries are removed as
 * they are emitted.
 */
package oracle.goldengate.handler.kafka.restproxy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.format.NgBAOSFormattedData;
import oracle.goldengate.format.NgFormattedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonPayLoadDataImpl {
	private static final Logger logger = LoggerFactory.getLogger(JsonPayLoadDataImpl.class);
	/**
	 * Compared against StringBuilder.length(), so the limit counts chars, not encoded bytes.
	 */
	private double maxLoadSize;
	private Charset charset = null;

	public JsonPayLoadDataImpl(Charset charset, double maxLoadSize) {
		this.maxLoadSize = maxLoadSize;
		this.charset = charset;
	}

	private Map<String, RestPayload> restPayLoad = new ConcurrentHashMap<String, RestPayload>();

	public GGDataSource.Status createPayloadData(String topicName, String tableName, String msgKey,
			NgFormattedData data) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		try {
			RestPayload payload = restPayLoad.computeIfAbsent(topicName, topic -> new RestPayload()); // each topic gathers its own tables' records
			// A failed cast, like any other exception here, is reported as ABEND.
			NgBAOSFormattedData objData = (NgBAOSFormattedData) data;
			for (int i = 0; i < objData.size(); i++) {
				ByteArrayOutputStream recordData = objData.getByteArrayOutputStream(i);
				if (recordData != null) {
					// Every record from this call gets the same msgKey, which may be null.
					if (payload.getRecords().get(tableName) != null) {
						Record rec = new Record();
						rec.setKey(msgKey);
						// Decoded with the platform default charset, not the configured one.
						rec.setValue(recordData.toString());
						payload.getRecords().get(tableName).add(rec);
					} else {
						List<Record> list = new ArrayList<Record>();
						Record rec = new Record();
						rec.setKey(msgKey);
						rec.setValue(recordData.toString());
						list.add(rec);
						payload.getRecords().put(tableName, list);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error occuried while preparing the record .", e);
			status = GGDataSource.Status.ABEND;
		}
		return status;
	}

	public Map<String, List<byte[]>> getTopicRecords() {

		Map<String, List<byte[]>> topicRecords = new HashMap<String, List<byte[]>>();
		for (Map.Entry<String, RestPayload> entry : restPayLoad.entrySet()) {
			RestPayload payload = entry.getValue();
			List<byte[]> payLoadList = new ArrayList<byte[]>();
			for (Map.Entry<String, List<Record>> records : payload.getRecords().entrySet()) {
				StringBuilder sb = new StringBuilder("{ \"records\": [");
				for (Record record : records.getValue()) {
					sb.append(toJson(record)).append(",");
				}
				// Removes the trailing comma. Lists always hold at least one record, so a comma is
				// always there.
				sb.deleteCharAt(sb.length() - 1);
				sb.append("]}");
				if (sb.length() > maxLoadSize) {
					logger.info("Content- length exists the size of payload configured .");
					reconstructPayLoadData(records.getValue(), payLoadList);
				} else {
					if (!sb.toString().isEmpty()) {
						payLoadList.add(sb.toString().getBytes(charset));
					}
					if (logger.isTraceEnabled()) {
						logger.trace(new StringBuilder("Payload data in getTopicRecords : ").append(sb.toString())
								.toString());
					}
				}

				// All tables of a topic share one payLoadList, so their bodies collect under the
				// topic name.
				topicRecords.put(entry.getKey(), payLoadList);
				payload.getRecords().remove(records.getKey());
			}
			// Removing during iteration is allowed on a ConcurrentHashMap, and the next record for
			// this topic starts a fresh RestPayload.
			restPayLoad.remove(entry.getKey());
		}
		return topicRecords;
	}

	// A record as the REST Proxy's JSON format takes it: its key, where it has one, as a JSON string, and its value
	private String toJson(Record record) {
		StringBuilder sb = new StringBuilder("{");
		if (record.getKey() != null) {
			// Json.createValue quotes and escapes the key, so a key 42 becomes "key":"42". The
			// value is inserted raw and must already be JSON.
			sb.append("\"key\":").append(Json.createValue(record.getKey()).toString()).append(",");
		}
		return sb.append("\"value\":").append(record.getValue()).append("}").toString();
	}

	// Splits the records into several payloads, each closed once it reaches the configured size
	private void reconstructPayLoadData(List<Record> data, List<byte[]> payLoadData) {
		// True when the next record must open a new body.
		boolean newPayload = true;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.size(); i++) {

			if (newPayload) {
				sb.append("{ \"records\": [");
			}
			sb.append(toJson(data.get(i))).append(",");
			// Checked after appending, so a body can pass the limit by one record. With a limit of
			// 100, 90 chars plus a 30-char record closes at 120. An oversized single record goes
			// out alone.
			if (sb.length() < maxLoadSize) {
				newPayload = false;
			} else {
				sb.deleteCharAt(sb.length() - 1);
				sb.append("]}");
				payLoadData.add(sb.toString().getBytes(charset));
				sb.setLength(0);
				newPayload = true;
			}
		}

		// Flushes the last open body, unless the final record already closed one.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]}");
			payLoadData.add(sb.toString().getBytes(charset));
		}
	}
}
