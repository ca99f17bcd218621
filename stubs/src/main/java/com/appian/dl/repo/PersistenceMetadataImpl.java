// Stand-in for the search server's persistence metadata, built with a builder.
package com.appian.dl.repo;

public final class PersistenceMetadataImpl implements PersistenceMetadata {
  private final String idPropertyName;
  private final String versionPropertyName;
  private final boolean generatedVersion;

  private PersistenceMetadataImpl(String idPropertyName, String versionPropertyName, boolean generatedVersion) {
    this.idPropertyName = idPropertyName;
    this.versionPropertyName = versionPropertyName;
    this.generatedVersion = generatedVersion;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String getIdPropertyName() {
    return idPropertyName;
  }

  @Override
  public String getVersionPropertyName() {
    return versionPropertyName;
  }

  @Override
  public boolean isGeneratedVersion() {
    return generatedVersion;
  }

  public static final class Builder {
    private String idPropertyName;
    private String versionPropertyName;
    private boolean generatedVersion = true;

    public Builder idPropertyName(String name) {
      this.idPropertyName = name;
      return this;
    }

    public Builder versionPropertyName(String name) {
      this.versionPropertyName = name;
      return this;
    }

    public Builder isGeneratedVersion(boolean generated) {
      this.generatedVersion = generated;
      return this;
    }

    public PersistenceMetadataImpl build() {
      return new PersistenceMetadataImpl(idPropertyName, versionPropertyName, generatedVersion);
    }
  }
}
