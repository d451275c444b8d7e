/*
 * Supplies every XMLHandler method that can be built on parse and write, leaving subclasses to
 * implement just those two. createDocument writes the XML text and hands it to parse, and toString
 * sends write into an in-memory writer. The remaining helpers walk DOM child and sibling lists
 * directly, without going through parse or write.
 */
package org.obtarex.xml;

import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Abstract base class for handling XML documents
 * 
 */
abstract public class XMLHandlerBase implements XMLHandler {

	/**
	 * Creates a new XMLHandler.
	 */
	public XMLHandlerBase() {
	}

	/**
	 * Builds the root as text and lets parse turn it into a Document: namespace "urn:a" and tag
	 * "r" give <r xmlns="urn:a"></r>. Both values are inserted unescaped, so they must already be
	 * valid name and attribute text.
	 */
	public Document createDocument(String namespaceURI, String tagName) {
		Document doc;
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); 
		// A null or empty namespace leaves out the xmlns attribute, so the root has no namespace.
		if ( namespaceURI != null && namespaceURI.length() > 0 ) {
			xml.append("<").append(tagName).append(" xmlns=\"").append(namespaceURI).append("\"></").append(tagName).append(">");
			doc = parse(xml.toString(), null); 
		} else {
			xml.append("<").append(tagName).append("></").append(tagName).append(">");
			doc = parse(xml.toString(), null); 
		}
		
		return doc;
	}
	
	public String toString(Document xml, Document xsd) {
		StringWriter writer = new StringWriter();
		// Works because write accepts a Writer, which lets the output be gathered in memory.
		write(writer, xml, xsd);
		return writer.toString();
	}

	public String elementContent(Element element) {
		StringBuffer strBuf = new StringBuffer();
		// Only direct Text children count, CDATA sections included, so <a>x<b>y</b>z</a> gives
		// "xz". An element with no text children gives "".
		for ( Node currentChild = element.getFirstChild(); currentChild != null; currentChild = currentChild.getNextSibling() ) {
			if ( currentChild instanceof Text ) {
				strBuf.append(((Text) currentChild).getData());
			}
		}
		return strBuf.toString();
	}
    
    /**
     * firstElementChild
     * 
     * @param parent
     * @param namespaceURI
     * @param tagName
     */
    public Element firstElementChild(Node parent, String namespaceURI, String tagName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                // A null namespaceURI matches any namespace, while an element with no namespace
                // never equals a non-null one. getTagName includes any prefix, so "item" does not
                // find p:item.
                if (namespaceURI == null
                    || namespaceURI.equals(((Element) child).getNamespaceURI())) {
                    if (tagName.equals(((Element) child).getTagName())) {
                        return (Element) child;
                    }
                }
            }
        }
        return null;    
    }
    
    /**
     * nextElementChild
     * 
     * @param child
     * @param namespaceURI
     * @param tagName
     */
    public Element nextElementChild(Node child, String namespaceURI, String tagName) {
        // The search begins after child, not at it. Passing each returned element back in steps
        // through all matching siblings in order, and null marks the end.
        for (Node nextChild = child.getNextSibling(); nextChild != null; nextChild = nextChild.getNextSibling()) {
            if (nextChild instanceof Element) {
                if (namespaceURI == null
                    || namespaceURI.equals(((Element) nextChild).getNamespaceURI())) {
                    if (tagName.equals(((Element) nextChild).getTagName())) {
                        return (Element) nextChild;
                    }
                }
            }
        }
        return null;    
    }

}
