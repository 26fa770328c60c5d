package psdi.app.workorder;

import psdi.server.AppServiceRemote;

public interface WOServiceRemote extends AppServiceRemote
{
}
