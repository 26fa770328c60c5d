package psdi.plusc.app.pluscds.pluscmobilecommon;

public class PlusCToolKitTOCommon
{
}
