/*
 * Splits a text stream into YAML records separated by "---" lines and hands each record to
 * SollerelProblemParser, returning the first one that yields a problem. One ignore list is shared
 * by every parser this creates and by callers through getIgnoreList, so any id added there makes
 * later records with that id be skipped.
 */
package sollerel;

import tortenor.ChessProblem;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

public class SollerelReader{

  private BufferedReader reader;
  private final Set<Integer> ignoreList;

  public SollerelReader(Reader reader) {
    assert reader != null;

    this.reader = new BufferedReader(reader);

    ignoreList = new HashSet<Integer>();
  }

  public Set<Integer> getIgnoreList() {
    return ignoreList;
  }

  public void close() throws Exception {
    assert reader != null;

    reader.close();
    reader = null;
  }

  /**
   * Returns null only at end of input; records that fail to parse or are skipped are passed over
   * silently.
   */
  public ChessProblem nextProblem() throws Exception {
    while (true) {
      String line = reader.readLine();

      if (line == null)
        return null;

      if (line.equals("---")) line = null;

      // Read the entire problem
      StringBuilder problem = new StringBuilder();
      while (true) {
        if (line == null) line = reader.readLine();

        if (line == null || line.equals("---"))
          break;

        problem.append(line).append('\n');
        line = null;
      }

      SollerelProblemParser parser = null;
      try {
        parser = new SollerelProblemParser(ignoreList, problem.toString());
        if (parser.getProblem() != null)
          return parser.getProblem();
      } catch ( Exception e) {
        // parser is non-null here only when the constructor finished and getProblem threw.
        if (parser != null && parser.id != null) ignoreList.add(parser.id);
      }
    }
  }
}
