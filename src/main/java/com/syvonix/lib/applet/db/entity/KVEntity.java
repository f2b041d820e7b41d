/*
 * Package-private holder of a row id, key, string value and long hash. It declares fields only,
 * with no constructors or accessors.
 */
package com.syvonix.lib.applet.db.entity;

class KVEntity {
    private int rowId;
    private String key;
    private String value;
    private long hash;
}
