package psdi.iface.mos;

/**
 * The codes the outbound rules of an object structure answer for a record
 * (MosDefinitionImpl.scriptSkipMboRules, checkBusinessRules): process it, skip the transaction,
 * skip the record, or complete.
 */
public interface MosConstants
{
	/**
	 * The codes are compared as ints and must stay distinct.
	 */
	public static final int PROCESS = 1;
	public static final int SKIP_TRANSACTION = 2;
	public static final int SKIP_RECORD = 3;
	public static final int COMPLETE = 4;
}
