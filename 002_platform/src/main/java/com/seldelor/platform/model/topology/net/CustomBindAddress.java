package com.seldelor.platform.model.topology.net;

/**
 * A bind address given by the user; ModelFactory makes it as a BindAddress.
 */
public interface CustomBindAddress extends BindAddress {
}
