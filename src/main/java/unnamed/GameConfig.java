package unnamed;

/**
 * The input field being edited (its key, number flag, size and text) and the chosen item's action
 */
public final class GameConfig
{ 
   /**
    * Shared state. buffer[0] carries the selected command code, and after submit the buffer holds
    * bufferLength URL bytes.
    */
   public static boolean numericInput = false; 
   public static String inputText = "";
   public static int inputMaxSize = 10;
  
   public static byte inputKey = 0; 
   public static byte[] buffer = new byte[256];
   public static int bufferLength = 0;
}
