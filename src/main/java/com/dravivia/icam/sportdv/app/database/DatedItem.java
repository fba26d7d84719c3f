/*
 * Pairs a key with a date. Two items are equal only if they have exactly the same runtime class
 * and equal keys; the date is ignored, and the hash comes from the key alone.
 */
package com.dravivia.icam.sportdv.app.database;

import java.util.Date;

public class DatedItem {

    private String key;

    private Date date;

    public Date getDate() {
        return date;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DatedItem that = (DatedItem) obj;

        return this.key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
