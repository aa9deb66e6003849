/*
 * Streams local files into a new jar at the target file. Callers open once, add each file, then
 * close; each addFile writes one top-level entry named after the file, stamped with its
 * modification time, and copies its bytes into the shared stream.
 */
package au.com.cylalio.flow.io

import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Helper class for building Jar files
 */
public class JarFile{
	private File targetFile
	private JarOutputStream jarStream = null
	private static Log log = LogFactory.getLog('au.com.cylalio.flow.io.JarFile')

	public JarFile(File targetFile){
		this.targetFile = targetFile
	}
	
	public void open() {
		// A second open is refused while a stream is held, so an open archive is never replaced.
		if (jarStream) throw new IllegalStateException("Cannot open jar stream as the stream is already open!!")
		jarStream = new JarOutputStream( new FileOutputStream(targetFile) )
	}
	
	public void addFile(File jarFileEntry){
		ZipEntry entry = new ZipEntry(jarFileEntry.getName())
		entry.setTime(jarFileEntry.lastModified())
		jarStream.putNextEntry(entry)
		copyFileToZipEntry(entry, jarFileEntry)
		jarStream.closeEntry()
	}
	
	private void copyFileToZipEntry(ZipEntry entry, File usageEntry){
		InputStream fileIn = new FileInputStream(usageEntry)
		try {
			byte[] buffer = new byte[4096]
			int read = 0
			// Copies in chunks of up to 4096 bytes into the current entry until read signals end
			// of file.
			while ( (read = fileIn.read( buffer )) > 0 ) {
				jarStream.write( buffer, 0, read )
			}
		} finally {
			if (fileIn) {
				fileIn.close()
			}
		}
	}
	
	public void close(){
		jarStream.close()
	}
}
