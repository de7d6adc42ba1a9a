/*
 * Static string helpers that mostly pass null through unchanged. They cover equality that treats
 * null and empty alike, stripping a set of characters from both ends, and cutting a string before
 * or after a suffix, prefix, separator or dot.
 */
package com.cyteto.deps;

class StringUtils {
  
  
  static boolean equal( String a, String b ) {
    return compare( a, b ) == 0;
  }
  
  
  private static int compare( String a, String b ) {
    
    if ( a == null && b == null ) return 0;
    // Null and "" count as equal, so equal(null, "") is true, but a blank " " does not match null.
    if ( a == null && b.length() == 0 ) return 0;
    if ( b == null && a.length() == 0 ) return 0;
    // Null otherwise sorts before any non-empty string.
    if ( a == null ) return -1;
    if ( b == null ) return 1;
    
    return a.compareTo( b );

  }
  
  
  public static String trim( String s, String pattern ) {
    
    // The right end is stripped first, then the left. Each character of pattern is removable on
    // its own, not as a sequence, so trim("--a-b+", "+-") gives "a-b".
    return trimLeft( trimRight( s, pattern ), pattern );
    
  }
  
  
  
  
  private static String trimLeft( String s, String trimmed ) {
    
    if ( s == null ) return s;
    if ( trimmed == null ) return s;

    boolean trimmedAny = true;
    
    // Passes repeat until one removes nothing, since stripping a later character can expose an
    // earlier one in the set.
    while ( trimmedAny ) {
      
      trimmedAny = false;
      for ( int i = 0; i < trimmed.length(); i++ ) {
        String t = ""+trimmed.charAt( i );
        while ( s.startsWith( t )) {
          s = s.substring( 1 );
          trimmedAny = true;
        }
      }
      
    }
    
    return s;
    
  }
  
  
  
  
  private static String trimRight( String s, String trimmed ) {
    
    if ( s == null ) return s;
    if ( trimmed == null ) return s;

    boolean trimmedAny = true;
    
    while ( trimmedAny ) {
      
      trimmedAny = false;
      for ( int i = 0; i < trimmed.length(); i++ ) {
        String t = ""+trimmed.charAt( i );
        while ( s.endsWith( t )) {
          s = s.substring( 0, s.length()-1 );
          trimmedAny = true;
        }
      }
      
    }
    
    return s;
    
    
  }
  
  
  
  
  public static String before( String s, String suffix ) {
    
    // Returns null, not s, when the suffix is absent.
    if ( !s.endsWith( suffix )) return null;
    
    return s.substring( 0, s.length() - suffix.length() );
    
  }
  
  
  
  
  public static String after( String s, String prefix ) {
    
    if ( !s.startsWith( prefix )) return null;
    
    return s.substring( prefix.length() );
    
  }
  
  
  
  
  /**
   * Whitespace-only strings count as empty here.
   */
  private static boolean isEmpty( String s ) {
    
    return s == null || s.trim().length() == 0;
    
  }





  public static String beforeFirst( String s, char separator ) {
    
    return beforeFirst( s, "" + separator );
    
  }
  
  

    static String beforeFirst( String s, String separator ) {
    
    if ( s == null ) return s;
    if ( separator == null ) return s;
    
    int i = s.indexOf( separator );
    // A missing separator returns s whole, e.g. beforeFirst("a.b", '/') is "a.b", while
    // beforeFirst("a.b.c", '.') is "a".
    if ( i == -1 ) return s;
    
    return s.substring( 0, i );
    
    
  }


  public static String beforeLast( String s, char separator ) {
    
    return beforeLast( s, "" + separator );
    
  }
  

  static String beforeLast( String s, String separator ) {
    
    if ( s == null ) return s;
    if ( separator == null ) return s;
    
    int i = s.lastIndexOf( separator );
    // beforeLast("a.b.c", '.') is "a.b".
    if ( i == -1 ) return s;
    
    return s.substring( 0, i );
    
    
  }

  static String afterFirstDot( String s ) {
    
    if ( s == null ) return null;
    
    final String infix = ".";
    
    int i = s.indexOf( infix );
    // Unlike beforeFirst, a missing dot yields null. afterFirstDot("a.b.c") is "b.c", and
    // afterLastDot gives "c".
    if ( i == -1 ) return null;
    
    return s.substring( i + infix.length() );
    
    
  }
  

  static String afterLastDot( String s ) {
    
    if ( s == null ) return null;
    
    final String infix = ".";
    
    int i = s.lastIndexOf( infix );
    if ( i == -1 ) return null;
    
    return s.substring( i + infix.length() );
    
    
  }

  

  
}
