/*
 * Pairs a name with a File, both set together through the one constructor.
 */
package au.com.cylalio.flow.usage

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

public class UsageArchive {
	String name
	File file
	
	/**
	 * Declaring this constructor removes Groovy's default no-argument and named-argument
	 * constructors, so both values must be passed here.
	 */
	UsageArchive(String archiveName, File archiveFile) {
		name = archiveName
		file = archiveFile
	}

	private static Log log = LogFactory.getLog('au.com.cylalio.flow.usage.UsageArchive')
}
