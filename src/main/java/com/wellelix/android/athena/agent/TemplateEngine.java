/*
 * Renders a template held by the Tokenizer to a Writer. Text tokens are copied with ${path}
 * placeholders filled from a CommandResults scope, and HTML comment directives such as <!-- #If x
 * -->, <!-- #Else -->, <!-- #EndIf -->, <!-- #ForEach v In list --> and <!-- #Next --> are acted
 * on. renderTokens walks the tokens and recurses into renderIf and renderForEach, returning the
 * closing directive it meets so the caller can check it. Blocks that are not shown are still
 * walked with a null writer, which keeps the tokenizer in step without evaluating their
 * expressions. The template must be set on getTokenizer() before render.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.Writer;

/**
 * Simple template renderer to support dynamic content.
 */
public final class TemplateEngine {

   /**
    * Rewound by render and moved back by ForEach for each pass.
    */
   private Tokenizer tokenizer;
   /**
    * setScope keeps the given object itself, so ForEach's temporary loop entries appear in it
    * while rendering.
    */
   private CommandResults scope;


   /**
    * Construct a Template Engine.
    */
   public TemplateEngine() {
      tokenizer = new Tokenizer();
      scope = new CommandResults();
   }

   public void render(Writer writer) throws IOException {
      try {
         if (writer == null)
            throw new NullPointerException();

         String token;
         // Starts at the first token; a directive left over at top level, such as an Else or Next
         // with no opening block, comes back here and is refused.
         tokenizer.setPosition(0);
         token = renderTokens(writer);
         if (token.length() > 0)
            throw new IOException("Unexpected Token: " + token);

      } finally {
         // The writer is flushed even when rendering fails, and a flush error is ignored so it
         // cannot replace the first error.
         if (writer != null) try { writer.flush(); } catch (IOException ex) { }
      }
   }

   /**
    * Get the configured Tokenizer used to parse the template document.
    */
   public Tokenizer getTokenizer() {
      return tokenizer;
   }

   /**
    * Configure the data associated with a scope.
    */
   public void setScope(CommandResults value) {
      if (value == null) {
         scope = new CommandResults();
      } else {
         scope = value;
      }
   }

   // Returns the directive token that ended the block, or an empty string at the end of the document.
   private String renderTokens(Writer output) throws IOException {
      String result;

      while (tokenizer.advance()) {
         result = tokenizer.getToken();
         if (matchDirective(result, "If") >= 0) {
            renderIf(result, output);
            continue;
         }
         if (matchDirective(result, "Else") >= 0) {
            return result;
         }
         if (matchDirective(result, "EndIf") >= 0) {
            return result;
         }
         if (matchDirective(result, "ForEach") >= 0) {
            renderForEach(result, output);
            continue;
         }
         if (matchDirective(result, "Next") >= 0) {
            return result;
         }
         if (output != null) {
            renderText(result, output);
         }
      }
      result = "";
      return result;
   }

   /**
    * Returns the index just after the directive name and any following whitespace, or -1; e.g.
    * "<!-- #If show -->" matched against "If" gives 9, the start of "show". Names compare without
    * case.
    */
   private int matchDirective(String token, String name) {
      int result = -1;
      if (!token.startsWith("<!--")) {
         return result;
      }
      int index = 4;
      int limit = token.length();
      while ((index < limit) && (token.charAt(index) <= ' '))
         index++;
      if (index < limit) {
         if (token.charAt(index) == '#') {
            int count = name.length();
            if (token.regionMatches(true, ++index, name, 0, count)) {
               index += count;
               while ((index < limit) && (token.charAt(index) <= ' '))
                  index++;
               result = index;
            }
         }
      }
      return result;
   }

   private void renderIf(String token, Writer writer) throws IOException {
      boolean include = false;
      int limit = token.length();
      int start = matchDirective(token, "If");
      if (start < 0) start = limit;
      int index = start;
      // The condition is the first word after If; a leading "!" inverts it, as in <!-- #If !empty
      // -->.
      while ((index < limit) && (token.charAt(index) > ' '))
         index++;
      String source = token.substring(start, index);
      // Evaluated only while this block is shown, so missing variables inside skipped blocks are
      // not errors.
      if (writer != null) {
         boolean negate = false;
         if (source.startsWith("!")) {
            negate = true;
            source = source.substring(1);
         }
         Object value = evaluate(source);
         // A Boolean is used as is. A String or CommandResults is true when non-empty, and an
         // Integer or Long when non-zero. Any other value is true when non-null.
         if (value instanceof Boolean) {
            include = (Boolean)value;
         } else if (value instanceof String) {
            include = (((String)value).length() > 0);
         } else if (value instanceof Integer) {
            include = (((Integer)value) != 0);
         } else if (value instanceof Long) {
            include = (((Long)value) != 0L);
         } else if (value instanceof CommandResults) {
            include = (((CommandResults)value).size() != 0);
         } else {
            include = (value != null);
         }
         if (negate) {
            include = !include;
         }
      }
      // One branch gets the writer and the other is walked with null, so the tokenizer still
      // reaches EndIf.
      token = renderTokens(include ? writer : null);
      if (matchDirective(token, "Else") >= 0) {
         token = renderTokens(!include ? writer : null);
      }
      if (matchDirective(token, "EndIf") < 0)
         throw new IOException("Expected 'EndIf': " + token);
   }

