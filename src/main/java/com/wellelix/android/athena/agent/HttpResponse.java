/*
 * Holds an HTTP status line (protocol, numeric status, reason message) and its headers, filled by
 * parse from an input stream or through the setters, and sent by write. parse treats a zero status
 * as the sign that the status line has not been read yet, which is why it starts with clear(),
 * then reads header lines until a blank one. write refuses a non-positive status or an empty
 * message or protocol, then formats the status line, each header and a closing blank line through
 * a ChunkedOutputStream before copying it to the output. statusText gives the reason phrase for a
 * listed status code.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * HTTP response information.
 */
public final class HttpResponse {

   public HttpResponse() {
      status = 0;
      message = "";
      protocol = "";
      headers = new HttpHeaders();
   }


   public void clear() {
      status = 0;
      message = "";
      protocol = "";
      headers.clear();
   }

   public void parse(InputStream input) throws IOException {
      clear();
      while (true) {
         String buffer = readLine(input);
         int index;
         if (status == 0) {
            String text1, text2, text3;
            buffer = buffer.trim();
            text1 = text2 = text3 = "";
            int value = 0;
            // Split at the first two spaces: "HTTP/1.1 404 Not Found" gives protocol "HTTP/1.1",
            // status 404 and message "Not Found", the message taking the rest of the line.
            if ((index = buffer.indexOf(' ')) > 0) {
               text2 = buffer.substring(index + 1).trim();
               text1 = buffer.substring(0, index);
            }
            if ((index = text2.indexOf(' ')) > 0) {
               text3 = text2.substring(index + 1).trim();
               text2 = text2.substring(0, index);
            }
            // A missing part or a non-numeric code leaves value at 0, and zero or negative codes
            // are refused as well, so the one check below covers all cases; "HTTP/1.1 abc OK"
            // fails there.
            if ((text1.length() > 0) && (text2.length() > 0) && (text3.length() > 0)) {
               try {
                  value = Integer.parseInt(text2);
               } catch (NumberFormatException ex) { }
            }
            if (value <= 0)
               throw new IOException("Invalid Response");
            status = value;
            message = text3;
            protocol = text1;

         } else {
            // The blank line ends the headers; any body stays unread in the stream for the caller.
            if (buffer.length() <= 0) break;
            String text1 = "";
            String text2 = "";
            // Split at the first colon; a line with no colon, one starting with a colon, or an
            // empty value fails.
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
      // These checks mirror parse, so a response built through the setters needs a positive
      // status, a message and a protocol before it can be sent.
      if (status <= 0)
         throw new IOException("Invalid Status");
      if (message.length() == 0)
         throw new IOException("Invalid Message");
      if (protocol.length() == 0)
         throw new IOException("Invalid Protocol");

      ChunkedOutputStream stream = new ChunkedOutputStream();
      OutputStreamWriter writer = new OutputStreamWriter(stream, "US-ASCII");
      writer.write(protocol);
      writer.write(" ");
      writer.write(Integer.toString(status));
      writer.write(" ");
      writer.write(message);
      writer.write("\r\n");
      int count = headers.size();
      for (int i = 0; i < count; i++) {
         writer.write(headers.nameAt(i));
         writer.write(": ");
         writer.write(headers.valueAt(i));
         writer.write("\r\n");
      }
      writer.write("\r\n");
      // Flushing moves the writer's buffered text into the stream before writeTo copies it to
      // output.
      writer.flush();
      stream.writeTo(output);
   }

   public int getStatus() {
      return status;
   }

   /**
    * No range check here; write refuses a value of 0 or below.
    */
   public void setStatus(int value) {
      status = value;
   }

   public void setMessage(String value) {
      message = ((value == null) ? "" : value.trim());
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

   /**
    * Returns an empty string for any code not listed, e.g. 418, and an empty message makes write
    * throw, so this text works as a message only for listed codes.
    */
   public static String statusText(int value) {
      String result = "";
      switch (value) {
      case 100:
         result = "Continue";
         break;
      case 101:
         result = "Switching Protocols";
         break;
      case 200:
         result = "OK";
         break;
      case 201:
         result = "Created";
         break;
      case 202:
         result = "Accepted";
         break;
      case 203:
         result = "Non-Authoritative Information";
         break;
      case 204:
         result = "No Content";
         break;
      case 205:
         result = "Reset Content";
         break;
      case 206:
         result = "Partial Content";
         break;
      case 300:
         result = "Multiple Choices";
         break;
      case 301:
         result = "Moved Permanently";
         break;
      case 302:
         result = "Moved Temporarily";
         break;
      case 303:
         result = "See Other";
         break;
      case 304:
         result = "Not Modified";
         break;
      case 305:
         result = "Use Proxy";
         break;
      case 400:
         result = "Bad Request";
         break;
      case 401:
         result = "Unauthorized";
         break;
      case 402:
         result = "Payment Required";
         break;
      case 403:
         result = "Forbidden";
         break;
      case 404:
         result = "Not Found";
         break;
      case 405:
         result = "Method Not Allowed";
         break;
      case 406:
         result = "Not Acceptable";
         break;
      case 407:
         result = "Proxy Authentication Required";
         break;
      case 408:
         result = "Request Timeout";
         break;
      case 409:
         result = "Conflict";
         break;
      case 410:
         result = "Gone";
         break;
      case 411:
         result = "Length Required";
         break;
      case 412:
         result = "Precondition Failed";
         break;
      case 413:
         result = "Request Entity Too Large";
         break;
      case 414:
         result = "Request URI Too Long";
         break;
      case 415:
         result = "Unsupported Media Type";
         break;
      case 500:
         result = "Internal Server Error";
         break;
      case 501:
         result = "Not Implemented";
         break;
      case 502:
         result = "Bad Gateway";
         break;
      case 503:
         result = "Service Unavailable";
         break;
      case 504:
         result = "Gateway Timeout";
         break;
      case 505:
         result = "HTTP Version Not Supported";
         break;
      }
      return result;
   }

   // Internal

   private int status;
   private String message;
   private String protocol;
   private HttpHeaders headers;

   private static String readLine(InputStream input) throws IOException {
      StringBuilder buffer = new StringBuilder();
      while (true) {
         int value = input.read();
         if (value < 0)
            throw new IOException("Connection Closed");
         // Only bytes 1 to 127 are accepted; a carriage return is skipped anywhere in the line, a
         // newline ends it, and end of stream before the newline throws.
         if ((value < 1) || (value > 127))
            throw new IOException("Invalid Character");
         if (value == '\n') break;
         if (value == '\r') continue;
         buffer.append((char)value);
      }
      return buffer.toString();
   }

}
