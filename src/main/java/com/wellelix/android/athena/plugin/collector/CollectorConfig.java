/*
 * Turns flat plugin_collector_* settings into checked lists of headers and collection operations,
 * and forwards other lookups to the wrapped provider. The constructor splits each id list with
 * Utilities.splitArgs, builds one Header or Operation from the keys prefixed with each id, and
 * then makes both lists unmodifiable. A bad header aborts construction with ConfigException. A bad
 * operation is logged and its id is recorded in errors, so the remaining operations still load.
 */
package com.wellelix.android.athena.plugin.collector;

import android.content.Context;
import android.util.Log;

import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CollectorConfig
	implements ConfigProvider
{
	/**
	 * The constructor refuses any header whose name matches one of these, ignoring case.
	 */
	private static String[] reservedHeaderNames =
		new String[] { "SampleTime", "DeviceID", "ErrorType", "ErrorText", "SampleData" };

	private ConfigProvider settings = null;
	private List<Header> headers = null;
	private List<Operation> operations = null;
	/**
	 * The constructor fills this with the ids of operations that failed to load, plus a marker
	 * entry when the id list is empty; getErrors returns this same list.
	 */
	public List<String> errors= null;
	private Context context = null;
	
	public class Header
	{
		private String name = null;
		private String value = null;

		/**
		 * Reads <prefix>_name, which must not be empty, and <prefix>_value, which may be empty.
		 */
		public Header(String prefix)
		{
			name = getSetting(prefix + "_name");
			if (name.length() == 0)
			{
				throw new ConfigException("Missing Value: " + prefix + "_name");
			}
			value = getSetting(prefix + "_value");
		}

		@Override
		public boolean equals(Object o)
		{
			// Headers are equal when their names match ignoring case, which is how the constructor
			// spots duplicates such as Accept and ACCEPT.
			return (o instanceof Header)
				? ((Header)o).getName().equalsIgnoreCase(name)
				: super.equals(o);
		}

		@Override
		public int hashCode()
		{
			return name.hashCode();
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}
	}

	public class Operation
	{
		private String operationId      = null;
		private String sampleSource     = null;
		private String sampleParams     = null;
		private long sampleInterval     = 0;
		private long uploadInterval     = 0;
		private int uploadQueueSize     = 0;
		private int uploadRetryCount    = 0;
		private long uploadRetryDelay   = 0;

		private String soapServer       = null;
		private String soapAction       = null;
		private String soapMethod       = null;
		private String soapNamespace    = null;
		private String soapArrayName    = null;
		private String soapArrayType    = null;
		private String soapCompression  = null;
		
		/**
		 * Reads each <prefix>_* key in turn and throws ConfigException naming the first key that
		 * is missing or out of range, so no partly read Operation is ever returned.
		 */
		public Operation(String prefix)
		{
			operationId = getSetting(prefix + "_operation_id");
			if (operationId.length() == 0)
			{
				throw new ConfigException("Missing Value: " + prefix + "_operation_id");
			}

			sampleSource = getSetting(prefix + "_sample_source");
			if (sampleSource.length() == 0)
			{
				throw new ConfigException("Missing Value: " + prefix + "_sample_source");
			}
			sampleParams = getSetting(prefix + "_sample_params");
			if (sampleParams.length() == 0)
			{
				throw new ConfigException("Missing Value: " + prefix + "_sample_params");
			}
			
			try
			{
				// Parse failures and range failures both become NumberFormatException, so both
				// give the same Invalid Value message. The range is checked before scaling: for
				// example, 60 passes and is stored as 60000.
				sampleInterval = Utilities.parseIntWithUnits(getSetting(prefix + "_sample_interval"));
				if ((sampleInterval < 0) || (sampleInterval > 604800)) //1d=86400s 1w=604800s
				{
					throw new NumberFormatException();
				}
				sampleInterval *= 1000L;
			}
			catch (NumberFormatException ex)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_sample_interval");
			}
			try
			{
				uploadInterval = Utilities.parseIntWithUnits(getSetting(prefix + "_upload_interval"));
				if ((uploadInterval < 0) || (uploadInterval > 604800)) //1d=86400s 1w=604800s
				{
					throw new NumberFormatException();
				}
				uploadInterval *= 1000L;
			}
			catch (NumberFormatException ex)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_upload_interval");
			}
			try
			{
				// Unlike the intervals, queue size and retry count are stored as parsed with no
				// scaling, within 0 to 100 and 0 to 10.
				uploadQueueSize = Utilities.parseIntWithUnits(getSetting(prefix + "_upload_queue_size"));
				if ((uploadQueueSize < 0) || (uploadQueueSize > 100))
				{
					throw new NumberFormatException();
				}
			}
			catch (NumberFormatException ex)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_upload_queue_size");
			}
			try
			{
				uploadRetryCount = Utilities.parseIntWithUnits(getSetting(prefix + "_upload_retry_count"));
				if ((uploadRetryCount < 0) || (uploadRetryCount > 10))
				{
					throw new NumberFormatException();
				}
			}
			catch (NumberFormatException ex)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_upload_retry_count");
			}
			try
			{
				uploadRetryDelay = Utilities.parseIntWithUnits(getSetting(prefix + "_upload_retry_delay"));
				// The retry delay has a lower cap than the two intervals, 86400 before scaling, so
				// it is at most 86,400,000 after multiplying by 1000.
				if ((uploadRetryDelay < 0) || (uploadRetryDelay > 86400)) //1d=86400s 1w=604800s
				{
					throw new NumberFormatException();
				}
				uploadRetryDelay *= 1000L;
			}
			catch (NumberFormatException ex)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_upload_retry_delay");
			}
			
			soapServer = getSetting(prefix + "_soap_server");
			if (soapServer.length() == 0)
			{
				throw new ConfigException("Missing Value: " + prefix + "_soap_server");
			}
			soapAction = getSetting(prefix + "_soap_action");
			if (soapAction.length() == 0)
			{
				throw new ConfigException("Missing Value: " + prefix + "_soap_action");
			}
			soapMethod = getSetting(prefix + "_soap_method");
			if (soapMethod.length() == 0)
			{
				throw new ConfigException("Missing Value: " + prefix + "_soap_method");
			}
			soapNamespace = getSetting(prefix + "_soap_namespace");
			if (soapNamespace.length() == 0)
			{
				throw new ConfigException("Missing Value: " + prefix + "_soap_namespace");
			}
			soapArrayName = getSetting(prefix + "_soap_array_name");
			if (soapArrayName.length() == 0)
			{
				throw new ConfigException("Missing Value: " + prefix + "_soap_array_name");
			}
			soapArrayType = getSetting(prefix + "_soap_array_type");
			if (soapArrayType.length() == 0)
			{
				throw new ConfigException("Missing Value: " + prefix + "_soap_array_type");
			}
			soapCompression = getSetting(prefix + "_soap_compression");
			// Compression is optional: empty is allowed, otherwise only gzip or none, matched
			// case-sensitively, so GZIP is rejected.
			if ((soapCompression.length() > 0)
				&& !(soapCompression.equals("gzip") || soapCompression.equals("none")))
			{
				throw new ConfigException("Invalid Value: " + prefix + "_soap_compression");
			}
		}

		@Override
		public boolean equals(Object o)
		{
			// Operations match by id ignoring case, and the constructor uses this rule to refuse
			// duplicate ids.
			return (o instanceof Operation)
				? ((Operation)o).getOperationId().equalsIgnoreCase(operationId)
				: super.equals(o);
		}

		@Override
		public int hashCode()
		{
			return operationId.hashCode();
		}

		public String getOperationId()
		{
			return operationId;
		}

		public String getSampleSource()
		{
			return sampleSource;
		}

		public String getSampleParams()
		{
			return sampleParams;
		}

		public long getSampleInterval()
		{
			return sampleInterval;
		}

		public long getUploadInterval()
		{
			return uploadInterval;
		}

		public int getUploadQueueSize()
		{
			return uploadQueueSize;
		}

		public int getUploadRetryCount()
		{
			return uploadRetryCount;
		}

		public long getUploadRetryDelay()
		{
			return uploadRetryDelay;
		}

		public String getSoapServer()
		{
			return soapServer;
		}

		public String getSoapAction()
		{
			return soapAction;
		}

		public String getSoapMethod()
		{
			return soapMethod;
		}

		public String getSoapNamespace()
		{
			return soapNamespace;
		}

		public String getSoapArrayName()
		{
			return soapArrayName;
		}

		public String getSoapArrayType()
		{
			return soapArrayType;
		}

		public String getSoapCompression()
		{
			return soapCompression;
		}
	}

	public CollectorConfig(Context context, ConfigProvider config)
	{
		if (config == null) throw new NullPointerException();

		this.context = context;
		this.settings = config;
		
		this.headers = new ArrayList<Header>();
		// Each id names a key group: id x reads plugin_collector_header_x_name and
		// plugin_collector_header_x_value. A duplicate or reserved name throws out of the
		// constructor, because this loop has no catch.
		for (String id : Utilities.splitArgs(getSetting("plugin_collector_header")))
		{
			Header header = new Header("plugin_collector_header" + "_" + id);
			if (headers.contains(header))
			{
				throw new ConfigException("Duplicate Header Name: " + header.getName());
			}
			for (String name : reservedHeaderNames)
			{
				if (name.equalsIgnoreCase(header.getName()))
				{
					throw new ConfigException("Reserved Header Name: " + header.getName());
				}
			}
			headers.add(header);
		}
		// The list is wrapped only after it is filled, so callers of getHeaders cannot add or
		// remove entries.
		this.headers = Collections.unmodifiableList(headers);

		this.operations = new ArrayList<Operation>();
		this.errors = new ArrayList<String>();
		String[] opr = Utilities.splitArgs(getSetting("plugin_collector_operation"));
		// An empty id list is only recorded as an error here; the fallback below still supplies
		// one operation.
		if (opr.length == 0) errors.add("Empty OperationsList");
		for (String id : opr)
		{
			// The duplicate check throws inside the try, so a repeated id is handled like any
			// other bad operation. For ids a b a, the third entry adds a to errors and the list
			// keeps two operations.
			try
			{
				Operation operation = new Operation("plugin_collector_operation" + "_" + id);
				if (operations.contains(operation))
				{
					throw new ConfigException("Duplicate Operation ID: " + operation.getOperationId());
				}
				operations.add(operation);
			}
			catch (ConfigException ex)
			{
				errors.add(id);
				Utilities.logToHost(context, Log.ERROR, "EXAMPLECORP MDM: CollectorConfig", ex.toString());
			}
		}
		// If no operation loaded, one is built from the plugin_collector_operation_config keys.
		// This call is outside the try, so if those keys are also invalid the ConfigException
		// escapes the constructor.
		if (operations.isEmpty()) operations.add(new Operation("plugin_collector_operation_config"));
		this.operations = Collections.unmodifiableList(operations);
	}

	@Override
	public String getValue(String key)
	{
		return settings.getSetting(key);
	}

	@Override
	public String[] matchKeys(String key)
	{
		return settings.getSettingArray(key);
	}

	public List<Header> getHeaders()
	{
		return headers;
	}

	public List<Operation> getOperations()
	{
		return operations;
	}

	public List<String> getErrors()
	{
		return errors;
	}
}
