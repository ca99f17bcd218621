// Stand-in for the platform's URI template key: the type a template belongs to and its link relation.
package com.appian.uri;

import java.util.Objects;

import javax.xml.namespace.QName;

public final class UriTemplateKey {
  private final QName typeName;
  private final String rel;

  private UriTemplateKey(QName typeName, String rel) {
    this.typeName = typeName;
    this.rel = rel;
  }

  public static Builder builder(QName typeName) {
    return new Builder(typeName);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UriTemplateKey)) {
      return false;
    }
    UriTemplateKey that = (UriTemplateKey) o;
    return typeName.equals(that.typeName) && Objects.equals(rel, that.rel);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeName, rel);
  }

  @Override
  public String toString() {
    return typeName + "#" + rel;
  }

  public static final class Builder {
    private final QName typeName;
    private String rel;

    private Builder(QName typeName) {
      this.typeName = typeName;
    }

    public Builder setRel(String rel) {
      this.rel = rel;
      return this;
    }

    public UriTemplateKey build() {
      return new UriTemplateKey(typeName, rel);
    }
  }
}
