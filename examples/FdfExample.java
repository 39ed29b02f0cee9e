import com.adobe.fdf.FDFDoc;

/**
 * Writes an FDF with the given fields, or reads one and prints each field's name and value.
 *
 *   java -cp target/classes examples/FdfExample.java write FILE name=value ...
 *   java -cp target/classes examples/FdfExample.java read FILE
 */
public class FdfExample {
  public static void main(String[] args) throws Exception {
    if (args.length >= 2 && args[0].equals("write")) {
      FDFDoc doc = new FDFDoc();
      // Fields start at index 2, after the job and the file name, so "write FILE" alone saves an
      // FDF with no fields.
      for (int i = 2; i < args.length; i++) {
        int eq = args[i].indexOf('=');
        // The name is everything before the first '=' and the value everything after it, so a
        // value may itself hold '='.
        doc.SetValue(args[i].substring(0, eq), args[i].substring(eq + 1));
      }
      doc.Save(args[1]);
    } else if (args.length == 2 && args[0].equals("read")) {
      FDFDoc doc = new FDFDoc(args[1]);
      for (String name : doc.GetFieldNames())
        System.out.println(name + " = " + doc.GetValue(name));
    } else {
      System.err.println("usage: write FILE name=value ... | read FILE");
      // Exit status 2 marks a usage error.
      System.exit(2);
    }
  }
}
