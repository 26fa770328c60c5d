/*
 * Remote interface of PlusCWODSInstr that declares nothing beyond PlusCDSInstrRemote.
 */
package psdi.plusc.app.pluscds;

public interface PlusCWODSInstrRemote extends PlusCDSInstrRemote
{
}
