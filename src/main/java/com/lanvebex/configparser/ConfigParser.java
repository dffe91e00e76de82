package com.lanvebex.configparser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provide a way to parse dynamically config.xml
 * At the first launch it load config.xml from MQL
 * Then it builds a dictionnary of couple tagName : attrName to their respective value and save it into ~/.configparser/attrDico.txt
 * 
 * This is mainly intended to be use through a command line
 */
public final class ConfigParser {

	private static final Logger logger = LoggerFactory.getLogger(ConfigParser.class);
	
	/**
	 * CONFIG_XML/ATTR_DICO contains path to config.xml and attrDico.txt
	 * They can be change here if needed so, but keep them in a folder that only the user can write
	 */
	private final String CONFIG_XML = System.getProperty("user.home") + "/.configparser/config.xml";
	private final String ATTR_DICO = System.getProperty("user.home") + "/.configparser/attrDico.txt";
	/**
	 * ATTR_DICO_TAG_NAME_ATTR_NAME_DELIMITER/ATTR_DICO_ATTR_NAME_ATTR_VALUE_DELIMITER contains delimer use in attrDico.txt between tagName, attrName and attr value
	 * They can be change here if needed so but it must be the same use when filling attrDico.txt
	 */
	private final String PATH_TO_MQL = "/scripts/mql";
	private final String ATTR_DICO_TAG_NAME_ATTR_NAME_DELIMITER = "-";
	private final String ATTR_DICO_ATTR_NAME_ATTR_VALUE_DELIMITER = ":";
	String matrixRmiPath;
	/**
	 * maxAgeInMinutes is the lifetime of attrDico.txt
	 * -1 means attrDico.txt never expires
	 */
	int maxAgeInMinutes;
	
	/**
	 * By default attrDico.txt never expires
	 * @param matrixRmiPath
	 * @throws ConfigParserException 
	 */
	public ConfigParser(String matrixRmiPath) throws ConfigParserException {
		this(matrixRmiPath, -1);
	}
	
	/**
	 * 
	 * @param matrixRmiPath path to matrixRmi
	 * @param maxAgeInMinutes attrDico lifetime
	 * @throws ConfigParserException 
	 */
	public ConfigParser(String matrixRmiPath, int maxAgeInMinutes) throws ConfigParserException {
		// Construction fails unless the mql script exists under matrixRmiPath.
		File mql = new File(matrixRmiPath + PATH_TO_MQL);
		if(!mql.exists()) {
			throw new ConfigParserException("Path to matrixRMI not valid," + matrixRmiPath + PATH_TO_MQL + "doesn't exists");
		} else {
			this.matrixRmiPath = matrixRmiPath;
		}
		
		this.maxAgeInMinutes = maxAgeInMinutes;
		new File(CONFIG_XML).getParentFile().mkdirs();
	}
	
	
	
	/**
	 * get collectionview url
	 * @return collectionview url it format: http://your_host:your_port+10
	 * @throws ConfigParserException 
	 */
	public String getCVUrl() throws ConfigParserException {
		return "http://" + getCVHost() + ":" + (getCVBaseport() + 10);
	}
	
	/**
	 * @return collectionview host
	 * @throws ConfigParserException 
	 */
	public String getCVHost() throws ConfigParserException {
		return getAttr("SERVER", "host");
	}
	
	/**
	 * @return collectionview BasePort
	 * @throws ConfigParserException 
	 */
	public int getCVBaseport() throws ConfigParserException {
		String baseport = getAttr("SERVER", "baseport");
		int res = -1;
		
		try {
		    res = Integer.parseInt(baseport);
		} catch (NumberFormatException e) {
			logger.error(e.getMessage());
			throw new ConfigParserException(e);
		}
		return res;
	}
	
	/**
	 * Public method to get attribute value from tag and attribute name
	 * And throw an exception if there's an error for the modal
	 * @param tagName
	 * @param attrName
	 * @return
	 * @throws ConfigParserException 
	 */
	public String getAttr(String tagName, String attrName) throws ConfigParserException {
		String res = "";

		reloadIfTooOld(this.maxAgeInMinutes);
		res = this.getAttrFromLocalFile(tagName, attrName);
		// An empty result from attrDico.txt falls back to config.xml, which also fills the
		// dictionary on first use.
		if (res.isEmpty()){
			res = this.getAttrFromConfigXml(tagName, attrName);
		}
		
		return res;
	}
	
