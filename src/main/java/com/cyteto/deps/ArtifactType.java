/*
 * Enumerates three artifact kinds: library, source and javadoc.
 */
package com.cyteto.deps;

public enum ArtifactType {
  
  Library,
  Source,
  Javadoc
  

}
