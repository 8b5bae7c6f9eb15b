package Kickstart3;

/**
 * ConfigTask object class.
 */
class ConfigTask {
   public static int TYPE_SERVTAG = 1;
   public static int TYPE_PROFILE = 2;

   public static int STATUS_PENDING = 1;
   public static int STATUS_CONFIGURING = 2;
   public static int STATUS_DONE = 3;
   public static int STATUS_ERROR = 4;

   public static String STR_STATUS_PENDING = "1";
   public static String STR_STATUS_CONFIGURING = "2";
   public static String STR_STATUS_DONE = "3";
   public static String STR_STATUS_ERROR = "4";


   private int status, type;
   private String serviceTag;
   private String fileName;
   boolean done = false;


   /**
    * Constructor, storing the type, servicetag, filename and status in this
    * thing.
    */
   public ConfigTask(int type, String servTag, String fileName, String status) {

      this.type = type;
      serviceTag = servTag;
      this.fileName = fileName;
      this.status = Integer.parseInt(status);

   }


   /**
    * Gets the status attribute of the ConfigTask object
    *
    * @return     The status value
    */
   public int getStatus() {

      return status;

   }


   /**
    * Sets the status attribute of the ConfigTask object
    *
    * @param      status The new status value
    */
   public void setStatus(int status) {

      this.status = status;

      if (status == STATUS_DONE) {
         done = true;
      }

   }


   /**
    * Gets the type attribute of the ConfigTask object
    *
    * @return     The type value
    */
   public int getType() {

      return type;

   }


   /**
    * Gets the serviceTag attribute of the ConfigTask object
    *
    * @return     The serviceTag value
    */
   public String getServiceTag() {

      return serviceTag;

   }


   /**
    * Gets the fileName attribute of the ConfigTask object
    *
    * @return     The fileName value
    */
   public String getFileName() {

      return fileName;

   }


}
