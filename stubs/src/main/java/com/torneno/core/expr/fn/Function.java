// Stand-in for the platform's expression function base: named arguments are placed by the
// function's keywords before eval is called.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public abstract class Function implements Serializable {
  private static final long serialVersionUID = 1L;

  private String[] keywords = new String[0];

  public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException;

  protected void setKeywords(String[] keywords) {
    this.keywords = keywords.clone();
  }

  protected void check(Value[] args, int min, int max) {
    ParameterCountException.check(args, min, max);
  }

  /**
   * Evaluates a call: an argument named by a keyword goes to that keyword's position, an unnamed one
   * (null name) stays where it was given; positions left open hold a null value.
   */
  public Value evalCall(EvalPath evalPath, String[] names, Value[] values, AppianScriptContext context)
      throws ScriptException {
    List<String> keywordList = Arrays.asList(keywords);
    int[] positions = new int[values.length];
    int count = 0;
    for (int i = 0; i < values.length; i++) {
      positions[i] = names[i] == null ? i : keywordList.indexOf(names[i]);
      if (positions[i] < 0) {
        throw new ScriptException("Unknown keyword: " + names[i]);
      }
      count = Math.max(count, positions[i] + 1);
    }
    Value[] args = new Value[count];
    Arrays.fill(args, Type.NULL.nullValue());
    for (int i = 0; i < values.length; i++) {
      args[positions[i]] = values[i];
    }
    return eval(evalPath, args, context);
  }
}
