package org.obtarex.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Interface for handling XML documents
 * 
 */
public interface XMLHandler {

	/**
	 * Hands out the handler implementation.
	 */
	public static class Factory {
		public static XMLHandler getInstance() throws Exception {
			return new JaxpXMLHandler();
		}
	}

	/**
	 * Parses a File, InputStream or String into a document.
	 * 
	 * @param xml
	 * @param xsd
	 */
	public Document parse(Object xml, Document xsd);

	/**
	 * Writes a document to a File, OutputStream or Writer.
	 * 
	 * @param o
	 * @param xml
	 * @param xsd
	 */
	public void write(Object o, Document xml, Document xsd);

	/**
	 * Creates a document with an empty root element.
	 * 
	 * @param namespaceURI
	 * @param tagName
	 */
	public Document createDocument(String namespaceURI, String tagName);
	
	/**
	 * Serializes a document to a string.
	 * 
	 * @param xml
	 * @param xsd
	 */
	public String toString(Document xml, Document xsd);

	/**
	 * Concatenated text of the direct text children of an element.
	 * 
	 * @param element
	 */
	public String elementContent(Element element);
    
	/**
	 * First child element of parent with the given namespace and tag name.
	 * 
	 * @param parent
	 * @param namespaceURI
	 * @param tagName
	 */
	public Element firstElementChild(Node parent, String namespaceURI, String tagName);

    /**
     * Next sibling element of child with the given namespace and tag name.
     * 
     * @param child
     * @param namespaceURI
     * @param tagName
     */
    Element nextElementChild(Node child, String namespaceURI, String tagName);

}
