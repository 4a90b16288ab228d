/*
 * Maps request paths to regular files below a configured directory. setDirName enables lookups.
 * resolveResource strips one leading slash or backslash and an optional prefix, refuses parent
 * references and drive-letter paths, and returns a FileHttpResource. It returns null when the
 * resolver is disabled, the path lies outside the prefix, or the path is not a file.
 */
package org.evdevia.util.http;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileResourceResolver resolves resource paths to files from a directory.
 */
public class FileResourceResolver implements HttpResourceResolver
{
	private static final Logger log = LoggerFactory.getLogger(FileResourceResolver.class);

	private String resourcePrefix;
	private String dirName;
	private File directory;

	public String getDirName()
	{
		return dirName;
	}

	public void setDirName(String dirName)
	{
		this.dirName = dirName;
		// A null or empty dirName disables the resolver, and resolveResource then returns null for
		// every path.
		if (this.dirName == null || this.dirName.isEmpty())
			this.directory = null;
		else {
			this.directory = new File(this.dirName);
			log.info("Setting up resource resolver for path [{}].", directory);
		}
	}

	public String getResourcePrefix()
	{
		return resourcePrefix;
	}

	public void setResourcePrefix(String resourcePrefix)
	{
		this.resourcePrefix = resourcePrefix;
	}

	@Override
	public HttpResource resolveResource(String finalPath, int bufferSize) throws IOException
	{
		if (directory == null)
			return null;
		String relPath;
		if (finalPath.startsWith("/") || finalPath.startsWith("\\"))
			relPath = finalPath.substring(1);
		else
			relPath = finalPath;
		if (resourcePrefix != null) {
			if (!relPath.startsWith(resourcePrefix)) {
				if (log.isDebugEnabled())
					log.debug("Resource [{}] does not start with [{}].", relPath, resourcePrefix);
				return null;
			}
			// For example, the prefix 'dl/' turns '/dl/a/b.txt' into 'a/b.txt', while
			// 'other/b.txt' returns null.
			relPath = relPath.substring(resourcePrefix.length());
		}
		if (log.isDebugEnabled())
			log.debug("Looking up resource [{}] in [{}]", relPath, directory);
		// refuse parent references and absolute drive-letter paths
		if (relPath.contains("..") || (relPath.length() >= 2 && ((relPath.charAt(0) >= 'a' && relPath.charAt(0) <= 'z')
				|| (relPath.charAt(0) >= 'A' && relPath.charAt(0) <= 'Z')) && relPath.charAt(1) == ':'
				&& (relPath.length() <= 2 || relPath.charAt(2) == '/' || relPath.charAt(2) == '\\')))
			throw new SecurityException("Invalid path traversal.");

		final File file = new File(directory, relPath);
		// Directories and missing paths return null rather than throwing an error.
		if (!file.isFile()) {
			if (log.isDebugEnabled())
				log.debug("Resource [{}] is not a file.", file);
			return null;
		}
		if (log.isDebugEnabled())
			log.debug("Delivering resource [{}] from [{}].", relPath, file);
		return new FileHttpResource(file, bufferSize);
	}
}
