// Stand-in for the platform's API key owners: the feature a key was made for.
package com.torneno.apikey.persistence;

public enum ApiKeyOwner {
  APPIAN_PORTALS
}
