/*
 * Merges one FPDevices XML file into another in place. mergeXMLFiles parses both files, and
 * mergeNodesFPDevices copies element children of the extra file's first "device" element into the
 * base file's first "device" element. findDuplicateNode and getNodeName skip any child whose
 * "name" text already appears in the base. The merged base document is then written back over the
 * base file.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MergeFPDevices {

	public static final String XML_DEVICE_TAG = "device";       //$NON-NLS-1$
	public static final String XML_NAME_TAG   = "name";         //$NON-NLS-1$

	  /*
	   *   merge two xml files, the extra one into the base one
	   */
		public static int mergeXMLFiles(File baseXML, File extraXML) {
			// Any failure, from parsing through writing, is caught and reported as 0, while
			// success returns 1.
			try {
				TransformerFactory transFactory = TransformerFactory.newInstance();
				Transformer  transFormer = transFactory.newTransformer();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				factory.setXIncludeAware(false);
				DocumentBuilder builder = factory.newDocumentBuilder();

		        // The base file is overwritten only by the transform at the end, so a parse or
		        // merge failure leaves it unchanged.
		        Document baseDoc = builder.parse(baseXML);
		        // normalize document in memory
		        baseDoc.getDocumentElement().normalize();
		        Document extraDoc = builder.parse(extraXML);
		        // normalize document in memory
		        extraDoc.getDocumentElement().normalize();

		        mergeNodesFPDevices (baseDoc, extraDoc);

		        // normalize merged document in memory
		        baseDoc.normalize();

		        Source source = new DOMSource( baseDoc );
				// Writing the DOM back to the same file replaces the base contents with the
				// serialized merged document.
				Result dest = new StreamResult( baseXML );
				transFormer.transform( source, dest );

			} catch (Exception e) {
				return 0;
			}
			return 1;
		}

	/*
	   * Append the children of the first extra "device" element whose name is not
	   * already present to the first base "device" element - for FPDevices.xml
	   */
		private static void mergeNodesFPDevices(Document baseDoc, Document extraDoc) {
			// Only item(0) of each list is used, so a file with several device elements takes part
			// only through its first one.
			NodeList nodeBaseLst  = baseDoc.getElementsByTagName(XML_DEVICE_TAG);
			NodeList nodeExtraLst = extraDoc.getElementsByTagName(XML_DEVICE_TAG);
			NodeList baseChildList,extraChildList;
			baseChildList = nodeBaseLst.item(0).getChildNodes();
			extraChildList = nodeExtraLst.item(0).getChildNodes();
			List<Node> newNodes = new ArrayList<Node>();
			Element baseDocElmnt = (Element) nodeBaseLst.item(0);
			// For example, if the base device has children named A and B and the extra one has b
			// and C, then b matches B ignoring case, so only C is appended.
			for (int s = 0; s < extraChildList.getLength() ; s++) {
				if (extraChildList.item(s).getNodeType() == Node.ELEMENT_NODE) {
					Node migratingChild = extraChildList.item(s);
					if (!findDuplicateNode(migratingChild,baseChildList,XML_NAME_TAG)) {
						// importNode makes a deep copy owned by baseDoc, because a DOM node from
						// extraDoc cannot be appended to another document directly.
						migratingChild = baseDoc.importNode(migratingChild, true);
						newNodes.add(migratingChild);
					}
				}
			}
			// Appending after the loop leaves the live baseChildList unchanged during the search.
			// Candidates are therefore checked only against the original base children, and two
			// extra children with the same name are both added.
			for (Node node : newNodes){
				baseDocElmnt.appendChild(node);
			}
		}

		// a util function to get the text of the first child element named tagName
		private static String getNodeName(Node xmlNode, String tagName) {
			// Stays "" when no child element is named tagName, so two children without a name
			// element count as duplicates of each other.
			String nodeName = ""; //$NON-NLS-1$
			Node fstNode;
			NodeList childNodes = xmlNode.getChildNodes();
			for (int s = 0; s < childNodes.getLength(); s++) {
				fstNode = childNodes.item(s);
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					if (fstNode.getNodeName().equals(tagName)) {
						NodeList nameList = fstNode.getChildNodes();
						nodeName = nameList.item(0).getNodeValue();
						return nodeName;
					}
				}
			}
			return nodeName;
		}

		private static boolean findDuplicateNode(Node searchNode, NodeList origNodeList, String tagName) {
			int k;
			Node origNode;
			String searchNodeName = getNodeName(searchNode, tagName);
			String origNodeName; 
			for (k = 0; k < origNodeList.getLength(); k++) {
				origNode = origNodeList.item(k);
				if (origNode.getNodeType() == Node.ELEMENT_NODE) {
					origNodeName = getNodeName(origNode, tagName);
					// Only element nodes of the base list are compared, which skips whitespace
					// text nodes between them, and names match ignoring case.
					if (origNodeName.compareToIgnoreCase(searchNodeName)==0) {
						return true;
					}
				}
			}
			return false;
		}
}
