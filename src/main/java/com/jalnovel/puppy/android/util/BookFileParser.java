/*
 * Reads a book file as XML text and copies its edit type and content into a result bean. Only the
 * "auto" edit type is accepted, and the text of the first book_content element becomes the
 * content. Any other type, a parse failure or a missing element lands in the catch, which sets the
 * type to "error" and puts the raw file text, or a fixed notice when that text is empty, in the
 * content field.
 */
package com.jalnovel.puppy.android.util;

import com.jalnovel.puppy.android.model.ParseBookFileResultBean;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class BookFileParser {
	
	private BookFileParser(){
		
	}

	public static ParseBookFileResultBean parse(InputStream is) {
		ParseBookFileResultBean resultBean = new ParseBookFileResultBean();
		String xml_file_content = StringUtil.convertInputStream(is);

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Coalescing merges CDATA sections into the text around them, so the first child of
			// book_content holds the whole text rather than one fragment.
			docBuilderFactory.setCoalescing(true);
			DocumentBuilder docBuilder = docBuilderFactory
					.newDocumentBuilder();
			// never load external entities
			docBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputSource isource = new InputSource();
			isource.setCharacterStream(new StringReader(xml_file_content));
			Document doc = docBuilder.parse(isource);
			doc.getDocumentElement().normalize();
			// get book edit type
			NodeList edit_type_nodes = doc.getElementsByTagName("edit_type");
			// If there is no edit_type element or it has no child, item(0) or getFirstChild
			// returns null; the resulting NullPointerException goes to the catch below.
			String edit_type_value = edit_type_nodes.item(0).getFirstChild()
					.getNodeValue();
			resultBean.setEdit_type(edit_type_value);
			if (edit_type_value.equals("auto")) {
				// get book content
				NodeList content_nodes = doc
						.getElementsByTagName("book_content");
				Node content_node_child = content_nodes.item(0).getFirstChild();
				String bookContentString = "";
				// An empty book_content element has no child and yields empty content rather than
				// an error.
				if (content_node_child == null) {
					bookContentString = "";
				} else if (content_node_child instanceof CharacterData) {
					CharacterData cd = (CharacterData) content_node_child;
					bookContentString = cd.getData();
				} else {
					bookContentString = content_node_child.getNodeValue();
				}
				resultBean.setBookContent(bookContentString);
			} else {
				// A non-auto type is handled like a broken file, so the catch builds the error
				// result.
				throw new Exception();
			}
		} catch (Exception e) {
			// file error
			if (xml_file_content == null || xml_file_content.length() == 0) {
				// The content field of an error result is never empty: it holds the raw text, or
				// this notice when the stream gave nothing.
				xml_file_content = "無資料";
			}
			resultBean.setEdit_type("error");
			resultBean.setBookContent(xml_file_content);
		}

		return resultBean;
	}
	
}
