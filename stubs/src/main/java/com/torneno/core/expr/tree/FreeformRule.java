// Stand-in for the platform's rule call node (rule!name(...) or a system rule a!name(...)): the rule's
// id, its name with the prefix as written (in lower case), the keywords given and the arguments.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.List;

public class FreeformRule extends Tree {
  private final Id id;
  private final String name;
  private final String[] keywords;

  public FreeformRule(Id id, String name, String[] keywords, List<Tree> arguments) {
    super(arguments);
    this.id = id;
    this.name = name;
    this.keywords = keywords.clone();
  }

  public Id getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /** The keywords of the arguments given by keyword, in order. */
  public String[] getKeywords() {
    return keywords.clone();
  }

  @Override
  protected void visitNode(TreeVisitor<?> visitor) {
    visitor.visit(this);
  }
}
