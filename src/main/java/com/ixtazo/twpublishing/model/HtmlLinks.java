/*
 * Gson target with a single untyped field, so that key deserializes whatever JSON shape it holds.
 */
package com.ixtazo.twpublishing.model;

/**
 * Links sent by the reader page in a "sendLinksToClient" message; the value is kept as Gson
 * parses it (maps, lists, strings, numbers).
 */
public class HtmlLinks {

    public Object sendLinksToClient;
}
