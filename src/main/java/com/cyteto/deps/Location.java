package com.cyteto.deps;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Holds either a local file or a remote URL, never both; file URLs become files.
 */
class Location {
  
  
  private URL url;
  private File file;
  
  
  Location( URL url ) {
    
    // Protocol compared case-insensitively, so FILE: URLs also count as local.
    if ( url.getProtocol().toLowerCase().equals( "file" )) {
      try {
        // Decodes escapes such as %20 in the path:
        file = new File( url.toURI() );
      }
      catch ( URISyntaxException | IllegalArgumentException ex ) {
        // Not a plain absolute file URI (unescaped characters, relative, a host): the path as written
        file = new File( url.getPath() );
      }
    }
    else {
      this.url = url;
    }
  
  }
  
  
  Location( File file ) {
    
    this.file = file;
    
  }
  
  
  boolean isLocalFile() {
    
    return file != null;
    
  }
  
  
  File getFile() {
    
    return file;
    
  }
  
  
  URL getURL() {
    
    return url;
    
  }
  
  
  @Override
  public String toString() {
    
    return file != null ? file.getPath() : url.toString();
    
  }
  
  
}
