/*
 * Orders File objects by last-modified time, oldest first, so sorting with it yields ascending
 * modification order; a non-File argument throws ClassCastException, and equal times compare as 0.
 */
package psdi.iface.load;

import java.io.File;
import java.util.Comparator;

public class FileDateComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		if(!(o1 instanceof File)) {
			throw new ClassCastException();
			
		}
		if(!(o2 instanceof File)) {
			throw new ClassCastException();
		}
		try {
			
			if (((File)o1).lastModified() > (((File)o2).lastModified())) {
				return 1;
			} else if (((File)o1).lastModified() != (((File)o2).lastModified())) {
				return -1;		
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

}
