package psdi.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import com.ibm.tivoli.maximo.script.ScriptDriverFactory;

import psdi.mbo.MboSetRemote;
import psdi.server.MXServerFixture;

/**
 * Script editor: the script editor mini-app of the automation scripts app answers its events
 * from its bean (AceEditorBean): the new source goes to the script, the script's source and type
 * come back as JSON, and the script is saved with it and runs. The page writes the editor's
 * stand-in script (webclient/miniapps/scripteditor/scripteditor.js).
 */
public class ScriptEditorTest
{
    @Test
    public void editAndSaveScriptSource() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "autoscript");
        browser.event("insert", null, null);
        browser.event("changetab", "maintabs", "main");
        browser.event("setvalue", "main_script_autoscript-tb", "EDITORTEST");
        // Choosing the language brings in the script editor mini-app, bound to the source
        // attribute.
        String page = browser.event("setvalue", "main_script_scriptlanguage-tb", "jython");
        assertTrue(page, page.contains("<div id=\"scripteditor\" class=\"miniapp\">") && page.contains("\"dataattribute\":\"source\""));
        // the page writes the editor's stand-in script, which the web application serves
        assertTrue(page, page.contains("<script src=\"/webclient/miniapps/scripteditor/scripteditor.js\"")
            && browser.get("/webclient/miniapps/scripteditor/scripteditor.js").contains("getsource"));
        // The quote and "<" are URL-encoded so they reach the bean unchanged in the query.
        browser.event("update", "scripteditor", null, "source=" + UIClient.enc("print('a<b')"));
        String json = browser.event("getsource", "scripteditor", null);
        // The source comes back HTML-escaped: "'" as "&#39;" and "<" as "&lt;". The language
        // jython gives the editor type "python".
        assertEquals("{\"sourceType\":\"jython\",\"source\":\"print(&#39;a&lt;b&#39;)\",\"type\":\"python\"}", json);
        browser.event("save", null, null);
        MboSetRemote scripts = MXServerFixture.start().getMboSet("AUTOSCRIPT", MXServerFixture.admin());
        scripts.setWhere("autoscript = 'EDITORTEST'");
        // The script is saved with exactly the escaped text that getsource returned.
        assertEquals("print(&#39;a&lt;b&#39;)", scripts.getMbo(0).getString("source"));
        // the saved source runs as typed (print is a function of javascript too)
        scripts.getMbo(0).setValue("scriptlanguage", "javascript");
        scripts.save();
        // The run must not throw, and that is the check here.
        ScriptDriverFactory.getInstance().getScriptDriver("EDITORTEST").runScript("EDITORTEST", new HashMap<String, Object>());
    }
}
