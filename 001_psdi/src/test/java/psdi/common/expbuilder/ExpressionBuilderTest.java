/*
 * Adds an SR escalation, takes a builder from the escalation's EXPBUILDER set, and checks that the
 * builder reports SR as its owner object. It then sets two USERSQL conditions in turn. The one
 * over SR attributes must validate without an exception, and the one over an unknown attribute
 * must throw.
 */
package psdi.common.expbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * The expression builder of an escalation offers the escalation's object and accepts a
 * condition over it, and refuses one that names no attribute of it.
 */
public class ExpressionBuilderTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
    }

    @Test
    public void builderValidatesConditionOverEscalationObject() throws Exception
    {
        MboSetRemote escalations = MXServer.getMXServer().getMboSet("ESCALATION", ui);
        MboRemote escalation = escalations.add();
        escalation.setValue("objectname", "SR");
        escalation.setValue("expobject", "SR");
        // The cast is needed because add() returns a plain MboRemote, while validateExpression and
        // getOwnerMboName belong to ExpressionBuilder.
        ExpressionBuilder builder = (ExpressionBuilder) escalation.getMboSet("EXPBUILDER").add();
        assertEquals("SR", builder.getOwnerMboName());

        builder.setValue("USERSQL", "status = 'NEW' and reportedby is not null");
        // Acceptance means no exception is thrown.
        builder.validateExpression();

        builder.setValue("USERSQL", "nosuchattribute = 1");
        try
        {
            // A refusal may arrive as either an MXException or an SQLException, so the catch takes
            // both.
            builder.validateExpression();
            // Reached only when validation did not throw, and fails the test.
            assertTrue("a condition over an unknown attribute was accepted", false);
        }
        catch (MXException | java.sql.SQLException e)
        {
            // refused
        }
    }
}
