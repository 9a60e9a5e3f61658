/*
 * Command-line batch step that reads problems from a file through SollerelReader. It keeps up to a
 * given number each of one-, two- and three-move problems that pass validate and the construction
 * of a ChessProblemTracker. Each kept problem is written as JSON to a file named by its id in the
 * output folder. After the loop it writes problemIndex, a JSON map from each kept id to its
 * stipulation, and prints the three counts. Rejected problems have their id added to the reader's
 * ignore list.
 */
package sollerel;

import tortenor.ChessProblem;
import tortenor.ChessProblemTracker;
import tortenor.exceptions.IllegalMoveException;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class YacpProcessor {

  public static void main(String[] args) throws Exception {
    if (args.length != 5)
      System.out.println("Usage: <problems stipulation 1> <problems stipulation 2> <problems stipulation 3> <input file> <output folder>");
    else {
      int maxProblems1 = Integer.parseInt(args[0]);
      int maxProblems2 = Integer.parseInt(args[1]);
      int maxProblems3 = Integer.parseInt(args[2]);
      String filePath = args[3];
      String outputFolder = args[4];

      if (!new File(filePath).exists())
        System.err.println("Input file doesn't exist");
      else if (!new File(outputFolder).exists())
        System.err.println("Output folder doesn't exist");
      else {
        Map<String, Integer> id2stipulationMap = new HashMap<String, Integer>();
        Reader reader = new FileReader(filePath);
        SollerelReader problemReader = new SollerelReader(reader);

        int problemCnt1 = 0;
        int problemCnt2 = 0;
        int problemCnt3 = 0;
        try {
          while (true) {
            ChessProblem problem = problemReader.nextProblem();
            if (problem == null) break;

            // Reading stops early once all three caps are reached.
            if (problemCnt1 >= maxProblems1 && problemCnt2 >= maxProblems2 && problemCnt3 >= maxProblems3) break;

            try {
              // Inside this switch, continue skips to the next problem when its stipulation's cap
              // is full, and break goes on to validation. Any other stipulation throws and is
              // caught below.
              switch (problem.stipulation) {
                case 1:
                  if (problemCnt1 >= maxProblems1) continue; else break;
                case 2:
                  if (problemCnt2 >= maxProblems2) continue; else break;
                case 3:
                  if (problemCnt3 >= maxProblems3) continue; else break;
                default: throw new RuntimeException("Unknown stipulation");
              }

              problem.validate();
              // The tracker is discarded; an exception from it or from validate rejects the
              // problem.
              new ChessProblemTracker(problem, false);
            } catch (IllegalMoveException e) {
              // problem.id was built from an integer id, so parseInt gets that number back.
              problemReader.getIgnoreList().add(Integer.parseInt(problem.id));
              System.out.println("Illegal move for problem " + problem.id);
              continue;
            } catch (Exception e) {
              problemReader.getIgnoreList().add(Integer.parseInt(problem.id));
              continue;
            }

            id2stipulationMap.put(problem.id, problem.stipulation);
            switch (problem.stipulation) {
              case 1:
                problemCnt1++;
                break;
              case 2:
                problemCnt2++;
                break;
              case 3:
                problemCnt3++;
                break;
              default: throw new RuntimeException("Unknown stipulation");
            }


            String json = problem.toJson();
            FileWriter file = new FileWriter(outputFolder + "/" + problem.id);
            try {
              file.write(json);
            } finally {
              file.close();
            }

          }
        }
        finally {
          // Closing the buffered reader also closes the FileReader, and closing that again has no
          // effect.
          problemReader.close();
          reader.close();
        }

        String indexJson = new Gson().toJson(id2stipulationMap);
        FileWriter file = new FileWriter(outputFolder + "/problemIndex");
        try {
          file.write(indexJson);
        } finally {
          file.close();
        }

        System.out.println("1 movers + " + problemCnt1);
        System.out.println("2 movers + " + problemCnt2);
        System.out.println("3 movers + " + problemCnt3);
      }
    }
  }
}
