package net.sysplat.access;

import net.sylaria.interfaces.I_Service;

/**
 * Part of the stand-in for the portal "sysplat" (see {@link Authentication}): one service (resource)
 * node as the portal returns it.
 */
public class Service implements I_Service {
	private final int id;
	private final String name;
	private final String url;
	private final String url1;
	private final String hierarchy;

	Service(int id, String name, String url, String url1, String hierarchy) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.url1 = url1;
		this.hierarchy = hierarchy;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getUrl1() {
		return url1;
	}

	public String getTarget() {
		return null;
	}

	public String getHierarchy() {
		return hierarchy;
	}
}
