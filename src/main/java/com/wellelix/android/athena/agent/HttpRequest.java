/*
 * Holds an HTTP request line (method, resource, protocol) and its headers, filled by parse from an
 * input stream or through the setters, and sent by write. parse uses an empty method as the sign
 * that the request line is still to come, which is why it starts with clear(), and reads ASCII
 * lines until the blank line after the headers. write requires all three request-line parts, then
 * formats the request line, every header and a closing blank line into a ChunkedOutputStream and
 * hands it to the output with writeTo.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * HTTP request information.
 */
public final class HttpRequest {

   public HttpRequest() {
      method = "";
      resource = "";
      protocol = "";
      headers = new HttpHeaders();
   }


   public void clear() {
      method = "";
      resource = "";
      protocol = "";
      headers.clear();
   }

   public void parse(InputStream input) throws IOException {
      clear();
      while (true) {
         String buffer = readLine(input);
         int index;
         if (method.length() == 0) {
            String text1, text2, text3;
            buffer = buffer.trim();
            text1 = text2 = text3 = "";
            // The line is split at its first two spaces, so "GET /a HTTP/1.1" gives method "GET",
            // resource "/a" and protocol "HTTP/1.1", the protocol taking the rest of the line;
            // fewer than three parts, including a blank first line, fails.
            if ((index = buffer.indexOf(' ')) > 0) {
               text2 = buffer.substring(index + 1).trim();
               text1 = buffer.substring(0, index);
            }
            if ((index = text2.indexOf(' ')) > 0) {
               text3 = text2.substring(index + 1).trim();
               text2 = text2.substring(0, index);
            }
            if ((text1.length() == 0) || (text2.length() == 0) || (text3.length() == 0))
               throw new IOException("Invalid Request");
            method = text1;
            resource = text2;
            protocol = text3;

         } else {
            // A blank line ends the headers; any body is left unread in the stream.
            if (buffer.length() <= 0) break;
            String text1 = "";
            String text2 = "";
            // Split at the first colon, so "Host: a:80" gives name "Host" and value "a:80"; no
            // colon, a leading colon or an empty value fails.
            if ((index = buffer.indexOf(':')) > 0) {
               text1 = buffer.substring(0, index).trim();
               text2 = buffer.substring(index + 1).trim();
            }
            if ((text1.length() == 0) || (text2.length() == 0))
               throw new IOException("Invalid Header");
            headers.add(text1, text2);
         }
      }
   }

   public void write(OutputStream output) throws IOException {
      if (method.length() == 0)
         throw new IOException("Invalid Method");
      if (resource.length() == 0)
         throw new IOException("Invalid Resource");
      if (protocol.length() == 0)
         throw new IOException("Invalid Protocol");

      ChunkedOutputStream stream = new ChunkedOutputStream();
      OutputStreamWriter writer = new OutputStreamWriter(stream, "US-ASCII");
      writer.write(method);
      writer.write(" ");
      writer.write(resource);
      writer.write(" ");
      writer.write(protocol);
      writer.write("\r\n");
      int count = headers.size();
      for (int i = 0; i < count; i++) {
         writer.write(headers.nameAt(i));
         writer.write(": ");
         writer.write(headers.valueAt(i));
         writer.write("\r\n");
      }
      writer.write("\r\n");
      // The flush pushes the writer's buffered characters into the stream before writeTo copies it
      // out.
      writer.flush();
      stream.writeTo(output);
   }

   public String getMethod() {
      return method;
   }

   public void setMethod(String value) {
      method = ((value == null) ? "" : value.trim());
   }

   public String getResource() {
      return resource;
   }

   public void setResource(String value) {
      resource = ((value == null) ? "" : value.trim());
   }

   public void setProtocol(String value) {
      protocol = ((value == null) ? "" : value.trim());
   }

   public void addHeader(String name, String value) {
      headers.add(name, value);
   }

   public String getHeader(String name) {
      return headers.get(name);
   }

   public void removeHeader(String name) {
      headers.remove(name);
   }

   /**
    * Replaces every earlier value for the name with this one.
    */
   public void setHeader(String name, String value) {
      removeHeader(name);
      addHeader(name, value);
   }

   // Internal

   private String method;
   private String resource;
   private String protocol;
   private HttpHeaders headers;

   private static String readLine(InputStream input) throws IOException {
      StringBuilder buffer= new StringBuilder();
      while (true) {
         int value = input.read();
         if (value < 0)
            throw new IOException("Connection Closed");
         // Bytes 0 and above 127 are refused, a carriage return is dropped wherever it occurs, and
         // a newline alone ends the line; end of stream before the newline throws.
         if ((value < 1) || (value > 127))
            throw new IOException("Invalid Character");
         if (value == '\n') break;
         if (value == '\r') continue;
         buffer.append((char)value);
      }
      return buffer.toString();
   }

}
