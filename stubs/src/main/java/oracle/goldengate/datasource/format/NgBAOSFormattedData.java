// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource.format;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.format.NgFormattedData;

public class NgBAOSFormattedData implements NgFormattedData {
	private final List<ByteArrayOutputStream> streams = new ArrayList<ByteArrayOutputStream>();
	private String schema;

	/** Starts the next record: the formatter writes it to the stream returned. */
	public ByteArrayOutputStream newByteArrayOutputStream() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		streams.add(stream);
		return stream;
	}

	public int size() {
		return streams.size();
	}

	public ByteArrayOutputStream getByteArrayOutputStream(int i) {
		return streams.get(i);
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getSchemaAsString() {
		return schema;
	}
}
