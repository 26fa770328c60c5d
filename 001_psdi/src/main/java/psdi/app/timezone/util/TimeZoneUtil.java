package psdi.app.timezone.util;

public class TimeZoneUtil
{
}
