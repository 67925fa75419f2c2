package unnamed;

/**
 * Global Game Config
 */
public final class GameConfig
{ 
   /**
    * Shared state. buffer[0] carries the selected command code, and after submit the buffer holds
    * bufferLength URL bytes.
    */
   public static boolean ready = false; 
   public static String title = "";
   public static int delay = 10;
  
   public static byte mode = 0; 
   public static byte[] buffer = new byte[256];
   public static int bufferLength = 0;
}
