// Stand-in for the platform's allowed tracing tags with text values.
package com.torneno.tracing.allow;

public enum AllowedStringTags {
  portalUuid
}
