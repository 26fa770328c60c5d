package psdi.common.emailstner;

/**
 * Reads the subject of a free-form mail (the class named by INBOUNDCOMMCFG.PREPROCESSOR): whether
 * it asks for a new ticket, or names the ticket it is about.
 */
public interface LSNRPreprocessor
{
    /**
     * The listener's own implementation answers new exactly when getObjectKey finds no key.
     */
    public boolean isNewEmail(String delimiter, String subject);

    public String getObjectKey(String delimiter, String subject);
}
