/*
 * Holds settings for one host entry: a name, path, enabled and read-only flags, a group and a list
 * of named options. The copy constructor makes an independent copy, so one instance can be edited
 * without changing the other.
 */
package com.wellelix.android.athena.host;

import java.util.ArrayList;
import java.util.List;

public class HostSettings
{
	private String name = null;
	private String path = null;
	private boolean enabled = false;
	private boolean readOnly = false;
	private String group = null;
	private List<Option> items = new ArrayList<Option>();
	
	public HostSettings() {}
	
	/**
	 * Makes a deep copy of the option list: each Option is rebuilt through its own copy
	 * constructor, so editing an option in the copy leaves the source untouched. A null argument
	 * throws NullPointerException.
	 */
	public HostSettings(HostSettings other)
	{
		if (other == null) { throw new NullPointerException(); }
		
		this.name = other.name;
		this.path = other.path;
		this.enabled = other.enabled;
		this.readOnly = other.readOnly;
		this.group = other.group;
		for (Option i : other.items)
		{
			this.items.add(new Option(i));
		}
	}
	
	public String getName() { return this.name; }
	public String getPath() { return this.path; }
	public boolean isEnabled() { return this.enabled; }
	public boolean isReadOnly() { return this.readOnly; }
	public String getGroup() { return this.group; }
	/**
	 * Returns the live list, not a copy; there is no setter, so callers add or remove options
	 * through this list.
	 */
	public List<Option> getItems() { return this.items; }
	
	public void setName(String name) { this.name = name; }
	public void setPath(String path) { this.path = path; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
	public void setGroup(String group) { this.group = group; }
		
	/**
	 * One named setting. Every field starts as "" and each setter maps null to "", so the getters
	 * never return null.
	 */
	public static class Option
	{
		private String name = "";
		private String text = "";
		private String hint = "";
		private String kind = "";
		private String value = "";
		
		public Option() {}
		
		public Option(Option other)
		{
			if (other == null) { throw new NullPointerException(); }
			
			this.name = other.name;
			this.text = other.text;
			this.hint = other.hint;
			this.kind = other.kind;
			this.value = other.value;
		}
		
		public String getName() { return this.name; }
		public String getValue() { return this.value; }
		
		/**
		 * Input is trimmed, so " port " is stored as "port".
		 */
		public void setName(String name) { this.name = (name != null) ? name.trim() : ""; }
		public void setText(String text) { this.text = (text != null) ? text.trim() : ""; }
		public void setHint(String hint) { this.hint = (hint != null) ? hint.trim() : ""; }
		public void setKind(String kind) { this.kind = (kind != null) ? kind.trim() : ""; }
		public void setValue(String value) { this.value = (value != null) ? value.trim() : ""; }
	}
}
