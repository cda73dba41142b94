package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import com.ralvelor.s32ds.ext.rcp.p2.engine.ExtRcpP2Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Logging, stream, file and XML helpers shared by the actions. Messages go to the Eclipse log
 * under the bundle's id.
 */
@SuppressWarnings("restriction")
public class Util {

	public static void log(int severity, String message) {
		log(new Status(severity, ExtRcpP2Engine.BUNDLE_SYMBOLIC_NAME, message));
	}

	public static void logError(String message) {
		log(IStatus.ERROR, message);
	}

	public static void logError(String message, Throwable t) {
		log(new Status(IStatus.ERROR, ExtRcpP2Engine.BUNDLE_SYMBOLIC_NAME, message, t));
	}

	public static void logWarning(String message) {
		log(IStatus.WARNING, message);
	}

	private static void log(IStatus status) {
		Platform.getLog(Util.class).log(status);
	}

	/**
	 * Returns an ERROR status with the message, after logging it.
	 */
	public static IStatus createErrorMessage(String message) {
		IStatus status = new Status(IStatus.ERROR, ExtRcpP2Engine.BUNDLE_SYMBOLIC_NAME, message);
		log(status);
		return status;
	}

	/**
	 * The system temp folder, ending in a separator.
	 */
	public static String getTempFolder() {
		String temp = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		return temp.endsWith(File.separator) ? temp : temp + File.separator;
	}

	public static int copyStream(InputStream in, boolean closeIn, OutputStream out, boolean closeOut) throws IOException {
		return org.eclipse.equinox.internal.p2.touchpoint.natives.Util.copyStream(in, closeIn, out, closeOut);
	}

	/**
	 * Appends only when the output stream was opened for appending.
	 */
	public static int apendStream(InputStream in, boolean closeIn, OutputStream out, boolean closeOut) throws IOException {
		return copyStream(in, closeIn, out, closeOut);
	}

	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The part of the name after the last dot, "" when there is none.
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1); //$NON-NLS-1$
	}

	/**
	 * Appends to the base root each element child of the extra root that the base root does not
	 * already hold, and writes the base file back.
	 */
	public static void mergeXMLFiles(File baseXML, File extraXML) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document baseDoc = builder.parse(baseXML);
			Element baseRoot = baseDoc.getDocumentElement();
			NodeList extraChildren = builder.parse(extraXML).getDocumentElement().getChildNodes();
			for (int i = 0; i < extraChildren.getLength(); i++) {
				Node extra = extraChildren.item(i);
				if (extra.getNodeType() == Node.ELEMENT_NODE && !holds(baseRoot, extra)) {
					baseRoot.appendChild(baseDoc.importNode(extra, true));
				}
			}
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(baseDoc), new StreamResult(baseXML));
		} catch (Exception e) {
			logError(NLS.bind(Messages.merge_failed, baseXML.getPath()), e);
		}
	}

	private static boolean holds(Element root, Node node) {
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isEqualNode(node)) {
				return true;
			}
		}
		return false;
	}
}
