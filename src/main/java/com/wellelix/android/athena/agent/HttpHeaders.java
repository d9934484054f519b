/*
 * Stores HTTP headers as an insertion-ordered CommandResults keyed by name. A name's first value
 * is kept as a String, and a repeated name turns its entry into a CommandResults list of all its
 * values. Reads go by position through nameAt and valueAt, or by name through indexOf, and valueAt
 * folds a list back into one comma-separated string.
 */
package com.wellelix.android.athena.agent;

/**
 * Mutable HTTP header collection with name matching.
 * This collection maintains ordered list of name/value pairs.
 */
public final class HttpHeaders {

   /**
    * Each name maps to a String for one value, or to a CommandResults of Strings once repeated.
    * Insertion order is kept.
    */
   public HttpHeaders() {
      entries = new CommandResults();
   }

   public void add(String name, String value) {
      // Null or empty values are refused here; null or empty names are refused by indexOf.
      if ((value == null) || (value.length() == 0)) throw new IllegalArgumentException();
      Object item;
      int position = indexOf(name);
      if (position < 0) {
         // put takes the value first and the name second.
         entries.put(value, name);
      } else {
         // On a second value for a name, the stored String is swapped for a list that gets the
         // earlier value and then the new one, so "a" then "b" gives ["a", "b"].
         item = entries.valueAt(position);
         if (item instanceof String) {
            String buffer = (String)item;
            item = new CommandResults();
            entries.set(position, item);
            ((CommandResults)item).add(buffer);
         }
         ((CommandResults)item).add(value);
      }
   }

   public void clear() {
      entries.clear();
   }

   public int size() {
      return entries.size();
   }

   public String nameAt(int index) {
      return entries.keyAt(index);
   }

   public String valueAt(int index) {
      // A list is joined with ", ", so ["a", "b"] reads back as "a, b".
      Object value = entries.valueAt(index);
      if (value instanceof String) {
         value = (String)value;
      } else {
         CommandResults values = (CommandResults)value;
         StringBuilder buffer = new StringBuilder();
         int count = values.size();
         for (int i = 0; i < count; i++) {
            if (i > 0)
               buffer.append(", ");
            buffer.append((String)values.valueAt(i));
         }
         value = buffer.toString();
      }
      return (String)value;
   }

   public String get(String name) {
      Object ret = null;
      int position = indexOf(name);
      if (position >= 0) {
         ret = valueAt(position);
      }
      // Null when the name is absent.
      return (String)ret;
   }

   public void removeAt(int index) {
      entries.removeAt(index);
   }

   public void remove(String name) {
      int position = indexOf(name);
      if (position >= 0) {
         removeAt(position);
      }
   }

   // Internal

   private CommandResults entries;             // String or CommandResults of Strings

   private int indexOf(String name) {
      if ((name == null) || (name.length() == 0)) throw new IllegalArgumentException();
      return entries.indexOf(name);
   }

}
