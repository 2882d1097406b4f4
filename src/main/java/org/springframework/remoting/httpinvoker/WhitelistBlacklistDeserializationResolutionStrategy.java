package org.springframework.remoting.httpinvoker;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * Implementation of a DeserializationResolutionStrategy that uses a whitelist and a blacklist
 * to determine if a particular class should be deserialized.
 * 
 */
public class WhitelistBlacklistDeserializationResolutionStrategy implements DeserializationResolutionStrategy {

	protected final Log logger = LogFactory.getLog(getClass());

	private static final String[] DEFAULT_WHITELIST = { ".*"
	};

	private static final String[] DEFAULT_BLACKLIST = {
			// InvokerTransformer with package name
			"^org\\.apache\\.commons\\.collections\\.functors\\.InvokerTransformer$",
			// InstantiateTransformer with package name
			"^org\\.apache\\.commons\\.collections\\.functors\\.InstantiateTransformer$",
			// InvokerTransformer with package name
			"^org\\.apache\\.commons\\.collections4\\.functors\\.InvokerTransformer$",
			// InstantiateTransformer with package name
			"^org\\.apache\\.commons\\.collections4\\.functors\\.InstantiateTransformer$",
			// Embedded Groovy runtime converted closures
			"^org\\.codehaus\\.groovy\\.runtime\\.ConvertedClosure$",
			// Embedded Groovy runtime method closures
			"^org\\.codehaus\\.groovy\\.runtime\\.MethodClosure$",
			// Spring bean ObjectFactory
			"^org\\.springframework\\.beans\\.factory\\.ObjectFactory$",
			// Annotation parser of Sun/Oracle jdk
			"^sun\\.reflect\\.annotation\\.AnnotationInvocationHandler$",
			// Xalan templates implementation in the Oracle jdk
			"^com\\.sun\\.org\\.apache\\.xalan\\.internal\\.xsltc\\.trax\\.TemplatesImpl$",
			// Spring's serializable type wrapper classes
			"^org\\.springframework\\.core\\.SerializableTypeWrapper.*"
	};

	private static final String REGEX_DELIM = "#";

	private static final String PROPERTY_PREFIX = "httpinvoker.deserialization";

	private static final String WHITELIST_PROPERTY = PROPERTY_PREFIX + ".whitelist";

	private static final String WHITELIST_OVERRIDE_PROPERTY = PROPERTY_PREFIX + ".whitelist.override";

	private static final String BLACKLIST_PROPERTY = PROPERTY_PREFIX + ".blacklist";

	private static final String BLACKLIST_OVERRIDE_PROPERTY = PROPERTY_PREFIX + ".blacklist.override";

	private static final String CONFIG_FILE_PROPERTY = PROPERTY_PREFIX + ".configfile";

	private final ConcurrentMap<String, Boolean> cachedResults = new ConcurrentHashMap<>(128, 0.75F, 32);

	private final Set<Pattern> whitelist = Collections.synchronizedSet(new HashSet<Pattern>());

	private final Set<Pattern> blacklist = Collections.synchronizedSet(new HashSet<Pattern>());

	/**
	 * Construct a new default instance of this class. The default list blacklists the "known-bad" class names.
	 * The lists can be overridden by system property settings.
	 * <p>This class will check the following system property values to determine if the user has overridden the default white or blacklist values:</p>
	 * <ul><li>httpinvoker.deserialization.whitelist.override</li>
	 * <li>httpinvoker.deserialization.whitelist</li>
	 * <li>httpinvoker.deserialization.blacklist.override</li>
	 * <li>httpinvoker.deserialization.blacklist</li></ul>
	 * <p>For the override system properties, any that are present will replace the default whitelist or blacklist and
	 * any regex values in the system property should be delimited using the '#' character.</p>
	 * <p>If no override property values are used, then the defaults are applied, then any system property value is appended:</br>
	 * For the whitelist, it will default to ".*" -- so all values are accepted.<br/>
	 * For the blacklist, the default is to deny the pre-listed "known-bad" class names.</p>
	 * <p>If the system property httpinvoker.deserialization.configfile is found, it will be read as a {@link java.util.Properties} file
	 * from that URL, and its values are used for any of the keys above that are not set as system properties.</p>
	 */
	public WhitelistBlacklistDeserializationResolutionStrategy() {
		// whitelist
		String sysWhitelistOverride = System.getProperty(WHITELIST_OVERRIDE_PROPERTY);
		String sysWhitelist = System.getProperty(WHITELIST_PROPERTY);
		// blacklist
		String sysBlacklistOverride = System.getProperty(BLACKLIST_OVERRIDE_PROPERTY);
		String sysBlacklist = System.getProperty(BLACKLIST_PROPERTY);

		// read the optional property file
		final Map<String, String> propsFromFile = readPropertyFile();
		// system properties take precedence, file values fill in the missing ones
		processProperties(
				sysWhitelistOverride == null ? propsFromFile.get(WHITELIST_OVERRIDE_PROPERTY) : sysWhitelistOverride,
				sysWhitelist == null ? propsFromFile.get(WHITELIST_PROPERTY) : sysWhitelist,
				sysBlacklistOverride == null ? propsFromFile.get(BLACKLIST_OVERRIDE_PROPERTY) : sysBlacklistOverride,
				sysBlacklist == null ? propsFromFile.get(BLACKLIST_PROPERTY) : sysBlacklist);
	}

