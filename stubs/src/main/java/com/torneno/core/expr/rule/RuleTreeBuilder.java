// Stand-in for the platform's expression parser as the rule repository uses it: builds the tree of an
// expression in the stand-in call syntax (see ParseFactory), names in lower case. rule!name(...) and
// a!name(...) are rule calls, if/and/or/choose/load/with/a!localVariables special functions, name(...)
// and fn!name(...) function calls, portal!"uuid" and portalPage!"uuid" literal portal and page
// references; text, numbers, true/false/null, ri! and local! variables are plain nodes, {...} lists
// plain nodes holding their items.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.Tree;
import com.torneno.portal.reference.LiteralPortalPageReference;
import com.torneno.portal.reference.LiteralPortalReference;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

final class RuleTreeBuilder {
  private static final Set<String> SPECIAL_FUNCTIONS =
      ImmutableSet.of("if", "and", "or", "choose", "load", "with", "localvariables");
  private static final Set<String> CONSTANTS = ImmutableSet.of("true", "false", "null");
  private static final Set<String> VARIABLE_PREFIXES = ImmutableSet.of("ri", "local");

  private final String text;
  private final Predicate<String> isPortal;
  private final Predicate<String> isPortalPage;
  private int pos;

  private RuleTreeBuilder(String text, Predicate<String> isPortal, Predicate<String> isPortalPage) {
    this.text = text;
    this.isPortal = isPortal;
    this.isPortalPage = isPortalPage;
  }

  /** The tree of the expression; a reference is valid when the predicate for its kind holds for its uuid. */
  static Tree build(String text, Predicate<String> isPortal, Predicate<String> isPortalPage) {
    RuleTreeBuilder builder = new RuleTreeBuilder(text, isPortal, isPortalPage);
    Tree tree = builder.expression();
    builder.skipSpace();
    if (builder.pos < text.length()) {
      throw builder.error("unexpected text");
    }
    return tree;
  }

  private Tree expression() {
    char c = peek();
    if (c == '"') {
      string();
      return new Tree(List.of());
    }
    if (c == '-' || Character.isDigit(c)) {
      pos++;
      while (Character.isDigit(peekHere()) || peekHere() == '.') {
        pos++;
      }
      return new Tree(List.of());
    }
    if (c == '{') {
      pos++;
      return new Tree(items('}', null));
    }
    String prefix = null;
    String name = name();
    if (peekHere() == '!') {
      pos++;
      prefix = name.toLowerCase();
      if (prefix.equals("portal") || prefix.equals("portalpage")) {
        return reference(prefix);
      }
      name = name();
    }
    name = name.toLowerCase();
    if (peek() != '(') {
      if (prefix == null ? CONSTANTS.contains(name) : VARIABLE_PREFIXES.contains(prefix)) {
        return new Tree(List.of());
      }
      throw error("expected ( after " + name);
    }
    pos++;
    List<String> keywords = new ArrayList<>();
    List<Tree> arguments = items(')', keywords);
    if ("rule".equals(prefix)) {
      return new FreeformRule(new Id(Domain.RULE, name), "rule!" + name, keywords.toArray(new String[0]), arguments);
    }
    Id id = new Id(Domain.SYS, name);
    if (SPECIAL_FUNCTIONS.contains(name)) {
      return new SpecialFunction(id, arguments);
    }
    if ("a".equals(prefix)) {
      return new FreeformRule(id, "a!" + name, keywords.toArray(new String[0]), arguments);
    }
    if (prefix == null || prefix.equals("fn")) {
      return new FunctionCall(id, arguments);
    }
    throw error("unknown prefix " + prefix + "!");
  }

  private Tree reference(String prefix) {
    if (peek() != '"') {
      throw error("expected the uuid of the " + prefix);
    }
    String uuid = string();
    return prefix.equals("portal") ? new LiteralPortalReference(uuid, isPortal.test(uuid))
        : new LiteralPortalPageReference(uuid, isPortalPage.test(uuid));
  }

  /** Items up to the closing character; keywords, when given, gets the keyword of each item given by one. */
  private List<Tree> items(char close, List<String> keywords) {
    List<Tree> items = new ArrayList<>();
    if (peek() == close) {
      pos++;
      return items;
    }
    while (true) {
      if (keywords != null) {
        keyword(keywords);
      }
      items.add(expression());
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

  /** A "name:" ahead is read and its name added; otherwise nothing is read. */
  private void keyword(List<String> keywords) {
    int start = pos;
    if (Character.isJavaIdentifierStart(peek())) {
      String name = name();
      if (peek() == ':') {
        pos++;
        keywords.add(name);
        return;
      }
    }
    pos = start;
  }

  private String name() {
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

  private String string() {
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

  /** The next character after any space, or 0 at the end. */
  private char peek() {
    skipSpace();
    return peekHere();
  }

  private char peekHere() {
    return pos < text.length() ? text.charAt(pos) : 0;
  }

  private void skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }

  private IllegalArgumentException error(String problem) {
    return new IllegalArgumentException("Cannot parse at " + pos + ": " + problem + " in " + text);
  }
}
