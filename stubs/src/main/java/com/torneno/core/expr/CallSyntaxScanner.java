// Stand-in for the platform's expression lexer: reads the pieces of the stand-in call syntax (see
// ParseFactory) that both the evaluator and the rule repository's tree builder parse: names, "text"
// (a doubled "" is a quote), numbers, and the items of a call or a {...} list with their keywords.
package com.torneno.core.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class CallSyntaxScanner {
  protected final String text;
  protected int pos;

  protected CallSyntaxScanner(String text) {
    this.text = text;
  }

  /** Fails unless only space is left. */
  protected void expectEnd() {
    skipSpace();
    if (pos < text.length()) {
      throw error("unexpected text");
    }
  }

  /** The next character after any space, or 0 at the end. */
  protected char peek() {
    skipSpace();
    return peekHere();
  }

  protected char peekHere() {
    return pos < text.length() ? text.charAt(pos) : 0;
  }

  protected void skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }

  /**
   * Items up to the closing character, each read by the element reader; keywords, when given, gets
   * each item's keyword, or null for an item given by position.
   */
  protected <T> List<T> items(char close, List<String> keywords, Supplier<T> element) {
    List<T> items = new ArrayList<>();
    if (peek() == close) {
      pos++;
      return items;
    }
    while (true) {
      if (keywords != null) {
        keywords.add(keyword());
      }
      items.add(element.get());
      char c = peek();
      pos++;
      if (c == close) {
        return items;
      }
      if (c != ',') {
        throw error("expected , or " + close);
      }
    }
  }

  /** A "name:" ahead is read and its name returned; otherwise nothing is read. */
  private String keyword() {
    int start = pos;
    if (Character.isJavaIdentifierStart(peek())) {
      String name = name();
      if (peek() == ':') {
        pos++;
        return name;
      }
    }
    pos = start;
    return null;
  }

  protected String name() {
    skipSpace();
    int start = pos;
    while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
      pos++;
    }
    if (pos == start) {
      throw error("expected a value");
    }
    return text.substring(start, pos);
  }

  /** The text of the "..." at the position. */
  protected String string() {
    StringBuilder s = new StringBuilder();
    pos++;
    while (pos < text.length()) {
      char c = text.charAt(pos++);
      if (c != '"') {
        s.append(c);
      } else if (peekHere() == '"') {
        s.append('"');
        pos++;
      } else {
        return s.toString();
      }
    }
    throw error("unterminated text");
  }

  /** The digits (and decimal point) of the number at the position. */
  protected String number() {
    int start = pos++;
    while (Character.isDigit(peekHere()) || peekHere() == '.') {
      pos++;
    }
    return text.substring(start, pos);
  }

  protected IllegalArgumentException error(String problem) {
    return new IllegalArgumentException("Cannot parse at " + pos + ": " + problem + " in " + text);
  }
}
