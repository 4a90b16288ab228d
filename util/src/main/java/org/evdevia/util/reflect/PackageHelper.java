/*
 * Lists the top-level classes in the same package as a given class by finding that class's .class
 * resource and scanning its directory or jar. Each matching class is loaded and initialized
 * through the given class's loader, and names containing '$' or '-' are skipped. Unsupported URL
 * protocols, unreadable jars and null failures are all reported as ClassNotFoundException.
 */
package org.evdevia.util.reflect;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

public abstract class PackageHelper {
	
	public static List<Class> getPackageClasses(final Class clazz) throws ClassNotFoundException {
		final List<Class> classes = new ArrayList<Class>();
		
		// packageName keeps the trailing dot so that a simple name can be appended: 'com.x.Foo'
		// gives 'com.x.'. A class in the default package gives an empty prefix, because
		// lastIndexOf returns -1.
		final int dotIndex = clazz.getName().lastIndexOf('.');
		final String packageName = clazz.getName().substring(0, dotIndex + 1);
		try {
			final ClassLoader classLoader = clazz.getClassLoader();
			final String classPath = clazz.getName().replace('.', '/') + ".class";
			// Classes from the bootstrap loader have a null loader, so the system resource lookup
			// is used for them instead.
			final URL resource = classLoader != null ? classLoader.getResource(classPath)
					: ClassLoader.getSystemResource(classPath);
			if (resource == null)
				throw new ClassNotFoundException("No resource for [" + classPath + "].");
			if ("file".equals(resource.getProtocol())) {
				final File clsFile = new File(URI.create(resource.toString()));
				final File directory = clsFile.getParentFile();
				if (directory == null || !directory.exists())
					throw new ClassNotFoundException("[" + packageName + "] does not appear to be a valid package");
				final String[] files = directory.list();
				for (int i = 0; i < files.length; i++) {
					// Skips nested and anonymous class files ('$') and names such as package-info
					// ('-'); the substring drops the six characters of '.class'.
					if (!files[i].endsWith(".class") || files[i].indexOf('$') >= 0 || files[i].indexOf('-') >= 0)
						continue;
					// removes the .class extension
					classes.add(Class
					        .forName(packageName + files[i].substring(0, files[i].length() - 6), true, classLoader));
				}
			}
			else if ("jar".equals(resource.getProtocol())) {
				// For a URL such as jar:file:/lib/a.jar!/com/x/Foo.class the path is
				// file:/lib/a.jar!/com/x/Foo.class, and cutting at '!' leaves file:/lib/a.jar.
				final int bangIndex = resource.getPath().indexOf('!');
				final String jarUrl = bangIndex < 0 ? resource.getPath() : resource.getPath().substring(0, bangIndex);
				// 'com.x.' becomes 'com/x/', so entries are matched by prefix, and the trailing
				// slash keeps entries under 'com/xy/' out.
				final String jPath = packageName.replace('.', '/');
				try {
					final URL jarResource = new URL(jarUrl);
					File jarFile = new File(jarResource.getFile());
					if (jarFile.exists() ) {
						try (JarFile jf = new JarFile(jarFile)) {
							Enumeration<JarEntry> entries = jf.entries();
							while (entries.hasMoreElements()) {
								JarEntry e = entries.nextElement();
								// A further '/' after the prefix marks a subpackage, which is
								// excluded, so only direct members of the package are loaded.
								if (e.getName().startsWith(jPath) && e.getName().indexOf('/', jPath.length()) < 0
										&& e.getName().endsWith(".class") && e.getName().indexOf('$', jPath.length()) < 0
										&& e.getName().indexOf('-', jPath.length()) < 0) {
									classes.add(Class.forName(
											packageName + e.getName().substring(jPath.length(), e.getName().length() - 6), true,
											classLoader));
								}
							}
						}
					}
					else {
						// When the URL does not name a file on disk, the jar is read in order from
						// the URL's stream with the same entry filter.
						try (JarInputStream jis = new JarInputStream(jarResource.openStream())) {
							JarEntry e;
							while ((e = jis.getNextJarEntry()) != null) {
								if (e.getName().startsWith(jPath) && e.getName().indexOf('/', jPath.length()) < 0
								        && e.getName().endsWith(".class") && e.getName().indexOf('$', jPath.length()) < 0
										&& e.getName().indexOf('-', jPath.length()) < 0)
									classes.add(Class.forName(packageName
											+ e.getName().substring(jPath.length(), e.getName().length() - 6), true,
											classLoader));
							}
						}
					}
				}
				catch (final MalformedURLException x) {
					throw new ClassNotFoundException("URL [" + resource + "] for package [" + packageName
							+ "] points to an invalid jar-file.");
				}
				catch (final IOException x) {
					throw new ClassNotFoundException("Error reading jar file [" + resource + "] for package ["
							+ packageName + "].", x);
				}
			}
			else
				throw new ClassNotFoundException("URL [" + resource + "] for package [" + packageName
						+ "] is neither a directory nor a jar-file resource.");
		}
		catch (final NullPointerException x) {
			throw new ClassNotFoundException("[" + packageName + "] does not appear to be a valid package.", x);
		}
		return classes;
	}
}
