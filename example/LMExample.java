import com.dormelio.lm.LMException;
import com.dormelio.lm.LMLicenseFile;
import com.dormelio.lm.LMTarget;
import com.dormelio.lm.client.LMClient;
import com.dormelio.lm.client.LMMonitor;
import com.dormelio.lm.client.LMProductProvider;
import com.dormelio.lm.client.LMProductProviderImpl;
import com.dormelio.lm.client.LMState;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *  The library's example: a monitor and a client against a licence server, and the product of a
 *  key file through Guice.
 *  Run: java -cp "target/classes:target/lib/*" example/LMExample.java [HOST [PORT]]
 */
public class LMExample
{
   /**
    *  Run the example.
    *
    *@param  args  The server host and port (localhost and 2186 if none)
    *@exception  Exception  If the server cannot be reached or the key file cannot be written
    */
   public static void main(String[] args)
      throws Exception
   {
      String host = (args.length > 0) ? args[0] : "localhost";
      int port = (args.length > 1) ? Integer.parseInt(args[1]) : LMClient.DEFAULT_PORT;

      // A monitor without a key: it reads the server's state but may change nothing.
      LMMonitor monitor = new LMMonitor(host, port);
      List targets = (List)monitor.listTargets();
      System.out.println("Targets: " + targets);
      LMTarget target = (LMTarget)targets.get(0);
      System.out.print("Status of " + monitor.getStatus(target));

      LMState state = monitor.subscribe(target, (s, change) -> System.out.println("Change: " + change));
      System.out.println("Subscribed: " + state.getCount() + " of " + state.getLimit() + " seats in use");
      monitor.unsubscribe(target);

      try
      {
         monitor.createPartition("example", 0, 1);
      } catch (LMException x)
      {
         System.out.println("createPartition refused: " + x);
      }
      monitor.shutdown();

      // A client of the target, without a key: the session is not authenticated.
      LMClient client = new LMClient(host, port, target, new HashMap(), new HashMap(), null, null);
      try
      {
         System.out.println("Granted " + client.requestSeat(""));
      } catch (LMException x)
      {
         System.out.println("Seat refused: " + x);
      }
      System.out.println("Target limit: " + client.getTargetLimit() + " seats");
      client.shutdown();

      // The product of a key file (licence type 2, a monitor key) through Guice.
      File key = File.createTempFile("example", ".key");
      key.deleteOnExit();
      try (FileWriter w = new FileWriter(key))
      {
         w.write("type=2\nproduct=Example Product\ntarget=" + target + "\nmodulus=ff\nexponent=3\n");
      }
      Injector injector = Guice.createInjector();
      injector.getInstance(LMProductProviderImpl.class).setLicenseFile(new LMLicenseFile(key));
      System.out.println("Product: " + injector.getInstance(LMProductProvider.class).getProductName());
   }
}