	private String getAttrFromLocalFile(String tagName, String attrName) throws ConfigParserException {
		String res = "";
		File attrDict = new File(this.ATTR_DICO);
		if (attrDict.isFile()) {
			try (BufferedReader br = new BufferedReader(new FileReader(this.ATTR_DICO))) {
				String line = "";
				while(null != (line = br.readLine())) {
					if (line.startsWith(tagName + this.ATTR_DICO_TAG_NAME_ATTR_NAME_DELIMITER + attrName + this.ATTR_DICO_ATTR_NAME_ATTR_VALUE_DELIMITER)) {
						res = line.split(this.ATTR_DICO_ATTR_NAME_ATTR_VALUE_DELIMITER, 2)[1];
						break;
					}
				}
				
				return res;
				
			} catch (IOException e) {
				logger.error(e.getMessage());
				throw new ConfigParserException(e);
			}
		}
		
		return res;
	}
	
	/**
	 * This is first run
	 * 
	 * @param tagName
	 * @param attrName
	 * @return
	 * @throws ConfigParserException 
	 */
	private String getAttrFromConfigXml(String tagName, String attrName) throws ConfigParserException {
		String res = "";
		
		File configXml = new File(this.CONFIG_XML);		
		if (!configXml.isFile()) {
			loadConfigXmlFromMQL();
		}
		
		try {
			res = parseConfigXml(tagName, attrName);
		} catch (ConfigParserException e) {
			loadConfigXmlFromMQL();
			res = parseConfigXml(tagName, attrName);
		}
		
		// Empty values are never cached, so an attribute that is missing or empty is parsed from
		// config.xml on every call.
		if(!res.isEmpty()) {
			saveNewAttrToLocalFile(tagName, attrName, res);
		}

		return res;
	}
	
	private void loadConfigXmlFromMQL() throws ConfigParserException {
		// mql exports the search index configuration to the CONFIG_XML path.
		ProcessBuilder pb = new ProcessBuilder(this.matrixRmiPath + PATH_TO_MQL, "-t", "-c", "print system searchindex file " + CONFIG_XML);
		Map<String, String> env = pb.environment();
		env.put("HOME", this.matrixRmiPath + "/scripts");
		
		Process process = null;
		try {
			process = pb.start();
			// Waits for mql to finish so config.xml is fully written before it is parsed.
			if (process.waitFor() != 0) {
				throw new ConfigParserException("mql failed to export " + CONFIG_XML);
			}
		} catch (IOException | InterruptedException e) {
			logger.error(e.getMessage());
			throw new ConfigParserException(e);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
	
	
	
	private String parseConfigXml(String tagName, String attrName) throws ConfigParserException {
		String res = "";
		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are not resolved while reading config.xml.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		
		XMLStreamReader reader;
		try (InputStream stream = new FileInputStream(CONFIG_XML)) {
			reader = factory.createXMLStreamReader(stream);
			
			while (reader.hasNext()) {
		        reader.next();
		    	// Tag names match case-insensitively. The first element of that name carrying a
		    	// non-empty value for the attribute wins, and elements without it are skipped.
		    	if (reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equalsIgnoreCase(tagName) && reader.getAttributeCount() > 0) {
		    		res = reader.getAttributeValue(null, attrName);
		    		if (res == null) {
		    			res = "";
		    		}
		    		if (!res.isEmpty()) {
		    			break;
		    		}
		    	}
		    }
		    reader.close();

		} catch (XMLStreamException | IOException e) {
			logger.error(e.getMessage());
			throw new ConfigParserException(e);
		}
		
		return res;
	}
	
	private void saveNewAttrToLocalFile(String tagName, String attrName, String attrValue) throws ConfigParserException {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(this.ATTR_DICO, true))) {
		    // Writes one "tagName-attrName:value" line, e.g. "SERVER-host:myhost". This must stay
		    // in step with the split in getAttrFromLocalFile and the pattern in getTagAndAttrNamesFromLocalFile.
		    bw.append(tagName + this.ATTR_DICO_TAG_NAME_ATTR_NAME_DELIMITER + attrName + this.ATTR_DICO_ATTR_NAME_ATTR_VALUE_DELIMITER + attrValue);
		    bw.newLine();
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw new ConfigParserException(e);
		}
	}
	
