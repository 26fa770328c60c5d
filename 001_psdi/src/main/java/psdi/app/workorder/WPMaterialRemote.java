/*
 * Remote type of a planned material, a kind of planned item line.
 */
package psdi.app.workorder;

public interface WPMaterialRemote extends WPItemRemote
{
}
