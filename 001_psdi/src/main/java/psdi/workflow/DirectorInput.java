package psdi.workflow;

/**
 * What the user asks of the workflow director: initiate starts the director's process on a record.
 */
public class DirectorInput
{
    public static final DirectorInput initiate = new DirectorInput("initiate");

    private final String name;

    /**
     * The constructor is private, so the only instances are the constants declared here.
     */
    private DirectorInput(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
