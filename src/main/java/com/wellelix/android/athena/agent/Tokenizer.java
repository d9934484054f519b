package com.wellelix.android.athena.agent;

/**
 * Utility class to break an HTML source document into HTML tokens.
 * Each HTML tag is a single token. Comments, style and
 * script contents are also treated as a single token. Text between tags is treated as a token.
 */
public final class Tokenizer {

   /**
    * position is 1-based. 0 is before the first token and -1 is past the end. Otherwise the token
    * starts at source index position - 1.
    */
   private String source;
   private int position;
   private int tokenLength;
   /**
    * line and column stay 0 until computed, and are reset whenever the token changes.
    */
   private int line;
   private int column;


   /**
    * Construct a Tokenizer.
    */
   public Tokenizer() {
      source = "";
      position = 0;
      tokenLength = 0;
      line = 0;
      column = 0;
   }

   /**
    * Advance to the next HTML token within the document being parsed.
    */
   public boolean advance() {
      boolean result = false;
      int limit = source.length();
      if ((limit != 0) && (position >= 0)) {
         // From 0 the first step goes to 1. After setPosition tokenLength is 0, so the token at
         // that position is read again.
         position += (position > 0 ? tokenLength : 1);
         tokenLength = 0;
         line = 0;
         column = 0;
         int index = position - 1;
         // index equals limit only once the last token has been consumed.
         if (index == limit) {
            position = -1;
         } else {
            if (source.charAt(index) == '<') {
               // Comments, style and script elements run to their closing marker and then to the
               // following '>', so each whole element is one token. An unterminated one runs to
               // the end of the source.
               if (source.regionMatches(false, index, "<!--", 0, 4)) {
                  while ((index < limit) && !source.regionMatches(false, index, "-->", 0, 3)) {
                     index++;
                     tokenLength++;
                  }
               } else if (source.regionMatches(false, index, "<style", 0, 6)) {
                  while ((index < limit) && !source.regionMatches(false, index, "</style", 0, 7)) {
                     index++;
                     tokenLength++;
                  }
               } else if (source.regionMatches(false, index, "<script", 0, 7)) {
                  while ((index < limit) && !source.regionMatches(false, index, "</script", 0, 8)) {
                     index++;
                     tokenLength++;
                  }
               }
               while ((index < limit) && (source.charAt(index) != '>')) {
                  index++;
                  tokenLength++;
               }
               if (index < limit) {
                  index++;
                  tokenLength++;
               }
            } else {
               // Text runs up to, but not including, the next '<'.
               while ((index < limit) && (source.charAt(index) != '<')) {
                  index++;
                  tokenLength++;
               }
            }
            result = true;
         }
      }
      return result;
   }

   /**
    * Get the text index that marks the beginning of the current token.
    */
   public int getPosition() {
      return position;
   }

   /**
    * Get the marked up content included in the current token.
    */
   public String getToken() {
      return (tokenLength == 0 ? "" : source.substring(position - 1, (position + tokenLength) - 1));
   }

   /**
    * Get the line number for the current token.
    * @return Line number with first line equal to 1;
    */
   public int getLine() {
      if (line == 0) updateLineColumn();
      return line;
   }

   /**
    * Get the column number for the current token.
    * @return Column number with first column equal to 1;
    */
   public int getColumn() {
      if (column == 0) updateLineColumn();
      return column;
   }

   /**
    * Set the HTML source to parse into tokens.
    */
   public void setSource(String value) {
      source = ((value == null) ? "" : value);
      setPosition(0);
   }

   /**
    * Set document position to the beginning of the current or next token.
    */
   public void setPosition(int value) {
      // Values outside 0..length mark the end. A positive value reads the token starting there at
      // once.
      position = ((value < 0) || (value > source.length())) ? -1 : value;
      tokenLength = 0;
      line = 0;
      column = 0;
      if (position > 0) {
         advance();
      }
   }

   private void updateLineColumn() {
      line = 0;
      column = 0;
      if (position > 0) {
         line++;
         column++;
         for (int i = 0; i < position - 1; i++) {
            switch (source.charAt(i)) {
            case '\r':
               break;
            case '\n':
               line++;
               column = 1;
               break;
            default:
               column++;
               break;
            }
         }
      }
   }

}
