// Stand-in for the platform's expression parser and evaluator, for a small call syntax:
//   name(key: value, ...) or name(value, ...), the a! or fn! prefix optional; "text" (a doubled ""
//   is a quote), numbers, true, false, null; {item, ...} lists; ri!name for a bound value.
// A call resolves through the beans of the host's Spring context (see ExpressionEngineSpringConfig):
// module functions and reactions; else to a stand-in platform function: a!map(key: value, ...) and
// the portal rule a!prtl_util_brandingMap(portalObject: ...), which builds a portal's branding from
// its own fields ("configurations": the favicon's and app icon's document ids, pwaEnabled, colours).
package com.torneno.core.expr;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.cdt.value.PortalDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import org.springframework.context.ApplicationContext;

public final class ParseFactory {
  /** A parsed expression. */
  public interface Expression {
    Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException;
  }

  /**
   * Where a call's name is looked up, in order: module functions by their Id name, then reactions
   * (ContextDependentReactionFunction beans) by key. Stand-in platform functions belong here too.
   */
  private static final List<BiFunction<ApplicationContext, String, Function>> LOOKUPS =
      List.of(ParseFactory::moduleFunction, ParseFactory::reaction, ParseFactory::platformFunction);

  /** The open context of the host, set by ExpressionEngineSpringConfig. */
  static volatile ApplicationContext beans;

  private ParseFactory() {
  }

  public static Expression create(String text) throws ScriptException {
    try {
      Parser parser = new Parser(text);
      Expression expression = parser.expression();
      parser.expectEnd();
      return expression;
    } catch (IllegalArgumentException e) {
      throw new ScriptException(e.getMessage());
    }
  }

  private static Function resolve(String name) throws ScriptException {
    ApplicationContext context = beans;
    if (context != null) {
      for (BiFunction<ApplicationContext, String, Function> lookup : LOOKUPS) {
        Function function = lookup.apply(context, name);
        if (function != null) {
          return function;
        }
      }
    }
    throw new ScriptException("Unknown function: " + name);
  }

  private static Function moduleFunction(ApplicationContext context, String name) {
    Id id = new Id(Domain.SYS, name);
    return context.getBeansOfType(FunctionSupplier.class).values().stream()
        .map(supplier -> supplier.get(id)).filter(Objects::nonNull).findFirst().orElse(null);
  }

  /** The reaction of that key, called like a function: activated with the arguments in the order given. */
  private static Function reaction(ApplicationContext context, String name) {
    return context.getBeansOfType(ContextDependentReactionFunction.class).values().stream()
        .filter(reaction -> reaction.getKey().equals(name)).findFirst()
        .<Function>map(reaction -> new Function() {
          @Override
          public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext scriptContext) {
            return reaction.activate(args, scriptContext);
          }
        }).orElse(null);
  }

  private static Function platformFunction(ApplicationContext context, String name) {
    switch (name) {
      case "map":
        return new Function() {
          @Override
          public Value evalCall(EvalPath evalPath, String[] names, Value[] values, AppianScriptContext scriptContext)
              throws ScriptException {
            if (Arrays.asList(names).contains(null)) {
              throw new ScriptException("a!map takes named values only");
            }
            return Type.MAP.valueOf(new ImmutableDictionary(names, values));
          }

          @Override
          public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext scriptContext) throws ScriptException {
            throw new ScriptException("a!map takes named values only");
          }
        };
      case "prtl_util_brandingMap":
        return brandingMap(context.getBean(ContentService.class));
      default:
        return null;
    }
  }

  private static Function brandingMap(ContentService contentService) {
    return new Function() {
      {
        setKeywords(new String[] {"portalObject"});
      }

      @Override
      public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext scriptContext) {
        PortalDto portal = new PortalDto(args[0]);
        return new FluentImmutableDictionary().put("configurations", new FluentImmutableDictionary()
            .put("favicon", documentId(contentService, portal.getFaviconUuid(), "SYSTEM_CONTENT_SITES_DEFAULT_FAVICON"))
            .put("appIcon", documentId(contentService, portal.getPwaIconUuid(), "SYSTEM_CONTENT_DEFAULT_PWA_ICON"))
            .put("pwaEnabled", Value.valueOf(portal.isPwaEnabled()))
            .put("accentColor", Type.STRING.valueOfStorage(portal.getAccentColor()))
            .put("loadingBarColor", Type.STRING.valueOfStorage(portal.getLoadingBarColor()))
            .toValue()).toValue();
      }
    };
  }

  /** The id of the document with the uuid (none given: the default's), a null value when there is none. */
  private static Value documentId(ContentService contentService, String uuid, String defaultUuid) {
    return Type.INTEGER.valueOfStorage(contentService.getIdByUuid(uuid == null || uuid.isEmpty() ? defaultUuid : uuid));
  }

  /** A list of values of one type is a list of that type, any other list a list of variants. */
  private static Value list(Value[] items, AppianScriptContext context) {
    Variant[] variants = new Variant[items.length];
    for (int i = 0; i < items.length; i++) {
      variants[i] = new Variant(items[i]);
    }
    Value<Variant[]> mixed = Type.LIST_OF_VARIANT.valueOf(variants);
    Type<?> type = items.length == 0 ? Type.NULL : items[0].getType();
    for (Value item : items) {
      if (item.getType() != type) {
        return mixed;
      }
    }
    return type == Type.NULL || type.isList() ? mixed : type.listOf().cast(mixed, context);
  }

  private static final class Parser extends CallSyntaxScanner {
    Parser(String text) {
      super(text);
    }

    Expression expression() {
      char c = peek();
      if (c == '"') {
        return constant(Type.STRING.valueOf(string()));
      }
      if (c == '-' || Character.isDigit(c)) {
        return constant(numberValue());
      }
      if (c == '{') {
        pos++;
        List<Expression> items = items('}', null, this::expression);
        return (path, context) -> list(evalAll(items, path, context), context);
      }
      String name = name();
      if (peekHere() == '!') {
        pos++;
        if (name.equals("ri")) {
          Id id = new Id(Domain.RI, name());
          return (path, context) -> {
            Value value = context.getBindings().get(id);
            if (value == null) {
              throw new ScriptException("Nothing is bound to " + id);
            }
            return value;
          };
        }
        if (!name.equals("a") && !name.equals("fn")) {
          throw error("unknown prefix " + name + "!");
        }
        name = name();
      }
      if (peek() == '(') {
        pos++;
        List<String> keywords = new ArrayList<>();
        List<Expression> args = items(')', keywords, this::expression);
        String function = name;
        return (path, context) -> resolve(function).evalCall(
            path, keywords.toArray(new String[0]), evalAll(args, path, context), context);
      }
      switch (name.toLowerCase()) {
        case "true":
          return constant(Value.TRUE);
        case "false":
          return constant(Value.FALSE);
        case "null":
          return constant(Type.NULL.nullValue());
        default:
          throw error("expected ( after " + name);
      }
    }

    private Value numberValue() {
      String digits = number();
      try {
        return digits.contains(".") ? Type.DOUBLE.valueOf(Double.valueOf(digits))
            : Type.INTEGER.valueOf(Integer.valueOf(digits));
      } catch (NumberFormatException e) {
        throw error("bad number " + digits);
      }
    }

    private static Expression constant(Value value) {
      return (path, context) -> value;
    }

    private static Value[] evalAll(List<Expression> expressions, EvalPath path, AppianScriptContext context)
        throws ScriptException {
      Value[] values = new Value[expressions.size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = expressions.get(i).eval(path, context);
      }
      return values;
    }
  }
}
