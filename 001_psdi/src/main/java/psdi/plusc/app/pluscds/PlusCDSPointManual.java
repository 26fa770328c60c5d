package psdi.plusc.app.pluscds;

public class PlusCDSPointManual
{
}