	private void reloadIfTooOld(int maxAge) throws ConfigParserException {
		File attrDico = new File(this.ATTR_DICO);
		
		// A maxAge of -1 disables expiry. A missing attrDico.txt has nothing to expire.
		if (attrDico.exists() && maxAge != -1) {
			if (isTooOld(attrDico, maxAge)){
				loadConfigXmlFromMQL();
				// Keys are read before the file is deleted because the delete would lose them.
				// config.xml is refreshed first so the refetch below parses the new export.
				List<String> tagAndAttrName = getTagAndAttrNamesFromLocalFile();
				attrDico.delete();
				// Each key goes back through getAttr. The file no longer exists, so reloadIfTooOld
				// does nothing, and the first save recreates attrDico.txt with a fresh creation
				// time.
				refetchTagAndAttrNames(tagAndAttrName);
			}
		}
		
	}
	
	private boolean isTooOld(File file, int maxAge) throws ConfigParserException {
		Path path = file.toPath();
		BasicFileAttributes attributes = null;
	    try {
	      attributes = Files.readAttributes(path, BasicFileAttributes.class);
	    } catch (IOException e) {
	      logger.error(e.getMessage());
	      throw new ConfigParserException(e);
	    }
	    
	    Instant now = Instant.now();
	    // Converts minutes to seconds before comparing, e.g. maxAge 30 gives a cutoff 1800 seconds
	    // before now.
	    Instant maxAgeInstant = now.minusSeconds(maxAge * 60);
	    // Age is taken from the creation time, so lines appended later do not make attrDico.txt
	    // count as newer.
	    return attributes.creationTime().toInstant().isBefore(maxAgeInstant);
	}
	
	private List<String> getTagAndAttrNamesFromLocalFile() throws ConfigParserException {
		List<String> res = new ArrayList<>();
		
		try (BufferedReader br = new BufferedReader(new FileReader(this.ATTR_DICO))) {
			String line = "";
			// Only keys made of word characters on both sides of the delimiter are kept, e.g.
			// "SERVER-host". Other lines are not refetched.
			Pattern p = Pattern.compile("^(\\w+" + this.ATTR_DICO_TAG_NAME_ATTR_NAME_DELIMITER + "\\w+):");
			
			while(null != (line = br.readLine())) {
				Matcher m = p.matcher(line);
				if (m.find()) {
					res.add(m.group(1));
				}
			}
			
			return res;
			
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw new ConfigParserException(e);
		}
	}
	
	private void refetchTagAndAttrNames(List<String> names) throws ConfigParserException {
		for (String name : names) {
			// Splitting on the delimiter is safe here because the pattern above only lets word
			// characters into each part.
			getAttr(name.split(this.ATTR_DICO_TAG_NAME_ATTR_NAME_DELIMITER)[0], name.split(this.ATTR_DICO_TAG_NAME_ATTR_NAME_DELIMITER)[1]);
		}
	}

	/**
	 * MAIN TO TEST
	 */
	public static void main(String[] args) {
		ConfigParser configParser = null;
		
		try {
			
			// The second argument is optional. When it is absent or empty, attrDico.txt never
			// expires.
			if (args.length > 1 && !args[1].isEmpty()) {
				int maxAgeInMinutes = Integer.parseInt(args[1]);
				configParser = new ConfigParser(args[0], maxAgeInMinutes);
			} else {
				configParser = new ConfigParser(args[0]);
			}
			System.out.println(configParser.getCVUrl());
			
		} catch (NumberFormatException e) {
			System.out.println("Please enter a valid number for max age");
		}
		catch (ConfigParserException e1) {
			System.out.println("An error occured with ConfigParser please see ConfigParser.log");
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Inner non-static class, so each instance is tied to an enclosing ConfigParser.
	 */
	public class ConfigParserException extends Exception {
		private static final long serialVersionUID = 4783430073618858971L;
		
		public ConfigParserException(String message) {
			super(message);
		}
		
		public ConfigParserException(Exception e1) {
	        super(e1);
		}
		
	}

}
