/*
 * Repeated parse calls add to the same Properties, and a later tag overwrites an earlier one of
 * the same name, even within one file.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析版本XML:根元素下每个子元素是一项,元素名为键,文本为值.
 */
public class ParseXML {
	private Properties props = new Properties();

	public void parse(File file) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// getTextContent joins all nested text, so a child with its own subelements yields
				// their text run together.
				props.setProperty(node.getNodeName(), node.getTextContent().trim());
			}
		}
	}

	public Properties getProps() {
		return props;
	}
}
