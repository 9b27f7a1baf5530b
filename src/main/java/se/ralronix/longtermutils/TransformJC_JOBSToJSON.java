/*
 * Converts one job XML document into the JSON form of OutputObject. transform parses the text with
 * external entities and DTD loading switched off. For each grid: tag it copies the text of the
 * first matching descendant element into the same-named field through putsafe's reflection. It
 * takes manager and id from root attributes and derives executiontime as epoch seconds. Parser,
 * encoding and reflection errors surface as RuntimeException.
 */
package se.ralronix.longtermutils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TransformJC_JOBSToJSON {
	public static String transform(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Elements are found by literal qualified names such as grid:queue because the factory
			// is not namespace-aware; input using another prefix would not match.
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			
			Element root = doc.getDocumentElement();
			OutputObject oo = new OutputObject();
			putsafe(root, "grid:queue", "queue", oo);
			putsafe(root, "grid:account", "account", oo);
			putsafe(root, "grid:execution-host", "executionhost", oo);
			putsafe(root, "grid:name", "name", oo);
			// getAttribute yields an empty string when type is absent, whereas id stays null
			// unless the attribute exists.
			oo.manager = root.getAttribute("type");
			putsafe(root, "grid:swap-usage", "swapusage", oo);
			putsafe(root, "grid:memory-usage", "memoryusage", oo);
			putsafe(root, "grid:total-cpu-usage", "totalcpuusage", oo);
			putsafe(root, "grid:status", "status", oo);
			if(root.hasAttribute("id"))
				oo.id = root.getAttribute("id");
			
			
			if(root.getElementsByTagName("grid:execution-time").getLength() > 0) {
				Element dateelement = (Element)root.getElementsByTagName("grid:execution-time").item(0);
				try {
					// Expects text without fraction or zone, e.g. 2021-01-05T14:03:09 becomes
					// 2021-01-05T14:03:09.00Z, giving 1609855389.
					oo.executiontime = Instant.parse(dateelement.getTextContent() + ".00Z").getEpochSecond();
				}catch(DateTimeParseException e) {
					// Fallback builds e.g. "Jan 5 14 03 09 2021" from attributes, parsed with
					// English month names as UTC, like the text above.
					String date = dateelement.getAttribute("month") + " " + dateelement.getAttribute("day") + " " +
							  	  dateelement.getAttribute("hour") + " " + dateelement.getAttribute("minute") + " " + 
							  	  dateelement.getAttribute("second") + " " + dateelement.getAttribute("year");
					SimpleDateFormat sdf = new SimpleDateFormat("MMM d HH mm ss yyyy", Locale.ENGLISH);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					try {
						oo.executiontime = sdf.parse(date).toInstant().getEpochSecond();
					} catch (ParseException e1) {
						// Unparseable dates containing N/A become 0; any other unparseable date
						// aborts the whole transform.
						if(!date.contains("N/A")) {
							System.err.println("Could not parse date: " + date);
							e1.printStackTrace();
							throw new RuntimeException("dead");
						}
						oo.executiontime = 0;
					}
				}
			}
			
			putsafe(root, "grid:owner", "owner", oo);
			
			// serializeNulls writes absent string fields as explicit null keys; int and long
			// fields stay 0 when unset.
			Gson gson = new GsonBuilder().serializeNulls().create();
			return gson.toJson(oo);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(xml, e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static void putsafe(Element root, String tagname, String propertyname, OutputObject oo) {
		try {
			Field f = oo.getClass().getField(propertyname);
			Type type = f.getType();
			// The type checks are independent and at most one matches the field's type; a missing
			// tag leaves the field untouched.
			if(type == String.class && root.getElementsByTagName(tagname).getLength() > 0)
				f.set(oo, root.getElementsByTagName(tagname).item(0).getTextContent());
			if(type == int.class && root.getElementsByTagName(tagname).getLength() > 0)
				f.set(oo, Integer.parseInt(root.getElementsByTagName(tagname).item(0).getTextContent()));
			if(type == long.class && root.getElementsByTagName(tagname).getLength() > 0)
				f.set(oo, root.getElementsByTagName(tagname).item(0).getTextContent());
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
