/*
 * Runs ColoursClient.main on the calling thread with args as its only argument, then returns 1.
 */
import java.io.IOException;

public final class JavaProcess {
  private JavaProcess() { }
  public static int exec(Class klass, String args) throws IOException,
                                                          InterruptedException {
    ColoursClient.main(new String[] { args });
    return 1;
  }
}
