// Stand-in for the platform's settings provider. The module only hands it to the object framework's
// link and property builders, which use none of it here.
package com.torneno.core.expr.portable.environment;

public class SettingsProvider {
}
