/*
 * Checks Util.mergeElements against a fixture. It parses the config XML, merges its first two
 * Config elements, swaps that pair under the root for the merged element, and writes the document
 * to a result file. It then compares the document with a reference document using DOM node
 * equality, after both are normalized. The paths are relative, so the test must run from the
 * directory that holds the source folder.
 */
package test.bruhnNewtech.filterbuilder;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.Util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class UtilTest {
    
    @Test
    public void mergeConfig() throws ParserConfigurationException, SAXException, IOException,
                    TransformerFactoryConfigurationError, TransformerException {
        
        File xml = new File("source/test/bruhnNewtech/filterbuilder/UtilTestConfig.xml");
        
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(xml);

        // The fixture must hold at least two Config elements, or the indexing below fails.
        Element[] configs = XMLUtil.getElementsByTagName(doc, "Config");

        Element root = doc.getDocumentElement();
        
        Element res = Util.mergeElements(configs[0], configs[1]);
        // removeChild needs both configs to be direct children of the root element; otherwise the
        // DOM throws NOT_FOUND_ERR.
        root.removeChild(configs[0]);
        root.removeChild(configs[1]);
        root.appendChild(res);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result output = new StreamResult(new File("source/test/bruhnNewtech/filterbuilder/UtilTestConfigRes.xml"));
        Source input = new DOMSource(doc);
        
        // The written file is only output to look at; the assertion below uses the in-memory
        // document, not this file.
        transformer.transform(input, output);
        
        doc.normalizeDocument();
        Document doc2 = dBuilder.parse(new File("source/test/bruhnNewtech/filterbuilder/UtilTestConfigRef.xml"));
        doc2.normalizeDocument();
        Assert.assertTrue(doc.isEqualNode(doc2));

    }

}
