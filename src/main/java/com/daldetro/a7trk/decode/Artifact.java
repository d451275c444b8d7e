package com.daldetro.a7trk.decode;

import java.io.File;

import org.obtarex.xml.XMLHandler;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Artifact {
	private String id;
	private String description;
	
	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public Artifact(String filename) throws Exception {
		XMLHandler handler = XMLHandler.Factory.getInstance();
		String name = filename.toLowerCase();
		// Only the final path segment is matched; it keeps its leading separator, so ids match by
		// whole file name rather than any suffix.
		int i = name.lastIndexOf("/");
		if(i < 0) i = name.lastIndexOf("\\");
		if(i > 0) name = name.substring(i);
		NodeList list = handler.parse(new File(filename),null).getDocumentElement().getElementsByTagName("artifact");
		Element child;
		for (int j = 0; j < list.getLength(); j++) {
			child = (Element) list.item(j);
			String s = child.getAttribute("id");
			// The first artifact whose id ends with the file name, in any case, wins; later
			// matches are ignored.
			if(s != null && s.toLowerCase().endsWith(name)) {
				id = s;
				description = child.getAttribute("description");
				if(description == null) description = "";
				return;
			}
		}
		// An empty artifact list leaves the fields unset
		if(list.getLength() > 0) throw new Exception("Artifact not found");
	}

}
