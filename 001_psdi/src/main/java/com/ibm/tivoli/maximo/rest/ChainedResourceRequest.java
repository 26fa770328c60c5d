package com.ibm.tivoli.maximo.rest;

/**
 * A request handed on by a resource type's handler to the handler of one resource, with the
 * resource the first handler already found from the path.
 */
public class ChainedResourceRequest extends ResourceRequest
{
	private Resource resource;

	public ChainedResourceRequest(ResourceRequest req, Resource resource)
	{
		// The resource is carried along so the next handler need not find it from the path again.
		super(req);
		this.resource = resource;
	}

	public Resource getResource()
	{
		return resource;
	}
}
