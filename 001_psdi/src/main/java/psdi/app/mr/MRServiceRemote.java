package psdi.app.mr;

import psdi.server.AppServiceRemote;

/**
 * Remote view of the material request service "MR".
 */
public interface MRServiceRemote extends AppServiceRemote
{
}
