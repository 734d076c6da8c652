/*
 * Holds the handler's configuration values with their defaults, and the counters it reports. The
 * topic and key mappers are built lazily from their templates on the first request and then
 * reused.
 */
package oracle.goldengate.handler.kafka.restproxy;

import oracle.goldengate.datasource.mapping.TemplateNameMapper;

public class KafkaRestProxyHandlerProperties {


	/**
	 * Passed to the client on every post; init's summary treats any value above zero as retries
	 * being enabled.
	 */
	private int retries = 3; //default
	
	
	/**
	 * Only read by init's configuration summary, which picks its message from this flag.
	 */
	private boolean treatAllColumnsAsStrings = false; // default to false
	
	
	private boolean mapLargeNumbersAsStrings = false; // default to false

	
	private String postDataURL;
	/**
	 * Inserted into the content type, for example "application/vnd.kafka.avro.v2+json".
	 */
	private String apiVersion="v2";
	
	/**
	 * Megabytes; the handler converts this to bytes.
	 */
	private double payLoadSize=5;
	
	/**
	 * Templates stay null until set; each mapper is parsed from whatever its template holds at the
	 * moment it is first requested.
	 */
	private String topicTemplate = null;
	private TemplateNameMapper topicNameMapper = null;
	private String keyTemplate = null;
	private TemplateNameMapper keyNameMapper = null;
	

	
	  private PkHandling pkHandling = PkHandling.PK_ABEND;
	  
	 
	  /**
	   * numOps rises together with each insert, update, delete and truncate increment, but not
	   * with transaction, DDL or client-wait increments.
	   */
	  private long numOps = 0L;
	  private long numTxs = 0L;
	  private long numInserts = 0L;
	  private long numUpdates = 0L;
	  private long numDeletes = 0L;
	  private long numTruncates = 0L;
	  private long numDdlOps = 0L;
	  private long numClientWaits = 0L;
	  
		public void setPayLoadSize(double payLoadSize) {
			this.payLoadSize = payLoadSize;
		}
		public double getPayLoadSize() {
			return payLoadSize;
		}
		
		  public void setMapLargeNumbersAsStrings(boolean mapLargeNumbersAsStrings)
		  {
		    this.mapLargeNumbersAsStrings = mapLargeNumbersAsStrings;
		  }
		  
		  public boolean isMapLargeNumbersAsStrings()
		  {
		    return this.mapLargeNumbersAsStrings;
		  }
		  
		  public void setApiVersion(String apiVersion)
		  {
		    this.apiVersion = apiVersion;
		  }
		  
		  public String getApiVersion()
		  {
		    return this.apiVersion;
		  }
		 		  
		  public void setTopicMappingTemplate(String topicTemplate)
		  {
		    this.topicTemplate = topicTemplate;
		  }
		  
		  public String getTopicMappingTemplate()
		  {
		    return this.topicTemplate;
		  }
		  
		  public void setKeyMappingTemplate(String keyTemplate)
		  {
		    this.keyTemplate = keyTemplate;
		  }
		  
		  public String getKeyMappingTemplate()
		  {
		    return this.keyTemplate;
		  }
		  
		  
		  public void setPostDataURL(String postDataURL)
		  {
		    this.postDataURL = postDataURL;
		  }
		  
		  public String getPostDataURL()
		  {
		    return this.postDataURL;
		  }
		  
		   public int getRetries() {
				return retries;
			}

			public void setRetries(int retries) {
				this.retries = retries;
			}
			

			public void setTreatAllColumnsAsStrings(boolean allColumnsAsStrings) {
				this.treatAllColumnsAsStrings = allColumnsAsStrings;
			}
			
			public boolean getTreatAllColumnsAsStrings() {
				return this.treatAllColumnsAsStrings;
			}

			
			  public long getNumOps()
			  {
			    return this.numOps;
			  }
			  
			  public long getNumTxs()
			  {
			    return this.numTxs;
			  }
			  
			  public void incrementNumTxs()
			  {
			    this.numTxs += 1L;
			  }
			  
			  public long getNumInserts()
			  {
			    return this.numInserts;
			  }
			  
			  public void incrementNumInserts()
			  {
			    this.numOps += 1L;
			    this.numInserts += 1L;
			  }
			  
			  public long getNumUpdates()
			  {
			    return this.numUpdates;
			  }
			  
			  public void incrementNumUpdates()
			  {
			    this.numOps += 1L;
			    this.numUpdates += 1L;
			  }
			  
			  public long getNumDeletes()
			  {
			    return this.numDeletes;
			  }
			  
			  public void incrementNumDeletes()
			  {
			    this.numOps += 1L;
			    this.numDeletes += 1L;
			  }
			  
			  public long getNumTruncates()
			  {
			    return this.numTruncates;
			  }
			  
			  public void incrementNumTruncates()
			  {
			    this.numOps += 1L;
			    this.numTruncates += 1L;
			  }
			  			  
			  public void incrementDdlOps()
			  {
			    this.numDdlOps += 1L;
			  }
			  
			  public long getNumDdlOps()
			  {
			    return this.numDdlOps;
			  }
			  
			  public void incrementClientWaits()
			  {
			    this.numClientWaits += 1L;
			  }
			  
			  public long getNumClientWaits()
			  {
			    return this.numClientWaits;
			  }

			  /**
			   * The first call builds and caches the mapper, so setting the topic template after
			   * that point no longer changes the mapping.
			   */
			  public TemplateNameMapper getTopicMapping()
			  {
			    if (this.topicNameMapper == null) {
			      instantiateTopicMapping();
			    }
			    return this.topicNameMapper;
			  }
			  
			  /**
			   * Same lazy build-and-cache rule as the topic mapper, applied to the key template.
			   */
			  public TemplateNameMapper getKeyMapping()
			  {
			    if (this.keyNameMapper == null) {
			      instantiateKeyMapping();
			    }
			    return this.keyNameMapper;
			  }
			  
			  /**
			   * parseTemplate receives null when no topic template was set.
			   */
			  private void instantiateTopicMapping()
			  {
			    this.topicNameMapper = new TemplateNameMapper();
			    this.topicNameMapper.parseTemplate(this.topicTemplate);
			  }
			  
			  private void instantiateKeyMapping()
			  {
			    this.keyNameMapper = new TemplateNameMapper();
			    this.keyNameMapper.parseTemplate(this.keyTemplate);
			  }
			  
			  public PkHandling getPkUpdateHandling()
			  {
			    return this.pkHandling;
			  }
			 
		  
		  

		
	
}
