// Stand-in for the platform's portal reference type. The portal object type only names its class.
package com.torneno.type.refs;

public class PortalRefImpl {
}
