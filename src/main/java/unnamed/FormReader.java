package unnamed;

import org.kxml2.io.KXmlParser;

/**
 * The pull parser that reads pages: kXML's parser as it is (getName, getEventType, getDepth,
 * getAttributeValue, require, getText).
 */
public final class FormReader extends KXmlParser
{
}
