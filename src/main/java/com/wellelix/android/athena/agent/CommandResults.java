package com.wellelix.android.athena.agent;

import java.util.ArrayList;

/**
 * Ordered list of named values (String, Integer, Long, Boolean, Date or a nested CommandResults).
 * Names may repeat or be empty; a lookup by name finds the first match and throws
 * IllegalArgumentException when there is none.
 */
public class CommandResults {
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Object> values = new ArrayList<Object>();

	public void add(Object value, String name) {
		names.add(name == null ? "" : name);
		values.add(value);
	}

	public void put(Object value, String name) { add(value, name); }
	public void addValue(Object value, String name) { add(value, name); }
	public void putValue(Object value, String name) { add(value, name); }
	public void addResult(Object value, String name) { add(value, name); }
	public void addItem(Object value) { add(value, ""); }
	public void add(String value) { add(value, ""); }

	public int indexOf(String name) {
		return names.indexOf(name);
	}

	public Object get(String name) {
		int index = indexOf(name);
		if (index < 0) throw new IllegalArgumentException("Missing: " + name);
		return values.get(index);
	}

	public Object getValue(String name) { return get(name); }

	public void set(String name, Object value) {
		int index = indexOf(name);
		if (index < 0) throw new IllegalArgumentException("Missing: " + name);
		values.set(index, value);
	}

	public void setValue(String name, Object value) { set(name, value); }
	public void replace(String name, Object value) { set(name, value); }

	public void set(int index, Object value) { values.set(index, value); }

	public Object get(int index) { return values.get(index); }
	public Object getAt(int index) { return get(index); }
	public Object getItem(int index) { return get(index); }
	public Object getValueAt(int index) { return get(index); }
	public Object valueAt(int index) { return get(index); }

	public String getNameAt(int index) { return names.get(index); }
	public String keyAt(int index) { return getNameAt(index); }

	public int size() { return values.size(); }
	public int getCount() { return size(); }

	public void remove(String name) {
		int index = indexOf(name);
		if (index >= 0) removeAt(index);
	}

	public void removeAt(int index) {
		names.remove(index);
		values.remove(index);
	}

	public void clear() {
		names.clear();
		values.clear();
	}
}
