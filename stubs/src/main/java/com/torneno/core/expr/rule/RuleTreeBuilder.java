// Stand-in for the platform's expression parser as the rule repository uses it: builds the tree of an
// expression in the stand-in call syntax (see ParseFactory), names in lower case. rule!name(...) and
// a!name(...) are rule calls, if/and/or/choose/load/with/a!localVariables special functions, name(...)
// and fn!name(...) function calls, portal!"uuid" and portalPage!"uuid" literal portal and page
// references; text, numbers, true/false/null, ri! and local! variables are plain nodes, {...} lists
// plain nodes holding their items.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.CallSyntaxScanner;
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
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

final class RuleTreeBuilder extends CallSyntaxScanner {
  private static final Set<String> SPECIAL_FUNCTIONS =
      ImmutableSet.of("if", "and", "or", "choose", "load", "with", "localvariables");
  private static final Set<String> CONSTANTS = ImmutableSet.of("true", "false", "null");
  private static final Set<String> VARIABLE_PREFIXES = ImmutableSet.of("ri", "local");

  private final Predicate<String> isPortal;
  private final Predicate<String> isPortalPage;

  private RuleTreeBuilder(String text, Predicate<String> isPortal, Predicate<String> isPortalPage) {
    super(text);
    this.isPortal = isPortal;
    this.isPortalPage = isPortalPage;
  }

  /** The tree of the expression; a reference is valid when the predicate for its kind holds for its uuid. */
  static Tree build(String text, Predicate<String> isPortal, Predicate<String> isPortalPage) {
    RuleTreeBuilder builder = new RuleTreeBuilder(text, isPortal, isPortalPage);
    Tree tree = builder.expression();
    builder.expectEnd();
    return tree;
  }

  private Tree expression() {
    char c = peek();
    if (c == '"') {
      string();
      return new Tree(List.of());
    }
    if (c == '-' || Character.isDigit(c)) {
      number();
      return new Tree(List.of());
    }
    if (c == '{') {
      pos++;
      return new Tree(items('}', null, this::expression));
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
    List<String> keywordsOrNull = new ArrayList<>();
    List<Tree> arguments = items(')', keywordsOrNull, this::expression);
    String[] keywords = keywordsOrNull.stream().filter(Objects::nonNull).toArray(String[]::new);
    if ("rule".equals(prefix)) {
      return new FreeformRule(new Id(Domain.RULE, name), "rule!" + name, keywords, arguments);
    }
    Id id = new Id(Domain.SYS, name);
    if (SPECIAL_FUNCTIONS.contains(name)) {
      return new SpecialFunction(id, arguments);
    }
    if ("a".equals(prefix)) {
      return new FreeformRule(id, "a!" + name, keywords, arguments);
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
}