	Map<String, String> readPropertyFile() {
		Map<String, String> props = Collections.emptyMap();
		final String filename = System.getProperty(CONFIG_FILE_PROPERTY);

		if (StringUtils.hasText(filename)) {
			try {
				URL url = new URL(filename);
				Properties fileProperties = new Properties();
				try (InputStream in = url.openStream()) {
					fileProperties.load(in);
				}
				props = new HashMap(fileProperties);
			} catch (MalformedURLException e) {
				logger.warn("Cannot read deserialization config file " + filename, e);
			} catch (IOException e) {
				logger.warn("Cannot read deserialization config file " + filename, e);
			}
		}

		return props;
	}

	protected void processProperties(String whitelistOverrideProp, String whitelistProp,
			String blacklistOverrideProp, String blacklistProp) {
		final boolean isDebug = logger.isDebugEnabled();
		if (isDebug) {
			logger.debug("Found system property deserialization whitelist override " + whitelistOverrideProp);
		}
		if (StringUtils.hasText(whitelistOverrideProp)) {
			// only apply the regexes from the override value
			for (String pattern : whitelistOverrideProp.split(REGEX_DELIM)) {
				addWhitelistEntry(pattern);
			}
		} else {
			if (isDebug) {
				logger.debug("No system property whitelist override found.");
			}
			// apply defaults
			for (String pattern : DEFAULT_WHITELIST) {
				addWhitelistEntry(pattern);
			}
			// add the system property entry
			if(StringUtils.hasText(whitelistProp)) {
				for (String pattern : whitelistProp.split(REGEX_DELIM)) {
					addWhitelistEntry(pattern);
				}
			}
		}

		if (isDebug) {
			logger.debug("Found system property deserialization blacklist override " + blacklistOverrideProp);
		}
		if(StringUtils.hasText(blacklistOverrideProp)) {
			// only apply the regexes from the override value
			for(String pattern : blacklistOverrideProp.split(REGEX_DELIM)) {
				addBlacklistEntry(pattern);
			}
		} else {
			if (isDebug) {
				logger.debug("No system property blacklist override found.");
			}
			// apply defaults
			for (String pattern : DEFAULT_BLACKLIST) {
				addBlacklistEntry(pattern);
			}
			// add the system property entry
			if(StringUtils.hasText(blacklistProp)) {
				for (String pattern : blacklistProp.split(REGEX_DELIM)) {
					addBlacklistEntry(pattern);
				}
			}
		}

		if(logger.isInfoEnabled()) {
			logger.info("Final deserialization whitelist is " + whitelist);
			logger.info("Final deserialization blacklist is " + blacklist);
		}
	}

	protected void addWhitelistEntry(String entry) {
		if (logger.isTraceEnabled()) {
			logger.trace("Adding whitelist entry " + entry);
		}
		whitelist.add(Pattern.compile(entry));
	}

	protected void addBlacklistEntry(String entry) {
		if (logger.isTraceEnabled()) {
			logger.trace("Adding blacklist entry " + entry);
		}
		blacklist.add(Pattern.compile(entry));
	}

	boolean isWhitelisted(String classname) {
		boolean isWhitelisted = false;
		for (Pattern whitelistPattern : whitelist) {
			if (whitelistPattern.matcher(classname).matches()) {
				if (logger.isTraceEnabled()) {
					logger.trace(String.format("Class %s is whitelisted for deserialization via pattern %s",
							classname, whitelistPattern));
				}
				isWhitelisted = true;
				break;
			}
		}
		return isWhitelisted;
	}

	boolean isBlacklisted(String classname) {
		boolean isBlacklisted = false;
		for (Pattern blacklistPattern : blacklist) {
			if (blacklistPattern.matcher(classname).matches()) {
				logger.error(String.format("Class %s is blacklisted from deserialization via pattern %s",
						classname, blacklistPattern));
				isBlacklisted = true;
				break;
			}
		}
		return isBlacklisted;
	}

	@Override
	public boolean shouldResolveClass(ObjectStreamClass classDesc) {
		boolean trace = logger.isTraceEnabled();

		Boolean result = cachedResults.get(classDesc.getName());

		if (result != null) {
			if (trace) {
				logger.trace(String.format("Found cached result %s for resolving class %s", result, classDesc.getName()));
			}
		} else {

			if (isBlacklisted(classDesc.getName())) {
				result = Boolean.FALSE;
			} else if (isWhitelisted(classDesc.getName())) {
				result = Boolean.TRUE;
			} else {
				// not whitelisted, so it's not allowed
				logger.error(String.format("Class %s is not whitelisted for deserialization, therefore deserialization is blocked.", classDesc.getName()));
				result = Boolean.FALSE;
			}
		}

		// cache the result
		if (cachedResults.putIfAbsent(classDesc.getName(), result) == null && trace) {
			logger.trace(String.format("Caching deserialization decision %s for class %s", result, classDesc.getName()));
		}

		return result;
	}
}
