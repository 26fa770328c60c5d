/*
 * Remote type of a planned tool, a kind of planned item line.
 */
package psdi.app.workorder;

public interface WPToolRemote extends WPItemRemote
{
}