   private void renderForEach(String token, Writer writer) throws IOException {
      CommandResults values;
      int limit = token.length();
      int start = matchDirective(token, "ForEach");
      if (start < 0) start = limit;
      int index = start;
      while ((index < limit) && (token.charAt(index) > ' ')) index++;
      // Splits "<!-- #ForEach item In items -->" into variable "item", keyword "In" (any case) and
      // source "items".
      String variable = token.substring(start, index);
      while ((index < limit) && (token.charAt(index) <= ' ')) index++;
      start = index;
      while ((index < limit) && (token.charAt(index) > ' ')) index++;
      String keyword = token.substring(start, index);
      while ((index < limit) && (token.charAt(index) <= ' ')) index++;
      start = index;
      while ((index < limit) && (token.charAt(index) > ' ')) index++;
      String source = token.substring(start, index);
      String temporary = null;

      checkName(variable);
      // The loop variable is put into the top-level scope and removed afterwards, so it may not
      // reuse a name already there.
      if ((writer != null) && (scope.indexOf(variable) >= 0))
         throw new IOException("Duplicate Variable: " + variable);

      if (!keyword.equalsIgnoreCase("In"))
         throw new IOException("Expected 'In': " + keyword);

      if (writer != null) {
         Object value = evaluate(source);
         if (!(value instanceof CommandResults))
            throw new IOException("Expected Collection: " + source);
         values = (CommandResults)value;
         index = values.size();
      } else {
         values = null;
         index = 0;
      }

      try {
         // An empty collection, or a skipped block, walks the body once with no writer just to
         // reach Next.
         if (index <= 0) {
            token = renderTokens(null);
            if (matchDirective(token, "Next") < 0)
               throw new IOException("Expected 'Next': " + token);

         } else {
            // This is the ForEach token's own position; setPosition re-reads that token, so each
            // pass's first advance lands on the first body token.
            int position = tokenizer.getPosition();
            for (int i = 0; i < index; i++) {
               tokenizer.setPosition(position);
               Object value = values.valueAt(i);
               if (temporary != null) {
                  scope.remove(temporary);
                  temporary = null;
               }
               scope.put(value, variable);
               temporary = variable;
               token = renderTokens(writer);
               if (matchDirective(token, "Next") < 0)
                  throw new IOException("Expected 'Next': " + token);
            }
         }
      } finally {
         // Removes the loop variable even when a pass throws, leaving the caller's scope as it
         // was.
         if (temporary != null) {
            scope.remove(temporary);
         }
      }
   }

   private void renderText(String token, Writer writer) throws IOException {
      int begin, end;
      int index = 0;
      int limit = token.length();
      while (index < limit) {
         begin = token.indexOf("${", index);
         end = ((begin >= 0) ? token.indexOf('}', begin) : -1);
         // A "${" with no closing brace stops substitution, and the rest of the token is written
         // as is.
         if ((begin < 0) || (end < 0))
            break;
         // The text between the braces must be a valid path, so "${ x }" throws; "Hi
         // ${user.name}!" with name "Ann" writes "Hi Ann!". Null prints nothing and a Boolean
         // prints True or False.
         Object value = evaluate(token.substring(begin + 2, end));
         if (value == null) {
            value = "";
         } else {
            if (value instanceof Boolean) {
               value = (((Boolean)value).booleanValue() ? "True" : "False");
            } else {
               value = value.toString();
            }
         }
         if (begin > index) {
            writer.write(token, index, begin - index);
         }
         writer.write((String)value);
         index = end + 1;
      }
      if (index < limit) {
         writer.write(token, index, limit - index);
      }
   }

   private Object evaluate(String value) throws IOException {
      // A local copy, moved down one CommandResults per dotted segment while the field stays
      // unchanged.
      CommandResults scope = this.scope;
      Object result;
      for (;;) {
         // Each segment before the last must name a CommandResults. "a.b.c" looks up a, then b
         // inside it, then c.
         int index = value.indexOf('.');
         if (index < 0) break;
         String key = value.substring(0, index);
         checkName(key);
         try {
            result = scope.get(key);
         } catch (IllegalArgumentException ex) {
            throw new IOException("Missing Collection: " + key);
         }
         if (!(result instanceof CommandResults))
            throw new IOException("Expected Collection: " + key);
         scope = (CommandResults)result;
         value = value.substring(index + 1);
      }
      checkName(value);
      try {
         result = scope.get(value);
      } catch (IllegalArgumentException ex) {
         throw new IOException("Missing Variable: " + value);
      }
      return result;
   }

   /**
    * Accepts letters, digits and underscores with no digit first; "item2" passes, while "2item",
    * "a-b" and "" fail.
    */
   private void checkName(String name) throws IOException {
      int count = 0;
      int limit = name.length();
      while (count < limit) {
         char ch = name.charAt(count);
         boolean valid = false;
         if ((ch >= 'A') && (ch <= 'Z')) valid = true;
         else if ((ch >= 'a') && (ch <= 'z')) valid = true;
         else if ((ch >= '0') && (ch <= '9')) valid = (count > 0);
         else if (ch == '_') valid = true;
         if (!valid) break;
         count++;
      }
      if ((count < limit) || (limit == 0))
         throw new IOException("Invalid Variable: " + name);
   }

}
