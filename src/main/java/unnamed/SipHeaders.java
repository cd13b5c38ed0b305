package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Static, stateless SIP-message text accessors.
 */
public final class SipHeaders {

  /**
   * Extracts the part of the Call-ID header value before the "@", or the
   * whole value when it has none; {@code null} when there is no value.
   */
  public static String extractCallIdHost(String message) {
    String value;
    String host;

    value = getHeaderValueTrimmed(message, "Call-ID", "");
    if (((host = matchWildcard(value, "*@")) == null) || host.equals("")) {
      host = matchWildcard(value, "*");
    }
    if ((host == null) || host.equals("")) {
      return null;
    } else {
      return host;
    }
  }

  /** Header value including the trailing CRLF, case-insensitive. */
  public static String getHeaderValue(String message, String headerName, String headerNameShort) {
    String headerValue;
    int begin;
    int end;

    headerValue = null;
    for (begin = firstLineOffset(message); begin >= 0; begin = nextLineStart(message, end)) {
      end = findLineEnd(message, begin);
      if(isHeaderNamed(message,begin,end,headerName)){
        headerValue = message.substring(begin + headerName.length() + 1, end);
        break;
      }
      else if(isHeaderNamed(message,begin,end,headerNameShort)){
          headerValue = message.substring(begin + headerNameShort.length() + 1, end);
          break;
      }
    }
    if (headerValue != null) {
      headerValue = headerValue.trim() + "\r\n";
    }
    return headerValue;
  }

  /**
   * The n-th occurrence of {@code headerSpec}. Besides a plain header prefix,
   * repeated headers are addressed with a {@code -n} suffix placed before the
   * last character (for example {@code "Via-2:"} is the second Via).
   * Matching is case-sensitive. Returns {@code null} when there is no such
   * occurrence.
   */
  public static String getNthHeaderValue(String message, String headerSpec) {
    String headerValue;
    String colonSpec = headerSpec;
    int begin;
    int end;
    int instance = 1;
    int index = 0;
    int i;

    headerValue = null;
    if (((i = headerSpec.lastIndexOf('-')) > 1)
            && (i < headerSpec.length() - 2)
            && headerSpec.substring(i + 1, headerSpec.length() - 1)
                    .chars().allMatch(Character::isDigit)) {
      try {
        instance = Integer.parseInt(headerSpec.substring(i + 1, headerSpec.length() - 1));
        colonSpec = headerSpec.substring(0, i) + ":";
      } catch (NumberFormatException e) {
        SipLogger.logException(e);
        instance = 1;
      }
    }
    for (begin = firstLineOffset(message); begin >= 0; begin = nextLineStart(message, end)) {
      end = findLineEnd(message, begin);
      if ((((end - begin)) >= colonSpec.length()) && (message.startsWith(colonSpec, begin))) {
        index++;
        if (index == instance) {
          i = message.indexOf(':', begin);
          headerValue = message.substring((i >= 0) && (i < end) ? i + 1 : begin, end);
          break;}
      }
    }
    if (headerValue != null) {
      headerValue = (headerValue + "\r\n").trim();
    }
    return headerValue; 
  }


  /** As {@link #getHeaderValue}, trimmed, no trailing CRLF. */
  public static String getHeaderValueTrimmed(String message, String headerName, String headerNameShort) {
    String headerValue;
    int begin;
    int end;

    headerValue = null;
    for (begin = firstLineOffset(message); begin >= 0; begin = nextLineStart(message, end)) {
      end = findLineEnd(message, begin);
      if(isHeaderNamed(message,begin,end,headerName)){
        headerValue = message.substring(begin + headerName.length() + 1, end);
        break;
      }
      else if(isHeaderNamed(message,begin,end,headerNameShort)){
        headerValue = message.substring(begin + headerNameShort.length() + 1, end);
        break;
      }
    }
    if (headerValue != null) {
      headerValue = (headerValue + "\r\n").trim();
    }
    return headerValue;
  }

  private static int firstLineOffset(String message) {
    return message.isEmpty() ? -1 : 0;
  }

  private static int findLineEnd(String message, int begin) {
    char ch;
    int end;
    end = message.length();
    for (int i = begin; i < end; i++) {
      ch = message.charAt(i);
      if ((ch == '\n') || (ch == '\r')) {
        return i;
      }
    }
    return end;
  }

  private static int nextLineStart(String message, int lineEnd) {
    int end;
    int lineStart;
    end = message.length();
    if (lineEnd >= end) {
      return -1;
    } else {
      if ((message.charAt(lineEnd) == '\r') && (lineEnd + 1 < end) && (message.charAt(lineEnd + 1) == '\n')) {
        lineStart = lineEnd + 2;
      } else {
        lineStart = lineEnd + 1;
      }
      if (lineStart < end) {
        return lineStart;
      } else {
        return -1;
      }
    }
  }

  /* Is the line exactly "name:" at its start, case-insensitive */
  private static boolean isHeaderNamed(String s, int begin, int end, String headerName) {
    int len;
    len = headerName.length();
    if (((end - begin) > len) && (s.charAt(begin + len) == ':') && s.regionMatches(true, begin, headerName, 0, len)) {
      return true;
    } else {
      return false;
    }
  }

