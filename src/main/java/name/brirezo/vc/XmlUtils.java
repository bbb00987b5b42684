/*
 * Parses an XML string into a DOM Document using the JDK's default parser.
 */
package name.brirezo.vc;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * xml解析工具
 */
public class XmlUtils {

    /**
     * 把xml字符串解析为Document，内容不是xml时抛出异常。
     */
    public static Document newDocument(String xmlStr) throws Exception {
        // Each call builds a new factory and builder, so no parser state is shared between calls.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xmlStr)));
    }

}
