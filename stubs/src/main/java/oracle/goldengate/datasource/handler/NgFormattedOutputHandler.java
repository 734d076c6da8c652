// Plain stand-in for GoldenGate's Java adapter (the host), written from what the Kafka REST Proxy handler calls.
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.format.NgFormatter;
import oracle.goldengate.format.avro.AvroOperationFormatter;
import oracle.goldengate.format.avro.AvroRowFormatter;
import oracle.goldengate.format.json.JsonFormatter;
import oracle.goldengate.util.ConfigException;

public abstract class NgFormattedOutputHandler implements DataSourceListener {
	protected NgFormatter formatter;
	private TxOpMode mode;
	private String format = "json";
	private DsConfiguration config;
	private DsMetaData metaData;

	public NgFormattedOutputHandler(TxOpMode mode) {
		this.mode = mode;
	}

	/** gg.handler.NAME.format: json (the default), avro_row or avro_op. */
	public void setFormat(String format) {
		this.format = format;
	}

	/** gg.handler.NAME.mode: op or tx. */
	public void setMode(String mode) {
		this.mode = TxOpMode.valueOf(mode);
	}

	public TxOpMode getMode() {
		return mode;
	}

	public boolean isOperationMode() {
		return mode == TxOpMode.op;
	}

	public DsConfiguration getConfig() {
		return config;
	}

	public DsMetaData getMetaData() {
		return metaData;
	}

	public void init(DsConfiguration conf, DsMetaData metaData) {
		this.config = conf;
		this.metaData = metaData;
		switch (format) {
		case "json":
			formatter = new JsonFormatter();
			break;
		case "avro_row":
			formatter = new AvroRowFormatter();
			break;
		case "avro_op":
			formatter = new AvroOperationFormatter();
			break;
		default:
			throw new ConfigException("Unknown format [" + format + "]: json, avro_row or avro_op.", null);
		}
	}

	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
		return GGDataSource.Status.OK;
	}

	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation operation) {
		return GGDataSource.Status.OK;
	}

	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
		return GGDataSource.Status.OK;
	}

	public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
		this.metaData = meta;
		return GGDataSource.Status.OK;
	}

	public void destroy() {
	}
}