  private static boolean startsWithName(String sInputString, int begin, int end, String headerName) {
    if (((end - begin) >= headerName.length()) && sInputString.regionMatches(true, begin, headerName, 0, headerName.length())) {
      return true;
    } else {
      return false;
    }
  }

  private static boolean containsName(String sInputString, int begin, int end, String headerName) {
    int i;
    int len;
    len = headerName.length();
    for (i = begin; i + len <= end; i++) {
      if (sInputString.regionMatches(true, i, headerName, 0, len)) {
        return true;
      }
    }
    return false;
  }

  /** Request method or response status code from the start line. */
  public static String getMethodOrStatus(String message) {
    String result;
    if (!isRequestLine(message)) {
      result = statusCodeOf(message);
    } else {
      result = firstWord(message);
    }
    return result;
  }

  public static String getHeaderSection(String message, String headerName) {
    int begin;
    int end;
    int lineEnd;

    if ((begin = message.indexOf(headerName)) == -1) {
      return null;
    }
    if (((end = message.indexOf(";", begin)) == -1) && ((end = message.indexOf("\r\n", begin)) == -1)) {
      return null;
    }
    // a semicolon on a later line does not end this header's section
    if ((lineEnd = message.indexOf("\r\n", begin)) != -1 && lineEnd < end) {
      end = lineEnd;
    }
    return message.substring(begin, end);
  }

  public static String getParamValue(String message, String name) {
    int begin;
    int end;
    int i;
    int lineEnd;

    if ((i = message.indexOf(name)) == -1) {
      return null;
    }
    begin = message.indexOf("=", i) + 1;
    if (((end = message.indexOf(";", begin)) == -1) && ((end = message.indexOf("\r\n", begin)) == -1)) {
      return message.substring(begin);
    }
    if ((lineEnd = message.indexOf("\r\n", begin)) != -1 && lineEnd < end) {
      end = lineEnd;
    }
    return message.substring(begin, end);
  }

  public static String firstWord(String s) {
    int end;
    if ((end = s.indexOf(' ')) == -1) {
      end = s.length();
    }
    return s.substring(0, end);
  }

  public static String statusCodeOf(String s) {
    return s.substring(8, 11);
  }

  /**
   * Matches a simple wildcard ({@code *}) against the string.
   * Supported forms: {@code "abc*"} (text after the prefix), {@code "*abc"}
   * (text before the suffix) and {@code "a*b"} (text in between). Returns the
   * matched text, or an empty string on no match.
   */
  public static String matchWildcard(String value, String pattern) {
    if (value == null) {
      return null;
    }

    int asterisk = pattern.indexOf('*');

    if (asterisk == pattern.length() - 1) {
      int start = value.indexOf(pattern.substring(0, asterisk));
      if (start != -1) {
        return value.substring(start + asterisk);
      }
    } else if (asterisk == 0) {
      int end = value.indexOf(pattern.substring(asterisk + 1));
      if (end != -1) {
        return value.substring(0, end);
      }
    } else {
      int start = value.indexOf(pattern.substring(0, asterisk));

      if (start != -1) {
        int end = value.indexOf(pattern.substring(asterisk + 1), start + asterisk + 1);

        if (end != -1) {
          return value.substring(start + asterisk, end);
        }
      }
    }

    return "";
  }

  /** First line of a multiline string, or {@code null}. */
  public static String firstLine(String message) {
    if (message == null)
      return null;
    BufferedReader reader = new BufferedReader(new StringReader(message));
    try {
      return reader.readLine();
    } catch (IOException e) {
      SipLogger.logException(e);
    }
    return null;
  }

  /**
   * Collects header lines matching {@code headerName} together with their
   * folded (continuation) lines.
   *
   * @param prefix when {@code true} only header lines starting with
   *               {@code headerName} are taken (e.g. {@code "Via:"} does not
   *               match {@code "Viax"}); otherwise any line containing the
   *               name matches (case-insensitive in both modes)
   * @return the matching lines joined by CRLF (empty when nothing matched)
   */
  public static String collectHeaderLines(String msgText, String headerName, boolean prefix) {
    if (msgText == null)
      return null;

    StringBuilder sb32 = new StringBuilder(128);

    boolean isFirstMatch = true;
    boolean isInHdrSect = false;

    int end;
    for (int begin = firstLineOffset(msgText); begin >= 0; begin = nextLineStart(msgText, end)) {
      end = findLineEnd(msgText, begin);

      if ((prefix) ? startsWithName(msgText, begin, end, headerName)
                   : containsName(msgText, begin, end, headerName)) {

        isInHdrSect = true;

        if (!isFirstMatch){
          sb32.append("\r\n");
        }

        isFirstMatch = false;
        sb32.append(msgText, begin, end);
      } else if (isInHdrSect && (end > begin)
              && (msgText.charAt(begin) == ' ' || msgText.charAt(begin) == '\t')) {
        sb32.append("\r\n").append(msgText, begin, end);
      } else {
        isInHdrSect = false;
      }
    }
    return sb32.toString();
  }


  public static boolean isRequestLine(String startLine) {
    if (startLine.indexOf("") == 0) {
      return false;
    } else {
      return true;
    }
  }
}
