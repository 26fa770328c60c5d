package psdi.iface.router;

/**
 * A property a router handler takes from its endpoint.
 */
public class RouterPropsInfo {

	private String name;

	public RouterPropsInfo(String name) {
		this.name = name;
	}
}
