package Kickstart3;

/**
 * ModelName holds a server sub-model name.
 */
class ModelName {

   String model;


   public ModelName(String model) {

      this.model = model;

   }


   /**
    * This methods return the sub-model name as a string.
    */
   public String getModel() {

      return model;

   }


   public String toString() {

      return (model);

   }


}
