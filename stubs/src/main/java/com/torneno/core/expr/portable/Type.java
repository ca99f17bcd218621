// Stand-in for the platform's expression types: each type names the Java class that holds its
// values and converts other values into it; a list type holds an array of its item type's class.
// CDT types (records) are found by QName and know their field names.
package com.torneno.core.expr.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.NavigationConfigurationConstants;
import com.torneno.core.expr.portable.cdt.NavigationLevelRenderOptionsConstants;
import com.torneno.core.expr.portable.cdt.PortalDtoConstants;
import com.torneno.core.expr.portable.cdt.PortalPageDtoConstants;
import com.torneno.core.expr.portable.cdt.PortalPublishingErrorDtoConstants;
import com.torneno.core.expr.portable.cdt.PortalPublishInfoDtoConstants;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.type.system.LabelValue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public final class Type<T> {
  public static final Type<Object> NULL = plain("Null", Object.class);
  public static final Type<Object> DEFERRED = plain("Deferred", Object.class);
  public static final Type<Boolean> BOOLEAN = scalar("Boolean", Boolean.class, o -> Boolean.valueOf(o.toString()));
  public static final Type<Integer> INTEGER = scalar("Integer", Integer.class,
      o -> o instanceof Number ? ((Number) o).intValue() : Integer.valueOf(o.toString().trim()));
  public static final Type<Double> DOUBLE = scalar("Decimal", Double.class,
      o -> o instanceof Number ? ((Number) o).doubleValue() : Double.valueOf(o.toString().trim()));
  public static final Type<String> STRING = scalar("Text", String.class, Object::toString);
  /** A portal design object, by its id. */
  public static final Type<Integer> PORTAL = scalar("Portal", Integer.class, INTEGER.converter);
  public static final Type<ImmutableDictionary> MAP = plain("Map", ImmutableDictionary.class);
  public static final Type<Dictionary> DICTIONARY = plain("Dictionary", Dictionary.class);
  public static final Type<RecordTypeReference> RECORD_TYPE_REFERENCE = plain("RecordType", RecordTypeReference.class);
  public static final Type<UserProfile> USER_PROFILE = plain("User", UserProfile.class);
  public static final Type<Variant> VARIANT = scalar("Variant", Variant.class, o -> new Variant((Value<?>) o));
  public static final Type<Integer[]> LIST_OF_INTEGER = INTEGER.listOf();
  public static final Type<String[]> LIST_OF_STRING = STRING.listOf();
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = MAP.listOf();
  public static final Type<Variant[]> LIST_OF_VARIANT = VARIANT.listOf();

  private static final String SYSTEM_TYPES_NAMESPACE = "http://www.appian.com/ae/types/2009";

  /** The CDTs the module reads, with the fields it reads, in storage order. */
  private static final Map<QName, Type<Record>> CDTS = ImmutableMap.of(
      PortalPageDtoConstants.QNAME, cdt(PortalPageDtoConstants.QNAME, "objectUuid", "isGroup", "children",
          "areUrlParamsEncrypted", "objectInputs"),
      LabelValue.QNAME, cdt(LabelValue.QNAME, "label", "value"),
      PortalDtoConstants.QNAME, cdt(PortalDtoConstants.QNAME, "id", "uuid", "name", "urlStub", "serviceAccountUuid",
          "recaptchaConnectedSystemUuid", "showNavigation", "navigationConfiguration", "hostname", "faviconUuid",
          "pwaIconUuid", "customServerlessSailImage", "pages", "description", "versionUuid", "displayName",
          "buttonShape", "inputShape", "dialogShape", "buttonLabelCase", "accentColor", "loadingBarColor",
          "pwaEnabled", "pwaShortName", "shouldPublish", "publishInfo", "updatedByUsername", "updatedTs"),
      NavigationConfigurationConstants.QNAME, cdt(NavigationConfigurationConstants.QNAME,
          "primaryNavigationRenderOptions"),
      NavigationLevelRenderOptionsConstants.QNAME, cdt(NavigationLevelRenderOptionsConstants.QNAME, "logoUuid",
          "layoutType", "backgroundColor", "selectedTabBackgroundColor", "logoAltText", "showDisplayName"),
      PortalPublishingErrorDtoConstants.QNAME, cdt(PortalPublishingErrorDtoConstants.QNAME, "message", "type"),
      PortalPublishInfoDtoConstants.QNAME, cdt(PortalPublishInfoDtoConstants.QNAME, "id", "status",
          "lastComputedUrlStub", "lastFullUrl", "serverlessWebappUuid", "testUuid", "targetTag", "appliedTag",
          "mostRecentError", "version", "updatedByUsername", "updatedTs", "affectedPrecedentUuid",
          "affectedPrecedentType", "publishReason"));

  private final String name;
  private final Class<T> storage;
  private final java.util.function.Function<Object, T> converter;
  private final Type<?> itemType;
  private final List<String> fieldNames;
  private Type<?> listType;

  private Type(String name, Class<T> storage, java.util.function.Function<Object, T> converter, Type<?> itemType,
      List<String> fieldNames) {
    this.name = name;
    this.storage = storage;
    this.converter = converter;
    this.itemType = itemType;
    this.fieldNames = fieldNames;
  }

  private static <T> Type<T> scalar(String name, Class<T> storage, java.util.function.Function<Object, T> converter) {
    return new Type<>(name, storage, converter, null, List.of());
  }

  private static <T> Type<T> plain(String name, Class<T> storage) {
    return scalar(name, storage, storage::cast);
  }

  private static Type<Record> cdt(QName qName, String... fields) {
    return new Type<>(qName.getLocalPart(), Record.class, Record.class::cast, null, ImmutableList.copyOf(fields));
  }

  public static Type<Record> getType(QName qName) {
    Type<Record> type = CDTS.get(qName);
    if (type == null) {
      throw new IllegalArgumentException("Unknown type " + qName);
    }
    return type;
  }

  /** The list type of this type; its values are arrays of this type's storage class. */
  @SuppressWarnings("unchecked")
  public synchronized <L> Type<L> listOf() {
    if (listType == null) {
      Class<L> arrayClass = (Class<L>) Array.newInstance(storage, 0).getClass();
      listType = new Type<>("List of " + name, arrayClass, null, this, List.of());
    }
    return (Type<L>) listType;
  }

  public static Value<Boolean> getBooleanValue(boolean value) {
    return value ? Value.TRUE : Value.FALSE;
  }

  /** Whether the given type is this type. */
  public boolean isType(Type<?> type) {
    return this == type;
  }

  /** A CDT's own QName; any other type's name in the system types' namespace. */
  public QName getQName() {
    return CDTS.entrySet().stream().filter(entry -> entry.getValue() == this).map(Map.Entry::getKey)
        .findFirst().orElseGet(() -> new QName(SYSTEM_TYPES_NAMESPACE, name));
  }

  public boolean isList() {
    return itemType != null;
  }

  /** For a CDT, its field names in the order its records hold them. */
  public List<String> getFieldNames() {
    return fieldNames;
  }

  public Value<T> valueOf(T value) {
    return new Value<>(this, value);
  }

  public Value<T> nullValue() {
    return new Value<>(this, null);
  }

  @SuppressWarnings("unchecked")
  public Value<T> cast(Value<?> value, AppianScriptContext session) {
    return value.getType() == this ? (Value<T>) value : valueOfStorage(value.getValue());
  }

  public T castStorage(Value<?> value, AppianScriptContext context) {
    return cast(value, context).getValue();
  }

  /**
   * The value of this type that the given Java object converts to. Values and variants are read
   * through; a list type takes an array (each item converted), a single item, or null (empty list).
   */
  public Value<T> valueOfStorage(Object object) {
    return valueOf(convert(object));
  }

  private T convert(Object object) {
    if (storage.isInstance(object)) {
      return storage.cast(object);
    }
    Object plain = this == VARIANT ? object : unwrap(object);
    if (itemType != null) {
      Object[] items = plain == null ? new Object[0]
          : plain instanceof Object[] ? (Object[]) plain : new Object[] {plain};
      Object array = Array.newInstance(itemType.storage, items.length);
      for (int i = 0; i < items.length; i++) {
        Array.set(array, i, itemType.convert(items[i]));
      }
      return storage.cast(array);
    }
    return plain == null || storage.isInstance(plain) ? storage.cast(plain) : converter.apply(plain);
  }

  private static Object unwrap(Object object) {
    if (object instanceof Variant) {
      return ((Variant) object).getValue().getValue();
    }
    return object instanceof Value ? ((Value<?>) object).getValue() : object;
  }

  @Override
  public String toString() {
    return name;
  }
}
