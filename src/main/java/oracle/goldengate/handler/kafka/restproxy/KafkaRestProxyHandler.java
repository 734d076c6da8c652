/*
 * Sends replicated database changes to Kafka through a Kafka REST proxy. Configuration setters
 * store values either in the shared KafkaRestProxyHandlerProperties or directly on the
 * JerseyClient, and init then fixes the charset, the payload size limit, the POST URL and whether
 * the Avro or the JSON payload builder is used. Each operation is formatted by the configured
 * formatter and buffered under its mapped topic. In op mode this happens as each operation is
 * added; otherwise it happens for every operation when the transaction commits. At commit, the
 * buffered records for each topic are posted, and the first failure returns ABEND.
 */
package oracle.goldengate.handler.kafka.restproxy;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.json.spi.JsonProvider;
import javax.ws.rs.core.Response;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.handler.NgFormattedOutputHandler;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.format.avro.AvroOperationFormatter;
import oracle.goldengate.format.avro.AvroRowFormatter;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaRestProxyHandler extends NgFormattedOutputHandler{
	private static final Logger logger = LoggerFactory.getLogger(KafkaRestProxyHandler.class);
	protected static final JsonProvider provider = JsonProvider.provider();

	protected KafkaRestProxyHandlerProperties kafkaProperties;
	private JerseyClient client;
	/**
	 * Chosen once in init; it decides which payload builder exists, which builder processOperation
	 * and transactionCommit use, and which content type sendMessages sends.
	 */
	private boolean isAvroFormat=false;

	protected String postDataUrl;
	protected String protocolType;
	protected int port;
	
	protected double payLoadSize;
	
	/**
	 * One instance is passed to every topic and key mapping call, so its state is shared across
	 * all operations.
	 */
	private OperationCountInfo operationCountInfo = new OperationCountInfo();
	 
	
	/**
	 * Byte limit handed to the payload builder, derived in init from the configured megabytes.
	 */
	private double maxLoadSize;

	/**
	 * Stays null until setEncoding runs; init then falls back to UTF-8 so the client and builders
	 * always get a charset.
	 */
	private Charset charset = null;

	/**
	 * Init creates exactly one of these two builders, matching isAvroFormat; the other stays null.
	 */
	private AvroPayLoadDataImpl avroImpl=null;
	private JsonPayLoadDataImpl jsonImpl=null;

  
  /**
   * Charset.forName throws for an unknown or unsupported name, so a bad encoding fails while the
   * configuration is being applied.
   */
  public void setEncoding(String enc)
  {
	 this.charset = Charset.forName(enc);
  }
  
  /**
   * Only the template text is stored; the mapper is parsed from it on the first getKeyMapping
   * call, and a change after that has no effect.
   */
  public void setKeyMappingTemplate(String keyTemplate)
  {
    kafkaProperties.setKeyMappingTemplate(keyTemplate);
  }
  
  public void setTopicMappingTemplate(String topicTemplate)
  {
    kafkaProperties.setTopicMappingTemplate(topicTemplate);
  }
  
  /**
   * Base URL only; init appends "/topics/" and sendMessages appends the topic name.
   */
  public void setPostDataURL(String postDataURL)
  {
     kafkaProperties.setPostDataURL(postDataURL);
  }
  
  public void setApiVersion(String apiVersion)
  {
     kafkaProperties.setApiVersion(apiVersion);
  }
  
  /**
   * Megabytes, not bytes; init multiplies by 1048576.
   */
  public void setPayLoadSize(double payLoadSize)
  {
     kafkaProperties.setPayLoadSize(payLoadSize);
  }
  
  /**
   * Proxy, key store, trust store and timeout settings go straight to the client built in the
   * constructor, ahead of init's initializeJerseyClient call.
   */
  public void setProxy(String proxy)
  {
     client.setProxyURL(proxy);
  }
  
  public void setProxyUserName(String userName)
  {
     client.setProxyUserName(userName);
  }
  
  public void setProxyPassword(String password)
  {
     client.setProxyPassword(password);
  }
  
  public void setKeyStore(String keyStore)
  {
     client.setKeyStore(keyStore);
  }
  
  public void setTrustStore(String trustStore)
  {
     client.setTrustStore(trustStore);
  }
  
  public void setKeyStorePassword(String keyStorePassword)
  {
     client.setKeyStorePassword(keyStorePassword);
  }
  
  public void setTrustStorePassword(String trustStorePassword)
  {
     client.setTrustStorePassword(trustStorePassword);
  }
  
  public void setConnectionTimeout(int connectionTimeout)
  {
     client.setConnectionTimeout(connectionTimeout);
  }
  
  public void setReadTimeout(int readTimeout)
  {
     client.setReadTimeout(readTimeout);
  }

	/**
	 * Properties and client are created here so that configuration setters called before init have
	 * objects to write into.
	 */
	public KafkaRestProxyHandler() {
		super(TxOpMode.op);
		this.kafkaProperties= new KafkaRestProxyHandlerProperties();
		client = new JerseyClient();		
	}
	
  @Override
  public void init(DsConfiguration conf, DsMetaData metaData)
  {
    super.init(conf, metaData);
    // Default used when no encoding was configured.
    if(charset == null)
    {
    	charset = Charset.forName("UTF-8");
    }
    // Besides logging, getTopicMapping and getKeyMapping here build the mappers from the templates
    // as they stand at this point.
    if (logger.isInfoEnabled()) {
		final StringBuilder sb = new StringBuilder();
		sb.append(System.lineSeparator());
		sb.append("**** Kafka Rest Proxy Handler - Configuration Summary ****");
		sb.append(System.lineSeparator());
		sb.append("  Kafka Rest Proxy Handler is running on : ");
		sb.append(kafkaProperties.getPostDataURL());
		sb.append(System.lineSeparator());
		sb.append("  Kafka Rest Proxy Handler uses the API Version : ");
		sb.append(kafkaProperties.getApiVersion());
		sb.append(System.lineSeparator());
		sb.append("  Kafka Rest Proxy Handler is running in mode: ");
		sb.append(getMode().name());
		sb.append(System.lineSeparator());

		sb.append("  The topic mapping template of [");
		sb.append(kafkaProperties.getTopicMappingTemplate());
		sb.append("] resolves to [");
		kafkaProperties.getTopicMapping().logState(sb);
		sb.append("].");
		sb.append(System.lineSeparator());

		
		sb.append("  The key mapping template of [");
		sb.append(kafkaProperties.getKeyMappingTemplate());
		sb.append("] resolves to [");
		kafkaProperties.getKeyMapping().logState(sb);
		sb.append("].");
		sb.append(System.lineSeparator());

		if (kafkaProperties.getRetries() > 0) {
			sb.append("  In the event of a rest proxy failure , the process will be retried a maximum of [");
			sb.append(kafkaProperties.getRetries());
			sb.append("] times.");
		} else {
			sb.append("  In the event of a  rest proxy failure , the process will not be retried.");
		}

		sb.append(System.lineSeparator());
		if (this.kafkaProperties.getTreatAllColumnsAsStrings()) {
			sb.append("    Column type mapping has been configured to treat all source columns as strings.");
		} else {
			sb.append("    Column type mapping has been configured to map source column types to an appropriate corresponding Kafka Connect schema type.");

			sb.append(System.lineSeparator());
			sb.append("      Large number fields will be mapped as doubles and "
					+ "may result in a loss of precision.");
		}


		sb.append(System.lineSeparator());


		
		sb.append("**** End Kafka Rest Proxy Handler - Configuration Summary ****");
		sb.append(System.lineSeparator());

		logger.info(sb.toString());
	}
    //set up jersey client
    
    try
    {
    	// Any failure is wrapped in a ConfigException, so init stops before the formatter and
    	// payload settings below are applied.
    	client.initializeJerseyClient();
    }
    catch(Exception e)
	{
    	logger.error("Failed to initialize the Jersey client.",e);
    	throw new ConfigException("Failed to initialize the Jersey Client.", e);
	}
    client.setCharset(charset);
    // getName returns the fully qualified, case-sensitive name, so the package segment "avro" is
    // enough to switch to the Avro payload path.
    if(formatter.getClass().getName().contains("avro")) // check if formatter is a avro formatter
    	{
    	    isAvroFormat=true;
    	}
    
    // Both Avro formatters are told they feed the REST proxy; a formatter that only matched the
    // name check above is not flagged.
    if(formatter instanceof AvroRowFormatter) // set the kafka configuration flag for the format
    {
    	((AvroRowFormatter)formatter).setKafkaRestInstance(true);
    }
    if(formatter instanceof AvroOperationFormatter) // set the kafka configuration flag for the format
    {
    	((AvroOperationFormatter)formatter).setKafkaRestInstance(true);
    }
    
    // With the default of 5 MB this gives 5 × 1048576 = 5242880 bytes.
    maxLoadSize=kafkaProperties.getPayLoadSize()* 1048576; //converted from MB to bytes
    postDataUrl = kafkaProperties.getPostDataURL()+"/topics/"; // the POST end point
    
    //create objects for avro and json implementations
    if(isAvroFormat)
    {
    	avroImpl=new AvroPayLoadDataImpl(charset,maxLoadSize);
    }
    else
    {
    	jsonImpl=new JsonPayLoadDataImpl(charset,maxLoadSize);
    }    
  }
  
  @Override
	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
		logger.debug("Invoked Kafka Rest Proxy Handler method \"transactionBegin\".");
		super.transactionBegin(e, tx);

		if (logger.isDebugEnabled()) {
			// numTxs is incremented only at commit, so this shows how many transactions had
			// committed before this one.
			logger.debug(String.format("Received begin tx event, numTx=%d : position=%s", kafkaProperties.getNumTxs(), tx.getTranID()));
		}
		return GGDataSource.Status.OK;
	}
  
  @Override
  public GGDataSource.Status operationAdded(DsEvent e, DsTransaction transaction, DsOperation operation)
  {
    logger.debug("Invoked Kafka Rest Proxy Handler method \"operationAdded\".");
    super.operationAdded(e, transaction, operation);
    GGDataSource.Status status = GGDataSource.Status.OK;
	// In op mode the operation is formatted and buffered immediately; in other modes
	// transactionCommit does it.
	if (isOperationMode()) {
		Tx tx = new Tx(transaction, this.getMetaData(), this.getConfig());
		TableMetaData tMeta = operation.getTableMetaData();
		Op op = new Op(operation, tMeta, this.getConfig());
		status = processOp(tx, op);
		
	}

	return status;
	
  }


  
  /** {@inheritDoc} */
  @Override
  public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction transaction)
  {
    logger.debug("Invoked Kafka Rest Proxy Handler method \"transactionCommit\".");
    super.transactionCommit(e, transaction);
    // Counted before any processing, so a commit that later returns ABEND is still included in the
    // transaction count.
    kafkaProperties.incrementNumTxs();
    GGDataSource.Status status = GGDataSource.Status.OK;
    // Operations are processed in order, and the first non-OK status stops the loop, leaving the
    // rest unbuffered.
    if (!isOperationMode()) {
		Iterator<DsOperation> iterator = transaction.getOperations().iterator();

		while (iterator.hasNext()) {
			DsOperation operation = iterator.next();
			Tx tx = new Tx(transaction, this.getMetaData(), this.getConfig());
			TableMetaData tMeta = operation.getTableMetaData();
			Op op = new Op(operation, tMeta, this.getConfig());
			status = processOp(tx, op);
            if (status != GGDataSource.Status.OK) {
                break;
            }
		}
	}
    // Holds the pending byte arrays per topic from whichever builder init created.
    Map<String,List<byte[]>> topicRecords=null;
    
    if(isAvroFormat)
    {
    	topicRecords = avroImpl.getTopicRecords();
    }
    else
    { 
    	 topicRecords =  jsonImpl.getTopicRecords();
    }
    
    if(status == GGDataSource.Status.OK && !topicRecords.isEmpty()) // a failed operation abends the transaction, unsent
    {
	     // Topics are sent in the map's iteration order, and the first topic that fails stops the
	     // remaining topics from being sent.
	     for(Map.Entry<String, List<byte[]>> entry : topicRecords.entrySet()) {
			status = sendMessages(entry.getKey(), entry.getValue());  
			if(status != GGDataSource.Status.OK) break;
	   }
	}
    return status;
  }

	/**
	 * Posts each byte array in the list as a separate request to postDataUrl plus the topic. With
	 * the default API version, the JSON content type is "application/vnd.kafka.json.v2+json". Only
	 * HTTP 200 counts as success. Any other status or a null response returns ABEND and skips the
	 * remaining arrays, and an empty list returns OK.
	 */
	private GGDataSource.Status sendMessages(String topicName, List<byte[]> payLoadData) {
		Response response = null;
		GGDataSource.Status status = GGDataSource.Status.OK;
		String contentType = null;
		for (byte[] data : payLoadData) {
			if (isAvroFormat) {
				contentType = "application/vnd.kafka.avro." + kafkaProperties.getApiVersion() + "+json";
			} else {
				contentType = "application/vnd.kafka.json." + kafkaProperties.getApiVersion() + "+json";
			}

			// The configured retry count is passed to the client on every post.
			response = client.processPost(postDataUrl + topicName, data, contentType, kafkaProperties.getRetries());
			if (response != null) {
				response.close(); // the status stays readable; the connection goes back to the pool
				if (response.getStatus() == 200) {
					status = GGDataSource.Status.OK;
				} else {
					status = GGDataSource.Status.ABEND;
					break;
				}
			} else {
				status = GGDataSource.Status.ABEND;
				break;
			}
		}
		return status;
	}
	
	/**
	 * Resolves the topic and key from their templates, formats the operation into a fresh data
	 * holder, and hands it to the payload builder. A format exception is logged and returns ABEND
	 * without buffering anything. Counters rise only when the operation was buffered successfully.
	 */
	public GGDataSource.Status processOp(Tx tx, Op op) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		String topicName = this.kafkaProperties.getTopicMapping().performMapping(null,
				op , op.getTableName(), false,
				this.operationCountInfo);
		
		String msgKey = this.kafkaProperties.getKeyMapping().performMapping(null, op,
				op.getTableName(), false,
				this.operationCountInfo);

		NgFormattedData data = this.formatter.createNgFormattedData();

		try {
			this.formatter.formatOp(tx.getTransaction(), op.getOperation(), op.getTableMeta(), data);
		} catch (Exception formatException) {
			logger.error("Error occuired during the format. " + formatException.getMessage());
			status = GGDataSource.Status.ABEND;
		}
		if (status == GGDataSource.Status.OK) {
			status = processOperation(topicName, op.getTableName().getOriginalName(), msgKey, data);
		}
		if (status == GGDataSource.Status.OK) {
			countOperation(op.getOperation().getOpType());
		}
		return status;
		
	}

	/**
	 * Only I, U, D and T are counted; any other type changes no counter, including numOps.
	 */
	private void countOperation(String opType) {
		switch (opType) {
		case "I":
			kafkaProperties.incrementNumInserts();
			break;
		case "U":
			kafkaProperties.incrementNumUpdates();
			break;
		case "D":
			kafkaProperties.incrementNumDeletes();
			break;
		case "T":
			kafkaProperties.incrementNumTruncates();
			break;
		}
	}
	
	private GGDataSource.Status processOperation(String topicName, String tableName, String msgKey, NgFormattedData data) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		// The Avro builder receives no message key; only the JSON builder is given msgKey.
		if(isAvroFormat)
		{
			status=avroImpl.createPayloadData(topicName,tableName, data);		
		}
		else
		{
			status=jsonImpl.createPayloadData(topicName, tableName, msgKey, data);		
		}
		return status;
	} 

	
	@Override
  public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta)
  {	  
    logger.debug("Invoked Kafka Rest Proxy Handler method \"metaDataChanged\".");
    super.metaDataChanged(e, meta);
    // Only logs the event; no state here changes on a metadata change.
    logger.debug(new StringBuilder().append("Received metadata event: ").append(e).append("; current tables: ").append(meta.getTableNames().size()).toString());
    return GGDataSource.Status.OK;
  }

	/** {@inheritDoc} */
	@Override
	public void destroy() {
		super.destroy();
	}

	public String reportStatus() {
		logger.debug("Invoked Kafka Rest Proxy Handler method \"reportStatus\".");
		final StringBuilder sb = new StringBuilder();

		sb.append("Status report: mode=");
		sb.append(getMode());

		sb.append(", transactions=");
		sb.append(kafkaProperties.getNumTxs());
		sb.append(", operations=");
		// numOps is incremented only together with inserts, updates, deletes and truncates, so it
		// equals their sum.
		sb.append(kafkaProperties.getNumOps());
		sb.append(", inserts=");
		sb.append(kafkaProperties.getNumInserts());
		sb.append(", updates=");
		sb.append(kafkaProperties.getNumUpdates());
		sb.append(", deletes=");
		sb.append(kafkaProperties.getNumDeletes());
		sb.append(", truncates=");
		sb.append(kafkaProperties.getNumTruncates());
		sb.append(", ddl operations=");
		sb.append(kafkaProperties.getNumDdlOps());

		return sb.toString();
	}

}
