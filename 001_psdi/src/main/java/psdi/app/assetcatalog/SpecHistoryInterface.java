package psdi.app.assetcatalog;

public interface SpecHistoryInterface
{
}
