package psdi.plusc.app.pluscds;

public interface PlusCWODSPointRemote extends PlusCDSPointRemote
{
}
