package psdi.dbmanage.statement;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Gives the parsers of database change scripts the script.dtd that ships with this package.
 */
public class ScriptDTDFinder implements EntityResolver
{
	public InputSource resolveEntity(String publicId, String systemId)
	{
		// Returning null leaves every other entity to the parser's own resolution.
		if (systemId == null || !systemId.endsWith("script.dtd"))
			return null;
		InputStream in = ScriptDTDFinder.class.getResourceAsStream("script.dtd");
		InputSource source = new InputSource(in);
		// The system id of the request is kept, so relative references resolve as they would have.
		source.setSystemId(systemId);
		return source;
	}
}
