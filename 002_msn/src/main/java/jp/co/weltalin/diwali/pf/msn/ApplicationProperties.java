/*
 * Loads Properties for named modules from an S3 bucket and caches them per module name, using one
 * shared S3 client built from a local credentials file. The static initializer runs first: it
 * reads aws_s3_credentials.properties from whichever of two local directories exists, creates an
 * HTTPS client from the access key pair and an optional s3.endpoint, and aborts class loading if
 * either key is absent. Callers use readProperty or readAllProperty, which go through the lazily
 * created singleton. On a cache miss, reload confirms the object exists with a metadata request,
 * then fetches and parses it, and the result stays in the map from then on.
 */
package jp.co.weltalin.diwali.pf.msn;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ApplicationProperties {

	private static final String PROPERTIES_FILE_SUFFIX = ".properties";

	/**
	 * Created on the first getInstance call, and the static initializer makes that call itself, so
	 * the instance exists before any public method runs.
	 */
	private static ApplicationProperties applicationProperties = null;

	/**
	 * Must stay above the static block: static initializers run in textual order, and
	 * loadProperties logs while the block runs, so the logger has to be assigned first.
	 */
	private static Logger logger = Logger.getLogger(ApplicationProperties.class);

	/**
	 * Assigned once in the static block, and every S3 request in the class goes through this
	 * client.
	 */
	private static final AmazonS3 AWS_S3_CLIENT;
	
	
	/**
	 * Checked first for the credentials file, and PROPERTIES_FILE_DEFAULT_LOCATION is used only
	 * when this path does not exist.
	 */
	private static final String PROPERTIES_FILE_LOCATION = "/root/.aws_credentials";
	
	private static final String PROPERTIES_FILE_DEFAULT_LOCATION = "/home/deployuser/.aws_credentials";
	
	private static final String s3AccesskeyId;
	
	private static final String s3Secretkey;

	/**
	 * Module files are fetched from this bucket, with the module name plus .properties as the
	 * object key.
	 */
	private static final String AWS_S3_BUCKET_NAME = "msisdn-properties";
	
	private ApplicationProperties() {
	}

	private static ApplicationProperties getInstance() {
		if (applicationProperties == null) {
			applicationProperties = new ApplicationProperties();
		}
		return applicationProperties;
	}

	/**
	 * Maps the module name exactly as the caller passed it to its parsed Properties. Names are not
	 * normalized, so "sms" and "sms.properties" become separate entries that read the same S3
	 * object.
	 */
	private Map<String, Properties> applicationPropertiesMap = new HashMap<String, Properties>();

	
	static {
		ClientConfiguration clientConfig = new ClientConfiguration();
		// Reads the local credentials file before any client exists. A missing or unreadable file
		// gives an empty Properties, which then falls into the exception branch below.
		Properties properties = ApplicationProperties.getInstance().loadProperties("aws_s3_credentials");
		clientConfig.setProtocol(Protocol.HTTPS);
		
		AWSCredentials credentials = null;
		if(properties.containsKey("s3.accesskeyid") &&  properties.containsKey("s3.secretkey")){
			s3AccesskeyId = properties.getProperty("s3.accesskeyid");
			s3Secretkey = properties.getProperty("s3.secretkey");
			credentials = new BasicAWSCredentials(s3AccesskeyId, s3Secretkey);
		}else{
			// Throwing here fails class initialization, so the first use gets
			// ExceptionInInitializerError and every later use gets NoClassDefFoundError.
			throw new RuntimeException(String.format("unable to find aws_s3_credentials at Path: %s/aws_s3_credentials.properties", PROPERTIES_FILE_LOCATION));
		}
		
		
		
		AWS_S3_CLIENT = new AmazonS3Client(credentials,clientConfig);
		// An s3.endpoint entry in the credentials file overrides the regional default endpoint.
		AWS_S3_CLIENT.setEndpoint(properties.getProperty("s3.endpoint", "https://s3-ap-southeast-1.amazonaws.com"));
	}

	private String getProperty(String module, String property)
			throws Exception {
		return getProperty(module, property, "");
	}

	/**
	 * Takes the same cache-or-reload path as getProperty but hands back the cached Properties
	 * object itself, so changes a caller makes to it are seen by later lookups of that module.
	 */
	private synchronized Properties getAllProperties(String moduleName) {
		Properties properties = applicationPropertiesMap.get(moduleName);
		if (properties == null) {
			reload(moduleName);
		}
		return applicationPropertiesMap.get(moduleName);
	}

	private synchronized String getProperty(String module, String property,
			String defaultValue) throws Exception {
		// A null or empty module returns before any map lookup or S3 request.
		if (module == null || module.isEmpty()) {
			return defaultValue;
		}

		Properties properties = applicationPropertiesMap.get(module);
		if (properties == null) {
			reload(module);
		}

		properties = applicationPropertiesMap.get(module);
		if (properties == null) {
			return defaultValue;
		}

		// Example: for module "sms" and a property "url" missing from sms.properties, this returns
		// defaultValue, which is the empty string when called through the two-argument overload.
		return properties.getProperty(property, defaultValue);
	}

	/**
	 * Replaces any cached entry. A failed load throws before put, so the map keeps its previous
	 * contents.
	 */
	private synchronized void reload(String moduleName) {
		Properties properties = loadPropertiesFromAWSS3(moduleName);
		applicationPropertiesMap.put(moduleName, properties);
	}

	private Properties loadPropertiesFromAWSS3(String moduleName) {
		S3Object s3Object;

		// Example: "sms" becomes the key "sms.properties", while "sms.properties" is used
		// unchanged.
		if (!moduleName.endsWith(PROPERTIES_FILE_SUFFIX)) {
			moduleName = moduleName + PROPERTIES_FILE_SUFFIX;
		}

		Properties properties = new Properties();
		// The metadata request runs first, so a missing object leads to the RuntimeException in
		// the else branch instead of a failed GET.
		boolean isValidS3File = isValidS3File(moduleName);

		if (isValidS3File) {
			s3Object = AWS_S3_CLIENT
					.getObject(new GetObjectRequest(AWS_S3_BUCKET_NAME,
							moduleName));
			S3ObjectInputStream objectContent = s3Object.getObjectContent();

			if (objectContent == null) {
				logger.info("Unable to acquire input stream to read properties for module: "
						+ moduleName);
				throw new RuntimeException(
						String.format(
								"Exception while loading file from s3 file Name: %s",
								moduleName));
			}

			try {
				properties.load(objectContent);
			} catch (IOException e) {
				logger.error("Error reading properties file", e);
				throw new RuntimeException(
						String.format(
								"IOException while loading file from s3 file Name: %s",
								moduleName), e);
			} finally {
				// Closes the S3 stream even when load fails. A failure to close also throws, and
				// that exception replaces any IOException from load.
				if (objectContent != null) {
					try {
						objectContent.close();
					} catch (IOException e) {
						logger.error(
								String.format(
										"Error closing input stream for properties file: %s",
										moduleName), e);
						throw new RuntimeException(
								String.format(
										"IOException while closing input stream for properties file: %s",
										moduleName), e);
					}
				}
			}

		}else{
			throw new RuntimeException(
					String.format(
							"Exception while loading file from s3 file Name: %s",
							moduleName));
		}

		return properties;
	}
	
	/**
	 * Reads module.properties from the directory chosen by getExternalFileLocation. A missing,
	 * unreadable or malformed file is only logged, so the result is an empty or possibly partly
	 * filled Properties, never null.
	 */
	private Properties loadProperties(String module) {
		logger.debug("Loading properties for module: " + module);

		Properties properties = new Properties();
		InputStream moduleInputStream = null;
		String moduleFileName = constructFilePath(
				getExternalFileLocation(module), module
						+ PROPERTIES_FILE_SUFFIX);

		File moduleFile = new File(moduleFileName);
		if (moduleFile.exists() && moduleFile.canRead()) {
			logger.debug("Loading " + module + " properties from file: "
					+ moduleFileName);

			try {
				moduleInputStream = new FileInputStream(moduleFile);
			} catch (FileNotFoundException e) {
				logger.error(
						"Error reading properties from file: " + moduleFileName,
						e);

			}
		}

		if (moduleInputStream == null) {
			logger.error("Unable to acquire input stream to read properties for module: "
					+ module);
			return properties;
		}

		try {
			properties.load(moduleInputStream);
		} catch (IOException e) {
			logger.error("Error reading properties", e);

		} finally {
			if (moduleInputStream != null) {
				try {
					moduleInputStream.close();
				} catch (IOException e) {
					logger.error(
							"Error closing input stream for properties file", e);
				}
			}
		}
		return properties;
	}

	public static Properties readAllProperty(String moduleName) {
		return getInstance().getAllProperties(moduleName);
	}

	public static String readProperty(String module, String property)
			throws Exception {
		return getInstance().getProperty(module, property);
	}

	/**
	 * Sends a metadata request for the key in the fixed bucket. A 404 returns false, any other S3
	 * status is rethrown wrapped in a new AmazonS3Exception, and other service or client errors
	 * propagate unchanged.
	 */
	public static boolean isValidS3File(String path)
			throws AmazonS3Exception, AmazonServiceException {
		boolean isValidFile = true;
		try {
			AWS_S3_CLIENT.getObjectMetadata(AWS_S3_BUCKET_NAME, path);
		} catch (AmazonS3Exception s3e) {
			if (s3e.getStatusCode() == 404) {
				isValidFile = false;
			} else {
				throw new AmazonS3Exception(s3e.getMessage(), s3e);
			}
		}
		return isValidFile;
	}
	
	/**
	 * The module argument has no effect on the result, which depends only on whether
	 * PROPERTIES_FILE_LOCATION exists.
	 */
	private String getExternalFileLocation(String module) {
		if(new File(PROPERTIES_FILE_LOCATION).exists()){
			logger.info("PROPERTIES FILE LOCATION :"+PROPERTIES_FILE_LOCATION+" exist");
			return PROPERTIES_FILE_LOCATION;
		}
		else{
			logger.info("PROPERTIES FILE LOCATION :"+ApplicationProperties.PROPERTIES_FILE_DEFAULT_LOCATION+" exist");
			return ApplicationProperties.PROPERTIES_FILE_DEFAULT_LOCATION;
		}
	}
	
	/**
	 * Adds a slash only when dirPath lacks a trailing one, so "/root/.aws_credentials" plus
	 * "aws_s3_credentials.properties" gives
	 * "/root/.aws_credentials/aws_s3_credentials.properties". An empty dirPath would throw
	 * StringIndexOutOfBoundsException.
	 */
	private static String constructFilePath(String dirPath, String fileName) {
		String glueStr = (dirPath.charAt(dirPath.length() - 1) == '/') ? ""
				: "/";
		return dirPath + glueStr + fileName;
	}
	
	/**
	 * Returns a value read in the static block, which is non-null once the class has initialized,
	 * because the block throws when either key is missing.
	 */
	public static String getS3accesskeyid() {
		return s3AccesskeyId;
	}

	public static String getS3secretkey() {
		return s3Secretkey;
	}

}
