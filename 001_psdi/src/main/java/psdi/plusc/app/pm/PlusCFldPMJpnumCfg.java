package psdi.plusc.app.pm;

public class PlusCFldPMJpnumCfg
{
}
