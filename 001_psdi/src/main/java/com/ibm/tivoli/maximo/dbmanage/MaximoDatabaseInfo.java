package com.ibm.tivoli.maximo.dbmanage;

/**
 * What the type mapping needs to know about the database: its platform and how character columns
 * are sized.
 */
public interface MaximoDatabaseInfo
{
	public boolean isOracle();

	public boolean isSQLServer();

	public boolean isDB2();

	/**
	 * True when the database is still at the V5.1 level (MAXVARS MAXUPG).
	 */
	public boolean isV510();

	/**
	 * True when DB2 character columns are vargraphic.
	 */
	public boolean isUsingVarGraphic();

	/**
	 * The factor a character length is multiplied by for the column size.
	 */
	public int getVarCharMultiple();

	/**
	 * The longest character column the platform allows.
	 */
	public int getMaxVarCharLength();
}
