/*
 * Interface with no members; it serves only as a type that classes can implement.
 */
package psdi.plusc.app.plusctmplt;

public interface PlusCCustomizedTemplateValues
{
}
