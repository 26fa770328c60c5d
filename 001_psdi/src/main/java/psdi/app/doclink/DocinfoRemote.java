package psdi.app.doclink;

import psdi.mbo.MboRemote;

/**
 * A document: its type, description and where it is (a file, a web address or a document
 * management system).
 */
public interface DocinfoRemote extends MboRemote
{
}
