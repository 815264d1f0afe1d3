// Stand-in for the ThingWorx platform: imports one part's extension zip, creates and starts its Thing,
// and serves the services named on standard input, each call on a thread of its own.
package com.thingworx.things;

import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlatformHost {

	/** Usage: PlatformHost extension.zip, then one "ServiceName [argument ...]" a line. */
	public static void main(String[] args) throws Exception {
		Thing thing;
		try (ZipFile extension = new ZipFile(args[0])) {
			Document metadata = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(extension.getInputStream(extension.getEntry("metadata.xml")));
			Element jarResource = (Element) metadata.getElementsByTagName("FileResource").item(0);
			Element template = (Element) metadata.getElementsByTagName("ThingTemplate").item(0);
			Path jar = Files.createTempFile(template.getAttribute("name"), ".jar");
			jar.toFile().deleteOnExit();
			Files.copy(extension.getInputStream(extension.getEntry("lib/common/" + jarResource.getAttribute("file"))), jar,
					StandardCopyOption.REPLACE_EXISTING);
			ClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, PlatformHost.class.getClassLoader());
			thing = (Thing) loader.loadClass(template.getAttribute("className")).getDeclaredConstructor().newInstance();
			thing._name = template.getAttribute("name");
		}
		thing.startThing();

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = input.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (!words[0].isEmpty()) {
				// A call still waiting after a second prints when it returns; the next line is read meanwhile.
				Thread call = new Thread(() -> System.out.println(serve(thing, words)));
				call.setDaemon(true);
				call.start();
				call.join(1000);
			}
		}
		thing.stopThing();
	}

	private static String serve(Thing thing, String[] words) {
		for (Method service : thing.getClass().getMethods()) {
			ThingworxServiceDefinition definition = service.getAnnotation(ThingworxServiceDefinition.class);
			if (definition != null && definition.name().equals(words[0])) {
				Object[] arguments = new Object[service.getParameterCount()];
				for (int i = 0; i < arguments.length && i + 1 < words.length; i++) {
					arguments[i] = words[i + 1];
				}
				try {
					Object result = service.invoke(thing, arguments);
					StringBuilder shown = new StringBuilder(words[0] + " -> ");
					if (result instanceof InfoTable) {
						shown.append(((InfoTable) result).getRows().size()).append(" rows");
						for (ValueCollection row : ((InfoTable) result).getRows()) {
							shown.append(System.lineSeparator()).append("  ").append(row);
						}
					} else {
						shown.append(result);
					}
					return shown.toString();
				} catch (InvocationTargetException e) {
					return words[0] + " failed: " + e.getCause();
				} catch (Exception e) {
					return words[0] + " failed: " + e;
				}
			}
		}
		return words[0] + " failed: no such service";
	}
}
