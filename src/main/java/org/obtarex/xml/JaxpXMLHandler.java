/*
 * Converts between XML text and DOM trees through one identity Transformer. parse reads a File,
 * InputStream or String into a new Document, and write sends a Document out to a File,
 * OutputStream or Writer. The transformer is built once in the constructor and both methods reuse
 * it. Checked TransformerException is rethrown as RuntimeException, so callers never have to catch
 * it.
 */
package org.obtarex.xml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Class for handling XML documents
 * 
 */
public class JaxpXMLHandler extends XMLHandlerBase {

	/**
	 * Shared by parse and write; newTransformer() with no stylesheet copies its source to its
	 * result unchanged.
	 */
	private Transformer transformer;
	/**
	 * Creates a new XMLHandler.
	 * @throws Exception 
	 */
	public JaxpXMLHandler() throws Exception {
		TransformerFactory factory = TransformerFactory.newInstance();
		// do not resolve external DTDs or entities while parsing
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		transformer = factory.newTransformer();
	}

	public Document parse(Object xml, Document xsd) {
		StreamSource source;
		
		// Chosen by runtime type; a null xml falls to the else branch, where getClass() throws
		// NullPointerException.
		if ( xml instanceof File ) {
			source = new StreamSource((File) xml);
		} else if ( xml instanceof InputStream ) {
			source = new StreamSource((InputStream) xml);
		} else if ( xml instanceof String ) {
			// A String is read as XML text through a StringReader, never as a file path or URI.
			source = new StreamSource(new StringReader((String) xml));
		} else {
			throw new RuntimeException("Cannot parse object of type " + xml.getClass().getName());
		}
		
		DOMResult result = new DOMResult();
		try {
			transformer.transform(source, result);
		} catch ( TransformerException e ) {
			throw new RuntimeException("Cannot parse", e);
		}
		
		// An empty DOMResult makes the transformer create a fresh Document node, which is why this
		// cast holds.
		return (Document) result.getNode();
	}

	public void write(Object o, Document xml, Document xsd) {
		DOMSource source = new DOMSource(xml);
		StreamResult result;
		
		// Same type dispatch as parse, but on the output side; a null target throws
		// NullPointerException in the else branch.
		if ( o instanceof File ) {
			result = new StreamResult((File) o);
		} else if ( o instanceof OutputStream ) {
			result = new StreamResult((OutputStream) o);
		} else if ( o instanceof Writer ) {
			result = new StreamResult((Writer) o);
		} else {
			throw new RuntimeException("Cannot write to object of type " + o.getClass().getName());
		}
		
		try {
			transformer.transform(source, result);
		} catch ( TransformerException e ) {
			throw new RuntimeException("Cannot write", e);
		}
	}

}
