package psdi.app.doclink;

import psdi.mbo.MboRemote;

/**
 * An attachment of a record: the link of a record (its owner) to a document (DOCINFO).
 */
public interface DoclinksRemote extends MboRemote
{
}
