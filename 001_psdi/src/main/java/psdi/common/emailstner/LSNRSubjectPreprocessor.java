package psdi.common.emailstner;

/**
 * The listener's preprocessor of subjects: a subject that holds a key between two delimiters
 * ("##1001## Printer still jammed" with delimiter ##) is about that ticket; any other asks for a
 * new one.
 */
public class LSNRSubjectPreprocessor implements LSNRPreprocessor
{
    public boolean isNewEmail(String delimiter, String subject)
    {
        return getObjectKey(delimiter, subject) == null;
    }

    public String getObjectKey(String delimiter, String subject)
    {
        if (delimiter == null || delimiter.length() == 0 || subject == null)
            return null;
        int begin = subject.indexOf(delimiter);
        if (begin < 0)
            return null;
        // The search for the closing delimiter starts after the opening one, so "##1001 text" with
        // one ## has no key.
        int end = subject.indexOf(delimiter, begin + delimiter.length());
        if (end < 0)
            return null;
        String key = subject.substring(begin + delimiter.length(), end).trim();
        // A blank key ("#### text") counts as none, so such a mail asks for a new ticket.
        return key.length() == 0 ? null : key;
    }
}
