/*
 * Round-trips model objects through XMLUtils. A scope is written to XML, read back, and compared
 * by guid, name and ScopeFactory text. When one element appears twice in a scope, the second
 * occurrence is exported as a LINK to its guid, and reading restores a single shared instance.
 * Reading a class outside the model raises XMLException.
 */
package com.seldelor.platform.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldelor.platform.ip.ScopeFactory;
import com.seldelor.platform.model.Guid;
import com.seldelor.platform.model.ModelObject;
import com.seldelor.platform.model.discovery.scope.IpAddressScope;
import com.seldelor.platform.model.discovery.scope.Scope;
import com.seldelor.platform.model.discovery.scope.ScopeElement;
import com.seldelor.platform.util.ModelFactory;

import org.junit.Test;

/**
 * Model objects to the XML exchange format and back.
 */
public class XMLUtilsTest {

    /**
     * Expects next() to yield exactly one batch for the given objects, then returns that batch's
     * XML.
     */
    private static String toXml(ModelObject[] model, int depth) throws Exception {
        XMLUtils xml = new XMLUtils(model, null, depth, 100, null, null);
        assertTrue(xml.next());
        assertFalse(xml.next());
        return xml.toXml();
    }

    @Test
    public void scopesGoToXmlAndBack() throws Exception {
        // The scope text holds a subnet with an exclusion and an address range. Comparing
        // ScopeFactory.toString below makes this element structure, not only the name, survive the
        // round trip.
        Scope scope = ScopeFactory.create("lab", "10.0.0.0/24 (exceptFor 10.0.0.5), 10.0.1.1-10.0.1.9");
        // A fixed guid lets the guid read back be compared with the one written.
        scope.setGuid(new Guid("0123456789abcdef0123456789abcdef"));
        String xml = toXml(new ModelObject[] {scope}, 5);
        assertTrue(xml, xml.contains("<name>lab</name>"));

        ModelObject[] back = new XMLUtils(xml).toModel();
        assertEquals(1, back.length);
        Scope read = (Scope) back[0];
        assertEquals(scope.getGuid(), read.getGuid());
        assertEquals("lab", read.getName());
        assertEquals(ScopeFactory.toString(scope), ScopeFactory.toString(read));
    }

    @Test
    public void sharedObjectsAreWrittenOnceInExport() throws Exception {
        IpAddressScope element = (IpAddressScope) ModelFactory.newInstance(IpAddressScope.class);
        element.setGuid(new Guid("0000000000000000000000000000000A"));
        element.setIp("10.0.0.1");
        Scope one = ScopeFactory.create("one");
        one.setElements(new ScopeElement[] {element, element});

        // This uses the two-argument constructor with depth -1 and calls toXml without next(). The
        // repeated element must appear as a LINK attribute carrying its guid.
        String xml = new XMLUtils(new ModelObject[] {one}, -1).toXml();
        assertTrue(xml, xml.contains("LINK=\"0000000000000000000000000000000A\""));
        Scope read = (Scope) new XMLUtils(xml).toModel()[0];
        // assertSame checks identity, so the reader must resolve the link to the same instance as
        // the first element.
        assertSame(read.getElements()[0], read.getElements()[1]);
        assertEquals("10.0.0.1", ((IpAddressScope) read.getElements()[1]).getIp());
    }

    @Test
    public void onlyModelClassesAreRead() throws Exception {
        // The xsi:type names java.io.File, and the reader must refuse it and name that class in
        // its message.
        String xml = "<results xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<File array=\"1\" xsi:type=\"coll:java.io.File\"/></results>";
        try {
            new XMLUtils(xml).toModel();
            fail();
        } catch (XMLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("java.io.File"));
        }
    }
}
