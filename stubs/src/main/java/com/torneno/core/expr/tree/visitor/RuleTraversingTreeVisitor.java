// Stand-in for the platform's visitor kind that follows the rules an expression calls into their own
// trees (it does so in its visit of a rule call).
package com.torneno.core.expr.tree.visitor;

public interface RuleTraversingTreeVisitor<T> extends TreeVisitor<T> {
}
