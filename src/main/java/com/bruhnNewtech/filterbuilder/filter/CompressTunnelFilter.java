package com.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Compresses a plain document (serialized, deflated, Base64 as the text of a Compressed root) and
 * expands a compressed one, from either side, and passes it on to the other side: a pair of them
 * around a link carries documents compressed across it both ways.
 */
public class CompressTunnelFilter extends Filter {

	private static final BNLogger logger = BNLoggerFactory.getLogger(CompressTunnelFilter.class);

	private static final String COMPRESSED = "Compressed";

	private static final String DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";

	/** {@inheritDoc} */
	public void fromNext(FilterEvent event) {
		// A document that can't be converted is logged and dropped, not passed on.
		try {
			dispatchPrevious(convert(event));
		} catch (Exception e) {
			logger.error("CompressTunnelFilter " + filterId + ": document not passed on", e);
		}
	}

	/** {@inheritDoc} */
	public void fromPrevious(FilterEvent event) {
		try {
			dispatchNext(convert(event));
		} catch (Exception e) {
			logger.error("CompressTunnelFilter " + filterId + ": document not passed on", e);
		}
	}

	private FilterEvent convert(FilterEvent event) throws Exception {
		Document document = event.getEventData();
		// A root named Compressed is expanded and anything else is compressed, so the same
		// conversion serves both directions.
		if (COMPRESSED.equals(document.getDocumentElement().getNodeName())) {
			// The text is trimmed first, since the basic Base64 decoder rejects whitespace.
			byte[] compressed = Base64.getDecoder().decode(document.getDocumentElement().getTextContent().trim());
			// a document from across the link declares no doctype: no entity is resolved or expanded
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(DISALLOW_DOCTYPE, true);
			return new FilterEvent(factory.newDocumentBuilder()
				.parse(new InflaterInputStream(new ByteArrayInputStream(compressed))));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the deflater before toByteArray writes the final deflate block; without it the
		// data could not be inflated.
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes)) {
			deflater.write(XMLUtil.convertDomToString(document, true, false).getBytes(StandardCharsets.UTF_8));
		}
		Document compressed = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		compressed.appendChild(compressed.createElement(COMPRESSED))
			.setTextContent(Base64.getEncoder().encodeToString(bytes.toByteArray()));
		return new FilterEvent(compressed);
	}
}
