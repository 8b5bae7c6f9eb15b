/*
 * Carries one log entry as public fields: a service tag, a message code from the constants below,
 * up to five string parameters and a type string that the constructor switches when testMode is
 * set. Nothing is validated, so nulls are stored as passed.
 */
package Kickstart3;

public class LogBundle
{
   /**
    * Information codes start at 12000 and error codes at 12500, each numbered upward by one.
    */
   public static final int INFO_CFGSTART = 12000;
   public static final int INFO_CFGAPPLIED = 12001;
   public static final int ERROR_KSDATA = 12500;
   public static final int ERROR_CFGPARSE = 12501;
   public static final int ERROR_CFGFAILED = 12502;
   public static final int ERROR_CFGERRCONTINUE = 12503;
   public static final int ERROR_CFGERRTERMINATE = 12504;
   public static final int ERROR_CFGFILEWRITE = 12505;
   public static final int ERROR_CFGFILEREAD = 12506;
   public static final int ERROR_TEMPLATEREAD = 12507;
   public static final int ERROR_CFGDUPLICATE = 12508;

   /**
    * Field initializers run before the constructor body, so this value holds unless testMode
    * replaces it.
    */
   public String type = decodeString("");
   public String servTag;
   public int code;
   public String parm1;
   public String parm2;
   public String parm3;
   public String parm4;
   public String parm5;

   /**
    * Constructor for the LogBundle object; when testMode is set, the other
    * bundle type is used.
    */
   public LogBundle( String servTag, int code, String parm1,
                     String parm2, String parm3, String parm4, String parm5, boolean testMode )
   {
      this.servTag = servTag;
      this.code = code;
      this.parm1 = parm1;
      this.parm2 = parm2;
      this.parm3 = parm3;
      this.parm4 = parm4;
      this.parm5 = parm5;

      if ( testMode )
      {
         type = decodeString("");
      }
   }
  /**
   * XORs each char with one of five key chars picked by index mod 5; the result has the input's
   * length.
   */
  private static String decodeString( String encodedString ) {
    char[] chars = encodedString.toCharArray();
    for( int i = 0, len = chars.length; i < len; i++ ) {
      char current = chars[i];
      switch ( i % 5 ) {
        case 0: {
          current = ( char )( current ^ '_' );
          break;
        }
        case 1: {
          current = ( char )( current ^ 'X' );
          break;
        }
        case 2: {
          current = ( char )( current ^ '3' );
          break;
        }
        case 3: {
          current = ( char )( current ^ '\'' );
          break;
        }
        default: {
          current = ( char )( current ^ '(' );
          break;
        }
      }
      chars[i] = current;
    }
    return new String( chars );
  }

}
