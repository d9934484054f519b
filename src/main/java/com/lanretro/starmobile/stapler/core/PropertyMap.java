/*
 * Stores property values by int id and checks each id and value against a type table supplied by
 * the subclass. An id missing from that table is rejected by both get and set.
 */
package com.lanretro.starmobile.stapler.core;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.PropertyBag;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PropertyMap implements PropertyBag {
    private final SparseArray types;
    private final SparseArray values;

    public PropertyMap(SparseArray types) {
        this.types = types;
        this.values = new SparseArray();
    }

    @Override
    public Set entrySet() {
        Map map = new HashMap();

        for (int i = 0; i < this.values.size(); ++i) {
            map.put(this.values.keyAt(i), this.values.valueAt(i));
        }

        return map.entrySet();
    }

    @Override
    public Object get(int property) {
        if (this.types.get(property) == null) {
            throw new IllegalArgumentException("Property is not supported: " + property);
        }
        return this.values.get(property);
    }

    @Override
    public void set(int property, Object value) {
        Class type = (Class) this.types.get(property);

        if (type == null) {
            throw new IllegalArgumentException("Property is not supported: " + property);
        }
        try {
            // Null removes the entry, so get returns null for an unset property and a cleared one
            // alike. A value of the wrong class, such as a String for a byte[] property, fails the
            // cast and becomes an IllegalArgumentException.
            if (value != null) {
                this.values.put(property, type.cast(value));
            } else {
                this.values.remove(property);
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Value has an invalid type, parameter:" + property + ", value = " + value, e);
        }
    }
}
