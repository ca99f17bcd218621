/*
 * Converts the portalPages argument into PortalPageDto objects and judges them with
 * getPortalPageValidationMap. It then turns the result into a dictionary with an "invalidUuids"
 * key only when the result carries an array. The helper sets invalidUuids either to null, for an
 * invalid result, or to an empty array, for a valid one. So a returned "invalidUuids" list is
 * always empty and appears only alongside "valid": true.
 */
package com.torneno.portaldesigner.functions.util;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PortalPageDtoConstants;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.type.cdt.value.PortalPageDto;
import com.google.common.base.Predicates;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This function takes a list of PortalPage CDTs and checks whether at least one of the pages, including nested
 * pages, has an interface uuid configured. A list made up only of group pages without children is valid.
 *
 * @return {"invalidUuids": [],
 * "valid": true}
 */
public class GetPortalPageValidationMap extends Function {
  public static final String FN_NAME = "prtl_util_getPortalPageValidationMap";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * The single keyword lets callers pass the list by the name portalPages, and it arrives as
   * args[0].
   */
  private static final String[] KEYWORDS = new String[]{"portalPages"};

  /**
   * A null invalidUuids marks an invalid result, and eval then omits the key entirely.
   */
  public static final class PortalPageValidationMap {

    private final String[] invalidUuids;
    private final boolean valid;

    private PortalPageValidationMap(String[] invalidUuids, boolean valid) {
      this.invalidUuids = invalidUuids;
      this.valid = valid;
    }

    public String[] getInvalidUuids() {
      if (invalidUuids == null) {
        return null;
      }
      // Returns a copy, so callers cannot change the array held by this result.
      return Arrays.copyOf(invalidUuids, invalidUuids.length);
    }

    public boolean isValid() {
      return valid;
    }
  }

  public GetPortalPageValidationMap() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    // The cast assumes args[0] holds a Record array, and any other value type throws
    // ClassCastException.
    com.torneno.core.data.Record[] portalPageRecords = (com.torneno.core.data.Record[]) args[0].getValue();
    // Null or empty input gives {valid: false} without an invalidUuids key, before any type
    // conversion.
    if (portalPageRecords == null || portalPageRecords.length == 0) {
      return Type.MAP.valueOf(ImmutableDictionary.of("valid", Value.FALSE));
    }
    Type portalPageType = Type.getType(PortalPageDtoConstants.QNAME);
    List<PortalPageDto> portalPages = Arrays.stream(portalPageRecords)
                                            .map(record -> new PortalPageDto(portalPageType.valueOf(record)))
                                            .collect(Collectors.toList());

    PortalPageValidationMap portalPageValidationMap = getPortalPageValidationMap(portalPages);

    ImmutableDictionary returnDictionary;
    if (portalPageValidationMap.getInvalidUuids() == null) {
      returnDictionary = ImmutableDictionary.of("valid",
          portalPageValidationMap.isValid() ? Value.TRUE : Value.FALSE);
    } else {
      returnDictionary = ImmutableDictionary.of("invalidUuids",
          Type.LIST_OF_STRING.valueOf(portalPageValidationMap.getInvalidUuids()),
          "valid", portalPageValidationMap.isValid() ? Value.TRUE : Value.FALSE);
    }
    return Type.MAP.valueOf(returnDictionary);
  }


  public PortalPageValidationMap getPortalPageValidationMap(List<PortalPageDto> portalPages) {
    // Direct callers can reach this with an empty list even though eval filters that case earlier.
    if (portalPages.size() == 0) {
      return new PortalPageValidationMap(null, false);
    }

    // special case: when all pages are group pages without children, the pages are valid
    if (portalPages.stream().allMatch(page -> page.isIsGroup() && page.getChildren().isEmpty())) {
      return new PortalPageValidationMap(new String[0], true);
    }

    // Flattening is pre-order, with each page before its descendants, so interfaces on nested
    // pages count as well.
    List<PortalPageDto> flattenedPages = getFlattenedNestedPages(portalPages).collect(Collectors.toList());
    String[] nonNullInterfaceUuids = flattenedPages.stream()
                                                   .map(PortalPageDto::getObjectUuid)
                                                   .filter(Predicates.not(Strings::isNullOrEmpty))
                                                   .toArray(String[]::new);
    // Null and empty UUIDs were filtered out. For example, a group page whose only child has
    // objectUuid "" leaves zero UUIDs and is invalid.
    if (nonNullInterfaceUuids.length == 0) {
      return new PortalPageValidationMap(null, false);
    }

    return new PortalPageValidationMap(new String[0], true);
  }

  /**
   * Recurses once per nesting level, so stack depth grows with the deepest page chain.
   */
  private static Stream<PortalPageDto> getFlattenedNestedPages(List<PortalPageDto> portalPages) {
    return portalPages.stream()
                      .flatMap(
                          page -> Stream.concat(Stream.of(page), getFlattenedNestedPages(page.getChildren()))
                      );
  }
}
