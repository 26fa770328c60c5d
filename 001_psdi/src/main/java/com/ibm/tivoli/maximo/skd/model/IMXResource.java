package com.ibm.tivoli.maximo.skd.model;

import java.util.Collection;

/**
 * A resource of a scheduler model (labor, craft, crew, ...), with data kept for the views.
 */
public interface IMXResource extends IMXPropertyGetterSetter {

    String getID();

    Collection<String> getPropertyNames();

    <T> T getUserData(String key);

    <T> void setUserData(String key, T data);
}
